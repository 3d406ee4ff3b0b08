import com.siemens.mp.color_game.Sprite;

import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Singleton created once by init. Holds the fonts, images, music and sound flag shared by the
 * screens.
 */
public class GameResources
{
    // an instance of the main class.
    public Chix game;
    // flag specifying if the sound is enabled.
    public boolean soundEnabled;
    // flag specifying if the resources are ready to be used.
    public boolean ready;
    
    // the singleton
    private static GameResources instance;
    
    // small plain font
    public Font smallFont;
    // small bold font
    public Font boldFont;
    // the music
	public MusicPlayer music;
    // player sprite
    public Sprite playerSprite;
    // how many levels
    public int levelCount;
    public int speed = 30;
    // the images for the enemies
    public Image enemyImages[];
    // image representing a player life
    public Image lifeImage;
    // image for showing "CiF"
    public Image cifImage;
    // letter imagemap
    public Image lettersImage;
    // qix imagemap
    public Image qixImage;

    // private constructor. creates the resources and loads the sound setting from the rms.
    private GameResources(Chix game)
    {
        // link to midlet
        this.game = game;
        // sound is enabled by default.
        soundEnabled = true;
        // initialze fontz
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		HighScoreStore rms = new HighScoreStore();
        // The stored setting replaces the default of true set above.
        soundEnabled = rms.getSoundEnabled();
        ready = false;
        rms.close();
        rms = null;

    	// intialize the music
		music = new MusicPlayer();

        // load the player sprite
        try {
            Image playerImage = Image.createImage("/player.png");
            // The player image is cut into 8x8 frames.
            playerSprite = new Sprite(playerImage, 8, 8);
        } catch (Exception e) {
    		System.out.println("Error when creating player sprite " + e.toString());
        }
        
        // load enemy sprites
        String enemyImageNames[] = {"enemy_atom.png",
                "enemy_cuboid.png",
                "enemy_gears.png",
                "enemy_tetra.png"
                };
        enemyImages = new Image[enemyImageNames.length];
        for (int i = 0; i < enemyImageNames.length; i++)
        {
        	// Each enemy image has its own try, so a missing file leaves only that slot null.
        	try
    		{
        		Image image = Image.createImage("/" + enemyImageNames[i]);
        		enemyImages[i] = image;
            }
        	catch (Exception e)
        	{
        		System.out.println("error: " + e.toString());
        	}
        }
        
        // load the remaining images
        try
        {
    		// These share one try, so one failure skips the loads after it and leaves those fields
    		// null.
    		lifeImage = Image.createImage("/live.png");
    		cifImage = Image.createImage("/cif.png");
            lettersImage = Image.createImage("/letters.png");
            qixImage = Image.createImage("/qix.png");
    	}
    	catch (Exception e)
    	{
    		System.out.println("error: " + e.toString());
    	}
        
    	// Levels are counted by probing 0.png, 1.png, ... up to the first missing file. With 0..39
    	// present the count is 40, and a gap ends it early.
    	levelCount = 0;
        while (resourceExists(levelCount + ".png")) {
            levelCount++;
        }
    }

    // create the resources if they are not available already.
    public static void init(Chix game)
    {
        // Later calls keep the first instance, even with a different Chix.
        if (instance == null) {
            instance = new GameResources(game);
        }
    }
    
    // get the instance of the resources
    public static GameResources getInstance()
    {
        return instance;
    }
    
    // check if a certain file resource exists.
    public boolean resourceExists(String fileName)
    {
        InputStream test;

        byte[] dummy = new byte[1]; 
        // Any class works as the anchor because the path below is absolute.
        Class c = dummy.getClass();
        
        test = c.getResourceAsStream("/" + fileName);

        // getResourceAsStream returns null when the resource is missing.
        if (test == null) {
            return false;
        } else {
            try {
                // The stream is only a probe; a failure to close it does not change the answer.
                test.close();
                test = null;
            } catch (Exception ex) {
            }
            return true;
        }
    }
    
    // play a certain midi resource.
    public void playMusic(int imusic)
    {
        // Checked on every call, so a change in Options applies to the next playback.
        if (!soundEnabled) {
            return;
        }
        
    	music.play(imusic);
    }
    
    // release the memory of the resources.
    public void release()
    {
        // Only the fonts are dropped; images and music stay referenced.
        smallFont = null;
		boldFont = null;
        
        System.gc();
    }
}

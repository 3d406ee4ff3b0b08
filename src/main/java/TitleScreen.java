/*
 * Full-screen canvas that draws the title image at the top-left corner and opens the menu on any
 * key press, reaching the MIDlet through the shared GameResources instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen extends Canvas
{
    private Image titleImage;
    
    public TitleScreen()
    {
        super();
        
        setFullScreenMode(true);
        
        try {
            titleImage = Image.createImage("/title.png");
        } catch (Exception ex) {}
    }
    
    public void paint(Graphics g)
    {
        g.drawImage(titleImage, 0, 0, 0);
    }
    
    protected void hideNotify() {
        super.hideNotify();
        repaint();
    }
    
    public void release()
    {
        // Chix sets its reference to null after calling this and rebuilds the canvas when it is
        // needed again.
        titleImage = null;
    }
    
    public void keyPressed(int keyCode) {
        GameResources.getInstance().game.showMenu();
    }
}

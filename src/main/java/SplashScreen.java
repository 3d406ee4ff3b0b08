/*
 * Shows a logo image on a full-screen white canvas for a set delay, then passes the display to the
 * next splash in a chain, or to the title screen when there is none or it did not load. Chix
 * creates it, checks isLoaded, shows it and calls startTimer; the timer task then makes the switch
 * and drops this screen's image.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashScreen extends Canvas 
{
    private Image logoImage;
    private int backgroundColor;
    private int delay;
    private Display display;
    private Timer timer;
    private TimerTask finishTask;
    private TitleScreen titleScreen;
    private SplashScreen nextSplash;
    
    public SplashScreen(MIDlet midlet, String image, int delay, int backgroundColor,
            SplashScreen nextSplash, TitleScreen titleScreen)
    {
        super();
        
        setFullScreenMode(true);
        this.backgroundColor = backgroundColor;
        this.nextSplash = nextSplash;
        this.titleScreen = titleScreen;
        this.delay = delay;
        
        // Only a successor that has loaded is started, and each splash frees its own image after
        // switching.
        finishTask = new TimerTask() {
            public void run() {
                if (SplashScreen.this.nextSplash != null && SplashScreen.this.nextSplash.isLoaded()) {
                    SplashScreen.this.nextSplash.startTimer();
                    display.setCurrent(SplashScreen.this.nextSplash);
                    release();
                } else {
                    display.setCurrent(SplashScreen.this.titleScreen);
                    release();
                }
                
                System.gc();
            }
        };
        
        display = Display.getDisplay(midlet);
        
        try {
            logoImage = Image.createImage("/" + image);
        } catch (Exception ex) {
            // Cannot load the image.
            finishTask.run();
        }
    }
    
    public void startTimer()
    {
        timer = new Timer();
        // Fires once, after delay milliseconds.
        timer.schedule(finishTask, delay);
    }
    
    public void paint(Graphics g)
    {    	
        // Fill the background.
        g.setColor(255, 255, 255);
        // Covers a 132 by 176 area, and the logo is centred on its midpoint, 66 by 88.
        g.fillRect(0, 0, 132, 176);
        
        // Draw the image at the center of the screen.
        g.drawImage(logoImage, 66, 88, Graphics.HCENTER | Graphics.VCENTER);
    }
    
    public void release()
    {
        logoImage = null;
        timer = null;
        finishTask = null;
    }
    
    public boolean isLoaded()
    {
        if (logoImage == null)
            return false;
        else
            return true;
    }
}

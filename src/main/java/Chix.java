/*
 * Drives the MIDlet's screen flow: at launch a logo splash hands over to the title canvas, any key
 * there opens the menu list, and menu choices lead to forms or to the game canvas. showScreen
 * builds each form. It first clears the previous form's controls through resetState, then records
 * in screenState which form is up, and commandAction reads screenState to decide what the shared
 * Ok command means. Heavier screens go through scheduleScreen, which shows a loading form and
 * builds the target on a timer thread. Progress, the sound setting and scores are read from and
 * written to HighScoreStore, which is opened and closed around each use.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Acts as the CommandListener for the menu list and for every form it builds, so a single
 * commandAction handles all of them.
 */
public class Chix extends MIDlet implements CommandListener 
{
    // constants representing the next screen to be shown.
    private static final byte SCREEN_OPTIONS = 0;
    /**
     * The two end-game values are package-visible, unlike the other screen constants, and
     * commandAction handles both the same way when Ok is pressed.
     */
    static final byte SCREEN_ENDGAME1 = 1;
    static final byte SCREEN_ENDGAME2 = 2;
    private static final byte SCREEN_HIGHSCORE_ENTRY = 3;
    private static final byte SCREEN_LEVELSELECT = 4;
    private static final byte SCREEN_HIGHSCORE = 5;
    private static final byte SCREEN_GAME = 7;
    /**
     * Set by resetState and kept while the game canvas or the score list is showing; an Ok in this
     * state falls to the last else branch and only resets state again.
     */
    private static final byte SCREEN_INVALID = 99;
    private static final byte SCREEN_HIGHSCORE_SAVE = 8; // stores the entered highscore, then shows the highscore list
    
    // the application resources, loaded at startup.
    private GameResources resources;
    // the level chosen by the player.
    private byte savedLevel;
    // the highest level reached by the player.
    private byte maxLevel;
    // a flag indicating which screen is currently shown.
    private byte screenState;
    
    // the title screen
    public TitleScreen titleScreen;
    // the form showing the options, level select, game over, highscore, help or about text.
    public Form form;
    // a separate form for showing the loading text.
    public Form loadingForm;
    // the menu options.
    private List menu;
    // the commands.
    private Command backCommand =
        new Command("Back", Command.BACK, 1);
    /**
     * Shared by every form that needs confirming; commandAction tells those forms apart by
     * screenState, not by the command object.
     */
    private Command okCommand =
        new Command("Ok", Command.BACK, 1);
    // the sound options
    private ChoiceGroup soundChoice;
    // the level select slider
    private Gauge levelGauge;
    // the score of the last finished game
    public int score;
    // the name field used when entering a highscore.
    public TextField nameField; 
    // a timer and timer task, used for showing the next screen after a given interval of time.
    private Timer timer;
    /**
     * Recreated on each scheduleScreen call; the task clears both fields after it has shown its
     * screen.
     */
    private TimerTask timerTask;
    // the next screen that will be shown.
    private byte nextScreen;
    
    /**
     * Reads stored progress before any screen exists, and builds the loading form once so
     * scheduleScreen can reuse it every time.
     */
    public Chix()
    {
        titleScreen = null;
        
        loadProgress();
        
        loadingForm = new Form("Football Chix");
        loadingForm.append("\n\n       Loading...");
    }
    
    /**
     * Clears the display before dropping the title image; the null check is needed because New
     * Game may already have released and nulled titleScreen.
     */
    protected void destroyApp(boolean unconditional) 
    {
        // Set current display to null.
        Display.getDisplay(this).setCurrent(null);
        
        // Release the title screen.
        if (titleScreen != null) {
            titleScreen.release();
            titleScreen = null;
            System.gc();
        }
    }
 
    protected void pauseApp(){
    
    }
 
    /**
     * The title screen must exist before the splash is built, because the splash takes it as the
     * screen to show afterwards; 1000 is the delay in milliseconds before that switch. resources
     * is read after GameResources.init, which creates the singleton only on its first call.
     */
    protected void startApp() 
    {
        // First of all, ensure the title screen is instantiated.
        ensureTitleScreen();
        
        // Load the game resources.
        GameResources.init(this);
        
        // Now show a splash screen.
        SplashScreen splash = 
            new SplashScreen(this, "logo.png", 1000, 0xffffff, null, titleScreen);
        
        // isLoaded is false when the logo image could not be loaded, and then the title screen is
        // shown at once.
        if (splash.isLoaded())
        {
            // Show the splash screen.
            showDisplayable(splash);
            splash.startTimer();
        }
        else 
        {
            // Cannot show a splash screen, so go directly to the title
            showTitleScreen();
        }
            
        resources = GameResources.getInstance();
    }

    /**
     * Also clears the last form's state, so every return to the title drops its controls; the
     * canvas itself is rebuilt only after New Game or destroyApp released it.
     */
    public void ensureTitleScreen()
    {
        resetState();
        
        if (titleScreen == null)
            titleScreen = new TitleScreen();
    }

    public void showTitleScreen() {
        ensureTitleScreen();
        
        showDisplayable(titleScreen);
    }

    /**
     * Builds a fresh implicit list each time; choosing an entry calls commandAction with this
     * list, which reads getSelectedIndex, so the order of titles must match the case numbers
     * there.
     */
    public void showMenu()
    {
        String titles[] = new String[7];
        titles[0] = "New Game";
        titles[1] = "Level";
        titles[2] = "Options";
        titles[3] = "Scores";
        titles[4] = "Help";
        titles[5] = "About";
        titles[6] = "Exit";
        
        // Menu als List
        menu = new List("Menu", Choice.IMPLICIT, titles, null);
        menu.setCommandListener(this);
        
        // Zeigen.
        showDisplayable(menu);
    }

    /**
     * Fills maxLevel and savedLevel from the store, opening and closing a new store object on each
     * call.
     */
    public void loadProgress()
    {
        HighScoreStore highscore = new HighScoreStore();
        maxLevel = highscore.getMaxLevel();
        savedLevel = highscore.getLevel();
        highscore.close();
        highscore = null;
    }
    
    // Ein Befehl wurde aufgerufen.
    public void commandAction(Command c, Displayable d)
    {
        // A choice in the implicit list arrives with the list's own select command, which matches
        // neither backCommand nor okCommand below, so only this switch acts on it.
        if (d == menu) {
            switch (menu.getSelectedIndex()) {
                case 0 : // Neues Spiel
                    // Frees the title canvas before the game starts; showTitleScreen rebuilds it
                    // later through ensureTitleScreen.
                    if (titleScreen != null) {
                        titleScreen.release();
                        titleScreen = null;
                        System.gc();
                    }
                    scheduleScreen(SCREEN_GAME);
                    break;
                
                case 1: // Level
                    // With maxLevel at 0 no other level is open, so a plain message with Back
                    // replaces the level slider.
                    if (maxLevel == 0) {
                        form = new Form("Football Chix");
                        form.append("\nYou must begin at the first level");
                        
                        form.addCommand(backCommand);
                        form.setCommandListener(this);
                        showDisplayable(form);
                    } else {
                        showScreen(SCREEN_LEVELSELECT);
                    }
                    break;
                    
                case 2 : // Optionen
                    showScreen(SCREEN_OPTIONS);
                    break;
                    
                case 3 : // Hall of Fame
                    scheduleScreen(SCREEN_HIGHSCORE);
                    break;
                    
                case 4 : // Hilfe
                    form = new Form("Help");
                    form.append("The aim of the game is to reveal the hidden pictures by filling a certain percentage of the play area.\n\nYou can move your sphere around the play area with the joystick to draw shapes.\n\nContact with a border enemy means death. Also the vector cube may not touch your trail or you die as wall.\n\nWhen you wait too long while drawing, a spark will close in on you and destroy you.\n\nFilling a certain percentage of the play area will advance you to the next level. Making larger shapes scores bonus points.\n\nDuring the game, press the * key to pause the game and the # to quit.\n\nGood luck!\n\n");
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    showDisplayable(form);
                    break;
                    
                case 5 : // Ueber
                    form = new Form("About");
                    form.append("-----------------\n         Coding:\n-----------------\nNorthgate Labs\nwww.northgate-labs.example\n\n-----------------\n  Original Version:\n-----------------\nRobin Vale\n\n-----------------\n    Java Graphics:\n-----------------\nMorgan Reed\n\n-----------------\nOriginal Graphics:\n-----------------\nJordan Hale\nSky Ren\n\n(c)2006, Plumware\nwww.plumware.example\n\n");
                    form.addCommand(backCommand);
                    form.setCommandListener(this);
                    showDisplayable(form);
                    break;
                    
                case 6 : // Beenden
                    // Drops the shared fonts, then the title canvas, before telling the platform
                    // that the MIDlet has ended.
                    resources.release();
                    destroyApp(false);
                    this.notifyDestroyed();
                    break;
            }
        }
        
        // Zuruck
        if (c == backCommand) {
            // Back on any form, including help, about, the score list and the level message,
            // returns to the title screen, not to the menu.
            showTitleScreen();
        
        // OK
        } else if (c == okCommand) {
            
            // Optionen
            if (screenState == SCREEN_OPTIONS) {
                HighScoreStore highscore = new HighScoreStore();
                if (soundChoice.getSelectedIndex() == 0) {
                    // Sound on.
                    resources.soundEnabled = true;
                } else {
                    // Sound off.
                    resources.soundEnabled = false;
                }
                highscore.setSoundEnabled(resources.soundEnabled);
                highscore.close();
                highscore = null;
                
                showTitleScreen();
            
                
            // Name eingeben
            } else if (screenState == SCREEN_HIGHSCORE_ENTRY) {
                // Saving is deferred: showScreen reads nameField for SCREEN_HIGHSCORE_SAVE before
                // its own resetState clears it.
                scheduleScreen(SCREEN_HIGHSCORE_SAVE);
                
            // Ende
            } else if (screenState == SCREEN_ENDGAME1 || screenState == SCREEN_ENDGAME2) {

                HighScoreStore highscore = new HighScoreStore();
                // Both end screens share this check: a qualifying score goes straight to name
                // entry, any other score to the score list through the loading form.
                if (!highscore.isHighScore(score)) {
                    // Not a highscore. Show HoF.
                    highscore.close();
                    highscore = null;
                    scheduleScreen(SCREEN_HIGHSCORE);
                } else {
                    // Highscore.
                    highscore.close();
                    highscore = null;
                    showScreen(SCREEN_HIGHSCORE_ENTRY);
                }
              
            // Level selektiert
            } else if (screenState == SCREEN_LEVELSELECT) {
                // The gauge runs from 0 to maxLevel, so the byte cast keeps the value; PlayCanvas
                // receives it on the next New Game, unless loadProgress overwrites it first.
                savedLevel = (byte) levelGauge.getValue();
                showTitleScreen();
            
            } else {
                // Any other state, such as SCREEN_INVALID, only clears the form fields.
                resetState();
            }
        }
    }

    /**
     * Marks that no form is active and drops the form and its controls so they can be collected; a
     * caller must read any control value, such as nameField, before calling this.
     */
    public void resetState()
    {
        screenState = SCREEN_INVALID;
        
        form = null;
        menu = null;
        soundChoice = null;
        levelGauge = null;
        nameField = null;
        // Call GC manually to free the released screens.
        System.gc();
    }
    
    private void scheduleScreen(byte screen)
    {
        // Kept in a field because the anonymous task reads it when it runs, not when it is
        // created.
        nextScreen = screen;
        
        // Show the loading screen while the next screen is prepared.
        showDisplayable(loadingForm);
 
        // Schedule the initialization of the next screen.
        timerTask = null;
        // The task runs on the timer's thread, so showScreen and its store access happen off the
        // thread that handled the command.
        timerTask = new TimerTask() {
            public void run() {
                // Show the next screen.
                showScreen(nextScreen);

                // Cleanup.
                timer = null;
                timerTask = null;
            }
        };
        timer = null;
        timer = new Timer();
        // The 1 ms delay lets this method return with the loading form current before the next
        // screen is built.
        timer.schedule(timerTask, 1);
    }
    
    /**
     * Builds the form for the requested screen and makes it current. Example:
     * SCREEN_HIGHSCORE_SAVE stores the name and score, sets score to 0 and then goes on as
     * SCREEN_HIGHSCORE, so the player lands on the updated list.
     */
    public void showScreen(byte screen)
    {
        // First transform the screen into the highscore screen 
        // if this is a highscore entry.
        if (screen == SCREEN_HIGHSCORE_SAVE) {
            HighScoreStore highscore = new HighScoreStore();
            // nameField must still hold the entry form's field here; resetState below sets it to
            // null.
            highscore.insertScore(nameField.getString(), score);
            highscore.close();
            highscore = null;

            score = 0;
            
            screen = SCREEN_HIGHSCORE;
        }

        // Comes after the save step, which still needs nameField, and before any case builds new
        // controls.
        resetState();
        
        byte i;
        
        switch (screen) {
            // choose start level
            case SCREEN_LEVELSELECT:
                screenState = SCREEN_LEVELSELECT;
                
                // reload the player progress, it changed
                loadProgress();
                
                // Level selectie Gauge
                levelGauge = new Gauge("Choose the level:", true, 9, 0);
                // The constructor maximum of 9 is replaced at once by maxLevel, so the slider
                // offers 0 to maxLevel; setValue comes afterwards so savedLevel is clamped into
                // that range.
                levelGauge.setMaxValue(maxLevel);
                levelGauge.setValue(savedLevel);
                
                form = new Form("Football Chix");
                form.append("\n");
                form.append(levelGauge);
                
                form.addCommand(okCommand);
                form.setCommandListener(this);
                
                break;
            
            // Het spel. Show the game canvas
            case SCREEN_GAME:
                // The game canvas is shown directly and the method returns early, skipping the
                // shared showDisplayable(form); screenState stays SCREEN_INVALID while playing.
                Displayable game = new PlayCanvas(savedLevel);
                showDisplayable(game);
                form = null;
                return;
            
            // game over
            case SCREEN_ENDGAME2:
                screenState = SCREEN_ENDGAME2;
            
                form = new Form("Football Chix");
                form.append("\n  -= Game Over =-");
                
               
                form.addCommand(okCommand);
                form.setCommandListener(this);
                
                break;

            // end of the game. all levels done.
            case SCREEN_ENDGAME1:
                screenState = SCREEN_ENDGAME1;
                
                form = new Form("You Won!");
                form.append("\nYou have conquered all 40 levels and revealed all Chix.\n\nLook out for more challenging and sexy games.\nSurf to www.\nplumware.example\n\n");
                
                form.addCommand(okCommand);
                form.setCommandListener(this);
                
                break;
                
            // options
            case SCREEN_OPTIONS:
                screenState = SCREEN_OPTIONS;
                
                form = new Form("Options");
                form.addCommand(okCommand);
                
                String sounds[] = {"On", "Off"};
                soundChoice = new ChoiceGroup("Sound", Choice.EXCLUSIVE, sounds, null);
                // An exclusive group starts with its first element, On, selected, so only the Off
                // case has to be set.
                if (!resources.soundEnabled) {
                    soundChoice.setSelectedIndex(1, true);                    
                }
                sounds = null;
                
                form.append(soundChoice);
                
                form.setCommandListener(this);
                
                break;

            // a new highscore, enter the player's name.
            case SCREEN_HIGHSCORE_ENTRY:
                screenState = SCREEN_HIGHSCORE_ENTRY;
                
                form = new Form("Highscore !");
                form.append("\n");
                
                // Names are limited to 5 characters of any kind.
                nameField = new TextField("Enter your name:", "", 5, TextField.ANY);
                form.append(nameField);
                
                form.addCommand(okCommand);
                form.setCommandListener(this);
                
                break;

            // the highscore menu
            case SCREEN_HIGHSCORE:
                // screenState stays SCREEN_INVALID here; this form offers only Back.
                form =  new Form("High Scores");
                
                HighScoreStore highscore = new HighScoreStore();
                
                // Shows the first five stored entries, each as rank, name and score, followed by a
                // separator line.
                for (i = 0; i < 5; i++) {
                    String snum = String.valueOf(highscore.getScore(i));
                    
                    if (i == 9) {
                        form.append("10."+highscore.getName(i)+"-"+snum);
                        form.append("------------\n");
                    } else {
                        form.append(" "+(i + 1)+". "+highscore.getName(i)+"-"+snum);
                        form.append("------------\n");
                    }
                }
 
                highscore.close();
                highscore = null;
                
                form.addCommand(backCommand);
                form.setCommandListener(this);
                
                break;
        }
        
        // Shared exit for every case that built a form; an unrecognised screen value reaches it
        // with form still null from resetState.
        showDisplayable(form);
    }    

    /**
     * Switches the visible screen on the display that belongs to this MIDlet.
     */
    public void showDisplayable(Displayable d)
    {
        Display display = Display.getDisplay(this);
        display.setCurrent(d);
    }
}

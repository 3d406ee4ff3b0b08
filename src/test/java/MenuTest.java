/*
 * Each test drives the game's menus through the Phone base class. It waits for the title screen,
 * opens the menu and picks one entry. It then checks that entry's screen, by pixel colours or form
 * text, and where its Back or Ok soft key leads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest extends Phone
{
    @Test
    public void startShowsTheSplashThenTheTitleAndAKeyOpensTheMenu() throws Exception
    {
        waitForScreen("SplashScreen");
        // One pixel is read on both screens, first for the logo colour and then for the title
        // colour, so each screen must be drawn before the next one replaces it.
        waitFor("the logo", () -> pixel(66, 88) == LOGO);
        waitForScreen("TitleScreen");
        waitFor("the title picture", () -> pixel(66, 88) == TITLE);
        // Key code 49 is tapped on the title screen, and the menu must list exactly these seven
        // entries in this order.
        press(49);
        List menu = (List) waitForScreen("Menu");
        String[] entries = {"New Game", "Level", "Options", "Scores", "Help", "About", "Exit"};
        assertEquals(entries.length, menu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], menu.getString(i));
        }

        TitleScreen title = new TitleScreen();
        // A splash whose picture cannot load sits between the logo splash and the title screen.
        // Once the timer runs, the chain logo, missing, title must still end on the title screen.
        SplashScreen missing = new SplashScreen(MIDletBridge.getCurrentMIDlet(), "none.png", 10, 0xffffff, null, title);
        SplashScreen logo = new SplashScreen(MIDletBridge.getCurrentMIDlet(), "logo.png", 10, 0xffffff, missing, title);
        display().getDisplay().setCurrent(logo);
        logo.startTimer();
        waitFor("the title after a splash that cannot load", () -> current() == title);
    }

    @Test
    public void levelAsksToBeginAtTheFirstLevelBeforeAnyIsReached() throws Exception
    {
        menu("Level");
        assertTrue(text((Form) waitForScreen("Football Chix")).contains("You must begin at the first level"));
        soft("Back");
        waitForScreen("TitleScreen");
    }

    @Test
    public void optionsKeepTheSoundSetting() throws Exception
    {
        menu("Options");
        ChoiceGroup sound = (ChoiceGroup) ((Form) waitForScreen("Options")).get(0);
        // Sound starts at On. Choosing index 1 and pressing Ok must show Off when Options is
        // opened again in the same run.
        assertEquals("On", sound.getString(sound.getSelectedIndex()));
        sound.setSelectedIndex(1, true);
        soft("Ok");
        menu("Options");
        sound = (ChoiceGroup) ((Form) waitForScreen("Options")).get(0);
        assertEquals("Off", sound.getString(sound.getSelectedIndex()));
    }

    @Test
    public void scoresListFiveEmptyRowsAndGoBackToTheTitle() throws Exception
    {
        menu("Scores");
        // All five rows read No one with a score of 0, and the texts of the form's items are
        // joined with no separator between them.
        assertEquals(" 1. No one-0------------\n 2. No one-0------------\n 3. No one-0------------\n"
                + " 4. No one-0------------\n 5. No one-0------------\n", text((Form) waitForScreen("High Scores")));
        soft("Back");
        waitForScreen("TitleScreen");
    }

    @Test
    public void helpAndAboutShowTheirTextsWithBack() throws Exception
    {
        menu("Help");
        assertTrue(text((Form) waitForScreen("Help")).startsWith("The aim of the game is to reveal the hidden pictures"));
        soft("Back");
        menu("About");
        assertTrue(text((Form) waitForScreen("About")).contains("(c)2006, Plumware"));
        soft("Back");
        waitForScreen("TitleScreen");
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        menu("Exit");
        // After Exit the current MIDlet is no longer of class Chix, which also makes switchOff
        // skip its own destroy step.
        waitFor("the end of the MIDlet", () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Chix"));
    }
}

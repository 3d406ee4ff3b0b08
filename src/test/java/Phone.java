/*
 * Checks run on the display's event thread through waitFor, so they see the game's state and
 * screen between two paints. Most helpers build on waitFor: waitForScreen, hold, menu and newGame.
 * Reflective access lets tests read and set the game's private fields. For example, park uses it
 * to pin the qix and the walkers before a level is played.
 */
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/** Starts Chix in MicroEmulator's headless phone for each test and works its keys, soft keys and screen as a player does. */
public abstract class Phone
{
    // the colours of the placeholder art
    static final int TITLE = 0x203060, LOGO = 0xFF8000, FIELD = 0xC0C0C0, PICTURE = 0xFF60A0, LIFE = 0xFFFFFF, PLAYER = 0xFFFF00;
    /**
     * TRAIL is a colour compared with pixel reads. UP, LEFT, PAUSE and QUIT are key codes passed
     * to keyPressed.
     */
    static final int TRAIL = 867, UP = 50, LEFT = 52, PAUSE = 42, QUIT = 35;

    @Before
    public void switchOn() throws Exception
    {
        // Subclasses change start-up by overriding arguments(), which runs before the emulator
        // starts.
        Headless.main(arguments());
    }

    String[] arguments()
    {
        return new String[] {"Chix"};
    }

    @After
    public void switchOff() throws Exception
    {
        MIDlet midlet = MIDletBridge.getCurrentMIDlet();
        // Only a running Chix is destroyed. If a test has already exited the game, the current
        // MIDlet is null or of another class, and nothing is done.
        if (midlet != null && midlet.getClass().getName().equals("Chix")) {
            MIDletBridge.getMIDletAccess().destroyApp(true);
            MIDletBridge.notifyDestroyed();
        }
    }

    // checks on the event thread, between two paints of the screen
    static void waitFor(String what, Callable<Boolean> check) throws Exception
    {
        // The 30-second deadline covers the whole wait. Each check is queued as a FutureTask
        // through callSerially, so a check that throws makes task.get throw. A check that does not
        // finish within 30 seconds ends the wait with a TimeoutException.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            FutureTask<Boolean> task = new FutureTask<Boolean>(check);
            display().getDisplay().callSerially(task);
            if (task.get(30, TimeUnit.SECONDS).booleanValue()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("waited in vain for " + what);
            }
            // A short pause between polls leaves the event thread time to paint and advance the
            // game.
            Thread.sleep(5);
        }
    }

    static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current()
    {
        return display().getCurrent();
    }

    // waits until the screen with this title (a form or list) or class (a canvas) is shown
    static Displayable waitForScreen(final String name) throws Exception
    {
        // A form or list matches by its title and a canvas by its class name, for example
        // PlayCanvas. The screen is read once more after the wait and returned.
        waitFor(name, () -> current() != null
                && (name.equals(current().getTitle()) || name.equals(current().getClass().getName())));
        return current();
    }

    static void waitForText(final String part) throws Exception
    {
        waitFor(part, () -> current() instanceof Form && text((Form) current()).contains(part));
    }

    /**
     * Types the name into the second item of the high-score form and confirms it with Ok.
     */
    static void enterName(String name) throws Exception
    {
        ((TextField) ((Form) waitForScreen("Highscore !")).get(1)).setString(name);
        soft("Ok");
    }

    static void press(int key)
    {
        // Press and release follow at once as one tap. Use hold where the game must see the key
        // down over several frames.
        display().keyPressed(key);
        display().keyReleased(key);
    }

    // holds a key of the game until the check holds, and lets it go
    static void hold(final Object game, int key, Callable<Boolean> until) throws Exception
    {
        display().keyPressed(key);
        waitFor("the move of key " + key, until);
        display().keyReleased(key);
        // Waits for the game's keyHeld flag to clear, so the next step never starts with the key
        // still counted as down.
        waitFor("the key's release", () -> !((Boolean) field(game, "keyHeld")).booleanValue());
    }

    static void menu(String entry) throws Exception
    {
        waitForScreen("TitleScreen");
        // Key code 53 on the title screen opens the menu.
        press(53);
        List menu = (List) waitForScreen("Menu");
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getString(i).equals(entry)) {
                menu.setSelectedIndex(i, true);
                // Firing List.SELECT_COMMAND on the selected entry acts like the player choosing
                // it. A name that is not in the list fails the test.
                display().commandAction(List.SELECT_COMMAND, menu);
                return;
            }
        }
        fail("no menu entry " + entry);
    }

    // the soft key with this label
    static void soft(String label)
    {
        // Fires the first command of the current screen whose label matches, and fails if there is
        // none.
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            CommandUI command = (CommandUI) commands.elementAt(i);
            if (command.getCommand().getLabel().equals(label)) {
                display().commandAction(command.getCommand(), current());
                return;
            }
        }
        fail("no soft key " + label + " on " + current().getTitle());
    }

    static String text(Form form)
    {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // A StringItem gives its text and any other item gives its label. The parts are joined
            // with no separator, so tests check the result with contains or startsWith.
            text.append(item instanceof StringItem ? ((StringItem) item).getText() : item.getLabel());
        }
        return text.toString();
    }

    static int pixel(int x, int y)
    {
        int[] rgb = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, leaving 0xRRGGBB to compare with the colour constants.
        return rgb[0] & 0xFFFFFF;
    }

    // whether the game's bold text stands centred on the screen at this height: black where the text's ink is full, none where it has none
    static boolean shows(String text, int y)
    {
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int width = font.stringWidth(text);
        int height = font.getHeight();
        // A new mutable image starts white, so after drawing in black each expected pixel is
        // either full ink, blank or a blend of the two.
        Image expected = Image.createImage(width, height);
        Graphics g = expected.getGraphics();
        g.setFont(font);
        g.setColor(0);
        g.drawString(text, 0, 0, Graphics.LEFT | Graphics.TOP);
        int[] want = new int[width * height];
        int[] got = new int[width * height];
        expected.getRGB(want, 0, width, 0, 0, width, height);
        // The area read from the screen is centred on x 66. For example, a text 40 pixels wide is
        // read from x 46 to 85, from row y downward.
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage().getRGB(got, 0, width, 66 - width / 2, y, width, height);
        for (int i = 0; i < want.length; i++) {
            boolean black = (got[i] & 0xFFFFFF) == 0;
            // Full ink must be black on screen and blank must not be black. Blended edge pixels
            // are skipped, so font smoothing does not change the result.
            if ((want[i] & 0xFFFFFF) == 0 && !black || (want[i] & 0xFFFFFF) == 0xFFFFFF && black) {
                return false;
            }
        }
        return true;
    }

    static Object field(Object object, String name) throws Exception
    {
        return declared(object, name).get(object);
    }

    static void set(Object object, String name, Object value) throws Exception
    {
        declared(object, name).set(object, value);
    }

    private static Field declared(Object object, String name) throws Exception
    {
        // getDeclaredField looks only in the object's own class, not in its superclasses, and
        // setAccessible opens private fields to the test.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static int number(Object game, String name) throws Exception
    {
        // Going through Number lets the same call read byte, int and long fields.
        return ((Number) field(game, name)).intValue();
    }

    // a new game at the chosen level, played once its intro is over
    static Object newGame(int qixX, int qixY) throws Exception
    {
        menu("New Game");
        final Object game = waitForScreen("PlayCanvas");
        park(game, qixX, qixY);
        // State 3 is the value these tests wait for once a level's intro is over.
        waitFor("the intro's end", () -> number(game, "state") == 3);
        return game;
    }

    // holds the qix still at (qixX, qixY) and the walkers on the right border during a level's intro
    static void park(Object game, int qixX, int qixY) throws Exception
    {
        // The velocity is set to zero and the position fixed, so the qix stays where the test put
        // it.
        Object qix = field(game, "qix");
        set(qix, "dx", 0);
        set(qix, "dy", 0);
        set(qix, "posX", qixX);
        set(qix, "posY", qixY);
        // Only the first enemyCount walkers are placed, at x 108 and at y 140, 136, 132 and so on.
        // Both coordinates are shifted left 16 bits before they are stored.
        Object[] walkers = (Object[]) field(game, "enemies");
        for (int i = 0; i < number(game, "enemyCount"); i++) {
            set(walkers[i], "dirX", 0);
            set(walkers[i], "dirY", 0);
            set(walkers[i], "posX", 108L << 16);
            set(walkers[i], "posY", (long) (140 - 4 * i) << 16);
        }
    }
}

/*
 * Plays whole games on the emulated phone. Each test starts a level, parks the qix and walkers,
 * and holds keys until a player position or a game state is reached. Results are read from screen
 * pixels, from centred bold text and from private fields. Some fields are also set directly to
 * reach late cases quickly, such as the last level or a fourth cleared level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

public class PlayTest extends Phone
{
    @Test
    public void newGameLoadsThenShowsTheLevelIntroThenPlays() throws Exception
    {
        menu("New Game");
        final Displayable[] shown = new Displayable[1];
        // Reads the current screen on the event thread right after the menu choice, catching the
        // Loading form before the game canvas replaces it.
        display().getDisplay().callSerially(() -> shown[0] = current());
        waitFor("the next screen", () -> shown[0] != null);
        assertTrue(text((Form) shown[0]).contains("Loading..."));
        final Object game = waitForScreen("PlayCanvas");
        park(game, 20, 76);
        // The intro draws Level 0 at y 30 and Score 0 at y 80. Play then shows as state 3 with the
        // level text gone.
        waitFor("the intro", () -> shows("Level 0", 30) && shows("Score 0", 80));
        waitFor("the play", () -> number(game, "state") == 3 && !shows("Level 0", 30));
        // The player starts at x 55, so going below 55 shows that the left key moves it.
        hold(game, LEFT, () -> number(game, "playerX") < 55);
    }

    @Test
    public void aClaimedAreaShowsThePictureAndItsScoreEntersTheHighScores() throws Exception
    {
        final Object game = newGame(20, 76);
        hold(game, UP, () -> number(game, "playerY") < 100);
        // Partway up, the trail's colour must appear on screen at (66, 140).
        waitFor("the trail", () -> pixel(66, 140) == TRAIL);
        hold(game, UP, () -> number(game, "playerY") == 1);
        // Reaching row 1 closes the cut. The side at x 100 must show the picture, while x 30, the
        // side with the qix parked at x 20, stays field.
        waitFor("the claimed half", () -> pixel(100, 100) == PICTURE && pixel(30, 100) == FIELD);
        press(PAUSE);
        // While paused, the screen shows a score of 3000 at y 80. The same score later heads the
        // high-score table under the entered name.
        waitFor("the score", () -> shows("Score 3000", 80));
        press(QUIT);
        waitForText("-= Game Over =-");
        soft("Ok");
        enterName("ace");
        assertTrue(text((Form) waitForScreen("High Scores")).startsWith(" 1. ace-3000---"));
    }

    @Test
    public void aShapeIsFilledRoundItsBendsAndATrailWithNoOpenSideClaimsNothing() throws Exception
    {
        final Object game = newGame(20, 76);
        final Method fill = game.getClass().getDeclaredMethod("floodFill", int.class, int.class, byte.class);
        fill.setAccessible(true);
        // The test grid is 110 columns by 154 rows, indexed x + y * 110. It is all 1 except rows
        // 10 and 11 from x 10 to 30, where a single 1 sits at (21, 10). A fill from (15, 10) with
        // 3 must go round that cell through row 11 to reach (25, 10).
        final byte[] cells = new byte[16940];
        Arrays.fill(cells, (byte) 1);
        for (int x = 10; x <= 30; x++) {
            cells[x + 11 * 110] = 0;
            cells[x + 10 * 110] = (byte) (x == 21 ? 1 : 0);
        }
        waitFor("a fill", () -> {
            // The game's grid is swapped for the test grid and put back within one check on the
            // event thread, so no frame runs with the test grid.
            Object grid = field(game, "grid");
            set(game, "grid", cells);
            fill.invoke(game, 15, 10, (byte) 3);
            set(game, "grid", grid);
            return true;
        });
        assertEquals(3, cells[25 + 10 * 110]);

        byte[] grid = (byte[]) field(game, "grid");
        // Marks cells either side of column 55 and one ahead of them, so the trail the player
        // starts upward has no open side. Then claimedPercent must stay 0.
        grid[54 + 150 * 110] = grid[56 + 150 * 110] = grid[55 + 148 * 110] = 1;
        hold(game, UP, () -> number(game, "playerY") < 150 || number(game, "state") == 7);
        assertEquals(0, number(game, "claimedPercent"));
    }

    @Test
    public void theQixOnTheTrailOrAWalkerOnThePlayerCostsALifeUntilTheGameIsOver() throws Exception
    {
        final Object game = newGame(20, 76);
        hold(game, LEFT, () -> number(game, "playerX") < 46);
        final int x = number(game, "playerX");
        set(field(game, "qix"), "posX", x + 4);
        set(field(game, "qix"), "posY", 100);
        waitFor("three lives", () -> pixel(102, 4) == LIFE);
        hold(game, UP, () -> number(game, "state") == 4);
        waitFor("the trail", () -> pixel(x + 11, 151) == TRAIL);
        // Losing a life clears the icon at x 102 but keeps the one at x 108. It also removes the
        // trail and puts the player back on its last safe spot. Screen x is the player's x plus
        // 11.
        waitFor("two lives, no trail and the player on the last safe spot", () -> pixel(102, 4) != LIFE
                && pixel(108, 4) == LIFE && pixel(x + 11, 151) == FIELD && pixel(x + 11, 163) == PLAYER);

        // A walker placed on the player, in the walker's shifted coordinates, costs the next life,
        // and the game then ends.
        Object walker = ((Object[]) field(game, "enemies"))[0];
        set(walker, "posX", (long) x << 16);
        set(walker, "posY", 152L << 16);
        waitFor("one life", () -> pixel(108, 4) != LIFE);
        waitForText("-= Game Over =-");
    }

    @Test
    public void pauseHoldsThePlayerAndQuitEndsTheGameWithoutAHighScore() throws Exception
    {
        final Object game = newGame(20, 76);
        press(PAUSE);
        waitFor("Pause", () -> shows("Pause", 47));
        display().keyPressed(LEFT);
        Sprite player = (Sprite) field(game, "player");
        // Ten frame changes of the player sprite with the left key down show the game still
        // animating while paused. Even so, the player must stay at x 55.
        for (int frames = 0; frames < 10; frames++) {
            final int frame = player.getFrame();
            waitFor("a frame", () -> player.getFrame() != frame);
        }
        display().keyReleased(LEFT);
        assertEquals(55, number(game, "playerX"));
        press(PAUSE);
        waitFor("the play", () -> !shows("Pause", 47));
        hold(game, LEFT, () -> number(game, "playerX") < 55);

        Displayable canvas = current();
        // Showing another screen and then returning must bring the canvas back paused.
        display().getDisplay().setCurrent(new Form("Call"));
        waitForScreen("Call");
        display().getDisplay().setCurrent(canvas);
        waitFor("Pause", () -> shows("Pause", 47));
        press(QUIT);
        waitForText("-= Game Over =-");
        soft("Ok");
        // Quitting with a score of 0 asks for no name and leaves the first row of the table empty.
        assertTrue(text((Form) waitForScreen("High Scores")).startsWith(" 1. No one-0---"));
    }

    @Test
    public void aClearedLevelLeadsToTheNextUpToTheWinAndUnlocksLevelSelect() throws Exception
    {
        final Object game = newGame(6, 76);
        // Frame time is measured on the first level before levelsCleared is set to 3, so this
        // clear counts as the fourth.
        long firstLevel = tenFrames(game);
        set(game, "levelsCleared", (byte) 3);
        hold(game, LEFT, () -> number(game, "playerX") <= 15);
        hold(game, UP, () -> number(game, "state") == 7);
        waitFor("the whole picture", () -> pixel(20, 100) == PICTURE && pixel(115, 160) == PICTURE);
        waitFor("the next level", () -> {
            // Key 53 is pressed on every poll until the next level's intro reads Level 1.
            press(53);
            return shows("Level 1", 30);
        });
        // A life icon appears at x 96 after the fourth cleared level.
        waitFor("a life for the fourth level cleared", () -> pixel(96, 4) == LIFE);

        park(game, 6, 76);
        waitFor("the intro's end", () -> number(game, "state") == 3);
        // At the same speed setting, the second level's ten frames must take less than one and a
        // half times those of the first level.
        assertTrue(tenFrames(game) < firstLevel * 3 / 2);
        set(game, "level", (byte) 39);
        // With level set to 39, clearing it leads to the You Won! form instead of a next level.
        hold(game, LEFT, () -> number(game, "playerX") <= 15);
        hold(game, UP, () -> number(game, "state") == 7);
        waitFor("the win", () -> {
            press(53);
            return current() instanceof Form && "You Won!".equals(current().getTitle());
        });
        soft("Ok");
        enterName("ace");
        waitForScreen("High Scores");
        soft("Back");
        menu("Level");
        Gauge level = (Gauge) ((Form) waitForScreen("Football Chix")).get(1);
        // The level gauge's maximum and value both follow the highest level reached, 39. Choosing
        // 1 makes the next new game start there.
        assertEquals(39, level.getMaxValue());
        assertEquals(39, level.getValue());
        level.setValue(1);
        soft("Ok");
        menu("New Game");
        waitFor("the chosen level", () -> shows("Level 1", 30));
    }

    // the time that ten frames take at five frames a second
    private static long tenFrames(Object game) throws Exception
    {
        Object resources = field(game, "resources");
        set(resources, "speed", 5);
        // Each change of the qix sprite's frame counts as one frame.
        Sprite qix = (Sprite) field(game, "qix");
        long start = System.currentTimeMillis();
        for (int frames = 0; frames < 10; frames++) {
            final int frame = qix.getFrame();
            waitFor("a frame", () -> qix.getFrame() != frame);
        }
        set(resources, "speed", 30);
        // The speed was set back to 30 just before, so play after the measurement runs at that
        // setting.
        return System.currentTimeMillis() - start;
    }
}

/*
 * Runs the game with file-backed record stores and checks what survives a restart: high scores,
 * the sound option and the highest level offered by level select. Each start first wipes the
 * emulator's store directory, so every test begins with no saved data.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;
import org.microemu.app.Headless;

public class StoredProgressTest extends Phone
{
    String[] arguments()
    {
        // switchOn calls arguments(), so the wipe happens before every start in this class.
        delete(new File("target/home/.microemulator"));
        return new String[] {"--rms", "file", "Chix"};
    }

    private static void delete(File file)
    {
        File[] files = file.listFiles();
        // listFiles gives null for a plain or missing file, which ends the recursion. Each
        // directory is emptied before it is deleted.
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }

    @Test
    public void scoresLevelsAndSoundOutliveARestart() throws Exception
    {
        final Object game = newGame(20, 76);
        hold(game, UP, () -> number(game, "playerY") == 1);
        set(game, "level", (byte) 5);
        // The level was set to 5 just before quitting, so after the restart the level gauge must
        // show 5 as both maximum and value.
        press(QUIT);
        waitForText("-= Game Over =-");
        soft("Ok");
        enterName("ace");
        waitForScreen("High Scores");
        soft("Back");
        menu("Options");
        ((ChoiceGroup) ((Form) waitForScreen("Options")).get(0)).setSelectedIndex(1, true);
        soft("Ok");
        menu("Exit");

        // After Exit, the game starts again in the same JVM and reads back what the first run
        // stored.
        Headless.main(new String[] {"--rms", "file", "Chix"});
        menu("Scores");
        assertTrue(text((Form) waitForScreen("High Scores")).startsWith(" 1. ace-3000---"));
        soft("Back");
        menu("Options");
        assertEquals(1, ((ChoiceGroup) ((Form) waitForScreen("Options")).get(0)).getSelectedIndex());
        soft("Ok");
        menu("Level");
        Gauge level = (Gauge) ((Form) waitForScreen("Football Chix")).get(1);
        assertEquals(5, level.getMaxValue());
        assertEquals(5, level.getValue());
    }

    @Test
    public void theGameStartsWhenItsRecordStoreCannotBeWritten() throws Exception
    {
        switchOff();
        File store = new File("target/home/.microemulator/suite-null/FootChix.rs");
        // Replacing the record store file with a directory of the same name keeps the store from
        // being written. The game must still start and show a score table.
        store.delete();
        store.mkdirs();
        Headless.main(new String[] {"--rms", "file", "Chix"});
        menu("Scores");
        assertTrue(text((Form) waitForScreen("High Scores")).startsWith(" 1. 0-0---"));
    }
}

/*
 * Tests three rules directly on the game's classes, without playing: the high-score table, whether
 * a grid cell is interior, and when the qix touches a trail cell. Grids are 110 cells wide and
 * indexed x + y * 110.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RulesTest extends Phone
{
    @Test
    public void highScoresKeepTheBestFiveInOrder() throws Exception
    {
        HighScoreStore store = new HighScoreStore();
        store.insertScore("ann", 300);
        store.insertScore("bob", 500);
        store.insertScore("cy", 400);
        store.insertScore("dee", 100);
        store.insertScore("eve", 200);
        // With five entries, a score equal to the lowest, 100, does not qualify. Inserting fay at
        // 100 leaves dee in place, while 101 would qualify.
        assertFalse(store.isHighScore(100));
        store.insertScore("fay", 100);
        assertTrue(store.isHighScore(101));
        String[] names = {"bob", "cy", "ann", "eve", "dee"};
        String[] scores = {"500", "400", "300", "200", "100"};
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], store.getName(i));
            assertEquals(scores[i], store.getScore(i));
        }
        store.close();
    }

    @Test
    public void aCellIsInteriorWhenNoNeighbourIsOpenOrItLiesOffTheGrid()
    {
        byte[] grid = new byte[16940];
        // These are the offsets of a cell's eight neighbours in a 110-wide grid, from up-left at
        // -111 to down-right at 111. Opening any one of them makes the cell not interior.
        int[] neighbours = {-111, -110, -109, -1, 1, 109, 110, 111};
        for (int i = 0; i < neighbours.length; i++) {
            grid[50 + 50 * 110 + neighbours[i]] = 1;
        }
        assertTrue(GridUtil.isInterior(grid, 50, 50));
        for (int i = 0; i < neighbours.length; i++) {
            grid[50 + 50 * 110 + neighbours[i]] = 0;
            assertFalse(GridUtil.isInterior(grid, 50, 50));
            grid[50 + 50 * 110 + neighbours[i]] = 1;
        }
        // Cell (0, 0) counts as interior even though its neighbours are 0.
        assertTrue(GridUtil.isInterior(grid, 0, 0));
    }

    @Test
    public void theQixHitsTheTrailWithinTheDiamondAroundItsCentre()
    {
        Qix qix = new Qix(Image.createImage(64, 16));
        qix.posX = 60;
        qix.posY = 80;
        // Only the cell value 2 counts as trail, not 1. With the qix at (60, 80), cells at (56,
        // 76), (63, 76), (56, 77) and (56, 83) hit, while (64, 76), (49, 69) and (49, 83) miss.
        assertTrue(hits(qix, 56, 76, 2));
        assertFalse(hits(qix, 56, 76, 1));
        assertTrue(hits(qix, 63, 76, 2));
        assertFalse(hits(qix, 64, 76, 2));
        assertTrue(hits(qix, 56, 77, 2));
        assertTrue(hits(qix, 56, 83, 2));
        assertFalse(hits(qix, 49, 69, 2));
        assertFalse(hits(qix, 49, 83, 2));
    }

    private static boolean hits(Qix qix, int x, int y, int cell)
    {
        byte[] grid = new byte[16940];
        grid[x + y * 110] = (byte) cell;
        return qix.hitsTrail(grid);
    }
}

/**
 * Tells whether a cell of a byte grid with rows 110 cells wide has no empty (0) cell among its
 * eight neighbours.
 */
public class GridUtil
{
    public static boolean isInterior(byte[] grid, int posX, int posY)
    {
        try {
            int base = posX + posY * 110;

            // check the eight neighbours
            if (grid[base - 1] == 0 || grid[base + 1] == 0
                    || grid[base - 110] == 0 
                    || grid[base + 110] == 0
                    || grid[base - 1 - 110] == 0
                    || grid[base + 1 + 110] == 0
                    || grid[base + 1 - 110] == 0
                    || grid[base - 1 + 110] == 0) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ex) {
            // A neighbour index outside the array throws, and that case counts as interior unless
            // an earlier check already found a 0.
            return true;
        }
    }
}

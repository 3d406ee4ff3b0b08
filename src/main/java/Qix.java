/*
 * Moves a 16x16 enemy sprite across the empty (0) cells of a 110 by 154 byte grid and checks
 * whether it touches the player's trail. respawn and move take per-axis steps from randomStep.
 * move keeps the current steps across calls until the target cell is out of bounds or not empty,
 * and only then draws new steps. hitsTrail scans a diamond of cells near the position for the
 * value 2.
 */
import com.siemens.mp.color_game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Image;

public class Qix extends Sprite
{
    private int dx;
    private int dy;
    public int posX;
    public int posY;
    private Random random;
    
    public Qix(Image image)
    {
    	super(image, 16, 16);
    	posY = 24;
    	posX = 24;
    	random = new Random();
    }
    
    public void releaseMemory()
    {        
    }
    
    /**
     * Returns -2, -1, 1 or 2. The sign comes from one coin flip, and the size from abs(nextInt() %
     * 2 + 1), which is 0, 1 or 2 with 0 bumped to 1, so a size of 1 comes up about three times in
     * four.
     */
    private int randomStep(Random random)
    {
        int sign;
        if(Math.abs(random.nextInt()%2) == 0){
            sign = 1;
            }
        else{
            sign = -1;
            }
        int result = sign * Math.abs(random.nextInt()%2+1);
        if(result == 0)
            ++result;
        return result;
    }
    
    /**
     * Draws random columns 0 to 109 and rows 0 to 153 until the cell holds 0, then places the
     * sprite there with fresh steps; 16940 is 110 times 154, the whole grid.
     */
    public void respawn(byte[] grid)
    {
        try {
            
            int x = 0;
            int y = 0;
            
            // find an empty spot inside the grid
            while (x + y * 110 >= 16940 || grid[x + y * 110] != 0) {
                posX = x = Math.abs(random.nextInt() % 110);
                posY = y = Math.abs(random.nextInt() % 154);
            }
            
            this.setPosition(posX, posY);
            
            dx = randomStep(random);
            dy = randomStep(random);
        } catch (Exception ex) {
            System.out.println("qix position error: " + ex.toString());
        }
    }
    
    /**
     * When paused only the sprite position is refreshed. With no grid, the bounds alone limit the
     * step; with a grid, the target cell must also hold 0.
     */
    public void move(byte[] grid, boolean paused)
    {
        try {
            if (!paused) {
                if (grid == null) {
                    // choose a random direction
                    while(true) {
                        if(posX + dx < 0 || posX + dx >= 110
                            || posY + dy < 0 || posY + dy >= 154){
                            dx = randomStep(random);
                            dy = randomStep(random);
                        } else {
                            break;
                        }
                    }
                    posX += dx;
                    posY += dy;
                } else {
                    int tries = 10000;
                    // find an empty spot
                    while(true) {
                        if(posX + dx < 0 || posX + dx >= 110
                            || posY + dy < 0 || posY + dy >= 154
                            || (posX + dx + (posY + dy) * 110 < 16940 &&
                                grid[(posX + dx + (posY + dy) * 110)] != 0)){
                                
                                // choose a random direction
                                dx = randomStep(random);
                                dy = randomStep(random);
                                
                                // After 10000 rejected steps the qix is moved to a random empty
                                // cell, and every further rejection moves it again.
                                if (--tries < 0) {
                                    respawn(grid);
                                }
                        } else {
                            break;
                        }
                    }
                    posX += dx;
                    posY += dy;
                }
            }
            
            this.setPosition(posX, posY);
        } catch (Exception ex) {
            System.out.println("qix move error: " + ex.toString());
        }
    }

    public boolean hitsTrail(byte[] grid)
    {
    	// scan the rows around the qix for trail cells (value 2)
        try {
            // Example with size 15: row y 3 has length 7 and offset 4, so it covers columns posX-7
            // to posX-1 in grid row posY-8; row 7 covers all 15 cells, columns posX-11 to posX+3.
            int size = 15;
        	for (int y = 0; y < size; y++) {
            	int len, xs;
            	
            	if (y < size / 2) {
            		len = y * 2 + 1;
            		xs = size / 2 - y;
            	} else if (y > size / 2) {
            		len = (size - 1 - y) * 2 + 1;
            		xs = y - size / 2;
            	} else {
            		len = size;
            		xs = 0;
            	}
            	int ptr = (y + posY - 11) * 110 + (xs + posX - 11);
            	for (int x = 0; x < len; x++) {
            		// Cells outside the array are skipped, and so is index 0, because the test is
            		// ptr > 0.
            		if (ptr > 0
                        && ptr < 16940 
                        && grid[ptr] == 2) {
            		    System.out.println(" x,y =");            		    
            			return true;
                    }
                    ptr++;
                }
                   
            }
   	    
    	} catch (Exception e) {
    	    System.out.println("qix hit error: " + e.toString());
    	}
    	
    	return false;
    }
    
    public int getPosX()
    {
        return posX;
    }
    
    public int getPosY()
    {
        return posY;
    }    
}

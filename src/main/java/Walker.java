/*
 * Moves an 8x8 enemy sprite along the path cells (value 1) of a 110 by 154 byte grid, preferring
 * cells that still border empty space. Positions are 16.16 fixed-point values, and each move call
 * advances half a cell, so direction checks run on the integer cell at every half step.
 * chooseDirection picks a random axis and sign; move turns at borders, corners and dead ends, and
 * falls back to chooseDirection until the cell ahead is path. The sprite is drawn 7 pixels right
 * of and below the grid position.
 */
import com.siemens.mp.color_game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker extends Sprite
{
    private int dirX;
    private int dirY;
    /**
     * Stored only for getSpeed; move itself always advances by half a cell.
     */
    private byte speed;
    private long posX;
    private long posY;
 
    // Creates a new Walker sprite.
    // @param image The image to used for this Walker sprite.
    // @param x The position x of this Walker sprite.
    // @param y The position y of this Walker sprite.
    public Walker(Image image, Graphics g, int x, int y, byte speed)
    {
        super(image, 8, 8);

        this.speed = speed;
        // toFixed(1, x, 0) shifts x left by 16 bits, so a column of 5 becomes 327680.
        posX = FixedPoint.toFixed(1, x, 0);
        posY = FixedPoint.toFixed(1, y, 0);
        
        chooseDirection();
 
        super.setPosition(x + 7, y + 7);
    }
 
    private void chooseDirection()
    {
        try {
            int ix = FixedPoint.toInt(posX);
            int iy = FixedPoint.toInt(posY);

            // A fresh Random is made on each call. The horizontal axis is chosen on a coin flip,
            // or always on rows 0 and 153, but never in columns 0 and 109, where the walker can
            // only move vertically.
            Random random = new Random();
            
            // Choisir dir aleatoirement
            if (ix != 0 && ix != 109 && (Math.abs(random.nextInt() % 2) == 1 || iy == 0 || iy == 153)) {
                // random.nextInt() % 2 is -1, 0 or 1, so the new sign depends on the previous
                // dirX; either way the result is -1 or 1.
                if (dirX == random.nextInt() % 2)
                    dirX = -1;
                else
                    dirX = 1;
                
                dirY = 0;
            } else {
                dirX = 0;
                
                // Here the remainder is made non-negative, 0 or 1, before it is compared with the
                // previous dirY.
                if (dirY == Math.abs(random.nextInt() % 2))
                    dirY = -1;
                else
                    dirY = 1;
            }
        } catch (Exception ex) {
        }
            
    }

    // makes the enemy move one step.
    public void move(byte[] grid)
    {   
        // Example: a walker in column 5 (327680) moving right gains 32768 per call; after one call
        // toInt still gives 5 and after two it gives 6.
        try {
            int ix = FixedPoint.toInt(posX);
            int iy = FixedPoint.toInt(posY);

            // backup de dir
            int oldDirX = dirX;
            int oldDirY = dirY;
            
            int nextIndex = ix + dirX + 110 * (dirY + iy);
            // the current position has no empty neighbour
            if (GridUtil.isInterior(grid, ix, iy)) {
                // se por primero bajar, si no encuentro, tengo q ir a la izq o der
                int newValue;
                // On an interior cell the walker tries to leave its axis: from horizontal it tries
                // down, then up if down is not path or iy is 152; from vertical it tries right,
                // then left if right is not path or ix is 108.
                if (dirX != 0) {
                    dirX = 0;
                    dirY = 1;
                    newValue = grid[ix + dirX + 110 * (dirY + iy)];
                    if ( newValue != 1 || (iy == 152 ) ) {
                        dirY = -1;
                        newValue = grid[ix + dirX + 110 * (dirY + iy)];
                    } 
                } else {
                    dirY = 0;
                    dirX = 1;

                    newValue = grid[ix + dirX + 110 * (dirY + iy)];
                    if ( newValue != 1 || (ix == 108 )) {
                        
                        dirX = -1;
                        newValue = grid[ix + dirX + 110 * (dirY + iy)];
                    } 
                }
                
                // me q averiguar i puedo salir por ciertos lados
                if (newValue != 1 || ix + dirX < 1 || iy + dirY < 1) {
                    // If the turn target is not path, or the step would reach column or row 0, the
                    // old direction is kept.
                    dirX = oldDirX;
                    dirY = oldDirY;
                }
                
                switch (dirX) {
                    case -1:
                        posX += FixedPoint.MINUS_ONE / 2; // moving 0.5 pixel.
                        break;
                    case 1:
                        posX += FixedPoint.ONE / 2; // moving 0.5 pixel.
                        break;
                    case 0:
                        posX += FixedPoint.ZERO / 2; // not moving.
                        break;
                }
                
                switch (dirY) {
                    case -1:
                        posY += FixedPoint.MINUS_ONE / 2; // moving 0.5 pixel.
                        break;
                    case 1:
                        posY += FixedPoint.ONE / 2; // moving 0.5 pixel.
                        break;
                    case 0:
                        posY += FixedPoint.ZERO / 2; // not moving.
                        break;
                }
    
                // setear posicion en el render engine
                super.setPosition(FixedPoint.toInt(posX) + 7, FixedPoint.toInt(posY) + 7);
                // This branch places the sprite itself and returns; the other branch relies on the
                // placement after the catch.
                return;
                
            } else {
                
                // The inner playfield is columns 1 to 108 and rows 1 to 152; a step outside it
                // counts as hitting the border.
                boolean hitBorder = false;
                // check whether the next step leaves the inner playfield
                if (ix + dirX < 1 || ix + dirX > 108 || iy + dirY < 1 || iy + dirY > 152) {
                    hitBorder = true;
                }
                
                // turn if the next step hits the border, leaves the path or enters the interior
                if (hitBorder || grid[nextIndex] != 1 || GridUtil.isInterior(grid, ix + dirX, iy + dirY)) {
                    // Turns in the same order as above: from horizontal down then up, from
                    // vertical right then left, rejecting a target that is not path or is
                    // interior.
                    if (dirX != 0) {
                        dirX = 0;
                        dirY = 1;
    
                        nextIndex = ix + dirX + 110 * (dirY + iy);
                        if ( grid[nextIndex] != 1 || (GridUtil.isInterior(grid, ix + dirX, iy + dirY)) 
                            ) {
                            dirY = -dirY;
                            
                            nextIndex = ix + dirX + 110 * (dirY + iy);
                        } 
                    } else {
                        dirY = 0;
                        dirX = 1;
    
                        nextIndex = ix + dirX + 110 * (dirY + iy);
                        if ( (grid[nextIndex] != 1) || (GridUtil.isInterior(grid, ix + dirX, iy + dirY)) ) {
                            dirX = -dirX;
        
                            nextIndex = ix + dirX + 110 * (dirY + iy);
                        } 
                    }
                 
                    // Away from the border, a turn that still lands on an interior cell is undone.
                    if (!hitBorder && (GridUtil.isInterior(grid, ix + dirX, iy + dirY))) {
                        dirX = oldDirX;
                        dirY = oldDirY;
    
                        nextIndex = ix + dirX + 110 * (dirY + iy);
                    }
                }
                
                // Random directions are drawn until the cell ahead is path; this is the last check
                // before moving.
                while (grid[nextIndex] != 1) {
                    
                    chooseDirection();
                    nextIndex = ix + dirX + 110 * (dirY + iy);
                }
               
                
                switch (dirX) {
                    case -1:
                        posX += FixedPoint.MINUS_ONE / 2; // moving 0.5 pixel.
                        break;
                    case 1:
                        posX += FixedPoint.ONE / 2; // moving 0.5 pixel.
                        break;
                    case 0:
                        posX += FixedPoint.ZERO; // not moving.
                        break;
                }
                
                switch (dirY) {
                    case -1:
                        posY += FixedPoint.MINUS_ONE / 2; // moving 0.5 pixel.
                        break;
                    case 1:
                        posY += FixedPoint.ONE / 2; // moving 0.5 pixel.
                        break;
                    case 0:
                        posY += FixedPoint.ZERO; // not moving.
                        break;
                }
                
            }
                
        } catch (Exception ex) {
            // Any exception, such as an index off the grid, is printed with the position and
            // direction, and the sprite is still placed below.
            System.out.println("============= move: " + ex.toString() + " at " + posX + "," + posY + " and dir " + dirX + "," + dirY);
        }
        super.setPosition(FixedPoint.toInt(posX) + 7, FixedPoint.toInt(posY) + 7);
    }
    
    public byte getSpeed()
    {
        return speed;
    }
    
    public int getPosX()
    {
        return FixedPoint.toInt(posX);
    }

    public int getPosY()
    {
        return FixedPoint.toInt(posY);
    }
    
    public void releaseMemory()
    {
        System.gc();
    }
}

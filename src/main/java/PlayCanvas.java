/*
 * Runs one play session of a territory-claiming game on a 132x176 canvas. The player walks the
 * edge cells of a grid 110 cells wide and draws trails into open space; closing a trail fills the
 * side away from the qix and reveals the level picture there. loadLevel builds the grid, the image
 * buffers and the enemies. run() repeatedly requests a repaint through Display.callSerially, and
 * paint() does all game work each frame: state timers, movement, claiming, collisions, then
 * drawing. keyPressed and keyReleased only set moveDirection, keyHeld and state, which paint reads
 * on the next frame; once running is false with state 8 or 9, run() saves progress, shows an end
 * screen and frees memory.
 */
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Sprite;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so run() can be queued with Display.callSerially, which runs it on the event
 * thread in turn with key events and paints.
 */
public class PlayCanvas extends GameCanvas implements Runnable {
    /**
     * Off-screen copy of the whole display; sprites are erased by redrawing clipped parts of it,
     * and trails and revealed areas are painted into it through screenGraphics.
     */
    private Image screenBuffer;
    /**
     * Picture revealed in filled areas, always drawn at (13,13), which is grid cell (2,2) under
     * the grid-to-screen offset of 11 used throughout.
     */
    private Image levelImage;
    /**
     * Snapshot of screenBuffer taken at load and after every claim; copying it back removes trail
     * lines after the qix hits a trail, and its top strip is the HUD background.
     */
    private Image baseImage;
    private Graphics screenGraphics;
    private Graphics baseGraphics;
    /**
     * Holds either a Canvas game action (UP, LEFT, RIGHT, DOWN, FIRE) or a key code (KEY_POUND,
     * KEY_STAR); paint turns only the four directions into movement.
     */
    private int moveDirection;
    /**
     * Set while a movement key is down; keyPressed ignores further keys until keyReleased clears
     * it, so only one direction is active at a time.
     */
    private boolean keyHeld;
    /**
     * Game state as used below: 0 level intro, 1 paused, 2 loading, 3 playing, 4 qix hit the
     * trail, 5 enemy touched the player, 6 after releasing #, 7 level cleared, 8 last level
     * passed, 9 game over.
     */
    private byte state;
    private Sprite player;
    /**
     * Player position in grid cells, not pixels; setPlayerPosition keeps the sprite in step.
     */
    private int playerX;
    private int playerY;
    private byte lives;
    private byte phase;
    private int score;
    private int tickCounter;
    /**
     * Percent of the 106x150 interior that is no longer open, recomputed after each closed trail.
     */
    private byte claimedPercent;
    private byte idleCounter;
    /**
     * Levels finished this session; every fourth one grants a life, and only the first load (value
     * 0) starts the run() loop.
     */
    private byte levelsCleared;
    /**
     * Set for 3 s after the intro ends, after a respawn or when a death starts; while set, qix and
     * enemy contact are ignored and the player shows play or death frames instead of idle ones.
     */
    private boolean animating;
    private byte level;
    private Image lifeIcon;
    private Image digitFont;
    private Image letterFont;
    // Play field cells, 110 per row
    private byte[] grid;
    private Walker[] enemies;
    private byte enemyCount;
    /**
     * Last edge cell reached by walking along edges, (1,1) at each level start; the player returns
     * here after the qix hits the trail.
     */
    private int safeX;
    private int safeY;
    /**
     * When set, the next paint blits the whole screenBuffer instead of erasing only the sprite
     * rectangles.
     */
    private boolean redrawAll;
    /**
     * Start time of the current timed phase; the intro, death and idle checks in paint compare
     * against it with a 3000 ms limit.
     */
    private long stateStartTime;
    private Qix qix;
    protected GameResources resources;
    private boolean running;
    private short[] scratchShorts;
    private short[] scratchShortsB;
    private Image hudBuffer;
    private Graphics hudGraphics;
    private boolean needsRedraw;
    private boolean hudDirty;
    /**
     * Percent needed to clear a level, chosen by level % 4, so targets cycle 70, 75, 80, 85.
     */
    private byte[] claimTargets = new byte[] {70, 75, 80, 85};
    /**
     * One row per level 0..40 with four enemy slots; nonzero values are Walker types 1..3 used as
     * enemyImages[type - 1]. Zeros only follow the nonzero entries in each row, so loadLevel can
     * count them and fill slots 0..count-1.
     */
    private byte[][] levelEnemies = new byte[][] {
        {1, 0, 0, 0}, {1, 0, 0, 0}, {2, 0, 0, 0}, {1, 1, 0, 0},
        {2, 1, 0, 0}, {2, 2, 0, 0}, {2, 2, 0, 0}, {2, 2, 0, 0},
        {2, 2, 0, 0}, {3, 1, 0, 0}, {3, 1, 0, 0}, {3, 1, 0, 0},
        {3, 1, 0, 0}, {3, 2, 0, 0}, {3, 2, 0, 0}, {3, 2, 0, 0},
        {3, 2, 0, 0}, {3, 3, 0, 0}, {3, 3, 0, 0}, {3, 3, 0, 0},
        {3, 3, 0, 0}, {2, 2, 1, 0}, {2, 2, 1, 0}, {2, 2, 1, 0},
        {2, 2, 1, 0}, {2, 2, 2, 0}, {2, 2, 2, 0}, {2, 2, 2, 0},
        {2, 2, 2, 0}, {3, 2, 2, 0}, {3, 2, 2, 0}, {3, 2, 2, 0},
        {3, 2, 2, 0}, {3, 2, 1, 1}, {3, 2, 1, 1}, {3, 2, 1, 1},
        {3, 2, 1, 1}, {3, 3, 2, 2}, {3, 3, 2, 2}, {3, 3, 2, 2},
        {3, 3, 2, 2}
    };
    private final int[] idleFrames = {0, 1, 2, 3, 4, 5};
    private final int[] playFrames = {6, 7, 8, 9, 10, 11};
    private final int[] deathFrames =
        {12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    /**
     * Each qix image is held for three frames before the next.
     */
    private final int[] qixFrames = {0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3};

    /**
     * Sets up shared images and the HUD buffer, starts with 3 lives and score 0, then loads the
     * given level, which also starts the frame loop.
     */
    public PlayCanvas(byte level) {
        // false keeps key events delivered to keyPressed and keyReleased, which drive all input
        // here.
        super(false);
        this.setFullScreenMode(true);
        this.resources = GameResources.getInstance();

        try {
            this.lifeIcon = this.resources.lifeImage;
            this.digitFont = this.resources.cifImage;
            this.letterFont = this.resources.lettersImage;
            this.hudBuffer = Image.createImage(132, 10);
            this.hudGraphics = this.hudBuffer.getGraphics();
        } catch (Exception e) {
        }

        this.level = level;
        this.lives = 3;
        this.score = 0;
        this.phase = 0;
        this.idleCounter = 0;
        this.tickCounter = 0;
        this.levelsCleared = 0;
        this.player = this.resources.playerSprite;
        this.loadLevel();
    }

    /**
     * Frees the previous level and builds buffers, grid, qix and enemies for this.level, ending in
     * intro state 0; level 40 ends the session instead.
     */
    private void loadLevel() {
        this.running = false;
        // Level 40 is stepped back to 39 and state 8 is set with running false, so the next run()
        // call takes the end-screen path with the last level saved.
        if (this.level == 40) {
            --this.level;
            this.state = 8;
            this.running = false;
        } else {
            this.claimedPercent = 0;
            this.scratchShorts = null;
            this.scratchShortsB = null;
            this.grid = null;
            this.levelImage = null;
            this.baseImage = null;
            this.screenBuffer = null;

            // Old enemies are released and the references dropped before the new images are
            // allocated, so both levels' data are not held at once.
            for(int i = 0; i < this.enemyCount; ++i) {
                this.enemies[i].releaseMemory();
                this.enemies[i] = null;
            }

            this.enemies = null;
            this.enemyCount = 0;
            System.gc();

            try {
                // screenBuffer starts as the frame picture from gs.png, and baseImage is an
                // identical copy for later restores.
                this.screenBuffer = Image.createImage(132, 176);
                Image rawImage = Image.createImage("/gs.png");
                this.screenGraphics = this.screenBuffer.getGraphics();
                this.screenGraphics.drawImage(rawImage, 0, 0, 0);
                this.baseImage = Image.createImage(132, 176);
                this.baseGraphics = this.baseImage.getGraphics();
                this.baseGraphics.drawImage(this.screenBuffer, 0, 0, 0);
                // The picture index wraps with levelCount, so pictures repeat once the level
                // number exceeds the number of images.
                this.levelImage = Image.createImage("/" + this.level % this.resources.levelCount + ".png");
            } catch (Exception e) {
                System.out.println("error loading background: " + e.toString());
            }

            System.gc();
            // 110 x 154 cells. Values used here: 0 open, 1 edge, 2 trail, 3 temporary fill mark, 5
            // filled.
            this.grid = new byte[16940];

            for(int i = 0; i < 16940; ++i) {
                this.grid[i] = 0;
            }

            // Two nested rings of edge cells; movement is clamped to 1..108 and 1..152, so the
            // outer ring is never walked on and the open area is enclosed twice, while the inner
            // ring is the track the player starts on.
            this.fillBorder(0, 0, 109, 153, (byte)1);
            this.fillBorder(1, 1, 108, 152, (byte)1);
            // The qix is created once and reused on later levels; respawn places it on the fresh
            // grid.
            if (this.qix == null) {
                this.qix = new Qix(this.resources.qixImage);
            }

            this.qix.respawn(this.grid);
            this.qix.setFrameSequence(this.qixFrames);
            // Start cell (55,152) is the middle of the bottom inner edge.
            this.setPlayerPosition(55, 152);
            this.player.setFrameSequence(this.playFrames);

            // Counts the nonzero slots for this level; they come first in every row, so slots
            // 0..enemyCount-1 are the used ones.
            for(int i = 0; i < 4; ++i) {
                if (this.levelEnemies[this.level][i] != 0) {
                    ++this.enemyCount;
                }
            }

            this.enemies = new Walker[4];
            Random random = new Random();
            int spawnY = 0;
            int spawnX = 0;

            for(int i = 0; i < this.enemyCount; ++i) {
                byte type = this.levelEnemies[this.level][i];
                if (type != 0) {
                    // Picks a side: 0 puts the enemy on the left edge, 1 on the right edge at x
                    // 108, 2 on the top edge; the other coordinate is random along that edge.
                    switch (Math.abs(random.nextInt() % 3)) {
                        case 0:
                            spawnX = 0;
                            spawnY = Math.abs(random.nextInt() % 152);
                            break;
                        case 1:
                            spawnX = 108;
                            spawnY = Math.abs(random.nextInt() % 152);
                            break;
                        case 2:
                            spawnX = Math.abs(random.nextInt() % 108);
                            spawnY = 0;
                    }

                    // Coordinates of 0 are moved to 1, so every enemy starts on the inner ring
                    // rather than the outer one; e.g. a left-edge spawn at y 0 becomes (1,1).
                    if (spawnX == 0) {
                        ++spawnX;
                    } else if (spawnX == 109) {
                        --spawnX;
                    }

                    if (spawnY == 0) {
                        ++spawnY;
                    } else if (spawnY == 153) {
                        --spawnY;
                    }

                    this.enemies[i] = new Walker(this.resources.enemyImages[type - 1], null, spawnX, spawnY, type);
                }
            }

            System.gc();
            this.safeY = 1;
            this.safeX = 1;
            // Intro state 0 shows level and score for 3 s before play starts.
            this.state = 0;
            this.redrawAll = true;
            System.gc();
            this.stateStartTime = System.currentTimeMillis();
            this.animating = true;
            this.moveDirection = 0;
            this.keyHeld = false;
            this.hudDirty = true;
            this.needsRedraw = true;
            this.redrawAll = true;
            this.onLoaded();
            this.running = true;
            this.repaint();
            // run() reschedules itself while running, so later loads reuse the loop already
            // queued; queuing again would start a second loop and double the frame rate.
            if (this.levelsCleared == 0) {
                Display.getDisplay(this.resources.game).callSerially(this);
            }
        }
    }

    /**
     * The sprite goes at cell + 7, which is 4 pixels above and left of the cell's screen pixel at
     * cell + 11.
     */
    public void setPlayerPosition(int newX, int newY) {
        this.playerX = newX;
        this.playerY = newY;
        this.player.setPosition(this.playerX + 7, this.playerY + 7);
    }

    /**
     * Draws the claimed percent, the digit strip's glyph 11 (offset 33 at 3 pixels per glyph), the
     * target percent, then glyph 10 (offset 30); each two-digit number takes 8 pixels.
     */
    public void drawHud(Graphics graphics, int x, int y) {
        this.drawNumber(graphics, this.claimedPercent, x + 2, y);
        x += 8;
        graphics.setClip(x + 4, y, 3, 5);
        graphics.drawImage(this.digitFont, x + 4 - 33, y, 0);
        x += 10;
        this.drawNumber(graphics, this.claimTargets[this.level % 4], x, y);
        x += 8;
        graphics.setClip(x, y, 3, 5);
        graphics.drawImage(this.digitFont, x - 30, y, 0);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Draws up to two digits from a strip of 3-pixel glyphs by clipping a 3x5 box and shifting the
     * strip left by digit * 3. For 47 the tens glyph is drawn at x - 12 and the ones glyph at x +
     * 4 - 21; a leading zero is left blank.
     */
    public void drawNumber(Graphics graphics, int number, int x, int y) {
        int tens = number / 10;
        int ones = number % 10;
        if (tens > 0) {
            graphics.setClip(x, y, 3, 5);
            graphics.drawImage(this.digitFont, x - tens * 3, y, 0);
        }

        x += 4;
        graphics.setClip(x, y, 3, 5);
        graphics.drawImage(this.digitFont, x - ones * 3, y, 0);
        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Same clipping scheme for lowercase letters only, index char - 'a', advancing 4 pixels per
     * character; for "level", 'l' is index 11 and its strip is drawn at x - 33.
     */
    public void drawText(Graphics graphics, String text, int x, int y) {
        for(int i = 0; i < text.length(); ++i) {
            int charIndex = text.charAt(i) - 'a';
            graphics.setClip(x, y, 3, 5);
            graphics.drawImage(this.letterFont, x - charIndex * 3, y, 0);
            x += 4;
        }

        graphics.setClip(0, 0, 132, 176);
    }

    /**
     * Runs for every repaint that run() requests and advances the whole game by one frame besides
     * drawing, so game speed follows the repaint rate.
     */
    public void paint(Graphics graphics) {
        // States 7 and up draw nothing, leaving the last frame visible, such as the revealed
        // picture drawn when a level is cleared.
        if (this.state >= 7) {
        } else if (this.state == 2) {
            graphics.drawImage(this.screenBuffer, 0, 0, 0);
            graphics.drawImage(this.levelImage, 13, 13, 0);
            graphics.setFont(this.resources.boldFont);
            graphics.setColor(0xcf8f35);
            graphics.drawString("Loading...", 66, 65, Graphics.HCENTER | Graphics.TOP);
        } else {
            if (this.redrawAll) {
                graphics.drawImage(this.screenBuffer, 0, 0, 0);
                this.redrawAll = false;
                this.needsRedraw = true;
            } else {
                graphics.setClip(this.player.getX(), this.player.getY(), this.player.getWidth(), this.player.getHeight());
                graphics.drawImage(this.screenBuffer, 0, 0, 0);

                for(int q = 0; q < this.enemyCount; ++q) {
                    graphics.setClip(this.enemies[q].getX(), this.enemies[q].getY(), this.enemies[q].getWidth(), this.enemies[q].getHeight());
                    graphics.drawImage(this.screenBuffer, 0, 0, 0);
                }

                try {
                    graphics.setClip(this.qix.getX(), this.qix.getY(), 16, 16);
                    graphics.drawImage(this.screenBuffer, 0, 0, 0);
                    graphics.setClip(0, 0, 132, 176);
                    if (this.qix.getX() + 16 > 121) {
                        this.needsRedraw = true;
                    }
                } catch (Exception e) {
                    System.out.println("qix erase error: " + e.toString());
                }
            }

            // Intro end: after 3 s play starts in state 3 with the 3-second contact grace period
            // still running from the level load.
            if (this.state == 0 && System.currentTimeMillis() - this.stateStartTime > 3000L) {
                this.animating = true;
                this.player.setFrameSequence(this.playFrames);
                this.state = 3;
                this.redrawAll = true;
            }

            // Qix hit: after the 3 s death animation a life is lost; with lives left, trail cells
            // go back to open, trail pixels are removed by restoring baseImage, and the player
            // restarts at the saved edge cell.
            if (this.state == 4 && System.currentTimeMillis() - this.stateStartTime > 3000L) {
                --this.lives;
                if (this.lives == 0) {
                    this.state = 9;
                    this.running = false;
                    return;
                }

                this.animating = true;
                // Trail cells can only lie in the interior x 2..107, y 2..151, so only that area
                // is scanned.
                for(int row = 0; row < 150; ++row) {
                    for(int col = 0; col < 106; ++col) {
                        if (this.grid[(row + 2) * 110 + col + 2] == 2) {
                            this.grid[(row + 2) * 110 + col + 2] = 0;
                        }
                    }
                }

                this.screenGraphics.drawImage(this.baseImage, 0, 0, 0);
                this.redrawAll = true;
                this.needsRedraw = true;
                this.state = 3;
                this.setPlayerPosition(this.safeX, this.safeY);
                this.player.setFrameSequence(this.playFrames);
                this.player.setVisible(true);
                this.stateStartTime = System.currentTimeMillis();
            }

            // Enemy hit (5) or # release (6): after 3 s a life is lost. State 6 always ends the
            // game, and state 5 resumes play at the current position when lives remain.
            if ((this.state == 5 || this.state == 6) && System.currentTimeMillis() - this.stateStartTime > 3000L) {
                this.animating = true;
                this.player.setFrameSequence(this.playFrames);
                this.player.setVisible(true);
                this.stateStartTime = System.currentTimeMillis();
                --this.lives;
                if (this.lives == 0 || this.state == 6) {
                    this.state = 9;
                    this.running = false;
                    return;
                }

                this.state = 3;
                this.needsRedraw = true;
            }

            // Once the 3 s window ends the player shows idle frames, and collisions count again.
            if (this.animating && System.currentTimeMillis() - this.stateStartTime > 3000L) {
                this.animating = false;
                this.player.setFrameSequence(this.idleFrames);
            }

            // If the cell under the player is neither edge nor trail, for instance after it was
            // filled, the player is moved back to the start cell (55,152).
            if (this.grid[this.playerX + this.playerY * 110] != 2 && this.grid[this.playerX + this.playerY * 110] != 1) {
                this.setPlayerPosition(55, 152);
            }

            int deltaX = 0;
            int deltaY = 0;
            // Each frame moves 2 cells while a direction is held; FIRE, KEY_POUND and KEY_STAR
            // give no movement.
            if (this.keyHeld) {
                switch (this.moveDirection) {
                    case Canvas.UP:
                        deltaY = -2;
                        break;
                    case Canvas.LEFT:
                        deltaX = -2;
                        break;
                    case Canvas.RIGHT:
                        deltaX = 2;
                        break;
                    case Canvas.DOWN:
                        deltaY = 2;
                }
            }

            int newX = this.playerX + deltaX;
            int newY = this.playerY + deltaY;
            // Keeps the target inside the inner ring, 1..108 by 1..152.
            if (newX < 1) {
                newX = 1;
            } else if (newX > 108) {
                newX = 108;
            }

            if (newY < 1) {
                newY = 1;
            } else if (newY > 152) {
                newY = 152;
            }

            if (this.state == 3) {
                boolean moveAllowed = true;
                int trailColor = 0xfff;
                int fillType = 1;
                byte currentCell = this.grid[this.playerX + this.playerY * 110];
                byte targetCell = this.grid[newX + newY * 110];
                // A filled cell two steps ahead makes the player stop one cell short and test that
                // cell instead; moving right from x 40 into a 5 at x 42 retries x 41.
                if (targetCell == 5) {
                    if (deltaX > 0) {
                        --newX;
                    } else if (deltaX < 0) {
                        ++newX;
                    } else if (deltaY > 0) {
                        --newY;
                    } else if (deltaY < 0) {
                        ++newY;
                    }

                    targetCell = this.grid[newX + newY * 110];
                }

                // Stepping into open space extends the trail: fillType 2 marks cells as trail and
                // trailColor is used for the line.
                if (targetCell == 0) {
                    trailColor = 0x363;
                    fillType = 2;
                } else if (targetCell == 1 && currentCell == 2) {
                    int claimedCells = 0;
                    // Marks the final segment as trail first, so it bounds the fill and is turned
                    // into edge by the scan below.
                    this.fillLine(this.playerX, this.playerY, newX, newY, (byte)2);
                    fillType = 1;
                    trailColor = 0xfff;
                    int wallX = -1;
                    int wallY = -1;
                    // Looks for an open cell beside the player, across the direction of travel, to
                    // seed the fill: above then below for horizontal moves, left then right for
                    // vertical ones.
                    if (deltaX != 0) {
                        wallX = this.playerX;
                        if (this.grid[this.playerX + (this.playerY - 1) * 110] == 0) {
                            wallY = this.playerY - 1;
                        } else if (this.grid[this.playerX + (this.playerY + 1) * 110] == 0) {
                            wallY = this.playerY + 1;
                        }
                    } else {
                        wallY = this.playerY;
                        if (this.grid[this.playerX - 1 + this.playerY * 110] == 0) {
                            wallX = this.playerX - 1;
                        } else if (this.grid[this.playerX + 1 + this.playerY * 110] == 0) {
                            wallX = this.playerX + 1;
                        }
                    }

                    // If no open neighbour was found, nothing is filled, claimedCells stays 0 and
                    // the percent below is left unchanged.
                    if (wallX > 0 && wallY > 0) {
                        // Subtracting 11 turns the qix position into grid cells. x below 2 becomes
                        // 2 and 110 or more becomes 107; y below 2 uses row 2 (220 = 2 * 110) and
                        // 154 or more uses row 151 (16610 = 151 * 110).
                        int qixX = this.qix.getPosX() - 11;
                        int clampedX;
                        if (qixX < 2) {
                            clampedX = 2;
                        } else if (qixX >= 110) {
                            clampedX = 107;
                        } else {
                            clampedX = qixX;
                        }

                        int qixY = this.qix.getPosY() - 11;
                        int qixIndex;
                        if (qixY < 2) {
                            qixIndex = clampedX + 220;
                        } else if (qixY >= 154) {
                            qixIndex = clampedX + 16610;
                        } else {
                            qixIndex = clampedX + qixY * 110;
                        }

                        // Mark the region on the wall side, then keep whichever side holds the qix open
                        this.floodFill(wallX, wallY, (byte)3);
                        int openValue;
                        int closedValue;
                        // The region holding the qix probe stays open: if the probe was marked 3,
                        // the unmarked 0 cells get filled; otherwise the marked cells do.
                        if (this.grid[qixIndex] == 3) {
                            openValue = 0;
                            closedValue = 3;
                        } else {
                            openValue = 3;
                            closedValue = 0;
                        }

                        // A run is a rectangle being built: runLength is its width in cells,
                        // runOpen its height in rows, and runStartY its top row.
                        int runStartY = 0;
                        int runOpen = 0;
                        int runLength = 0;
                        this.screenGraphics.setColor(255, 255, 255);

                        // Walks the interior column by column, x 2..107, rows y 2..151; the inner
                        // loop adds 110 before each read, so the first cell read is row 2.
                        for(int column = 0; column < 106; ++column) {
                            int cellIndex = column + 2 + 110;

                            for(int row = 0; row < 150; ++row) {
                                cellIndex += 110;
                                byte cell = this.grid[cellIndex];
                                // An open cell becomes filled, and the scan continues rightward
                                // along the row, filling a strip. Strips of equal width in
                                // following rows of this column stack into one rectangle; three
                                // rows of 20-cell strips give one 20x3 reveal.
                                if (cell == openValue) {
                                    this.grid[cellIndex] = 5;
                                    if (runOpen == 0) {
                                        runStartY = row;
                                        runLength = 1;
                                        runOpen = 1;

                                        for(int scan = cellIndex + 1; this.grid[scan] == openValue; ++scan) {
                                            this.grid[scan] = 5;
                                            ++runLength;
                                        }
                                    } else {
                                        int scanLen = 1;

                                        for(int scan = cellIndex + 1; this.grid[scan] == openValue; ++scan) {
                                            this.grid[scan] = 5;
                                            ++scanLen;
                                        }

                                        // A strip of different width flushes the current rectangle
                                        // by drawing levelImage clipped to it, then starts a new
                                        // one.
                                        if (scanLen == runLength) {
                                            ++runOpen;
                                        } else {
                                            this.screenGraphics.setClip(column + 2 + 11, runStartY + 2 + 11, runLength, runOpen);
                                            this.screenGraphics.drawImage(this.levelImage, 13, 13, 0);
                                            runStartY = row;
                                            runOpen = 1;
                                            runLength = scanLen;
                                        }
                                    }
                                } else if (cell == closedValue) {
                                    this.grid[cellIndex] = 0;
                                    ++claimedCells;
                                } else if (cell == 2) {
                                    this.grid[cellIndex] = 1;
                                    this.screenGraphics.setClip(0, 0, 132, 176);
                                    this.screenGraphics.drawLine(column + 2 + 11, row + 2 + 11, column + 2 + 11, row + 2 + 11);
                                }
                            }

                            // Flushes the last rectangle of the column so no run spans two
                            // columns.
                            if (runOpen != 0) {
                                this.screenGraphics.setClip(column + 2 + 11, runStartY + 2 + 11, runLength, runOpen);
                                this.screenGraphics.drawImage(this.levelImage, 13, 13, 0);
                                runOpen = 0;
                            }
                        }

                        this.screenGraphics.setClip(0, 0, 132, 176);
                        // The snapshot now includes the new fill, so later trail restores keep it.
                        this.baseGraphics.drawImage(this.screenBuffer, 0, 0, 0);
                    }

                    // 15900 is the 106x150 interior. With 4770 cells left open: 100 - 477000 /
                    // 15900 = 100 - 30 = 70 percent.
                    int newPercent = claimedCells == 0 ? this.claimedPercent : 100 - claimedCells * 100 / 15900;
                    int claimed = newPercent - this.claimedPercent;
                    this.claimedPercent = (byte)newPercent;
                    // Ten points per percent plus 500 per full ten gained in one claim; a gain of
                    // 23 gives 230 + 2 * 500 = 1230.
                    this.score += claimed * 10 + claimed / 10 * 500;
                    if (this.claimedPercent >= this.claimTargets[this.level % 4]) {
                        this.resources.playMusic(2);
                        this.state = 7;
                        ++this.levelsCleared;
                        // Every fourth cleared level gives a life, up to 10 lives.
                        if (this.levelsCleared % 4 == 0 && this.lives < 10) {
                            ++this.lives;
                        }

                        // Shows the full picture over the screen and returns before sprites are
                        // drawn; later paints in state 7 draw nothing, so it stays on screen.
                        graphics.drawImage(this.screenBuffer, 0, 0, 0);
                        graphics.drawImage(this.levelImage, 13, 13, 0);
                        this.stateStartTime = System.currentTimeMillis();
                        return;
                    }

                    this.redrawAll = true;
                    this.resources.playMusic(0);
                } else if (targetCell == 1) {
                    if (GridUtil.isInterior(this.grid, newX, newY)) {
                        moveAllowed = false;
                    } else {
                        this.safeX = newX;
                        this.safeY = newY;
                    }
                } else if (targetCell == 5) {
                    moveAllowed = false;
                }

                // The player cannot step onto its own trail.
                if (targetCell == 2) {
                    moveAllowed = false;
                }

                if (moveAllowed && (this.playerX != newX || this.playerY != newY)) {
                    if (this.state != 7) {
                        // Edge cells keep value 1, so walking along edges never turns them into
                        // trail.
                        this.fillLineExcept(this.playerX, this.playerY, newX, newY, (byte)fillType, (byte)1);
                        // Only trail moves are drawn; the line starts one pixel past the current
                        // cell, which already holds an edge or trail pixel.
                        if (targetCell != 1) {
                            if (deltaX == 0) {
                                if (deltaY > 0) {
                                    this.drawColoredLine(11 + this.playerX, 11 + this.playerY + 1, 11 + newX, 11 + newY, (short)trailColor);
                                } else if (deltaY < 0) {
                                    this.drawColoredLine(11 + this.playerX, 11 + this.playerY - 1, 11 + newX, 11 + newY, (short)trailColor);
                                }
                            } else if (deltaX > 0) {
                                this.drawColoredLine(11 + this.playerX + 1, 11 + this.playerY, 11 + newX, 11 + newY, (short)trailColor);
                            } else if (deltaX < 0) {
                                this.drawColoredLine(11 + this.playerX - 1, 11 + this.playerY, 11 + newX, 11 + newY, (short)trailColor);
                            }
                        }
                    }

                    this.setPlayerPosition(newX, newY);
                }

                // Outside the grace window, the qix touching a trail cell starts the state 4 death
                // timer.
                if (!this.animating && this.qix.hitsTrail(this.grid)) {
                    if (this.resources.ready) {
                        this.state = 4;
                    }

                    this.state = 4;
                    this.resources.playMusic(1);
                    this.player.setFrameSequence(this.deathFrames);
                    this.animating = true;
                    this.stateStartTime = System.currentTimeMillis();
                }
            }

            // Enemies move in every state except intro and pause, including while a death
            // animation plays.
            if (this.state != 1 && this.state != 0) {
                boolean hit = false;

                for(int i = 0; i < this.enemyCount; ++i) {
                    for(int step = this.enemies[i].getSpeed(); step > 0; --step) {
                        this.enemies[i].move(this.grid);
                        // Compares positions with the lowest bit cleared, so any overlap within
                        // the same 2x2 block counts; player (55,152) and enemy (54,153) both
                        // reduce to (54,152). Checked after every step, so passing through the
                        // player also counts.
                        hit |= (this.playerX & -2) == (this.enemies[i].getPosX() & -2) && (this.playerY & -2) == (this.enemies[i].getPosY() & -2);
                    }
                }

                // Contact is ignored while animating, giving a grace period after respawn and
                // preventing a second trigger during the death animation.
                if (hit && !this.animating) {
                    this.state = 5;
                    this.resources.playMusic(1);
                    this.player.setFrameSequence(this.deathFrames);
                    this.animating = true;
                    if (this.resources.ready) {
                        this.stateStartTime = System.currentTimeMillis();
                    }

                    this.stateStartTime = System.currentTimeMillis();
                }
            }

            // The HUD is rebuilt every frame on the matching strip of baseImage; hudDirty is set
            // just before the test, so the HUD is blitted every frame.
            this.hudGraphics.drawImage(this.baseImage, 0, 0, 0);
            this.drawHud(this.hudGraphics, 8, 2);
            this.drawText(this.hudGraphics, "level", 50, 2);
            this.drawNumber(this.hudGraphics, this.level, 70, 2);
            this.needsRedraw = false;
            this.hudDirty = true;
            if (this.hudDirty) {
                graphics.drawImage(this.hudBuffer, 0, 0, 0);
                this.hudDirty = false;

                // At most five life icons, placed right to left from x 112.
                for(int lifeIndex = 0; lifeIndex < this.lives && lifeIndex < 5; ++lifeIndex) {
                    graphics.drawImage(this.lifeIcon, 112 - lifeIndex * 6, 2, 0);
                }
            }

            this.player.nextFrame();
            this.player.paint(graphics);

            for(int enemyIndex = 0; enemyIndex < this.enemyCount; ++enemyIndex) {
                this.enemies[enemyIndex].nextFrame();
                this.enemies[enemyIndex].paint(graphics);
            }

            // The qix moves in every state reached here, with the flag true only during intro and
            // pause.
            if (this.state > 1) {
                this.qix.move(this.grid, false);
            } else {
                this.qix.move(this.grid, true);
            }

            this.qix.paint(graphics);
            this.qix.nextFrame();
            if (this.state == 1) {
                graphics.setColor(0, 0, 0);
                graphics.setFont(this.resources.boldFont);
                graphics.drawString("Pause", 66, 47, Graphics.HCENTER | Graphics.TOP);
            }

            if (this.state == 1 || this.state == 0) {
                graphics.setColor(0, 0, 0);
                graphics.setFont(this.resources.boldFont);
                graphics.drawString("Level " + this.level, 66, 30, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("Score " + this.score, 66, 80, Graphics.HCENTER | Graphics.TOP);
            }

        }
    }

    /**
     * Drops grid, sprites, enemies, tables and fonts once the session is over; the canvas cannot
     * be played afterwards.
     */
    private void releaseResources() {
        this.grid = null;
        if (this.qix != null) {
            this.qix.releaseMemory();
            this.qix = null;
        }

        for(int i = 0; i < this.enemyCount; ++i) {
            this.enemies[i].releaseMemory();
            this.enemies[i] = null;
        }

        this.enemies = null;
        if (this.player != null) {
            this.player = null;
        }

        this.scratchShorts = null;
        this.scratchShortsB = null;
        this.claimTargets = null;
        this.levelEnemies = null;
        this.digitFont = null;
        this.letterFont = null;
        this.hudBuffer = null;
        System.gc();
    }

    /**
     * Only acts when no movement key is held. In play it maps keys to directions, pause, speed and
     * #; in pause, * resumes; after a clear, any key loads the next level.
     */
    public void keyPressed(int keyCode) {
        int gameAction = this.getGameAction(keyCode);
        if (!this.keyHeld) {
            this.moveDirection = 0;
            if (this.state == 3) {
                switch (keyCode) {
                    // Holding # stores KEY_POUND without moving; releasing it triggers state 6 in
                    // keyReleased.
                    case Canvas.KEY_POUND:
                        this.moveDirection = Canvas.KEY_POUND;
                        this.keyHeld = true;
                        break;
                    // * pauses; the same key resumes in the branch below.
                    case Canvas.KEY_STAR:
                        this.moveDirection = Canvas.KEY_STAR;
                        this.state = 1;
                        break;
                    case Canvas.KEY_NUM1:
                        // speed divides the frame time in run(), so it must stay above zero
                        if (this.resources.speed > 1) {
                            --this.resources.speed;
                        }

                        this.moveDirection = 0;
                        this.keyHeld = false;
                        break;
                    case Canvas.KEY_NUM2:
                        this.moveDirection = Canvas.UP;
                        this.keyHeld = true;
                        break;
                    case Canvas.KEY_NUM3:
                        // Speed sets the frame delay 1000 / speed ms in run(); raising it from 10
                        // to 11 shortens frames from 100 ms to 90 ms.
                        ++this.resources.speed;
                        this.moveDirection = 0;
                        this.keyHeld = false;
                        break;
                    case Canvas.KEY_NUM4:
                        this.moveDirection = Canvas.LEFT;
                        this.keyHeld = true;
                        break;
                    case Canvas.KEY_NUM5:
                        break;
                    case Canvas.KEY_NUM6:
                        this.moveDirection = Canvas.RIGHT;
                        this.keyHeld = true;
                        break;
                    case Canvas.KEY_NUM8:
                        this.moveDirection = Canvas.DOWN;
                        this.keyHeld = true;
                        break;
                    // Other keys fall back to game actions; GAME_A also moves up.
                    default:
                        switch (gameAction) {
                            case Canvas.UP:
                                this.moveDirection = Canvas.UP;
                                this.keyHeld = true;
                                break;
                            case Canvas.LEFT:
                                this.moveDirection = Canvas.LEFT;
                                this.keyHeld = true;
                                break;
                            case Canvas.RIGHT:
                                this.moveDirection = Canvas.RIGHT;
                                this.keyHeld = true;
                                break;
                            case Canvas.DOWN:
                                this.moveDirection = Canvas.DOWN;
                                this.keyHeld = true;
                                break;
                            case Canvas.FIRE:
                                this.moveDirection = Canvas.FIRE;
                                this.keyHeld = true;
                                break;
                            case Canvas.GAME_A:
                                this.moveDirection = Canvas.UP;
                                this.keyHeld = true;
                        }
                }
            } else if (this.state == 1 && keyCode == Canvas.KEY_STAR) {
                this.state = 3;
                this.redrawAll = true;
            } else if (this.state == 7 && System.currentTimeMillis() - this.stateStartTime > 1500L) {
                // repaint plus serviceRepaints paints the loading screen at once, before the
                // blocking level load below.
                this.state = 2;
                this.repaint();
                this.serviceRepaints();
                ++this.level;
                this.loadLevel();
                this.redrawAll = true;
            }

        }
    }

    /**
     * Releasing any key stops movement. Releasing # starts the state 6 death in any state, and
     * paint then ends the game after 3 s whatever the lives count.
     */
    public void keyReleased(int keyCode) {
        this.keyHeld = false;
        switch (keyCode) {
            case Canvas.KEY_POUND:
                this.state = 6;
                this.resources.playMusic(1);
                this.player.setFrameSequence(this.deathFrames);
                this.animating = true;
                this.redrawAll = true;
                this.stateStartTime = System.currentTimeMillis();
            default:
        }
    }

    /**
     * The short colour is widened to int for setColor.
     */
    private void drawColoredLine(int x1, int y1, int x2, int y2, short color) {
        this.screenGraphics.setColor(color);
        this.screenGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Fills cells x1..x2 of one row, both ends inclusive, in either order.
     */
    private void fillRow(int row, int x1, int x2, byte value) {
        int rowStart = row * 110;
        if (x1 > x2) {
            int temp = x2;
            x2 = x1;
            x1 = temp;
        }

        for(int col = x1; col <= x2; ++col) {
            this.grid[rowStart + col] = value;
        }

    }

    /**
     * Column counterpart of fillRow, stepping 110 cells per row.
     */
    private void fillColumn(int x, int y1, int y2, byte value) {
        if (y1 > y2) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
        }

        int rowIndex = y1 * 110;

        for(int row = y1; row <= y2; ++row) {
            this.grid[rowIndex + x] = value;
            rowIndex += 110;
        }

    }

    /**
     * Handles only axis-aligned segments: a changed x means a row at y1, otherwise a column at x1.
     */
    private void fillLine(int x1, int y1, int x2, int y2, byte value) {
        if (x1 != x2) {
            this.fillRow(y1, x1, x2, value);
        } else {
            this.fillColumn(x1, y1, y2, value);
        }

    }

    /**
     * Like fillRow, but cells already holding exceptValue keep it.
     */
    private void fillRowExcept(int row, int x1, int x2, byte value, byte exceptValue) {
        int rowStart = row * 110;
        if (x1 > x2) {
            int temp = x2;
            x2 = x1;
            x1 = temp;
        }

        for(int col = x1; col <= x2; ++col) {
            if (this.grid[rowStart + col] != exceptValue) {
                this.grid[rowStart + col] = value;
            }
        }

    }

    private void fillColumnExcept(int x, int y1, int y2, byte value, byte exceptValue) {
        if (y1 > y2) {
            int temp = y2;
            y2 = y1;
            y1 = temp;
        }

        int rowIndex = y1 * 110;

        for(int row = y1; row <= y2; ++row) {
            if (this.grid[rowIndex + x] != exceptValue) {
                this.grid[rowIndex + x] = value;
            }

            rowIndex += 110;
        }

    }

    private void fillLineExcept(int x1, int y1, int x2, int y2, byte value, byte exceptValue) {
        if (x1 != x2) {
            this.fillRowExcept(y1, x1, x2, value, exceptValue);
        } else {
            this.fillColumnExcept(x1, y1, y2, value, exceptValue);
        }

    }

    // Scanline fill of the area holding the value found at (x, y)
    private void floodFill(int x, int y, byte fillValue) {
        // The seed cell's value is the target. The span is extended left to its start, filled
        // rightward, and each cell above and below the span still holding the target starts a
        // step. fillValue must differ from the target, or the scans never stop.
        int index = x + y * 110;
        byte target = this.grid[index];

        while(this.grid[index - 1] == target) {
            --index;
            --x;
        }

        int count = 0;

        for(int scan = index; this.grid[scan] == target; ++scan) {
            this.grid[scan] = fillValue;
            ++count;
        }

        int rowAbove = index - 110;

        for(int i = 0; i < count; ++i) {
            if (this.grid[rowAbove + i] == target) {
                this.floodFillStep(x + i, y - 1, fillValue, x, count, true);
            }
        }

        int rowBelow = index + 110;

        for(int i = 0; i < count; ++i) {
            if (this.grid[rowBelow + i] == target) {
                this.floodFillStep(x + i, y + 1, fillValue, x, count, false);
            }
        }

    }

    /**
     * Fills one span and continues in both directions, skipping the cells back toward the parent
     * row that lie under the parent's span, which are already filled. With a parent span at x
     * 10..19 and this span at x 6..24, only x 6..9 and 20..24 are checked toward the parent.
     */
    private void floodFillStep(int x, int y, byte fillValue, int spanStart, int spanLength, boolean upward) {
        int index = x + y * 110;
        byte target = this.grid[index];

        while(this.grid[index - 1] == target) {
            --index;
            --x;
        }

        int count = 0;

        for(int scan = index; this.grid[scan] == target; ++scan) {
            this.grid[scan] = fillValue;
            ++count;
        }

        int rowAbove = index - 110;
        int rowBelow = index + 110;
        if (upward) {
            for(int i = 0; i < count; ++i) {
                if (this.grid[rowAbove + i] == target) {
                    this.floodFillStep(x + i, y - 1, fillValue, x, count, true);
                }
            }

            for(int k = 0; k < spanStart - x; ++k) {
                if (this.grid[rowBelow + k] == target) {
                    this.floodFillStep(x + k, y + 1, fillValue, x, count, false);
                }
            }

            for(int k = spanStart + spanLength - x; k < count; ++k) {
                if (this.grid[rowBelow + k] == target) {
                    this.floodFillStep(x + k, y + 1, fillValue, x, count, false);
                }
            }
        } else {
            for(int i = 0; i < spanStart - x; ++i) {
                if (this.grid[rowAbove + i] == target) {
                    this.floodFillStep(x + i, y - 1, fillValue, x, count, true);
                }
            }

            for(int k = spanStart + spanLength - x; k < count; ++k) {
                if (this.grid[rowAbove + k] == target) {
                    this.floodFillStep(x + k, y - 1, fillValue, x, count, true);
                }
            }

            for(int k = 0; k < count; ++k) {
                if (this.grid[rowBelow + k] == target) {
                    this.floodFillStep(x + k, y + 1, fillValue, x, count, false);
                }
            }
        }

    }

    /**
     * Draws a rectangle outline of cells; corners are written twice.
     */
    private void fillBorder(int x1, int y1, int x2, int y2, byte value) {
        this.fillRow(y1, x1, x2, value);
        this.fillRow(y2, x1, x2, value);
        this.fillColumn(x1, y1, y2, value);
        this.fillColumn(x2, y1, y2, value);
    }

    /**
     * Resuming always enters state 3, whatever state was active before the pause.
     */
    public void setPaused(boolean paused) {
        if (paused) {
            this.state = 1;
        } else {
            this.state = 3;
        }

    }

    protected void showNotify() {
    }

    /**
     * Pauses whenever the canvas is hidden, such as by an incoming call or another screen.
     */
    protected void hideNotify() {
        this.setPaused(true);
    }

    /**
     * Empty hook called by loadLevel just before the frame loop resumes.
     */
    public void onLoaded() {
    }

    /**
     * One frame: requests a repaint, sleeps the rest of the frame delay and queues itself again.
     * Once running is false with state 8 or 9 it ends the session instead; in other states it
     * stops queuing itself.
     */
    public void run() {
        if (this.running) {
            // speed 20 gives 50 ms per frame, about 20 frames per second.
            int frameDelay = 1000 / this.resources.speed;
            long startTime = System.currentTimeMillis();
            this.repaint();
            int elapsed = (int)(System.currentTimeMillis() - startTime);
            if (elapsed < frameDelay) {
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch (Exception e) {
                    System.out.println("ex: " + e);
                }
            }

            Display.getDisplay(this.resources.game).callSerially(this);
        } else if (this.state >= 8) {
            HighScoreStore store = new HighScoreStore();
            store.updateMaxLevel(this.level);
            store.setLevel(this.level);
            store.close();
            this.resources.game.score = this.score;
            this.resources.game.loadProgress();
            if (this.state == 8) {
                this.resources.game.showScreen(Chix.SCREEN_ENDGAME1);
            } else {
                this.resources.game.showScreen(Chix.SCREEN_ENDGAME2);
            }

            try {
                // The short sleep comes before the session's data is released.
                Thread.sleep(100L);
                this.releaseResources();
            } catch (Exception e) {
                System.out.println("ex");
            }
        }

    }
}

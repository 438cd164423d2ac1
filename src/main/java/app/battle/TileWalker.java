package app.battle;

import app.GameCanvas;
import app.GameTexts;
import app.core.GameUtil;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Walks a sprite one tile at a time. The tile coordinates jump to the target when a step starts,
 * and the pixel position follows over several frames until it snaps onto that tile.
 */
public final class TileWalker implements GameTexts
{
    // frame sequences: left and right (right is mirrored), up, down
    private static final int[][] FRAME_SEQUENCES = 
    {
        {2, 3},// left, right
        {0, 1},// up
        {4, 5},// down
    };

    // position in world of sprite by pixel
    public int pixelX, pixelY;

    // position in world of sprite by tile(row,col)
    public int tileX, tileY;

    // facing: 0 left, 1 up, 2 right, 3 down
    public int facing;

    private int moveSpeed; // the number of pixel distance per loop
    /**
     * Set in resetSpeed as tileWidth / moveSpeed. It stays 0 until resetSpeed has run, so
     * resetSpeed belongs before setup and tryMove.
     */
    private int stepsPerTile; // frames needed to cross one tile
    private int stepsLeft; // frames left in the current step
    private boolean active;
    public int state;
    private static final int STATE_IDLE = 0;
    private static final int STATE_MOVING = 1;
    private static final int STATE_TALKING = 2;
    private int[] neighborBuf = new int[2];
    private GameUtil util;
    public Sprite sprite;
    public final void releaseSprite()
    {
    	// After this, setFacing, update while moving and paint would dereference a null sprite
    	// until setup builds a new one.
    	sprite = null;
    }
    public TileWalker()
    {
        util = GameUtil.getInstance();
    }

    public final void setup(int x, int y, int frameWidth, int frameHeight, int newFacing, 
            Image playerImage)
    {
        active = true;
        tileX = x;
        tileY = y;
        updatePixelPos();

        state = STATE_IDLE;
        stepsLeft = stepsPerTile;
        // Frames are 16x26 pixels. The sprite must exist before setFacing below, which sets its
        // frame sequence.
        sprite = new Sprite(playerImage, 16, 26);
        // direction
        setFacing(newFacing);
    }

    public final boolean isActive()
    {
        return active;
    }

    public final void setActive(boolean b)
    {
        active = b;
    }

    public final void setState(int st)
    {
        state = st;
    }

    /**
     * The row argument is not read; the speed is always 8 pixels per frame.
     */
    public final void resetSpeed(int row)
    {
        moveSpeed = 8;
        stepsPerTile = TileMap.tileWidth / moveSpeed;
        stepsLeft = stepsPerTile;
    }

    public final void update()
    {
        switch (state)
        {
            case STATE_MOVING:
            {
            	// when sprite is moving to left , top , right , down by added or reduced(-) some pixel to current position by moveSpeed
                if (stepsLeft <= 1)
                {
                    // The last of stepsPerTile frames does not add moveSpeed; it snaps straight to
                    // the destination tile that tryMove already set. With a 32-pixel tile and
                    // speed 8, three frames move 8 pixels each and the snap covers the last 8,
                    // which also absorbs any remainder of the division.
                    updatePixelPos();// set new pixel position
                    state = STATE_IDLE;
                    return;
                }

                // A facing outside 0..3 leaves the position unchanged but still counts the frame
                // down.
                switch (facing)
                {
                    case 0: // left
                    {
                        pixelX -= moveSpeed;
                        break;
                    }

                    case 1: // up
                    {
                        pixelY -= moveSpeed;
                        break;
                    }

                    case 2: // right
                    {
                        pixelX += moveSpeed;
                        break;
                    }

                    case 3: // down
                    {
                        pixelY += moveSpeed;
                        break;
                    }
                }

                sprite.nextFrame();
                stepsLeft--;
                break;
            }
        }
    }

    public final boolean tryMove(int direction, TileMap map, NpcManager npcManager)
    {
    	// direction: 0 left, 1 up, 2 right, 3 down
        int[] cell = getNeighborCell(direction);// check next cell to go

        // The frame sequence is only reset on a turn, so walking on in the same direction keeps
        // the animation running. The turn happens even when the move is refused.
        if (facing != direction)
        {
            setFacing(direction);// init state move animation and direction
        }

        // check block (wall) and object (npc)
        if (map.isWalkable(cell[0], cell[1]) && npcManager.findNpcAt(cell[0], cell[1]) == -1)
        {
        	// state = moving
            state = STATE_MOVING;
            stepsLeft = stepsPerTile;// set left to walk (and to stop)
            // the player will move to next cell
            tileX = cell[0];
            tileY = cell[1];
            return true;// so that can move
        } 
        else
        {
            // The walker stays put but keeps the new facing.
            return false;
        }
    }

    public final void setFacing(int i)
    {
        // Only 0..3 select a sequence; any other value sets facing but keeps the previous
        // sequence. Left and right share frames, and paint mirrors them for left.
        facing = i;

        switch (facing)
        {
            case 0: // left
            case 2: // right
            {
                sprite.setFrameSequence(FRAME_SEQUENCES[0]);
                return;
            }

            case 1: // up
            {
                sprite.setFrameSequence(FRAME_SEQUENCES[1]);
                return;
            }

            case 3: // down
            {
                sprite.setFrameSequence(FRAME_SEQUENCES[2]);
                break;
            }
        }
    }

    /**
     * Returns the shared neighborBuf, which the next call here or to getCell overwrites, so copy
     * the values before calling again. An unknown direction yields the current cell.
     */
    public final int[] getNeighborCell(int direction)
    {
        neighborBuf[0] = tileX;// tile x of this cell
        neighborBuf[1] = tileY;// tile y of this cell

        switch (direction)
        {
        	// down = get neighbor cell below
            case 3:
            {
            	neighborBuf[1]++;
                break;
            }

            // up = get neighbor cell above
            case 1:
            {
                neighborBuf[1]--;
                break;
            }

            // left = get neighbor cell left
            case 0:
            {
                neighborBuf[0]--;
                break;
            }
            // right = get neighbor cell right
            case 2:
            {
                neighborBuf[0]++;
                break;
            }
        }

        return neighborBuf;
    }

    public final int[] getCell()
    {
        neighborBuf[0] = tileX;
        neighborBuf[1] = tileY;

        return neighborBuf;
    }

    /**
     * Returns -1 when busy or nothing happened, -2 when a dialog starts, otherwise the id of the
     * item taken. Only one key counts per call, in the order left, up, right, down, action.
     */
    public final int handleInput(TileMap map, NpcManager npcManager)
    {
        if (state != STATE_IDLE)
        {
            return -1;
        }

        if (GameCanvas.checkKey(1, false) == 1)
        {
            tryMove(0, map, npcManager); // left
        }
        else if (GameCanvas.checkKey(2, false) == 1)
        {
            tryMove(1, map, npcManager); // up
        }
        else if (GameCanvas.checkKey(4, false) == 1)
        {
            tryMove(2, map, npcManager); // right
        }
        else if (GameCanvas.checkKey(8, false) == 1)
        {
            tryMove(3, map, npcManager); // down
        }
        else if (GameCanvas.checkKey(16, false) == 1)
        {
            if (npcManager.startDialog())
            {
                state = STATE_TALKING;
                return -2;
            }
            else
            {
                int item;
                
                // Uses the cell last written to neighborBuf by getNeighborCell or getCell.
                if ((item = map.takeBoxItem(neighborBuf[0], neighborBuf[1])) != -1)
                {
                    System.out.println("item id " + item);
                    return item;
                }
            }
        }

        return -1;
    }

    /**
     * Example with 16-pixel tiles: tile (2, 3) gives pixel (40, 64), the bottom centre of that
     * tile, which paint uses as the sprite anchor.
     */
    public final void updatePixelPos()
    {
    	// currentPixelX = column * tileWidth + tileWidth / 2
        pixelX = tileX * TileMap.tileWidth;
        pixelX += TileMap.tileWidth / 2;
        // currentPixelY = (row + 1) * tileHeight, the bottom edge of the tile
        pixelY = (tileY + 1) * TileMap.tileHeight;
    }

    /**
     * Nothing is drawn while inactive, but update still advances movement.
     */
    public final void paint(int mapLeftPixel, int mapTopPixel, Graphics g)
    {
        if (!active)
        {
            return;
        }

        int[] screenPos = util.addOffset(pixelX, pixelY, mapLeftPixel, mapTopPixel);

        // left and right share frames; facing left draws them mirrored
        if (facing == 0)
        {
            sprite.setTransform(Sprite.TRANS_MIRROR);
        }
        else
        {
            sprite.setTransform(Sprite.TRANS_NONE);
        }

        // anchor the sprite at its bottom centre
        sprite.setPosition(screenPos[0] - (sprite.getWidth() >> 1), 
                        screenPos[1] - sprite.getHeight());
        sprite.paint(g);
    }
}

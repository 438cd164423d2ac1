/*
 * Loads one map from /map<id>.txt with its images and serves it to the game. isWalkable answers
 * movement checks, the public warp arrays list exits, and the paint methods draw the base layer,
 * animated layers and frame sprites, the last two filtered by a group number. loadMap must run
 * before anything that touches layer. Box contents live in tables the constructor builds for six
 * map ids, and they last across map loads. takeBoxItem empties a slot by writing -1, and
 * saveBoxState and restoreBoxState move those tables to and from bytes.
 */
package app.battle;

import app.Fonts;
import app.GameTexts;
import app.effects.ImageEffects;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

/**
 * Holds one loaded map: the tiled layer, the walkable cell values, warps, animated
 * layers, sprites, and the fixed item boxes of some maps.
 */
public final class TileMap implements GameTexts
{
    public int mapId;
    private Image tileSheet;
    /**
     * Static, so the most recent loadMap sets them for every instance.
     */
    public static int tileWidth;
    public static int tileHeight;
    private TiledLayer layer;
    private int walkableTileCount;
    private short[] walkableTiles;
    private int animCount;
    private Image[] animImages;
    private TiledLayer[] animLayers;
    /**
     * Per animated layer: tile size, draw group, anchor point relative to the map, and an align
     * code that paintAnimations reads like the sprite codes.
     */
    private short[] animTileWidth;
    private short[] animTileHeight;
    private short[] animGroups;
    private short[] animX;
    private short[] animY;
    private short[] animAlign;
    private int spriteCount;
    private Image[] spriteImages;
    private short[] spriteTileWidth;
    private short[] spriteTileHeight;
    /**
     * 1-based tile indices into each sprite's sheet, played in order and looping.
     */
    private short[][] spriteFrames;
    private short[] spriteFrameIndex;
    private short[] spriteGroups;
    private short[] spriteFrameDelay;
    private short[] spriteFrameTimer;
    private short[] spriteOffsetX;
    private short[] spriteOffsetY;
    private short[] spriteAlign;
    /**
     * How many times the current frame is repeated across and down.
     */
    private short[] spriteCols;
    private short[] spriteRows;
    /**
     * Row of the box tables for the loaded map, or -1 when the map has no boxes.
     */
    private int boxSetIndex;
    /**
     * Map ids that have boxes. Entry b selects row b of boxItemIds, boxTileX and boxTileY.
     */
    private int[] boxMapIds;
    /**
     * Item held by each box, or -1 once taken. These rows change in place and are kept across
     * loadMap calls.
     */
    private int[][] boxItemIds;
    private int[][] boxTileX;
    private int[][] boxTileY;
    private Image boxImage;
    /**
     * Parallel arrays with one entry per warp, filled by loadMap.
     */
    public int warpCount;
    public short[] warpMap;
    public short[] warpX;
    public short[] warpY;
    public short[] warpTargetX;
    public short[] warpTargetY;

    public TileMap(final int flagCount) {
        this.mapId = 25;
        final int firstItemId = Inventory.getFirstId(0);
        final int firstEquipId = Inventory.getFirstId(1);
        this.boxMapIds = new int[] { 0, 2, 5, 11, 16, 17 };
        // Item ids are offsets from the two getFirstId bases.
        this.boxItemIds = new int[][] { { firstItemId, firstItemId + 1, firstEquipId }, { firstItemId + 1, firstItemId + 3 }, { firstItemId, firstItemId, firstItemId + 3 }, { firstItemId + 6, firstItemId + 6 }, { firstItemId + 5, firstEquipId + 17, firstEquipId + 18 }, { firstEquipId + 3, firstEquipId + 7, firstEquipId + 11, firstEquipId + 15, firstEquipId + 19 } };
        // Map 5 uses row 2 of these tables, which puts three boxes on tiles (5,5), (6,5) and
        // (10,5).
        this.boxTileX = new int[][] { { 0, 21, 15 }, { 3, 4 }, { 5, 6, 10 }, { 7, 8 }, { 1, 2, 9 }, { 1, 2, 3, 5, 7 } };
        this.boxTileY = new int[][] { { 13, 1, 4 }, { 5, 5 }, { 5, 5, 5 }, { 10, 10 }, { 13, 13, 13 }, { 6, 5, 4, 4, 4 } };
        this.boxSetIndex = -1;
    }

    /**
     * Drops layers, images and per-entry arrays and requests garbage collection. Box tables,
     * counts and mapId are kept, and loadMap calls this first.
     */
    public final void clear() {
        this.walkableTiles = null;
        this.layer = null;
        this.animLayers = null;
        this.animTileWidth = null;
        this.animTileHeight = null;
        this.animGroups = null;
        this.animX = null;
        this.animY = null;
        this.animAlign = null;
        this.spriteTileWidth = null;
        this.spriteTileHeight = null;
        this.spriteFrames = null;
        this.spriteFrameIndex = null;
        this.spriteFrameTimer = null;
        this.spriteFrameDelay = null;
        this.spriteOffsetX = null;
        this.spriteOffsetY = null;
        this.spriteAlign = null;
        this.spriteCols = null;
        this.spriteRows = null;
        this.spriteGroups = null;
        this.warpMap = null;
        this.warpX = null;
        this.warpY = null;
        this.warpTargetX = null;
        this.warpTargetY = null;
        this.tileSheet = null;
        this.animImages = null;
        this.spriteImages = null;
        this.boxImage = null;
        System.gc();
    }

    /**
     * Pixel size of the base layer, its columns times the tile width.
     */
    public final int getWidth() {
        return this.layer.getWidth();
    }

    public final int getHeight() {
        return this.layer.getHeight();
    }

    /**
     * Position of the base layer, the origin that boxes, animated layers and sprites add their
     * offsets to.
     */
    public final int getX() {
        return this.layer.getX();
    }

    public final int getY() {
        return this.layer.getY();
    }

    /**
     * True when mapId appears in Fonts.SKY_MAPS.
     */
    public static boolean isSkyMap(final int mapId) {
        for (int i = Fonts.SKY_MAPS.length - 1; i >= 0; --i) {
            if (mapId == Fonts.SKY_MAPS[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the item of an unopened box on the tile and marks the box taken, so a second call on
     * the same tile returns -1. It also returns -1 when the map has no box there.
     */
    public final int takeBoxItem(final int tileX, final int tileY) {
        if (this.boxSetIndex == -1) {
            return -1;
        }
        int itemId = -1;
        for (int i = 0; i < this.boxItemIds[this.boxSetIndex].length; ++i) {
            if (tileX == this.boxTileX[this.boxSetIndex][i] && tileY == this.boxTileY[this.boxSetIndex][i] && this.boxItemIds[this.boxSetIndex][i] != -1) {
                itemId = this.boxItemIds[this.boxSetIndex][i];
                this.boxItemIds[this.boxSetIndex][i] = -1;
                break;
            }
        }
        return itemId;
    }

    public final void paintBoxes(final Graphics graphics) {
        if (this.boxSetIndex == -1) {
            return;
        }
        // /box.png holds two square frames side by side: the left one for a full box and the right
        // one for a taken one. Its half width is also the tile step used to place boxes.
        final int size = this.boxImage.getWidth() / 2;
        for (int i = 0; i < this.boxItemIds[this.boxSetIndex].length; ++i) {
            if (this.boxItemIds[this.boxSetIndex][i] != -1) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                graphics.drawRegion(this.boxImage, 0, 0, size, size, 0, this.layer.getX() + this.boxTileX[this.boxSetIndex][i] * size, this.layer.getY() + this.boxTileY[this.boxSetIndex][i] * size, 20);
            }
            else {
                graphics.drawRegion(this.boxImage, size, 0, size, size, 0, this.layer.getX() + this.boxTileX[this.boxSetIndex][i] * size, this.layer.getY() + this.boxTileY[this.boxSetIndex][i] * size, 20);
            }
        }
    }

    /**
     * Draws only the sprites of the given group. The frame timer runs per paint call and the
     * frame advances once the timer drops below zero. A delay d therefore shows each frame for d +
     * 2 calls; with d = 3 that is 5 calls.
     */
    public final void paintSprites(final int group, final Graphics graphics) {
        for (int i = 0; i < this.spriteCount; ++i) {
            if (this.spriteGroups[i] == group) {
                // Sheet columns come from the image width. With a 64-pixel sheet and 16-pixel
                // tiles there are 4.
                final int columns = this.spriteImages[i].getWidth() / this.spriteTileWidth[i];
                if (this.spriteFrameTimer[i]-- < 0) {
                    ++this.spriteFrameIndex[i];
                    if (this.spriteFrameIndex[i] >= this.spriteFrames[i].length) {
                        this.spriteFrameIndex[i] = 0;
                    }
                    this.spriteFrameTimer[i] = this.spriteFrameDelay[i];
                }
                // Frame values are 1-based. With 4 columns, value 6 becomes index 5 and is cut
                // from column 1, row 1, that is at (16, tileHeight).
                final int frame = this.spriteFrames[i][this.spriteFrameIndex[i]] - 1;
                final int srcX = frame % columns * this.spriteTileWidth[i];
                final int srcY = frame / columns * this.spriteTileHeight[i];
                final int blockWidth = this.spriteTileWidth[i] * this.spriteCols[i];
                final int blockHeight = this.spriteTileHeight[i] * this.spriteRows[i];
                // Offsets are relative to the layer, so sprites scroll with the map.
                int x = this.layer.getX() + this.spriteOffsetX[i];
                int y = this.layer.getY() + this.spriteOffsetY[i];
                // Align codes pick the anchor point on the block: 0 is top left, 1 top center, 2
                // top right, 3 to 5 the same along the middle row, and 6 to 8 along the bottom.
                // Any other code acts like 0.
                switch (this.spriteAlign[i]) {
                    case 1: {
                        x -= blockWidth / 2;
                        break;
                    }
                    case 2: {
                        x -= blockWidth;
                        break;
                    }
                    case 3: {
                        y -= blockHeight / 2;
                        break;
                    }
                    case 4: {
                        x -= blockWidth / 2;
                        y -= blockHeight / 2;
                        break;
                    }
                    case 5: {
                        x -= blockWidth;
                        y -= blockHeight / 2;
                        break;
                    }
                    case 6: {
                        y -= blockHeight;
                        break;
                    }
                    case 7: {
                        x -= blockWidth / 2;
                        y -= blockHeight;
                        break;
                    }
                    case 8: {
                        x -= blockWidth;
                        y -= blockHeight;
                        break;
                    }
                }
                // Copies of the frame are laid edge to edge, row by row.
                int rowY = y;
                for (int j = 0; j < this.spriteRows[i]; ++j) {
                    int cellX = x;
                    for (int k = 0; k < this.spriteCols[i]; ++k) {
                        graphics.drawRegion(this.spriteImages[i], srcX, srcY, this.spriteTileWidth[i], this.spriteTileHeight[i], 0, cellX, rowY, 20);
                        cellX += this.spriteTileWidth[i];
                    }
                    rowY += this.spriteTileHeight[i];
                }
            }
        }
    }

    public final void setPosition(final int x, final int y) {
        this.layer.setPosition(x, y);
    }

    public final void paintLayer(final Graphics graphics) {
        this.layer.paint(graphics);
    }

    public final void paintAnimations(final int group, final Graphics graphics) {
        for (int i = 0; i < this.animCount; ++i) {
            if (this.animGroups[i] == group) {
                final int width = this.animLayers[i].getWidth();
                final int height = this.animLayers[i].getHeight();
                // Uses the same align codes as paintSprites, applied to the animated layer's full
                // pixel size. The position is recomputed on every call, so the layer follows the
                // base layer.
                int x = this.animX[i] + this.layer.getX();
                int y = this.animY[i] + this.layer.getY();
                switch (this.animAlign[i]) {
                    case 1: {
                        x -= width / 2;
                        break;
                    }
                    case 2: {
                        x -= width;
                        break;
                    }
                    case 3: {
                        y -= height / 2;
                        break;
                    }
                    case 4: {
                        x -= width / 2;
                        y -= height / 2;
                        break;
                    }
                    case 5: {
                        x -= width;
                        y -= height / 2;
                        break;
                    }
                    case 6: {
                        y -= height;
                        break;
                    }
                    case 7: {
                        x -= width / 2;
                        y -= height;
                        break;
                    }
                    case 8: {
                        x -= width;
                        y -= height;
                        break;
                    }
                }
                this.animLayers[i].setPosition(x, y);
                this.animLayers[i].paint(graphics);
            }
        }
    }

    /**
     * Reads /map<mapId>.txt in this order: tile size, tile sheet, grid, blocking cell values,
     * warps, animated layers, sprites. The effect code with its arguments recolors every image.
     * Images are cached by file name for this load, so a sheet shared by several entries is loaded
     * and recolored once.
     */
    public final void loadMap(final int mapId, final int effect, final int[] effectArgs) {
        this.clear();
        final Hashtable<String, Image> hashtable = new Hashtable<String, Image>(10);
        final DataInputStream dataInputStream = new DataInputStream(TileMap.class.getResourceAsStream("/map" + mapId + ".txt"));
        try {
            this.mapId = mapId;
            // Tile size is stored before the sheet is cut into the base layer.
            TileMap.tileWidth = dataInputStream.readByte();
            TileMap.tileHeight = dataInputStream.readByte();
            String utf = dataInputStream.readUTF();
            this.tileSheet = recolorImage(effect, effectArgs, Image.createImage(utf));
            hashtable.put(utf, this.tileSheet);
            final byte columns = dataInputStream.readByte();
            final byte rows = dataInputStream.readByte();
            this.layer = new TiledLayer(columns, rows, this.tileSheet, TileMap.tileWidth, TileMap.tileHeight);
            // The grid is row-major: cell i goes to column i % columns and row i / columns, so
            // with 20 columns cell 45 lands at (5, 2).
            for (int cells = columns * rows, i = 0; i < cells; ++i) {
                this.layer.setCell(i % columns, i / columns, dataInputStream.readByte());
            }
            // The cell values listed here are the walkable ones (isWalkable).
            this.walkableTileCount = dataInputStream.readByte();
            this.walkableTiles = new short[this.walkableTileCount];
            for (int j = 0; j < this.walkableTileCount; ++j) {
                this.walkableTiles[j] = (short)dataInputStream.readByte();
            }
            // Each warp is five bytes, read into warpMap, warpX, warpY, warpTargetX and
            // warpTargetY in that order.
            this.warpCount = dataInputStream.readByte();
            this.warpMap = new short[this.warpCount];
            this.warpX = new short[this.warpCount];
            this.warpY = new short[this.warpCount];
            this.warpTargetX = new short[this.warpCount];
            this.warpTargetY = new short[this.warpCount];
            for (int k = 0; k < this.warpCount; ++k) {
                this.warpMap[k] = (short)dataInputStream.readByte();
                this.warpX[k] = (short)dataInputStream.readByte();
                this.warpY[k] = (short)dataInputStream.readByte();
                this.warpTargetX[k] = (short)dataInputStream.readByte();
                this.warpTargetY[k] = (short)dataInputStream.readByte();
            }
            // Animated layer record: tile width and height bytes, image name, column and row
            // bytes, row-major cells, then group, x, y and align as shorts.
            this.animCount = dataInputStream.readByte();
            this.animTileWidth = new short[this.animCount];
            this.animTileHeight = new short[this.animCount];
            this.animGroups = new short[this.animCount];
            this.animX = new short[this.animCount];
            this.animY = new short[this.animCount];
            this.animAlign = new short[this.animCount];
            this.animLayers = new TiledLayer[this.animCount];
            this.animImages = new Image[this.animCount];
            for (int l = 0; l < this.animCount; ++l) {
                this.animTileWidth[l] = (short)dataInputStream.readByte();
                this.animTileHeight[l] = (short)dataInputStream.readByte();
                utf = dataInputStream.readUTF();
                this.animImages[l] = hashtable.get(utf);
                if (this.animImages[l] == null) {
                    this.animImages[l] = recolorImage(effect, effectArgs, Image.createImage(utf));
                    hashtable.put(utf, this.animImages[l]);
                }
                final byte animColumns = dataInputStream.readByte();
                final byte animRows = dataInputStream.readByte();
                this.animLayers[l] = new TiledLayer(animColumns, animRows, this.animImages[l], this.animTileWidth[l], this.animTileHeight[l]);
                for (int row = 0; row < animRows; ++row) {
                    for (int column = 0; column < animColumns; ++column) {
                        this.animLayers[l].setCell(column, row, dataInputStream.readByte());
                    }
                }
                this.animGroups[l] = dataInputStream.readShort();
                this.animX[l] = dataInputStream.readShort();
                this.animY[l] = dataInputStream.readShort();
                this.animAlign[l] = dataInputStream.readShort();
            }
            // Sprite record: tile width and height bytes, image name, a frame count short and that
            // many frame shorts, then group, delay, x offset, y offset, align, columns and rows as
            // shorts.
            this.spriteCount = dataInputStream.readByte();
            this.spriteTileWidth = new short[this.spriteCount];
            this.spriteTileHeight = new short[this.spriteCount];
            this.spriteFrames = new short[this.spriteCount][];
            this.spriteFrameIndex = new short[this.spriteCount];
            this.spriteFrameTimer = new short[this.spriteCount];
            this.spriteFrameDelay = new short[this.spriteCount];
            this.spriteOffsetX = new short[this.spriteCount];
            this.spriteOffsetY = new short[this.spriteCount];
            this.spriteAlign = new short[this.spriteCount];
            this.spriteCols = new short[this.spriteCount];
            this.spriteRows = new short[this.spriteCount];
            this.spriteGroups = new short[this.spriteCount];
            this.spriteImages = new Image[this.spriteCount];
            for (int n5 = 0; n5 < this.spriteCount; ++n5) {
                this.spriteTileWidth[n5] = (short)dataInputStream.readByte();
                this.spriteTileHeight[n5] = (short)dataInputStream.readByte();
                utf = dataInputStream.readUTF();
                this.spriteImages[n5] = hashtable.get(utf);
                if (this.spriteImages[n5] == null) {
                    this.spriteImages[n5] = recolorImage(effect, effectArgs, Image.createImage(utf));
                    hashtable.put(utf, this.spriteImages[n5]);
                }
                final short short1 = dataInputStream.readShort();
                this.spriteFrames[n5] = new short[short1];
                for (int n6 = 0; n6 < short1; ++n6) {
                    this.spriteFrames[n5][n6] = dataInputStream.readShort();
                }
                this.spriteGroups[n5] = dataInputStream.readShort();
                this.spriteFrameDelay[n5] = dataInputStream.readShort();
                this.spriteFrameIndex[n5] = 0;
                // The timer starts at the full delay, so the first frame shows for delay + 2 paint
                // calls, like every later frame.
                this.spriteFrameTimer[n5] = this.spriteFrameDelay[n5];
                this.spriteOffsetX[n5] = dataInputStream.readShort();
                this.spriteOffsetY[n5] = dataInputStream.readShort();
                this.spriteAlign[n5] = dataInputStream.readShort();
                this.spriteCols[n5] = dataInputStream.readShort();
                this.spriteRows[n5] = dataInputStream.readShort();
            }
            dataInputStream.close();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // Box lookup runs even after a failed read, using the map id stored at the start of the
        // read.
        this.boxSetIndex = -1;
        for (int b = 0; b < this.boxMapIds.length; ++b) {
            if (this.mapId == this.boxMapIds[b]) {
                this.boxSetIndex = b;
                break;
            }
        }
        // /box.png is loaded only for maps that have boxes.
        if (this.boxSetIndex != -1) {
            try {
                this.boxImage = Image.createImage("/box.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        else {
            this.boxImage = null;
        }
    }

    /**
     * Cells outside the map and cells holding a box are never walkable. Any other cell is walkable
     * only when its value is in walkableTiles.
     */
    public final boolean isWalkable(final int x, final int y) {
        // Bounds are in cells, not pixels.
        if (x < 0 || x >= this.layer.getColumns() || y < 0 || y >= this.layer.getRows()) {
            return false;
        }
        // Box tiles block even after their item is taken, because only positions are compared.
        if (this.boxSetIndex != -1) {
            for (int i = 0; i < this.boxItemIds[this.boxSetIndex].length; ++i) {
                if (x == this.boxTileX[this.boxSetIndex][i] && y == this.boxTileY[this.boxSetIndex][i]) {
                    return false;
                }
            }
        }
        for (int j = 0; j < this.walkableTileCount; ++j) {
            if (this.layer.getCell(x, y) == this.walkableTiles[j]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Codes -1, 1 and 3 return the loaded image as is. Any other code copies the pixels into an
     * ARGB array, changes them in place and builds a new image with alpha kept.
     */
    private static Image recolorImage(final int effect, final int[] effectArgs, final Image image) {
        if (effect == -1) {
            return image;
        }
        if (effect == 1 || effect == 3) {
            return image;
        }
        final int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        switch (effect) {
            case 0: {
                // Code 0 passes effectArgs[0] as the grayscale argument.
                ImageEffects.getInstance().grayscale(pixels, image.getWidth(), image.getHeight(), pixels, effectArgs[0]);
                break;
            }
            case 1: {
                ImageEffects.adjustBrightness(pixels, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(), pixels, effectArgs[0]);
                break;
            }
            case 2: {
                // For code 2 the first half of effectArgs holds the colors to find and the second
                // half their replacements, in matching order. Four values give 2 pairs.
                final int pairs = effectArgs.length / 2;
                // With an odd length the last value goes unused: five values still give 2 pairs.
                final int[] from = new int[pairs];
                final int[] to = new int[pairs];
                for (int i = pairs - 1; i >= 0; --i) {
                    from[i] = effectArgs[i];
                    to[i] = effectArgs[pairs + i];
                }
                ImageEffects.replaceColors(pixels, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(), from, to, pixels);
                break;
            }
            case 3: {
                ImageEffects.pixelate(pixels, image.getWidth(), image.getHeight(), effectArgs[0], effectArgs[1], pixels);
                break;
            }
        }
        return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
    }

    // Byte 0 holds the map id, followed by every box item id.
    public final byte[] saveBoxState() {
        // Counts every slot of every box map: 3 + 2 + 3 + 2 + 3 + 5 = 18, so the array has 19
        // bytes.
        int count = 0;
        for (int i = this.boxItemIds.length - 1; i >= 0; --i) {
            count += this.boxItemIds[i].length;
        }
        final byte[] state = new byte[count + 1];
        int index = 0;
        state[index] = (byte)this.mapId;
        // Sets and slots are written from last to first. Ids are cast to bytes, so only their low
        // 8 bits are kept, and -1 for a taken box comes back as -1.
        for (int j = this.boxItemIds.length - 1; j >= 0; --j) {
            for (int k = this.boxItemIds[j].length - 1; k >= 0; --k) {
                state[++index] = (byte)this.boxItemIds[j][k];
            }
        }
        return state;
    }

    /**
     * Reads the map id from data[2] and the item ids from data[3] onward, walking sets and slots
     * from last to first in the order saveBoxState writes them.
     */
    public final void restoreBoxState(final byte[] data, final int offset) {
        this.mapId = data[2];
        int index = 3;
        for (int i = this.boxItemIds.length - 1; i >= 0; --i) {
            for (int j = this.boxItemIds[i].length - 1; j >= 0; --j) {
                this.boxItemIds[i][j] = data[index++];
            }
        }
    }
}

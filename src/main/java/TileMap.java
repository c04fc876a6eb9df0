import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A level's tile map, read from "/m" + level id, and the wrap-around buffer its tiles are drawn
 * into. Map tile (c, r) sits in the buffer at ((c mod bufferCols) * 16, (r mod bufferRows) * 16),
 * so scrolling by a tile redraws only the row or column that comes into view.
 *
 * Format: ubyte cols, ubyte rows; ubyte n and n tile types (terrain shape + 1, 0 for none);
 * byte extraBits, and when it is not 0: byte extraShift, ubyte extraMask, ushort n and n bytes of
 * high tile bits; cols * rows tiles, row by row (255 is empty); ubyte n and n markers (short x,
 * short y in pixels); then the spawn records that GameController.readSpawns reads.
 */
public final class TileMap {

    private static final int SKY = 0x6BA4D8;

    /**
     * Image slot of tile 0; tile t uses slot TILE_IMAGES + t.
     */
    private static final int TILE_IMAGES = 95;

    public static int viewWidth;
    public static int viewHeight;
    public static Image buffer;
    public static Graphics bufferGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static byte bufferCols;
    public static byte bufferRows;
    /**
     * The view centre's offset from its top-left corner.
     */
    public static int centerX;
    public static int centerY;
    /**
     * The map tile at the top-left of the area the buffer holds.
     */
    public static short originCol;
    public static short originRow;
    /**
     * The buffer position drawn at the origin tile's screen position.
     */
    public static int wrapX;
    public static int wrapY;

    /**
     * Which map tile each buffer cell holds, as col * 1024 + row + 1; 0 for none.
     */
    private static int[] cells;

    /**
     * The pixel at the view centre.
     */
    public int scrollX;
    public int scrollY;
    public int cols;
    public int rows;
    public int pixelOffsetX;
    public int pixelOffsetY;
    public byte[] tiles;
    public byte[] tileTypes;
    public int extraBits;
    public int extraShift;
    public int extraMask;
    public byte[] extraData;

    public TileMap(GameController controller, int levelId) {
        try {
            // Resources are read through the MIDlet's class, so Main.app must already be set.
            DataInputStream in = new DataInputStream(Main.app.getClass().getResourceAsStream("/m" + levelId));
            cols = in.readUnsignedByte();
            rows = in.readUnsignedByte();
            tileTypes = new byte[in.readUnsignedByte()];
            in.readFully(tileTypes);
            // A signed byte: any non-zero value, negative ones included, means the extra block
            // follows.
            extraBits = in.readByte();
            if (extraBits != 0) {
                extraShift = in.readByte();
                extraMask = in.readUnsignedByte();
                extraData = new byte[in.readUnsignedShort()];
                in.readFully(extraData);
            }
            // One byte per tile, at most 255 * 255 tiles.
            tiles = new byte[cols * rows];
            in.readFully(tiles);
            // These markers replace the previous level's; spawn records read next refer to them by
            // index.
            Level.entries = new Level[in.readUnsignedByte()];
            for (int i = 0; i < Level.entries.length; i++) {
                Level.entries[i] = new Level(in.readShort(), in.readShort());
            }
            controller.readSpawns(in, this);
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Centres the view on a pixel and moves the buffered area with it, keeping it inside the map.
     */
    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
        // Example: x = 400 and centerX = 88 give column 19, lowered to cols - bufferCols if the
        // buffered area would pass the map's right edge.
        originCol = (short)clamp((x - centerX) / 16, cols - bufferCols);
        originRow = (short)clamp((y - centerY) / 16, rows - bufferRows);
    }

    private static int clamp(int value, int max) {
        return value > max ? max : value < 0 ? 0 : value;
    }

    /**
     * Draws the whole area of bufferCols by bufferRows tiles from the given origin.
     */
    public void setViewport(int col, int row, int width, int height) {
        originCol = (short)col;
        originRow = (short)row;
        // A fresh all-zero array marks every cell empty, so render draws the whole area.
        cells = new int[width * height];
        render();
    }

    /**
     * Draws the tiles of the buffered area that the buffer does not hold yet, and works out where
     * GameController must draw the buffer: its copies are drawn whole-buffer apart.
     */
    public void render() {
        for (int c = originCol; c < originCol + bufferCols; c++) {
            for (int r = originRow; r < originRow + bufferRows; r++) {
                // Example: tile (21, 3) with 12 buffer columns and 10 rows lands in cell 9 + 3 *
                // 12 = 45.
                int cell = (c % bufferCols) + (r % bufferRows) * bufferCols;
                // Only cells holding some other tile are redrawn, which keeps a one-tile scroll to
                // a single row or column.
                if (cells[cell] != c * 1024 + r + 1) {
                    cells[cell] = c * 1024 + r + 1;
                    drawTile(c, r);
                }
            }
        }
        pixelOffsetX = (originCol << 4) - wrapX - firstCopy(scrollX - centerX, bufferWidth);
        pixelOffsetY = (originRow << 4) - wrapY - firstCopy(scrollY - centerY, bufferHeight);
    }

    /**
     * Screen position of the buffer copy that covers the view's left (or top) edge.
     */
    private static int firstCopy(int view, int size) {
        // Example: view 250 and size 192 give copy 192 and return -58. That copy starts 58 pixels
        // before the view's edge.
        int copy = view / size * size;
        return copy - view;
    }

    private void drawTile(int c, int r) {
        int x = (c % bufferCols) << 4;
        int y = (r % bufferRows) << 4;
        bufferGraphics.setColor(SKY);
        // The sky fill comes first, so empty tiles and transparent parts of tile images leave
        // nothing of the cell's earlier tile.
        bufferGraphics.fillRect(x, y, 16, 16);
        // Buffer cells beyond the map's edge stay sky.
        if (c < cols && r < rows) {
            int tile = tiles[r * cols + c] & 0xFF;
            if (tile != 255 && TILE_IMAGES + tile < Audio.images.length && Audio.images[TILE_IMAGES + tile] != null) {
                bufferGraphics.drawImage(Audio.images[TILE_IMAGES + tile], x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}

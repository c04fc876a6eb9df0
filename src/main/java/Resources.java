/**
 * The data a level holds while it is played.
 */
public final class Resources {

    /**
     * Frees the level's markers and the tile buffer when its session is disposed; the next
     * level builds them again.
     */
    public static void release() {
        // Dropping these references lets the previous level's markers and buffer image be
        // collected.
        Level.entries = null;
        TileMap.buffer = null;
        TileMap.bufferGraphics = null;
    }
}

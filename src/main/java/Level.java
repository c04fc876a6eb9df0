/**
 * A marker of the current level's map: a level record's movement areas, spawn points and path
 * points name markers by their index in entries.
 */
public final class Level {

    /**
     * Filled by the TileMap constructor from the "/m" file and set to null by Resources.release.
     */
    public static Level[] entries;

    /**
     * The marker's position in pixels.
     */
    public int x;
    public int y;

    public Level(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

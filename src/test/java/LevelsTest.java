import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every level of the data files, entered as Audio enters one and played to its end prompt.
 */
public class LevelsTest {

    /**
     * A good run of each level by id: where to move the hook (pixels; 0 leaves it), or, on a path
     * level, how far along the dummy is when the weight is fired.
     */
    private static final int[] HOOK_X = {0, 0, 0, 0, 0, 0, 192, 0, 0, 0, 0, 64, 176, 112, 0, 0};
    private static final int[] FIRE_AT_X = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 104, 0, 0, 0, 0, 120};

    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu(false);
    }

    /**
     * Moves the hook with the pan keys as a player does, waits for the dummy to settle, drops it,
     * fires the weight of a path level when the dummy is far enough and waits for the end prompt.
     */
    static void playWell(final GameController level, int id) throws Exception {
        Play.toSetup(level);
        if (HOOK_X[id] != 0) {
            Play.moveHook(level, HOOK_X[id]);
        }
        level.onKey(0, 3);
        final int fireAt = FIRE_AT_X[id] << 11;
        Play.tick(level, 20000, new Play.Check() {
            public boolean holds() {
                if (level.state == 7) {
                    level.onKey(0, 3);
                }
                if (level.state == 2 && fireAt > 0 && level.players[0].getPosition().xComponent >= fireAt
                    && (Integer)Play.get(level, "closestIdx") != -1) {
                    level.onKey(0, 3);
                }
                return level.state == 9;
            }
        });
    }

    @Test
    public void everyLevelLoadsShowsItsTerrainAndObjectsAndAGoodRunPassesIt() throws Exception {
        for (int id = 0; id < 16; id++) {
            GameController level = Play.level(id);
            TileMap map = (TileMap)Play.get(level, "camera");
            assertEquals(16 * 18, map.tiles.length);
            assertTrue(Level.entries.length >= 4);
            assertTrue(level.players[0].units[6] != null && level.players[0].units[12] != null);
            assertTrue(level.entityCount >= 1);
            Image screen = Image.createImage(128, 128);
            level.paint(screen.getGraphics());
            int[] pixels = new int[128 * 128];
            screen.getRGB(pixels, 0, 128, 0, 0, 128, 128);
            assertTrue(contains(pixels, 0x7A5A3A));
            for (int i = 0; i < level.entityCount; i++) {
                Creature object = level.entities[i];
                if (Trig.overlaps(GameController.viewBounds, object.getBounds())) {
                    int[][][][] looks = (int[][][][])Play.get(object instanceof Actor ? Actor.class : Block.class, "looks");
                    assertTrue("kind " + object.getKind() + " in level " + id,
                               contains(pixels, looks[object.getKind()][0][2][2]));
                }
            }
            if (id > 0) {
                playWell(level, id);
                assertTrue("level " + id, Play.audio.canProceed());
            }
        }
    }

    private static boolean contains(int[] pixels, int rgb) {
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
                return true;
            }
        }
        return false;
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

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
    /**
     * Pixels along the path. 0 means the level has no weight to fire.
     */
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
        // A hook position of 0 leaves the hook where the level placed it.
        if (HOOK_X[id] != 0) {
            Play.moveHook(level, HOOK_X[id]);
        }
        level.onKey(0, 3);
        // Pixels to world units, at 2048 per pixel.
        final int fireAt = FIRE_AT_X[id] << 11;
        Play.tick(level, 20000, new Play.Check() {
            public boolean holds() {
                if (level.state == 7) {
                    level.onKey(0, 3);
                }
                // The weight is fired only while playing (state 2), once the dummy has passed
                // fireAt and closestIdx is not -1.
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
        // Ids 0 to 15 cover the 16 entries of HOOK_X and FIRE_AT_X.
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
                // Only objects inside the view are looked for, by pixel [2][2] of their first
                // look.
                if (Trig.overlaps(GameController.viewBounds, object.getBounds())) {
                    int[][][][] looks = (int[][][][])Play.get(object instanceof Actor ? Actor.class : Block.class, "looks");
                    assertTrue("kind " + object.getKind() + " in level " + id,
                               contains(pixels, looks[object.getKind()][0][2][2]));
                }
            }
            // Level 0 is loaded and painted but not played.
            if (id > 0) {
                playWell(level, id);
                assertTrue("level " + id, Play.audio.canProceed());
            }
        }
    }

    /**
     * Scripts read as "/sc" is read, run by a level: a camera op after op 3 waits for the camera
     * and op 2 aims at a two-byte pixel position; a wait of 150 holds the next op back; a repeat
     * count of 2 runs the code twice and then hands the level back to setup.
     */
    @Test
    public void scriptsWaitForTheCameraAndRunTheirPasses() throws Exception {
        final GameController level = Play.level(1);
        Play.toSetup(level);
        int[][] scripts = {{1, 3, 0, 0, 2, 1, 1, 16, 0, 80, 0, 0, 0, 1, 255},
                           {1, 1, 150, 8, 6, 0, 0, 0, 1, 255},
                           {2, 1, 0, 2, 2, 1, 0, 9, 9, 255}};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The layout is a count, then per script its first value, a zero byte and the length of
        // the rest, followed by that many bytes.
        out.writeShort(scripts.length);
        for (int i = 0; i < scripts.length; i++) {
            out.writeByte(scripts[i][0]);
            out.writeByte(0);
            // The length leaves out element 0, which was written as its own byte above.
            out.writeShort(scripts[i].length - 1);
            for (int j = 1; j < scripts[i].length; j++) {
                out.writeByte(scripts[i][j]);
            }
        }
        // readScripts is private, so it is called by reflection.
        Method read = Script.class.getDeclaredMethod("readScripts", DataInputStream.class);
        read.setAccessible(true);
        read.invoke(null, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        Script.launch(0);
        Play.tick(level, 20000, new Play.Check() {
            public boolean holds() throws Exception {
                assertTrue(level.state != 7 || level.isCameraAtTarget());
                // Sleeping lets real time pass between ticks.
                Thread.sleep(1);
                return level.state == 7;
            }
        });
        // The two-byte position 1, 16 gives 1 * 256 + 16 = 272. The pair 0, 80 gives 80.
        assertEquals(272, Play.get(level, "targetX"));
        assertEquals(80, Play.get(level, "targetY"));
        Play.toSetup(level);

        Script.launch(1);
        Play.tick(level, 20000, new Play.Check() {
            public boolean holds() {
                return level.state == 8 && (Integer)Play.get(level, "targetX") == 136 && level.isCameraAtTarget();
            }
        });
        // For a full second after the camera arrives, the wait of 150 must keep the notice (state
        // 7) from opening.
        final long end = System.currentTimeMillis() + 1000;
        Play.tick(level, 20000, new Play.Check() {
            public boolean holds() throws Exception {
                assertTrue(level.state != 7 && level.nextState != 7);
                Thread.sleep(1);
                return System.currentTimeMillis() > end;
            }
        });
        Play.toSetup(level);

        Script.launch(2);
        final int[] passes = new int[1];
        Play.tick(level, 20000, new Play.Check() {
            int lastX;
            public boolean holds() {
                int x = (Integer)Play.get(level, "targetX");
                // Arrivals at x = 40 are counted on the change, so a target held for many ticks
                // counts once.
                if (x == 40 && lastX != 40) {
                    passes[0]++;
                }
                lastX = x;
                // Done when no script runs and the level is back in setup (state 1).
                return !Script.isAnyActive() && level.state == 1;
            }
        });
        assertEquals(2, passes[0]);
        // Reloads the level scripts in place of the three written above.
        Script.loadScripts();
    }

    private static boolean contains(int[] pixels, int rgb) {
        for (int i = 0; i < pixels.length; i++) {
            // Only the RGB bits are compared, so the alpha that getRGB returns is ignored.
            if ((pixels[i] & 0xFFFFFF) == (rgb & 0xFFFFFF)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Drives the dummy through levels that Play.level builds and the test ticks by hand, after one
 * start of the MIDlet to the main menu without sound. Each test enters setup and presses the fire
 * action onKey(0, 3). It then checks the dummy's mode, position and score as ticks pass, answering
 * notices (state 7) with the same key until the end prompt (state 9).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The player's dummy in levels played from the test's thread.
 */
public class DummyTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu(false);
    }

    @Test
    public void hangsFromTheHookDropsTumblesWithinItsJointLimitsAndScores() throws Exception {
        final GameController level = Play.level(1);
        Play.toSetup(level);
        Play.ticks(level, 200);
        final Game dummy = level.players[0];
        assertEquals(5, dummy.mode);
        // This is the distance between the grapple's two anchors; after 200 ticks of hanging it
        // must match the grapple's set length within 16384.
        int hang = Trig.length(level.grapple.getAnchorB().xComponent - level.grapple.getAnchorA().xComponent,
                               level.grapple.getAnchorB().yComponent - level.grapple.getAnchorA().yComponent);
        assertTrue(Math.abs(hang - level.grapple.getLength()) < 16384);
        int y = dummy.getPosition().yComponent;
        level.onKey(0, 3);
        Play.ticks(level, 10);
        assertEquals(4, dummy.mode);
        assertEquals(null, level.grapple);
        // Ten ticks after the drop the grapple is gone and the dummy's y has grown by more than
        // 10000.
        assertTrue(dummy.getPosition().yComponent > y + 10000);
        // worst records, over every tick, how far any of units 7 to 12 turns past its jointData
        // range measured against unit 6. The values are held in arrays so that the anonymous Check
        // can write them.
        final int[][] limits = (int[][])Play.get(Unit.class, "jointData");
        final int[] worst = new int[1];
        final int[] tail = {(Integer)Play.get(level, "floatTail")};
        final boolean[] effect = new boolean[1];
        Play.tick(level, 5000, new Play.Check() {
            public boolean holds() {
                for (int kind = 7; kind <= 12; kind++) {
                    if (dummy.units[kind] != null && kind != 6) {
                        int angle = Trig.angleDiff(dummy.units[6].getHeading(), dummy.units[kind].getHeading());
                        // This is positive only when the angle lies outside [limits[kind][0],
                        // limits[kind][1]]. For example, limits of -300000 and 300000 with an
                        // angle of 350000 give 50000.
                        worst[0] = Math.max(worst[0], Math.max(limits[kind][0] - angle, angle - limits[kind][1]));
                    }
                }
                effect[0] |= (Integer)Play.get(level, "hitFrame") >= 0;
                if (level.state == 7) {
                    level.onKey(0, 3);
                }
                return level.state == 9;
            }
        });
        assertTrue(worst[0] < 200000);
        assertTrue(dummy.hits > 0 && dummy.getScore() == dummy.damageDealt);
        // Either floatTail differs from its value at the drop or there was more than one hit.
        // ObjectsTest indexes the float texts with % 2, so after two hits the index can come back
        // to where it started.
        assertTrue(tail[0] != (Integer)Play.get(level, "floatTail") || dummy.hits > 1);
        assertTrue(effect[0]);
    }

    @Test
    public void onAPathLevelItRidesThePathUntilItIsThrown() throws Exception {
        final GameController level = Play.level(10);
        Play.toSetup(level);
        final Game dummy = level.players[0];
        assertEquals(0, dummy.mode);
        int x = dummy.getPosition().xComponent;
        int y = dummy.getPosition().yComponent;
        level.onKey(0, 3);
        Play.ticks(level, 40);
        assertEquals(1, dummy.mode);
        // Positions are pixels << 11, as Play.moveHook uses. So 40 * 1024 is 20 pixels of travel
        // in 40 ticks, while y stays within one pixel.
        assertTrue(dummy.getPosition().xComponent > x + 40 * 1024);
        assertEquals(y, dummy.getPosition().yComponent, 2048);
        Play.tick(level, 2000, new Play.Check() {
            public boolean holds() {
                // The weight is fired once the dummy reaches pixel 104, the same point LevelsTest
                // uses for level 10, and the loop then waits for mode 4.
                if (dummy.getPosition().xComponent >= 104 << 11) {
                    level.onKey(0, 3);
                }
                return dummy.mode == 4;
            }
        });
        Play.ticks(level, 20);
        assertTrue(dummy.getPosition().yComponent > y + 4096);
    }

    @Test
    public void aPathEndsWhereItsLastPointIs() throws Exception {
        final GameController level = Play.level(10);
        Play.toSetup(level);
        final Game dummy = level.players[0];
        level.onKey(0, 3);
        Play.tick(level, 3000, new Play.Check() {
            public boolean holds() {
                return dummy.subState == 2;
            }
        });
        assertEquals(1, dummy.mode);
        // When subState reaches 2 the dummy is still in mode 1 and stands at (220 << 11) + 512,
        // within one pixel.
        assertEquals((220 << 11) + 512, dummy.getPosition().xComponent, 2048);
    }
}

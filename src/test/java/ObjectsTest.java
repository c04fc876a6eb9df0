/*
 * Checks level objects by building levels with Play.level and ticking them on the test's thread,
 * after one start of the MIDlet without sound. Objects are found by kind and order in the level's
 * entity array, and positions are compared in units of 1/2048 pixel. The tests cover held weights,
 * hit scoring, pickups and the boss goal, the hook's range, restoring a saved setup, and a replay.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level objects in levels played from the test's thread.
 */
public class ObjectsTest {

    @BeforeClass
    public static void start() throws Exception {
        Play.toMainMenu(false);
    }

    /**
     * Returns the nth entity (0 for the first) whose kind matches, in array order, or null if
     * there are fewer. nth is decremented only on matches, so other kinds don't count.
     */
    private static Creature find(GameController level, int kind, int nth) {
        for (int i = 0; i < level.entityCount; i++) {
            if (level.entities[i].getKind() == kind && nth-- == 0) {
                return level.entities[i];
            }
        }
        return null;
    }

    @Test
    public void heldObjectsWaitPinnedOnesStayAndFiringDropsTheNearestWeightFirst() throws Exception {
        GameController level = Play.level(14);
        Play.toSetup(level);
        Creature platform = find(level, 11, 0);
        Creature near = find(level, 18, 0);
        Creature far = find(level, 18, 1);
        int platformY = platform.getPosition().yComponent;
        int weightY = near.getPosition().yComponent;
        // The first fire key drops the dummy; the weight then sits in state 5 and does not move
        // over 5 ticks.
        level.onKey(0, 3);
        Play.ticks(level, 5);
        assertEquals(5, near.getState());
        assertEquals(weightY, near.getPosition().yComponent);
        // Each further fire key releases one weight, the first one found, setting its state to 0
        // at once without a tick; the second weight waits for the next key.
        level.onKey(0, 3);
        assertEquals(0, near.getState());
        assertEquals(5, far.getState());
        Play.ticks(level, 10);
        assertTrue(near.getPosition().yComponent > weightY);
        level.onKey(0, 3);
        assertEquals(0, far.getState());
        Play.toPrompt(level);
        // The platform, kind 11, ends the run at its setup height.
        assertEquals(platformY, platform.getPosition().yComponent);
    }

    @Test
    public void aHitOnAnObjectScoresByItsKindWithNumberEffectAndBanner() throws Exception {
        GameController level = Play.level(8);
        Play.toSetup(level);
        level.onKey(0, 3);
        Play.ticks(level, 2);
        Game dummy = level.players[0];
        Unit head = dummy.units[7];
        Block crate = (Block)find(level, 1, 0);
        // The crate is placed still, 40000 units below the head, and the head gets a downward
        // speed of 10000 before canCollideAt is called directly with normal (0, -1024).
        crate.setPosition(new Vec2(head.position.xComponent, head.position.yComponent + 40000));
        crate.getVelocity().setZero();
        head.getVelocity().setXY(0, 10000);
        int before = dummy.damageDealt;
        head.canCollideAt(crate, 0, -1024);
        // The expected amount is 10000 * 1000 >> 10 = 9765, times 200 = 1953000, times 5 =
        // 9765000, over 100 = 97650.
        assertEquals((10000 * 1000 >> 10) * 200 * 5 / 100, dummy.damageDealt - before);
        assertEquals(1, dummy.bonusCount);
        assertEquals(new Byte((byte)1), Play.get(level, "banner"));
        assertEquals(new Integer(0), Play.get(level, "hitFrame"));
        int[][] texts = (int[][])Play.get(GameController.class, "floatTexts");
        // The new float text sits in slot (floatTail + 1) % 2 and shows the same amount in column
        // 2.
        assertEquals(dummy.damageDealt - before, texts[((Integer)Play.get(level, "floatTail") + 1) % 2][2]);
        // A second call on the same crate adds nothing, so damageDealt stays one hit's amount
        // above before.
        head.canCollideAt(crate, 0, -1024);
        assertEquals(before + (10000 * 1000 >> 10) * 200 * 5 / 100, dummy.damageDealt);
    }

    @Test
    public void pickupsAddTheirValueOnceAndTheTargetMarksTheGoal() throws Exception {
        GameController level = Play.level(13);
        Play.toSetup(level);
        // The hook goes to pixel 112, as in LevelsTest's good run of level 13.
        Play.moveHook(level, 112);
        level.onKey(0, 3);
        Play.toPrompt(level);
        Game dummy = level.players[0];
        int value = 0;
        int taken = 0;
        for (int kind = 37; kind <= 39; kind++) {
            // State 6 counts as taken. Each of kinds 37 to 39 is checked through its first
            // instance only, and its value comes from pickupValues[kind - 37].
            if (find(level, kind, 0).getState() == 6) {
                value += Game.pickupValues[kind - 37];
                taken++;
            }
        }
        assertTrue(taken >= 2);
        assertEquals(value, dummy.pickupValue);
        assertEquals(taken, dummy.coins);

        level = Play.level(6);
        Play.toSetup(level);
        // Level 6 has a boss, so canProceed stays false until kind 40 reaches state 4 and
        // bossDefeated is set.
        assertTrue(level.hasBossLevel);
        assertFalse(Play.audio.canProceed());
        Play.moveHook(level, 192);
        level.onKey(0, 3);
        Play.toPrompt(level);
        assertEquals(4, find(level, 40, 0).getState());
        assertTrue(level.players[0].bossDefeated);
        assertTrue(Play.audio.canProceed());
    }

    @Test
    public void theHookMovesOnlyWithinItsArea() throws Exception {
        GameController level = Play.level(1);
        Play.toSetup(level);
        Play.moveHook(level, 250);
        // Asking for pixel 250 stops at (216 << 11) + 512, because moveHook also ends when the
        // hook's x stops changing.
        assertEquals((216 << 11) + 512, level.entities[level.selIdx].getPosition().xComponent);
    }

    @Test
    public void aSavedSetupBringsTheObjectsBackAsTheyWere() throws Exception {
        // tutorialDone is a static flag that later tests also see, so it is set back at the end.
        Audio.tutorialDone = true;
        GameController level = Play.level(8);
        Play.toSetup(level);
        // onKey(18, 0) puts an object in focus, and (0, 6) held for 5 ticks moves it; onKey(2, 0)
        // follows before the setup is recorded.
        level.onKey(18, 0);
        Play.ticks(level, 1);
        Creature moved = level.entities[level.focusIdx];
        level.onKey(0, 6);
        Play.ticks(level, 5);
        level.onKeyUp(0, 6);
        level.onKey(2, 0);
        Play.ticks(level, 2);
        String before = describe(level);
        int movedX = moved.getPosition().xComponent >> 11;
        level.onKey(0, 3);
        Play.toPrompt(level);
        level.restart(false);
        Play.ticks(level, 2);
        assertEquals(1, level.state);
        // restart(false) returns to setup (state 1) with every entity as described before the run.
        // The moved object's pixel x must also appear in the description right after "1 ".
        assertEquals(before, describe(level));
        assertTrue(before.indexOf("1 " + movedX + " ") >= 0);
        Audio.tutorialDone = false;
    }

    private static String describe(GameController level) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < level.entityCount; i++) {
            Creature c = level.entities[i];
            // Each entity gives one entry, "kind x y ready state;". Positions are in whole pixels
            // (>> 11), so drift within a pixel doesn't count.
            s.append(c.getKind() + " " + (c.getPosition().xComponent >> 11) + " " + (c.getPosition().yComponent >> 11)
                     + " " + c.isReady() + " " + c.getState() + ";");
        }
        return s.toString();
    }

    @Test
    public void aReplayFiresTheSameObjectsAtTheSameStepsAndEndsTheSame() throws Exception {
        GameController level = Play.level(14);
        Play.toSetup(level);
        level.onKey(0, 3);
        Play.ticks(level, 5);
        level.onKey(0, 3);
        // firedAt is the tick at which the second fire key released the first weight.
        int firedAt = level.elapsedTicks;
        Play.toPrompt(level);
        int score = level.players[0].getScore();
        // restart(true) starts a replay. The weight must be released within stepsPerFrame ticks of
        // firedAt, and the final score must equal the first run's.
        level.restart(true);
        level.requestPlayState();
        final Creature weight = find(level, 18, 0);
        assertTrue(level.isReplay);
        Play.tick(level, 2000, new Play.Check() {
            public boolean holds() {
                return weight.getState() == 0;
            }
        });
        assertTrue(level.elapsedTicks - firedAt <= GameController.stepsPerFrame);
        Play.toPrompt(level);
        assertEquals(score, level.players[0].getScore());
    }
}

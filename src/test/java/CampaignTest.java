/*
 * Tests that run in name order as one playthrough, each starting on the screen the one before
 * left. They drive the running game through Play, with keys and waits for a screen, state or
 * notice, then check the session's fields and the saved progress in Audio. Through the shared hook
 * position and rope length, the restart and replay tests are compared against the attempt set up
 * in the second test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A new game from the main menu: the intro, the first level played to its end, the pause menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    /**
     * JUnit builds a new instance for each test, so values that b records for c and d must be
     * static.
     */
    private static int hookX;
    private static int rope;

    @Test
    public void a_newGamePlaysTheIntroThenTheFirstUnplayedLevel() throws Exception {
        Play.toMainMenu(false);
        Play.choose(1);
        // Level id 0 is the intro; string 48 must fit 118 pixels in style 32, which is font 0
        // centred.
        Play.untilScreen(24);
        assertEquals(0, Audio.levelId);
        assertTrue(TextDraw.textWidth(32, Audio.strings[48]) <= 118);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(2);
        Play.untilScreen(24);
        assertEquals(1, Audio.levelId);
        assertTrue(Audio.introPlayed);
    }

    @Test
    public void b_aLevelIsSetUpDroppedScoredAndPassed() throws Exception {
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        // The selected entity is the hook; right moves it along x and down lengthens the grapple's
        // rope.
        GameController level = Play.session();
        Block hook = (Block)level.entities[level.selIdx];
        int x = hook.position.xComponent;
        rope = level.grapple.getLength();
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        assertTrue(hook.position.xComponent > x);
        assertTrue(level.grapple.getLength() > rope);
        // The setup just before firing is kept so that restart and replay can be checked against
        // it.
        hookX = hook.position.xComponent;
        rope = level.grapple.getLength();
        Play.key(Play.FIRE);
        Play.untilNoticesLeadTo(9);
        Game dummy = level.players[0];
        assertTrue(dummy.hits > 0 && dummy.getScore() >= level.score);
        Play.key(Play.FIRE);
        Play.untilScreen(11);
        MenuList stats = Play.screen();
        // Stats rows 2, 3, 4 and 12 show the dummy's time, jumps, hits and score as text.
        assertEquals("" + dummy.time, Play.get(stats.items.elementAt(2), "text"));
        assertEquals("" + dummy.jumps, Play.get(stats.items.elementAt(3), "text"));
        assertEquals("" + dummy.hits, Play.get(stats.items.elementAt(4), "text"));
        assertEquals("" + dummy.getScore(), Play.get(stats.items.elementAt(12), "text"));
        Play.key(Play.FIRE);
        Play.untilScreen(16);
        assertTrue(((MenuItem)Play.screen().items.elementAt(0)).hasTextId(49));
        // Progress arrays are indexed by level id minus 1, so level 1 is slot 0.
        assertEquals(1, Audio.levelPlayed[0]);
        assertEquals(dummy.getScore(), Audio.levelBest[0]);
    }

    @Test
    public void c_restartGoesBackToTheSetupOfTheAttempt() throws Exception {
        // Choosing 50 restarts the level; the hook and rope must be as they were when fired, not
        // reset.
        Play.choose(50);
        Play.untilState(1);
        GameController level = Play.session();
        assertEquals(hookX, level.entities[level.selIdx].getPosition().xComponent);
        assertEquals(rope, level.grapple.getLength());
        Play.key(Play.FIRE);
        Play.untilNoticesLeadTo(9);
        Play.toPauseMenu();
    }

    @Test
    public void d_replayPlaysTheLastAttemptAgain() throws Exception {
        Play.choose(35);
        Play.until("the replay", new Play.Check() {
            public boolean holds() {
                GameController level = Play.session();
                return level.isReplay && level.state == 2;
            }
        });
        GameController level = Play.session();
        // In the replay, the dummy runs in mode 4 with the recorded hook position.
        assertEquals(4, level.players[0].mode);
        assertEquals(hookX, level.entities[level.selIdx].getPosition().xComponent);
        Play.untilScreen(11);
        Play.key(Play.FIRE);
        Play.untilScreen(16);
    }

    @Test
    public void e_aRunShortOfTheRequirementsFailsAndOffersNoNextLevel() throws Exception {
        Play.choose(49);
        Play.untilScreen(24);
        assertEquals(2, Audio.levelId);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        // A score one below 10000000 leaves the run short, so promptCode is 1, the first pause row
        // is text 50 and level 2 stays unplayed.
        Play.session().score = 10000000 - 1;
        Play.key(Play.FIRE);
        Play.untilNoticesLeadTo(9);
        // Play.get reads a field by name and boxes it, so a byte field compares equal only to a
        // Byte.
        assertEquals(new Byte((byte)1), Play.get(Play.session(), "promptCode"));
        Play.toPauseMenu();
        assertTrue(((MenuItem)Play.screen().items.elementAt(0)).hasTextId(50));
        assertEquals(0, Audio.levelPlayed[1]);
    }

    @Test
    public void f_theKeySequence1397931TogglesTheBrutalityBanner() throws Exception {
        Play.choose(50);
        Play.untilState(1);
        // Typed as digit keys while the level is in state 1.
        String keys = "1397931";
        for (int i = 0; i < keys.length(); i++) {
            Play.key(keys.charAt(i));
        }
        assertTrue(GameController.cheatActive);
        assertEquals(new Byte((byte)5), Play.get(Play.session(), "banner"));
    }

    @Test
    public void g_theCode946PassesTheLevel() throws Exception {
        Play.code("946");
        Play.untilState(9);
        // The code's pass gives promptCode 3 and marks level 2 played, as a real pass does.
        assertEquals(new Byte((byte)3), Play.get(Play.session(), "promptCode"));
        Play.toPauseMenu();
        assertTrue(((MenuItem)Play.screen().items.elementAt(0)).hasTextId(49));
        assertEquals(1, Audio.levelPlayed[1]);
    }

    @Test
    public void h_newGameAsksFirstWhenThereIsProgress() throws Exception {
        Play.toMainMenuAsking();
        Play.choose(1);
        Play.untilScreen(15);
        // Right soft declines, so the main menu returns with progress kept.
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        assertEquals(1, Audio.levelPlayed[1]);
    }
}

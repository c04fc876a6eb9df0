/*
 * Carries one session through tests run in name order, each relying on the screen the last one
 * ended on. Test a passes two levels with a code, then passes the third and checks its script 16
 * and tutorialDone. Test b uses the toolbar in the next level, c and d check free play and the
 * level list, and e enters a code on screen 3. passWithCode and stock are shared helpers, and
 * stock reads the level's unit table by field name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * What passing the third level opens: its closing script, the toolbar, free play; and the level
 * list and the code that opens every level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ToolbarTest {

    /**
     * From a level's start screen to its pause menu, passed with the code #946*.
     */
    private static void passWithCode() throws Exception {
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        // The code is typed only after the notices have led to state 1, so its keys reach play.
        Play.code("946");
        Play.untilNoticesLeadTo(9);
        Play.toPauseMenu();
    }

    /**
     * Scans the first unitCount rows of unitTable, where column 0 holds a kind and column 1 its
     * count, and returns the count of the first matching row, or 0 when none matches; with rows
     * {1,2} and {22,9}, stock(level, 22) is 9.
     */
    private static int stock(GameController level, int kind) {
        int[][] table = (int[][])Play.get(level, "unitTable");
        for (int i = 0; i < (Integer)Play.get(level, "unitCount"); i++) {
            if (table[i][0] == kind) {
                return table[i][1];
            }
        }
        return 0;
    }

    @Test
    public void a_passingTheThirdLevelRunsItsScriptAndOpensToolbarAndFreePlay() throws Exception {
        Play.toMainMenu(false);
        Play.choose(1);
        Play.untilScreen(24);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(2);
        Play.untilScreen(24);
        // The two levels before the third are each passed with the code and left with item 49,
        // which leads to the next screen 24.
        for (int i = 0; i < 2; i++) {
            passWithCode();
            Play.choose(49);
            Play.untilScreen(24);
        }
        // Still false after two levels; the check at the end shows that passing the third sets it.
        assertFalse(Audio.tutorialDone);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        Play.code("946");
        // Waits for endCode 16 while the session is in state 7, before the notices run on to state
        // 9.
        Play.until("script 16", new Play.Check() {
            public boolean holds() {
                return Play.session().endCode == 16 && Play.session().state == 7;
            }
        });
        Play.untilNoticesLeadTo(9);
        Play.toPauseMenu();
        assertTrue(Audio.tutorialDone);
    }

    @Test
    public void b_toolbarPlacesMovesCyclesAndRemovesObjects() throws Exception {
        Play.choose(49);
        Play.untilScreen(24);
        assertEquals(5, Audio.levelId);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        final GameController level = Play.session();
        int count = level.entityCount;
        // The right soft key opens the toolbar in state 3; three LEFT presses and FIRE place an
        // object, adding one entity and leaving 1 of kind 1 in stock.
        Play.key(Play.RIGHT_SOFT);
        Play.untilState(3);
        Play.key(Play.LEFT);
        Play.key(Play.LEFT);
        Play.key(Play.LEFT);
        Play.key(Play.FIRE);
        Play.untilState(4);
        assertEquals(count + 1, level.entityCount);
        assertEquals(1, stock(level, 1));
        final Creature crate = level.entities[level.focusIdx];
        assertEquals(1, crate.getKind());
        // The wait lets the crate reach state 0 before x is sampled, so the comparison after RIGHT
        // measures the key press and not the fall.
        Play.until("the crate to land", new Play.Check() {
            public boolean holds() {
                return crate.getState() == 0;
            }
        });
        int x = crate.getPosition().xComponent;
        Play.key(Play.RIGHT);
        assertTrue(crate.getPosition().xComponent > x);
        Play.key(Play.FIRE);
        Play.untilState(5);
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        // In state 5, FIRE moves focus among the entities; the loop presses it until focus is back
        // on the crate.
        assertTrue(level.entities[level.focusIdx] != crate);
        while (level.entities[level.focusIdx] != crate) {
            Play.key(Play.FIRE);
        }
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        // RIGHT and FIRE removed the crate: the entity count is back to its start and kind 1 stock
        // has gone from 1 to 2.
        assertEquals(count, level.entityCount);
        assertEquals(2, stock(level, 1));
        Play.key(Play.RIGHT_SOFT);
        Play.untilState(1);
    }

    @Test
    public void c_freePlayListsTheOpenLevelsAndStocksTheUnlockedObjects() throws Exception {
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(5);
        Play.toMainMenuAsking();
        Play.choose(45);
        Play.untilScreen(13);
        // After three passed levels, screen 13 lists four items.
        assertEquals(4, Play.screen().items.size());
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(24);
        assertEquals(2, Play.audio.mode);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        GameController level = Play.session();
        // In mode 2, kind 22 is stocked with 9 and kind 17 with none.
        assertEquals(9, stock(level, 22));
        assertEquals(0, stock(level, 17));
        Play.key(Play.FIRE);
        Play.untilNoticesLeadTo(9);
        Play.key(Play.FIRE);
        Play.untilScreen(11);
        Play.key(Play.FIRE);
        Play.untilScreen(18);
    }

    @Test
    public void d_levelListShowsEveryLevelWithItsBestScore() throws Exception {
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        Play.choose(22);
        Play.untilScreen(18);
        MenuList list = Play.screen();
        // Fifteen items; the first reads Level 1, three spaces, then levelBest[0].
        assertEquals(15, list.items.size());
        assertEquals("Level 1   " + Audio.levelBest[0], Play.get(list.items.elementAt(0), "text"));
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
    }

    @Test
    public void e_code865625OnAboutOpensEveryLevel() throws Exception {
        Play.choose(4);
        Play.untilScreen(3);
        Play.code("865625");
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        Play.choose(45);
        Play.untilScreen(13);
        // Typing the code on screen 3 raises the list from four items to all 15.
        assertEquals(15, Play.screen().items.size());
    }
}

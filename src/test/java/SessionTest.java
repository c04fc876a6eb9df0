/*
 * Drives the game through Play's key, menu and wait helpers in one continuous session, so the
 * tests run in name order and each one starts where the one before stopped. Test a reaches play in
 * the first level, b to d work inside that level, e passes it and restarts, and f continues from
 * the main menu that e ends on. The checks read live game state: the music player, the level's
 * entities, the Audio progress arrays and, at the end, the saved progress record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Around a level: the music, the in-game menu, being hidden, leaving and Continue, and the
 * progress a later start finds.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

    /**
     * Looked up anew on each call, so a check inside a wait loop sees a player created after the
     * wait began.
     */
    private static Player music() {
        return (Player)Play.get(SoundPlayer.class, "player");
    }

    @Test
    public void a_musicLoopsAtTheChosenVolumeInMenusAndPlay() throws Exception {
        Play.toMainMenu(true);
        // The null test comes first because no player exists until the sound code creates one.
        Play.until("the music", new Play.Check() {
            public boolean holds() {
                return music() != null && music().getState() == Player.STARTED;
            }
        });
        // A loop count of -1 is the MIDP setLoopCount value for looping without end.
        assertEquals(new Integer(-1), Play.get(music(), "iLoopCount"));
        Play.choose(1);
        Play.untilScreen(24);
        skipScript();
        // After the first script is skipped, a second screen 24 follows, so a second skip is
        // needed before play state 1 is reached.
        Play.untilScreen(24);
        assertEquals(1, Audio.levelId);
        skipScript();
        Play.untilState(1);
        assertEquals(Player.STARTED, music().getState());
    }

    /**
     * Leaves the level's start screen and skips its opening script with the right soft key.
     */
    private static void skipScript() throws Exception {
        Play.key(Play.LEFT_SOFT);
        // The right soft key is sent only once no screen is left and the session is in state 7 or
        // 8, so it reaches the script and not the screen.
        Play.until("the script", new Play.Check() {
            public boolean holds() {
                GameController level = Play.session();
                return level != null && Play.screen() == null && (level.state == 7 || level.state == 8);
            }
        });
        Play.key(Play.RIGHT_SOFT);
    }

    @Test
    public void b_inGameMenuOffersItsItemsAndDialogs() throws Exception {
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(5);
        MenuList menu = Play.screen();
        // Eight items, and the third one cannot be selected.
        assertEquals(8, menu.items.size());
        assertFalse(((MenuItem)menu.items.elementAt(2)).isSelectable());
        // Each item is opened, waited for and left with a soft key back to menu 5 before the next
        // one is tried.
        Play.choose(47);
        Play.untilScreen(24);
        Play.key(Play.LEFT_SOFT);
        Play.untilState(1);
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(5);
        Play.choose(3);
        Play.untilScreen(6);
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(5);
        Play.choose(4);
        Play.untilScreen(3);
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(5);
        Play.choose(6);
        Play.untilScreen(-1);
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(5);
        Play.choose(34);
        Play.untilScreen(-1);
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(24);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(5);
        Play.choose(11);
        Play.untilState(1);
        // Choosing 11 resumes play with no screen left over.
        assertEquals(null, Play.screen());
    }

    @Test
    public void c_beingHiddenInPlayShowsTheResumeNotice() throws Exception {
        Play.key(Play.RIGHT);
        Play.key(Play.FIRE);
        Play.untilState(2);
        // hideNotify is called directly, as the platform does when the app is hidden; screen 31
        // must appear and currentSound must be reset to -1.
        Play.audio.hideNotify();
        Play.untilScreen(31);
        assertEquals(new Integer(-1), Play.get(SoundPlayer.class, "currentSound"));
        Play.key(Play.FIRE);
        Play.untilState(2);
        assertEquals(null, Play.screen());
        // After FIRE dismisses the notice, play is back in state 2 and the music has restarted.
        assertEquals(Player.STARTED, music().getState());
    }

    /**
     * Set and read only within test d.
     */
    private static int hookX;

    @Test
    public void d_leavingMidwaySavesTheSetupThatContinueBringsBack() throws Exception {
        GameController level = Play.session();
        hookX = level.entities[level.selIdx].getPosition().xComponent;
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(5);
        Play.toMainMenuAsking();
        // After leaving mid-level, the first main menu item carries text 2, and choosing item 2
        // must bring back level 1 with the selected entity at the recorded x.
        assertTrue(((MenuItem)Play.screen().items.elementAt(0)).hasTextId(2));
        Play.choose(2);
        Play.untilScreen(24);
        assertEquals(1, Audio.levelId);
        Play.key(Play.LEFT_SOFT);
        Play.untilNoticesLeadTo(1);
        level = Play.session();
        assertEquals(hookX, level.entities[level.selIdx].getPosition().xComponent);
    }

    @Test
    public void e_progressAndUnlocksSurviveARestart() throws Exception {
        Play.key(Play.FIRE);
        Play.untilNoticesLeadTo(9);
        Play.toPauseMenu();
        int best = Audio.levelBest[0];
        assertTrue(best > 0 && Creature.unlocked[1]);
        Play.toMainMenuAsking();
        Play.exitAsking();
        // The in-memory best score and unlock are cleared before the restart, so the checks below
        // pass only if toMainMenu(true) reloads them from storage.
        Audio.levelBest[0] = 0;
        Creature.unlocked[1] = false;
        Play.toMainMenu(true);
        assertEquals(1, Audio.levelPlayed[0]);
        assertEquals(1, Audio.levelStars[0]);
        assertEquals(best, Audio.levelBest[0]);
        assertTrue(Creature.unlocked[1]);
        assertTrue(((MenuItem)Play.screen().items.elementAt(0)).hasTextId(2));
    }

    @Test
    public void f_continueWithEveryLevelPlayedShowsTheNoticeAndStartsOver() throws Exception {
        // With every level marked as played, Continue shows screen 21 and starts over.
        for (int i = 0; i < Audio.levelPlayed.length; i++) {
            Audio.levelPlayed[i] = 1;
        }
        Play.choose(2);
        Play.untilScreen(21);
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(2);
        assertEquals(false, Play.get(Play.audio, "loadSavedSession"));
        assertEquals(0, Audio.levelPlayed[0]);
        // Opening with false throws when the store does not exist instead of creating it; byte 4
        // of record 1 must be back to 0.
        javax.microedition.rms.RecordStore progress = javax.microedition.rms.RecordStore.openRecordStore("CTD_SLOT_GAME_STATUS", false);
        assertEquals(0, progress.getRecord(1)[4]);
        progress.closeRecordStore();
    }
}

/*
 * Plays the menus of the running MIDlet through its key callbacks. JUnit runs the methods in name
 * order, so each one starts on the screen the previous one left and shares its record stores and
 * settings. a_ starts with an empty home folder, and f_ restarts the MIDlet to see what the
 * earlier tests saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start, the settings, About and Version, and Exit, played from the language list on.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    @Test
    public void a_firstStartAsksLanguageThenSoundThenShowsMainMenu() throws Exception {
        Play.start();
        // Screen 0 is the language list with two entries; DOWN selects the second.
        Play.untilScreen(0);
        assertEquals(2, Play.screen().items.size());
        Play.key(Play.DOWN);
        assertEquals(1, Play.screen().selected);
        // Fire goes straight to the canvas here, without Play.key's frame waits, and the test then
        // waits for the splash state and its first image.
        Play.audio.keyPressed(Play.FIRE);
        Play.audio.keyReleased(Play.FIRE);
        Play.until("the splash", new Play.Check() {
            public boolean holds() {
                return Play.get(Play.audio, "state").equals(new Byte((byte)0)) && Audio.images[0] != null;
            }
        });
        Play.until("the loading icon", new Play.Check() {
            public boolean holds() {
                return Play.get(Audio.class, "showIcon").equals(Boolean.TRUE);
            }
        });
        Play.untilScreen(1);
        // The second language, chosen above, is Deutsch. LEFT_SOFT answers the sound prompt the
        // way Play.toMainMenu(true) does.
        assertEquals("Deutsch", Audio.strings[0]);
        Play.key(Play.LEFT_SOFT);
        Play.untilScreen(2);
        MenuList menu = Play.screen();
        assertEquals(7, menu.items.size());
        for (int i = 0; i < menu.items.size(); i++) {
            assertTrue(((String)Play.get(menu.items.elementAt(i), "text")).length() > 0);
        }
        Play.until("the music", new Play.Check() {
            public boolean holds() {
                // Sound is on, so music with sound 0 must start.
                return Play.get(SoundPlayer.class, "currentSound").equals(new Integer(0));
            }
        });
    }

    @Test
    public void b_selectionSkipsDisabledFreePlay() throws Exception {
        MenuList menu = Play.screen();
        assertEquals(0, menu.selected);
        Play.key(Play.DOWN);
        // From the first row, DOWN lands on the row with text id 22 rather than the disabled one
        // below, and UP comes back to 0.
        assertTrue(((MenuItem)menu.items.elementAt(menu.selected)).hasTextId(22));
        Play.key(Play.UP);
        assertEquals(0, menu.selected);
    }

    @Test
    public void c_settingsChangeVolumeMusicAndLanguageAndAreSavedOnLeaving() throws Exception {
        Play.choose(3);
        Play.untilScreen(6);
        Play.key(Play.LEFT);
        // LEFT on the first settings row lowers the volume to 25 while the player keeps running.
        assertEquals(25, SoundPlayer.getVolume());
        assertEquals(Player.STARTED, ((Player)Play.get(SoundPlayer.class, "player")).getState());
        Play.key(Play.DOWN);
        Play.key(Play.RIGHT);
        // RIGHT on the music row turns music off and the volume reads 0; LEFT turns it on again
        // and the volume reads 70.
        assertFalse(Audio.musicOn);
        assertEquals(0, SoundPlayer.getVolume());
        Play.key(Play.LEFT);
        assertEquals(70, SoundPlayer.getVolume());
        Play.key(Play.DOWN);
        // RIGHT on the language row rebuilds screen 6 in English, so row 2 and then the main menu
        // read in English.
        Play.key(Play.RIGHT);
        Play.untilScreen(6);
        assertEquals("English", Audio.strings[0]);
        assertEquals("Language", Play.get(Play.screen().items.elementAt(2), "text"));
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        assertEquals("New game", Play.get(Play.screen().items.elementAt(0), "text"));
        // Leaving the settings writes CTD_COMMON, and its record 1 begins with 0 after these
        // changes.
        javax.microedition.rms.RecordStore common = javax.microedition.rms.RecordStore.openRecordStore("CTD_COMMON", false);
        assertEquals(0, common.getRecord(1)[0]);
        common.closeRecordStore();
    }

    @Test
    public void d_aboutScrollsAndVersionEndsWithTheMidletVersion() throws Exception {
        // TextDraw's colour at index 2 is read before About is shown and must be back to the same
        // value after leaving it.
        int bodyColour = ((int[])Play.get(TextDraw.class, "colours"))[2];
        Play.choose(4);
        Play.untilScreen(3);
        MenuList about = Play.screen();
        int top = about.scrollOffset;
        // Holding DOWN for 400 ms scrolls the text, lowering scrollOffset.
        Play.audio.keyPressed(Play.DOWN);
        Thread.sleep(400);
        Play.audio.keyReleased(Play.DOWN);
        assertTrue(about.scrollOffset < top);
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        assertEquals(bodyColour, ((int[])Play.get(TextDraw.class, "colours"))[2]);
        Play.choose(5);
        Play.untilScreen(4);
        assertEquals("Version 1.0.0", lastLine(Play.screen()));
        // The code is typed as '#', the digits, then '*'; after it, the Version screen's last line
        // becomes "C2M".
        Play.code("28453");
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        Play.choose(5);
        Play.untilScreen(4);
        assertEquals("C2M", lastLine(Play.screen()));
    }

    /**
     * Returns the last non-empty text among the screen's rows, or null when every row is empty.
     */
    private static String lastLine(MenuList screen) {
        String last = null;
        for (int i = 0; i < screen.items.size(); i++) {
            String line = (String)Play.get(screen.items.elementAt(i), "text");
            if (line.length() > 0) {
                last = line;
            }
        }
        return last;
    }

    @Test
    public void e_exitAsksThenEndsTheMidlet() throws Exception {
        // The test goes back from Version to the main menu, then chooses Exit and answers its
        // dialog, and returns once the game thread has ended.
        Play.key(Play.RIGHT_SOFT);
        Play.untilScreen(2);
        Play.exitAsking();
    }

    @Test
    public void f_nextStartSkipsTheLanguageListAndKeepsTheSettings() throws Exception {
        // audio is still set, so start keeps the home folder and its record stores.
        Play.start();
        // Either screen 0 or 1 ends the wait, but only screen 1 passes, which shows the language
        // list was skipped; English and volume 70 are kept.
        Play.untilScreen(0, 1);
        assertEquals(1, Play.screen().kind);
        assertEquals("English", Audio.strings[0]);
        assertEquals(70, SoundPlayer.getVolume());
    }
}

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless host inside the test's JVM, with record stores in
 * files under a fresh home folder so that a second start finds the first one's saves, and plays
 * it through the canvas's own key callbacks.
 */
final class Play {

    /**
     * Negative codes for the arrow, fire and soft keys. The digit, '#' and '*' keys use their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Audio audio;

    interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Starts the MIDlet; the first start of a test class gets an empty home folder.
     */
    static void start() throws Exception {
        // A fresh home folder is made only while audio is still null. Later starts reuse it and
        // find the saves.
        if (audio == null) {
            File home = File.createTempFile("home", "");
            // The temp file only reserves a unique name, which is turned into a folder.
            home.delete();
            home.mkdirs();
            // The file record stores are kept under user.home.
            System.setProperty("user.home", home.getPath());
        }
        // Cleared so that the wait below sees the new MIDlet, not the last one.
        Main.app = null;
        // The system class loader lets the test read the same static fields as the MIDlet.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Main",
                                    "--propertiesjad", "target/classes/META-INF/MANIFEST.MF"});
        until("the canvas", new Check() {
            public boolean holds() {
                return Main.app != null && Display.getDisplay(Main.app).getCurrent() instanceof Audio;
            }
        });
        audio = (Audio)Display.getDisplay(Main.app).getCurrent();
    }

    /**
     * Starts the MIDlet, chooses the first language if asked and answers the sound prompt.
     */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        untilScreen(0, 1);
        if (screen().kind == 0) {
            key(FIRE);
            untilScreen(1);
        }
        // Left soft answers yes to sound, right soft answers no.
        key(sound ? LEFT_SOFT : RIGHT_SOFT);
        untilScreen(2);
    }

    static void until(String what, Check check) throws Exception {
        // Polls every 20 ms and fails after 30 seconds.
        long end = System.currentTimeMillis() + 30000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    static void untilScreen(final int kind) throws Exception {
        untilScreen(kind, kind);
    }

    static void untilScreen(final int kind, final int or) throws Exception {
        until("screen " + kind, new Check() {
            public boolean holds() {
                MenuList s = screen();
                // host != null means the screen has been attached, not just built.
                return s != null && (s.kind == kind || s.kind == or) && s.host != null;
            }
        });
        Thread.sleep(100);
    }

    /**
     * Waits for the running level's state (GameController.state).
     */
    static void untilState(final int state) throws Exception {
        until("level state " + state, new Check() {
            public boolean holds() {
                GameController s = session();
                // nextState must match too, so a pending change is not taken as reached.
                return s != null && s.state == state && s.nextState == state;
            }
        });
    }

    /**
     * Waits for the running level to reach state, answering its notices with fire on the way.
     */
    static void untilNoticesLeadTo(final int state) throws Exception {
        until("level state " + state, new Check() {
            public boolean holds() throws Exception {
                GameController s = session();
                if (s != null && s.state == 7 && s.nextState == 7) {
                    // Fire is pressed only when a notice is shown and no change to another state
                    // is pending.
                    key(FIRE);
                }
                return s != null && s.state == state && s.nextState == state && !Script.isAnyActive();
            }
        });
    }

    /**
     * From the end prompt through the stats screen to the pause menu.
     */
    static void toPauseMenu() throws Exception {
        key(FIRE);
        untilScreen(11);
        key(FIRE);
        untilScreen(16);
    }

    /**
     * Chooses "main menu" in the in-game or pause menu and answers its dialog with OK.
     */
    static void toMainMenuAsking() throws Exception {
        choose(28);
        untilScreen(-1);
        key(LEFT_SOFT);
        untilScreen(2);
    }

    /**
     * Chooses Exit in the current menu, answers its dialog with OK and waits for the MIDlet to end.
     */
    static void exitAsking() throws Exception {
        choose(6);
        untilScreen(-1);
        key(LEFT_SOFT);
        until("the game thread to end", new Check() {
            public boolean holds() {
                return !Audio.gameThread.isAlive();
            }
        });
    }

    /**
     * The key is held for two frames and then waited on for two more, so the game loop sees both
     * the press and the release.
     */
    static void key(int code) throws Exception {
        audio.keyPressed(code);
        frames(2);
        audio.keyReleased(code);
        frames(2);
    }

    static void frames(int count) throws Exception {
        final int end = Audio.frameCount + count;
        until("the game loop", new Check() {
            public boolean holds() {
                // Also returns if the counter drops more than 4 below end, or if the game thread
                // has ended, so the wait cannot hang.
                return Audio.frameCount >= end || Audio.frameCount < end - 2 * 2 || !Audio.gameThread.isAlive();
            }
        });
    }

    /**
     * Types a code: '#', the digits, '*'.
     */
    static void code(String digits) throws Exception {
        key('#');
        for (int i = 0; i < digits.length(); i++) {
            key(digits.charAt(i));
        }
        key('*');
    }

    static MenuList screen() {
        return audio.screen;
    }

    static GameController session() {
        return (GameController)get(audio, "session");
    }

    /**
     * Selects the row labelled by string id in the current menu and presses fire.
     */
    static void choose(int textId) throws Exception {
        MenuList menu = screen();
        for (int i = 0; i < menu.items.size(); i++) {
            if (((MenuItem)menu.items.elementAt(i)).hasTextId(textId)) {
                menu.selected = i;
                key(FIRE);
                return;
            }
        }
        throw new AssertionError("no item " + textId);
    }

    /**
     * A private field of the first commit's classes.
     */
    static Object get(Object owner, String name) {
        try {
            // A Class as owner means a static field.
            Class type = owner instanceof Class ? (Class)owner : owner.getClass();
            Field f = null;
            // Walks up the superclasses until one declares the field.
            for (; f == null; type = type.getSuperclass()) {
                try {
                    f = type.getDeclaredField(name);
                } catch (NoSuchFieldException e) {
                }
            }
            f.setAccessible(true);
            // A null receiver reads the static field.
            return f.get(owner instanceof Class ? null : owner);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A level played directly from the test's thread, as Audio builds one, while the game's own
     * loop waits in the menus; steps run as fast as they can.
     */
    static GameController level(int id) throws Exception {
        Audio.levelId = id;
        audio.mode = 1;
        for (int i = 0; i < 15; i++) {
            // levelIndex is set to the position of id among the 15 level ids. It is left unchanged
            // if id is not among them.
            if (((byte[])get(Audio.class, "levelIds"))[i] == id) {
                audio.levelIndex = i;
            }
        }
        GameController level = new GameController(audio);
        Field session = Audio.class.getDeclaredField("session");
        session.setAccessible(true);
        // session is private. Setting it makes session() and the canvas see this level.
        session.set(audio, level);
        level.enterLevel(false, false);
        return level;
    }

    private static Image frame;

    /**
     * Ticks and paints the level, as a pass of the game loop does, until check holds, at most the
     * given number of ticks.
     */
    static void tick(GameController level, int most, Check check) throws Exception {
        if (frame == null) {
            // One 128x128 image is reused for every painted tick.
            frame = Image.createImage(128, 128);
        }
        for (int i = 0; i < most; i++) {
            // The check runs before each tick, so a check that already holds costs no tick.
            if (check.holds()) {
                return;
            }
            level.tick();
            // The graphics are set again on each tick, before painting.
            TextDraw.graphics = frame.getGraphics();
            level.paint(TextDraw.graphics);
        }
        throw new AssertionError("not reached in " + most + " ticks, state " + level.state + "/" + level.nextState);
    }

    /**
     * Skips the level's opening script as the right soft key does and waits in setup.
     */
    static void toSetup(final GameController level) throws Exception {
        tick(level, 3000, new Check() {
            public boolean holds() throws Exception {
                // A script or notice (state 7 or 8) is skipped with the same call each tick until
                // setup is reached.
                if (level.state == 7 || level.state == 8) {
                    level.onKey(2, 0);
                }
                // Also waits for endCode -1 and no running script, so setup is not left as soon as
                // it is entered.
                return level.state == 1 && level.nextState == 1 && level.endCode == -1 && !Script.isAnyActive();
            }
        });
    }

    /**
     * Ticks the level count times.
     */
    static void ticks(GameController level, final int count) throws Exception {
        // holds turns true on call count + 1, after count ticks. The limit of count + 1 lets that
        // call happen, and count 0 ticks nothing.
        tick(level, count + 1, new Check() {
            int done;
            public boolean holds() {
                return done++ == count;
            }
        });
    }

    /**
     * Ticks the level to its end prompt, answering notices with fire.
     */
    static void toPrompt(final GameController level) throws Exception {
        tick(level, 20000, new Check() {
            public boolean holds() {
                if (level.state == 7) {
                    level.onKey(0, 3);
                }
                return level.state == 9;
            }
        });
    }

    /**
     * Moves the hook right with the pan keys as a player does, to x (pixels) or as far as its
     * area lets it, and lets the dummy settle.
     */
    static void moveHook(GameController level, int x) throws Exception {
        final Creature hook = level.entities[level.selIdx];
        // Pixels to world units, at 2048 per pixel.
        final int target = x << 11;
        // The pan key stays down until the hook reaches x or stops moving at the edge of its area.
        level.onKey(0, 7);
        tick(level, 300, new Check() {
            int last = -1;
            public boolean holds() {
                int now = hook.getPosition().xComponent;
                // Two equal x readings in a row mean the hook has stopped.
                boolean stopped = now == last;
                last = now;
                return now >= target || stopped;
            }
        });
        level.onKeyUp(0, 7);
        // The dummy gets 150 ticks to settle after the hook moves.
        ticks(level, 150);
    }
}

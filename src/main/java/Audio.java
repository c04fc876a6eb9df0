/*
 * Runs the application from the thread that executes run(): a language picker when no common
 * record exists, then loading of strings, images, game data and progress under a spinning icon,
 * then a sound prompt and gameLoop until quit is set. gameLoop drains key events queued from the
 * UI thread under the object's lock, passes them to the current MenuList or the GameController
 * session, ticks the session in state 7 and builds one when state 9 is pending. Menu selections
 * return through onItemSelected, which changes screen and state, the fields paint reads. Progress
 * and settings live in four record stores addressed by slot number.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Audio extends FullCanvas implements Runnable {

    /**
     * The owning MIDlet; read for application properties and told to destroy itself once the last
     * gameLoop ends.
     */
    private Main midlet;
    /**
     * Set at the start of run(); the static repaintNow and tickIcon paint through it, so they work
     * only after run() has begun.
     */
    private static Audio instance;
    public static Thread gameThread;

    private static Graphics graphics;

    private GameController session;

    /**
     * These five arrays are parallel and share one index, the level position; resetLevels(true) or
     * loadData(1) allocates all of them with the same length. A negative id leaves the position
     * out of the level lists and out of startGame's search, levelPlayed 1 marks a played level,
     * and levelStars above zero marks it unlocked in the free-play list.
     */
    private static byte[] levelIds;
    public static byte[] levelPlayed;
    public static int[] levelScores;
    public static byte[] levelStars;
    public static int[] levelBest;

    public static boolean introPlayed;

    public int levelIndex;
    public boolean hintPending;
    public static int levelId;

    public static boolean tutorialDone;
    public boolean levelPassed;

    /**
     * Nonzero makes the phone vibrate on each scoring hit; no setting changes it.
     */
    public static byte vibrate = 1;

    /**
     * Each entry is {1 for press or 0 for release, raw key code}; queueKey fills it under the lock
     * and gameLoop swaps it with keyQueueSwap, so the UI thread never writes the array being read.
     */
    private int[][] keyQueue = new int[30][2];
    private static int keyQueueSize = 0;
    /**
     * The list being shown and fed keys; null while the session plays in state 7. previousScreen
     * is where the kind 31 notice returns when play was not interrupted, and backScreen is where
     * Back leads from settings, the level lists and the new-game prompt.
     */
    MenuList screen;
    private MenuList previousScreen;
    private MenuList backScreen;
    /**
     * Lists registered by addScreen in buildMenus and looked up by kind in findScreen; the first
     * list of a kind wins.
     */
    private Vector screens = new Vector(30);

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Menu Items
    ////////////////////////////////////////////////////////////////////////////////////////////////
	
    private static int[] tableLevelIds = { 0, 1, 2, 3, 5, 14, 4, 6, 8, 7, 9, 13 };
    /**
     * Kept so onSettingChanged can tell which setting changed by identity; buildMenus replaces all
     * three on a language change.
     */
    private MenuItem sfxItem;
    private MenuItem musicItem;
    private MenuItem langItem;

    /**
     * okItem, backItem and quitItem are shared by several lists; backItem and quitItem use the
     * same image but are distinct objects, so equals tells them apart.
     */
    public static MenuItem okItem;

	private MenuItem backItem;
    private MenuItem quitItem;

    /**
     * Drives paint and gameLoop: -1 to 5 are loading steps, 6 shows screen, 7 runs and paints the
     * session, 8 shows screen while a level is set up, and 9 asks the next gameLoop pass to build
     * a session.
     */
    private byte state = -1;
    private boolean quit;
    /**
     * Set when Continue starts a level, so that state 9 loads the stored session from slot 2 right
     * after building the GameController.
     */
    private boolean loadSavedSession = false;
    /**
     * Set by hideNotify when play was cut off; accepting the kind 31 notice then returns straight
     * to play.
     */
    private boolean playInterrupted;
    
    /**
     * 1 is set by startGame and 2 by the list reached from main menu item 45; it chooses the
     * level-end path in onItemSelected and whether showStats adds a total.
     */
    public byte mode;

    private MenuList loadingScreen;

    /**
     * While true, paint draws only the loading screen; it is raised around record writes and menu
     * rebuilds so that screen shows during them.
     */
    public static boolean suspended;

    public static int frameCount;

    /**
     * Slots fill from "/i" in stream order; 0, 3, 4 and 5 hold loading art, 3 to 5 being the three
     * icon frames, and 12 and 14 back okItem and backItem while 13 is the footer button of
     * dialogs.
     */
    public static Image[] images = new Image[163];

    /**
     * Digits collected by keyPressed between '#' and '*'; cheatActive is true while collecting.
     */
    private StringBuffer cheatCode = new StringBuffer(10);
    private boolean cheatActive;
    private static boolean showBuildInfo = false;
    /**
     * When true, canProceed passes every level; only the cheat in keyPressed sets it.
     */
    public static boolean allowAll = false;

    /**
     * Frames per second for menu pacing in gameLoop; zero or less disables the sleep there.
     */
    private static int targetFps = 20;
    /**
     * Sound effects on or off, set by the sound prompt and the settings list; most transitions
     * replay sound 0 only while it is on.
     */
    private static boolean sfxOn;
    protected static boolean musicOn = true;
    /**
     * Index into languageStyles and the suffix of the "/l" resource name; saved in slot 0.
     */
    private static byte langIndex = 0;
    private byte languageCount = 0;
    /**
     * One style byte per language, read from the head of "/li" and passed to TextDraw.setStyle.
     */
    private byte[] languageStyles;

    /**
     * Text tables filled by loadStrings; menu items and screens refer to strings by index.
     */
    public static String[] strings;
    private static String about;
    private static String version;
    private static String[] levelNames;
    private static String[][] tableStrings;

	/**
	 * The loading icon: drawn while showIcon is true, iconFrame 0 to 2 picks images 3 to 5, and
	 * lastIconTime limits frame changes to one per 55 ms.
	 */
	private static boolean showIcon;
	private static long lastIconTime = 0;
	private static int iconFrame = 0;

    /**
     * Appended to the version text only while showBuildInfo is on.
     */
    private static final String buildInfo =
            "~||No_40_2 30-01-2010 12:29".toUpperCase() + "|workstation".toUpperCase() + "|C2M";
    /**
     * Second buffer for the key queue; after a swap it holds the events gameLoop is processing.
     */
    private static int[][] keyQueueSwap = new int[30][2];

    /**
     * Indexed by slot number: 0 settings, 1 level progress, 2 a running session, 3 unlock flags.
     */
    private static final String[] recordStoreNames =
            new String[] { "CTD_COMMON", "CTD_SLOT_GAME_STATUS",
                           "CTD_SLOT_LEVEL_STATUS",
                           "CTD_SLOT_FREEPLAY_ITEMS" };

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Main class
    ////////////////////////////////////////////////////////////////////////////////////////////////
	
    public Audio(Main midlet) {
        // All loading happens later on the thread running run(); the constructor only publishes
        // the midlet through Main.app and clears the suspended flag and frame counter.
        super();
        this.midlet = midlet;
        Main.app = midlet;
        suspended = false;
        frameCount = 0;
    }

    /**
     * Busy-waits, yielding the CPU, until ms milliseconds of wall-clock time have passed; zero or
     * a negative value returns at once. loadAssets and gameLoop take their pauses from it.
     */
    private static void sleepMillis(int ms) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() < start + ms) {
            Thread.yield();
        }
    }

    public final void run() {
        // Must come first: repaintNow, called from gameLoop and loadAssets, paints through
        // instance.
        instance = this;

        // With a common record the saved language is already known, so only the count and style
        // bytes at the head of "/li" are read and the language images that follow are left unread.
        if (hasRecord(0)) {
            loadData(0);
            
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/li"));
            try {
                this.languageCount = in.readByte();
                this.languageStyles = new byte[this.languageCount];
                in.readFully(this.languageStyles);
                in.close();
            } catch (Exception e) {
            }
        } else {
            MenuList menu;

            // Language selection, one image per language.
            menu = new MenuList(0,0,128,128,-1);
            
            // The same stream then gives one image per language, read in order; if the header read
            // fails, languageCount stays 0 and the picker is empty.
            DataInputStream in =
                    new DataInputStream(getClass().getResourceAsStream("/li"));
            try {
                this.languageCount = in.readByte();
                this.languageStyles = new byte[this.languageCount];
                in.readFully(this.languageStyles);
            } catch (Exception e) {
            }
            
            for (int i = 0; i < this.languageCount; ++i) {
                menu.addItem(new MenuItem((byte)3, readImage(in, 0, true)));
            }
        
            try {
                in.close();
            } catch (Exception e) {
            }

            // Kind 0 sends the selection to onItemSelected, which stores langIndex and sets quit,
            // ending this gameLoop.
            menu.header = new MenuItem((byte)-1, (Image)null);
            menu.kind = 0;
            menu.host = this;
            menu.layout();
            // Centres the items vertically, e.g. 60 px of content gives (128 - 60) >> 1 = 34.
            menu.scrollOffset = (128 - menu.contentHeight) >> 1;
            this.state = 6;
            this.screen = menu;
        
            gameLoop();
        }

        // Cleared because the language picker ended its loop by setting quit; the second gameLoop
        // needs it false.
        this.quit = false;

        loadAssets();
        
        // The loading screen images are no longer needed.
        images[0] = null;
        // Frees the loading art; images 3 to 5 are the icon frames, which tickIcon(-1) has already
        // hidden.
        images[3] = null;
        images[4] = null;
        images[5] = null;
        System.gc();
        
        this.state = 6;
        
        // The sound prompt, kind 1: OK turns effects on and the footer turns them off, and both
        // buttons point their subMenu at the main menu, fetched by kind 2.
        MenuList menu = new MenuList(0,0,128,128,-1);
        menu.addItem(new MenuItem((byte)0, 7));
        menu.header = new MenuItem((byte)3, images[12]);
        menu.footer = new MenuItem((byte)3, images[13]);
        MenuList mainMenu = findScreen((byte)2);
        menu.header.subMenu = mainMenu;
        menu.footer.subMenu = mainMenu;
        menu.kind = 1;
        menu.host = this;
        menu.top += 3;
        menu.height -= 3;
        menu.layout();
        this.screen = menu;
        
        gameLoop();
        
        // Reached once an item with command 1 sets quit: sound is stopped and the MIDlet ends.
        SoundPlayer.stopPlayer();
        
        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    /**
     * Order matters: strings and style first, since buildMenus and the wrap calls need them; then
     * the "/i" images in fixed stream order, the "/vo" data, shapes, game and records, and
     * buildMenus last, since the main menu's Continue item depends on loaded level progress.
     */
    private void loadAssets() {
        showIcon = false;

        keyQueueSize = 0;
        loadStrings();
        TextDraw.setStyle(languageStyles[langIndex]);

        DataInputStream in =
                new DataInputStream(getClass().getResourceAsStream("/i"));

        state = -1;
        
        images[0] = readImage(in, 0, false);
        
        // Splash sequence: at state 0 the first image shows on white, the second is read into
        // images[0] and two seconds pass; states 1 to 3 have no paint case and pass at once; state
        // 4 shows the second image on black and ends without waiting.
        for (int i = 0; i < 5; ++i) {
            ++state;
            repaintNow();

            int time = (int)System.currentTimeMillis();
            
            if (state != 1 && 
                state != 2 && 
                state != 3) {
                if (state < 3) {
                    images[0] = readImage(in, 0, false);
                }
                
                if (i != 4) {
                    while ((int)System.currentTimeMillis() < time + 2000) {
                        sleepMillis(100);
                    }
                }
            }
        }

        // Two stream entries are passed over before the icon frames are read.
        skipImages(in, 2);
        
        images[3] = readImage(in, 0, false);
        images[4] = readImage(in, 0, false);
        images[5] = readImage(in, 0, false);
        // tickIcon only tests the sign of its argument, so any value of zero or more shows the
        // icon and advances a frame at most once per 55 ms; the numbers passed in this method
        // carry no other meaning.
        tickIcon(0);

        long flushableLoadTime = System.currentTimeMillis();

        // Load all images
        int i;
        // Fills slots 6 to 162 from the stream in order; an entry marked empty or partial leaves
        // its slot null.
        for (i = 6; i < 163; ++i) {
            if (images[i] == null) {
                images[i] = readImage(in, 0, false);
                tickIcon(i * 376);
            }
        }
        
        try {
            in.close();
        } catch (Exception e) {
        }
        tickIcon(i * 376);

        in = new DataInputStream(getClass().getResourceAsStream("/vo"));
        // Unit and then Actor read from the one "/vo" stream, so their order must match the file's
        // layout.
        tickIcon(1);
        Unit.loadData(in);
        Actor.loadData(in);
        Block.loadBlocks();
        try {
            in.close();
        } catch (Exception e) {
        }

        tickIcon(1);
        GameController.initShapes();
        tickIcon(1);
        Game.init();
        tickIcon(1);
        playInterrupted = false;
        introPlayed = false;
        levelIndex = 0;
        hintPending = false;
        levelId = 0;
        tutorialDone = false;
        levelPassed = false;

        // First run: settings and unlock defaults are written, and resetLevels(true) builds the
        // level table, which must exist before saveData(1) writes it. Otherwise the saved slots
        // are read back; loadData(1) calls updateFreePlayItem, which finds no main menu yet, so
        // buildMenus applies tutorialDone itself.
        if (!hasRecord(0)) {
            saveData(0);
            tickIcon(1);
            saveData(3);
            tickIcon(1);
            resetLevels(true);
            tickIcon(1);
            saveData(1);
        } else {
            loadData(0);
            tickIcon(1);
            loadData(3);
            tickIcon(1);
            loadData(1);
        }

        tickIcon(1);
        Script.loadScripts();
        tickIcon(1);
        SoundPlayer.loadSounds();
        tickIcon(1);
        buildMenus();

        tickIcon(1);

        // Keeps the loading phase on screen for at least 2.5 s from the start of image loading,
        // spinning the icon meanwhile.
        while (System.currentTimeMillis() - flushableLoadTime < 2500L) {
            tickIcon(1);
        }
        
        // Gives the icon one last chance to advance before it is hidden.
        tickIcon(100 * 1024);

        // Hide the loading icon
        tickIcon(-1);
    }

    /**
     * With first true, level ids come from the comma list, all five arrays are allocated to the
     * number of ids, stars start at -1 and best scores at 0. With first false the existing arrays
     * are kept and only played flags and scores are cleared, so stars and best scores survive a
     * new game.
     */
    private static void resetLevels(boolean first) {
        byte[] lvls = new byte[60];
        if (first) {
            for (int i = 0; i < lvls.length; ++i) {
                lvls[i] = -1;
            }
            String lvs = new String("1,2,3,5,14,4,6,10,8,7,9,11,13,15,12");
            int count = 0;
            int j = 0;
            while (true) {
                int length;
                String tmp;
                // Splits off the text before the first comma; the last token has none, so it is
                // taken whole and the next pass meets an empty string and stops. E.g. "1,2" gives
                // "1", then "2", then "".
                if ((length = lvs.indexOf(",")) > 0) {
                    tmp = lvs.substring(0, length);
                    lvs = lvs.substring(length + 1);
                } else {
                    tmp = lvs;
                    lvs = "";
                }

                if (tmp.length() <= 0) {
                    break;
                }
                lvls[j] = Byte.parseByte(tmp);
                ++j;
            }

            // count equals the number of ids, 15 for the list above; the -1 entries past that in
            // lvls are never copied.
            if (j > 0) {
                count = j;
            }

            levelIds = new byte[count];
            levelPlayed = new byte[count];
            levelScores = new int[count];
            levelStars = new byte[count];
            levelBest = new int[count];
        }

        for (int i = 0; i < levelIds.length; ++i) {
            if (first) {
                levelIds[i] = lvls[i];
                levelStars[i] = -1;
                levelBest[i] = 0;
            }
            levelPlayed[i] = 0;
            levelScores[i] = 0;
        }
    }

    /**
     * Reads "/l" + langIndex, e.g. "/l2": a title line, the about text, the general strings, the
     * level names, then one array per tableLevelIds entry in that order.
     */
    private void loadStrings() {
        DataInputStream in;

        try {
            in =
                    new DataInputStream(getClass().getResourceAsStream("/l" +
                                                                       langIndex));
            // Title line, a space, the MIDlet-Version application property and a '|' separator;
            // buildInfo may be appended after it. A failed read keeps the fields assigned so far
            // and leaves the rest from the previous language.
            version =
                    in.readUTF() + " " + midlet.getAppProperty("MIDlet-Version") +
                    "|";
            about = in.readUTF();
            strings = readStringArray(in);
            levelNames = readStringArray(in);
            tableStrings = new String[tableLevelIds.length][];
            for (int i = 0; i < tableLevelIds.length; ++i) {
                tableStrings[i] = readStringArray(in);
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Format: a short count, that many UTF strings, then a short checksum equal to the sum of the
     * first characters of the non-empty strings, kept in 16 bits. E.g. "Ab", "" and "C" give 65 +
     * 67 = 132. A mismatch returns null; a read error returns the array as filled so far.
     */
    private static String[] readStringArray(DataInputStream in) {
        String[] s = null;

        try {
            final short size = in.readShort();
            s = new String[size];
            short checksum = 0;
            for (int i = 0; i < size; ++i) {
                s[i] = in.readUTF();
                if (s[i].length() > 0) {
                    checksum += s[i].charAt(0);
                }
            }
            if (checksum != in.readShort()) {
                s = null;
            }
        } catch (Exception e) {
        }

        return s;
    }
    
    /**
     * Runs once at load and again after a language change, once screens has been emptied.
     * loadingScreen is never added to screens, so findScreen cannot return it.
     */
    private void buildMenus() {
        MenuList menu;
        
        okItem = new MenuItem((byte)3, images[12]);
        backItem = new MenuItem((byte)3, images[14]);
        quitItem = new MenuItem((byte)3, images[14]);

        MenuItem item;

        // Main menu
        menu = new MenuList(0,0,128,128,-1);
        // Continue (text 2) appears only with progress; refreshContinue, run by findScreen for
        // kind 2, keeps it in step later and expects it at position 0.
        if (hasPlayableLevels()) {
            menu.addItem(new MenuItem((byte)0, 2));
        }

        menu.addItem(new MenuItem((byte)0, 1));
        item = new MenuItem((byte)0, 45);
        item.setEnabled(tutorialDone);
        // Command 9 marks the item that updateFreePlayItem looks for.
        item.command = 9;
        menu.addItem(item);

        // The link item exists only when the application descriptor defines WAP-LINK.
        if (midlet.getAppProperty("WAP-LINK") != null) {
            menu.addItem(new MenuItem((byte)0, 23));
        }

        menu.addItem(new MenuItem((byte)0, 22));
        menu.addItem(new MenuItem((byte)0, 3));
        menu.addItem(new MenuItem((byte)0, 4));
        menu.addItem(new MenuItem((byte)0, 5));
        // Quit opens a dialog whose OK carries command 1, so onItemSelected saves any session and
        // sets quit; both dialog buttons lead back to this menu.
        item = new MenuItem((byte)0, 6);
        item.subMenu = createDialog(0,0,128,128,-1,38,menu,menu);
        item.subMenu.header.command = 1;
        menu.addItem(item);
        menu.header = okItem;
        menu.footer = quitItem;
        menu.footer.subMenu = item.subMenu;
        menu.footer.subMenu.header.command = 1;
        menu.kind = 2;
        menu.host = this;
        addScreen(menu);
        menu.layout();

        MenuList mainMenu = menu;

        // In-game menu
        menu = new MenuList(0,0,128,128,-1);
        menu.addItem(new MenuItem((byte)0, 11));
        item = new MenuItem((byte)0,34);
        // OK runs command 5, which restarts the level and shows the level info screen.
        item.subMenu = createDialog(0,0,128,128,-1,37,menu,menu);
        item.subMenu.header.command = 5;
        menu.addItem(item);

        item = new MenuItem((byte)0, 35);
        // Command 8 marks the item that showInGameMenu enables or disables.
        item.command = 8;
        menu.addItem(item);

        menu.addItem(new MenuItem((byte)0, 47));
        menu.addItem(new MenuItem((byte)0, 3));
        menu.addItem(new MenuItem((byte)0, 4));
        item = new MenuItem((byte)0, 28);
        // Quitting to the main menu: the dialog's OK carries command 3, which saves and disposes
        // the session, and its subMenu is the main menu.
        item.subMenu = createDialog(0,0,128,128,-1,15,mainMenu,menu);
        item.subMenu.header.command = 3;
        menu.addItem(item);
        item = new MenuItem((byte)0, 6);
        item.subMenu = createDialog(0,0,128,128,-1,38,menu,menu);
        item.subMenu.header.command = 1;
        menu.addItem(item);
        menu.header = okItem;
        menu.footer = backItem;
        menu.kind = 5;
        menu.host = this;
        addScreen(menu);
        menu.layout();

        // Settings menu
        menu = new MenuList(0,0,128,128,-1);
        // volumeLabels is the array held by MenuItem, so its first label is overwritten in place
        // with the current language's text on every build.
        String[] volumes = MenuItem.volumeLabels;
        volumes[0] = strings[21];
        sfxItem = new MenuItem((byte)4, volumes);
        sfxItem.setText(strings[16]);
        menu.addItem(sfxItem);

        // Values 0 and 1 map to labels 21 and 20; onSettingChanged treats any value but 0 as music
        // on.
        musicItem = new MenuItem((byte)4, new int[] { 21, 20 });
        musicItem.setText(strings[17]);
        musicItem.value = (byte)(musicOn ? 1 : 0);
        menu.addItem(musicItem);

        // One entry per language, all 0; the count sets how many values the setting steps through,
        // and value starts at the current langIndex.
        int[] languages = new int[languageCount];

        for (int i = 1; i < languageCount; ++i) {
            languages[i] = 0;
        }

        langItem = new MenuItem((byte)4, languages);
        langItem.value = langIndex;

        langItem.setText(strings[18]);
        menu.addItem(langItem);
        menu.header = okItem;
        menu.footer = backItem;
        menu.kind = 6;
        menu.host = this;
        addScreen(menu);
        menu.layout();

        // Kinds 18, 20, 16, 11 and 13 start empty; createLevelSelect, showLevelEndMenu, showStats
        // and the free-play branch of onItemSelected fill them when shown.
        menu = new MenuList(0,0,128,128,-1);
        menu.footer = backItem;
        menu.kind = 18;
        menu.host = this;
        addScreen(menu);
        menu.layout();

        menu = new MenuList(0,0,128,128,-1);
        menu.header = okItem;
        menu.kind = 20;
        menu.host = this;
        addScreen(menu);
        menu.layout();

        menu = new MenuList(0,0,128,128,-1);
        menu.header = okItem;
        menu.kind = 16;
        menu.host = this;
        addScreen(menu);
        menu.layout();

        menu = new MenuList(0,0,128,128,-1);
        menu.kind = 11;
        menu.style = 2;
        menu.wrapAround = false;
        menu.host = this;
        menu.header = okItem;
        addScreen(menu);
        menu.layout();

        menu = new MenuList(0,0,128,128,-1);
        menu.kind = 13;
        menu.host = this;
        menu.header = okItem;
        menu.footer = backItem;
        addScreen(menu);
        menu.layout();

        // Not registered in screens; requestLevelStart shows it directly and paint draws it while
        // suspended.
        loadingScreen = menu = new MenuList(0,0,128,128,-1);
        menu.addTyped((byte)0, strings[31]);
        menu.kind = 23;
        menu.host = this;
        menu.top += 3;
        menu.height -= 3;
        menu.layout();
        menu.selected = -1; // No selection
        
        // Kind 31 is the notice hideNotify shows when the canvas is hidden; gameLoop handles its
        // fire key itself instead of passing it to the list.
        menu = new MenuList(0,0,128,128,-1);
        menu.addTyped((byte)2, TextDraw.wrap(strings[29], 108, 2));
        menu.kind = 31;
        menu.host = this;
        addScreen(menu);
        menu.layout();
    }

    /**
     * Builds a full 128 by 128 list holding the wrapped text strings[text], an OK button leading
     * to okScreen and a cancel button leading to cancelScreen. Kind -1 matches no case in
     * onItemSelected, so a dialog acts only through its buttons' subMenu and any command set on
     * them, e.g. header.command.
     */
    private MenuList createDialog(int x,int y, int width, int height, int style, int text, MenuList okScreen, MenuList cancelScreen) {
        MenuList screen = new MenuList(0,0,128,128,-1);
        String[] temp;
        temp = TextDraw.wrap(strings[text],108,2);
        MenuItem item = new MenuItem((byte)2, temp);
        screen.addItem(item);

        MenuItem body = new MenuItem((byte)3, images[12]);
        MenuItem head = new MenuItem((byte)3, images[13]);
        body.subMenu = okScreen;
        head.subMenu = cancelScreen;
        screen.header = body;
        screen.footer = head;
        screen.host = this;
        screen.kind = -1;

        screen.style = 2;
        screen.top += 3;
        screen.height -= 3;
        screen.layout();
        return screen;
    }

    /**
     * With levelId 0 a single message is shown; otherwise the 1-based level number (levelIndex
     * 0 shows "1"), the level name, and either the score line or, for boss levels, the wrapped
     * goal text.
     */
    private MenuList buildLevelInfoScreen() {
        MenuList screen = new MenuList(0,0,128,128,-1);
        MenuItem temp;
        if (levelId == 0) {
            temp = new MenuItem((byte)1, strings[48]);
            temp.alignment = 32;
            screen.addItem(temp);
        } else {
            temp = new MenuItem((byte)1, strings[60] + " " + (levelIndex + 1));
            temp.alignment = 32;
            screen.addItem(temp);

            temp = new MenuItem((byte)1, "\"" + levelNames[levelIndex] + "\"");
            temp.alignment = 32;
            screen.addItem(temp);
            temp = new MenuItem((byte)1, "");
            temp.alignment = 0;
            screen.addItem(temp);
            temp = new MenuItem((byte)1, strings[47]);
            temp.alignment = 0;
            screen.addItem(temp);
            // Regular levels show the session's score target; boss levels show the wrapped goal
            // text instead.
            if (!session.hasBossLevel) {
                // The score is right-aligned in a 108 px row, with a gap of at most six times the
                // width from TextDraw.digitWidth(0).
                screen.addItem(createTextItem(strings[58] + "|" + session.score, 108,
                                              TextDraw.digitWidth(0) * 6, 0));

            } else {
                // Wrapped to 124 px with style 0, wider than the 108 px used by the dialogs.
                String[] achieved = TextDraw.wrap(strings[56],124,0);
                for (int i = 0; i < achieved.length; ++i) {
                    temp = new MenuItem((byte)1, achieved[i]);
                    temp.alignment = 0;
                    screen.addItem(temp);
                }
            }
        }
        // Kind 24: its OK button resumes play in onItemSelected, which is how state 8 becomes 7
        // after a level is set up.
        screen.style = 2;
        screen.kind = 24;

        screen.header = new MenuItem((byte)3, images[12]);
        screen.host = this;
        screen.top += 3;
        screen.height -= 3;
        screen.layout();
        return screen;
    }

    /**
     * Type 3 shows the about text and type 4 the version line; the back button returns to body.
     * Any other type leaves the text empty and the kind at its default.
     */
    private MenuList createInfoScreen(MenuList body, byte type) {
        MenuList menu = new MenuList(0,0,128,128,-1);
        TextDraw.setPalette(2, 34);

        String text = "";

        if (type == 3) {
            text = about;
            menu.kind = 3;
        } else if (type == 4) {
            text = version;
            if (showBuildInfo) {
                text += buildInfo;
            }
            menu.kind = 4;
        }
        String[] info = TextDraw.wrap(text,108,2);
        menu.addTyped((byte)2, info);
        menu.wrapAround = false;
        menu.footer = new MenuItem((byte)3, images[14]);
        menu.footer.subMenu = body;
        menu.host = this;
        menu.style = 2;
        menu.top += 3;
        menu.height -= 3;
        menu.layout();
        return menu;
    }

    /**
     * Public entry to readImage for other classes that read image streams in the same format.
     */
    public static Image loadImage(DataInputStream in, int number,
                                  boolean partial) {
        return readImage(in, number, partial);
    }

    /**
     * Entry format: a flag byte, where 0x80 marks an empty entry and ends it; 0x02 adds a byte
     * counting optional parts; 0x01 marks an entry loaded only when partial is true, otherwise all
     * its bytes are skipped and null returned. Then a short length, the image bytes, and each part
     * with its own unsigned short length. Any read or decode error returns null, leaving the
     * stream wherever the error happened.
     */
    private static Image readImage(DataInputStream in, int number,
                                   boolean partial) {
        short skip = 0;
        try {
            byte flags = in.readByte();
            if ((flags & 0x80) != 0) {
                return null;
            }

            if ((flags & 0x02) != 0) {
                skip = in.readByte();
            }

            if ((flags & 0x01) != 0 && !partial) {
                in.skipBytes(in.readUnsignedShort());
                for (int i = 0; i < skip; ++i) {
                    in.skipBytes(in.readUnsignedShort());
                }
                return null;
            }

            byte[] data = new byte[in.readShort()];
            in.readFully(data);
            // Optional parts; the selected one is copied over the data at offset 41.
            for (int i = 0; i < skip; ++i) {
                // number is 1-based: e.g. number 2 with three parts skips parts 1 and 3 and writes
                // part 2 from byte 41 of data; number 0 skips them all.
                if (i + 1 == number) {
                    in.readFully(data, 41, in.readUnsignedShort());
                } else {
                    in.skipBytes(in.readUnsignedShort());
                }
            }
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Walks the same entry format as readImage without decoding, so later entries stay aligned;
     * entries flagged 0x01 are skipped like any other, and an empty entry costs only its flag
     * byte. A read error abandons that entry silently.
     */
    public static void skipImages(DataInputStream in, int number) {
        if (number <= 0) {
            return;
        }
        for (int i = 0; i < number; ++i) {
            short skip = 0;
            try {
                byte flags = in.readByte();
                if ((flags & 0x80) == 0) {
                    if ((flags & 0x02) != 0) {
                        skip = in.readByte();
                    }

                    in.skipBytes(in.readUnsignedShort());
                    for (int j = 0; j < skip; ++j) {
                        in.skipBytes(in.readUnsignedShort());
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * One pass per frame: drain keys, let the list repeat its scroll, run the state's work,
     * repaint, count the frame and sleep. Loops until quit is set; run() calls it twice, once for
     * the language picker and once for the game.
     */
    private void gameLoop() {
        keyQueueSize = 0;
        frameCount = 0;
        while (!quit) {
            long currentTime = System.currentTimeMillis();

            // The size is read once without the lock to skip the swap on idle frames; it is read
            // again under the lock before use.
            int keyCount = keyQueueSize;
            int key;
            int action;
            // Swap key queues to allow asynchronous access to the key queue.
            if (keyCount > 0) {
                // Taken with queueKey's lock, so no event lands between the count and the swap.
                synchronized (this) {
                    keyCount = keyQueueSize;
                    int[][] temp = keyQueueSwap;
                    keyQueueSwap = keyQueue;
                    keyQueue = temp;
                    // Clear queuesize before processing so that input can be buffered.
                    keyQueueSize = 0;
                }
    
                // key is the logical code from keyToCode and action the direction or fire code
                // from toGameAction, both derived from the raw code in slot 1.
                for (int i = 0; i < keyCount; ++i) {
                    key = keyToCode(keyQueueSwap[i][1]);
                    action = toGameAction(keyQueueSwap[i][1]);

                    switch (keyQueueSwap[i][0]) {
                    case 0: // Key released.
                        if (screen != null) {
                            // Clearing direction stops any scroll that repeatScroll was repeating
                            // for the held key.
                            screen.direction = 0;
                        } else if (state == 7) {
                            session.onKeyUp(key, action);
                        }
                        break;
                    case 1: // Key pressed.
                        if (screen != null) {
                            // The kind 31 notice accepts only fire (action 3) or key 13, the
                            // keypad 5. After an interrupted game play resumes; otherwise the
                            // saved screen returns, and sound 0 restarts only for the stats,
                            // level-end and level-info lists, a list whose footer leads to the
                            // level-end list, or when no session exists.
                            if (screen.kind == 31 &&
                                (action == 3 || key == 13)) {
                                if (playInterrupted) {
                                    playInterrupted = false;
                                    session.needsRedraw = true;
                                    screen = null;
                                    state = 7;
                                    if (sfxOn) {
                                        SoundPlayer.play(0, -1);
                                    }
                                } else {
                                    screen = previousScreen;
    
                                    if (sfxOn) {
                                        if(screen.kind == 11 || screen.kind == 16 || screen.kind == 24 ||
                                            (screen.footer != null && screen.footer.subMenu != null && screen.footer.subMenu.kind == 16)) {
                                            SoundPlayer.play(0, -1);
                                        } else if(session == null) {
                                            // No session running
                                            SoundPlayer.play(0, -1);
                                        }
                                    }
                                }
                            } else {
                                screen.handleKey(key, action);
                            }
                        } else if (state == 7) {
                            session.onKey(key, action);
                        }
                        break;
                    }
                }
            }

            if (screen != null) {
                screen.repeatScroll();
            }

            switch (state) {
            case 7:
                session.tick();
                break;
            case 9:
                // State 8 keeps the loading screen painted while the new session is set up.
                state = 8;

                // The session is built before loadData(2), which reads into it; enterLevel then
                // starts the level, and the info screen waits in state 8 until its OK sets state
                // 7. Keys pressed during setup are discarded.
                SoundPlayer.stop();
                session = new GameController(this);
                if (loadSavedSession) {
                    loadSavedSession = false;
                    loadData(2);
                }
                session.enterLevel(false, false);
                if (sfxOn) {
                    SoundPlayer.play(0, -1);
                }

                screen = buildLevelInfoScreen();
                keyQueueSize = 0;
                break;
            }

            repaintNow();
            ++frameCount;

            long elapsedTime = System.currentTimeMillis();
            int sleepTime;
            // In play the frame period is 50 ms times GameController.stepsPerFrame; in menus it is
            // 1000 / targetFps, 50 ms at 20 fps. E.g. a 12 ms frame then sleeps 38 ms.
            if (state == 7) {
                if ((sleepTime = (int)(50 * GameController.stepsPerFrame - (elapsedTime - currentTime))) > 0) {
                    sleepMillis(sleepTime);
                }
            } else {
                if (targetFps > 0 &&
                    (sleepTime = (int)(1000 / targetFps - (elapsedTime - currentTime))) > 0
                    ) {
                    sleepMillis(sleepTime);
                }
            }
        }
    }

    protected final void showNotify() {
    }

    /**
     * Called by the platform when the canvas leaves the screen. In play the session is paused and
     * the kind 31 notice shown; in a menu the current list is kept in previousScreen, except for
     * the language picker, the loading screen and the notice itself, so the notice can return
     * there.
     */
    protected final void hideNotify() {
        if (state == 7) {
            session.clearPan();
            playInterrupted = true;
            state = 6;
            screen = findScreen((byte)31);
        } else if ((screen != null) && (screen.kind != 0) && (screen.kind != 23)
            && (screen.kind != 31)) {
            previousScreen = screen;
            state = 6;
            screen = findScreen((byte)31);
        }

        if (sfxOn) {
            SoundPlayer.stopPlayer();
        }
    }

    /**
     * serviceRepaints blocks until any pending paint has finished, so on return the frame has been
     * drawn; it needs instance to be set.
     */
    public static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Asking for the main menu (kind 2) also adds or removes its Continue item to match current
     * progress; an unknown kind gives null.
     */
    private MenuList findScreen(byte type) {
        int size = screens.size();
        for (int i = 0; i < size; ++i) {
            if (((MenuList)screens.elementAt(i)).kind == type) {
                if (type == 2) {
                    refreshContinue((MenuList)screens.elementAt(i));
                }
                return (MenuList)screens.elementAt(i);
            }
        }

        return null;
    }

    /**
     * Pauses play by setting state 6 and stopping sound; the session is not ticked again until a
     * menu choice sets state 7.
     */
    public final void showInGameMenu() {
        screen = findScreen((byte)5);
        MenuList menu;
        int i;

        menu = screen;
        for (i = 0; i < menu.items.size(); ++i) {
            if (((MenuItem)menu.items.elementAt(i)).command == 8) {
                // Replay is offered only when a recorded run exists and this is not a replay.
                boolean enable = (GameController.savedData != null) && !session.isReplay;
                ((MenuItem)menu.items.elementAt(i)).setEnabled(enable);
                // If the replay item has just been disabled while selected, the up action 4 is
                // sent to the list.
                if (!enable && menu.selected == i) {
                    menu.handleKey(0, 4);
                }
                break;
            }
        }

        state = 6;
        SoundPlayer.stop();
    }

    /**
     * The level-end list is rebuilt every time; the next-level item (49) is added only when
     * offerNextLevel is true.
     */
    public final void showLevelEndMenu(boolean offerNextLevel) {
        // Item 28 opens a dialog whose OK returns to the main menu with command 3 and whose cancel
        // returns to this list.
        screen = findScreen((byte)16);
        MenuList menu = screen;
        MenuItem item;
        menu.items.removeAllElements();
        if (offerNextLevel) {
            screen.addItem(new MenuItem((byte)0, 49));
        }
        screen.addItem(new MenuItem((byte)0, 50));
        screen.addItem(new MenuItem((byte)0, 35));
        item = new MenuItem((byte)0,28);
        item.subMenu = createDialog(0,0,128,128,-1,15,findScreen((byte)2),screen);
        item.subMenu.header.command = 3;
        screen.addItem(item);
        screen.layout();
        state = 6;
    }

    /**
     * Matches the item by command 9 rather than by text; returns quietly when the main menu does
     * not exist yet, as during loading.
     */
    public final void updateFreePlayItem() {
        MenuList menu = findScreen((byte)2);
        if (menu == null) {
            return;
        }
        for (int i = 0; i < menu.items.size(); ++i) {
            if (((MenuItem)menu.items.elementAt(i)).command == 9) {
                ((MenuItem)menu.items.elementAt(i)).setEnabled(tutorialDone);
                return;
            }
        }
    }

    /**
     * Each requirement counts only when above zero; e.g. requiredJumps 5 with 3 jumps fails.
     * session.score acts as the score target and is compared with the player's score. A boss level
     * also needs bossDefeated, and allowAll passes everything.
     */
    public final boolean canProceed() {
        if (allowAll) {
            return true;
        }
        boolean passed = true;
        if (session.requiredTime > 0 && session.players[0].time < session.requiredTime) {
            passed = false;
        }
        if (session.requiredJumps > 0 && session.players[0].jumps < session.requiredJumps) {
            passed = false;
        }
        if (session.requiredHits > 0 && session.players[0].hits < session.requiredHits) {
            passed = false;
        }
        if (session.requiredLives > 0 && session.players[0].lives < session.requiredLives) {
            passed = false;
        }
        if (session.requiredCoins > 0 && session.players[0].coins < session.requiredCoins) {
            passed = false;
        }
        if (session.requiredBonuses > 0 && session.players[0].bonusCount < session.requiredBonuses) {
            passed = false;
        }
        if (session.requiredAmmo > 0 && session.players[0].ammo < session.requiredAmmo) {
            passed = false;
        }
        if (session.requiredGems > 0 && session.players[0].gems < session.requiredGems) {
            passed = false;
        }
        if (session.score > 0 && session.players[0].getScore() < session.score) {
            passed = false;
        }
        if (session.hasBossLevel && !session.players[0].bossDefeated) {
            return false;
        }
        return passed;
    }

    /**
     * Continue is inserted at position 0 when progress exists and removed from position 0 when
     * not, with a relayout only when something changed.
     */
    public final void refreshContinue(MenuList menu) {
        if (hasPlayableLevels()) {
            if (!hasItemCode(menu,2)) {
                menu.items.insertElementAt(
                        new MenuItem((byte)0, 2), 0);
                menu.layout();
            }
        } else {
            if (hasItemCode(menu,2)) {
                menu.items.removeElementAt(0);
                menu.layout();
            }
        }
    }

    /**
     * True when any item has text id 2, the Continue entry.
     */
    private static boolean hasItemCode(MenuList menu,int command) {
        for (int i = 0; i < menu.items.size(); ++i) {
            if (((MenuItem)menu.items.elementAt(i)).hasTextId(2)) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Rebuilds the kind 11 list each time from the session's first player: a title, time, jumps
     * and hits with icons 129 to 131, then counts, then the score, in groups.
     */
    public final void showStats() {
        screen = findScreen((byte)11);
        MenuList menu = screen;
        menu.items.removeAllElements();
        MenuItem item;
        item = new MenuItem((byte)1, strings[58]);
        item.alignment = 32;
        screen.addItem(item);
        // Type 6 items carry the colour 0xFFFFFF and separate the groups.
        item = new MenuItem((byte)6, Integer.valueOf("ffffff", 16));
        item.labelWidth = 114;
        screen.addItem(item);

        screen.addItem(createImageItem(129, ("" + session.players[0].time), 114));
        screen.addItem(createImageItem(130,
                                       ("" + session.players[0].jumps), 114));
        screen.addItem(createImageItem(131, ("" + session.players[0].hits), 114));

        item = new MenuItem((byte)6, Integer.valueOf("ffffff", 16));
        item.labelWidth = 114;
        screen.addItem(item);
        // Integer.MAX_VALUE as maxStretch leaves the gap uncapped, so each value ends at the right
        // of the 114 px row.
        screen.addItem(createTextItem(strings[51] + ":|" + session.players[0].lives, 114,
                                      Integer.MAX_VALUE,
                                      2));
        screen.addItem(createTextItem(strings[52] + ":|" + session.players[0].coins, 114,
                                      Integer.MAX_VALUE,
                                      2));
        screen.addItem(createTextItem(strings[54] + ":|" + session.players[0].ammo, 114,
                                      Integer.MAX_VALUE,
                                      2));
        screen.addItem(createTextItem(strings[55] + ":|" + session.players[0].gems, 114,
                                      Integer.MAX_VALUE,
                                      2));

        item = new MenuItem((byte)6, Integer.valueOf("ffffff", 16));
        item.labelWidth = 114;
        screen.addItem(item);
        screen.addItem(createTextItem(strings[59] + ":",
                                      114, Integer.MAX_VALUE,
                                      2));
        screen.addItem(createTextItem(String.valueOf(session.players[0].getScore()),
                                      114,
                                      Integer.MAX_VALUE,
                                      2));

        // Story mode adds a total of the saved level scores, counting the current run instead when
        // it beats the saved score for levelIndex. E.g. saved 100, 200 and 50 with levelIndex 1
        // and a current 250 give 100 + 250 + 50 = 400.
        if (mode == 1) {
            int sum = 0;
            for (int i = 0; i < levelScores.length; ++i) {
                if (i == levelIndex &&
                    session.players[0].getScore() > levelScores[i]) {
                    sum += session.players[0].getScore();
                } else {
                    sum += levelScores[i];
                }
            }
            screen.addItem(createTextItem(strings[57] + ":",
                                          114, Integer.MAX_VALUE,
                                          34));
            screen.addItem(createTextItem(String.valueOf(sum), 114,
                                          Integer.MAX_VALUE,
                                          34));
        }

        screen.scrollOffset = 0;
        screen.layout();
        state = 6;
    }

    /**
     * Icon row: the image at index, then the text aligned with style 2 in a 114 px label.
     */
    private static MenuItem createImageItem(int index, String text, int width) {
        MenuItem item = new MenuItem((byte)5, images[index]);
        item.setText(text);
        item.alignment = 2;
        item.labelWidth = 114;

        return item;
    }

    /**
     * Text without a '|' after at least one character is used unchanged, so a leading '|' also
     * leaves it as it is.
     */
    private static MenuItem createTextItem(String text, int width,
                                           int maxStretch, int style) {
        int index = text.indexOf((char)124);
        if (index > 0) {
            String s1 = text.substring(0, index);
            String s2 =
                    text.substring(index + 1, text.length());
            // The '|' is replaced by a marker character followed by the gap width in pixels,
            // limited to maxStretch.

            index = width - TextDraw.textWidth(style, s1) - TextDraw.textWidth(style, s2);
            // E.g. width 108 with parts 30 px and 24 px wide gives a gap of 54, cut to maxStretch
            // when that is smaller and raised to 1 when the parts already fill the row.
            if (index > maxStretch) {
                index = maxStretch;
            }
            if (index < 1) {
                index = 1;
            }

            text = s1 + (char)176 + (char)index + s2;
        }

        MenuItem item = new MenuItem((byte)1, text);
        item.setAlignment(style);
        
        return item;
    }

    /**
     * Any exception while painting is swallowed, so a failing frame simply stops drawing at that
     * point.
     */
    public final void paint(Graphics g) {
        try {
            graphics = g;
            TextDraw.graphics = g;

            // While suspended, only the loading screen is drawn, over whatever screen is current.
            if (suspended) {
                drawBackground();

                loadingScreen.paint(graphics);
                return;
            }
            switch (state) {
            case -1:
                g.setColor(0x00FFFFFF);
                g.fillRect(0, 0, 128, 128);
                break;

            case 0:
                graphics.setColor(0x00FFFFFF);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(images[0], 64, 64,
                                   Graphics.HCENTER | Graphics.VCENTER);

                break;

            case 4:
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 128, 128);
                if (images[0] != null) {
                    graphics.drawImage(images[0], 64, 64,
                                       Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            case 5:
                graphics.setColor(0x00000000);
                graphics.fillRect(0, 0, 128, 128);
                break;

            case 6:
            case 8:
                // The background depends on screen, so both states need a list set.
                drawBackground();
                if (screen != null) {
                    screen.paint(graphics);
                }
                break;
            case 7:
                session.paint(graphics);
                break;
            }

            // Frame 3's size positions all three frames: centred horizontally, with the top 4 px
            // below the top edge.
            if(showIcon) {
                int xx = 64 - (images[3].getWidth() >> 1);
                int yy = 4 + (images[3].getHeight() >> 1);
                graphics.drawImage(images[3 + iconFrame], xx, yy, Graphics.VCENTER|Graphics.LEFT);
            }
        } catch (Exception e) {
        }
    }

    
    /**
     * Three backgrounds: the language picker gets black with a 14 px highlight bar and a small
     * triangle, the stats list a framed grey panel, and everything else near-black.
     */
    private void drawBackground() {
        if(screen.kind == 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            
            // Selection bar 
            graphics.setColor(0xFFC631);
            // Rows are 14 px tall: e.g. scrollOffset 34 with the second item selected puts the bar
            // at y 48.
            graphics.fillRect(0, screen.scrollOffset + (screen.selected * 14), 128, 14);
            graphics.setColor(0xE79418);
            // Each pass draws two vertical lines a px either side of x 7, from y 120 to 125 - a,
            // forming a triangle 9 px wide pointing down at (7, 125).
            for(int a = 0; a < 5; ++a) {
                graphics.drawLine(7 - a, 120, 7 - a, 125 - a);
                graphics.drawLine(a + 7, 120, a + 7, 125 - a);
            }
            return;
        }
        // The framed panel is skipped while suspended, so the loading screen is drawn on the plain
        // border.
        if(!suspended && screen != null && screen.kind == 11) {
            graphics.setColor(0x29B5FF);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(124, 124, 124);
            graphics.fillRect(2, 2, 124, 124);
            graphics.setColor(50, 50, 50);
            graphics.drawRect(2, 2, 124, 124);
            return;
        }
        // Menu border
        graphics.setColor(8, 8, 12);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Called by a MenuList when an item is chosen. The first switch acts on the list kind, the
     * second on the item's command, and both run for every selection, so a dialog of kind -1 acts
     * only through its command.
     */
    public final void onItemSelected(MenuList list, MenuItem item) {
        switch (list.kind) {
        case 0: // Language selection menu.
            langIndex = (byte)list.selected;
            list.reset();
            quit = true;
            break;
        case 1: // Sound on/off prompt.
            if (item.equals(list.header)) {
                list.reset();
                sfxOn = true;
                SoundPlayer.play(0, -1);
                // Volume maps to the setting's steps of 25, e.g. 75 gives 3.
                sfxItem.value = (byte)(SoundPlayer.getVolume() / 25);
            } else if (item.equals(list.footer)) {
                list.reset();
                sfxOn = false;
            }
            break;
        case 2: // Main menu.
            if (item.hasTextId(2)) {
                // loadSavedSession becomes true only when startGame left state 9, not when it
                // showed the all-played notice.
                startGame(false);

                // Set only when startGame queued state 9 (not when it showed the all-played
                // notice), so the stored session is loaded when that state runs.
                loadSavedSession = state == 9;
            } else if (item.hasTextId(1)) {
                // New game asks for confirmation (kind 15) only when there is progress it would
                // clear.
                backScreen = screen;
                if (hasPlayableLevels()) {
                    MenuList menu = new MenuList(0,0,128,128,-1);
                    menu.addTyped((byte)2, TextDraw.wrap(strings[69], 108, 2));

                    menu.header = new MenuItem((byte)3, images[12]);
                    menu.footer = new MenuItem((byte)3, images[13]);

                    menu.kind = 15;
                    menu.host = this;
                    menu.style = 2;
                    menu.top += 3;
                    menu.height -= 3;
                    menu.layout();

                    screen = menu;
                } else {
                    startGame(true);
                }
            } else if (item.hasTextId(45)) {
                MenuList menu;
                // startSearch marks that the first listed position with exactly one star has not
                // been found yet; that item becomes the initial selection.
                int startSelection = 0;
                int startSearch = 1;
                byte lastLevel = 0;

            	backScreen = screen;

                menu = findScreen((byte)13);
                mode = 2;
                menu.items.removeAllElements();

                // Unlocked levels, each followed by the next locked one.
                for (int i = 0; i < levelIds.length; ++i) {
                    // lastLevel starts at 0, so the first position always appears; afterwards a
                    // position appears when unlocked or right after an unlocked one, and a locked
                    // one is labelled lastLevel + 1. E.g. stars 1, 1, -1, -1 list levels 1, 2 and
                    // 3 and omit 4. Each item's value holds its position for kind 13.
                    if ((levelIds[i] >= 0 && levelStars[i] > 0) || lastLevel != -1) {
                        menu.addItem(new MenuItem((byte)0,
                                strings[60] + " " +
                                ((levelIds[i] >= 0 && levelStars[i] > 0) ? (i+1) : (lastLevel + 1))));
                        ((MenuItem)menu.items.elementAt(menu.items.size() - 1)).value = (byte)i;
                        if (startSearch != 0 && levelStars[i] == 1) {
                            startSelection = menu.items.size() - 1;
                            startSearch = 0;
                        }
                        lastLevel = levelIds[i] >= 0 && levelStars[i] > 0 ? (byte)(i+1) : -1;
                    }
                }

                menu.layout();
                menu.selected = startSelection;
                screen = menu;
            } else if ((item.hasTextId(22))) {
                backScreen = screen;
                screen = createLevelSelect(false);
            } else if (item.hasTextId(4)) {
                screen = createInfoScreen(screen, (byte)3);
            } else if (item.hasTextId(5)) {
                screen = createInfoScreen(findScreen((byte)2), (byte)4);
            } else if (item.hasTextId(3)) {
                backScreen = screen;
                MenuList menu = findScreen((byte)6);
                menu.layout();
                screen = menu;
            }
            break;
        case 5: // In-game menu.
            // Continue or Back resumes play with a full redraw and restarts sound 0 when effects
            // are on.
            if (item.hasTextId(11) || item.equals(backItem)) {
                session.needsRedraw = true;
                screen = null;
                state = 7;
                if (sfxOn) {
                    SoundPlayer.play(0, -1);
                }
            } else if (item.hasTextId(47)) {
                screen = buildLevelInfoScreen();
            } else if (item.hasTextId(4)) {
                screen = createInfoScreen(screen, (byte)3);
            } else if (item.hasTextId(3)) {
                backScreen = screen;
                MenuList menu = findScreen((byte)6);
                menu.layout();
                screen = menu;
            } else if (item.isEnabled() && item.hasTextId(35)) {
                // Replay acts only while enabled: restart(true), then the session is asked to
                // enter play.
                session.restart(true);
                session.requestPlayState();
                screen = null;
                state = 7;
                if (sfxOn) {
                    SoundPlayer.play(0, -1);
                }
            }
            break;
        case 6: // Settings menu.
            if (item.equals(backItem)) {
                // The loading screen is shown while the record store is written.
                suspended = true;
                repaintNow();
                saveData(0);
                suspended = false;
                screen = backScreen;
                break;
            }
            // Any other selection steps the chosen setting with changeValue(14) and applies the
            // new value at once.
            MenuItem setting = (MenuItem)list.items.elementAt(list.selected);
            setting.changeValue(14);
            onSettingChanged(setting, setting.value);
            break;
        case 11: {
            // checkUnlocks runs before canProceed; in free play a fulfilled unlock opens the level
            // list, otherwise the level-end list is shown without a next-level item.
            boolean fulfilled = session.checkUnlocks();
            if (canProceed()) { // end of level
                levelPassed = true;
                switch (mode) {
                case 1:
                    showLevelEndMenu(true);
                    break;
                case 2:
                    if (fulfilled) {
                        screen = createLevelSelect(true);
                        if (sfxOn) {
                            SoundPlayer.play(0, -1);
                        }
                        break;
                    }
                    showLevelEndMenu(false);
                    break;
                }
            } else {
                levelPassed = false;
                switch (mode) {
                case 1:
                case 2:
                    // On failure only OK acts: a failed run offers no next level, otherwise story
                    // mode offers it; the return skips the pause and reset below.
                    if (item.equals(list.header)) {
                        if (session.runFailed) {
                            showLevelEndMenu(false);
                            break;
                        }
                        showLevelEndMenu(mode == 1);
                        return;
                    }
                    break;
                }
            }
            // The short pause and queue reset drop key presses buffered by then.
            state = 6;
            try {
              Thread.sleep(100L);
            } catch (InterruptedException ie) {
            }
            keyQueueSize = 0;

            break;
        }
        case 13: // Unlocked level select menu.
            if (item.equals(list.header)) {
                // The item's value is the level position stored when the list was built; clearing
                // savedData drops any recorded run.
                levelIndex = ((MenuItem)list.items.elementAt(list.selected)).value;
                levelId = levelIds[levelIndex];
                GameController.savedData = null;
                requestLevelStart();
            } else if (item.equals(list.footer)) {
                screen = backScreen;
            }
            break;

        case 15: // Confirm starting a new game.
            if (item.equals(list.footer)) {
                list.reset();
                screen = backScreen;
            } else {
                list.reset();
                startGame(true);
            }
            break;

        case 16: // Level-end menu
            // Next level disposes the finished session and lets startGame pick the first unplayed
            // level; 35 replays with restart(true); 50 restarts with restart(false).
            if (item.hasTextId(49)) {
                session.dispose(false);
                session = null;
                startGame(false);
            } else if (item.hasTextId(35)) {
                session.restart(true);
                session.requestPlayState();
                screen = null;
                state = 7;
                if (sfxOn) {
                    SoundPlayer.play(0, -1);
                }
            } else if (item.hasTextId(50)) { // Restart.
                session.restart(false);
                screen = null;
                state = 7;
                if (sfxOn) {
                    SoundPlayer.play(0, -1);
                }
            } else if (item.hasTextId(28)) {
            }
            break;

        case 17:
            screen = backScreen;
            break;

        case 18: // Level select menu.
            if (item.equals(list.footer)) {
                screen = backScreen;
            }
            break;

        case 20:
            startGame(false);
            break;

        case 21: // All levels played, progress is reset.
            suspended = true;
            repaintNow();

            introPlayed = false;
            // Only played flags and scores are cleared; stars and best scores stay.
            resetLevels(false);
            saveData(1);
            suspended = false;
            screen = findScreen((byte)2);
            if (sfxOn) {
                SoundPlayer.play(0, -1);
            }
            break;
        case 24:
                if (item.equals(list.header)) {
                    state = 7;
                    screen = null;
                    session.needsRedraw = true;
                    if (sfxOn) {
                        SoundPlayer.play(0, -1);
                    }
                }
                break;
        }

        // Command 1 quits after saving any session, 3 saves and drops the session, 5 restarts the
        // level behind the loading and info screens, 6 retries, 7 skips to session state 2.
        switch (item.command) {
        case 1: // Quit.
            if (session != null) {
                session.saveSession();
            }
            quit = true;
            break;
        case 2:
            break;
        case 3:
            session.saveSession();
            session.dispose(false);
            session = null;
            SoundPlayer.stopPlayer();
            if (sfxOn) {
                SoundPlayer.play(0, -1);
            }
            break;
        case 5:
            // requestLevelStart paints the loading screen and sets 9, then state 8 overrides it,
            // so gameLoop builds no new session; the existing one is restarted and the info screen
            // shown.
            Script.stopAll();
            requestLevelStart();
            state = 8;
            session.clearSaveData();
            session.restart(false);
            if (sfxOn) {
                SoundPlayer.play(0, -1);
            }

            screen = buildLevelInfoScreen();
            break;
        case 6: // Retry.
            session.restart(false);
            screen = null;
            state = 7;
            if (sfxOn) {
                SoundPlayer.play(0, -1);
            }
            break;
        case 7: // Skip.
            screen = null;
            state = 7;
            session.nextState = 2;
            if (sfxOn) {
                SoundPlayer.play(0, -1);
            }
            break;
        }
    }

    /**
     * With availableOnly in story mode the kind 20 list is used, whose selection continues with
     * startGame; otherwise kind 18, where only the back button acts. Each position with a
     * non-negative id gets "level n" and its best score, and its value holds the position.
     */
    private MenuList createLevelSelect(boolean availableOnly) {
        int i;

        MenuList menu = findScreen( availableOnly &&
                                                   mode == 1 ?
                                                   (byte)20
                                                   : (byte)18);
        menu.scrollOffset = 0;
        menu.items.removeAllElements();

        for (i = 0; i < levelIds.length; ++i) {
            if (levelIds[i] >= 0) {
                menu.addItem(new MenuItem((byte)0,strings[60] + " " + (i + 1) + "   " +
                                          levelBest[i]));
                ((MenuItem)menu.items.elementAt(menu.items.size() - 1)).value = (byte)i;
            }
        }

        menu.layout();
        if (availableOnly) {
            // Preselects levelIndex and scrolls it into view.
            menu.selected = levelIndex;
            menu.keepSelectionVisible();
        }
        return menu;
    }

    /**
     * Paints the loading screen once, then state 9 makes the next gameLoop pass build the session.
     */
    public final void requestLevelStart() {
        // Skips the repaint when the loading screen is already up.
        if (state != 8) {
            screen = loadingScreen;
            state = 8;
            repaintNow();

        }
        state = 9;
    }

    /**
     * Sets story mode and requests a level start first, so the loading screen shows while the
     * level is chosen. reset true clears played flags and scores, sets levelId 0, which gives the
     * single-message info screen, and sets hintPending; levelIndex keeps its value. reset false
     * picks the first position with a non-negative id not yet played.
     */
    public final void startGame(boolean reset) {
        mode = 1;
        requestLevelStart();

        GameController.savedData = null;
        if (reset) {
            resetLevels(false);
            levelId = 0;
            hintPending = true;
        } else {
            boolean allPlayed = true;
            for (int i = 0; i < levelIds.length; ++i) {
                if (levelIds[i] >= 0 && levelPlayed[i] == 0) {
                    levelIndex = i;
                    allPlayed = false;
                    break;
                }
            }

            // With every level played, a notice (kind 21) is shown instead, and state 6 replaces
            // the 9 set by requestLevelStart.
            if (allPlayed) {
                MenuList menu = new MenuList(0,0,128,128,-1);
                menu.addTyped((byte)2, TextDraw.wrap(strings[65], 108,
                             2));

                menu.header = new MenuItem((byte)3, images[12]);
                menu.kind = 21;
                menu.style = 2;
                menu.host = this;
                menu.top +=3;
                menu.height -= 3;
                menu.layout();

                screen = menu;
                state = 6;
                return;
            }

            levelId = levelIds[levelIndex];
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Settings, menu
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private int toGameAction(int keyCode) {
        // Code -5 is fire. Keypad 2, 4, 5, 6 and 8 give up 4, left 6, fire 3, right 7 and down 5;
        // other keys go through getGameAction with the same codes, and a code it rejects gives 0.
        if(keyCode == -5) {
            return 3;
        }
        
        switch (keyToCode(keyCode)) {
        case 10:
            return 4;
        case 12:
            return 6;
        case 13:
            return 3;
        case 14:
            return 7;
        case 16:
            return 5;
        default:
            int action;
            try {
                action = getGameAction(keyCode);
            } catch (Exception e) {
                return 0;
            }
                
            switch(action) {
            case Canvas.UP:
                return 4;
            case Canvas.LEFT:
                return 6;
            case Canvas.RIGHT:
                return 7;
            case Canvas.DOWN:
                return 5;
            default:
                return 0;
            }
        }
    }

    /**
     * Codes -6 and -7 become 1 and 2; keypad digits 0 to 9 become 8 to 17, so subtracting 8 gives
     * the digit; '#' is 18 and '*' 19; anything else is 0.
     */
    private static int keyToCode(int keyCode) {
        switch (keyCode) {
        case -7:
            return 2;
        case -6:
            return 1;
        case KEY_POUND:
            return 18;
        case KEY_STAR:
            return 19;
        case KEY_NUM0:
            return 8;
        case KEY_NUM1:
            return 9;
        case KEY_NUM2:
            return 10;
        case KEY_NUM3:
            return 11;
        case KEY_NUM4:
            return 12;
        case KEY_NUM5:
            return 13;
        case KEY_NUM6:
            return 14;
        case KEY_NUM7:
            return 15;
        case KEY_NUM8:
            return 16;
        case KEY_NUM9:
            return 17;
        default:
            return 0;
        }
    }
    
    public static Image getImage(int offset) {
        return images[offset];
    }

    public static String getString(int offset) {
        return strings[offset];
    }

    /**
     * The table id is looked up in tableLevelIds, e.g. table 14 sits at position 5 and reads
     * tableStrings[5]; an unknown table gives "".
     */
    public static String getTableString(int table, int index) {
        for (int i = 0; i < tableLevelIds.length; ++i) {
            if (tableLevelIds[i] == table) {
                return tableStrings[i][index];
            }
        }

        return "";
    }

    /**
     * Every registered list loses its top 3 px; the lists built outside screens do the same with
     * their own top and height.
     */
    private void addScreen(MenuList screen) {
        screens.addElement(screen);

        screen.top += 3;
        screen.height -= 3;
    }

    /**
     * Record layouts: slot 0 is 4 bytes; slot 1 is levelIndex, tutorialDone, count, then 11 bytes per
     * level and introPlayed, e.g. 15 levels give 3 + 165 + 1 = 169 bytes; slot 2 is written by
     * the session. Records must stay within the 1500-byte buffer that loadData reads into.
     */
    public final void saveData(int index) {
        byte[] bytes = null;
        try {
            // Everything is written to memory first; a write failure leaves bytes null and the
            // stored record unchanged.
            ByteArrayOutputStream data = new ByteArrayOutputStream(1500);
            DataOutputStream out = new DataOutputStream(data);

            if (index == 0) {
                out.writeByte(langIndex);
                out.writeByte(SoundPlayer.getVolume());
                out.writeByte(SoundPlayer.mode);
                out.writeBoolean(musicOn);
            } else if (index == 3) {
                // Slot 3 holds one boolean per Creature.unlocked entry, so that length must match
                // between save and load.
                for (int i = 0; i < Creature.unlocked.length; ++i) {
                    out.writeBoolean(Creature.unlocked[i]);
                }
            } else if (index == 1) {
                out.writeByte(levelIndex);
                out.writeBoolean(tutorialDone);
                out.writeByte(levelIds.length);
                for (int i = 0; i < levelPlayed.length; ++i) {
                    out.writeByte(levelIds[i]);
                    out.writeByte(levelPlayed[i]);
                    out.writeInt(levelScores[i]);
                    out.writeByte(levelStars[i]);
                    out.writeInt(levelBest[i]);
                }
                out.writeBoolean(introPlayed);
            } else if (index == 2) {
                session.saveState(out);
            }
            out.close();
            data.close();
            bytes = data.toByteArray();
        } catch (Exception e) {
        }

        if (bytes != null) {
            storeData(bytes, index);
        }
    }

    /**
     * True when the intro has been played, or when some but not all positions are played. E.g. 15
     * positions all played give count 15, not below 15, so false unless introPlayed.
     */
    private static boolean hasPlayableLevels() {
        int count = 0;

        for (int i = 0; i < levelPlayed.length; ++i) {
            if (levelPlayed[i] == 1 && levelIds[i] >= 0) {
                ++count;
            }
        }

        if (introPlayed || (count > 0 && count < levelPlayed.length)) {
            return true;
        }

        return false;
    }

    /**
     * No record means nothing changes. The record is copied into a zeroed 1500-byte buffer and
     * parsed in the layout saveData writes; a parse error keeps the fields read so far.
     */
    private void loadData(int index) {
        if (!hasRecord(index)) {
            return;
        }

        byte[] data = new byte[1500];
        DataInputStream in;
        readData(data, index);

        try {
            in = new DataInputStream(new ByteArrayInputStream(data));

            if (index == 0) {
                langIndex = in.readByte();
                SoundPlayer.setVolume(in.readByte());
                SoundPlayer.mode = in.readByte();

                musicOn = in.readBoolean();
            } else if (index == 3) {
                for (int i = 0; i < Creature.unlocked.length; ++i) {
                    Creature.unlocked[i] = in.readBoolean();
                }
            } else if (index == 1) {
                // updateFreePlayItem runs as soon as tutorialDone is known; the arrays are then
                // reallocated to the stored count.
                levelIndex = in.readByte();
                tutorialDone = in.readBoolean();
                updateFreePlayItem();

                byte levels;
                levels = in.readByte();
                levelIds = new byte[levels];
                levelPlayed = new byte[levels];
                levelScores = new int[levels];
                levelStars = new byte[levels];
                levelBest = new int[levels];

                for (int i = 0; i < levels; ++i) {
                    levelIds[i] = in.readByte();
                    levelPlayed[i] = in.readByte();
                    levelScores[i] = in.readInt();
                    levelStars[i] = in.readByte();
                    levelBest[i] = in.readInt();
                }

                introPlayed = in.readBoolean();
            } else if (index == 2) {
                session.loadState(in);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Opening with create true makes an empty store when none exists, so this returns false then
     * and leaves the store behind.
     */
    private static boolean hasRecord(int index) {
        RecordStore rms = null;

        try {
            rms = RecordStore.openRecordStore(recordStoreNames[index], true);
            boolean hasRecord = rms.getNumRecords() > 0;
            rms.closeRecordStore();
            return hasRecord;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Each store holds a single record; the first addRecord to an empty store gets id 1, which
     * setRecord and readData address afterward.
     */
    private static void storeData(byte[] byteData, int index) {
        RecordStore rms = null;

        try {
            rms = RecordStore.openRecordStore(recordStoreNames[index], true);

            if (rms.getNumRecords() == 0) {
                rms.addRecord(byteData, 0, byteData.length);
            } else {
                rms.setRecord(1, byteData, 0, byteData.length);
            }

            rms.closeRecordStore();
        } catch (Exception e) {
            try {
                rms.closeRecordStore();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Failures are ignored, leaving data as it was, all zeros for loadData's fresh buffer.
     */
    private static void readData(byte[] data, int index) {
        RecordStore rms = null;

        try {
            rms = RecordStore.openRecordStore(recordStoreNames[index], true);
            rms.getRecord(1, data, 0);
            rms.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Called with the new setting value. For effects, 0 turns them off and any other value sets
     * volume value * 25, e.g. 3 gives 75, and plays a sample; the player stops only when effects
     * were on before. Music maps to Main.setVolume 70 or 0.
     */
    public final void onSettingChanged(MenuItem selection, int index) {
        if (selection.equals(sfxItem)) {
        	boolean sound = sfxOn;
        	if (index > 0) {
        		SoundPlayer.setVolume(index * 25);
        		sfxOn = true;

        	} else {
        		sfxOn = false;
        	}
            
            if (sfxOn) {
                if (SoundPlayer.mode == 1) {
                    SoundPlayer.play(1, 1);
                } else {
                    SoundPlayer.play(0, -1);
                }
            } else if (sound) {
                SoundPlayer.stopPlayer();
            }

        }
        if (selection.equals(musicItem)) {
            musicOn = index != 0;
            if (musicOn) {
                Main.setVolume(70);
            } else {
                Main.setVolume(0);
            }
        }
        if (selection.equals(langItem)) {
            // A language change reloads strings and rebuilds every list, finds the new lists by
            // the old kinds and restores the selections of screen and backScreen; buildMenus makes
            // a new sfxItem, so its value is restored afterward.
            byte tempLangIndex = langIndex;
            langIndex = (byte)index;
            byte volume = sfxItem.value;

            suspended = true;
            repaintNow();

            byte lang = languageStyles[langIndex];
            byte previousLang = languageStyles[tempLangIndex];
            // The text style is changed only when the new or the old language uses style 10 or 11.
            if (lang == 10 || lang == 11 ||
                previousLang == 10 || previousLang == 11) {
                TextDraw.setStyle(lang);
            }
            loadStrings();

            // screen is the settings list here and backScreen the menu that opened it; both kinds
            // exist again after buildMenus.
            int tempSelectedIndex = screen.selected;
            int tempBackSelectedIndex = backScreen.selected;
            screens.removeAllElements();
            buildMenus();

            screen = findScreen(screen.kind);
            screen.selected = tempSelectedIndex;
            screen.keepSelectionVisible();
            backScreen = findScreen(backScreen.kind);
            backScreen.selected = tempBackSelectedIndex;
            backScreen.keepSelectionVisible();

            suspended = false;
            sfxItem.value = volume;
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Icon animation
    ////////////////////////////////////////////////////////////////////////////////////////////////
	public static void tickIcon(int progress) {
		// Visibility follows every call, but frames advance and repaint at most once per 55 ms,
		// iconFrame cycling 0, 1, 2.
		showIcon = progress >= 0;
		
	    if( lastIconTime + 55L < System.currentTimeMillis() ) {
	    	iconFrame = (iconFrame + 1) % 3;
            Audio.repaintNow();
            
            lastIconTime = System.currentTimeMillis();
	    }		
 	}
	
    ////////////////////////////////////////////////////////////////////////////////////////////////
	// Input, keys
    ////////////////////////////////////////////////////////////////////////////////////////////////
	
    // '#' starts a cheat code, digits are collected and '*' ends it.
    public final void keyPressed(int keyCode) {
        int key = keyToCode(keyCode);
        
        // '*' with a code pending compares and clears it: 28453 toggles the build line on the
        // version screen, 946 with a session sets allowAll and ends the run, launching script 16
        // instead at position 2 outside free play, and 865625 on the about screen sets every star
        // to 1 and saves. Cheat keys are queued like any other.
        if (key == 19 && cheatActive) {
            String cheat = cheatCode.toString();
            if(cheat.equals("28453")) {
                showBuildInfo = !showBuildInfo;
            } else if (cheat.equals("946")) {
                if (session != null) {
                    allowAll = true;
                    if (levelIndex == 2 && mode != 2) {
                        Script.launch(16);
                        session.endCode = 16;
                    } else {
                        session.endRun();
                    }
                }
            } else if (cheat.equals("865625") && screen != null && screen.kind == 3) {
                // All levels unlocked
                for(int i = 0; i < levelStars.length; ++i) {
                    levelStars[i] = 1;
                }
                saveData(1);
            }
            
            cheatActive = false;
            cheatCode.setLength(0);
        } else if (cheatActive) {
            // Appends key - 8, e.g. keypad 3 (code 11) appends "3"; a non-digit key appends some
            // other number, so the code then fails to match.
            cheatCode.append(key - 8);
        } else if (key == 18 && !cheatActive) {
            cheatActive = true;
        }
        
        queueKey(true, keyCode);
    }
	
    /**
     * Runs on the UI thread and shares the object's lock with gameLoop's swap; when all 30 slots
     * are full the event is dropped.
     */
    private synchronized void queueKey(boolean down, int keyCode) {
    	if( keyQueue.length == keyQueueSize ) {
    		// The queue is full, the key event is dropped.
    		return;
    	}
    	
    	int index = keyQueueSize;
    	++keyQueueSize;
    	
    	keyQueue[ index ][0] = down ? 1 : 0;
    	keyQueue[ index ][1] = keyCode;
	}
    
    /**
     * Resets the count without the lock, discarding events not yet swapped.
     */
    public static void clearKeyQueue() {
    	keyQueueSize = 0;
    }

    /**
     * Releases are queued like presses, with flag 0.
     */
    public final void keyReleased(int keyCode) {
    	queueKey(false, keyCode);
    }

}

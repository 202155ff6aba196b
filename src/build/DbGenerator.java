import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes the /db resource that AppTHQMXTV.startup parses: 3 ignored bytes, a table count, then per
 * table a column count, one byte width per column, a u16 row count and the values row by row (each
 * value big-endian in its width, first byte signed). Run as
 * {@code java src/build/DbGenerator.java target/classes}.
 *
 * Tables: 0 pages, 1 item slots, 2-3 placeholders, 4 page commands, 5-7 load groups (names,
 * sprites, sounds), 8 tracks, 9 arenas, 10 bikes. The action and condition ids must match
 * AppTHQMXTV.runAction and AppTHQMXTV.checkCondition.
 */
public class DbGenerator {

    // ---- Pages (table 0 rows) ----
    static final int P_MAIN_MENU = 1, P_VF_LIVE = 2, P_LOADING = 4, P_FIRST_LOADING = 5, P_BOOT = 7, P_CAREER_HUB = 10,
            P_BRACKET = 11, P_BRACKET_PLAYED = 68, P_POINTS = 12, P_POINTS_PLAYED = 13,
            P_CAREER = 16, P_HELP_TOPICS = 20,
            P_HELP_TOPIC = 21, P_HELP_TOPIC_TEXT = 22, P_ABOUT = 23, P_ABOUT_TEXT = 24, P_PLAY = 25,
            P_TUTORIAL_INTRO = 26, P_TUTORIAL_INTRO_TEXT = 27, P_LESSON = 29, P_TUTORIAL = 30,
            P_HELP = 31, P_OPTIONS = 32, P_DIFF_LOCKED = 33, P_DIFF_LOCKED_TEXT = 34,
            P_DIFFICULTY = 35, P_PAUSE = 40, P_OPTIONS_MORE = 43, P_OPTION_INFO_A = 44,
            P_OPTION_INFO_A_TEXT = 45, P_OPTION_INFO_B = 46, P_OPTION_INFO_B_TEXT = 47,
            P_GAME_LINK = 49, P_TIME_TRIAL = 51, P_TRACK_INFO = 53, P_TRACK_INFO_TEXT = 54,
            P_FREESTYLE = 55, P_ARENA_INFO = 57, P_ARENA_INFO_TEXT = 58, P_BIKE = 60,
            P_RACE_LOADING = 61, P_BIKE_INFO = 62, P_BIKE_INFO_TEXT = 63, P_RACE_INTRO = 69,
            P_RACE = 70, P_RESULTS = 71, P_RESULT_TEXT_INTRO = 14, P_RESULT_TEXT = 15,
            P_QUIT_RACE = 72, P_RESTART = 73, P_MODE_HELP = 74,
            P_MODE_HELP_TEXT = 75, P_GENERAL_HELP = 76, P_GENERAL_HELP_TEXT = 77,
            P_LANGUAGE_OPTION = 78, P_SPLASH = 81, P_RESET_SAVE = 83, P_EXIT = 87, P_LANGUAGE = 90,
            P_CAREER_INFO = 92, P_CAREER_INFO_TEXT = 93, P_FS_INFO = 94, P_FS_INFO_TEXT = 95,
            P_TT_INFO = 96, P_TT_INFO_TEXT = 97;
    /**
     * Page ids run 0 to 97, and P_TT_INFO_TEXT is the highest. A new page needs an id below this
     * count, or a larger count.
     */
    static final int PAGE_COUNT = 98;
    static final int P_STAY = 0; // target 0: the command does not change the page

    // ---- Items (table 1 rows, label = name 142 + id) ----
    static final int ITEM_OK = 0, ITEM_YES = 2, ITEM_NO = 3, ITEM_SELECT = 5, ITEM_BACK = 6,
            ITEM_NEXT_ROUND = 8, ITEM_MENU_9 = 9, ITEM_PAUSE = 11, ITEM_RESULTS = 14,
            ITEM_OTHER = 15, // the right soft key "Back" of the choosers and the career hub
            ITEM_VF_LIVE = 16, ITEM_NEW_CAREER = 17, ITEM_CONTINUE_CAREER = 18, ITEM_MENU_19 = 19,
            ITEM_PLAY = 20, ITEM_OPTIONS = 21, ITEM_RESUME = 22, ITEM_RESTART = 23, ITEM_VOLUME = 24,
            ITEM_HELP = 25, ITEM_ABOUT = 26, ITEM_LANGUAGE = 27, ITEM_MORE_OPTIONS = 28,
            ITEM_RESET_SAVE = 29, ITEM_GAME_LINK = 30, ITEM_EXIT = 33, ITEM_GENERAL_HELP = 35,
            ITEM_TUTORIAL = 36, ITEM_CAREER = 37, ITEM_TIME_TRIAL = 38, ITEM_FREESTYLE = 39,
            ITEM_BIKE_0 = 40, ITEM_BIKE_1 = 41, ITEM_BIKE_2 = 42, ITEM_BIKE_3 = 43,
            ITEM_RIDE = 44, ITEM_STANDINGS = 45, ITEM_QUIT_RACE = 46, ITEM_DIFFICULTY = 47,
            ITEM_EASY = 48, ITEM_HARD = 49, ITEM_MEDIUM = 50, ITEM_LANG_SELECT = 61,
            ITEM_LANG_EXIT = 62;
    /**
     * Item ids and slots run 0 to 63. ITEM_LANG_EXIT (62) is the highest item, so 63 has no item.
     */
    static final int ITEM_COUNT = 64;

    // ---- Other commands (runPageCommand arguments that are not items) ----
    static final int KEY_UP = -1, KEY_LEFT = -2, KEY_RIGHT = -5, KEY_DOWN = -6, KEY_FIRE = -8;
    /**
     * Events share the command field with items and keys. Keys are negative, so they can never
     * equal an item id.
     */
    static final int CMD_TIMEOUT = 63, CMD_ROUND_END = 68, CMD_LOADED = 69;

    // ---- Key slots (table 1 values) ----
    static final int SLOT_LEFT = 0, SLOT_RIGHT = 1, SLOT_LIST = 2, SLOT_FIRE = 5;

    // ---- Actions (AppTHQMXTV.runAction) ----
    static final int A_NONE = 0, A_BOOT = 1, A_LANG_PREV = 2, A_LANG_NEXT = 3, A_LANG_SELECT = 4,
            A_QUIT = 5, A_START_LOADER = 6, A_LOAD_SAVE = 7, A_LOAD_MENU = 8, A_LIST_SELECT = 9,
            A_VALUE_PREV = 10, A_VALUE_NEXT = 11, A_VOLUME_DOWN = 12, A_VOLUME_UP = 13,
            A_MODE_TUTORIAL = 14, A_MODE_CAREER = 15, A_MODE_TIME_TRIAL = 16, A_MODE_FREESTYLE = 17,
            A_PICK_TRACK = 18, A_PICK_LESSON = 19, A_BIKE_0 = 20, A_BIKE_1 = 21, A_BIKE_2 = 22,
            A_BIKE_3 = 23, A_RACE_LOAD = 24, A_RACE_FRAME = 25, A_RACE_END = 26, A_TO_CHOOSER = 27,
            A_DIFFICULTY = 28, A_SET_EASY = 29, A_SET_HARD = 30, A_SET_MEDIUM = 31,
            A_LANG_OPTION = 32, A_LANG_OPTION_INIT = 33, A_CAREER_NEW = 34, A_RESET_SAVE = 35;
    // Sound: /audio track 0 is the menu theme (looping), track 1 the race-end jingle.
    static final int A_MUSIC_MENU = 50, A_MUSIC_STOP = 51, A_RACE_END_JINGLE = 52;
    // Race.
    static final int A_RACE_START = 60;
    // Career.
    static final int A_CAREER_CONTINUE = 40;

    // ---- Conditions (AppTHQMXTV.checkCondition) ----
    static final int COND_ALWAYS = 0, COND_NEVER = 1, COND_GAME_LINK = 2, COND_CAREER_ACTIVE = 3,
            COND_ON_VOLUME = 4;

    // ---- Table 0 column 2 layer modes ----
    static final int LAYER_NONE = 0, LAYER_TEXT = 1, LAYER_CHOOSER = 2;

    /**
     * Written into byte 1 of column 1 of every page row.
     */
    static final int NO_STEP = 255;

    /**
     * Row i is page i. Table 0 is written in this order, so a page's id is its row number.
     */
    static final int[][] pages = new int[PAGE_COUNT][];
    static final int[] slots = new int[ITEM_COUNT];
    /**
     * Commands are written to table 4 in the order cmd is called.
     */
    static final List<int[]> commands = new ArrayList<>();

    /** Table 0 row: actions, redraw every frame, time-out (ms, command 63), layer mode. */
    static void page(int id, int entry, int everyFrame, int once, boolean redraw, int timeout, int layer) {
        int exit = A_NONE;
        // Column 0 holds four action ids, one byte each: every frame in bits 0-7, exit in 8-15,
        // entry in 16-23, once in 24-31. P_RACE (entry 60, every frame 25) gives 25 | 60 << 16 =
        // 3932185. Column 1 holds the redraw bit, NO_STEP in byte 1 and the time-out in ms from
        // bit 16.
        pages[id] = new int[] {
            everyFrame | exit << 8 | entry << 16 | once << 24,
            (redraw ? 1 : 0) | NO_STEP << 8 | timeout << 16,
            layer // layer slot 0; text id 0 = the page's getLabelText()
        };
    }

    /** Sets the entry action of a page whose row is already made; a page has one entry action. */
    static void entryAction(int page, int action) {
        // Byte 2 of column 0 is the entry action. ORing a second id into a filled byte would mix
        // the two.
        if ((pages[page][0] >> 16 & 255) != A_NONE) {
            throw new IllegalStateException("page " + page + " has an entry action");
        }
        // page() rebuilds the whole row, so a later page() call for this page drops the entry
        // action.
        pages[page][0] |= action << 16;
    }

    /** A page with a text layer showing its label and no actions. */
    static void textPage(int id) {
        page(id, A_NONE, A_NONE, A_NONE, false, 0, LAYER_TEXT);
    }

    /** A page with a value chooser and no actions. */
    static void chooserPage(int id) {
        page(id, A_NONE, A_NONE, A_NONE, false, 0, LAYER_CHOOSER);
    }

    /** First half of a page pair: after a short time it moves on to its text half. */
    static void introPage(int id, int textPage) {
        // The page stays 300 ms, then command 63 moves on. textPage replaces the text half's row,
        // so layerText on that half must come after this call.
        page(id, A_NONE, A_NONE, A_NONE, false, 300, LAYER_NONE);
        cmd(id, CMD_TIMEOUT, COND_ALWAYS, textPage, A_NONE);
        textPage(textPage);
    }

    /** Gives a text page's layer the name with this id (192 + n) instead of its getLabelText(). */
    static void layerText(int page, int name) {
        // The offset goes into bits 16 and up of column 2, so 193 gives 1 << 16. Item labels end
        // at name 192 (142 + 50), and offset 0 already means the label text, so names start at
        // 193.
        pages[page][2] |= (name - 192) << 16;
    }

    /** Table 4 row: on page, command (item, key or event) runs action and goes to target when cond holds. */
    static void cmd(int page, int command, int cond, int target, int action) {
        // Column 0 has the page in the low 16 bits and the command in the high 16. A negative key
        // fills the high half with its sign, so KEY_UP on page 1 is 0xFFFF0001. Column 1 has the
        // condition in byte 0, the target page in byte 1 and the action from bit 16. Play on the
        // main menu gives {1 | 20 << 16 = 1310721, 25 << 8 = 6400}.
        commands.add(new int[] {page | command << 16, cond | target << 8 | action << 16});
    }

    /** The same target for the back item on several pages. */
    static void back(int target, int... fromPages) {
        // With no pages given, nothing is added.
        for (int p : fromPages) {
            cmd(p, ITEM_BACK, COND_ALWAYS, target, A_NONE);
        }
    }

    /** Up/down/left/right step the page's value chooser. */
    static void chooserKeys(int page) {
        cmd(page, KEY_UP, COND_ALWAYS, P_STAY, A_VALUE_PREV);
        cmd(page, KEY_LEFT, COND_ALWAYS, P_STAY, A_VALUE_PREV);
        cmd(page, KEY_DOWN, COND_ALWAYS, P_STAY, A_VALUE_NEXT);
        cmd(page, KEY_RIGHT, COND_ALWAYS, P_STAY, A_VALUE_NEXT);
    }

    /** Left/right change the volume while the volume item is highlighted. */
    static void volumeKeys(int page) {
        cmd(page, KEY_LEFT, COND_ON_VOLUME, P_STAY, A_VOLUME_DOWN);
        cmd(page, KEY_RIGHT, COND_ON_VOLUME, P_STAY, A_VOLUME_UP);
    }

    static void slot(int slot, int... items) {
        // A later slot call for the same item replaces the earlier one.
        for (int i : items) {
            slots[i] = slot;
        }
    }

    static void buildPagesAndCommands() {
        // Every page gets a default row first. table() reads every row, so a page with no row of
        // its own (0, 3, 6 and others) would make it throw.
        for (int i = 0; i < PAGE_COUNT; i++) {
            page(i, A_NONE, A_NONE, A_NONE, false, 0, LAYER_NONE);
        }

        // Item slots: list entries by default; soft keys and fire for the rest.
        for (int i = 0; i < ITEM_COUNT; i++) {
            // This default must run before the slot calls below, which overwrite it.
            slots[i] = SLOT_LIST;
        }
        // The items put in the fire and right slots here, leaving out 61 and 62, are the list in
        // ResourceGenerator.SOFT_KEY_ITEMS. A change here needs the same change there.
        slot(SLOT_FIRE, ITEM_OK, ITEM_YES, ITEM_SELECT, ITEM_NEXT_ROUND, ITEM_LANG_SELECT);
        slot(SLOT_RIGHT, ITEM_NO, ITEM_BACK, ITEM_PAUSE, ITEM_RESULTS, ITEM_OTHER, ITEM_LANG_EXIT);

        // Boot: page 7 runs the start-up workers after its first frame, then goes on to the
        // splash (language stored) or the language page.
        page(P_BOOT, A_NONE, A_NONE, A_BOOT, true, 0, LAYER_NONE);

        // First-run language choice.
        page(P_LANGUAGE, A_NONE, A_NONE, A_NONE, true, 0, LAYER_NONE);
        cmd(P_LANGUAGE, KEY_UP, COND_ALWAYS, P_STAY, A_LANG_PREV);
        cmd(P_LANGUAGE, KEY_DOWN, COND_ALWAYS, P_STAY, A_LANG_NEXT);
        cmd(P_LANGUAGE, ITEM_LANG_SELECT, COND_ALWAYS, P_SPLASH, A_LANG_SELECT);
        cmd(P_LANGUAGE, ITEM_LANG_EXIT, COND_ALWAYS, P_STAY, A_QUIT);

        // Splash: the loader thread runs and posts command 69 when done.
        page(P_SPLASH, A_START_LOADER, A_NONE, A_NONE, true, 0, LAYER_NONE);
        cmd(P_SPLASH, CMD_LOADED, COND_ALWAYS, P_FIRST_LOADING, A_NONE);

        // Loading: stream names, images, sounds and read the save, then the main menu. The first
        // load uses page 5, which draws only the progress bar, since no sprite is loaded yet;
        // page 4 draws the tiled background too.
        for (int p : new int[] {P_FIRST_LOADING, P_LOADING}) {
            page(p, A_LOAD_SAVE, A_LOAD_MENU, A_NONE, true, 0, LAYER_NONE);
            // The condition never holds, so OK, Back and Other change nothing while loading.
            cmd(p, ITEM_OK, COND_NEVER, P_STAY, A_NONE);
            cmd(p, ITEM_BACK, COND_NEVER, P_STAY, A_NONE);
            cmd(p, ITEM_OTHER, COND_NEVER, P_STAY, A_NONE);
        }

        // Main menu.
        cmd(P_MAIN_MENU, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        // The condition never holds, so these two items do nothing on the main menu.
        cmd(P_MAIN_MENU, ITEM_MENU_9, COND_NEVER, P_STAY, A_NONE);
        cmd(P_MAIN_MENU, ITEM_VF_LIVE, COND_ALWAYS, P_VF_LIVE, A_NONE);
        cmd(P_MAIN_MENU, ITEM_MENU_19, COND_NEVER, P_STAY, A_NONE);
        cmd(P_MAIN_MENU, ITEM_PLAY, COND_ALWAYS, P_PLAY, A_NONE);
        cmd(P_MAIN_MENU, ITEM_OPTIONS, COND_ALWAYS, P_OPTIONS, A_NONE);
        cmd(P_MAIN_MENU, ITEM_HELP, COND_ALWAYS, P_HELP, A_NONE);
        cmd(P_MAIN_MENU, ITEM_ABOUT, COND_ALWAYS, P_ABOUT, A_NONE);
        cmd(P_MAIN_MENU, ITEM_GAME_LINK, COND_GAME_LINK, P_GAME_LINK, A_NONE);
        cmd(P_MAIN_MENU, ITEM_EXIT, COND_ALWAYS, P_EXIT, A_NONE);

        textPage(P_VF_LIVE);
        cmd(P_VF_LIVE, ITEM_OK, COND_ALWAYS, P_MAIN_MENU, A_NONE);
        textPage(P_GAME_LINK);
        cmd(P_GAME_LINK, ITEM_OK, COND_ALWAYS, P_MAIN_MENU, A_NONE);

        cmd(P_EXIT, ITEM_YES, COND_ALWAYS, P_STAY, A_QUIT);
        cmd(P_EXIT, ITEM_NO, COND_ALWAYS, P_MAIN_MENU, A_NONE);

        introPage(P_ABOUT, P_ABOUT_TEXT);
        back(P_MAIN_MENU, P_ABOUT, P_ABOUT_TEXT);

        // Play: mode choice.
        cmd(P_PLAY, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        back(P_MAIN_MENU, P_PLAY);
        cmd(P_PLAY, ITEM_TUTORIAL, COND_ALWAYS, P_TUTORIAL, A_MODE_TUTORIAL);
        cmd(P_PLAY, ITEM_CAREER, COND_ALWAYS, P_CAREER, A_MODE_CAREER);
        cmd(P_PLAY, ITEM_TIME_TRIAL, COND_ALWAYS, P_TIME_TRIAL, A_MODE_TIME_TRIAL);
        cmd(P_PLAY, ITEM_FREESTYLE, COND_ALWAYS, P_FREESTYLE, A_MODE_FREESTYLE);

        // Tutorial: lesson chooser -> lesson -> intro -> race (default bike).
        textPage(P_TUTORIAL);
        cmd(P_TUTORIAL, ITEM_SELECT, COND_ALWAYS, P_STAY, A_PICK_LESSON);
        cmd(P_TUTORIAL, ITEM_OTHER, COND_ALWAYS, P_PLAY, A_NONE);
        chooserKeys(P_TUTORIAL);
        cmd(P_LESSON, KEY_FIRE, COND_ALWAYS, P_TUTORIAL_INTRO, A_NONE);
        cmd(P_LESSON, ITEM_OTHER, COND_ALWAYS, P_TUTORIAL, A_NONE);
        introPage(P_TUTORIAL_INTRO, P_TUTORIAL_INTRO_TEXT);
        // The tutorial skips the bike page: OK here starts with bike 0.
        cmd(P_TUTORIAL_INTRO_TEXT, ITEM_OK, COND_ALWAYS, P_STAY, A_BIKE_0);
        back(P_TUTORIAL, P_TUTORIAL_INTRO, P_TUTORIAL_INTRO_TEXT);

        // Career.
        cmd(P_CAREER, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        cmd(P_CAREER, ITEM_VF_LIVE, COND_ALWAYS, P_VF_LIVE, A_NONE);
        cmd(P_CAREER, ITEM_NEW_CAREER, COND_ALWAYS, P_BIKE, A_CAREER_NEW);
        cmd(P_CAREER, ITEM_CONTINUE_CAREER, COND_CAREER_ACTIVE, P_CAREER_HUB, A_CAREER_CONTINUE);
        cmd(P_CAREER_HUB, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        cmd(P_CAREER_HUB, ITEM_OTHER, COND_ALWAYS, P_CAREER, A_NONE);
        cmd(P_CAREER_HUB, ITEM_RIDE, COND_ALWAYS, P_RACE_LOADING, A_NONE);
        cmd(P_CAREER_HUB, ITEM_STANDINGS, COND_ALWAYS, P_BRACKET, A_NONE);
        // The points table follows each bracket: OK on the hub's bracket leads to page 12, whose
        // OK returns to the hub; Continue on the bracket after a race leads to page 13, whose Back
        // does.
        chooserPage(P_BRACKET);
        chooserKeys(P_BRACKET);
        cmd(P_BRACKET, ITEM_OK, COND_ALWAYS, P_POINTS, A_NONE);
        chooserPage(P_POINTS);
        chooserKeys(P_POINTS);
        cmd(P_POINTS, ITEM_OK, COND_ALWAYS, P_CAREER_HUB, A_NONE);
        chooserPage(P_BRACKET_PLAYED);
        chooserKeys(P_BRACKET_PLAYED);
        cmd(P_BRACKET_PLAYED, ITEM_NEXT_ROUND, COND_ALWAYS, P_POINTS_PLAYED, A_NONE);
        back(P_CAREER_HUB, P_BRACKET_PLAYED);
        chooserPage(P_POINTS_PLAYED);
        chooserKeys(P_POINTS_PLAYED);
        back(P_CAREER_HUB, P_POINTS_PLAYED);

        // Time trial and freestyle: track / arena chooser.
        chooserPage(P_TIME_TRIAL);
        chooserPage(P_FREESTYLE);
        for (int p : new int[] {P_TIME_TRIAL, P_FREESTYLE}) {
            cmd(p, ITEM_SELECT, COND_ALWAYS, P_STAY, A_PICK_TRACK);
            cmd(p, ITEM_OTHER, COND_ALWAYS, P_PLAY, A_NONE);
            chooserKeys(p);
        }
        // A locked track or arena shows its page, which tells how to open it.
        introPage(P_TRACK_INFO, P_TRACK_INFO_TEXT);
        back(P_TIME_TRIAL, P_TRACK_INFO, P_TRACK_INFO_TEXT);
        introPage(P_ARENA_INFO, P_ARENA_INFO_TEXT);
        back(P_FREESTYLE, P_ARENA_INFO, P_ARENA_INFO_TEXT);

        // Bike choice.
        cmd(P_BIKE, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        cmd(P_BIKE, ITEM_BACK, COND_ALWAYS, P_STAY, A_TO_CHOOSER);
        cmd(P_BIKE, ITEM_BIKE_0, COND_ALWAYS, P_STAY, A_BIKE_0);
        cmd(P_BIKE, ITEM_BIKE_1, COND_ALWAYS, P_STAY, A_BIKE_1);
        cmd(P_BIKE, ITEM_BIKE_2, COND_ALWAYS, P_STAY, A_BIKE_2);
        cmd(P_BIKE, ITEM_BIKE_3, COND_ALWAYS, P_STAY, A_BIKE_3);
        // A locked bike shows its page; a free one goes on to the mode's intro: the career's on
        // to the hub, the time trial's and freestyle's ("Press OK to start.") on to the race.
        introPage(P_BIKE_INFO, P_BIKE_INFO_TEXT);
        introPage(P_CAREER_INFO, P_CAREER_INFO_TEXT);
        cmd(P_CAREER_INFO_TEXT, ITEM_OK, COND_ALWAYS, P_CAREER_HUB, A_NONE);
        introPage(P_TT_INFO, P_TT_INFO_TEXT);
        cmd(P_TT_INFO_TEXT, ITEM_OK, COND_ALWAYS, P_RACE_LOADING, A_NONE);
        introPage(P_FS_INFO, P_FS_INFO_TEXT);
        cmd(P_FS_INFO_TEXT, ITEM_OK, COND_ALWAYS, P_RACE_LOADING, A_NONE);
        back(P_BIKE, P_BIKE_INFO, P_BIKE_INFO_TEXT, P_CAREER_INFO, P_CAREER_INFO_TEXT, P_TT_INFO,
                P_TT_INFO_TEXT, P_FS_INFO, P_FS_INFO_TEXT);

        // Race: loading, intro, race, end of round.
        page(P_RACE_LOADING, A_NONE, A_RACE_LOAD, A_NONE, true, 0, LAYER_NONE);
        // The intro shows for 3000 ms, then command 63 starts the race. Pause works during the
        // intro too.
        page(P_RACE_INTRO, A_NONE, A_NONE, A_NONE, true, 3000, LAYER_NONE);
        cmd(P_RACE_INTRO, CMD_TIMEOUT, COND_ALWAYS, P_RACE, A_NONE);
        cmd(P_RACE_INTRO, ITEM_PAUSE, COND_ALWAYS, P_PAUSE, A_NONE);
        page(P_RACE, A_RACE_START, A_RACE_FRAME, A_NONE, true, 0, LAYER_NONE);
        cmd(P_RACE, ITEM_PAUSE, COND_ALWAYS, P_PAUSE, A_NONE);
        // Command 68 runs A_RACE_END and moves to P_RESULTS, whose entry action plays the jingle.
        cmd(P_RACE, CMD_ROUND_END, COND_ALWAYS, P_RESULTS, A_RACE_END);
        // Results: the race goes on behind the result message until the player moves on; the
        // results item shows the result text (page 15's label) and comes back.
        page(P_RESULTS, A_NONE, A_RACE_FRAME, A_NONE, true, 0, LAYER_NONE);
        cmd(P_RESULTS, ITEM_OK, COND_ALWAYS, P_STAY, A_TO_CHOOSER);
        cmd(P_RESULTS, ITEM_RESULTS, COND_ALWAYS, P_RESULT_TEXT_INTRO, A_NONE);
        introPage(P_RESULT_TEXT_INTRO, P_RESULT_TEXT);
        cmd(P_RESULT_TEXT, ITEM_OK, COND_ALWAYS, P_RESULTS, A_NONE);

        // In-race pause menu.
        cmd(P_PAUSE, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        back(P_RACE, P_PAUSE);
        cmd(P_PAUSE, ITEM_RESUME, COND_ALWAYS, P_RACE, A_NONE);
        cmd(P_PAUSE, ITEM_RESTART, COND_ALWAYS, P_RESTART, A_NONE);
        cmd(P_PAUSE, ITEM_HELP, COND_ALWAYS, P_HELP_TOPICS, A_NONE);
        cmd(P_PAUSE, ITEM_QUIT_RACE, COND_ALWAYS, P_QUIT_RACE, A_NONE);
        volumeKeys(P_PAUSE);
        cmd(P_RESTART, ITEM_YES, COND_ALWAYS, P_RACE_LOADING, A_NONE);
        cmd(P_RESTART, ITEM_NO, COND_ALWAYS, P_PAUSE, A_NONE);
        cmd(P_QUIT_RACE, ITEM_YES, COND_ALWAYS, P_MAIN_MENU, A_NONE);
        cmd(P_QUIT_RACE, ITEM_NO, COND_ALWAYS, P_PAUSE, A_NONE);

        // Help topics (from the pause menu).
        chooserPage(P_HELP_TOPICS);
        chooserKeys(P_HELP_TOPICS);
        cmd(P_HELP_TOPICS, ITEM_SELECT, COND_ALWAYS, P_HELP_TOPIC, A_NONE);
        back(P_PAUSE, P_HELP_TOPICS);
        introPage(P_HELP_TOPIC, P_HELP_TOPIC_TEXT);
        back(P_HELP_TOPICS, P_HELP_TOPIC, P_HELP_TOPIC_TEXT);

        // Help menu.
        cmd(P_HELP, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        back(P_MAIN_MENU, P_HELP);
        cmd(P_HELP, ITEM_GENERAL_HELP, COND_ALWAYS, P_GENERAL_HELP, A_NONE);
        cmd(P_HELP, ITEM_TUTORIAL, COND_ALWAYS, P_MODE_HELP, A_MODE_TUTORIAL);
        cmd(P_HELP, ITEM_CAREER, COND_ALWAYS, P_MODE_HELP, A_MODE_CAREER);
        cmd(P_HELP, ITEM_TIME_TRIAL, COND_ALWAYS, P_MODE_HELP, A_MODE_TIME_TRIAL);
        cmd(P_HELP, ITEM_FREESTYLE, COND_ALWAYS, P_MODE_HELP, A_MODE_FREESTYLE);
        introPage(P_MODE_HELP, P_MODE_HELP_TEXT);
        introPage(P_GENERAL_HELP, P_GENERAL_HELP_TEXT);
        back(P_HELP, P_MODE_HELP, P_MODE_HELP_TEXT, P_GENERAL_HELP, P_GENERAL_HELP_TEXT);

        // Options.
        cmd(P_OPTIONS, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        back(P_MAIN_MENU, P_OPTIONS);
        cmd(P_OPTIONS, ITEM_LANGUAGE, COND_ALWAYS, P_LANGUAGE_OPTION, A_NONE);
        cmd(P_OPTIONS, ITEM_MORE_OPTIONS, COND_ALWAYS, P_OPTIONS_MORE, A_NONE);
        cmd(P_OPTIONS, ITEM_RESET_SAVE, COND_ALWAYS, P_RESET_SAVE, A_NONE);
        cmd(P_OPTIONS, ITEM_DIFFICULTY, COND_ALWAYS, P_STAY, A_DIFFICULTY);
        volumeKeys(P_OPTIONS);

        page(P_LANGUAGE_OPTION, A_LANG_OPTION_INIT, A_NONE, A_NONE, false, 0, LAYER_CHOOSER);
        chooserKeys(P_LANGUAGE_OPTION);
        // After a language change the game goes to page 4, the loading page that draws the
        // background, since sprites are already loaded by then.
        cmd(P_LANGUAGE_OPTION, ITEM_SELECT, COND_ALWAYS, P_LOADING, A_LANG_OPTION);
        back(P_OPTIONS, P_LANGUAGE_OPTION);

        cmd(P_OPTIONS_MORE, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        back(P_OPTIONS, P_OPTIONS_MORE);
        cmd(P_OPTIONS_MORE, ITEM_OPTIONS, COND_ALWAYS, P_OPTION_INFO_A, A_NONE);
        cmd(P_OPTIONS_MORE, ITEM_ABOUT, COND_ALWAYS, P_OPTION_INFO_B, A_NONE);
        introPage(P_OPTION_INFO_A, P_OPTION_INFO_A_TEXT);
        introPage(P_OPTION_INFO_B, P_OPTION_INFO_B_TEXT);
        // Names 193 and 199 become layer offsets 1 << 16 and 7 << 16.
        layerText(P_OPTION_INFO_A_TEXT, 193); // Controls: the controls text of the help topics.
        layerText(P_OPTION_INFO_B_TEXT, 199); // Credits.
        back(P_OPTIONS_MORE, P_OPTION_INFO_A, P_OPTION_INFO_A_TEXT, P_OPTION_INFO_B,
                P_OPTION_INFO_B_TEXT);

        cmd(P_RESET_SAVE, ITEM_YES, COND_ALWAYS, P_OPTIONS, A_RESET_SAVE);
        cmd(P_RESET_SAVE, ITEM_NO, COND_ALWAYS, P_OPTIONS, A_NONE);

        introPage(P_DIFF_LOCKED, P_DIFF_LOCKED_TEXT);
        back(P_OPTIONS, P_DIFF_LOCKED, P_DIFF_LOCKED_TEXT);
        cmd(P_DIFFICULTY, ITEM_SELECT, COND_ALWAYS, P_STAY, A_LIST_SELECT);
        back(P_OPTIONS, P_DIFFICULTY);
        cmd(P_DIFFICULTY, ITEM_EASY, COND_ALWAYS, P_STAY, A_SET_EASY);
        cmd(P_DIFFICULTY, ITEM_HARD, COND_ALWAYS, P_STAY, A_SET_HARD);
        cmd(P_DIFFICULTY, ITEM_MEDIUM, COND_ALWAYS, P_STAY, A_SET_MEDIUM);

        // Sound: the menu theme starts on the main menu and plays on through the menus (a looping
        // track that is already playing is not restarted); loading a race stops it, and the
        // jingle plays when the race ends.
        entryAction(P_MAIN_MENU, A_MUSIC_MENU);
        // These come after every page() call above, because page() would wipe an entry action set
        // earlier. Each page takes only one, and entryAction throws on a second.
        entryAction(P_RACE_LOADING, A_MUSIC_STOP);
        entryAction(P_RESULTS, A_RACE_END_JINGLE);
        entryAction(P_BRACKET_PLAYED, A_RACE_END_JINGLE);
    }

    // ---- Tracks (table 8): laps in career, target time min*60000 + s*1000 + hundredths ----
    static int time(int min, int sec) {
        // Whole seconds only: time(1, 30) = 90000 ms.
        return min * 60000 + sec * 1000;
    }

    /**
     * Each row is {laps in a 1-byte column, target ms in a 4-byte column}. The reader takes the
     * first byte as signed, so laps stay within -128..127.
     */
    static final int[][] TRACKS = {
        {3, time(1, 30)}, {3, time(1, 35)}, {3, time(1, 40)}, {3, time(1, 45)},
        {3, time(1, 50)}, {3, time(1, 55)}, {4, time(2, 0)}, {4, time(2, 5)},
        {4, time(2, 10)}, {4, time(2, 15)}, {5, time(2, 20)}, {5, time(2, 30)},
    };

    // ---- Arenas (table 9): score that unlocks the next arena, default best score (-1 none) ----
    // The targets suit the plain arenas: a held trick (throttle held into the air, then let go
    // before landing) scores 50, so two of them open the first arena's next one.
    static final int[][] ARENAS = {
        {100, -1}, {150, -1}, {200, -1}, {250, -1}, {300, -1}, {350, -1},
    };

    // ---- Bikes (table 10), row = (model ? 2 : 0) + variant ----
    // c0-5 speed thresholds (top speed, then opponent zone speeds), c6 steer step (the spin
    // up/down adds per race tick; about a turn in the air off a freestyle ramp, the ground's
    // wheelie limit),
    // c7-10 throttle gains per speed band (c10 = the low-speed brake gain),
    // c11-13 speed band limits (ascending).
    static final int[][] BIKES = {
        {50000, 30000, 35000, 40000, 45000, 50000, 4000, 18, 14, 10, 24, 14000, 26000, 38000},
        {55000, 33000, 38000, 43000, 48000, 53000, 4200, 20, 16, 12, 26, 15000, 28000, 41000},
        {60000, 36000, 41000, 46000, 51000, 56000, 4400, 22, 18, 14, 28, 16000, 30000, 44000},
        {65000, 39000, 44000, 49000, 54000, 60000, 4600, 24, 20, 16, 30, 17000, 32000, 47000},
    };

    // ---- Writer ----
    static DataOutputStream out;

    /**
     * Writes one table: the column count, one width byte per column, a u16 row count, then each
     * value big-endian in its width. writeByte keeps only the low 8 bits, so a value wider than
     * its column loses its high bytes. For example, 90000 in width 4 is 00 01 5F 90, and -1 in
     * width 1 is FF.
     */
    static void table(int[] widths, int[][] rows) throws IOException {
        out.writeByte(widths.length);
        for (int w : widths) {
            out.writeByte(w);
        }
        // At most 65535 rows fit the u16 count.
        out.writeShort(rows.length);
        // Every row needs a value for each column, or a null row throws. Values past the last
        // column are ignored.
        for (int[] row : rows) {
            for (int c = 0; c < widths.length; c++) {
                int v = row[c];
                for (int b = widths[c] - 1; b >= 0; b--) {
                    out.writeByte(v >> (8 * b));
                }
            }
        }
    }

    /**
     * A one-column table of equal rows. The load groups use -1, which is written as FF.
     */
    static int[][] column(int count, int value) {
        int[][] rows = new int[count][];
        for (int i = 0; i < count; i++) {
            rows[i] = new int[] {value};
        }
        return rows;
    }

    public static void main(String[] args) throws IOException {
        buildPagesAndCommands();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The 3 leading bytes the reader skips.
        out.write(new byte[3]);
        // This count must equal the number of table calls below, tables 0 to 10.
        out.writeByte(11);
        table(new int[] {4, 4, 4}, pages);                              // 0 pages
        // Table 1 is one 1-byte column: the slot of item i sits in row i.
        int[][] slotRows = new int[ITEM_COUNT][];
        for (int i = 0; i < ITEM_COUNT; i++) {
            slotRows[i] = new int[] {slots[i]};
        }
        table(new int[] {1}, slotRows);                                 // 1 item slots
        table(new int[] {1}, new int[0][]);                             // 2 unused
        table(new int[] {1}, new int[0][]);                             // 3 unused
        table(new int[] {4, 4}, commands.toArray(new int[0][]));        // 4 page commands
        // 220 names cover text ids 0 to 219, the highest ResourceGenerator writes. The 110 sprites
        // match its SPRITE_COUNT.
        table(new int[] {1}, column(220, -1));                          // 5 names: always load
        table(new int[] {1}, column(110, -1));                          // 6 sprites: always load
        table(new int[] {1}, column(6, -1));                            // 7 sounds: always load
        table(new int[] {1, 4}, TRACKS);                                // 8 tracks
        table(new int[] {4, 4}, ARENAS);                                // 9 arenas
        int[] bikeWidths = new int[14];
        java.util.Arrays.fill(bikeWidths, 4);
        table(bikeWidths, BIKES);                                       // 10 bikes
        out.flush();
        byte[] data = bytes.toByteArray();
        // The cap is the same 42466-byte buffer that ResourceGenerator.addImage checks images
        // against.
        if (data.length > 42466) {
            throw new IllegalStateException("/db is " + data.length + " bytes; the reader takes 42466");
        }
        // FileOutputStream below needs the directory to exist. mkdirs does nothing if it already
        // does.
        new java.io.File(args[0]).mkdirs();
        try (FileOutputStream f = new FileOutputStream(args[0] + "/db")) {
            f.write(data);
        }
        System.out.println("wrote " + args[0] + "/db (" + data.length + " bytes, "
                + commands.size() + " commands)");
    }
}

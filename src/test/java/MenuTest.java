/*
 * Drives one game, started once at the main menu, through its menu pages by calling its canvas key
 * handlers and reading or setting its static fields by reflection. The tests share that running
 * game and run in no declared order, so each one returns to or stays on page 1, the main menu, for
 * the next to start from. Keys follow ModesTest's names: -5 fires, -7 is the right soft key and
 * goes back, -6 is the left soft key, -3 and -4 step left and right, and -2 and -1 move the list
 * cursor down and up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu pages reached from the main menu, driven by key presses on one running game. */
public class MenuTest {

    /**
     * Shared by every test and stopped once, after the last.
     */
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        // No extra JAD lines, so this game has no cheats, link properties or language list.
        game = GameRun.startAtMenu(GameRun.tempHome("menu"));
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    @Test
    public void pageTimeOutMovesTheAboutPageOnToItsTextAfterThePagesTime() throws Exception {
        game.choose(26);
        assertTrue(game.waitForPage(23, 2000));
        // Table 0 gives page 23 a 300 ms time-out; entering the page arms the deadline from the
        // clock, and command 63 fires once the clock passes it.
        assertEquals(game.getInt("sceneStartTime") + 300, game.getInt("deadline"));
        assertTrue(game.waitForPage(24, 2000));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void backItemsReturnAndTheAboutPageShowsTheVersion() throws Exception {
        // Each pair is a main-menu item and the page it opens; the right soft key must lead back
        // to page 1 from each.
        int[][] trips = {{20, 25}, {21, 32}, {25, 31}};
        for (int[] trip : trips) {
            game.choose(trip[0]);
            assertTrue("page " + trip[1], game.waitForPage(trip[1], 2000));
            game.press(-7);
            assertTrue(game.waitForPage(1, 2000));
        }
        game.choose(26);
        assertTrue(game.waitForPage(24, 2000));
        // Matches the MIDlet-Version that GameRun writes into the JAD.
        assertEquals("Version 1.0.0", game.call("getVersionString"));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
        // Exit asks first; No goes back to the menu.
        game.choose(33);
        assertTrue(game.waitForPage(87, 2000));
        assertEquals("Yes", game.call("getPrimaryName"));
        assertEquals("No", game.call("getAltName"));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void controlsAndCreditsPagesShowTheirTextsAndBackReturnsToMoreOptions() throws Exception {
        game.choose(21);
        game.choose(28);
        // Item 21 opens page 32, and item 28 there opens page 43.
        assertTrue(game.waitForPage(43, 2000));
        // Item 21 (Controls) leads to page 45 and item 26 (Credits) to page 47, whose text layers
        // show names 193 and 199 by table 0.
        int[][] trips = {{21, 45, 193}, {26, 47, 199}};
        for (int[] trip : trips) {
            game.choose(trip[0]);
            assertTrue(game.waitForPage(trip[1], 2000));
            // Gives the page time to fill its text layer before layer 0 is read.
            Thread.sleep(300);
            Object layer = ((Object[]) game.get("textLayers"))[0];
            Field text = layer.getClass().getDeclaredField("text");
            text.setAccessible(true);
            // getName supplies the expected text, so the test holds no language's wording.
            assertEquals(game.call("getName", trip[2]), text.get(layer));
            game.press(-7);
            assertTrue(game.waitForPage(43, 2000));
        }
        // Two backs: page 43 to 32, then 32 to the main menu.
        game.press(-7);
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void helpTopicsOfThePauseMenuShowTheirHeaderOverABodyOfTheirOwn() throws Exception {
        // Play, tutorial, the first lesson and its intro: the race, paused on its intro.
        game.choose(20);
        game.choose(36);
        game.press(-5);
        game.press(-5);
        assertTrue(game.waitForPage(27, 2000));
        game.press(-5);
        assertTrue(game.waitForPage(69, 10000));
        game.press(-7);
        // The right soft key opens the pause menu, whose item 25 leads to help page 20.
        game.choose(25);
        assertTrue(game.waitForPage(20, 2000));
        // Each topic pairs the header expected on page 22 with a word its body must contain; the
        // -2 after returning moves down to the next topic, so this order follows the help list.
        String[][] topics = {{"Controls", "throttle"}, {"Tricks", "points"}};
        for (String[] topic : topics) {
            game.press(-5);
            assertTrue(game.waitForPage(22, 2000));
            assertEquals(topic[0], game.call("getCachedLabel"));
            assertTrue(((String) game.call("getLabelText")).indexOf(topic[1]) >= 0);
            game.press(-7);
            assertTrue(game.waitForPage(20, 2000));
            game.press(-2);
        }
        game.press(-7);
        // Back from help lands on page 40, where item 46 and a confirming fire quit the race to
        // the main menu.
        assertTrue(game.waitForPage(40, 2000));
        game.choose(46);
        game.press(-5);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void volumeItemStepsTheLevelWithinZeroToFourAndTheMeterShowsIt() throws Exception {
        game.choose(21);
        assertTrue(game.waitForPage(32, 2000));
        game.highlight(24);
        // The level starts at 0 or more, so five right presses reach or pass 4; reading exactly 4
        // shows the upper clamp, and six left presses then show the lower one.
        for (int i = 0; i < 5; i++) {
            game.press(-4);
        }
        assertEquals(4, game.call("getVolume"));
        // Item 0's flags carry the level in their low bits, here 0x20005000 | 4 = 0x20005004.
        assertEquals(0x20005000 | 4, game.call("getItemFlags", 0));
        for (int i = 0; i < 6; i++) {
            game.press(-3);
        }
        assertEquals(0, game.call("getVolume"));
        // One step up from the clamp gives 1, so no count builds up below 0.
        game.press(-4);
        assertEquals(1, game.call("getVolume"));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void difficultyStaysLockedUntilCareerAndFreestyleProgressAllowIt() throws Exception {
        game.choose(21);
        game.choose(47);
        // With no progress, item 47 opens page 33 instead of the difficulty page 35.
        assertTrue("locked", game.waitForPage(33, 2000));
        game.press(-7);
        assertTrue(game.waitForPage(32, 2000));
        // Both progress fields at 2 are enough for item 47 to open page 35.
        game.set("careerProgress", (byte) 2);
        game.set("freestyleProgress", (byte) 2);
        game.choose(47);
        assertTrue("unlocked", game.waitForPage(35, 2000));
        // Item 49 sets hard mode and clears easy mode.
        game.choose(49);
        assertTrue((Boolean) game.get("hardMode"));
        assertFalse((Boolean) game.get("easyMode"));
        game.press(-7);
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void pauseStopsTheClockAndTheLoopAndTheLeftSoftKeyResumes() throws Exception {
        Method pauseApp = game.app.getDeclaredMethod("pauseApp");
        pauseApp.setAccessible(true);
        // Invoked on the MIDlet instance, as the host does when it pauses the MIDlet.
        pauseApp.invoke(game.get("instance"));
        assertEquals(2, game.getInt("appState"));
        int stopped = game.getInt("position", game.get("clock"));
        Thread.sleep(300);
        // Two readings of the clock's position 300 ms apart must match while paused.
        assertEquals(stopped, game.getInt("position", game.get("clock")));
        assertEquals(null, ((Object[]) game.get("threads"))[0]);
        // The left soft key resumes: state 1, the clock advancing again and thread 0 running
        // again.
        game.press(-6);
        assertEquals(1, game.getInt("appState"));
        Thread.sleep(300);
        assertTrue(game.getInt("position", game.get("clock")) > stopped);
        assertTrue(((Object[]) game.get("threads"))[0] != null);
        // The canvas going out of view takes the same path.
        Method hideNotify = game.get("canvas").getClass().getDeclaredMethod("hideNotify");
        hideNotify.setAccessible(true);
        // Leaves state 2 behind, like pauseApp.
        hideNotify.invoke(game.get("canvas"));
        assertEquals(2, game.getInt("appState"));
        game.press(-6);
        assertEquals(1, game.getInt("appState"));
    }

    @Test
    public void withoutTheLinkPropertiesTheLinkItemIsAbsentAndVfLiveSaysNotAvailable() throws Exception {
        // Item 30 is the link item LinkTest opens; without GameLinkEnabled it must be missing from
        // the main menu's list.
        int[] listed = (int[]) game.get("listItems");
        for (int i = 0; i < game.getInt("listCount"); i++) {
            assertTrue(listed[i] != 30);
        }
        // Item 16 opens page 2, whose link text falls back to "Visit N/A" with no VF-Live-URL.
        game.choose(16);
        assertTrue(game.waitForPage(2, 2000));
        assertEquals("Visit N/A", game.call("getLiveLinkText"));
        game.press(-6);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void aWrappedLineEndsAfterABlankAndLeavesTheNextWordWhole() throws Exception {
        // Where the width runs out among the blanks after a sentence, they all stay on this line.
        String text = "Win the race.   Then ride on every track";
        for (int width = 1; width < 300; width++) {
            // length is how many characters of text the first line takes at this width, tried for
            // every width from 1 to 299.
            int length = (Integer) game.call("measureLineLength", 2, width, text, 0);
            // A first word wider than the line is cut; every other line ends at a blank.
            assertTrue(width + ": " + text.substring(0, length), length == text.length()
                    || text.indexOf(' ') >= length || text.charAt(length - 1) == ' ');
        }
    }

    @Test
    public void choosingALanguageStoresItAndReloadsTheTexts() throws Exception {
        game.choose(21);
        game.choose(27);
        assertTrue(game.waitForPage(78, 2000));
        // Without a language list, readSlot gives 5.
        assertEquals(5, game.call("readSlot"));
        // Two downs then fire pick the third entry, which the stored index 2 and the code "es"
        // confirm.
        game.press(-2);
        game.press(-2);
        game.press(-5);
        assertTrue(game.waitForPage(1, 20000));
        assertEquals("es", game.call("getCurrentLanguage"));
        // Name 162, that is 142 + 20, reads "Jugar" once the texts reload in Spanish.
        assertEquals("Jugar", game.call("getName", 142 + 20));
        // The choice is in the record store: reading it back gives the same language.
        game.set("languageIndex", -1);
        game.call("readRecordStore", "mxtvla");
        assertEquals(2, game.getInt("languageIndex"));
    }
}

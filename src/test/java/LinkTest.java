/*
 * Starts one game whose JAD carries a game link, a two-language list and a VF-Live address, then
 * follows the link item, the language page and Exit, checking that each shown text follows those
 * properties and that confirming Exit ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The JAD's game link and language list, and leaving the game through Exit. */
public class LinkTest {

    @Test
    public void jadLinkShowsItsItemAndUrlLanguagesFollowTheListAndExitEndsTheMidlet() throws Exception {
        GameRun game = GameRun.startAtMenu(GameRun.tempHome("link"), "GameLinkEnabled: TRUE",
                "GameUrl-en: http://games.example/mx", "GameLinkName-en: More MX",
                "Multi-Language-Options: en,fr", "VF-Live-URL: http://live.example");
        game.choose(30);
        assertTrue(game.waitForPage(49, 2000));
        assertEquals("Visit http://games.example/mx", game.call("getGameLinkText"));
        assertEquals("More MX", game.get("gameLinkName"));
        // The left soft key leaves the link page for the main menu.
        game.press(-6);
        assertTrue(game.waitForPage(1, 2000));
        assertEquals("Visit http://live.example", game.call("getLiveLinkText"));
        game.choose(21);
        game.choose(27);
        assertTrue(game.waitForPage(78, 2000));
        // Two codes in Multi-Language-Options give 2 here, where MenuTest's game without the list
        // gets 5.
        assertEquals(2, game.call("readSlot"));
        assertEquals("Fran\u00e7ais", game.call("getLanguageName", 1));
        // Two backs climb from the language page through page 32 to the main menu.
        game.press(-7);
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
        game.choose(33);
        assertTrue(game.waitForPage(87, 2000));
        game.press(-6);
        // destroyApp stops the clock and the game loop, and notifyDestroyed hands the display
        // back to the emulator.
        Thread.sleep(300);
        assertEquals(null, ((Object[]) game.get("threads"))[0]);
        Object current = game.loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        assertTrue(current != game.get("instance"));
    }
}

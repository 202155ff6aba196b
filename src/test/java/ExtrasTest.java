import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The cheat codes, the text-fit report and the music, on a game whose JAD enables cheats. */
public class ExtrasTest {

    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.startAtMenu(GameRun.tempHome("extras"), "Enable-Cheats: TRUE");
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /** Types a code on the keypad: '*', the digits and '#'. */
    private static void type(GameRun run, String code) throws Exception {
        for (char c : code.toCharArray()) {
            run.press(c);
        }
    }

    @Test
    public void bikeCheatWorksOnlyWhenTheJadSaysTrueInCapitals() throws Exception {
        type(game, "*1111#");
        assertEquals(7, game.getInt("unlockFlags"));

        GameRun plain = GameRun.startAtMenu(GameRun.tempHome("nocheats"), "Enable-Cheats: true");
        int before = plain.getInt("unlockFlags");
        type(plain, "*1111#");
        assertEquals(before, plain.getInt("unlockFlags"));
        plain.stop();
    }

    @Test
    public void reportIsGreenWhileEveryTextFitsAndNamesATextThatOverflowsItsBox() throws Exception {
        type(game, "*787#");
        assertEquals("", game.get("statusText"));
        type(game, "*787#");
        assertNull(game.get("statusText"));

        // The OK soft-key label (text 142) may be 150 px wide.
        String[] names = (String[]) game.get("names");
        String ok = names[142];
        names[142] = "OK, start the race now please";
        type(game, "*787#");
        assertEquals("142:1", game.get("statusText"));
        type(game, "*787#");
        names[142] = ok;
    }

    @Test
    public void menuThemePlaysOnTheMainMenuAndTheVolumeOptionReachesItsPlayer() throws Exception {
        assertEquals(0, game.getInt("activeSample"));
        Object player = game.get("activePlayer");
        assertNotNull(player);
        assertTrue((Boolean) game.call("isStarted", player));

        game.choose(21);
        game.choose(24);
        game.press(-4);
        assertEquals(4, game.call("getVolumeLevel"));
        game.press(-3);
        game.press(-3);
        assertEquals(2, game.call("getVolumeLevel"));
        assertTrue((Boolean) game.call("isStarted", game.get("activePlayer")));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }
}

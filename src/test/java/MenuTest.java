import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu pages reached from the main menu, driven by key presses on one running game. */
public class MenuTest {

    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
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
        assertEquals(game.getInt("energy") + 300, game.getInt("deadline"));
        assertTrue(game.waitForPage(24, 2000));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }
}

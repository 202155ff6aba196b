import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/** The start-up path as the host runs it, from startApp to the main menu. */
public class BootTest {

    /** Item ids of the main menu that the list shows (Play, Options, Help, About, Exit). */
    private static final int[] MENU_ITEMS = {20, 21, 25, 26, 33};

    @Test
    public void firstRunAsksForTheLanguageThenReachesTheMainMenuAndTheSecondRunSkipsTheQuestion() throws Exception {
        File home = GameRun.tempHome("boot");
        GameRun game = GameRun.start(home);
        // A fresh home has no stored language, so the first page asks for it.
        assertTrue("language page", game.waitForPage(90, 5000));
        // Down, then the left soft key: the key goes through the canvas to the page's Select item.
        game.press(-2);
        game.press(-6);
        assertTrue("splash", game.waitForPage(81, 3000));
        assertTrue("main menu", game.waitForPage(1, 20000));
        assertEquals("de", game.call("getCurrentLanguage"));
        int[] listed = (int[]) game.get("listItems");
        int count = game.getInt("listCount");
        for (int item : MENU_ITEMS) {
            boolean found = false;
            for (int i = 0; i < count; i++) {
                // Only the first count entries of listItems are shown.
                found |= listed[i] == item;
            }
            assertTrue("item " + item + " listed", found);
        }
        // Names of item ids sit 142 further on: item 20, Play, is name 162.
        assertEquals("Spielen", game.call("getName", 142 + 20));
        game.stop();

        // Same home, so the stored language is read and page 90 is skipped.
        GameRun second = GameRun.start(home);
        assertTrue("splash without the language page", second.waitForPage(81, 5000));
        assertEquals("de", second.call("getCurrentLanguage"));
        assertTrue("main menu", second.waitForPage(1, 20000));
        second.stop();
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races on one running game, driven by key presses from the bike choice: a time trial to its
 * results, the in-race pause menu, and where the race is drawn. Each test starts and ends on the
 * main menu.
 */
public class RaceTest {

    private static final int LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    /**
     * One game serves every test, so each test must end back on the main menu (page 1), where the
     * next startTimeTrial begins.
     */
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.startAtMenu(GameRun.tempHome("race"));
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /**
     * Play, time trial, the first track, the first bike and its "Press OK to start." page: the
     * loading and intro pages, then the race.
     */
    private static void startTimeTrial() throws Exception {
        game.choose(20);
        game.choose(38);
        game.press(FIRE);
        assertEquals(60, game.page());
        game.choose(40);
        // Page changes after a key arrive on the game's own thread, so these waits poll with a
        // timeout instead of reading page() at once.
        assertTrue(game.waitForPage(97, 2000));
        game.press(FIRE);
        assertTrue(game.waitForPage(69, 10000));
        assertTrue(game.waitForPage(70, 5000));
    }

    private static int playerX() throws Exception {
        // Element 0 is the player's body; 4096 units make 12 world pixels, so 4096 units are about
        // 12 pixels.
        return ((int[]) game.get("bodyPosX"))[0];
    }

    @Test
    public void timeTrialRunsItsTwoLapsToTheResultsWithTheFinishTimeAsTheRecord() throws Exception {
        startTimeTrial();
        // Left brakes the bike, which stands at the start: held, it keeps the bike back.
        int start = playerX();
        game.hold(LEFT);
        Thread.sleep(1500);
        game.release(LEFT);
        // The bike may creep at most 4096 units (12 pixels) while braking.
        assertTrue(playerX() < start + 4096);
        game.hold(RIGHT);
        // Two laps at full throttle get 90 seconds.
        assertTrue(game.waitForPage(71, 90000));
        game.release(RIGHT);

        // The finish line ends the second lap: the race is won (no ghost rides the first run)
        // and its time, which stands still from the finish on, is the track's best time.
        assertEquals(2, game.getInt("lapCount"));
        // The lap counter starts at 1 (see the restart below), so two crossed finish lines leave
        // it at 3.
        assertEquals(3, game.getInt("playerLap"));
        assertTrue((Boolean) game.get("playerWon"));
        String finish = (String) game.get("timeText");
        int best = (Integer) game.call("getBestTime", 0, 0, 0);
        // The best time packs one field per byte: 1:23.45 gives 1 << 16 | 23 << 8 | 45 = 71469.
        assertEquals(game.getInt("minutes") << 16 | game.getInt("seconds") << 8 | game.getInt("hundredths"), best);
        Thread.sleep(1000);
        assertEquals(finish, game.get("timeText"));

        // Results: the result text and back, then OK returns to the track chooser.
        game.press(RIGHT_SOFT);
        assertTrue(game.waitForPage(15, 2000));
        game.press(FIRE);
        assertTrue(game.waitForPage(71, 2000));
        game.press(FIRE);
        assertTrue(game.waitForPage(51, 2000));
        game.press(RIGHT_SOFT);
        game.press(RIGHT_SOFT);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void pauseMenuResumesRestartsAndQuitsTheRace() throws Exception {
        startTimeTrial();
        // The bike has to move away from the start first, or the restart check on playerX() < x
        // below could not pass.
        Thread.sleep(2000);
        game.press(RIGHT_SOFT);
        assertEquals(40, game.page());
        int tick = game.getInt("tick");
        int x = playerX();
        Thread.sleep(500);
        // A frozen tick shows that the pause stops the frames.
        assertEquals(tick, game.getInt("tick"));

        // Resume: the same race goes on.
        game.choose(22);
        assertEquals(70, game.page());
        Thread.sleep(500);
        assertTrue(game.getInt("tick") > tick);

        // Restart, yes: the race loads again from the start.
        game.press(RIGHT_SOFT);
        game.choose(23);
        assertEquals(73, game.page());
        game.press(FIRE);
        assertTrue(game.waitForPage(69, 5000));
        assertEquals(0, game.getInt("tick"));
        assertEquals(1, game.getInt("playerLap"));
        assertTrue(playerX() < x);

        // Quit, yes: back to the main menu.
        assertTrue(game.waitForPage(70, 5000));
        game.press(RIGHT_SOFT);
        game.choose(46);
        assertEquals(72, game.page());
        game.press(FIRE);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void sceneryMarkedToStandInFrontIsDrawnAfterTheRidersAndNotBefore() throws Exception {
        startTimeTrial();
        game.press(RIGHT_SOFT);
        // Holding the lock keeps the game's frame loop from drawing or touching the object arrays
        // meanwhile.
        synchronized (game.get("lock")) {
            Class<?> imageClass = game.app.getClassLoader().loadClass("javax.microedition.lcdui.Image");
            Object image = imageClass.getMethod("createImage", int.class, int.class).invoke(null, 320, 240);
            Method getRGB = imageClass.getMethod("getRGB", int[].class, int.class, int.class, int.class,
                    int.class, int.class, int.class);
            game.set("graphics", imageClass.getMethod("getGraphics").invoke(image));
            // One bush in the middle of the screen, with the track file's in-front bit.
            game.set("objectCount", 1);
            ((byte[]) game.get("objectType"))[0] = 0;
            ((short[]) game.get("objectX"))[0] = (short) (game.getInt("viewX") + 160);
            ((short[]) game.get("objectY"))[0] = (short) (game.getInt("viewY") + 120);
            ((byte[]) game.get("objectFlags"))[0] = 1;
            int[] drawn = new int[2];
            int[] rgb = new int[320 * 240];
            // The image is not cleared between passes, so pass 0 must leave it all one colour, the
            // top-left pixel's colour, which the centred bush never covers.
            for (int pass = 0; pass < 2; pass++) {
                // drawWorld's pass false comes before the riders and pass true after them.
                game.call("drawObjects", pass == 1);
                getRGB.invoke(image, rgb, 0, 320, 0, 0, 320, 240);
                for (int colour : rgb) {
                    drawn[pass] += colour != rgb[0] ? 1 : 0;
                }
            }
            game.set("graphics", null);
            assertEquals(0, drawn[0]);
            assertTrue(drawn[1] > 0);
        }
        // The pause menu opened above is still showing.
        game.choose(46);
        game.press(FIRE);
        assertTrue(game.waitForPage(1, 2000));
    }

    @Test
    public void theWorldIsDrawnAroundThePlayerWhereThePhysicsMovedHim() throws Exception {
        startTimeTrial();
        int start = playerX();
        Object lock = game.get("lock");
        for (int sample = 0; sample < 30; sample++) {
            Thread.sleep(100);
            // A frame runs the physics and then draws under the game's lock, so holding it
            // reads a frame's positions together with what that frame drew.
            synchronized (lock) {
                int x = playerX();
                // The drawing puts the player at its screen x plus the camera's left edge; in
                // world pixels (4096 units / 12) that is the body's x, and the camera keeps it
                // on screen.
                int screenX = game.getInt("playerScreenX");
                // The tolerance of 1 covers rounding. x = 40960 gives 40960 * 12 >> 12 = 120
                // pixels.
                assertEquals(x * 12 >> 12, game.getInt("viewX") + screenX, 1);
                // The screen is 320 wide, so the player must stay in the middle third: 106 <
                // screenX < 213.
                assertTrue(screenX > 320 / 3 && screenX < 320 * 2 / 3);
            }
        }
        assertTrue(playerX() > start + 40000);

        game.press(RIGHT_SOFT);
        game.choose(46);
        game.press(FIRE);
        assertTrue(game.waitForPage(1, 2000));
    }
}

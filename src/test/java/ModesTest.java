import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The time trial, freestyle and tutorial modes on one running game, each raced by key presses to
 * the result its rules give, and the records and unlocks the save keeps across a restart. Each
 * test starts and ends on the main menu.
 */
public class ModesTest {

    /**
     * Key codes as the canvas receives them.
     */
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    private static File home;
    /**
     * The restart test reassigns this, so stop() ends whichever run is current.
     */
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        home = GameRun.tempHome("modes");
        game = GameRun.startAtMenu(home);
    }

    @AfterClass
    public static void stop() throws Exception {
        game.stop();
    }

    /** On the track or arena chooser (51/55): moves to the entry with the arrow keys and fires. */
    private static void pick(int entry) throws Exception {
        int value;
        // Steps one entry at a time until the chooser shows the entry. The entry must be one the
        // chooser can reach, or the loop never ends.
        while ((value = (Integer) game.call("getSlotValue")) != entry) {
            game.press(value < entry ? RIGHT : LEFT);
        }
        game.press(FIRE);
    }

    /**
     * From the track or arena chooser (51/55): the first entry, the first bike, OK on the mode's
     * "Press OK to start." page (97 or 95), the race.
     */
    private static void rideFirstEntry(int startPage) throws Exception {
        pick(0);
        // Item 40 takes the first bike.
        game.choose(40);
        assertTrue(game.waitForPage(startPage, 2000));
        game.press(FIRE);
        assertTrue(game.waitForPage(69, 10000));
        // Page 70 is the race itself, the page rideWithHeldTricks keeps polling.
        assertTrue(game.waitForPage(70, 5000));
    }

    /** Quits the race through the pause menu and goes back to the main menu. */
    private static void quitRace() throws Exception {
        game.press(RIGHT_SOFT);
        game.choose(46);
        game.press(FIRE);
        assertTrue(game.waitForPage(1, 2000));
    }

    /** From the results page OK goes back to the mode's chooser, and its back item to Play and the menu. */
    private static void leaveResults(int chooser) throws Exception {
        game.press(FIRE);
        assertTrue(game.waitForPage(chooser, 2000));
        // The chooser still stands on the entry just ridden, so OK there rides it again.
        assertEquals(game.getInt("currentTrack"), (int) (Integer) game.call("getSlotValue"));
        game.press(RIGHT_SOFT);
        // Back from the chooser to Play, then from Play to the main menu.
        game.press(RIGHT_SOFT);
        assertTrue(game.waitForPage(1, 2000));
    }

    /**
     * Rides to the end of the race with held tricks, by keys: the throttle stays down for a few
     * ticks after each take-off, then goes up until the bike is back on the ground.
     */
    private static void rideWithHeldTricks() throws Exception {
        game.hold(RIGHT);
        boolean held = true;
        int takeOff = 0;
        boolean wasInAir = false;
        while (game.page() == 70) {
            boolean inAir = (Boolean) game.get("playerInAir");
            int tick = game.getInt("tick");
            // The take-off is the tick on which the bike leaves the ground.
            if (inAir && !wasInAir) {
                takeOff = tick;
            }
            // Six ticks after take-off the throttle goes up, and it goes down again once the bike
            // has landed.
            if (inAir && held && tick - takeOff >= 6) {
                game.release(RIGHT);
                held = false;
            } else if (!inAir && !held) {
                game.hold(RIGHT);
                held = true;
            }
            wasInAir = inAir;
            Thread.sleep(10);
        }
        // Let go, so no key stays down into the next test.
        game.release(RIGHT);
    }

    /**
     * Play, tutorial, the lesson chosen with the arrow keys and its intro: the lesson's race on
     * the default bike.
     */
    private static void startLesson(int lesson) throws Exception {
        game.choose(20);
        game.choose(36);
        pick(lesson);
        // Picking a lesson opens its intro, page 29, directly.
        assertEquals(29, game.page());
        game.press(FIRE);
        assertTrue(game.waitForPage(27, 2000));
        game.press(FIRE);
        assertTrue(game.waitForPage(69, 10000));
        assertTrue(game.waitForPage(70, 5000));
    }

    @Test
    public void timeTrialKeepsTheLapStampBestTimeAndGhostWhichRidesTheNextRun() throws Exception {
        game.choose(20);
        game.choose(38);
        rideFirstEntry(97);
        assertFalse((Boolean) game.get("showOpponent"));
        game.hold(RIGHT);
        // Allows up to 90 s for the results page, with the throttle held throughout.
        assertTrue(game.waitForPage(71, 90000));
        game.release(RIGHT);

        // The first lap's time is the run's lap stamp; the finished run, the first, becomes the
        // ghost with that stamp and its inputs, and its time the best time.
        int lapStamp = game.getInt("lapSplitTime");
        assertTrue(lapStamp > 0);
        assertEquals(lapStamp, game.getInt("runSplitTime"));
        assertEquals(lapStamp, game.getInt("bestSplitTime"));
        assertTrue((Boolean) game.get("hasBestTime"));
        int recorded = game.getInt("recordedCount");
        // Inputs were recorded on more than half of the race's ticks.
        assertTrue(recorded > game.getInt("tick") / 2);
        assertEquals(recorded, game.getInt("replayLength"));
        int best = (Integer) game.call("getBestTime", 0, 0, 0);
        // Packed as minutes << 16 | seconds << 8 | hundredths, so 1:23.45 gives 65536 + 5888 + 45
        // = 71469.
        assertEquals(game.getInt("minutes") << 16 | game.getInt("seconds") << 8 | game.getInt("hundredths"), best);
        String bestText = (String) game.get("timeText");

        // The next run on the same track and bike, after a look at a locked track: the ghost
        // rides it, replaying the best run, and the HUD shows the best time; the new run records
        // afresh.
        game.press(FIRE);
        assertTrue(game.waitForPage(51, 2000));
        // Entry 2 is still locked. It opens page 54, and the right soft key returns to the
        // chooser.
        pick(2);
        assertTrue(game.waitForPage(54, 2000));
        game.press(RIGHT_SOFT);
        rideFirstEntry(97);
        assertTrue((Boolean) game.get("showOpponent"));
        assertEquals(bestText, game.get("bestTimeText"));
        // The ghost's x must grow by more than 40000 over 3 s of the race.
        int ghostX = ((int[]) game.get("bodyPosX"))[5];
        Thread.sleep(3000);
        assertTrue(((int[]) game.get("bodyPosX"))[5] > ghostX + 40000);
        assertTrue(game.getInt("replayPosition") > 0);
        // The new run records afresh, so 3 s in it holds fewer inputs than the whole best run.
        assertTrue(game.getInt("recordedCount") < recorded);
        quitRace();

        // On another track the ghost of this one does not ride.
        game.call("unlockTrack", 1);
        game.choose(20);
        game.choose(38);
        pick(1);
        game.choose(40);
        assertTrue(game.waitForPage(97, 2000));
        game.press(FIRE);
        // Allows 15 s, since this wait also spans page 69.
        assertTrue(game.waitForPage(70, 15000));
        assertFalse((Boolean) game.get("showOpponent"));
        quitRace();
    }

    @Test
    public void freestyleScoresLandedTricksAndUnlocksTheNextArenaAtItsTarget() throws Exception {
        game.choose(20);
        game.choose(39);
        assertEquals(55, game.page());
        assertTrue((Boolean) game.call("isArenaLocked", 1));
        rideFirstEntry(95);
        // Read before the run; the next arena opens once the score reaches this target.
        int target = (Integer) game.call("getTrackTarget", 2, 0);
        rideWithHeldTricks();

        // The 60 seconds are up: the run ends won, its score is the arena's best for the bike and
        // at the target the next arena is open.
        assertEquals(71, game.page());
        assertTrue((Boolean) game.get("playerWon"));
        int scored = game.getInt("score");
        assertTrue(scored >= target);
        // Held tricks score 50 each and a long jump with none 25.
        assertEquals(0, scored % 25);
        assertEquals(scored, (int) (Integer) game.call("getBestScore", 0, 0, 0));
        assertFalse((Boolean) game.call("isArenaLocked", 1));
        assertTrue((Boolean) game.call("isArenaLocked", 2));
        // The result text reports the unlock.
        assertTrue(((String) game.call("getResultText")).indexOf("New track unlocked!") >= 0);
        leaveResults(55);
    }

    @Test
    public void brakingAtTheStartPassesTheFirstLessonAndMarksIt() throws Exception {
        startLesson(0);
        assertFalse((Boolean) game.call("hasAchievement", 0));
        game.hold(LEFT);
        assertTrue(game.waitForPage(71, 5000));
        game.release(LEFT);
        assertTrue((Boolean) game.get("playerWon"));
        assertTrue((Boolean) game.call("hasAchievement", 0));
        assertFalse((Boolean) game.call("hasAchievement", 1));
        leaveResults(30);
    }

    @Test
    public void aHeldTrickPassesTheFourthLessonChosenWithTheArrowKeys() throws Exception {
        startLesson(3);
        assertEquals(3, game.getInt("currentTrack"));
        rideWithHeldTricks();
        assertTrue((Boolean) game.get("playerWon"));
        assertTrue((Boolean) game.call("hasAchievement", 3));
        leaveResults(30);
    }

    @Test
    public void recordsUnlocksAndLessonMarksSurviveARestart() throws Exception {
        // A time, a score and unlocks as races leave them, then a lesson passed: the race's end
        // writes the save.
        startLesson(0);
        ((int[]) game.get("bestTimes"))[4] = 1 << 16 | 23 << 8 | 45;
        ((int[]) game.get("bestScores"))[5] = 2400;
        game.call("unlockTrack", 1);
        game.call("unlockArena", 1);
        // Holding LEFT at the start passes lesson 0 and ends the race, and the race's end writes
        // the save.
        game.hold(LEFT);
        assertTrue(game.waitForPage(71, 5000));
        game.release(LEFT);
        leaveResults(30);

        game.stop();
        // The same home, so the new run reads the record stores the last one wrote while its
        // static state starts fresh.
        game = GameRun.startAtMenu(home);
        assertEquals(1 << 16 | 23 << 8 | 45, ((int[]) game.get("bestTimes"))[4]);
        assertEquals(2400, ((int[]) game.get("bestScores"))[5]);
        assertTrue((Boolean) game.call("hasAchievement", 0));

        // The choosers take the unlocked track and arena to the bike choice and keep the next
        // ones locked: a locked track, arena or bike shows how it opens, and Back returns.
        game.choose(20);
        game.choose(38);
        pick(2);
        // Entry 2 stays locked and its page 54 shows text 9.
        assertTrue(game.waitForPage(54, 2000));
        assertEquals(game.call("getName", 9), game.call("getLabelText"));
        game.press(RIGHT_SOFT);
        assertEquals(51, game.page());
        // Entry 1 is unlocked, so picking it goes straight to the bike choice, page 60.
        pick(1);
        assertEquals(60, game.page());
        game.choose(41);
        // Item 41 is a locked bike, and its page 63 shows text 14.
        assertTrue(game.waitForPage(63, 2000));
        assertEquals(game.call("getName", 14), game.call("getLabelText"));
        game.press(RIGHT_SOFT);
        assertEquals(60, game.page());
        game.press(RIGHT_SOFT);
        assertEquals(51, game.page());
        game.press(RIGHT_SOFT);
        game.choose(39);
        pick(2);
        // Arena 2 stays locked and opens page 58.
        assertTrue(game.waitForPage(58, 2000));
        assertTrue(((String) game.call("getLabelText")).indexOf(" 150 ") > 0);
        game.press(RIGHT_SOFT);
        assertEquals(55, game.page());
        pick(1);
        assertEquals(60, game.page());
        game.press(RIGHT_SOFT);
        // Three backs: from the bike choice to the chooser, then to Play, then to the main menu.
        game.press(RIGHT_SOFT);
        game.press(RIGHT_SOFT);
        assertTrue(game.waitForPage(1, 2000));
    }
}

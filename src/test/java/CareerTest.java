import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import org.junit.Test;

/**
 * The career (mode 0): a cup race ridden to its end moves the bracket on, the career is saved and
 * continues after a restart, the bracket and the points table show it, and the cups won unlock by
 * the bike they were won on.
 */
public class CareerTest {

    private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, BACK = -7;

    /**
     * Play, Career, New career, then the bike with this item id and the career's intro: the career
     * hub. The locked MX 250 SE on the way shows how it opens, and Back returns to the choice.
     */
    private static void newCareer(GameRun game, int bike) throws Exception {
        game.choose(20);
        game.choose(37);
        game.choose(17);
        assertEquals(60, game.page());
        // Item 43 is the locked bike: its page shows name 13 instead of the intro.
        game.choose(43);
        assertTrue(game.waitForPage(63, 2000));
        assertEquals(game.call("getName", 13), game.call("getLabelText"));
        game.press(-7);
        assertTrue(game.waitForPage(60, 2000));
        game.choose(bike);
        assertTrue(game.waitForPage(93, 2000));
        assertEquals(game.call("getName", 203), game.call("getLabelText"));
        game.press(FIRE);
        assertEquals(10, game.page());
    }

    private static byte[] bytes(GameRun game, String field) throws Exception {
        // Cloned so the snapshot stays as it was while the game changes the live array.
        return ((byte[]) game.get(field)).clone();
    }

    /** The points table lists all 16 riders once each, the most rounds won first. */
    private static void assertRanked(GameRun game) throws Exception {
        byte[] ranking = bytes(game, "ranking");
        byte[] scores = bytes(game, "riderScores");
        boolean[] seen = new boolean[16];
        for (int r = 0; r < 16; r++) {
            seen[ranking[r]] = true;
            assertTrue(r == 0 || scores[ranking[r - 1]] >= scores[ranking[r]]);
        }
        for (boolean rider : seen) {
            assertTrue(rider);
        }
    }

    @Test
    public void wonCupRaceMovesTheBracketToTheNextRoundAndTheCareerSurvivesARestart() throws Exception {
        File home = GameRun.tempHome("career");
        GameRun game = GameRun.startAtMenu(home);
        newCareer(game, 40);
        // The new cup's bracket pairs all 16 riders, the player (rider 0) in the first match.
        byte[] first = bytes(game, "bracketLeft");
        byte[] second = bytes(game, "bracketRight");
        assertEquals(0, first[0]);
        boolean[] seen = new boolean[16];
        for (int m = 0; m < 8; m++) {
            seen[first[m]] = true;
            seen[second[m]] = true;
        }
        for (boolean rider : seen) {
            assertTrue(rider);
        }

        // Standings shows the draw two matches at a time: down brings the later ones into view
        // and holds at the last two, and up brings the first ones back. OK goes on to the points
        // table, whose rows scroll the same way, and its OK back to the hub.
        game.choose(45);
        assertEquals(11, game.page());
        for (int i = 0; i < 8; i++) {
            // Eight downs with only eight matches, shown two at a time: the selection stops at 6,
            // the first of the last pair.
            game.press(DOWN);
        }
        assertEquals(6, game.getInt("bracketSelection"));
        game.press(UP);
        assertEquals(5, game.getInt("bracketSelection"));
        game.press(FIRE);
        assertTrue(game.waitForPage(12, 2000));
        for (int i = 0; i < 13; i++) {
            // Thirteen downs is more than the list needs; the selection stops at 11.
            game.press(DOWN);
        }
        assertEquals(11, game.getInt("standingsSelection"));
        game.press(FIRE);
        assertTrue(game.waitForPage(10, 2000));

        // Ride: the first cup's first track against the rider of match 0, three laps.
        game.choose(44);
        assertTrue(game.waitForPage(69, 10000));
        assertEquals(0, game.getInt("currentTrack"));
        assertTrue(game.waitForPage(70, 5000));
        // RIGHT stays held through the whole race; the 90 second wait is for all of it.
        game.hold(RIGHT);
        assertTrue(game.waitForPage(71, 90000));
        game.release(RIGHT);
        // The line ends the race once: the lap after the last, and the player beat the opponent.
        assertEquals(game.getInt("lapCount") + 1, game.getInt("playerLap"));
        assertTrue((Boolean) game.get("playerWon"));

        // OK shows the next round's bracket: the quarter final of the same cup, the player
        // against the winner of match 1; the won race scored and opened the next track.
        game.press(FIRE);
        assertTrue(game.waitForPage(68, 2000));
        assertEquals(0, game.getInt("cupIndex"));
        assertEquals(1, game.getInt("roundIndex"));
        byte[] winners = bytes(game, "matchWinners");
        byte[] left = bytes(game, "bracketLeft");
        byte[] right = bytes(game, "bracketRight");
        for (int m = 0; m < 4; m++) {
            // Winners of matches 2m and 2m+1 meet in quarter-final match m.
            assertEquals(winners[2 * m], left[m]);
            assertEquals(winners[2 * m + 1], right[m]);
            // Each odd match's winner is one of its two first-round riders.
            assertTrue(winners[m * 2 + 1] == first[m * 2 + 1] || winners[m * 2 + 1] == second[m * 2 + 1]);
        }
        // One point for the one race won.
        assertEquals(1, ((byte[]) game.get("riderScores"))[0]);
        assertFalse((Boolean) game.call("isTrackLocked", 1));
        assertTrue(((String) game.call("getResultText")).indexOf("New track unlocked!") >= 0);
        byte[] scores = bytes(game, "riderScores");
        // The quarter final's four matches scroll, and no match of the round before shows.
        for (int i = 0; i < 5; i++) {
            game.press(DOWN);
        }
        // Five downs over four matches stop at 2, the first of the last pair.
        assertEquals(2, game.getInt("bracketSelection"));
        // Continue shows the points table: the eight winners tie, and the player leads them on the
        // lower number.
        game.press(FIRE);
        assertTrue(game.waitForPage(13, 2000));
        assertRanked(game);
        // All eight winners have one point, and rider 0 comes first on the lower number.
        assertEquals(0, ((byte[]) game.get("ranking"))[0]);
        game.press(BACK);
        assertTrue(game.waitForPage(10, 2000));
        game.stop();

        // A new run on the same record stores continues the career where the race left it.
        game = GameRun.startAtMenu(home);
        game.choose(20);
        game.choose(37);
        // Item 18 continues the stored career instead of starting one.
        game.choose(18);
        assertEquals(10, game.page());
        assertEquals(1, game.getInt("roundIndex"));
        assertArrayEquals(left, bytes(game, "bracketLeft"));
        assertArrayEquals(right, bytes(game, "bracketRight"));
        assertArrayEquals(scores, bytes(game, "riderScores"));
        assertFalse((Boolean) game.call("isTrackLocked", 1));
        // Standings shows the stored quarter final and its pairings, with no winners yet.
        game.choose(45);
        assertEquals(11, game.page());
        assertEquals(1, game.getInt("playedRound"));
        assertArrayEquals(left, bytes(game, "playedLeft"));
        assertArrayEquals(right, bytes(game, "playedRight"));
        // -1 in every slot means no match of the round has a winner yet.
        assertArrayEquals(new byte[] {-1, -1, -1, -1, -1, -1, -1, -1}, bytes(game, "matchWinners"));
        game.press(FIRE);
        assertTrue(game.waitForPage(12, 2000));
        game.press(FIRE);
        assertTrue(game.waitForPage(10, 2000));
        game.choose(44);
        assertTrue(game.waitForPage(69, 10000));
        // The second track (index 1), opened by the win, is next.
        assertEquals(1, game.getInt("currentTrack"));
        game.stop();
    }

    @Test
    public void threeCupsWonOnTheSecondBikeRaiseItsCategoryRank() throws Exception {
        GameRun game = GameRun.startAtMenu(GameRun.tempHome("cups"));
        // Bit 0 unlocks model 0's second variant (item 41), which wins its category's second rank.
        game.set("unlockFlags", (byte) 1);
        newCareer(game, 41);
        // With playerWon set, each advanceCareer call counts as a race the player won.
        game.set("playerWon", true);
        // Three cups of four knockout rounds (8, 4, 2 and 1 matches for 16 riders) make 12 races,
        // 0..11; all but the last keep the career open.
        for (int race = 0; race < 11; race++) {
            game.call("advanceCareer", race);
            assertTrue((Boolean) game.get("careerActive"));
        }
        // The final of the third cup ends the career: the player leads the standings.
        game.call("advanceCareer", 11);
        assertFalse((Boolean) game.get("careerActive"));
        // One point per race won: 12 races give 12.
        assertEquals(12, ((byte[]) game.get("riderScores"))[0]);
        assertEquals(2, game.getInt("careerProgress"));
        assertEquals(0, game.getInt("freestyleProgress"));
        game.stop();
    }
}

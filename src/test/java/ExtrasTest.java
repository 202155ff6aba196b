import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The cheat codes, the text-fit report and the music, on a game whose JAD enables cheats. */
public class ExtrasTest {

    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        // Every test here shares this run, so each one leaves the game on the main menu where it
        // started.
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
        // "TRUE" in capitals turns the cheats on, so this code sets unlockFlags to 7.
        type(game, "*1111#");
        assertEquals(7, game.getInt("unlockFlags"));

        // This second run has a home of its own so that its save stays apart. Lower-case "true"
        // does not enable cheats, and the same code changes nothing.
        GameRun plain = GameRun.startAtMenu(GameRun.tempHome("nocheats"), "Enable-Cheats: true");
        int before = plain.getInt("unlockFlags");
        type(plain, "*1111#");
        assertEquals(before, plain.getInt("unlockFlags"));
        plain.stop();
    }

    @Test
    public void reportIsGreenWhileEveryTextFitsAndNamesATextThatOverflowsItsBox() throws Exception {
        // The same code toggles the report. It is an empty string while every text fits and null
        // once the report is off again.
        type(game, "*787#");
        assertEquals("", game.get("fitReport"));
        type(game, "*787#");
        assertNull(game.get("fitReport"));

        // The OK soft-key label (text 142) may be 150 px wide.
        String[] names = (String[]) game.get("names");
        String ok = names[142];
        names[142] = "OK, start the race now please";
        type(game, "*787#");
        // The report names the overflowing text by its number.
        assertEquals("142:1", game.get("fitReport"));
        // Turns the report off before the label is restored, so later tests see the usual text.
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
        // RIGHT raises the volume and LEFT lowers it. The menu theme keeps playing through each
        // change.
        game.press(-4);
        assertEquals(4, game.call("getVolumeLevel"));
        game.press(-3);
        game.press(-3);
        assertEquals(2, game.call("getVolumeLevel"));
        assertTrue((Boolean) game.call("isStarted", game.get("activePlayer")));
        game.press(-7);
        assertTrue(game.waitForPage(1, 2000));
    }

    /**
     * MicroEmulator finds no sound device here and never parses the music, so the Java Sound
     * parser checks that each /audio track is a Standard MIDI File that plays for a while.
     */
    @Test
    public void everyAudioTrackIsAStandardMidiFile() throws Exception {
        DataInputStream in = new DataInputStream(new FileInputStream("target/classes/audio"));
        // The header bytes before the track count are not checked here.
        in.skipBytes(3);
        int tracks = in.readUnsignedByte();
        for (int t = 0; t < tracks; t++) {
            // Each track entry starts with a flag that must be set.
            assertTrue(in.readBoolean());
            in.skipBytes(2);
            // The byte is signed, so a stored 0xFF reads as -1, which means the track carries MIDI
            // data of its own.
            int parent = in.readByte();
            if (parent != -1) {
                // A track that shares the player of a lower track has no data of its own.
                assertTrue(parent >= 0 && parent < t);
                continue;
            }
            // The length is an unsigned 16-bit count, so it can be at most 65535 bytes.
            byte[] midi = new byte[in.readUnsignedShort()];
            in.readFully(midi);
            Sequence sequence = MidiSystem.getSequence(new ByteArrayInputStream(midi));
            // The track must hold more than half a second (500000 µs) of music.
            assertTrue(sequence.getMicrosecondLength() > 500000);
        }
        in.close();
    }
}

/**
 * The ghost rider of a time trial, which is the replay of the best run recorded by
 * AppTHQMXTV (startRun, recordInput, saveBestRun, updateReplay).
 */
public class Ghost {

    /** The ghost's lap, set to 1 with the riders' laps at race start. */
    public static int lap;

    // At race start: empty the recording and rewind the stored best run.
    public static void reset() {
        // startRun does both parts, emptying the recording and rewinding the best run.
        AppTHQMXTV.startRun();
    }
}

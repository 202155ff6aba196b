/**
 * The game clock (despite the name, not audio): a millisecond counter that runs only while
 * started and not paused. A child clock follows its parent's time instead of the system clock.
 * Also holds the system time source and the shared unseeded random generator.
 */

import java.util.Random;
public class AudioPlayer {

    // Time-seeded and never reseeded, so it stays apart from the seeded effects generator.
    private static final Random random = new Random();

    /** Clock time in milliseconds. */
    public int position;

    private final AudioPlayer parent;
    private boolean running;
    // System time (root clock) or parent position (child clock) at the last advance.
    private long lastMark;

    public AudioPlayer(AudioPlayer parent) {
        this.parent = parent;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    // Raw int, any sign; randomBelow folds it into a range.
    public static int nextRandom() {
        return random.nextInt();
    }

    // Runs the clock on from where it stopped; position is kept, so this also ends a pause.
    public void start() {
        if (!running) {
            running = true;
            // A fresh mark leaves the stopped time out; without it the next advance would add the
            // whole pause.
            lastMark = source();
        }
    }

    public void resume() {
        start();
    }

    // Freezes the clock; the time until start/resume is not counted.
    public void pause() {
        running = false;
    }

    public void stop() {
        // Same as pause: position is kept and start goes on from it.
        running = false;
    }

    // Adds the time passed since the last advance (or start) while the clock runs. Called once
    // per processed frame.
    public void advance() {
        if (running) {
            long mark = source();
            // A child reads its parent's position, so it moves only while both clocks run and
            // skips what the parent skipped.
            position += (int) (mark - lastMark);
            lastMark = mark;
        }
    }

    private long source() {
        return parent == null ? now() : parent.position;
    }
}

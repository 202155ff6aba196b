/**
 * Per-model rating tables (speed, handling, acceleration) read by applySelection with the
 * selected model index. The game copies them into modelSpeed/modelHandling/modelAcceleration
 * but never reads those, so the values are simple ratings on a 1..10 scale.
 */
public class ModelStats {
    // Eight entries cover model indexes 0..7 (selectedEntry >> 2 for selectedEntry up to 31).
    public static final int[] speed = { 6, 8, 9, 7, 6, 8, 9, 7 };
    public static final int[] handling = { 8, 6, 7, 9, 8, 6, 7, 9 };
    public static final int[] acceleration = { 7, 7, 8, 6, 7, 7, 8, 6 };
}

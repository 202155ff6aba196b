/**
 * Per-scenery colour tables read by applySelection with the scenery set of the chosen track
 * (0..2): the sky colour at the top (drawSkyGradient), the sky colour it blends into towards
 * the horizon, and the colour of the ground under the track's surface tiles (drawBlockRows).
 */
public class ModelStats {
    // Set 0 dusk, set 1 rain, set 2 snow.
    public static final int[] skyTopColors = { 0x203060, 0x404C5C, 0x5878A8 };
    /**
     * All three tables share the index, so a new scenery set needs an entry in each.
     */
    public static final int[] skyHorizonColors = { 0xE08848, 0x8C98A4, 0xD8E4F0 };
    public static final int[] trackGroundColors = { 0x6B4423, 0x584838, 0xB8C8D8 };
}

/**
 * Fixed RGB colour tables for the race scenery and particle effects. Tables indexed by
 * scenerySet have one entry per scenery set (0..2).
 */
public class Palette {

    /** Spark colours, three shades (bright to dim) per scenery set: index set*3 + shade. */
    public static final int[] shades = {
        0xFFF0A0, 0xFFB040, 0xC06020,   // set 0: warm yellow to orange
        0xFFFFFF, 0xA0C8FF, 0x5078C0,   // set 1: white to blue
        0xE0FFA0, 0x90D040, 0x508020    // set 2: pale to dark green
    };

    /** Dust particle colour per scenery set (dirt browns). */
    public static final int[] tints = { 0x8B5A2B, 0x9C7A4A, 0x6E4B2A };

    /** Streak and boost colours over a particle's life, bright to dark. */
    public static final int[] glints = { 0xFFFFE0, 0xFFD060, 0xC08030 };

    /** Smoke puff colours over a puff's life, pale to dark grey-purple. */
    public static final int[] purples = { 0xD8D0E0, 0xC0B4CC, 0xA898B8, 0x907CA4, 0x786490, 0x604C78 };

    /** Exhaust smoke colours over a puff's life, light to dark grey. */
    public static final int[] fades = { 0xE0E0E0, 0xB0B0B0, 0x808080 };

    /**
     * Fill below the scrolling scenery strip, per scenery set: the near fields behind the track,
     * kept apart from the brown of the track's own surface tiles.
     */
    public static final int[] stripColors = { 0x5E6E34, 0x4E5C44, 0xC0CCD8 };

    /** Ground fill under the distant ground tiles, per scenery set: the far hills. */
    public static final int[] groundColors = { 0x3E4A2A, 0x3A4438, 0x8898A8 };

    /** Row backgrounds of the four-row list (names 182..185): blue, green, amber, red. */
    public static final int[] colors = { 0x2060A0, 0x208040, 0xA08020, 0xA03020 };
}

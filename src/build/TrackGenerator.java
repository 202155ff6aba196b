/*
 * Writes the track files the MIDlet loads for a race (AppTHQMXTV.getTrackResourceName:
 * track-0 .. track-11 for career and time trial, freestyle-track-0 .. freestyle-track-5 for the
 * freestyle arenas, tutorial-track-0 .. tutorial-track-5 for the lessons) into the directory given
 * as the first argument, in the layout AppTHQMXTV.parseTrack reads. Run by the Maven build as
 * `java src/build/TrackGenerator.java target/classes`.
 *
 * Layout (big-endian; every coordinate is a raw unit that parseTrack multiplies by 1.5 into
 * screen pixels, y grows downwards):
 *   s8 control count, s16 column count, s8 marker count, s8 object count;
 *   control count x (s16 x, s16 y): the ground line the bikes ride on (buildPathSegments), in
 *     ascending x, at most 64;
 *   s16 height of column 0, then one s8 per further column: height[n] = height[n - 1] - delta.
 *     Columns are 24 screen pixels (16 raw units) apart and are what drawTiles draws;
 *   one byte per two columns: the tile type of each column (high nibble first);
 *   marker count x (u8 kind, s16 x, s16 y): addNode, ascending x, 2..10 of them. The first is the
 *     start (the bikes are placed at it), kinds 0 and 2..7 set the opponent's speed zone, kind 1
 *     is the lap line; the last marker is the finish, where the finish pole stands;
 *   object count x (s16 x, s16 y, u8 info: bit 4 drawn in front of the bikes, low nibble type;
 *     type 3, a flag pole, has one more byte: bits 0-2 flag colour, bits 3-5 pole lean), at most
 *     30.
 *
 * A lap is the column range 0 .. columns - 1: a bike ten columns past its end is moved back by
 * one lap, and the screen draws the first columns again after the last. So each ground below
 * ends at the height it starts with, and the control points go on past the last column with the
 * first columns' ground, up to where the move back happens and a little further.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class TrackGenerator {

    /** Raw units between two columns (24 screen pixels / 1.5). */
    static final int COLUMN = 16;
    /** Columns between two control points of the ground line. */
    static final int CONTROL_STEP = 4;
    /** Columns of ground line past the lap end: the bikes are moved back 10 columns past it. */
    static final int OVERRUN = 16;
    /** How far above the ground the markers sit, in raw units; the bikes drop onto the ground. */
    static final int MARKER_LIFT = 16;

    /** Marker kinds (AppTHQMXTV.handleTrackMark). */
    static final int START = 0, LAP = 1, ZONE_SLOW = 3, ZONE_MID = 5, ZONE_FAST = 7;
    /** Object types: three decorations (sprites 85 + type per scenery set) and the flag pole. */
    static final int BUSH = 0, SIGN = 1, TREE = 2, FLAG = 3;
    /** Flag pole leans in the file (addObject remaps them). */
    static final int UPRIGHT = 0, LEAN_LEFT = 1, LEAN_RIGHT = 2;
    /** The one tile type the tracks use: a plain ground block. */
    static final int PLAIN = 0;

    /** The level ground, in raw units from the top. */
    static final int BASE = 130;

    /**
     * One track: its column count, the ground as (column, height) corners joined by straight
     * lines (the first at column 0, the last at the column count with the first height), the
     * markers as (kind, column) and the objects as (type, column, in front ? 1 : 0[, flag colour,
     * lean]).
     */
    static final class Track {
        final String name;
        final int columns;
        final int[][] ground;
        final int[][] markers;
        final int[][] objects;

        Track(String name, int columns, int[][] ground, int[][] markers, int[][] objects) {
            this.name = name;
            this.columns = columns;
            this.ground = ground;
            this.markers = markers;
            this.objects = objects;
        }
    }

    // ---- Ground shapes (column offset, height change); corners fall on control points ----

    /** A hill: eight columns up, a four-column top, eight columns down. */
    static int[][] hill(int at, int rise) {
        // Corners land on control points only when at is a multiple of CONTROL_STEP; otherwise the
        // curve rounds them off. A hill takes 20 columns.
        return new int[][] {{at, 0}, {at + 8, rise}, {at + 12, rise}, {at + 20, 0}};
    }

    /**
     * A jump: eight columns of ramp, then eight of landing slope. The bike leaves the ground at
     * the top; a shorter, steeper drop would pitch it nose first into the foot of the drop.
     */
    static int[][] jump(int at, int rise) {
        return new int[][] {{at, 0}, {at + 8, rise}, {at + 16, 0}};
    }

    /** A double: two jumps back to back. */
    static int[][] twin(int at, int rise) {
        // A twin takes 32 columns, so the next shape may start at at + 32 or later.
        return new int[][] {{at, 0}, {at + 8, rise}, {at + 16, 0}, {at + 24, rise}, {at + 32, 0}};
    }

    /** Joins shapes into the corner list of a lap of the given length, flat between them. */
    static int[][] ground(int columns, int[][]... shapes) {
        // The two extra corners are the flat start at column 0 and the lap end.
        int count = 2;
        for (int[][] shape : shapes) {
            count += shape.length;
        }
        int[][] corners = new int[count][];
        int n = 0;
        corners[n++] = new int[] {0, BASE};
        for (int[][] shape : shapes) {
            for (int[] corner : shape) {
                // A rise lifts the ground, so it is subtracted from BASE. For example, rise 24
                // puts the top at y 106.
                corners[n++] = new int[] {corner[0], BASE - corner[1]};
            }
        }
        // Ending at BASE, the height the lap starts with, lets the ground join up when the lap
        // repeats.
        corners[n] = new int[] {columns, BASE};
        return corners;
    }

    /**
     * The usual markers: start at column 8, the opponent's speed zones (fast on the first
     * straight, slow over the middle, middling after it), the lap line near the end.
     */
    static int[][] raceMarkers(int columns) {
        // These columns ascend only when the lap is longer than about 34 columns; every race track
        // has at least 96.
        return new int[][] {{START, 8}, {ZONE_FAST, 16}, {ZONE_SLOW, columns / 2},
                {ZONE_MID, columns / 2 + 8}, {LAP, columns - 6}};
    }

    /** Markers of the freestyle arenas and lessons: start and end; nothing counts laps there. */
    static int[][] plainMarkers(int columns) {
        // Two markers is the fewest the reader takes.
        return new int[][] {{START, 8}, {LAP, columns - 6}};
    }

    /** A few objects: a flag pole at the start, bushes, a sign and a tree along the way. */
    static int[][] objects(int columns) {
        return new int[][] {
            {FLAG, 6, 0, 1, UPRIGHT},
            {BUSH, 14, 0},
            {SIGN, columns / 3, 0},
            {TREE, columns / 2, 0},
            {BUSH, columns / 2 + 3, 1},
            {FLAG, columns - 8, 0, 2, LEAN_RIGHT},
        };
    }

    static final Track[] TRACKS = {
        // Career and time trial: scenery set 0 (tracks 0-3), 1 (4-7), 2 (8-11).
        new Track("track-0", 96, ground(96, hill(20, 24), jump(48, 24), hill(68, 32)),
                raceMarkers(96), objects(96)),
        new Track("track-1", 104, ground(104, hill(20, 32), jump(48, 32), hill(72, 24)),
                raceMarkers(104), objects(104)),
        new Track("track-2", 112, ground(112, jump(20, 32), hill(40, 40), twin(68, 24)),
                raceMarkers(112), objects(112)),
        new Track("track-3", 120, ground(120, hill(20, 40), twin(44, 32), hill(80, 48)),
                raceMarkers(120), objects(120)),
        new Track("track-4", 112, ground(112, hill(20, 32), hill(44, 48), jump(72, 40)),
                raceMarkers(112), objects(112)),
        new Track("track-5", 120, ground(120, jump(20, 40), hill(40, 32), twin(68, 32)),
                raceMarkers(120), objects(120)),
        new Track("track-6", 128,
                ground(128, hill(20, 48), jump(44, 40), hill(64, 56), jump(92, 32)),
                raceMarkers(128), objects(128)),
        new Track("track-7", 128, ground(128, twin(20, 32), hill(56, 64), jump(84, 48)),
                raceMarkers(128), objects(128)),
        new Track("track-8", 128, ground(128, hill(20, 56), jump(48, 48), twin(72, 40)),
                raceMarkers(128), objects(128)),
        new Track("track-9", 136,
                ground(136, jump(20, 48), hill(40, 64), jump(68, 56), hill(88, 48)),
                raceMarkers(136), objects(136)),
        new Track("track-10", 136, ground(136, twin(20, 40), hill(52, 72), twin(80, 48)),
                raceMarkers(136), objects(136)),
        new Track("track-11", 144,
                ground(144, hill(20, 64), jump(44, 56), hill(64, 80), twin(96, 48)),
                raceMarkers(144), objects(144)),
        // Freestyle arenas: ramps high enough for a turn in the air; scenery set 0 (arenas 0-1),
        // 1 (2-3), 2 (4-5).
        new Track("freestyle-track-0", 80, ground(80, jump(20, 80), jump(44, 96)),
                plainMarkers(80), objects(80)),
        new Track("freestyle-track-1", 80, ground(80, jump(20, 96), jump(44, 112)),
                plainMarkers(80), objects(80)),
        new Track("freestyle-track-2", 88, ground(88, jump(20, 96), twin(36, 96)),
                plainMarkers(88), objects(88)),
        new Track("freestyle-track-3", 88, ground(88, jump(20, 96), jump(40, 112), jump(60, 96)),
                plainMarkers(88), objects(88)),
        new Track("freestyle-track-4", 96, ground(96, jump(20, 112), twin(36, 96), jump(68, 128)),
                plainMarkers(96), objects(96)),
        new Track("freestyle-track-5", 96, ground(96, jump(20, 128), jump(40, 128), jump(64, 128)),
                plainMarkers(96), objects(96)),
        // Tutorial lessons (scenery set 0): flat to learn the throttle, then hills and jumps.
        new Track("tutorial-track-0", 80, ground(80), plainMarkers(80), objects(80)),
        new Track("tutorial-track-1", 80, ground(80, hill(24, 24), hill(48, 24)),
                plainMarkers(80), objects(80)),
        new Track("tutorial-track-2", 80, ground(80, jump(24, 64), jump(48, 64)),
                plainMarkers(80), objects(80)),
        new Track("tutorial-track-3", 80, ground(80, jump(24, 96), jump(48, 96)),
                plainMarkers(80), objects(80)),
        new Track("tutorial-track-4", 80, ground(80, twin(24, 80), jump(56, 96)),
                plainMarkers(80), objects(80)),
        new Track("tutorial-track-5", 88, ground(88, jump(20, 96), hill(36, 40), jump(60, 112)),
                plainMarkers(88), objects(88)),
    };

    /**
     * The height of the ground at a control point: the corners joined by straight lines,
     * repeating every lap.
     */
    static int controlHeight(Track t, int control) {
        // Controls past the lap take the height of the same column one lap earlier. For example,
        // with 96 columns, control 26 (column 104) reads column 8, so the overrun repeats the
        // first columns' ground.
        int c = control * CONTROL_STEP % t.columns;
        for (int i = 1; i < t.ground.length; i++) {
            int[] a = t.ground[i - 1];
            int[] b = t.ground[i];
            if (c <= b[0]) {
                // Equal corner columns would divide by zero, so that case takes the later corner's
                // height. Integer division truncates: from (0,130) to (8,106), column 4 gives 130
                // - 24*4/8 = 118.
                return b[0] == a[0] ? b[1] : a[1] + (b[1] - a[1]) * (c - a[0]) / (b[0] - a[0]);
            }
        }
        throw new IllegalStateException(t.name + ": the ground ends before column " + c);
    }

    /**
     * The height of the ground line the game builds through the control points (a Catmull-Rom
     * curve, as AppTHQMXTV.cubicInterpolate) at a column, so that the drawn columns stand where
     * the bikes ride.
     */
    static int height(Track t, int column) {
        // This is the index of the last control written by write. The clamps below keep p2 and p3
        // on written points.
        int last = (t.columns + OVERRUN) / CONTROL_STEP;
        int k = column / CONTROL_STEP;
        double u = (column % CONTROL_STEP) / (double) CONTROL_STEP;
        double p0 = controlHeight(t, Math.max(0, k - 1));
        double p1 = controlHeight(t, k);
        double p2 = controlHeight(t, Math.min(last, k + 1));
        double p3 = controlHeight(t, Math.min(last, k + 2));
        double m1 = (p2 - p0) / 2;
        double m2 = (p3 - p1) / 2;
        double u2 = u * u;
        double u3 = u2 * u;
        // Hermite form with tangents (p2 - p0) / 2. At u = 0 it returns p1, so a column on a
        // control point matches controlHeight. On flat ground all four points are equal and the
        // weights sum to one, giving BASE.
        return (int) Math.round(p1 * (2 * u3 - 3 * u2 + 1) + m1 * (u3 - 2 * u2 + u)
                + p2 * (3 * u2 - 2 * u3) + m2 * (u3 - u2));
    }

    static byte[] write(Track t) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The controls cover columns 0 .. columns + OVERRUN. For example, 96 columns gives (96 +
        // 16) / 4 + 1 = 29 controls, the last at column 112; 144 columns gives 41, within the 64
        // limit.
        int controls = (t.columns + OVERRUN) / CONTROL_STEP + 1;
        if (controls > 64 || t.columns > 256 || t.markers.length > 10 || t.objects.length > 30) {
            throw new IllegalStateException(t.name + " does not fit the reader's arrays");
        }
        // A multiple of eight both ends the lap on a control point and makes the column count
        // even, so the tile loop below writes whole bytes. It also makes controlHeight's wrap put
        // every control past the lap on a column of the first stretch.
        if (t.columns % (2 * CONTROL_STEP) != 0) {
            throw new IllegalStateException(t.name + ": the lap must end on a control point");
        }
        for (int i = 1; i < t.ground.length; i++) {
            // A shape running past the lap end also fails here, because the closing corner at the
            // column count then comes before it.
            if (t.ground[i][0] < t.ground[i - 1][0]) {
                throw new IllegalStateException(t.name + ": ground shapes overlap at column "
                        + t.ground[i][0]);
            }
        }
        out.writeByte(controls);
        out.writeShort(t.columns);
        out.writeByte(t.markers.length);
        out.writeByte(t.objects.length);
        for (int i = 0; i < controls; i++) {
            int column = i * CONTROL_STEP;
            // For example, control 3 sits at column 12, which is raw x 192.
            out.writeShort(column * COLUMN);
            out.writeShort(controlHeight(t, i));
        }
        out.writeShort(height(t, 0));
        for (int n = 1; n < t.columns; n++) {
            // A positive delta means the ground rises, since y grows downwards. writeByte keeps
            // only the low eight bits, so each difference must lie in -128..127.
            out.writeByte(height(t, n - 1) - height(t, n));
        }
        for (int n = 0; n < t.columns; n += 2) {
            // The high nibble is the even column and the low nibble the odd one.
            out.writeByte(PLAIN << 4 | PLAIN);
        }
        for (int[] m : t.markers) {
            out.writeByte(m[0]);
            out.writeShort(m[1] * COLUMN);
            // Lifting the marker means subtracting, since y grows downwards.
            out.writeShort(height(t, m[1]) - MARKER_LIFT);
        }
        for (int[] o : t.objects) {
            out.writeShort(o[1] * COLUMN);
            out.writeShort(height(t, o[1]));
            out.writeByte((o[2] != 0 ? 0x10 : 0) | o[0]);
            if (o[0] == FLAG) {
                // Colour and lean are written as single set bits in their three-bit fields, so
                // both must be 0..2. For example, colour 2 with LEAN_RIGHT gives 1 << 2 | 1 << 5 =
                // 0x24.
                out.writeByte(1 << o[3] | 1 << (3 + o[4]));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        File dir = new File(args[0]);
        // The return value is ignored. If the directory cannot be made, the FileOutputStream below
        // throws.
        dir.mkdirs();
        for (Track t : TRACKS) {
            // The whole track is built and checked before its file is opened. A track that throws
            // therefore leaves any existing file of that name untouched.
            byte[] data = write(t);
            try (FileOutputStream f = new FileOutputStream(new File(dir, t.name))) {
                f.write(data);
            }
        }
        System.out.println("wrote " + TRACKS.length + " tracks to " + dir);
    }
}

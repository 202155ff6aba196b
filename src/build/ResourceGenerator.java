/*
 * Writes the game's resource files into the directory given as the first argument, in the byte
 * layouts the MIDlet reads: the three bitmap fonts (/fnt), the sprite table (/outfits), the pixel
 * data (/images), the language files (/en /de /es /fr /it), the text-fit limits (/$check), the
 * music (/audio, Standard MIDI Files) and the splash logos. The art is plain
 * placeholder blocks; the font glyphs are drawn from a JDK font. Run by the Maven build as
 * `java src/build/ResourceGenerator.java target/classes`.
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class ResourceGenerator {

    /** Palette 0, shared by every image: index 0 is transparent, the rest are flat colours. */
    static final int[] PALETTE = {
        0xFF00FF, 0xF0F0F0, 0x000000, 0x8B5A2B, 0x5A8C3C, 0x3C78C8, 0xC83C3C, 0xE6C83C,
        0x808080, 0x503C28, 0x9BC8F0, 0x2C2C2C
    };
    /**
     * These are indexes into PALETTE, and they are what each pixel byte holds.
     */
    static final int WHITE = 1, BLACK = 2, BROWN = 3, GREEN = 4, BLUE = 5, RED = 6, YELLOW = 7,
            GREY = 8, DARK_BROWN = 9, SKY = 10, DARK = 11;

    /** Graphics anchors used by the sprite records. */
    static final int TOP_LEFT = 20, BOTTOM_CENTRE = 33, CENTRE = 3;

    /** Sprite ids 1 to 3 hold the glyph sheets of fonts 0 to 2; no other code draws them. */
    static final int FIRST_FONT_SPRITE = 1;
    /**
     * Must equal the 110-row sprite group DbGenerator writes to /db. outfitsFile writes every
     * entry, so each must be filled before it runs.
     */
    static final int SPRITE_COUNT = 110;
    /**
     * Every placeholder sprite offers this many frames, all the same block: the race draws the
     * riders with their angle (0..31) as the frame.
     */
    static final int PLACEHOLDER_FRAMES = 32;

    /**
     * imageSizes and imagePixels are parallel lists. Entry i of each is image i, the number
     * addImage returns and sprite records reference.
     */
    static final List<int[]> imageSizes = new ArrayList<>();
    static final List<byte[]> imagePixels = new ArrayList<>();
    static final byte[][] sprites = new byte[SPRITE_COUNT][];

    public static void main(String[] args) throws IOException {
        File out = new File(args[0]);
        out.mkdirs();
        byte[][] fontRecords = new byte[3][];
        byte[][] glyphTables = new byte[3][];
        // Titles, then menus and soft keys, then body text and the HUD.
        int[] fontSizes = {14, 13, 11};
        // Fonts go first so sprites 1 to 3 are already set when buildPlaceholders fills the gaps.
        // In the other order, three spare 8x8 images would be added.
        for (int f = 0; f < 3; f++) {
            buildFont(f, fontSizes[f], fontRecords, glyphTables);
        }
        buildPlaceholders();
        // The sprite and pixel files are written only after the last addImage call, since they
        // write out the full lists.
        write(new File(out, "fnt"), fontFile(glyphTables, fontRecords));
        write(new File(out, "outfits"), outfitsFile());
        write(new File(out, "images"), imagesFile());
        String[] languages = {"en", "de", "es", "fr", "it"};
        for (int i = 0; i < languages.length; i++) {
            write(new File(out, languages[i]), languageFile(i));
        }
        write(new File(out, "$check"), checkFile());
        write(new File(out, "audio"), audioFile());
        int[] logoColours = {0x202020, 0x203040, 0x304020};
        String[] logoNames = {"logo.png", "logo.png2", "logo.png3"};
        for (int i = 0; i < 3; i++) {
            BufferedImage logo = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = logo.createGraphics();
            g.setColor(new Color(logoColours[i]));
            g.fillRect(0, 0, 200, 100);
            g.dispose();
            ImageIO.write(logo, "png", new File(out, logoNames[i]));
        }
    }

    // ---------------------------------------------------------------------------------------
    // Fonts
    // ---------------------------------------------------------------------------------------

    /** Latin-1 letters the five languages use, drawn after characters 33 to 126. */
    static final String LATIN1 = "\u00a1\u00bf\u00c0\u00c4\u00c9\u00d6\u00dc\u00df\u00e0\u00e1\u00e2\u00e4\u00e7\u00e8\u00e9"
            + "\u00ea\u00eb\u00ec\u00ed\u00ee\u00ef\u00f1\u00f2\u00f3\u00f4\u00f6\u00f9\u00fa\u00fb\u00fc";

    /** The characters of the glyph sheet, in cell order; glyph indices are signed bytes. */
    static String glyphChars() {
        StringBuilder chars = new StringBuilder();
        for (char c = 33; c <= 126; c++) {
            chars.append(c);
        }
        // 94 printable ASCII characters plus 30 Latin-1 letters make 124 cells, indices 0 to 123.
        // At most 4 more fit before an index passes 127 and no longer fits a signed byte.
        // Translated texts may use only these letters to get a glyph.
        return chars.append(LATIN1).toString();
    }

    /**
     * Draws the glyph characters of a JDK sans-serif font into a sheet of equal cells, white with a
     * black outline, and builds the font record and glyph table the MIDlet's bitmap-font code reads.
     */
    static void buildFont(int font, int size, byte[][] records, byte[][] tables) {
        Font awtFont = new Font(Font.SANS_SERIF, font == 0 ? Font.BOLD : Font.PLAIN, size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(awtFont);
        String chars = glyphChars();
        int cellW = 0;
        for (int i = 0; i < chars.length(); i++) {
            // The extra 2 leave one pixel each side for the outline.
            cellW = Math.max(cellW, fm.charWidth(chars.charAt(i)) + 2);
        }
        // Ascent plus descent, plus one outline pixel above and below.
        int cellH = fm.getAscent() + fm.getDescent() + 2;
        int columns = 16;
        int rows = (chars.length() + columns - 1) / columns;
        int sheetW = columns * cellW;
        int sheetH = rows * cellH;
        BufferedImage sheet = new BufferedImage(sheetW, sheetH, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = sheet.createGraphics();
        g.setFont(awtFont);
        g.setColor(Color.WHITE);
        for (int cell = 0; cell < chars.length(); cell++) {
            // Each glyph starts one pixel into its cell, with its baseline the ascent below that.
            g.drawString(String.valueOf(chars.charAt(cell)), (cell % columns) * cellW + 1,
                    (cell / columns) * cellH + 1 + fm.getAscent());
        }
        g.dispose();
        byte[] pixels = new byte[sheetW * sheetH];
        for (int y = 0; y < sheetH; y++) {
            for (int x = 0; x < sheetW; x++) {
                // The sheet is drawn white on black, so the blue byte above 127 marks a glyph
                // pixel.
                if ((sheet.getRGB(x, y) & 0xFF) > 127) {
                    pixels[y * sheetW + x] = WHITE;
                }
            }
        }
        // Every empty pixel next to a glyph pixel in the same cell becomes outline.
        byte[] outlined = pixels.clone();
        // The outline is judged from the unchanged pixels array. It grows one pixel and never
        // spreads from outline pixels just set.
        for (int y = 0; y < sheetH; y++) {
            for (int x = 0; x < sheetW; x++) {
                if (pixels[y * sheetW + x] != 0) {
                    continue;
                }
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        int nx = x + dx, ny = y + dy;
                        // The cell test keeps a glyph's outline out of the neighbouring cell,
                        // which is another glyph's image.
                        if (nx >= 0 && ny >= 0 && nx < sheetW && ny < sheetH
                                && nx / cellW == x / cellW && ny / cellH == y / cellH
                                && pixels[ny * sheetW + nx] == WHITE) {
                            outlined[y * sheetW + x] = BLACK;
                        }
                    }
                }
            }
        }
        int image = addImage(sheetW, sheetH, outlined);
        // One reference and a cell smaller than the sheet: glyph n is cell n of the sheet.
        sprites[FIRST_FONT_SPRITE + font] = sprite(TOP_LEFT, cellW, cellH, new int[] {image});

        // 12 header bytes plus one advance for each character 33 to 255 (223 bytes). Bytes 3-6, 8
        // and 9 stay 0.
        byte[] record = new byte[12 + 223];
        record[0] = 1;                       // Bitmap font.
        record[1] = (byte) cellW;            // No gap between glyphs.
        record[2] = (byte) fm.charWidth(' '); // Advance of a space and other unlisted chars.
        // The sprite holding this font's sheet, 1 to 3.
        record[7] = (byte) (FIRST_FONT_SPRITE + font);
        record[10] = 1;                      // Per-character advances follow.
        record[11] = (byte) font;            // Glyph table of this font.
        for (char c = 33; c <= 255; c++) {
            // A listed character advances by its width plus 1. Any other character advances by a
            // whole cell.
            record[12 + c - 33] = (byte) (chars.indexOf(c) >= 0 ? fm.charWidth(c) + 1 : cellW);
        }
        records[font] = record;

        // Two 223-byte halves: the glyph index for characters 33 to 255, then the shadow glyph, -1
        // for every character.
        byte[] table = new byte[446];
        for (int c = 33; c <= 255; c++) {
            // Characters without a glyph show as missing, and no glyph has a shadow.
            int glyph = chars.indexOf((char) c);
            table[c - 33] = (byte) (glyph >= 0 ? glyph : (c == 160 ? -1 : -2));
            table[223 + c - 33] = -1;
        }
        tables[font] = table;
    }

    static byte[] fontFile(byte[][] tables, byte[][] records) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        // Tables and records are numbered in write order. Byte 11 of a record names its table by
        // that number.
        out.writeByte(tables.length);
        for (byte[] table : tables) {
            out.writeShort(table.length);
            out.write(table);
        }
        out.writeByte(records.length);
        for (byte[] record : records) {
            out.writeShort(record.length);
            out.write(record);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Sprites and images
    // ---------------------------------------------------------------------------------------

    /** Flat blocks of a size and colour that fit what each sprite id shows. */
    static void buildPlaceholders() {
        // Ranges are inclusive. Sprites 1 to 3 are the fonts, and 4 to 6 get the grey fill below.
        placeholder(0, 0, 48, 48, GREY, CENTRE);                 // Logo badge in dialogs.
        placeholder(7, 8, 12, 12, WHITE, TOP_LEFT);              // Tick box off / on.
        levelMeter();                                            // Level meter, sprites 9 and 10.
        placeholder(11, 12, 48, 48, DARK, TOP_LEFT);             // Grid tiles.
        placeholder(13, 13, 32, 32, DARK_BROWN, TOP_LEFT);       // Tiled background.
        placeholder(14, 20, 20, 24, RED, BOTTOM_CENTRE);         // Player rider poses.
        placeholder(21, 32, 20, 24, BLUE, BOTTOM_CENTRE);        // Opponent riders.
        placeholder(33, 39, 20, 24, GREY, BOTTOM_CENTRE);        // Ghost rider.
        wheel(40, 41, DARK);                                     // Wheels, model 0.
        chassis(42, 47, RED);                                    // Bike frames, model 0.
        wheel(48, 49, DARK);                                     // Wheels, model 1.
        chassis(50, 55, BLUE);                                   // Bike frames, model 1.
        placeholder(56, 61, 16, 16, YELLOW, TOP_LEFT);           // Menu icons.
        placeholder(62, 62, 12, 12, RED, TOP_LEFT);              // Lock.
        placeholder(63, 63, 20, 10, GREEN, TOP_LEFT);            // "New" mark.
        placeholder(64, 64, 10, 10, WHITE, TOP_LEFT);            // Default mark.
        placeholder(65, 66, 24, 24, YELLOW, CENTRE);             // Boost ring.
        placeholder(67, 84, 24, 24, BROWN, TOP_LEFT);            // Terrain tiles.
        placeholder(85, 96, 16, 32, GREEN, BOTTOM_CENTRE);       // Track-side objects.
        placeholder(97, 99, 12, 16, RED, BOTTOM_CENTRE);         // Flags.
        placeholder(100, 100, 6, 48, WHITE, BOTTOM_CENTRE);      // Finish pole.
        placeholder(101, 103, 24, 24, DARK_BROWN, TOP_LEFT);     // Ground.
        placeholder(104, 106, 24, 16, GREEN, TOP_LEFT);          // Ground strip.
        placeholder(107, 109, 64, 32, SKY, BOTTOM_CENTRE);       // Distant scenery.
        // This runs last so it fills only ids no call above set. outfitsFile needs every entry
        // filled.
        for (int id = 0; id < SPRITE_COUNT; id++) {
            if (sprites[id] == null) {
                placeholder(id, id, 8, 8, GREY, TOP_LEFT);
            }
        }
    }

    /** Frame n of the level meter fills n quarters of its bar, for levels 0 to 4. */
    static void levelMeter() {
        int w = 40, h = 10;
        int[] refs = new int[PLACEHOLDER_FRAMES];
        for (int level = 0; level < 5; level++) {
            byte[] pixels = new byte[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    boolean border = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                    // Pixels left of level * w / 4 turn yellow, so level 2 fills x < 20 of 40. The
                    // border is drawn over that.
                    pixels[y * w + x] = (byte) (border ? WHITE : x < level * w / 4 ? YELLOW : DARK);
                }
            }
            refs[level] = addImage(w, h, pixels);
        }
        // Frames 5 to 31 repeat the full bar, so any frame up to 31 has an image.
        for (int i = 5; i < refs.length; i++) {
            refs[i] = refs[4];
        }
        sprites[9] = sprite(TOP_LEFT, w, h, refs);
        sprites[10] = sprite(TOP_LEFT, w, h, refs);
    }

    /**
     * A wheel, drawn centred on the wheel body with the distance rolled as its time: four
     * images of a ring with a spoke a quarter turn apart, stepped through one per time unit, so
     * the wheel turns as the bike moves.
     */
    static void wheel(int first, int last, int colour) {
        int size = 24;
        int[] refs = new int[4];
        for (int step = 0; step < 4; step++) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            g.setColor(new Color(PALETTE[colour]));
            g.setStroke(new java.awt.BasicStroke(3));
            g.drawOval(2, 2, size - 5, size - 5);
            // Each step turns the spoke an eighth of a turn. The line runs through the centre both
            // ways, so after four steps it looks as it did at step 0.
            double a = -step * Math.PI / 4;
            g.drawLine(size / 2 - (int) (9 * Math.cos(a)), size / 2 - (int) (9 * Math.sin(a)),
                    size / 2 + (int) (9 * Math.cos(a)), size / 2 + (int) (9 * Math.sin(a)));
            g.dispose();
            refs[step] = addImage(size, size, indexed(image, colour));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Same header as sprite(), but with four animation steps. The catch only satisfies the
        // checked exception; writes to a ByteArrayOutputStream do not fail.
        try {
            out.writeShort(0);
            out.writeByte(CENTRE);
            out.writeByte(1);                // One time unit per step.
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(size);
            out.writeByte(size);
            out.writeByte(0);
            out.writeByte(4);                // Four steps: (frame, transform, dx, dy).
            for (int step = 0; step < 4; step++) {
                out.write(new byte[] {(byte) step, 0, 0, 0});
            }
            out.writeShort(refs.length);
            for (int ref : refs) {
                out.writeShort(ref);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        for (int id = first; id <= last; id++) {
            // toByteArray gives each id its own copy of the record.
            sprites[id] = bytes.toByteArray();
        }
    }

    /**
     * A bike frame, drawn centred on the bike's main body with its angle as the frame: frame n
     * is a bar with a dark nose at the front, turned n / 32 of a full turn anticlockwise.
     */
    static void chassis(int first, int last, int colour) {
        int size = 40;
        int[] refs = new int[32];
        for (int n = 0; n < 32; n++) {
            BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            // In Java2D's y-down space a negative angle turns anticlockwise on screen. n = 8 is a
            // quarter turn, with the nose pointing up.
            g.rotate(-n * Math.PI / 16, size / 2.0, size / 2.0);
            g.setColor(new Color(PALETTE[colour]));
            g.fillRect(4, size / 2 - 5, size - 8, 10);
            g.setColor(new Color(PALETTE[DARK]));
            // The nose is drawn in exact PALETTE[DARK], the one colour indexed() keeps as DARK.
            g.fillRect(size - 12, size / 2 - 5, 8, 10);
            g.dispose();
            refs[n] = addImage(size, size, indexed(image, colour));
        }
        for (int id = first; id <= last; id++) {
            sprites[id] = sprite(CENTRE, size, size, refs);
        }
    }

    /**
     * The palette indexes of a drawn image: transparent where nothing was drawn, the dark colour
     * where it was drawn dark, the given colour elsewhere.
     */
    static byte[] indexed(BufferedImage image, int colour) {
        int w = image.getWidth(), h = image.getHeight();
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int argb = image.getRGB(x, y);
                // Alpha 128 or more counts as drawn. Only pixels exactly PALETTE[DARK] map to
                // DARK. Any other drawn colour, blended edges included, becomes the given colour.
                if ((argb >>> 24) >= 128) {
                    pixels[y * w + x] = (byte) ((argb & 0xFFFFFF) == PALETTE[DARK] ? DARK : colour);
                }
            }
        }
        return pixels;
    }

    static void placeholder(int first, int last, int w, int h, int colour, int anchor) {
        byte[] pixels = new byte[w * h];
        java.util.Arrays.fill(pixels, (byte) colour);
        int image = addImage(w, h, pixels);
        int[] refs = new int[PLACEHOLDER_FRAMES];
        // Every frame points at the same image, so 32 frames cost one image.
        java.util.Arrays.fill(refs, image);
        for (int id = first; id <= last; id++) {
            sprites[id] = sprite(anchor, w, h, refs);
        }
    }

    static int addImage(int w, int h, byte[] pixels) {
        // The MIDlet builds each image as a PNG in its 42466-byte buffer.
        if (93 + 3 * PALETTE.length + w * h + h > 42466) {
            throw new IllegalStateException("image " + w + "x" + h + " is too large for the MIDlet's buffer");
        }
        imageSizes.add(new int[] {w, h});
        imagePixels.add(pixels);
        return imageSizes.size() - 1;
    }

    /** A sprite record: palette 0, anchor, one-tick steps, no offset, the cell box, no parts. */
    static byte[] sprite(int anchor, int cellW, int cellH, int[] refs) {
        // A record is 12 bytes plus 2 per reference: 76 bytes for 32 frames.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(0);
            out.writeByte(anchor);
            out.writeByte(1);
            out.writeByte(0);
            out.writeByte(0);
            out.writeByte(cellW);
            out.writeByte(cellH);
            out.writeByte(0);
            out.writeByte(0);                // No animation steps.
            out.writeShort(refs.length);
            for (int ref : refs) {
                out.writeShort(ref);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return bytes.toByteArray();
    }

    static byte[] outfitsFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Three ignored bytes, then for each image a transform byte and a block index, which is
        // always the image's own number.
        out.write(new byte[3]);
        out.writeShort(imageSizes.size());
        for (int i = 0; i < imageSizes.size(); i++) {
            out.writeByte(0);                // No transform.
            out.writeShort(i);               // Each image has a block of its own.
        }
        // Sprite records follow back to back with no length. Each must be 12 bytes plus 2 per
        // reference, plus 4 per animation step.
        out.writeShort(SPRITE_COUNT);
        for (byte[] sprite : sprites) {
            out.write(sprite);
        }
        out.writeShort(1);
        out.writeShort(PALETTE.length);
        for (int rgb : PALETTE) {
            // writeByte keeps the low 8 bits, so these three calls write red, green and blue.
            out.writeByte(rgb >> 16);
            out.writeByte(rgb >> 8);
            out.writeByte(rgb);
        }
        return bytes.toByteArray();
    }

    static byte[] imagesFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Five ignored bytes, then the images with no count, in the same order as the blocks in
        // /outfits.
        out.write(new byte[5]);
        for (int i = 0; i < imageSizes.size(); i++) {
            out.writeShort(imageSizes.get(i)[0]);
            out.writeShort(imageSizes.get(i)[1]);
            out.write(imagePixels.get(i));
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Texts
    // ---------------------------------------------------------------------------------------

    static final Map<Integer, String> TEXTS = new TreeMap<>();

    static void text(int id, String text) {
        // A later call for the same id replaces the text. The TreeMap keeps ids sorted for the
        // language files.
        TEXTS.put(id, text);
    }

    static {
        text(0, "VF Live");
        text(1, "Controls");
        text(2, "Credits");
        text(3, "Paused");
        text(4, "Please wait...");
        text(5, "Loading...");
        text(8, "Win a career on every bike to unlock the difficulty. Still to win on:");
        text(9, "Win the career race on the track before this one to open it.");
        text(10, "Score {0} points in the arena before this one to open it.");
        // How a locked bike opens: 12 and 13 the second model's variants, 14 the first model's.
        text(12, "Finish a career to open this bike.");
        text(13, "Win a career on the MX 250 to open this bike.");
        text(14, "Win a career on the MX 125 to open this bike.");
        text(15, "Press OK to start.");
        text(17, "Standings");
        text(18, "Your career so far.");
        text(19, "Target time: {0}");
        text(20, "Target beaten: {0}");
        text(21, "You win!");
        text(22, "You lose!");
        text(31, "Boost {0}%");
        text(32, "Good start!");
        text(33, "Track");
        text(34, "No record yet");        // Both the best time and the best score.
        text(35, "Bronze Cup");
        text(36, "Silver Cup");
        text(37, "Gold Cup");
        text(38, "First round");
        text(39, "Quarter final");
        text(40, "Semi final");
        text(41, "Final");
        text(42, "New record!");
        text(43, "New track unlocked!");
        text(44, "New bike unlocked!");
        text(45, "Everything unlocked!");
        text(46, "Race won");
        text(47, "Race lost");
        text(52, "{0}/{1}");
        text(53, ":");                      // formatTime's separators: 01:23:45.
        text(54, ":");
        text(55, "Settings");
        text(56, "Lesson 1: brake with left to a stop.");
        text(57, "Lesson 2: lean with up and with down, then ride on.");
        text(58, "Lesson 3: spin a flip in the air with up and land it.");
        text(59, "Lesson 4: hold right as you take off, let go and land.");
        text(60, "Lesson 5: tap right twice as you take off, let go and land.");
        text(61, "Lesson 6: land two tricks from one jump.");
        for (int i = 62; i <= 68; i++) {
            text(i, "Message " + (i - 61));
        }
        // The same rider names go to 69-84 and 85-100, and the racer names to 101-116 and 117-132.
        for (int i = 0; i < 16; i++) {
            text(85 + i, "Rider " + (i + 1));
            text(117 + i, "Racer " + (i + 1));
            // The race panel names the two riders with getRiderNameId(true, rider): texts 69 and 101 on.
            text(69 + i, "Rider " + (i + 1));
            text(101 + i, "Racer " + (i + 1));
        }
        text(133, "Exit the game?");
        text(134, "Reset all data?");
        text(135, "Quit the race?");
        text(136, "Restart the race?");
        text(137, "Start a new career?");
        text(138, "Continue the career?");
        text(139, "Give up the career?");
        text(140, "Save the career?");
        // Item labels: the label of item n is text 142 + n.
        String[] items = {
            "OK", "Next", "Yes", "No", "Menu", "Select", "Back", "More", "Continue", "Challenges",
            "Skip", "Pause", "Replay", "Retry", "Results", "Back", "VF Live", "New career",
            "Continue career", "More games", "Play", "Options", "Resume", "Restart", "Volume",
            "Help", "About", "Language", "More", "Reset data", "Game link", "Extras", "Scores",
            "Exit", "Info", "General", "Tutorial", "Career", "Time Trial", "Freestyle", "MX 125",
            "MX 125 SE", "MX 250", "MX 250 SE", "Race", "Standings", "Quit", "Difficulty", "Easy",
            "Hard", "Medium"
        };
        // 51 labels take ids 142 to 192. The array index is the item id, so item 0 is "OK" and
        // item 24 is "Volume".
        for (int i = 0; i < items.length; i++) {
            text(142 + i, items[i]);
        }
        // 193 to 198 are the bodies of the help topics 206 to 211; 193 is the general help and
        // the Controls page too, 198 the lesson intro too.
        text(193, "Ride over the hills to the finish line.|Right: throttle|Left: brake, and back up"
                + " when stopped|Up and down: lean back and forward|Right soft key: pause");
        text(194, "Keep right held as the bike takes off, then let go before it lands: 50 points."
                + " Tap right twice as it takes off, then let go: 150. Spin the bike round in the"
                + " air with up or down.");
        text(195, "Career: win the knockout rounds of each cup to unlock bikes and tracks.");
        text(196, "Time trial: ride two laps as fast as you can and beat your ghost.");
        text(197, "Freestyle: score as many trick points as you can in 60 seconds.");
        text(198, "Each lesson teaches one move. Meet its goal to pass the lesson and mark it.");
        text(199, "Design, programming, art and sound: the development team.|Thank you for playing.");
        text(200, "Scores");
        text(201, "Are you sure?");
        text(202, "Version {0}");
        text(203, "Three cups of knockout races against 15 riders. Win every round to win the"
                + " career.");
        text(204, "Ride two laps as fast as you can. The ghost of your best run rides with you.");
        text(205, "Score as many trick points as you can in 60 seconds.");
        text(206, "Controls");
        text(207, "Tricks");
        text(208, "Career");
        text(209, "Time Trial");
        text(210, "Freestyle");
        text(211, "Tutorial");
        text(212, "Visit {0}");
        text(213, "Opening {0}");
        text(214, "Done");
        text(215, "VF Live");
        text(216, "More games");
        text(217, "Thank you.");
        text(218, "It did not work. Please try again later.");
        text(219, "Start");
    }

    /**
     * The main menu's labels in German, Spanish, French and Italian (text id, then one text per
     * language); every other text repeats the English one.
     */
    static final Object[][] TRANSLATIONS = {
        {142 + 20, "Spielen", "Jugar", "Jouer", "Gioca"},
        {142 + 21, "Optionen", "Opciones", "Options", "Opzioni"},
        {142 + 25, "Hilfe", "Ayuda", "Aide", "Aiuto"},
        {142 + 26, "Info", "Acerca de", "\u00c0 propos", "Info"},
        {142 + 33, "Beenden", "Salir", "Quitter", "Esci"},
        {142 + 5, "W\u00e4hlen", "Elegir", "Choisir", "Scegli"},
        {142 + 6, "Zur\u00fcck", "Atr\u00e1s", "Retour", "Indietro"},
    };

    /**
     * The language file of language index 0 (English) to 4. Entries are sorted by id: u16 id, u16
     * length, then the text as Java's writeUTF writes it.
     */
    static byte[] languageFile(int language) throws IOException {
        // A copy, so one language's translations never reach the next file.
        Map<Integer, String> texts = new TreeMap<>(TEXTS);
        for (Object[] translation : TRANSLATIONS) {
            // Column n of a translation row is language n's text. English, index 0, keeps TEXTS.
            if (language > 0) {
                texts.put((Integer) translation[0], (String) translation[language]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        out.writeShort(texts.size());
        for (Map.Entry<Integer, String> entry : texts.entrySet()) {
            ByteArrayOutputStream utf = new ByteArrayOutputStream();
            // writeUTF writes its own u16 length first, so the length field counts those 2 bytes
            // too. "OK" (id 142) becomes 00 8E 00 04 00 02 4F 4B. Characters above 127 take two
            // bytes each in writeUTF's encoding.
            new DataOutputStream(utf).writeUTF(entry.getValue());
            out.writeShort(entry.getKey());
            out.writeShort(utf.size());
            out.write(utf.toByteArray());
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Text-fit limits (/$check, the *787# report)
    // ---------------------------------------------------------------------------------------

    /** Checks a text on one line: its width and the font's leading against the box. */
    static final int ONE_LINE = 0;
    /** Checks a text broken into lines at spaces: the lines' total height against the box. */
    static final int WRAPPED = 1;

    /** Items whose labels the soft-key bar shows (DbGenerator's fire and right-key slots). */
    static final int[] SOFT_KEY_ITEMS = {0, 2, 3, 5, 6, 8, 11, 14, 15};

    static final List<int[]> LIMITS = new ArrayList<>();

    /** One record: text id, box width and height, body font, header font ({h}) and mode. */
    static void limit(int id, int width, int height, int bodyFont, int headerFont, int mode) {
        LIMITS.add(new int[] {id, width, height, bodyFont, headerFont, mode});
    }

    static {
        // Item labels appear as list rows (font 1, 262 px after the indent) and as page titles
        // (font 0 in the 248x24 title box); the title box is the narrower, so it is the limit.
        // The volume row draws its level meter after the label, which leaves the label 204 px.
        // Soft-key labels share the 304x21 bar, left and right, so each gets half of it.
        // Items 0 to 50 have labels of their own; the ids after them are other texts (the
        // language page draws its keys 61 and 62 with labels of its own).
        for (int item = 0; item <= 50; item++) {
            // Soft-key labels get half the bar in font 1. The volume label gets the room its meter
            // leaves, and all other labels get the title box in font 0.
            boolean softKey = false;
            for (int key : SOFT_KEY_ITEMS) {
                softKey |= key == item;
            }
            if (softKey) {
                limit(142 + item, 150, 21, 1, 1, ONE_LINE);
            } else if (item == 24) {
                limit(142 + item, 204, 24, 1, 1, ONE_LINE);
            } else {
                limit(142 + item, 248, 24, 0, 0, ONE_LINE);
            }
        }
        // Other titles: the pause title and the VF Live page title.
        limit(3, 248, 24, 0, 0, ONE_LINE);
        limit(215, 248, 24, 0, 0, ONE_LINE);
        // The yes/no questions fill the 288x53 message box (body font 2, header font 1).
        for (int id = 133; id <= 140; id++) {
            limit(id, 288, 53, 2, 1, WRAPPED);
        }
    }

    /** 9-byte records in the order the limits were given: s16 id, u16 width, u16 height, u8 body font, u8 header font, s8 mode; id -1 ends the list. */
    static byte[] checkFile() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // No header bytes, unlike the other files. Ids must fit a signed 16-bit value.
        for (int[] limit : LIMITS) {
            out.writeShort(limit[0]);
            out.writeShort(limit[1]);
            out.writeShort(limit[2]);
            out.writeByte(limit[3]);
            out.writeByte(limit[4]);
            out.writeByte(limit[5]);
        }
        // Written as FF FF.
        out.writeShort(-1);
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // Music (/audio)
    // ---------------------------------------------------------------------------------------

    /** Track flags: bit 0 loops the track. */
    static final int LOOP = 1;
    /** Ticks per quarter note in the MIDI files; an eighth note is half of it. */
    static final int TICKS_PER_QUARTER = 96;

    /** Track 0, the menu theme (loops): MIDI key and length in eighth notes, pair by pair. */
    static final int[] MENU_THEME = {
        64, 1, 67, 1, 69, 2, 67, 1, 64, 1, 62, 2, 60, 1, 62, 1, 64, 2, 67, 2, 62, 4
    };
    /** Track 1, the race-end jingle (plays once): a rising arpeggio. */
    static final int[] RACE_END_JINGLE = {60, 1, 64, 1, 67, 1, 72, 3};

    /**
     * The /audio file: 3 ignored bytes and the track count, then per track a present flag, a
     * deferrable flag, the flags byte, the parent (-1: own data) and the u16 length and bytes of
     * its MIDI file. The menu theme is deferrable, so a request for it while the game is
     * suspended is kept and played on resume.
     */
    static byte[] audioFile() throws IOException {
        // At 400000 µs per quarter an eighth lasts 0.2 s, so the theme's 18 eighths take 3.6 s.
        // The jingle's 6 eighths at 300000 µs take 0.9 s.
        byte[][] tracks = {midiFile(80, 400000, MENU_THEME), midiFile(56, 300000, RACE_END_JINGLE)};
        boolean[] deferrable = {true, false};
        int[] flags = {LOOP, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[3]);
        out.writeByte(tracks.length);
        for (int t = 0; t < tracks.length; t++) {
            // Every track is present.
            out.writeBoolean(true);
            out.writeBoolean(deferrable[t]);
            out.writeByte(flags[t]);
            // -1 is written as FF.
            out.writeByte(-1);
            // Each MIDI file must stay under 65536 bytes to fit the u16 length.
            out.writeShort(tracks[t].length);
            out.write(tracks[t]);
        }
        return bytes.toByteArray();
    }

    /**
     * A format-0 Standard MIDI File with one track on channel 0: the tempo (microseconds per
     * quarter note), the instrument (General MIDI program), each note as a note-on followed after
     * its length by a note-off, and the end-of-track event.
     */
    static byte[] midiFile(int program, int tempo, int[] notes) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // A tempo meta event at delta 0: FF 51 03 and the tempo as 3 big-endian bytes, so the
        // tempo must stay below 2^24.
        track.write(new byte[] {0, (byte) 0xFF, 0x51, 3, (byte) (tempo >> 16), (byte) (tempo >> 8),
            (byte) tempo});
        track.write(new byte[] {0, (byte) 0xC0, (byte) program});
        for (int i = 0; i < notes.length; i += 2) {
            // Each note-on comes at delta 0 after the previous note-off, so notes follow with no
            // rests. Key and velocity are MIDI data bytes and must be 0..127.
            track.write(new byte[] {0, (byte) 0x90, (byte) notes[i], 100});
            // The length in eighths times 48 ticks: a 3-eighth note waits 144 ticks.
            writeVarLength(track, notes[i + 1] * TICKS_PER_QUARTER / 2);
            // Each note-off carries its full status byte, with no running status.
            track.write(new byte[] {(byte) 0x80, (byte) notes[i], 0});
        }
        track.write(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        // Format 0, one track, 96 ticks per quarter.
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(TICKS_PER_QUARTER);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        out.write(track.toByteArray());
        return bytes.toByteArray();
    }

    /** A MIDI variable-length quantity: 7 bits a byte, high bit set on all but the last. */
    static void writeVarLength(ByteArrayOutputStream out, int value) {
        // Starting at 21 allows up to four bytes, 28 bits; higher bits are dropped. 48 is written
        // as 30, 144 as 81 10, and 0 as a single 00.
        int shift = 21;
        while (shift > 0 && (value >> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            out.write(0x80 | (value >> shift) & 0x7F);
        }
        out.write(value & 0x7F);
    }

    static void write(File file, byte[] data) throws IOException {
        // Replaces any existing file.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}

/**
 * The page's text layer: a block of wrapped text shown in a fixed screen region and scrolled
 * up and down with the direction keys. initLayer fills the region and font fields; the scroll
 * state is static, as only one layer is on screen at a time.
 */

import javax.microedition.lcdui.Graphics;
public class ItemKind {

    /** Scroll offset in pixels from the top of the text. */
    public static int scrollPosition;
    /** Current scroll speed in pixels per frame; grows while a direction key is held. */
    public static int scrollSpeed;
    /** Set when the layer has changed and the page must be redrawn. */
    public static boolean redrawPending;
    /** True while there is more text below the region (lights the "down" arrow). */
    public static boolean moreBelow;
    /** The object receiving input; cleared on scene exit. */
    public static Object sink;

    /** The region as a packed rect (x, y, width, height). */
    public long region;
    /** Region width, the wrap width of the text. */
    public int regionWidth;
    /** Region height, the visible height of the text. */
    public int regionHeight;
    /** Font of heading paragraphs (those starting with {h}). */
    public int headerFont;
    /** Font of all other paragraphs. */
    public int bodyFont;
    /** Highest scroll speed in pixels per frame. */
    public int maxScrollSpeed;

    private String text;
    // Characters per wrapped line; only the first lineCount entries are used.
    private short[] lines = new short[20];
    private int lineCount;
    // Largest scroll offset: text height minus region height, at least 0.
    private int maxScroll;

    // The argument is the item kind; callers pass 0 and the text layer needs nothing from it.
    public ItemKind(int kind) {
    }

    // Back to the top of the text, not moving, and redraw.
    public static void reset() {
        scrollPosition = 0;
        scrollSpeed = 0;
        moreBelow = false;
        redrawPending = true;
    }

    // True once the text has been scrolled down (lights the "up" arrow).
    public static boolean isScrolledDown() {
        return scrollPosition > 0;
    }

    // Sets the text, wraps it to the region width and scrolls back to the top. The fonts and
    // region must already be set by initLayer.
    public void setLabel(String label) {
        text = label;
        lineCount = 0;
        int textHeight = 0;
        int start = 0;
        int font = -1;
        int length = label.length();
        while (start < length) {
            // The font carries over from the previous line, starting at -1; draw repeats this
            // exact sequence from the start, so its line heights match those summed here.
            font = AppTHQMXTV.pickParagraphFont(font, label, start, headerFont, bodyFont);
            int count = AppTHQMXTV.measureLineLength(font, regionWidth, label, start);
            // A line that takes no characters would never end the loop.
            if (count <= 0) {
                // A stop here leaves the rest of the text unwrapped, so it is neither counted nor
                // drawn.
                break;
            }
            if (lineCount == lines.length) {
                // Doubles the capacity: 20, 40, 80 lines.
                short[] grown = new short[lineCount * 2];
                System.arraycopy(lines, 0, grown, 0, lineCount);
                lines = grown;
            }
            lines[lineCount++] = (short) count;
            textHeight += AppTHQMXTV.getFontHeight(font);
            start += count;
        }
        // For example 12 lines of 16 pixels in a 120-pixel region give 192 - 120 = 72; text that
        // fits gives 0.
        maxScroll = Math.max(0, textHeight - regionHeight);
        reset();
    }

    // Per-frame input: up/down scroll the text, speeding up by one pixel per frame up to
    // limit while the key is held. Any change marks the page for a redraw.
    public void refresh() {
        int dy = AppTHQMXTV.dirDy(AppTHQMXTV.getKeyTime());
        if (dy == 0) {
            // Letting go drops the speed, so the next press starts at one pixel again.
            scrollSpeed = 0;
        } else {
            if (scrollSpeed < maxScrollSpeed) {
                // Held for four frames with a limit of at least 4, the text moves 1 + 2 + 3 + 4 =
                // 10 pixels.
                scrollSpeed++;
            }
            int offset = Math.min(Math.max(scrollPosition + dy * scrollSpeed, 0), maxScroll);
            if (offset != scrollPosition) {
                scrollPosition = offset;
                redrawPending = true;
            }
        }
        // Checked on every frame, key or not, so a new label updates the arrow.
        boolean more = scrollPosition < maxScroll;
        if (more != moreBelow) {
            moreBelow = more;
            redrawPending = true;
        }
        if (redrawPending) {
            redrawPending = false;
            AppTHQMXTV.markDirty(true);
        }
    }

    // Draws the lines that fall inside the region, shifted up by the scroll offset. The caller
    // has pushed the region, so (0, 0) is its top left and its clip cuts partial lines.
    public void draw(Graphics g) {
        boolean underscore = AppTHQMXTV.hasUnderscore(text);
        int y = -scrollPosition;
        int start = 0;
        int font = -1;
        for (int i = 0; i < lineCount && y < regionHeight; i++) {
            // The font is picked for every line, even those above the top, so paragraph fonts stay
            // in step with setLabel.
            font = AppTHQMXTV.pickParagraphFont(font, text, start, headerFont, bodyFont);
            int lineHeight = AppTHQMXTV.getFontHeight(font);
            if (y + lineHeight > 0) {
                AppTHQMXTV.drawWrappedLines(g, 0, y, text, start, lines, -1, i, 1, headerFont,
                        bodyFont, Graphics.TOP | Graphics.LEFT, underscore);
            }
            y += lineHeight;
            // Advanced for skipped lines too, so start always points at line i's first character.
            start += lines[i];
        }
    }

    // The item to show on the left soft key instead of the page's own, or -128 for none. A
    // text layer offers no item of its own.
    public int readValue() {
        return -128;
    }
}

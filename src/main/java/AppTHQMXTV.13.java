import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {

    public static AppTHQMXTV instance;
    public static Graphics graphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int level;
    public static int lastKey2 = -1;
    public static final byte[] stringData;
    public static int currentIndex;
    public static int difficulty;
    public static int lastIndex2;
    private static long lastTimeMillis;
    public static int currentIndex2;
    public static int menuIndex2;
    public static int cursor;
    public static int rightBound;
    public static int[] durations;
    private static int[] alphaTable;
    public static long frameStart;
    public static final int decayFactor;
    public static int[] extraValues;
    public static byte cardW;
    public static byte cardH;
    public static boolean featureA;
    public static boolean featureB;
    public static boolean fastMode;
    public static StringBuffer sbReuse;
    public static byte activeMode;
    public static byte bitX;
    public static byte secondaryMode;
    public static short[] glyphOffsets;
    public static byte[] glyphData;
    public static boolean exitRequested;
    public static boolean flagY;
    public static boolean ghostFlag;
    public static byte defaultB;
    public static byte[] numberTable;
    public static byte[] numberIndexTable;
    public static byte[] cardA;
    public static byte[] cardB;
    public static byte[] envelopeC;
    public static byte[] dataC;
    public static byte[] defaultTable;
    public static byte attackCode;
    public static byte modeA;
    public static int cursorX;
    public static int cursorY;
    public static int layoutO;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int bottomOffset;
    public static int bitState;
    private static int cachedIndex;
    private static String cachedLabel;
    private static int listTop;
    private static int lastDrawnIndex;
    private static int shimmerStep;
    public static int cursorA;
    public static int cursorB;
    public static int pairScroll;
    public static int introTimer;
    public static boolean isEnabledAa;
    public static String defaultText;
    public static int menuState;
    public static int bonusShift;

    public static final void drawRange(int startIndex, int endIndex, int offsetX) {
        Graphics g = graphics;
        // Glyphs sit 24 pixels apart, counted from index 0 and shifted by the camera. Each glyph
        // is drawn 4 pixels left of its slot.
        int x = startIndex * 24 - cameraOffsetX + offsetX;
        for (int index = startIndex; index <= endIndex; index++) {
            byte glyph = glyphData[index];
            int y = glyphOffsets[index] - cameraOffsetY;
            // Glyphs above 5 pass 1 as the final drawFrameAt argument, all others pass 0.
            drawFrameAt(g, getSpriteFrame(glyph), x - 4, y, glyph > 5 ? 1 : 0);
            x += 24;
        }
    }

    public static final int getSpriteFrame(int cp) {
        // Six frames per set; values above 5 map back onto the set
        return 67 + (cp > 5 ? cp - 5 : cp) + bonusShift * 6;
    }

    public static final void drawSlantLeft(int fillColor, int outlineColor) {
        Graphics g;
        (g = graphics).setColor(outlineColor);
        for (int i = 0; i < screenHeight; i++) {
            // Row i is inset by i on both sides, so each row is two pixels shorter than the one
            // before. This assumes screenWidth is large enough for the span to stay non-empty.
            drawHorizontalLine(g, i, i, screenWidth - 1 - i);
        }
        g.setColor(fillColor);
        for (int i = 1; i < screenHeight - 1; i++) {
            // The fill is inset one more pixel and skips the first and last rows, which leaves a
            // one-pixel outline of outlineColor.
            drawHorizontalLine(g, i + 1, i, screenWidth - 2 - i);
        }
    }

    public static final void drawSlantRight(int fillColor, int outlineColor) {
        Graphics g;
        (g = graphics).setColor(outlineColor);
        for (int i = 0; i < screenHeight; i++) {
            // This draws the same shape as drawSlantLeft with the rows flipped vertically, so the
            // widest row is at the bottom.
            drawHorizontalLine(g, i, screenHeight - 1 - i, screenWidth - 1 - i);
        }
        g.setColor(fillColor);
        for (int i = 1; i < screenHeight - 1; i++) {
            drawHorizontalLine(g, i + 1, screenHeight - 1 - i, screenWidth - 2 - i);
        }
    }

    public static final void drawWhiteSlant() {
        Graphics g;
        (g = graphics).setColor(16777215);
        for (int i = 0; i < screenHeight; i++) {
            drawHorizontalLine(g, i, i, screenWidth - 1 - i);
        }
    }

    public final void drawToggleBox(Graphics g, int x, int y, int width, int height, int checked) {
        drawCheckBox(g, x, y, width, height, checked);
    }

    public final void drawCheckBoxFrame(Graphics g, int x, int y, int width, int height, int checked) {
        drawCheckBox(g, x, y, width, height, checked);
    }

    public final void drawLevelMeter(Graphics g, int x, int y, int width, int height, int value) {
        drawLevelBars(g, x, y, width, height, value);
    }

    public final void drawLevelGauge(Graphics g, int x, int y, int width, int height, int value) {
        drawLevelBars(g, x, y, width, height, value);
    }

    // Four bars drawn right to left; bars up to the value are lit
    private static void drawLevelBars(Graphics g, int x, int y, int width, int height, int value) {
        // For example, width 40 gives bars 10 wide at x+30, x+20, x+10 and x. Bars are numbered 4
        // down to 1 from the right, so value 2 lights the two leftmost bars. A value of 0 or less
        // lights none, and 4 or more lights all.
        int barWidth = width >> 2;
        int barX = x + 3 * barWidth;
        for (int bar = 4; bar > 0; bar--) {
            g.setColor(bar <= value ? 16777215 : 9737108);
            g.drawRect(barX, y, barWidth - 2, height - 2);
            fillRect(g, barX + 2, y + 2, barWidth - 5, height - 5);
            barX -= barWidth;
        }
    }

    private static void drawCheckBox(Graphics g, int x, int y, int width, int height, int checked) {
        g.setColor(0);
        // The box is cleared to black first, so an unchecked box loses any earlier fill.
        fillRect(g, x, y, width - 1, height - 1);
        g.setColor(checked != 0 ? 16777215 : 9737108);
        g.drawRect(x, y, width - 2, height - 2);
        if (checked != 0) {
            fillRect(g, x + 2, y + 2, width - 5, height - 5);
        }
    }

    public static final void drawStatusIcons() {
        ItemKind cur;
        // With no current layer there is nothing to draw, so even the arrows are skipped.
        if ((cur = loadCurrentLayer()) == null) {
            return;
        }
        // Every pushRegion here is matched by a popRegion before the next push, so the region
        // stack ends where it started.
        pushRegion(5629778724716673L);
        cur.draw(graphics);
        popRegion();
        boolean left = false;
        pushRegion(82473005695565830L);
        if (ItemKind.enabled) {
            left = true;
            drawSlantLeft(0x0AFF00, 0);
        }
        popRegion();
        boolean right = false;
        pushRegion(82472412990078982L);
        if (ItemKind.isActive()) {
            right = true;
            drawSlantRight(0x0AFF00, 0);
        }
        popRegion();
        // With only one side lit, the other side is drawn dimmed. With both lit, both stay bright.
        // With neither lit, nothing is drawn.
        if (left && !right) {
            pushRegion(82472412990078982L);
            drawSlantRight(0x046500, 0);
            popRegion();
        }
        if (right && !left) {
            pushRegion(82473005695565830L);
            drawSlantLeft(0x046500, 0);
            popRegion();
        }
    }

    public static int getMaxIndex() { return 6; }

    public static String getLabelAt(int k) { return getName(206 + k); }

    public static String getPageLabel() { return getName(193 + currentIndex2); }

    public static final String getCachedLabel() {
        if (currentIndex2 != cachedIndex) {
            sbReuse.setLength(0);
            sbReuse.append(getName(206 + currentIndex2));
            cachedLabel = sbReuse.toString();
        }
        return cachedLabel;
    }

    public static String getVersionString() {
        String v = instance.getAppProperty("MIDlet-Version");
        // A missing MIDlet-Version property is replaced by a fixed fallback text before it goes
        // into placeholder 0.
        if (v == null) v = "Not available";
        StringBuffer sb = new StringBuffer(getName(202));
        replacePlaceholder(sb, 0, v);
        return sb.toString();
    }

    /**
     * Code 24 returns a value with top nibble 2 and the level setting in the low bits. Codes 48 to
     * 50 return top nibble 1 with bit 0 set from featureA, featureB or fastMode respectively.
     * Every other code returns 0.
     */
    public static int getItemFlags(int itemIndex) {
        int code = getStateCode(itemIndex);
        if (code == 24) {
            return 0x20005000 | getLevelSetting();
        }
        if (code >= 48 && code <= 50) {
            boolean val = featureB;
            if (code == 48) val = featureA;
            else if (code == 50) val = fastMode;
            return 0x10000000 | (val ? 1 : 0);
        }
        return 0;
    }

    public static final void drawMenuList() {
        boolean hasHeader = getScreenId() == 1;
        int top = hasHeader ? 24 : 0;
        // Rows are 24 pixels high in a 128-pixel area, so five rows fit without the header and
        // four rows fit with it: (128 - 24) / 24 = 4.
        int visible = (128 - top) / 24;
        pushRegionAt(3659453889380480L, 0, top);
        int selected = getSelectedIndex();
        int count = getItemCount();
        // Keep the selected entry inside the visible window
        if (selected < listTop) {
            listTop = selected;
        }
        if (selected >= listTop + visible) {
            listTop = selected - visible + 1;
        }
        // This runs after the selection checks so that a short list does not leave blank rows. max
        // keeps listTop at 0 when count is below visible. The selected entry stays visible because
        // it is always less than count.
        if (listTop + visible > count) {
            listTop = max(0, count - visible);
        }
        // With fewer items than visible, only count rows are drawn.
        int end = min(visible, getItemCount());
        for (int row = 0; row < end; row++) {
            drawListItem(row + listTop, row, 4);
        }
        popRegion();
        drawScrollBar(listTop, visible, top);
    }

    public static final void drawScrollBar(int scroll, int windowRows, int yOffset) {
        // Each arrow is bright when scrolling that way is possible. When only one way is possible,
        // the other arrow is drawn dimmed. When the whole list fits, no arrows are drawn.
        boolean up = scroll > 0;
        boolean down = scroll < getItemCount() - windowRows;

        if (up) {
            // Only the up arrow is shifted by yOffset. The down arrow uses its region unshifted.
            pushRegionAt(82472412990078982L, 0, yOffset);
            drawSlantRight(0x0AFF00, 0);
            popRegion();
        }
        if (down) {
            pushRegion(82473005695565830L);
            drawSlantLeft(0x0AFF00, 0);
            popRegion();
        }
        // dimmed arrow for the direction that cannot scroll
        if (down && !up) {
            pushRegionAt(82472412990078982L, 0, yOffset);
            drawSlantRight(0x046500, 0);
            popRegion();
        }
        if (up && !down) {
            pushRegion(82473005695565830L);
            drawSlantLeft(0x046500, 0);
            popRegion();
        }
    }

    private static final void drawShimmer() {
        Graphics g;
        (g = graphics).setColor(16777215);
        shimmerStep++;
        int half = screenWidth >> 1;
        // The band sweeps in steps of screenWidth/6 and wraps at screenWidth + 8*half - 2. For
        // example, width 120 gives steps of 20, a wrap of 598 and bands 7 pixels wide.
        int offset = shimmerStep * (screenWidth / 6) % (screenWidth + (half << 3) - 2);
        int band = half >> 3;

        for (int i = 0; i < 8; i++) {
            // The shade runs 0xAF, 0xC3, 0xD7, 0xEB, 0xFF and then back down, so the middle band
            // reaches exactly 255 and no channel can go past it.
            int shade = 0xAF + 0x14 * (i < 4 ? i : 8 - i);
            g.setColor(shade, shade, shade);
            drawHorizontalLine(g, offset - half, 0, offset - half + band);
            // The bottom edge mirrors the top band horizontally (x becomes screenWidth - x), so
            // the two highlights move in opposite directions.
            drawHorizontalLine(g, screenWidth - (offset - half + band), screenHeight - 1, screenWidth - (offset - half));
            offset += band;
        }
    }

    private static final void drawListItem(int index, int row, int yOffset) {
        final int rowHeight = regionHeight(3659453889380376L);
        pushRegionAt(3659453889380376L, 0, row * rowHeight + yOffset);
        final Graphics g = graphics;
        boolean selected = (index == getSelectedIndex());
        if (selected) {
            // Draw selection box
            g.setColor(0x909090);
            drawHorizontalLine(g, 1, 0, screenWidth - 2);
            drawHorizontalLine(g, 1, screenHeight - 1, screenWidth - 2);
            g.setColor(0x4A4A4A);
            drawHorizontalLine(g, 1, 1, screenWidth - 2);
            drawHorizontalLine(g, 1, screenHeight - 2, screenWidth - 2);
            g.setColor(0x303030);
            fillRect(g, 1, 2, screenWidth - 2, screenHeight - 3);
            g.setColor(0x000000);
            fillRect(g, 2, screenHeight >> 1, screenWidth - 4, (screenHeight >> 1) - 3);

            // Resetting the step whenever the selection moves to a different index restarts the
            // shimmer from its start for the newly selected row.
            if (index != lastDrawnIndex) {
                shimmerStep = 0;
                lastDrawnIndex = index;
            }

            drawShimmer();
        }

        String str = getItemLabel(index);
        if (str.equals(getName(172))) {
            str = defaultText;
        }
        if (getScreenId() == 1) {
            if (str.equals(getName(158)))                 str = getName(215);
            else
            if (str.equals(getName(161)))                 str = getName(216);
        }

        String name = mapLabelName(str);
        // Draw label
        int low = screenWidth >> 4;
        int flags = getEntryFlags(index);

        // The top nibble of the flags picks the layout. 0x2 draws the label followed by a level
        // frame whose value is the low 12 bits. 0x1 draws a toggle frame before the label, with
        // bit 0 as its state. Anything else draws text only.
        if ((flags & 0xF0000000) == 0x20000000) {
            // Label followed by the level frame
            int frame = 9 + (selected ? 1 : 0);
            // The frame is placed after the drawn label width plus a margin of screenWidth/16.
            // Frame 10 is used instead of 9 when the row is selected.
            drawFrameAt(g, frame, low + (drawStringAt(1, name, low, screenHeight >> 1, 6) + (screenWidth >> 4)), (screenHeight - getFrameFlags2(frame)) >> 1, flags & 0x0FFF);
        } else if ((flags & 0xF0000000) == 0x10000000) {
            boolean toggled = ((flags & 0x00000001) != 0);
            int frame = 7 + (selected ? 1 : 0);
            drawFrameAt(g, frame, low, (screenHeight - getFrameFlags2(frame)) >> 1, toggled ? 1 : 0);
            drawStringAt(1, name, low + (getFrameFlags(frame) + (screenWidth >> 4)), screenHeight >> 1, 6);
        } else {
            // Draw text only
            drawStringAt(1, name, low, screenHeight >> 1, 6);
        }

        // Draw additional indicators
        boolean flagSet = false;
        boolean rightBoldHint = false;

        if (name.equals(getName(189))) {
            flagSet = (cardW < 2 || cardH < 2);
        } else if (name.equals(getName(182))) {
            rightBoldHint = isFlagBSet(index);
        } else if (name.equals(getName(183))) {
            flagSet = isLapAllowed(0, 1);
            rightBoldHint = isFlagBSet(index);
        } else if (name.equals(getName(184))) {
            flagSet = isLapAllowed(1, 0);
            rightBoldHint = isFlagBSet(index);
        } else if (name.equals(getName(185))) {
            flagSet = isLapAllowed(1, 1);
            rightBoldHint = isFlagBSet(index);
        }

        if (flagSet || rightBoldHint) {
            pushRegion(75435590112247824L);
            // When both conditions hold, flagSet wins and frame 62 is drawn instead of 63.
            drawFrame(g, flagSet ? 62 : 63, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        }

        popRegion();
    }

    public static final int getFocusIndex() {
        return cursorA;
    }

    public static final void drawFourRowList() {
        final int total = getRowCountSmall();
        pushRegion(5629783019421824L);

        // This keeps the four-row window from running past the end of the list. It never goes
        // below 0 when total is under 4.
        if (cursorB + 4 > total) {
            cursorB = max(0, total - 4);
        }
        int end = min(4, total);
        for (int i = 0; i < end; i++) {
            drawRowItem(i + cursorB, i, 0);
        }
        popRegion();
        drawScrollBar(cursorB, 4, 0);
    }

    private static final void drawRowItem(int index, int row, int yOffset) {
        final int rowHeight = regionHeight(5629783019421718L);
        // Rows are spaced rowHeight + 5 apart, which leaves a 5-pixel gap between them.
        pushRegionAt(5629783019421718L, 0, row * (rowHeight + 5) + yOffset);
        fillRegion(Palette.colors[index]);
        final int right = screenWidth - (screenWidth >> 4);
        final int y = screenHeight >> 1;
        drawStringAt(2, getName(182 + index), screenWidth >> 4, y, 6);

        // Right column info
        String right2 = getName(34);
        if (activeMode == 1) {
            int ratingInt = getRatingByIndex(index, cursorA);
            if (ratingInt != -1) {
                right2 = formatRgb(extractRed(ratingInt), extractGreen(ratingInt), extractBlue(ratingInt));
            }
        } else if (activeMode == 2) {
            int timing = getTimingByIndex(index, cursorA);
            if (timing != -1) {
                right2 = String.valueOf(timing);
            }
        }
        drawStringAt(2, right2, right, y, 10);

        popRegion();
    }

    public static String getNoneString() { return null; }

    public static int getRowCountSmall() { return 4; }

    public static final void drawPairList(boolean swapped) {
        final int total = getHalfRowCount();
        pushRegion(5629783019421824L);
        if (pairScroll + 2 > total) {
            pairScroll = max(0, total - 2);
        }
        int end = min(2, total);
        for (int i = 0; i < end; i++) {
            drawPairRow(i + pairScroll, i, swapped);
        }
        popRegion();
        drawScrollBar(pairScroll, 2, 0);
    }

    private static final void drawPairRow(int index, int row, boolean swapped) {
        // swapped reads from cardA and cardB, otherwise from envelopeC and dataC.
        byte left = swapped ? cardA[index] : envelopeC[index];
        byte right = swapped ? cardB[index] : dataC[index];
        // The default marker goes on the left column when the left value equals the default and on
        // the right column otherwise. It is only drawn when not swapped.
        boolean equalsDefault = (defaultTable[index] == left);
        final int rowHeight = regionHeight(5629783019421742L);
        pushRegionAt(5629783019421742L, 0, row * rowHeight + 18);
        drawColumnRow(5629783019421718L, 9851907666935830L, 72902302437605398L, 6842216, 8882055, left, swapped, equalsDefault);
        drawColumnRow(5629877508702229L, 9852002156216341L, 72902396926885909L, 4473924, 7039851, right, swapped, !equalsDefault);
        popRegion();
    }

    public static final void drawColumnRow(long cellSetter, long tagSetter, long iconSetter, int tagColor, int iconColor, int value, boolean swapped, boolean defaultValue) {
        pushRegion(cellSetter);
        fillRegion(tagColor);
        pushRegion(tagSetter);
        drawStringAt(2, getName(getFrameIndex(false, value)), 0, screenHeight >> 1, 6);
        popRegion();
        pushRegion(iconSetter);
        fillRegion(iconColor);
        if (!swapped && defaultValue) {
            drawFrame(graphics, 64, screenWidth >> 1, screenHeight >> 1);
        }
        popRegion();
        popRegion();
    }

    public static String getEmptyString() { return null; }

    /**
     * modeA 0, 1 and 2 give 8, 4 and 2 rows. modeA 5 or more gives 0, and then nothing is drawn
     * and pairScroll is held at 0.
     */
    public static int getHalfRowCount() { return (16 >> modeA) >> 1; }

    public static final void drawCountList() {
        final int total = getRowCount();
        final int visible = 5;
        pushRegion(5629783019421824L);
        if (introTimer + visible > total) {
            introTimer = max(0, total - visible);
        }
        final int end = min(visible, total);
        for (int i = 0; i < end; i++) drawNumberRow(i + introTimer, i);
        popRegion();
        drawScrollBar(introTimer, visible, 0);
    }

    private static final void drawNumberRow(int index, int row) {
        int y0 = row * regionHeight(5629783019421718L);
        pushRegionAt(5629783019421718L, 0, y0 + 9);
        // Alternate row colors
        int bgA = ((index & 1) == 0) ? 6842216 : 4473924;
        int bgB = ((index & 1) == 0) ? 8882055 : 7039851;
        // Left cell: label
        fillRegion(bgA);
        pushRegion(9851907666935830L);
        // The row position is mapped through numberIndexTable. The same idx picks both the label
        // and the value in numberTable.
        int idx = numberIndexTable[index];
        drawStringAt(2, getName(getFrameIndex(false, idx)), 0, screenHeight >> 1, 6);
        popRegion();
        // Right cell: number
        pushRegion(72902302437605398L);
        fillRegion(bgB);
        // numberTable holds bytes, so values print signed, from -128 to 127.
        String n = String.valueOf(numberTable[idx]);
        int nx = textLength(2, n);
        // This centres the number in the cell: half the cell width minus half the text width.
        drawStringAt(2, n, ((screenWidth >> 1) - (nx >> 1)), screenHeight >> 1, 6);
        popRegion();
        popRegion();
    }

    public static String getNullLabel() { return null; }

    public static int getRowCount() { return 16; }

    public static final void clearBackground() { drawBackgroundGrid(false); }

    public static final void drawBackgroundGrid(boolean debugToggle) {
        fillRegion(8912896);
        if (debugToggle) {
            final Graphics g = graphics;
            // A 7 by 6 grid of 48-pixel tiles covers 336 by 288 pixels.
            for (int ix = 0; ix < 7; ix++) {
                for (int iy = 0; iy < 6; iy++) {
                    drawFrame(g, 12, ix * 48, iy * 48);
                }
            }
        }
    }

    public static final void drawMainScreen() {
        pushRegion(1970522425524391L);
        final Graphics g = graphics;
        g.setColor(1118481);
        // The two overlapping fills leave a 6 by 6 notch at the bottom-right corner, which the
        // diagonal line below then closes.
        fillRect(g, 0, 0, screenWidth - 6, screenHeight);
        fillRect(g, 0, 0, screenWidth, screenHeight - 6);

        // Grid pattern background
        pushRegion(3659398054805659L);
        for (int y0 = 0; y0 < 7; y0++) for (int y1 = 0; y1 < 4; y1++) drawFrame(g, 11, y0 * 48, y1 * 48);
        // Outer gray frame
        g.setColor(5789784);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        drawLine(g, screenWidth - 6, screenHeight - 1, screenWidth - 1, screenHeight - 6);

        // Header strip
        int hxOffset = (getScreenId() == 1 || getScreenId() == 87) ? 24 : 0;
        pushRect(283, 11 + hxOffset, 5, 133 - hxOffset);
        fillRegion(1118481);
        popRegion();

        popRegion();
        g.setColor(1118481);
        for (int i = 0; i < 6; i++) {
            int offset = i;
            // Each pass draws one column on either side of x = 300 with a different height, which
            // builds stepped corners there.
            drawVerticalLine(g, 300 + offset, (screenHeight - 6) - 1, (screenHeight - (offset + 1)) - 1);
            drawVerticalLine(g, (300 - offset) - 1, (((screenHeight - 12) + offset) + 1), screenHeight - 1);
        }
        popRegion();
    }

    public static final void drawDialog(String title, String body, boolean showBullets, boolean leftIcon, boolean rightIcon) {
        final Graphics g = graphics;
        // A null title gives the plain bar layout, and body, showBullets and the icon flags are
        // then ignored.
        if (title == null) {
            pushRegion(20971587L);
            g.setColor(0);
            fillRect(g, 0, 0, 310, screenHeight - 1);
            // Each column is one pixel shorter than the last, which gives the bar a slanted right
            // end.
            for (int i = 0; i < 10; i++) { drawVerticalLine(g, 310 + i, 0, screenHeight - 1 - i); }
            g.setColor(5789784); drawHorizontalLine(g, 0, screenHeight - 1, 310);
            drawHorizontalLine(g, 0, screenHeight - 3, 310);
            g.setColor(9671571); drawHorizontalLine(g, 0, screenHeight - 2, 310);
            g.setColor(5789784); drawLine(g, 310, screenHeight - 1, 320, (screenHeight - 1) - 10);
            drawLine(g, 310, screenHeight - 3, 320, (screenHeight - 3) - 10);
            g.setColor(9671571); drawLine(g, 310, screenHeight - 2, 320, (screenHeight - 2) - 10);
            pushRegion(2814758376702013L);
            drawFrame(g, 0, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        } else {
            int c;
            pushRegion(1970346331865129L);
            c = screenWidth - screenHeight;
            g.setColor(1118481);
            fillRect(g, 0, 0, c, screenHeight);
            // Column c + i starts at row i, which draws a triangle from c to the right edge.
            for (int i = 0; i < screenHeight; i++) { drawVerticalLine(g, c + i, i, screenHeight); }
            pushRegion(5629542500139032L);
            drawText(g, 0, 0, screenWidth, screenHeight, title, 0, 0, 6);
            if (leftIcon || rightIcon) {
                // leftIcon wins when both flags are set.
                drawFrame(g, leftIcon ? 62 : 63, screenWidth - 34, screenHeight >> 1);
            }
            popRegion();
            pushRegion(3659337923756033L); fillRegion(12124161); popRegion();
            if (body != null) {
                pushRegion(5629628399484945L);
                int px = textLength(2, body);
                g.setColor(1118481);
                fillRect(g, 0, screenHeight >> 2, px, screenHeight - 1);
                drawText(g, 0, 0, screenWidth, screenHeight, body, 2, 2, 6);
                popRegion();
            }
            if (showBullets) {
                g.setColor(720640);
                pushRegion(3377768440332299L);
                for (int i = 0; i < 4; i++) { drawVerticalLine(g, 0 + i, 5 - i, 5 + i); }
                popRegion();
                pushRegion(73746512617996299L);
                for (int i = 0; i < 4; i++) { drawVerticalLine(g, (screenWidth - 1) - i, 5 - i, 5 + i); }
                popRegion();
            }
        }
        popRegion();
    }

    public static final void drawLabelBox(long setter, long iconKey, String text, int right) {
        pushRegion(setter);
        final Graphics g = graphics;
        g.setColor(8289900);
        final int w = textLength(2, text);
        // An icon widens the box by 18 pixels and moves the text to x = 19, so the icon sits to
        // the left of the text.
        int rightMost = (right != -1) ? w + 18 + 4 : w + 4;
        int drawX = (right != -1) ? 19 : 1;
        drawHorizontalLine(g, 0, 0, rightMost - 1);
        drawHorizontalLine(g, 0, screenHeight - 1, rightMost - 1);
        drawVerticalLine(g, rightMost, 1, screenHeight - 2);
        g.setColor(3487021);
        g.fillRect(0, 1, rightMost, screenHeight - 2);
        drawStringAt(2, text, drawX, screenHeight >> 1, 6);
        if (right != -1) {
            pushRegion(iconKey);
            drawFrame(g, right, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        }
        popRegion();
    }

    public static final void drawRightLabelBox(long setter, long iconKey, String text, int right) {
        pushRegion(setter);
        final Graphics g = graphics;
        g.setColor(8289900);
        final int w = textLength(2, text);
        // This is the same box anchored to the right edge. The icon allowance here is 19 pixels
        // rather than 18.
        int rightMost = (right != -1) ? w + 19 + 4 : w + 4;
        final int leftX = screenWidth - rightMost + 1;
        drawHorizontalLine(g, leftX, 0, screenWidth);
        drawHorizontalLine(g, leftX, screenHeight - 1, screenWidth);
        drawVerticalLine(g, leftX - 1, 1, screenHeight - 2);
        g.setColor(3487021);
        g.fillRect(leftX, 1, screenWidth, screenHeight - 2);
        drawStringAt(2, text, leftX + 2, screenHeight >> 1, 6);
        if (right != -1) {
            pushRegion(iconKey);
            drawFrame(g, right, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        }
        popRegion();
    }

    public static final boolean refreshLayout() {
        // This always returns true, whatever isRaceFinished reports.
        isEnabledAa = isRaceFinished();
        return true;
    }

    /**
     * bitX moves the result to a second set 32 higher, and uiFrames selects a block 16 lower. For
     * example, bitX 1, not uiFrames and index 3 gives 120.
     */
    public static final int getFrameIndex(boolean uiFrames, int index) {
        if (uiFrames) {
            return bitX == 0 ? (69 + index) : (101 + index);
        } else {
            return bitX == 0 ? (85 + index) : (117 + index);
        }
    }
}

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
    public static Engine canvas;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int screenWidth;
    public static int level;
    public static int lastKey2 = -1;
    private static final byte[] buffer2 = new byte[6];
    private static String statusText;
    public static int[] counters;
    public static final byte[] stringData;
    public static DataInputStream dataStream;
    public static int flagMask;
    public static int currentIndex;
    public static int difficulty;
    public static int lastIndex2;
    public static byte[][] spriteData;
    public static byte[][] frameHeaders;
    public static byte[][] animData;
    public static Image[] images;
    public static int frameTick;
    public static int imageWidth;
    public static int imageHeight;
    private static byte[] pixels;
    public static boolean isPaused;
    public static byte[][] frameData;
    public static byte[][] extraData;
    public static Font[] fonts;
    public static String charSet;
    public static int fontIndex;
    private static int numberInput;
    // Game actions held down, and those released during the current tick.
    private static long heldActions;
    private static long elapsedTime3;
    // Pressed key codes as bitsets; releases are deferred until the end of the tick.
    private static long pressedKeysLow;
    private static long pressedKeysNegLow;
    private static long startTime;
    private static long lastTime;
    private static long lastTimeMillis;
    private static long pressedKeysNegHigh;
    private static long pendingPressHigh;
    private static long markTime;
    public static int cursorX2;
    public static int bonusCounter;
    private static int lastTickMark;
    public static int[][] frameIndexTable;
    public static int[] colorTable2;
    public static int scrollX;
    private static String statusText2;
    private static final ItemKind[] fontSet;
    private static char alignMode;
    public static Thread[] threads;
    public static Image[] backImages;
    public static int cursor;
    public static int rightBound;
    public static boolean debugMode3;
    private static long[] timestamps;
    private static int[] keyHistory;
    public static int optionValue;
    public static boolean optionEnabled;
    public static final int configConstant;
    public static int stateValue;
    public static boolean stateActive;
    public static boolean stateReady;
    public static byte modeByte;
    public static byte stateByte;
    public static byte slotByte;
    public static byte stepByte;
    public static GameState gameState;
    public static boolean pendingFlag;
    public static byte[] byteTable;
    public static int byteCount;

    public static final int getFrameFlags2(int i) {
        return spriteData[i][7] & 255;
    }

    public static final Image getImage(int i, int frame) {
        int frameEntry = getFrameEntry(i, frame);
        return images[frameEntry];
    }

    /**
     * Visible when data exists and either the frame's table-6 flags meet flagMask or id lies in
     * difficulty..lastIndex2.
     */
    public static final boolean isFrameVisible(int id) {
        boolean hasData = spriteData[id] != null;
        if (!hasData || (getTableValue(6, id, 0) & flagMask) == 0 && (difficulty > id || id > lastIndex2)) {
            return false;
        }
        return true;
    }

    /**
     * While isPaused, walks back over earlier frames that share this data offset, and is true if
     * any of them already has an image.
     */
    public static final boolean isFrameLoaded(int offset, int frame) {
        if (isPaused && frame > 0 && offset == getFrameOffset(frame - 1)) {
            if (images[frame - 1] != null) {
                return true;
            }
            return isFrameLoaded(offset, frame - 1);
        }
        return false;
    }

    public static final int getFrameOffset(int spriteId) {
        byte[] header = (byte[])frameHeaders[spriteId];
        // Big-endian 16-bit value from header bytes 3 and 4.
        return (header[3] & 255) << 8 | header[4] & 255;
    }

    public static final int getFrameSize(int i) {
        byte[] data = (byte[])spriteData[i];
        int offset = 10 + ((data[9] & 255) << 2);
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    /**
     * Sprite record: a 10-byte header, data[9] steps of 4 bytes, a 2-byte big-endian count, then
     * 2-byte entries. With data[9] = 3 the count sits at 22 and frame 1's entry at 26.
     */
    public static final int getFrameEntry(int i, int frame) {
        byte[] data = (byte[])spriteData[i];
        int offset = 10 + ((data[9] & 255) << 2) + 2 + (frame << 1);
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    public static final Image loadFrameImage(boolean reusePixels) throws Exception {
        Object unused = null;
        Image image = decodeImage(reusePixels);
        counters[1]++;
        return image;
    }

    /**
     * Header bytes 0-1 give the animation index and byte 2 the mode. With reusePixels the previous
     * pixel buffer and size are decoded again without reading the stream.
     */
    private static final Image decodeImage(boolean reusePixels) throws Exception {
        byte[] header = (byte[])frameHeaders[currentIndex];
        int animIndex = (header[0] & 255) << 8 | header[1] & 255;
        int mode = header[2] & 255;
        if (!reusePixels) {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            pixels = new byte[imageWidth * imageHeight];
            isPaused = true;
            readFully(dataStream, pixels, 0, imageWidth * imageHeight);
        }

        byte[] array = (byte[])animData[animIndex];
        Image image = null;

        int extra;
        // A nonzero header[5] yields null, and loadFrameImage still counts it in counters[1].
        if ((extra = header[5] & 255) <= 0) {
            // The encoded frame is built in stringData, the same buffer the record store uses, so
            // the image must be created before anything else writes to it.
            int length = decodeFrame(stringData, pixels, imageWidth, imageHeight, array, mode);
            image = createImageFromBytes(stringData, length);
        }

        return image;
    }

    private static final void drawFrame(Graphics graphics, int sprite, byte[] array, int x, int y, int time) {
        int drawX = x + array[4];
        int drawY = y + array[4 + 1];
        int boxWidth = array[4 + 1 + 1] & 255;
        int boxHeight = array[4 + 1 + 1 + 1] & 255;
        byte anchor = array[2];
        int stepCount = array[9] & 255;
        int partCount = array[8] & 255;
        if (partCount > 0) {
            drawFrameParts(partCount, graphics, drawX, drawY, boxWidth, boxHeight, time);
            return;
        }

        byte speed = array[3];
        // With the top bit set, the low 7 bits count tens: 0x85 gives 50 and 0x05 gives 5. A
        // duration of 0 with steps present divides by zero.
        int duration = (speed & 128) != 0 ? (speed & 127) * 10 : speed & 127;
        int frame = time;
        byte transform = 0;
        if (stepCount > 0) {
            // Steps are 4 bytes each (frame, transform, dx, dy) after a 10-byte header. With
            // duration 50, 3 steps and time 120, step 2 is read at offset 18.
            int step = 10 + (time / duration % stepCount << 2);
            transform = array[step + 1];
            drawX += array[step + 1 + 1];
            drawY += array[step + 1 + 1 + 1];
            frame = array[step];
        }

        boolean useRegion = true;
        Image image = null;
        int offsetX = 0;
        int offsetY = 0;
        // Region mode needs a record holding at most one frame entry. The step frame then selects
        // a region of frame 0's image rather than a separate image.
        if (array.length <= 10 + (stepCount << 2) + 2 + 3) {
            int width = (image = getImage(sprite, 0)).getWidth();
            int height = image.getHeight();
            // No region is cut when the box is empty or the image already fits it in either
            // orientation.
            if (boxWidth == 0 || boxHeight == 0 || width <= boxWidth && height <= boxHeight || height <= boxWidth && width <= boxHeight) {
                useRegion = false;
            }
        } else {
            useRegion = false;
        }

        if (useRegion) {
            // Anchor bits follow Graphics: 8 right, 1 horizontal centre, 32 bottom, 2 vertical
            // centre.
            if ((anchor & 8) > 0) {
                drawX -= boxWidth;
            } else if ((anchor & 1) > 0) {
                drawX -= boxWidth >> 1;
            }

            if ((anchor & 32) > 0) {
                drawY -= boxHeight;
            } else if ((anchor & 2) > 0) {
                drawY -= boxHeight >> 1;
            }

            drawTransformedRegion(graphics, drawX, drawY, boxWidth, boxHeight, image, frame, transform);
        } else {
            Image image3 = getImage(sprite, frame);
            // Bits 0-1 give the rotation in 90 degree steps, bits 2-3 become the flip flags.
            int manipulation;
            // For example, transform 5 gives 90 | 8192. 8192 and 16384 are the DirectGraphics
            // horizontal and vertical flip flags.
            if ((manipulation = (transform & 3) * 90 | (transform & 12) << 11) == 0) {
                graphics.drawImage(image3, drawX, drawY, anchor);
            } else {
                drawScaledImage(graphics, image3, drawX, drawY, anchor, manipulation);
            }
        }
    }

    public static final Font getDefaultFont() {
        // System face, plain style, medium size.
        return Font.getFont(0, 0, 0);
    }


    public static final int drawStringAt(int i, String string, int x, int y, int anchor) {
        return drawFontString(i, graphics, string, x, y, anchor);
    }

    public static final int drawFontText(int fontIndex, Graphics graphics, Object obj, int start, int length, int x, int y, int anchor) {
        int width = 0;
        int fontType = extraData[fontIndex][0];
        if (fontType == 1) {
            width = drawGlyphs(fontIndex, graphics, obj, start, length, x, y, anchor);
        }
        return width;
    }

    public static final int drawFontString(int fontIndex, Graphics graphics, String s, int x, int y, int align) {
        return drawFontText(fontIndex, graphics, s, 0, s.length(), x, y, align);
    }

    public static final int charWidth(int fontIndex, char c) {
        int width = 0;
        int fontType = extraData[fontIndex][0];
        if (fontType == 1) {
            width = getGlyphAdvance(extraData[fontIndex], c);
        }
        return width;
    }

    public static final int charAdvance(int fontIndex, char c) {
        int advance = 0;
        int fontType = extraData[fontIndex][0];
        if (fontType == 1) {
            advance = getGlyphSpacing(extraData[fontIndex], c);
        }
        return advance;
    }

    public static final int textLength(int fontIndex, Object text) {
        if (text instanceof String) {
            return measureText(fontIndex, text, 0, ((String) text).length());
        }
        return measureText(fontIndex, text, 0, ((char[]) (char[]) text).length);
    }

    public static final int measureText(int fontIndex, Object text, int startIndex, int count) {
        int length = 0;
        int fontType = extraData[fontIndex][0];
        if (fontType == 1) {
            length = measureGlyphs(fontIndex, text, startIndex, count);
        }
        return length;
    }

    public static final int getLineSpan(int fontIndex) {
        int baseline = 0;
        int fontType = extraData[fontIndex][0];
        if (fontType == 1) {
            baseline = getFontBaseline(fontIndex);
        }
        return baseline;
    }

    public static final int getFontHeight(int fontIndex) {
        int height = 0;
        int fontType = extraData[fontIndex][0];
        if (fontType == 1) {
            height = getFontBoxHeight(fontIndex);
        }
        return height;
    }

    /**
     * Returns true as soon as a character maps to -2. Markup characters '{', '}', '|' and '_' are
     * not checked.
     */
    public static final boolean canRenderText(String text, int fontIndex) {
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char c = text.charAt(i);
            if (c == '{' || c == '}' || c == '|' || c == '_') {
                continue;
            }
            int glyphIndex = getGlyphIndex(fontIndex, c);
            if (glyphIndex == -2) {
                return true;
            }
        }
        return false;
    }

    public static final int getFontType(int fontIndex) {
        return extraData[fontIndex][0];
    }

    private static final int drawGlyphs(int i, Graphics graphics, Object obj, int start, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] data = extraData[i];
        boolean isString = obj instanceof String;
        int drawY = y + data[3];
        byte mainFrame = data[7];
        byte shadowFrame = data[9];
        boolean hasShadow = data[8] != 0;
        int boxHeight = getFontBoxHeight(i);
        int frameFlags = getFrameFlags(mainFrame);
        byte shadowOffsetY = data[6];

        if ((anchor & 0x8) > 0) {
            x -= measureGlyphs(i, obj, start, length);
        } else if ((anchor & 0x1) > 0) {
            x -= measureGlyphs(i, obj, start, length) >> 1;
        }

        if ((anchor & 0x20) > 0) {
            drawY -= boxHeight;
        } else if ((anchor & 0x2) > 0) {
            drawY -= boxHeight >> 1;
        } else if ((anchor & 0x40) > 0) {
            // 0x40 is Graphics.BASELINE; byte 4 is the part of the box below the baseline.
            drawY -= boxHeight - data[4];
        }

        int startX = x;
        int spacing = 0;
        for (int index = start; index < start + length; index++) {
            // spacing here still holds the previous character's value, so each gap is applied
            // before the next glyph.
            int glyphX = x + spacing;
            char c = isString ? ((String) obj).charAt(index) : ((char[]) (char[]) obj)[index];
            int glyphIndex = getGlyphIndex(i, c);
            spacing = getGlyphSpacing(data, c);
            if (glyphIndex == -2) {
                // Characters missing from the font are drawn as red boxes.
                graphics.setColor(16711680);
                fillRect(graphics, glyphX, drawY, frameFlags, boxHeight);
            } else if (glyphIndex != -1) {
                drawFrameAt(graphics, mainFrame, glyphX, drawY, glyphIndex);
                int shadowOffset;
                if (hasShadow && (shadowOffset = getShadowGlyphIndex(i, c)) != -1) {
                    drawFrameAt(graphics, shadowFrame, glyphX, drawY + shadowOffsetY, shadowOffset);
                }
            }
            x = glyphX + getGlyphAdvance(data, c);
            // A trailing character without a glyph, such as a space, keeps its spacing in the
            // returned width.
            if (glyphIndex == -1 && index == start + length - 1) {
                x += spacing;
            }
        }
        if (length == 0) {
            return 0;
        }
        return x - startX;
    }

    /**
     * Glyph table holds chars 33..255, 223 entries, with the shadow table right after them at
     * +223. -1 means nothing is drawn, and any char outside the range also gets -1. -2 marks a
     * missing glyph.
     */
    private static final int getGlyphIndex(int i, char c) {
        if (c < '!' || c > 255) {
            return -1;
        }
        byte table = extraData[i][11];
        byte[] array = (byte[])frameData[table];
        int index = c - 33;
        return array[index];
    }

    private static final int getShadowGlyphIndex(int i, char c) {
        if (c < '!' || c > 255) {
            return -1;
        }
        byte table = extraData[i][11];
        byte[] array = (byte[])frameData[table];
        int index = 223 + c - 33;
        return array[index];
    }

    private static final int getGlyphAdvance(byte[] array, char c) {
        if (c < '!' || c > 255) {
            return 0;
        }
        if (array[10] != 0) {
            // With per-character advances, byte 12 onward holds one value per char from 33.
            return array[12 + c - 33] - array[1] + getFrameFlags(array[7]);
        }
        return getFrameFlags(array[7]);
    }

    private static final int getGlyphSpacing(byte[] array, char c) {
        if (c < '!' || c > 255) {
            // Characters outside the glyph range use byte 2 as their width, or the main frame
            // width when it is negative.
            if (array[2] < 0) {
                return getFrameFlags(array[7]);
            }
            return array[2];
        } else {
            return array[1] - getFrameFlags(array[7]);
        }
    }

    private static final int measureGlyphs(int i, Object o, int start, int length) {
        byte[] array = (byte[])extraData[i];
        if (length == 0) {
            return 0;
        }
        int width = 0;

        char c = '\0';
        String s = null;
        char[] chars = null;
        if (o instanceof String) {
            s = (String)o;
        } else {
            chars = (char[])(char[])o;
        }
        // '|' and markup tags closed by '}' take no width.
        int index;
        for (index = length - 1; index >= 0; --index) {
            if ((c = (s != null) ? s.charAt(start + index) : chars[start + index]) != 124) {
                if (c == '}') {
                    // Together with the loop step this skips three characters, a tag such as
                    // "{x}", counted from its closing brace.
                    index -= 2;
                } else {
                    width += getGlyphAdvance(array, c);
                    // Spacing is added for every measured character except the last.
                    if (index < length - 1) {
                        width += getGlyphSpacing(array, c);
                    }
                }
            }
        }
        return width;
    }

    public static final int getFontLeading(int i) {
        byte[] array = (byte[])extraData[i];
        return getFrameFlags2(array[7]) - array[6] - 0;
    }

    private static final int getFontBoxHeight(int i) {
        byte[] array = (byte[])extraData[i];
        return getFrameFlags2(array[7]) + array[3] + array[4];
    }

    private static final int getFontBaseline(int i) {
        byte[] array = (byte[])extraData[i];
        return getFrameFlags2(array[7]) + array[3] + extraData[i][5];
    }

    /**
     * Each call moves to the next font of type 1 whose main and shadow images are loaded. Past
     * index 2 it resets to -1, clears the set and marks the screen dirty.
     */
    public static final void buildCharSet() {
        if (++AppTHQMXTV.fontIndex >= 3) {
            AppTHQMXTV.fontIndex = -1;
            AppTHQMXTV.charSet = null;
            markDirty(true);
            return;
        }
        if (extraData[AppTHQMXTV.fontIndex][0] == 1 && getImage(AppTHQMXTV.extraData[AppTHQMXTV.fontIndex][7], 0) != null && getImage(AppTHQMXTV.extraData[AppTHQMXTV.fontIndex][9], 0) != null) {
            final StringBuffer sb = new StringBuffer();
            for (char c = '!'; c <= '\u00ff'; ++c) {
                final int glyphIndex = getGlyphIndex(AppTHQMXTV.fontIndex, c);
                if (glyphIndex != -1 && glyphIndex != -2) {
                    sb.append(c);
                }
            }
            AppTHQMXTV.charSet = sb.toString();
            return;
        }
        buildCharSet();
    }
    public static final void drawCharSet(final Graphics graphics, final int width, final int height) {
        if (AppTHQMXTV.charSet != null) {
            graphics.setColor(6710886);
            fillRect(graphics, 0, 0, width, height);
            drawText(graphics, 0, 0, width, height, AppTHQMXTV.charSet, AppTHQMXTV.fontIndex, AppTHQMXTV.fontIndex, 6);
        }
    }

    public static final int getKeyTime() {
        return keyDirectionNow();
    }

    /**
     * Keys 0..63 use pressedKeysLow, 64..127 use lastTimeMillis at bit key-64, -1..-63 use
     * pressedKeysNegLow at bit -key, and -64..-127 use pressedKeysNegHigh at bit -(key+64). For
     * example, -70 is bit 6 of pressedKeysNegHigh.
     */
    public static final boolean isKeyPressed(int key) {
        boolean b;
        if (key >= 0) {
            if (key >= 64) {
                if ((AppTHQMXTV.lastTimeMillis & 1L << key - 64) > 0L) {
                    b = true;
                }
                else {
                    b = false;
                }
            }
            else if ((AppTHQMXTV.pressedKeysLow & 1L << key) > 0L) {
                b = true;
            }
            else {
                b = false;
            }
        }
        else if (key <= -64) {
            if ((AppTHQMXTV.pressedKeysNegHigh & 1L << -(key + 64)) > 0L) {
                b = true;
            }
            else {
                b = false;
            }
        }
        else if ((AppTHQMXTV.pressedKeysNegLow & 1L << -key) > 0L) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }
    public static final void clearHeldActions() {
        AppTHQMXTV.heldActions = 0L;
    }
    public static final void clearKeyStates() {
        AppTHQMXTV.pressedKeysLow = 0L;
        AppTHQMXTV.pressedKeysNegLow = 0L;
        AppTHQMXTV.lastTimeMillis = 0L;
        AppTHQMXTV.pressedKeysNegHigh = 0L;
    }
    public static final void resetKeyTimes() {
        AppTHQMXTV.cursorX2 = 0;
        AppTHQMXTV.bonusCounter = 0;
    }
    /**
     * Returns the press stamp negated when time equals it and the key was either released later or
     * has been held for less than maxDuration. Otherwise it returns the stamp as is.
     */
    public static final int getKeyPressTime(final int time, final int maxDuration) {
        final int titleKey = titleKey();
        final int cursorX2 = AppTHQMXTV.cursorX2;
        final int bonusCounter = AppTHQMXTV.bonusCounter;
        if (time == cursorX2 && (cursorX2 < bonusCounter || titleKey - cursorX2 < maxDuration)) {
            return -cursorX2;
        }
        return cursorX2;
    }
    /**
     * Removes deferred releases from the live masks and empties the pending masks. Run it once per
     * tick, after input has been read, or a quick tap is lost or never released.
     */
    public static final void applyPendingKeys() {
        AppTHQMXTV.heldActions &= ~AppTHQMXTV.elapsedTime3;
        AppTHQMXTV.elapsedTime3 = 0L;
        AppTHQMXTV.pressedKeysLow &= ~AppTHQMXTV.startTime;
        AppTHQMXTV.startTime = 0L;
        AppTHQMXTV.pressedKeysNegLow &= ~AppTHQMXTV.lastTime;
        AppTHQMXTV.lastTime = 0L;
        AppTHQMXTV.lastTimeMillis &= ~AppTHQMXTV.pendingPressHigh;
        AppTHQMXTV.pendingPressHigh = 0L;
        AppTHQMXTV.pressedKeysNegHigh &= ~AppTHQMXTV.markTime;
        AppTHQMXTV.markTime = 0L;
    }
    public static final void onKeyPressed(final int key) {
        synchronized (lock) {
            // Records the tick seen at this press. onKeyReleased compares rightBound against it to
            // decide whether a release applies at once or waits for applyPendingKeys.
            AppTHQMXTV.lastTickMark = AppTHQMXTV.rightBound;
            if (key == 0) {
                return;
            }
            AppTHQMXTV.cursorX2 = titleKey();
            if (key >= 0 && key <= 63) {
                AppTHQMXTV.pressedKeysLow |= 1L << key;
                // A new press cancels a release still pending from this tick, so the key stays
                // down.
                AppTHQMXTV.startTime &= ~(1L << key);
            }
            else if (key < 0 && key >= -63) {
                AppTHQMXTV.pressedKeysNegLow |= 1L << -key;
                AppTHQMXTV.lastTime &= ~(1L << -key);
            }
            if (key >= 64 && key <= 127) {
                AppTHQMXTV.lastTimeMillis |= 1L << key - 64;
                AppTHQMXTV.pendingPressHigh &= ~(1L << key - 64);
            }
            else if (key <= -64 && key >= -127) {
                AppTHQMXTV.pressedKeysNegHigh |= 1L << -(key + 64);
                AppTHQMXTV.markTime &= ~(1L << -(key + 64));
            }
            boolean handled;
            if (isFlagA()) {
                if (key == -6) {
                    setCurrentState(false);
                }
                handled = true;
            }
            else {
                // Soft keys -6 and -7, and key 0, end here when the tested bits allow it, before
                // any action mapping.
                handled = ((key == -6) ? (testBitMask(0) ? true : testBitMask(5)) : ((key == -7) ? (testBitMask(1) ? true : testBitMask(3)) : ((key == 0) ? testBitMask(3) : false)));
            }
            if (handled) {
                return;
            }
            int action = mapKeyToAction(key);
            // mapKeyToAction also gives 8 for keys 0 and -5. Only isBrakeKey may set action 8.
            if (action == 8) {
                action = 0;
            }
            if (isBrakeKey(key)) {
                action = 8;
            }
            if (action != 0) {
                AppTHQMXTV.heldActions |= 1L << action;
                AppTHQMXTV.elapsedTime3 &= ~(1L << action);
            }
            handleDigitKey(key);
            if (runPendingCommand()) {
                return;
            }
            if (advanceState()) {
                return;
            }
            // Handlers run in order and the first that returns true ends the press. handleCommand2
            // gets the negated action; 64 is sent only when nothing took the key.
            if (action != 0 && (((action == 8) ? tryActivateSlot(5) : (action == -8 && tryActivateSlot(4))) || handleCommand2(-action))) {
                return;
            }
            handleCommand2(64);
        }
    }
    public static final void onKeyReleased(final int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            // Release stamp; getKeyPressTime compares it with the press stamp in cursorX2.
            bonusCounter= titleKey();

            // A release in the same tick as its press is deferred so the press is still seen.
            if (rightBound > lastTickMark) {
                if (key >= 0 && key <= 63) {
                    pressedKeysLow &= ~(1L << key);
                }else {
					if (key < 0 && key >= -63) {
						pressedKeysNegLow &= ~(1L << -key);
					}
				}
            }else {
                if (key >= 0 && key <= 63) {
                    startTime |= 1L << key;
                }else {
					if (key < 0 && key >= -63) {
						lastTime |= 1L << -key;
					}
				}
            }
            if (rightBound > lastTickMark) {
                if (key >= 64 && key <= 127) {
                    lastTimeMillis &= ~(1L << key - 64);
                }else {
					if (key <= -64 && key >= -127) {
						pressedKeysNegHigh &= ~(1L << -(key + 64));
					}
				}
            }
            else {
                if (key >= 64 && key <= 127) {
                    pendingPressHigh |= 1L << key - 64;
                }else {
					if (key <= -64 && key >= -127) {
						markTime |= 1L << -(key + 64);
					}
				}
            }
            int action = mapKeyToAction(key);
            if (action == 8) {
                action = 0;
            }
            if (isBrakeKey(key)) {
                action = 8;
            }
            if (action != 0) {
                // Same rule as the key bits: clear at once if a tick has passed since the press,
                // otherwise defer.
                if (rightBound > lastTickMark) {
                    heldActions &= ~(1L << action);
                }else {
                    elapsedTime3 |= 1L << action;
                }
            }
            return;
        }
    }
    /**
     * Adds delta, then clamps or wraps into 0..count-1: with count 5, index 4 and delta 1 the
     * result is 0 with wrap and 4 without. Any move clears all key state, so one press moves one
     * step. With count 0 the result is -1.
     */
    public static final int moveCursor(int index, final int count, final boolean wrap, final int delta) {
        if (delta != 0) {
            index += delta;
            final int last = count - 1;
            if (index < 0) {
                index = (wrap ? last : 0);
            }
            if (index > last) {
                index = (wrap ? 0 : last);
            }
            clearHeldActions();
            clearKeyStates();
        }
        return index;
    }
    public static final int moveCursorByInput(final int index, final int count, final boolean wrap) {
        return moveCursor(index, count, wrap, dirDy(getKeyTime()));
    }

    public static final int mapKeyToAction(int key) {
        if (key == 0) {
            return 8;
        }
        if (key == -6) {
            return 0;
        }
        if (key == -7) {
            return 0;
        }
        if (key == -5) {
            return 8;
        }
        if (key == -1) {
            return 1;
        }
        if (key == -2) {
            return 6;
        }
        if (key == -3) {
            return 2;
        }
        if (key == -4) {
            return 5;
        }
        return ((Canvas)canvas).getGameAction(key);
    }

    // '*' starts a code, each digit is packed into a 4-bit nibble and '#' submits it.
    private static final void handleDigitKey(int key) {
        if (key == 42) {
            numberInput = 0;
            return;
        }
        if (key == 35) {
            handleCheat(numberInput);
            if (numberInput == 1927 && getCurrentLanguage() != null) {
                buildReport();
            }
            if (numberInput == 872) {
                buildCharSet();
            }
            // After a submit the value is -1, so digits typed without a new '*' stay negative and
            // cannot match a positive code.
            numberInput = -1;
            return;
        }
        // Only the last eight digits survive the shift. For example, '*', 3, 6, 8 gives 0x368,
        // which is 872.
        if (key >= 48 && key <= 57) {
            numberInput <<= 4;
            numberInput |= key - 48;
        }
    }

    /**
     * Record 1 is read into stringData at offset 0. A missing or empty store, or any exception,
     * resets the data for that name instead.
     */
    public static final void readRecordStore(String recordName) {
        try {
            RecordStore rs = RecordStore.openRecordStore(recordName, false);
            if (rs == null) {
                resetStore(recordName);
                return;
            } else if (rs.getNumRecords() == 0) {
                resetStore(recordName);
                return;
            } else {
                rs.getRecord(1, stringData, 0);
                loadStoreData(recordName, stringData, 0);
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            resetStore(recordName);
            return;
        }
    }

    /**
     * Data is serialized first, then replaces record 1 or becomes the first record. Errors are
     * swallowed, so a failed save keeps the previous record.
     */
    public static final void writeRecordStore(String recordName) {
        try {
            int n = 0;
            n = saveStoreData(recordName, stringData, 0);

            RecordStore rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(stringData, 0, n);
            } else {
                rs.setRecord(1, stringData, 0, n);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            ;
        }
    }

    // Little-endian writers; each returns the position after the written bytes.
    public static final int writeShort(byte[] d, int p, int v) {
        // writeShort(d, 0, 0x1234) stores 0x34, 0x12 and returns 2.
        d[p++] = (byte)(v & 255);
        d[p++] = (byte)(v >> 8 & 255);
        return p;
    }

    public static final int writeInt(byte[] d, int p, int v) {
        d[p++] = (byte)(v & 255);
        d[p++] = (byte)(v >> 8 & 255);
        d[p++] = (byte)(v >> 16 & 255);
        d[p++] = (byte)(v >> 24 & 255);
        return p;
    }

    public static final short readShort2(byte[] data, int pos) {
        // Big-endian and sign-extended, unlike writeShort: bytes 0xFF, 0xFE give -2.
        return (short)(data[pos] << 8 | data[pos + 1] & 255);
    }

    public static final int writeIntBE(byte[] d, int p, int v) {
        d[p++] = (byte)(v >> 24);
        d[p++] = (byte)(v >> 16);
        d[p++] = (byte)(v >> 8);
        d[p++] = (byte)v;
        return p;
    }
    public static final int getTableValue(int index, int row, int col) {
        // Rows are stored flat with colorTable2[index] columns each. With 3 columns, row 2 column
        // 1 is element 7.
        return frameIndexTable[index][colorTable2[index] * row + col];
    }

    public static final int getTableLength(int index) {
        return frameIndexTable[index].length / colorTable2[index];
    }

    // Fixed-point arithmetic with 12 fractional bits.
    public static final int mulFixed(int a, int b) {
        // 4096 is 1.0. mulFixed(6144, 8192) gives 12288, that is 1.5 times 2 equals 3. The long
        // product keeps it from overflowing.
        return (int)((long)a * (long)b >> 12);
    }

    public static final int divFixed(int a, int b) {
        // divFixed(4096, 8192) gives 2048, which is 0.5. A zero divisor throws
        // ArithmeticException.
        return (int)(((long)a << 12) / (long)b);
    }

    public static final int divFixedSimple(int n, int d) {
        int copy = n;
        // The shift is done in int, so n must stay within plus or minus 524287 to avoid overflow.
        return (n << 12) / d;
    }

    public static final Image loadImageOrNull(String resource) {
        try {
            return Image.createImage(resource);
        } catch (Exception e) {
            return null;
        }
    }

    public static final Image createImageFromBytes(byte[] data, int length) {
        return Image.createImage(data, 0, length);
    }

    public static final void drawScaledImage(Graphics g, Image img, int x, int y, int anchor, int transform) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.drawImage(img, x, y, anchor, transform);
    }

}

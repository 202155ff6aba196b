import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet that also listens to its audio players and drives resource loading; all state is static
 * and reached through instance.
 */
public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
    public static       int                 frameRate       = 60;
    public static       AppTHQMXTV          instance;
    public static final Object              lock            = new Object();
    public static       Graphics            screenGraphics;
    public static       int                 screenWidth;
    public static       int                 screenHeight;
    public static       int[]               stateValues     = new int[72];

    // Sound pool
    public static final int[]               sampleStarts    = new int[6];
    public static final Object[]            players         = new Object[6];
    /**
     * -1 marks a slot that owns its sample data; any other value is the slot whose player it
     * reuses.
     */
    public static final int[]               parentTrack     = new int[6];
    public static       int                 lastKey2        = -1;
    private static      boolean             ready           = true;
    private static      boolean             musicEnabled    = true;
    private static      int                 activeSample    = -1;
    private static      Object              activePlayer;
    private static      boolean             audioActive;
    private static      boolean             loaded;

    // Results of checkRule
    private static      int                 RESULT_WARN     = 1;
    private static      int                 RESULT_ALERT    = 2;
    private static      int                 RESULT_SKIP     = 3;

    // String / UI resource table
    public static final String[]            names           = new String[220];
    public static final int[]               nameOffsets     = new int[220];
    private static      String              statusText;
    public static final int[]               sinTable        = new int[91];
    public static       int[]               counters;
    public static final byte[]              stringData;
    public static       DataInputStream     dataStream;
    public static       int                 flagMask;
    public static       int                 currentIndex;
    public static       int                 lastIndex;
    public static       int                 difficulty;
    public static       int                 lastIndex2;
    private static      boolean             paused;
    private static      boolean             imagesReady;
    private static      boolean             musicMuted;
    private static      boolean             extrasReady;
    private static      long                lastCheckTime;
    private static      boolean             initialized;
    private static      boolean             forceRefresh;
    public static       byte[][]            spriteData;
    public static       byte[][]            animData;
    public static       Image[]             images;
    public static       byte[]              fileBytes;
    public static       int                 frameTick;
    public static       boolean             debugMode2;
    public static       int                 imageWidth;
    public static       int                 imageHeight;
    private static      byte[]              pixels;
    public static       boolean             isPaused;
    public static       byte[][]            frameData;
    public static       byte[][]            extraData;
    public static       String              charSet;
    private static      long                heldActions;
    private static      long                elapsedTime3;
    public static       int[][]             frameIndexTable;
    public static       int                 scrollX;
    public static       int                 gridOffset;
    public static       String              languageList;
    public static       int                 bonusCount;
    public static       int                 cursorY2;
    public static       int                 cursor;
    public static       boolean             debugMode3;
    private static      long[]              timestamps;
    public static       boolean             extraFlag;
    public static       int[]               colorTable;
    public static       byte                keysPressed;
    public static       int                 fired;
    public static       int                 menuCount;
    public static       int                 touchY2;
    public static       int                 menuTimeout;
    public static       int                 bitsMask;

    /**
     * Loads at most one sample per call and returns true once all six slots are settled. Records
     * are read in slot order, each a two-byte unsigned length followed by that many bytes, and
     * lastIndex holds the stream position, so sampleStarts must ascend.
     */
    public static final boolean loadPlayersStep() {
        if (currentIndex < 6) {
            try {
                if (needsLoad(currentIndex)) {
                    if (players[currentIndex] == null) {
                        dataStream.skipBytes(sampleStarts[currentIndex] - lastIndex);
                        int len = dataStream.readUnsignedShort();
                        players[currentIndex] = instance.createPlayerFromStream(
                                currentIndex, dataStream, len);
                        lastIndex = sampleStarts[currentIndex] + 2 + len;
                        counters[1]++;
                    }
                }
                // Reached only when nothing threw, so a failed slot is tried again on the next
                // call.
                currentIndex++;
            } catch (Exception e) {
            }
        }
        if (currentIndex == 6) {
            closeStream();
            // An unselected slot that owns its data is freed. A selected slot with a parent is
            // given the parent's Player, so both refer to one object.
            for (int i = 5; i >= 0; i--) {
                if ((getTableValue(7, i, 0) & flagMask) == 0) {
                    if (parentTrack[i] == -1) {
                        clearPlayer(i);
                    }
                } else if (parentTrack[i] >= 0) {
                    players[i] = players[parentTrack[i]];
                }
            }
            counters[1]++;
            return true;
        }
        return false;
    }

    public static final Object getPlayer(int i) {
        return players[i];
    }

    public static final void clearPlayer(int i) {
        players[i] = null;
    }

    /**
     * Releases the active sample and remembers it in lastKey2 for resume(). loaded marks the
     * suspended state either way.
     */
    public static final void suspend() {
        if (audioActive || activeSample != -1) {
            int tmp = activeSample;
            releaseActive();
            if (tmp != -1) {
                lastKey2 = tmp;
            }
        } else {
            loaded = true;
            return;
        }
        loaded = true;
    }

    /**
     * Replays the sample remembered by suspend(). If suspend() has not run yet, it runs first so
     * the active player is released before the replay.
     */
    public static final void resume() {

        if (!audioActive) {
            loaded = false;
            return;
        }

        if (!loaded) {
            suspend();
        }

        // Only looping samples are resumed; a one-shot sample is dropped here.
        validateCurrent();

        loaded = false;

        if (lastKey2 != -1) {
            playSample(lastKey2);
        }

        lastKey2 = -1;
    }

    /**
     * Called from player events. A looping sample that is still audible is restarted from scratch.
     * One that may no longer be heard is stopped and detached from this listener.
     */
    public static final void retryPlayback() {
        if (activeSample == -1) {
            return;
        }
        if (isAudible(activeSample)) {
            if (isPlayable(activeSample)) {
                int tmp = activeSample;
                releaseActive();
                playSample(tmp);
            }
        } else if (activePlayer != null) {
            stopPlayer(activePlayer);
            instance.removeListener(activePlayer);
            activePlayer = null;
        }
    }

    /**
     * Only slots that own their data are ever loaded. Such a slot is needed if its own bit is in
     * flagMask or a later slot naming it as parent is selected. Children are only searched after
     * their parent, so a parent's index must be lower.
     */
    private static boolean needsLoad(int i) {
        if (parentTrack[i] == -1) {
            if ((getTableValue(7, i, 0) & flagMask) != 0) {
                return true;
            }
            for (int j = i + 1; j < 6; j++) {
                if (parentTrack[j] == i
                        && (getTableValue(7, j, 0) & flagMask) != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void closeStream() {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
        }
    }

    /**
     * True when i is the active sample and it either loops or its player is still started.
     */
    private static final boolean isCurrent(int i) {
        if (activeSample == i && activePlayer != null) {
            if (isPlayable(i)) {
                return true;
            }
            if (isStarted(activePlayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * High-priority samples follow ready and all others follow musicEnabled; both are silent when
     * sound is off.
     */
    private static final boolean isAudible(int i) {
        if (!isSoundOn()) {
            return false;
        }
        if (isHighPriority(i)) {
            return ready;
        }
        return musicEnabled;
    }

    public static void resetPlayers() {
        resetState();
    }

    /**
     * The bytes are copied into memory first, so the player does not depend on the shared stream,
     * which goes on to the next slot. Any failure gives null.
     */
    public final Object createPlayerFromStream(int idx, DataInputStream src,
                                          int len) {
        try {
            byte[] data = new byte[len];
            readFully(src, data, 0, len);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            Player player = Manager.createPlayer(input, "audio/midi");
            prefetchPlayer(player, isPlayable(idx));
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    public final Object startPlayer(int idx) {
        Player player = createPlayer(idx);
        if (player != null) {
            try {
                applyVolume(player);
                player.start();
                applyVolume(player);
            } catch (Exception e) {
            }
        }
        return player;
    }

    public static void stopPlayer(Object p) {
        Player player = (Player) p;
        try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public final void removeListener(Object p) {
        Player player = (Player) p;
        player.removePlayerListener(this);
    }

    public static void applyVolume(Object p) {
        Player player = (Player) p;
        Control ctrl = ((Controllable) player).getControl("VolumeControl");
        if (ctrl != null) {
            VolumeControl volume = (VolumeControl) ctrl;
            // getVolumeLevel() is scaled by 25: a level of 4 gives 100 and 2 gives 50.
            volume.setLevel((getVolumeLevel() * 100) >> 2);
        }
    }

    public static void validateCurrent() {
        if (lastKey2 != -1) {
            if (!isPlayable(lastKey2)) {
                lastKey2 = -1;
            }
        }
    }

    public static boolean isStarted(Object p) {
        Player player = (Player) p;
        // 400 is Player.STARTED.
        if (player.getState() == 400) {
            return true;
        }
        return false;
    }

    /**
     * Event names match PlayerListener.DEVICE_AVAILABLE and DEVICE_UNAVAILABLE. After losing the
     * device, this sleeps two seconds on the calling thread before retrying.
     */
    public final void playerUpdate(Player p, String event,
                                           Object data) {
        if ("deviceAvailable".equals(event)) {
            retryPlayback();
            return;
        }
        if ("deviceUnavailable".equals(event)) {
            try {
                Thread.sleep(2000);
            } catch (Exception e) {
            }
            retryPlayback();
        }
    }

    /**
     * Rewinds to time 0 so a reused player starts from the beginning. An empty slot throws inside
     * the try, so null is returned.
     */
    private final Player createPlayer(int idx) {
        Player player = null;
        try {
            player = (Player) getPlayer(idx);
            player.addPlayerListener(this);
            player.setMediaTime(0);
            applyVolume(player);
        } catch (Exception e) {
        }
        return player;
    }

    private static void prefetchPlayer(Player p, boolean playable) {
        // A loop count of -1 repeats indefinitely. Samples where isPlayable holds are the looping
        // ones that resume() and retryPlayback() restart.
        p.setLoopCount(playable ? -1 : 1);
        try {
            p.prefetch();
        } catch (Exception e) {
        }
    }

    // =========================================================================
    // Resource access
    // =========================================================================

    public static final String getName(int i) {
        if (i < 0) {
            return null;
        }
        return names[i];
    }

    /**
     * Valid i runs from 0 to 77, since names holds 220 entries.
     */
    public static final String getSecondaryName(int i) {
        return names[142 + i];
    }

    /**
     * Counts names selected by flagMask that have data (nonzero offset) and are not loaded yet,
     * and frees every unselected name.
     */
    public static final int countNames() {
        int count = 0;
        for (int i = 0; i < 220; i++) {
            if ((getTableValue(5, i, 0) & flagMask) != 0) {
                if (names[i] == null && nameOffsets[i] != 0) {
                    count++;
                }
            } else {
                names[i] = null;
            }
        }
        return count;
    }

    /**
     * Opens the string resource named after the current language and puts currentIndex on the
     * first selected entry. Does nothing while a stream is open.
     */
    public static final void openResource() {
        if (dataStream == null) {
            dataStream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer().append('/')
                            .append(getCurrentLanguage()).toString()));
            lastIndex = 0;
            currentIndex = -1;
            advanceIndex();
        }
    }

    /**
     * Loads at most one missing string per call and returns true once every entry is passed and
     * the stream closed. Each record is a two-byte length, then a readUTF block. That length must
     * equal the block's size, including readUTF's own prefix, or lastIndex drifts from the real
     * position.
     */
    public static final boolean readNames() {
        boolean done = false;
        while (currentIndex < 220 && !done) {
            try {
                dataStream.skipBytes(nameOffsets[currentIndex] - lastIndex);
                int len = dataStream.readUnsignedShort();
                if (names[currentIndex] == null) {
                    names[currentIndex] = dataStream.readUTF();
                    counters[1]++;
                    done = true;
                } else {
                    dataStream.skipBytes(len);
                }
                lastIndex = nameOffsets[currentIndex] + 2 + len;
                advanceIndex();
            } catch (Exception e) {
            }
        }
        if (currentIndex == 220) {
            try {
                dataStream.close();
            } catch (Exception e) {
            }
            dataStream = null;
            return true;
        }
        return false;

    }

    /**
     * Toggles the text-fit report: a second call clears it. All names are loaded with flagMask -1
     * for checking. The previous mask is then restored, so unselected names are freed and selected
     * ones are read again.
     */
    public static final void buildReport() {
        if (statusText != null) {
            statusText = null;
            markDirty(true);
            return;
        }
        // force-load all names for validation
        int save = flagMask;
        flagMask = -1;
        countNames();
        openResource();
        // readNames() returns true only after the last entry, so this drains the whole resource at
        // once.
        while (!readNames()) {
        }

        StringBuffer sb = new StringBuffer();
        try {
            // records: id, width limit, line limit, two font indices, mode; id -1 ends the list
            DataInputStream check = new DataInputStream(instance.getClass()
                    .getResourceAsStream("/$check"));
            int id = check.readShort();
            while (id != -1) {
                int widthLimit = check.readUnsignedShort();
                int lineLimit = check.readUnsignedShort();
                int minLen = check.readUnsignedByte();
                int maxLen = check.readUnsignedByte();
                byte flags = check.readByte();
                boolean keyName = flags == 1;
                String name = getName(id);
                if (name != null) {
                    // The fourth record byte goes to checkRule's aIdx and the fifth to tIdx.
                    int result = checkRule(name, widthLimit, lineLimit,
                            maxLen, minLen, keyName, flags == 2);
                    if (result != 0) {
                        // Output is "id:result" pairs joined by ", "; an empty string means every
                        // rule passed.
                        if (sb.length() != 0) {
                            sb.append(", ");
                        }
                        sb.append(id);
                        sb.append(':');
                        sb.append(result);
                    }
                }
                id = check.readShort();
            }
            check.close();
            System.gc();
            try {
                Thread.sleep(50);
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }

        flagMask = save;
        countNames();
        openResource();
        while (!readNames()) {
        }
        statusText = sb.toString();
    }

    /**
     * A null report draws nothing. An empty one fills the top half green. Anything else fills the
     * screen red and lists the failures in white.
     */
    public static final void drawReport(Graphics g, int w, int h) {
        if (statusText != null) {
            if (statusText.length() > 0) {
                g.setColor(0xff0000);
                fillRect(g, 0, 0, w, h);
                g.setColor(0xffffff);
                int sLen = statusText.length();
                Font f = g.getFont();
                int pos = 0;
                int line = 0;
                int lineH = f.getHeight();
                while (pos < sLen) {
                    int wrapLen = wrapWidth(f, w, statusText, pos);
                    g.drawSubstring(statusText, pos, wrapLen, 0, line * lineH, 0);
                    pos += wrapLen;
                    line++;
                }
                return;
            }
            g.setColor(0xff00);
            fillRect(g, 0, 0, w, h >> 1);
        }
    }

    /**
     * Returns how many characters from start fit on one line, ending just after the last space
     * that keeps the width under maxW. With no space, or when the first word alone is too wide,
     * the rest of the string is returned, so the result is never 0 while start is inside s.
     */
    private static int wrapWidth(Font f, int maxW, String s, int start) {
        int len = s.length();
        int best = len - start;
        int space = s.indexOf(' ', start);
        if (space < 0) {
            return best;
        }
        while (f.substringWidth(s, start, space - start) < maxW && space < len) {
            best = space - start + 1;
            space = s.indexOf(' ', space + 1);
            if (space < 0) {
                space = len;
                if (f.substringWidth(s, start, space - start) < maxW) {
                    return len - start;
                }
            }
        }
        return best;
    }

    /**
     * Moves to the next entry selected by flagMask with a nonzero offset and stops at 220.
     */
    private static void advanceIndex() {
        currentIndex++;
        while (currentIndex < 220
                && ((getTableValue(5, currentIndex, 0) & flagMask) == 0 || nameOffsets[currentIndex] == 0)) {
            currentIndex++;
        }
    }

    /**
     * Returns 0 when the text fits, RESULT_WARN when it is too wide or tall, RESULT_ALERT from the
     * canRenderText checks, and RESULT_SKIP when it cannot be broken into lines.
     */
    private static final int checkRule(String s, int maxLen, int maxH, int aIdx, int tIdx, boolean checkAll, boolean exactFit) {
        if (getFontType(tIdx) == 1 && canRenderText(s, tIdx)) {
            return RESULT_ALERT;
        }
        if (getFontType(aIdx) == 1 && canRenderText(s, aIdx)) {
            return RESULT_ALERT;
        }
        int fontH = getFontHeight(tIdx);
        if (checkAll) {
            if (matchesPattern(s, maxLen, aIdx, tIdx)) {
                int wrapH = wrapText(maxLen, maxH, s, aIdx, tIdx);
                if (wrapH > maxH) {
                    return RESULT_WARN;
                }
                return 0;
            }
            return RESULT_SKIP;
        }
        if (exactFit) {
            if (matchesPattern(s, maxLen, aIdx, tIdx)) {
                if (fontH > maxH) {
                    return RESULT_WARN;
                }
                return 0;
            }
            return RESULT_SKIP;
        }
        int measure;
        if (getFontType(tIdx) == 1) {
            measure = getFontLeading(tIdx);
        } else {
            measure = fontH;
        }
        int fontW = textLength(tIdx, s);
        // In this branch a limit of zero or below turns that check off.
        if ((fontW <= maxLen || maxLen <= 0) && (measure <= maxH || maxH <= 0)) {
            return 0;
        }
        return RESULT_WARN;
    }

    /**
     * Breaks s into lines maxLen wide and requires each break to follow a space, '-', '_' or '|';
     * a break anywhere else returns false.
     */
    private static final boolean matchesPattern(String s, int maxLen, int skipIdx, int fontW) {
        int sLen = s.length();
        int pos = 0;
        int width = -1;
        while (pos < sLen) {
            width = pickGlyphWidth(width, s, pos, skipIdx, fontW);
            int used = measureLineLength(width, maxLen, s, pos);
            if (used == 0) {
                return true;
            }
            pos += used;
            if (pos >= sLen) {
                return true;
            }
            char ch = s.charAt(pos - 1);
            if (ch != ' ' && ch != '-' && ch != '_' && ch != '|') {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces each backslash-u escape with its character; exactly four hex digits must follow
     * each, so "0041" gives 'A'. Text without escapes is copied unchanged, and null gives an empty
     * string.
     */
    public static final String unescapeUnicode(String s) {
        StringBuffer sb = new StringBuffer();
        if (s != null) {
            int u = s.indexOf("\\u");
            int prev = -2;
            int len = s.length();
            while (u < len && u >= 0) {
                if (u > 0) {
                    sb.append(s.substring(prev >= 0 ? prev + 6 : 0, u));
                }
                sb.append(hexToChar(s.substring(u + 2, u + 6)));
                prev = u;
                u = s.indexOf("\\u", u + 1);
            }
            if (prev > 0) {
                sb.append(s.substring(prev + 6));
            } else if (prev == -2) {
                sb.append(s);
            }
        }
        return sb.toString();
    }

    public static final String hexToChar(String s) {
        // Non-hex text throws NumberFormatException.
        int code = Integer.parseInt(s.trim(), 16);
        return String.valueOf((char) code);
    }

    public static final int sign(int n) {
        if (n == 0) {
            return 0;
        }
        if (n < 0) {
            return -1;
        }
        return 1;
    }

    public static final int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    public static final int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    public static final int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        if (v > hi) {
            return hi;
        }
        return v;
    }

    /**
     * Sine of deg times scale, with sinTable in 16.16 fixed point for 0 to 90 degrees. Other
     * quadrants fold onto it: 120 reads entry 60, 210 reads entry 30 negated, and -90 becomes 270,
     * reading entry 90 negated.
     */
    public static final int angleScale(int deg, int scale) {
        deg %= 360;
        int rad = 0;
        if (deg < 0) {
            deg = 360 + deg;
        }
        switch (deg / 90) {
            case 0:
                rad = sinTable[deg];
                break;
            case 1:
                rad = sinTable[180 - deg];
                break;
            case 2:
                rad = -sinTable[deg - 180];
                break;
            case 3:
                rad = -sinTable[360 - deg];
                break;
        }
        // The long product keeps rad * scale from overflowing before the shift.
        return (int) (((long) rad * (long) scale) >> 16);
    }

    /**
     * limit must be positive; zero throws ArithmeticException.
     */
    public static final int randomBelow(int limit) {
        int r = AudioPlayer.nextRandom();
        if (r < 0) {
            r = -r;
        }
        return r % limit;
    }

    // replaces each "{n}" whose number equals index with value
    public static final void replacePlaceholder(StringBuffer sb, int index, String value) {
        for (int p = 0; p < sb.length(); p++) {
            if (sb.charAt(p) == '{') {
                int num = 0;
                int k = p + 1;
                // Only two digits fit before the closing brace is checked, so "{99}" is the
                // largest placeholder. "Score {0}" with index 0 and "5" becomes "Score 5".
                while (k < p + 4 && k < sb.length()) {
                    int digit = sb.charAt(k) - '0';
                    if (digit >= 0 && digit < 10) {
                        num = num * 10 + digit;
                        k++;
                    } else {
                        if (digit == ('}' - '0') && num == index) {
                            k++;
                            sb.delete(p, k);
                            sb.insert(p, value);
                            // Skipping past the inserted text keeps braces inside value from being
                            // replaced.
                            p += value.length() - 1;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns the field at fieldIndex, so "a,bc,d" with ',' and 1 gives "bc". Null when the index
     * is past the fields or s is empty.
     */
    public static final String getField(String s, int fieldIndex, char delim) {
        int sLen = s.length();
        int pos = 0;
        while (pos < sLen - 1) {
            int nextPos = s.indexOf(delim, pos);
            if (nextPos == -1) {
                nextPos = sLen;
            }
            if (fieldIndex == 0) {
                return s.substring(pos, nextPos);
            }
            fieldIndex--;
            pos = nextPos + 1;
        }
        return null;
    }

    public static final int bitCount(int bits) {
        int count = 0;
        int mask = 1;
        // mask leaves the int after bit 31, so all 32 bits are tested, the sign bit included.
        while (mask != 0) {
            if ((bits & mask) != 0) {
                count++;
            }
            mask <<= 1;
        }
        return count;
    }

    /**
     * Bit 2 is +x, 8 is -x, 4 is +y and 1 is -y. Opposite bits cancel, so 10 gives dx 0.
     */
    public static final int dirDx(int dir) {
        return ((dir & 2) == 0 ? 0 : 1) + ((dir & 8) == 0 ? 0 : -1);
    }

    public static final int dirDy(int dir) {
        return ((dir & 4) == 0 ? 0 : 1) + ((dir & 1) == 0 ? 0 : -1);
    }

    // =========================================================================
    // Resource loading state machine
    // =========================================================================

    public static final boolean shouldRedraw(int req) {
        return update(req, -1, -1, true, true);
    }

    public static final int getFlagMask() {
        return flagMask;
    }

    public static final void requestRefresh() {
        forceRefresh = true;
    }

    /**
     * One read() call into stringData. Returns the count it reports, which may be below the
     * resource size, or 0 if the resource cannot be opened.
     */
    public static final int readResource(String name) {
        int total = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            total = dis.read(stringData);
            dis.close();
        } catch (Exception ex) {
        }
        return total;
    }

    /**
     * Throws EOFException if the stream ends before len bytes.
     */
    public static final int readFully(DataInputStream dis, byte[] buf, int off, int len) throws Exception {
        dis.readFully(buf, off, len);
        return len;
    }

    /**
     * Drives loading in stages. The first call of a cycle only records the start time and queues
     * pending command flags. A change of mask, level or screen, or requestRefresh(), marks the
     * needed images, frees the rest and adds the pending work to counters[0], while counters[1]
     * counts items done. Later calls run step() until frameRate milliseconds pass. True comes back
     * once everything is loaded and at least a second has passed since the first call.
     */
    private static final boolean update(int reqFlagMask, int reqLevel, int reqScreen, boolean wait, boolean gc) {
        if (isBusy()) {
            counters[0] = 1;
            counters[1] = 0;
            return false;
        }
        long now = AudioPlayer.now();
        if (!initialized) {
            lastCheckTime = now;
            int dirty = 0;
            int val;
            // Only the low 24 bits of bitsMask are taken.
            if ((val = (bitsMask & 0x00ffffff)) != 0) {
                menuTimeout |= val;
                dirty += bitCount(val);
            }
            if ((val = getExtraFlags()) != 0) {
                menuTimeout |= val;
                dirty += bitCount(val);
            }
            extrasReady = dirty == 0;
            if (!extrasReady) {
                counters[0] = dirty;
                counters[1] = 0;
            }
            initialized = true;
            return false;
        }
        if (forceRefresh || reqFlagMask != flagMask || reqLevel != difficulty || reqScreen != lastIndex2) {
            forceRefresh = false;
            flagMask = reqFlagMask;
            difficulty = reqLevel;
            lastIndex2 = reqScreen;
            if (extrasReady) {
                counters[0] = 0;
                counters[1] = 0;
            }
            int dirtyCount = 0;
            for (int i = 0; i < frameTick; i++) {
                fileBytes[i] = 0;
            }
            // mark every image used by a visible frame
            for (int i = 0; i < 110; i++) {
                if (isFrameVisible(i)) {
                    int start = getFrameSize(i);
                    for (int j = 0; j < start; j++) {
                        int idx = getFrameEntry(i, j);
                        fileBytes[idx] = 1;
                    }
                }
            }
            for (int i = 0; i < frameTick; i++) {
                if (fileBytes[i] == 0) {
                    images[i] = null;
                } else if (images[i] == null) {
                    dirtyCount++;
                }
            }
            currentIndex = 0;
            debugMode2 = true;
            imagesReady = dirtyCount == 0;
            int soundDirty;
            musicMuted = (soundDirty = countPendingSounds()) == 0;
            int nameDirty;
            paused = (nameDirty = countNames()) == 0;
            counters[0] += (dirtyCount + soundDirty + nameDirty);
            if (gc) {
                System.gc();
            }
            return false;
        }
        // Clearing initialized makes the next request start a new cycle.
        if (paused && imagesReady && musicMuted && extrasReady) {
            if ((now - lastCheckTime) < 1000L) {
                return false;
            }
            initialized = false;
            return true;
        }
        int budget = frameRate;
        while (step() && wait && (AudioPlayer.now() - now) < budget) {
        }
        return false;
    }

    /**
     * Does one unit of work, in the order images, samples, names, then command flags. Returns
     * false once nothing is left.
     */
    private static boolean step() {
        try {
            if (!imagesReady) {
                boolean step = false;
                while (currentIndex < frameTick && !step) {
                    step = false;
                    if (dataStream == null) {
                        dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                        // The first five bytes are a header and are not read.
                        dataStream.skipBytes(5);
                    }
                    // Images with the same frame offset share one data block in the stream.
                    int frame = getFrameOffset(currentIndex);
                    // debugMode2 is cleared when an image is loaded from the current block. While
                    // it stays set, that block is skipped here as a width, a height and
                    // width*height bytes before moving on.
                    if (currentIndex != 0 && frame != getFrameOffset(currentIndex - 1)) {
                        isPaused = false;
                        if (debugMode2) {
                            imageWidth = dataStream.readUnsignedShort();
                            imageHeight = dataStream.readUnsignedShort();
                            int size = imageWidth * imageHeight;
                            dataStream.skipBytes(size);
                        }
                        debugMode2 = true;
                    }
                    boolean flag = isFrameLoaded(frame, currentIndex);
                    if (fileBytes[currentIndex] == 1 && images[currentIndex] == null) {
                        debugMode2 = false;
                        images[currentIndex] = loadFrameImage(flag);
                        step = true;
                    }
                    currentIndex++;
                }
                if (currentIndex == frameTick) {
                    dataStream.close();
                    dataStream = null;
                    imagesReady = true;
                    return true;
                }
                imagesReady = false;
                return true;
            }
            if (!musicMuted) {
                prepareSounds();
                musicMuted = loadPlayersStep();
                return true;
            }
            if (!paused) {
                openResource();
                paused = readNames();
                return true;
            }
            if (!extrasReady) {
                AppTHQMXTV midlet = instance;
                // Handles only the lowest pending flag per call.
                for (int i = 0; i < 32; i++) {
                    int bit = 1 << i;
                    if (consumePendingFlag(bit)) {
                        midlet.handleCommand(bit);
                        break;
                    }
                }
                extrasReady = menuTimeout == 0;
                return true;
            }
            return false;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // =========================================================================
    // Drawing
    // =========================================================================

    public static final void drawFrame(Graphics g, int frame, int xp, int yp) {
        drawFrameAt(g, frame, xp, yp, 0);
    }

    public static final void drawFrameAt(Graphics g, int frame, int xp, int yp,
                                         int flags) {
        drawSprite(g, frame, spriteData[frame], xp, yp, flags);
    }

    /**
     * Byte 6 of the sprite record, as 0 to 255.
     */
    public static final int getFrameFlags(int frame) {
        return spriteData[frame][6] & 0xff;
    }
}

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {

    public static GM canvas;
    public static Display display;
    public static AppTHQMXTV instance;
    public static final Object lock = new Object();
    public static Graphics graphics;
    public static int level;
    public static int flagMask;
    public static int fontIndex = -1;
    private static final byte[] buffer2 = new byte[6];

    public static final int[] nameOffsets = new int[220];
    private static String statusText;

    public static final byte[] stringData;
    public static int armIndex;
    public static int gridOffset;
    public static int cursorX2;

    public static byte[][] spriteData;
    public static byte[][] frameHeaders;
    public static byte[][] animData;
    public static Image[] images;
    public static byte[] fileBytes;
    public static int frameTick;
    public static boolean exitRequested;

    public static byte[][] frameData;
    public static byte[][] extraData;

    // Фонтҳои иловагӣ
    public static Font[] fonts;
    public static int lastKey2;

    private static long markTime;
    private static long lastTimeMillis;
    private static long pressedKeysNegHigh;
    private static long pendingPressHigh;

    public static int lastIndex;
    public static int[][] frameIndexTable;
    public static int[] colorTable2;
    private static String statusText2;
    public static int cursor;

    private static final ItemKind[] fontSet;
    private static short[] lineWidths;
    private static char alignMode;

    // Табели CRC32
    public static int[] crcTable;

    // Ҳолати Adler-32
    private static int menuFocus;
    private static int menuScroll;
    private static int menuSelected;

    public static int bonusCount;
    public static int cursorY2;
    public static int ammoCount;
    public static int currentIndex2;
    public static int menuIndex2;
    public static Thread[] threads;
    public static Image[] backImages;
    public static int bitState;
    public static int currentLabel;
    public static int rightBound;
    public static volatile int currentTime;
    public static boolean debugMode3;
    private static long[] timestamps;
    public static int[] itemValues;
    public static final AudioPlayer clock;
    public static int currentPage;
    private static int[] keyCommands;
    private static int keyIndex;
    public static int energy;
    public static int deadline;
    public static boolean finished;
    public static boolean dirty2;
    public static boolean displayReady;
    private static int[] alphaTable;
    public static long elapsedTime2;
    public static final int decayFactor;
    public static int[] rowCounts;
    public static int[] pathNodes;
    public static byte[] buffer;
    public static int[] pathCosts;
    public static int[] angleTable;
    public static boolean optionFlag;
    public static byte attackCode;
    public static byte modeA;
    public boolean isSelected;
    public static int[] durations;
    public static StringBuffer textBuffer;
    public static byte statusFlag;
    public static short bitMask;
    public static byte bitMaskLow;
    public static byte[] carKinds;
    public static byte[] numberIndexTable;
    public static short[] carPositions;
    public static AudioPlayer currentState;
    public static String labelOther;
    public static boolean ghostFlag;
    public static boolean initialized2;
    public static boolean debugMode2;
    public static byte[] textBytes;
    public static byte[] keyBytes;
    public static byte cardW;
    public static byte cardH;
    public static int currentIndex;
    private static String pendingText;

    /**
     * Собирает PNG с палитрой: IHDR, PLTE, tRNS, IDAT (несжатый deflate) и IEND.
     */
    public static final int encodePng(byte[] out, byte[] raw, int width, int height, byte[] palette, int flags) {
        // При повороте на 90° или 270° ширина и высота меняются местами
        boolean swapped = (flags & 3) == 1 || (flags & 3) == 3;
        // With flags 1 or 3, a 40x20 source comes out 20x40.
        int newWidth = swapped ? height : width;
        int newHeight = swapped ? width : height;

        // 1. Сигнатура и длина IHDR
        int ihdrStart = writeIntBE(out, writeIntBE(out, writeIntBE(out, 0, 0x89504E47), 0x0D0A1A0A), 13);

        // 2. IHDR: 8 бит, палитра, без сжатия-фильтра-чересстрочности
        int pos = writeIntBE(out, writeIntBE(out, writeIntBE(out, writeIntBE(out, ihdrStart, 0x49484452), newWidth),
                newHeight), 0x08030000);
        out[pos++] = 0;

        // 3. PLTE
        int plteStart = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, ihdrStart, pos - ihdrStart)),
                palette.length);
        // Each chunk's CRC starts at the position just past its length field, so it covers the
        // type and data but not the length, as PNG requires.
        pos = writeIntBE(out, plteStart, 0x504C5445);
        for (int i = 0; i < palette.length; i++) out[pos++] = palette[i];

        // 4. tRNS: нулевой индекс палитры прозрачный
        int trnsStart = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, plteStart, pos - plteStart)), 1);
        pos = writeIntBE(out, trnsStart, 0x74524E53);
        // tRNS has a single entry, so only palette index 0 is transparent and every other index
        // stays opaque. Pixel bytes must be indices below palette.length / 3.
        out[pos++] = 0;
        pos = writeIntBE(out, pos, (int) crc32(out, trnsStart, pos - trnsStart));

        // 5. IDAT
        byte[] pixels = transformPixels(raw, width, height, newWidth, newHeight, flags);

        // rawLen is one filter byte per row plus the pixels. It must fit in 16 bits, because the
        // stored block writes it as a 2-byte LEN. For example, 16x16 gives 256 + 16 = 272.
        int rawLen = newWidth * newHeight + newHeight;
        // The IDAT payload is the 2-byte zlib header, the 5-byte block header, rawLen bytes and
        // the 4-byte Adler-32, which is 11 + rawLen.
        int idatStart = writeIntBE(out, pos, 11 + rawLen);
        pos = writeIntBE(out, idatStart, 0x49444154);

        // zlib заголовок: 0x78 0xDA
        out[pos++] = 0x78;
        // 0x78DA is 30938 = 31 × 998, so it passes the zlib rule that the two header bytes form a
        // multiple of 31.
        out[pos++] = (byte) 0xDA;

        // deflate: один несжатый блок, LEN и NLEN
        out[pos++] = 0x01;
        // LEN and NLEN are little-endian, unlike the big-endian chunk fields. The 0x01 before them
        // marks the only, final block as stored (type 00).
        out[pos++] = (byte) rawLen;
        out[pos++] = (byte) (rawLen >>> 8);
        out[pos++] = (byte) (rawLen ^ 0xFF);
        out[pos++] = (byte) (rawLen >>> 8 ^ 0xFF);

        // байти 0 (фильтр None) пеш аз ҳар сатр
        int dataStart = pos;
        // dataStart marks the start of the uncompressed stream, so the Adler-32 covers only filter
        // bytes and pixels, not the zlib or block headers.
        for (int y = 0; y < newHeight; y++) {
            out[pos++] = 0;

            System.arraycopy(pixels, y * newWidth, out, pos, newWidth);
            pos += newWidth;
        }

        // Adler-32
        pos = writeIntBE(out, pos, (int) adler32Of(out, dataStart, pos - dataStart));

        // 6. IEND
        int iendStart = writeIntBE(out, writeIntBE(out, pos, (int) crc32(out, idatStart, pos - idatStart)), 0);
        // IEND has length 0, so its CRC covers only the four type bytes.
        pos = writeIntBE(out, iendStart, 0x49454E44);
        // The result is the total number of bytes written. out must hold 93 + palette.length +
        // rawLen bytes, so a 16x16 image with a 48-byte palette needs 413.
        return writeIntBE(out, pos, (int) crc32(out, iendStart, pos - iendStart));
    }

    private static byte[] transformPixels(byte[] src, int width, int height, int newWidth, int newHeight, int flags) {
        // flags 0 returns src itself without copying. Mirror-only flags still take the case 0
        // copy, so src is left untouched.
        if (flags == 0) {
            return src; // без изменений
        }

        byte[] out = new byte[width * height];

        int rotation = flags & 3;
        boolean mirrorH = (flags & 4) != 0;
        boolean mirrorV = (flags & 8) != 0;

        // 1. Чархиш
        switch (rotation) {
            case 0: // без чархиш
                System.arraycopy(src, 0, out, 0, width * height);
                break;
            // Source (x, y) lands at row newHeight-1-x, column y. With width 3 and height 2, pixel
            // (0,0) ends at row 2, column 0, the bottom-left corner.
            case 1:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        out[(newHeight - 1 - x) * newWidth + y] = src[y * width + x];
                    }
                }
                break;
            case 2: // 180°
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        out[(height - 1 - y) * width + (width - 1 - x)] = src[y * width + x];
                    }
                }
                break;
            // Source (x, y) lands at row x, column newWidth-1-y. With width 3 and height 2, pixel
            // (0,0) ends at row 0, column 1, the top-right corner.
            case 3:
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        out[x * newWidth + (newWidth - 1 - y)] = src[y * width + x];
                    }
                }
                break;
        }

        // 2. Инъикос
        if (mirrorV) { // амудӣ
            // Mirroring runs on the already rotated grid, hence newWidth and newHeight. With an
            // odd size the middle row or column stays in place.
            int half = newHeight / 2;
            for (int x = 0; x < newWidth; x++) {
                for (int y = 0; y < half; y++) {
                    int a = y * newWidth + x;
                    int b = (newHeight - 1 - y) * newWidth + x;
                    byte tmp = out[a];
                    out[a] = out[b];
                    out[b] = tmp;
                }
            }
        }
        if (mirrorH) { // уфуқӣ
            int half = newWidth / 2;
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < half; x++) {
                    int a = y * newWidth + x;
                    int b = y * newWidth + (newWidth - 1 - x);
                    byte tmp = out[a];
                    out[a] = out[b];
                    out[b] = tmp;
                }
            }
        }

        return out;
    }

    public static long crc32(byte[] buf, int off, int len) {
        int crc = 0xFFFFFFFF;
        // The table is built on the first call and reused afterwards. 0xEDB88320 is the reflected
        // CRC-32 polynomial that PNG uses.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 7; k >= 0; k--) {
                    if ((c & 1) != 0) c = 0xedb88320 ^ (c >>> 1);
                    else c >>>= 1;
                }
                crcTable[n] = c;
            }
        }
        while (--len >= 0) crc = crcTable[(crc ^ buf[off++]) & 0xFF] ^ (crc >>> 8);
        // The final inversion is masked so the caller gets an unsigned 32-bit value.
        return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
    }

    public static long adler32(boolean reset, byte[] buf, int off, int len) {
        if (reset) {
            // reset starts with sums 1 and 0. Without reset, the sums continue from these static
            // fields, so only one running checksum can be in progress at a time.
            menuFocus = 1;
            menuScroll = menuFocus & 0xFFFF;
            menuSelected = menuFocus >>> 16;
        }
        while (len > 0) {
            // 5552 is the largest run for which both sums stay within 32 bits before the modulo is
            // applied.
            int i = len < 5552 ? len : 5552;
            len -= i;
            while (--i >= 0) {
                menuScroll += buf[off++] & 0xFF;
                menuSelected += menuScroll;
            }
            menuScroll %= 65521;
            menuSelected %= 65521;
        }
        // The second sum goes in the high 16 bits and the first sum in the low 16 bits.
        return (menuSelected << 16 | menuScroll) & 0xFFFFFFFFL;
    }

    public static long adler32Of(byte[] buf, int off, int len) {
        return adler32(true, buf, off, len);
    }

    public static void setupLayers() {
        ItemKind layer = createLayer();

        initLayer(layer, 0, 5629778724716673L, 2, 1, 10);
    }

    /**
     * Гирифтани матни лавҳа барои саҳифаҳои гуногун
     */
    public final String getLabelText() {
        switch (getPage()) {
            case 30:
                return getLanguageText();
            case 93:
                return getLabelA();
            case 54:
                return getLabelB();
            case 77:
                return getLabelC();
            case 95:
                return getLabelD();
            case 97:
                return getLabelE();
            case 15:
                return buildFlagText();
            case 49:
                return buildLinkUrlText();
            case 75:
                return getModeLabel();
            case 58:
                return buildScoreText2();
            case 63:
                return getVariantLabel();
            case 22:
                return getPageLabel();
            case 27:
                return getWelcomeText();
            case 2:
                return buildVfLiveUrlText();
            case 34:
                return buildStatusText();
            case 24:
                return getVersionString();
            // Pages without a label return null.
            default:
                return null;
        }
    }

    public static final int getSlotValue() {
        switch (getPage()) {
            case 12:
                return bonusCount;
            case 20:
                return currentIndex2;
            case 55:
                return ammoCount;
            case 13:
                return bonusCount;
            case 51:
                return ammoCount;
            case 11:
                return cursorY2;
            case 78:
                return menuIndex2;
            case 68:
                return cursorY2;
            default:
                return getCurrentValue();
        }
    }

    public static final void setSlotValue(int v) {
        // The old value is read first, so updateSceneState runs only on a real change. Pages
        // 11/68, 12/13 and 51/55 share the same fields.
        int old = getSlotValue();
        switch (getPage()) {
            case 11:
                cursorY2 = v;
                break;
            case 12:
                bonusCount = v;
                break;
            case 13:
                bonusCount = v;
                break;
            case 20:
                currentIndex2 = v;
                break;
            case 51:
                ammoCount = v;
                break;
            case 55:
                ammoCount = v;
                break;
            case 68:
                cursorY2 = v;
                break;
            case 78:
                menuIndex2 = v;
                break;
            default:
                // For other pages the value is stored in itemValues by page id, so itemValues
                // needs an entry for every page.
                setCurrentValue(v);
                break;
        }
        if (v != old) updateSceneState();
    }

    public static final int readSlot() {
        switch (getPage()) {
            case 12:
                return getRowCountSmall();
            case 20:
                return getMaxIndex();
            case 55:
                return getRowCountSmall2();
            case 13:
                return getRowCountSmall();
            case 51:
                return getRowCountSmall2();
            case 11:
                return getHalfRowCount();
            case 68:
                return getHalfRowCount();
            case 78:
                return getRatingIndexValue();
            default:
                return getKeyIndex();
        }
    }

    public static final int getEntry(int i) {
        return lookupEntry(i);
    }

    public static final String getSlotLabel(int i) {
        switch (getPage()) {
            case 55:
                return getNoneString();
            case 13:
                return getNullLabel();
            case 12:
                return getNullLabel();
            case 51:
                return getNoneString();
            case 11:
                return getNullLabelText();
            case 20:
                return getLabelAt(i);
            case 68:
                return getNullLabelText();
            case 78:
                return getRecordName(i);
            default:
                return getStateLabel(i);
        }
    }

    /**
     * stepIndex is the thread slot number. Slot 0 runs the game loop, slot 2 loads resources, and
     * other slots do nothing.
     */
    public final void loadStep(int stepIndex) {
        try {
            switch (stepIndex) {

                case 0:
                    runGameLoop();
                    break;

                case 1:
                    break;

                case 2:
                    Thread.sleep(500L);

                    // Загрузка шрифтов
                    readResource("/fnt");
                    // The first three bytes are skipped. Each table is a count byte followed by
                    // entries, each a 2-byte big-endian length and that many bytes.
                    int p2 = 3;

                    frameData = new byte[stringData[p2++]][];
                    for (int i = 0; i < frameData.length; i++) {
                        int len = ((stringData[p2++] & 255) << 8) | (stringData[p2++] & 255);
                        frameData[i] = new byte[len];
                        System.arraycopy(stringData, p2, frameData[i], 0, len);
                        p2 += len;
                    }

                    byte extraCount = stringData[p2++];
                    // extraData is not allocated here, so it must already have at least extraCount
                    // entries.
                    for (int i = 0; i < extraCount; i++) {
                        int len = ((stringData[p2++] & 255) << 8) | (stringData[p2++] & 255);
                        extraData[i] = new byte[len];
                        System.arraycopy(stringData, p2, extraData[i], 0, len);
                        p2 += len;
                    }

                    // Системные шрифты: байт задаёт стиль, начертание и размер
                    for (int i = 0; i < 3; i++) {
                        // The masks 0x60, 7 and 0x18 select the face, style and size bits of the
                        // MIDP Font constants. Only the first three entries are checked, and a 0
                        // marker needs a second byte.
                        if (extraData[i][0] == 0) {
                            byte style = extraData[i][1];
                            fonts[i] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                        }
                    }

                    DataInputStream dis2 = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));

                    dis2.skipBytes(3);

                    frameTick = dis2.readUnsignedShort();
                    frameHeaders = new byte[frameTick][];
                    fileBytes = new byte[frameTick];
                    images = new Image[frameTick];
                    for (int i = 0; i < frameTick; i++) {
                        byte[] readUnsignedShort = new byte[6];
                        // Only bytes 2 to 4 of each 6-byte header come from the file. Bytes 0, 1
                        // and 5 are copied from the records below, so a frame that no record
                        // references keeps zeros there.
                        readFully(dis2, readUnsignedShort, 0 + 2, 6 - 3);
                        byte[] _buffer = readUnsignedShort;
                        frameHeaders[i] = _buffer;
                    }

                    int l2Size = dis2.readUnsignedShort();
                    for (int i = 0; i < l2Size; i++) {
                        byte[] fixed = new byte[9];
                        readFully(dis2, fixed, 0, 9);

                        // The block count is read signed, so it has to stay within 0 to 127.
                        int blocks = dis2.readByte();
                        byte[] blockData = new byte[blocks << 2];
                        readFully(dis2, blockData, 0, blocks << 2);

                        int frameRefs = dis2.readUnsignedShort();
                        byte[] refs = new byte[frameRefs << 1];
                        readFully(dis2, refs, 0, frameRefs << 1);

                        // объединяем
                        byte[] combined = new byte[9 + 1 + blocks * 4 + 2 + frameRefs * 2];
                        // The layout is 9 fixed bytes, the block count, blocks × 4 bytes, a 2-byte
                        // big-endian reference count, then the references. For example, 2 blocks
                        // and 3 references give 26 bytes, with the count at bytes 18 and 19.
                        spriteData[i] = combined;
                        System.arraycopy(fixed, 0, combined, 0, 9);
                        combined[9] = (byte) blocks;
                        System.arraycopy(blockData, 0, combined, 10, blocks * 4);
                        combined[10 + blocks * 4] = (byte) (frameRefs >> 8);
                        combined[10 + blocks * 4 + 1] = (byte) (frameRefs);
                        System.arraycopy(refs, 0, combined, 10 + blocks * 4 + 2, frameRefs * 2);

                        int colorCount = getFrameSize(i);
                        for (int k = 0; k < colorCount; k++) {
                            int rgb = getFrameEntry(i, k);
                            // Each value from getFrameEntry is used as an index into frameHeaders,
                            // so it must be below frameTick.
                            frameHeaders[rgb][0] = fixed[0];
                            frameHeaders[rgb][1] = fixed[1];
                            frameHeaders[rgb][5] = fixed[8];
                        }
                    }

                    int l3Size = dis2.readUnsignedShort();

                    animData = new byte[l3Size][];
                    for (int i = 0; i < l3Size; i++) {

                        // Each animation entry is its stored count times 3 bytes.
                        int size = dis2.readUnsignedShort() * 3;
                        byte[] data = new byte[size];

                        readFully(dis2, data, 0, size);

                        animData[i] = data;
                    }

                    dis2.close();
                    setupLayers();

                    resetPlayers();

                    // Локализация: запоминаем смещения строк по их номерам
                    DataInputStream dis3 = new DataInputStream(instance.getClass().getResourceAsStream("/" + getCurrentLanguage()));
                    dis3.readUnsignedByte();
                    dis3.readUnsignedByte();
                    dis3.readUnsignedByte();

                    int count = dis3.readUnsignedShort();

                    // p tracks the byte offset in the file: 3 header bytes plus the 2-byte count
                    // gives 5. nameOffsets[id] points at the 2-byte length before the text, so for
                    // the first record it is 7 and the text starts at 9. Every id must be below
                    // 220.
                    int p = 5;
                    int i = 0;
                    while (i < count) {

                        int id = dis3.readUnsignedShort();
                        p += 2;

                        nameOffsets[id] = p;
                        int len = dis3.readUnsignedShort();
                        dis3.skipBytes(len);

                        p += 2 + len;
                        i++;
                    }

                    dis3.close();

                    // ждём, пока с запуска не пройдёт около 9 секунд
                    for (int waitMs = 9000 - timeLeft(); waitMs >= 100; waitMs = 9000 - timeLeft()) {
                        // Each round sleeps for the whole remaining time and then measures again.
                        // The loop ends once less than 100 ms remain.
                        Thread.sleep(waitMs);
                    }

                    // This runs on the loader thread, so the command is handled under the same
                    // lock the UI uses.
                    synchronized (lock) {
                        handleCommand2(69);
                    }

                    break;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public final void run() {
        int jobIndex;
        // The thread finds its slot by identity. If the slot was cleared or reassigned before this
        // point, the thread returns without doing anything.
        synchronized (threads) {
            Thread cur = Thread.currentThread();
            jobIndex = -1;
            for (int i = 0; i < 4; i++) {
                if (threads[i] == cur) {
                    jobIndex = i;
                    break;
                }
            }
            if (jobIndex == -1) return;
        }
        try {
            loadStep(jobIndex);
        } catch (Exception e) {
        }
        synchronized (threads) {
            // The slot is cleared only if it still belongs to this thread, so a thread started
            // into the same slot in the meantime keeps its entry.
            if (!isThreadReplaced(jobIndex)) {
                clearThread(jobIndex);
            }
        }
    }

    /**
     * Проверка, не занят ли слот уже другим потоком
     */
    public static final boolean isThreadReplaced(int index) {
        synchronized (threads) {
            return threads[index] != Thread.currentThread();
        }
    }

    /**
     * Очистка заданного thread
     */
    public static final void clearThread(int index) {
        synchronized (threads) {
            threads[index] = null;
        }
    }

    public static final void startThread(int stateIndex) {
        startThreadWithPriority(stateIndex, 1);
    }

    public static final void startThreadWithPriority(int stateIndex, int priority) {
        Thread thread = new Thread(instance);
        thread.setPriority(priority);
        synchronized (threads) {
            // The slot is registered before start(), so run() can find its own index. startThread
            // passes priority 1, which is Thread.MIN_PRIORITY.
            threads[stateIndex] = thread;
        }
        thread.start();
    }

    public void destroyApp(boolean unconditional) {
        shutdown();
    }

    public void startApp() {
        startup();
    }

    public void pauseApp() {
        // The MIDlet pause is routed through resumeGame, which switches from running to paused.
        synchronized (lock) {
            resumeGame();
        }
    }

    /**
     * Очистка холста (белый фон)
     */
    public static final void clearCanvas() {
        // The screen size is fixed at 320x240.
        setClip(graphics, 0, 0, 320, 240);
        graphics.setColor(0xFFFFFF);
        fillRect(graphics, 0, 0, 320, 240);
    }

    public static final void bumpRightBound() {
        synchronized (lock) {
            rightBound++;
        }
    }

    public static final void waitForLock() {
        // The empty block returns only once the current lock holder has released the lock.
        synchronized (lock) {
        }
    }

    public static final void resumeIfPaused() {
        synchronized (lock) {
            resumeGame();
        }
    }

    /**
     * Отрисовка кадра, при паузе поверх выводится панель паузы
     */
    public static final void paintFrame(Graphics g, int x, int y) {
        synchronized (lock) {
            renderFrame(g, x, y);
            // The pause panel is drawn after renderFrame and before drawOverlay and drawScene,
            // which paint over it.
            if (isPaused())
                drawHud(g);
            drawOverlay(g, x, y);
            drawScene(g, x, y);
        }
    }

    /**
     * Рисование HUD: черная панель внизу и текст паузы
     */
    private static final void drawHud(Graphics g) {
        // The bar is 80 px high because 80 is larger than 44, so its top edge is at y = 160.
        int barHeight = max(11 * 4, 80);
        g.setColor(0x000000);
        fillRect(g, 0, 240 - barHeight, 320, barHeight);
        g.setColor(0xCCCCCC);
        drawLine(g, 1, 240 - barHeight + 2, 318, 240 - barHeight + 2);
        g.setFont(getDefaultFont());
        g.drawString(getPausedText(), 160, 240 - barHeight + 6, Graphics.HCENTER | Graphics.TOP);
        g.drawString(getResumeText(), 0 + 2, 240 - 2, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static final boolean isPaused() {
        // currentTime values are 0 for not started, 1 for running and 2 for paused.
        return currentTime == 2;
    }

    /**
     * Переход из паузы (2) в работу (1)
     */
    public static final void pauseGame(boolean flag) {
        clearHeldActions();
        clearKeyStates();
        if (currentTime == 2) {
            currentTime = 1;
            clock.start();
            startThread(0);
            resume();
            markDirty(true);
            canvas.refresh();
        }
    }

    /**
     * Переход из работы (1) в паузу (2)
     */
    public static final void resumeGame() {
        // While debugMode3 is set, the game never pauses.
        if (debugMode3) return;
        if (currentTime == 1) {
            currentTime = 2;
            clearHeldActions();
            clearKeyStates();
            suspend();
            markDirty(true);
            clock.pause();
            // Clearing slot 0 makes isThreadReplaced(0) true for the loop thread that is still
            // running.
            clearThread(0);
            canvas.refresh();
        }
    }

    public final void shutdown() {
        synchronized (lock) {
            clock.stop();
            clearThread(0);
            // On page 81 detectLocale is skipped, but the clock has already been stopped and slot
            // 0 cleared.
            if (getPage() == 81) {
                return;
            }
            detectLocale();
        }
    }

    public final void startup() {
        synchronized (lock) {
            // Only the first startApp initializes. A later one, after pauseApp, leaves the game
            // paused.
            if (currentTime == 0) {

                // Setting 2 here lets pauseGame below switch to running, start the clock and start
                // the loop in slot 0.
                currentTime = 2;
                registerInstance(this);
                readResource("/db");

                int p = 3;
                frameIndexTable = new int[stringData[p++]][];
                colorTable2 = new int[frameIndexTable.length];

                for (int i = 0; i < colorTable2.length; i++) {

                    byte[] arr = new byte[stringData[p++]];
                    for (int j = 0; j < arr.length; j++) {
                        arr[j] = stringData[p++];
                    }
                    int cnt = ((stringData[p++] & 0xFF) << 8) | (stringData[p++] & 0xFF);

                    // Values are stored row by row, and colorTable2[i] holds the row stride, which
                    // is the field count.
                    int[] dbl = new int[arr.length * cnt];
                    int k1 = 0;
                    for (int a = 0; a < cnt; a++) {
                        for (int a2 = 0; a2 < arr.length; a2++) {
                            // первый байт со знаком, остальные без знака
                            int n = 0;
                            for (int b = 0; b < arr[a2]; b++) {
                                // The first byte keeps its sign and later bytes are unsigned. For
                                // example, 0xFF 0x10 gives -240, and a width of 0 gives 0.
                                n = (n << 8) | ((b > 0) ? stringData[p++] & 0xFF : stringData[p++]);
                            }
                            dbl[k1++] = n;
                        }
                    }

                    frameIndexTable[i] = dbl;
                    colorTable2[i] = arr.length;
                }

                pauseGame(true);
                display.setCurrent(canvas);

                backImages = new Image[3];
                backImages[0] = loadImageOrNull("/logo.png");
                for (int i = 1; i < 3; i++) {
                    // This loads "/logo.png2" and "/logo.png3".
                    backImages[i] = loadImageOrNull("/logo.png" + (i + 1));

                }

                initFlagTable();
            }

        }

    }

    public static final int clockPosition() {
        return clock.position;
    }

    public static final int timeLeft() {
        int pos = clockPosition();
        // The result never exceeds elapsed().
        int timeLeft = min(pos - energy, deadline - energy);
        return timeLeft;
    }

    public static final int elapsed() {
        return deadline - energy;
    }

    /**
     * Получить текущий номер страницы
     *
     * @return текущий номер страницы (screen ID)
     */
    public static final int getPage() {
        return currentPage;
    }

    public static final AudioPlayer getClock() {
        return clock;
    }

    public static final String getPrimaryName() {
        int v = keyCommands[0];
        // -128 marks an empty key slot, and in that case slot 5 is tried.
        if (v == -128) v = keyCommands[5];
        if (v == -128) return null;
        return getSecondaryName(v);
    }

    public static final String getAltName() {
        int v = keyCommands[1];
        // If slot 1 is empty (-128), slot 3 is used instead.
        if (v == -128) v = keyCommands[3];
        if (v == -128) return null;
        return getSecondaryName(v);
    }

    public static final boolean applyKey(int idx) {
        int v = keyCommands[idx];
        if (v == -128) return false;
        handleCommand2(v);
        return true;
    }

    public static final int getKeyIndex() {
        return keyIndex;
    }

    /**
     * Получить текущее значение элемента по индексу страницы
     *
     * @return текущее значение
     */
    public static final int getCurrentValue() {
        int pageIndex = currentPage;
        return itemValues[pageIndex];
    }

    /**
     * Установить текущее значение элемента по индексу страницы
     *
     * @param value новое значение
     */
    public static final void setCurrentValue(int value) {
        int pageIndex = currentPage;
        itemValues[pageIndex] = value;
        // The frame is marked dirty even when the value is unchanged.
        markDirty(false);
    }
}

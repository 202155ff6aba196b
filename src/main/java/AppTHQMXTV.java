import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point whose static fields hold the shared game, audio and drawing state; initApp
 * must store the instance before any helper that reads it runs.
 */
public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {

    /**
     * Any variant other than "mxtvla" takes the default path; a null variant throws
     * NullPointerException here and in the two readers below.
     */
    public static void resetForVariant(String variant) {
        if (variant.equals("mxtvla")) {
            resetLanguageIndex();
            return;
        }
        resetDefaultLanguageIndex();
    }

    public static int readIndexForVariant(String variant, byte[] data, int offset) {
        if (variant.equals("mxtvla")) {
            return readLanguageIndex(data, offset);
        }
        return readDefaultLanguageIndex(data, offset);
    }

    public static int readValueForVariant(String variant, byte[] data, int offset) {
        if (variant.equals("mxtvla")) {
            return readVariantValue(data, offset);
        }
        return readDefaultValue(data, offset);
    }

    public static final void readCheatFlag() {
        // The lookup needs instance, so initApp must run first. A missing property gives false;
        // the value is trimmed and compared case-sensitively, so "true" does not enable cheats.
        String prop = ((MIDlet) instance).getAppProperty("Enable-Cheats");
        cheatsEnabled = prop != null
                && "TRUE".equals(prop.trim());
    }

    public static final void initApp(AppTHQMXTV midlet) {
        AppTHQMXTV.instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new Engine();
    }

    public static final long zeroValue() {
        int top;
        // Fewer than six entries means only the base frame from attachGraphics is on the stack, so
        // the whole 320×240 screen is returned.
        if ((top = AppTHQMXTV.matrixStackSize) < 6) {
            return packRect(0, 0, 320, 240);
        }
        // Repacks the top frame's translation (its first two entries) and its clip size (its last
        // two).
        return packRect(matrixStack[top - 6], matrixStack[top - 5], matrixStack[top - 2], matrixStack[top - 1]);
    }

    public static final void applyRect(long rect) {
        applyRectOffset(rect, 0, 0);
    }

    public static final void applyRectOffset(long rect, int offsetX, int offsetY) {
        // Unpacks the fields laid out by packRect, then subtracts the accumulated originX and
        // level so absolute coordinates become relative to the current translation, which
        // Graphics.translate makes cumulative.
        int height = (int) rect & 0xFFFF;
        int width = (int) (rect >> 16) & 0xFFFF;
        int y = ((int) (rect >> 32) & 0xFFFF) - level;
        int x = ((int) (rect >> 48) & 0xFFFF) - originX;
        // The offset shifts only the drawing origin; originX and level grow by the un-offset x and
        // y. Example: with originX = level = 0, packRect(10, 20, 100, 50) and offset (5, 0)
        // translate by (15, 20), clip to 100×50 and leave originX = 10, level = 20.
        pushTransform(x + offsetX, y + offsetY, width, height, x, y);
    }

    public static final void pushRect(int x, int y, int width, int height) {
        pushTransform(x, y, width, height, x, y);
    }

    public static final void popTransform() {
        // Skips this frame's width and height, then reads the other four entries back in reverse
        // push order. The width and height read next belong to the parent frame, which for the
        // first frame are the base 320 and 240. Every pop must match exactly one earlier push.
        AppTHQMXTV.matrixStackSize -= 2;
        int dy = matrixStack[--AppTHQMXTV.matrixStackSize];
        int dx = matrixStack[--AppTHQMXTV.matrixStackSize];
        int translateY = matrixStack[--AppTHQMXTV.matrixStackSize];
        int translateX = matrixStack[--AppTHQMXTV.matrixStackSize];
        int height = AppTHQMXTV.screenHeight = matrixStack[AppTHQMXTV.matrixStackSize - 1];
        int width = AppTHQMXTV.screenWidth = matrixStack[AppTHQMXTV.matrixStackSize - 2];
        graphics.translate(-translateX, -translateY);
        // The clip becomes the parent's full width × height, not any narrower clip the parent
        // itself had; the push used clipRect to intersect.
        AppTHQMXTV.setClip(graphics, 0, 0, width, height);
        AppTHQMXTV.originX -= dx;
        AppTHQMXTV.level -= dy;
    }

    public static final void fillWithColor(int color) {
        graphics.setColor(color);
        AppTHQMXTV.fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Alignment bits follow the Graphics anchor constants: RIGHT (8) wins over HCENTER (1), and
     * BOTTOM (0x20) over VCENTER (2) over BASELINE (0x40). Positions are within the current frame,
     * so HCENTER|VCENTER on the base frame gives (160, 120). Null text draws nothing and returns
     * 0.
     */
    public static final int drawAlignedString(int fontId, String text, int alignment) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((alignment & 8) != 0) {
            x = AppTHQMXTV.screenWidth;
        } else if ((alignment & 1) != 0) {
            x = AppTHQMXTV.screenWidth >> 1;
        }
        if ((alignment & 0x20) != 0) {
            y = AppTHQMXTV.screenHeight;
        } else if ((alignment & 2) != 0) {
            y = AppTHQMXTV.screenHeight >> 1;
        } else if ((alignment & 0x40) != 0) {
            y = getLineSpan(fontId);
        }
        return AppTHQMXTV.drawStringAt(fontId, text, x, y, alignment);
    }

    public static final long packRect(int x, int y, int width, int height) {
        // Each field takes 16 bits, x highest and height lowest. Example: packRect(0, 0, 320, 240)
        // = 0x00000000014000F0.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    public static final int unpackY(long rect) {
        // Returns bits 16–31, which packRect fills with width.
        return (int) (rect >> 16) & 0xFFFF;
    }

    public static final int unpackX(long rect) {
        // Returns the low 16 bits, which packRect fills with height.
        return (int) rect & 0xFFFF;
    }

    public static void attachGraphics(Graphics graphics) {
        AppTHQMXTV.graphics = graphics;
        // Resets the stack to a two-entry base frame of 320×240 and zeroes the offsets, dropping
        // any frame left pushed by an earlier draw.
        matrixStackSize = 0;
        AppTHQMXTV.originX = 0;
        AppTHQMXTV.level = 0;
        matrixStack[AppTHQMXTV.matrixStackSize++] = 320;
        AppTHQMXTV.screenWidth = 320;
        matrixStack[AppTHQMXTV.matrixStackSize++] = 240;
        AppTHQMXTV.screenHeight = 240;
        if (AppTHQMXTV.isRenderEnabled()) {
            AppTHQMXTV.graphics.setColor(0);
            AppTHQMXTV.fillRect(AppTHQMXTV.graphics, 0, 0, 320, 240);
        }
    }

    // Each stack frame holds the translation, the offset delta and the clip size.
    private static final void pushTransform(int originX, int originY, int width, int height, int dx, int dy) {
        // Frame layout is originX, originY, dx, dy, width, height; popTransform reads it back in
        // reverse. Two base entries plus six per frame fit eleven nested frames in the 72-entry
        // stack.
        matrixStack[AppTHQMXTV.matrixStackSize++] = originX;
        matrixStack[AppTHQMXTV.matrixStackSize++] = originY;
        matrixStack[AppTHQMXTV.matrixStackSize++] = dx;
        matrixStack[AppTHQMXTV.matrixStackSize++] = dy;
        matrixStack[AppTHQMXTV.matrixStackSize++] = width;
        AppTHQMXTV.screenWidth = width;
        matrixStack[AppTHQMXTV.matrixStackSize++] = height;
        AppTHQMXTV.screenHeight = height;
        graphics.translate(originX, originY);
        // clipRect intersects with the current clip, so a child never draws outside its parent.
        AppTHQMXTV.clipRect(graphics, 0, 0, width, height);
        AppTHQMXTV.originX += dx;
        AppTHQMXTV.level += dy;
    }

    public static final void playSound(int id) {
        startSound(id);
    }

    public static final void stopSound() {
        stopCurrentSound();
    }

    /**
     * Reports 0 while sound is off, even though the stored volume is kept.
     */
    public static final int getEffectiveVolume() {
        if (isSoundOn()) {
            return getVolume();
        }
        return 0;
    }

    public static boolean isSupported() {
        return false;
    }

    public static final void stopCurrentSound() {
        // lastKey2 and lastPlayerIndex are cleared even when nothing is playing, so any deferred
        // request is dropped too.
        if (activePlayer != null) {
            stopPlayer(activePlayer);
            instance.removeListener(activePlayer);
            activePlayer = null;
        }
        lastKey2 = -1;
        lastPlayerIndex = -1;
    }

    public static final void startSound(int id) {
        if (getPlayer(id) == null) {
            return;
        }
        if (isLooped(id)) {
            // A looped track that is already current keeps running rather than restarting.
            if (isCurrent(id)) {
                return;
            }
            // If the last track shares this one's player object and is current and looped, only
            // the index moves to id, so the shared loop plays on without a restart.
            if (lastPlayerIndex != -1 && players[id] == players[lastPlayerIndex] && isCurrent(lastPlayerIndex)
                    && isLooped(lastPlayerIndex)) {
                lastPlayerIndex = id;
                return;
            }
        }
        stopCurrentSound();
        // While loaded is set nothing starts; only a deferrable id is remembered. Because
        // stopCurrentSound just cleared lastKey2, only the latest such request survives.
        if (loaded) {
            if (isDeferrable(id)) {
                lastKey2 = id;
            }
            return;
        }
        // Recorded before the audibility check, so an inaudible track still counts as the last one
        // asked for.
        lastPlayerIndex = id;
        if (!isAudible(id)) {
            return;
        }
        activePlayer = instance.startPlayer(id);
    }

    public static final int getVolume() {
        return volume;
    }

    public static final void setVolume(int volume) {
        // An unchanged volume is ignored; a new value reaches the player only once it is
        // prefetched.
        if (AppTHQMXTV.volume == volume) {
            return;
        }
        AppTHQMXTV.volume = volume;
        if (activePlayer != null && isPrefetched(activePlayer)) {
            applyVolume(activePlayer);
        }
    }

    public static final boolean isLooped(int id) {
        // Bit 0 of the track flags; bit 1, set by loadAudioIndex, marks a deferrable track.
        if ((buffer2[id] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isDeferrable(int id) {
        if ((buffer2[id] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean on) {
        // Acts only when on differs from volume > 0. Turning off stores a nonzero volume in
        // savedVolume and sets volume to 0; turning on restores it. savedVolume starts at 3 and
        // only takes nonzero values, so restoring never yields 0.
        if (on != hasVolume()) {
            ready = on;
            musicEnabled = on;
            if (on) {
                volume = savedVolume;
            } else {
                if (volume != 0) {
                    savedVolume = volume;
                }
                volume = 0;
            }
            applySoundSettings();
        }
    }

    public static final boolean isSoundOn() {
        // Needs both a positive volume and the ready flag, so setVolume(0) alone turns sound off
        // here.
        if (hasVolume() && ready) {
            return true;
        }
        return false;
    }

    public static final boolean hasVolume() {
        if (volume > 0) {
            return true;
        }
        return false;
    }

    // Reads the track table of the /audio resource; a track either has its own
    // data block or shares the player of the track its index byte names.
    public static final void loadAudioIndex() {
        // -2 marks a slot with no entry; loaded slots hold -1 for their own data or the index of
        // the track they share.
        for (int track = 0; track < 6; track++) {
            parentTrack[track] = -2;
        }
        try {
            InputStream in = instance.getClass().getResourceAsStream("/audio");
            if (in == null) {
                return;
            }
            DataInputStream stream = new DataInputStream(in);
            // Layout: three skipped header bytes, then a track count. Each track has a presence
            // byte; when present it is followed by a deferrable byte, a flags byte and a signed
            // parent byte. For parent -1 there is then an unsigned short length and that many data
            // bytes. The count must not exceed 6, the size of the track arrays.
            stream.skipBytes(3);
            int count = stream.readUnsignedByte();
            // offset follows the file position. Example: a first present track with parent -1 and
            // length 100 gets sampleStarts[0] = 8, the position of its length field, and the next
            // entry starts at 110.
            int offset = 4;
            for (int track = 0; track < count; track++) {
                offset++;
                if (stream.readBoolean()) {
                    boolean deferrable = stream.readBoolean();
                    int flags = stream.readUnsignedByte();
                    // OR-ing keeps any bit 1 already in the file flags, so such a track is
                    // deferrable whatever the boolean says.
                    buffer2[track] = (byte) (flags | (deferrable ? 2 : 0));
                    byte parent = stream.readByte();
                    offset += 3;
                    sampleStarts[track] = offset;
                    if (parent == -1) {
                        int length = stream.readUnsignedShort();
                        stream.skipBytes(length);
                        offset += 2 + length;
                    } else {
                        // Copies only what the parent slot holds at this point; prepareTracks
                        // shares players again later.
                        players[track] = players[parent];
                    }
                    parentTrack[track] = parent;
                }
            }
            stream.close();
        } catch (Exception e1) {}
        // Any read error is swallowed, leaving the tables partly filled, yet active is still set.
        // Only a missing resource returns before this and leaves active unchanged.
        active = true;
    }

    public static final int prepareTracks() {
        // Starts at 1, so the result is one more than the number of needed tracks left without a
        // player.
        int missing = 1;
        for (int track = 0; track < 6; track++) {
            if (needsLoad(track)) {
                // A needed track without its own player borrows one from a later track that names
                // it as parent.
                for (int other = track + 1; other < 6; other++) {
                    if (parentTrack[other] == track && players[other] != null) {
                        players[track] = players[other];
                        break;
                    }
                }
                if (players[track] == null) {
                    missing++;
                }
            } else {
                // An unneeded track is cleared along with every later track sharing it.
                clearPlayer(track);
                for (int other = track + 1; other < 6; other++) {
                    if (parentTrack[other] == track) {
                        clearPlayer(other);
                    }
                }
            }
        }
        return missing;
    }

    public static final void openAudioStream() {
        if (dataStream == null) {
            // Opens only when no stream is held; both indices restart at 0 to match the new
            // stream's position at the start of the file.
            dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/audio"));
            lastIndex = 0;
            currentIndex = 0;
        }
    }

    public static boolean cheatsEnabled;

    public static int frameRate = 60;

    public static Engine canvas;

    public static Display display;

    public static AppTHQMXTV instance;

    public static final Object lock = new Object();

    public static Graphics graphics;

    public static int screenWidth;

    public static int screenHeight;

    public static int originX;

    public static int level;

    public static int[] matrixStack = new int[72];

    public static int matrixStackSize;

    public static final int sampleStarts[] = new int[6];

    public static final Object[] players = new Object[6];

    public static final int parentTrack[] = new int[6];

    public static int lastKey2 = -1;

    private static final byte buffer2[] = new byte[6];

    private static boolean ready = true;

    private static boolean musicEnabled = true;

    private static int lastPlayerIndex = -1;

    private static Object activePlayer;

    private static boolean active;

    private static boolean loaded;

    private static int volume = 3;

    private static int savedVolume = 3;

    private static int RESULT_WARN = 1;

    private static int RESULT_ALERT = 2;

    private static int RESULT_SKIP = 3;

    public static final String[] names = new String[220];

    public static final int[] nameOffsets = new int[220];

    private static String statusText;

    public static final int sinTable[] = new int[91];

    static {
        // Fills sinTable with sin(0..90 degrees) scaled by 65536 by rotating a
        // unit vector, scaled by 2^24, one degree per step.
        long sin = 0L;
        long cos = 16777216L;
        long oneMinusCosStep = 2555L;
        long sinStep = 292802L;
        for (int degree = 0; degree < 90; degree++) {
            long previousCos = cos;
            // Both updates use the vector from before this step, hence previousCos. sinStep is
            // about sin 1° × 2^24 and oneMinusCosStep about (1 − cos 1°) × 2^24.
            cos -= (oneMinusCosStep * cos >> 24) + (sinStep * sin >> 24);
            sin += (sinStep * previousCos >> 24) - (oneMinusCosStep * sin >> 24);
            // Shifting by 8 turns the 2^24 scale into 65536. Index 0 stays 0 and index 90 lands
            // near 65536, with truncation drift over the 90 steps.
            sinTable[degree + 1] = (int) (sin >> 8);
        }
    }

    public static int counters[] = new int[2];

    public static final byte[] stringData = new byte[42466];

    public static DataInputStream dataStream;

    public static int flagMask;

    public static int currentIndex;

    public static int lastIndex;

    public static int difficulty;

    public static int lastIndex2;

    private static boolean paused;

    private static boolean imagesReady;

    private static boolean musicMuted;

    private static boolean extrasReady;

    private static long lastCheckTime;

    private static boolean initialized = false;

    private static boolean forceRefresh;

    public static byte spriteData[][] = new byte[110][];

    public static byte frameHeaders[][];

    public static byte animData[][];

    public static Image[] images;

    public static byte fileBytes[];

    public static int frameTick;

    public static boolean debugMode2;

    public static int imageWidth;

    public static int imageHeight;

    private static byte pixels[];

    public static boolean isPaused;

    public static byte frameData[][];

    public static byte extraData[][] = new byte[3][];

    public static Font fonts[] = new Font[3];

    public static String activeText;

    public static int fontIndex = -1;

    private static int numberInput = -1;

    private static long heldActions;

    private static long elapsedTime3;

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

    public static int frameIndexTable[][];

    public static int colorTable2[];

    public static int scrollX;

    private static String statusText2;

    public static int gridOffset;

    public static String languageList;

    private static final ItemKind[] fontSet = new ItemKind[1];

    private static short[] lineWidths = new short[20];

    private static char alignMode;

    private static int maxLineWidth;

    public static int highScores[];

    private static int menuFocus;

    private static int menuScroll;

    private static int menuSelected;

    public static int bonusCount;

    public static int cursorY2;

    public static int ammoCount;

    public static int currentIndex2;

    public static int menuIndex2;

    public static Thread threads[] = new Thread[4];

    public static Image rawDatas[];

    public static int threadCount;

    public static int threadIndex;

    public static int threadStatus;

    public static volatile int currentTime = 0;

    public static boolean debugMode3;

    private static long[] timestamps = new long[98];

    public static int[] durations = new int[98];

    public static final AudioPlayer clock = new AudioPlayer(null);

    public static int currentPage = 0;

    private static int lastKey = -1;

    private static int keyHistory[] = new int[6];

    public static int keyBuffer[] = new int[16];

    private static int keyIndex;

    public static int energy;

    public static int deadline = Integer.MAX_VALUE;

    public static int cameraOffset;

    public static boolean dirty;

    private static boolean isMoving;

    private static boolean active2;

    public static ItemKind activeItem;

    private static int queuedLevel;

    private static int levelIndex;

    public static boolean finished;

    public static boolean dirty2;

    public static boolean displayReady;

    private static boolean busy = false;

    private static int lastState = -128;

    private static int[] alphaTable = new int[98];

    public static int heightLimit = 320;

    public static long frameStart = 932028874775L;

    public static long elapsedTime2 = 2252736136478741L;

    public static final int maxPlayback = min(22000, 18000);

    public static final int decayFactor = min(110, 100);

    public static final int frameDelay = divFixedSimple(60, 1000);

    public static int cultureID;

    public static int cultureCount;

    public static int cultureIndex;

    public static int colorBuffer[] = new int[128];

    public static CurveNode curveNodes[] = null;

    public static int entityCount;

    public static int pathNodes[] = null;

    public static int pathCosts[] = null;

    public static int pathLength;

    public static int cameraX;

    public static int rowTop;

    public static int lapIndex;

    public static int cellWidth;

    public static int cellHeight;

    public static int gridX;

    public static int cameraX2;

    public static int cameraY;

    public static byte buffer[] = new byte[10];

    public static int itemValues[] = new int[10];

    public static int rowCounts[] = new int[10];

    public static int frameTimes[] = new int[10];

    public static boolean keyPressed[] = new boolean[10];

    public static boolean enabled[] = new boolean[10];

    public static int ballPositions[] = new int[10];

    public static int cosTable2[] = new int[10];

    public static int directions[] = new int[10];

    public static int frames[] = new int[10];

    public static int ages[] = new int[10];

    public static int lifetimes[] = new int[10];

    public static int animSpeeds[] = new int[10];

    public static int colorIndices[] = new int[10];

    public static int angles[] = new int[10];

    public static int curveW[] = new int[10];

    public static boolean initialized2 = true;

    public static int gameState;

    public static int gameSubState;

    public static byte cardW, cardH;

    public static boolean gameOver;

    public static boolean featureA, featureB, fastMode;

    public static byte fireCode;

    public static byte statusCode;

    public boolean isSelected;

    public static int menuIndex;

    public static int[] frameSeq = new int[6];

    public static int[] colBuffer = new int[4];

    public static int[] levelThresholds = new int[3];


    public static int[] angleTable = new int[48];

    public static int[] jitterTable = new int[24];

    public static StringBuffer textBuffer = new StringBuffer(
            1000);

    public static byte selectedMode;

    public static byte selectedTrack;

    public static short trackSeed;

    public static byte lapCount;

    public static byte currentLap;

    public static byte racePosition;

    public static byte raceState;

    public static String riderName;

    public static byte vehicleType;

    public static byte vehicleColor;

    public static byte difficultyLevel;

    public static boolean raceStarted;

    public static short[] cosTable = new short[256];

    public static byte glyphData[] = new byte[0x100];

    public static int glyphCount;

    public static byte carKinds[] = new byte[30];

    public static short carPositions[] = new short[30];

    public static short carSpeeds[] = new short[30];

    public static byte carStates[] = new byte[30];

    public static int carCount;

    public static AudioPlayer currentState = new AudioPlayer(
            createAudioPlayer());

    public static String trackName;

    public static int carIndexCursor;

    public static String fallbackText;

    public static int frontSprite;

    public static int animFrame2;

    public static int eventCounter = 0, eventTimer = 0, checkpointA = 0,
            checkpointB = 0,
            checkpointC = 0, checkpointD = 0, checkpointE = 0,
            checkpointF = 0;

    public static boolean pausedFlag;

    public static boolean dirty3 = false;

    public static int swipeDistance;

    public static int lapTimeA = 0;

    public static int lapTimeB = 0;

    public static boolean secondaryActive = false;

    public static boolean doubleTap = false;

    public static boolean ballLocked = false;

    public static int lastTick;

    public static boolean hudVisible;

    public static int offsetValue;

    public static int scaleB;

    public static int scaleC;

    public static int elapsedTime;

    public static int baseOffset;

    public static int contrast;

    public static int bestTime2;

    public static int bestRecord;

    public static String labelOther;

    public static boolean hasSave;

    public static boolean hasOption;

    public static int hudAlpha;

    public static int hours;

    public static int hudOffsetY;

    public static int dialogState;

    public static boolean exitRequested;

    public static boolean overlayShown = false;

    public static boolean ghostFlag = false;

    public static boolean debugMode;

    public static String labels[] = new String[6];

    public static int labelWidths[] = new int[6];

    public static int messageDurations[] = new int[6];

    public static boolean keyStates[] = new boolean[6];

    public static char[] charArray = new char[23];

    public static int panelX;

    public static int panelY;

    public static int panelWidth;

    public static int panelHeight;

    public static int panelStep;

    public static int panelCount;

    public static int panelSelected;

    public static int panelScroll;

    public static int panelTimer;

    public static boolean hasBonus = false;

    public static byte iconBytes[] = new byte[1000];

    public static int animA;

    public static byte audioBuffer[] = new byte[1000];

    public static int animB;

    public static int animC;

    public static int comboCount2;

    public static String errorText;

    public static boolean errorShown;

    public static int bestCombo;

    public static int packetSize;

    public static int packetOffset;

    public static int ackCount;

    public static int nackCount;

    public static boolean isAcked;

    public static boolean bonusFinished;

    public static boolean gameOverFlag;

    public static int channelCount;

    public static short bonusSlots[] = new short[8];

    public static int animFrame;

    public static boolean isMuted;

    public static int pitchShift;

    public static int lastHitIndex;

    public static int lastTouchTime;

    public static int echoDelay;

    public static int chorusDepth;

    public static boolean isLooping;

    public static boolean isRecording;

    public static int lifeCount;

    public static boolean pendingRestart;

    public static int penaltyCount;

    public static boolean doubleScoreUsed;

    public static boolean bonus750Used;

    public static boolean bonus550Used;

    public static int backBlink;

    public static int ballTimer;

    public static int animPhaseA;

    public static int animPhaseB;

    public static int animPhaseC;

    public static int animPhaseD;

    public static short bandGains[] = new short[8];

    public static int cursorX;

    public static boolean extendedData;

    public static byte codeA;

    public static byte defaultB;

    public static byte numberTable[] = new byte[16];

    public static byte numberIndexTable[] = new byte[16];

    public static byte cardA[] = new byte[8];

    public static byte cardB[] = new byte[8];

    public static byte envelopeC[] = new byte[8];

    public static byte dataC[] = new byte[8];

    public static byte defaultTable[] = new byte[8];

    public static byte attackCode;

    public static byte checkA;

    public static byte modeA;

    public static byte depth;

    public static boolean hasExtra;

    public static boolean hasAlt;

    public static boolean hasBackup;

    public static int menuX;

    public static int menuY = 0;

    public static int menuWidth;

    public static int menuHeight;

    public static int menuRows;

    public static int menuColumns;

    public static int menuSpacing;

    public static boolean redrawA;

    public static boolean redrawB;

    public static boolean redrawC;

    public static boolean aiActive;

    public static int layoutTop;

    public static int layoutLeft;

    public static int bgScrollA = 0;

    public static int bgScrollB = 0;

    public static int layoutRight = 0;

    public static int displayState = -1;

    public static int cursorA;

    public static int cursorB;

    public static int layoutWidth;

    private static int pendingSlot = -1;

    private static String currentLabel;

    private static int menuTop;

    private static int shimmerStep;

    private static int shimmerOffset;

    public static int layoutHeight = 0;

    public static int groupCounter = 0;

    public static int lastDrawnIndex = 0;

    public static int scoreX = 0;

    public static int scoreY = 0;

    public static int scoreWidth;

    public static int scoreHeight;

    public static boolean leftReady = false;

    public static boolean dirtyScreen = false;

    public static boolean dirtyMenu = false;

    public static boolean dirtyHud = false;

    public static boolean dirtyScore = false;

    public static boolean optionEnabled;

    public static int clearFlag;

    public static int exitTimer;

    public static String defaultText;

    public static String linkUrl;

    public static boolean linkEnabled;

    public static boolean isLinkOpen;

    public static int menuTimeout;

    public static int bitsMask;

    public static int bonusShift;

    public static int menuAnchor;

    public static int menuBorder;

    public static int menuPadding;

    public static int frameCount;

    public static int menuMargin;

    public static boolean isGcPending = true;

    public static boolean hasGcRun = true;

    public static boolean isVfLive;

    public static boolean vfFinished = false;

}

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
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
import javax.microedition.rms.RecordStore;

/**
 * MIDlet entry point whose static fields hold the shared game, audio and drawing state; initApp
 * must store the instance before any helper that reads it runs.
 *
 * MIDlet that also listens to its audio players and drives resource loading; all state is static
 * and reached through instance.
 *
 * MIDlet whose game state lives in static fields. Car arrays are indexed per car: car 0 uses
 * entries 1 and 2 as its accel and brake entries, and car 5 uses entries 6 and 7.
 */
public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {

    /**
     * Any variant other than "mxtvla" takes the default path; a null variant throws
     * NullPointerException here and in the two readers below.
     */
    public static void resetStore(String variant) {
        if (variant.equals("mxtvla")) {
            resetLanguageIndex();
            return;
        }
        resetProgress();
    }

    public static int readRecordData(String variant, byte[] data, int offset) {
        if (variant.equals("mxtvla")) {
            return readLanguageIndex(data, offset);
        }
        return readSave(data, offset);
    }

    public static int writeRecordData(String variant, byte[] data, int offset) {
        if (variant.equals("mxtvla")) {
            return writeLanguageIndex(data, offset);
        }
        return writeSave(data, offset);
    }

    public static final void readCheatFlag() {
        // The lookup needs instance, so initApp must run first. A missing property gives false;
        // the value is trimmed and compared case-sensitively, so "true" does not enable cheats.
        String prop = ((MIDlet) instance).getAppProperty("Enable-Cheats");
        cheatsEnabled = prop != null
                && "TRUE".equals(prop.trim());
    }

    public static final void initApp(AppTHQMXTV midlet) {
        instance = midlet;
        display = Display.getDisplay(midlet);
        canvas = new Engine();
    }

    public static final long getTopRegion() {
        int top;
        // Fewer than six entries means only the base frame from attachGraphics is on the stack, so
        // the whole 320×240 screen is returned.
        if ((top = matrixStackSize) < 6) {
            return packRect(0, 0, 320, 240);
        }
        // Repacks the top frame's translation (its first two entries) and its clip size (its last
        // two).
        return packRect(matrixStack[top - 6], matrixStack[top - 5], matrixStack[top - 2], matrixStack[top - 1]);
    }

    public static final void pushRegion(long rect) {
        pushRegionAt(rect, 0, 0);
    }

    public static final void pushRegionAt(long rect, int offsetX, int offsetY) {
        // Unpacks the fields laid out by packRect, then subtracts the accumulated regionOriginX and
        // regionOriginY so absolute coordinates become relative to the current translation, which
        // Graphics.translate makes cumulative.
        int height = (int) rect & 0xFFFF;
        int width = (int) (rect >> 16) & 0xFFFF;
        int y = ((int) (rect >> 32) & 0xFFFF) - regionOriginY;
        int x = ((int) (rect >> 48) & 0xFFFF) - regionOriginX;
        // The offset shifts only the drawing origin; regionOriginX and regionOriginY grow by the un-offset x and
        // y. Example: with regionOriginX = regionOriginY = 0, packRect(10, 20, 100, 50) and offset (5, 0)
        // translate by (15, 20), clip to 100×50 and leave regionOriginX = 10, regionOriginY = 20.
        pushTransform(x + offsetX, y + offsetY, width, height, x, y);
    }

    public static final void pushRect(int x, int y, int width, int height) {
        pushTransform(x, y, width, height, x, y);
    }

    public static final void popRegion() {
        // Skips this frame's width and height, then reads the other four entries back in reverse
        // push order. The width and height read next belong to the parent frame, which for the
        // first frame are the base 320 and 240. Every pop must match exactly one earlier push.
        matrixStackSize -= 2;
        int dy = matrixStack[--matrixStackSize];
        int dx = matrixStack[--matrixStackSize];
        int translateY = matrixStack[--matrixStackSize];
        int translateX = matrixStack[--matrixStackSize];
        int height = screenHeight = matrixStack[matrixStackSize - 1];
        int width = screenWidth = matrixStack[matrixStackSize - 2];
        graphics.translate(-translateX, -translateY);
        // The clip becomes the parent's full width × height, not any narrower clip the parent
        // itself had; the push used clipRect to intersect.
        setClip(graphics, 0, 0, width, height);
        regionOriginX -= dx;
        regionOriginY -= dy;
    }

    public static final void fillRegion(int color) {
        graphics.setColor(color);
        fillRect(graphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Alignment bits follow the Graphics anchor constants: RIGHT (8) wins over HCENTER (1), and
     * BOTTOM (0x20) over VCENTER (2) over BASELINE (0x40). Positions are within the current frame,
     * so HCENTER|VCENTER on the base frame gives (160, 120). Null text draws nothing and returns
     * 0.
     */
    public static final int drawAnchoredText(int fontId, String text, int alignment) {
        if (text == null) {
            return 0;
        }
        int x = 0;
        int y = 0;
        if ((alignment & 8) != 0) {
            x = screenWidth;
        } else if ((alignment & 1) != 0) {
            x = screenWidth >> 1;
        }
        if ((alignment & 0x20) != 0) {
            y = screenHeight;
        } else if ((alignment & 2) != 0) {
            y = screenHeight >> 1;
        } else if ((alignment & 0x40) != 0) {
            y = getLineSpan(fontId);
        }
        return drawStringAt(fontId, text, x, y, alignment);
    }

    public static final long packRect(int x, int y, int width, int height) {
        // Each field takes 16 bits, x highest and height lowest. Example: packRect(0, 0, 320, 240)
        // = 0x00000000014000F0.
        return (long) x << 48 | (long) y << 32 | width << 16 | height;
    }

    public static final int unpackWidth(long rect) {
        // Returns bits 16–31, which packRect fills with width.
        return (int) (rect >> 16) & 0xFFFF;
    }

    public static final int unpackHeight(long rect) {
        // Returns the low 16 bits, which packRect fills with height.
        return (int) rect & 0xFFFF;
    }

    public static void attachGraphics(Graphics graphics) {
        AppTHQMXTV.graphics = graphics;
        // Resets the stack to a two-entry base frame of 320×240 and zeroes the offsets, dropping
        // any frame left pushed by an earlier draw.
        matrixStackSize = 0;
        regionOriginX = 0;
        regionOriginY = 0;
        matrixStack[matrixStackSize++] = 320;
        screenWidth = 320;
        matrixStack[matrixStackSize++] = 240;
        screenHeight = 240;
        if (isFullRedraw()) {
            AppTHQMXTV.graphics.setColor(0);
            fillRect(AppTHQMXTV.graphics, 0, 0, 320, 240);
        }
    }

    // Each stack frame holds the translation, the offset delta and the clip size.
    private static final void pushTransform(int originX, int originY, int width, int height, int dx, int dy) {
        // Frame layout is originX, originY, dx, dy, width, height; popTransform reads it back in
        // reverse. Two base entries plus six per frame fit eleven nested frames in the 72-entry
        // stack.
        matrixStack[matrixStackSize++] = originX;
        matrixStack[matrixStackSize++] = originY;
        matrixStack[matrixStackSize++] = dx;
        matrixStack[matrixStackSize++] = dy;
        matrixStack[matrixStackSize++] = width;
        screenWidth = width;
        matrixStack[matrixStackSize++] = height;
        screenHeight = height;
        graphics.translate(originX, originY);
        // clipRect intersects with the current clip, so a child never draws outside its parent.
        clipRect(graphics, 0, 0, width, height);
        regionOriginX += dx;
        regionOriginY += dy;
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
    public static final int getVolumeLevel() {
        if (isSoundOn()) {
            return getVolume();
        }
        return 0;
    }

    public static boolean isSupported() {
        return false;
    }

    public static final void stopCurrentSound() {
        // pendingSoundId and activeSample are cleared even when nothing is playing, so any deferred
        // request is dropped too.
        if (activePlayer != null) {
            stopPlayer(activePlayer);
            instance.removeListener(activePlayer);
            activePlayer = null;
        }
        pendingSoundId = -1;
        activeSample = -1;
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
            if (activeSample != -1 && players[id] == players[activeSample] && isCurrent(activeSample)
                    && isLooped(activeSample)) {
                activeSample = id;
                return;
            }
        }
        stopCurrentSound();
        // While soundSuspended is set nothing starts; only a deferrable id is remembered. Because
        // stopCurrentSound just cleared pendingSoundId, only the latest such request survives.
        if (soundSuspended) {
            if (isDeferrable(id)) {
                pendingSoundId = id;
            }
            return;
        }
        // Recorded before the audibility check, so an inaudible track still counts as the last one
        // asked for.
        activeSample = id;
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
        if ((soundFlags[id] & 1) == 1) {
            return true;
        }
        return false;
    }

    public static final boolean isDeferrable(int id) {
        if ((soundFlags[id] & 2) != 0) {
            return true;
        }
        return false;
    }

    public static final void setSoundEnabled(boolean on) {
        // Acts only when on differs from volume > 0. Turning off stores a nonzero volume in
        // savedVolume and sets volume to 0; turning on restores it. savedVolume starts at 3 and
        // only takes nonzero values, so restoring never yields 0.
        if (on != hasVolume()) {
            soundSwitchedOn = on;
            musicEnabled = on;
            if (on) {
                volume = savedVolume;
            } else {
                if (volume != 0) {
                    savedVolume = volume;
                }
                volume = 0;
            }
            retryPlayback();
        }
    }

    public static final boolean isSoundOn() {
        // Needs both a positive volume and the soundSwitchedOn flag, so setVolume(0) alone turns sound off
        // here.
        if (hasVolume() && soundSwitchedOn) {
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
                    soundFlags[track] = (byte) (flags | (deferrable ? 2 : 0));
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
        audioIndexLoaded = true;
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
            streamPos = 0;
            currentIndex = 0;
        }
    }

    public static boolean cheatsEnabled;

    public static int frameMillis = 60;

    public static Engine canvas;

    public static Display display;

    public static AppTHQMXTV instance;

    public static final Object lock = new Object();

    public static Graphics graphics;

    public static int screenWidth;

    public static int screenHeight;

    public static int regionOriginX;

    public static int regionOriginY;

    public static int[] matrixStack = new int[72];

    public static int matrixStackSize;

    public static final int sampleStarts[] = new int[6];

    public static final Object[] players = new Object[6];

    public static final int parentTrack[] = new int[6];

    public static int pendingSoundId = -1;

    private static final byte soundFlags[] = new byte[6];

    private static boolean soundSwitchedOn = true;

    private static boolean musicEnabled = true;


    private static Object activePlayer;


    private static boolean soundSuspended;

    private static int volume = 3;

    private static int savedVolume = 3;

    private static int RESULT_WARN = 1;

    private static int RESULT_ALERT = 2;

    private static int RESULT_SKIP = 3;

    public static final String[] names = new String[220];

    public static final int[] nameOffsets = new int[220];

    private static String fitReport;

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

    public static int loadProgress[] = new int[2];

    public static final byte[] resourceBuffer = new byte[42466];

    public static DataInputStream dataStream;

    public static int flagMask;

    public static int currentIndex;

    public static int streamPos;

    public static int frameRangeStart;

    public static int frameRangeEnd;

    private static boolean namesReady;

    private static boolean imagesReady;

    private static boolean soundsReady;

    private static boolean extrasReady;

    private static long loadStartTime;

    private static boolean loadCycleStarted = false;

    private static boolean forceRefresh;

    public static byte spriteData[][] = new byte[110][];

    public static byte imageHeaders[][];

    public static byte imagePalettes[][];

    public static Image[] images;

    public static byte imageNeeded[];

    public static int imageTotal;

    public static boolean blockUnread;

    public static int imageWidth;

    public static int imageHeight;

    private static byte pixels[];

    public static boolean blockPixelsRead;

    public static byte glyphTables[][];

    public static byte fontData[][] = new byte[3][];

    public static Font fonts[] = new Font[3];

    public static String activeText;

    public static int fontIndex = -1;

    private static int numberInput = -1;

    private static long heldActions;

    private static long pendingActionReleases;

    private static long pressedKeysLow;

    private static long pressedKeysNegLow;

    private static long pendingReleaseLow;

    private static long pendingReleaseNegLow;

    private static long pressedKeysHigh;

    private static long pressedKeysNegHigh;

    private static long pendingReleaseHigh;

    private static long pendingReleaseNegHigh;

    public static int lastPressTime;

    public static int lastReleaseTime;

    private static int lastTickMark;

    public static int dbTables[][];

    public static int tableColumnCounts[];

    public static int languageCount;

    private static String languageCode;

    public static int languageIndex;

    public static String languageList;

    private static final ItemKind[] textLayers = new ItemKind[1];

    private static short[] lineLengths = new short[20];

    private static char alignMode;

    private static int maxLineWidth;

    public static int highScores[];

    private static int adlerSeed;

    private static int adlerSumA;

    private static int adlerSumB;

    public static int standingsSelection;

    public static int bracketSelection;

    public static int trackChoice;

    public static int helpTopic;

    public static int languageChoice;

    public static Thread threads[] = new Thread[4];


    public static int threadCount;

    public static int threadIndex;

    public static int threadStatus;

    public static volatile int appState = 0;

    public static boolean pauseDisabled;



    public static final AudioPlayer clock = new AudioPlayer(null);

    public static int currentPage = 0;

    private static int lastKey = -1;




    public static int sceneStartTime;

    public static int deadline = Integer.MAX_VALUE;

    public static int lastDrawTime;

    public static boolean dirty;

    private static boolean isMoving;

    private static boolean active2;

    public static ItemKind activeItem;

    private static int listChoiceCount;

    private static int listChoiceIndex;

    public static boolean onceActionDone;

    public static boolean hintMarked;

    public static boolean displayReady;

    private static boolean busy = false;


    private static int[] alphaTable = new int[98];




    public static final int maxCameraOffsetY = min(22000, 18000);

    public static final int cameraLagFactor = min(110, 100);

    public static final int frameTimeStep = divFixedSimple(frameMillis, 1000);

    public static int cultureID;

    public static int cultureCount;

    public static int cultureIndex;

    public static int quarterSineTable[] = new int[128];

    public static CurveNode curveNodes[] = null;

    public static int curveNodeCount;

    public static int pathSampleX[] = null;

    public static int pathSampleY[] = null;

    public static int pathLength;

    public static int cameraX;

    public static int rowTop;

    public static int cameraOffsetY;

    public static int lastFollowedY;

    public static int lastCameraX;

    public static int lastCameraOffsetY;

    public static int cameraX2;

    public static int cameraY;


    public static int bodyParents[] = new int[10];

    public static int bodyRadii[] = new int[10];

    public static int bodyMass[] = new int[10];



    public static int bodyPosX[] = new int[10];

    public static int bodyPosY[] = new int[10];

    public static int bodyOffsetX[] = new int[10];

    public static int bodyOffsetY[] = new int[10];





    public static int angles[] = new int[10];


    public static boolean nodeTriggersEnabled = true;

    public static int gameState;

    public static int gameSubState;


    public static boolean gameOver;


    public static byte fireCode;

    public static byte statusCode;

    public boolean isSelected;








    public static StringBuffer textBuffer = new StringBuffer(
            1000);

    public static byte selectedMode;

    public static byte selectedTrack;

    public static short trackSeed;

    public static byte lapCount;


    public static byte racePosition;

    public static byte raceState;

    public static String riderName;


    public static byte vehicleColor;

    public static byte difficultyLevel;

    public static boolean raceStarted;



    public static int glyphCount;







    public static String trackName;

    public static int carIndexCursor;

    public static String fallbackText;



    public static int eventCounter = 0, eventTimer = 0, checkpointA = 0,
            checkpointB = 0,
            checkpointC = 0, checkpointD = 0, checkpointE = 0,
            checkpointF = 0;



    public static int swipeDistance;

    public static int lapTimeA = 0;

    public static int lapTimeB = 0;

    public static boolean secondaryActive = false;

    public static boolean doubleTap = false;


    public static int opponentCrashTick;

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

    public static boolean playerBeaten;

    public static int hudAlpha;




    public static boolean exitRequested;

    public static boolean overlayShown = false;

    public static boolean ghostFlag = false;

    public static boolean debugMode;



    public static int messageDurations[] = new int[6];



    public static int panelX;

    public static int panelY;

    public static int panelWidth;

    public static int panelHeight;

    public static int panelStep;

    public static int panelCount;

    public static int panelSelected;

    public static int panelScroll;

    public static int panelTimer;



    public static int animA;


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


    public static int cursorX;

    public static boolean extendedData;

    public static byte codeA;

    public static byte defaultB;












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

    public static boolean playerVisible;

    public static boolean raceEndFlag;

    public static boolean opponentVisible;

    public static boolean aiActive;

    public static int layoutTop;

    public static int layoutLeft;

    public static int bgScrollA = 0;

    public static int bgScrollB = 0;

    public static int layoutRight = 0;

    public static int boostFlashFrames = -1;

    public static int lessonChoice;

    public static int fourRowTop;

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

    public static String gameLinkName;

    public static String linkUrl;

    public static boolean linkEnabled;

    public static boolean isLinkOpen;

    public static int pendingLoadSteps;

    public static int requestedLoadSteps;

    public static int scenerySet;


    public static int skyTopColor;

    public static int skyHorizonColor;



    public static boolean isGcPending = true;

    public static boolean hasGcRun = true;

    public static boolean isVfLive;

    public static boolean vfFinished = false;
    public static       Graphics            screenGraphics;
    public static       int[]               stateValues     = new int[72];
    private static      int                 activeSample    = -1;
    private static      boolean             audioIndexLoaded;
    public static       String              charSet;
    public static       int                 splashIndex;
    public static       boolean             extraFlag;
    public static       int[]               colorTable;
    public static       byte                keysPressed;
    public static       int                 fired;
    public static       int                 menuCount;
    public static       int                 touchY2;

    /**
     * Loads at most one sample per call and returns true once all six slots are settled. Records
     * are read in slot order, each a two-byte unsigned length followed by that many bytes, and
     * streamPos holds the stream position, so sampleStarts must ascend.
     */
    public static final boolean loadPlayersStep() {
        if (currentIndex < 6) {
            try {
                if (needsLoad(currentIndex)) {
                    if (players[currentIndex] == null) {
                        dataStream.skipBytes(sampleStarts[currentIndex] - streamPos);
                        int len = dataStream.readUnsignedShort();
                        players[currentIndex] = instance.createPlayerFromStream(
                                currentIndex, dataStream, len);
                        streamPos = sampleStarts[currentIndex] + 2 + len;
                        loadProgress[1]++;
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
            loadProgress[1]++;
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
     * Releases the active sample and remembers it in pendingSoundId for resume(). soundSuspended marks the
     * suspended state either way.
     */
    public static final void suspend() {
        if (audioIndexLoaded || activeSample != -1) {
            int sampleId = activeSample;
            stopCurrentSound();
            if (sampleId != -1) {
                pendingSoundId = sampleId;
            }
        } else {
            soundSuspended = true;
            return;
        }
        soundSuspended = true;
    }

    /**
     * Replays the sample remembered by suspend(). If suspend() has not run yet, it runs first so
     * the active player is released before the replay.
     */
    public static final void resume() {

        if (!audioIndexLoaded) {
            soundSuspended = false;
            return;
        }

        if (!soundSuspended) {
            suspend();
        }

        // Only looping samples are resumed; a one-shot sample is dropped here.
        validateCurrent();

        soundSuspended = false;

        if (pendingSoundId != -1) {
            startSound(pendingSoundId);
        }

        pendingSoundId = -1;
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
            if (isLooped(activeSample)) {
                int sampleId = activeSample;
                stopCurrentSound();
                startSound(sampleId);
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
            if (isLooped(i)) {
                return true;
            }
            if (isStarted(activePlayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * High-priority samples follow soundSwitchedOn and all others follow musicEnabled; both are silent when
     * sound is off.
     */
    private static final boolean isAudible(int i) {
        if (!isSoundOn()) {
            return false;
        }
        if (isDeferrable(i)) {
            return soundSwitchedOn;
        }
        return musicEnabled;
    }

    public static void resetPlayers() {
        loadAudioIndex();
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
            prefetchPlayer(player, isLooped(idx));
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
            VolumeControl volumeControl = (VolumeControl) ctrl;
            // getVolumeLevel() is scaled by 25: a level of 4 gives 100 and 2 gives 50.
            volumeControl.setLevel((getVolumeLevel() * 100) >> 2);
        }
    }

    public static void validateCurrent() {
        if (pendingSoundId != -1) {
            if (!isLooped(pendingSoundId)) {
                pendingSoundId = -1;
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

    private static void prefetchPlayer(Player p, boolean looped) {
        // A loop count of -1 repeats indefinitely. Samples where isPlayable holds are the looping
        // ones that resume() and retryPlayback() restart.
        p.setLoopCount(looped ? -1 : 1);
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
            streamPos = 0;
            currentIndex = -1;
            advanceIndex();
        }
    }

    /**
     * Loads at most one missing string per call and returns true once every entry is passed and
     * the stream closed. Each record is a two-byte length, then a readUTF block. That length must
     * equal the block's size, including readUTF's own prefix, or streamPos drifts from the real
     * position.
     */
    public static final boolean readNames() {
        boolean done = false;
        while (currentIndex < 220 && !done) {
            try {
                dataStream.skipBytes(nameOffsets[currentIndex] - streamPos);
                int len = dataStream.readUnsignedShort();
                if (names[currentIndex] == null) {
                    names[currentIndex] = dataStream.readUTF();
                    loadProgress[1]++;
                    done = true;
                } else {
                    dataStream.skipBytes(len);
                }
                streamPos = nameOffsets[currentIndex] + 2 + len;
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
        if (fitReport != null) {
            fitReport = null;
            markDirty(true);
            return;
        }
        // force-load all names for validation
        int savedFlagMask = flagMask;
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
                int bodyFont = check.readUnsignedByte();
                int headerFont = check.readUnsignedByte();
                byte flags = check.readByte();
                boolean wrapped = flags == 1;
                String name = getName(id);
                if (name != null) {
                    // The fourth record field (byte 6) is the body font and the fifth the {h}
                    // header font.
                    int result = checkRule(name, widthLimit, lineLimit,
                            headerFont, bodyFont, wrapped, flags == 2);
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

        flagMask = savedFlagMask;
        countNames();
        openResource();
        while (!readNames()) {
        }
        fitReport = sb.toString();
    }

    /**
     * A null report draws nothing. An empty one fills the top half green. Anything else fills the
     * screen red and lists the failures in white.
     */
    public static final void drawReport(Graphics g, int w, int h) {
        if (fitReport != null) {
            if (fitReport.length() > 0) {
                g.setColor(0xff0000);
                fillRect(g, 0, 0, w, h);
                g.setColor(0xffffff);
                int sLen = fitReport.length();
                Font f = g.getFont();
                int pos = 0;
                int line = 0;
                int lineH = f.getHeight();
                while (pos < sLen) {
                    int wrapLen = wrapWidth(f, w, fitReport, pos);
                    g.drawSubstring(fitReport, pos, wrapLen, 0, line * lineH, 0);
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
    private static final int checkRule(String s, int maxWidth, int maxH, int headerFont, int bodyFont, boolean wrapped, boolean exactFit) {
        if (getFontType(bodyFont) == 1 && canRenderText(s, bodyFont)) {
            return RESULT_ALERT;
        }
        if (getFontType(headerFont) == 1 && canRenderText(s, headerFont)) {
            return RESULT_ALERT;
        }
        int fontH = getFontHeight(bodyFont);
        if (wrapped) {
            if (breaksAtSeparators(s, maxWidth, headerFont, bodyFont)) {
                int wrapH = wrapText(maxWidth, maxH, s, headerFont, bodyFont);
                if (wrapH > maxH) {
                    return RESULT_WARN;
                }
                return 0;
            }
            return RESULT_SKIP;
        }
        if (exactFit) {
            if (breaksAtSeparators(s, maxWidth, headerFont, bodyFont)) {
                if (fontH > maxH) {
                    return RESULT_WARN;
                }
                return 0;
            }
            return RESULT_SKIP;
        }
        int lineHeight;
        if (getFontType(bodyFont) == 1) {
            lineHeight = getFontLeading(bodyFont);
        } else {
            lineHeight = fontH;
        }
        int textWidth = textLength(bodyFont, s);
        // In this branch a limit of zero or below turns that check off.
        if ((textWidth <= maxWidth || maxWidth <= 0) && (lineHeight <= maxH || maxH <= 0)) {
            return 0;
        }
        return RESULT_WARN;
    }

    /**
     * Breaks s into lines maxWidth wide and requires each break to follow a space, '-', '_' or '|';
     * a break anywhere else returns false.
     */
    private static final boolean breaksAtSeparators(String s, int maxWidth, int headerFont, int bodyFont) {
        int sLen = s.length();
        int pos = 0;
        int font = -1;
        while (pos < sLen) {
            font = pickParagraphFont(font, s, pos, headerFont, bodyFont);
            int used = measureLineLength(font, maxWidth, s, pos);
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
            if (prev >= 0) {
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
    public static final int scaledSine(int deg, int scale) {
        deg %= 360;
        int sine = 0;
        if (deg < 0) {
            deg = 360 + deg;
        }
        switch (deg / 90) {
            case 0:
                sine = sinTable[deg];
                break;
            case 1:
                sine = sinTable[180 - deg];
                break;
            case 2:
                sine = -sinTable[deg - 180];
                break;
            case 3:
                sine = -sinTable[360 - deg];
                break;
        }
        // The long product keeps sine * scale from overflowing before the shift.
        return (int) (((long) sine * (long) scale) >> 16);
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
        while (pos < sLen) {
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

    public static final boolean pollLoading(int req) {
        return update(req, -1, -1, true, true);
    }

    public static final int getFlagMask() {
        return flagMask;
    }

    public static final void requestRefresh() {
        forceRefresh = true;
    }

    /**
     * One read() call into resourceBuffer. Returns the count it reports, which may be below the
     * resource size, or 0 if the resource cannot be opened.
     */
    public static final int readResource(String name) {
        int total = 0;
        try {
            DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream(name));
            total = dis.read(resourceBuffer);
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
     * needed images, frees the rest and adds the pending work to loadProgress[0], while loadProgress[1]
     * counts items done. Later calls run step() until frameMillis milliseconds pass. True comes back
     * once everything is loaded and at least a second has passed since the first call.
     */
    private static final boolean update(int reqFlagMask, int reqRangeStart, int reqRangeEnd, boolean wait, boolean gc) {
        if (isLoaderThreadRunning()) {
            loadProgress[0] = 1;
            loadProgress[1] = 0;
            return false;
        }
        long now = AudioPlayer.now();
        if (!loadCycleStarted) {
            loadStartTime = now;
            int pendingStepCount = 0;
            int val;
            // Only the low 24 bits of requestedLoadSteps are taken.
            if ((val = (requestedLoadSteps & 0x00ffffff)) != 0) {
                pendingLoadSteps |= val;
                pendingStepCount += bitCount(val);
            }
            if ((val = getDefaultLoadFlags()) != 0) {
                pendingLoadSteps |= val;
                pendingStepCount += bitCount(val);
            }
            extrasReady = pendingStepCount == 0;
            if (!extrasReady) {
                loadProgress[0] = pendingStepCount;
                loadProgress[1] = 0;
            }
            loadCycleStarted = true;
            return false;
        }
        if (forceRefresh || reqFlagMask != flagMask || reqRangeStart != frameRangeStart || reqRangeEnd != frameRangeEnd) {
            forceRefresh = false;
            flagMask = reqFlagMask;
            frameRangeStart = reqRangeStart;
            frameRangeEnd = reqRangeEnd;
            if (extrasReady) {
                loadProgress[0] = 0;
                loadProgress[1] = 0;
            }
            int dirtyCount = 0;
            for (int i = 0; i < imageTotal; i++) {
                imageNeeded[i] = 0;
            }
            // mark every image used by a visible frame
            for (int i = 0; i < 110; i++) {
                if (isFrameVisible(i)) {
                    int entryCount = getFrameSize(i);
                    for (int j = 0; j < entryCount; j++) {
                        int idx = getFrameEntry(i, j);
                        imageNeeded[idx] = 1;
                    }
                }
            }
            for (int i = 0; i < imageTotal; i++) {
                if (imageNeeded[i] == 0) {
                    images[i] = null;
                } else if (images[i] == null) {
                    dirtyCount++;
                }
            }
            currentIndex = 0;
            blockUnread = true;
            imagesReady = dirtyCount == 0;
            int soundDirty;
            soundsReady = (soundDirty = prepareTracks()) == 0;
            int nameDirty;
            namesReady = (nameDirty = countNames()) == 0;
            loadProgress[0] += (dirtyCount + soundDirty + nameDirty);
            if (gc) {
                System.gc();
            }
            return false;
        }
        // Clearing loadCycleStarted makes the next request start a new cycle.
        if (namesReady && imagesReady && soundsReady && extrasReady) {
            if ((now - loadStartTime) < 1000L) {
                return false;
            }
            loadCycleStarted = false;
            return true;
        }
        while (step() && wait && (AudioPlayer.now() - now) < frameMillis) {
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
                while (currentIndex < imageTotal && !step) {
                    step = false;
                    if (dataStream == null) {
                        dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
                        // The first five bytes are a header and are not read.
                        dataStream.skipBytes(5);
                    }
                    // Images with the same frame offset share one data block in the stream.
                    int blockOffset = getFrameOffset(currentIndex);
                    // blockUnread is cleared when an image is loaded from the current block. While
                    // it stays set, that block is skipped here as a width, a height and
                    // width*height bytes before moving on.
                    if (currentIndex != 0 && blockOffset != getFrameOffset(currentIndex - 1)) {
                        blockPixelsRead = false;
                        if (blockUnread) {
                            imageWidth = dataStream.readUnsignedShort();
                            imageHeight = dataStream.readUnsignedShort();
                            int size = imageWidth * imageHeight;
                            dataStream.skipBytes(size);
                        }
                        blockUnread = true;
                    }
                    boolean reusePixels = isFrameLoaded(blockOffset, currentIndex);
                    if (imageNeeded[currentIndex] == 1 && images[currentIndex] == null) {
                        blockUnread = false;
                        images[currentIndex] = loadFrameImage(reusePixels);
                        step = true;
                    }
                    currentIndex++;
                }
                if (currentIndex == imageTotal) {
                    dataStream.close();
                    dataStream = null;
                    imagesReady = true;
                    return true;
                }
                imagesReady = false;
                return true;
            }
            if (!soundsReady) {
                openAudioStream();
                soundsReady = loadPlayersStep();
                return true;
            }
            if (!namesReady) {
                openResource();
                namesReady = readNames();
                return true;
            }
            if (!extrasReady) {
                AppTHQMXTV midlet = instance;
                // Handles only the lowest pending flag per call.
                for (int i = 0; i < 32; i++) {
                    int bit = 1 << i;
                    if (consumeLoadStep(bit)) {
                        midlet.handleSystemEvent(bit);
                        break;
                    }
                }
                extrasReady = pendingLoadSteps == 0;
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
        drawFrame(g, frame, spriteData[frame], xp, yp, flags);
    }

    /**
     * Byte 6 of the sprite record, as 0 to 255.
     */
    public static final int getFrameWidth(int frame) {
        return spriteData[frame][6] & 0xff;
    }
    public static int paintTick;
    public static int optionValue;
    public static int stateValue;
    public static boolean stateActive;
    public static boolean stateReady;
    public static byte modeByte;
    public static byte stateByte;
    public static byte slotByte;
    public static byte stepByte;
    public static boolean pendingFlag;
    public static byte[] byteTable;
    public static int byteCount;

    public static final int getFrameHeight(int i) {
        return spriteData[i][7] & 255;
    }

    public static final Image getImage(int i, int frame) {
        int frameEntry = getFrameEntry(i, frame);
        return images[frameEntry];
    }

    /**
     * Visible when data exists and either the frame's table-6 flags meet flagMask or id lies in
     * frameRangeStart..frameRangeEnd.
     */
    public static final boolean isFrameVisible(int id) {
        boolean hasData = spriteData[id] != null;
        if (!hasData || (getTableValue(6, id, 0) & flagMask) == 0 && (frameRangeStart > id || id > frameRangeEnd)) {
            return false;
        }
        return true;
    }

    /**
     * While blockPixelsRead, walks back over earlier frames that share this data offset, and is true if
     * any of them already has an image.
     */
    public static final boolean isFrameLoaded(int offset, int imageIndex) {
        if (blockPixelsRead && imageIndex > 0 && offset == getFrameOffset(imageIndex - 1)) {
            if (images[imageIndex - 1] != null) {
                return true;
            }
            return isFrameLoaded(offset, imageIndex - 1);
        }
        return false;
    }

    public static final int getFrameOffset(int imageIndex) {
        byte[] header = imageHeaders[imageIndex];
        // Big-endian 16-bit value from header bytes 3 and 4.
        return (header[3] & 255) << 8 | header[4] & 255;
    }

    public static final int getFrameSize(int i) {
        byte[] data = spriteData[i];
        int offset = 10 + ((data[9] & 255) << 2);
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    /**
     * Sprite record: a 10-byte header, data[9] steps of 4 bytes, a 2-byte big-endian count, then
     * 2-byte entries. With data[9] = 3 the count sits at 22 and frame 1's entry at 26.
     */
    public static final int getFrameEntry(int i, int frame) {
        byte[] data = spriteData[i];
        int offset = 10 + ((data[9] & 255) << 2) + 2 + (frame << 1);
        return (data[offset] & 255) << 8 | data[offset + 1] & 255;
    }

    public static final Image loadFrameImage(boolean reusePixels) throws Exception {
        Object unused = null;
        Image image = decodeImage(reusePixels);
        loadProgress[1]++;
        return image;
    }

    /**
     * Header bytes 0-1 give the animation index and byte 2 the mode. With reusePixels the previous
     * pixel buffer and size are decoded again without reading the stream.
     */
    private static final Image decodeImage(boolean reusePixels) throws Exception {
        byte[] header = imageHeaders[currentIndex];
        int paletteIndex = (header[0] & 255) << 8 | header[1] & 255;
        int mode = header[2] & 255;
        if (!reusePixels) {
            imageWidth = dataStream.readUnsignedShort();
            imageHeight = dataStream.readUnsignedShort();
            pixels = new byte[imageWidth * imageHeight];
            blockPixelsRead = true;
            readFully(dataStream, pixels, 0, imageWidth * imageHeight);
        }

        byte[] palette = imagePalettes[paletteIndex];
        Image image = null;

        int extra;
        // A nonzero header[5] yields null, and loadFrameImage still counts it in loadProgress[1].
        if ((extra = header[5] & 255) <= 0) {
            // The encoded frame is built in resourceBuffer, the same buffer the record store uses, so
            // the image must be created before anything else writes to it.
            int length = encodePng(resourceBuffer, pixels, imageWidth, imageHeight, palette, mode);
            image = createImageFromBytes(resourceBuffer, length);
        }

        return image;
    }

    private static final void drawFrame(Graphics graphics, int sprite, byte[] array, int x, int y, int time) {
        int drawX = x + array[4];
        int drawY = y + array[5];
        int boxWidth = array[6] & 255;
        int boxHeight = array[7] & 255;
        byte anchor = array[2];
        int stepCount = array[9] & 255;
        int layerStyle = array[8] & 255;
        if (layerStyle > 0) {
            drawLayer(layerStyle, graphics, drawX, drawY, boxWidth, boxHeight, time);
            return;
        }

        byte durationCode = array[3];
        // With the top bit set, the low 7 bits count tens: 0x85 gives 50 and 0x05 gives 5. A
        // duration of 0 with steps present divides by zero.
        int duration = (durationCode & 128) != 0 ? (durationCode & 127) * 10 : durationCode & 127;
        int frame = time;
        byte transform = 0;
        if (stepCount > 0) {
            // Steps are 4 bytes each (frame, transform, dx, dy) after a 10-byte header. With
            // duration 50, 3 steps and time 120, step 2 is read at offset 18.
            int stepOffset = 10 + (time / duration % stepCount << 2);
            transform = array[stepOffset + 1];
            drawX += array[stepOffset + 1 + 1];
            drawY += array[stepOffset + 1 + 1 + 1];
            frame = array[stepOffset];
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
            Image frameImage = getImage(sprite, frame);
            // Bits 0-1 give the rotation in 90 degree steps, bits 2-3 become the flip flags.
            int manipulation;
            // For example, transform 5 gives 90 | 8192. 8192 and 16384 are the DirectGraphics
            // horizontal and vertical flip flags.
            if ((manipulation = (transform & 3) * 90 | (transform & 12) << 11) == 0) {
                graphics.drawImage(frameImage, drawX, drawY, anchor);
            } else {
                drawScaledImage(graphics, frameImage, drawX, drawY, anchor, manipulation);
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
        int fontType = fontData[fontIndex][0];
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
        int fontType = fontData[fontIndex][0];
        if (fontType == 1) {
            width = getGlyphAdvance(fontData[fontIndex], c);
        }
        return width;
    }

    public static final int charAdvance(int fontIndex, char c) {
        int advance = 0;
        int fontType = fontData[fontIndex][0];
        if (fontType == 1) {
            advance = getGlyphSpacing(fontData[fontIndex], c);
        }
        return advance;
    }

    public static final int textLength(int fontIndex, Object text) {
        if (text instanceof String) {
            return measureText(fontIndex, text, 0, ((String) text).length());
        }
        return measureText(fontIndex, text, 0, ((char[]) text).length);
    }

    public static final int measureText(int fontIndex, Object text, int startIndex, int count) {
        int length = 0;
        int fontType = fontData[fontIndex][0];
        if (fontType == 1) {
            length = measureGlyphs(fontIndex, text, startIndex, count);
        }
        return length;
    }

    public static final int getLineSpan(int fontIndex) {
        int baseline = 0;
        int fontType = fontData[fontIndex][0];
        if (fontType == 1) {
            baseline = getFontBaseline(fontIndex);
        }
        return baseline;
    }

    public static final int getFontHeight(int fontIndex) {
        int height = 0;
        int fontType = fontData[fontIndex][0];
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
        return fontData[fontIndex][0];
    }

    private static final int drawGlyphs(int i, Graphics graphics, Object obj, int start, int length, int x, int y, int anchor) {
        if (length == 0) {
            return 0;
        }
        byte[] data = fontData[i];
        boolean isString = obj instanceof String;
        int drawY = y + data[3];
        byte mainFrame = data[7];
        byte shadowFrame = data[9];
        boolean hasShadow = data[8] != 0;
        int boxHeight = getFontBoxHeight(i);
        int glyphWidth = getFrameWidth(mainFrame);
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
            char c = isString ? ((String) obj).charAt(index) : ((char[]) obj)[index];
            int glyphIndex = getGlyphIndex(i, c);
            spacing = getGlyphSpacing(data, c);
            if (glyphIndex == -2) {
                // Characters missing from the font are drawn as red boxes.
                graphics.setColor(16711680);
                fillRect(graphics, glyphX, drawY, glyphWidth, boxHeight);
            } else if (glyphIndex != -1) {
                drawFrameAt(graphics, mainFrame, glyphX, drawY, glyphIndex);
                int shadowGlyphIndex;
                if (hasShadow && (shadowGlyphIndex = getShadowGlyphIndex(i, c)) != -1) {
                    drawFrameAt(graphics, shadowFrame, glyphX, drawY + shadowOffsetY, shadowGlyphIndex);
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
        byte table = fontData[i][11];
        byte[] array = glyphTables[table];
        int index = c - 33;
        return array[index];
    }

    private static final int getShadowGlyphIndex(int i, char c) {
        if (c < '!' || c > 255) {
            return -1;
        }
        byte table = fontData[i][11];
        byte[] array = glyphTables[table];
        int index = 223 + c - 33;
        return array[index];
    }

    private static final int getGlyphAdvance(byte[] array, char c) {
        if (c < '!' || c > 255) {
            return 0;
        }
        if (array[10] != 0) {
            // With per-character advances, byte 12 onward holds one value per char from 33.
            return array[12 + c - 33] - array[1] + getFrameWidth(array[7]);
        }
        return getFrameWidth(array[7]);
    }

    private static final int getGlyphSpacing(byte[] array, char c) {
        if (c < '!' || c > 255) {
            // Characters outside the glyph range use byte 2 as their width, or the main frame
            // width when it is negative.
            if (array[2] < 0) {
                return getFrameWidth(array[7]);
            }
            return array[2];
        } else {
            return array[1] - getFrameWidth(array[7]);
        }
    }

    private static final int measureGlyphs(int i, Object o, int start, int length) {
        byte[] array = fontData[i];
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
            chars = (char[]) o;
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
        byte[] array = fontData[i];
        return getFrameHeight(array[7]) - array[6];
    }

    private static final int getFontBoxHeight(int i) {
        byte[] array = fontData[i];
        return getFrameHeight(array[7]) + array[3] + array[4];
    }

    private static final int getFontBaseline(int i) {
        byte[] array = fontData[i];
        return getFrameHeight(array[7]) + array[3] + fontData[i][5];
    }

    /**
     * Each call moves to the next font of type 1 whose main and shadow images are loaded. Past
     * index 2 it resets to -1, clears the set and marks the screen dirty.
     */
    public static final void buildCharSet() {
        if (++fontIndex >= 3) {
            fontIndex = -1;
            charSet = null;
            markDirty(true);
            return;
        }
        if (fontData[fontIndex][0] == 1 && getImage(fontData[fontIndex][7], 0) != null && getImage(fontData[fontIndex][9], 0) != null) {
            final StringBuffer sb = new StringBuffer();
            for (char c = '!'; c <= '\u00ff'; ++c) {
                final int glyphIndex = getGlyphIndex(fontIndex, c);
                if (glyphIndex != -1 && glyphIndex != -2) {
                    sb.append(c);
                }
            }
            charSet = sb.toString();
            return;
        }
        buildCharSet();
    }
    public static final void drawCharSet(final Graphics graphics, final int width, final int height) {
        if (charSet != null) {
            graphics.setColor(6710886);
            fillRect(graphics, 0, 0, width, height);
            drawText(graphics, 0, 0, width, height, charSet, fontIndex, fontIndex, 6);
        }
    }

    public static final int getKeyTime() {
        return getDirection();
    }

    /**
     * Keys 0..63 use pressedKeysLow, 64..127 use pressedKeysHigh at bit key-64, -1..-63 use
     * pressedKeysNegLow at bit -key, and -64..-127 use pressedKeysNegHigh at bit -(key+64). For
     * example, -70 is bit 6 of pressedKeysNegHigh.
     */
    public static final boolean isKeyDown(int key) {
        boolean b;
        if (key >= 0) {
            if (key >= 64) {
                if ((pressedKeysHigh & 1L << key - 64) > 0L) {
                    b = true;
                }
                else {
                    b = false;
                }
            }
            else if ((pressedKeysLow & 1L << key) > 0L) {
                b = true;
            }
            else {
                b = false;
            }
        }
        else if (key <= -64) {
            if ((pressedKeysNegHigh & 1L << -(key + 64)) > 0L) {
                b = true;
            }
            else {
                b = false;
            }
        }
        else if ((pressedKeysNegLow & 1L << -key) > 0L) {
            b = true;
        }
        else {
            b = false;
        }
        return b;
    }
    public static final void clearHeldActions() {
        heldActions = 0L;
    }
    public static final void clearKeyStates() {
        pressedKeysLow = 0L;
        pressedKeysNegLow = 0L;
        pressedKeysHigh = 0L;
        pressedKeysNegHigh = 0L;
    }
    public static final void resetKeyTimes() {
        lastPressTime = 0;
        lastReleaseTime = 0;
    }
    /**
     * Returns the press stamp negated when time equals it and the key was either released later or
     * has been held for less than maxDuration. Otherwise it returns the stamp as is.
     */
    public static final int getKeyPressTime(final int time, final int maxDuration) {
        if (time == lastPressTime && (lastPressTime < lastReleaseTime
                || clockPosition() - lastPressTime < maxDuration)) {
            return -lastPressTime;
        }
        return lastPressTime;
    }
    /**
     * Removes deferred releases from the live masks and empties the pending masks. Run it once per
     * tick, after input has been read, or a quick tap is lost or never released.
     */
    public static final void applyPendingKeys() {
        heldActions &= ~pendingActionReleases;
        pendingActionReleases = 0L;
        pressedKeysLow &= ~pendingReleaseLow;
        pendingReleaseLow = 0L;
        pressedKeysNegLow &= ~pendingReleaseNegLow;
        pendingReleaseNegLow = 0L;
        pressedKeysHigh &= ~pendingReleaseHigh;
        pendingReleaseHigh = 0L;
        pressedKeysNegHigh &= ~pendingReleaseNegHigh;
        pendingReleaseNegHigh = 0L;
    }
    public static final void onKeyPressed(final int key) {
        synchronized (lock) {
            // Records the tick seen at this press. onKeyReleased compares paintTick against it to
            // decide whether a release applies at once or waits for applyPendingKeys.
            lastTickMark = paintTick;
            if (key == 0) {
                return;
            }
            lastPressTime = clockPosition();
            if (key >= 0 && key <= 63) {
                pressedKeysLow |= 1L << key;
                // A new press cancels a release still pending from this tick, so the key stays
                // down.
                pendingReleaseLow &= ~(1L << key);
            }
            else if (key < 0 && key >= -63) {
                pressedKeysNegLow |= 1L << -key;
                pendingReleaseNegLow &= ~(1L << -key);
            }
            if (key >= 64 && key <= 127) {
                pressedKeysHigh |= 1L << key - 64;
                pendingReleaseHigh &= ~(1L << key - 64);
            }
            else if (key <= -64 && key >= -127) {
                pressedKeysNegHigh |= 1L << -(key + 64);
                pendingReleaseNegHigh &= ~(1L << -(key + 64));
            }
            boolean handled;
            if (isPaused()) {
                if (key == -6) {
                    resumeGame(false);
                }
                handled = true;
            }
            else {
                // Soft keys -6 and -7, and key 0, end here when the tested bits allow it, before
                // any action mapping.
                handled = ((key == -6) ? (applyKey(0) ? true : applyKey(5)) : ((key == -7) ? (applyKey(1) ? true : applyKey(3)) : ((key == 0) ? applyKey(3) : false)));
            }
            if (handled) {
                return;
            }
            int action = mapKeyToAction(key);
            // mapKeyToAction also gives 8 for keys 0 and -5. Only isBrakeKey may set action 8.
            if (action == 8) {
                action = 0;
            }
            if (isFireKey(key)) {
                action = 8;
            }
            if (action != 0) {
                heldActions |= 1L << action;
                pendingActionReleases &= ~(1L << action);
            }
            handleDigitKey(key);
            if (runPendingCommand()) {
                return;
            }
            if (advanceState()) {
                return;
            }
            // Handlers run in order and the first that returns true ends the press. runPageCommand
            // gets the negated action; 64 is sent only when nothing took the key.
            if (action != 0 && (((action == 8) ? applyKey(5) : (action == -8 && applyKey(4))) || runPageCommand(-action))) {
                return;
            }
            runPageCommand(64);
        }
    }
    public static final void onKeyReleased(final int key) {
        synchronized (lock) {
            if (key == 0) {
                return;
            }
            // Release stamp; getKeyPressTime compares it with the press stamp in lastPressTime.
            lastReleaseTime= clockPosition();

            // A release in the same tick as its press is deferred so the press is still seen.
            if (paintTick > lastTickMark) {
                if (key >= 0 && key <= 63) {
                    pressedKeysLow &= ~(1L << key);
                }else {
					if (key < 0 && key >= -63) {
						pressedKeysNegLow &= ~(1L << -key);
					}
				}
            }else {
                if (key >= 0 && key <= 63) {
                    pendingReleaseLow |= 1L << key;
                }else {
					if (key < 0 && key >= -63) {
						pendingReleaseNegLow |= 1L << -key;
					}
				}
            }
            if (paintTick > lastTickMark) {
                if (key >= 64 && key <= 127) {
                    pressedKeysHigh &= ~(1L << key - 64);
                }else {
					if (key <= -64 && key >= -127) {
						pressedKeysNegHigh &= ~(1L << -(key + 64));
					}
				}
            }
            else {
                if (key >= 64 && key <= 127) {
                    pendingReleaseHigh |= 1L << key - 64;
                }else {
					if (key <= -64 && key >= -127) {
						pendingReleaseNegHigh |= 1L << -(key + 64);
					}
				}
            }
            int action = mapKeyToAction(key);
            if (action == 8) {
                action = 0;
            }
            if (isFireKey(key)) {
                action = 8;
            }
            if (action != 0) {
                // Same rule as the key bits: clear at once if a tick has passed since the press,
                // otherwise defer.
                if (paintTick > lastTickMark) {
                    heldActions &= ~(1L << action);
                }else {
                    pendingActionReleases |= 1L << action;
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
            applyCheat(numberInput);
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
     * Record 1 is read into resourceBuffer at offset 0. A missing or empty store, or any exception,
     * resets the data for that name instead.
     */
    public static final void readRecordStore(String recordName) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordName, false);
            if (rs == null) {
                resetStore(recordName);
                return;
            } else if (rs.getNumRecords() == 0) {
                rs.closeRecordStore();
                resetStore(recordName);
                return;
            } else {
                rs.getRecord(1, resourceBuffer, 0);
                readRecordData(recordName, resourceBuffer, 0);
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A store opened before the failure is closed; a null or closed one throws here.
            try {
                rs.closeRecordStore();
            } catch (Exception closeFailure) {
            }
            resetStore(recordName);
            return;
        }
    }

    /**
     * Data is serialized first, then replaces record 1 or becomes the first record. Errors are
     * swallowed, so a failed save keeps the previous record.
     */
    public static final void writeRecordStore(String recordName) {
        RecordStore rs = null;
        try {
            int n = 0;
            n = writeRecordData(recordName, resourceBuffer, 0);

            rs = RecordStore.openRecordStore(recordName, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(resourceBuffer, 0, n);
            } else {
                rs.setRecord(1, resourceBuffer, 0, n);
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            // A store opened before the failure is closed; a null or closed one throws here.
            try {
                rs.closeRecordStore();
            } catch (Exception closeFailure) {
            }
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

    public static final short readShort(byte[] data, int pos) {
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
        // Rows are stored flat with tableColumnCounts[index] columns each. With 3 columns, row 2 column
        // 1 is element 7.
        return dbTables[index][tableColumnCounts[index] * row + col];
    }

    public static final int getTableLength(int index) {
        return dbTables[index].length / tableColumnCounts[index];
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
	public static int armIndex;
	public static byte flagD7;
	public static byte gameMode;
	public static byte flagF7;

	public static int bitState;

	public static final void drawTransformedRegion(
			Graphics g, int x, int y, int w, int h, Image srcImg, int srcIdx, int transType) {
		// Save clip bounds
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		// Calculate source position
		int imgW = srcImg.getWidth();
		int imgH = srcImg.getHeight();
		// Cells are w by h in rows across the sheet, e.g. imgW 64, w 16 gives 4 columns, and
		// srcIdx 5 starts at 16,16. w must not exceed the image width or cols is 0 and % throws.
		int cols = imgW / w;
		int srcX = (srcIdx % cols) * w;
		int srcY = (srcIdx / cols) * h;
		// Set clip to destination bounds
		int left = max(x, clipX);
		int top = max(y, clipY);
		int clipXEnd = clipX + clipW;
		int clipYEnd = clipY + clipH;
		int destXEnd = x + w;
		int destYEnd = y + h;
		setClip(g,
			left,
			top,
			min(destXEnd, clipXEnd) - left,
			min(destYEnd, clipYEnd) - top);
		// Map the source cell into the rotated image's coordinates
		boolean swap = false;
		int tx = srcX;
		int ty = srcY;
		switch (transType & 0x03) {
			case 1: // 90 degrees
				tx = srcY;
				ty = imgW - srcX - w;
				// A quarter turn swaps width and height, so the flip math below uses imgH across
				// and imgW down.
				swap = true;
				break;
			case 2: // 180 degrees
				tx = imgW - srcX - w;
				ty = imgH - srcY - h;
				break;
			case 3: // 270 degrees
				tx = imgH - srcY - h;
				ty = srcX;
				swap = true;
				break;
			default: // 0 degrees
				break;
		}
		// Apply flip
		int finalX;
		int finalY;
		switch (transType & 0x0C) {
			case 4: // flip horizontal
				finalX = x - ((swap ? imgH - (tx + h) : imgW - (tx + w)));
				finalY = y - ty;
				break;
			case 8: // flip vertical
				finalX = x - tx;
				finalY = y - (swap ? imgW - (ty + w) : imgH - (ty + h));
				break;
			case 12: // flip both
				finalX = x - (swap ? imgH - (tx + h) : imgW - (tx + w));
				finalY = y - (swap ? imgW - (ty + w) : imgH - (ty + h));
				break;
			default: // no flip
				// The whole image is offset so the chosen cell lands at x,y.
				finalX = x - tx;
				finalY = y - ty;
				break;
		}
		// Packs the rotation in degrees with the flip bits moved up by 11, e.g. transType 5 (90
		// degrees, horizontal flip) gives 90 | 8192 = 8282. A value of 0 means no transform, so
		// the plain drawImage path is used.
		int manipulation = ((transType & 0x03) * 90) | ((transType & 0x0C) << 11);
		if (manipulation == 0) {
			g.drawImage(srcImg, finalX, finalY, Graphics.TOP | Graphics.LEFT);
		} else {
			drawScaledImage(g, srcImg, finalX, finalY, Graphics.TOP | Graphics.LEFT, manipulation);
		}
		// Restore clip
		setClip(g, clipX, clipY, clipW, clipH);
	}

	public static void runGameLoop() {
		while (!isThreadReplaced(0)) {
			// Advance game state and record elapsed time per tick
			long tickStart = AudioPlayer.now();
			countPaintTick();
			long tickEnd = AudioPlayer.now();
			int elapsed = (int)(tickEnd - tickStart);
			canvas.tick();
			// Sleep for the rest of the frame, at least 10 ms
			// frameMillis is used as a millisecond budget per frame, e.g. 45 ms of work sleeps 15,
			// and 55 ms still sleeps 10. Only countPaintTick is timed, not canvas.tick.
			int sleepMs = max(10, frameMillis - elapsed);
			try { Thread.sleep(sleepMs); } catch (Exception e) {}
		}
	}

	public static void renderFrame(Graphics g, int w, int h) {
		// When this flag is set, state is frozen but the scene is still drawn.
		if (!isPaused()) {
			clock.advance();
			if (lastDrawTime >= deadline) {
				// Command 63 is issued every frame while the last drawn time is at or past the
				// deadline.
				runPageCommand(63);
			}
			// Decode flags from table
			int flags = getTableValue(0, currentPage, 0);
			int action = flags & 0xFF;
			runAction(action);
			if (displayReady) {
				if (!onceActionDone) {
					onceActionDone = true;
					// The top byte of the page flags runs once per page, guarded by onceActionDone. The
					// low byte runs every frame.
					int subCmd = flags >>> 24;
					runAction(subCmd);
				}
				if (!hintMarked) {
					hintMarked = true;
					int data = getTableValue(0, currentPage, 1);
					int hintBit = (data >> 8) & 0xFF;
					// 255 means no step to mark
					if (hintBit != 255) {
						markHint(hintBit);
					}
				}
			}
			if (activeItem != null) {
				activeItem.refresh();
				refreshSceneQueue();
			}
			applyPendingKeys();
		}
		// Drawing always starts from a full-screen clip, whatever clip the update left.
		setClip(g, 0, 0, w, h);
		drawScene(g);
		runPendingCommand();
	}

	public static String getCurrentLanguage() {
		return languageCode;
	}
	public static int getLanguageIndex() {
		return languageIndex;
	}
	public static int getLanguageCount() {
		return languageCount;
	}
	public static void loadStringTable(int langIndex) {
		try {
		// Taken before setLanguageIndex changes languageCode. When no language was set yet, the
		// index is only chosen and saved, and no table is read.
		boolean noLang = languageCode == null;
		setLanguageIndex(langIndex);
		writeRecordStore("mxtvla");
			if (!noLang) {
				DataInputStream dis = new DataInputStream(instance.getClass().getResourceAsStream("/" + getCurrentLanguage()));
				dis.readUnsignedByte();
				dis.readUnsignedByte();
				dis.readUnsignedByte();
				int count = dis.readUnsignedShort();
				// Header is 3 bytes plus the 2-byte count. Each entry is a 2-byte id, a 2-byte
				// length and the body. nameOffsets stores the position of the length field, e.g.
				// the first id at 5 stores 7, and a body of 10 bytes puts the next id at 19.
				int offset = 5;
				for (int n = 0; n < count; n++) {
					int nameId = dis.readUnsignedShort();
					offset += 2;
					// Ids must be below 220. A larger one throws and is rethrown by the catch
					// below.
					nameOffsets[nameId] = offset;
					int length = dis.readUnsignedShort();
					dis.skipBytes(length);
					offset += 2 + length;
				}
				dis.close();
				// reset name table cache
				for (int i = 0; i < 220; i++) {
					names[i] = null;
				}
			System.gc();
			}
		 } catch (Throwable t) {
		throw rethrow(t);
		 }
	}

	public static String getResumeText() 
	{
		// The word lists must keep the order of "en,de,es,fr,it" because the field is picked by
		// that index.
		return getField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it",languageCode), ',');
	}

	public static String getPausedText()
	{
		return getField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it",languageCode), ',');
	}
	
	public static String getExitText()
	{
		return getField("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it",languageCode), ',');
	}

	public static String getSelectText()
	{
		return getField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it",languageCode), ',');
	}
	
	public static final String getLanguageName(int i) {
		return getField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it",getField(languageList, i, ',')), ',');
	}

	public static String[] getLanguageNames () {
		String[] languageNames = new String[languageCount];
		for (int i = 0; i < languageCount; i++) {
			languageNames[i] = getLanguageName(i);
		}
		return languageNames;
	}

	public static final void readLanguageOptions() {
		String str = null;
		if ((str = instance.getAppProperty("Multi-Language-Options")) == null) {
			languageList = "en,de,es,fr,it";
			return;
		}
		int count = countListItems(str = str.trim());
		StringBuffer strBuf = new StringBuffer();
		for (int i = 0; i < count; i++) {
			String langCode = getField(str, i, ',');
			// Keeps only supported codes, in the order the property lists them.
			if (indexOfLanguage("en,de,es,fr,it",langCode) != -1) {
				if (strBuf.length() != 0) {
					strBuf.append(",");
				}
				strBuf.append(langCode);
			}
		}
		languageList = strBuf.toString();
	}

	private static int indexOfLanguage (String langIdList, String langId) {
		String langIdItem;
		int count = countListItems(langIdList);
		for (int i = 0; i < count; i++) {
			if ((langIdItem = getField(langIdList, i, ',')).equals(langId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Counts comma-separated fields, e.g. "a,b,c" gives 3. A comma at index 0 is not counted.
	 */
	public static final int countListItems(String str) {
		int count = 0;
		int idx = -1;
		do {
			if ((idx = str.indexOf(",", idx + 1)) != 0) {
				count++;
			}
		} while (idx != -1);
		return count;
	}

	public static final void selectLocaleLanguage() {
		String str;
		if ((str = detectLocale()) != null) {
			for (int i = 0; i < languageCount; i++) {
				if (getField(languageList, i, ',').equals(str)) {
					setLanguageIndex(i);
					return;
				}
			}
		}
		// -1 means no language was matched.
		languageIndex = -1;
	}

	private static String detectLocale() {
		String locale = null;
		try {
			locale = System.getProperty("microedition.locale");
		} catch (Exception e) {
		}
		if ((locale == null) || locale.equals("")) {
			return null;
		}
		// Drops the region part, e.g. "de-DE" or "de_DE" becomes "de".
		int hyphenIdx = locale.indexOf('-');
		if (hyphenIdx == -1) {
			hyphenIdx = locale.indexOf('_');
		}
		if (hyphenIdx != -1) {
			locale = locale.substring(0, hyphenIdx);
		}
		if (!locale.equals("") && ("en,de,es,fr,it".indexOf(locale) != -1)) {
			if (locale.equals("ml")) {
				return "en";
			} else {
				return locale;
			}
		}
		return null;
	}

	public static void setLanguageIndex(int langIndex) {
		// Out-of-range indexes wrap: any negative goes to the last language, any value from
		// languageCount up goes to 0.
		if (langIndex < 0) {
			langIndex = languageCount - 1;
		}
		if (langIndex >= languageCount) {
			langIndex = 0;
		}
		languageIndex = langIndex;
		languageCode = getField(languageList, languageIndex, ',');
	}

	public static void resetLanguageIndex() {
		languageIndex = -1;
	}

	/**
	 * The language index is stored as one signed byte; the return value is the next read position.
	 */
	public static int readLanguageIndex(byte[] buffer, int i) {
		languageIndex = buffer[i++];
		return i;
	}

	public static int writeLanguageIndex(byte[] buffer, int i) {
		buffer[i++] = (byte)languageIndex;
		return i;
	}

	public static final void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static final void clipRect(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static final void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
		g.drawLine(x1, y1, x2, y2);
	}

	public static final void fillRect(Graphics g, int x, int y, int w, int h) {
		g.fillRect(x, y, w, h);
	}
	public static final void drawHorizontalLine(Graphics g, int x1, int y, int x2) {
		g.drawLine(x1, y, x2, y);
	}
	public static final void drawVerticalLine(Graphics g, int x, int y1, int y2) {
		g.drawLine(x, y1, x, y2);
	}

	public static final int blendColors(int color1, int color2, int alpha) {
		// Red and blue are blended together in one int, with alpha in 1/256 steps. Black to white
		// at alpha 128 gives 0x7F7F7F. The top byte of the inputs is dropped.
		int RB = ((color1 & 0xff00ff) + (((color2 & 0xff00ff) - (color1 & 0xff00ff)) * alpha >> 8)) & 0xff00ff;
		int G = ((color1 & 0x00ff00) + (((color2 & 0x00ff00) - (color1 & 0x00ff00)) * alpha >> 8)) & 0x00ff00;
		return RB | G;
	}

	public static final ItemKind loadCurrentLayer() {
		int page = getPage();
		int value = getTableValue(0, page, 2);
		// Column 2 of the table holds a layer only when its low byte is 1; the next byte is the
		// textLayers slot.
		if ((value & 0xFF) != 1) {
			return null;
		}
		int slot = (value >> 8) & 0xFF;
		return textLayers[slot];
	}

	public static final void reloadLayerText() {
		ItemKind layer = loadCurrentLayer();
		setPageHandler(layer);
		int page = getPage();
		int packedValue = getTableValue(0, page, 2);
		int nameId = ((packedValue >> 16) & 0xFF);
		String nameStr;
		if (nameId == 0) {
			nameStr = instance.getLabelText();
		}
		else {
			nameStr = getName(0xC0 + nameId);
		}
		layer.setLabel(nameStr);
	}

	public static final void initLayer(ItemKind layerItem, int slot, long value, int headerFont, int bodyFont, int limit) {
		layerItem.region = value;
		layerItem.regionWidth = unpackWidth(value);
		layerItem.regionHeight = unpackHeight(value);
		layerItem.headerFont = headerFont;
		layerItem.bodyFont = bodyFont;
		// scrollPosition, scrollSpeed and redrawPending are static, so this resets them for every
		// layer, not just this one.
		ItemKind.scrollPosition = 0;
		ItemKind.scrollSpeed = 0;
		ItemKind.redrawPending = true;
		layerItem.maxScrollSpeed = limit;
		ItemKind.reset();
		textLayers[slot] = layerItem;
	}

	public static final void drawText(Graphics g, int x, int y, int width, int height, String text, int headerFont, int bodyFont, int alignFlagsMask) {
		boolean hasEscapeChar = hasUnderscore(text);
		int totalHeight = wrapText(width, height, text, headerFont, bodyFont);
		int textStartIndex = 0;
		int lineFontId = -1;
		for (int lineIdx = 0; lineIdx < 20; lineIdx++) {
			int lineLength = lineLengths[lineIdx];
			if (lineLength < 0) {
				break;
			}
			lineFontId = pickParagraphFont(lineFontId, text, textStartIndex, headerFont, bodyFont);
			int lineHeight = getFontHeight(lineFontId);
			if (lineIdx == 0) {
				if ((alignFlagsMask & 2) != 0) {
					y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
				}
				else if ((alignFlagsMask & 32) != 0) {
					y = y + height - totalHeight + lineHeight;
				}
			}
			drawLineSegment(g, lineFontId, text, textStartIndex, lineLength, -1, x, y, alignFlagsMask, hasEscapeChar, width);
			y += lineHeight;
			textStartIndex += lineLength;
		}
	}

	/**
	 * Wraps text into lineLengths within width pixels and a height budget of maxHeight, and
	 * returns the height the lines take.
	 */
	public static final int wrapText(int width, int maxHeight, String text, int headerFont, int bodyFont) {
		int totalHeight = 0;
		int lineStart = 0;
		int lineIdx = 0;
		int font = -1;
		int textLen = text.length();
		while (lineIdx < 20 && lineStart < textLen && totalHeight < maxHeight) {
			font = pickParagraphFont(font, text, lineStart, headerFont, bodyFont);
			int lineHeight = getFontHeight(font);
			lineLengths[lineIdx] = (short)measureLineLength(font, width, text, lineStart);
			totalHeight += lineHeight;
			lineStart += lineLengths[lineIdx];
			lineIdx++;
		}
		// Filling all 20 lines reports maxHeight + 1 so callers see an overflow. In that case no -1
		// terminator is written.
		if (lineIdx >= 20) {
			return maxHeight + 1;
		}
		// -1 marks the end of the lines for drawText.
		while (lineIdx < 20) {
			lineLengths[lineIdx] = -1;
			lineIdx++;
		}
		return totalHeight;
	}

	public static final int measureLineLength(int fontId, int maxWidth, String text, int startIndex) {
		int textLen = text.length();
		if (textLen < 1 || startIndex >= textLen) {
			return 0;
		}
		int lastBreakable = -1;
		boolean isLineEnd = false;
		int idx = startIndex;
		int charWidth = 0;
		scanTagState(text, startIndex - 2);
		int x = (alignMode == 'i') ? 32 : 0;
		while (!isLineEnd && x < maxWidth && idx < textLen) {
			x += charWidth;
			char c = text.charAt(idx);
			charWidth = charAdvance(fontId, c);
			if (c == '{') {
				idx++;
				while (c != '}' && idx < textLen) {
					c = text.charAt(idx);
					if (c == 't') {
						// A {t} tag moves x to the next multiple of 32, e.g. 40 becomes 64 and 64
						// becomes 96.
						x = (x >> 5) + 1 << 5;
					}
					idx++;
				}
				if (idx < textLen) {
					x += charWidth;
					c = text.charAt(idx);
					charWidth = charAdvance(fontId, c);
					x += charWidth(fontId, c);
				}
			}
			else {
				x += charWidth(fontId, c);
			}
			// A space is a break point unless it is followed by ':', '?' or '!', or sits between
			// two digits, so those stay on the same line as the word or number before them.
			if (c == ' ' || c == '\t') {
				if (idx < textLen - 1) {
					char nextChar = text.charAt(idx + 1);
					if (nextChar >= '0' && nextChar <= '9') {
						if (idx > 0) {
							char prevChar = text.charAt(idx - 1);
							if (prevChar < '0' || prevChar > '9') {
								lastBreakable = idx;
								if (x > maxLineWidth) {
									maxLineWidth = x;
								}
							}
						}
					}
					else if (nextChar != ':' && nextChar != '?' && nextChar != '!') {
						lastBreakable = idx;
						if (x > maxLineWidth) {
							maxLineWidth = x;
						}
					}
				}
				else {
					lastBreakable = idx;
					if (x > maxLineWidth) {
						maxLineWidth = x;
					}
				}
				idx++;
			}
			else if (idx > 0 && c == '-' && x < maxWidth) {
				char prevChar = text.charAt(idx - 1);
				if (prevChar != ' ' && prevChar != '}') {
					lastBreakable = idx;
					if (x > maxLineWidth) {
						maxLineWidth = x;
					}
				}
				idx++;
			}
			else if (c == '_' && x < maxWidth) {
				lastBreakable = idx;
				if (x > maxLineWidth) {
					maxLineWidth = x;
				}
				idx++;
			x -= charWidth(fontId, c) + charWidth;
			}
			else if (c == '|') {
				isLineEnd = true;
				idx++;
			}
			else if (0 < x && x < maxWidth) {
				idx++;
			}
		}
		// When the scan stopped at the width limit, trailing blanks are swallowed into this line;
		// otherwise the line is cut back to just after the last break point.
		if (!isLineEnd && idx < textLen) {
			char c = text.charAt(idx);
			if (c == ' ' || c == '\t') {
				while ((c == ' ' || c == '\t') && ++idx < textLen) {
					c = text.charAt(idx);
				}
			}
			else if (lastBreakable > -1) {
				idx = lastBreakable + 1;
			}
		}
		if (x < maxWidth && x > maxLineWidth) {
			maxLineWidth = x;
		}
		// Returns a character count, not pixels; maxLineWidth keeps the widest line seen across
		// calls and is not reset here.
		return idx - startIndex;
	}

	/**
	 * Draws count lines using the lengths at lengths[start] onward; each line's alignment is taken
	 * from the text before its end.
	 */
	public static final void drawWrappedLines(Graphics g, int x, int y, String source, int startIndex, short[] lengths, int maxLength, int start, int count, int headerFont, int bodyFont, int alignFlagsMask, boolean animated) {
		int currentIndex = startIndex;
		int lineFontId = -1;
		for (int i = 0; i < count; i++) {
			int length = lengths[start + i];
			scanTagState(source, currentIndex + length - 2);
			int nextFontId = pickParagraphFont(lineFontId, source, currentIndex, headerFont, bodyFont);
			lineFontId = nextFontId;
			drawLineSegment(g, nextFontId, source, currentIndex, length, maxLength, x, y, alignFlagsMask, animated, unpackWidth(getTopRegion()));
			y = y + getFontHeight(nextFontId);
			currentIndex += length;
		}
	}

	/**
	 * A paragraph whose text starts with {h} uses headerFont, every other one uses
	 * bodyFont. A known font is kept until a line starts a new paragraph.
	 */
	public static final int pickParagraphFont(int currentFont, String text, int index, int headerFont, int bodyFont) {
		int textLen = text.length();
		if (currentFont < 0) {
			if (textLen - index > 2) {
				char c1 = text.charAt(index + 1);
				char c2 = text.charAt(index + 2);
				for (int i = index; i >= 0; i--) {
					char current = text.charAt(i);
					if (current == '{' && c1 == 'h' && c2 == '}' && (i == 0 || text.charAt(i - 1) == '|')) {
						return headerFont;
					}
					if (current == '|') {
						return bodyFont;
					}
					c2 = c1;
					c1 = current;
				}
			}
			return bodyFont;
		}
		else if (index > 0 && text.charAt(index - 1) != '|') {
			return currentFont;
		}
		else if (textLen - index > 2 && text.charAt(index) == '{' && text.charAt(index + 1) == 'h' && text.charAt(index + 2) == '}') {
			return headerFont;
		}
		else {
			return bodyFont;
		}
	}

	/**
	 * Finds a three-character tag such as {r} lying wholly before endIndex; -1 if none.
	 */
	public static final int indexOfTag(String text, char tagChar, int startIndex, int endIndex) {
		int tagStartIndex = text.indexOf('{', startIndex);
		while (tagStartIndex >= startIndex && tagStartIndex < endIndex - 2) {
			if (text.charAt(tagStartIndex + 1) == tagChar && text.charAt(tagStartIndex + 2) == '}') {
				return tagStartIndex;
			}
			tagStartIndex = text.indexOf('{', tagStartIndex + 3);
		}
		return -1;
	}

	public static final boolean hasUnderscore(String text) {
		if (text.indexOf('_') >= 0)
			return true;
		return false;
	}

	/**
	 * Draws one wrapped line. maxLength, when 0 or more, caps how many characters are drawn.
	 */
	private static final void drawLineSegment(Graphics g, int fontId, String text, int lineStartOffset, int lineLength, int maxLength, int x, int y, int alignFlagsMask, boolean highlightUnderscore, int containerWidth) {
		int totalLength = lineLength;
		int length = (maxLength >= 0 && maxLength < lineLength) ? maxLength : lineLength;
		// Trailing blanks and the '|' paragraph break are not drawn.
		while (length > 0) {
			char lastChar = text.charAt(lineStartOffset + length - 1);
			if (lastChar != ' ' && lastChar != '\t' && lastChar != '|') {
				break;
			}
			length--;
		}
		int currentLineLength = length;
		if (highlightUnderscore) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < length; i++) {
				char c = text.charAt(lineStartOffset + i);
				if (c == '_') {
					// A '_' is hidden unless it ends the line, where it shows as a hyphen.
					if (i == length - 1) {
						sb.append('-');
					}
				}
				else {
					sb.append(c);
				}
			}
			text = sb.toString();
			totalLength = currentLineLength = text.length();
			lineStartOffset = 0;
		}
		// Text after an {r} tag is drawn by the recursive call at the end with flags 24, which
		// adds containerWidth to x.
		int segmentEndIdx = lineStartOffset + currentLineLength;
		int rightTagIdx = indexOfTag(text, 'r', lineStartOffset, segmentEndIdx);
		if (rightTagIdx >= lineStartOffset) {
			segmentEndIdx = rightTagIdx + 3;
		}
		if (alignMode != '\0') {
			if (alignMode == 'c') {
				alignFlagsMask |= 1;
				alignFlagsMask &= ~0xc;
			}
			else {
				alignFlagsMask |= 4;
				// Clears bits 1 and 8 and sets 4.
				alignFlagsMask &= 0xfffffff6;
				if (alignMode == 'i') {
					// Indent mode shifts the line by 32, unless the line holds an {i} tag that
					// does not directly follow another tag.
					int iIdx = text.indexOf("{i}", lineStartOffset);
					boolean hasIndentTag = lineStartOffset < iIdx && iIdx < lineStartOffset + currentLineLength
							&& text.charAt(iIdx - 1) != '}';
					if (!hasIndentTag) {
						x += 32;
					}
				}
			}
		}
		if ((alignFlagsMask & 1) != 0) {
			// Precedence makes this x += (containerWidth - width) >> 1; the centred x is then
			// drawn with flag 4.
			x += containerWidth - measureText(fontId, text, lineStartOffset, totalLength) >> 1;
			alignFlagsMask &= 0xfffffffe;
			alignFlagsMask |= 0x4;
		}
		else if ((alignFlagsMask & 8) != 0) {
			x += containerWidth;
		}
		int tagStartIdx = text.indexOf(123, lineStartOffset);
		int offset = lineStartOffset;
		while (tagStartIdx >= 0 && tagStartIdx < segmentEndIdx) {
			x += drawFontText(fontId, g, text, offset, tagStartIdx - offset, x, y, alignFlagsMask);
			offset = text.indexOf(125, offset);
			if (offset < 0 || offset >= segmentEndIdx) {
				offset = segmentEndIdx;
				break;
			}
			if (text.charAt(offset - 1) == 't') {
				// Same 32-pixel tab stop as in measureLineLength, so drawn positions match
				// measured widths.
				x = (x >> 5) + 1 << 5;
			}
			offset++;
			tagStartIdx = text.indexOf(123, offset);
		}
		drawFontText(fontId, g, text, offset, segmentEndIdx - offset, x, y, alignFlagsMask);
		if (segmentEndIdx < lineStartOffset + currentLineLength) {
			drawLineSegment(g, fontId, text, segmentEndIdx, currentLineLength + lineStartOffset - segmentEndIdx, maxLength, 0, y, 24, highlightUnderscore, containerWidth);
		}
	}

	/**
	 * Alignment comes from the nearest {l}, {c} or {i} tag before startIndex in the same
	 * paragraph. A '|' in between resets it.
	 */
	private static final void scanTagState(String text, int startIndex) {
		for (int i = startIndex; i >= 0; i--) {
			char c = text.charAt(i);
			if (c == '|') {
				alignMode = '\0';
				return;
			}
			if (c != '}' || i <= 1 || text.charAt(i - 2) != '{') continue;
			char tagKind = text.charAt(i - 1);
			if (tagKind == 'l' || tagKind == 'c' || tagKind == 'i') {
				alignMode = tagKind;
				return;
			}
		}
		alignMode = '\0';
	}

	public static ItemKind createLayer() {
		return new ItemKind(0);
	}

    // CRC32 table
    public static int[] crcTable;
    public static int[] sceneSelection = new int[98];
    public static boolean optionFlag;
    public static byte statusFlag;
    public static short bitMask;
    public static byte bitMaskLow;
    public static byte[] textBytes;
    public static byte[] keyBytes;
    private static String pendingText;

    /**
     * Builds a palette PNG: IHDR, PLTE, tRNS, IDAT (uncompressed deflate) and IEND.
     */
    public static final int encodePng(byte[] out, byte[] raw, int width, int height, byte[] palette, int flags) {
        // A turn of 90° or 270° swaps the width and the height
        boolean swapped = (flags & 3) == 1 || (flags & 3) == 3;
        // With flags 1 or 3, a 40x20 source comes out 20x40.
        int newWidth = swapped ? height : width;
        int newHeight = swapped ? width : height;

        // 1. Signature and IHDR length
        int ihdrStart = writeIntBE(out, writeIntBE(out, writeIntBE(out, 0, 0x89504E47), 0x0D0A1A0A), 13);

        // 2. IHDR: 8 bits, palette, no compression, filter or interlace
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

        // 4. tRNS: palette index 0 is transparent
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

        // zlib header: 0x78 0xDA
        out[pos++] = 0x78;
        // 0x78DA is 30938 = 31 × 998, so it passes the zlib rule that the two header bytes form a
        // multiple of 31.
        out[pos++] = (byte) 0xDA;

        // deflate: one stored block, LEN and NLEN
        out[pos++] = 0x01;
        // LEN and NLEN are little-endian, unlike the big-endian chunk fields. The 0x01 before them
        // marks the only, final block as stored (type 00).
        out[pos++] = (byte) rawLen;
        out[pos++] = (byte) (rawLen >>> 8);
        out[pos++] = (byte) (rawLen ^ 0xFF);
        out[pos++] = (byte) (rawLen >>> 8 ^ 0xFF);

        // byte 0 (filter None) before each row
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
            return src; // unchanged
        }

        byte[] out = new byte[width * height];

        int rotation = flags & 3;
        boolean mirrorH = (flags & 4) != 0;
        boolean mirrorV = (flags & 8) != 0;

        // 1. Rotation
        switch (rotation) {
            case 0: // no rotation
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

        // 2. Mirroring
        if (mirrorV) { // vertical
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
        if (mirrorH) { // horizontal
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
            adlerSeed = 1;
            adlerSumA = adlerSeed & 0xFFFF;
            adlerSumB = adlerSeed >>> 16;
        }
        while (len > 0) {
            // 5552 is the largest run for which both sums stay within 32 bits before the modulo is
            // applied.
            int i = len < 5552 ? len : 5552;
            len -= i;
            while (--i >= 0) {
                adlerSumA += buf[off++] & 0xFF;
                adlerSumB += adlerSumA;
            }
            adlerSumA %= 65521;
            adlerSumB %= 65521;
        }
        // The second sum goes in the high 16 bits and the first sum in the low 16 bits.
        return (adlerSumB << 16 | adlerSumA) & 0xFFFFFFFFL;
    }

    public static long adler32Of(byte[] buf, int off, int len) {
        return adler32(true, buf, off, len);
    }

    public static void setupLayers() {
        ItemKind layer = createLayer();

        initLayer(layer, 0, 5629778724716673L, 2, 1, 10);
    }

    /**
     * Panel text for the different pages
     */
    public final String getLabelText() {
        switch (getPage()) {
            case 30:
                return getSelectedItemText();
            case 93:
                return getMenuTitle();
            case 54:
                return getHelpText();
            case 77:
                return getAboutText();
            case 95:
                return getContinuePrompt();
            case 97:
                return getExitPrompt();
            case 15:
                return getResultText();
            case 49:
                return getGameLinkText();
            case 75:
                return getModeText();
            case 58:
                return getLevelText();
            case 63:
                return getVariantLabel();
            case 22:
                return getPageLabel();
            case 27:
                return getHeaderText();
            case 2:
                return getLiveLinkText();
            case 34:
                return getUnlockText();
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
                return standingsSelection;
            case 20:
                return helpTopic;
            case 55:
                return trackChoice;
            case 13:
                return standingsSelection;
            case 51:
                return trackChoice;
            case 11:
                return bracketSelection;
            case 78:
                return languageChoice;
            case 68:
                return bracketSelection;
            case 30:
                return lessonChoice;
            default:
                return getCurrentValue();
        }
    }

    public static final void setSlotValue(int v) {
        // The old value is read first, so updateSceneState runs only on a real change. Pages
        // 11/68, 12/13 and 51/55 share the same fields. The lesson chooser (30) keeps the lesson
        // that page 29 shows (getFocusIndex), since a page with no list loses sceneSelection.
        int old = getSlotValue();
        switch (getPage()) {
            case 11:
                bracketSelection = v;
                break;
            case 12:
                standingsSelection = v;
                break;
            case 13:
                standingsSelection = v;
                break;
            case 20:
                helpTopic = v;
                break;
            case 51:
                trackChoice = v;
                break;
            case 55:
                trackChoice = v;
                break;
            case 68:
                bracketSelection = v;
                break;
            case 78:
                languageChoice = v;
                break;
            case 30:
                // The lesson's text on the page follows the chooser.
                lessonChoice = v;
                reloadLayerText();
                break;
            default:
                // For other pages the value is stored in sceneSelection by page id, so sceneSelection
                // needs an entry for every page.
                setCurrentValue(v);
                break;
        }
        if (v != old) updateSceneState();
    }

    public static final int readSlot() {
        switch (getPage()) {
            case 12:
                return getRowCount();
            case 20:
                return getMaxIndex();
            case 55:
            case 30:
                return getLevelCount();
            case 13:
                return getRowCount();
            case 51:
                return getLevelCount();
            case 11:
                return getHalfRowCount();
            case 68:
                return getHalfRowCount();
            case 78:
                return getLanguageCount();
            default:
                return getListCount();
        }
    }

    public static final int getEntry(int i) {
        return getItemFlags(i);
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
                return getLanguageName(i);
            default:
                return getListItemLabel(i);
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

                    // Loading the fonts
                    readResource("/fnt");
                    // The first three bytes are skipped. Each table is a count byte followed by
                    // entries, each a 2-byte big-endian length and that many bytes.
                    int pos = 3;

                    glyphTables = new byte[resourceBuffer[pos++]][];
                    for (int i = 0; i < glyphTables.length; i++) {
                        int len = ((resourceBuffer[pos++] & 255) << 8) | (resourceBuffer[pos++] & 255);
                        glyphTables[i] = new byte[len];
                        System.arraycopy(resourceBuffer, pos, glyphTables[i], 0, len);
                        pos += len;
                    }

                    byte extraCount = resourceBuffer[pos++];
                    // fontData is not allocated here, so it must already have at least extraCount
                    // entries.
                    for (int i = 0; i < extraCount; i++) {
                        int len = ((resourceBuffer[pos++] & 255) << 8) | (resourceBuffer[pos++] & 255);
                        fontData[i] = new byte[len];
                        System.arraycopy(resourceBuffer, pos, fontData[i], 0, len);
                        pos += len;
                    }

                    // System fonts: the byte sets the style, face and size
                    for (int i = 0; i < 3; i++) {
                        // The masks 0x60, 7 and 0x18 select the face, style and size bits of the
                        // MIDP Font constants. Only the first three entries are checked, and a 0
                        // marker needs a second byte.
                        if (fontData[i][0] == 0) {
                            byte style = fontData[i][1];
                            fonts[i] = Font.getFont(style & 0x60, style & 7, style & 0x18);
                        }
                    }

                    DataInputStream outfitsStream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"));

                    outfitsStream.skipBytes(3);

                    imageTotal = outfitsStream.readUnsignedShort();
                    imageHeaders = new byte[imageTotal][];
                    imageNeeded = new byte[imageTotal];
                    images = new Image[imageTotal];
                    for (int i = 0; i < imageTotal; i++) {
                        byte[] header = new byte[6];
                        // Only bytes 2 to 4 of each 6-byte header come from the file. Bytes 0, 1
                        // and 5 are copied from the records below, so a frame that no record
                        // references keeps zeros there.
                        readFully(outfitsStream, header, 2, 3);
                        imageHeaders[i] = header;
                    }

                    int spriteRecordCount = outfitsStream.readUnsignedShort();
                    for (int i = 0; i < spriteRecordCount; i++) {
                        byte[] fixed = new byte[9];
                        readFully(outfitsStream, fixed, 0, 9);

                        // The block count is read signed, so it has to stay within 0 to 127.
                        int blocks = outfitsStream.readByte();
                        byte[] blockData = new byte[blocks << 2];
                        readFully(outfitsStream, blockData, 0, blocks << 2);

                        int frameRefs = outfitsStream.readUnsignedShort();
                        byte[] refs = new byte[frameRefs << 1];
                        readFully(outfitsStream, refs, 0, frameRefs << 1);

                        // Merged into one record.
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

                        int frameCount = getFrameSize(i);
                        for (int k = 0; k < frameCount; k++) {
                            int imageIndex = getFrameEntry(i, k);
                            // Each value from getFrameEntry is used as an index into imageHeaders,
                            // so it must be below imageTotal.
                            imageHeaders[imageIndex][0] = fixed[0];
                            imageHeaders[imageIndex][1] = fixed[1];
                            imageHeaders[imageIndex][5] = fixed[8];
                        }
                    }

                    int paletteCount = outfitsStream.readUnsignedShort();

                    imagePalettes = new byte[paletteCount][];
                    for (int i = 0; i < paletteCount; i++) {

                        // Each animation entry is its stored count times 3 bytes.
                        int size = outfitsStream.readUnsignedShort() * 3;
                        byte[] data = new byte[size];

                        readFully(outfitsStream, data, 0, size);

                        imagePalettes[i] = data;
                    }

                    outfitsStream.close();
                    setupLayers();

                    resetPlayers();

                    // Localisation: the string offsets are kept by their numbers
                    DataInputStream langStream = new DataInputStream(instance.getClass().getResourceAsStream("/" + getCurrentLanguage()));
                    langStream.readUnsignedByte();
                    langStream.readUnsignedByte();
                    langStream.readUnsignedByte();

                    int count = langStream.readUnsignedShort();

                    // p tracks the byte offset in the file: 3 header bytes plus the 2-byte count
                    // gives 5. nameOffsets[id] points at the 2-byte length before the text, so for
                    // the first record it is 7 and the text starts at 9. Every id must be below
                    // 220.
                    int p = 5;
                    int i = 0;
                    while (i < count) {

                        int id = langStream.readUnsignedShort();
                        p += 2;

                        nameOffsets[id] = p;
                        int len = langStream.readUnsignedShort();
                        langStream.skipBytes(len);

                        p += 2 + len;
                        i++;
                    }

                    langStream.close();

                    // wait until about 9 seconds have passed since the start
                    for (int waitMs = 9000 - cappedSceneTime(); waitMs >= 100; waitMs = 9000 - cappedSceneTime()) {
                        // Each round sleeps for the whole remaining time and then measures again.
                        // The loop ends once less than 100 ms remain.
                        Thread.sleep(waitMs);
                    }

                    // This runs on the loader thread, so the command is handled under the same
                    // lock the UI uses.
                    synchronized (lock) {
                        runPageCommand(69);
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
     * Checks whether the slot is already taken by another thread
     */
    public static final boolean isThreadReplaced(int index) {
        synchronized (threads) {
            return threads[index] != Thread.currentThread();
        }
    }

    /**
     * Clears the given thread slot
     */
    public static final void clearThread(int index) {
        synchronized (threads) {
            threads[index] = null;
        }
    }

    public static final void startThread(int slot) {
        startThreadWithPriority(slot, 1);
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
        // The MIDlet pause is routed through pauseGame, which switches from running to paused.
        synchronized (lock) {
            pauseGame();
        }
    }

    /**
     * Clears the canvas (white background)
     */
    public static final void prepareFrame() {
        // The screen size is fixed at 320x240.
        setClip(graphics, 0, 0, 320, 240);
        graphics.setColor(0xFFFFFF);
        fillRect(graphics, 0, 0, 320, 240);
    }

    public static final void countPaintTick() {
        synchronized (lock) {
            paintTick++;
        }
    }

    public static final void waitForLock() {
        // The empty block returns only once the current lock holder has released the lock.
        synchronized (lock) {
        }
    }

    public static final void pauseIfRunning() {
        synchronized (lock) {
            pauseGame();
        }
    }

    /**
     * Draws a frame; while paused, the pause panel is drawn over it
     */
    public static final void paintFrame(Graphics g, int width, int height) {
        synchronized (lock) {
            renderFrame(g, width, height);
            // The pause panel is drawn after renderFrame and before drawOverlay and drawScene,
            // which paint over it.
            if (isPaused())
                drawHud(g);
            drawReport(g, width, height);
            drawCharSet(g, width, height);
        }
    }

    /**
     * Draws the HUD: a black panel at the bottom and the pause text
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
        // appState values are 0 for not started, 1 for running and 2 for paused.
        return appState == 2;
    }

    /**
     * Switches from paused (2) to running (1)
     */
    public static final void resumeGame(boolean flag) {
        clearHeldActions();
        clearKeyStates();
        if (appState == 2) {
            appState = 1;
            clock.start();
            startThread(0);
            resume();
            markDirty(true);
            canvas.refresh();
        }
    }

    /**
     * Switches from running (1) to paused (2)
     */
    public static final void pauseGame() {
        // While pauseDisabled is set, the game never pauses.
        if (pauseDisabled) return;
        if (appState == 1) {
            appState = 2;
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
            if (appState == 0) {

                // Setting 2 here lets resumeGame below switch to running, start the clock and start
                // the loop in slot 0.
                appState = 2;
                initApp(this);
                readResource("/db");

                int p = 3;
                dbTables = new int[resourceBuffer[p++]][];
                tableColumnCounts = new int[dbTables.length];

                for (int i = 0; i < tableColumnCounts.length; i++) {

                    byte[] fieldSizes = new byte[resourceBuffer[p++]];
                    for (int j = 0; j < fieldSizes.length; j++) {
                        fieldSizes[j] = resourceBuffer[p++];
                    }
                    int cnt = ((resourceBuffer[p++] & 0xFF) << 8) | (resourceBuffer[p++] & 0xFF);

                    // Values are stored row by row, and tableColumnCounts[i] holds the row stride, which
                    // is the field count.
                    int[] tableValues = new int[fieldSizes.length * cnt];
                    int valueIdx = 0;
                    for (int a = 0; a < cnt; a++) {
                        for (int col = 0; col < fieldSizes.length; col++) {
                            // the first byte is signed, the others unsigned
                            int n = 0;
                            for (int b = 0; b < fieldSizes[col]; b++) {
                                // The first byte keeps its sign and later bytes are unsigned. For
                                // example, 0xFF 0x10 gives -240, and a width of 0 gives 0.
                                n = (n << 8) | ((b > 0) ? resourceBuffer[p++] & 0xFF : resourceBuffer[p++]);
                            }
                            tableValues[valueIdx++] = n;
                        }
                    }

                    dbTables[i] = tableValues;
                    tableColumnCounts[i] = fieldSizes.length;
                }

                resumeGame(true);
                display.setCurrent(canvas);

                splashImages = new Image[3];
                splashImages[0] = loadImageOrNull("/logo.png");
                for (int i = 1; i < 3; i++) {
                    // This loads "/logo.png2" and "/logo.png3".
                    splashImages[i] = loadImageOrNull("/logo.png" + (i + 1));

                }

                initFlagTable();
            }

        }

    }

    public static final int clockPosition() {
        return clock.position;
    }

    public static final int cappedSceneTime() {
        int pos = clockPosition();
        // The result never exceeds sceneLength().
        return min(pos - sceneStartTime, deadline - sceneStartTime);
    }

    public static final int sceneLength() {
        return deadline - sceneStartTime;
    }

    /**
     * Returns the current page number
     *
     * @return the current page number (screen ID)
     */
    public static final int getPage() {
        return currentPage;
    }

    public static final AudioPlayer getClock() {
        return clock;
    }

    public static final String getPrimaryName() {
        int v = slotItems[0];
        // -128 marks an empty key slot, and in that case slot 5 is tried.
        if (v == -128) v = slotItems[5];
        if (v == -128) return null;
        return getSecondaryName(v);
    }

    public static final String getAltName() {
        int v = slotItems[1];
        // If slot 1 is empty (-128), slot 3 is used instead.
        if (v == -128) v = slotItems[3];
        if (v == -128) return null;
        return getSecondaryName(v);
    }

    public static final boolean applyKey(int idx) {
        int v = slotItems[idx];
        if (v == -128) return false;
        runPageCommand(v);
        return true;
    }

    public static final int getListCount() {
        return listCount;
    }

    /**
     * Returns the item's current value by page index
     *
     * @return the current value
     */
    public static final int getCurrentValue() {
        int pageIndex = currentPage;
        return sceneSelection[pageIndex];
    }

    /**
     * Sets the item's current value by page index
     *
     * @param value the new value
     */
    public static final void setCurrentValue(int value) {
        int pageIndex = currentPage;
        sceneSelection[pageIndex] = value;
        // The frame is marked dirty even when the value is unchanged.
        markDirty(false);
    }
   public static byte[][] objekt;
   private static long storedValue;
   public static int selectedIndex;
   public static Image[] splashImages;
   public static int splashShownAt;
   private static long[] sceneItemMasks = new long[98];
   public static final Whistler whistler = new Whistler();
   /**
    * Fixed slots per item kind; -128 marks an empty slot.
    */
   private static int[] slotItems = new int[6];
   /**
    * Items of slot kind 2; only the first listCount entries are valid.
    */
   public static int[] listItems = new int[16];
   private static int listCount;
   private static boolean fullRedrawRequested;
   private static boolean fullRedrawActive;
   private static boolean queueFrozen;
   private static int lastActiveValue = -128;
   private static int[] extraValues;
   public static int bufferPos;
   public static int difficultyFactor;
   public static byte bikeModel;
   public static int bottomOffset;
   public static int layoutX;
   public static int stripTileWidth;
   public static int stripHeight;
   public static int stripFrame;

   public static final void drawScene(Graphics graphics) {
      lastDrawTime = clockPosition();
      // A nonzero low byte in column 1 forces a redraw on every call, even when nothing is marked
      // dirty.
      int forceRedraw = (getTableValue(0, currentPage, 1) & 255) != 0 ? 1 : 0;
      boolean idle = !dirty && forceRedraw == 0 && !needsRedraw();
      if (idle) {
         return;
      } else {
         dirty = false;
         // A full-redraw request applies to exactly one drawn frame; it is cleared again after the
         // switch.
         fullRedrawActive = fullRedrawRequested;
         fullRedrawRequested = false;
         attachGraphics(graphics);
         switch (currentPage) {
            case 1:
               drawTwoLinePanel((String)null, (String)null);
               break;
            case 2:
               drawPanelWithButtons(getName(215), getName(0), false, false);
               break;
            case 3:
               drawLabelWithFlag(getName(5), true);
               break;
            case 4:
               drawLoadingScreen(true);
               break;
            case 5:
               drawLoadingScreen(false);
               break;
            case 6:
               drawLabelWithFlag(getName(4), true);
               break;
            case 8:
               drawLabelWithFlag(getName(5), true);
               break;
            case 9:
               drawLabelWithFlag(getName(5), true);
               break;
            case 10: {
               // With bikeVariant of 0 or 1, this selects ids 182-183 when bikeModel is 0 and ids 184-185
               // otherwise.
               int textId = bikeModel == 0 ? 182 + bikeVariant : 184 + bikeVariant;
               drawTwoLinePanel(getName(179), getName(textId));
               break;
            }
            case 11:
               drawPanelWithToggle(getName(35 + playedCup), getName(38 + playedRound), false);
               break;
            case 12:
               drawPanelWithFooter(getName(179), getName(17));
               break;
            case 13:
               drawPanelWithFooter(getName(179), getName(17));
               break;
            case 14:
               drawConditionalPanel(getName(179), (String)null, false, false);
               break;
            case 15:
               drawPanelWithButtons(getName(179), getName(18), false, false);
               break;
            case 16:
               drawTwoLinePanel(getName(179), (String)null);
               break;
            case 17:
               drawPanelWithLabel(getName(179), (String)null, getName(140));
               break;
            case 18:
               drawPanelWithLabel(getName(179), (String)null, getName(139));
               break;
            case 19:
               drawPanelWithLabel(getName(179), (String)null, getName(138));
               break;
            case 20:
               drawTwoLinePanel(getName(167), (String)null);
               break;
            case 21:
               drawConditionalPanel(getName(167), getCachedLabel(), false, false);
               break;
            case 22:
               drawPanelWithButtons(getName(167), getCachedLabel(), false, false);
               break;
            case 23:
               drawConditionalPanel(getName(168), (String)null, false, false);
               break;
            case 24:
               drawPanelWithButtons(getName(168), (String)null, false, false);
               break;
            case 25:
               drawTwoLinePanel(getName(162), (String)null);
               break;
            case 26:
               drawConditionalPanel(getName(178), getName(15), false, false);
               break;
            case 27:
               drawPanelWithButtons(getName(178), getName(15), false, false);
               break;
            case 28:
               drawLabelWithFlag(getName(4), true);
               break;
            case 29: {
               boolean flagSet = hasAchievement(getFocusIndex());
               drawConditionalPanel(formatLevelText(1 + getFocusIndex()), getName(178), false, flagSet);
               break;
            }
            case 30:
               drawRankPanel(getName(178));
               break;
            case 31:
               drawTwoLinePanel(getName(167), (String)null);
               break;
            case 32:
               drawTwoLinePanel(getName(163), (String)null);
               break;
            case 33:
               drawConditionalPanel(getName(163), getName(189), true, false);
               break;
            case 34:
               drawPanelWithButtons(getName(163), getName(189), true, false);
               break;
            case 35:
               drawTwoLinePanel(getName(163), getName(189));
               break;
            case 36:
               drawCustomScreen();
               break;
            case 37:
               clearBackground();
               drawScreenFrame(-1, false);
               break;
            case 38:
               drawLabelWithFlag((String)null, false);
               break;
            case 39:
               if (isFullRedraw()) {
                  drawBackgroundGrid(true);
                  drawMainScreen();
                  drawMessageBox(getName(201));
               }
               break;
            case 40:
               drawTwoLinePanel(getName(3), (String)null);
               break;
            case 41:
               drawCustomScreen();
               break;
            case 42:
               drawCustomScreen();
               break;
            case 43:
               drawTwoLinePanel(getName(163), getName(55));
               break;
            case 44:
               drawConditionalPanel(getName(163), getName(55), false, false);
               break;
            case 45:
               drawPanelWithButtons(getName(163), getName(55), false, false);
               break;
            case 46:
               drawConditionalPanel(getName(163), getName(55), false, false);
               break;
            case 47:
               drawPanelWithButtons(getName(163), getName(55), false, false);
               break;
            case 48:
               loadProgress[0] = 128;
               // Progress is scaled so that 128 means complete, and elapsed time is clamped to the
               // scene length first. For a length of 4000 and 1000 elapsed this gives
               // 1000*128/4000 = 32. The scene length must be nonzero, and the shift overflows
               // once the clamped value passes 2^24.
               loadProgress[1] = (min(getSceneTime(), sceneLength()) << 7) / sceneLength();
               drawLabelWithFlag(getName(4), true);
               break;
            case 49:
               drawPanelWithButtons(gameLinkName, (String)null, false, false);
               break;
            case 50:
               drawTwoLinePanel(getName(179), (String)null);
               break;
            case 51:
               drawRankPanel(getName(180));
               break;
            case 52:
               drawLabelWithFlag(getName(4), true);
               break;
            case 53:
               drawConditionalPanel(formatLevelText(1 + currentTrack), getName(180), true, false);
               break;
            case 54:
               drawPanelWithButtons(formatLevelText(1 + currentTrack), getName(180), true, false);
               break;
            case 55:
               drawRankPanel(getName(181));
               break;
            case 56:
               drawLabelWithFlag(getName(4), true);
               break;
            case 57:
               drawConditionalPanel(formatLevelText(1 + currentTrack), getName(181), true, false);
               break;
            case 58:
               drawPanelWithButtons(formatLevelText(1 + currentTrack), getName(181), true, false);
               break;
            case 59:
               drawLabelWithFlag(getName(4), true);
               break;
            case 60:
               drawTwoLinePanel(getName(179 + gameMode), (String)null);
               break;
            case 61:
               drawLabelWithFlag(getName(4), true);
               break;
            case 62: {
               int textId = bikeModel == 0 ? 182 + bikeVariant : 184 + bikeVariant;
               drawConditionalPanel(getName(textId), (String)null, true, false);
               break;
            }
            case 63: {
               int textId = bikeModel == 0 ? 182 + bikeVariant : 184 + bikeVariant;
               drawPanelWithButtons(getName(textId), (String)null, true, false);
               break;
            }
            case 64:
               refreshTitleBar(true);
               break;
            case 65:
               drawLabelWithFlag(getName(4), true);
               break;
            case 66:
               refreshTitleBar(true);
               break;
            case 67:
               drawLabelWithFlag(getName(4), true);
               break;
            case 68:
               drawPanelWithToggle(getName(35 + cupIndex), getName(38 + roundIndex), true);
               break;
            case 69:
               drawRaceScreen();
               if (gameMode == 0) {
                  textBuffer.setLength(0);
                  textBuffer.append(getName(33));
                  textBuffer.append(' ');
                  textBuffer.append(getName(52));
                  replacePlaceholder(textBuffer, 0, String.valueOf(currentTrack + 1));
                  replacePlaceholder(textBuffer, 1, String.valueOf(12));
                  // Each push must be matched by the popTextStyle below.
                  pushRegion(3660128199180306L);
                  drawStringAt(2, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
                  popRegion();
               }
               break;
            case 70:
               drawRaceScreen();
               break;
            case 71:
               drawRaceResultScreen();
               break;
            case 72:
               drawPanelWithLabel(getName(188), (String)null, getName(135));
               break;
            case 73:
               drawPanelWithLabel(getName(165), (String)null, getName(136));
               break;
            case 74: {
               int textId = 179 + gameMode;
               // Mode 3 would land on id 182, so it is mapped to 178 instead.
               if (gameMode == 3) {
                  textId = 178;
               }
               drawConditionalPanel(getName(167), getName(textId), false, false);
               break;
            }
            case 75: {
               int textId = 179 + gameMode;
               if (gameMode == 3) {
                  textId = 178;
               }
               drawPanelWithButtons(getName(167), getName(textId), false, false);
               break;
            }
            case 76:
               drawConditionalPanel(getName(167), getName(177), false, false);
               break;
            case 77:
               drawPanelWithButtons(getName(167), getName(177), false, false);
               break;
            case 78:
               drawTwoLinePanel(getName(163), getName(169));
               break;
            case 79:
               drawLabelWithFlag(getName(4), true);
               break;
            case 80:
               drawLabelWithFlag(getName(4), true);
               break;
            case 81: {
               int now = getSceneTime();
               int nextImage = splashIndex;
               // The splash advances one image per 3000 ms and stops at index 2.
               if (now - splashShownAt > 3000 && nextImage < 2) {
                  ++nextImage;
               }

               // When inactive, the splash is drawn only on the pass where the image changes; when
               // active, it is redrawn every pass. Anchor 3 centres it on 160,120.
               if (!isFullRedraw()) {
                  if (nextImage != splashIndex) {
                     prepareFrame();
                     AppTHQMXTV.graphics.drawImage(splashImages[nextImage], 160, 120, 3);
                  }
               } else {
                  prepareFrame();
                  AppTHQMXTV.graphics.drawImage(splashImages[nextImage], 160, 120, 3);
               }

               if (splashIndex != nextImage) {
                  splashIndex = nextImage;
                  splashShownAt = now;
                  if (splashIndex > 0) {
                     // Images already shown are released, so the sequence can only move forward.
                     splashImages[splashIndex - 1] = null;
                  }
               }
               break;
            }
            case 82:
               drawLabelWithFlag(getName(5), true);
               break;
            case 83:
               drawPanelWithLabel(getName(163), (String)null, getName(134));
               break;
            case 84:
               drawLabelWithFlag(getName(5), true);
               break;
            case 85:
               drawLabelWithFlag(getName(4), true);
               break;
            case 86:
               drawLabelWithFlag(getName(4), true);
               break;
            case 87:
               drawPanelWithLabel((String)null, (String)null, getName(133));
               break;
            case 88:
               drawLabelWithFlag((String)null, false);
               break;
            case 89:
               if (isFullRedraw()) {
                  drawBackgroundGrid(false);
                  drawFrame(AppTHQMXTV.graphics, 2, 1, 1);
               }
               break;
            case 90: {
               Graphics menuGraphics = AppTHQMXTV.graphics;
               setClip(menuGraphics, 0, 0, 320, 240);
               menuGraphics.setColor(16777215);
               fillRect(menuGraphics, 0, 0, 320, 240);
               Font font = getDefaultFont();
               int footerHeight = font.getHeight() + 2;
               int listHeight = 240 - footerHeight;
               // The divisor becomes 1 when there are no options, which avoids a division by zero.
               // For a font height of 16: footer 18, list area 222, and with 5 options min(18, 44)
               // = 18.
               int rowHeight = min(footerHeight, listHeight / (languageCount == 0 ? 1 : languageCount));
               menuGraphics.setFont(font);
               // The rows are centred inside the list area. With the numbers above: 111 - 45 = 66.
               int rowY = (listHeight >> 1) - (languageCount * rowHeight >> 1);
               for (int row = 0; row < languageCount; ++row) {
                  String name = getLanguageName(row);
                  // The selected row is inverted: a filled bar with white text on top.
                  if (selectedIndex == row) {
                     menuGraphics.setColor(4473924);
                     fillRect(menuGraphics, 0, rowY, 320, rowHeight);
                     menuGraphics.setColor(16777215);
                  } else {
                     menuGraphics.setColor(4473924);
                  }

                  menuGraphics.drawString(name, 160, rowY + 1, 17);
                  rowY += rowHeight;
               }

               menuGraphics.setColor(4473924);
               String selectText = getSelectText();
               String exitText = getExitText();
               // Anchor 36 is bottom-left and 40 is bottom-right, so the two soft-key labels sit
               // in the footer corners.
               menuGraphics.drawString(selectText, 2, 238, 36);
               menuGraphics.drawString(exitText, 318, 238, 40);
               break;
            }
            case 91:
               drawPanelWithLabel(getName(179), (String)null, getName(137));
               break;
            case 92:
               drawConditionalPanel(getName(179), (String)null, false, false);
               break;
            case 93:
               drawPanelWithButtons(getName(179), (String)null, false, false);
               break;
            case 94:
               drawConditionalPanel(getName(181), getName(15), false, false);
               break;
            case 95:
               drawPanelWithButtons(getName(181), getName(15), false, false);
               break;
            case 96:
               drawConditionalPanel(getName(180), getName(15), false, false);
               break;
            case 97:
               drawPanelWithButtons(getName(180), getName(15), false, false);
               break;
            default:
               break;
         }

         // The static Graphics is dropped after every drawn frame so it is not held between
         // passes. displayReady marks that a frame has been drawn since enterScene cleared it.
         AppTHQMXTV.graphics = null;
         fullRedrawActive = false;
         displayReady = true;
      }
   }

   public static final void refreshSceneQueue() {
      // -128 is the empty marker throughout. When the active item's value changes, slots 0 and 5
      // are emptied, and then either the new value is queued or, on -128, the page's queue is
      // rebuilt.
      if (activeItem != null) {
         int value = activeItem.readValue();
         if (lastActiveValue != value) {
            removeQueued(slotItems[0]);
            removeQueued(slotItems[5]);
            if (value != -128) {
               lastActiveValue = value;
               enqueue(value);
            } else {
               lastActiveValue = -128;
               updateSceneState();
            }

            markDirty(true);
         }
      }
   }

   public static final void updateSceneState() {
      // Nothing is rebuilt while the queue is frozen, or when every item's condition already
      // matches its queued state.
      if (!queueFrozen) {
         if (!hasPendingChange()) {
            return;
         }

         clearQueue();
         applySceneFlags();
         markDirty(true);
      }
   }

   private static final void enterScene() {
      onceActionDone = false;
      displayReady = false;
      hintMarked = false;
      // Column 0 of the page's row packs three action codes: bits 16-23 run on entry, bits 8-15 on
      // every exit, and the top byte once on exit if the scene has not finished. For 0x05030200
      // that is entry 3, exit 2, finish 5.
      runAction(getTableValue(0, currentPage, 0) >> 16 & 255);
      int mode;
      if ((mode = getTableValue(0, currentPage, 2) & 255) == 1) {
         reloadLayerText();
      } else if (mode == 2) {
         listChoiceCount = readSlot();
         listChoiceIndex = getSlotValue();
         // Mode 2 clamps the stored index to the last pending entry. With none pending it becomes
         // -1.
         if (listChoiceIndex >= listChoiceCount) {
            listChoiceIndex = listChoiceCount - 1;
            setSlotValue(listChoiceIndex);
         }
      }

      applySceneFlags();
      whistler.reset();
      sceneStartTime = clockPosition();
      if (checkCondition(getCommandRow(63) & 255)) {
         int duration;
         // Column 1 holds a duration in its upper 16 bits and a redraw flag in its low byte (see
         // drawScene). For 0x00C80001 the deadline is 200 currentMillis units ahead and every
         // frame is redrawn.
         if ((duration = getTableValue(0, currentPage, 1) >>> 16) > 0) {
            deadline = sceneStartTime + duration;
            return;
         }

         // A zero duration means the scene has no deadline. If the slot-63 condition fails,
         // deadline keeps its value from the previous scene.
         deadline = Integer.MAX_VALUE;
      }
   }

   private static final void exitScene() {
      int actions = getTableValue(0, currentPage, 0);
      if (!onceActionDone) {
         runAction(actions >>> 24);
         onceActionDone = true;
      }

      runAction(actions >> 8 & 255);
      if (activeItem != null) {
         // ItemKind.sink is cleared only when an item was active.
         ItemKind.sink = null;
      }

      activeItem = null;
      listChoiceCount = 0;
      listChoiceIndex = 0;
      clearQueue();
      resetKeyTimes();
   }

   public static final int getCommandRow(int itemId) {
      // The lookup key packs the page into the low 16 bits and the item above them. For page 12
      // and item 3 the key is 12 | 3<<16 = 196620. The first matching row wins, and a missing row
      // reads as 0.
      int key = currentPage | itemId << 16;
      int rows = getTableLength(4);
      int found = -1;

      for(int row = 0; row < rows; ++row) {
         if (getTableValue(4, row, 0) == key) {
            found = row;
            break;
         }
      }

      if (found == -1) {
         return 0;
      } else {
         return getTableValue(4, found, 1);
      }
   }

   public static void initFlagTable() {
      clearQueue();
      // Bit n of sceneItemMasks[page] puts item n into that page's queue when its condition holds.
      // For example 65 = bits 0 and 6, which gives items 0 and 6. Page 0 gets no mask here.
      sceneItemMasks[1] = 9768075808L;
      sceneItemMasks[2] = 1L;
      sceneItemMasks[3] = 0L;
      sceneItemMasks[4] = 65L;
      sceneItemMasks[5] = 32769L;
      sceneItemMasks[6] = 0L;
      sceneItemMasks[7] = 0L;
      sceneItemMasks[8] = 0L;
      sceneItemMasks[9] = 0L;
      sceneItemMasks[10] = 52776558166048L;
      sceneItemMasks[11] = 1L;
      sceneItemMasks[12] = 1L;
      sceneItemMasks[13] = 64L;
      sceneItemMasks[14] = 1L;
      sceneItemMasks[15] = 1L;
      sceneItemMasks[16] = 458784L;
      sceneItemMasks[17] = 12L;
      sceneItemMasks[18] = 12L;
      sceneItemMasks[19] = 12L;
      sceneItemMasks[20] = 96L;
      sceneItemMasks[21] = 64L;
      sceneItemMasks[22] = 64L;
      sceneItemMasks[23] = 64L;
      sceneItemMasks[24] = 64L;
      sceneItemMasks[25] = 1030792151136L;
      sceneItemMasks[26] = 64L;
      sceneItemMasks[27] = 65L;
      sceneItemMasks[28] = 0L;
      sceneItemMasks[29] = 32768L;
      sceneItemMasks[30] = 32800L;
      sceneItemMasks[31] = 1065151889504L;
      sceneItemMasks[32] = 140738444656736L;
      sceneItemMasks[33] = 64L;
      sceneItemMasks[34] = 64L;
      sceneItemMasks[35] = 1970324836974688L;
      sceneItemMasks[36] = 0L;
      sceneItemMasks[37] = 0L;
      sceneItemMasks[38] = 0L;
      sceneItemMasks[39] = 12L;
      sceneItemMasks[40] = 70368807092320L;
      sceneItemMasks[41] = 0L;
      sceneItemMasks[42] = 0L;
      sceneItemMasks[43] = 69206112L;
      sceneItemMasks[44] = 64L;
      sceneItemMasks[45] = 64L;
      sceneItemMasks[46] = 64L;
      sceneItemMasks[47] = 64L;
      sceneItemMasks[48] = 0L;
      sceneItemMasks[49] = 1L;
      sceneItemMasks[50] = 589920L;
      sceneItemMasks[51] = 32800L;
      sceneItemMasks[52] = 0L;
      sceneItemMasks[53] = 64L;
      sceneItemMasks[54] = 64L;
      sceneItemMasks[55] = 32800L;
      sceneItemMasks[56] = 0L;
      sceneItemMasks[57] = 64L;
      sceneItemMasks[58] = 64L;
      sceneItemMasks[59] = 0L;
      sceneItemMasks[60] = 16492674416736L;
      sceneItemMasks[61] = 0L;
      sceneItemMasks[62] = 64L;
      sceneItemMasks[63] = 64L;
      sceneItemMasks[64] = 0L;
      sceneItemMasks[65] = 0L;
      sceneItemMasks[66] = 0L;
      sceneItemMasks[67] = 0L;
      sceneItemMasks[68] = 320L;
      sceneItemMasks[69] = 2048L;
      sceneItemMasks[70] = 2048L;
      sceneItemMasks[71] = 16385L;
      sceneItemMasks[72] = 12L;
      sceneItemMasks[73] = 12L;
      sceneItemMasks[74] = 64L;
      sceneItemMasks[75] = 64L;
      sceneItemMasks[76] = 64L;
      sceneItemMasks[77] = 64L;
      sceneItemMasks[78] = 96L;
      sceneItemMasks[79] = 0L;
      sceneItemMasks[80] = 0L;
      sceneItemMasks[81] = 0L;
      sceneItemMasks[82] = 0L;
      sceneItemMasks[83] = 12L;
      sceneItemMasks[84] = 0L;
      sceneItemMasks[85] = 0L;
      sceneItemMasks[86] = 0L;
      sceneItemMasks[87] = 12L;
      sceneItemMasks[88] = 0L;
      sceneItemMasks[89] = 0L;
      sceneItemMasks[90] = 6917529027641081856L;
      sceneItemMasks[91] = 12L;
      sceneItemMasks[92] = 64L;
      sceneItemMasks[93] = 65L;
      sceneItemMasks[94] = 64L;
      sceneItemMasks[95] = 65L;
      sceneItemMasks[96] = 64L;
      sceneItemMasks[97] = 65L;
      navigate(7, false);
   }

   private static final void applySceneFlags() {
      int itemId = 0;

      // Each set bit of the scene's mask marks an item that belongs to the scene.
      for(long mask = sceneItemMasks[currentPage]; mask != 0L; mask >>= 1) {
         if (mask % 2L != 0L && checkCondition(getCommandRow(itemId) & 255)) {
            enqueue(itemId);
         }

         ++itemId;
      }

      int selection;
      // A saved selection past the end of the shrunken list is pulled back to the last entry. With
      // an empty list this leaves -1.
      if ((selection = sceneSelection[currentPage]) > 0 && selection > listCount - 1) {
         sceneSelection[currentPage] = listCount - 1;
      }

      // Resetting to -128 makes any real value from the active item count as a change, so it is
      // queued again after the rebuild.
      lastActiveValue = -128;
      refreshSceneQueue();
   }

   public static final void enqueue(int itemId) {
      int slot;
      // Column 0 of table 1 names the item's slot. Slot 2 appends to the list, with no duplicate
      // or bounds check; every other slot holds a single item and is overwritten.
      if ((slot = getTableValue(1, itemId, 0)) == 2) {
         listItems[listCount++] = itemId;
      } else {
         slotItems[slot] = itemId;
      }
   }

   public static final void removeQueued(int itemId) {
      if (itemId != -128) {
         int slot;
         if ((slot = getTableValue(1, itemId, 0)) == 2) {
            for(int index = 0; index < listCount; ++index) {
               if (listItems[index] == itemId) {
                  // The tail is shifted left by one. Only the first occurrence is removed, and the
                  // stale last entry lies beyond listCount, where it is never read.
                  System.arraycopy(listItems, index + 1, listItems, index, listItems.length - (index + 1));
                  --listCount;
                  break;
               }
            }
         } else {
            slotItems[slot] = -128;
         }

      }
   }

   private static final boolean hasPendingChange() {
      int itemId = 0;

      // Returns true at the first item whose enabled state differs from whether it is queued.
      for(long mask = sceneItemMasks[currentPage]; mask != 0L; mask >>= 1) {
         if (mask % 2L != 0L) {
            boolean enabled = checkCondition(getCommandRow(itemId) & 255);
            if (enabled) {
               if (!isQueued(itemId)) {
                  return true;
               }
            } else if (isQueued(itemId)) {
               return true;
            }
         }

         ++itemId;
      }

      return false;
   }

   private static final boolean isQueued(int itemId) {
      int slot;
      if ((slot = getTableValue(1, itemId, 0)) == 2) {
         boolean found = false;

         for(int index = 0; index < listCount; ++index) {
            if (listItems[index] == itemId) {
               found = true;
               break;
            }
         }

         if (!found) {
            return true;
         } else {
            return false;
         }
      } else {
         if (slotItems[slot] == itemId) {
            return true;
         } else {
            return false;
         }
      }
   }

   public static final void clearQueue() {
      listCount = 0;

      for(int index = 0; index < slotItems.length; ++index) {
         slotItems[index] = -128;
      }

   }

   public static final boolean advanceState() {
      if (readSlot() == 0) {
         return false;
      } else {
         int previous;
         int selection = previous = getSlotValue();
         // Only these pages move the cursor from input. On every other page the selection never
         // changes, and the method returns false.
         switch (currentPage) {
            case 1:
            case 10:
            case 16:
            case 25:
            case 31:
            case 32:
            case 35:
            case 40:
            case 43:
            case 50:
            case 60:
               selection = moveCursorByInput(getSlotValue(), readSlot(), true);
               break;
            default:
               break;
         }

         boolean changed = selection != previous;
         if (selection != previous) {
            setSlotValue(selection);
         }

         return changed;
      }
   }

   public static final void drawLayer(int style, Graphics target, int x, int y, int width, int height, int flags) {
      // Style values outside 1-4 draw nothing.
      switch (style) {
         case 1:
            instance.drawToggleBox(target, x, y, width, height, flags);
            break;
         case 2:
            instance.drawCheckBoxFrame(target, x, y, width, height, flags);
            break;
         case 3:
            instance.drawLevelMeter(target, x, y, width, height, flags);
            break;
         case 4:
            instance.drawLevelGauge(target, x, y, width, height, flags);
      }

   }

   public static final void initPhysics() {
      difficultyFactor = 94208;
      quarterSineTable = new int[128];
      long sine = 0L;
      long cosine = 16777216L;
      long damping = 1263L;
      long step = 205882L;

      // Quarter sine wave built by stepwise rotation in 24-bit fixed point.
      for(int index = 0; index < 128; ++index) {
         long previousCosine = cosine;
         // Stored as sine >> 8, so entries run from 0 toward 65536, i.e. 16.16 fixed point.
         quarterSineTable[index] = (int)(sine >> 8);
         // Cosine and sine are advanced together from their previous values, so each step turns
         // the vector by about step/2^24 = 0.01227 rad (2*pi/512) and 128 steps cover a quarter
         // turn. This update alone grows the length by about step^2/2 = 7.53e-5 per step;
         // damping/2^24 = 7.53e-5 takes that back off, so the peak stays near 1 << 24.
         cosine -= (damping * cosine >> 24) + (step * sine >> 24);
         sine += (step * previousCosine >> 24) - (damping * sine >> 24);
      }

      pathSampleX = new int[380];
      pathSampleY = new int[380];
      curveNodes = new CurveNode[10];

      for(int index = 0; index < 10; ++index) {
         curveNodes[index] = new CurveNode();
      }

   }

   /**
    * Weights are in 1/4096 units, and the sum is formed in long so large products do not overflow
    * int. Example: x=100, y=200, weights 2048 and 2048 give 150.
    */
   public static final int blendFixed(int x, int y, int weightX, int weightY) {
      return (int)((long)x * (long)weightX + (long)y * (long)weightY >> 12);
   }

   /**
    * The quotient truncates toward zero; a zero divisor throws ArithmeticException.
    */
   public static final int scaleMix(int x, int y, int weightX, int weightY, int divisor) {
      return (int)(((long)x * (long)weightX + (long)y * (long)weightY) / (long)divisor);
   }

   public static final int mulDiv(int value, int multiplier, int divisor) {
      return (int)((long)value * (long)multiplier / (long)divisor);
   }

   /**
    * Works on a 512-step turn: the quarter table is mirrored for the second quarter and negated
    * for the second half. Negative angles wrap through & 511, so -1 reads as 511 and returns
    * -quarterSineTable[0].
    */
   public static final int sineLookup(int angle) {
      int phase;
      if ((phase = angle & 511) < 128) {
         return quarterSineTable[phase];
      } else if (phase < 256) {
         return quarterSineTable[255 - phase];
      } else {
         return phase < 384 ? -quarterSineTable[phase - 256] : -quarterSineTable[511 - phase];
      }
   }

   public static final void resetCamera() {
      cameraOffsetY = maxCameraOffsetY;
      int baseX = 160;
      int baseY = 160;
      // 160 in 1/4096 units divided by 12 is 655360/12 = 54613.
      cameraX = (160 << 12) / 12;
      // curveNodes must already exist, so initPhysics has to run first.
      cameraY = curveNodes[0].y;
      // A lastFollowedY of 0 marks "no previous timestamp", so the next update sees a delta of 0.
      lastFollowedY = 0;
      lastCameraOffsetY = maxCameraOffsetY;
   }

   public static final void updateCamera(int targetX, int targetY) {
      if (lastFollowedY == 0) {
         lastFollowedY = targetY;
      }

      int delta = targetY - lastFollowedY;
      // cameraOffsetY drifts by delta*cameraLagFactor/256 per update. For a delta of 1000 and a
      // cameraLagFactor of 64 that is 250.
      cameraOffsetY -= delta * cameraLagFactor >> 8;
      // A jump outside -4500..6500 between updates moves cameraOffsetY by a further 1500 scaled by
      // sign(cameraOffsetY).
      if (delta < -4500 || delta > 6500) {
         cameraOffsetY -= sign(cameraOffsetY) * 1500;
      }

      // If the value barely moved since the last update yet lies outside 0..maxCameraOffsetY, it is
      // stepped by a further 800 scaled by sign(cameraOffsetY).
      if (cameraOffsetY - lastCameraOffsetY < 3000 && (cameraOffsetY > maxCameraOffsetY || cameraOffsetY < 0)) {
         cameraOffsetY -= sign(cameraOffsetY) * 800;
      }

      // lastCameraX keeps the previous value, and lastFollowedY and lastCameraOffsetY keep this
      // update's targetY and cameraOffsetY for the next delta.
      lastCameraX = cameraX;
      cameraX = targetX;
      cameraY = targetY + cameraOffsetY;
      lastFollowedY = targetY;
      lastCameraOffsetY = cameraOffsetY;
   }

    // Spring and damping coefficients of the link
    public static int springRate;
    public static int dampingRate;

    // Gravity
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;

    // Track normal at the contact point
    public static int trackNormalX;
    public static int trackNormalY;
    public static int opponentSpeedCap;

    public static int[] speedThresholds = new int[6];

    public static String labelLeft;

    public static int raceCounter;

    public static int bonusTotal;

    public static int lapSplitTime;

    public static final void moveCameraToPlayer() {
        // max keeps the value at least 54773. bodyVelX[0] >> 3 adds a lead of an eighth of the
        // velocity.
        updateCamera(max(bodyPosX[0] + (bodyVelX[0] >> 3), 54773), bodyPosY[0]);
    }

    public static final void clearEntityCounts() {
        curveNodeCount = 0;
        pathLength = 0;
    }

    /**
     * ss holds count x values followed by count heights. Each pair of differing neighbours yields
     * 6 samples at t = j/6 for j from 0 to 5, so the end point of the last segment is never
     * sampled.
     */
    public static final void buildPathSegments(int count, short[] rawPoints) {
        int prevRawX;
        int prevRawY;
        int curRawX;
        int curRawY;
        int nextRawX;
        int nextRawY;
        int afterRawX;
        int afterRawY;
        int prevX;
        int prevFixedY;
        int curX;
        int curFixedY;
        int nextX;
        int nextFixedY;
        int afterX;
        int afterFixedY;
        int sampleIdx;

        pathLength = 0;
        // This count must match the second pass exactly, or pathSampleX and pathSampleY are filled
        // short of pathLength or past it. Raw values that differ still differ after the
        // conversion, so the two tests agree.
        for (int k = 0; k < count - 1; k++) {
            if (rawPoints[k] != rawPoints[k + 1] || rawPoints[count + k] != rawPoints[count + k + 1]) {
                pathLength += 6;
            }
        }
        sampleIdx = 0;
        for (int k = 0; k < count - 1; k++) {
            // Neighbour indices are clamped, so the first and last segments reuse their own end
            // point as the missing neighbour.
            prevRawX = rawPoints[max(0, k - 1)];
            // Raw units become fixed point divided by 12, so 12 gives 4096. Heights are flipped as
            // 220 minus the value.
            prevX = (prevRawX << 12) / 12;
            prevRawY = 220 - rawPoints[max(count, count + k - 1)];
            prevFixedY = (prevRawY << 12) / 12;
            curRawX = rawPoints[k];
            curX = (curRawX << 12) / 12;
            curRawY = 220 - rawPoints[count + k];
            curFixedY = (curRawY << 12) / 12;
            nextRawX = rawPoints[k + 1];
            nextX = (nextRawX << 12) / 12;
            nextRawY = 220 - rawPoints[count + k + 1];
            nextFixedY = (nextRawY << 12) / 12;
            afterRawX = rawPoints[min(count - 1, k + 2)];
            afterX = (afterRawX << 12) / 12;
            afterRawY = 220 - rawPoints[min(count + count - 1, count + k + 2)];
            afterFixedY = (afterRawY << 12) / 12;
            if (curX != nextX || curFixedY != nextFixedY) {
                for (int j = 0; j < 6; j++) {
                    pathSampleX[sampleIdx] = cubicInterpolate(prevX, curX, nextX, afterX, divFixedSimple(j, 6));
                    pathSampleY[sampleIdx] = cubicInterpolate(prevFixedY, curFixedY, nextFixedY, afterFixedY, divFixedSimple(j, 6));
                    sampleIdx++;
                }
            }
        }
    }

    public static final int addNode(int markType, int x, int rawY) {
        CurveNode node;
        node = curveNodes[curveNodeCount];
        // mark keeps the original value. playerMark and opponentMark are per-side copies that
        // markNodesConsumed sets to -1 and the rearm methods re-arm.
        node.playerMark = markType;
        node.opponentMark = markType;
        node.mark = markType;
        // Same conversion as buildPathSegments. Nodes must be added in ascending x for
        // findNodeIndex.
        node.x = (x << 12) / 12;
        node.y = (220 - rawY << 12) / 12;

        return curveNodeCount++;
    }

    public static final void rearmPlayerMarks() {
        for (int i = 0; i < curveNodeCount; i++) {
            curveNodes[i].playerMark = curveNodes[i].mark;
        }
    }

    public static final void rearmOpponentMarks() {
        for (int i = 0; i < curveNodeCount; i++) {
            curveNodes[i].opponentMark = curveNodes[i].mark;
        }
    }

    /**
     * Catmull-Rom segment between p1 and p2 with 4096 as 1.0. t = 0 gives p1 and t = 4096 gives
     * p2. Each tangent is half the difference of the points on either side.
     */
    public static final int cubicInterpolate(int p0, int p1, int p2, int p3, int t) {
        int m1;
        int m2;
        int f1;
        int f2;

        m1 = p2 - p0 >> 1;
        m2 = p3 - p1 >> 1;
        f1 = mulFixed(t, t);
        f2 = mulFixed(t, f1);

        return mulFixed(p1, (f2 << 1) - 3 * f1 + 4096) + mulFixed(m1, f2 - (f1 << 1) + t) + mulFixed(p2, 3 * f1 - (f2 << 1)) + mulFixed(m2, f2 - f1);
    }

    /**
     * Needs at least two nodes sorted by x. Returns cur with node.x <= x <= next.x; if x lies
     * outside, it returns the last probed index rather than -1.
     */
    public static final int findNodeIndex(int x) {
        CurveNode node, next;
        int mid;
        int lo = 0;
        int hi = curveNodeCount - 2;
        int cur = mid = curveNodeCount >> 1;

        do {
            cur = mid;
            if ((node = curveNodes[cur]).x <= x) {
                if ((next = curveNodes[cur + 1]).x >= x) {
                    return cur;
                }
                // Rounds up so the probe moves past cur. The loop ends once the midpoint stops
                // changing.
                mid = cur + hi + 1 >> 1;
                lo = cur;
            } else {
                mid = cur + lo >> 1;
                hi = cur;
            }
        } while (mid != cur);

        return cur;
    }

    public static final void markNodesConsumed(int x, int radius, int slot) {
        boolean player;
        CurveNode node;
        int idx = findNodeIndex(x - radius);
        player = isPlayerEntity(slot);

        do {
            node = curveNodes[idx++];
            // A node fires once per side: only while that side's mark is still armed and the
            // body's x has passed it.
            if ((!player || node.playerMark != -1) && (player || node.opponentMark != -1) && node.x < x) {
                if (handleTrackMark(node, player)) {
                    if (player) {
                        node.playerMark = -1;
                    } else {
                        node.opponentMark = -1;
                    }
                }
            }
        } while (node.x < x + radius && idx < curveNodeCount);
    }

    /**
     * Same search over the sampled path, but it returns -1 when x is not bracketed.
     */
    public static final int findSegment(int x) {
        int mid;
        int lo = 0;
        int hi = pathLength - 2;
        int cur = mid = pathLength >> 1;

        do {
            cur = mid;
            if (pathSampleX[cur] <= x) {
                if (pathSampleX[cur + 1] >= x) {
                    return cur;
                }
                mid = cur + hi + 1 >> 1;
                lo = cur;
            } else {
                mid = cur + lo >> 1;
                hi = cur;
            }
        } while (mid != cur);

        return -1;
    }

    public static final int evaluateCurveAt(int x, int seg) {
        int frac;
        // Outside the path, on either side, the height of the last sample is used.
        if (seg == -1) {
            return pathSampleY[pathLength - 1];
        }
        frac = divFixed(x - pathSampleX[seg], pathSampleX[seg + 1] - pathSampleX[seg]);

        return blendFixed(pathSampleY[seg], pathSampleY[seg + 1], 4096 - frac, frac);
    }

    public static final void computeSlopeAt(int seg) {
        // Off the path the normal points straight up.
        if (seg == -1) {
            trackNormalX = 0;
            trackNormalY = 4096;
            return;
        }
        // (D, E) = (-dh, dx) is the upward normal of the segment while x ascends. It is then
        // divided by its length.
        trackNormalX = pathSampleY[seg] - pathSampleY[seg + 1];
        trackNormalY = pathSampleX[seg + 1] - pathSampleX[seg];
        int slopeLen = integerSqrt(blendFixed(trackNormalX, trackNormalY, trackNormalX, trackNormalY));
        trackNormalX = divFixed(trackNormalX, slopeLen);
        trackNormalY = divFixed(trackNormalY, slopeLen);
    }

    // Square root in fixed point (12 fractional bits)
    public static final int integerSqrt(int v) {
        // Shifting the 12-bit fraction again gives 24 fractional bits, so the root has 12: 4096
        // (1.0) returns 4096. bit starts at 2^42, the top even power an int shifted by 12 can
        // reach. A negative input returns 0.
        long remainder = (long) v << 12;
        long root = 0;
        long bit = 4398046511104L;
        long trial;

        for (; bit != 0; bit >>= 2) {
            trial = root + bit;
            root >>= 1;
            if (trial <= remainder) {
                remainder -= trial;
                root += bit;
            }
        }
        return (int) root;
    }

    public static final void clearBodies() {
        // Ten slots: 0 to 4 and 5 to 9 are the two groups.
        for (int i = 0; i < 10; ++i) {
            bodyKind[i] = 0;
        }
    }

    public static final void createBody(int kind, int target, int mass, int radius, int offsetX, int offsetY, int slot) {
        byte kindValue = (byte) kind;
        bodyKind[slot] = kindValue;
        bodyParents[slot] = target;
        bodyRadii[slot] = radius;
        bodyMass[slot] = mass;
        bodyGrounded[slot] = false;
        stableFlags[slot] = false;
        if (target != -1) {
            bodyOffsetX[slot] = offsetX;
            bodyOffsetY[slot] = offsetY;
            // Offset from the parent, turned by its angle
            int angle = angles[target] * 57 >> 12;
            // The child's offset (offsetX, offsetY) is rotated by the parent's angle.
            // sineLookup of angle + 90 serves as the cosine.
            bodyPosX[slot] = bodyPosX[target]
                    + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * offsetX >> 16)
                    - (int) ((long) sineLookup(angle * 5825 >> 12) * offsetY >> 16);
            bodyPosY[slot] = bodyPosY[target]
                    + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * offsetY >> 16)
                    + (int) ((long) sineLookup(angle * 5825 >> 12) * offsetX >> 16);
        } else {
            // With no parent (target -1) the offsets are the absolute position.
            bodyPosX[slot] = offsetX;
            bodyPosY[slot] = offsetY;
        }
        // bodyVelX and bodyVelY hold velocity, angles the rotation and bodySpin the spin, so a new slot
        // starts at rest.
        bodyVelX[slot] = 0;
        bodyVelY[slot] = 0;
        angles[slot] = 0;
        bodySpin[slot] = 0;
    }

    public static final void updateBodies(int dt) {
        for (int s = 0; s < 10; ++s) {
            // Kind 0 marks a free slot, and enabled slots are frozen.
            if (bodyKind[s] != 0 && !stableFlags[s]) {
                updateBody(dt, s);
            }
        }
    }

    public static final void updateBody(int dt, int i) {
        int radius;
        byte kind;
        int px;
        int py;
        int newAngle;
        int vx;
        int vz;
        int segment;
        int trackHeight;
        int normalY;
        int normalX;
        radius = bodyRadii[i];
        kind = bodyKind[i];
        int parent;
        parent = bodyParents[i];
        if (kind == 2) {
            // A rigid child (kind 2) takes no gravity. Its position follows the parent's
            // transform, and its velocity is the parent's velocity plus spin times the offset.
            int angle = angles[parent] * 57 >> 12;
            px = bodyPosX[parent] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * bodyOffsetX[i] >> 16)
                    - (int) ((long) sineLookup(angle * 5825 >> 12) * bodyOffsetY[i] >> 16);
            py = bodyPosY[parent] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * bodyOffsetY[i] >> 16)
                    + (int) ((long) sineLookup(angle * 5825 >> 12) * bodyOffsetX[i] >> 16);
            vx = bodyVelX[parent] - mulFixed(py - bodyPosY[parent], bodySpin[parent]);
            vz = bodyVelY[parent] + mulFixed(px - bodyPosX[parent], bodySpin[parent]);
            newAngle = 0;
        } else {
            // Velocity is updated before position, so gravity already affects this step's move.
            vx = bodyVelX[i];
            vz = bodyVelY[i] - mulFixed(difficultyFactor, dt);
            px = bodyPosX[i] + mulFixed(vx, dt);
            py = bodyPosY[i] + mulFixed(vz, dt);
            newAngle = angles[i] + mulFixed(bodySpin[i], dt);
        }
        bodyGrounded[i] = false;
        normalX = 0;
        normalY = 4096;
        segment = findSegment(px);
        // Contact starts when the track height under x rises
        // above the body's lowest point.
        if ((trackHeight = evaluateCurveAt(px, segment)) > py - radius) {
            computeSlopeAt(segment);
            normalX = trackNormalX;
            // A normal with E <= 0 is never resolved, since the division above needs E positive.
            if ((normalY = trackNormalY) > 0) {
                int mulVal;
                int divVal;
                mulVal = blendFixed(vx, vz, normalX, normalY);
                // For a unit normal (D, E), D²/E + E equals 1/E, so divVal is the vertical overlap
                // times E, which is the perpendicular overlap; it is applied along the normal
                // below.
                divVal = divFixed(trackHeight - py + radius, mulDiv(normalX, normalX, normalY) + normalY);
                px += mulFixed(normalX, divVal);
                py += mulFixed(normalY, divVal);
                // Only a velocity heading into the track (negative dot product with the normal)
                // loses its normal part. A separating body keeps its velocity and reports no
                // contact.
                if (mulVal < 0) {
                    int x1;
                    int x2;
                    x1 = mulFixed(mulVal, normalX);
                    x2 = mulFixed(mulVal, normalY);
                    vx -= x1;
                    vz -= x2;
                    bodyGrounded[i] = true;
                    contactNormalX[i] = normalX;
                    contactNormalY[i] = normalY;
                }
            }
        }
        if (kind == 3) {
            // Spring link to the parent
            int angle = angles[parent] * 57 >> 12;
            int axisX = -(int) ((long) sineLookup(angle * 5825 >> 12) * 4096 >> 16);
            int axisY = (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * 4096 >> 16);
            int anchorX = bodyPosX[parent] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * bodyOffsetX[i] >> 16)
                    - (int) ((long) sineLookup(angle * 5825 >> 12) * bodyOffsetY[i] >> 16);
            int anchorY = bodyPosY[parent] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * bodyOffsetY[i] >> 16)
                    + (int) ((long) sineLookup(angle * 5825 >> 12) * bodyOffsetX[i] >> 16);
            // Stretch is the offset from the anchor projected on the parent's rotated axis (axisX,
            // axisY), held between 0 and twice the radius.
            int stretch = clamp(blendFixed(px - anchorX, py - anchorY, axisX, axisY), 0, bodyRadii[i] << 1);
            int endX = anchorX + mulFixed(axisX, stretch);
            int endY = anchorY + mulFixed(axisY, stretch);
            int anchorVx = bodyVelX[parent] - mulFixed(anchorY - bodyPosY[parent], bodySpin[parent]);
            int anchorVz = bodyVelY[parent] + mulFixed(anchorX - bodyPosX[parent], bodySpin[parent]);
            int mulVal = blendFixed(vx - anchorVx, vz - anchorVz, axisX, axisY);
            int forceX = blendFixed(stretch, axisX, axisX * springRate, mulVal * dampingRate);
            int forceZ = blendFixed(stretch, axisY, axisY * springRate, mulVal * dampingRate);
            int newVx = anchorVx + mulFixed(axisX, mulVal);
            int newVz = anchorVz + mulFixed(axisY, mulVal);
            // The impulse is the spring force plus this slot's mass times
            // the velocity and position change the constraint removed, per dt.
            int impulseX = forceX + mulDiv(vx - newVx + divFixed(px - endX, dt), bodyMass[i], dt);
            int impulseZ = forceZ + mulDiv(vz - newVz + divFixed(py - endY, dt), bodyMass[i], dt);
            px = endX;
            py = endY;
            vx = newVx - mulDiv(forceX, dt, bodyMass[parent]);
            vz = newVz - mulDiv(forceZ, dt, bodyMass[parent]);
            int stepX = mulFixed(impulseX, dt);
            int stepZ = mulFixed(impulseZ, dt);
            // The reaction goes to the parent's linear velocity, divided by the parent's mass, and
            // to its spin through the lever arm from parent to contact point.
            bodyVelX[parent] += divFixed(stepX, bodyMass[parent]);
            bodyVelY[parent] += divFixed(stepZ, bodyMass[parent]);
            bodySpin[parent] += scaleMix(stepX, stepZ, bodyPosY[parent] - py, px - bodyPosX[parent], bodyMass[parent]);
        } else if (kind == 2) {
            if (bodyGrounded[i]) {
                int angle = angles[parent] * 57 >> 12;
                int anchorX = bodyPosX[parent] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * bodyOffsetX[i] >> 16)
                        - (int) ((long) sineLookup(angle * 5825 >> 12) * bodyOffsetY[i] >> 16);
                int anchorY = bodyPosY[parent] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * bodyOffsetY[i] >> 16)
                        + (int) ((long) sineLookup(angle * 5825 >> 12) * bodyOffsetX[i] >> 16);
                // A contact on a rigid child pushes its parent by the overlap toward the anchor
                // along the normal, plus the parent's point velocity as drag.
                int mulVal = blendFixed((anchorX - px) * 50000, (anchorY - py) * 50000, normalX, normalY);
                int pushX = mulFixed(mulVal, normalX) + (bodyVelX[parent] - mulFixed(py - bodyPosY[parent], bodySpin[parent])) * 2000;
                int pushZ = mulFixed(mulVal, normalY) + (bodyVelY[parent] + mulFixed(px - bodyPosX[parent], bodySpin[parent])) * 2000;
                int stepX = mulFixed(pushX, dt);
                int stepZ = mulFixed(pushZ, dt);
                bodyVelX[parent] -= divFixed(stepX, bodyMass[parent]);
                bodyVelY[parent] -= divFixed(stepZ, bodyMass[parent]);
                bodySpin[parent] -= scaleMix(stepX, stepZ, bodyPosY[parent] - py, px - bodyPosX[parent], bodyMass[parent]);
            }
        } else if (bodyGrounded[i]) {
            vx -= mulDiv(vx * 2000, dt, bodyMass[i]);
            vz -= mulDiv(vz * 2000, dt, bodyMass[i]);
        }
        // A parent clears its own flag at the start of its update, so this flag only survives the
        // frame when the child's slot comes after its parent in updateBodies.
        if (bodyGrounded[i] && parent != -1) {
            bodyGrounded[parent] = true;
        }
        // Each step keeps 4055/4096, about 99 percent, of the velocity.
        bodyVelX[i] = mulFixed(vx, 4055);
        bodyVelY[i] = mulFixed(vz, 4055);
        bodyPosX[i] = px;
        bodyPosY[i] = py;
        angles[i] = newAngle;
        if (kind == 4 && nodeTriggersEnabled) {
            markNodesConsumed(px, radius, i);
        }
    }

    public static final void resetWorld() {
        resetCamera();
        clearEntityCounts();
        clearBodies();
    }

    public static final void stepPhysics(int dt) {
        updateBodies(dt);
    }

    public static final boolean handleTrackMark(CurveNode node, boolean player) {
        int kind;
        switch (kind = player ? node.playerMark : node.opponentMark) {
            case 0:
                if (!player) {
                    opponentSpeedCap = speedThresholds[0];
                }
                break;
            case 1:
                if (gameMode == 0 || gameMode == 1) {
                    if (player && playerCrashed) {
                        // Returning false keeps the mark armed, so the crossing counts again
                        // later.
                        return false;
                    }

                    if (player) {
                        playerLap++;
                        // lapCount is the lap limit for both sides.
                        if (playerLap > lapCount) {
                            if (gameMode == 1) {
                                playerBeaten = hasBestTime && compareTimes(minutes, seconds, hundredths,
                                        bestMinutes, bestSeconds, bestFraction) >= 0;
                            }
                            endRace(!playerBeaten);
                        } else {
                            updateLapText();
                            if (gameMode == 1) {
                                // Minutes, seconds and milliseconds packed into milliseconds: 1,
                                // 23 and 456 give 83456.
                                lapSplitTime = minutes * 60000 + seconds * 1000 + hundredths;
                                storeLapTime();
                            }
                        }
                    } else {
                        opponentLap++;
                        // In mode 0 this makes a later player finish call endRace(false). Mode
                        // 1 recomputes playerBeaten first.
                        if (opponentLap > lapCount) {
                            playerBeaten = true;
                            aiActive = false;
                            resetOpponentBoost();
                            resetReplayTricks();
                        }
                    }

                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                if (!player) {
                    opponentSpeedCap = speedThresholds[kind - 2];
                }
                break;
            default:
                break;
        }
        // Every other mark is consumed after one crossing.
        return true;
    }

    public static final void placeBikes() {
        placePlayerBike();
        placeOpponentBike();
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 60/1000 let the bodies settle on the track before the pitch is
            // applied.
            stepPhysics(divFixedSimple(60, 1000));
        }
        moveCameraToPlayer();
    }

    public static final void placePlayerBike() {
        int startY = curveNodes[0].y;
        // Mode 0 starts slots 0 to 4 at 20480 (5.0) ahead of the first node.
        int startX = gameMode == 0 ? curveNodes[0].x + 16384 + 4096 : curveNodes[0].x;
        if (bikeModel == 1) {
            createChassisModel1(startX, startY, 0);
            createRearWheelModel1(0, 1);
            createFrontWheelModel1(0, 2);
            createHeadModel1(0, 3);
            createRiderModel1(0, 4);
        } else {
            createChassisModel0(startX, startY, 0);
            createRearWheelModel0(0, 1);
            createFrontWheelModel0(0, 2);
            createHeadModel0(0, 3);
            createRiderModel0(0, 4);
        }
    }

    public static final void placeOpponentBike() {
        // && binds tighter: mode 0 always, mode 1 only with hasBestTime. Slots 5 to 9 form the second
        // group.
        if (gameMode == 0 || gameMode == 1 && hasBestTime) {
            int startX;
            int startY;
            if (gameMode == 0) {
                prepareOpponent();
                startX = curveNodes[0].x;
                // Mode 0 starts the group one unit higher.
                startY = curveNodes[0].y + 4096;
            } else {
                gameState = 0;
                startX = curveNodes[0].x;
                startY = curveNodes[0].y;
            }
            if (bikeModel == 1) {
                createChassisModel1(startX, startY, 5);
                createRearWheelModel1(5, 6);
                createFrontWheelModel1(5, 7);
                createHeadModel1(5, 8);
                createRiderModel1(5, 9);
            } else {
                createChassisModel0(startX, startY, 5);
                createRearWheelModel0(5, 6);
                createFrontWheelModel0(5, 7);
                createHeadModel0(5, 8);
                createRiderModel0(5, 9);
            }
        }
    }

    public static final void respawnPlayerBike() {

        // Slot 3's position is read before any setup call can overwrite it.
        final int x = bodyPosX[3];
        final int y = bodyPosY[3];
        for (int i = 0; i < 5; ++i) {
            bodyKind[i] = 0;
        }
        if (bikeModel == 1) {
            createChassisModel1(x, y, 0);
            createRearWheelModel1(0, 1);
            createFrontWheelModel1(0, 2);
            createHeadModel1(0, 3);
            createRiderModel1(0, 4);
        } else {
            createChassisModel0(x, y, 0);
            createRearWheelModel0(0, 1);
            createFrontWheelModel0(0, 2);
            createHeadModel0(0, 3);
            createRiderModel0(0, 4);
        }

    }
    public static int state;
    public static int frame;
    public static int nextState = -1;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    public static int keysDown;
    public static int tickCount;
    public static int imageCount;
    public static int loadStep;
    public static int loadTotal;
    public static int cameraZ;
    public static int viewWidth;
    public static int viewHeight;
    public static int trickScore;
    public static int trickBonus;
    public static int scrollY;
    public static byte[] bodyKind = new byte[10];
    public static int[] entityState;
    public static int groundY;
    public static int horizonY;
    public static byte careerProgress;
    public static byte freestyleProgress;
    public static boolean difficultyUnlocked;
    public static boolean easyMode;
    public static boolean hardMode;
    public static boolean mediumMode;
    public static byte hintFlags;
    public static byte achievementFlags;
    public static int[] bestTimes = new int[48];
    public static int[] bestScores = new int[24];
    public static short unlockedTracks;
    public static byte unlockedArenas;
    public static byte playerLap;
    public static byte opponentLap;
    public static String lapText;
    public static byte bikeVariant;
    public static boolean opponentOut;
    public static short[] trackHeights = new short[256];
    public static byte[] trackSurface = new byte[0x100];
    public static int trackPointCount;
    public static byte[] objectType = new byte[30];
    public static short[] objectX = new short[30];
    public static short[] objectY = new short[30];
    public static byte[] objectFlags = new byte[30];
    public static int objectCount;
    public static String messageText;
    public static String titleText;
    public static int score;
    public static int trickPoints;
    public static int comboCount;
    public static int comboTimer;
    public static int airTime;
    public static int rotation;
    public static int flipCount;
    public static int trickTimer;
    public static int lastTrick;
    public static int trickChain;
    public static boolean countdownActive;
    public static int trackMidX;
    public static int trackThirdLength;
    public static int progressScale;
    public static int distanceTravelled;
    public static int bestScore;
    public static String bestText;
    public static int finishTimer;
    public static int hudState;
    public static boolean raceComplete;
    public static boolean[] keyHeld;
    public static int effectTimer;
    public static int shakeTimer;
    public static int messageTimer;
    public static int flashTimer;
    public static String promptText;
    public static boolean careerActive;
    public static byte careerBikeModel;
    public static byte careerBikeVariant;
    public static byte careerRaceIndex;
    public static int recordSize;
    public static boolean showOpponent;
    public static boolean hudDirty;
    public static boolean finishReached;
    public static String resultText;
    public static String rankText;

    // Entities 5..9 form the opponent's bike, rebuilt at the position of entity 8.
    public static final void spawnOpponentBike() {
        int x = bodyPosX[8];
        int y = bodyPosY[8];
        bodyKind[5] = 0;
        bodyKind[6] = 0;
        bodyKind[7] = 0;
        bodyKind[8] = 0;
        bodyKind[9] = 0;
        if (bikeModel == 1) {
            createChassisModel1(x, y, 5);
            createRearWheelModel1(5, 6);
            createFrontWheelModel1(5, 7);
            createHeadModel1(5, 8);
            createRiderModel1(5, 9);
            return;
        }
        createChassisModel0(x, y, 5);
        createRearWheelModel0(5, 6);
        createFrontWheelModel0(5, 7);
        createHeadModel0(5, 8);
        createRiderModel0(5, 9);
    }

    public static final void createChassisModel1(int x, int y, int slot) {
        createBody(4, -1, 4096000, 5324, x, y, slot);
    }

    public static final void createRearWheelModel1(int parent, int slot) {
        createBody(3, parent, 409600, 3500, -7000, -4000, slot);
    }

    public static final void createFrontWheelModel1(int parent, int slot) {
        createBody(3, parent, 409600, 3500, 5000, -4000, slot);
    }

    public static final void createHeadModel1(int parent, int slot) {
        createBody(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void createRiderModel1(int parent, int slot) {
        createBody(2, parent, 1, 2000, 2500, 3500, slot);
    }

    public static final void createChassisModel0(int x, int y, int slot) {
        createBody(4, -1, 4096000, 6000, x, y, slot);
    }

    public static final void createRearWheelModel0(int parent, int slot) {
        createBody(3, parent, 409600, 4000, -5500, -6000, slot);
    }

    public static final void createFrontWheelModel0(int parent, int slot) {
        createBody(3, parent, 409600, 4000, 7000, -5200, slot);
    }

    public static final void createHeadModel0(int parent, int slot) {
        createBody(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void createRiderModel0(int parent, int slot) {
        createBody(2, parent, 1, 2000, 3200, 3000, slot);
    }

    /**
     * Indices 0-4 belong to the player's bike and 5-9 to the opponent's.
     */
    public static final boolean isPlayerEntity(int index) {
        if (index < 5) {
            return true;
        }
        return false;
    }

    /**
     * Only one direction is reported, with up taking priority, then down, left and right. The
     * check argument is not used.
     */
    public static int readDirection(boolean check) {
        if (isUpPressed(check)) {
            return 1;
        }
        if (isDownPressed(check)) {
            return 4;
        }
        if (isLeftPressed(check)) {
            return 8;
        }
        if (isRightPressed(check)) {
            return 2;
        }
        return 0;
    }

    public static boolean isDownPressed(boolean check) {
        // 56, 50, 52 and 54 are the keypad digits 8, 2, 4 and 6.
        if (!isKeyDown(56) && !isKeyDown(98) && !isKeyDown(-2)) {
            return false;
        }
        return true;
    }

    public static boolean isUpPressed(boolean check) {
        if (!isKeyDown(-1) && !isKeyDown(116) && !isKeyDown(50)) {
            return false;
        }
        return true;
    }

    public static boolean isLeftPressed(boolean check) {
        if (!isKeyDown(52) && !isKeyDown(102) && !isKeyDown(-3)) {
            return false;
        }
        return true;
    }

    public static boolean isRightPressed(boolean check) {
        if (!isKeyDown(54) && !isKeyDown(104) && !isKeyDown(-4)) {
            return false;
        }
        return true;
    }

    public static int getDirection() {
        return readDirection(false);
    }

    public static boolean isFireKey(int key) {
        // 53 is keypad 5.
        if (key != 53 && key != 103 && key != -5) {
            return false;
        }
        return true;
    }

    public static final void showResultScreen() {
        changeScreen(5);
    }

    public static final void showPauseScreen() {
        changeScreen(4);
    }

    public static final boolean isDifficultySet() {
        if (!easyMode && !hardMode && !mediumMode) {
            return false;
        }
        return true;
    }

    /**
     * hintFlags is a byte, so only bits 0-7 persist.
     */
    public static final boolean hasHint(int bit) {
        if ((hintFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static final void markHint(int bit) {
        hintFlags |= 1 << bit;
    }

    public static final boolean hasAchievement(int bit) {
        if ((achievementFlags & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    public static final void setAchievement(int bit) {
        achievementFlags |= 1 << bit;
    }

    public static final void setEasy() {
        easyMode = true;
        hardMode = false;
        mediumMode = false;
        difficultyFactor = 61440;
    }

    public static final void setHard() {
        hardMode = true;
        easyMode = false;
        mediumMode = false;
        difficultyFactor = 143360;
    }

    public static final void setMedium() {
        mediumMode = true;
        easyMode = false;
        hardMode = false;
        difficultyFactor = 94208;
    }

    /**
     * Writes 301 bytes, or 337 when careerActive adds its 36-byte career block, and returns the
     * offset after the last byte.
     */
    public static final int writeSave(byte[] buffer, int offset) {
        buffer[offset++] = (byte) getVolume();
        buffer[offset++] = careerProgress;
        buffer[offset++] = freestyleProgress;
        buffer[offset++] = (byte) (easyMode ? 1 : 0);
        buffer[offset++] = (byte) (hardMode ? 1 : 0);
        buffer[offset++] = (byte) (mediumMode ? 1 : 0);
        buffer[offset++] = unlockFlags;
        int pos = writeShort(buffer, offset, unlockedTracks);
        buffer[pos++] = unlockedArenas;
        buffer[pos++] = hintFlags;
        buffer[pos++] = achievementFlags;
        for (int n = 0; n < 48; n++) {
            pos = writeInt(buffer, pos, bestTimes[n]);
        }
        for (int n = 0; n < 24; n++) {
            pos = writeInt(buffer, pos, bestScores[n]);
        }
        buffer[pos++] = (byte) (careerActive ? 1 : 0);
        if (careerActive) {
            buffer[pos++] = careerBikeModel;
            buffer[pos++] = careerBikeVariant;
            buffer[pos++] = roundIndex;
            buffer[pos++] = cupIndex;
            for (int n = 0; n < 8; n++) {
                buffer[pos++] = bracketLeft[n];
                buffer[pos++] = bracketRight[n];
            }
            for (int n = 0; n < 16; n++) {
                buffer[pos++] = riderScores[n];
            }
        }
        return pos;
    }

    public static final int readSave(byte[] buffer, int offset) {
        applySettings(buffer[offset++]);
        careerProgress = buffer[offset++];
        freestyleProgress = buffer[offset++];
        // Stored difficulty flags only count once both progress values reach 2. Otherwise all
        // three stay false and difficultyFactor keeps its current value.
        difficultyUnlocked = careerProgress >= 2 && freestyleProgress >= 2;
        easyMode = buffer[offset++] != 0 && difficultyUnlocked;
        hardMode = buffer[offset++] != 0 && difficultyUnlocked;
        mediumMode = buffer[offset++] != 0 && difficultyUnlocked;
        // setEasy, setHard and setMedium also clear the other two flags, so only the first set
        // flag survives.
        if (easyMode) {
            setEasy();
        } else if (hardMode) {
            setHard();
        } else if (mediumMode) {
            setMedium();
        }
        unlockFlags = buffer[offset++];
        unlockedTracks = (short) (buffer[offset++] & 0xff | buffer[offset++] << 8 & 0xff00);
        unlockedArenas = buffer[offset++];
        hintFlags = buffer[offset++];
        achievementFlags = buffer[offset++];
        for (int n = 0; n < 48; n++) {
            // Fields are read back low byte first. They must match the order and widths written by
            // writeSave, or every later field shifts.
            bestTimes[n] = buffer[offset++] & 0xff | buffer[offset++] << 8 & 0xff00 | buffer[offset++] << 16 & 0xff0000 | buffer[offset++] << 24 & ~0xffffff;
        }
        for (int n = 0; n < 24; n++) {
            bestScores[n] = buffer[offset++] & 0xff | buffer[offset++] << 8 & 0xff00 | buffer[offset++] << 16 & 0xff0000 | buffer[offset++] << 24 & ~0xffffff;
        }
        careerActive = buffer[offset++] != 0;
        if (careerActive) {
            careerBikeModel = buffer[offset++];
            careerBikeVariant = buffer[offset++];
            roundIndex = buffer[offset++];
            cupIndex = buffer[offset++];
            for (int n = 0; n < 8; n++) {
                bracketLeft[n] = buffer[offset++];
                bracketRight[n] = buffer[offset++];
            }
            for (int n = 0; n < 16; n++) {
                riderScores[n] = buffer[offset++];
            }
        }
        return offset;
    }

    public static final void resetProgress() {
        careerProgress = 0;
        freestyleProgress = 0;
        difficultyUnlocked = false;
        easyMode = false;
        hardMode = false;
        mediumMode = false;
        // Same factor as setMedium, but with no difficulty flag set.
        difficultyFactor = 94208;
        unlockFlags = 0;
        // Only track 0 and arena 0 start unlocked.
        unlockedTracks = 1;
        unlockedArenas = 1;
        hintFlags = 0;
        achievementFlags = 0;
        resetRecords();
        resetOptions();
    }

    public static int getRaceTime() {
        return currentRaceTime();
    }

    public static String getString(int index) {
        return getStrings()[index];
    }

    public static final byte getLapCount(byte track) {
        return (byte) getTableValue(8, track, 0);
    }

    /**
     * Mode 3 has no target. Mode 2 reads table 9 column 0, and other modes table 8 column 1.
     */
    public static final int getTrackTarget(int mode, int track) {
        if (mode == 3) {
            return 0;
        }
        return getTableValue(mode == 2 ? 9 : 8, track, mode == 2 ? 0 : 1);
    }

    public static final int defaultScore(int track) {
        return getTableValue(9, track, 1);
    }

    public static final void loadBikeStats(int model, int variant) {
        // Same row scheme as recordIndex. Columns 0-5 are the speed thresholds, 6 the lean step,
        // 7-10 the speed gains and 11-13 the speed band limits.
        int base = model == 0 ? 0 : 2;
        int row = variant == 1 ? base + 1 : base;
        steerStep = getTableValue(10, row, 6);
        for (int n = 0; n < 4; n++) {
            speedGains[n] = getTableValue(10, row, 7 + n);
            if (n != 3) {
                speedLevelLimits[n] = getTableValue(10, row, 11 + n);
            }
        }
        for (int n = 0; n < 6; n++) {
            speedThresholds[n] = getTableValue(10, row, n);
        }
    }

    /**
     * bestTimes covers 12 tracks and bestScores 6, at four slots each. n >> 2 is the track of slot
     * n.
     */
    public static final void resetRecords() {
        for (int n = 0; n < 48; n++) {
            bestTimes[n] = -1;
        }
        for (int n = 0; n < 24; n++) {
            bestScores[n] = defaultScore(n >> 2);
        }
    }

    public static final int getBestScore(int model, int variant, int track) {
        return bestScores[recordIndex(model, variant, track)];
    }

    public static final int getBestScoreAt(int slot, int track) {
        return bestScores[slot + (track << 2)];
    }

    /**
     * -1 means no stored score, so any value counts as a new best.
     */
    public static final boolean isNewBestScore(int model, int variant, int track, int value) {
        int stored;
        if ((stored = bestScores[recordIndex(model, variant, track)]) != -1) {
            if (value > stored) {
                return true;
            }
            return false;
        }
        return true;
    }

    public static final void setBestScore(int model, int variant, int track, int value) {
        bestScores[recordIndex(model, variant, track)] = value;
    }

    public static final int getBestTime(int model, int variant, int track) {
        return bestTimes[recordIndex(model, variant, track)];
    }

    public static final int getBestTimeAt(int slot, int track) {
        return bestTimes[slot + (track << 2)];
    }

    // Times are packed as minutes << 16 | seconds << 8 | hundredths.
    public static final void setBestTime(int model, int variant, int track, int minutes, int seconds, int hundredths) {
        bestTimes[recordIndex(model, variant, track)] = hundredths | seconds << 8 | minutes << 16;
    }

    public static final int timeMinutes(int packed) {
        return (0xff0000 & packed) >> 16;
    }

    public static final int timeSeconds(int packed) {
        return (0xff00 & packed) >> 8;
    }

    public static final int timeHundredths(int packed) {
        return 0xff & packed;
    }

    // Four bike slots per track.
    public static final int recordIndex(int model, int variant, int track) {
        int base = model == 0 ? 0 : 2;
        int slot;
        int index;
        return index = (slot = variant == 1 ? base + 1 : base) + (track << 2);
    }

    /**
     * A time is new when there is no record or it is strictly faster. A tie does not count.
     */
    public static final boolean isNewBestTime(int model, int variant, int track, int minutes, int seconds, int hundredths) {
        int stored;
        if ((stored = bestTimes[recordIndex(model, variant, track)]) != -1) {
            if (compareTimes(minutes, seconds, hundredths, timeMinutes(stored), timeSeconds(stored), timeHundredths(stored)) < 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Compares the packed forms. Each field stays below 256, so the sign of the difference is the
     * sign of the comparison: 1:02.50 against 1:02.49 gives 1.
     */
    public static final int compareTimes(int minutes, int seconds, int hundredths, int otherMinutes, int otherSeconds, int otherHundredths) {
        return clamp((minutes << 16) + (seconds << 8) + hundredths - (otherMinutes << 16) - (otherSeconds << 8) - otherHundredths, -1, 1);
    }

    // Object flags: bit 0 active, bits 1-2 kind, bits 3-4 side.
    public static final void setObjectActive(int index, boolean active) {
        objectFlags[index] = (byte) (active ? objectFlags[index] | 1 : objectFlags[index] & 0xfe);
    }

    public static final boolean isObjectActive(int index) {
        if ((objectFlags[index] & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * kind must fit in two bits, or it spills into the side bits. The mask clears bits 1-2 first.
     */
    public static final void setObjectKind(int index, int kind) {
        objectFlags[index] &= 0xf9;
        objectFlags[index] |= kind << 1;
    }

    public static final int getObjectKind(int index) {
        return objectFlags[index] >> 1 & 3;
    }

    /**
     * side must fit in two bits. The mask clears bits 3-4 first.
     */
    public static final void setObjectSide(int index, int side) {
        objectFlags[index] &= 0xe7;
        objectFlags[index] |= side << 3;
    }

    public static final int getObjectSide(int index) {
        return objectFlags[index] >> 3 & 3;
    }

    public static final void loadRace() {
        resetWorld();
        // In career applySelection picks the track (currentTrack) from the cup and round, so it must
        // come before resetLaps, which reads that track's lap count.
        applySelection();
        resetLaps();
        String name;
        readResource(name = getTrackResourceName());
        int scale = 98304;
        // resetLaps must run before this because it zeroes objectCount, which addObject appends
        // to.
        parseTrack(98304);
        // Must follow parseTrack, since it derives track lengths from trackPointCount.
        resetRaceState();
        placeBikes();
        setLoading(false);
    }

    // Reads the track layout; scale is a 16.16 fixed-point factor.
    public static final void parseTrack(int scale) {
        int pos = 0;
        byte[] data = resourceBuffer;
        pos++;
        byte controlCount = data[0];
        trackPointCount = readShort(resourceBuffer, 1);
        pos += 2;
        byte[] sceneryData = resourceBuffer;
        pos++;
        byte sceneryCount = sceneryData[3];
        byte[] objectData = resourceBuffer;
        pos++;
        byte objectTotal = objectData[4];
        for (int n = 0; n < controlCount; n++) {
            short px = readShort(resourceBuffer, pos);
            pos += 2;
            short py = readShort(resourceBuffer, pos);
            pos += 2;
            // Control points are staged in trackHeights, x values first and y values after them,
            // so the array must hold twice controlCount.
            trackHeights[n] = (short) (scale * px >> 16);
            trackHeights[controlCount + n] = (short) (scale * py >> 16);
        }
        // The curve must consume the control points here, because the height loop below overwrites
        // trackHeights from index 0.
        buildPathSegments(controlCount, trackHeights);
        short startHeight = readShort(resourceBuffer, pos);
        pos += 2;
        trackHeights[0] = startHeight;
        // Each signed delta is subtracted from the previous height: start 100 with deltas 5 and -3
        // gives 100, 95, 98. Heights are scaled only after the whole chain is built.
        for (int n = 1; n < trackPointCount; n++) {
            byte delta = resourceBuffer[pos++];
            trackHeights[n] = (short) (trackHeights[n - 1] - delta);
        }
        for (int n = 0; n < trackPointCount; n++) {
            trackHeights[n] = (short) (scale * trackHeights[n] >> 16);
        }
        // Surface types are packed two per byte.
        for (int n = 0; n < trackPointCount; n++) {
            int packed;
            if (((packed = resourceBuffer[pos++]) & 0x8000) != 0) {
                packed = -1 * ((0xffff & ~packed) + 1);
            }
            trackSurface[n] = (byte) ((0xff & packed) >> 4 & 0xf);
            if (n + 1 < trackPointCount) {
                trackSurface[n + 1] = (byte) (packed & 0xf);
                // Skips the point just filled from the low nibble.
                n++;
            }
        }
        for (int n = 0; n < sceneryCount; n++) {
            byte type = resourceBuffer[pos++];
            short sx = readShort(resourceBuffer, pos);
            pos += 2;
            short sy = readShort(resourceBuffer, pos);
            pos += 2;
            addNode(type, scale * sx >> 16, scale * sy >> 16);
        }
        for (int n = 0; n < objectTotal; n++) {
            short ox = readShort(resourceBuffer, pos);
            pos += 2;
            short oy = readShort(resourceBuffer, pos);
            pos += 2;
            byte info;
            // Bit 4 of the info byte is the active flag and the low nibble is the type.
            boolean active = ((info = resourceBuffer[pos++]) & 0x10) != 0;
            int kind = 0;
            int side = 0;
            byte type;
            // Only type 3 carries an extra byte. Its low three bits choose the kind and the next
            // three the side, and the highest set bit in each group wins. For 0b010011, kind
            // becomes 1 and side becomes 1.
            if ((type = (byte) (info & 0xf)) == 3) {
                int bits = resourceBuffer[pos++];
                for (int b = 0; b < 3; b++) {
                    if ((bits & 1) != 0) {
                        kind = b;
                    }
                    bits >>= 1;
                }
                for (int b = 0; b < 3; b++) {
                    if ((bits & 1) != 0) {
                        side = b;
                    }
                    bits >>= 1;
                }
            }
            addObject(type, (short) (scale * ox >> 16), (short) (scale * oy >> 16), active, kind, side);
        }
    }

    public static final void resetLaps() {
        objectCount = 0;
        // Only mode 0 reads laps from the track table. Every other mode races 2 laps.
        lapCount = gameMode == 0 ? getLapCount(currentTrack) : (byte) 2;
        playerLap = 1;
        Ghost.lap = 1;
        // Must come after playerLap and lapCount are set, since it formats both into the HUD text.
        updateLapText();
        opponentLap = 1;
        opponentOut = false;
    }

    public static final void updateLapText() {
        // textBuffer is shared scratch space, also used by getTrackResourceName, so its contents
        // do not survive the next call.
        textBuffer.setLength(0);
        textBuffer.append(getName(52));
        replacePlaceholder(textBuffer, 0, String.valueOf(playerLap));
        replacePlaceholder(textBuffer, 1, String.valueOf(lapCount));
        lapText = textBuffer.toString();
        hudDirty = true;
    }

    public static final int addObject(byte type, short x, short y, boolean active, int kind, int side) {
        objectType[objectCount] = type;
        objectX[objectCount] = x;
        objectY[objectCount] = y;
        setObjectActive(objectCount, active);
        setObjectKind(objectCount, kind);
        // Track side codes are remapped: 0 to 2, 1 to 0, anything else to 1.
        if (side == 0) {
            setObjectSide(objectCount, 2);
        } else if (side == 1) {
            setObjectSide(objectCount, 0);
        } else {
            setObjectSide(objectCount, 1);
        }
        // Returns the slot just filled. There is no bound against the object arrays.
        return objectCount++;
    }

    public static final String getTrackResourceName() {
        textBuffer.setLength(0);
        // For example, mode 2 with track 4 gives "freestyle-track-4".
        if (gameMode == 3) {
            textBuffer.append("tutorial-track-");
        } else {
            textBuffer.append(gameMode == 2 ? "freestyle-track-" : "track-");
        }
        textBuffer.append(String.valueOf(currentTrack));
        return textBuffer.toString();
    }

    public static final boolean isTrackLocked(int track) {
        if ((unlockedTracks & 1 << track) == 0) {
            return true;
        }
        return false;
    }

    public static final void unlockTrack(int track) {
        unlockedTracks |= 1 << track;
    }

    public static final boolean isArenaLocked(int arena) {
        if ((unlockedArenas & 1 << arena) == 0) {
            return true;
        }
        return false;
    }

    public static final void unlockArena(int arena) {
        unlockedArenas |= 1 << arena;
    }

    /**
     * The opponent being out always counts as the player leading. On the same lap, a rider past
     * the last segment's x while the other is not counts as behind. Otherwise the larger x leads,
     * and a tie is not a lead. A fallen rider is measured at entity 3 or 8 instead of 0 or 5.
     */
    public static final boolean isPlayerAheadOnTrack() {
        if (!opponentOut) {
            if (playerLap == opponentLap) {
                int playerPos = playerCrashed ? bodyPosX[3] : bodyPosX[0];
                int opponentPos = opponentCrashed ? bodyPosX[8] : bodyPosX[5];
                // Needs at least one segment.
                int finishX = curveNodes[curveNodeCount - 1].x;
                if (playerPos > finishX && opponentPos <= finishX) {
                    return false;
                }
                if (opponentPos > finishX && playerPos <= finishX) {
                    return true;
                }
                if (playerPos > opponentPos) {
                    return true;
                }
                return false;
            }
            if (playerLap > opponentLap) {
                return true;
            }
            return false;
        }
        return true;
    }

   public static final boolean isPlayerLeading() {
      byte playerScore = riderScores[0];
      for (int r = 1; r < 16; r++) {
         // A strict comparison, so a tie for top score still counts as leading.
         if (playerScore < riderScores[r]) {
            return false;
         }
      }
      return true;
   }

    public static final void selectBike(int model, int variant) {
        bikeModel = (byte) model;
        bikeVariant = (byte) variant;
        // In mode 0 the choice is also copied to the career fields that writeSave stores, and to
        // the cup's category (model) and subCategory (variant) that finishTournament unlocks by.
        if (gameMode == 0) {
            careerBikeModel = bikeModel;
            careerBikeVariant = bikeVariant;
            category = bikeModel;
            subCategory = bikeVariant;
        }
    }

    /**
     * Model 0 variant 0 is never locked. Bit 0 unlocks model 0 variant 1, bit 1 the other model's
     * variant 0, and bit 2 its variant 1.
     */
    public static final boolean isBikeLocked(int model, int variant) {
        int start = 0;
        boolean locked;
        if (model == 0) {
            locked = variant == 1 ? (unlockFlags & 1) == 0 : false;
        } else {
            locked = variant == 1 ? (unlockFlags & 4) == 0 : (unlockFlags & 2) == 0;
        }
        return locked;
    }

    public static final void resetRaceState() {
        raceComplete = false;
        // The results page tells only of what this race unlocks.
        newTrackNotice = false;
        newVehicleNotice = false;
        playerInAir = false;
        raceStarted = false;
        score = 0;
        trickPoints = 0;
        countdownActive = true;
        if (bikeModel == 1) {
            springRate = 70000;
            dampingRate = 3000;
        } else {
            springRate = 60000;
            dampingRate = 3000;
        }
        // The opponent never appears in the tutorial (mode 3). It always appears in mode 0, and in
        // mode 1 only when a ghost exists.
        showOpponent = gameMode != 3 && (gameMode == 0 || gameMode == 1 && hasBestTime);
        opponentVisible = showOpponent;
        playerVisible = true;
        hudVisible = true;
        // For 200 points: trackPixelWidth 4800, trackMidX 819200, trackThirdLength 1584, trackMaxBound
        // 1720320 (+ binds before <<), and progressScale 18. Fewer than 11 points makes
        // progressScale 0.
        trackPixelWidth = trackPointCount * 24;
        trackMidX = trackPointCount >> 1 << 13;
        trackThirdLength = trackPointCount / 3 * 24;
        trackMaxBound = trackPointCount + 10 << 13;
        trackScrollStep = trackPointCount << 13;
        progressScale = trackPixelWidth / 264;
        tick = 0;
        resetCamera();
        comboCount = 0;
        comboTimer = 0;
        distanceTravelled = 0;
        raceEnded = false;
        finishTimer = 0;
        comboCount = 0;
        comboTimer = 0;
        playerCrashTick = 0;
        opponentCrashTick = 0;
        playerCrashed = false;
        opponentCrashed = false;
        finishReached = false;
        airTime = 0;
        rotation = 0;
        flipCount = 0;
        trickTimer = 0;
        lastTrick = 0;
        trickChain = 0;
        tutorialUpPressed = false;
        tutorialDownPressed = false;
        // Text 34 is the default. Only mode 2 scores and mode 1 times replace it, and only when a
        // record exists.
        bestText = getName(34);
        if (gameMode == 2) {
            bestScore = getBestScore(bikeModel, bikeVariant, currentTrack);
            if (bestScore != -1) {
                bestText = String.valueOf(bestScore);
            }
        } else {
            int bestTime;
            if (gameMode == 1 && (bestTime = getBestTime(bikeModel, bikeVariant, currentTrack)) != -1) {
                bestText = formatTime(timeMinutes(bestTime), timeSeconds(bestTime), timeHundredths(bestTime));
            }
        }
        newRecordSet = false;
        if (gameMode == 0) {
            computeOpponentDelay();
        }
        resetHud();
        resetMessageQueue();
        resetFlash();
        resetShake();
        resetEffects();
        Ghost.reset();
        loadBikeStats(bikeModel, bikeVariant);
        setRacePhase(0);
        beginRace();
    }



    public static int tickCounter;

    private static boolean wasStable;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean brakePressed;

    public static byte[][] byteTables;
    public static int selection;
    public static int stateTimer;

    private static boolean musicStarted;
    private static boolean sfxStarted;
    private static boolean trackEnded;

    public static int menuState;
    public static int menuCursor;
    public static int menuTimer;

    public static boolean[] bodyGrounded = new boolean[10];
    public static boolean[] stableFlags = new boolean[10];
    public static int[] bodyVelX = new int[10];
    public static int[] bodyVelY = new int[10];
    public static int[] contactNormalX = new int[10];
    public static int[] contactNormalY = new int[10];
    public static int[] bodySpin = new int[10];


    public static int opponentDelay;


    public static boolean checkpointReached;
    public static int steerStep;
    public static int[] speedGains = new int[4];
    public static int[] speedLevelLimits = new int[3];
    public static byte currentTrack = -1;
    public static byte gameOption;


    public static short[] laneHeights;

    public static int laneCount;

    public static AudioPlayer raceClock = new AudioPlayer(clock);
    public static String timeText;
    public static String scoreText;

    public static int racePhase;
    public static int speedBand;
    public static int opponentSpeedBand;
    public static int spinAllowance;
    public static int playerSpinAllowance;
    public static int opponentSpinAllowance;
    public static int lastSpinTemp;
    public static int playerLastSpin;
    public static int opponentLastSpin;

    public static boolean raceEnded;
    public static boolean playerCrashed = false;
    public static int playerCrashTick;
    public static int playerBrakeStart;
    public static int opponentBrakeStart;
    public static boolean leftBoostUsed;
    public static boolean rightBoostUsed;

    public static boolean opponentCrashed = false;

    public static boolean trackWrapped;
    public static int trackStep;
    public static int trackMinBound;
    public static int trackMaxBound;
    public static int trackScrollStep;
    public static int tickBudget;

    public static boolean newRecordSet;
    public static boolean unlockChecked;
    public static int idleFrames;

    public static int minutes;
    public static int seconds;
    public static int hundredths;
    public static boolean tutorialDownPressed;
    public static boolean tutorialUpPressed;

    /**
     * The message arrays form a ring of 6 slots. Head equal to tail means empty, so at most 5
     * messages are queued. glyphBuffer needs at least 22 entries.
     */
    public static String[] messageQueue = new String[6];
    public static int[] messageDelays = new int[6];
    public static boolean[] messageSticky = new boolean[6];
    public static char[] glyphBuffer = new char[23];
    public static int queueHead;
    public static int queueTail;
    public static int currentMessageAge;
    public static int currentMessageIndex;
    public static int reserved1;
    public static int reserved2;
    public static int reserved3;
    public static int targetTime;
    public static boolean raceActive;
    public static short[] checkpointTimes;
    public static int replayStartTick;
    public static int replayEndTick;
    public static byte[] trackDataA;
    public static byte[] trackDataB;
    public static boolean messageDirty;
    public static boolean clockDirty;
    public static boolean scoreDirty;


    public static final void updateScoreText() {


        scoreText = String.valueOf(score);


        scoreDirty = true;


    }


    /**
     * Each tick counts as 8 hundredths of a second, so 1000 ticks become 8000 hundredths and show
     * as 01:20:00.
     */
    public static final void setClock(int ticks) {
        ticks <<= 3;
        seconds = ticks / 100;
        minutes = seconds / 60;
        seconds = seconds - minutes * 60;
        hundredths = ticks % 100;

        // Modes 2 and 3 show a 60-second countdown. Once a full minute has elapsed (ticks of 750
        // or more), the clock is pinned at zero and the round ends.
        if ((gameMode == 2) || (gameMode == 3)) {
            if (minutes > 0) {
                minutes = seconds = hundredths = 0;

                if (gameMode == 2) {
                    endRace(true);
                }

                // Mode 3 counts expiry as success only when currentTrack is 1 and both the down and up
                // keys were pressed during the round.
                if (gameMode == 3) {
                    if ((currentTrack == 1) && tutorialDownPressed && tutorialUpPressed) {
                        completeLesson1();
                    }
                    else {
                        endRace(false);
                    }
                }
            }
            else {
                // Example: 125 ticks are 10.00 s elapsed, which shows as 00:49:99.
                seconds = 59 - seconds;
                hundredths = 99 - hundredths;
            }
        }

        timeText = formatTime(minutes, seconds, hundredths);
        clockDirty = true;
    }

    /**
     * Builds the text in the shared textBuffer and returns a new String, so callers may reuse
     * textBuffer right after. Each field is padded to at least two digits, and larger values print
     * in full. The separators come from text entries 53 and 54.
     */
    public static final String formatTime(int min, int sec, int frac) {
        textBuffer.setLength(0);

        if (min < 10)
            textBuffer.append("0");
        textBuffer.append(String.valueOf(min));

        textBuffer.append(getName(53));

        if (sec < 10)
            textBuffer.append("0");
        textBuffer.append(String.valueOf(sec));

        textBuffer.append(getName(54));

        if (frac < 10)
            textBuffer.append("0");
        textBuffer.append(String.valueOf(frac));

        return textBuffer.toString();
    }

    public static final void drawTargetTime() {

    	// A target time of -1 means none is set.
    	if (targetTime != -1) {
	        // Queue the difference between the target time and the current time
	        int currentTime = minutes * 60000 + seconds * 1000 + hundredths;
	        // Text 20 is used when the current time is past the target, and text 19 otherwise.
	        int textId = (targetTime < currentTime) ? 20 : 19;
	        int diff = targetTime - currentTime;
	        if (diff < 0) diff = -diff;
	        int totalSeconds = diff / 1000;
	        int diffMinutes = totalSeconds / 60;

	        // formatTime must run before textBuffer is cleared, because it writes into the same
	        // buffer.
	        String timeStr = formatTime(diffMinutes, totalSeconds - diffMinutes * 60, diff % 100);
	        textBuffer.setLength(0);
	        textBuffer.append(getName(textId));
	        replacePlaceholder(textBuffer, 0, timeStr);
	        // Mode 0 shows the text without the glyph animation.
	        showMessage(textBuffer.toString(), 0, 800, false);
    	}
    }


    /**
     * Flag 3 starts a 30-tick phase that stops car 0, resets the scores and emits four particle
     * bursts. playerVisible is cleared after 25 ticks and set again when the phase ends and the tracks
     * reset.
     */
    public static final void updatePlayerAndCrash() {

        if (!playerCrashed && bodyGrounded[3]) {
            bodyKind[3] = 0;
            bodyVelX[0] = 0;
            playerCrashed = true;
            racePhase = 0;
            if (boost > 0) {
                showMessage(getName(32), 0, 800, false);
            }
            resetPlayerTricks();
            resetBoost();

            if (gameMode == 2) {
                playerLanded = false;
            }

            playerCrashTick = tick;

            for (int i = 0; i < 4; i++) {
                EffectsPlayer.spawnParticles(0, 100 + randomBelow(160), 30000 + randomBelow(30000),
                                  20 + randomBelow(30));
            }
        }

        if (!playerCrashed) {
            updatePlayerCar();

            // The score text is built at most once per pending restart, when entries 1 and 2 are
            // both set.
            if (playerLanded && bodyGrounded[2] && bodyGrounded[1]) {
                scorePlayerTricks();
                playerLanded = false;
            }
        }
        else {
            if (tick - playerCrashTick > 30) {
                playerCrashed = false;
                playerVisible = true;
                playerLastSpin = 0;
                playerSpinAllowance = 0;
                respawnPlayerBike();
            }
            else if (tick - playerCrashTick > 25) {
                playerVisible = false;
            }
        }
    }

    /**
     * Uses the same stop phase as updatePlayerAndCrash but without the score reset. Outside that
     * phase, car 0 is driven from its angle whenever entry 1 is clear.
     */
    public static final void updateSingleCar() {

        int steerDir, gas;

        if (!playerCrashed && bodyGrounded[3]) {
            bodyKind[3] = 0;
            bodyVelX[0] = 0;
            playerCrashed = true;
            resetPlayerTricks();
            playerCrashTick = tick;

            for (int i = 0; i < 4; i++) {
                EffectsPlayer.spawnParticles(0, 100 + randomBelow(160), 30000 + randomBelow(30000),
                                  20 + randomBelow(30));
            }
        }

        if (!playerCrashed) {
            if (!bodyGrounded[1]) {
                if (!bodyGrounded[2]) {
                    int angle = angles[0];
                    // fixed-point angle to degrees
                    int rawDegrees = (angle * 57) >> 12;
                    int deg = rawDegrees % 360;

                    if ((deg > 90) || (deg < 0)) {
                        steerDir = 1;
                    }
                    else {
                        steerDir = -1;
                    }

                    // Near level and with a steering magnitude above 12000, an input in the same
                    // direction as the steering is reversed to damp it.
                    if (((deg < 30) || (deg > 290))
                        &&      ((bodySpin[0] < 0) ? -bodySpin[0] : bodySpin[0])
                        > 12000) {
                        if (sign(steerDir) == sign(bodySpin[0])) {
                            steerDir = -steerDir;
                        }
                    }
                }
                else {
                    steerDir = (bodyVelX[0] < 1000) ? 0 : 1;
                }

                gas = 0;
            }
            else {
                steerDir = (bodyVelX[0] < 1000) ? 0 : 1;
                gas = -1;
            }

            // Speed band hysteresis: the band climbs one step per call once speed passes
            // speedLevelLimits[band], and drops one step once speed is at or below the limit of
            // the band below. The band stays in 0..3, so speedLevelLimits needs 3 entries.
            if ((speedBand < 3)
                && ((bodyVelX[0] > speedLevelLimits[
                speedBand]))) {
                ++speedBand;
            }
            else {
                if ((speedBand > 0)
                    && ((bodyVelX[0] <= speedLevelLimits[
                    speedBand - 1]))) {
                    --speedBand;
                }
            }

            setAnimation(true, steerDir);
            updateCarPhysics(0, 1, 2, gas, steerDir, 0, 0, speedBand);
        }
        else if (tick - playerCrashTick > 30) {
            lastSpinTemp = 0;
            playerCrashed = false;
            playerVisible = true;

            respawnPlayerBike();
        }
        else if (tick - playerCrashTick > 25) {
            playerVisible = false;
        }
    }

    public static final void updatePlayerCar() {

        boolean leftHeld = isLeftPressed(false);
        // The result is -1 for left, 1 for right, and 0 for no key or both keys.
        int driveInput = (isRightPressed(false) ? 1 : 0) - (leftHeld ? 1 : 0);
        int speedBonus = percentToDuration(boost);
        int leanInput = (isUpPressed(false) ? 1 : 0) - (isDownPressed(false) ? 1 : 0);

        trackPlayerTricks(driveInput, leanInput);

        if (gameMode == 3 && leanInput != 0) {
            // These flags latch for the round: tutorialDownPressed once down is pressed,
            // tutorialUpPressed once up is pressed. setClock and wrapPlayerBike need both.
            tutorialDownPressed = (leanInput == -1) ? true : tutorialDownPressed;
            tutorialUpPressed = (leanInput == 1) ? true : tutorialUpPressed;
        }

        if (gameMode == 1) {
            recordInput(driveInput, leanInput);
        }

        // With no horizontal key, the car throttles by default.
        int gas = (driveInput == 0) ? 1 : driveInput;

        // Above top speed plus the bonus, forward throttle is dropped but a negative input is
        // kept.
        if (bodyVelX[0] > speedThresholds[0] + speedBonus) {
            gas = (gas > 0) ? 0 : gas;
        }

        if ((speedBand < 3)
            && ((bodyVelX[0] > speedLevelLimits[
            speedBand]))) {
            ++speedBand;
        }
        else {
            if ((speedBand > 0)
                && ((bodyVelX[0] <= speedLevelLimits[
                speedBand - 1]))) {
                --speedBand;
            }
        }

        setAnimation(true, leanInput);
        updateCarPhysics(0, 1, 2, gas, leanInput, boost, speedBonus,
                          speedBand);
    }

    /**
     * Sets stableFlags 0, 1, 2 and 4 (not 3) only when entries 1 and 2 are both set and car 0's
     * speed and distance are each under 5000 in magnitude.
     */
    public static final void checkStable() {

        if (bodyGrounded[1]) {

            if (bodyGrounded[2]) {

                int speed =
                    (bodyVelX[0] < 0)
                        ? -bodyVelX[0]
                        : bodyVelX[0];

                if (speed < 5000) {

                    int verticalSpeed =
                        (bodyVelY[0] < 0) ? -bodyVelY[0] :
                            bodyVelY[0];

                    if (verticalSpeed < 5000) {
                        stableFlags[0] = true;
                        stableFlags[1] = true;
                        stableFlags[2] = true;
                        stableFlags[4] = true;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the start phase for car 5 and flag 8. The phase ends after 30 ticks, or earlier once
     * the race is finished and the target is not visible.
     */
    public static final void updateOpponentAndCrash() {

        if (!opponentCrashed && bodyGrounded[8]) {
            bodyKind[8] = 0;
            bodyVelX[5] = 0;
            opponentCrashed = true;
            resetOpponentBoost();
            opponentCrashTick = tick;
        }

        if (!opponentCrashed) {
            updateOpponentCar();
        }
        else if ((isRaceFinished() && !isOpponentInView()) ||
            tick - opponentCrashTick > 30) {
            opponentCrashed = false;
            opponentVisible = true;

            opponentLastSpin = 0;
            opponentSpinAllowance = 0;
            spawnOpponentBike();
        }
        else if (tick - opponentCrashTick > 25) {
            opponentVisible = false;
        }
    }



    public static final void updateOpponentCar() {

        int drive = 0;
        int lean = 0;

        int speedBonus = percentToDuration(opponentBoost);

        // When entry 5 is clear, the car levels itself: outside ±15 degrees it turns back toward
        // 0.
        boolean autoSteer = !bodyGrounded[5];

        if (autoSteer) {
            int angle = angles[5];
            int rawDegrees = (angle * 57) >> 12;

            if ((rawDegrees < -15) || (rawDegrees > 15)) {
                lean = (rawDegrees < 0)
                    ? 1
                    : -1;
            }

            // idleFrames counts self-leveling frames. addOpponentIdleBonus acts once the count passes 10.
            ++idleFrames;
        }
        else {
            drive = getOpponentThrottle();
        }

        if (!autoSteer) {
            idleFrames = 0;

            if (!bodyGrounded[7]) {
                lean = -1;
            }
            else {
                if (!bodyGrounded[6]) {
                    lean = 1;
                }
            }
        }

        // Throttle is capped at opponentSpeedCap plus the bonus. A negative input is kept.
        if (bodyVelX[5] > opponentSpeedCap + speedBonus) {
            drive = (drive > 0)
                ? 0
                : drive;
        }

        int angle = angles[5];
        int rawDegrees = (angle * 57) >> 12;

        // Past 75 degrees with entry 7 clear, the throttle is cut. Past 80 degrees with entry 6
        // set and entry 7 clear, the input becomes -1.
        if ((rawDegrees > 75) && !bodyGrounded[7]) {
            drive = 0;
        }

        angle = angles[5];
        rawDegrees = (angle * 57) >> 12;

        if ((rawDegrees > 80)
            && bodyGrounded[6]
            && !bodyGrounded[7]) {
            drive = -1;
        }

        if ((opponentSpeedBand < 3)
            && ((bodyVelX[5] > speedLevelLimits[
            opponentSpeedBand]))) {
            ++opponentSpeedBand;
        }
        else {
            if ((opponentSpeedBand > 0)
                && ((bodyVelX[5] <= speedLevelLimits[
                opponentSpeedBand - 1]))) {
                --opponentSpeedBand;
            }
        }

        setAnimation(false, lean);
        updateCarPhysics(5, 6, 7, drive, lean, opponentBoost,
                          speedBonus, opponentSpeedBand);
    }

    /**
     * accel and brake index car's two contact entries (car+1 and car+2 at both call sites). A
     * positive steerDir drives and a negative one brakes. speedGains needs 4 entries, because
     * index 3 is the fixed low-speed gain.
     */
    public static final void updateCarPhysics(int car, int accel, int brake,
                                                int drive, int lean,
                                                int boostLevel, int speedBonus,
                                                int speedIdx) {

        // True when the input opposes the direction of the current speed.
        boolean opposesMotion = sign(drive) != sign(bodyVelX[car]);
        int gainBonus = percentToCount(boostLevel);

        int angle = angles[car];
        int rawDegrees = (angle * 57) >> 12;
        int deg = rawDegrees % 360;

        if (bodyGrounded[accel]) {
            int force;

            if (!opposesMotion && (drive <= 0)) {
                force = drive *
                    ((speedGains[speedIdx] + gainBonus));
            }
            else {
                force = drive * (speedGains[speedIdx] + gainBonus);
            }

            // Coasting between speed 100 and top speed applies a small drag of 3.
            if (force == 0
                && ((bodyVelX[car] < (speedThresholds[0] + speedBonus)))
                && ((bodyVelX[car] > 100))) {
                force -= 3;
            }

            // A negative input has no effect for its first 2 held ticks. The hold start is kept
            // per car in playerBrakeStart or opponentBrakeStart, with 0 meaning not holding.
            if (sign(drive) < 0) {
                int startTick =
                    ((car == 0) ? playerBrakeStart :
                        opponentBrakeStart);

                int holdStart = (startTick == 0)
                    ? tick
                    : startTick;

                int ticks = tick - holdStart;

                if (ticks < 2) {
                    force = 0;
                }
                else {
                    // At or below speed 20000 the fixed gain speedGains[3] is used. Above it, the
                    // force follows hold time, bounded by speedGains[0].
                    if (bodyVelX[car] <= 20000) {
                        if ((gameMode == 3)
                            &&
                            (bodyVelX[car] <= 15000)) {
                            completeLesson0();
                        }

                        force = drive * speedGains[3];
                    }
                    else {
                        force = max(drive * ticks,
                                      -speedGains
                                          [0]);
                    }
                }

                if (car == 0) {
                    playerBrakeStart = holdStart;
                }
                else {
                    opponentBrakeStart = holdStart;
                }
            }
            else {
                if (car == 0) {
                    playerBrakeStart = 0;
                }
                else {
                    opponentBrakeStart = 0;
                }
            }

            bodyVelX[accel] += contactNormalY[accel] * force;
            bodyVelY[accel] -= contactNormalX[accel] * force;

            if (drive > 0) {
                EffectsPlayer.emitWheelDust(car, accel);
            }

            if (bikeModel == 0) {
                // Outside 0..65 degrees (0..75 for other vehicle types), the allowance is speed/20
                // (speed/25). For example, 60000 gives 3000.
                spinAllowance = ((deg >= 0) && (deg <= 65))
                                   ? 0
                                   : (bodyVelX[car] / 20);
            }
            else {
                spinAllowance = ((deg >= 0) && (deg <= 75))
                        ? 0
                        : (bodyVelX[car] / 25);
            }

            if (car == 0) {
				// A rise of more than 2000 over the previous value sets the allowance to 2000, so
				// 3000 after 0 becomes 2000.
				if ((spinAllowance - playerSpinAllowance) > 2000) {
					spinAllowance = 2000;
				}

                playerSpinAllowance = spinAllowance;
            }
            else {
				if ((spinAllowance - opponentSpinAllowance) > 2000) {
					spinAllowance = 2000;
				}

                opponentSpinAllowance = spinAllowance;
            }

            // With the brake entry clear, positive steering at a non-negative angle is capped at
            // steerStep + spinAllowance, and negative steering at a negative angle is capped at the
            // negative of that.
            if (!bodyGrounded[brake]) {
                if ((bodySpin[car] > 0) && (deg >= 0)) {
                    bodySpin[car] = min(bodySpin[car],
                                           steerStep + spinAllowance);
                }
                else if ((bodySpin[car] < 0) && (deg < 0)) {
                    bodySpin[car] = max(bodySpin[car],
                                           -steerStep - spinAllowance);
                }
            }

            // && binds tighter than ||. The push applies either when pitch is under 60 with a
            // distance gap over 25000, or when the brake entry is clear with a speed gap over
            // 55000.
            if ((deg < 60) &&
                (bodyVelY[brake]
                     - bodyVelY[accel] > 25000)
                || (!bodyGrounded[brake] &&
                bodyVelX[accel] - bodyVelX[brake] > 55000)) {
                bodyVelY[brake]
                    -=
                    (((contactNormalX[accel] < 0)
                          ? -contactNormalX[accel] : contactNormalX[accel]))
                        * force;
            }
        }

        // On the brake entry, only an input opposing the speed applies force.
        if (bodyGrounded[brake]) {
            if (opposesMotion) {
                int force;

                force = drive *
                        ((speedGains[speedIdx] + gainBonus));

                if (sign(drive) < 0
                    && bodyVelX[car] <= 20000) {
                    force = drive * speedGains[3];
                }

                bodyVelX[brake] += contactNormalY[brake] * force;
                bodyVelY[brake] -= contactNormalX[brake] * force;
            }

            lastSpinTemp = (car == 0) ? playerLastSpin :
                opponentLastSpin;

            // For vehicle types other than 0, negative steering may fall at most 2000 per call
            // below the stored value, and never below -15000.
            if ((bikeModel != 0)
                && (sign(bodySpin[car]) < 0)) {

                bodySpin[car] =
                    ((bodySpin[car] - lastSpinTemp < -2000))
                        ? (lastSpinTemp - 2000)
                        : bodySpin[car];

                bodySpin[car] =
                        max(-15000, bodySpin[car]);

                lastSpinTemp = bodySpin[car];
            }

            if (car == 0) {
                playerLastSpin = lastSpinTemp;
            }
            else {
                opponentLastSpin = lastSpinTemp;
            }

        }
        else {
            // With no steering input, the brake distance creeps toward the accel distance by one
            // rate step while the gap stays under 8000.
            if ((lean == 0)
                && (bodyVelY[brake]
                    < bodyVelY[accel])) {
                if ((bodyVelY[brake]
                    - bodyVelY[accel]
                    > -8000)) {
                    bodyVelY[brake] += contactNormalX[accel];
                }
            }

            // Cars 0 and 5 each get one extra turn of 5 steerSteps when braking past 45 degrees.
            // The used flags are not cleared here.
            if ((sign(drive) < 0)
                && !(leftBoostUsed && rightBoostUsed)) {

                if ((car == 0)
                    && !leftBoostUsed
                    && (deg > 45)) {
                    leftBoostUsed = true;
                    bodySpin[car] -= steerStep * 5;
                }
                else {
                    if ((car == 5)
                        && !rightBoostUsed
                        && (deg > 45)) {
                        rightBoostUsed = true;
                        bodySpin[car] -= steerStep * 5;
                    }
                }
            }
        }

        // With the brake entry clear, positive steering rises by at most 2000 per call and is
        // capped at 15000. For example, a stored 5000 and a current 9000 give 7000.
        if (!bodyGrounded[brake]) {
            lastSpinTemp = (car == 0)
                    ? playerLastSpin
                    : opponentLastSpin;

            if (sign(bodySpin[car]) >= 0) {
                int zSign = sign(bodySpin[car]);
                int dirSign = (zSign < 0)
                    ? -1
                    : 1;

                bodySpin[car] =
                    ((bodySpin[car] - lastSpinTemp) >
                        2000)
                        ? (lastSpinTemp + 2000)
                        : bodySpin[car];

                int steer = bodySpin[car];
                bodySpin[car] = dirSign *
                        min(15000,
                               ((steer < 0) ? -steer : steer));

                lastSpinTemp = bodySpin[car];
            }

            if (car == 0) {
                playerLastSpin = lastSpinTemp;
            }
            else {
                opponentLastSpin = lastSpinTemp;
            }

        }
        else if (bodyGrounded[accel]) {
            // When both entries are set, the stored steering drops to 0, so the next rate limit
            // starts from zero.
            lastSpinTemp = 0;

            if (car == 0) {
                playerLastSpin = lastSpinTemp;
            }
            else {
                opponentLastSpin = lastSpinTemp;
            }
        }

        // lean adds one steerStep per call in its direction.
        if (lean != 0) {
            bodySpin[car] += lean * steerStep;
        }

        if (bodyVelX[car] < 0) {
            bodyVelX[car] = 0;
        }

        // Exhaust appears on odd render ticks while throttling, and idle exhaust every sixth tick.
        // Above speed 55000, particles appear every fifth tick at half speed.
        if ((drive > 0) && ((tick & 1) == 1)) {
            EffectsPlayer.emitExhaust(car, 10 + boostLevel / 10,
                              20000 + 100 * boostLevel, boostLevel);
        }

        if (drive <= 0 && (tick % 6) == 3) {
            EffectsPlayer.emitExhaust(car, 4, 15000, -1);
        }

        if (((tick % 5) == 0)

            && (bodyVelX[car] > 55000)) {
            EffectsPlayer.spawnParticles(accel,
                              randomBelow(180),
                              (bodyVelX[car] >> 1), 4);
        }
    }

    public static final void pauseRaceClock() {
        raceClock.pause();
        playerVisible = true;
    }

    public static final void stopRaceClock() {
        raceClock.stop();
    }

    public static final void resumeRaceClock() {
        raceClock.resume();
    }

    /**
     * Moves positions 5..9 together by one step while entry 8 is past trackMaxBound, so their
     * spacing is kept.
     */
    public static final void wrapOpponentBike() {

        if (bodyPosX[8] > trackMaxBound) {
            bodyPosX[5] -= trackScrollStep;
            bodyPosX[7] -= trackScrollStep;
            bodyPosX[6] -= trackScrollStep;
            bodyPosX[8] -= trackScrollStep;
            bodyPosX[9] -= trackScrollStep;
            rearmOpponentMarks();
        }
    }

    /**
     * Moves positions 0..4 together. After a scroll, the next call with entry 3 past
     * trackMidX raises the lanes by trackStep, stopping at the first lane already at
     * trackMinBound or above.
     */
    public static final void wrapPlayerBike() {

        int riderX = bodyPosX[3];

        if (trackWrapped && riderX > trackMidX) {

            int j = 0;

            for (; j < laneCount; j++) {

                if (laneHeights[j] >= trackMinBound) {
                    break;
                }

                laneHeights[j] += trackStep;
            }

            trackWrapped = false;
        }

        if (riderX > trackMaxBound) {
            bodyPosX[0] -= trackScrollStep;
            bodyPosX[2] -= trackScrollStep;
            bodyPosX[1] -= trackScrollStep;
            bodyPosX[3] -= trackScrollStep;
            bodyPosX[4] -= trackScrollStep;
            rearmPlayerMarks();
            // wrapCount is bumped once per scroll step.
            EffectsPlayer.wrapCount++;
            trackWrapped = true;

            if ((gameMode == 3)
                && tutorialDownPressed && tutorialUpPressed) {
                completeLesson1();
            }

            // The loop stops at the first lane at or below trackStep and leaves it unchanged, so
            // this loop never takes a positive lane to zero or below.
            for (int j = 0; j < laneCount; j++) {

                if (laneHeights[j] <= trackStep) {
                    break;
                }

                laneHeights[j] -= trackStep;
            }
        }
    }

    /**
     * raceEnded makes this run once per round; later calls do nothing until the flag is
     * cleared. restart selects which records are saved and whether setupModeB or setupModeA
     * follows.
     */
    public static final void endRace(boolean won) {

        if (!raceEnded) {
            resetPlayerTricks();
            resetBoost();
            resetOpponentBoost();

            if (gameMode == 1) {
                resetReplayTricks();
                opponentVisible = false;
            }

            raceEndFlag = false;
            playerWon = won;

            setPendingCommand(68);
            raceEnded = true;

            if (gameMode == 2) {
                // The next stage is unlocked only below stage 6, and only when the score reaches
                // unlockScore for the current stage.
                if ((currentTrack < 6)
                    && isArenaLocked((currentTrack + 1))
                    && (score >= getTrackTarget(2, currentTrack))) {
                    unlockArena((currentTrack + 1));
                    newTrackNotice = true;
                }

                if (!isDifficultySet()
                    &&
                    isNewBestScore(bikeModel, bikeVariant, currentTrack, score)) {
                    setBestScore(bikeModel, bikeVariant, currentTrack,
                          score);

                    newRecordSet = true;
                }
            }
            else if (gameMode == 0 && canAdvanceCareer(currentTrack)) {
                advanceCareer((currentTrack));
            }
            else if (gameMode == 1 && won) {
                if (hasRecordingSpace()) {
                    saveBestRun();
                }

                if (!isDifficultySet()
                    &&
                    isNewBestTime(bikeModel, bikeVariant, currentTrack, minutes, seconds,
                           hundredths)) {
                    setBestTime(bikeModel, bikeVariant, currentTrack, minutes,
                          seconds, hundredths);

                    newRecordSet = true;
                }
            }
            else if ((gameMode == 3) && won) {
                setAchievement((currentTrack));
            }

            if (playerWon) {
                showRaceResult();
            }
            else {
                showRaceResult();
            }
        }
    }

    /**
     * Example: cupIndex 2 and roundIndex 3 (the last cup's final) give 40 + 30 + 12 = 82.
     */
    public static final void computeOpponentDelay() {

        opponentDelay =
            40 + ((cupIndex * 3) * 5) + (roundIndex << 2);
    }


    public static final int getOpponentThrottle() {

        int result = 0;
        int delayTicks = opponentDelay;

        if (!isOpponentInView() && !isRaceFinished()) {
            // The halving rounds up, so 82 becomes 41.
            delayTicks = delayTicks - (delayTicks >> 1);
        }

        if (delayTicks < 30) {
            delayTicks = 30;
        }

        // With a delay of 41 the threshold is 400 / 41 = 9, so a draw above 9 throttles; larger
        // delays throttle more often. Past 55 degrees the car always throttles.
        if (randomBelow(delayTicks) > 400 / delayTicks
            || ((angles[5] * 57) >> 12) % 360 >= 55) {
            result = 1;
        }

        return result;
    }

    public static final void addOpponentIdleBonus() {

        // Adds opponentDelay / 10 after more than 10 self-leveling frames, once the race is
        // finished and the target is hidden, then restarts the count.
        if (!isOpponentInView() && (idleFrames > 10)
            &&
            isRaceFinished()) {
            addOpponentBoost((opponentDelay / 10));
            idleFrames = 0;
        }
    }

    /**
     * Only the modes are cleared. The text and durations are overwritten on the next enqueue.
     */
    public static final void resetMessageQueue() {
        queueHead = 0;
        queueTail = 0;
        currentMessageAge = 0;
        currentMessageIndex = -1;
        glyphCount = 0;

        for (int i = 0; i < 6; i++) {
            messageDelays[i] = 0;
        }
    }

    public static final int messageQueueLength() {
        // Example: head 1 and tail 4 give -3 + 6 = 3 queued messages.
        int count = queueHead - queueTail;

        if (count < 0) {
            count += 6;
        }

        return count;
    }



    public static final void showMessage(String text, int delay, int duration,
                                              boolean sticky) {

        // A full queue drops the new message.
        if (messageQueueLength() < 5) {
            // The local copy shadows the field, so the field is written through the class name.
            int queueHead = AppTHQMXTV.queueHead;
            messageQueue[queueHead] = text;
            messageDelays[queueHead] = delay;
            messageDurations[queueHead] = duration;
            messageSticky[queueHead] = sticky;
            AppTHQMXTV.queueHead = (AppTHQMXTV.queueHead + 1)
                % 6;
            messageDirty = true;
        }
    }

    public static final void updateMessageQueue() {

        int titleKey = clockPosition();

        int threshold = 0;

        if (currentMessageIndex != -1) {
            threshold = currentMessageAge +
                messageDurations[currentMessageIndex];

            // A mode-2 message pushes the threshold past now, so it stays current until
            // resetMessageQueue.
            if (messageDelays[currentMessageIndex] == 2) {
                threshold = titleKey + 1000;
            }
        }

        if (titleKey > threshold) {
            if (messageQueueLength() > 0) {
                int queueTail;
                currentMessageIndex = queueTail = AppTHQMXTV.queueTail;
                AppTHQMXTV.queueTail = (AppTHQMXTV.queueTail + 1)
                    % 6;
                currentMessageAge = titleKey;
                messageDirty = true;

                if (messageDelays[queueTail] > 0) {

                    int length =
                        messageQueue[queueTail].length();

                    // Only the first 22 characters are animated, matching the screenWidth / 22
                    // spacing.
                    length =
                        (length > 22) ? 22 : length;

                    for (int j = 0; j < length; j++) {
                        glyphBuffer[j] =
                            messageQueue[queueTail].charAt(
                                j);
                    }

                    glyphCount = length;
                }
            }
            else if (currentMessageIndex != -1) {
                currentMessageIndex = -1;
                messageDirty = true;
            }
        }
    }

    public static final void drawMessages() {

        int now = clockPosition();
        int currentMessageIndex;

        if ((currentMessageIndex = AppTHQMXTV.currentMessageIndex) !=
            -1) {

            int animDuration;

            // The animation lasts half the duration, capped at 400.
            if ((animDuration =
                (messageDurations[currentMessageIndex] >> 1)) >
                400) {
                animDuration = 400;
            }

            int animEnd = animDuration + currentMessageAge;

            if ((now < animEnd)
                && (messageDelays[currentMessageIndex] > 0)) {

                // Animated messages: glyphs spread apart as the message fades in
                if (((
                    ((messageDelays[currentMessageIndex] == 1)
                        ? 1
                        : 0)
                        |
                        ((messageDelays[currentMessageIndex]
                            == 2)
                            ? 1
                            : 0)) != 0)) {
                    // Progress is in 1/1024 steps, starting at 1024 and falling to 0. For example,
                    // with duration 800 and 200 left, progress is 512.
                    int progress =
                        ((animEnd - now) << 10)
                            / animDuration;

                    int spacing = screenWidth / 22;
                    int width = screenWidth;

                    if (messageSticky[currentMessageIndex]) {
                        spacing = screenWidth / 30;
                    }

                    int parity = (glyphCount & 1);
                    // Shifts the start left by about half of the extra spread, so the text stays
                    // centered while the gaps shrink.
                    int shift =
                        -(((width * progress
                            * (glyphCount - (1 - parity))))
                            >> 11);

                    int x = ((screenWidth >> 1)
                        - ((spacing * glyphCount) >> 1));

                    x += shift;

                    for (int j = 0; j < glyphCount; j++) {
                        if (!messageSticky[currentMessageIndex]) {

                            pushRegion(3660128199180306L);

                            drawStringAt(2,
                                              String.valueOf(
                                                  glyphBuffer[j]), x,
                                              0, 0
                            );

                            popRegion();
                        }
                        else {
                            drawStringAt(0,
                                              String.valueOf(
                                                  glyphBuffer[j]), x,
                                              screenHeight >> 1, 2
                            );
                        }

                        // Each gap starts wider by width * progress / 1024, for example 240 at
                        // full progress on a 240-wide screen.
                        x += spacing + ((width * progress) >> 10);
                    }
                }

                messageDirty = true;

            }
            else if (!messageSticky[currentMessageIndex]) {

                // Once the animation is over, a non-sticky message is drawn without marking the
                // queue dirty.
                pushRegion(3660128199180306L);

                drawAnchoredText(2, messageQueue[currentMessageIndex], 3);

                popRegion();
            }
            else {
                // Sticky messages keep the queue dirty, so they are redrawn every frame.
                drawAnchoredText(0,
                                messageQueue[currentMessageIndex],
                                3);

                messageDirty = true;
            }
        }
    }
    public static int baseValue;
    private static final byte[] smallBuffer = new byte[6];
    private static boolean firstRun = true;
    public static int globalIndex;
    private static byte[] dataBuffer;
    public static int previousState;
    public static int menuOffset;
    public static int tick;
   public static int pendingKey = -1;
    public static int keyState;
    public static int[] accelTable;
    public static byte subMode;
    public static int riderPose;
    public static int replayCounter;
    public static int replayFrame;
    public static boolean playerAirFlag;
    public static boolean replayAirFlag;
    public static int raceTime;
    public static int checkpoint;
    public static int lapTotal;
    public static int raceTotal;
    public static int bestMinutes;
    public static int bestSeconds;
    public static int bestFraction;
    public static int runSplitTime;
    public static boolean hasBestTime;
    public static byte[] recordedInputs = new byte[1000];
    public static int recordedCount;
    public static byte[] replayInputs = new byte[1000];
    public static int replayLength;
    public static int replayPosition;
    public static int bestSplitTime;
    /** The track and bike (currentTrack << 2 | bikeModel << 1 | bikeVariant) of the last time trial loaded. */
    public static int ghostKey = -1;
    public static String bestTimeText;
    public static boolean replayInAir;
    public static int replayStartAngle;
    public static int replayStateTick;
    public static int replayTrickState;
    public static int replayStateAngle;
    public static int replayLastFlipAngle;
    public static boolean replayFlipped;
    public static boolean replayMaxTrick;
    public static boolean replayLanded;
    public static int replayTrickCount;
    public static short[] replayTricks = new short[8];
    public static int replayIdleFrames;
    public static boolean playerInAir;
    public static int playerStartAngle;
    public static int playerStartX;
    public static int playerStateTick;
    public static int playerTrickState;
    public static int playerLastFlipAngle;
    public static boolean playerFlipped;
    public static boolean playerMaxTrick;
    public static int playerStateAngle;
    public static boolean playerLanded;
    public static int playerTrickCount;
    public static boolean flipScored;
    public static boolean comboBScored;
    public static boolean comboAScored;
    public static int boost;
    public static short[] playerTricks = new short[8];
    public static int playerIdleFrames;
    public static boolean replayActive;

    public static final void resetRecording() {
        recordedCount = 0;
        replayLength = 0;
        hasBestTime = false;
        // -1 marks that there is no best time and no best recording yet.
        bestMinutes = -1;
        bestSeconds = -1;
        bestFraction = -1;
        bestSplitTime = -1;
        runSplitTime = -1;
    }

    public static final void startRun() {
        recordedCount = 0;
        replayPosition = 0;
        resetReplayBike();
        resetReplayTricks();
        runSplitTime = -1;
        // Shows the stored best time, or text 34 when no run has been saved.
        bestTimeText = hasBestTime ? formatTime(bestMinutes, bestSeconds, bestFraction) : getName(34);
    }

    public static final void saveBestRun() {
        hasBestTime = true;
        bestMinutes = minutes;
        bestSeconds = seconds;
        bestFraction = hundredths;
        // Every byte that holds an input is copied: a count of 10 copies 5 bytes, and 11 copies 6.
        for (int i = 0; i < recordedCount + 1 >> 1; i++) {
            replayInputs[i] = recordedInputs[i];
        }
        replayLength = recordedCount;
        replayPosition = 0;
        bestSplitTime = runSplitTime;
    }

    // Two inputs are packed per byte, one in each nibble.
    public static final void recordInput(int vertical, int horizontal) {
        // Each byte packs two inputs, so the buffer holds recordedInputs.length * 2 of them. Once
        // it is full, further inputs are dropped without notice.
        if (recordedCount < recordedInputs.length << 1) {
            // An even count starts a fresh byte in the low nibble. An odd count adds to the byte
            // already written, in the high nibble. Bit 0 of the nibble is vertical +1, bit 1
            // vertical -1, bit 2 horizontal +1 and bit 3 horizontal -1.
            byte packed = (recordedCount & 1) == 0 ? (byte) 0 : recordedInputs[recordedCount >> 1];
            int nibble = (recordedCount & 1) == 0 ? 1 : 16;
            if (vertical == 1) {
                packed |= nibble;
            } else if (vertical == -1) {
                packed |= nibble << 1;
            }
            if (horizontal == 1) {
                packed |= nibble << 2;
            } else if (horizontal == -1) {
                packed |= nibble << 3;
            }
            recordedInputs[recordedCount >> 1] = packed;
            recordedCount++;
        }
    }

    public static final boolean hasRecordingSpace() {
        if (recordedCount < recordedInputs.length << 1) {
            return true;
        }
        return false;
    }

    public static final void updateReplay() {
        // Contact 8 going on triggers the crash sequence. Speed is zeroed, and the bike and trick
        // state are reset at once.
        if (!opponentCrashed && bodyGrounded[8]) {
            bodyKind[8] = 0;
            bodyVelX[5] = 0;
            opponentCrashed = true;
            resetReplayBike();
            resetReplayTricks();
            opponentCrashTick = tick;
        }
        if (!opponentCrashed) {
            playReplayStep();
            // Tricks are scored only when both bodyGrounded 6 and 7 touch after a landing that was not
            // cancelled.
            if (replayLanded && bodyGrounded[7] && bodyGrounded[6]) {
                scoreReplayTricks();
                replayLanded = false;
                return;
            }
        } else {
            // Over 30 ticks after the crash, the replay restarts from the beginning. From tick 26
            // to 30 it stays hidden. The restart test comes first, so it wins once both apply.
            if (tick - opponentCrashTick > 30) {
                opponentCrashed = false;
                opponentVisible = true;
                replayFrame = 0;
                replayCounter = 0;
                spawnOpponentBike();
                return;
            }
            if (tick - opponentCrashTick > 25) {
                opponentVisible = false;
            }
        }
    }

    public static final void playReplayStep() {
        if (replayPosition < replayLength) {
            int horizontal = 0;
            int vertical = 0;
            // The index is clamped to the last copied byte. With replayLength 7, position 6 reads
            // byte min(3, 3) = 3.
            byte packed = replayInputs[min(replayPosition >> 1, (replayLength + 1 >> 1) - 1)];
            int nibble = (replayPosition & 1) == 0 ? 1 : 16;
            replayPosition++;
            if ((packed & nibble) != 0) {
                vertical = 1;
            } else if ((packed & nibble << 1) != 0) {
                vertical = -1;
            }
            if ((packed & nibble << 2) != 0) {
                horizontal = 1;
            } else if ((packed & nibble << 3) != 0) {
                horizontal = -1;
            }
            int bonus = percentToDuration(opponentBoost);
            trackReplayTricks(vertical, horizontal);
            // With no vertical input the replay keeps driving forward. Above the speed limit plus
            // boost bonus, forward drive is cut but braking stays.
            int drive = vertical == 0 ? 1 : vertical;
            if (bodyVelX[5] > speedThresholds[0] + bonus) {
                drive = drive > 0 ? 0 : drive;
            }
            // The gear moves one step per frame, within 0 to 3. It goes up past speedLevelLimits[gear]
            // and down at or below speedLevelLimits[gear - 1].
            if (opponentSpeedBand < 3 && bodyVelX[5] > speedLevelLimits[opponentSpeedBand]) {
                opponentSpeedBand++;
            } else if (opponentSpeedBand > 0 && bodyVelX[5] <= speedLevelLimits[opponentSpeedBand - 1]) {
                opponentSpeedBand--;
            }
            updateRiderPose(horizontal);
            updateCarPhysics(5, 6, 7, drive, horizontal, opponentBoost, bonus, opponentSpeedBand);
            return;
        }
        // Once the recorded inputs run out, the replay is hidden and stopped.
        opponentVisible = false;
        replayActive = false;
    }

    public static final void resetReplayTricks() {
        replayInAir = false;
        replayStartAngle = 0;
        replayTrickState = -1;
        replayIdleFrames = 0;
        clearReplayTricks();
    }

    public static final void clearReplayTricks() {
        for (int i = 0; i < 8; i++) {
            replayTricks[i] = -1;
        }
    }

    public static final void scoreReplayTricks() {
        int trickCount = 0;
        int points = 0;
        replayMaxTrick = false;
        // Scanning stops at the first empty slot, or right after a type 11 entry, which replaces
        // every other trick.
        for (int slot = 0; slot < 8 && replayTricks[slot] != -1 && !replayMaxTrick; slot++) {
            short entry = replayTricks[slot];
            int type = 0xff & entry;
            int value = entry >> 8;
            switch (type) {
                case 2:
                    // A run of neighbouring entries of the same rotation type counts as one trick,
                    // using the value of the last entry in the run.
                    for (; slot < 7 && (0xff & replayTricks[slot + 1]) == type; slot++) {
                        value = replayTricks[slot + 1] >> 8;
                    }
                    trickCount++;
                    // A value of n turns multiplies by 2n, and zero turns counts once. One turn
                    // here gives 2 * 200 = 400.
                    points += (value == 0 ? 1 : value << 1) * 200;
                    break;
                case 3:
                    trickCount++;
                    points += 50;
                    break;
                case 4:
                    trickCount++;
                    points += 150;
                    break;
                case 5:
                    for (; slot < 7 && (0xff & replayTricks[slot + 1]) == type; slot++) {
                        value = replayTricks[slot + 1] >> 8;
                    }
                    trickCount++;
                    points += (value == 0 ? 1 : value << 1) * 550;
                    break;
                case 6:
                    for (; slot < 7 && (0xff & replayTricks[slot + 1]) == type; slot++) {
                        value = replayTricks[slot + 1] >> 8;
                    }
                    trickCount++;
                    points += (value == 0 ? 1 : value << 1) * 750;
                    break;
                case 11:
                    points = 1000;
                    trickCount = 1;
                    replayMaxTrick = true;
                    break;
                default:
                    break;
            }
        }
        // The sum is multiplied by the number of tricks, then capped at 1000 before it becomes
        // boost. A rotation of 200 plus a held trick of 50 gives 250 * 2 = 500, so the boost is
        // 50.
        int total = points * trickCount;
        if (total != 0) {
            addOpponentBoost((total > 1000 ? 1000 : total) / 10);
        }
    }

    // Entries hold the trick type in the low byte and its value in the high byte.
    public static final void addReplayTrick(int type, int value) {
        for (int slot = 0; slot < 8; slot++) {
            if (replayTricks[slot] == -1) {
                // Trick types stay at 11 or below, so the low byte is never 0xff and a stored
                // entry never equals the -1 empty marker. A negative value keeps its sign through
                // the short cast, so entry >> 8 gives it back. When all 8 slots are full, the
                // trick is dropped.
                replayTricks[slot] = (short) (0xffff & (type | value << 8));
                return;
            }
        }
    }

    // Angles are fixed point radians; (angle * 57) >> 12 gives degrees.
    public static final void trackReplayTricks(int vertical, int horizontal) {
        if (!bodyGrounded[7] && !bodyGrounded[6] && !bodyGrounded[8]) {
            if (!replayInAir) {
                replayInAir = true;
                replayStateTick = tick;
                replayTrickState = 2;
                replayStartAngle = (angles[5] * 57) >> 12;
                replayStateAngle = (angles[5] * 57) >> 12;
                clearReplayTricks();
                replayIdleFrames = 0;
                replayLastFlipAngle = (angles[5] * 57) >> 12;
                replayFlipped = false;
                replayMaxTrick = false;
                replayTrickCount = 0;
                replayAirFlag = false;
            } else if (replayTrickState == 2 && vertical == 1) {
                replayTrickState = 1;
                replayStateTick = tick;
                replayStateAngle = (angles[5] * 57) >> 12;
                replayIdleFrames = 0;
            } else if (replayTrickState == 1) {
                // Letting go for 1 to 3 frames and pressing again gives state 4. Holding without
                // letting go for more than 2 ticks gives state 3. After 4 idle frames, the state
                // falls back to 2.
                if (vertical == 1 && replayIdleFrames >= 1 && replayIdleFrames < 4) {
                    replayTrickState = 4;
                    replayStateTick = tick;
                    replayIdleFrames = 0;
                } else if (vertical == 1 && replayIdleFrames == 0 && tick - replayStateTick > 2) {
                    replayTrickState = 3;
                    replayStateTick = tick;
                    replayIdleFrames = 0;
                } else if (replayIdleFrames >= 4) {
                    replayTrickState = 2;
                    replayIdleFrames = 0;
                }
            } else {
                // A held trick becomes 5 or 6 once the bike has turned more than 180 degrees since
                // the hold began.
                if (replayTrickState >= 3 && replayTrickState <= 4 && ((angles[5] * 57) >> 12) - replayStateAngle > 180) {
                    replayTrickState += 2;
                    replayIdleFrames = 0;
                } else if (replayTrickState >= 5 && replayTrickState <= 6) {
                    int angle = (angles[5] * 57) >> 12;
                    int threshold = replayFlipped ? 270 : 180;
                    // A flip counts after more than 180 degrees from the last counted angle, or
                    // more than 270 after the first flip. It also needs the angle mod 360 at 0 to
                    // 90 or at least 180. Java's % keeps the sign, so negative angles always pass
                    // that second test.
                    if (angle - replayLastFlipAngle > threshold && (angle % 360 <= 90 || angle % 360 >= 180)) {
                        registerReplayTrick(replayTrickState, angle - replayStateAngle);
                        replayLastFlipAngle = angle;
                        replayFlipped = true;
                        replayTrickCount++;
                    }
                    if (horizontal != 1 && vertical != 1) {
                        replayTrickState += 4;
                    }
                } else if (replayTrickState >= 3 && replayTrickState <= 4 && replayIdleFrames > 4 && horizontal != 1 && vertical != 1) {
                    replayTrickState += 4;
                } else if (replayTrickState >= 7 && replayTrickState <= 8) {
                    registerReplayTrick(replayTrickState, tick - replayStateTick);
                    replayTrickState = 2;
                    replayIdleFrames = 0;
                    replayTrickCount++;
                } else if (replayTrickState >= 9 && replayTrickState <= 10) {
                    replayStartAngle = (angles[5] * 57) >> 12;
                    replayTrickState = 2;
                    replayIdleFrames = 0;
                }
            }
            if (replayTrickState == 2) {
                int angle = (angles[5] * 57) >> 12;
                int threshold = replayFlipped ? 270 : 180;
                if (angle - replayLastFlipAngle > threshold && (angle % 360 <= 90 || angle % 360 >= 180)) {
                    registerReplayTrick(replayTrickState, angle - replayStartAngle);
                    replayLastFlipAngle = angle;
                    replayFlipped = true;
                    replayTrickCount++;
                } else if (angle - replayLastFlipAngle < -270) {
                    replayTrickState = 11;
                    registerReplayTrick(replayTrickState, angle - replayLastFlipAngle);
                    replayLastFlipAngle = angle;
                    replayTrickState = 2;
                }
            }
            if (vertical == 0) {
                replayIdleFrames++;
                return;
            }
        } else if (replayInAir) {
            replayInAir = false;
            replayLanded = true;
            // Landing in any held state (3 to 10) writes 10000 into the angle and clears the
            // landed flag, so updateReplay scores nothing for this jump.
            if (replayTrickState >= 3 && replayTrickState <= 10) {
                angles[5] = 10000;
                replayLanded = false;
            }
            replayTrickState = -1;
            replayFlipped = false;
        }
    }

    public static final void registerReplayTrick(int state, int amount) {
        switch (state) {
            case 0:
                addReplayTrick(0, amount);
                return;
            case 2:
                addReplayRotation(2, amount);
                return;
            case 5:
                addReplayRotation(5, amount);
                return;
            case 6:
                addReplayRotation(6, amount);
                break;
            case 7:
                addReplayTrick(3, 0);
                return;
            case 8:
                addReplayTrick(4, 0);
                return;
            case 11:
                addReplayRotation(11, amount);
                return;
            default:
                break;
        }
    }

    public static final void addReplayRotation(int type, int degrees) {
        // Integer division truncates toward zero: 400 degrees gives 1, 200 gives 0, -400 gives -1.
        addReplayTrick(type, degrees / 360);
    }

    public static final void updateRiderPose(int horizontal) {
        // Pose follows the replay trick state: 4 and 6 show 3 then 4 after 2 ticks, 8 and 10 show
        // 3, 3 and 5 show 5 then 6, 1, 7 and 9 show 5. Only otherwise does steering pick pose 1 or
        // 2.
        if (replayTrickState != 4 && replayTrickState != 6) {
            if (replayTrickState != 8 && replayTrickState != 10) {
                if (replayTrickState != 3 && replayTrickState != 5) {
                    if (replayTrickState != 1 && replayTrickState != 7 && replayTrickState != 9) {
                        if (replayTrickState != 12) {
                            if (horizontal < 0) {
                                riderPose = 1;
                                return;
                            }
                            if (horizontal > 0) {
                                riderPose = 2;
                                return;
                            }
                        }
                        riderPose = 0;
                        return;
                    }
                    riderPose = 5;
                    return;
                }
                riderPose = tick - replayStateTick < 2 ? 5 : 6;
                return;
            }
            riderPose = 3;
            return;
        }
        riderPose = tick - replayStateTick < 2 ? 3 : 4;
    }

    public static final void resetPlayerTricks() {
        playerInAir = false;
        playerStartAngle = 0;
        playerStartX = -1;
        playerTrickState = -1;
        playerIdleFrames = 0;
        clearPlayerTricks();
    }

    public static final void clearPlayerTricks() {
        for (int i = 0; i < 8; i++) {
            playerTricks[i] = -1;
        }
    }

    public static final void appendMultiplied(int multiplier, int points) {
        // '0' + multiplier makes a single character, then " [ " and the points.
        textBuffer.append((char) (48 + multiplier));
        textBuffer.append(' ');
        textBuffer.append('[');
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(points));
    }

    public static final void scorePlayerTricks() {
        int trickCount = 0;
        int points = 0;
        int previousScore = score;
        textBuffer.setLength(0);
        playerMaxTrick = false;
        flipScored = false;
        comboBScored = false;
        comboAScored = false;
        for (int slot = 0; slot < 8 && playerTricks[slot] != -1 && !playerMaxTrick; slot++) {
            short entry = playerTricks[slot];
            int type = 0xff & entry;
            int value = entry >> 8;
            // A separator goes in before every non-distance trick after the first counted one. If
            // the trick turns out to be a repeat, the separator is cut off again below.
            if (type != 0 && trickCount > 0) {
                textBuffer.append(" + ");
            }
            switch (type) {
                case 0:
                    // Jump distance only scores when it is the first entry and longer than 20. It
                    // adds 25 straight to the score, outside the multiplied points, so on its own
                    // it earns no boost.
                    if (trickCount == 0 && value > 20) {
                        textBuffer.append(getName(67));
                        score += 25;
                    }
                    break;
                case 2:
                    if (!flipScored) {
                        // Each rotation type is scored once, using the value from the last slot
                        // that holds that type.
                        for (int k = 7; k >= 0; k--) {
                            if ((0xff & playerTricks[k]) == type) {
                                value = playerTricks[k] >> 8;
                                break;
                            }
                        }
                        trickCount++;
                        int multiplier = value == 0 ? 1 : value << 1;
                        if (multiplier > 1) {
                            appendMultiplied(multiplier, 200);
                        } else {
                            textBuffer.append(200);
                        }
                        points += multiplier * 200;
                        if (gameMode == 3) {
                            completeLesson2();
                        }
                        flipScored = true;
                        break;
                    }
                    // This removes the three-character " + " added for a rotation type already
                    // scored.
                    textBuffer.setLength(textBuffer.length() - 3);
                    break;
                case 3:
                    {
                        textBuffer.append(50);
                        trickCount++;
                        points += 50;
                        if (gameMode == 3) {
                            completeLesson3();
                        }
                        break;
                    }
                case 4:
                    {
                        textBuffer.append(150);
                        trickCount++;
                        points += 150;
                        if (gameMode == 3) {
                            completeLesson4();
                        }
                        break;
                    }
                case 5:
                    if (!comboAScored) {
                        for (int k = 7; k >= 0; k--) {
                            if ((0xff & playerTricks[k]) == type) {
                                value = playerTricks[k] >> 8;
                                break;
                            }
                        }
                        trickCount++;
                        int multiplier = value == 0 ? 1 : value << 1;
                        if (multiplier > 1) {
                            appendMultiplied(multiplier, 550);
                        } else {
                            textBuffer.append(550);
                        }
                        points += multiplier * 550;
                        if (gameMode == 3) {
                            completeLesson5();
                        }
                        comboAScored = true;
                        break;
                    }
                    textBuffer.setLength(textBuffer.length() - 3);
                    break;
                case 6:
                    if (!comboBScored) {
                        for (int k = 7; k >= 0; k--) {
                            if ((0xff & playerTricks[k]) == type) {
                                value = playerTricks[k] >> 8;
                                break;
                            }
                        }
                        trickCount++;
                        int multiplier = value == 0 ? 1 : value << 1;
                        if (multiplier > 1) {
                            appendMultiplied(multiplier, 750);
                        } else {
                            textBuffer.append(750);
                        }
                        points += multiplier * 750;
                        if (gameMode == 3) {
                            completeLesson5();
                        }
                        comboBScored = true;
                        break;
                    }
                    textBuffer.setLength(textBuffer.length() - 3);
                    break;
                case 11:
                    {
                        // Type 11 throws away any text built so far and sets the combo to one
                        // trick worth 1000.
                        textBuffer.setLength(0);
                        textBuffer.append(1000);
                        points = 1000;
                        trickCount = 1;
                        playerMaxTrick = true;
                        break;
                    }
                default:
                    break;
            }
        }
        if (textBuffer.length() > 0) {
            // For a combo the text gets a prefix of the count as one digit, then " [ (", and ")"
            // at the end. The count is at most 8 slots.
            if (trickCount > 1) {
                textBuffer.append(")");
                textBuffer.insert(0, "(");
                textBuffer.insert(0, ' ');
                textBuffer.insert(0, '[');
                textBuffer.insert(0, ' ');
                textBuffer.insert(0, (char) (48 + trickCount));
                if (gameMode == 3) {
                    completeLesson5();
                }
            }
            if (gameMode == 2) {
                showMessage(textBuffer.toString(), 0, 800, false);
            }
            // Points are multiplied by the trick count after the text is built, which makes the
            // shown pieces differ from the total added.
            points *= trickCount;
            score += points;
        }
        if (score != previousScore) {
            // Boost follows the capped combo points, e.g. 1500 points give 100. A change made only
            // by the distance bonus gives none.
            if (points != 0 && trickCount >= 1) {
                addBoost((points > 1000 ? 1000 : points) / 10);
            }
            if (gameMode == 2) {
                updateScoreText();
            }
        }
    }

    public static final void addPlayerTrick(int type, int value) {
        for (int slot = 0; slot < 8; slot++) {
            if (playerTricks[slot] == -1) {
                playerTricks[slot] = (short) (0xffff & (type | value << 8));
                return;
            }
        }
    }

    public static final void trackPlayerTricks(int vertical, int horizontal) {
        // The player bike uses angle index 0 and bodyGrounded 1 to 3. The replay copy uses index 5 and
        // bodyGrounded 6 to 8.
        if (!bodyGrounded[2] && !bodyGrounded[1] && !bodyGrounded[3]) {
            if (!playerInAir) {
                playerInAir = true;
                playerStartX = bodyPosX[0];
                playerStateTick = tick;
                playerTrickState = 2;
                playerStartAngle = (angles[0] * 57) >> 12;
                playerStateAngle = (angles[0] * 57) >> 12;
                clearPlayerTricks();
                playerIdleFrames = 0;
                textBuffer.setLength(0);
                playerLastFlipAngle = (angles[0] * 57) >> 12;
                playerFlipped = false;
                playerMaxTrick = false;
                playerAirFlag = false;
                playerTrickCount = 0;
            } else if (playerTrickState == 2 && vertical == 1) {
                playerTrickState = 1;
                playerStateTick = tick;
                playerStateAngle = (angles[0] * 57) >> 12;
                playerIdleFrames = 0;
            } else if (playerTrickState == 1) {
                if (vertical == 1 && playerIdleFrames >= 1 && playerIdleFrames < 4) {
                    playerTrickState = 4;
                    playerStateTick = tick;
                    playerIdleFrames = 0;
                } else if (vertical == 1 && playerIdleFrames == 0 && tick - playerStateTick > 2) {
                    playerTrickState = 3;
                    playerStateTick = tick;
                    playerIdleFrames = 0;
                } else if (playerIdleFrames >= 4) {
                    playerTrickState = 2;
                    playerIdleFrames = 0;
                }
            } else {
                if (playerTrickState >= 3 && playerTrickState <= 4 && ((angles[0] * 57) >> 12) - playerStateAngle > 180) {
                    playerTrickState += 2;
                    playerIdleFrames = 0;
                } else if (playerTrickState >= 5 && playerTrickState <= 6) {
                    int angle = (angles[0] * 57) >> 12;
                    int threshold = playerFlipped ? 270 : 180;
                    if (angle - playerLastFlipAngle > threshold && (angle % 360 <= 90 || angle % 360 >= 180)) {
                        registerPlayerTrick(playerTrickState, angle - playerStateAngle);
                        playerLastFlipAngle = angle;
                        playerFlipped = true;
                        playerTrickCount++;
                    }
                    if (horizontal != 1 && vertical != 1) {
                        playerTrickState += 4;
                    }
                } else if (playerTrickState >= 3 && playerTrickState <= 4 && playerIdleFrames > 4 && horizontal != 1 && vertical != 1) {
                    playerTrickState += 4;
                } else if (playerTrickState >= 7 && playerTrickState <= 8) {
                    registerPlayerTrick(playerTrickState, tick - playerStateTick);
                    playerTrickState = 2;
                    playerIdleFrames = 0;
                    playerTrickCount++;
                } else if (playerTrickState >= 9 && playerTrickState <= 10) {
                    playerStartAngle = (angles[0] * 57) >> 12;
                    playerTrickState = 2;
                    playerIdleFrames = 0;
                }
            }
            if (playerTrickState == 2) {
                int angle = (angles[0] * 57) >> 12;
                int threshold = playerFlipped ? 270 : 180;
                if (angle - playerLastFlipAngle > threshold && (angle % 360 <= 90 || angle % 360 >= 180)) {
                    registerPlayerTrick(playerTrickState, angle - playerStartAngle);
                    playerLastFlipAngle = angle;
                    playerFlipped = true;
                    playerTrickCount++;
                } else if (angle - playerLastFlipAngle < -270) {
                    playerTrickState = 11;
                    registerPlayerTrick(playerTrickState, angle - playerLastFlipAngle);
                    playerLastFlipAngle = angle;
                    playerTrickState = 2;
                }
            }
            if (vertical == 0) {
                playerIdleFrames++;
                return;
            }
        } else if (playerInAir) {
            playerInAir = false;
            playerLanded = true;
            // Landing in a held state writes 10000 into the angle and clears playerLanded. This
            // also skips the distance entry below.
            if (playerTrickState >= 3 && playerTrickState <= 10) {
                angles[0] = 10000;
                playerLanded = false;
            }
            // Jump distance is recorded only in game mode 2, and only after a clean landing.
            if (gameMode == 2 && playerLanded) {
                // Positions are fixed point with 12 fraction bits. A move of 90112 is 22 units,
                // which passes the distance test of more than 20.
                int distance = (bodyPosX[0] - playerStartX) >> 12;
                registerPlayerTrick(0, distance < 0 ? -distance : distance);
            }
            playerTrickState = -1;
            playerFlipped = false;
        }
    }

    public static final void registerPlayerTrick(int state, int amount) {
        textBuffer.setLength(0);
        // Every trick after the first in the same jump is shown with a leading "+ ", unless a type
        // 11 trick has already taken over.
        if (playerTrickCount > 0 && !playerMaxTrick) {
            textBuffer.append("+ ");
        }
        switch (state) {
            case 0:
                addPlayerTrick(0, amount);
                return;
            case 2:
                addBoost(1);
                showRotationTrick(62, 2, amount);
                return;
            case 5:
                addBoost(1);
                showRotationTrick(65, 5, amount);
                return;
            case 6:
                addBoost(1);
                showRotationTrick(66, 6, amount);
                break;
            case 7:
                {
                    addBoost(1);
                    textBuffer.append(getName(63));
                    addPlayerTrick(3, 0);
                    showMessage(textBuffer.toString(), 1, 800, false);
                    return;
                }
            case 8:
                {
                    addBoost(1);
                    textBuffer.append(getName(64));
                    addPlayerTrick(4, 0);
                    showMessage(textBuffer.toString(), 1, 800, false);
                    return;
                }
            case 11:
                textBuffer.setLength(0);
                addBoost(1);
                showRotationTrick(68, 11, amount);
                return;
            default:
                break;
        }
    }

    public static final void showRotationTrick(int textId, int type, int degrees) {
        int turns = degrees / 360;
        if (turns >= 1) {
            // This drops the '+' of the "+ " prefix. The shown count is turns + 1, so 400 degrees
            // shows the digit 2.
            textBuffer.deleteCharAt(0);
            textBuffer.append((char) (48 + (turns + 1)));
            textBuffer.append(' ');
            textBuffer.append('[');
            textBuffer.append(' ');
            textBuffer.append(getName(textId));
            showMessage(textBuffer.toString(), 0, 800, false);
            addPlayerTrick(type, turns);
            return;
        }
        // A negative turn count replaces any "+ " prefix with the name alone.
        if (turns < 0) {
            textBuffer.setLength(0);
            textBuffer.append(getName(textId));
            showMessage(textBuffer.toString(), 0, 800, false);
            addPlayerTrick(type, turns);
            return;
        }
        textBuffer.append(getName(textId));
        showMessage(textBuffer.toString(), 1, 800, false);
        addPlayerTrick(type, turns);
    }

    public static final void addBoost(int amount) {
        boostFlashFrames = 2;
        // An amount of exactly 1 only sets the flash. The per-trick calls in registerPlayerTrick
        // therefore never change boost, and only the scored total does.
        if (amount != 1) {
            boost += amount;
            boost = boost > 100 ? 100 : boost;
            // Boost stays within 0 to 100 and maps to a bar of 30 to 120. For example, boost 50
            // gives 30 + 50 * 90 / 100 = 75.
            boostDuration = 30 + boost * 100 / 100 * 90 / 100;
            boostStart = tick;
            textBuffer.setLength(0);
            textBuffer.append(getName(31));
            replacePlaceholder(textBuffer, 0, String.valueOf(boost));
            showMessage(textBuffer.toString(), 1, 800, false);
        }
    }
   public static int nextGameState;
   // Roughly 0.01 in 12-bit fixed point. The spark effects multiply the physics' downward
   // dampingRate by it (mulFixed) to get the drop of a particle, so that a small spark falls
   // back to about its start height by the end of its life.
   public static final int GRAVITY_SCALE = 41;
   public static int[] entitySpeed;
   public static boolean allUnlocked;
   public static boolean maxedOut;
   public static int[] lapTimes;
   public static byte category;
   public static byte subCategory;
   public static byte unlockFlags;
   public static boolean playerWon;
   public static int playerRiderPose;
   public static int landingBonus;
   public static int crashCount;
   public static int bestLap;
   public static int raceTimer;
   public static int finishTime;
   public static int bestTime;
   public static int lapStart;
   public static int trickId;
   public static int trickValue;
   public static int opponentBoost;
   public static int boostStart;
   public static int opponentBoostStart;
   public static int boostDuration;
   public static int opponentBoostDuration;
   public static byte tournamentCounter;
   public static byte tournamentStatus;
   public static byte[] riderScores = new byte[16];
   public static byte[] ranking = new byte[16];
   public static byte[] bracketLeft = new byte[8];
   public static byte[] bracketRight = new byte[8];
   public static byte[] playedLeft = new byte[8];
   public static byte[] playedRight = new byte[8];
   public static byte[] matchWinners = new byte[8];
   public static byte playedCup;
   public static byte cupIndex;
   public static byte playedRound;
   public static byte roundIndex;
   public static boolean firstCupCompleted;
   public static boolean secondCategoryUnlocked;
   public static boolean firstCategoryUnlocked;
   public static int skipCount;
   public static int randomCounter;

   public static final void addOpponentBoost(int amount) {
      // A bonus of exactly 1 is ignored.
      if (amount != 1) {
         opponentBoost += amount;
         opponentBoost = opponentBoost > 100 ? 100 : opponentBoost;
         // The duration runs from 30 to 120 frames. For example, bonus 50 gives 30 + 45 = 75.
         opponentBoostDuration = 30 + opponentBoost * 100 / 100 * 90 / 100;
         opponentBoostStart = tick;
      }
   }

   public static final void resetBoost() {
      boost = 0;
      // -1 marks the effect as inactive, and updateTimedEffects skips it.
      boostStart = -1;
   }

   public static final void resetOpponentBoost() {
      opponentBoost = 0;
      opponentBoostStart = -1;
   }

   // Ends boost and bonus once their duration in frames has run out.
   public static final void updateTimedEffects() {
      if (boostStart != -1 && tick - boostStart > boostDuration) {
         resetBoost();
      }
      if (opponentBoostStart != -1 && tick - opponentBoostStart > opponentBoostDuration) {
         resetOpponentBoost();
      }
   }

   public static final int percentToCount(int percent) {
      if (maxedOut) {
         return 3;
      }
      // The count is 0..3, and any positive percent gives at least 1. For example, 20% gives 0,
      // raised to 1.
      int count = percent * 3 / 100;
      return percent > 0 && count == 0 ? 1 : count;
   }

   public static final int percentToDuration(int percent) {
      if (maxedOut) {
         return 18000;
      }
      int duration = percent * 18000 / 100;
      // Any positive percent gets at least 4000. For example, 10% gives 1800, raised to 4000, and
      // 50% gives 9000.
      return percent > 0 && duration < 4000 ? 4000 : duration;
   }

   public static final void setAnimation(boolean isPlayer, int direction) {
      if (isPlayer) {
         if (playerTrickState == 4 || playerTrickState == 6) {
            // States 4 and 6 show frame 3 for their first two frames and frame 4 after that.
            // States 3 and 5 do the same with frames 5 and 6.
            playerRiderPose = tick - playerStateTick < 2 ? 3 : 4;
         } else if (playerTrickState == 8 || playerTrickState == 10) {
            playerRiderPose = 3;
         } else if (playerTrickState == 3 || playerTrickState == 5) {
            playerRiderPose = tick - playerStateTick < 2 ? 5 : 6;
         } else if (playerTrickState == 1 || playerTrickState == 7 || playerTrickState == 9) {
            playerRiderPose = 5;
         } else if (playerTrickState == 12) {
            playerRiderPose = 0;
         } else if (direction < 0) {
            playerRiderPose = 1;
         } else if (direction > 0) {
            playerRiderPose = 2;
         } else {
            playerRiderPose = 0;
         }
         return;
      }
      if (direction < 0) {
         riderPose = 1;
         return;
      }
      if (direction > 0) {
         riderPose = 2;
         return;
      }
      riderPose = 0;
   }

   public static final void saveBracket() {
      for (int m = 0; m < 8; m++) {
         // Copies the pairings into the played arrays, which are what scoring reads after the
         // bracket arrays move on.
         playedLeft[m] = bracketLeft[m];
         playedRight[m] = bracketRight[m];
      }
      playedCup = cupIndex;
      playedRound = roundIndex;
   }

   public static final void resetTournament() {
      tournamentCounter = 0;
      tournamentStatus = 0;
      cupIndex = 0;
      roundIndex = 0;
      playedCup = cupIndex;
      playedRound = roundIndex;
      for (int r = 0; r < 16; r++) {
         riderScores[r] = 0;
      }
      clearBracket();
      careerActive = false;
   }

   public static final void clearBracket() {
      for (int m = 0; m < 8; m++) {
         // -1 marks an empty bracket slot.
         bracketLeft[m] = -1;
         bracketRight[m] = -1;
      }
   }

   public static final void resetMatchResults() {
      playedCup = 0;
      playedRound = 0;
      for (int m = 0; m < 8; m++) {
         matchWinners[m] = -1;
      }
      firstCupCompleted = false;
      secondCategoryUnlocked = false;
      firstCategoryUnlocked = false;
   }

   // Pairs the 16 riders at random into 8 matches; the player (rider 0) always takes the first slot.
   public static final void seedBracket() {
      boolean[] free = new boolean[16];
      for (int r = 0; r < 16; r++) {
         free[r] = true;
      }
      for (int m = 0; m < 8; m++) {
         int rider = hashRandom(16);
         // Rider 0 is forced into the first slot. The rejection loops always end because 16 riders
         // exactly fill 8 matches.
         if (m == 0) {
            rider = 0;
         }
         while (!free[rider]) {
            rider = hashRandom(16);
         }
         free[rider] = false;
         bracketLeft[m] = (byte) rider;
         int opponent = hashRandom(16);
         while (!free[opponent]) {
            opponent = hashRandom(16);
         }
         free[opponent] = false;
         bracketRight[m] = (byte) opponent;
      }
   }

   public static final void advanceTournament() {
      // In mode 0 a cup ends after the final (round 3) or as soon as the player loses. In other
      // modes cupFinished is false, so a single cup is played to its final.
      boolean cupFinished = gameMode == 0 && (playedRound == 3 || !playerWon);
      // Scoring has to run first. It reads the played bracket and matchWinners before the bracket
      // arrays are rewritten below.
      scoreRound();
      if (roundIndex < 3 && !cupFinished) {
         roundIndex++;
         // Rounds 1, 2 and 3 have 4, 2 and 1 matches. Winners of matches 2k and 2k+1 meet in match
         // k, so the player stays in slot 0.
         int matches = 16 >> roundIndex >> 1;
         int winner = 0;
         for (int m = 0; m < matches; m++) {
            bracketLeft[m] = matchWinners[winner];
            winner++;
            bracketRight[m] = matchWinners[winner];
            winner++;
         }
         return;
      }
      // Up to three cups are played, indices 0..2. Each new cup redraws the bracket from all 16
      // riders.
      if (cupIndex < 2 && cupFinished) {
         cupIndex++;
         roundIndex = 0;
         clearBracket();
         seedBracket();
         return;
      }
      careerActive = false;
      finishTournament();
   }

   public static final void finishTournament() {
      boolean playerLeads = isPlayerLeading();
      // Bit 2 is set only on the very first finished tournament, while no flag is set yet.
      if (unlockFlags == 0) {
         unlockFlags |= 2;
         firstCupCompleted = true;
      }
      if (category == 0 && subCategory == 0 && playerLeads && (unlockFlags & 1) == 0) {
         careerProgress = 1;
         unlockFlags |= 1;
         firstCategoryUnlocked = true;
      } else if (category == 0 && subCategory == 1 && playerLeads && careerProgress < 2) {
         careerProgress = 2;
      } else if (category == 1 && subCategory == 0 && playerLeads && (unlockFlags & 4) == 0) {
         freestyleProgress = 1;
         unlockFlags |= 4;
         secondCategoryUnlocked = true;
      } else if (category == 1 && subCategory == 1 && playerLeads && freestyleProgress < 2) {
         freestyleProgress = 2;
      }
      if (playerLeads) {
         // The win slot is category*2 + subCategory. For example, category 1 at subCategory 1 gives
         // slot 3.
         recordCupWin((category << 1) + subCategory);
      }
   }

   public static final void awardMatch(int match) {
      // The winner is credited by rider id, whichever slot it held.
      if (matchWinners[match] == playedLeft[match]) {
         riderScores[playedLeft[match]]++;
         return;
      }
      riderScores[playedRight[match]]++;
   }

   public static final void scoreRound() {
      // The player always plays match 0, so only matches 1 onward are awarded from results. Round
      // 3 is the final and has no other match.
      if (playerWon) {
         riderScores[0]++;
         if (playedRound == 2) {
            awardMatch(1);
            return;
         }
         if (playedRound == 1) {
            for (int m = 1; m < 4; m++) {
               awardMatch(m);
            }
            return;
         }
         if (playedRound == 0) {
            for (int m = 1; m < 8; m++) {
               awardMatch(m);
            }
            return;
         }
      } else {
         // The player is always the left rider of match 0, so a loss credits the right one.
         riderScores[playedRight[0]]++;
         if (playedRound == 3) {
            return;
         }
         // The player is out, so the remaining rounds are simulated.
         if (playedRound == 2) {
            awardMatch(1);
            // Simulated matches only add points and never touch the bracket arrays.
            simulateMatch(matchWinners[0], matchWinners[1]);
            return;
         }
         if (playedRound == 1) {
            for (int m = 1; m < 4; m++) {
               awardMatch(m);
            }
            simulateMatch(simulateMatch(matchWinners[0], matchWinners[1]), simulateMatch(matchWinners[2], matchWinners[3]));
            return;
         }
         if (playedRound == 0) {
            for (int m = 1; m < 8; m++) {
               awardMatch(m);
            }
            simulateMatch(simulateMatch(simulateMatch(matchWinners[0], matchWinners[1]), simulateMatch(matchWinners[2], matchWinners[3])), simulateMatch(simulateMatch(matchWinners[4], matchWinners[5]), simulateMatch(matchWinners[6], matchWinners[7])));
         }
      }
   }

   // Picks a winner at random, favouring the rider with the higher score.
   public static final byte simulateMatch(byte left, byte right) {
      int threshold = 128;
      if (riderScores[right] < riderScores[left]) {
         threshold = 32;
      } else if (riderScores[right] > riderScores[left]) {
         threshold = 224;
      }
      // Left wins only when the roll exceeds the threshold. A threshold of 32 favours the left
      // rider, 224 the right, and 128 is about even. The winner's added point makes later
      // simulated matches lean its way too.
      if (hashRandom(256) > threshold) {
         riderScores[left]++;
         return left;
      }
      riderScores[right]++;
      return right;
   }

   public static final void sortRanking() {
      for (int r = 0; r < ranking.length; r++) {
         ranking[r] = (byte) r;
      }
      for (int length = ranking.length; length > 0; length--) {
         for (int r = 0; r < length - 1; r++) {
            // This is a descending bubble sort. Ties are never swapped, so a lower rider number
            // stays ahead.
            if (riderScores[ranking[r]] < riderScores[ranking[r + 1]]) {
               byte swap = ranking[r];
               ranking[r] = ranking[r + 1];
               ranking[r + 1] = swap;
            }
         }
      }
   }

   public static final void completeLesson1() {
      if (currentTrack == 1) {
         endRace(true);
      }
   }

   public static final void completeLesson0() {
      if (currentTrack == 0) {
         endRace(true);
      }
   }

   public static final void completeLesson2() {
      if (currentTrack == 2) {
         endRace(true);
      }
   }

   public static final void completeLesson3() {
      if (currentTrack == 3) {
         endRace(true);
      }
   }

   public static final void completeLesson4() {
      if (currentTrack == 4) {
         endRace(true);
      }
   }

   public static final void completeLesson5() {
      if (currentTrack == 5) {
         endRace(true);
      }
   }

   public static final void showRaceResult() {
      showMessage(getName(playerWon ? 21 : 22), 2, 2000, true);
   }

   public static String getHeaderText() {
      return getName(198);
   }

   public static String getSelectedItemText() {
      return getName(56 + getFocusIndex());
   }

   public static void applyCheat(int code) {
      if (cheatsEnabled) {
         int screen = getPage();
         switch (code) {
            case 4369:
               unlockFlags = 7;
               return;
            case 4370:
               unlockedTracks = 4095;
               unlockedArenas = 63;
               return;
            case 4371:
               // Codes that end the race act only on screen 70.
               if (screen == 70) {
                  endRace(true);
                  return;
               }
               break;
            case 4372:
               if (screen == 70) {
                  endRace(false);
                  return;
               }
               break;
            case 4373:
               allUnlocked = true;
               careerProgress = 2;
               freestyleProgress = 2;
               break;
            default:
               break;
         }
      }
   }

   public static final int getGameDataState() {
      return gameState;
   }

   public static final void resetSkipCount() {
      if (skipCount >= 3) {
         onSkipLimit();
      }
      // The count restarts at 1, not 0.
      skipCount = 1;
   }

   // Cheap pseudo-random value in [0, bound) derived from a running counter.
   public static final int hashRandom(int bound) {
      randomCounter++;
      // Masking the sign bit keeps the value non-negative before the modulo. Bound must be
      // positive.
      return ((randomCounter ^ 0xdeece66d) * -554899859 + 11 & 0x7fffffff) % bound;
   }

   public static final void drawSparks(EffectsPlayer effect) {
      Graphics g = graphics;
      int count = effect.count;
      int size = 16;
      // Reseeding from the effect on every draw replays the same random sequence. Each particle
      // then keeps its distance, lifetime and side offset from frame to frame instead of
      // flickering.
      EffectsPlayer.setSeed(effect.seed);
      // Progress is the effect's elapsed fraction in 1024ths. The denominator must not be zero.
      int progress = (effect.getNumerator() << 10) / effect.getDenominator();
      int centerX = effect.x;
      int centerY = effect.y;
      int dirX = effect.spread;
      int dirY = effect.angle;
      if (scenerySet == 1) {
         size = 9;
      }

      for (int n = 0; n < count; n++) {
         int dist = EffectsPlayer.nextInt(50000);
         int life = 512 + EffectsPlayer.nextInt(512);
         int offX = (dist * dirX >> 10) * progress >> 10;
         int offY = (dist * dirY >> 10) * progress >> 10;
         int side = -256 + EffectsPlayer.nextInt(512);
         // Perpendicular to the travel direction, scaled by side/1024. Side ranges over -256..255,
         // so the drift is up to a quarter of the travel distance either way.
         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = centerX + offX + sideX;
         int posY = centerY + offY + sideY;
         int age;
         // A particle lives for 512..1023 of the 1024 progress steps. Age is its own elapsed
         // fraction in 1024ths, and once progress reaches its life it stops being drawn.
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int radius;
            // The radius grows and then shrinks back to 0. With size 16 it rises to 8 and then
            // turns over, since values above 7 become 15 - radius.
            if ((radius = size * age >> 10) > size - 1 >> 1) {
               radius = size - 1 - radius;
            }

            int shade;
            // Shade runs 0..5 and is folded to 0,1,2,1,1,1, so only three colours per scenerySet are
            // used. This is why the palette index is scenerySet*3 + shade.
            if ((shade = 6 * age >> 10) > 2) {
               shade = 1;
            }

            g.setColor(Palette.shades[scenerySet * 3 + shade]);
            // World to screen: coordinates are scaled by 12/4096 and offset by about 160 and 110
            // pixels (54613*12>>12 = 159, 37546*12>>12 = 109). Y is subtracted from the camera, so
            // world Y grows upward while screen Y grows downward.
            drawDot(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - posY) * 12 >> 12, radius);
         }
      }

   }

   public static final void drawRings(EffectsPlayer effect) {
      Graphics g = graphics;
      int count = effect.count;
      EffectsPlayer.setSeed(effect.angle);
      int progress = (effect.getNumerator() << 10) / effect.getDenominator();
      int entity = effect.x;
      int originX = bodyPosX[entity];
      int originY = bodyPosY[entity] + 1000;
      int direction = effect.y;
      int range = effect.spread;
      int dirX = -scaledSine(direction, 1024);
      int dirY = -scaledSine(direction + 90, 1024);

      for (int n = 0; n < count; n++) {
         int dist = (range >> 1) + EffectsPlayer.nextInt(range >> 1);
         int life = 512 + EffectsPlayer.nextInt(512);
         g.setColor(Palette.tints[scenerySet]);
         int offX = (dist * dirX >> 10) * progress >> 10;
         int offY = (dist * dirY >> 10) * progress >> 10;
         // Side is only 0..511 here, so the drift always goes to one side of the travel direction.
         int side = EffectsPlayer.nextInt(512);
         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = originX + offX + sideX;
         int posY = originY + offY + sideY;
         int age;
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int size;
            // The size steps 0,1,2,2,1,0 over the particle's life.
            if ((size = 6 * age >> 10) > 2) {
               size = 5 - size;
            }

            fillRect(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - posY) * 12 >> 12, size, size);
         }
      }

   }

   public static final void drawSmoke(EffectsPlayer effect) {
      Graphics g = graphics;
      int count = effect.spread;
      EffectsPlayer.setSeed(effect.angle);
      int progress = (effect.getNumerator() << 10) / effect.getDenominator();
      int centerX = effect.x;
      int centerY = effect.y;

      for (int n = 0; n < count; n++) {
         int dist = 10000 + EffectsPlayer.nextInt(effect.count);
         int life = 512 + EffectsPlayer.nextInt(512);
         // Multiplying by 0 leaves offX at 0, so these particles travel straight up. Their only
         // horizontal spread comes from the side term.
         int offX = (dist * 0 >> 10) * progress >> 10;
         int offY = (dist * 1500 >> 10) * progress >> 10;
         int side = -400 + EffectsPlayer.nextInt(800);
         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = centerX + offX + sideX;
         int posY = centerY + offY + sideY;
         // Fall grows with the square of progress, which gives the particles a parabolic drop.
         int fall = ((mulFixed(difficultyFactor, GRAVITY_SCALE) * progress >> 10) * progress >> 10) * 15;
         int dropY = posY - fall;
         int age;
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int shade = 3 * age >> 10;
            // The streak trails by a fifth of the particle's offset and shortens to nothing as age
            // approaches 1024.
            int tailX = posX + ((offX + sideX) / 5 * (1024 - age) >> 10);
            int tailY = dropY + ((offY + sideY - fall) / 5 * (1024 - age) >> 10);
            g.setColor(Palette.glints[shade]);
            drawLine(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - dropY) * 12 >> 12, (tailX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - tailY) * 12 >> 12);
         }
      }

      // This loop keeps drawing from the random sequence where the streak loop stopped. Changing
      // the first loop's count or its number of nextInt calls reshuffles every puff.
      for (int n = 0; n < count; n++) {
         int dist = EffectsPlayer.nextInt(effect.count);
         int life = 512 + EffectsPlayer.nextInt(512);
         int offX = (dist * 0 >> 10) * progress >> 10;
         int offY = (dist * 1500 >> 10) * progress >> 10;
         int side = -256 + EffectsPlayer.nextInt(512);
         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = centerX + offX + sideX;
         int posY = centerY + offY + sideY;
         int age;
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int radius;
            if ((radius = 18 * age >> 10) > 8) {
               radius = 17 - radius;
            }

            // The index 6*age>>10 runs 0..5, so Palette.purples needs at least six entries.
            // Palette.glints needs three for the 3*age index.
            g.setColor(Palette.purples[6 * age >> 10]);
            drawDot(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - posY) * 12 >> 12, radius);
         }
      }

   }

   public static final void drawBurst(EffectsPlayer effect) {
      Graphics g = graphics;
      int count = effect.spread;
      EffectsPlayer.setSeed(effect.angle);
      int progress = (effect.getNumerator() << 10) / effect.getDenominator();
      int centerX = effect.x;
      int centerY = effect.y;

      for (int n = 0; n < count; n++) {
         int dist = 15000 + EffectsPlayer.nextInt(45000);
         int life = 512 + EffectsPlayer.nextInt(512);
         int offX = (dist * 0 >> 10) * progress >> 10;
         int offY = (dist * 1500 >> 10) * progress >> 10;
         int side = -400 + EffectsPlayer.nextInt(800);
         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = centerX + offX + sideX;
         int posY = centerY + offY + sideY;
         int fall = ((mulFixed(difficultyFactor, GRAVITY_SCALE) * progress >> 10) * progress >> 10) * 15;
         int dropY = posY - fall;
         int age;
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int shade = 3 * age >> 10;
            int tailX = posX + ((offX + sideX) / 5 * (1024 - age) >> 10);
            int tailY = dropY + ((offY + sideY - fall) / 5 * (1024 - age) >> 10);
            g.setColor(Palette.glints[shade]);
            drawLine(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - dropY) * 12 >> 12, (tailX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - tailY) * 12 >> 12);
         }
      }

      for (int n = 0; n < count << 1; n++) {
         int dist = EffectsPlayer.nextInt(35000);
         int life = 512 + EffectsPlayer.nextInt(512);
         int offX = (dist * 0 >> 10) * progress >> 10;
         int offY = (dist * 1500 >> 10) * progress >> 10;
         int side = -256 + EffectsPlayer.nextInt(512);
         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = centerX + offX + sideX;
         int posY = centerY + offY + sideY;
         int age;
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int radius;
            // The radius steps 0,1,2,2,1 across the particle's life.
            if ((radius = 5 * age >> 10) > 1) {
               radius = 4 - radius;
            }

            g.setColor(Palette.purples[6 * age >> 10]);
            drawDot(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - posY) * 12 >> 12, radius);
         }
      }

   }

   public static final void drawSpray(EffectsPlayer effect) {
      Graphics g = graphics;
      int count = effect.spread;
      int size = 8;
      boolean useGlints = false;
      // A positive timer switches to glint colours, halves the side spread and enlarges the dots.
      // For example, timer 60 gives size 8.
      if (effect.timer > 0) {
         useGlints = true;
         size = 5 + effect.timer / 20;
      }

      EffectsPlayer.setSeed(effect.angle);
      int progress = (effect.getNumerator() << 10) / effect.getDenominator();
      int originX = bodyPosX[effect.x];
      int originY = bodyPosY[effect.x];
      int dirX = scaledSine(effect.angle, 1024);
      int dirY = -scaledSine(effect.angle + 90, 1024);
      // Particles start five direction units ahead of the entity rather than at its centre.
      int startX = originX + dirX * 5;
      int startY = originY + dirY * 5;

      for (int n = 0; n < count; n++) {
         int dist = 5000 + EffectsPlayer.nextInt(effect.count);
         int life = 512 + EffectsPlayer.nextInt(512);
         int offX = (dist * dirX >> 10) * progress >> 10;
         int offY = (dist * dirY >> 10) * progress >> 10;
         int side = -256 + EffectsPlayer.nextInt(512);
         if (effect.timer > 0) {
            side >>= 1;
         }

         int sideX = (-offY >> 10) * side;
         int sideY = (offX >> 10) * side;
         int posX = startX + offX + sideX;
         int posY = startY + offY + sideY;
         int age;
         if (progress < life && (age = (progress << 10) / life) < 1024) {
            int radius;
            if ((radius = size * age >> 10) > (size >> 1) - 1) {
               radius = size - 1 - radius;
            }

            int shade = 3 * age >> 10;
            int col;
            if (!useGlints) {
               col = Palette.fades[shade];
            } else {
               col = Palette.glints[shade];
            }

            g.setColor(col);
            drawDot(g, (posX - cameraX + 54613) * 12 >> 12, (37546 + cameraY - posY) * 12 >> 12, radius);
         }
      }

   }

   // Draws a roughly round dot from up to three rectangles.
   public static final void drawDot(Graphics g, int x, int y, int radius) {
      // 180/256 is about 0.70, so the inset bars approximate a circle. For radius 4 the inset is
      // 2.
      int inset = radius * 180 >> 8;
      if (radius > 1) {
         fillRect(g, x - inset, y - radius, inset << 1, radius << 1);
         fillRect(g, x - radius, y - inset, radius - inset, inset << 1);
         fillRect(g, x + inset, y - inset, radius - inset, inset << 1);
         return;
      }
      // A radius of 0 or 1 falls back to a single square of side radius.
      fillRect(g, x - radius, y - radius, radius, radius);
   }
    public static int screenMode;
    public static int soundState;
    public static int[] bodyStates;
    public static boolean horizonFlag;
    public static int[] randomTable;
    public static boolean objectsFlag;
    public static int hudOffset;
    public static int hudTimer;
    public static short[] segmentData;
    public static byte[] levelData;
    public static byte[] levelFlags;
    public static int viewX;
    public static int viewY;
    public static int trackPixelWidth;
    public static int finishLineX;
    public static int opponentScreenX;
    public static int playerScreenX;
    public static int groundScroll;
    public static int stripScroll;
    public static int weatherScroll;
    public static int variantIndex;

    public static final void resetScenery(boolean skipEffects) {
        boostFlashFrames = -1;
        // curveNodeCount must be at least 1, because the last curve node marks the finish line and is
        // also where the effects spawn.
        finishLineX = curveNodes[curveNodeCount - 1].x * 12 >> 12;
        trackPixelWidth = trackPointCount * 24;
        // stripFrame picks the strip sprite, stripTileWidth is the strip tile spacing in pixels, and
        // half of stripHeight sets how far below the strip top the fill begins.
        stripFrame = 104 + scenerySet;
        switch (scenerySet) {
        case 0:
            stripHeight = 89;
            stripTileWidth = 132;
            break;
        case 1:
            stripHeight = 99;
            stripTileWidth = 132;
            break;
        case 2:
            stripHeight = 93;
            stripTileWidth = 132;
            break;
        default:
            break;
        }
        if (!skipEffects && (gameMode == 0 || gameMode == 1)) {
            EffectsPlayer.spawn(curveNodes[curveNodeCount - 1].x, curveNodes[curveNodeCount - 1].y);
        }
    }

    public static final void drawWorld() {
        pushRegion(20971740L);
        drawBackground();
        // world coordinates are scaled to screen pixels by 12/4096
        viewX = -((0 - cameraX + 54613) * 12 >> 12);
        viewY = -((37546 + cameraY - 75092) * 12 >> 12);
        playerScreenX = (bodyPosX[0] - cameraX + 54613) * 12 >> 12;
        if (gameMode != 2) {
            opponentScreenX = (bodyPosX[5] - cameraX + 54613) * 12 >> 12;
        }
        // Objects are split into two passes by isCarFlagSet: those without the flag go behind the
        // riders and those with it go in front, so each object is drawn once per frame.
        drawObjects(false);
        if (gameMode == 0 || gameMode == 1) {
            drawFinishPole(false);
        }
        EffectsPlayer.render();
        drawTiles();
        // The opponent is drawn before the player so the player appears on top.
        if (gameMode != 2 && opponentVisible) {
            drawBike(5, 6, 7, 9, 8, opponentCrashed, opponentBoost > 0);
        }
        if (getPage() == 69) {
            // In state 69 the player blinks, switching on and off each time clockPosition() advances by
            // 200.
            playerVisible = (clockPosition() / 200 & 1) == 0;
        }
        if (playerVisible) {
            drawBike(0, 1, 2, 4, 3, playerCrashed, boost > 0);
        }
        drawObjects(true);
        if (gameMode != 2) {
            drawFinishPole(true);
        }
        popRegion();
    }

    public static final void drawFinishPole(boolean frontPass) {
        Graphics g = graphics;
        g.setColor(5588036);
        CurveNode node = curveNodes[curveNodeCount - 1];
        int x = (node.x - cameraX + 54613) * 12 >> 12;
        int y = (37546 + cameraY - node.y) * 12 >> 12;
        int offsetX = frontPass ? -24 : 24;
        int offsetY = frontPass ? 0 : -12;
        // Halving offsetY keeps the top of the pole closer to its unshifted height than the base.
        drawFrame(g, 100, x + offsetX, y - 24 + (offsetY >> 1));
        drawLine(g, x + offsetX, y + 24 + offsetY, x + offsetX, y - 24 + (offsetY >> 1));
        drawLine(g, x + offsetX - 1, y + 24 + offsetY, x + offsetX - 1,
                y - 24 + (offsetY >> 1));
    }

    public static final void drawObjects(boolean frontPass) {
        Graphics g = graphics;
        for (int i = 0; i < objectCount; i++) {
            boolean active = isObjectActive(i);
            if (frontPass == active) {
                int x = objectX[i] - viewX;
                int y = objectY[i] - viewY;
                // Objects are culled with a 48-pixel margin so sprites that are partly on screen
                // still draw.
                if (x + 48 >= 0 && x - 48 <= screenWidth && y + 48 >= 0
                        && y - 48 <= screenHeight) {
                    if (objectType[i] < 3) {
                        // Each scenerySet value owns a block of four frames, so the scenery set
                        // picks the sprite range.
                        drawFrame(g, 85 + objectType[i] + (scenerySet << 2), x,
                                y);
                    } else {
                        int side = getObjectSide(i);
                        int lean = 0;
                        if (side != 2) {
                            lean = side == 0 ? -24 : 24;
                        }
                        g.setColor(5588036);
                        drawLine(g, x, y, x + lean, y - 48);
                        drawLine(g, x - 1, y, x + lean - 1,
                                y - 48);
                        drawFrame(g, 88 + (scenerySet << 2), x, y);
                        drawFrameAt(g, 97 + getObjectKind(i), x + lean,
                                y - 48, side);
                    }
                }
            }
        }
    }

    public static final boolean isOpponentInView() {
        int left = playerScreenX - screenWidth;
        int right = playerScreenX + screenWidth;
        int behind = opponentScreenX - trackPixelWidth;
        int ahead = opponentScreenX + trackPixelWidth;
        // The opponent counts as visible if it or either copy shifted by trackPixelWidth falls
        // within one screen width on either side of the player.
        if ((opponentScreenX > left && opponentScreenX < right) || (behind > left && behind < right)
                || (ahead > left && ahead < right)) {
            return true;
        }
        return false;
    }

    public static final void drawBike(int index, int prevIndex, int firstIndex, int tailIndex, int tailPrevIndex, boolean showBall, boolean ringMode) {
        int extraX = 0;
        if (gameMode != 2) {
            // Index 5 is drawn only when that check passes; the player's index 0 is never culled
            // here.
            boolean visible = index == 5 && isOpponentInView();
            if (!visible && index == 5) {
                return;
            }
            // When the opponent is more than 768 pixels from the player, it is drawn shifted by
            // trackPixelWidth toward the player, matching the shifted copies that isOpponentInView
            // accepts.
            if (visible && (opponentScreenX > playerScreenX && opponentScreenX - playerScreenX > 768
                    || opponentScreenX < playerScreenX && playerScreenX - opponentScreenX > 768)) {
                extraX = opponentScreenX > playerScreenX ? -trackPixelWidth : trackPixelWidth;
            }
        }
        Graphics g = graphics;
        int chassisX = ((bodyPosX[index] - cameraX + 54613) * 12 >> 12) + extraX;
        int chassisY = (37546 + cameraY - bodyPosY[index]) * 12 >> 12;
        // angle mapped to one of 32 rotation frames
        int rotation = ((angles[index] * 57 >> 12) << 5) / 360 & 0x1f;
        // With bikeModel == 1 the chassis is drawn before the wheels so it sits behind them; with
        // bikeModel == 0 the connecting lines are drawn first and the chassis goes on top of them.
        if (bikeModel == 1) {
            drawFrameAt(graphics, getChassisFrame(index), chassisX, chassisY, rotation);
        }
        int wheelX = ((bodyPosX[prevIndex] - cameraX + 54613) * 12 >> 12) + extraX;
        int wheelY = (37546 + cameraY - bodyPosY[prevIndex]) * 12 >> 12;
        // The spin frame grows with the distance from 0, taken without sign.
        int spin = (bodyPosX[prevIndex] < 0 ? -bodyPosX[prevIndex] : bodyPosX[prevIndex]) >> 11;
        int wheelFrame = getWheelFrame(index);
        drawFrameAt(g, wheelFrame, wheelX, wheelY, spin);
        if (bikeModel == 0) {
            g.setColor(getTintColor(index));
            drawLine(g, wheelX, wheelY, chassisX, chassisY);
            drawLine(g, wheelX + 1, wheelY, chassisX + 1, chassisY);
        }
        int firstX = ((bodyPosX[firstIndex] - cameraX + 54613) * 12 >> 12) + extraX;
        int firstY = (37546 + cameraY - bodyPosY[firstIndex]) * 12 >> 12;
        drawFrameAt(g, wheelFrame, firstX, firstY, spin);
        // anchor point: the node position rotated by its angle around a zero offset
        int offsetX = 0;
        int offsetY = 0;
        int tailAngle = angles[tailIndex] * 57 >> 12;
        // The products are widened to long before >> 16 so the sine value times the offset cannot
        // overflow int; adding 90 to the angle turns the sine lookup into a cosine.
        int tailWorldX = bodyPosX[tailIndex]
                + (int) ((long) sineLookup((tailAngle + 90) * 5825 >> 12) * offsetX >> 16)
                - (int) ((long) sineLookup(tailAngle * 5825 >> 12) * offsetY >> 16);
        int tailX = ((tailWorldX - cameraX + 54613) * 12 >> 12) + extraX;
        int tailWorldY = bodyPosY[tailIndex]
                + (int) ((long) sineLookup((tailAngle + 90) * 5825 >> 12) * offsetY >> 16)
                + (int) ((long) sineLookup(tailAngle * 5825 >> 12) * offsetX >> 16);
        int tailY = (37546 + cameraY - tailWorldY) * 12 >> 12;
        if (bikeModel == 0) {
            drawLine(g, firstX, firstY, tailX, tailY);
            drawLine(g, firstX + 1, firstY, tailX + 1, tailY);
        }
        if (bikeModel == 0) {
            drawFrameAt(graphics,
                    getChassisFrame(index), chassisX, chassisY, rotation);
        }
        int riderFrame = index == 0 ? playerRiderPose : riderPose;
        if (!showBall) {
            drawFrameAt(graphics,
                    getRiderFrame(index, riderFrame), tailX, tailY, rotation);
        } else {
            int altAngle = angles[tailPrevIndex] * 57 >> 12;
            int altWorldX = bodyPosX[tailPrevIndex]
                    + (int) ((long) sineLookup((altAngle + 90) * 5825 >> 12) * offsetX >> 16)
                    - (int) ((long) sineLookup(altAngle * 5825 >> 12) * offsetY >> 16);
            int altX = ((altWorldX - cameraX + 54613) * 12 >> 12) + extraX;
            int altWorldY = bodyPosY[tailPrevIndex]
                    + (int) ((long) sineLookup((altAngle + 90) * 5825 >> 12) * offsetY >> 16)
                    + (int) ((long) sineLookup(altAngle * 5825 >> 12) * offsetX >> 16);
            int altY = (37546 + cameraY - altWorldY) * 12 >> 12;
            drawFrameAt(graphics,
                    getRiderFrame(index, riderFrame), altX, altY, rotation);
        }
        // While boostFlashFrames is 0 or more, this frame is drawn instead of the ring, and the count
        // drops by one per drawn frame; resetScenery sets it to -1 to stop it.
        if (index == 0 && boostFlashFrames > -1) {
            drawFrameAt(g, 65, chassisX, chassisY - 48, boostFlashFrames);
            boostFlashFrames--;
            return;
        }
        if (ringMode) {
            drawFrame(g,
                    gameMode == 1 && index == 5 ? 66 : 65, chassisX, chassisY - 48);
        }
    }

    public static final int getRiderFrame(int userIndex, int i) {
        if (userIndex == 0) {
            return 14 + i;
        }
        if (gameMode == 1) {
            return 33 + i;
        }
        // Each variantIndex value owns three consecutive frames.
        return 21 + variantIndex * 3 + i;
    }

    public static final int getTintColor(int userIndex) {
        if (userIndex == 0 || gameMode != 1) {
            return 0;
        }
        return 11184810;
    }

    public static final int getWheelFrame(int userIndex) {
        if (userIndex == 0 || gameMode != 1) {
            return bikeModel != 1 ? 40 : 48;
        }
        return bikeModel == 1 ? 49 : 41;
    }

    public static final int getChassisFrame(int userIndex) {
        if (userIndex == 0) {
            return bikeModel != 1 ? 42 : 50;
        }
        if (gameMode == 1) {
            return bikeModel == 1 ? 55 : 47;
        }
        if (gameMode == 0) {
            // In mode 0 the opponent's chassis frame is offset by tierIndex.
            return bikeModel != 1 ? 43 + tierIndex : 51 + tierIndex;
        }
        return bikeModel != 1 ? 42 : 50;
    }

    public static final void drawBackground() {
        drawSkyGradient(false);
        drawGround(false);
        drawDistantSprites();
        drawScrollingStrip(false);
        switch (scenerySet) {
        case 0:
            drawDust();
            break;
        case 1:
            drawRainBackground();
            break;
        case 2:
            drawSnowfall();
            break;
        default:
            break;
        }
    }

    public static final void drawDust() {
        Graphics g = graphics;
        // Reseeding every frame makes EffectsPlayer.nextInt return the same base positions each time, so
        // movement comes only from clockPosition() and weatherScroll.
        EffectsPlayer.setSeed(666);
        int speed = bodyVelX[0];
        weatherScroll += (speed >> 10) + 200;
        // weatherScroll wraps below 99999 so the growing sum cannot overflow.
        if (weatherScroll > 99999) {
            weatherScroll -= 99999;
        }
        for (int n = 0; n < 30; n++) {
            int baseX = EffectsPlayer.nextInt(screenWidth);
            int baseY = EffectsPlayer.nextInt(screenHeight);
            int period = 100 + EffectsPlayer.nextInt(260);
            int y = baseY - clockPosition() / (period / 10 + 1) % screenHeight;
            int x = baseX - weatherScroll / 25 % screenWidth;
            if (x < 0) {
                x += screenWidth;
            }
            if (y < 0) {
                y += screenHeight;
            }
            // particles fade towards the top of the screen
            int fade = 123 * (1024 - (y << 10) / screenHeight) >> 10;
            g.setColor(239 - fade, 199 - fade, 123 - fade);
            fillRect(g, x, y, 2, 2);
        }
    }

    public static final void drawRainBackground() {
        Graphics g = graphics;
        EffectsPlayer.setSeed(999);
        int speed = bodyVelX[0];
        weatherScroll += speed >> 9;
        if (weatherScroll > 99999) {
            weatherScroll -= 99999;
        }
        for (int n = 0; n < 25; n++) {
            int baseX = EffectsPlayer.nextInt(screenWidth);
            int baseY = EffectsPlayer.nextInt(screenHeight);
            int slant = speed >> 14;
            int period = 10 + EffectsPlayer.nextInt(70);
            int y = (baseY + clockPosition() / (period / 10 + 1) % screenHeight)
                    % screenHeight;
            int x = baseX - weatherScroll / 25 % screenWidth;
            if (x < 0) {
                x += screenWidth;
            }
            // Because period is at least 10, shade is at least 20, so shade >> 1 is never 0 in the
            // length division; with width 240, shade 20 gives length 24 and shade 60 gives 8.
            int shade = period << 1;
            if (shade > 60) {
                shade = 60;
            }
            int length = screenWidth / (shade >> 1);
            g.setColor(180 - shade, 200 - shade, 205 - shade);
            drawLine(g, x - (slant >> 1), y,
                    x + (slant >> 1), y - (length + slant));
        }
    }

    public static final void drawSnowfall() {
        Graphics g = graphics;
        EffectsPlayer.setSeed(666);
        int speed = bodyVelX[0];
        weatherScroll += speed >> 9;
        if (weatherScroll > 99999) {
            weatherScroll -= 99999;
        }
        for (int n = 0; n < 25; n++) {
            int size = 2 + EffectsPlayer.nextInt(30) / 10;
            int baseX = EffectsPlayer.nextInt(screenWidth);
            int baseY = EffectsPlayer.nextInt(screenHeight);
            int period = 10 + EffectsPlayer.nextInt(60);
            // period is at least 10, so the division is never by zero.
            int y = (baseY + clockPosition() / period % screenHeight) % screenHeight;
            int x = baseX - weatherScroll / 25 % screenWidth;
            if (x < 0) {
                x += screenWidth;
            }
            if (period > 60) {
                period = 60;
            }
            g.setColor(220 - period, 240 - period, 255 - period);
            drawDot(g, x, y, size);
        }
    }

    public static final void drawDistantSprites() {
        Graphics g = graphics;
        EffectsPlayer.setSeed(99999);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 1; j++) {
                int period = (30 + EffectsPlayer.nextInt(20)) * (i + 1);
                // Each sprite travels from width + 76 down to -76 and then restarts; a higher
                // layer index gives a longer period and so slower movement.
                int x = screenWidth + 76
                        - clockPosition() / period % (screenWidth + 153);
                int y = 24 * (i + 1);
                int frame = i % 3;
                drawFrameAt(g, 107 + scenerySet, x,
                        y, frame);
            }
        }
    }

    public static final void drawScrollingStrip(boolean shopMode) {
        Graphics g = graphics;
        int top = (screenHeight >> 1) + (bodyPosY[0] >> 13);
        g.setColor(Palette.stripColors[scenerySet]);
        int fillHeight = screenHeight - (top + (stripHeight >> 1));
        fillRect(g, 0, top + (stripHeight >> 1), screenWidth, fillHeight);
        if (!shopMode) {
            // Camera moves smaller than 400 world units are ignored so the strip does not jitter.
            int scroll = lastFollowedY == 0 ? 0 : cameraX - lastCameraX;
            if ((scroll < 0 ? -scroll : scroll) < 400) {
                scroll = 0;
            }
            // undo the jump when the camera wraps around the track
            if (scroll < -(trackPointCount << 13) >> 1) {
                scroll += trackPointCount << 13;
            }
            // The strip scrolls at twice the camera movement, while the ground uses a quarter,
            // which gives the layers different speeds.
            stripScroll -= scroll << 1;
            // stripScroll is kept in 12-bit fixed point within (-stripTileWidth, 0] pixels, so count
            // tiles of width stripTileWidth always cover the screen.
            if (stripScroll >> 12 <= -stripTileWidth) {
                stripScroll += stripTileWidth << 12;
            }
            if (stripScroll > 0) {
                stripScroll -= stripTileWidth << 12;
            }
            int x = stripScroll >> 12;
            int count = screenWidth / stripTileWidth + 2;
            for (int n = 0; n < count; n++) {
                drawFrame(g, stripFrame, x,
                        top);
                x += stripTileWidth;
            }
        }
    }

    public static final void drawSkyGradient(boolean shopMode) {
        Graphics g = graphics;
        // For example, with height 320 this gives 106 - 32 + 68 = 142, and the gradient then
        // starts at 71.
        int skyBottom = screenHeight / 3 - screenHeight / 10 + 68;
        int gradientTop;
        int gradientHeight;
        if (scenerySet != 2) {
            gradientTop = skyBottom >> 1;
            gradientHeight = skyBottom >> 1;
            if (shopMode) {
                gradientHeight = screenHeight - gradientTop;
            }
            g.setColor(skyTopColor);
            fillRect(g, 0, 0, screenWidth, gradientTop);
        } else {
            gradientTop = 0;
            gradientHeight = skyBottom >> 1;
            if (shopMode) {
                gradientHeight = screenHeight;
            }
            g.setColor(skyHorizonColor);
            fillRect(g, 0, gradientHeight, screenWidth, (screenHeight >> 1)
                            - gradientHeight);
        }
        int y = gradientTop;
        for (int step = 0; step < gradientHeight; step += 4) {
            // ratio runs from 0 up to just under 256 across the bands, in 4-pixel steps; if
            // gradientHeight is 0 the loop does not run, so there is no division by zero.
            int ratio = (step << 8) / gradientHeight;
            g.setColor(blendColors(skyTopColor, skyHorizonColor, ratio));
            fillRect(g, 0, y, screenWidth, 4);
            y += 4;
        }
        // Any part still left above skyBottom is filled with the last blended colour.
        if (y < skyBottom) {
            fillRect(g, 0, y, screenWidth, skyBottom - y);
        }
    }

    public static final void drawGround(boolean shopMode) {
        Graphics g = graphics;
        int sprite = 101 + scenerySet;
        int top;
        if (isHighHorizon()) {
            top = screenHeight >> 3;
        } else {
            top = screenHeight / 3 - screenHeight / 10;
        }
        int tileWidth = 0;
        int tileHeight = 0;
        // scenerySet must be 0 to 2; any other value leaves tileWidth at 0, and the count division
        // below then throws ArithmeticException.
        switch (scenerySet) {
        case 0:
            tileWidth = 264;
            tileHeight = 68;
            break;
        case 1:
            tileWidth = 306;
            tileHeight = 59;
            break;
        case 2:
            tileWidth = 264;
            tileHeight = 59;
            break;
        default:
            break;
        }
        int scroll = lastFollowedY == 0 ? 0 : cameraX - lastCameraX;
        if ((scroll < 0 ? -scroll : scroll) < 400) {
            scroll = 0;
        }
        if (scroll < -(trackPointCount << 13) >> 1) {
            scroll += trackPointCount << 13;
        }
        groundScroll -= scroll >> 2;
        // groundScroll is held within (-tileWidth, 0] pixels in 12-bit fixed point, the same way
        // as stripScroll.
        if (groundScroll >> 12 <= -tileWidth) {
            groundScroll += tileWidth << 12;
        }
        if (groundScroll > 0) {
            groundScroll -= tileWidth << 12;
        }
        int x = groundScroll >> 12;
        int count = (screenWidth - 1) / tileWidth + 2;
        for (int n = 0; n < count; n++) {
            drawFrame(g, sprite, x, top);
            x += tileWidth;
        }
        g.setColor(Palette.groundColors[scenerySet]);
        if (!shopMode) {
            fillRect(g, 0, top + tileHeight, screenWidth,
                    screenHeight - screenHeight / 3 - (top + tileHeight));
            return;
        }
        fillRect(g, 0, top + tileHeight, screenWidth,
                screenHeight - (top + tileHeight));
    }

    public static final void drawTiles() {
        // Each row is 24 pixels wide; up to 15 rows are drawn, from first through first + 14.
        int first = viewX / 24;
        int last = min(first + 14, trackPointCount - 1);
        drawBlockRows(first, last, 0);
        drawRange(first, last, 0);
        if (last == trackPointCount - 1) {
            int shown = last - first;
            // near the end of the track, continue drawing from its start
            if (shown < 14) {
                int wrapped = 14 - shown;
                drawBlockRows(0, wrapped, trackPixelWidth);
                drawRange(0, wrapped, trackPixelWidth);
            }
        }
    }

    public static final void drawBlockRows(int fromRow, int toRow, int offsetX) {
        Graphics g = graphics;
        int x = fromRow * 24 - viewX;
        x += offsetX;
        g.setColor(trackGroundColor);
        for (int row = fromRow; row <= toRow; row++) {
            byte type = trackSurface[row];
            int y = trackHeights[row] - viewY;
            // Rows whose top is at 220 or below are skipped, but x still advances so the following
            // rows stay aligned.
            if (y >= 220) {
                x += 24;
            } else {
                if (type == 4 || type == 9) {
                    y += 24;
                } else if (type == 5 || type == 10) {
                    y += 36;
                }
                // The column height is 244 - y, so every column ends at screen row 268 whatever
                // its top; types 4 and 9 start 24 pixels lower and types 5 and 10 start 36 lower.
                fillRect(g, x, y + 24, 24, 220 - (y - 24));
                x += 24;
            }
        }
    }
    public static byte secondaryMode;
    public static int cursorY;
    public static int layoutO;
    private static int cachedIndex = -1;
    private static String cachedLabel;
    private static int listTop;
    public static boolean raceFinishedSnapshot;

    public static final void drawRange(int startIndex, int endIndex, int offsetX) {
        Graphics g = graphics;
        // Surface tiles sit 24 pixels apart, counted from index 0 and shifted by the camera. Each
        // tile is drawn 4 pixels left of its slot.
        int x = startIndex * 24 - viewX + offsetX;
        for (int index = startIndex; index <= endIndex; index++) {
            byte surfaceType = trackSurface[index];
            int y = trackHeights[index] - viewY;
            // Surface types above 5 pass 1 as the final drawFrameAt argument, all others pass 0.
            drawFrameAt(g, getSurfaceFrame(surfaceType), x - 4, y, surfaceType > 5 ? 1 : 0);
            x += 24;
        }
    }

    public static final int getSurfaceFrame(int surfaceType) {
        // Six frames per set; values above 5 map back onto the set
        return 67 + (surfaceType > 5 ? surfaceType - 5 : surfaceType) + scenerySet * 6;
    }

    public static final void drawDownArrow(int fillColor, int outlineColor) {
        Graphics g = graphics;
        g.setColor(outlineColor);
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

    public static final void drawUpArrow(int fillColor, int outlineColor) {
        Graphics g = graphics;
        g.setColor(outlineColor);
        for (int i = 0; i < screenHeight; i++) {
            // This draws the same shape as drawDownArrow with the rows flipped vertically, so the
            // widest row is at the bottom.
            drawHorizontalLine(g, i, screenHeight - 1 - i, screenWidth - 1 - i);
        }
        g.setColor(fillColor);
        for (int i = 1; i < screenHeight - 1; i++) {
            drawHorizontalLine(g, i + 1, screenHeight - 1 - i, screenWidth - 2 - i);
        }
    }

    public static final void drawWhiteDownArrow() {
        Graphics g = graphics;
        g.setColor(16777215);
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
        boolean down = false;
        pushRegion(82473005695565830L);
        if (ItemKind.moreBelow) {
            down = true;
            drawDownArrow(0x0AFF00, 0);
        }
        popRegion();
        boolean up = false;
        pushRegion(82472412990078982L);
        if (ItemKind.isScrolledDown()) {
            up = true;
            drawUpArrow(0x0AFF00, 0);
        }
        popRegion();
        // With only one side lit, the other side is drawn dimmed. With both lit, both stay bright.
        // With neither lit, nothing is drawn.
        if (down && !up) {
            pushRegion(82472412990078982L);
            drawUpArrow(0x046500, 0);
            popRegion();
        }
        if (up && !down) {
            pushRegion(82473005695565830L);
            drawDownArrow(0x046500, 0);
            popRegion();
        }
    }

    public static int getMaxIndex() { return 6; }

    public static String getLabelAt(int k) { return getName(206 + k); }

    public static String getPageLabel() { return getName(193 + helpTopic); }

    public static final String getCachedLabel() {
        if (helpTopic != cachedIndex) {
            textBuffer.setLength(0);
            textBuffer.append(getName(206 + helpTopic));
            cachedLabel = textBuffer.toString();
            cachedIndex = helpTopic;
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
     * 50 return top nibble 1 with bit 0 set from easyMode, hardMode or mediumMode respectively.
     * Every other code returns 0.
     */
    public static int getItemFlags(int itemIndex) {
        int code = getListItemId(itemIndex);
        if (code == 24) {
            return 0x20005000 | getVolumeLevel();
        }
        if (code >= 48 && code <= 50) {
            boolean val = hardMode;
            if (code == 48) val = easyMode;
            else if (code == 50) val = mediumMode;
            return 0x10000000 | (val ? 1 : 0);
        }
        return 0;
    }

    public static final void drawMenuList() {
        boolean hasHeader = getPage() == 1;
        int top = hasHeader ? 24 : 0;
        // Rows are 24 pixels high in a 128-pixel area, so five rows fit without the header and
        // four rows fit with it: (128 - 24) / 24 = 4.
        int visible = (128 - top) / 24;
        pushRegionAt(3659453889380480L, 0, top);
        int selected = getSlotValue();
        int count = readSlot();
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
        int end = min(visible, readSlot());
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
        boolean down = scroll < readSlot() - windowRows;

        if (up) {
            // Only the up arrow is shifted by yOffset. The down arrow uses its region unshifted.
            pushRegionAt(82472412990078982L, 0, yOffset);
            drawUpArrow(0x0AFF00, 0);
            popRegion();
        }
        if (down) {
            pushRegion(82473005695565830L);
            drawDownArrow(0x0AFF00, 0);
            popRegion();
        }
        // dimmed arrow for the direction that cannot scroll
        if (down && !up) {
            pushRegionAt(82472412990078982L, 0, yOffset);
            drawUpArrow(0x046500, 0);
            popRegion();
        }
        if (up && !down) {
            pushRegion(82473005695565830L);
            drawDownArrow(0x046500, 0);
            popRegion();
        }
    }

    private static final void drawShimmer() {
        Graphics g = graphics;
        g.setColor(16777215);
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
        final int rowHeight = unpackHeight(3659453889380376L);
        pushRegionAt(3659453889380376L, 0, row * rowHeight + yOffset);
        final Graphics g = graphics;
        boolean selected = (index == getSlotValue());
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

        String str = getSlotLabel(index);
        if (str.equals(getName(172))) {
            str = gameLinkName;
        }
        if (getPage() == 1) {
            if (str.equals(getName(158)))                 str = getName(215);
            else
            if (str.equals(getName(161)))                 str = getName(216);
        }

        String name = adjustScreenLabel(str);
        // Draw label
        int leftMargin = screenWidth >> 4;
        int flags = getItemFlags(index);

        // The top nibble of the flags picks the layout. 0x2 draws the label followed by a level
        // frame whose value is the low 12 bits. 0x1 draws a toggle frame before the label, with
        // bit 0 as its state. Anything else draws text only.
        if ((flags & 0xF0000000) == 0x20000000) {
            // Label followed by the level frame
            int frame = 9 + (selected ? 1 : 0);
            // The frame is placed after the drawn label width plus a margin of screenWidth/16.
            // Frame 10 is used instead of 9 when the row is selected.
            drawFrameAt(g, frame, leftMargin + (drawStringAt(1, name, leftMargin, screenHeight >> 1, 6) + (screenWidth >> 4)), (screenHeight - getFrameHeight(frame)) >> 1, flags & 0x0FFF);
        } else if ((flags & 0xF0000000) == 0x10000000) {
            boolean toggled = ((flags & 0x00000001) != 0);
            int frame = 7 + (selected ? 1 : 0);
            drawFrameAt(g, frame, leftMargin, (screenHeight - getFrameHeight(frame)) >> 1, toggled ? 1 : 0);
            drawStringAt(1, name, leftMargin + (getFrameWidth(frame) + (screenWidth >> 4)), screenHeight >> 1, 6);
        } else {
            // Draw text only
            drawStringAt(1, name, leftMargin, screenHeight >> 1, 6);
        }

        // Draw additional indicators
        boolean locked = false;
        boolean bikeSelected = false;

        if (name.equals(getName(189))) {
            locked = (careerProgress < 2 || freestyleProgress < 2);
        } else if (name.equals(getName(182))) {
            bikeSelected = isSelectedBikeRow(index);
        } else if (name.equals(getName(183))) {
            locked = isBikeLocked(0, 1);
            bikeSelected = isSelectedBikeRow(index);
        } else if (name.equals(getName(184))) {
            locked = isBikeLocked(1, 0);
            bikeSelected = isSelectedBikeRow(index);
        } else if (name.equals(getName(185))) {
            locked = isBikeLocked(1, 1);
            bikeSelected = isSelectedBikeRow(index);
        }

        if (locked || bikeSelected) {
            pushRegion(75435590112247824L);
            // When both conditions hold, locked wins and frame 62 is drawn instead of 63.
            drawFrame(g, locked ? 62 : 63, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        }

        popRegion();
    }

    public static final int getFocusIndex() {
        return lessonChoice;
    }

    public static final void drawFourRowList() {
        final int total = getRowCountSmall();
        pushRegion(5629783019421824L);

        // This keeps the four-row window from running past the end of the list. It never goes
        // below 0 when total is under 4.
        if (fourRowTop + 4 > total) {
            fourRowTop = max(0, total - 4);
        }
        int end = min(4, total);
        for (int i = 0; i < end; i++) {
            drawRowItem(i + fourRowTop, i, 0);
        }
        popRegion();
        drawScrollBar(fourRowTop, 4, 0);
    }

    private static final void drawRowItem(int index, int row, int yOffset) {
        final int rowHeight = unpackHeight(5629783019421718L);
        // Rows are spaced rowHeight + 5 apart, which leaves a 5-pixel gap between them.
        pushRegionAt(5629783019421718L, 0, row * (rowHeight + 5) + yOffset);
        fillRegion(Palette.colors[index]);
        final int right = screenWidth - (screenWidth >> 4);
        final int y = screenHeight >> 1;
        drawStringAt(2, getName(182 + index), screenWidth >> 4, y, 6);

        // Right column info
        // The records are those of the track or arena highlighted in the chooser (51/55).
        String recordText = getName(34);
        if (gameMode == 1) {
            int recordTime = getBestTimeAt(index, getSlotValue());
            if (recordTime != -1) {
                recordText = formatTime(timeMinutes(recordTime), timeSeconds(recordTime), timeHundredths(recordTime));
            }
        } else if (gameMode == 2) {
            int recordScore = getBestScoreAt(index, getSlotValue());
            if (recordScore != -1) {
                recordText = String.valueOf(recordScore);
            }
        }
        drawStringAt(2, recordText, right, y, 10);

        popRegion();
    }

    public static String getNoneString() { return null; }

    public static int getRowCountSmall() { return 4; }

    public static final void drawPairList(boolean swapped) {
        final int total = getHalfRowCount();
        pushRegion(5629783019421824L);
        if (bracketSelection + 2 > total) {
            bracketSelection = max(0, total - 2);
        }
        int end = min(2, total);
        for (int i = 0; i < end; i++) {
            drawPairRow(i + bracketSelection, i, swapped);
        }
        popRegion();
        drawScrollBar(bracketSelection, 2, 0);
    }

    private static final void drawPairRow(int index, int row, boolean swapped) {
        // swapped reads from bracketLeft and bracketRight, otherwise from playedLeft and playedRight.
        byte left = swapped ? bracketLeft[index] : playedLeft[index];
        byte right = swapped ? bracketRight[index] : playedRight[index];
        // The default marker goes on the left column when the left value equals the default and on
        // the right column otherwise. It is only drawn when not swapped.
        boolean leftWon = (matchWinners[index] == left);
        final int rowHeight = unpackHeight(5629783019421742L);
        pushRegionAt(5629783019421742L, 0, row * rowHeight + 18);
        drawColumnRow(5629783019421718L, 9851907666935830L, 72902302437605398L, 6842216, 8882055, left, swapped, leftWon);
        drawColumnRow(5629877508702229L, 9852002156216341L, 72902396926885909L, 4473924, 7039851, right, swapped, !leftWon);
        popRegion();
    }

    public static final void drawColumnRow(long cellSetter, long tagSetter, long iconSetter, int tagColor, int iconColor, int rider, boolean swapped, boolean isWinner) {
        pushRegion(cellSetter);
        fillRegion(tagColor);
        pushRegion(tagSetter);
        drawStringAt(2, getName(getRiderNameId(false, rider)), 0, screenHeight >> 1, 6);
        popRegion();
        pushRegion(iconSetter);
        fillRegion(iconColor);
        if (!swapped && isWinner) {
            drawFrame(graphics, 64, screenWidth >> 1, screenHeight >> 1);
        }
        popRegion();
        popRegion();
    }

    public static String getNullLabelText() { return null; }

    /**
     * The matches of the round the page shows: page 68 shows the bracket of roundIndex, page 11 the
     * played round. Rounds 0, 1 and 2 give 8, 4 and 2 rows. Round 5 or more gives 0, and then nothing
     * is drawn and bracketSelection is held at 0.
     */
    public static int getHalfRowCount() { return (16 >> (getPage() == 68 ? roundIndex : playedRound)) >> 1; }

    public static final void drawStandings() {
        // The rows follow the riders' scores as they stand now.
        sortRanking();
        final int total = getRowCount();
        final int visible = 5;
        pushRegion(5629783019421824L);
        if (standingsSelection + visible > total) {
            standingsSelection = max(0, total - visible);
        }
        final int end = min(visible, total);
        for (int i = 0; i < end; i++) drawStandingsRow(i + standingsSelection, i);
        popRegion();
        drawScrollBar(standingsSelection, visible, 0);
    }

    private static final void drawStandingsRow(int index, int row) {
        int y0 = row * unpackHeight(5629783019421718L);
        pushRegionAt(5629783019421718L, 0, y0 + 9);
        // Alternate row colors
        int bgA = ((index & 1) == 0) ? 6842216 : 4473924;
        int bgB = ((index & 1) == 0) ? 8882055 : 7039851;
        // Left cell: label
        fillRegion(bgA);
        pushRegion(9851907666935830L);
        // The row position is mapped through ranking. The same idx picks both the label
        // and the value in riderScores.
        int idx = ranking[index];
        drawStringAt(2, getName(getRiderNameId(false, idx)), 0, screenHeight >> 1, 6);
        popRegion();
        // Right cell: number
        pushRegion(72902302437605398L);
        fillRegion(bgB);
        // riderScores holds bytes, so values print signed, from -128 to 127.
        String n = String.valueOf(riderScores[idx]);
        int textWidth = textLength(2, n);
        // This centres the number in the cell: half the cell width minus half the text width.
        drawStringAt(2, n, ((screenWidth >> 1) - (textWidth >> 1)), screenHeight >> 1, 6);
        popRegion();
        popRegion();
    }

    public static String getNullLabel() { return null; }

    public static int getRowCount() { return 16; }

    public static final void clearBackground() { drawBackgroundGrid(false); }

    public static final void drawBackgroundGrid(boolean tiled) {
        fillRegion(8912896);
        if (tiled) {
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
        for (int col = 0; col < 7; col++) for (int row = 0; row < 4; row++) drawFrame(g, 11, col * 48, row * 48);
        // Outer gray frame
        g.setColor(5789784);
        g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
        drawLine(g, screenWidth - 6, screenHeight - 1, screenWidth - 1, screenHeight - 6);

        // Header strip
        int hxOffset = (getPage() == 1 || getPage() == 87) ? 24 : 0;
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

    public static final void drawTextScreen(String title, String body, boolean showBullets, boolean leftIcon, boolean rightIcon) {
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
                for (int i = 0; i < 4; i++) { drawVerticalLine(g, i, 5 - i, 5 + i); }
                popRegion();
                pushRegion(73746512617996299L);
                for (int i = 0; i < 4; i++) { drawVerticalLine(g, (screenWidth - 1) - i, 5 - i, 5 + i); }
                popRegion();
            }
        }
        popRegion();
    }

    public static final void drawMenuItem(long setter, long iconKey, String text, int iconFrame) {
        pushRegion(setter);
        final Graphics g = graphics;
        g.setColor(8289900);
        final int w = textLength(2, text);
        // An icon widens the box by 18 pixels and moves the text to x = 19, so the icon sits to
        // the left of the text.
        int rightMost = (iconFrame != -1) ? w + 18 + 4 : w + 4;
        int drawX = (iconFrame != -1) ? 19 : 1;
        drawHorizontalLine(g, 0, 0, rightMost - 1);
        drawHorizontalLine(g, 0, screenHeight - 1, rightMost - 1);
        drawVerticalLine(g, rightMost, 1, screenHeight - 2);
        g.setColor(3487021);
        g.fillRect(0, 1, rightMost, screenHeight - 2);
        drawStringAt(2, text, drawX, screenHeight >> 1, 6);
        if (iconFrame != -1) {
            pushRegion(iconKey);
            drawFrame(g, iconFrame, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        }
        popRegion();
    }

    public static final void drawMenuValue(long setter, long iconKey, String text, int iconFrame) {
        pushRegion(setter);
        final Graphics g = graphics;
        g.setColor(8289900);
        final int w = textLength(2, text);
        // This is the same box anchored to the right edge. The icon allowance here is 19 pixels
        // rather than 18.
        int boxWidth = (iconFrame != -1) ? w + 19 + 4 : w + 4;
        final int leftX = screenWidth - boxWidth + 1;
        drawHorizontalLine(g, leftX, 0, screenWidth);
        drawHorizontalLine(g, leftX, screenHeight - 1, screenWidth);
        drawVerticalLine(g, leftX - 1, 1, screenHeight - 2);
        g.setColor(3487021);
        g.fillRect(leftX, 1, screenWidth, screenHeight - 2);
        drawStringAt(2, text, leftX + 2, screenHeight >> 1, 6);
        if (iconFrame != -1) {
            pushRegion(iconKey);
            drawFrame(g, iconFrame, screenWidth >> 1, screenHeight >> 1);
            popRegion();
        }
        popRegion();
    }

    public static final boolean refreshLayout() {
        // This always returns true, whatever isRaceFinished reports.
        raceFinishedSnapshot = isRaceFinished();
        return true;
    }

    /**
     * bikeModel moves the result to a second set 32 higher, and uiFrames selects a block 16 lower. For
     * example, bikeModel 1, not uiFrames and index 3 gives 120.
     */
    public static final int getRiderNameId(boolean uiFrames, int index) {
        if (uiFrames) {
            return bikeModel == 0 ? (69 + index) : (101 + index);
        } else {
            return bikeModel == 0 ? (85 + index) : (117 + index);
        }
    }
    public static DataInputStream resourceStream;
    public static int frameIndex;
    public static int menuSelection;
    public static int[] screenHistory;
    public static int pendingScreen;
    public static int scrollOffset;
    public static int animationFrame;
    public static int[] layoutValues;
    public static boolean leftSoftKeyPressed;
    public static boolean rightSoftKeyPressed;
    public static int tileAreaWidth = 320;
    public static long bottomBarArea = 932028874775L;
    public static long softKeyArea = 2252736136478741L;
    public static int timer;
    public static int[] rankOrder;
    public static boolean allUnlockedNoticeShown;
    public static byte raceClass;
    public static String subtitleText;
    public static int hudScore;
    public static String upperRowText;
    public static int markerWrapOffset;
    public static int lapTime;
    public static int hudBestScore;
    public static String lowerRowText;
    public static boolean pinOpponentMarker;
    public static boolean replayMode;
    public static byte[] saveBuffer;
    public static String hudBestTimeText;
    public static boolean firstLaunch;
    public static boolean newTrackNotice;
    public static boolean newVehicleNotice;
    public static int menuItemHeight;
    public static int markerWrapX;
    public static boolean playerMarkerShown;
    public static boolean opponentMarkerShown;
    public static int speedValue;
    public static int rpmValue;
    public static int gearValue;
    public static int roadOffset;
    public static int roadCurve;
    public static int roadSlope;
    public static int spriteCount;
    public static int particleCount;
    public static boolean upKeyHeld;
    public static boolean downKeyHeld;
    public static boolean leftKeyHeld;
    public static boolean rightKeyHeld;
    public static boolean playerAheadShown;
    public static int lastInfoScreen;
    public static int lastLevelShown;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    public static boolean gameLinkSelected;
    public static int trackGroundColor;
    public static int tierIndex;
    public static boolean memoryWarningActive;
    public static boolean memoryWarningShown;
    public static boolean liveLinkSelected;
    public static boolean demoMode;

    public static final void drawSelectionPanel() {
        if (isSelectionDirty()) {
            pushRegion(20971570L);
            if (gameMode == 0) {
                int firstIcon = playerAheadShown ? 56 : -1;
                drawMenuItem(8603172886L, 562971429306384L, getName(getRiderNameId(true, bracketLeft[0])), firstIcon);
                int secondIcon = !playerAheadShown ? 57 + variantIndex : -1;
                drawMenuItem(107387420694L, 563070213554192L, getName(getRiderNameId(true, bracketRight[0])), secondIcon);
                drawMenuValue(34339955761610774L, 85005464442503184L, titleText, -1);
                drawMenuValue(34340054545858582L, 85005563226750992L, subtitleText, -1);
            } else if (gameMode == 2) {
                drawMenuItem(8603172886L, 562971429306384L, titleText, -1);
                int upperIcon = hudScore > hudBestScore ? 61 : -1;
                drawMenuValue(34339955761610774L, 85005464442503184L, upperRowText, upperIcon);
                int lowerIcon = hudScore < hudBestScore ? 61 : -1;
                drawMenuValue(34340054545858582L, 85005563226750992L, lowerRowText, lowerIcon);
            } else if (gameMode == 1) {
                drawMenuItem(8603172886L, 562971429306384L, subtitleText, -1);
                drawMenuItem(107387420694L, 563070213554192L, titleText, -1);
                drawMenuValue(34340054545858582L, 85005563226750992L, lowerRowText, 61);
                drawMenuValue(34339955761610774L, 85005464442503184L, hudBestTimeText, 56);
            } else if (gameMode == 3) {
                drawMenuItem(8603172886L, 562971429306384L, titleText, -1);
            }
            popRegion();
            // Held-key flags are cleared only after a redraw, so key state builds up across frames
            // that draw nothing.
            upKeyHeld = false;
            downKeyHeld = false;
            rightKeyHeld = false;
            leftKeyHeld = false;
        }
    }

    public static final void drawRaceProgressBar() {
        pushRegion(7882179833495561L);
        Graphics g = graphics;
        drawBeveledBar(g, 0, 2, screenWidth, screenHeight - 4, 8289900, 3);
        drawBeveledBar(g, 1, 2, screenWidth - 2, screenHeight - 4, 3487021, 2);
        if (opponentMarkerShown) {
            drawRacerMarker(g, 5, 16763472);
        }
        if (playerMarkerShown) {
            drawRacerMarker(g, 0, 11144192);
        }
        popRegion();
    }

    /**
     * Each pass moves one pixel right and up while the height grows by 2 and the width shrinks by
     * 2, so the ends look stepped. With steps 3, width 100 and height 10 it fills (0,2,100,10),
     * (1,1,98,12) and (2,0,96,14). Steps must stay below width / 2.
     */
    public static final void drawBeveledBar(Graphics graphics, int x, int y, int width, int height, int color, int steps) {
        graphics.setColor(color);
        for (int step = 0; step < steps; step++) {
            fillRect(graphics, x, y, width, height);
            x++;
            y--;
            width -= 2;
            height += 2;
        }
    }

    public static final void drawRacerMarker(Graphics graphics, int racer, int color) {
        // positions past the end of the track wrap back by one track length
        int position = bodyPosX[racer] > trackPointCount << 13 ? bodyPosX[racer] - trackScrollStep : bodyPosX[racer];
        int markerStart = position;
        int markerEnd = position;
        int scaled;
        int markerX;
        // The position is scaled by 12, reduced to whole units by the shift of 12, then divided by
        // progressScale in 16.16 fixed point. The product position * 12 must stay within int
        // range.
        if ((markerX = ((scaled = position * 12) >> 12 << 16) / progressScale >> 16) >= markerWrapX) {
            markerX -= markerWrapOffset;
        }
        // The 9-pixel marker is clamped so it ends one pixel inside the right edge. Racer 5 is
        // pushed to that edge whenever pinOpponentMarker is set.
        int x = markerX <= screenWidth - 9 - 1 && (racer != 5 || !pinOpponentMarker) ? markerX : screenWidth - 9 - 1;
        graphics.setColor(3487021);
        fillRect(graphics, x, 0, 9, 9);
        graphics.setColor(color);
        fillRect(graphics, x + 1, 1, 7, 7);
    }

    public static final void drawInfoPanel() {
        updateMessageQueue();
        // updatePanel runs on every call, even when nothing is redrawn.
        if (!isFullRedraw() && !messageDirty) {
            return;
        }
        Graphics g = graphics;
        // The flag is cleared before drawing, so a change made while drawing causes another
        // redraw.
        messageDirty = false;
        pushRegion(944913776660L);
        fillRegion(3487021);
        g.setColor(5855564);
        drawHorizontalLine(g, 0, 0, screenWidth);
        popRegion();
        drawMessages();
        pushRegion(944913776660L);
        g.setColor(0);
        fillRect(g, 309, 1, screenWidth - 309, screenHeight);
        // slanted left edge of the black panel
        for (int row = 1; row < screenHeight; row++) {
            drawVerticalLine(g, 309 - row, row, screenHeight);
        }
        pushRegion(86976755646398467L);
        drawWhiteDownArrow();
        popRegion();
        popRegion();
    }

    public static final void drawMessageBox(String text) {
        pushRegion(563276391645265L);
        Graphics g = graphics;
        g.setColor(0);
        fillRect(g, 0, 13, screenWidth, screenHeight - 28 + 1);
        fillRect(g, 13, 0, screenWidth - 28 + 2, screenHeight);
        for (int step = 0; step < 14; step++) {
            drawVerticalLine(g, 302 + step, screenHeight - 14 - 1, screenHeight + 1 - step);
            drawVerticalLine(g, 302 + step, step - 2, 14);
        }
        for (int step = 0; step < 14; step++) {
            drawVerticalLine(g, step, 14 - step - 3, 13);
            drawVerticalLine(g, step, screenHeight - 14, screenHeight - 14 + step + 2);
        }
        g.setColor(9605778);
        drawHorizontalLine(g, 13, screenHeight - 7, 302);
        drawHorizontalLine(g, 14, 6, 301);
        drawVerticalLine(g, 6, 13, screenHeight - 14);
        drawVerticalLine(g, screenWidth - 7, 13, screenHeight - 14);
        drawLine(g, 13, screenHeight - 7, 6, screenHeight - 14);
        drawLine(g, 6, 13, 13, 6);
        drawLine(g, screenWidth - 7, 13, screenWidth - 14, 6);
        drawLine(g, screenWidth - 7, screenHeight - 14, screenWidth - 14, screenHeight - 7);
        g.setColor(5789784);
        for (int step = 0; step < 7; step++) {
            drawVerticalLine(g, 14 - step - 1, 7 + step, screenHeight - 7 - 1 - step);
            drawVerticalLine(g, screenWidth - 14 + step, 7 + step, screenHeight - 7 - 1 - step);
        }
        fillRect(g, 14, 7, screenWidth - 28, screenHeight - 14);
        pushRegion(4503986193301557L);
        drawText(graphics, 0, 0, screenWidth, screenHeight, text, 1, 2, 3);
        popRegion();
        popRegion();
    }

    public static final void drawDefaultBackground() {
        drawBackground(3342336, true);
    }

    public static final void drawBackground(int color, boolean tiled) {
        // A color of -1 draws nothing, even when tiling is requested.
        if (color == -1) {
            return;
        }
        pushRegion(bottomBarArea);
        if (tiled) {
            Graphics g = graphics;
            // One extra tile covers the remainder. Example: width 240 gives 7 tiles of 36, or 252
            // pixels.
            int tiles = tileAreaWidth / 36 + 1;
            for (int tile = 0; tile < tiles; tile++) {
                drawFrame(g, 13, tile * 36, 0);
            }
        } else {
            fillRegion(color);
        }
        popRegion();
    }

    public static final void drawDefaultScreenFrame() {
        drawScreenFrame(3342336, true);
    }

    public static final void drawScreenFrame(int color, boolean tiled) {
        pushRegion(bottomBarArea);
        drawBackground(color, tiled);
        // The soft-key area is pushed inside the screen area, and the areas are popped in reverse
        // order. Every pushArea needs a matching popArea.
        pushRegion(softKeyArea);
        String left = getPrimaryName();
        String right = getAltName();
        String leftLabel = adjustSoftKeyLabel(left);
        String rightLabel = adjustSoftKeyLabel(right);
        drawAnchoredText(1, leftLabel, 6);
        drawAnchoredText(1, rightLabel, 10);
        popRegion();
        popRegion();
    }

    public static final void drawLoadingScreen(String text) {
        Graphics g = graphics;
        if (text != null) {
            pushRegion(2252237920272401L);
            drawAnchoredText(1, text, 3);
            popRegion();
        }
        // loadProgress[1] holds the steps done and loadProgress[0] holds the total.
        drawProgressBar(g, 2, loadProgress[1], loadProgress[0]);
    }

    public static final void drawProgressBar(Graphics graphics, int margin, int done, int total) {
        pushRegion(9852139597332496L);
        fillRegion(0);
        graphics.setColor(12124161);
        graphics.drawRect(margin, margin, screenWidth - (margin << 1) - 1, screenHeight - (margin << 1) - 1);
        int progress;
        int range;
        // An empty load has no steps, so this draws the minimum bar instead of dividing by zero.
        if (total == 0) {
            progress = 0;
            range = 1;
        } else {
            // the first half of the steps fills two thirds of the bar, the rest fills the last third
            if (done <= total >> 1) {
                progress = done << 1;
            } else {
                progress = (total >> 1) + done;
            }
            range = total * 3 >> 1;
        }
        // Even at zero progress the bar keeps a minimum width of twice the margin plus a sixteenth
        // of the area width; the rest of the width grows with progress over range, so range must
        // never be zero.
        int barWidth = (margin << 1) + (screenWidth >> 4) + (screenWidth - (margin << 1) - (screenWidth >> 4)) * min(progress, range) / range;
        graphics.setColor(12124161);
        fillRect(graphics, margin << 1, margin << 1, barWidth - (margin << 2), screenHeight - (margin << 2));
        popRegion();
    }

    public static final void drawRankPanel(String text) {
        int level = getSlotValue();
        // The screen is redrawn only on a full redraw or when the level changes. The title number
        // is one-based.
        if (isFullRedraw() || lastLevelShown != level) {
            prepareScreen();
            drawMainScreen();
            boolean challengeDone = false;
            boolean locked = gameMode == 1 ? isTrackLocked(level) : isLevelLocked(level);
            // Challenge mode shows the challenge flag and never shows the level flag.
            if (gameMode == 3) {
                locked = false;
                challengeDone = hasAchievement(level);
            }
            drawTextScreen(formatLevelText(1 + level), text, true, locked, challengeDone);
            if (gameMode == 3) {
                drawStatusIcons();
            } else {
                drawFourRowList();
            }
            lastLevelShown = level;
        }
    }

    public static final void drawTwoLinePanel(String title, String text) {
        if (isFullRedraw() || lastInfoScreen != getPage()) {
            lastInfoScreen = getPage();
            prepareScreen();
            drawMainScreen();
            drawTextScreen(title, text, false, false, false);
        }
        // The footer is drawn on every call, even when the body is left as it was.
        drawMenuList();
    }

    public static final void prepareScreen() {
        drawBackgroundGrid(true);
        drawDefaultScreenFrame();
    }

    public static final void drawConditionalPanel(String title, String text, boolean locked, boolean challengeDone) {
        if (isFullRedraw()) {
            prepareScreen();
            drawMainScreen();
            drawTextScreen(title, text, false, locked, challengeDone);
        }
    }

    public static final void drawPanelWithFooter(String title, String text) {
        if (isFullRedraw()) {
            prepareScreen();
            drawMainScreen();
            drawTextScreen(title, text, false, false, false);
            drawStandings();
        }
    }

    public static final void drawPanelWithToggle(String title, String text, boolean swapped) {
        if (isFullRedraw()) {
            prepareScreen();
            drawMainScreen();
            drawTextScreen(title, text, false, false, false);
            drawPairList(swapped);
        }
    }

    public static final void drawPanelWithButtons(String title, String text, boolean locked, boolean challengeDone) {
        if (isFullRedraw()) {
            prepareScreen();
            drawMainScreen();
            drawTextScreen(title, text, false, locked, challengeDone);
            drawStatusIcons();
        }
    }

    public static final void drawPanelWithLabel(String title, String text, String message) {
        if (isFullRedraw()) {
            prepareScreen();
            drawMainScreen();
            drawTextScreen(title, text, false, false, false);
            drawMessageBox(message);
        }
    }

    public static final void refreshTitleBar(boolean tiled) {
        if (isFullRedraw()) {
            drawBackgroundGrid(tiled);
        }
    }

    public static final void drawLabelWithFlag(String text, boolean tiled) {
        if (isFullRedraw()) {
            drawBackgroundGrid(tiled);
        }
        drawLoadingScreen(text);
    }

    public static final void drawCustomScreen() {
        if (isFullRedraw()) {
            drawBackgroundGrid(true);
        }
        drawDefaultBackground();
    }

    public static final void drawSelectionScreen() {
        updateSelection();
        drawSelectionPanel();
        if (gameMode == 0 || gameMode == 1) {
            drawRaceProgressBar();
        }
        drawInfoPanel();
    }

    /**
     * Draws the race pages 69 and 70: the world, then the HUD over it. drawWorld paints over
     * the rows the HUD panel stands on, so the panel is marked to be drawn again every frame.
     */
    public static final void drawRaceScreen() {
        drawWorld();
        upKeyHeld = true;
        drawSelectionScreen();
    }

    /**
     * Draws the results page 71: the world going on after the finish, the HUD panel, the result
     * message and the soft keys in place of the message strip.
     */
    public static final void drawRaceResultScreen() {
        drawWorld();
        upKeyHeld = true;
        drawCompactSelectionScreen();
    }

    public static final void drawCompactSelectionScreen() {
        updateSelection();
        drawSelectionPanel();
        updateMessageQueue();
        drawMessages();
        drawScreenFrame(3487021, false);
    }

    public static final void readGameLinkProperties() {
        String appProperty;
        // Only the exact, untrimmed, case-sensitive value TRUE enables the link. A missing URL
        // property leaves gameLinkUrl null, and a missing name leaves gameLinkName unchanged.
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            String suffix = getCurrentLanguage();
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(suffix).toString());
            String linkName;
            if ((linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(suffix).toString())) != null) {
                gameLinkName = unescapeUnicode(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static final int getDefaultLoadFlags() {
        return 0;
    }

    public static String getGameLinkText() {
        StringBuffer buffer = new StringBuffer();
        if (gameLinkSelected) {
            buffer.append(getName(213));
        } else {
            buffer.append(getName(212));
        }
        replacePlaceholder(buffer, 0, gameLinkUrl);
        return buffer.toString();
    }

    public final void handleSystemEvent(int event) {
        switch (event) {
            case 1:
                writeRecordStore("mxtvgd");
                return;
            case 2:
                readRecordStore("mxtvgd");
                return;
            case 4:
                resetOptions();
                return;
            // Data is reset and then written at once, so the cleared state is also kept in the
            // store.
            case 8:
                resetProgress();
                writeRecordStore("mxtvgd");
                return;
            case 16:
                changeScreen(pendingScreen);
                break;
            case 16777216:
                return;
            case 33554432:
                return;
            default:
                break;
        }
    }

    public static boolean consumeLoadStep(int step) {
        boolean pending;
        // Each step bit counts toward progress only once. A repeated call returns false and leaves
        // the count unchanged. A mask of several pending bits clears them all but adds only one.
        if (pending = (pendingLoadSteps & step) != 0) {
            pendingLoadSteps &= ~step;
            loadProgress[1]++;
        }
        return pending;
    }

    public static final void restartLoading() {
        requestRefresh();
        // Progress is zeroed after beginLoading, so the restarted load counts from zero.
        loadProgress[1] = 0;
    }

    public static final int getModeMask() {
        // Each mask sets a single bit: mode bits start at bit 20, variant bits at bit 3, and tier
        // bits at bit 8 or bit 13 depending on category.
        return 1048576 << getSelectionShift(gameMode, currentTrack);
    }

    public static final int getVariantMask() {
        return 8 << variantIndex;
    }

    public static final int getTierMask() {
        if (category == 0) {
            return 256 << tierIndex;
        }
        return 8192 << tierIndex;
    }

    public static final void checkMemory(int step, int request) {
        // The call after a warning clears the warning and restarts loading instead of testing
        // memory again.
        if (memoryWarningActive) {
            memoryWarningActive = false;
            restartLoading();
            return;
        }
        requestedLoadSteps = request;
        if (isMemoryLow(step)) {
            memoryWarningActive = true;
            // On low memory the request is dropped and the collector gets a short pause to run.
            // Screen 71 appears the first time and screen 70 every time after.
            requestedLoadSteps = 0;
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Throwable ignored) {}
            if (memoryWarningShown) {
                changeScreen(70);
                return;
            }
            changeScreen(71);
            memoryWarningShown = true;
        }
    }

    public static final void applySelection() {
        int index;
        if (gameMode == 0) {
            // The primary index goes in the upper bits and the secondary index in the low two
            // bits, so roundIndex must be 0 to 3. Example: primary 2 and secondary 1 give 9,
            // and 9 >> 2 gives model 2.
            currentTrack = (byte) ((cupIndex << 2) + roundIndex);
            playedCup = cupIndex;
            playedRound = roundIndex;
            // The low two bits of the secondary choice pick the variant and the remaining bits
            // pick the tier.
            variantIndex = bracketRight[0] & 3;
            tierIndex = bracketRight[0] >> 2;
            index = currentTrack >> 2;
        } else {
            // Mode 2 packs two entries per model, modes 1 and 0 pack four, and mode 3 always uses
            // model 0.
            index = gameMode == 3 ? 0 : gameMode == 2 ? (byte) (currentTrack >> 1) : (byte) (currentTrack >> 2);
        }
        scenerySet = index;
        // scenerySet must be a valid index into every ModelStats array.
        skyTopColor = ModelStats.skyTopColors[scenerySet];
        skyHorizonColor = ModelStats.skyHorizonColors[scenerySet];
        trackGroundColor = ModelStats.trackGroundColors[scenerySet];
    }

    public static String getMenuTitle() {
        return getName(203);
    }

    public static String getUnlockText() {
        // Stage 0 lists two entries, stage 1 lists one, and stage 2 or any other value lists none.
        // Entries are separated by the pipe character.
        textBuffer.setLength(0);
        textBuffer.append(getName(8));
        textBuffer.append("|");
        if (careerProgress == 0) {
            textBuffer.append("|");
            textBuffer.append(getName(182));
            textBuffer.append("|");
            textBuffer.append(getName(183));
        } else if (careerProgress == 1) {
            textBuffer.append("|");
            textBuffer.append(getName(183));
        }
        if (freestyleProgress == 0) {
            textBuffer.append("|");
            textBuffer.append(getName(184));
            textBuffer.append("|");
            textBuffer.append(getName(185));
        } else if (freestyleProgress == 1) {
            textBuffer.append("|");
            textBuffer.append(getName(185));
        }
        return textBuffer.toString();
    }

    public static String getLevelText() {
        textBuffer.setLength(0);
        textBuffer.append(getName(10));
        // The level number comes from the entry before the selected one.
        replacePlaceholder(textBuffer, 0, String.valueOf(getTrackTarget(2, currentTrack - 1)));
        return textBuffer.toString();
    }

    public static String getHelpText() {
        return getName(9);
    }

    public static String getCategoryText() {
        if (category == 1) {
            if (subCategory == 0) {
                return getName(12);
            }
            return getName(13);
        }
        return getName(14);
    }

    public static String getModeText() {
        if (gameMode == 3) {
            // Mode 3 shows the lesson the tutorial's chooser stands on. The other modes choose
            // their text by the mode number.
            return getName(56 + getFocusIndex());
        }
        return getName(195 + gameMode);
    }

    public static String getAboutText() {
        return getName(193);
    }

    public static String getResultText() {
        // This reuses the shared textBuffer. toString copies the content, so the returned string
        // survives later reuse of the buffer.
        textBuffer.setLength(0);
        int headline = isRaceWon() ? 46 : 47;
        textBuffer.append(getName(headline));
        if (newRecordSet) {
            textBuffer.append("||");
            textBuffer.append(getName(42));
        }
        if (newTrackNotice) {
            textBuffer.append("||");
            textBuffer.append(getName(43));
        }
        if (newVehicleNotice) {
            textBuffer.append("||");
            textBuffer.append(getName(44));
        }
        // The all-unlocked notice is added only once, so building this text changes state.
        if (careerProgress == 2 && freestyleProgress == 2 && !allUnlockedNoticeShown) {
            textBuffer.append("||");
            textBuffer.append(getName(45));
            allUnlockedNoticeShown = true;
        }
        return textBuffer.toString();
    }

    public static String getExitPrompt() {
        return getName(204);
    }

    public static String getContinuePrompt() {
        return getName(205);
    }

    public static final String formatLevelText(int number) {
        textBuffer.setLength(0);
        textBuffer.append(getName(33));
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(number));
        return textBuffer.toString();
    }

    public static final String adjustSoftKeyLabel(String label) {
        // In state 5 this label is replaced by another text. Every other label passes through
        // unchanged.
        if (getPage() == 5 && label.equals(getName(142))) {
            return getName(219);
        }
        return label;
    }

    public static final void drawResultDialog(boolean success) {
        if (isFullRedraw()) {
            fillRegion(8912896);
            pushRegion(2814758376702013L);
            drawFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1);
            popRegion();
            int lineHeight = getFontHeight(0);
            // The first line starts two line heights above the center, plus 5. Example: line
            // height 16 and area height 200 give y 73, the second line at 105 and the success line
            // at 137.
            int y = (screenHeight >> 1) - (lineHeight << 1) + 5;
            drawStringAt(0, getName(0), screenWidth >> 1, y, 3);
            int nextY = y + (lineHeight << 1);
            drawStringAt(1, getName(success ? 214 : 215), screenWidth >> 1, nextY, 3);
            if (success) {
                drawStringAt(1, getName(217), screenWidth >> 1, nextY + (lineHeight << 1), 3);
            } else {
                // On failure the text block fills from one line below the second line to one line
                // above the bottom, with 2 pixels of side inset.
                int boxY = nextY + lineHeight;
                pushRect(2, boxY, screenWidth - 4, screenHeight - boxY - lineHeight);
                drawText(graphics, 0, 0, screenWidth, screenHeight, getName(218), 2, 2, 3);
                popRegion();
            }
            drawScreenFrame(8912896, false);
        }
    }

    public static final void readDemoMode() {
        String appProperty;
        // The value is trimmed before the case-sensitive compare with TRUE.
        demoMode = (appProperty = instance.getAppProperty("Demo-Mode")) != null && "TRUE".equals(appProperty.trim());
    }

    public final String getLiveLinkText() {
        String appProperty;
        // If the property is missing, the text shows N/A in place of a URL.
        if ((appProperty = this.getAppProperty("VF-Live-URL")) == null) {
            appProperty = "N/A";
        }
        StringBuffer buffer = new StringBuffer();
        if (liveLinkSelected) {
            buffer.append(getName(213));
        } else {
            buffer.append(getName(212));
        }
        replacePlaceholder(buffer, 0, appProperty);
        return buffer.toString();
    }

    public static final String adjustScreenLabel(String label) {
        // In state 43 two labels are swapped for other texts. Every other label passes through
        // unchanged.
        if (getPage() == 43) {
            if (label.equals(getName(163))) {
                return getName(1);
            }
            if (label.equals(getName(168))) {
                return getName(2);
            }
        }
        return label;
    }

    /**
     * Makes layer the page's active item, the one renderFrame refreshes every frame and
     * refreshSceneQueue asks for its soft-key item. reloadLayerText calls it on entering a page
     * with a text layer; exitScene clears activeItem again.
     */
    public static final void setPageHandler(ItemKind layer) {
        activeItem = layer;
    }

    /**
     * Draws the loading screen with no text line, only the progress bar, and the title bar on a
     * full redraw when full is true (pages 4 and 5).
     */
    public static final void drawLoadingScreen(boolean full) {
        drawLabelWithFlag(null, full);
    }


    /*
     * Page dispatcher. The /db tables drive it (written by src/build/DbGenerator.java):
     *
     * Table 0, one row per page: c0 = action ids (b0 every frame, b1 on exit, b2 on entry,
     * b3 once after the first drawn frame), c1 = b0 redraw every frame, b1 markStep id (255 none),
     * bits 16-31 time-out (command 63), c2 = b0 layer mode, b1 layer slot, b2 text id.
     * Table 1, one row per item: the key slot of the item.
     * Table 4, one row per (page, command): c0 = page | command << 16, c1 = condition
     * | targetPage << 8 | action << 16. Target 0 means "stay" (page 0 is unused), action 0 none.
     *
     * Action ids (runAction):
     *   0 A_NONE             nothing
     *   1 A_BOOT             start-up workers, then page 81 (stored language) or 90 (none)
     *   2 A_LANG_PREV        page 90 cursor up
     *   3 A_LANG_NEXT        page 90 cursor down
     *   4 A_LANG_SELECT      page 90: store the chosen language (loadStringTable)
     *   5 A_QUIT             destroyApp + notifyDestroyed
     *   6 A_START_LOADER     start loader thread slot 2 (it posts command 69)
     *   7 A_LOAD_SAVE        ask the next loading cycle for extra step 2 (read "mxtvgd")
     *   8 A_LOAD_MENU        stream resources; when done, go to the main menu
     *   9 A_LIST_SELECT      run the highlighted list item as a command
     *  10 A_VALUE_PREV       page value chooser: previous value
     *  11 A_VALUE_NEXT       page value chooser: next value
     *  12 A_VOLUME_DOWN      volume level - 1
     *  13 A_VOLUME_UP        volume level + 1
     *  14 A_MODE_TUTORIAL    gameMode = 3
     *  15 A_MODE_CAREER      gameMode = 0
     *  16 A_MODE_TIME_TRIAL  gameMode = 1
     *  17 A_MODE_FREESTYLE   gameMode = 2
     *  18 A_PICK_TRACK       pages 51/55: take the chosen track/arena if unlocked, go to bike page
     *  19 A_PICK_LESSON      page 30: take the chosen lesson, go to page 29
     *  20..23 A_BIKE_0..3    pick bike (model, variant) if unlocked, go to career hub or race
     *  24 A_RACE_LOAD        stream resources, load the race, go to page 69
     *  25 A_RACE_FRAME       one race step (pages 70 and 71)
     *  26 A_RACE_END         save the records of the race just finished
     *  27 A_TO_CHOOSER       back to the track/lesson chooser of the mode (career menu in mode 0,
     *                        the played bracket 68 from the results page)
     *  28 A_DIFFICULTY       difficulty page 35, or the locked notice 33
     *  29 A_SET_EASY, 30 A_SET_HARD, 31 A_SET_MEDIUM   set the difficulty and save
     *  32 A_LANG_OPTION      page 78: change language and reload the names (page 4)
     *  33 A_LANG_OPTION_INIT page 78 entry: preselect the current language
     *  34 A_CAREER_NEW       reset the tournament and start a career
     *  35 A_RESET_SAVE       reset the save data and write it
     *  40 A_CAREER_CONTINUE  ride the career's stored bike again (Continue career)
     *  50 A_MUSIC_MENU       play /audio track 0, the looping menu theme (kept if already playing)
     *  51 A_MUSIC_STOP       stop the playing track
     *  52 A_RACE_END_JINGLE  play /audio track 1 once
     *  60 A_RACE_START       page 70 entry: the count-in is over, the player is shown
     *
     * Condition ids (checkCondition):
     *   0 COND_ALWAYS, 1 COND_NEVER, 2 COND_GAME_LINK (GameLinkEnabled), 3 COND_CAREER_ACTIVE,
     *   4 COND_ON_VOLUME (the highlighted list item is the volume item 24)
     */

    /**
     * Command posted from game code (setPendingCommand) and run later in the frame path;
     * -128 means none, as for the empty key slots.
     */
    public static int pendingCommand = -128;

    /**
     * Runs command cmd of the current page: the table-4 row for (page, cmd) gives a condition, a
     * target page and an action. The action runs first, then the page changes. It returns
     * whether the page took the command; a missing row, or one whose condition fails, does not.
     */
    public static final boolean runPageCommand(int cmd) {
        int row = getCommandRow(cmd);
        if (row == 0 || !checkCondition(row & 255)) {
            return false;
        }
        runAction((row >> 16) & 255);
        int target = (row >> 8) & 255;
        if (target != 0) {
            navigate(target, false);
        }
        return true;
    }

    /**
     * Leaves the current page and enters page, running the exit and entry actions of table 0,
     * and asks for a full redraw. The flag is passed as false by its only caller and unused.
     */
    public static final void navigate(int page, boolean flag) {
        exitScene();
        currentPage = page;
        enterScene();
        fullRedrawRequested = true;
        dirty = true;
    }

    /**
     * Posts a command from game code (the round end sends 68); runPendingCommand runs it from the
     * frame path or the next key press, outside the game code that posted it.
     */
    public static final void setPendingCommand(int cmd) {
        pendingCommand = cmd;
    }

    /**
     * Runs the posted command, if any, and returns whether one ran.
     */
    public static final boolean runPendingCommand() {
        if (pendingCommand == -128) {
            return false;
        }
        int cmd = pendingCommand;
        pendingCommand = -128;
        runPageCommand(cmd);
        return true;
    }

    /**
     * Evaluates a condition id of table 4 (see the table above). Id 0 must hold, because items
     * without a table-4 row read condition 0.
     */
    public static final boolean checkCondition(int code) {
        switch (code) {
            case 0:
                return true;
            case 2:
                return gameLinkEnabled;
            case 3:
                return careerActive;
            case 4:
                return listCount > 0 && listItems[sceneSelection[currentPage]] == 24;
            default:
                return false;
        }
    }

    /**
     * Runs an action id of tables 0 and 4 (see the table above) by calling the worker that does
     * the job.
     */
    public static final void runAction(int code) {
        switch (code) {
            case 1: {
                readCheatFlag();
                readLanguageOptions();
                languageCount = countListItems(languageList);
                readRecordStore("mxtvla");
                // A stored language skips the language page; otherwise the locale guess only
                // preselects a row there.
                boolean stored = languageIndex >= 0;
                if (stored) {
                    setLanguageIndex(languageIndex);
                } else {
                    selectLocaleLanguage();
                }
                readGameLinkProperties();
                readDemoMode();
                initPhysics();
                if (stored) {
                    navigate(81, false);
                } else {
                    selectedIndex = max(0, languageIndex);
                    navigate(90, false);
                }
                break;
            }
            case 2:
                selectedIndex = moveCursor(selectedIndex, languageCount, true, -1);
                break;
            case 3:
                selectedIndex = moveCursor(selectedIndex, languageCount, true, 1);
                break;
            case 4:
                loadStringTable(selectedIndex);
                break;
            case 5:
                instance.destroyApp(true);
                instance.notifyDestroyed();
                break;
            case 6:
                startThread(2);
                break;
            case 7:
                requestedLoadSteps |= 2;
                break;
            case 8:
                if (pollLoading(-1)) {
                    requestedLoadSteps = 0;
                    navigate(1, false);
                }
                break;
            case 9:
                if (listCount > 0) {
                    runPageCommand(listItems[sceneSelection[currentPage]]);
                }
                break;
            case 10:
                // The bracket and points pages draw their rows only on a full redraw.
                setSlotValue(moveCursor(getSlotValue(), readSlot(), true, -1));
                markDirty(true);
                break;
            case 11:
                setSlotValue(moveCursor(getSlotValue(), readSlot(), true, 1));
                markDirty(true);
                break;
            case 12:
                setVolume(max(0, getVolume() - 1));
                dirty = true;
                break;
            case 13:
                setVolume(min(4, getVolume() + 1));
                dirty = true;
                break;
            case 14:
                gameMode = 3;
                break;
            case 15:
                gameMode = 0;
                break;
            case 16:
                gameMode = 1;
                break;
            case 17:
                gameMode = 2;
                break;
            case 18:
                currentTrack = (byte) trackChoice;
                // A locked track or arena shows its page (53 or 57), which tells how to open it.
                if (gameMode == 2 ? !isArenaLocked(trackChoice) : !isTrackLocked(trackChoice)) {
                    navigate(60, false);
                } else {
                    navigate(gameMode == 2 ? 57 : 53, false);
                }
                break;
            case 19:
                // Page 30's chooser value is lessonChoice itself (getSlotValue).
                currentTrack = (byte) lessonChoice;
                navigate(29, false);
                break;
            case 20:
            case 21:
            case 22:
            case 23: {
                int model = (code - 20) >> 1;
                int variant = (code - 20) & 1;
                if (!isBikeLocked(model, variant)) {
                    selectBike(model, variant);
                    // The mode's intro: the career's goes on to the hub, the time trial's and
                    // freestyle's to the race; the tutorial's (26/27) comes before the bike.
                    navigate(gameMode == 0 ? 92 : gameMode == 1 ? 96 : gameMode == 2 ? 94 : 61, false);
                } else {
                    // A locked bike shows its page (62), which tells how to open it.
                    bikeModel = (byte) model;
                    bikeVariant = (byte) variant;
                    navigate(62, false);
                }
                break;
            }
            case 24:
                // loadRace already places the riders (placeBikes), empties the message queue
                // and rewinds the ghost run (resetRaceState, Ghost.reset); the finish-line
                // scenery and the HUD's clock and score texts are what it leaves.
                if (pollLoading(-1)) {
                    // The time-trial ghost is the best run of one track and bike: another track
                    // or bike drops it.
                    int raceKey = currentTrack << 2 | bikeModel << 1 | bikeVariant;
                    if (gameMode == 1 && ghostKey != raceKey) {
                        resetRecording();
                        ghostKey = raceKey;
                    }
                    loadRace();
                    resetScenery(false);
                    setClock(tick);
                    updateScoreText();
                    navigate(69, false);
                }
                break;
            case 25:
                // One race step: the riders' input, crash and trick handling, the physics, the
                // lap wrap and the camera, then the clock. After the finish (results page 71)
                // the player's bike runs on by itself until it stands, and the clock stops at
                // the finish time.
                tick++;
                if (isRaceFinished()) {
                    updateSingleCar();
                    checkStable();
                } else {
                    updatePlayerAndCrash();
                }
                if (gameMode == 0) {
                    updateOpponentAndCrash();
                    addOpponentIdleBonus();
                } else if (gameMode == 1 && showOpponent) {
                    updateReplay();
                }
                stepPhysics(frameTimeStep);
                wrapPlayerBike();
                wrapOpponentBike();
                moveCameraToPlayer();
                updateTimedEffects();
                if (!isRaceFinished()) {
                    setClock(tick);
                }
                break;
            case 26:
                writeRecordStore("mxtvgd");
                break;
            case 27:
                navigate(gameMode == 3 ? 30 : gameMode == 2 ? 55 : gameMode == 1 ? 51
                        : currentPage == 71 ? 68 : 16, false);
                break;
            case 28:
                navigate(careerProgress >= 2 && freestyleProgress >= 2 ? 35 : 33, false);
                break;
            case 29:
                setEasy();
                writeRecordStore("mxtvgd");
                dirty = true;
                break;
            case 30:
                setHard();
                writeRecordStore("mxtvgd");
                dirty = true;
                break;
            case 31:
                setMedium();
                writeRecordStore("mxtvgd");
                dirty = true;
                break;
            case 32:
                loadStringTable(getSlotValue());
                requestRefresh();
                break;
            case 33:
                languageChoice = max(0, languageIndex);
                break;
            case 34:
                // The standings page shows the played round, so the new cup's pairings are
                // copied there too, with no winners yet.
                resetTournament();
                resetMatchResults();
                seedBracket();
                saveBracket();
                careerActive = true;
                break;
            case 35:
                instance.handleSystemEvent(8);
                break;
            case 40:
                // The standings page shows the stored round, as after New career: its pairings,
                // with no winners yet.
                resetMatchResults();
                saveBracket();
                selectBike(careerBikeModel, careerBikeVariant);
                break;
            case 50:
                playSound(0);
                break;
            case 51:
                stopSound();
                break;
            case 52:
                playSound(1);
                break;
            case 60:
                // The count-in is over: the race runs, and the player, whom the intro page
                // blinks, is shown for good.
                countdownActive = false;
                raceStarted = true;
                playerVisible = true;
                break;
            default:
                break;
        }
    }


    /**
     * Restores the options from save byte 0, which holds the sound volume 0..4 in its low three
     * bits (the difficulty flags have their own save bytes). setVolume passes a new level on to a
     * prefetched player.
     */
    public static final void applySettings(byte settings) {
        setVolume(settings & 7);
    }

    /**
     * Reports whether a finished mode-0 race belongs to a cup tournament that is still running, so
     * that finishRound may move the tournament on.
     */
    public static final boolean canAdvanceCareer(int track) {
        return careerActive;
    }

    /**
     * Records the cup race just finished and moves the tournament on. The played bracket is saved
     * first, because advanceTournament rewrites the bracket arrays. The player's match goes to the
     * player if playerWon, else to the rival; the other matches of the round get a random winner
     * without points, since scoreRound awards them. A win also unlocks the next track.
     */
    public static final void advanceCareer(int track) {
        saveBracket();
        matchWinners[0] = playerWon ? playedLeft[0] : playedRight[0];
        int matches = 8 >> playedRound;
        for (int m = 1; m < matches; m++) {
            matchWinners[m] = randomBelow(2) == 0 ? playedLeft[m] : playedRight[m];
        }
        advanceTournament();
        if (playerWon) {
            newTrackNotice = track < 11 && isTrackLocked(track + 1);
            unlockTrack(track + 1);
        }
        // finishTournament raises these flags for the bikes a finished career unlocks.
        newVehicleNotice = firstCupCompleted || firstCategoryUnlocked || secondCategoryUnlocked;
    }

    /**
     * Switches to another page through the page dispatcher's navigate, so that the exit and entry
     * actions and the full redraw are handled in one place.
     */
    public static final void changeScreen(int page) {
        navigate(page, false);
    }

    /**
     * Returns the race time as the race tick count, which resetRaceState zeroes at every start.
     */
    public static final int currentRaceTime() {
        return tick;
    }

    /**
     * Finishes the race set-up after resetRaceState: it clears the player's trick tracker and both
     * boost states, whose end times are counted in race ticks and would otherwise outlive the
     * tick reset of a new race.
     */
    public static final void beginRace() {
        resetPlayerTricks();
        resetBoost();
        resetOpponentBoost();
    }


    /**
     * Returns how many levels the level chooser of pages 51 (time trial), 55 (freestyle) and 30
     * (tutorial) offers: the 12 tracks of the time records, the 6 arenas of the score records in
     * mode 2, or the 6 lessons whose goals completeLesson0 to completeLesson5 check in mode 3.
     * These are the track counts that bestTimes and bestScores hold four bike slots for, so
     * every level the chooser reaches has its records row.
     */
    public static final int getLevelCount() {
        return gameMode == 1 ? 12 : 6;
    }


    /**
     * Returns the item id of list row itemIndex on the current page. The list holds the queued
     * items of slot kind 2, and getItemFlags switches on these ids (24, 48 to 50).
     */
    public static final int getListItemId(int itemIndex) {
        // Rows past the queued items, such as the rows of a value chooser, have no item.
        return itemIndex < listCount ? listItems[itemIndex] : -1;
    }

    /**
     * Returns the label of list row i: an item's label is names[142 + id], the same mapping the
     * soft-key labels use.
     */
    public static final String getListItemLabel(int i) {
        return getSecondaryName(listItems[i]);
    }

    /**
     * Returns the whole localized names table, so that getString can index it.
     */
    public static final String[] getStrings() {
        return names;
    }

    /**
     * True only during the one drawn frame for which drawScene promoted a full-redraw request, so
     * screens repaint their static parts only then.
     */
    public static final boolean isFullRedraw() {
        return fullRedrawActive;
    }

    /**
     * Asks drawScene to draw the next frame; with full set the static parts of the screen are
     * repainted too, otherwise only the changing parts are.
     */
    public static final void markDirty(boolean full) {
        dirty = true;
        if (full) {
            fullRedrawRequested = true;
        }
    }

    /**
     * The selection panel is redrawn on a full redraw or after any of the held-key flags was set
     * since its last redraw (drawSelectionPanel clears them after drawing).
     */
    public static final boolean isSelectionDirty() {
        return isFullRedraw() || upKeyHeld || downKeyHeld || leftKeyHeld || rightKeyHeld;
    }

    /**
     * Returns the shift of the load-group bit (bit 20 + shift) for the selected entry's model,
     * the index applySelection uses: mode 3 always model 0, mode 2 two entries per model, the
     * other modes four.
     */
    public static final int getSelectionShift(int mode, int entry) {
        if (mode == 3) {
            return 0;
        }
        return mode == 2 ? entry >> 1 : entry >> 2;
    }

    /**
     * True while the resource-loader thread (slot 2, which reads the fonts, sprite headers and
     * audio index the loader depends on) is still running; update() does nothing until then.
     */
    public static final boolean isLoaderThreadRunning() {
        synchronized (threads) {
            return threads[2] != null;
        }
    }

    /**
     * Label of page 63, the page of a locked bike (bikeModel model, bikeVariant variant; the dialog always
     * shows the lock icon there). Only bikes (0,1), (1,0) and (1,1) can be locked, and the text
     * telling how to unlock them is one of names 12, 13 and 14.
     */
    public static final String getVariantLabel() {
        return getName(bikeModel == 0 ? 14 : 12 + bikeVariant);
    }

    /**
     * True when list row index is the currently chosen bike; drawListItem then marks that bike
     * row with sprite 63. Bike labels 182..185 are item ids 40..43 (names[142 + id]), ordered
     * model-major like the title 182 + bikeVariant / 184 + bikeVariant.
     */
    public static final boolean isSelectedBikeRow(int index) {
        return getListItemId(index) == 40 + (bikeModel << 1) + bikeVariant;
    }

    /**
     * Lock flag of a level on the level chooser in modes 0 and 2. showLevelScreen passes it as
     * the dialog's left icon, which is sprite 62, the lock (the same icon drawListItem shows for
     * locked bikes), so it is true for a locked level: mode 2 chooses arenas, the other modes
     * tracks.
     */
    public static final boolean isLevelLocked(int level) {
        if (gameMode == 2) {
            return isArenaLocked(level);
        }
        return isTrackLocked(level);
    }

    /**
     * Chooses the ground top in drawGround: the high horizon at height/8 when set, otherwise
     * height/3 - height/10.
     */
    public static final boolean isHighHorizon() {
        return horizonFlag;
    }

    /**
     * True when the free heap is below step bytes, the memory the load step about to run needs.
     */
    public static final boolean isMemoryLow(int step) {
        return Runtime.getRuntime().freeMemory() < step;
    }

    /**
     * True once the player p has reached PREFETCHED (300) or STARTED (400), the states in which
     * its volume control can be set.
     */
    public static boolean isPrefetched(Object p) {
        Player player = (Player) p;
        return player.getState() >= Player.PREFETCHED;
    }

    /**
     * True once the round has been finished, which finishRound records in raceEnded.
     */
    public static final boolean isRaceFinished() {
        return raceEnded;
    }

    /**
     * True if the player won the race just finished; the result screen picks its headline from it.
     */
    public static final boolean isRaceWon() {
        return playerWon;
    }


    // Reports a pending full-redraw request, so drawScene still draws a frame that was asked to be
    // fully redrawn even when the plain dirty flag is not set.
    public static final boolean needsRedraw() {
        return fullRedrawRequested;
    }

    // Returns the game-clock time elapsed since the current scene was entered (enterScene stores the
    // entry time in sceneStartTime); page 48 clamps it to the scene length and the splash page times its
    // images with it.
    public static final int getSceneTime() {
        return clockPosition() - sceneStartTime;
    }

    // Hook for the skip counter reaching its limit. Nothing in the game raises skipCount and the
    // only caller, resetSkipCount, is never called, so there is nothing for it to do.
    public static final void onSkipLimit() {
    }

    // Readies the mode-0 AI opponent before its bike (bodies 5-9) is placed: marks it as driving
    // again (handleTrackMark clears aiActive when it finishes) and derives its skill delay, which
    // getOpponentThrottle uses to hold back its input.
    public static final void prepareOpponent() {
        aiActive = true;
        computeOpponentDelay();
    }

    // Clears the HUD state at race start and asks for the HUD to be drawn again.
    public static final void resetHud() {
        hudState = 0;
        hudDirty = true;
    }

    // Clears the flash timer at race start.
    public static final void resetFlash() {
        flashTimer = 0;
    }

    // Resets the ghost bike's non-trick state at the start of a run and when it crashes: the gear
    // band starts from 0 again and its boost ends; resetReplayTricks does the trick state.
    public static final void resetReplayBike() {
        opponentSpeedBand = 0;
        resetOpponentBoost();
    }

    // Clears the effect timer and drops every live particle effect at race start, so no dust or
    // exhaust from the previous race is drawn in the new one.
    public static final void resetEffects() {
        effectTimer = 0;
        EffectsPlayer.clear();
    }

    // Restores the default options kept in save byte 0 (getSettings/applySettings carry the
    // volume): sound switched on again, then the default volume level 3.
    public static final void resetOptions() {
        setSoundEnabled(true);
        setVolume(3);
    }

    // Cups won, one bit per slot (category * 2 + difficulty, 0..3), set by recordCupWin.
    public static byte cupWins;

    // Records that the player won the cup of the given slot (category * 2 + difficulty) by setting
    // that slot's bit in cupWins.
    public static final void recordCupWin(int slot) {
        cupWins |= 1 << slot;
    }


    /**
     * Wraps a Throwable caught in a method without a throws clause so that the caller can write
     * "throw rethrow(t)": a RuntimeException is returned as it is, an Error is thrown on at once,
     * and a checked exception becomes a RuntimeException carrying its text, since CLDC has no
     * cause constructor.
     */
    public static final RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new RuntimeException(t.toString());
    }


    /**
     * Clears the screen-shake timer at race start, next to the other HUD and effect timers that
     * resetRaceState clears.
     */
    public static final void resetShake() {
        shakeTimer = 0;
    }

    // True while a race is being loaded; loadRace clears it when the race is ready.
    public static boolean loading;

    /**
     * Records whether a race is being loaded; loadRace calls it with false as its last step, once
     * the track, race state and riders are set up.
     */
    public static final void setLoading(boolean on) {
        loading = on;
    }

    /**
     * Sets the race phase that resetRaceState starts at 0 before beginRace; the crash phase of
     * updatePlayerAndCrash also returns it to 0.
     */
    public static final void setRacePhase(int phase) {
        racePhase = phase;
    }

    /**
     * Keeps the lap stamp of the current time-trial run in runSplitTime, which saveBestRun copies
     * into bestSplitTime, and shows how far this lap is ahead of or behind the same lap of the
     * best run. drawTargetTime shows nothing while no best run exists (bestSplitTime -1).
     */
    public static final void storeLapTime() {
        runSplitTime = lapSplitTime;
        targetTime = bestSplitTime;
        drawTargetTime();
    }

    /**
     * Fills the race HUD rows that drawSelectionPanel and drawRaceProgressBar show from the race
     * state: the clock, lap, score, best and ghost-best texts, the scores compared for the icons,
     * which rider leads in mode 0 and which progress markers are drawn. A change of a text or of
     * the leader sets upKeyHeld, one of the flags isSelectionDirty tests and drawSelectionPanel
     * clears after drawing, so the rows are redrawn only when something changed.
     */
    public static final void updateSelection() {
        if (titleText != timeText || subtitleText != lapText || upperRowText != scoreText
                || lowerRowText != bestText || hudBestTimeText != bestTimeText) {
            titleText = timeText;
            subtitleText = lapText;
            upperRowText = scoreText;
            lowerRowText = bestText;
            hudBestTimeText = bestTimeText;
            upKeyHeld = true;
        }
        hudScore = score;
        hudBestScore = bestScore;
        if (gameMode == 0 && playerAheadShown != isPlayerAheadOnTrack()) {
            playerAheadShown = !playerAheadShown;
            upKeyHeld = true;
        }
        // Racer 0 (the player) always has a marker; racer 5 only when an opponent or ghost rides.
        playerMarkerShown = true;
        opponentMarkerShown = showOpponent;
    }

}

import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
    public static AppTHQMXTV instance;
    public static int state;
    public static int frame;
    public static int nextState = -1;
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = true;
    private static String statusText;
    public static final byte[] trackData;
    public static int keysDown;
    public static int keysPressed;
    public static int lastKey;
    public static int tickCount;
    public static Image[] images;
    public static int imageCount;
    public static int loadStep;
    public static int loadTotal;
    private static long lastTick;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int viewWidth;
    public static int viewHeight;
    public static final Renderer renderer;
    public static boolean paused;
    public static int maxSpeed;
    public static int acceleration;
    public static int difficultyFactor;
    public static TrackSegment[] segments;
    public static int segmentCount;
    public static int trickScore;
    public static int trickBonus;
    public static int scrollX;
    public static int scrollY;
    public static byte[] entityFlags;
    public static int[] entityX;
    public static int[] entityY;
    public static int[] entityVelX;
    public static int[] entityVelY;
    public static int[] entityAngle;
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
    public static int bikeWeight;
    public static int[] bikeStats;
    public static int[] bikeGearValues;
    public static int[] bikeTurnValues;
    public static int[] bestTimes;
    public static int[] bestScores;
    public static StringBuffer textBuffer;
    public static byte gameMode;
    public static byte trackIndex;
    public static short unlockedTracks;
    public static byte unlockedArenas;
    public static byte playerLap;
    public static byte opponentLap;
    public static byte lapCount;
    public static String lapText;
    public static byte bikeModel;
    public static byte bikeVariant;
    public static byte unlockedBikes;
    public static boolean opponentOut;
    public static short[] trackHeights;
    public static byte[] trackSurface;
    public static int trackPointCount;
    public static byte[] objectType;
    public static short[] objectX;
    public static short[] objectY;
    public static byte[] objectFlags;
    public static int objectCount;
    public static String messageText;
    public static int raceTick;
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
    public static boolean raceStarted;
    public static boolean playerFell;
    public static int playerFallTimer;
    public static int opponentFallTimer;
    public static boolean opponentFell;
    public static boolean countdownActive;
    public static int trackLength;
    public static int trackMidX;
    public static int trackThirdLength;
    public static int trackEndX;
    public static int trackWidth;
    public static int progressScale;
    public static int distanceTravelled;
    public static int bestScore;
    public static String bestText;
    public static boolean newRecord;
    public static boolean raceOver;
    public static int finishTimer;
    public static int hudState;
    public static boolean playerAirborne;
    public static boolean leanForward;
    public static boolean leanBack;
    public static boolean raceComplete;
    public static boolean[] keyHeld;
    public static int effectTimer;
    public static int shakeTimer;
    public static int messageTimer;
    public static int flashTimer;
    public static boolean ghostAvailable;
    public static int menuIndex;
    public static String promptText;
    public static int menuScroll;
    public static boolean careerActive;
    public static byte careerBikeModel;
    public static byte careerBikeVariant;
    public static byte[] careerResults;
    public static byte[] careerPlayerPoints;
    public static byte[] careerRivalPoints;
    public static byte careerRound;
    public static byte careerRaceIndex;
    public static byte careerStage;
    public static int recordSize;
    public static boolean playerVisible;
    public static boolean hudVisible;
    public static boolean showOpponent;
    public static boolean opponentVisible;
    public static boolean hudDirty;
    public static boolean finishReached;
    public static String resultText;
    public static String rankText;

    // Entities 5..9 form the opponent's bike, rebuilt at the position of entity 8.
    public static final void spawnOpponentBike() {
        int x = entityX[8];
        int y = entityY[8];
        entityFlags[5] = 0;
        entityFlags[6] = 0;
        entityFlags[7] = 0;
        entityFlags[8] = 0;
        entityFlags[9] = 0;
        if (bikeModel == 1) {
            createBike1Frame(x, y, 5);
            createBike1RearWheel(5, 6);
            createBike1FrontWheel(5, 7);
            createBike1Rider(5, 8);
            createBike1Handle(5, 9);
            return;
        }
        createBike0Frame(x, y, 5);
        createBike0RearWheel(5, 6);
        createBike0FrontWheel(5, 7);
        createBike0Rider(5, 8);
        createBike0Handle(5, 9);
    }

    public static final void createBike1Frame(int x, int y, int slot) {
        createBody(4, -1, 4096000, 5324, x, y, slot);
    }

    public static final void createBike1RearWheel(int parent, int slot) {
        createBody(3, parent, 409600, 3500, -7000, -4000, slot);
    }

    public static final void createBike1FrontWheel(int parent, int slot) {
        createBody(3, parent, 409600, 3500, 5000, -4000, slot);
    }

    public static final void createBike1Rider(int parent, int slot) {
        createBody(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void createBike1Handle(int parent, int slot) {
        createBody(2, parent, 1, 2000, 2500, 3500, slot);
    }

    public static final void createBike0Frame(int x, int y, int slot) {
        createBody(4, -1, 4096000, 6000, x, y, slot);
    }

    public static final void createBike0RearWheel(int parent, int slot) {
        createBody(3, parent, 409600, 4000, -5500, -6000, slot);
    }

    public static final void createBike0FrontWheel(int parent, int slot) {
        createBody(3, parent, 409600, 4000, 7000, -5200, slot);
    }

    public static final void createBike0Rider(int parent, int slot) {
        createBody(2, parent, 1, 6000, 0, 7000, slot);
    }

    public static final void createBike0Handle(int parent, int slot) {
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
        setState(5);
    }

    public static final void showPauseScreen() {
        setState(4);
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
        buffer[offset++] = (byte) getSettings();
        buffer[offset++] = careerProgress;
        buffer[offset++] = freestyleProgress;
        buffer[offset++] = (byte) (easyMode ? 1 : 0);
        buffer[offset++] = (byte) (hardMode ? 1 : 0);
        buffer[offset++] = (byte) (mediumMode ? 1 : 0);
        buffer[offset++] = unlockedBikes;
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
            buffer[pos++] = careerRound;
            buffer[pos++] = careerStage;
            for (int n = 0; n < 8; n++) {
                buffer[pos++] = careerPlayerPoints[n];
                buffer[pos++] = careerRivalPoints[n];
            }
            for (int n = 0; n < 16; n++) {
                buffer[pos++] = careerResults[n];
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
        unlockedBikes = buffer[offset++];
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
            careerRound = buffer[offset++];
            careerStage = buffer[offset++];
            for (int n = 0; n < 8; n++) {
                careerPlayerPoints[n] = buffer[offset++];
                careerRivalPoints[n] = buffer[offset++];
            }
            for (int n = 0; n < 16; n++) {
                careerResults[n] = buffer[offset++];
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
        unlockedBikes = 0;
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
        return (byte) tableValue(8, track, 0);
    }

    /**
     * Mode 3 has no target. Mode 2 reads table 9 column 0, and other modes table 8 column 1.
     */
    public static final int getTrackTarget(int mode, int track) {
        if (mode == 3) {
            return 0;
        }
        return tableValue(mode == 2 ? 9 : 8, track, mode == 2 ? 0 : 1);
    }

    public static final int defaultScore(int track) {
        return tableValue(9, track, 1);
    }

    public static final void loadBikeStats(int model, int variant) {
        // Same row scheme as recordIndex. Columns 0-5 are stats, 6 weight, 7-10 gears and 11-13
        // turn values.
        int base = model == 0 ? 0 : 2;
        int row = variant == 1 ? base + 1 : base;
        bikeWeight = tableValue(10, row, 6);
        for (int n = 0; n < 4; n++) {
            bikeGearValues[n] = tableValue(10, row, 7 + n);
            if (n != 3) {
                bikeTurnValues[n] = tableValue(10, row, 11 + n);
            }
        }
        for (int n = 0; n < 6; n++) {
            bikeStats[n] = tableValue(10, row, 0 + n);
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
        freeResources();
        resetLaps();
        loadRaceGraphics();
        String name;
        loadTrack(name = getTrackResourceName());
        int scale = 98304;
        // resetLaps must run before this because it zeroes objectCount, which addObject appends
        // to.
        parseTrack(98304);
        // Must follow parseTrack, since it derives track lengths from trackPointCount.
        resetRaceState();
        initRiders();
        setLoading(false);
    }

    // Reads the track layout; scale is a 16.16 fixed-point factor.
    public static final void parseTrack(int scale) {
        int pos = 0;
        byte[] data = AppTHQMXTV.trackData;
        pos++;
        byte controlCount = data[0];
        trackPointCount = readShort(AppTHQMXTV.trackData, 1);
        pos += 2;
        byte[] sceneryData = AppTHQMXTV.trackData;
        pos++;
        byte sceneryCount = sceneryData[3];
        byte[] objectData = AppTHQMXTV.trackData;
        pos++;
        byte objectTotal = objectData[4];
        for (int n = 0; n < controlCount; n++) {
            short px = readShort(AppTHQMXTV.trackData, pos);
            pos += 2;
            short py = readShort(AppTHQMXTV.trackData, pos);
            pos += 2;
            // Control points are staged in trackHeights, x values first and y values after them,
            // so the array must hold twice controlCount.
            trackHeights[n] = (short) (scale * px >> 16);
            trackHeights[controlCount + n] = (short) (scale * py >> 16);
        }
        // The curve must consume the control points here, because the height loop below overwrites
        // trackHeights from index 0.
        buildTrackCurve(controlCount, trackHeights);
        short startHeight = readShort(AppTHQMXTV.trackData, pos);
        pos += 2;
        trackHeights[0] = (short) startHeight;
        // Each signed delta is subtracted from the previous height: start 100 with deltas 5 and -3
        // gives 100, 95, 98. Heights are scaled only after the whole chain is built.
        for (int n = 1; n < trackPointCount; n++) {
            byte delta = AppTHQMXTV.trackData[pos++];
            trackHeights[n] = (short) (trackHeights[n - 1] - delta);
        }
        for (int n = 0; n < trackPointCount; n++) {
            trackHeights[n] = (short) (scale * trackHeights[n] >> 16);
        }
        // Surface types are packed two per byte.
        for (int n = 0; n < trackPointCount; n++) {
            int packed;
            if (((packed = AppTHQMXTV.trackData[pos++]) & 0x8000) != 0) {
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
            byte type = AppTHQMXTV.trackData[pos++];
            short sx = readShort(AppTHQMXTV.trackData, pos);
            pos += 2;
            short sy = readShort(AppTHQMXTV.trackData, pos);
            pos += 2;
            addScenery(type, scale * sx >> 16, scale * sy >> 16);
        }
        for (int n = 0; n < objectTotal; n++) {
            short ox = readShort(AppTHQMXTV.trackData, pos);
            pos += 2;
            short oy = readShort(AppTHQMXTV.trackData, pos);
            pos += 2;
            byte info;
            // Bit 4 of the info byte is the active flag and the low nibble is the type.
            boolean active = ((info = AppTHQMXTV.trackData[pos++]) & 0x10) != 0;
            int kind = 0;
            int side = 0;
            byte type;
            // Only type 3 carries an extra byte. Its low three bits choose the kind and the next
            // three the side, and the highest set bit in each group wins. For 0b010011, kind
            // becomes 1 and side becomes 1.
            if ((type = (byte) (info & 0xf)) == 3) {
                int bits = AppTHQMXTV.trackData[pos++];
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
        lapCount = gameMode == 0 ? getLapCount(trackIndex) : (byte) 2;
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
        textBuffer.append(loadText(52));
        replaceParam(textBuffer, 0, String.valueOf(playerLap));
        replaceParam(textBuffer, 1, String.valueOf(lapCount));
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
        textBuffer.append(String.valueOf(trackIndex));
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
    public static final boolean isPlayerLeading() {
        if (!opponentOut) {
            if (playerLap == opponentLap) {
                int playerPos = playerFell ? entityX[3] : entityX[0];
                int opponentPos = opponentFell ? entityX[8] : entityX[5];
                // Needs at least one segment.
                int finishX = segments[segmentCount - 1].x;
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

    public static final void selectBike(int model, int variant) {
        bikeModel = (byte) model;
        bikeVariant = (byte) variant;
        // In mode 0 the choice is also copied to the career fields that writeSave stores.
        if (gameMode == 0) {
            careerBikeModel = bikeModel;
            careerBikeVariant = bikeVariant;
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
            locked = variant == 1 ? (unlockedBikes & 1) == 0 : false;
        } else {
            locked = variant == 1 ? (unlockedBikes & 4) == 0 : (unlockedBikes & 2) == 0;
        }
        return locked;
    }

    public static final void resetRaceState() {
        raceComplete = false;
        playerAirborne = false;
        raceStarted = false;
        score = 0;
        trickPoints = 0;
        countdownActive = true;
        if (bikeModel == 1) {
            maxSpeed = 70000;
            acceleration = 3000;
        } else {
            maxSpeed = 60000;
            acceleration = 3000;
        }
        // The opponent never appears in the tutorial (mode 3). It always appears in mode 0, and in
        // mode 1 only when a ghost exists.
        showOpponent = gameMode != 3 && (gameMode == 0 || gameMode == 1 && ghostAvailable);
        opponentVisible = showOpponent;
        playerVisible = true;
        hudVisible = true;
        // For 200 points: trackLength 4800, trackMidX 819200, trackThirdLength 1584, trackEndX
        // 1720320 (+ binds before <<), and progressScale 18. Fewer than 11 points makes
        // progressScale 0.
        trackLength = trackPointCount * 24;
        trackMidX = trackPointCount >> 1 << 13;
        trackThirdLength = trackPointCount / 3 * 24;
        trackEndX = trackPointCount + 10 << 13;
        trackWidth = trackPointCount << 13;
        progressScale = trackLength / 264;
        raceTick = 0;
        resetCamera();
        comboCount = 0;
        comboTimer = 0;
        distanceTravelled = 0;
        raceOver = false;
        finishTimer = 0;
        comboCount = 0;
        comboTimer = 0;
        playerFallTimer = 0;
        opponentFallTimer = 0;
        playerFell = false;
        opponentFell = false;
        finishReached = false;
        airTime = 0;
        rotation = 0;
        flipCount = 0;
        trickTimer = 0;
        lastTrick = 0;
        trickChain = 0;
        leanForward = false;
        leanBack = false;
        // Text 34 is the default. Only mode 2 scores and mode 1 times replace it, and only when a
        // record exists.
        bestText = loadText(34);
        if (gameMode == 2) {
            bestScore = getBestScore(bikeModel, bikeVariant, trackIndex);
            if (bestScore != -1) {
                bestText = String.valueOf(bestScore);
            }
        } else {
            int bestTime;
            if (gameMode == 1 && (bestTime = getBestTime(bikeModel, bikeVariant, trackIndex)) != -1) {
                bestText = formatTime(timeMinutes(bestTime), timeSeconds(bestTime), timeHundredths(bestTime));
            }
        }
        newRecord = false;
        if (gameMode == 0) {
            setupOpponent();
        }
        resetHud();
        resetMessages();
        resetFlash();
        resetShake();
        resetEffects();
        Ghost.reset();
        loadBikeStats(bikeModel, bikeVariant);
        setRacePhase(0);
        beginRace();
    }
}

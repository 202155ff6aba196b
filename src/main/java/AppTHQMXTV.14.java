import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
    public static AppTHQMXTV instance;
    public static Graphics graphics;
    public static int areaWidth;
    public static int areaHeight;
    public static int tick;
    public static int[] loadProgress;
    public static final byte[] textData;
    public static DataInputStream resourceStream;
    public static int frameIndex;
    public static int keyState;
    public static int lastKey;
    public static int menuState;
    public static int menuSelection;
    public static boolean soundEnabled;
    public static int score;
    public static int[] screenHistory;
    public static int pendingScreen;
    public static Image[] images;
    public static int scrollOffset;
    public static int animationFrame;
    private static long[] timestamps;
    public static int[] layoutValues;
    public static boolean leftSoftKeyPressed;
    public static boolean rightSoftKeyPressed;
    public static int tileAreaWidth;
    public static long screenArea;
    public static long softKeyArea;
    public static int timer;
    public static int[] rankOrder;
    public static int[] racerPositions;
    public static byte unlockStage;
    public static byte bonusUnlockStage;
    public static boolean allUnlockedNoticeShown;
    public static StringBuffer textBuffer;
    public static byte gameMode;
    public static byte selectedEntry;
    public static byte raceClass;
    public static String subtitleText;
    public static byte categoryType;
    public static byte subCategory;
    public static boolean vibrationEnabled;
    public static int trackLength;
    public static int lapCount;
    public static String titleText;
    public static int firstPlayerScore;
    public static String upperRowText;
    public static int elapsedTime;
    public static int markerWrapOffset;
    public static int trackLengthFixed;
    public static int positionScale;
    public static int lapTime;
    public static int secondPlayerScore;
    public static String lowerRowText;
    public static boolean pinPlayerMarker;
    public static boolean replayMode;
    public static int[] lapTimes;
    public static boolean musicEnabled;
    public static byte[] saveBuffer;
    public static String bottomRowText;
    public static boolean firstLaunch;
    public static int bestTime;
    public static byte difficultyLevel;
    public static byte[] primaryChoice;
    public static byte[] secondaryChoice;
    public static byte[] unlockFlags;
    public static byte savedPrimaryIndex;
    public static byte primaryIndex;
    public static byte savedSecondaryIndex;
    public static byte secondaryIndex;
    public static boolean newTrackNotice;
    public static boolean newVehicleNotice;
    public static boolean newRecordNotice;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuItemHeight;
    public static int markerWrapX;
    public static boolean showRivalMarker;
    public static boolean showPlayerMarker;
    public static int speedValue;
    public static int rpmValue;
    public static int gearValue;
    public static int boostValue;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZ;
    public static int horizonY;
    public static int roadOffset;
    public static int roadCurve;
    public static int roadSlope;
    public static int spriteCount;
    public static int particleCount;
    public static boolean panelDirty;
    public static boolean upKeyHeld;
    public static boolean downKeyHeld;
    public static boolean leftKeyHeld;
    public static boolean rightKeyHeld;
    public static boolean firstRowFocused;
    public static int lastInfoScreen;
    public static int lastLevelShown;
    public static String gameLinkName;
    public static String gameLinkUrl;
    public static boolean gameLinkEnabled;
    public static boolean gameLinkSelected;
    public static int pendingLoadSteps;
    public static int pendingRequest;
    public static int modelIndex;
    public static int modelAcceleration;
    public static int modelSpeed;
    public static int modelHandling;
    public static int variantIndex;
    public static int tierIndex;
    public static boolean memoryWarningActive;
    public static boolean memoryWarningShown;
    public static boolean liveLinkSelected;
    public static boolean demoMode;

    public static final void drawSelectionPanel() {
        if (isSelectionDirty()) {
            pushArea(20971570L);
            if (gameMode == 0) {
                int firstIcon = firstRowFocused ? 56 : -1;
                drawMenuItem(8603172886L, 562971429306384L, getText(choiceTextIndex(true, primaryChoice[0])), firstIcon);
                int secondIcon = !firstRowFocused ? 57 + variantIndex : -1;
                drawMenuItem(107387420694L, 563070213554192L, getText(choiceTextIndex(true, secondaryChoice[0])), secondIcon);
                drawMenuValue(34339955761610774L, 85005464442503184L, titleText, -1);
                drawMenuValue(34340054545858582L, 85005563226750992L, subtitleText, -1);
            } else if (gameMode == 2) {
                drawMenuItem(8603172886L, 562971429306384L, titleText, -1);
                int upperIcon = firstPlayerScore > secondPlayerScore ? 61 : -1;
                drawMenuValue(34339955761610774L, 85005464442503184L, upperRowText, upperIcon);
                int lowerIcon = firstPlayerScore < secondPlayerScore ? 61 : -1;
                drawMenuValue(34340054545858582L, 85005563226750992L, lowerRowText, lowerIcon);
            } else if (gameMode == 1) {
                drawMenuItem(8603172886L, 562971429306384L, subtitleText, -1);
                drawMenuItem(107387420694L, 563070213554192L, titleText, -1);
                drawMenuValue(34340054545858582L, 85005563226750992L, lowerRowText, 61);
                drawMenuValue(34339955761610774L, 85005464442503184L, bottomRowText, 56);
            } else if (gameMode == 3) {
                drawMenuItem(8603172886L, 562971429306384L, titleText, -1);
            }
            popArea();
            // Held-key flags are cleared only after a redraw, so key state builds up across frames
            // that draw nothing.
            upKeyHeld = false;
            downKeyHeld = false;
            rightKeyHeld = false;
            leftKeyHeld = false;
        }
    }

    public static final void drawRaceProgressBar() {
        pushArea(7882179833495561L);
        Graphics g;
        drawBeveledBar(g = AppTHQMXTV.graphics, 0, 2, areaWidth, areaHeight - 4, 8289900, 3);
        drawBeveledBar(g, 1, 2, areaWidth - 2, areaHeight - 4, 3487021, 2);
        if (showPlayerMarker) {
            drawRacerMarker(g, 5, 16763472);
        }
        if (showRivalMarker) {
            drawRacerMarker(g, 0, 11144192);
        }
        popArea();
    }

    /**
     * Each pass moves one pixel right and up while the height grows by 2 and the width shrinks by
     * 2, so the ends look stepped. With steps 3, width 100 and height 10 it fills (0,2,100,10),
     * (1,1,98,12) and (2,0,96,14). Steps must stay below width / 2.
     */
    public static final void drawBeveledBar(Graphics graphics, int x, int y, int width, int height, int color, int steps) {
        graphics.setColor(color);
        for (int step = 0; step < steps; step++) {
            fillBox(graphics, x, y, width, height);
            x++;
            y--;
            width -= 2;
            height += 2;
        }
    }

    public static final void drawRacerMarker(Graphics graphics, int racer, int color) {
        // positions past the end of the track wrap back by one track length
        int position = racerPositions[racer] > trackLength << 13 ? racerPositions[racer] - trackLengthFixed : racerPositions[racer];
        int markerStart = position;
        int markerEnd = position;
        int scaled;
        int markerX;
        // The position is scaled by 12, reduced to whole units by the shift of 12, then divided by
        // positionScale in 16.16 fixed point. The product position * 12 must stay within int
        // range.
        if ((markerX = ((scaled = position * 12) >> 12 << 16) / positionScale >> 16) >= markerWrapX) {
            markerX -= markerWrapOffset;
        }
        // The 9-pixel marker is clamped so it ends one pixel inside the right edge. Racer 5 is
        // pushed to that edge whenever pinPlayerMarker is set.
        int x = markerX <= areaWidth - 9 - 1 && (racer != 5 || !pinPlayerMarker) ? markerX : areaWidth - 9 - 1;
        graphics.setColor(3487021);
        fillBox(graphics, x, 0, 9, 9);
        graphics.setColor(color);
        fillBox(graphics, x + 1, 1, 7, 7);
    }

    public static final void drawInfoPanel() {
        updatePanel();
        // updatePanel runs on every call, even when nothing is redrawn.
        if (!isFullRedraw() && !panelDirty) {
            return;
        }
        Graphics g = AppTHQMXTV.graphics;
        // The flag is cleared before drawing, so a change made while drawing causes another
        // redraw.
        panelDirty = false;
        pushArea(944913776660L);
        fillScreen(3487021);
        g.setColor(5855564);
        drawHorizontalLine(g, 0, 0, areaWidth);
        popArea();
        drawPanelBackground();
        pushArea(944913776660L);
        g.setColor(0);
        fillBox(g, 309, 1, areaWidth - 309, areaHeight);
        // slanted left edge of the black panel
        for (int row = 1; row < areaHeight; row++) {
            drawVerticalLine(g, 309 - row, row, areaHeight);
        }
        pushArea(86976755646398467L);
        drawPanelContent();
        popArea();
        popArea();
    }

    public static final void drawMessageBox(String text) {
        pushArea(563276391645265L);
        Graphics g;
        (g = AppTHQMXTV.graphics).setColor(0);
        fillBox(g, 0, 13, areaWidth, areaHeight - 28 + 1);
        fillBox(g, 13, 0, areaWidth - 28 + 2, areaHeight);
        for (int step = 0; step < 14; step++) {
            drawVerticalLine(g, 302 + step, areaHeight - 14 - 1, areaHeight + 1 - step);
            drawVerticalLine(g, 302 + step, step - 2, 14);
        }
        for (int step = 0; step < 14; step++) {
            drawVerticalLine(g, step, 14 - step - 3, 13);
            drawVerticalLine(g, step, areaHeight - 14, areaHeight - 14 + step + 2);
        }
        g.setColor(9605778);
        drawHorizontalLine(g, 13, areaHeight - 7, 302);
        drawHorizontalLine(g, 14, 6, 301);
        drawVerticalLine(g, 6, 13, areaHeight - 14);
        drawVerticalLine(g, areaWidth - 7, 13, areaHeight - 14);
        drawLine(g, 13, areaHeight - 7, 6, areaHeight - 14);
        drawLine(g, 6, 13, 13, 6);
        drawLine(g, areaWidth - 7, 13, areaWidth - 14, 6);
        drawLine(g, areaWidth - 7, areaHeight - 14, areaWidth - 14, areaHeight - 7);
        g.setColor(5789784);
        for (int step = 0; step < 7; step++) {
            drawVerticalLine(g, 14 - step - 1, 7 + step, areaHeight - 7 - 1 - step);
            drawVerticalLine(g, areaWidth - 14 + step, 7 + step, areaHeight - 7 - 1 - step);
        }
        fillBox(g, 14, 7, areaWidth - 28, areaHeight - 14);
        pushArea(4503986193301557L);
        drawTextBlock(AppTHQMXTV.graphics, 0, 0, areaWidth, areaHeight, text, 1, 2, 3);
        popArea();
        popArea();
    }

    public static final void drawDefaultBackground() {
        drawBackground(3342336, true);
    }

    public static final void drawBackground(int color, boolean tiled) {
        // A color of -1 draws nothing, even when tiling is requested.
        if (color == -1) {
            return;
        }
        pushArea(screenArea);
        if (tiled) {
            Graphics g = AppTHQMXTV.graphics;
            // One extra tile covers the remainder. Example: width 240 gives 7 tiles of 36, or 252
            // pixels.
            int tiles = tileAreaWidth / 36 + 1;
            for (int tile = 0; tile < tiles; tile++) {
                drawImage(g, 13, tile * 36, 0);
            }
        } else {
            fillScreen(color);
        }
        popArea();
    }

    public static final void drawDefaultScreenFrame() {
        drawScreenFrame(3342336, true);
    }

    public static final void drawScreenFrame(int color, boolean tiled) {
        pushArea(screenArea);
        drawBackground(color, tiled);
        // The soft-key area is pushed inside the screen area, and the areas are popped in reverse
        // order. Every pushArea needs a matching popArea.
        pushArea(softKeyArea);
        String left = getLeftSoftKeyLabel();
        String right = getRightSoftKeyLabel();
        String leftLabel = adjustSoftKeyLabel(left);
        String rightLabel = adjustSoftKeyLabel(right);
        drawAnchoredText(1, leftLabel, 6);
        drawAnchoredText(1, rightLabel, 10);
        popArea();
        popArea();
    }

    public static final void drawLoadingScreen(String text) {
        Graphics g = AppTHQMXTV.graphics;
        if (text != null) {
            pushArea(2252237920272401L);
            drawAnchoredText(1, text, 3);
            popArea();
        }
        // loadProgress[1] holds the steps done and loadProgress[0] holds the total.
        drawProgressBar(g, 2, loadProgress[1], loadProgress[0]);
    }

    public static final void drawProgressBar(Graphics graphics, int margin, int done, int total) {
        pushArea(9852139597332496L);
        fillScreen(0);
        graphics.setColor(12124161);
        graphics.drawRect(margin, margin, areaWidth - (margin << 1) - 1, areaHeight - (margin << 1) - 1);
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
        int barWidth = (margin << 1) + (areaWidth >> 4) + (areaWidth - (margin << 1) - (areaWidth >> 4)) * limit(progress, range) / range;
        graphics.setColor(12124161);
        fillBox(graphics, margin << 1, margin << 1, barWidth - (margin << 2), areaHeight - (margin << 2));
        popArea();
    }

    public static final void showLevelScreen(String text) {
        int level = getCurrentLevel();
        // The screen is redrawn only on a full redraw or when the level changes. The title number
        // is one-based.
        if (isFullRedraw() || lastLevelShown != level) {
            prepareScreen();
            clearTextArea();
            boolean challengeDone = false;
            boolean levelDone = gameMode == 1 ? isLevelComplete(level) : isLevelUnlocked(level);
            // Challenge mode shows the challenge flag and never shows the level flag.
            if (gameMode == 3) {
                levelDone = false;
                challengeDone = isChallengeComplete(level);
            }
            drawTextScreen(formatNumberedTitle(1 + level), text, true, levelDone, challengeDone);
            if (gameMode == 3) {
                drawChallengeFooter();
            } else {
                drawLevelFooter();
            }
            lastLevelShown = level;
        }
    }

    public static final void showInfoScreen(String title, String text) {
        if (isFullRedraw() || lastInfoScreen != getInfoScreenId()) {
            lastInfoScreen = getInfoScreenId();
            prepareScreen();
            clearTextArea();
            drawTextScreen(title, text, false, false, false);
        }
        // The footer is drawn on every call, even when the body is left as it was.
        drawInfoFooter();
    }

    public static final void prepareScreen() {
        drawTitleBar(true);
        drawDefaultScreenFrame();
    }

    public static final void showTextScreen(String title, String text, boolean levelDone, boolean challengeDone) {
        if (isFullRedraw()) {
            prepareScreen();
            clearTextArea();
            drawTextScreen(title, text, false, levelDone, challengeDone);
        }
    }

    public static final void showTextScreenWithFooter(String title, String text) {
        if (isFullRedraw()) {
            prepareScreen();
            clearTextArea();
            drawTextScreen(title, text, false, false, false);
            drawTextFooter();
        }
    }

    public static final void showTextScreenWithOption(String title, String text, boolean option) {
        if (isFullRedraw()) {
            prepareScreen();
            clearTextArea();
            drawTextScreen(title, text, false, false, false);
            drawOptionFooter(option);
        }
    }

    public static final void showChallengeTextScreen(String title, String text, boolean levelDone, boolean challengeDone) {
        if (isFullRedraw()) {
            prepareScreen();
            clearTextArea();
            drawTextScreen(title, text, false, levelDone, challengeDone);
            drawChallengeFooter();
        }
    }

    public static final void showTextScreenWithMessage(String title, String text, String message) {
        if (isFullRedraw()) {
            prepareScreen();
            clearTextArea();
            drawTextScreen(title, text, false, false, false);
            drawMessageBox(message);
        }
    }

    public static final void refreshTitleBar(boolean full) {
        if (isFullRedraw()) {
            drawTitleBar(full);
        }
    }

    public static final void drawLoadingScreenWithTitle(String text, boolean full) {
        if (isFullRedraw()) {
            drawTitleBar(full);
        }
        drawLoadingScreen(text);
    }

    public static final void drawPlainBackground() {
        if (isTitleBarDirty()) {
            drawTitleBar(true);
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

    public static final void drawCompactSelectionScreen() {
        updateSelection();
        drawSelectionPanel();
        updatePanel();
        drawPanelBackground();
        drawScreenFrame(3487021, false);
    }

    public static final void readGameLinkProperties() {
        String appProperty;
        // Only the exact, untrimmed, case-sensitive value TRUE enables the link. A missing URL
        // property leaves gameLinkUrl null, and a missing name leaves gameLinkName unchanged.
        if ((appProperty = instance.getAppProperty("GameLinkEnabled")) != null && "TRUE".equals(appProperty)) {
            gameLinkEnabled = true;
            String suffix = getLinkSuffix();
            gameLinkUrl = instance.getAppProperty(new StringBuffer().append("GameUrl-").append(suffix).toString());
            String linkName;
            if ((linkName = instance
                    .getAppProperty(new StringBuffer().append("GameLinkName-").append(suffix).toString())) != null) {
                gameLinkName = convertText(linkName);
            }
            return;
        }
        gameLinkEnabled = false;
    }

    public static final int getDefaultIndex() {
        return 0;
    }

    public static String getGameLinkText() {
        StringBuffer buffer = new StringBuffer();
        if (gameLinkSelected) {
            buffer.append(getText(213));
        } else {
            buffer.append(getText(212));
        }
        replacePlaceholder(buffer, 0, gameLinkUrl);
        return buffer.toString();
    }

    public final void handleSystemEvent(int event) {
        switch (event) {
            case 1:
                writeStore("mxtvgd");
                return;
            case 2:
                readStore("mxtvgd");
                return;
            case 4:
                resetSettings();
                return;
            // Data is reset and then written at once, so the cleared state is also kept in the
            // store.
            case 8:
                resetSaveData();
                writeStore("mxtvgd");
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
        beginLoading();
        // Progress is zeroed after beginLoading, so the restarted load counts from zero.
        loadProgress[1] = 0;
    }

    public static final int getModeMask() {
        // Each mask sets a single bit: mode bits start at bit 20, variant bits at bit 3, and tier
        // bits at bit 8 or bit 13 depending on categoryType.
        return 1048576 << getSelectionShift(gameMode, selectedEntry);
    }

    public static final int getVariantMask() {
        return 8 << variantIndex;
    }

    public static final int getTierMask() {
        if (categoryType == 0) {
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
        pendingRequest = request;
        if (isMemoryLow(step)) {
            memoryWarningActive = true;
            // On low memory the request is dropped and the collector gets a short pause to run.
            // Screen 71 appears the first time and screen 70 every time after.
            pendingRequest = 0;
            System.gc();
            try {
                Thread.sleep(100L);
            } catch (Throwable ignored) {}
            if (memoryWarningShown) {
                showScreen(70);
                return;
            }
            showScreen(71);
            memoryWarningShown = true;
        }
    }

    public static final void applySelection() {
        int index;
        if (gameMode == 0) {
            // The primary index goes in the upper bits and the secondary index in the low two
            // bits, so secondaryIndex must be 0 to 3. Example: primary 2 and secondary 1 give 9,
            // and 9 >> 2 gives model 2.
            selectedEntry = (byte) ((primaryIndex << 2) + secondaryIndex);
            savedPrimaryIndex = primaryIndex;
            savedSecondaryIndex = secondaryIndex;
            // The low two bits of the secondary choice pick the variant and the remaining bits
            // pick the tier.
            variantIndex = secondaryChoice[0] & 3;
            tierIndex = secondaryChoice[0] >> 2;
            index = selectedEntry >> 2;
        } else {
            // Mode 2 packs two entries per model, modes 1 and 0 pack four, and mode 3 always uses
            // model 0.
            index = gameMode == 3 ? 0 : gameMode == 2 ? (byte) (selectedEntry >> 1) : (byte) (selectedEntry >> 2);
        }
        modelIndex = index;
        // modelIndex must be a valid index into every ModelStats array.
        modelSpeed = ModelStats.speed[modelIndex];
        modelHandling = ModelStats.handling[modelIndex];
        modelAcceleration = ModelStats.acceleration[modelIndex];
    }

    public static String getMenuTitle() {
        return getText(203);
    }

    public static String getUnlockText() {
        // Stage 0 lists two entries, stage 1 lists one, and stage 2 or any other value lists none.
        // Entries are separated by the pipe character.
        textBuffer.setLength(0);
        textBuffer.append(getText(8));
        textBuffer.append("|");
        if (unlockStage == 0) {
            textBuffer.append("|");
            textBuffer.append(getText(182));
            textBuffer.append("|");
            textBuffer.append(getText(183));
        } else if (unlockStage == 1) {
            textBuffer.append("|");
            textBuffer.append(getText(183));
        }
        if (bonusUnlockStage == 0) {
            textBuffer.append("|");
            textBuffer.append(getText(184));
            textBuffer.append("|");
            textBuffer.append(getText(185));
        } else if (bonusUnlockStage == 1) {
            textBuffer.append("|");
            textBuffer.append(getText(185));
        }
        return textBuffer.toString();
    }

    public static String getLevelText() {
        textBuffer.setLength(0);
        textBuffer.append(getText(10));
        // The level number comes from the entry before the selected one.
        replacePlaceholder(textBuffer, 0, String.valueOf(getLevelNumber(selectedEntry - 1)));
        return textBuffer.toString();
    }

    public static String getHelpText() {
        return getText(9);
    }

    public static String getCategoryText() {
        if (categoryType == 1) {
            if (subCategory == 0) {
                return getText(12);
            }
            return getText(13);
        }
        return getText(14);
    }

    public static String getModeText() {
        if (gameMode == 3) {
            // Mode 3 chooses its text by the selected entry. The other modes choose theirs by the
            // mode number.
            return getText(56 + selectedEntry);
        }
        return getText(195 + gameMode);
    }

    public static String getAboutText() {
        return getText(193);
    }

    public static String getResultText() {
        // This reuses the shared textBuffer. toString copies the content, so the returned string
        // survives later reuse of the buffer.
        textBuffer.setLength(0);
        int headline = isRaceWon() ? 46 : 47;
        textBuffer.append(getText(headline));
        if (newRecordNotice) {
            textBuffer.append("||");
            textBuffer.append(getText(42));
        }
        if (newTrackNotice) {
            textBuffer.append("||");
            textBuffer.append(getText(43));
        }
        if (newVehicleNotice) {
            textBuffer.append("||");
            textBuffer.append(getText(44));
        }
        // The all-unlocked notice is added only once, so building this text changes state.
        if (unlockStage == 2 && bonusUnlockStage == 2 && !allUnlockedNoticeShown) {
            textBuffer.append("||");
            textBuffer.append(getText(45));
            allUnlockedNoticeShown = true;
        }
        return textBuffer.toString();
    }

    public static String getExitPrompt() {
        return getText(204);
    }

    public static String getContinuePrompt() {
        return getText(205);
    }

    public static final String formatNumberedTitle(int number) {
        textBuffer.setLength(0);
        textBuffer.append(getText(33));
        textBuffer.append(' ');
        textBuffer.append(String.valueOf(number));
        return textBuffer.toString();
    }

    public static final String adjustSoftKeyLabel(String label) {
        // In state 5 this label is replaced by another text. Every other label passes through
        // unchanged.
        if (getCurrentState() == 5 && label.equals(getText(142))) {
            return getText(219);
        }
        return label;
    }

    public static final void drawResultDialog(boolean success) {
        if (isFullRedraw()) {
            fillScreen(8912896);
            pushArea(2814758376702013L);
            drawImage(graphics, 0, areaWidth >> 1, areaHeight >> 1);
            popArea();
            int lineHeight = getFontHeight(0);
            // The first line starts two line heights above the center, plus 5. Example: line
            // height 16 and area height 200 give y 73, the second line at 105 and the success line
            // at 137.
            int y = (areaHeight >> 1) - (lineHeight << 1) + 5;
            drawText(0, getText(0), areaWidth >> 1, y, 3);
            int nextY = y + (lineHeight << 1);
            drawText(1, getText(success ? 214 : 215), areaWidth >> 1, nextY, 3);
            if (success) {
                drawText(1, getText(217), areaWidth >> 1, nextY + (lineHeight << 1), 3);
            } else {
                // On failure the text block fills from one line below the second line to one line
                // above the bottom, with 2 pixels of side inset.
                int boxY = nextY + lineHeight;
                pushRect(2, boxY, areaWidth - 4, areaHeight - boxY - lineHeight);
                drawTextBlock(graphics, 0, 0, areaWidth, areaHeight, getText(218), 2, 2, 3);
                popArea();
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
            buffer.append(getText(213));
        } else {
            buffer.append(getText(212));
        }
        replacePlaceholder(buffer, 0, appProperty);
        return buffer.toString();
    }

    public static final String adjustScreenLabel(String label) {
        // In state 43 two labels are swapped for other texts. Every other label passes through
        // unchanged.
        if (getCurrentState() == 43) {
            if (label.equals(getText(163))) {
                return getText(1);
            }
            if (label.equals(getText(168))) {
                return getText(2);
            }
        }
        return label;
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
    public static int frameDelay = 60;
    public static Graphics graphics;
    public static int width;
    public static int height;
    public static int screenMode;
    public static int selectedItem = -1;
    private static String messageText;
    public static int menuIndex;
    public static int menuOffset;
    public static int keyState;
    public static int soundState;
    private static String titleText;
    public static int levelIndex;
    public static int lapCount;
    public static int raceTime;
    public static int bestTime;
    public static CurveNode[] curveNodes;
    public static int entityCount;
    public static int cameraX;
    public static int cameraY;
    public static int cellHeight;
    public static int[] bodyStates;
    public static int[] ballPositions;
    public static int[] cosTable2;
    public static int[] ages;
    public static int[] angles;
    public static boolean horizonFlag;
    public static int[] randomTable;
    public static byte gameMode;
    public static byte bitX;
    public static short[] bandGains;
    public static byte[] glyphData;
    public static int counterB;
    public static byte[] label;
    public static short[] carPositions;
    public static short[] carSpeeds;
    public static int carCount;
    public static int animFrame2;
    public static int frontSprite;
    public static boolean objectsFlag;
    public static boolean dirty3;
    public static boolean ballLocked;
    public static int opponentOffset;
    public static int cameraFollow;
    public static int[] colorTable;
    public static int playerBonusTimer;
    public static int bonusTimer;
    public static int hudOffset;
    public static int hudTimer;
    public static int messageTimer;
    public static int flashTimer;
    public static short[] segmentData;
    public static int segmentCount;
    public static byte[] levelData;
    public static byte[] levelFlags;
    public static int viewX;
    public static int viewY;
    public static int trackPixelWidth;
    public static int finishLineX;
    public static boolean isNoteOn;
    public static boolean pausedFlag;
    public static int opponentScreenX;
    public static int playerScreenX;
    public static int groundScroll;
    public static int stripScroll;
    public static int weatherScroll;
    public static int displayState;
    public static int lastVelocity;
    public static int lastChannel;
    public static int lastTrack;
    public static int bonusShift;
    public static int trackColor;
    public static int menuBorder;
    public static int menuPadding;
    public static int frameCount;
    public static int menuMargin;

    public static final void resetScenery(boolean skipEffects) {
        displayState = -1;
        // entityCount must be at least 1, because the last curve node marks the finish line and is
        // also where the effects spawn.
        finishLineX = curveNodes[entityCount - 1].x * 12 >> 12;
        trackPixelWidth = counterB * 24;
        // lastTrack picks the strip sprite, lastVelocity is the strip tile spacing in pixels, and
        // half of lastChannel sets how far below the strip top the fill begins.
        lastTrack = 104 + bonusShift;
        switch (bonusShift) {
        case 0:
            lastChannel = 89;
            lastVelocity = 132;
            break;
        case 1:
            lastChannel = 99;
            lastVelocity = 132;
            break;
        case 2:
            lastChannel = 93;
            lastVelocity = 132;
            break;
        default:
            break;
        }
        if (!skipEffects && (gameMode == 0 || gameMode == 1)) {
            Effects.spawn(curveNodes[entityCount - 1].x, curveNodes[entityCount - 1].y);
        }
    }

    public static final void drawWorld() {
        setTimer(20971740L);
        drawBackground();
        // world coordinates are scaled to screen pixels by 12/4096
        viewX = -((0 - cameraX + 54613) * 12 >> 12);
        viewY = -((37546 + cameraY - 75092) * 12 >> 12);
        playerScreenX = (ballPositions[0] - cameraX + 54613) * 12 >> 12;
        if (gameMode != 2) {
            opponentScreenX = (ballPositions[5] - cameraX + 54613) * 12 >> 12;
        }
        // Objects are split into two passes by isCarFlagSet: those without the flag go behind the
        // riders and those with it go in front, so each object is drawn once per frame.
        drawObjects(false);
        if (gameMode == 0 || gameMode == 1) {
            drawCursor(false);
        }
        Effects.render();
        drawTiles();
        // The opponent is drawn before the player so the player appears on top.
        if (gameMode != 2 && pausedFlag) {
            drawTrackedObject(5, 6, 7, 9, 8, ballLocked, bonusTimer > 0);
        }
        if (state() == 69) {
            // In state 69 the player blinks, switching on and off each time titleKey() advances by
            // 200.
            isNoteOn = (titleKey() / 200 & 1) == 0;
        }
        if (isNoteOn) {
            drawTrackedObject(0, 1, 2, 4, 3, dirty3, playerBonusTimer > 0);
        }
        drawObjects(true);
        if (gameMode != 2) {
            drawCursor(true);
        }
        flushFrame();
    }

    public static final void drawCursor(boolean justBallPresent) {
        Graphics g = graphics;
        g.setColor(5588036);
        CurveNode node = curveNodes[entityCount - 1];
        int x = (node.x - cameraX + 54613) * 12 >> 12;
        int y = (37546 + cameraY - node.y) * 12 >> 12;
        int offsetX = justBallPresent ? -24 : 24;
        int offsetY = justBallPresent ? 0 : -12;
        // Halving offsetY keeps the top of the pole closer to its unshifted height than the base.
        drawFrame(g, 100, x + offsetX, y - 24 + (offsetY >> 1));
        drawLine(g, x + offsetX, y + 24 + offsetY, x + offsetX, y - 24 + (offsetY >> 1));
        drawLine(g, x + offsetX - 1, y + 24 + offsetY, x + offsetX - 1,
                y - 24 + (offsetY >> 1));
    }

    public static final void drawObjects(boolean justBallPresent) {
        Graphics g = graphics;
        for (int i = 0; i < carCount; i++) {
            boolean carPresent = isCarFlagSet(i);
            if (justBallPresent != carPresent) {
                int x = carPositions[i] - viewX;
                int y = carSpeeds[i] - viewY;
                // Objects are culled with a 48-pixel margin so sprites that are partly on screen
                // still draw.
                if (x + 48 >= 0 && x - 48 <= width && y + 48 >= 0
                        && y - 48 <= height) {
                    if (label[i] < 3) {
                        // Each bonusShift value owns a block of four frames, so the scenery set
                        // picks the sprite range.
                        drawFrame(g, 85 + label[i] + (bonusShift << 2), x,
                                y);
                    } else {
                        int group = getCarGroup(i);
                        int lean = 0;
                        if (group != 2) {
                            lean = group == 0 ? -24 : 24;
                        }
                        g.setColor(5588036);
                        drawLine(g, x, y, x + lean, y - 48);
                        drawLine(g, x - 1, y, x + lean - 1,
                                y - 48);
                        drawFrame(g, 88 + (bonusShift << 2), x, y);
                        drawFrameAt(g, 97 + getCarLane(i), x + lean,
                                y - 48, group);
                    }
                }
            }
        }
    }

    public static final boolean isTargetVisible() {
        int left = playerScreenX - width;
        int right = playerScreenX + width;
        int behind = opponentScreenX - opponentOffset;
        int ahead = opponentScreenX + opponentOffset;
        // The opponent counts as visible if it or either copy shifted by opponentOffset falls
        // within one screen width on either side of the player.
        if ((opponentScreenX > left && opponentScreenX < right) || (behind > left && behind < right)
                || (ahead > left && ahead < right)) {
            return true;
        }
        return false;
    }

    public static final void drawTrackedObject(int index, int prevIndex, int firstIndex, int tailIndex, int tailPrevIndex, boolean showBall, boolean ringMode) {
        int extraX = 0;
        if (gameMode != 2) {
            // Index 5 is drawn only when that check passes; the player's index 0 is never culled
            // here.
            boolean visible = index == 5 && isTargetVisible();
            if (!visible && index == 5) {
                return;
            }
            // When the opponent is more than 768 pixels from the player, it is drawn shifted by
            // opponentOffset toward the player, matching the shifted copies that isTargetVisible
            // accepts.
            if (visible && (opponentScreenX > playerScreenX && opponentScreenX - playerScreenX > 768
                    || opponentScreenX < playerScreenX && playerScreenX - opponentScreenX > 768)) {
                extraX = opponentScreenX > playerScreenX ? -opponentOffset : opponentOffset;
            }
        }
        Graphics g = graphics;
        int headX = ((ballPositions[index] - cameraX + 54613) * 12 >> 12) + extraX;
        int headY = (37546 + cameraY - cosTable2[index]) * 12 >> 12;
        // angle mapped to one of 32 rotation frames
        int rotation = ((angles[index] * 57 >> 12) << 5) / 360 & 0x1f;
        // With bitX == 1 the head is drawn before the body so it sits behind it; with bitX == 0
        // the connecting lines are drawn first and the head goes on top of them.
        if (bitX == 1) {
            drawFrameAt(graphics, getHeadFrame(index), headX, headY, rotation);
        }
        int bodyX = ((ballPositions[prevIndex] - cameraX + 54613) * 12 >> 12) + extraX;
        int bodyY = (37546 + cameraY - cosTable2[prevIndex]) * 12 >> 12;
        // The spin frame grows with the distance from 0, taken without sign.
        int spin = (ballPositions[prevIndex] < 0 ? -ballPositions[prevIndex] : ballPositions[prevIndex]) >> 11;
        int bodyFrame = getBodyFrame(index);
        drawFrameAt(g, bodyFrame, bodyX, bodyY, spin);
        if (bitX == 0) {
            g.setColor(getTintColor(index));
            drawLine(g, bodyX, bodyY, headX, headY);
            drawLine(g, bodyX + 1, bodyY, headX + 1, headY);
        }
        int firstX = ((ballPositions[firstIndex] - cameraX + 54613) * 12 >> 12) + extraX;
        int firstY = (37546 + cameraY - cosTable2[firstIndex]) * 12 >> 12;
        drawFrameAt(g, bodyFrame, firstX, firstY, spin);
        // anchor point: the node position rotated by its angle around a zero offset
        int offsetX = 0;
        int offsetY = 0;
        int tailAngle = angles[tailIndex] * 57 >> 12;
        // The products are widened to long before >> 16 so the sine value times the offset cannot
        // overflow int; adding 90 to the angle turns the sine lookup into a cosine.
        int tailWorldX = ballPositions[tailIndex]
                + (int) ((long) sineLookup((tailAngle + 90) * 5825 >> 12) * offsetX >> 16)
                - (int) ((long) sineLookup(tailAngle * 5825 >> 12) * offsetY >> 16);
        int tailX = ((tailWorldX - cameraX + 54613) * 12 >> 12) + extraX;
        int tailWorldY = cosTable2[tailIndex]
                + (int) ((long) sineLookup((tailAngle + 90) * 5825 >> 12) * offsetY >> 16)
                + (int) ((long) sineLookup(tailAngle * 5825 >> 12) * offsetX >> 16);
        int tailY = (37546 + cameraY - tailWorldY) * 12 >> 12;
        if (bitX == 0) {
            drawLine(g, firstX, firstY, tailX, tailY);
            drawLine(g, firstX + 1, firstY, tailX + 1, tailY);
        }
        if (bitX == 0) {
            drawFrameAt(graphics,
                    getHeadFrame(index), headX, headY, rotation);
        }
        int riderFrame = index == 0 ? animFrame2 : frontSprite;
        if (!showBall) {
            drawFrameAt(graphics,
                    getSpriteFrame(index, riderFrame), tailX, tailY, rotation);
        } else {
            int altAngle = angles[tailPrevIndex] * 57 >> 12;
            int altWorldX = ballPositions[tailPrevIndex]
                    + (int) ((long) sineLookup((altAngle + 90) * 5825 >> 12) * offsetX >> 16)
                    - (int) ((long) sineLookup(altAngle * 5825 >> 12) * offsetY >> 16);
            int altX = ((altWorldX - cameraX + 54613) * 12 >> 12) + extraX;
            int altWorldY = cosTable2[tailPrevIndex]
                    + (int) ((long) sineLookup((altAngle + 90) * 5825 >> 12) * offsetY >> 16)
                    + (int) ((long) sineLookup(altAngle * 5825 >> 12) * offsetX >> 16);
            int altY = (37546 + cameraY - altWorldY) * 12 >> 12;
            drawFrameAt(graphics,
                    getSpriteFrame(index, riderFrame), altX, altY, rotation);
        }
        // While displayState is 0 or more, this frame is drawn instead of the ring, and the count
        // drops by one per drawn frame; resetScenery sets it to -1 to stop it.
        if (index == 0 && displayState > -1) {
            drawFrameAt(g, 65, headX, headY - 48, displayState);
            displayState--;
            return;
        }
        if (ringMode) {
            drawFrame(g,
                    gameMode == 1 && index == 5 ? 66 : 65, headX, headY - 48);
        }
    }

    public static final int getSpriteFrame(int userMode, int i) {
        if (userMode == 0) {
            return 14 + i;
        }
        if (gameMode == 1) {
            return 33 + i;
        }
        // Each frameCount value owns three consecutive frames.
        return 21 + frameCount * 3 + i;
    }

    public static final int getTintColor(int userIndex) {
        if (userIndex == 0 || gameMode != 1) {
            return 0;
        }
        return 11184810;
    }

    public static final int getBodyFrame(int userIndex) {
        if (userIndex == 0 || gameMode != 1) {
            return bitX != 1 ? 40 : 48;
        }
        return bitX == 1 ? 49 : 41;
    }

    public static final int getHeadFrame(int userIndex) {
        if (userIndex == 0) {
            return bitX != 1 ? 42 : 50;
        }
        if (gameMode == 1) {
            return bitX == 1 ? 55 : 47;
        }
        if (gameMode == 0) {
            // In mode 0 the opponent's head frame is offset by menuMargin.
            return bitX != 1 ? 43 + menuMargin : 51 + menuMargin;
        }
        return bitX != 1 ? 42 : 50;
    }

    public static final void drawBackground() {
        drawSkyGradient(false);
        drawGround(false);
        drawDistantSprites();
        drawScrollingStrip(false);
        switch (bonusShift) {
        case 0:
            drawStarfield();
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

    public static final void drawStarfield() {
        Graphics g = graphics;
        // Reseeding every frame makes Effects.random return the same base positions each time, so
        // movement comes only from titleKey() and weatherScroll.
        Effects.seed(666);
        int speed = ages[0];
        weatherScroll += (speed >> 10) + 200;
        // weatherScroll wraps below 99999 so the growing sum cannot overflow.
        if (weatherScroll > 99999) {
            weatherScroll -= 99999;
        }
        for (int n = 0; n < 30; n++) {
            int baseX = Effects.random(width);
            int baseY = Effects.random(height);
            int period = 100 + nextRandom(260);
            int y = baseY - titleKey() / (period / 10 + 1) % height;
            int x = baseX - weatherScroll / 25 % width;
            if (x < 0) {
                x += width;
            }
            if (y < 0) {
                y += height;
            }
            // particles fade towards the top of the screen
            int fade = 123 * (1024 - (y << 10) / height) >> 10;
            g.setColor(239 - fade, 199 - fade, 123 - fade);
            fillRect(g, x, y, 2, 2);
        }
    }

    public static final void drawRainBackground() {
        Graphics g = graphics;
        Effects.seed(999);
        int speed = ages[0];
        weatherScroll += speed >> 9;
        if (weatherScroll > 99999) {
            weatherScroll -= 99999;
        }
        for (int n = 0; n < 25; n++) {
            int baseX = Effects.random(width);
            int baseY = Effects.random(height);
            int slant = speed >> 14;
            int period = 10 + nextRandom(70);
            int y = (baseY + titleKey() / (period / 10 + 1) % height)
                    % height;
            int x = baseX - weatherScroll / 25 % width;
            if (x < 0) {
                x += width;
            }
            // Because period is at least 10, shade is at least 20, so shade >> 1 is never 0 in the
            // length division; with width 240, shade 20 gives length 24 and shade 60 gives 8.
            int shade = period << 1;
            if (shade > 60) {
                shade = 60;
            }
            int length = width / (shade >> 1);
            g.setColor(180 - shade, 200 - shade, 205 - shade);
            drawLine(g, x - (slant >> 1), y,
                    x + (slant >> 1), y - (length + slant));
        }
    }

    public static final void drawSnowfall() {
        Graphics g = graphics;
        Effects.seed(666);
        int speed = ages[0];
        weatherScroll += speed >> 9;
        if (weatherScroll > 99999) {
            weatherScroll -= 99999;
        }
        for (int n = 0; n < 25; n++) {
            int size = 2 + Effects.random(30) / 10;
            int baseX = Effects.random(width);
            int baseY = Effects.random(height);
            int period = 10 + nextRandom(60);
            // period is at least 10, so the division is never by zero.
            int y = (baseY + titleKey() / period % height) % height;
            int x = baseX - weatherScroll / 25 % width;
            if (x < 0) {
                x += width;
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
        Effects.seed(99999);
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 1; j++) {
                int period = (30 + nextRandom(20)) * (i + 1);
                // Each sprite travels from width + 76 down to -76 and then restarts; a higher
                // layer index gives a longer period and so slower movement.
                int x = width + 76
                        - titleKey() / period % (width + 153);
                int y = 24 * (i + 1);
                int frame = i % 3;
                drawFrameAt(g, 107 + bonusShift, x,
                        y, frame);
            }
        }
    }

    public static final void drawScrollingStrip(boolean shopMode) {
        Graphics g = graphics;
        int top = (height >> 1) + (cosTable2[0] >> 13);
        g.setColor(Palette.stripColors[bonusShift]);
        int fillHeight = height - (top + (lastChannel >> 1));
        fillRect(g, 0, top + (lastChannel >> 1), width, fillHeight);
        if (!shopMode) {
            // Camera moves smaller than 400 world units are ignored so the strip does not jitter.
            int scroll = cameraFollow == 0 ? 0 : cameraX - cellHeight;
            if ((scroll < 0 ? -scroll : scroll) < 400) {
                scroll = 0;
            }
            // undo the jump when the camera wraps around the track
            if (scroll < -(counterB << 13) >> 1) {
                scroll += counterB << 13;
            }
            // The strip scrolls at twice the camera movement, while the ground uses a quarter,
            // which gives the layers different speeds.
            stripScroll -= scroll << 1;
            // stripScroll is kept in 12-bit fixed point within (-lastVelocity, 0] pixels, so count
            // tiles of width lastVelocity always cover the screen.
            if (stripScroll >> 12 <= -lastVelocity) {
                stripScroll += lastVelocity << 12;
            }
            if (stripScroll > 0) {
                stripScroll -= lastVelocity << 12;
            }
            int x = stripScroll >> 12;
            int count = width / lastVelocity + 2;
            for (int n = 0; n < count; n++) {
                drawFrame(g, lastTrack, x,
                        top);
                x += lastVelocity;
            }
        }
    }

    public static final void drawSkyGradient(boolean shopMode) {
        Graphics g = graphics;
        // For example, with height 320 this gives 106 - 32 + 68 = 142, and the gradient then
        // starts at 71.
        int skyBottom = height / 3 - height / 10 + 68;
        int gradientTop;
        int gradientHeight;
        if (bonusShift != 2) {
            gradientTop = skyBottom >> 1;
            gradientHeight = skyBottom >> 1;
            if (shopMode) {
                gradientHeight = height - gradientTop;
            }
            g.setColor(menuBorder);
            fillRect(g, 0, 0, width, gradientTop);
        } else {
            gradientTop = 0;
            gradientHeight = skyBottom >> 1;
            if (shopMode) {
                gradientHeight = height;
            }
            g.setColor(menuPadding);
            fillRect(g, 0, gradientHeight, width, (height >> 1)
                            - gradientHeight);
        }
        int y = gradientTop;
        for (int step = 0; step < gradientHeight; step += 4) {
            // ratio runs from 0 up to just under 256 across the bands, in 4-pixel steps; if
            // gradientHeight is 0 the loop does not run, so there is no division by zero.
            int ratio = (step << 8) / gradientHeight;
            g.setColor(blendColors(menuBorder, menuPadding, ratio));
            fillRect(g, 0, y, width, 4);
            y += 4;
        }
        // Any part still left above skyBottom is filled with the last blended colour.
        if (y < skyBottom) {
            fillRect(g, 0, y, width, skyBottom - y);
        }
    }

    public static final void drawGround(boolean shopMode) {
        Graphics g = graphics;
        int sprite = 101 + bonusShift;
        int top;
        if (isLowHorizon()) {
            top = height >> 3;
        } else {
            top = height / 3 - height / 10;
        }
        int tileWidth = 0;
        int tileHeight = 0;
        // bonusShift must be 0 to 2; any other value leaves tileWidth at 0, and the count division
        // below then throws ArithmeticException.
        switch (bonusShift) {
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
        int scroll = cameraFollow == 0 ? 0 : cameraX - cellHeight;
        if ((scroll < 0 ? -scroll : scroll) < 400) {
            scroll = 0;
        }
        if (scroll < -(counterB << 13) >> 1) {
            scroll += counterB << 13;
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
        int count = (width - 1) / tileWidth + 2;
        for (int n = 0; n < count; n++) {
            drawFrame(g, sprite, x, top);
            x += tileWidth;
        }
        g.setColor(Palette.groundColors[bonusShift]);
        if (!shopMode) {
            fillRect(g, 0, top + tileHeight, width,
                    height - height / 3 - (top + tileHeight));
            return;
        }
        fillRect(g, 0, top + tileHeight, width,
                height - (top + tileHeight));
    }

    public static final void drawTiles() {
        // Each row is 24 pixels wide; up to 15 rows are drawn, from first through first + 14.
        int first = viewX / 24;
        int last = min(first + 14, counterB - 1);
        drawBlockRows(first, last, 0);
        drawRange(first, last, 0);
        if (last == counterB - 1) {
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
        g.setColor(trackColor);
        for (int row = fromRow; row <= toRow; row++) {
            byte type = glyphData[row];
            int y = bandGains[row] - viewY;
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
}

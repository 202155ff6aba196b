import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet whose game state lives in static fields. Car arrays are indexed per car: car 0 uses
 * entries 1 and 2 as its accel and brake entries, and car 5 uses entries 6 and 7.
 */
public class AppTHQMXTV
    extends MIDlet
    implements PlayerListener, Runnable {

    public static int screenWidth;
    public static int screenHeight;

    private static boolean initialized = true;


    public static StringBuffer logBuffer;

    private static final byte[] keyBuffer = new byte[6];


    private static boolean paused;
    private static boolean gameOver;

    public static final byte[] dataBlob;
    public static int tickCounter;

    private static boolean soundEnabled;
    private static boolean vibrationEnabled;

    private static boolean wasStable;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean brakePressed;

    public static byte[][] byteTables;
    public static int loadStep;
    public static String pendingText;
    public static int selection;
    public static int stateTimer;

    private static boolean musicStarted;
    private static boolean sfxStarted;
    private static boolean trackEnded;

    public static int menuState;
    public static int menuCursor;
    public static int menuScroll;
    public static int menuCount;
    public static int menuTimer;

    public static byte[] stateFlags;
    public static boolean[] inputStates;
    public static boolean[] stableFlags;
    public static int[] trackPositions;
    public static int[] carSpeed;
    public static int[] carDistance;
    public static int[] carAccelRate;
    public static int[] carDecelRate;
    public static int[] carAngle;
    public static int[] carSteer;


    public static int trackOffsetY;
    public static int recycleDelay;


    public static boolean checkpointReached;
    public static int steerStep;


    public static int[] speedThresholds;
    public static int[] speedGains;
    public static int[] speedLevelLimits;

    public static byte gameMode;
    public static byte flagA;
    public static byte vehicleType;
    public static byte playerSlot;
    public static byte gameOption;

    public static boolean restartRequested;

    public static short[] checksumSeed;

    public static int laneCount;

    public static AudioPlayer audioPlayer;
    public static String timeText;
    public static int elapsedSeconds;
    public static String scoreText;

    public static int lapState;
    public static int speedBand;
    public static int speedBandB;
    public static int tiltDamping;
    public static int lastSpeedA;
    public static int lastSpeedB;
    public static int lastSteerTemp;
    public static int steerAccumA;
    public static int steerAccumB;

    public static boolean stateStarted;
    public static boolean startPhaseActive;
    public static int phaseStartTick;
    public static int airTimeA;
    public static int airTimeB;
    public static boolean leftBoostUsed;
    public static boolean rightBoostUsed;

    public static boolean finishPhaseActive;
    public static int lastTick;

    public static boolean trackWrapped;
    public static int trackStep;
    public static int trackWrapThreshold;
    public static int trackMinBound;
    public static int trackMaxBound;
    public static int trackScrollStep;
    public static int trackLength;
    public static int raceTick;
    public static int tickBudget;

    public static boolean resultShown;
    public static boolean unlockChecked;
    public static int idleFrames;

    public static int minutes;
    public static int seconds;
    public static int hundredths;
    public static boolean flagY;
    public static boolean flagZ;

    /**
     * The message arrays form a ring of 6 slots. Head equal to tail means empty, so at most 5
     * messages are queued. glyphBuffer needs at least 22 entries.
     */
    public static String[] messageQueue;
    public static int[] messageDelays;
    public static int[] messageDurations;
    public static boolean[] messageSticky;
    public static char[] glyphBuffer;
    public static int queueHead;
    public static int queueTail;
    public static int currentMessageAge;
    public static int currentMessageIndex;
    public static int glyphCount;
    public static int reserved1;
    public static int reserved2;
    public static int reserved3;
    public static int targetTime;
    public static boolean raceActive;
    public static short[] checkpointTimes;
    public static int replayStartTick;
    public static int replayEndTick;
    public static boolean pendingRestart;
    public static int startBonusA;
    public static int startBonusB;
    public static byte[] trackDataA;
    public static byte[] trackDataB;
    public static byte trackSeedA;
    public static byte trackSeedB;
    public static int renderTick;
    public static boolean redrawA;
    public static boolean redrawB;
    public static boolean redrawC;
    public static boolean messageDirty;
    public static boolean clockDirty;
    public static boolean scoreDirty;


    public static final void updateScoreText() {


        scoreText = String.valueOf(elapsedSeconds);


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
                    finishRound(true);
                }

                // Mode 3 counts expiry as success only when flagA is 1 and both the down and up
                // keys were pressed during the round.
                if (gameMode == 3) {
                    if ((flagA == 1) && flagY && flagZ) {
                        playStageOne();
                    }
                    else {
                        finishRound(false);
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
     * Builds the text in the shared logBuffer and returns a new String, so callers may reuse
     * logBuffer right after. Each field is padded to at least two digits, and larger values print
     * in full. The separators come from text entries 53 and 54.
     */
    public static final String formatTime(int min, int sec, int frac) {
        logBuffer.setLength(0);

        if (min < 10)
            logBuffer.append("0");
        logBuffer.append(String.valueOf(min));

        logBuffer.append(getText(53));

        if (sec < 10)
            logBuffer.append("0");
        logBuffer.append(String.valueOf(sec));

        logBuffer.append(getText(54));

        if (frac < 10)
            logBuffer.append("0");
        logBuffer.append(String.valueOf(frac));

        return logBuffer.toString();
    }

    public static final void drawTargetTime() {

    	// A target time of -1 means none is set.
    	if (targetTime != -1) {
	        // Queue the difference between the target time and the current time
	        int currentTime = minutes * 60000 + seconds * 1000 + hundredths;
	        // Text 20 is used when the current time is past the target, and text 19 otherwise.
	        int key = (targetTime < currentTime) ? 20 : 19;
	        int diff = targetTime - currentTime;
	        if (diff < 0) diff = -diff;
	        int totalSeconds = diff / 1000;
	        int diffMinutes = totalSeconds / 60;

	        // formatTime must run before logBuffer is cleared, because it writes into the same
	        // buffer.
	        String timeStr = formatTime(diffMinutes, totalSeconds - diffMinutes * 60, diff % 100);
	        logBuffer.setLength(0);
	        logBuffer.append(getText(key));
	        replacePlaceholder(logBuffer, 0, timeStr);
	        // Mode 0 shows the text without the glyph animation.
	        enqueueMessage(logBuffer.toString(), 0, 800, false);
    	}
    }


    /**
     * Flag 3 starts a 30-tick phase that stops car 0, resets the scores and emits four particle
     * bursts. redrawA is cleared after 25 ticks and set again when the phase ends and the tracks
     * reset.
     */
    public static final void updateStartPhase() {

        if (!startPhaseActive && inputStates[3]) {
            stateFlags[3] = 0;
            carSpeed[0] = 0;
            startPhaseActive = true;
            lapState = 0;
            if (startBonusA > 0) {
                enqueueMessage(getText(32), 0, 800, false);
            }
            resetPress();
            resetSecondaryScore();

            if (gameMode == 2) {
                pendingRestart = false;
            }

            phaseStartTick = raceTick;

            for (int i = 0; i < 4; i++) {
                EffectsPlayer.spawnParticles(0, 100 + randomBelow(160), 30000 + randomBelow(30000),
                                  20 + randomBelow(30));
            }
        }

        if (!startPhaseActive) {
            updatePlayerCar();

            // The score text is built at most once per pending restart, when entries 1 and 2 are
            // both set.
            if (pendingRestart && inputStates[2] && inputStates[1]) {
                buildScoreText();
                pendingRestart = false;
            }
        }
        else {
            if (raceTick - phaseStartTick > 30) {
                startPhaseActive = false;
                redrawA = true;
                steerAccumA = 0;
                lastSpeedA = 0;
                resetTracks();
            }
            else if (raceTick - phaseStartTick > 25) {
                redrawA = false;
            }
        }
    }

    /**
     * Uses the same stop phase as updateStartPhase but without the score reset. Outside that
     * phase, car 0 is driven from its angle whenever entry 1 is clear.
     */
    public static final void updateSingleCar() {

        int steerDir, gas;

        if (!startPhaseActive && inputStates[3]) {
            stateFlags[3] = 0;
            carSpeed[0] = 0;
            startPhaseActive = true;
            resetPress();
            phaseStartTick = raceTick;

            for (int i = 0; i < 4; i++) {
                EffectsPlayer.spawnParticles(0, 100 + randomBelow(160), 30000 + randomBelow(30000),
                                  20 + randomBelow(30));
            }
        }

        if (!startPhaseActive) {
            if (!inputStates[1]) {
                if (!inputStates[2]) {
                    int angle = carAngle[0];
                    // fixed-point angle to degrees
                    int ma = (angle * 57) >> 12;
                    int deg = ma % 360;

                    if ((deg > 90) || (deg < 0)) {
                        steerDir = 1;
                    }
                    else {
                        steerDir = -1;
                    }

                    // Near level and with a steering magnitude above 12000, an input in the same
                    // direction as the steering is reversed to damp it.
                    if (((deg < 30) || (deg > 290))
                        &&      ((carSteer[0] < 0) ? -carSteer[0] : carSteer[0])
                        > 12000) {
                        if (sign(steerDir) == sign(carSteer[0])) {
                            steerDir = -steerDir;
                        }
                    }
                }
                else {
                    steerDir = (carSpeed[0] < 1000) ? 0 : 1;
                }

                gas = 0;
            }
            else {
                steerDir = (carSpeed[0] < 1000) ? 0 : 1;
                gas = -1;
            }

            // Speed band hysteresis: the band climbs one step per call once speed passes
            // speedLevelLimits[band], and drops one step once speed is at or below the limit of
            // the band below. The band stays in 0..3, so speedLevelLimits needs 3 entries.
            if ((speedBand < 3)
                && ((carSpeed[0] > speedLevelLimits[
                speedBand]))) {
                ++speedBand;
            }
            else {
                if ((speedBand > 0)
                    && ((carSpeed[0] <= speedLevelLimits[
                    speedBand - 1]))) {
                    --speedBand;
                }
            }

            updateActions(true, steerDir);
            updateCarPhysics(0, 1, 2, gas, steerDir, 0, 0, speedBand);
        }
        else if (raceTick - phaseStartTick > 30) {
            lastSteerTemp = 0;
            startPhaseActive = false;
            redrawA = true;

            resetTracks();
        }
        else if (raceTick - phaseStartTick > 25) {
            redrawA = false;
        }
    }

    public static final void updatePlayerCar() {

        boolean leftHeld = isLeftKeyPressed(false);
        // The result is -1 for left, 1 for right, and 0 for no key or both keys.
        int steerDir = (isRightKeyPressed(false) ? 1 : 0) - (leftHeld ? 1 : 0);
        int speedBonus = topSpeedBonus(startBonusA);
        int keyDir = (isUpKeyPressed(false) ? 1 : 0) - (isDownKeyPressed(false) ? 1 : 0);

        trackSecondaryMotion(steerDir, keyDir);

        if (gameMode == 3 && keyDir != 0) {
            // These flags latch for the round: flagY once down is pressed, flagZ once up is
            // pressed. setClock and scrollTrackRight need both.
            flagY = (keyDir == -1) ? true : flagY;
            flagZ = (keyDir == 1) ? true : flagZ;
        }

        if (gameMode == 1) {
            recordInput(steerDir, keyDir);
        }

        // With no horizontal key, the car throttles by default.
        int gas = (steerDir == 0) ? 1 : steerDir;

        // Above top speed plus the bonus, forward throttle is dropped but a negative input is
        // kept.
        if (carSpeed[0] > speedThresholds[0] + speedBonus) {
            gas = (gas > 0) ? 0 : gas;
        }

        if ((speedBand < 3)
            && ((carSpeed[0] > speedLevelLimits[
            speedBand]))) {
            ++speedBand;
        }
        else {
            if ((speedBand > 0)
                && ((carSpeed[0] <= speedLevelLimits[
                speedBand - 1]))) {
                --speedBand;
            }
        }

        updateActions(true, keyDir);
        updateCarPhysics(0, 1, 2, gas, keyDir, startBonusA, speedBonus,
                          speedBand);
    }

    /**
     * Sets stableFlags 0, 1, 2 and 4 (not 3) only when entries 1 and 2 are both set and car 0's
     * speed and distance are each under 5000 in magnitude.
     */
    public static final void checkStable() {

        if (inputStates[1]) {

            if (inputStates[2]) {

                int speed =
                    (carSpeed[0] < 0)
                        ? -carSpeed[0]
                        : carSpeed[0];

                if (speed < 5000) {

                    int dist =
                        (carDistance[0] < 0) ? -carDistance[0] :
                            carDistance[0];

                    if (dist < 5000) {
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
    public static final void updateFinishPhase() {

        if (!finishPhaseActive && inputStates[8]) {
            stateFlags[8] = 0;
            carSpeed[5] = 0;
            finishPhaseActive = true;
            resetFatigue();
            lastTick = raceTick;
        }

        if (!finishPhaseActive) {
            updateOpponentCar();
        }
        else if ((isRaceFinished() && !isTargetVisible()) ||
            raceTick - lastTick > 30) {
            finishPhaseActive = false;
            redrawC = true;

            steerAccumB = 0;
            lastSpeedB = 0;
            resetOpponentTracks();
        }
        else if (raceTick - lastTick > 25) {
            redrawC = false;
        }
    }



    public static final void updateOpponentCar() {

        int steerDir = 0;
        int keyDir = 0;

        int slot = topSpeedBonus(startBonusB);

        // When entry 5 is clear, the car levels itself: outside ±15 degrees it turns back toward
        // 0.
        boolean autoSteer = !inputStates[5];

        if (autoSteer) {
            int angle = carAngle[5];
            int ma = (angle * 57) >> 12;

            if ((ma < -15) || (ma > 15)) {
                keyDir = (ma < 0)
                    ? 1
                    : -1;
            }

            // idleFrames counts self-leveling frames. applyFatigue acts once the count passes 10.
            ++idleFrames;
        }
        else {
            steerDir = checkAngleFlag();
        }

        if (!autoSteer) {
            idleFrames = 0;

            if (!inputStates[7]) {
                keyDir = -1;
            }
            else {
                if (!inputStates[6]) {
                    keyDir = 1;
                }
            }
        }

        // Throttle is capped at trackOffsetY plus the bonus. A negative input is kept.
        if (carSpeed[5] > trackOffsetY + slot) {
            steerDir = (steerDir > 0)
                ? 0
                : steerDir;
        }

        int angle = carAngle[5];
        int ma = (angle * 57) >> 12;

        // Past 75 degrees with entry 7 clear, the throttle is cut. Past 80 degrees with entry 6
        // set and entry 7 clear, the input becomes -1.
        if ((ma > 75) && !inputStates[7]) {
            steerDir = 0;
        }

        angle = carAngle[5];
        ma = (angle * 57) >> 12;

        if ((ma > 80)
            && inputStates[6]
            && !inputStates[7]) {
            steerDir = -1;
        }

        if ((speedBandB < 3)
            && ((carSpeed[5] > speedLevelLimits[
            speedBandB]))) {
            ++speedBandB;
        }
        else {
            if ((speedBandB > 0)
                && ((carSpeed[5] <= speedLevelLimits[
                speedBandB - 1]))) {
                --speedBandB;
            }
        }

        updateActions(false, keyDir);
        updateCarPhysics(5, 6, 7, steerDir, keyDir, startBonusB,
                          slot, speedBandB);
    }

    /**
     * accel and brake index car's two contact entries (car+1 and car+2 at both call sites). A
     * positive steerDir drives and a negative one brakes. speedGains needs 4 entries, because
     * index 3 is the fixed low-speed gain.
     */
    public static final void updateCarPhysics(int car, int accel, int brake,
                                                int steerDir, int dir,
                                                int slot, int limit,
                                                int speedIdx) {

        // True when the input opposes the direction of the current speed.
        boolean signMoving = sign(steerDir) != sign(carSpeed[car]);
        int gainBonus = accelerationBonus(slot);

        int angle = carAngle[car];
        int ma = (angle * 57) >> 12;
        int deg = ma % 360;

        if (inputStates[accel]) {
            int force;

            if (!signMoving && (steerDir <= 0)) {
                force = steerDir *
                    ((speedGains[speedIdx] + gainBonus));
            }
            else {
                force = steerDir * (speedGains[speedIdx] + gainBonus);
            }

            // Coasting between speed 100 and top speed applies a small drag of 3.
            if (force == 0
                && ((carSpeed[car] < (speedThresholds[0] + limit)))
                && ((carSpeed[car] > 100))) {
                force -= 3;
            }

            // A negative input has no effect for its first 2 held ticks. The hold start is kept
            // per car in airTimeA or airTimeB, with 0 meaning not holding.
            if (sign(steerDir) < 0) {
                int startTick =
                    ((car == 0) ? airTimeA :
                        airTimeB);

                int holdStart = (startTick == 0)
                    ? raceTick
                    : startTick;

                int ticks = raceTick - holdStart;

                if (ticks < 2) {
                    force = 0;
                }
                else {
                    // At or below speed 20000 the fixed gain speedGains[3] is used. Above it, the
                    // force follows hold time, bounded by speedGains[0].
                    if (carSpeed[car] <= 20000) {
                        if ((gameMode == 3)
                            &&
                            (carSpeed[car] <= 15000)) {
                            playStageZero();
                        }

                        force = steerDir * speedGains[3];
                    }
                    else {
                        force = min(steerDir * ticks,
                                      speedGains
                                          [0]);
                    }
                }

                if (car == 0) {
                    airTimeA = holdStart;
                }
                else {
                    airTimeB = holdStart;
                }
            }
            else {
                if (car == 0) {
                    airTimeA = 0;
                }
                else {
                    airTimeB = 0;
                }
            }

            carSpeed[accel] += carDecelRate[accel] * force;
            carDistance[accel] -= carAccelRate[accel] * force;

            if (steerDir > 0) {
                EffectsPlayer.emitWheelDust(car, accel);
            }

            if (vehicleType == 0) {
                // Outside 0..65 degrees (0..75 for other vehicle types), the allowance is speed/20
                // (speed/25). For example, 60000 gives 3000.
                tiltDamping = ((deg >= 0) && (deg <= 65))
                                   ? 0
                                   : (carSpeed[car] / 20);
            }
            else {
                tiltDamping = ((deg >= 0) && (deg <= 75))
                        ? 0
                        : (carSpeed[car] / 25);
            }

            if (car == 0) {
				// A rise of more than 2000 over the previous value sets the allowance to 2000, so
				// 3000 after 0 becomes 2000.
				if ((tiltDamping - lastSpeedA) > 2000) {
					tiltDamping = 2000;
				}

                lastSpeedA = tiltDamping;
            }
            else {
				if ((tiltDamping - lastSpeedB) > 2000) {
					tiltDamping = 2000;
				}

                lastSpeedB = tiltDamping;
            }

            // With the brake entry clear, positive steering at a non-negative angle is capped at
            // steerStep + tiltDamping, and negative steering at a negative angle is capped at the
            // negative of that.
            if (!inputStates[brake]) {
                if ((carSteer[car] > 0) && (deg >= 0)) {
                    carSteer[car] = min(carSteer[car],
                                           steerStep + tiltDamping);
                }
                else if ((carSteer[car] < 0) && (deg < 0)) {
                    carSteer[car] = max(carSteer[car],
                                           -steerStep - tiltDamping);
                }
            }

            // && binds tighter than ||. The push applies either when pitch is under 60 with a
            // distance gap over 25000, or when the brake entry is clear with a speed gap over
            // 55000.
            if ((deg < 60) &&
                (carDistance[brake]
                     - carDistance[accel] > 25000)
                || (!inputStates[brake] &&
                carSpeed[accel] - carSpeed[brake] > 55000)) {
                carDistance[brake]
                    -=
                    (((carAccelRate[accel] < 0)
                          ? -carAccelRate[accel] : carAccelRate[accel]))
                        * force;
            }
        }

        // On the brake entry, only an input opposing the speed applies force.
        if (inputStates[brake]) {
            if (signMoving) {
                int force;

                force = steerDir *
                        ((speedGains[speedIdx] + gainBonus));

                if (sign(steerDir) < 0
                    && carSpeed[car] <= 20000) {
                    force = steerDir * speedGains[3];
                }

                carSpeed[brake] += carDecelRate[brake] * force;
                carDistance[brake] -= carAccelRate[brake] * force;
            }

            lastSteerTemp = (car == 0) ? steerAccumA :
                steerAccumB;

            // For vehicle types other than 0, negative steering may fall at most 2000 per call
            // below the stored value, and never below -15000.
            if ((vehicleType != 0)
                && (sign(carSteer[car]) < 0)) {

                carSteer[car] =
                    ((carSteer[car] - lastSteerTemp < -2000))
                        ? (lastSteerTemp - 2000)
                        : carSteer[car];

                carSteer[car] =
                        max(-15000, carSteer[car]);

                lastSteerTemp = carSteer[car];
            }

            if (car == 0) {
                steerAccumA = lastSteerTemp;
            }
            else {
                steerAccumB = lastSteerTemp;
            }

        }
        else {
            // With no steering input, the brake distance creeps toward the accel distance by one
            // rate step while the gap stays under 8000.
            if ((dir == 0)
                && (carDistance[brake]
                    < carDistance[accel])) {
                if ((carDistance[brake]
                    - carDistance[accel]
                    > -8000)) {
                    carDistance[brake] += carAccelRate[accel];
                }
            }

            // Cars 0 and 5 each get one extra turn of 5 steerSteps when braking past 45 degrees.
            // The used flags are not cleared here.
            if ((sign(steerDir) < 0)
                && !(leftBoostUsed && rightBoostUsed)) {

                if ((car == 0)
                    && !leftBoostUsed
                    && (deg > 45)) {
                    leftBoostUsed = true;
                    carSteer[car] -= steerStep * 5;
                }
                else {
                    if ((car == 5)
                        && !rightBoostUsed
                        && (deg > 45)) {
                        rightBoostUsed = true;
                        carSteer[car] -= steerStep * 5;
                    }
                }
            }
        }

        // With the brake entry clear, positive steering rises by at most 2000 per call and is
        // capped at 15000. For example, a stored 5000 and a current 9000 give 7000.
        if (!inputStates[brake]) {
            lastSteerTemp = (car == 0)
                    ? steerAccumA
                    : steerAccumB;

            if (sign(carSteer[car]) >= 0) {
                int zSign = sign(carSteer[car]);
                int dirSign = (zSign < 0)
                    ? -1
                    : 1;

                carSteer[car] =
                    ((carSteer[car] - lastSteerTemp) >
                        2000)
                        ? (lastSteerTemp + 2000)
                        : carSteer[car];

                int steer = carSteer[car];
                carSteer[car] = dirSign *
                        min(15000,
                               ((steer < 0) ? -steer : steer));

                lastSteerTemp = carSteer[car];
            }

            if (car == 0) {
                steerAccumA = lastSteerTemp;
            }
            else {
                steerAccumB = lastSteerTemp;
            }

        }
        else if (inputStates[accel]) {
            // When both entries are set, the stored steering drops to 0, so the next rate limit
            // starts from zero.
            lastSteerTemp = 0;

            if (car == 0) {
                steerAccumA = lastSteerTemp;
            }
            else {
                steerAccumB = lastSteerTemp;
            }
        }

        // dir adds one steerStep per call in its direction.
        if (dir != 0) {
            carSteer[car] += dir * steerStep;
        }

        if (carSpeed[car] < 0) {
            carSpeed[car] = 0;
        }

        // Exhaust appears on odd render ticks while throttling, and idle exhaust every sixth tick.
        // Above speed 55000, particles appear every fifth tick at half speed.
        if ((steerDir > 0) && ((renderTick & 1) == 1)) {
            EffectsPlayer.emitExhaust(car, 10 + slot / 10,
                              20000 + 100 * slot, slot);
        }

        if (steerDir <= 0 && (renderTick % 6) == 3) {
            EffectsPlayer.emitExhaust(car, 4, 15000, -1);
        }

        if (((renderTick % 5) == 0)

            && (carSpeed[car] > 55000)) {
            EffectsPlayer.spawnParticles(accel,
                              randomBelow(180),
                              (carSpeed[car] >> 1), 4);
        }
    }

    public static final void pauseAudio() {
        audioPlayer.pause();
        redrawA = true;
    }

    public static final void stopAudio() {
        audioPlayer.stop();
    }

    public static final void resumeAudio() {
        audioPlayer.resume();
    }

    /**
     * Moves positions 5..9 together by one step while entry 8 is past trackMaxBound, so their
     * spacing is kept.
     */
    public static final void scrollTrackLeft() {

        if (trackPositions[8] > trackMaxBound) {
            trackPositions[5] -= trackScrollStep;
            trackPositions[7] -= trackScrollStep;
            trackPositions[6] -= trackScrollStep;
            trackPositions[8] -= trackScrollStep;
            trackPositions[9] -= trackScrollStep;
            updatePositions();
        }
    }

    /**
     * Moves positions 0..4 together. After a scroll, the next call with entry 3 past
     * trackWrapThreshold raises the lanes by trackStep, stopping at the first lane already at
     * trackMinBound or above.
     */
    public static final void scrollTrackRight() {

        int i = trackPositions[3];

        if (trackWrapped && i > trackWrapThreshold) {

            int j = 0;

            for (; j < laneCount; j++) {

                if (checksumSeed[j] >= trackMinBound) {
                    break;
                }

                checksumSeed[j] += trackStep;
            }

            trackWrapped = false;
        }

        if (i > trackMaxBound) {
            trackPositions[0] -= trackScrollStep;
            trackPositions[2] -= trackScrollStep;
            trackPositions[1] -= trackScrollStep;
            trackPositions[3] -= trackScrollStep;
            trackPositions[4] -= trackScrollStep;
            resetPositions();
            // frameRate is bumped once per scroll step.
            EffectsPlayer.frameRate++;
            trackWrapped = true;

            if ((gameMode == 3)
                && flagY && flagZ) {
                playStageOne();
            }

            // The loop stops at the first lane at or below trackStep and leaves it unchanged, so
            // this loop never takes a positive lane to zero or below.
            for (int j = 0; j < laneCount; j++) {

                if (checksumSeed[j] <= trackStep) {
                    break;
                }

                checksumSeed[j] -= trackStep;
            }
        }
    }

    /**
     * stateStarted makes this run once per round; later calls do nothing until the flag is
     * cleared. restart selects which records are saved and whether setupModeB or setupModeA
     * follows.
     */
    public static final void finishRound(boolean restart) {

        if (!stateStarted) {
            resetPress();
            resetSecondaryScore();
            resetFatigue();

            if (gameMode == 1) {
                resetScoreTracker();
                redrawC = false;
            }

            redrawB = false;
            restartRequested = restart;

            setPendingCommand(68);
            stateStarted = true;

            if (gameMode == 2) {
                // The next stage is unlocked only below stage 6, and only when the score reaches
                // unlockScore for the current stage.
                if ((flagA < 6)
                    && isStageLocked((flagA + 1))
                    && (elapsedSeconds >= unlockScore(flagA))) {
                    setLockFlag((flagA + 1));
                }

                if (!isAnyModeSet()
                    &&
                    isScoreRecord(vehicleType, playerSlot, flagA, elapsedSeconds)) {
                    saveScoreRecord(vehicleType, playerSlot, flagA,
                          elapsedSeconds);

                    resultShown = true;
                }
            }
            else if (gameMode == 0 && canAdvanceCareer(flagA)) {
                advanceCareer((flagA));
            }
            else if (gameMode == 1 && restart) {
                if (hasRecordSpace()) {
                    saveRecording();
                }

                if (!isAnyModeSet()
                    &&
                    isTimeRecord(vehicleType, playerSlot, flagA, minutes, seconds,
                           hundredths)) {
                    saveTimeRecord(vehicleType, playerSlot, flagA, minutes,
                          seconds, hundredths);

                    resultShown = true;
                }
            }
            else if ((gameMode == 3) && restart) {
                completeChallenge((flagA));
            }

            if (restartRequested) {
                setupModeB();
            }
            else {
                setupModeA();
            }
        }
    }

    /**
     * Example: trackSeedB 2 and trackSeedA 3 give 40 + 30 + 12 = 82.
     */
    public static final void computeRecycleDelay() {

        recycleDelay =
            40 + ((trackSeedB * 3) * 5) + (trackSeedA << 2);
    }


    public static final int checkAngleFlag() {

        int result = 0;
        int delayTicks = recycleDelay;

        if (!isTargetVisible() && !isRaceFinished()) {
            // The halving rounds up, so 82 becomes 41.
            delayTicks = delayTicks - (delayTicks >> 1);
        }

        if (delayTicks < 30) {
            delayTicks = 30;
        }

        // With a delay of 41 the threshold is 400 / 41 = 9, so a draw above 9 throttles; larger
        // delays throttle more often. Past 55 degrees the car always throttles.
        if (randomBelow(delayTicks) > 400 / delayTicks
            || ((carAngle[5] * 57) >> 12) % 360 >= 55) {
            result = 1;
        }

        return result;
    }

    public static final void applyFatigue() {

        // Adds recycleDelay / 10 after more than 10 self-leveling frames, once the race is
        // finished and the target is hidden, then restarts the count.
        if (!isTargetVisible() && (idleFrames > 10)
            &&
            isRaceFinished()) {
            addFatigue((recycleDelay / 10));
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



    public static final void enqueueMessage(String text, int delay, int duration,
                                              boolean flag) {

        // A full queue drops the new message.
        if (messageQueueLength() < 5) {
            // The local copy shadows the field, so the field is written through the class name.
            int queueHead = AppTHQMXTV.queueHead;
            messageQueue[queueHead] = text;
            messageDelays[queueHead] = delay;
            messageDurations[queueHead] = duration;
            messageSticky[queueHead] = flag;
            AppTHQMXTV.queueHead = (AppTHQMXTV.queueHead + 1)
                % 6;
            messageDirty = true;
        }
    }

    public static final void updateMessageQueue() {

        int titleKey = titleKey();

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

        int titleKey = titleKey();
        int currentMessageIndex;

        if ((currentMessageIndex = AppTHQMXTV.currentMessageIndex) !=
            -1) {

            int i;

            // The animation lasts half the duration, capped at 400.
            if ((i =
                (messageDurations[currentMessageIndex] >> 1)) >
                400) {
                i = 400;
            }

            int limit = i + currentMessageAge;

            if ((titleKey < limit)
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
                        ((limit - titleKey) << 10)
                            / (messageDurations[currentMessageIndex]
                            >> 1);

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

                            beginFontDraw(3660128199180306L);

                            drawStringAt(2,
                                              String.valueOf(
                                                  glyphBuffer[j]), x,
                                              0, 0
                            );

                            endFontDraw();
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
                beginFontDraw(3660128199180306L);

                drawLabel(2, messageQueue[currentMessageIndex], 3);

                endFontDraw();
            }
            else {
                // Sticky messages keep the queue dirty, so they are redrawn every frame.
                drawLabel(0,
                                messageQueue[currentMessageIndex],
                                3);

                messageDirty = true;
            }
        }
    }

}

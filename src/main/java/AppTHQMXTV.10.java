import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
    public static int baseValue;
    private static final byte[] smallBuffer = new byte[6];
    private static boolean firstRun = true;
    public static final byte[] staticData;
    public static int globalIndex;
    private static byte[] dataBuffer;
    public static int currentState;
    public static int previousState;
    public static int nextState;
    public static int stateTimer;
    public static int menuIndex;
    public static int menuOffset;
    public static int frameCount;
    public static volatile int pendingKey;
    public static int keyState;
    public static int loadProgress;
    public static byte[] contactStates;
    public static boolean[] contacts;
    public static int[] posX;
    public static int[] speeds;
    public static int[] angles;
    public static int[] speedLimits;
    public static int[] accelTable;
    public static int[] gearSpeeds;
    public static StringBuffer trickText;
    public static byte gameMode;
    public static byte subMode;
    public static int score;
    public static int riderPose;
    public static int replayGear;
    public static int replayCounter;
    public static int replayFrame;
    public static boolean playerAirFlag;
    public static boolean replayAirFlag;
    public static boolean replayCrashed;
    public static int replayCrashTick;
    public static int tick;
    public static int raceTime;
    public static int timeMinutes;
    public static int timeSeconds;
    public static int timeFraction;
    public static int checkpoint;
    public static int lapCount;
    public static int lapTotal;
    public static int racePosition;
    public static int raceTotal;
    public static int bestMinutes;
    public static int bestSeconds;
    public static int bestFraction;
    public static int recordTag;
    public static boolean hasBestTime;
    public static byte[] recordedInputs;
    public static int recordedCount;
    public static byte[] replayInputs;
    public static int replayLength;
    public static int replayPosition;
    public static int bestRecordTag;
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
    public static short[] replayTricks;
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
    public static int boostState;
    public static int boostTick;
    public static int boostBarLength;
    public static short[] playerTricks;
    public static int playerIdleFrames;
    public static boolean replayVisible;
    public static boolean replayActive;
    public static int boostFlash;

    public static final void resetRecording() {
        recordedCount = 0;
        replayLength = 0;
        hasBestTime = false;
        // -1 marks that there is no best time and no best recording yet.
        bestMinutes = -1;
        bestSeconds = -1;
        bestFraction = -1;
        bestRecordTag = -1;
        recordTag = -1;
    }

    public static final void startRun() {
        recordedCount = 0;
        replayPosition = 0;
        resetReplayBike();
        resetReplayTricks();
        recordTag = -1;
        // Shows the stored best time, or text 34 when no run has been saved.
        bestTimeText = hasBestTime ? formatTime(bestMinutes, bestSeconds, bestFraction) : getText(34);
    }

    public static final void saveBestRun() {
        hasBestTime = true;
        bestMinutes = timeMinutes;
        bestSeconds = timeSeconds;
        bestFraction = timeFraction;
        // Only bytes that hold complete pairs are copied: a count of 10 copies 5 bytes, and 11
        // also copies 5.
        for (int i = 0; i < recordedCount >> 1; i++) {
            replayInputs[i] = recordedInputs[i];
        }
        replayLength = recordedCount;
        replayPosition = 0;
        bestRecordTag = recordTag;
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
        if (!replayCrashed && contacts[8]) {
            contactStates[8] = 0;
            speeds[5] = 0;
            replayCrashed = true;
            resetReplayBike();
            resetReplayTricks();
            replayCrashTick = tick;
        }
        if (!replayCrashed) {
            playReplayStep();
            // Tricks are scored only when both contacts 6 and 7 touch after a landing that was not
            // cancelled.
            if (replayLanded && contacts[7] && contacts[6]) {
                scoreReplayTricks();
                replayLanded = false;
                return;
            }
        } else {
            // Over 30 ticks after the crash, the replay restarts from the beginning. From tick 26
            // to 30 it stays hidden. The restart test comes first, so it wins once both apply.
            if (tick - replayCrashTick > 30) {
                replayCrashed = false;
                replayVisible = true;
                replayFrame = 0;
                replayCounter = 0;
                restartReplay();
                return;
            }
            if (tick - replayCrashTick > 25) {
                replayVisible = false;
            }
        }
    }

    public static final void playReplayStep() {
        if (replayPosition < replayLength) {
            int horizontal = 0;
            int vertical = 0;
            // The index is clamped to the last copied byte. With replayLength 7, position 6 reads
            // byte min(3, 2) = 2.
            byte packed = replayInputs[min(replayPosition >> 1, (replayLength >> 1) - 1)];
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
            int bonus = speedBonus(boostState);
            trackReplayTricks(vertical, horizontal);
            // With no vertical input the replay keeps driving forward. Above the speed limit plus
            // boost bonus, forward drive is cut but braking stays.
            int drive = vertical == 0 ? 1 : vertical;
            if (speeds[5] > speedLimits[0] + bonus) {
                drive = drive > 0 ? 0 : drive;
            }
            // The gear moves one step per frame, within 0 to 3. It goes up past gearSpeeds[gear]
            // and down at or below gearSpeeds[gear - 1].
            if (replayGear < 3 && speeds[5] > gearSpeeds[replayGear]) {
                replayGear++;
            } else if (replayGear > 0 && speeds[5] <= gearSpeeds[replayGear - 1]) {
                replayGear--;
            }
            updateRiderPose(horizontal);
            updateBike(5, 6, 7, drive, horizontal, boostState, bonus, replayGear);
            return;
        }
        // Once the recorded inputs run out, the replay is hidden and stopped.
        replayVisible = false;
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
            addReplayBoost((total > 1000 ? 1000 : total) / 10);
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
        if (!contacts[7] && !contacts[6] && !contacts[8]) {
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
        trickText.append((char) (48 + multiplier));
        trickText.append(' ');
        trickText.append('[');
        trickText.append(' ');
        trickText.append(String.valueOf(points));
    }

    public static final void scorePlayerTricks() {
        int trickCount = 0;
        int points = 0;
        int previousScore = AppTHQMXTV.score;
        trickText.setLength(0);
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
                trickText.append(" + ");
            }
            switch (type) {
                case 0:
                    // Jump distance only scores when it is the first entry and longer than 20. It
                    // adds 25 straight to the score, outside the multiplied points, so on its own
                    // it earns no boost.
                    if (trickCount == 0 && value > 20) {
                        trickText.append(getText(67));
                        AppTHQMXTV.score += 25;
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
                            trickText.append(200);
                        }
                        points += multiplier * 200;
                        if (gameMode == 3) {
                            onFlipTrick();
                        }
                        flipScored = true;
                        break;
                    }
                    // This removes the three-character " + " added for a rotation type already
                    // scored.
                    trickText.setLength(trickText.length() - 3);
                    break;
                case 3:
                    {
                        trickText.append(50);
                        trickCount++;
                        points += 50;
                        if (gameMode == 3) {
                            onHeldTrickA();
                        }
                        break;
                    }
                case 4:
                    {
                        trickText.append(150);
                        trickCount++;
                        points += 150;
                        if (gameMode == 3) {
                            onHeldTrickB();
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
                            trickText.append(550);
                        }
                        points += multiplier * 550;
                        if (gameMode == 3) {
                            onComboTrick();
                        }
                        comboAScored = true;
                        break;
                    }
                    trickText.setLength(trickText.length() - 3);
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
                            trickText.append(750);
                        }
                        points += multiplier * 750;
                        if (gameMode == 3) {
                            onComboTrick();
                        }
                        comboBScored = true;
                        break;
                    }
                    trickText.setLength(trickText.length() - 3);
                    break;
                case 11:
                    {
                        // Type 11 throws away any text built so far and sets the combo to one
                        // trick worth 1000.
                        trickText.setLength(0);
                        trickText.append(1000);
                        points = 1000;
                        trickCount = 1;
                        playerMaxTrick = true;
                        break;
                    }
                default:
                    break;
            }
        }
        if (trickText.length() > 0) {
            // For a combo the text gets a prefix of the count as one digit, then " [ (", and ")"
            // at the end. The count is at most 8 slots.
            if (trickCount > 1) {
                trickText.append(")");
                trickText.insert(0, "(");
                trickText.insert(0, ' ');
                trickText.insert(0, '[');
                trickText.insert(0, ' ');
                trickText.insert(0, (char) (48 + trickCount));
                if (gameMode == 3) {
                    onComboTrick();
                }
            }
            if (gameMode == 2) {
                showMessage(trickText.toString(), 0, 800, false);
            }
            // Points are multiplied by the trick count after the text is built, which makes the
            // shown pieces differ from the total added.
            points *= trickCount;
            AppTHQMXTV.score += points;
        }
        if (AppTHQMXTV.score != previousScore) {
            // Boost follows the capped combo points, e.g. 1500 points give 100. A change made only
            // by the distance bonus gives none.
            if (points != 0 && trickCount >= 1) {
                addBoost((points > 1000 ? 1000 : points) / 10);
            }
            if (gameMode == 2) {
                refreshScore();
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
        // The player bike uses angle index 0 and contacts 1 to 3. The replay copy uses index 5 and
        // contacts 6 to 8.
        if (!contacts[2] && !contacts[1] && !contacts[3]) {
            if (!playerInAir) {
                playerInAir = true;
                playerStartX = posX[0];
                playerStateTick = tick;
                playerTrickState = 2;
                playerStartAngle = (angles[0] * 57) >> 12;
                playerStateAngle = (angles[0] * 57) >> 12;
                clearPlayerTricks();
                playerIdleFrames = 0;
                trickText.setLength(0);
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
                int distance = (posX[0] - playerStartX) >> 12;
                registerPlayerTrick(0, distance < 0 ? -distance : distance);
            }
            playerTrickState = -1;
            playerFlipped = false;
        }
    }

    public static final void registerPlayerTrick(int state, int amount) {
        trickText.setLength(0);
        // Every trick after the first in the same jump is shown with a leading "+ ", unless a type
        // 11 trick has already taken over.
        if (playerTrickCount > 0 && !playerMaxTrick) {
            trickText.append("+ ");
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
                    trickText.append(getText(63));
                    addPlayerTrick(3, 0);
                    showMessage(trickText.toString(), 1, 800, false);
                    return;
                }
            case 8:
                {
                    addBoost(1);
                    trickText.append(getText(64));
                    addPlayerTrick(4, 0);
                    showMessage(trickText.toString(), 1, 800, false);
                    return;
                }
            case 11:
                trickText.setLength(0);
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
            trickText.deleteCharAt(0);
            trickText.append((char) (48 + (turns + 1)));
            trickText.append(' ');
            trickText.append('[');
            trickText.append(' ');
            trickText.append(getText(textId));
            showMessage(trickText.toString(), 0, 800, false);
            addPlayerTrick(type, turns);
            return;
        }
        // A negative turn count replaces any "+ " prefix with the name alone.
        if (turns < 0) {
            trickText.setLength(0);
            trickText.append(getText(textId));
            showMessage(trickText.toString(), 0, 800, false);
            addPlayerTrick(type, turns);
            return;
        }
        trickText.append(getText(textId));
        showMessage(trickText.toString(), 1, 800, false);
        addPlayerTrick(type, turns);
    }

    public static final void addBoost(int amount) {
        boostFlash = 2;
        // An amount of exactly 1 only sets the flash. The per-trick calls in registerPlayerTrick
        // therefore never change boost, and only the scored total does.
        if (amount != 1) {
            boost += amount;
            boost = boost > 100 ? 100 : boost;
            // Boost stays within 0 to 100 and maps to a bar of 30 to 120. For example, boost 50
            // gives 30 + 50 * 90 / 100 = 75.
            boostBarLength = 30 + boost * 100 / 100 * 90 / 100;
            boostTick = tick;
            trickText.setLength(0);
            trickText.append(getText(31));
            fillPlaceholder(trickText, 0, String.valueOf(boost));
            showMessage(trickText.toString(), 1, 800, false);
        }
    }
}

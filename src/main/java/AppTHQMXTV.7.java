import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {

    public static int screenWidth;
    public static int screenHeight;

    public static int lastKey2 = -1;

    private static boolean paused;

    private static String statusText;

    public static int flagMask;

    public static int currentIndex;

    public static int difficulty;

    public static int scrollX;

    // Коэффициенты пружины и демпфирования связки
    public static int springRate;
    public static int dampingRate;

    // Гравитация
    public static int gravity;

    // Узлы трека
    public static CurveNode[] curveNodes;

    // текущий счётчик узлов
    public static int entityCount;
    public static int[] pathNodes;
    public static int[] pathCosts;

    public static int pathLength; // длина массива сегментов

    public static int cameraX;
    public static int cameraY;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;

    // Нормаль к трассе в точке касания
    public static int trackLimitD;
    public static int trackLimitE;

    public static byte[] buffer;
    public static int[] itemValues;

    public static int[] rowCounts;

    public static int[] frameTimes;

    public static boolean[] keyPressed;

    public static boolean[] enabled;
    public static int[] ballPositions;
    public static int[] cosTable2;
    public static int[] directions;
    public static int[] frames;
    public static int[] ages;
    public static int[] lifetimes;
    public static int[] animSpeeds;
    public static int[] colorIndices;
    public static int[] angles;
    public static int[] curveW;

    public static boolean initialized2;
    public static int lastStage;
    public static int gameState;

    public static int[] speedThresholds;
    public static byte gameMode;
    public static byte currentLap;
    public static byte keyCodeAlt;
    public static byte aiLevel;

    public static String labelLeft;
    public static byte bitX;

    public static short[] cosTable;

    public static short[] carSpeeds;

    public static byte[] carStates;
    
    public static String trackName;

    public static String fallbackText;

    public static int raceCounter;

    public static boolean dirty3;

    public static boolean ballLocked;
    public static boolean hudVisible;

    public static int elapsedTime;
    public static boolean hasOption;
    public static int hours;
    public static int hudOffsetY;
    public static int dialogState;

    public static String[] labels;
    public static char[] charArray;

    public static int bonusTotal;
    public static int clipTop;
    public static int clipRight;
    public static int clipBottom;

    public static int recordFrame;

    public static boolean hasBonus;

    public static String errorText;
    public static short[] bonusSlots;
    public static byte[] numberTable;
    public static boolean aiActive;
    public static String defaultText;

    public static final void applyLeadPitch() {
        // max keeps the value at least 54773. ages[0] >> 3 adds a lead of an eighth of the
        // velocity.
        updatePitch(max(ballPositions[0] + (ages[0] >> 3), 54773), cosTable2[0]);
    }

    public static final void clearEntityCounts() {
        entityCount = 0;
        pathLength = 0;
    }

    /**
     * ss holds count x values followed by count heights. Each pair of differing neighbours yields
     * 6 samples at t = j/6 for j from 0 to 5, so the end point of the last segment is never
     * sampled.
     */
    public static final void buildPathSegments(int count, short[] ss) {
        int prevY;
        int prevZ;
        int curY;
        int curZ;
        int nextY;
        int nextZ;
        int afterY;
        int afterZ;
        int prevX;
        int prevZX;
        int curX;
        int curZX;
        int nextX;
        int nextZX;
        int afterX;
        int afterZX;
        int seg;

        pathLength = 0;
        // This count must match the second pass exactly, or pathNodes and pathCosts are filled
        // short of pathLength or past it. Raw values that differ still differ after the
        // conversion, so the two tests agree.
        for (int k = 0; k < count - 1; k++) {
            if (ss[k] != ss[k + 1] || ss[count + k] != ss[count + k + 1]) {
                pathLength += 6;
            }
        }
        seg = 0;
        for (int k = 0; k < count - 1; k++) {
            // Neighbour indices are clamped, so the first and last segments reuse their own end
            // point as the missing neighbour.
            prevY = ss[max(0, k - 1)];
            // Raw units become fixed point divided by 12, so 12 gives 4096. Heights are flipped as
            // 220 minus the value.
            prevX = (prevY << 12) / 12;
            prevZ = 220 - ss[max(count + 0, count + k - 1)];
            prevZX = (prevZ << 12) / 12;
            curY = ss[k];
            curX = (curY << 12) / 12;
            curZ = 220 - ss[count + k];
            curZX = (curZ << 12) / 12;
            nextY = ss[k + 1];
            nextX = (nextY << 12) / 12;
            nextZ = 220 - ss[count + k + 1];
            nextZX = (nextZ << 12) / 12;
            afterY = ss[min(count - 1, k + 2)];
            afterX = (afterY << 12) / 12;
            afterZ = 220 - ss[min(count + count - 1, count + k + 2)];
            afterZX = (afterZ << 12) / 12;
            if (curX != nextX || curZX != nextZX) {
                for (int j = 0; j < 6; j++) {
                    pathNodes[seg] = cubicInterpolate(prevX, curX, nextX, afterX, divFixedSimple(j, 6));
                    pathCosts[seg] = cubicInterpolate(prevZX, curZX, nextZX, afterZX, divFixedSimple(j, 6));
                    seg++;
                }
            }
        }
    }

    public static final int addNode(int height, int x, int z) {
        CurveNode node;
        node = curveNodes[entityCount];
        // mark keeps the original value. leftMark and rightMark are per-side copies that
        // markNodesConsumed sets to -1 and the commit methods re-arm.
        node.leftMark = height;
        node.rightMark = height;
        node.mark = height;
        // Same conversion as buildPathSegments. Nodes must be added in ascending x for
        // findNodeIndex.
        node.x = (x << 12) / 12;
        node.y = (220 - z << 12) / 12;

        return entityCount++;
    }

    public static final void commitLeftNodes() {
        for (int i = 0; i < entityCount; i++) {
            curveNodes[i].leftMark = curveNodes[i].mark;
        }
    }

    public static final void commitRightNodes() {
        for (int i = 0; i < entityCount; i++) {
            curveNodes[i].rightMark = curveNodes[i].mark;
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
        int hi = entityCount - 2;
        int cur = mid = entityCount >> 1;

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

    public static final void markNodesConsumed(int x, int width, int side) {
        boolean before;
        CurveNode node;
        int idx = findNodeIndex(x - width);
        before = isSegmentBefore(side);

        do {
            node = curveNodes[idx++];
            // A node fires once per side: only while that side's mark is still armed and the
            // body's x has passed it.
            if ((!before || node.leftMark != -1) && (before || node.rightMark != -1) && node.x < x) {
                if (processNode(node, before)) {
                    if (before) {
                        node.leftMark = -1;
                    } else {
                        node.rightMark = -1;
                    }
                }
            }
        } while (node.x < x + width && idx < entityCount);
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
            if (pathNodes[cur] <= x) {
                if (pathNodes[cur + 1] >= x) {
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
            return pathCosts[pathLength - 1];
        }
        frac = divFixed(x - pathNodes[seg], pathNodes[seg + 1] - pathNodes[seg]);

        return blendFixed(pathCosts[seg], pathCosts[seg + 1], 4096 - frac, frac);
    }

    public static final void computeSlopeAt(int seg) {
        // Off the path the normal points straight up.
        if (seg == -1) {
            trackLimitD = 0;
            trackLimitE = 4096;
            return;
        }
        // (D, E) = (-dh, dx) is the upward normal of the segment while x ascends. It is then
        // divided by its length.
        trackLimitD = pathCosts[seg] - pathCosts[seg + 1];
        trackLimitE = pathNodes[seg + 1] - pathNodes[seg];
        int slopeLen = integerSqrt(blendFixed(trackLimitD, trackLimitE, trackLimitD, trackLimitE));
        trackLimitD = divFixed(trackLimitD, slopeLen);
        trackLimitE = divFixed(trackLimitE, slopeLen);
    }

    // Квадратный корень в фиксированной точке (12 бит дробной части)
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

    public static final void clearSlots() {
        // Ten slots: 0 to 4 and 5 to 9 are the two groups.
        for (int i = 0; i < 10; ++i) {
            buffer[i] = 0;
        }
    }

    public static final void spawnCar(int kind, int target, int frameTime, int rowCount, int dirValue, int frameValue, int slot) {
        byte kindValue = (byte) kind;
        buffer[slot] = kindValue;
        itemValues[slot] = target;
        rowCounts[slot] = rowCount;
        frameTimes[slot] = frameTime;
        keyPressed[slot] = false;
        enabled[slot] = false;
        if (target != -1) {
            directions[slot] = dirValue;
            frames[slot] = frameValue;
            // Смещение относительно родителя с учётом его угла
            int angle = angles[target] * 57 >> 12;
            // The child's offset (dirValue, frameValue) is rotated by the parent's angle.
            // sineLookup of angle + 90 serves as the cosine.
            ballPositions[slot] = ballPositions[target]
                    + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * dirValue >> 16)
                    - (int) ((long) sineLookup(angle * 5825 >> 12) * frameValue >> 16);
            cosTable2[slot] = cosTable2[target]
                    + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * frameValue >> 16)
                    + (int) ((long) sineLookup(angle * 5825 >> 12) * dirValue >> 16);
        } else {
            // With no parent (target -1) the offsets are the absolute position.
            ballPositions[slot] = dirValue;
            cosTable2[slot] = frameValue;
        }
        // ages and lifetimes hold velocity, angles the rotation and curveW the spin, so a new slot
        // starts at rest.
        ages[slot] = 0;
        lifetimes[slot] = 0;
        angles[slot] = 0;
        curveW[slot] = 0;
    }

    public static final void updateAllSlots(int dt) {
        for (int s = 0; s < 10; ++s) {
            // Kind 0 marks a free slot, and enabled slots are frozen.
            if (buffer[s] != 0 && !enabled[s]) {
                updateSlot(dt, s);
            }
        }
    }

    public static final void updateSlot(int dt, int i) {
        int frameBase;
        byte kindValue;
        int px;
        int py;
        int pz;
        int vx;
        int vz;
        int segIdx;
        int segVal;
        int limitA;
        int trackhz;
        frameBase = rowCounts[i];
        kindValue = buffer[i];
        int iv;
        iv = itemValues[i];
        if (kindValue == 2) {
            // A rigid child (kind 2) takes no gravity. Its position follows the parent's
            // transform, and its velocity is the parent's velocity plus spin times the offset.
            int angle = angles[iv] * 57 >> 12;
            px = ballPositions[iv] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * directions[i] >> 16)
                    - (int) ((long) sineLookup(angle * 5825 >> 12) * frames[i] >> 16);
            py = cosTable2[iv] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * frames[i] >> 16)
                    + (int) ((long) sineLookup(angle * 5825 >> 12) * directions[i] >> 16);
            vx = ages[iv] - mulFixed(py - cosTable2[iv], curveW[iv]);
            vz = lifetimes[iv] + mulFixed(px - ballPositions[iv], curveW[iv]);
            pz = 0;
        } else {
            // Velocity is updated before position, so gravity already affects this step's move.
            vx = ages[i];
            vz = lifetimes[i] - mulFixed(gravity, dt);
            px = ballPositions[i] + mulFixed(vx, dt);
            py = cosTable2[i] + mulFixed(vz, dt);
            pz = angles[i] + mulFixed(curveW[i], dt);
        }
        keyPressed[i] = false;
        trackhz = 0;
        limitA = 4096;
        segIdx = findSegment(px);
        // rowCounts holds the body radius, so contact starts when the track height under x rises
        // above the body's lowest point.
        if ((segVal = evaluateCurveAt(px, segIdx)) > py - frameBase) {
            computeSlopeAt(segIdx);
            trackhz = trackLimitD;
            // A normal with E <= 0 is never resolved, since the division above needs E positive.
            if ((limitA = trackLimitE) > 0) {
                int mulVal;
                int divVal;
                mulVal = blendFixed(vx, vz, trackhz, limitA);
                // For a unit normal (D, E), D²/E + E equals 1/E, so divVal is the vertical overlap
                // times E, which is the perpendicular overlap; it is applied along the normal
                // below.
                divVal = divFixed(segVal - py + frameBase, mulDiv(trackhz, trackhz, limitA) + limitA);
                px += mulFixed(trackhz, divVal);
                py += mulFixed(limitA, divVal);
                // Only a velocity heading into the track (negative dot product with the normal)
                // loses its normal part. A separating body keeps its velocity and reports no
                // contact.
                if (mulVal < 0) {
                    int x1;
                    int x2;
                    x1 = mulFixed(mulVal, trackhz);
                    x2 = mulFixed(mulVal, limitA);
                    vx -= x1;
                    vz -= x2;
                    keyPressed[i] = true;
                    animSpeeds[i] = trackhz;
                    colorIndices[i] = limitA;
                }
            }
        }
        if (kindValue == 3) {
            // Пружинная связь с родителем
            int angle = angles[iv] * 57 >> 12;
            int tmpK = -(int) ((long) sineLookup(angle * 5825 >> 12) * 4096 >> 16);
            int tmpK2 = (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * 4096 >> 16);
            int anchorX = ballPositions[iv] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * directions[i] >> 16)
                    - (int) ((long) sineLookup(angle * 5825 >> 12) * frames[i] >> 16);
            int anchorY = cosTable2[iv] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * frames[i] >> 16)
                    + (int) ((long) sineLookup(angle * 5825 >> 12) * directions[i] >> 16);
            // Stretch is the offset from the anchor projected on the parent's rotated axis (tmpK,
            // tmpK2), held between 0 and twice the radius.
            int stretch = clamp(blendFixed(px - anchorX, py - anchorY, tmpK, tmpK2), 0, rowCounts[i] << 1);
            int endX = anchorX + mulFixed(tmpK, stretch);
            int endY = anchorY + mulFixed(tmpK2, stretch);
            int anchorVx = ages[iv] - mulFixed(anchorY - cosTable2[iv], curveW[iv]);
            int anchorVz = lifetimes[iv] + mulFixed(anchorX - ballPositions[iv], curveW[iv]);
            int mulVal = blendFixed(vx - anchorVx, vz - anchorVz, tmpK, tmpK2);
            int forceX = blendFixed(stretch, tmpK, tmpK * springRate, mulVal * dampingRate);
            int forceZ = blendFixed(stretch, tmpK2, tmpK2 * springRate, mulVal * dampingRate);
            int newVx = anchorVx + mulFixed(tmpK, mulVal);
            int newVz = anchorVz + mulFixed(tmpK2, mulVal);
            // frameTimes acts as mass. The impulse is the spring force plus this slot's mass times
            // the velocity and position change the constraint removed, per dt.
            int impulseX = forceX + mulDiv(vx - newVx + divFixed(px - endX, dt), frameTimes[i], dt);
            int impulseZ = forceZ + mulDiv(vz - newVz + divFixed(py - endY, dt), frameTimes[i], dt);
            px = endX;
            py = endY;
            vx = newVx - mulDiv(forceX, dt, frameTimes[iv]);
            vz = newVz - mulDiv(forceZ, dt, frameTimes[iv]);
            int stepX = mulFixed(impulseX, dt);
            int stepZ = mulFixed(impulseZ, dt);
            // The reaction goes to the parent's linear velocity, divided by the parent's mass, and
            // to its spin through the lever arm from parent to contact point.
            ages[iv] += divFixed(stepX, frameTimes[iv]);
            lifetimes[iv] += divFixed(stepZ, frameTimes[iv]);
            curveW[iv] += scaleMix(stepX, stepZ, cosTable2[iv] - py, px - ballPositions[iv], frameTimes[iv]);
        } else if (kindValue == 2) {
            if (keyPressed[i]) {
                int angle = angles[iv] * 57 >> 12;
                int anchorX = ballPositions[iv] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * directions[i] >> 16)
                        - (int) ((long) sineLookup(angle * 5825 >> 12) * frames[i] >> 16);
                int anchorY = cosTable2[iv] + (int) ((long) sineLookup((angle + 90) * 5825 >> 12) * frames[i] >> 16)
                        + (int) ((long) sineLookup(angle * 5825 >> 12) * directions[i] >> 16);
                // A contact on a rigid child pushes its parent by the overlap toward the anchor
                // along the normal, plus the parent's point velocity as drag.
                int mulVal = blendFixed((anchorX - px) * 50000, (anchorY - py) * 50000, trackhz, limitA);
                int pushX = mulFixed(mulVal, trackhz) + (ages[iv] - mulFixed(py - cosTable2[iv], curveW[iv])) * 2000;
                int pushZ = mulFixed(mulVal, limitA) + (lifetimes[iv] + mulFixed(px - ballPositions[iv], curveW[iv])) * 2000;
                int stepX = mulFixed(pushX, dt);
                int stepZ = mulFixed(pushZ, dt);
                ages[iv] -= divFixed(stepX, frameTimes[iv]);
                lifetimes[iv] -= divFixed(stepZ, frameTimes[iv]);
                curveW[iv] -= scaleMix(stepX, stepZ, cosTable2[iv] - py, px - ballPositions[iv], frameTimes[iv]);
            }
        } else if (keyPressed[i]) {
            vx -= mulDiv(vx * 2000, dt, frameTimes[i]);
            vz -= mulDiv(vz * 2000, dt, frameTimes[i]);
        }
        // A parent clears its own flag at the start of its update, so this flag only survives the
        // frame when the child's slot comes after its parent in updateAllSlots.
        if (keyPressed[i] && iv != -1) {
            keyPressed[iv] = true;
        }
        // Each step keeps 4055/4096, about 99 percent, of the velocity.
        ages[i] = mulFixed(vx, 4055);
        lifetimes[i] = mulFixed(vz, 4055);
        ballPositions[i] = px;
        cosTable2[i] = py;
        angles[i] = pz;
        if (kindValue == 4 && initialized2) {
            markNodesConsumed(px, frameBase, i);
        }
    }

    public static final void resetAll() {
        resetPitch();
        clearEntityCounts();
        clearSlots();
    }

    public static final void updateFrame(int dt) {
        updateAllSlots(dt);
    }

    public static final boolean processNode(CurveNode node, boolean left) {
        int kind;
        switch (kind = left ? node.leftMark : node.rightMark) {
            case 0:
                if (!left) {
                    lastStage = speedThresholds[0];
                }
                break;
            case 1:
                if (gameMode == 0 || gameMode == 1) {
                    if (left && dirty3) {
                        // Returning false keeps the mark armed, so the crossing counts again
                        // later.
                        return false;
                    }

                    if (left) {
                        currentLap++;
                        // aiLevel is the lap limit for both sides.
                        if (currentLap > aiLevel) {
                            if (gameMode == 1) {
                                hasOption = hasBonus && compareColors(hours, hudOffsetY, dialogState,
                                        clipTop, clipRight, clipBottom) >= 0;
                            }
                            endRace(!hasOption);
                        } else {
                            updateStatusText();
                            if (gameMode == 1) {
                                // Minutes, seconds and milliseconds packed into milliseconds: 1,
                                // 23 and 456 give 83456.
                                recordFrame = hours * 60000 + hudOffsetY * 1000 + dialogState;
                                storeLapTime();
                            }
                        }
                    } else {
                        keyCodeAlt++;
                        // In mode 0 this makes a later left-side finish call endRace(false). Mode
                        // 1 recomputes hasOption first.
                        if (keyCodeAlt > aiLevel) {
                            hasOption = true;
                            aiActive = false;
                            resetFatigue();
                            resetScoreTracker();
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
                if (!left) {
                    lastStage = speedThresholds[kind - 2];
                }
                break;
            default:
                break;
        }
        // Every other mark is consumed after one crossing.
        return true;
    }

    public static final void startSequence() {
        initTracks();
        initTrackGroup();
        for (int i = 0; i < 20; i++) {
            // Twenty steps of 60/1000 let the bodies settle on the track before the pitch is
            // applied.
            updateFrame(divFixedSimple(60, 1000));
        }
        applyLeadPitch();
    }

    public static final void initTracks() {
        int startY = curveNodes[0].y;
        // Mode 0 starts slots 0 to 4 at 20480 (5.0) ahead of the first node.
        int startX = gameMode == 0 ? curveNodes[0].x + 16384 + 4096 : curveNodes[0].x;
        if (bitX == 1) {
            setupStraightSegment(startX, startY, 0);
            setupLeftCurve(0, 1);
            setupRightCurve(0, 2);
            setupFlatSegment(0, 3);
            setupGentleSegment(0, 4);
        } else {
            setupStraightAlt(startX, startY, 0);
            setupSharpLeft(0, 1);
            setupSharpRight(0, 2);
            setupFlatAlt(0, 3);
            setupSoftCurve(0, 4);
        }
    }

    public static final void initTrackGroup() {
        // && binds tighter: mode 0 always, mode 1 only with hasBonus. Slots 5 to 9 form the second
        // group.
        if (gameMode == 0 || gameMode == 1 && hasBonus) {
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
            if (bitX == 1) {
                setupStraightSegment(startX, startY, 5);
                setupLeftCurve(5, 6);
                setupRightCurve(5, 7);
                setupFlatSegment(5, 8);
                setupGentleSegment(5, 9);
            } else {
                setupStraightAlt(startX, startY, 5);
                setupSharpLeft(5, 6);
                setupSharpRight(5, 7);
                setupFlatAlt(5, 8);
                setupSoftCurve(5, 9);
            }
        }
    }

    public static final void resetTracks() {

        // Slot 3's position is read before any setup call can overwrite it.
        final int x = ballPositions[3];
        final int z = cosTable2[3];
        for (int i = 0; i < 5; ++i) {
            buffer[i] = 0;
        }
        if (bitX == 1) {
            setupStraightSegment(x, z, 0);
            setupLeftCurve(0, 1);
            setupRightCurve(0, 2);
            setupFlatSegment(0, 3);
            setupGentleSegment(0, 4);
        } else {
            setupStraightAlt(x, z, 0);
            setupSharpLeft(0, 1);
            setupSharpRight(0, 2);
            setupFlatAlt(0, 3);
            setupSoftCurve(0, 4);
        }

    }
}

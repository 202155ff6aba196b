import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
   public static boolean cheatsEnabled;
   public static int frameRate = 60;
   public static Display display;
   public static Graphics graphics;
   public static int gameState;
   public static int nextGameState;
   public static int pendingKey = -1;
   private static Object lock;
   public static final byte[] stringData;
   public static int keyPressed;
   public static int keyHeld;
   public static String statusText;
   public static int menuIndex;
   public static int menuCount;
   public static int menuScroll;
   private static boolean paused;
   public static final int GRAVITY_SCALE;
   public static int gravity;
   public static int cameraX;
   public static int cameraY;
   public static int[] entityAngle;
   public static int[] entityX;
   public static int[] entityY;
   public static int[] entitySpeed;
   public static byte firstCategoryRank;
   public static byte secondCategoryRank;
   public static boolean allUnlocked;
   public static boolean maxedOut;
   public static int[] lapTimes;
   public static int[] bestTimes;
   public static byte gameMode;
   public static byte challengeType;
   public static short trackMask;
   public static byte riderMask;
   public static byte category;
   public static byte difficulty;
   public static byte unlockFlags;
   public static boolean playerWon;
   public static GameData gameData;
   public static int bodyAnim;
   public static int steerAnim;
   public static int frameCount;
   public static int score;
   public static int trickScore;
   public static int comboCount;
   public static int airTime;
   public static int landingBonus;
   public static int crashCount;
   public static int lapCount;
   public static int currentLap;
   public static int raceTime;
   public static int bestLap;
   public static int racePosition;
   public static boolean raceStarted;
   public static int raceTimer;
   public static short[] trackHeights;
   public static int finishTime;
   public static int bestTime;
   public static int lapStart;
   public static int stateStartFrame;
   public static int riderState;
   public static int trickId;
   public static int trickTimer;
   public static int trickValue;
   public static int boostValue;
   public static int bonusValue;
   public static int boostStart;
   public static int bonusStart;
   public static int boostDuration;
   public static int bonusDuration;
   public static boolean tournamentActive;
   public static byte tournamentCounter;
   public static byte tournamentStatus;
   public static byte[] riderScores;
   public static byte[] ranking;
   public static byte[] bracketLeft;
   public static byte[] bracketRight;
   public static byte[] playedLeft;
   public static byte[] playedRight;
   public static byte[] matchWinners;
   public static byte playedCup;
   public static byte cupIndex;
   public static byte playedRound;
   public static byte roundIndex;
   public static boolean firstCupCompleted;
   public static boolean secondCategoryUnlocked;
   public static boolean firstCategoryUnlocked;
   public static int skipCount;
   public static int randomCounter;
   public static int selectedItem;
   public static int level;

   public static final void addBonus(int amount) {
      // A bonus of exactly 1 is ignored.
      if (amount != 1) {
         bonusValue += amount;
         bonusValue = bonusValue > 100 ? 100 : bonusValue;
         // The duration runs from 30 to 120 frames. For example, bonus 50 gives 30 + 45 = 75.
         bonusDuration = 30 + bonusValue * 100 / 100 * 90 / 100;
         bonusStart = frameCount;
      }
   }

   public static final void resetBoost() {
      boostValue = 0;
      // -1 marks the effect as inactive, and updateTimedEffects skips it.
      boostStart = -1;
   }

   public static final void resetBonus() {
      bonusValue = 0;
      bonusStart = -1;
   }

   // Ends boost and bonus once their duration in frames has run out.
   public static final void updateTimedEffects() {
      if (boostStart != -1 && frameCount - boostStart > boostDuration) {
         resetBoost();
      }
      if (bonusStart != -1 && frameCount - bonusStart > bonusDuration) {
         resetBonus();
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

   public static final void setAnimation(boolean body, int direction) {
      if (body) {
         if (riderState == 4 || riderState == 6) {
            // States 4 and 6 show frame 3 for their first two frames and frame 4 after that.
            // States 3 and 5 do the same with frames 5 and 6.
            bodyAnim = frameCount - stateStartFrame < 2 ? 3 : 4;
         } else if (riderState == 8 || riderState == 10) {
            bodyAnim = 3;
         } else if (riderState == 3 || riderState == 5) {
            bodyAnim = frameCount - stateStartFrame < 2 ? 5 : 6;
         } else if (riderState == 1 || riderState == 7 || riderState == 9) {
            bodyAnim = 5;
         } else if (riderState == 12) {
            bodyAnim = 0;
         } else if (direction < 0) {
            bodyAnim = 1;
         } else if (direction > 0) {
            bodyAnim = 2;
         } else {
            bodyAnim = 0;
         }
         return;
      }
      if (direction < 0) {
         steerAnim = 1;
         return;
      }
      if (direction > 0) {
         steerAnim = 2;
         return;
      }
      steerAnim = 0;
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
      tournamentActive = false;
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
   public static final void drawBracket() {
      boolean[] free = new boolean[16];
      for (int r = 0; r < 16; r++) {
         free[r] = true;
      }
      for (int m = 0; m < 8; m++) {
         int rider = random(16);
         // Rider 0 is forced into the first slot. The rejection loops always end because 16 riders
         // exactly fill 8 matches.
         if (m == 0) {
            rider = 0;
         }
         while (!free[rider]) {
            rider = random(16);
         }
         free[rider] = false;
         bracketLeft[m] = (byte) rider;
         int opponent = random(16);
         while (!free[opponent]) {
            opponent = random(16);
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
         drawBracket();
         return;
      }
      tournamentActive = false;
      finishTournament();
   }

   public static final void finishTournament() {
      boolean playerLeads = isPlayerLeading();
      // Bit 2 is set only on the very first finished tournament, while no flag is set yet.
      if (unlockFlags == 0) {
         unlockFlags |= 2;
         firstCupCompleted = true;
      }
      if (category == 0 && difficulty == 0 && playerLeads && (unlockFlags & 1) == 0) {
         firstCategoryRank = 1;
         unlockFlags |= 1;
         firstCategoryUnlocked = true;
      } else if (category == 0 && difficulty == 1 && playerLeads && firstCategoryRank < 2) {
         firstCategoryRank = 2;
      } else if (category == 1 && difficulty == 0 && playerLeads && (unlockFlags & 4) == 0) {
         secondCategoryRank = 1;
         unlockFlags |= 4;
         secondCategoryUnlocked = true;
      } else if (category == 1 && difficulty == 1 && playerLeads && secondCategoryRank < 2) {
         secondCategoryRank = 2;
      }
      if (playerLeads) {
         // The win slot is category*2 + difficulty. For example, category 1 at difficulty 1 gives
         // slot 3.
         recordCupWin((category << 1) + difficulty);
      }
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
      if (random(256) > threshold) {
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

   public static final void checkChallenge1() {
      if (challengeType == 1) {
         endRace(true);
      }
   }

   public static final void checkChallenge0() {
      if (challengeType == 0) {
         endRace(true);
      }
   }

   public static final void checkChallenge2() {
      if (challengeType == 2) {
         endRace(true);
      }
   }

   public static final void checkChallenge3() {
      if (challengeType == 3) {
         endRace(true);
      }
   }

   public static final void checkChallenge4() {
      if (challengeType == 4) {
         endRace(true);
      }
   }

   public static final void checkChallenge5() {
      if (challengeType == 5) {
         endRace(true);
      }
   }

   public static final void showRaceResult() {
      showMessage(getText(playerWon ? 21 : 22), 2, 2000, true);
   }

   public static String getHeaderText() {
      return getText(198);
   }

   public static String getSelectedItemText() {
      return getText(56 + selectedItem);
   }

   public static void applyCheat(int code) {
      if (cheatsEnabled) {
         int screen = getScreen();
         switch (code) {
            case 4369:
               unlockFlags = 7;
               return;
            case 4370:
               trackMask = 4095;
               riderMask = 63;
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
               firstCategoryRank = 2;
               secondCategoryRank = 2;
               break;
            default:
               break;
         }
      }
   }

   public static final int getGameDataState() {
      return gameData.state;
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
      if (level == 1) {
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
            // Shade runs 0..5 and is folded to 0,1,2,1,1,1, so only three colours per level are
            // used. This is why the palette index is level*3 + shade.
            if ((shade = 6 * age >> 10) > 2) {
               shade = 1;
            }

            g.setColor(Palette.shades[level * 3 + shade]);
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
      int originX = entityX[entity];
      int originY = entityY[entity] + 1000;
      int direction = effect.y;
      int range = effect.spread;
      int dirX = -angleScale(direction, 1024);
      int dirY = -angleScale(direction + 90, 1024);

      for (int n = 0; n < count; n++) {
         int dist = (range >> 1) + EffectsPlayer.nextInt(range >> 1);
         int life = 512 + EffectsPlayer.nextInt(512);
         g.setColor(Palette.tints[level]);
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
         int fall = ((scale(gravity, GRAVITY_SCALE) * progress >> 10) * progress >> 10) * 15;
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
         int fall = ((scale(gravity, GRAVITY_SCALE) * progress >> 10) * progress >> 10) * 15;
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
      boolean outline = false;
      // A positive timer switches to glint colours, halves the side spread and enlarges the dots.
      // For example, timer 60 gives size 8.
      if (effect.timer > 0) {
         outline = true;
         size = 5 + effect.timer / 20;
      }

      EffectsPlayer.setSeed(effect.angle);
      int progress = (effect.getNumerator() << 10) / effect.getDenominator();
      int originX = entityX[effect.x];
      int originY = entityY[effect.x];
      int dirX = angleScale(effect.angle, 1024);
      int dirY = -angleScale(effect.angle + 90, 1024);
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
            if (!outline) {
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
}

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
   public static Engine canvas;
   public static AppTHQMXTV instance;
   public static Graphics graphics;
   public static int screenWidth;
   public static int screenHeight;
   public static int level;
   public static int[] progressValues;
   public static final byte[] stringData;
   public static int currentIndex;
   public static int lastIndex;
   public static int lastIndex2;
   public static byte[][] objekt;
   public static int frameTick;
   public static int imageWidth;
   private static long storedValue;
   public static int gridOffset;
   public static int optionCount;
   private static String statusText;
   public static int selectedIndex;
   private static final Blinker[] items;
   public static int ammoCount;
   public static int currentIndex2;
   public static Image[] splashImages;
   public static int cursor;
   public static int counterA;
   private static long[] sceneItemMasks;
   public static int[] sceneSelection;
   public static final Whistler whistler;
   public static int currentPage;
   /**
    * Fixed slots per item kind; -128 marks an empty slot.
    */
   private static int[] slotItems;
   /**
    * Items of slot kind 2; only the first listCount entries are valid.
    */
   public static int[] listItems;
   private static int listCount;
   public static int energy;
   public static int sceneDeadline;
   public static int cameraOffset;
   public static boolean dirty;
   private static boolean fullRedrawRequested;
   private static boolean fullRedrawActive;
   public static Blinker activeItem;
   private static int queuedLevel;
   private static int levelIndex;
   public static boolean finished;
   public static boolean dirty2;
   public static boolean displayReady;
   private static boolean queueFrozen;
   private static int lastActiveValue;
   private static int[] extraValues;
   public static final int maxPlayback;
   public static final int decayFactor;
   public static final int frameDelay;
   public static int bufferPos;
   public static int bestTime;
   public static int[] colorBuffer;
   public static CurveNode[] curveNodes;
   public static int[] pathNodes;
   public static int[] pathCosts;
   public static int cameraX;
   public static int curvePos;
   public static int lapIndex;
   public static int cellWidth;
   public static int cellHeight;
   public static int gridX;
   public static int[] rowCounts;
   public static int[] frameTimes;
   public static int[] ballPositions;
   public static int[] cosTable2;
   public static boolean gameOver;
   public static byte fireCode;
   public static byte optionFlag;
   public boolean isSelected;
   public static StringBuffer textBuffer;
   public static byte gameMode;
   public static byte trackIndex;
   public static byte keyCodeAlt;
   public static byte bitX;
   public static byte bitY;
   public static short[] cosTable;
   public static boolean secondaryActive;
   public static String[] labels;
   public static byte[] iconBytes;
   public static byte codeA;
   public static byte attackCode;
   public static byte checkA;
   public static byte modeA;
   public static byte depth;
   public static int bottomOffset;
   public static int layoutX;
   public static int lastVelocity;
   public static int lastChannel;
   public static int lastTrack;
   public static int introTimer;
   public static int clearFlag;
   public static int exitTimer;
   public static String defaultText;

   public static final void drawScene(Graphics graphics) {
      cameraOffset = currentMillis();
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
         drawLayerFrame(graphics);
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
               // With bitY of 0 or 1, this selects ids 182-183 when bitX is 0 and ids 184-185
               // otherwise.
               int textId = bitX == 0 ? 182 + bitY : 184 + bitY;
               drawTwoLinePanel(getName(179), getName(textId));
               break;
            }
            case 11:
               drawPanelWithToggle(getName(35 + attackCode), getName(38 + modeA), false);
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
               boolean flagSet = isFlagASet(getFocusIndex());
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
               drawScreenWithLinks(-1, false);
               break;
            case 38:
               drawLabelWithFlag((String)null, false);
               break;
            case 39:
               if (isActive()) {
                  drawBackgroundGrid(true);
                  clearScreenBlank();
                  drawSidePanel(getName(201));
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
               progressValues[0] = 128;
               // Progress is scaled so that 128 means complete, and elapsed time is clamped to the
               // track length first. For a length of 4000 and 1000 elapsed this gives
               // 1000*128/4000 = 32. The track length must be nonzero, and the shift overflows
               // once the clamped value passes 2^24.
               progressValues[1] = (min(nowMillis(), getTrackLength()) << 7) / getTrackLength();
               drawLabelWithFlag(getName(4), true);
               break;
            case 49:
               drawPanelWithButtons(defaultText, (String)null, false, false);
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
               drawConditionalPanel(formatLevelText(1 + trackIndex), getName(180), true, false);
               break;
            case 54:
               drawPanelWithButtons(formatLevelText(1 + trackIndex), getName(180), true, false);
               break;
            case 55:
               drawRankPanel(getName(181));
               break;
            case 56:
               drawLabelWithFlag(getName(4), true);
               break;
            case 57:
               drawConditionalPanel(formatLevelText(1 + trackIndex), getName(181), true, false);
               break;
            case 58:
               drawPanelWithButtons(formatLevelText(1 + trackIndex), getName(181), true, false);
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
               int textId = bitX == 0 ? 182 + bitY : 184 + bitY;
               drawConditionalPanel(getName(textId), (String)null, true, false);
               break;
            }
            case 63: {
               int textId = bitX == 0 ? 182 + bitY : 184 + bitY;
               drawPanelWithButtons(getName(textId), (String)null, true, false);
               break;
            }
            case 64:
               updateScreenFlag(true);
               break;
            case 65:
               drawLabelWithFlag(getName(4), true);
               break;
            case 66:
               updateScreenFlag(true);
               break;
            case 67:
               drawLabelWithFlag(getName(4), true);
               break;
            case 68:
               drawPanelWithToggle(getName(35 + checkA), getName(38 + depth), true);
               break;
            case 69:
               flushText();
               if (gameMode == 0) {
                  textBuffer.setLength(0);
                  textBuffer.append(getName(33));
                  textBuffer.append(' ');
                  textBuffer.append(getName(52));
                  replaceArgument(textBuffer, 0, String.valueOf(trackIndex + 1));
                  replaceArgument(textBuffer, 1, String.valueOf(12));
                  // Each push must be matched by the popTextStyle below.
                  pushTextStyle(3660128199180306L);
                  drawTextLine(2, textBuffer.toString(), screenWidth >> 1, screenHeight >> 1, 3);
                  popTextStyle();
               }
               break;
            case 70:
               flushText();
               break;
            case 71:
               drawOverlayLayers();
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
               int now = nowMillis();
               int nextImage = cursor;
               // The splash advances one image per 3000 ms and stops at index 2.
               if (now - counterA > 3000 && nextImage < 2) {
                  ++nextImage;
               }

               // When inactive, the splash is drawn only on the pass where the image changes; when
               // active, it is redrawn every pass. Anchor 3 centres it on 160,120.
               if (!isActive()) {
                  if (nextImage != cursor) {
                     prepareFrame();
                     AppTHQMXTV.graphics.drawImage(splashImages[nextImage], 160, 120, 3);
                  }
               } else {
                  prepareFrame();
                  AppTHQMXTV.graphics.drawImage(splashImages[nextImage], 160, 120, 3);
               }

               if (cursor != nextImage) {
                  cursor = nextImage;
                  counterA = now;
                  if (cursor > 0) {
                     // Images already shown are released, so the sequence can only move forward.
                     splashImages[cursor - 1] = null;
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
               if (isActive()) {
                  drawBackgroundGrid(false);
                  drawFramedBox(AppTHQMXTV.graphics, 2, 1, 1);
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
               int rowHeight = min(footerHeight, listHeight / (optionCount == 0 ? 1 : optionCount));
               menuGraphics.setFont(font);
               // The rows are centred inside the list area. With the numbers above: 111 - 45 = 66.
               int rowY = (listHeight >> 1) - (optionCount * rowHeight >> 1);
               for (int row = 0; row < optionCount; ++row) {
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
      finished = false;
      displayReady = false;
      dirty2 = false;
      // Column 0 of the page's row packs three action codes: bits 16-23 run on entry, bits 8-15 on
      // every exit, and the top byte once on exit if the scene has not finished. For 0x05030200
      // that is entry 3, exit 2, finish 5.
      runAction(getTableValue(0, currentPage, 0) >> 16 & 255);
      int mode;
      if ((mode = getTableValue(0, currentPage, 2) & 255) == 1) {
         reloadLayerText();
      } else if (mode == 2) {
         queuedLevel = pendingCount();
         levelIndex = readDuration();
         // Mode 2 clamps the stored index to the last pending entry. With none pending it becomes
         // -1.
         if (levelIndex >= queuedLevel) {
            levelIndex = queuedLevel - 1;
            setValueAt(levelIndex);
         }
      }

      applySceneFlags();
      whistler.reset();
      energy = currentMillis();
      if (checkCondition(getSlotValue(63) & 255)) {
         int duration;
         // Column 1 holds a duration in its upper 16 bits and a redraw flag in its low byte (see
         // drawScene). For 0x00C80001 the deadline is 200 currentMillis units ahead and every
         // frame is redrawn.
         if ((duration = getTableValue(0, currentPage, 1) >>> 16) > 0) {
            sceneDeadline = energy + duration;
            return;
         }

         // A zero duration means the scene has no deadline. If the slot-63 condition fails,
         // sceneDeadline keeps its value from the previous scene.
         sceneDeadline = Integer.MAX_VALUE;
      }
   }

   private static final void exitScene() {
      int actions = getTableValue(0, currentPage, 0);
      if (!finished) {
         runAction(actions >>> 24);
         finished = true;
      }

      runAction(actions >> 8 & 255);
      if (activeItem != null) {
         // Blinker.sink is cleared only when an item was active.
         Blinker.sink = null;
      }

      activeItem = null;
      queuedLevel = 0;
      levelIndex = 0;
      clearQueue();
      resetKeyTimes();
   }

   public static final int getSlotValue(int itemId) {
      // The lookup key packs the page into the low 16 bits and the item above them. For page 12
      // and item 3 the key is 12 | 3<<16 = 196620. The first matching row wins, and a missing row
      // reads as 0.
      int key = currentPage | itemId << 16;
      int rows = getRowCount(4);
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
         if (mask % 2L != 0L && checkCondition(getSlotValue(itemId) & 255)) {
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
            boolean enabled = checkCondition(getSlotValue(itemId) & 255);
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
      if (getOptionCount() == 0) {
         return false;
      } else {
         int previous;
         int selection = previous = readFontIndex();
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
               selection = moveCursorByInput(readFontIndex(), getOptionCount(), true);
               break;
            default:
               break;
         }

         boolean changed = selection != previous;
         if (selection != previous) {
            applyState(selection);
         }

         return changed;
      }
   }

   public static final void drawLayer(int style, Graphics target, int x, int y, int width, int height, int flags) {
      // Style values outside 1-4 draw nothing.
      switch (style) {
         case 1:
            instance.drawFrame(target, x, y, width, height, flags);
            break;
         case 2:
            instance.drawInsetFrame(target, x, y, width, height, flags);
            break;
         case 3:
            instance.drawRaisedBevel(target, x, y, width, height, flags);
            break;
         case 4:
            instance.drawSunkenBevel(target, x, y, width, height, flags);
      }

   }

   public static final boolean isSupported() {
      return true;
   }

   public static final void initSynth() {
      bestTime = 94208;
      colorBuffer = new int[128];
      long sine = 0L;
      long cosine = 16777216L;
      long damping = 1263L;
      long step = 205882L;

      // Quarter sine wave built by stepwise rotation in 24-bit fixed point.
      for(int index = 0; index < 128; ++index) {
         long previousCosine = cosine;
         // Stored as sine >> 8, so entries run from 0 toward 65536, i.e. 16.16 fixed point.
         colorBuffer[index] = (int)(sine >> 8);
         // Cosine and sine are advanced together from their previous values, so each step turns
         // the vector by about step/2^24 = 0.01227 rad (2*pi/512) and 128 steps cover a quarter
         // turn. This update alone grows the length by about step^2/2 = 7.53e-5 per step;
         // damping/2^24 = 7.53e-5 takes that back off, so the peak stays near 1 << 24.
         cosine -= (damping * cosine >> 24) + (step * sine >> 24);
         sine += (step * previousCosine >> 24) - (damping * sine >> 24);
      }

      pathNodes = new int[380];
      pathCosts = new int[380];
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
    * -colorBuffer[0].
    */
   public static final int sineLookup(int angle) {
      int phase;
      if ((phase = angle & 511) < 128) {
         return colorBuffer[phase];
      } else if (phase < 256) {
         return colorBuffer[255 - phase];
      } else {
         return phase < 384 ? -colorBuffer[phase - 256] : -colorBuffer[511 - phase];
      }
   }

   public static final void resetPitch() {
      lapIndex = maxPlayback;
      int baseX = 160;
      int baseY = 160;
      // 160 in 1/4096 units divided by 12 is 655360/12 = 54613.
      cameraX = (160 << 12) / 12;
      // curveNodes must already exist, so initSynth has to run first.
      curvePos = curveNodes[0].position;
      // A cellWidth of 0 marks "no previous timestamp", so the next update sees a delta of 0.
      cellWidth = 0;
      gridX = maxPlayback;
   }

   public static final void updatePitch(int value, int timestamp) {
      if (cellWidth == 0) {
         cellWidth = timestamp;
      }

      int delta = timestamp - cellWidth;
      // lapIndex drifts by delta*decayFactor/256 per update. For a delta of 1000 and a decayFactor
      // of 64 that is 250.
      lapIndex -= delta * decayFactor >> 8;
      // A jump outside -4500..6500 between updates moves lapIndex by a further 1500 scaled by
      // sign(lapIndex).
      if (delta < -4500 || delta > 6500) {
         lapIndex -= sign(lapIndex) * 1500;
      }

      // If the value barely moved since the last update yet lies outside 0..maxPlayback, it is
      // stepped by a further 800 scaled by sign(lapIndex).
      if (lapIndex - gridX < 3000 && (lapIndex > maxPlayback || lapIndex < 0)) {
         lapIndex -= sign(lapIndex) * 800;
      }

      // cellHeight keeps the previous value, and cellWidth and gridX keep this update's timestamp
      // and lapIndex for the next delta.
      cellHeight = cameraX;
      cameraX = value;
      curvePos = timestamp + lapIndex;
      cellWidth = timestamp;
      gridX = lapIndex;
   }
}

import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQMXTV extends MIDlet implements PlayerListener, Runnable {
	public static int frameRate = 60;


    public static Engine canvas;
    public static Display display;
	public static AppTHQMXTV instance;



	public static int					screenWidth;
	public static int level;
	public static final String[] names = new String[220];
	public static final int[] nameOffsets = new int[220];
	public static final byte[] stringData;
	public static int currentIndex;
	public static int difficulty;
	private static long startTime;
	private static long lastTime;
	private static long markTime;

	public static int[] colorTable2;
	public static int scrollX;
	private static String statusText2;

	public static int gridOffset;
	public static String languageList;


	private static final ItemKind[] fontSet;
			

	private static short[] lineWidths;

	private static char alignMode;
	private static int maxLineWidth;

	public static int[] highScores;
	public static int bonusCount;
	public static int cursorY2;
	public static int ammoCount;
	public static int currentIndex2;
	public static int armIndex;
	private static long[] timestamps;


	public static final AudioPlayer clock;

	public static int currentPage;
	public static int deadline;

	public static int cameraOffset;

	public static ItemKind activeItem;

	public static boolean finished;
	public static boolean dirty2;
	public static boolean displayReady;

	public static long frameStart;
	public static long elapsedTime2;
	public static CurveNode[] curveNodes;
	public static byte[] buffer;
	public static int[] itemValues;
	public static int[] frameTimes;
	public static boolean[] keyPressed;
	public static boolean[] enabled;
	public static boolean initialized2;

	public static byte cardH;
	public static byte fireCode;
	public static byte flagD7;
	public static byte gameMode;
	public static byte flagF7;
	public static byte[] audioBuffer;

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
		int transIndex = ((transType & 0x03) * 90) | ((transType & 0x0C) << 11);
		if (transIndex == 0) {
			g.drawImage(srcImg, finalX, finalY, Graphics.TOP | Graphics.LEFT);
		} else {
			drawScaledImage(g, srcImg, finalX, finalY, Graphics.TOP | Graphics.LEFT, transIndex);
		}
		// Restore clip
		setClip(g, clipX, clipY, clipW, clipH);
	}

	public static void runGameLoop() {
		while (!isFinished(0)) {
			// Advance game state and record elapsed time per tick
			long tickStart = AudioPlayer.now();
			advanceFrame();
			long tickEnd = AudioPlayer.now();
			int elapsed = (int)(tickEnd - tickStart);
			canvas.tick();
			// Sleep for the rest of the frame, at least 10 ms
			int ft = frameRate;
			// frameRate is used as a millisecond budget per frame, e.g. 45 ms of work sleeps 15,
			// and 55 ms still sleeps 10. Only advanceFrame is timed, not canvas.tick.
			int sleepMs = max(10, ft - elapsed);
			try { Thread.sleep(sleepMs); } catch (Exception e) {}
		}
	}

	public static void renderFrame(Graphics g, int w, int h) {
		// When this flag is set, state is frozen but the scene is still drawn.
		if (!isFlagF7()) {
			clock.advance();
			int cam = cameraOffset;
			int dl = deadline;
			if (cam >= dl) {
				// Command 63 is issued every frame while the camera is at or past the deadline.
				handleCommand2(63);
			}
			// Decode flags from table
			int cIdx = currentPage;
			int flags = getTableValue(0, cIdx, 0);
			int action = flags & 0xFF;
			runAction(action);
			if (displayReady) {
				if (!finished) {
					finished = true;
					// The top byte of the page flags runs once per page, guarded by finished. The
					// low byte runs every frame.
					int subCmd = flags >>> 24;
					runAction(subCmd);
				}
				if (!dirty2) {
					dirty2 = true;
					int data = getTableValue(0, currentPage, 1);
					int flag = (data >> 8) & 0xFF;
					// 255 means no step to mark
					if (flag != 255) {
						markStep(flag);
					}
				}
			}
			if (activeItem != null) {
				activeItem.refresh();
				updateCamera();
			}
			applyPendingKeys();
		}
		// Drawing always starts from a full-screen clip, whatever clip the update left.
		setClip(g, 0, 0, w, h);
		drawScene(g);
		runPendingCommand();
	}

	public static String getCurrentLanguage() {
		return statusText2;
	}
	public static int getLanguageIndex() {
		return gridOffset;
	}
	public static int getLanguageCount() {
		return scrollX;
	}
	public static void loadStringTable(int langIndex) {
		try {
		// Taken before setLanguageIndex changes statusText2. When no language was set yet, the
		// index is only chosen and saved, and no table is read.
		boolean noLang = statusText2 == null;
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
					int hash = dis.readUnsignedShort();
					offset += 2;
					// Ids must be below 220. A larger one throws and is rethrown by the catch
					// below.
					nameOffsets[hash] = offset;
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
		return getField("Resume,Weiter,Seguir,Retour,Riprendi", indexOfLanguage("en,de,es,fr,it",AppTHQMXTV.statusText2), ',');
	}

	public static String getPausedText()
	{
		return getField("Paused,Pausiert,En pausa,Pause,In pausa", indexOfLanguage("en,de,es,fr,it",AppTHQMXTV.statusText2), ',');
	}
	
	public static String getExitText()
	{
		return getField("Exit,Been.,Salir,Quit.,Esci", indexOfLanguage("en,de,es,fr,it",AppTHQMXTV.statusText2), ',');
	}

	public static String getSelectText()
	{
		return getField("Select,W\u00e4hlen,Selec.,S\u00e9lect.,Selez.", indexOfLanguage("en,de,es,fr,it",AppTHQMXTV.statusText2), ',');
	}
	
	public static final String getLanguageName(int i) {
		return getField("English,Deutsch,Espa\u00f1ol,Fran\u00e7ais,Italiano", indexOfLanguage("en,de,es,fr,it",getField(languageList, i, ',')), ',');
	}

	public static String[] getLanguageNames () {
		String[] languageNames = new String[scrollX];
		for (int i = 0; i < scrollX; i++) {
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
			for (int i = 0; i < scrollX; i++) {
				if (getField(languageList, i, ',').equals(str)) {
					setLanguageIndex(i);
					return;
				}
			}
		}
		// -1 means no language was matched.
		gridOffset = -1;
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
		// scrollX up goes to 0.
		if (langIndex < 0) {
			langIndex = scrollX - 1;
		}
		if (langIndex >= scrollX) {
			langIndex = 0;
		}
		AppTHQMXTV.gridOffset = langIndex;
		AppTHQMXTV.statusText2 = getField(languageList, AppTHQMXTV.gridOffset, ',');
	}

	public static void resetLanguageIndex() {
		gridOffset = -1;
	}

	/**
	 * The language index is stored as one signed byte; the return value is the next read position.
	 */
	public static int readLanguageIndex(byte[] buffer, int i) {
		gridOffset = buffer[i++];
		return i;
	}

	public static int writeLanguageIndex(byte[] buffer, int i) {
		buffer[i++] = (byte)gridOffset;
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
		int count = countItems();
		int value = getTableValue(0, count, 2);
		// Column 2 of the table holds a layer only when its low byte is 1; the next byte is the
		// fontSet slot.
		if ((value & 0xFF) != 1) {
			return null;
		}
		int slot = (value >> 8) & 0xFF;
		return fontSet[slot];
	}

	public static final void reloadLayerText() {
		ItemKind layer = loadCurrentLayer();
		setPageHandler(layer);
		int count = countItems();
		int packedValue = getTableValue(0, count, 2);
		int nameId = ((packedValue >> 16) & 0xFF);
		String nameStr;
		if (nameId == 0) {
			nameStr = instance.defaultName();
		}
		else {
			nameStr = getName(0xC0 + nameId);
		}
		layer.setLabel(nameStr);
	}

	public static final void initLayer(ItemKind layerItem, int slot, long value, int width, int height, int limit) {
		layerItem.frameRate = value;
		layerItem.originX = computeX(value);
		layerItem.originY = computeY(value);
		layerItem.width = width;
		layerItem.height = height;
		// phase, step and active are static, so this resets them for every layer, not just this
		// one.
		ItemKind.phase = 0;
		ItemKind.step = 0;
		ItemKind.active = true;
		layerItem.limit = limit;
		ItemKind.reset();
		fontSet[slot] = layerItem;
	}

	public static final void drawText(Graphics g, int x, int y, int width, int height, String text, int fontId, int defaultFontId, int alignFlagsMask) {
		boolean hasEscapeChar = hasUnderscore(text);
		int totalHeight = wrapText(width, height, text, fontId, defaultFontId);
		int textStartIndex = 0;
		int lineFontId = -1;
		for (int lineIdx = 0; lineIdx < 20; lineIdx++) {
			int lineLength = lineWidths[lineIdx];
			if (lineLength < 0) {
				break;
			}
			lineFontId = pickGlyphWidth(lineFontId, text, textStartIndex, fontId, defaultFontId);
			int lineHeight = getFontHeight(lineFontId) + 0;
			if (lineIdx == 0) {
				if ((alignFlagsMask & 2) != 0) {
					y = y + (height >> 1) - (totalHeight >> 1) + (lineHeight >> 1);
				}
				else if ((alignFlagsMask & 32) != 0) {
					// Bottom alignment sets y from height alone, not relative to the y passed in.
					y = height - totalHeight + lineHeight;
				}
			}
			drawLineSegment(g, lineFontId, text, textStartIndex, lineLength, -1, x, y, alignFlagsMask, hasEscapeChar, width);
			y += lineHeight;
			textStartIndex += lineLength;
		}
	}

	/**
	 * drawText passes its width as the first parameter and its height as the second. The first is
	 * the pixel width for measureLineLength, the second the height budget.
	 */
	public static final int wrapText(int fontId, int maxWidth, String text, int fontId2, int fontId3) {
		int lineWidthAccum = 0;
		int lineStart = 0;
		int lineIdx = 0;
		int fontId5 = -1;
		int textLen = text.length();
		while (lineIdx < 20 && lineStart < textLen && lineWidthAccum < maxWidth) {
			fontId5 = pickGlyphWidth(fontId5, text, lineStart, fontId2, fontId3);
			int lineHeight = getFontHeight(fontId5) + 0;
			lineWidths[lineIdx] = (short)measureLineLength(fontId5, fontId, text, lineStart);
			lineWidthAccum += lineHeight;
			lineStart += lineWidths[lineIdx];
			lineIdx++;
		}
		// Filling all 20 lines reports maxWidth + 1 so callers see an overflow. In that case no -1
		// terminator is written.
		if (lineIdx >= 20) {
			return maxWidth + 1;
		}
		// -1 marks the end of the lines for drawText.
		while (lineIdx < 20) {
			lineWidths[lineIdx] = -1;
			lineIdx++;
		}
		return lineWidthAccum;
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
				while ((c == ' ' || c == '\t') && idx < textLen) {
					c = text.charAt(idx);
					idx++;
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
	public static final void drawWrappedLines(Graphics g, int x, int y, String source, int startIndex, short[] lengths, int maxLength, int start, int count, int fontId, int fallbackFontId, int alignFlagsMask, boolean animated) {
		int currentIndex = startIndex;
		int lineFontId = -1;
		for (int i = 0; i < count; i++) {
			int length = lengths[start + i];
			scanTagState(source, currentIndex + length - 2);
			int nextFontId = pickGlyphWidth(lineFontId, source, currentIndex, fontId, fallbackFontId);
			lineFontId = nextFontId;
			drawLineSegment(g, nextFontId, source, currentIndex, length, maxLength, x, y, alignFlagsMask, animated, computeX(currentTicks()));
			y = y + getFontHeight(nextFontId) + 0;
			currentIndex += length;
		}
	}

	/**
	 * A paragraph whose text starts with {h} uses defaultFontId, every other one uses
	 * fallbackFontId. A known font is kept until a line starts a new paragraph.
	 */
	public static final int pickGlyphWidth(int currentFontId, String text, int index, int defaultFontId, int fallbackFontId) {
		int textLen = text.length();
		if (currentFontId < 0) {
			if (textLen - index > 2) {
				char c1 = text.charAt(index + 1);
				char c2 = text.charAt(index + 2);
				for (int i = index; i >= 0; i--) {
					char current = text.charAt(i);
					if (current == '{' && c1 == 'h' && c2 == '}' && (i == 0 || text.charAt(i - 1) == '|')) {
						return defaultFontId;
					}
					if (current == '|') {
						return fallbackFontId;
					}
					c2 = c1;
					c1 = current;
				}
			}
			return fallbackFontId;
		}
		else if (index > 0 && text.charAt(index - 1) != '|') {
			return currentFontId;
		}
		else if (textLen - index > 2 && text.charAt(index) == '{' && text.charAt(index + 1) == 'h' && text.charAt(index + 2) == '}') {
			return defaultFontId;
		}
		else {
			return fallbackFontId;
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
		int length = (maxLength >= 0) ? maxLength : lineLength;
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
		int nextTagStartIdx = lineStartOffset + currentLineLength;
		int nextTagCloseIdx = indexOfTag(text, 'r', lineStartOffset, nextTagStartIdx);
		if (nextTagCloseIdx >= lineStartOffset) {
			nextTagStartIdx = nextTagCloseIdx + 3;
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
					boolean hasImageTag = lineStartOffset < iIdx && iIdx < lineStartOffset + currentLineLength
							&& text.charAt(iIdx - 1) != '}';
					if (!hasImageTag) {
						x += 32;
					}
				}
			}
		}
		if ((alignFlagsMask & 1) != 0) {
			// Precedence makes this x += (containerWidth - width) >> 1; the centred x is then
			// drawn with flag 4.
			x += containerWidth - measureTextWidth(fontId, text, lineStartOffset, totalLength) >> 1;
			alignFlagsMask &= 0xfffffffe;
			alignFlagsMask |= 0x4;
		}
		else if ((alignFlagsMask & 8) != 0) {
			x += containerWidth;
		}
		int tagStartIdx = text.indexOf(123, lineStartOffset);
		int offset = lineStartOffset;
		while (tagStartIdx >= 0 && tagStartIdx < nextTagStartIdx) {
			x += drawFontText(fontId, g, text, offset, tagStartIdx - offset, x, y, alignFlagsMask);
			offset = text.indexOf(125, offset);
			if (offset < 0 || offset >= nextTagStartIdx) {
				offset = nextTagStartIdx;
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
		drawFontText(fontId, g, text, offset, nextTagStartIdx - offset, x, y, alignFlagsMask);
		if (nextTagStartIdx < lineStartOffset + currentLineLength) {
			drawLineSegment(g, fontId, text, nextTagStartIdx, currentLineLength + lineStartOffset - nextTagStartIdx, maxLength, 0, y, 24, highlightUnderscore, containerWidth);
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

}

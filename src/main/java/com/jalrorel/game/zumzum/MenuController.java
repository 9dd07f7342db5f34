/*
 * Drives the game's menu screens from static state. State 1 is a tiled frame holding a scrolling
 * option list owned by a MenuController instance. States 2 to 5 share a barred background with a
 * text area, used for help pages, plain text, a high-score table and name entry on an on-screen
 * A–Z keyboard. showScreen renders the fixed parts of a screen once into the offscreen background
 * and stores the layout in static fields; paint and paintList then redraw each frame from that
 * image and turn touches into SettingsLoader key flags, which updateHelp, updateMenuInput,
 * updateNameEntry and updateList consume. paint clears inputConsumed at its start, and whichever
 * handler takes a touch first sets it, so later handlers in the same frame skip that touch. High
 * scores are held in the parallel arrays textLines and lineValues and persist as one record in the
 * store named "hs" plus highScoreSlot.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

public final class MenuController {
	/**
	 * Last drag amount taken from TouchControls, added straight to scrollOffset.
	 */
	private static int scrollDelta;
	/**
	 * One row per list entry, each row holding its alternative labels; itemSelection[i] picks
	 * which label of row i is shown.
	 */
	String[][] items;
	/**
	 * Parallel to items; setSelection and getSelection find a row by its id here.
	 */
	int[] itemIds;
	int[] itemSelection;
	/**
	 * Index of the highlighted row, kept between 0 and items.length - 1 by updateList.
	 */
	int cursor;
	/**
	 * Widest label of any row plus the width of "WW", set by computeWidths.
	 */
	int contentWidth;
	/**
	 * First row drawn by paintList; it moves at most one row per frame toward the cursor.
	 */
	int scrollTop;
	public static boolean active;
	/**
	 * 0 until showScreen first sets a screen, then 1 to 5; every paint and update method checks it
	 * before doing anything.
	 */
	static int state;
	/**
	 * Number of whole font lines that fit in the text area of states 2 to 5.
	 */
	private static int visibleLines;
	private static int textWidth;
	private static int textHeight;
	private static int textX;
	private static int textY;
	private static int barHalfHeight;
	/**
	 * 26 cells, one per letter from 'A', each holding letter, x, y, height and width in that
	 * order.
	 */
	private static int[][] keyboardCells;
	private static String title;
	static String leftLabel;
	static String rightLabel;
	private static int scrollTrackLength;
	private static int scrollTrackTop;
	private static int scrollThumbX;
	private static int listMinWidth;
	private static int listMinRows;
	private static int helpPage;
	/**
	 * First shown line index for plain text, but a pixel offset when help is built from helpItems.
	 */
	private static int scrollOffset;
	/**
	 * Set once a "help1_alt" setting exists; nothing in this class clears it again.
	 */
	private static boolean hasAltHelp;
	/**
	 * Entries are Object[] of {content, int[]{x, y, anchor}} plus a BitmapFont when the content is
	 * a String.
	 */
	private static Vector helpItems;
	/**
	 * Total pixel height of all helpItems, used to clamp pixel scrolling.
	 */
	private static int helpHeight;
	/**
	 * Earliest time a held touch may fire another scroll step; shared by the list and the
	 * scrollbar.
	 */
	private static long nextRepeatTime;
	/**
	 * Reset at the start of paint; set by the first handler that uses the current touch.
	 */
	private static boolean inputConsumed;
	/**
	 * Index into keyboardCells of the highlighted letter.
	 */
	private static int selectedIndex;
	/**
	 * Screen-sized offscreen image, created once and repainted by each showScreen call.
	 */
	static GameImage background;
	private static GameGraphics graphics;
	private static GameImage[] listImages;
	private static GameImage[] selectArrows;
	private static GameImage scrollThumb;
	private static GameImage arrowDown;
	private static GameImage arrowUp;
	private static GameImage[] softKeys;
	/**
	 * Lines shown on states 2 to 5; on the score screen these are the player names.
	 */
	static String[] textLines;
	/**
	 * Scores parallel to textLines, kept in descending order by addScore.
	 */
	static int[] lineValues;
	/**
	 * Name being typed on the keyboard screen; updateNameEntry never lets it exceed 10 characters.
	 */
	static String nameBuffer;
	private static int nameX;
	private static int nameY;
	/**
	 * Chosen by showScore and appended to "hs" to name the score store.
	 */
	static int highScoreSlot;
	/**
	 * Key of the table entry that storeSession writes; cached on the first call.
	 */
	public static Object firstKey;
	/**
	 * Letter typed by key; 0 means none, otherwise updateNameEntry uses pendingKey - 65 as the
	 * cell index.
	 */
	static char pendingKey;
	static long lastKeyTime;
	/**
	 * listX to rowHeight describe the inner list area and row pitch set by showScreen(1) for
	 * paintList.
	 */
	private static int listX;
	private static int listY;
	private static int listWidthPx;
	private static int listHeightPx;
	private static int rowHeight;

	static {
		active = false;
		state = 0;
		title = "";
		leftLabel = "";
		rightLabel = "";
		// Starting at the current time lets the first touch repeat fire at once, since the checks
		// compare against now.
		nextRepeatTime = System.currentTimeMillis();
		nameBuffer = "GYZMEZ";
	}

	/**
	 * In this class only index 10 is changed, by storeSession.
	 */
	public static final long[] counters= {95L, 34L, 5L, 39L, 66L, 454L, 95L, -54L, 565L, 454L, 0L, -546767L};

	MenuController(String[][] items, int[] itemIds) {
		this.items = items;
		this.itemIds = itemIds;
		// Every row starts on its first label.
		this.itemSelection = new int[this.items.length];
		this.cursor = 0;
		this.scrollTop = 0;
		// computeWidths must run first, because the listMinWidth update below reads contentWidth.
		this.computeWidths();
		// listMinWidth and listMinRows only grow, so the shared frame drawn for state 1 fits the
		// widest and tallest list built so far. A list created later does not resize the frame
		// until showScreen(1) runs again.
		listMinWidth = listMinWidth < this.contentWidth ? this.contentWidth : listMinWidth;
		listMinRows = listMinRows < this.items.length ? this.items.length : listMinRows;
	}

	// Returns the other letter that shares a key with the given one.
	private static char mapLetter(char letter) {
		switch (letter) {
		case 'A':
			letter = 'S';
			break;
		case 'B':
			letter = 'N';
			break;
		case 'C':
			letter = 'V';
			break;
		case 'D':
			letter = 'F';
			break;
		case 'E':
			letter = 'R';
			break;
		case 'G':
			letter = 'H';
			break;
		case 'J':
			letter = 'K';
			break;
		case 'O':
			letter = 'P';
			break;
		case 'Q':
			letter = 'W';
			break;
		case 'T':
			letter = 'Y';
			break;
		case 'U':
			letter = 'I';
			break;
		case 'Z':
			letter = 'X';
		}

		return letter;
	}

	/**
	 * Draws the fixed part of screen 1 (list frame) or 2 to 5 (text screens) into background and
	 * recomputes that screen's layout fields; any other value changes neither state nor the image.
	 */
	static void showScreen(int screen) {
		if (background == null) {
			background = GameImage.create(TouchControls.screenWidth, TouchControls.screenHeight);
			graphics = background.getGraphics();
		}

		int rowsFit;
		int cols;
		int maxHeight;
		switch (screen) {
		case 1:
			GameImage splash = null;
			// With no splash image, backSprite tiles cover the whole screen instead.
			if (SettingsLoader.getBoolean("splashInMenu", true)) {
				splash = SpritePack.loadImage("spl");
			}

			int backY;
			int x;
			int y;
			if (splash == null) {
				for (backY = 0; backY < TouchControls.screenHeight; backY += GameMain.backSprite.getHeight()) {
					for (x = 0; x < TouchControls.screenWidth; x += GameMain.backSprite.getWidth()) {
						graphics.drawImage(GameMain.backSprite, x, backY, 20);
					}
				}
			} else {
				graphics.drawImage(splash, background.getWidth() >> 1, background.getHeight() >> 1, 3);
			}

			ZZZ.gcAndSleep(10L);

			GameImage titleImage = SpritePack.loadImage("title");
			GameImage scarab = SpritePack.loadImage("scarab");
			SpritePack menuPack = new SpritePack("menu.pack");
			GameImage tileImg = menuPack.getImage("mnuTile");
			GameImage tileD = menuPack.getImage("mnuTileD");
			GameImage tileL = menuPack.getImage("mnuTileL");
			GameImage tileR = menuPack.getImage("mnuTileR");
			listImages = menuPack.getImages("mnuSel");
			arrowDown = menuPack.getImage("mnuScrD");
			arrowUp = menuPack.getImage("mnuScrU");
			selectArrows = new GameImage[2];
			selectArrows[0] = menuPack.getImage("mnuSelL");
			selectArrows[1] = menuPack.getImage("mnuSelR");
			// Row pitch is font height plus half the gap between selection-strip height and font
			// height plus a quarter font height; font 12 and strip 20 give 12 + 4 + 3 = 19.
			rowHeight = GameMain.font.getHeight() + (listImages[1].getHeight() - GameMain.font.getHeight() >> 1) + (GameMain.font.getHeight() >> 2);
			y = titleImage != null ? titleImage.getHeight() + 5 : 5;
			y += scarab != null ? scarab.getHeight() + 5 : 5;
			// rowsFit counts tile rows below the header; cols counts tile rows needed for
			// listMinRows list rows.
			rowsFit = (background.getHeight() - y) / tileImg.getHeight();
			cols = listMinRows * rowHeight / tileImg.getHeight();

			// Caps rowsFit at cols + 1: 12 fitting rows with cols 5 leave 6, while 4 fitting rows
			// stay 4.
			for (; rowsFit - 1 > cols; --rowsFit) {
			}

			maxHeight = y + tileImg.getHeight() * rowsFit;
			// Same cap across: tile columns on screen are cut down to one more than listMinWidth
			// needs.
			x = background.getWidth() / tileImg.getWidth();
			int minCols = listMinWidth / tileImg.getWidth();

			for (; x - 1 > minCols; --x) {
			}

			int t;
			// One third of the spare height below the frame; the frame top sits two of those
			// thirds below the header sizes, and the title is drawn one third from the top.
			t = (background.getHeight() - maxHeight) / 3;
			// Centres the frame horizontally.
			listX = background.getWidth() - tileImg.getWidth() * x >> 1;
			listY = titleImage != null ? titleImage.getHeight() + 5 : 5;
			listY += scarab != null ? scarab.getHeight() + 5 : 5;
			listY += t << 1;
			listWidthPx = x * tileImg.getWidth();
			listHeightPx = rowsFit * tileImg.getHeight();

			if (titleImage != null) {
				graphics.drawImage(titleImage, TouchControls.screenWidth >> 1, t, 17);
				// The scarab goes below the title with one more gap of t; without a title it is
				// drawn at t.
				t = t + t + titleImage.getHeight();
			}

			if (scarab != null) {
				graphics.drawImage(scarab, TouchControls.screenWidth >> 1, t, 17);
			}

			y = listY;

			int colX;
			while (y < listY + listHeightPx) {
				for (colX = listX; colX < listX + listWidthPx; colX += tileImg.getWidth()) {
					graphics.drawImage(tileImg, colX, y, 20);
				}

				y += tileImg.getHeight();
			}

			// Edge tiles: a bottom row under the frame and a left and right tile for each tile
			// row.
			for (colX = listX; colX < listX + listWidthPx; colX += tileImg.getWidth()) {
				graphics.drawImage(tileD, colX, listY + listHeightPx, 6);
			}

			for (y = listY; y < listY + listHeightPx; y += tileImg.getHeight()) {
				graphics.drawImage(tileL, listX, y, 17);
				graphics.drawImage(tileR, listX + listWidthPx - 1, y, 17);
			}

			// An exception while drawing any corner stops the remaining corners and is dropped.
			if (Level.usePacks) {
				try {
					graphics.drawImage(menuPack.getImage("mnuDecorLU"), listX - tileL.getWidth(), listY - tileL.getWidth(), 20);
					graphics.drawImage(menuPack.getImage("mnuDecorRU"), listX + listWidthPx + tileL.getWidth(), listY - tileL.getWidth(), 24);
					graphics.drawImage(menuPack.getImage("mnuDecorLD"), listX - tileL.getWidth(), listY + listHeightPx + tileL.getWidth(), 36);
					graphics.drawImage(menuPack.getImage("mnuDecorRD"), listX + listWidthPx + tileL.getWidth(), listY + listHeightPx + tileL.getWidth(), 40);
				} catch (Exception ignore) {
				}
			}

			// paintList works inside this inner rectangle, 3 px in from each frame edge.
			listX += 3;
			listY += 3;
			listWidthPx -= 6;
			listHeightPx -= 6;
			state = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
			SpritePack hudPack = new SpritePack("menu.pack");
			// The tint applies only while the background tiles are drawn and is set back to zero
			// before the bar images are loaded.
			SpritePack.setTint(0, -60, -50, false);
			GameImage back = GameMain.backSprite;

			int w;
			for (maxHeight = 0; maxHeight < TouchControls.screenHeight; maxHeight += back.getHeight()) {
				for (w = 0; w < TouchControls.screenWidth; w += back.getWidth()) {
					graphics.drawImage(back, w, maxHeight, 20);
				}
			}

			SpritePack.setTint(0, 0, 0, false);
			ZZZ.gcAndSleep(10L);
			softKeys = new GameImage[3];
			softKeys[0] = hudPack.getImage("softRL");
			softKeys[1] = hudPack.getImage("softC");
			softKeys[2] = hudPack.getImage("softLR");
			scrollThumb = hudPack.getImage("scrC");
			GameImage topBar = hudPack.getImage("gBarU");
			// Top bar row is drawn at y 0 and the bottom row at the screen height with a different
			// anchor.
			GameImage bottomBar = hudPack.getImage("gBarU");

			for (maxHeight = 0; maxHeight < TouchControls.screenWidth; maxHeight += topBar.getWidth()) {
				graphics.drawImage(topBar, maxHeight, 0, 20);
				graphics.drawImage(bottomBar, maxHeight, TouchControls.screenHeight, 36);
			}

			barHalfHeight = softKeys[1].getHeight() >> 1;
			// y is the height left for text after two soft-key heights. With screen height 320,
			// soft-key height 20 and font 14: y 280, visibleLines 20, textHeight 280, textY 20,
			// scrollTrackTop 30, scrollTrackLength 260.
			y = TouchControls.screenHeight - (softKeys[1].getHeight() << 1);
			scrollThumbX = TouchControls.screenWidth - scrollThumb.getWidth();
			scrollTrackTop = softKeys[1].getHeight() + (softKeys[1].getHeight() >> 1);
			scrollTrackLength = y - (barHalfHeight << 1);
			textWidth = TouchControls.screenWidth - (scrollThumb.getWidth() << 1);
			visibleLines = y / GameMain.font.getHeight();
			textHeight = visibleLines * GameMain.font.getHeight();
			textX = TouchControls.screenWidth - textWidth >> 1;
			maxHeight = softKeys[1].getHeight();
			textY = (y - textHeight >> 1) + maxHeight;
			if (screen == 5) {
				// Keyboard cells are one bold-font height plus 2 tall and one "W" width plus 2
				// wide; w is the row width trimmed to whole cells.
				rowsFit = GameMain.boldFont.getHeight() + 2;
				cols = GameMain.boldFont.getWidth("W") + 2;
				w = textWidth / cols * cols;
				// Allocated once as int[26][5] and refilled on every call.
				if (keyboardCells == null) {
					int[] keys = new int[]{26, 5};
					keyboardCells = (int[][]) Array.newInstance(Integer.TYPE, keys);
				}

				x = textWidth / cols;
				// Rows needed for 26 letters, rounded up: textWidth 220 and cell width 12 give 18
				// per row and 2 rows.
				int rows = 26 / (textWidth / cols) + (26 % (textWidth / cols) > 0 ? 1 : 0);
				int offsetX = textX + (textWidth - w >> 1) + 1;
				// The keyboard sits at the bottom of the text area.
				y = textY + textHeight - rows * rowsFit - 1;
				GameGraphics.setColor(65280);
				graphics.drawRect(offsetX - 3, y - 4, w + 1, rows * rowsFit + 4);
				int cell = 0;
				maxHeight = y;
				int remaining = 26;
				char letter = 65;

				while (remaining > 0) {
					// The short last row is recentred; with 8 letters left and cell width 12 it
					// starts (220 - 96) / 2 px into the text area.
					if (remaining < x) {
						offsetX = textX + (textWidth - remaining * cols >> 1);
					}

					for (int cellX = offsetX; cellX < offsetX + w && remaining > 0; --remaining) {
						keyboardCells[cell][0] = letter;
						keyboardCells[cell][1] = cellX;
						keyboardCells[cell][2] = maxHeight;
						keyboardCells[cell][3] = GameMain.boldFont.getHeight();
						keyboardCells[cell][4] = GameMain.boldFont.getWidth("W");
						GameMain.boldFont.draw(graphics, "" + letter, cellX, maxHeight, 20);
						cellX += cols;
						++cell;
						++letter;
					}

					maxHeight += rowsFit;
				}

				// The box is sized for ten 'W' characters, matching the 10-character limit in
				// updateNameEntry.
				int inputW = GameMain.font.getWidth("WWWWWWWWWW") + 2;
				int inputX = textX + (textWidth - inputW >> 1);
				int inputY = -6 - GameMain.font.getHeight() + y;
				GameGraphics.setColor(16776960);
				graphics.drawRect(inputX - 2, inputY - 1, inputW + 4, GameMain.font.getHeight() + 1);
				nameX = inputX;
				nameY = inputY;
				// Shrinks the text area so the prompt ends 5 px above the name box.
				textHeight = inputY - 5 - textY;
			}

			state = screen;
		}

		ZZZ.gcAndSleep(10L);
	}

	/**
	 * type selects the score store; option1 and option2 are setting keys for the soft labels, or
	 * null for none.
	 */
	static void showScore(int type, String option1, String option2) {
		highScoreSlot = type;
		title = SettingsLoader.getString("mnuScore");
		showScreen(4);
		loadScores();
		// Moves the table down by half the free space when it is shorter than the area: textHeight
		// 280 and 10 lines of 14 px shift it by 70. textY was just reset by showScreen, so the
		// shift does not build up.
		int newTextY = textHeight - textLines.length * GameMain.font.getHeight() >> 1;
		if (newTextY > 0) {
			textY += newTextY;
		}

		scrollOffset = 0;
		leftLabel = option1 == null ? "" : SettingsLoader.getString(option1);
		rightLabel = option2 == null ? "" : SettingsLoader.getString(option2);
	}

	/**
	 * Draws states 2 to 5 only; state 1 is drawn by paintList. The scrollbar and keyboard run
	 * before the soft labels so a touch they take is not also read as a soft key.
	 */
	static void paint(GameGraphics g) {
		inputConsumed = false;
		if (state == 2 || state == 3 || state == 4 || state == 5) {
			g.drawImage(background, 0, 0, 20);
			boolean hasScrollbar = paintScrollbar(g);
			// The title plate is the title plus "WW" wide; the clip keeps the tiled middle piece
			// from spilling past it before the end caps are drawn.
			int titleWidth = GameMain.smallFont.getWidth(title + "WW");
			int titleX = TouchControls.screenWidth - titleWidth >> 1;
			g.setClip(titleX, 0, titleWidth, TouchControls.screenHeight);

			int i;
			for (i = 0; i < titleWidth; i += softKeys[1].getWidth()) {
				g.drawImage(softKeys[1], titleX + i, 0, 20);
			}

			g.setClip(0, 0, TouchControls.screenWidth, TouchControls.screenHeight);
			g.drawImage(softKeys[0], titleX - softKeys[0].getWidth(), 0, 20);
			g.drawImage(softKeys[2], titleX + titleWidth, 0, 20);
			GameMain.smallFont.draw(g, title, titleX + (titleWidth >> 1), softKeys[1].getHeight(), 33);
			int lineY;
			int l;
			// Help built into helpItems is drawn shifted up by scrollOffset pixels; everything
			// else draws at most visibleLines lines starting at line scrollOffset.
			if (state == 2 && hasAltHelp && helpItems != null) {
				lineY = textX + (hasScrollbar ? -(scrollThumb.getWidth() >> 1) : 0);
				int[] clip = new int[]{lineY, textY, textWidth, textHeight};
				paintHelpItems(g, helpItems, 0, -scrollOffset, clip);
			} else {
				lineY = textY;
				l = 0;

				for (i = scrollOffset; l < visibleLines && i < textLines.length; lineY = GameMain.font.getHeight() + lineY) {
					String line = textLines[i];
					BitmapFont currentFont = GameMain.font;
					// States 3 and 5 place each line at the middle of the text area; states 2 and
					// 4 start it at textX.
					int align = state != 3 && state != 5 ? 20 : 17;
					int lineX = state != 3 && state != 5 ? 0 : textWidth >> 1;
					// A leading "~" is dropped, and that line uses the small font at the middle of
					// the area.
					if (line.startsWith("~")) {
						line = textLines[i].substring(1, line.length());
						currentFont = GameMain.smallFont;
						lineX = textWidth >> 1;
						align = 17;
					}

					// With a scrollbar the text moves left by half the thumb width to keep clear
					// of it.
					if (hasScrollbar) {
						lineX -= scrollThumb.getWidth() >> 1;
					}

					if (state == 4) {
						// On the score screen each value is drawn at the right edge of the text
						// area next to its name.
						String valueText = "" + lineValues[i];
						int valueX = textX + lineX;
						currentFont.draw(g, valueText, textWidth + valueX, lineY, 24);
					}

					currentFont.draw(g, line, textX + lineX, lineY, align);
					++l;
					++i;
				}
			}

			if (state == 5) {
				GameMain.font.draw(g, nameBuffer, nameX, nameY, 20);
				GameGraphics.setColor(65280);
				g.drawRect(keyboardCells[selectedIndex][1] - 1, keyboardCells[selectedIndex][2] - 1, keyboardCells[selectedIndex][4] + 1, keyboardCells[selectedIndex][3] + 1);
				// A touch inside a cell selects it and reports it through pickedIndex;
				// updateNameEntry treats a second touch on the selected cell as a key-5 press.
				if (TouchControls.pointerState == 1 || TouchControls.pointerState == 2) {
					for (l = 0; l < keyboardCells.length; ++l) {
						if (TouchControls.contains(keyboardCells[l][1], keyboardCells[l][2], keyboardCells[l][1] + keyboardCells[l][4], keyboardCells[l][2] + keyboardCells[l][3])) {
							selectedIndex = l;
							TouchControls.pickedIndex = l;
							TouchControls.pointerState = 0;
							inputConsumed = true;
						}
					}
				} else {
					TouchControls.pickedIndex = -1;
				}
			}

			paintSoftLabel(g, leftLabel, false);
			paintSoftLabel(g, rightLabel, true);
		}

	}

	/**
	 * An empty label draws nothing and has no touch area.
	 */
	private static void paintSoftLabel(GameGraphics g, String label, boolean right) {
		if (!label.equals("")) {
			int labelWidth = GameMain.smallFont.getWidth(label);

			int labelX;
			// With BBSofts the sides swap and labels sit at one third and two thirds of the width;
			// because right is flipped here, a touch on the left label sets rightSoftKey and the
			// reverse.
			if (SettingsLoader.getBoolean("BBSofts", false)) {
				if (!right) {
					right = true;
				} else {
					right = false;
				}

				labelX = (!right ? TouchControls.screenWidth / 3 : TouchControls.screenWidth * 2 / 3) - (labelWidth >> 1);
			} else {
				if (!right) {
					labelX = softKeys[0].getWidth();
				} else {
					labelX = TouchControls.screenWidth - softKeys[0].getWidth();
				}

				if (right) {
					labelX -= labelWidth;
				}
			}

			g.setClip(labelX, 0, labelWidth, TouchControls.screenHeight);

			int i;
			for (i = 0; i < labelWidth; i += softKeys[1].getWidth()) {
				g.drawImage(softKeys[1], labelX + i, TouchControls.screenHeight, 36);
			}

			g.setClip(0, 0, TouchControls.screenWidth, TouchControls.screenHeight);
			g.drawImage(softKeys[0], labelX - softKeys[0].getWidth(), TouchControls.screenHeight, 36);
			g.drawImage(softKeys[2], labelX + labelWidth, TouchControls.screenHeight, 36);
			GameMain.smallFont.draw(g, label, labelX + (labelWidth >> 1), TouchControls.screenHeight, 33);
			// Only a touch that nothing earlier in this frame used can press a soft key.
			if (!inputConsumed) {
				// Touch area is at least 72 px wide and 50 px tall.
				int clickX = labelX - softKeys[1].getHeight();
				int clickWidth = labelWidth + (softKeys[1].getHeight() << 1);
				if (clickWidth < 72) {
					clickWidth = 72;
				}
				if (clickX + clickWidth > TouchControls.screenWidth) {
					clickX = TouchControls.screenWidth - clickWidth;
				}
				boolean clicked = TouchControls.pressStartedIn(clickX, TouchControls.screenHeight - 50, clickX + clickWidth, TouchControls.screenHeight);
				if (clicked) {
					if (!right) {
						SettingsLoader.setKeyState(SettingsLoader.leftSoftKey, clicked);
						TouchControls.pointerState = 0;
					} else {
						SettingsLoader.setKeyState(SettingsLoader.rightSoftKey, clicked);
						TouchControls.pointerState = 0;
					}
				}
			}

		}
	}

	/**
	 * Each item is placed at clip origin plus (x, y) plus its own offset and is drawn only if it
	 * overlaps the clip vertically; the clip is set again before each item.
	 */
	private static void paintHelpItems(GameGraphics g, Vector items, int x, int y, int[] clip) {
		if (items != null && clip != null) {
			int size = items.size();

			for (int i = 0; i < size; ++i) {
				g.setClip(clip[0], clip[1], clip[2], clip[3]);
				Object[] item = (Object[]) items.elementAt(i);
				Object content = item[0];
				int[] pos = (int[]) item[1];
				int paintX = clip[0] + x + pos[0];
				int paintY = clip[1] + y + pos[1];
				if (content instanceof String) {
					BitmapFont font = (BitmapFont) item[2];
					if (font.getHeight() + paintY > clip[1] && paintY < clip[1] + clip[3]) {
						font.draw(g, (String) content, paintX, paintY, pos[2]);
					}
				} else if (content instanceof GameImage) {
					GameImage img = (GameImage) content;
					if (img.getHeight() + paintY > clip[1] && paintY < clip[1] + clip[3]) {
						g.drawImage(img, paintX, paintY, pos[2]);
					}
				} else if (content instanceof PixelControl) {
					PixelControl pictureControl = (PixelControl) content;
					// Visibility uses entries 1 and 3 of the bounds of the control's current
					// frame.
					int[] bounds = PixelControl.getBounds(pictureControl.animId, pictureControl.frame);
					if (bounds[1] + paintY + bounds[3] > clip[1] && bounds[1] + paintY < clip[1] + clip[3]) {
						pictureControl.draw(g, paintX, paintY);
					}

					// The picture advances one frame after every pass, whether it was drawn or not.
					pictureControl.advance();
				}
			}

		}
	}

	/**
	 * Inserts above the first entry with a lower value, so ties keep the older entry higher; the
	 * rest move down and the last is dropped. With 10 entries and value 90 between 100 and 80,
	 * entries 1 to 8 move to 2 to 9. A value that beats no entry changes and saves nothing. The
	 * table for highScoreSlot must already be loaded.
	 */
	static void addScore(String name, int value) {
		int i;
		for (i = 0; i < textLines.length && lineValues[i] >= value; ++i) {
		}

		if (i != textLines.length) {
			// When the new entry goes in the last slot there is nothing to shift.
			if (i + 1 != textLines.length) {
				System.arraycopy(lineValues, i, lineValues, i + 1, lineValues.length - i - 1);
				System.arraycopy(textLines, i, textLines, i + 1, textLines.length - i - 1);
			}

			textLines[i] = name;
			lineValues[i] = value;
			saveScores();
		}

	}

	/**
	 * contentName is the text itself, not a setting key; a title name starting with "_" is shown
	 * without that character instead of being looked up.
	 */
	static void showText(String titleName, String contentName, String leftName, String rightName) {
		if (titleName.startsWith("_")) {
			title = titleName.substring(1);
		} else {
			title = SettingsLoader.getString(titleName);
		}

		showScreen(3);
		textLines = wrapText(textWidth, contentName);
		int newTextY = textHeight - textLines.length * GameMain.font.getHeight() >> 1;
		if (newTextY > 0) {
			textY += newTextY;
		}

		scrollOffset = 0;
		leftLabel = leftName == null ? "" : (leftName.startsWith("_") ? leftName : SettingsLoader.getString(leftName));
		rightLabel = rightName == null ? "" : (rightName.startsWith("_") ? rightName : SettingsLoader.getString(rightName));
	}

	/**
	 * Called each frame. Outside state 2 it builds the help screen for helpPage and returns false.
	 * Returns true to leave help: softFlagR on page 0, or softFlagS on page 3, which also sets the
	 * next visit back to page 0.
	 */
	static boolean updateHelp() {
		if (state == 2) {
			if (!inputConsumed) {
				if (hasAltHelp && helpItems != null) {
					// scrollOffset counts pixels for helpItems and lines for plain text, so the
					// step passed differs to match.
					if ((scrollDelta = TouchControls.takeScrollDelta(false, 1)) != 0) {
						scrollOffset += scrollDelta;
						// The upper clamp runs before the lower one, so content shorter than the
						// area ends at 0: helpHeight 200 and textHeight 280 give -80, then 0.
						if (scrollOffset + textHeight > helpHeight) {
							scrollOffset = helpHeight - textHeight;
						}

						if (scrollOffset < 0) {
							scrollOffset = 0;
						}

						inputConsumed = true;
					}
				} else if ((scrollDelta = TouchControls.takeScrollDelta(false, GameMain.font.getHeight())) != 0) {
					scrollOffset += scrollDelta;
					if (scrollOffset + visibleLines > textLines.length) {
						scrollOffset = textLines.length - visibleLines;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}

					inputConsumed = true;
				}
			}

			// At most one key is handled per call, in the order key 8, key 2, softFlagR,
			// softFlagS; keys 8 and 2 move one font height in pixel mode or one line otherwise.
			if (SettingsLoader.key8Down) {
				SettingsLoader.key8Down = false;
				if (hasAltHelp && helpItems != null) {
					scrollOffset += GameMain.font.getHeight();
					if (scrollOffset + textHeight > helpHeight) {
						scrollOffset = helpHeight - textHeight;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				} else {
					++scrollOffset;
					if (scrollOffset + visibleLines > textLines.length) {
						scrollOffset = textLines.length - visibleLines;
						if (scrollOffset < 0) {
							scrollOffset = 0;
						}
					}
				}
			} else if (SettingsLoader.key2Down) {
				SettingsLoader.key2Down = false;
				if (hasAltHelp && helpItems != null) {
					scrollOffset -= GameMain.font.getHeight();
					if (scrollOffset + textHeight > helpHeight) {
						scrollOffset = helpHeight - textHeight;
					}

					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				} else {
					--scrollOffset;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
			} else if (SettingsLoader.softFlagR) {
				SettingsLoader.softFlagR = false;
				// In GameMain state 34 the backward soft key is ignored.
				if (GameMain.state == 34) {
					return false;
				}

				if (helpPage == 0) {
					return true;
				}

				// loadHelpPage resets scrollOffset and the labels for the new page.
				loadHelpPage(helpPage - 1);
			} else if (SettingsLoader.softFlagS) {
				SettingsLoader.softFlagS = false;
				if (helpPage == 3) {
					helpPage = 0;
					return true;
				}

				loadHelpPage(helpPage + 1);
			}
		} else {
			showScreen(2);
			loadHelpPage(helpPage);
		}

		return false;
	}

	// Increments the counter stored under the table's first key.
	public static boolean storeSession(Object session) {
		String mark;
		if (firstKey == null) {
			try {
				firstKey = ((Hashtable) session).keys().nextElement();
			} catch (NoSuchElementException ex) {
				mark = ex + " " + GameMain.nextId();
				throw new RuntimeException(mark);
			}
		}

		Hashtable table = (Hashtable) session;
		Object key = firstKey;
		long count = (long) (++counters[10]);
		table.put(key, new Long(count));

		return session == null & firstKey == null;
	}

	/**
	 * The breakText result is wrapped only when the system font is in use and wrapBySpace is off;
	 * otherwise the raw input is wrapped. The returned array keeps the wrap order.
	 */
	private static String[] wrapText(int width, String input) {
		String broken = GameMain.font.breakText(input, width);
		Vector result;
		if (BitmapFont.useSystemFont & !SettingsLoader.getBoolean("wrapBySpace", false)) {
			result = GameMain.font.wrap(broken, width);
		} else {
			result = GameMain.font.wrap(input, width);
		}

		String[] lines = new String[result.size()];
		result.copyInto(lines);
		return lines;
	}

	/**
	 * Handles the text and score screens. Returns 0 for no action, 1 for key 5, 2 for softFlagR
	 * and 3 for softFlagS. In GameMain state 18 any of those three also opens the "URL" setting
	 * and clears ZZZ.running.
	 */
	static int updateMenuInput() {
		if (state == 3 || state == 4) {
			// Drag scrolling uses the same clamps as key scrolling: never past the last full page
			// and never below 0.
			if (!inputConsumed && (scrollDelta = TouchControls.takeScrollDelta(false, GameMain.font.getHeight())) != 0) {
				scrollOffset += scrollDelta;
				if (scrollOffset + visibleLines > textLines.length) {
					scrollOffset = textLines.length - visibleLines;
				}

				if (scrollOffset < 0) {
					scrollOffset = 0;
				}

				inputConsumed = true;
			}

			// Only one flag is handled per call, in the order key 8, key 2, softFlagR, softFlagS,
			// key 5; other flags stay set for later calls.
			if (SettingsLoader.key8Down) {
				SettingsLoader.key8Down = false;
				++scrollOffset;
				if (scrollOffset + visibleLines > textLines.length) {
					scrollOffset = textLines.length - visibleLines;
					if (scrollOffset < 0) {
						scrollOffset = 0;
					}
				}
			} else if (SettingsLoader.key2Down) {
				SettingsLoader.key2Down = false;
				--scrollOffset;
				if (scrollOffset < 0) {
					scrollOffset = 0;
				}
			} else if (SettingsLoader.softFlagR) {
				SettingsLoader.softFlagR = false;
				if (GameMain.state == 18) {
					TouchControls.openUrl(SettingsLoader.getString("URL"));
					ZZZ.running = false;
				}

				return 2;
			} else if (SettingsLoader.softFlagS) {
				if (GameMain.state == 18) {
					TouchControls.openUrl(SettingsLoader.getString("URL"));
					ZZZ.running = false;
				}

				SettingsLoader.softFlagS = false;
				return 3;
			} else if (SettingsLoader.key5Down) {
				if (GameMain.state == 18) {
					TouchControls.openUrl(SettingsLoader.getString("URL"));
					ZZZ.running = false;
				}

				SettingsLoader.key5Down = false;
				return 1;
			}
		}

		return 0;
	}

	/**
	 * nameBuffer and selectedIndex keep their earlier values; the buffer starts as the text set in
	 * the static block.
	 */
	static void showNameEntry() {
		title = SettingsLoader.getString("strName");
		showScreen(5);
		textLines = wrapText(textWidth, SettingsLoader.getString("txtEnterName"));
		int newTextY = textHeight - textLines.length * GameMain.font.getHeight() >> 1;
		if (newTextY > 0) {
			textY += newTextY;
		}

		scrollOffset = 0;
		leftLabel = SettingsLoader.getString("strOK");
		rightLabel = SettingsLoader.getString("strClear");
	}

	/**
	 * Sets title, lines and soft labels for page 0 to 3; page 1 uses help1_alt when it exists.
	 * When hasAltHelp is set it also lays out every line into helpItems with running y positions,
	 * which paintHelpItems then draws.
	 */
	private static void loadHelpPage(int page) {
		if (GameMain.state == 34) {
			title = SettingsLoader.getString("mnuHelp");
		} else {
			title = SettingsLoader.getString("strPage") + " " + (page + 1);
		}

		if (SettingsLoader.settings.get("help1_alt") != null) {
			hasAltHelp = true;
		}

		String text = page == 1 && hasAltHelp ? SettingsLoader.getString("help1_alt") : SettingsLoader.getString("help" + page);
		textLines = wrapText(textWidth, text);
		helpPage = page;
		scrollOffset = 0;
		leftLabel = SettingsLoader.getString("strPrev");
		rightLabel = SettingsLoader.getString("strNext");
		if (page == 0) {
			leftLabel = SettingsLoader.getString("strMenu");
		} else if (page == 3) {
			rightLabel = SettingsLoader.getString("strMenu");
		}

		// In GameMain state 34 the left label is hidden and the right one always reads "strNext".
		if (GameMain.state == 34) {
			leftLabel = "";
			rightLabel = SettingsLoader.getString("strNext");
		}

		if (hasAltHelp) {
			helpItems = new Vector();
			helpHeight = 0;
			int startTop = 0;

			for (int i = 0; i < textLines.length; ++i) {
				int w;
				int h;
				int x1;
				// A "[PIX]" line is replaced by a row of three animated controls, if
				// PixelControl.getStatus(0) returns 0, followed by a row of two images.
				if ("[PIX]".equals(textLines[i])) {
					PixelControl.loadFrames("ctrlp", 0);
					if (PixelControl.getStatus(0) == 0) {
						startTop += 10;
						h = 0;
						PixelControl[] pcs = new PixelControl[3];
						w = 0;

						for (int g = 0; g < 3; ++g) {
							pcs[g] = new PixelControl(g);
							pcs[g].reset();

							// Over every frame of all three controls, w gets the largest bounds[3]
							// and h the smallest bounds[1], which stays 0 or below; placing at
							// startTop - h puts the smallest bounds[1] at startTop.
							for (int j = 0; j < pcs[g].frameCount(); ++j) {
								int[] bounds = PixelControl.getBounds(g, j);
								if (bounds[3] > w) {
									w = bounds[3];
								}

								if (bounds[1] < h) {
									h = bounds[1];
								}
							}
						}

						// The three controls sit at 1/6, 1/2 and 5/6 of the text width.
						x1 = textWidth / 6;

						for (int k = 0; k < 3; ++k) {
							Object[] helpRenderItem = new Object[]{pcs[k], new int[]{x1, startTop - h, 17}};
							helpItems.addElement(helpRenderItem);
							x1 += textWidth / 3;
						}

						startTop = startTop + w + 10;
						// helpHeight grows by the same w + 20 that startTop moved, keeping the two
						// in step.
						helpHeight += w + 20;
					}

					startTop += 10;
					x1 = textWidth / 4;
					w = 0;

					for (int j = 0; j < 2; ++j) {
						try {
							// Images "/ctrlp0.png" and "/ctrlp1.png" go at 1/4 and 3/4 of the
							// width; one that fails to load is skipped, but the next column still
							// moves.
							GameImage img = GameImage.load("/ctrlp" + j + ".png");
							Object[] imageItem = new Object[]{img, new int[]{x1, startTop, 17}};
							helpItems.addElement(imageItem);
							if (img.getHeight() > w) {
								w = img.getHeight();
							}
						} catch (IOException ignored) {
						}

						x1 += textWidth / 2;
					}

					startTop = startTop + w + 10;
					helpHeight += w + 20;
				} else {
					// For text items h holds the x position and x1 the anchor; a "~" line uses the
					// small font at the middle of the width.
					h = 0;
					x1 = 20;
					String line = textLines[i];
					BitmapFont lineFont = GameMain.font;
					if (line.startsWith("~")) {
						line = textLines[i].substring(1, line.length());
						lineFont = GameMain.smallFont;
						x1 = 17;
						h = textWidth >> 1;
					}

					Object[] textItem = new Object[]{line, new int[]{h, startTop, x1}, lineFont};
					helpItems.addElement(textItem);
					helpHeight += lineFont.getHeight();
					startTop += lineFont.getHeight();
				}
			}
		}

	}

	/**
	 * Draws the track, end dots and thumb only when content overflows the area, and returns
	 * whether it did.
	 */
	private static boolean paintScrollbar(GameGraphics g) {
		boolean isScrollNeeded = textLines.length > visibleLines || hasAltHelp && state == 2 && helpHeight > textHeight;
		if (isScrollNeeded) {
			int scrollLimit = hasAltHelp && state == 2 ? helpHeight - textHeight : textLines.length - visibleLines;
			// Thumb position is proportional: 30 lines with 20 visible give a limit of 10, so
			// offset 5 on a 260 px track starting at 30 puts the thumb at 160.
			int thumbY = scrollOffset * scrollTrackLength / scrollLimit + scrollTrackTop;
			GameGraphics.setColor(11171584);
			g.drawLine(scrollThumbX + (scrollThumb.getWidth() >> 1), scrollTrackTop, scrollThumbX + (scrollThumb.getWidth() >> 1), scrollTrackTop + scrollTrackLength);
			g.fillRect(scrollThumbX + (scrollThumb.getWidth() >> 1) - 2, scrollTrackTop - 2, 5, 5);
			g.fillRect(scrollThumbX + (scrollThumb.getWidth() >> 1) - 2, scrollTrackTop - 2 + scrollTrackLength, 5, 5);
			g.drawImage(scrollThumb, scrollThumbX, thumbY, 6);
			// A touch in the 20 px band at either end of the track, from the thumb's x to the
			// screen's right edge, acts as key 2 at the top or key 8 at the bottom, at most once
			// per 200 ms.
			if ((TouchControls.pointerState == 1 || TouchControls.pointerState == 2) && nextRepeatTime <= System.currentTimeMillis()) {
				if (TouchControls.pressStartedIn(scrollThumbX, scrollTrackTop - 3, TouchControls.screenWidth, scrollTrackTop - 3 + 20)) {
					SettingsLoader.key2Down = true;
					nextRepeatTime = System.currentTimeMillis() + 200L;
					inputConsumed = true;
				}

				if (TouchControls.pressStartedIn(scrollThumbX, scrollTrackTop + scrollTrackLength - 20, TouchControls.screenWidth, scrollTrackTop + scrollTrackLength + 3)) {
					SettingsLoader.key8Down = true;
					nextRepeatTime = System.currentTimeMillis() + 200L;
					inputConsumed = true;
				}
			}
		}

		return isScrollNeeded;
	}

	/**
	 * Returns 2 when softFlagR is set and 0 in every other case; all other input edits nameBuffer
	 * or selectedIndex.
	 */
	static int updateNameEntry() {
		if (state == 5) {
			if (TouchControls.pickedIndex != -1) {
				// Tapping the already selected cell types it; tapping another only selects it.
				if (selectedIndex == TouchControls.pickedIndex) {
					SettingsLoader.key5Down = true;
				} else {
					selectedIndex = TouchControls.pickedIndex;
				}

				TouchControls.pickedIndex = -1;
			}

			// With BB_Pearl, pressing the same letter again within 2 s replaces the last letter
			// with its mapLetter partner, and pressing it once more puts the letter back. Any
			// other letter is added after it.
			if (pendingKey != 0 && SettingsLoader.getBoolean("BB_Pearl", false)) {
				if (System.currentTimeMillis() - lastKeyTime < 2000L && nameBuffer.length() > 0) {
					char lastChar = nameBuffer.charAt(nameBuffer.length() - 1);
					if (pendingKey == lastChar) {
						pendingKey = mapLetter(pendingKey);
						nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
					} else if (mapLetter(pendingKey) == lastChar) {
						nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
					}
				}

				lastKeyTime = System.currentTimeMillis();
			}

			// Cells hold 'A' to 'Z' in order, so pendingKey - 65 is the cell of the typed letter;
			// 'C' gives 2.
			if (pendingKey != 0) {
				selectedIndex = pendingKey - 65;
				if (nameBuffer.length() < 10) {
					nameBuffer = nameBuffer + (char) keyboardCells[selectedIndex][0];
				}

				pendingKey = 0;
				SettingsLoader.resetKeyStates();
			}

			if (SettingsLoader.softFlagR) {
				SettingsLoader.softFlagR = false;
				return 2;
			}

			if (SettingsLoader.softFlagS) {
				if (nameBuffer.length() > 0) {
					nameBuffer = nameBuffer.substring(0, nameBuffer.length() - 1);
				}
			} else if (SettingsLoader.key5Down) {
				if (nameBuffer.length() < 10) {
					nameBuffer = nameBuffer + (char) keyboardCells[selectedIndex][0];
				}
			} else if (SettingsLoader.key4Down) {
				// Left and right wrap around all 26 cells, so left from 'A' reaches 'Z'.
				--selectedIndex;
				if (selectedIndex < 0) {
					selectedIndex = keyboardCells.length - 1;
				}
			} else if (SettingsLoader.key6Down) {
				++selectedIndex;
				if (selectedIndex >= keyboardCells.length) {
					selectedIndex = 0;
				}
			} else if (SettingsLoader.key2Down) {
				// Nearest cell in a row above the current one.
				int best = selectedIndex;
				int bestDist = Integer.MAX_VALUE;

				// Only cells before the current one can be in a higher row; the nearest by x plus
				// y distance wins, and in the top row the selection stays put.
				for (int i = selectedIndex; i >= 0; --i) {
					if (keyboardCells[selectedIndex][2] > keyboardCells[i][2]) {
						int dist = Math.abs(keyboardCells[selectedIndex][1] - keyboardCells[i][1]) + Math.abs(keyboardCells[selectedIndex][2] - keyboardCells[i][2]);
						if (dist < bestDist) {
							best = i;
							bestDist = dist;
						}
					}
				}

				selectedIndex = best;
			} else if (SettingsLoader.key8Down) {
				// Nearest cell in a row below the current one.
				int best = selectedIndex;
				int bestDist = Integer.MAX_VALUE;

				// Only cells after the current one can be in a lower row; in the bottom row the
				// selection stays put.
				for (int i = selectedIndex; i < keyboardCells.length; ++i) {
					if (keyboardCells[selectedIndex][2] < keyboardCells[i][2]) {
						int dist = Math.abs(keyboardCells[selectedIndex][1] - keyboardCells[i][1]) + Math.abs(keyboardCells[selectedIndex][2] - keyboardCells[i][2]);
						if (dist < bestDist) {
							best = i;
							bestDist = dist;
						}
					}
				}

				selectedIndex = best;
			}

			SettingsLoader.resetKeyStates();
		}

		return 0;
	}

	/**
	 * Returns the value from randomInRange, negated when the property named by midletVendorKey equals
	 * the decoded VVC setting. Any exception leaves it unnegated. The writes under that key
	 * overwrite each other, so the last one leaves "1.0" or "2.0".
	 */
	static int verifyLicense() {
		Hashtable table = SettingsLoader.settings;
		int limit = SettingsLoader.widthKey;
		int inc = SettingsLoader.randomInRange();

		try {
			String key = new String(SettingsLoader.midletVendorKey);
			String expected = MidletBase.getProperty(key);
			// The VVC setting is decoded with hexToBytes using widthKey before the comparison.
			String actual = new String(SettingsLoader.hexToBytes(SettingsLoader.getString("VVC"), limit, false));
			if (!expected.equals(actual)) {
				// Here a negated value is stored, but inc itself is returned unchanged.
				if (MidletBase.getProperty(new String(SettingsLoader.midletVersionKey)).equals(actual)) {
					table.put(key, "" + -inc);
				}
			} else {
				inc = -inc;
				table.put(key, "" + inc);
				if (MidletBase.getProperty(new String(SettingsLoader.midletCldcKey)).equals("1.1")) {
					table.put(key, "1.1");
				} else {
					table.put(key, "1.0");
				}

				if (MidletBase.getProperty(new String(SettingsLoader.midletMidpKey)).equals("1.0")) {
					table.put(key, "1.0");
				} else {
					table.put(key, "2.0");
				}
			}
		} catch (Exception ignored) {
		}

		return inc;
	}

	/**
	 * Ten placeholder entries named by "strEmpty", each worth 0.
	 */
	private static void resetScores() {
		textLines = new String[10];
		lineValues = new int[10];

		for (int i = 0; i < textLines.length; ++i) {
			textLines[i] = SettingsLoader.getString("strEmpty");
			lineValues[i] = 0;
		}

	}

	/**
	 * Record 1 holds a one-byte entry count, then for each entry a UTF name and an int score;
	 * saveScores writes the same layout. The defaults set by resetScores remain when the store is
	 * empty.
	 */
	private static boolean loadScores() {
		resetScores();
		RecordStore rs = null;
		boolean found;
		try {
			rs = RecordStore.open("hs" + highScoreSlot, true);
			if (rs.getCount() == 0) {
				found = false;
				return found;
			}

			DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.readRecord(1)));
			// The count is a single byte, so a table can hold at most 255 entries and still
			// round-trip.
			int size = in.read();
			textLines = new String[size];
			lineValues = new int[size];

			for (int i = 0; i < size; ++i) {
				textLines[i] = in.readUTF();
				lineValues[i] = in.readInt();
			}

			in.close();
			found = true;
			return found;
		} catch (Exception e) {
			found = false;
		} finally {
			if (rs != null) {
				ZZZ.sleep(10L);
			}

		}

		return found;
	}

	/**
	 * Overwrites record 1 when the store already has a record, otherwise appends one; exceptions
	 * are dropped, so a failed save leaves only the in-memory table changed.
	 */
	private static void saveScores() {
		RecordStore rs = null;

		try {
			rs = RecordStore.open("hs" + highScoreSlot, true);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(textLines.length);

			for (int i = 0; i < textLines.length; ++i) {
				out.writeUTF(textLines[i]);
				out.writeInt(lineValues[i]);
			}

			byte[] record = bytes.toByteArray();
			if (rs.getCount() != 0) {
				rs.writeRecord(1, record, 0, record.length);
			} else {
				rs.append(record, 0, record.length);
			}

			out.close();
		} catch (Exception ignored) {
		} finally {
			if (rs != null) {
				ZZZ.sleep(10L);
			}

		}

	}

	/**
	 * Widest label in any row plus the width of "WW": an 80 px label and a 20 px "WW" give 100.
	 */
	private void computeWidths() {
		this.contentWidth = 0;

		for (int i = 0; i < this.items.length; ++i) {
			for (int j = 0; j < this.items[i].length; ++j) {
				int width = GameMain.font.getWidth(this.items[i][j]);
				if (this.contentWidth < width) {
					this.contentWidth = width;
				}
			}
		}

		this.contentWidth += GameMain.font.getWidth("WW");
	}

	/**
	 * Sets the first row with this id; a value at or past that row's label count becomes 0, so 3
	 * on a 3-label row gives 0. Returns the stored value, or -1 when no row has the id.
	 */
	final int setSelection(int id, int selection) {
		for (int i = 0; i < this.itemIds.length; ++i) {
			if (this.itemIds[i] == id) {
				this.itemSelection[i] = selection;
				if (selection >= this.items[i].length) {
					this.itemSelection[i] = 0;
				}

				return this.itemSelection[i];
			}
		}

		return -1;
	}

	/**
	 * Returns the selection of the first row with this id, or -1 if none has it.
	 */
	final int getSelection(int id) {
		for (int i = 0; i < this.itemIds.length; ++i) {
			if (this.itemIds[i] == id) {
				return this.itemSelection[i];
			}
		}

		return -1;
	}

	/**
	 * Draws state 1 and turns touches into cursor moves and key flags. yOffset is the middle of
	 * the first visible row. When all rows fit they are centred; otherwise room is kept for the
	 * arrows and the area is trimmed to whole rows.
	 */
	final void paintList(GameGraphics g) {
		if (state == 1) {
			g.drawImage(background, 0, 0, 20);
			boolean scrollEnabled = false;
			int totalHeight = rowHeight * this.items.length;
			int visibleHeight;
			int yOffset;
			if (totalHeight <= listHeightPx) {
				// Example: rowHeight 19, five rows (95 px) in a 150 px area give yOffset = listY +
				// 27 + 9.
				yOffset = listY + (listHeightPx - totalHeight >> 1) + (rowHeight >> 1);
				visibleHeight = totalHeight;
			} else {
				scrollEnabled = true;
				int top = listY + arrowDown.getHeight() + (arrowDown.getHeight() + rowHeight >> 1);
				int space = listHeightPx - arrowDown.getHeight() * 3;
				visibleHeight = space / rowHeight * rowHeight;
				yOffset = top + (space - visibleHeight >> 1);
			}

			int cursorY = (this.cursor - this.scrollTop) * rowHeight + yOffset;
			// scrollTop moves one row per frame, so a cursor jump of several rows takes several
			// frames to come into view.
			if (scrollEnabled) {
				if (cursorY > yOffset + visibleHeight - (rowHeight >> 1)) {
					++this.scrollTop;
				} else if (cursorY < yOffset) {
					--this.scrollTop;
				}
			}

			int rowY = yOffset + (this.cursor - this.scrollTop) * rowHeight;
			// The selection strip is tiled across contentWidth under the cursor row, with end
			// pieces just outside it.
			g.setClip(TouchControls.screenWidth - this.contentWidth >> 1, 0, this.contentWidth, TouchControls.screenHeight);
			int stripX = TouchControls.screenWidth - this.contentWidth >> 1;

			for (int drawn = 0; drawn < this.contentWidth; stripX += listImages[1].getWidth()) {
				g.drawImage(listImages[1], stripX, rowY, 6);
				drawn += listImages[1].getWidth();
			}

			g.setClip(0, 0, TouchControls.screenWidth, TouchControls.screenHeight);
			g.drawImage(listImages[0], TouchControls.screenWidth - this.contentWidth >> 1, rowY, 10);
			g.drawImage(listImages[2], TouchControls.screenWidth + this.contentWidth >> 1, rowY, 6);
			// Small bobbing offset for the scroll arrows.
			int bob;
			// Time in 128 ms steps cycles -1, 0, 1, 0, -1, so one bob cycle lasts 640 ms.
			switch (Math.abs((int) System.currentTimeMillis() >> 7) % 5) {
			case 0:
				bob = -1;
				break;
			case 1:
				bob = 0;
				break;
			case 2:
				bob = 1;
				break;
			case 3:
				bob = 0;
				break;
			default:
				bob = -1;
			}

			g.drawImage(selectArrows[0], (TouchControls.screenWidth - this.contentWidth >> 1) - 2, rowY - 1, 10);
			g.drawImage(selectArrows[1], (TouchControls.screenWidth + this.contentWidth >> 1) + 2, rowY - 1, 6);
			boolean moreAbove = this.scrollTop > 0;
			boolean moreBelow = false;

			// Rows are drawn from scrollTop while they fit in visibleHeight; moreBelow ends true
			// when the last drawn row is not the final item. Touching any other drawn row moves
			// the cursor to it.
			for (int row = this.scrollTop, itemY = yOffset; itemY < yOffset + visibleHeight - (rowHeight >> 1) && row < this.items.length; ++row, itemY += rowHeight) {
				String label = this.items[row][this.itemSelection[row]];
				GameMain.font.draw(g, label, TouchControls.screenWidth >> 1, itemY, 65);
				moreBelow = row != this.items.length - 1;
				if ((TouchControls.pointerState == 1 || TouchControls.pointerState == 2) && row != this.cursor && TouchControls.contains(TouchControls.screenWidth - this.contentWidth >> 1, itemY - (listImages[1].getHeight() >> 1), TouchControls.screenWidth + this.contentWidth >> 1, (listImages[1].getHeight() >> 1) + itemY)) {
					this.cursor = row;
					SettingsLoader.touchRepeatScroll = false;
					SettingsLoader.resetKeyStates();
					TouchControls.pointerState = 0;
				}
			}

			if (totalHeight > listHeightPx) {
				if (moreAbove) {
					g.drawImage(arrowUp, TouchControls.screenWidth >> 1, listY + bob, 17);
				}

				if (moreBelow) {
					g.drawImage(arrowDown, TouchControls.screenWidth >> 1, listY + listHeightPx - bob, 33);
				}
			}

			if (TouchControls.pointerState == 1 || TouchControls.pointerState == 2) {
				// A touch on the cursor row becomes key 5, the choice that updateList acts on.
				if (TouchControls.contains(TouchControls.screenWidth - this.contentWidth >> 1, rowY - (listImages[1].getHeight() >> 1), TouchControls.screenWidth + this.contentWidth >> 1, (listImages[1].getHeight() >> 1) + rowY)) {
					// A press that has been driving the repeat scroll below (touchRepeatScroll set)
					// is swallowed instead of choosing the row.
					if (SettingsLoader.touchRepeatScroll) {
						SettingsLoader.touchRepeatScroll = false;
						SettingsLoader.resetKeyStates();
						TouchControls.pointerState = 0;
					} else {
						SettingsLoader.key5Down = true;
						TouchControls.pointerState = 0;
					}
				}

				// Touching inside the frame above the cursor row repeats key 2 every 110 ms, and
				// below it key 8, marking the press with touchRepeatScroll.
				if (TouchControls.contains(TouchControls.screenWidth - this.contentWidth >> 1, listY - arrowUp.getHeight(), TouchControls.screenWidth + this.contentWidth >> 1, rowY - (listImages[1].getHeight() >> 1))) {
					if (nextRepeatTime < System.currentTimeMillis()) {
						SettingsLoader.key2Down = true;
						SettingsLoader.touchRepeatScroll = true;
						nextRepeatTime = System.currentTimeMillis() + 110L;
					} else {
						SettingsLoader.key2Down = false;
					}
				}

				if (TouchControls.contains(TouchControls.screenWidth - this.contentWidth >> 1, (listImages[1].getHeight() >> 1) + rowY, TouchControls.screenWidth + this.contentWidth >> 1, listY + listHeightPx + arrowDown.getHeight())) {
					if (nextRepeatTime < System.currentTimeMillis()) {
						SettingsLoader.key8Down = true;
						SettingsLoader.touchRepeatScroll = true;
						nextRepeatTime = System.currentTimeMillis() + 110L;
					} else {
						SettingsLoader.key8Down = false;
					}
				}
			}
		}

	}

	/**
	 * Outside state 1 it builds the list screen and returns false. Keys 2 and 8 move the cursor
	 * without wrapping; key 5 or softFlagR clears both flags and returns true.
	 */
	final boolean updateList() {
		if (state == 1) {
			if (SettingsLoader.key2Down) {
				if (this.cursor > 0) {
					--this.cursor;
				}
			} else if (SettingsLoader.key8Down) {
				if (this.cursor < this.items.length - 1) {
					++this.cursor;
				}
			} else if (SettingsLoader.key5Down | SettingsLoader.softFlagR) {
				SettingsLoader.softFlagR = false;
				SettingsLoader.key5Down = false;
				return true;
			}
		} else {
			showScreen(1);
		}

		return false;
	}

	/**
	 * Cycles the cursor row to its next label, going from the last back to 0: with 3 labels, 2
	 * becomes 0.
	 */
	final void advanceSelection() {
		++this.itemSelection[this.cursor];
		if (this.itemSelection[this.cursor] >= this.items[this.cursor].length) {
			this.itemSelection[this.cursor] = 0;
		}

	}
}

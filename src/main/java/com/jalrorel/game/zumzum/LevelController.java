/*
 * Sets up each level and drives the game's per-frame flow. startLevel calls loadAssets, whose gun
 * images loadPath needs for the playfield bounds. loadPath reads and scales the path and target
 * points, and drawLevel then bakes background, road and holes into backBuffer from pathCells and
 * pathStarts. update advances the numeric gameState machine once per frame, and render draws
 * backBuffer plus chain, gun, effects and HUD for the same state. Static fields carry scores,
 * counters, images and geometry between these methods and the frame loop.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.util.Hashtable;
import java.util.Vector;

public final class LevelController {
	/**
	 * Fixed-point positions filled by loadPath. Cells flagged selected are not drawn as road and
	 * are thinned to every other cell.
	 */
	static Point[] pathCells;   // interpolated cell positions along the path
	static Point[] pathStarts;  // segment start positions (for hole markers)
	/**
	 * Screen-sized image created once by loadAssets and kept by resetAssets. render copies it each
	 * frame, and update compares its size with the screen.
	 */
	static GameImage backBuffer;
	static GameGraphics bufferGraphics;
	static GameImage[] scarabFrames;
	static GameImage[][] ballFrames;
	static GameImage[] miniBallFrames;
	static GameImage[][] bonusFrames;
	static GameImage[][] fireBallFrames;
	static GameImage[] ball10Frames;
	static GameImage[] explosionFrames;
	static GameImage[][] effRoadFrames;
	static GameImage[] effRoadImages;
	static GameImage[] effBoomFrames;
	static GameImage[] holeColorImages;
	static GameImage[] coinFrames;
	static GameImage[] newCoinFrames;
	static GameImage[] kernelFrames;
	static GameImage gunUpImage;
	static GameImage gunDownImage;
	static GameImage gunLeftImage;
	static GameImage gunRightImage;
	/**
	 * render does nothing and update only sets this flag until it is true, so the first update
	 * call spends its frame enabling later ones.
	 */
	static boolean started = false;
	/**
	 * Replaced in loadPath by the path's first point, scaled into the playfield and offset by minX
	 * and minY in fixed point.
	 */
	static Point startPoint = new Point(10, 10);
	private static boolean assetsLoaded = false;
	/**
	 * Fixed-point factor fieldWidth / 500 computed in loadPath; scaleY does the same with
	 * fieldHeight.
	 */
	private static int scaleX = 1 << 16;
	private static int scaleY = 1 << 16;
	/**
	 * These four start as pixels. loadPath reassigns them in pixels and then converts them in
	 * place to fixed point, so after loadPath they must be read as fixed point.
	 */
	static int minX = 5;
	static int minY = 5;
	static int fieldWidth = 5;
	static int fieldHeight = 5;
	/**
	 * Counted in the playfield bounds and in the landscape test in loadPath.
	 */
	static int topBarHeight = -1;
	/**
	 * One kind from 0 to 3 per path, 35 entries, indexed by path number. loadPath uses the kind to
	 * pick phase and axis swap, and pickSurvivalPath uses it to choose the next survival path.
	 */
	private static int[] kindTable = new int[]{0, 0, 2, 1, 1, 1, 1, 0, 2, 2, 0, 1, 0, 2, 3, 0, 0, 1, 0, 0, 0, 1, 2, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0};
	private static boolean landscape = false;
	/**
	 * Colour offset triples for SpritePack.setTint. drawLevel selects a row with tintIndex while
	 * the level background is drawn.
	 */
	static int[][] levelTints = new int[][]{{19, 26, 0}, {-42, 8, 5}, {89, -13, -6}, {-158, -39, -2}, {-158, -39, -42}};
	/**
	 * States 0 to 8 of the machine in update. The start value 6 makes the first update reset
	 * score, level and lives.
	 */
	static int gameState = 6;
	/**
	 * Points per extra life, checked in update state 2.
	 */
	private static int scoreStep = 50000;
	static int level = 0;
	static int totalScore = 0;
	static int levelScore = 0;
	static int lastScore = 0;
	static int stepMultiplier = 1;
	static int lives = 0;
	static int chainCount = 0;
	static int bonusCount = 0;
	static int coinsCollected = 0;
	static int explosionCount = 0;
	static int ballsDestroyed = 0;
	static int comboCount = 0;
	static int wrongShots = 0;
	static int chainTotal = 0;
	static int fillPercent = 25;
	static int colorCount = GameMain.difficulty == 0 ? 3 : (GameMain.difficulty == 1 ? 4 : 5);
	static boolean survivalMode = false;
	static boolean paused = false;
	/**
	 * Path index used in place of the level number while survivalMode is set. pickSurvivalPath
	 * replaces it after a survival round.
	 */
	static int survivalPath = SettingsLoader.randomBelow(35);

	/**
	 * Drops every sprite reference except backBuffer and clears assetsLoaded. The next startLevel,
	 * or render in state 1 or 2, then reloads them through loadAssets.
	 */
	static void resetAssets() {
		kernelFrames = null;
		newCoinFrames = null;
		coinFrames = null;
		holeColorImages = null;
		effBoomFrames = null;
		effRoadImages = null;
		explosionFrames = null;
		ball10Frames = null;
		miniBallFrames = null;
		scarabFrames = null;
		effRoadFrames = null;
		fireBallFrames = null;
		bonusFrames = null;
		ballFrames = null;
		gunRightImage = gunLeftImage = gunDownImage = gunUpImage = null;
		assetsLoaded = false;
		ZZZ.gcAndSleep(10L);
	}

	/**
	 * Builds a level: assets, path, chain, then the baked background, reporting progress from 0 to
	 * 101 and finally -1. Example: difficulty 1 at level 12 gives fillPercent 25 + 25 + 12 = 62
	 * and colorCount 4 + 12 / 10 = 5. In survival mode it gives fillPercent 31 and 4 + 4 = 8
	 * colours, capped to 7.
	 */
	private static void startLevel(int levelNumber) {
		GameMain.setProgress(0);
		loadAssets();
		GameMain.setProgress(30);
		// Only 35 paths exist, so level numbers wrap around.
		int pathIndex = levelNumber % 35;
		if (survivalMode) {
			pathIndex = survivalPath % 35;
		}

		int speed;
		if (GameMain.difficulty == 0) {
			speed = 15;
		} else if (GameMain.difficulty == 1) {
			speed = 25;
		} else {
			speed = 50;
		}

		speed += 25;
		fillPercent = speed;
		colorCount = GameMain.difficulty == 0 ? 3 : (GameMain.difficulty == 1 ? 4 : 5);
		fillPercent += levelNumber;
		if (survivalMode) {
			fillPercent >>= 1;
			colorCount += levelNumber / 3;
		} else {
			colorCount += levelNumber / 10;
		}

		if (colorCount > 7) {
			colorCount = 7;
		}

		// Must come before drawLevel, which reads the pathCells and pathStarts this fills.
		loadPath(pathIndex, colorCount);
		Chain.buildChain(fillPercent);
		// The decoration set, background tile and tint row are random, so replaying a level can
		// look different.
		int decorSet = SettingsLoader.randomBelow(9);
		int backIndex = SettingsLoader.randomBelow(5);
		int tintIndex = SettingsLoader.randomBelow(4);
		GameMain.setProgress(50);
		drawLevel(decorSet, backIndex, tintIndex);
		GameMain.setProgress(101);
		GameMain.setProgress(-1);
		started = true;
	}

	/**
	 * Reads the path resource: two shorts give the start point, then each record holds two signed
	 * byte deltas and a boolean toggle. The deltas, stored in a 500x500 space, are scaled to the
	 * playfield and cut into per-unit cells. The per-level score counters are reset first.
	 */
	private static void loadPath(int pathIndex, int kinds) {
		levelScore = 0;
		lastScore = 0;
		stepMultiplier = 1;
		chainCount = 0;
		// Landscape when the screen width exceeds the height less half the top bar.
		landscape = TouchControls.screenWidth > TouchControls.screenHeight - (topBarHeight >> 1);
		// when set, the path data is read with x and y exchanged
		boolean swapAxes = landscape;
		Vector segments = new Vector();
		ByteArrayInputStream pathStream = new ByteArrayInputStream(SettingsLoader.findResourceBytes("dataBin.pack", "" + pathIndex));
		DataInputStream pathData = new DataInputStream(pathStream);

		try {
			// phase is passed to Chain.startLevel and sets which pair of gun images the field
			// bounds leave room for.
			int phase = SettingsLoader.randomBelow(4);
			if (pathIndex < kindTable.length) {
				phase = SettingsLoader.randomBelow(2);
				// Kinds 1 and 2 take phase 0 or 1 when landscape is set and 2 or 3 otherwise;
				// kinds 0 and 3 do the opposite. Kinds 2 and 3 also read the path with axes
				// exchanged relative to landscape.
				switch (kindTable[pathIndex]) {
					case 1:
						swapAxes = landscape;
						phase += landscape ? 0 : 2;
						break;
					case 2:
						swapAxes = !landscape;
						phase += landscape ? 0 : 2;
						break;
					case 3:
						swapAxes = !landscape;
						phase += landscape ? 2 : 0;
						break;
					default:
						swapAxes = landscape;
						phase += landscape ? 2 : 0;
				}
			}

			// Runs before the field bounds below are set, using the phase and colour count.
			Chain.startLevel(phase, kinds, true);
			// Phases 0 and 1 reserve height for gunUpImage and gunDownImage. Phases 2 and 3
			// reserve width for gunLeftImage and gunRightImage. Both need loadAssets to have run.
			if (phase == 0 || phase == 1) {
				minX = 5;
				fieldWidth = TouchControls.screenWidth - minX - 5;
				minY = gunUpImage.getHeight() + 5 + topBarHeight;
				fieldHeight = TouchControls.screenHeight - minY - 5 - gunDownImage.getHeight() - topBarHeight;
			} else {
				minX = gunLeftImage.getWidth() + 5;
				fieldWidth = TouchControls.screenWidth - minX - 5 - gunRightImage.getWidth();
				minY = topBarHeight + 5;
				fieldHeight = TouchControls.screenHeight - minY - 5 - topBarHeight;
			}

			// path coordinates are stored in a 500x500 space and scaled to the playfield in fixed point
			scaleX = SettingsLoader.fixedDivide(SettingsLoader.intToFixed(fieldWidth), SettingsLoader.intToFixed(500));
			scaleY = SettingsLoader.fixedDivide(SettingsLoader.intToFixed(fieldHeight), SettingsLoader.intToFixed(500));
			// Converted after the scale is computed, because the divisions above need pixel
			// values.
			minX = SettingsLoader.intToFixed(minX);
			minY = SettingsLoader.intToFixed(minY);
			fieldWidth = SettingsLoader.intToFixed(fieldWidth);
			fieldHeight = SettingsLoader.intToFixed(fieldHeight);
			// The first record is absolute. Every later record is a delta from the previous point.
			short first = pathData.readShort();
			short second = pathData.readShort();
			int startX = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(swapAxes ? second : first), scaleX) + minX;
			int startY = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(swapAxes ? first : second), scaleY) + minY;
			startPoint = new Point(startX, startY);

			try {
				boolean selected = false;
				// At end of stream read() returns -1 instead of throwing, so the loop ends when
				// readBoolean throws EOFException, and a trailing partial record is dropped.
				while (true) {
					byte byteA = (byte) pathData.read();
					byte byteB = (byte) pathData.read();
					int dx = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(swapAxes ? byteB : byteA), scaleX);
					int dy = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(swapAxes ? byteA : byteB), scaleY);
					// The flag toggles the state instead of setting it, so flags false, true,
					// false, true give selected false, true, true, false.
					if (pathData.readBoolean()) {
						selected = !selected;
					}
					segments.addElement(new Point(dx, dy, selected));
				}
			} catch (EOFException endOfData) {
				// end of path data
			} finally {
				pathData.close();
				pathStream.close();
			}
		} catch (Exception error) {
			error.printStackTrace();
		}

		// Target points come from the resource named "c" plus the path index, as pairs of shorts
		// scaled like the start point.
		ByteArrayInputStream targetStream = new ByteArrayInputStream(SettingsLoader.findResourceBytes("dataBin.pack", "c" + pathIndex));
		DataInputStream targetData = new DataInputStream(targetStream);

		try {
			// Targets from the previous level are cleared before reading.
			Chain.targets.removeAllElements();

			try {
				while (true) {
					int[] target = new int[2];
					short first = targetData.readShort();
					short second = targetData.readShort();
					target[0] = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(swapAxes ? second : first), scaleX) + minX;
					target[1] = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(swapAxes ? first : second), scaleY) + minY;
					Chain.targets.addElement(target);
				}
			} catch (EOFException endOfData) {
				// end of target data
			} finally {
				targetData.close();
				targetStream.close();
			}
		} catch (Exception error) {
			error.printStackTrace();
		}

		// Cumulative length intervals per segment. Lengths 3 and 4 give (0,3) and (3,7).
		Vector offsets = new Vector();
		Point origin = new Point(0, 0);
		int index = 0;
		int length = 0;

		for (length = 0; index < segments.size(); ++index) {
			int next = length + Point.distance(origin, (Point) segments.elementAt(index));
			offsets.addElement(new Point(length, next));
			length = next;
		}

		Vector cells = new Vector();
		Vector starts = new Vector();
		Point position = startPoint.copy();
		boolean lastSelected = false;

		try {
			for (int i = 0; i < segments.size(); ++i) {
				// steps is the segment length made an integer. A segment whose length rounds to 0
				// is skipped entirely, and its displacement is not added to position either.
				int steps = SettingsLoader.fixedToInt(Point.distance(origin, (Point) segments.elementAt(i)));
				if (steps != 0) {
					Point segment = (Point) segments.elementAt(i);
					// Splits the segment into steps equal pieces, giving one cell per piece.
					Point stepVector = segment.divide(steps);
					Point cell = position.copy();
					cell.selected = segment.selected;
					// A new start marker is recorded where the selected state changes, and at
					// index 0 when the first segment is not empty. The marker holds the position
					// before the first step.
					if (segment.selected != lastSelected || i == 0) {
						lastSelected = segment.selected;
						starts.addElement(cell.copy());
					}

					// Each cell is added after its step, so a segment contributes its end point
					// but not its own start point.
					for (int s = 0; s < steps; ++s) {
						cells.addElement(cell.plus(stepVector));
						cell.addInPlace(stepVector);
					}

					// position advances by the whole segment rather than by the summed steps, so
					// rounding in stepVector does not carry into the next segment.
					position.addInPlace(segment);
				}
			}
		} catch (Exception error) {
			error.printStackTrace();
		}

		// thin out runs of selected cells
		int runLength = 0;
		boolean inRun = false;

		for (int i = 0; i < cells.size(); ++i) {
			if (((Point) cells.elementAt(i)).selected) {
				if (inRun) {
					++runLength;
					if (runLength > 1 && runLength < 3) {
						cells.removeElementAt(i);
						--i;
					} else if (runLength >= 3) {
						runLength = 1;
					}
				} else {
					runLength = 1;
					inRun = true;
				}
			} else {
				runLength = 0;
				inRun = false;
			}
		}

		// The vectors are copied into fixed arrays for fast indexed reads by drawing and update
		// code.
		pathCells = new Point[cells.size()];
		pathStarts = new Point[starts.size()];
		cells.copyInto(pathCells);
		starts.copyInto(pathStarts);
	}

	/**
	 * Bakes the level into backBuffer in layers: tinted background and decorations, hole markers,
	 * road edges, road centres, and hole tops over the road. The bars are drawn last without tint.
	 * Effects left from the previous level are cleared first.
	 */
	private static void drawLevel(int decorSet, int backIndex, int tintIndex) {
		Effect.effects.removeAllElements();
		ZZZ.gcAndSleep(50L);
		SpritePack pack = new SpritePack("gameBack.pack");
		// The tint is set before the background images are taken, and it is reset to zero before
		// the bar images are taken at the end.
		SpritePack.setTint(levelTints[tintIndex][0], levelTints[tintIndex][1], levelTints[tintIndex][2], false);
		GameMain.setProgress(55);
		drawDecorations(pack, backIndex, decorSet);
		GameMain.setProgress(60);
		ZZZ.gcAndSleep(50L);
		GameImage[] roadCenters = pack.takeImages("roadC", true);
		GameImage[] roadEdges = pack.takeImages("road-", true);
		GameImage holeIn = pack.takeImage("holeIn", true);
		GameImage holeOut = pack.takeImage("holeOut", true);
		GameImage holeUp = pack.takeImage("holeUP", true);
		GameMain.setProgress(65);
		int colorIndex = 1;

		// Even marker indexes draw holeOut and odd ones holeIn. Interior markers get a colour
		// overlay, and colorIndex advances after even indexes, so markers 1 and 2 share colour 1
		// and markers 3 and 4 share colour 2, wrapping modulo 7.
		for (int i = 0; i < pathStarts.length; ++i) {
			Point start = pathStarts[i];
			int x = SettingsLoader.fixedToInt(start.posX);
			int y = SettingsLoader.fixedToInt(start.posY);
			bufferGraphics.drawImage((i & 1) == 0 ? holeOut : holeIn, x, y, 3);
			if (i > 0 && i < pathStarts.length - 1) {
				bufferGraphics.drawImage(holeColorImages[colorIndex % 7], x, y, 3);
				if ((i & 1) == 0) {
					++colorIndex;
				}
			}

			// Effect 18 is spawned at the first and the last marker.
			if (i == pathStarts.length - 1) {
				Effect.spawn(18, x, y, 0);
			}

			if (i == 0) {
				Effect.spawn(18, x, y, 0);
			}
		}

		ZZZ.gcAndSleep(50L);
		GameMain.setProgress(70);

		// Each edge image is stamped under every non-selected cell except the last before any
		// centre is drawn, so centres cover the inner edges of neighbouring cells. Progress runs
		// from 70 to 79.
		for (int i = 0; i < roadEdges.length; ++i) {
			for (int c = 0; c < pathCells.length - 1; ++c) {
				Point cell = pathCells[c];
				if (!cell.selected) {
					bufferGraphics.drawImage(roadEdges[i], SettingsLoader.fixedToInt(cell.posX), SettingsLoader.fixedToInt(cell.posY), 3);
				}
			}

			GameMain.setProgress(i * 10 / roadEdges.length + 70);
		}

		for (int c = 0; c < pathCells.length; ++c) {
			Point cell = pathCells[c];
			if (!cell.selected) {
				// nextInt() % n lies between -(n-1) and n-1, so Math.abs gives a valid random
				// index into roadCenters.
				bufferGraphics.drawImage(roadCenters[Math.abs(SettingsLoader.random.nextInt() % roadCenters.length)], SettingsLoader.fixedToInt(cell.posX), SettingsLoader.fixedToInt(cell.posY), 3);
			}
		}

		ZZZ.gcAndSleep(50L);
		GameMain.setProgress(90);
		int upColorIndex = 1;

		// holeUp is drawn after the road so hole rims cover it, with the same colour pairing as
		// the first marker pass.
		for (int i = 0; i < pathStarts.length; ++i) {
			Point start = pathStarts[i];
			int x = SettingsLoader.fixedToInt(start.posX);
			int y = SettingsLoader.fixedToInt(start.posY);
			bufferGraphics.drawImage(holeUp, x, y, 3);
			if (i > 0 && i < pathStarts.length - 1) {
				bufferGraphics.drawImage(holeColorImages[upColorIndex % 7], x, y, 3);
				if ((i & 1) == 0) {
					++upColorIndex;
				}
			}
		}

		ZZZ.gcAndSleep(50L);
		GameMain.setProgress(95);
		// Tint is cleared so the bars keep their own colours.
		SpritePack.setTint(0, 0, 0, false);
		GameImage topBar = pack.takeImage("gBarU", true);
		GameImage bottomBar = pack.takeImage("gBarD", true);

		// Top and bottom bars are tiled across the full screen width.
		for (int x = 0; x < TouchControls.screenWidth; x += topBar.getWidth()) {
			bufferGraphics.drawImage(topBar, x, 0, 20);
			bufferGraphics.drawImage(bottomBar, x, TouchControls.screenHeight, 36);
		}

		// Corner and centre bar pieces are added only when Level.usePacks is set.
		if (Level.usePacks) {
			ZZZ.gcAndSleep(50L);
			GameMain.setProgress(96);
			topBar = pack.takeImage("gBarLU", true);
			bottomBar = pack.takeImage("gBarLD", true);
			bufferGraphics.drawImage(topBar, 0, 0, 20);
			bufferGraphics.drawImage(bottomBar, 0, TouchControls.screenHeight, 36);
			ZZZ.gcAndSleep(50L);
			GameMain.setProgress(97);
			topBar = pack.takeImage("gBarRU", true);
			bottomBar = pack.takeImage("gBarRD", true);
			bufferGraphics.drawImage(topBar, TouchControls.screenWidth, 0, 24);
			bufferGraphics.drawImage(bottomBar, TouchControls.screenWidth, TouchControls.screenHeight, 40);
			ZZZ.gcAndSleep(50L);
			GameMain.setProgress(98);
			bottomBar = pack.takeImage("gBarCD", true);
			bufferGraphics.drawImage(bottomBar, TouchControls.screenWidth >> 1, TouchControls.screenHeight, 33);
		}

		ZZZ.gcAndSleep(50L);
		GameMain.setProgress(99);
	}

	/**
	 * Draws the current gameState and also handles touches on the state 4 labels. For states 1 and
	 * 2 it first reloads any assets that resetAssets released.
	 */
	static void render(GameGraphics g) {
		if (started) {
			if (!assetsLoaded && (gameState == 1 || gameState == 2)) {
				loadAssets();
				GameMain.setProgress(101);
				GameMain.setProgress(-1);
			}

			switch (gameState) {
				case 1:
					g.drawImage(backBuffer, 0, 0, 20);
					Effect.drawAll(g);
					break;
				case 2:
					g.drawImage(backBuffer, 0, 0, 20);
					Chain.draw(g);
					Chain.drawGun(g);
					Effect.drawAll(g);
					// Shows lives - 1, so the life in play is not counted, and the score includes
					// the running level score.
					GameMain.smallFont.draw(g, "# x " + (lives - 1), 3, 0, 20);
					GameMain.smallFont.draw(g, "" + (totalScore + levelScore), TouchControls.screenWidth - 4, 0, 24);
					break;
				case 3:
				case 5:
				case 6:
				case 7:
				case 8:
				default:
					break;
				case 4:
					if (backBuffer != null) {
						g.drawImage(backBuffer, 0, 0, 20);
						Level.draw(g);
						int margin = 0;
						// BBSofts swaps the Next and Menu labels between the bottom-left and
						// bottom-right corners.
						if (SettingsLoader.getBoolean("BBSofts", false)) {
							margin = TouchControls.screenWidth / 6;
							GameMain.smallFont.draw(g, SettingsLoader.getString("strNext"), margin + 3, TouchControls.screenHeight, 36);
							GameMain.smallFont.draw(g, SettingsLoader.getString("strMenu"), TouchControls.screenWidth - 4 - margin, TouchControls.screenHeight, 40);
						} else {
							GameMain.smallFont.draw(g, SettingsLoader.getString("strMenu"), 3, TouchControls.screenHeight, 36);
							GameMain.smallFont.draw(g, SettingsLoader.getString("strNext"), TouchControls.screenWidth - 4 - margin, TouchControls.screenHeight, 40);
						}

						// Each label gets a hit box 72 pixels tall at the bottom of the screen, at
						// least 72 wide and centred on the label, clamped to the screen. For
						// example, a 40-wide label at x 200 becomes box x 184, width 72. A hit
						// sets softFlagS for Next or softFlagR for Menu and resets pointerState so
						// one touch acts once.
						if (TouchControls.pointerState == 1 || TouchControls.pointerState == 2) {
							int nextWidth = GameMain.smallFont.getWidth(SettingsLoader.getString("strNext"));
							int nextX;
							if (SettingsLoader.getBoolean("BBSofts", false)) {
								nextX = margin + 3;
							} else {
								nextX = TouchControls.screenWidth - 4 - margin - nextWidth;
							}

							int top = TouchControls.screenHeight - 72;
							if (nextWidth < 72) {
								nextX = nextX + (nextWidth >> 1) - 36;
								nextWidth = 72;
							}

							if (nextX < 0) {
								nextX = 0;
							}

							if (nextX + nextWidth > TouchControls.screenWidth) {
								nextX = TouchControls.screenWidth - nextWidth;
							}

							if (TouchControls.contains(nextX, top, nextX + nextWidth, top + 72)) {
								SettingsLoader.softFlagS = true;
								TouchControls.pointerState = 0;
							}

							int menuWidth = GameMain.smallFont.getWidth(SettingsLoader.getString("strMenu"));
							int menuX;
							if (SettingsLoader.getBoolean("BBSofts", false)) {
								menuX = TouchControls.screenWidth - 4 - margin - menuWidth;
							} else {
								menuX = margin + 3;
							}

							if (menuWidth < 72) {
								menuX = menuX + (menuWidth >> 1) - 36;
								menuWidth = 72;
							}

							if (menuX < 0) {
								menuX = 0;
							}

							if (menuX + menuWidth > TouchControls.screenWidth) {
								menuX = TouchControls.screenWidth - menuWidth;
							}

							if (TouchControls.contains(menuX, top, menuX + menuWidth, top + 72)) {
								SettingsLoader.softFlagR = true;
								TouchControls.pointerState = 0;
							}
						}
					}
			}

		}
	}

	/**
	 * Tiles the chosen background, then reads records from the resource named "m" plus decorSet.
	 * Each record is one byte for the image index and two shorts for a position in 500x500 screen
	 * space. Decor images are taken on first use and cached in a 50-slot array.
	 */
	static void drawDecorations(SpritePack pack, int backIndex, int decorSet) {
		GameImage background = pack.getImage("back" + backIndex);
		pack.discardImages("back");
		GameImage[] decorImages = new GameImage[50];
		ZZZ.gcAndSleep(10L);

		for (int y = 0; y < TouchControls.screenHeight; y += background.getHeight()) {
			for (int x = 0; x < TouchControls.screenWidth; x += background.getWidth()) {
				bufferGraphics.drawImage(background, x, y, 20);
			}
		}

		String resourceName = "m" + decorSet;
		ByteArrayInputStream decorStream = new ByteArrayInputStream(SettingsLoader.findResourceBytes("dataBin.pack", resourceName));
		DataInputStream decorData = new DataInputStream(decorStream);

		try {
			int decorScaleX = SettingsLoader.fixedDivide(SettingsLoader.intToFixed(TouchControls.screenWidth), SettingsLoader.intToFixed(500));
			int decorScaleY = SettingsLoader.fixedDivide(SettingsLoader.intToFixed(TouchControls.screenHeight), SettingsLoader.intToFixed(500));

			try {
				while (true) {
					// At end of stream read() gives -1, so the end is found when readShort then
					// throws EOFException.
					int decorIndex = decorData.read();
					int x = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(decorData.readShort()), decorScaleX);
					int y = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(decorData.readShort()), decorScaleY);
					if (decorImages[decorIndex] == null) {
						decorImages[decorIndex] = pack.takeImage("decor" + decorIndex, true);
					}

					// The check skips indexes whose image the pack could not supply.
					if (decorImages[decorIndex] != null) {
						bufferGraphics.drawImage(decorImages[decorIndex], SettingsLoader.fixedToInt(x), SettingsLoader.fixedToInt(y), 3);
					}
				}
			} catch (EOFException endOfData) {
				// end of decoration data
			}
		} catch (Exception error) {
			// broken decoration data is skipped
		} finally {
			try {
				decorData.close();
				decorStream.close();
			} catch (Exception closeError) {
			}
		}

		ZZZ.gcAndSleep(100L);
	}

	/**
	 * Starts from a random value and compares a platform property, or the application property
	 * when that is null, against a '@'-separated list decoded from setting "PME". The first loop
	 * tests every entry but the last as a prefix, and the second tests all entries for equality.
	 * On a match the negated value is stored in settings. A null property ends in the catch and
	 * returns the unnegated value.
	 */
	static int checkSystemProperty() {
		Hashtable settings = SettingsLoader.settings;
		int offset = SettingsLoader.widthKey;
		int result = SettingsLoader.randomInRange();

		try {
			String property = System.getProperty(new String(SettingsLoader.microEditionPlatformKey));
			String appProperty = MidletBase.getProperty(new String(SettingsLoader.microEditionVersionKey));
			if (property == null) {
				property = appProperty;
			}

			String[] entries = SettingsLoader.splitString(new String(SettingsLoader.hexToBytes(SettingsLoader.getString("PME"), offset, false)), '@');
			boolean found = false;

			int i;
			for (i = 0; i < entries.length - 1; ++i) {
				if (property.startsWith(entries[i])) {
					found = true;
					break;
				}
			}

			if (!found) {
				for (i = 0; i < entries.length; ++i) {
					if (entries[i].equals(property)) {
						found = true;
						break;
					}
				}
			}

			if (found) {
				String key = new String(SettingsLoader.microEditionPlatformKey);
				String prefix = "";
				if (found) {
					result = -result;
				}

				settings.put(key, prefix + result);
			}

			// When the property equals the value for microEditionSdkKey, a fresh random value is
			// returned and nothing more is stored.
			if (property.equals(MidletBase.getProperty(new String(SettingsLoader.microEditionSdkKey)))) {
				return SettingsLoader.randomInRange();
			}

			settings.put(appProperty, "" + result);
			return result;
		} catch (Exception error) {
		}

		return result;
	}

	/**
	 * Picks a random path index by rejection. When current is 0 or 3 it takes a path of kind 1 or
	 * 2, otherwise one of kind 0 or 3. kindTable holds every kind, so both loops can end.
	 */
	private static int pickSurvivalPath(int current) {
		int picked = SettingsLoader.randomBelow(35);
		if (current == 0 || current == 3) {
			while (kindTable[picked] != 1 && kindTable[picked] != 2) {
				picked = SettingsLoader.randomBelow(35);
			}
		} else {
			while (kindTable[picked] != 0 && kindTable[picked] != 3) {
				picked = SettingsLoader.randomBelow(35);
			}
		}

		return picked;
	}

	/**
	 * Advances gameState once per frame. State 0 starts a level, 1 hands over to play, 2 is play,
	 * 3 prepares the next level, 4 waits for Next, 5 shows results, 6 starts a new game, 7 enters
	 * a name, and 8 handles a lost life.
	 */
	static void update() {
		if (started) {
			// If the screen size no longer matches backBuffer, a warning is shown and
			// GameMain.state becomes 21 instead of advancing the game.
			if (backBuffer != null && (backBuffer.getWidth() != TouchControls.screenWidth || backBuffer.getHeight() != TouchControls.screenHeight)) {
				MenuController.showText("strWarning", BitmapFont.format(SettingsLoader.getString("sizeChangeText"), new Object[]{ZZZ.version}), "strMenu", null);
				GameMain.state = 21;
			} else {
				int spawned;
				long[] slot;
				switch (gameState) {
					case 0:
						// The last element of Level.slots is a long array whose element 10 is
						// decremented in survival mode or when level exceeds element 2.
						slot = (long[]) Level.slots[Level.slots.length - 1];
						GameMain.playSound(GameMain.trackLevelWin, 1);
						if (survivalMode || (long) level > slot[2]) {
							--slot[10];
						}

						spawned = 0;

						// Spawns effect 1 on every non-selected cell, stepping 2 * Chain.step
						// cells. The third argument -(spawned >> 1) gives spawns 0 and 1 the value
						// 0 and spawns 2 and 3 the value -1.
						for (int i = 0; i < pathCells.length; i += Chain.step << 1) {
							Point cell = pathCells[i];
							if (!cell.selected) {
								Effect.spawn(1, SettingsLoader.fixedToInt(cell.posX), SettingsLoader.fixedToInt(cell.posY), -(spawned >> 1));
								++spawned;
							}
						}

						stepMultiplier = 1;
						chainCount = 0;
						chainTotal = 0;
						wrongShots = 0;
						comboCount = 0;
						ballsDestroyed = 0;
						explosionCount = 0;
						coinsCollected = 0;
						bonusCount = 0;
						levelScore = 0;
						gameState = 1;
						break;
					case 1:
						gameState = 2;
						TouchControls.captureTiltOrigin();
						TouchControls.idleTime = 0L;
						break;
					case 2:
						// A true result ends the round, and Chain.won tells whether it was won.
						if (Chain.update()) {
							if (Chain.won) {
								if (!survivalMode) {
									++level;
									if (SettingsLoader.getBoolean("deinitGameGfx", false)) {
										resetAssets();
									}

									gameState = 5;
								} else if (levelScore >= (GameMain.difficulty + 1) * 30000) {
									totalScore += levelScore;
									++lives;
									++level;
									survivalPath = pickSurvivalPath(survivalPath);
									SettingsLoader.resetKeyStates();
									startLevel(level);
									gameState = 0;
								} else {
									++fillPercent;
									Chain.buildChain(fillPercent);
									Chain.startLevel(Chain.gunSide, Chain.kindCount, false);
								}
							} else {
								--lives;
								if (SettingsLoader.getBoolean("isGameSBL", false) && lives <= 0) {
									GameMain.state = 30;
								}

								gameState = 8;
							}
						} else {
							// an extra life for every scoreStep points
							if ((totalScore + lastScore) / scoreStep < (totalScore + levelScore) / scoreStep) {
								++lives;
								Effect.spawnBurst(GameMain.smallFont.getHeight() << 1, GameMain.smallFont.getHeight() >> 1);
							}

							lastScore = levelScore;
						}

						// Debug keys: star rebuilds the current level and 0 skips to the next one.
						if (SettingsLoader.cheatActive) {
							if (SettingsLoader.keyStarDown) {
								SettingsLoader.resetKeyStates();
								landscape = !landscape;
								startLevel(level);
								gameState = 0;
							}

							if (SettingsLoader.key0Down) {
								SettingsLoader.resetKeyStates();
								++level;
								startLevel(level);
								gameState = 0;
							}
						}
						break;
					case 3:
						// A normal game shows the Level screen before play. Survival mode starts
						// the next path directly.
						if (!survivalMode) {
							Level.loadLevel(level);
							gameState = 4;
						} else {
							startLevel(level);
							gameState = 0;
						}
						break;
					case 4:
						// The key or the touch flag set in render starts the level and leaves the
						// Level screen.
						if (SettingsLoader.key5Down || SettingsLoader.softFlagS) {
							SettingsLoader.resetKeyStates();
							Level.clearLevel();
							startLevel(level);
							gameState = 0;
						}

						Level.tick();
						break;
					// Adds the level score to the total. A normal won level below 35 also earns
					// lives * 5000 * 2^difficulty, for example 3 * 5000 * 2 = 30000 on difficulty
					// 1. level was already raised in state 2, so level 35 here means the last path
					// was completed.
					case 5:
						SettingsLoader.resetKeyStates();
						GameMain.state = 10;
						totalScore += levelScore;
						if (!survivalMode) {
							if (Chain.won && level < 35) {
								totalScore += lives * 5000 * (1 << GameMain.difficulty);
								levelScore += lives * 5000 * (1 << GameMain.difficulty);
							}

							int failed = Chain.won ? 0 : 1;
							String text = "";
							if (failed != 0) {
								text = SettingsLoader.getString("resultGOvr") + "$$";
							}

							if (Chain.won && level == 35) {
								text = SettingsLoader.getString("resultGWin") + "$$";
							}

							text = text + SettingsLoader.getString("resultText");
							String levelText = "" + level;
							String statusText = Chain.won ? SettingsLoader.getString("resultLvOk") : SettingsLoader.getString("resultLvNO");
							String levelScoreText = "" + levelScore;
							String totalScoreText = "" + totalScore;
							// The ten format arguments fill the result text in this order: level,
							// status, level score, total, coins, bonuses, explosions, combos,
							// wrong shots and chain total.
							MenuController.showText("strResult", BitmapFont.format(text, new Object[]{levelText, statusText, levelScoreText, totalScoreText, "" + coinsCollected, "" + bonusCount, "" + explosionCount, "" + comboCount, "" + wrongShots, "" + chainTotal}), "strMenu", "strNext");
							levelScore = 0;
							if (Chain.won && level < 35) {
								GameMain.saveGame();
								gameState = 3;
								GameMain.playSound(GameMain.trackShot, 1);
							} else {
								if (failed != 0) {
									gameState = 7;
									GameMain.playSound(GameMain.trackFault, 1);
								} else {
									gameState = 7;
									GameMain.playSound(GameMain.trackMain, 1);
								}
							}
						} else if (Chain.won) {
							GameMain.saveGame();
							SettingsLoader.resetKeyStates();
							GameMain.playSound(GameMain.trackShot, 1);
							startLevel(level);
							gameState = 0;
						} else {
							MenuController.showText("strResult", BitmapFont.format(SettingsLoader.getString("resultSurv"), new Object[]{"" + totalScore}), "strMenu", "strNext");
							levelScore = 0;
							gameState = 7;
							GameMain.playSound(GameMain.trackFault, 1);
						}
						break;
					// Resets the game. lives comes from setting iDefLifes, 3 by default.
					case 6:
						Chain.queue.removeAllElements();
						totalScore = 0;
						level = 0;
						lives = SettingsLoader.getInt("iDefLifes", 3);
						if (!survivalMode) {
							gameState = 3;
						} else {
							SettingsLoader.resetKeyStates();
							startLevel(level);
							gameState = 0;
						}
						break;
					// Opens name entry, then returns to state 6 so the next game starts fresh.
					case 7:
						MenuController.showNameEntry();
						GameMain.state = 11;
						gameState = 6;
						GameMain.saveGame();
						break;
					// With lives left, the chain is rebuilt on the same path and play resumes.
					// Otherwise the game moves to the results state 5 with Chain.won still false.
					case 8:
						if (lives > 0) {
							GameMain.saveGame();
							Chain.buildChain(fillPercent);
							Chain.startLevel(Chain.gunSide, Chain.kindCount, false);
							gameState = 2;
						} else {
							if (SettingsLoader.getBoolean("deinitGameGfx", false)) {
								resetAssets();
							}

							++level;
							survivalPath = pickSurvivalPath(survivalPath);
							gameState = 5;
							GameMain.saveGame();
						}
				}
			}
		} else {
			// The first call only sets started, so the game loop begins on the next frame.
			started = true;
		}
	}

	/**
	 * Loads every game sprite once until resetAssets clears assetsLoaded, reporting progress from
	 * 5 to 29. It also sets Chain.spacing and Chain.step from sprite widths, so it must run before
	 * anything that reads them.
	 */
	private static void loadAssets() {
		if (!assetsLoaded) {
			// backBuffer survives resetAssets, so it is only created when missing.
			if (backBuffer == null) {
				backBuffer = GameImage.create(TouchControls.screenWidth, TouchControls.screenHeight);
				bufferGraphics = backBuffer.getGraphics();
			}

			SpritePack pack = new SpritePack("gfx.pack");
			scarabFrames = pack.getImages("scarab");
			ballFrames = new GameImage[10][];

			int i;
			for (i = 0; i < ballFrames.length; ++i) {
				ballFrames[i] = pack.getImages("ball" + i);
			}

			miniBallFrames = pack.getImages("miniBall");
			GameMain.setProgress(5);
			bonusFrames = new GameImage[7][0];

			for (i = 0; i < bonusFrames.length; ++i) {
				bonusFrames[i] = pack.getImages("bon" + i);
			}

			GameMain.setProgress(10);
			fireBallFrames = new GameImage[4][];

			for (i = 0; i < fireBallFrames.length; ++i) {
				fireBallFrames[i] = pack.getImages("fBall" + i);
			}

			ball10Frames = pack.getImages("ball10");
			coinFrames = pack.getImages("coin");
			newCoinFrames = pack.getImages("newCoin");
			gunUpImage = pack.getImage("gunU");
			gunDownImage = pack.getImage("gunD");
			gunLeftImage = pack.getImage("gunL");
			gunRightImage = pack.getImage("gunR");
			GameMain.setProgress(15);
			explosionFrames = pack.getImages("expl");
			effRoadImages = pack.getImages("effRoad");
			effRoadFrames = new GameImage[8][];
			// Slot 7 holds the untinted road effect from gfx.pack, while slots 0 to 6 receive
			// tinted copies from effects.pack below.
			effRoadFrames[7] = effRoadImages;
			effBoomFrames = pack.getImages("effBoom");
			// Seven colour offsets, one per road-effect and hole colour slot. Row 0 leaves the
			// image unchanged.
			int[][] tints = new int[][]{{0, 0, 0}, {-30, 50, 0}, {80, 50, 0}, {180, 50, 0}, {-90, 50, 0}, {0, -100, 30}, {0, -100, -30}};
			ZZZ.gcAndSleep(100L);
			SpritePack effectsPack = new SpritePack("effects.pack");
			kernelFrames = effectsPack.getImages("kernel");
			holeColorImages = new GameImage[7];

			// The tint is set before each pair of images is taken, so each copy carries row t's
			// colour.
			for (int t = 0; t < 7; ++t) {
				SpritePack.setTint(tints[t][0], tints[t][1], tints[t][2], false);
				effRoadFrames[t] = effectsPack.getImages("effRoad");
				holeColorImages[t] = effectsPack.getImage("holeColor");
				GameMain.setProgress(t * 9 / 7 + 20);
			}

			// Spacing is half the scarab width and step is half the ball width. update also uses
			// step to space the level-start effects.
			Chain.spacing = scarabFrames[0].getWidth() >> 1;
			Chain.step = ballFrames[0][0].getWidth() >> 1;
			ZZZ.gcAndSleep(10L);
			assetsLoaded = true;
		}
	}
}

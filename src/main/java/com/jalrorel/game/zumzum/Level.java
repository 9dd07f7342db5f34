/*
 * Holds the current story page in static state. loadLevel reads size and layout records from
 * dataBin.pack and draws the background and static page images into LevelController's back buffer.
 * It keeps the images that must be redrawn each frame (later pages, the artefact and animation
 * frames) in static fields. tick advances the frame counter that draw uses for blinking and
 * animation, and cheat keys may jump pages. loadLevel must run before draw, and clearLevel drops
 * the held images. verify derives a number from an application property and stored keys and
 * records it in the settings table.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

final class Level {
    /**
     * On regular pages the artefact blinks. On page 34 it is the image shown after the end
     * animation.
     */
    private static GameImage artefact;
    private static int[] artefactPos;
    /**
     * Filled only for pages 27 and later, which redraw their images every frame. Earlier pages are
     * drawn once into the back buffer.
     */
    private static GameImage[] pages;
    private static int[][] pagePos;
    private static GameImage[] animFrames;
    private static int[][] animPos;
    /**
     * Counts ticks since the page loaded. draw uses frame >> 1, so each animation image lasts two
     * ticks.
     */
    private static int frame = 0;
    private static int level = 0;
    /**
     * -1 means the map size has not been read. loadLevel reads it once and centres the map: offset
     * = (screen − map) / 2, so screen 480 with map 320 gives 80.
     */
    private static int mapWidth = -1;
    private static int mapHeight = -1;
    private static int offsetX = -1;
    private static int offsetY = -1;
    static boolean usePacks = true;
    public static final Object[] slots = new Object[3];

    static void clearLevel() {
        artefact = null;
        artefactPos = null;
        pages = null;
        pagePos = null;
        animFrames = null;
        animPos = null;
        ZZZ.gcAndSleep(50L);
    }

    /**
     * Pages above 34 are clamped to 34. Layout records ("ar" + page) hold a UTF string of
     * comma-separated image names, followed by one pair of shorts per name. Progress goes 0, then
     * 10 after the background, then 101 when done.
     */
    static void loadLevel(int pageNum) {
        clearLevel();
        ZZZ.gcAndSleep(50L);
        if (pageNum > 34) {
            pageNum = 34;
        }

        level = pageNum;
        // The artefact shown on a page is the last entry of the previous page's record. Page 0
        // uses its own record.
        int prevPage = pageNum > 0 ? pageNum - 1 : pageNum;
        ByteArrayInputStream dataStream;
        DataInputStream data;
        // The size is read only on the first load, because mapWidth stays set afterwards.
        if (usePacks && mapWidth == -1) {
            dataStream = new ByteArrayInputStream(SettingsLoader.findResourceBytes("dataBin.pack", "size"));
            data = new DataInputStream(dataStream);

            try {
                mapWidth = data.readShort();
                mapHeight = data.readShort();
                offsetX = (TouchControls.screenWidth - mapWidth) >> 1;
                offsetY = (TouchControls.screenHeight - mapHeight) >> 1;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    data.close();
                    dataStream.close();
                } catch (Exception ignored) {
                }

            }
        }

        GameMain.setProgress(0);
        frame = 0;
        loadBackground();
        ZZZ.gcAndSleep(50L);
        GameMain.setProgress(10);
        if (usePacks) {
            artefact = null;
            SpritePack pack = new SpritePack("artefact.pack");
            // Page 33 reads the previous record as one image name with a single position. Page 34
            // reads no "ar" record, and its artefact comes from "arEnd" below.
            if (pageNum > 32) {
                if (pageNum == 33) {
                    dataStream = new ByteArrayInputStream(
                            SettingsLoader.findResourceBytes("dataBin.pack", "ar" + prevPage));
                    data = new DataInputStream(dataStream);

                    try {
                        artefactPos = new int[2];
                        artefact = pack.getImage(data.readUTF());
                        artefactPos[0] = data.readShort();
                        artefactPos[1] = data.readShort();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            data.close();
                            dataStream.close();
                        } catch (Exception ignored) {
                        }

                    }
                }
            } else {
                String[] pageStrings = null;
                int[][] pagePositions = null;
                dataStream = new ByteArrayInputStream(
                        SettingsLoader.findResourceBytes("dataBin.pack", "ar" + prevPage));
                data = new DataInputStream(dataStream);

                try {
                    String pageStringsString = data.readUTF();
                    pageStrings = SettingsLoader.splitString(pageStringsString, ',');
                    pagePositions = new int[pageStrings.length][2];

                    for (int i = 0; i < pageStrings.length; ++i) {
                        pagePositions[i][0] = data.readShort();
                        pagePositions[i][1] = data.readShort();
                    }

                    artefact = pack.getImage(pageStrings[pageStrings.length - 1]);
                    artefactPos = pagePositions[pageStrings.length - 1];
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        data.close();
                        dataStream.close();
                    } catch (Exception ignored) {
                    }

                }

                dataStream = new ByteArrayInputStream(
                        SettingsLoader.findResourceBytes("dataBin.pack", "ar" + pageNum));
                data = new DataInputStream(dataStream);

                try {
                    String pageStringsString = data.readUTF();
                    pageStrings = SettingsLoader.splitString(pageStringsString, ',');
                    pagePositions = new int[pageStrings.length][2];

                    for (int i = 0; i < pageStrings.length; ++i) {
                        pagePositions[i][0] = data.readShort();
                        pagePositions[i][1] = data.readShort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        data.close();
                        dataStream.close();
                    } catch (Exception ignored) {
                    }

                }

                if (pageStrings != null && pagePositions != null) {
                    // Pages below 27 are drawn straight into the back buffer once. Later pages
                    // keep their images for draw to repeat each frame.
                    if (pageNum < 27) {
                        for (int i = 0; i < pageStrings.length; ++i) {
                            GameImage pageImage = pack.getImage(pageStrings[i]);
                            LevelController.bufferGraphics.drawImage(pageImage, pagePositions[i][0] + offsetX,
                                    pagePositions[i][1] + offsetY, 20);
                        }
                    } else {
                        pagePos = pagePositions;
                        pages = new GameImage[pageStrings.length];

                        for (int i = 0; i < pageStrings.length; ++i) {
                            pages[i] = pack.getImage(pageStrings[i]);
                        }
                    }
                }

                // On page 0 the artefact is drawn permanently into the buffer and then cleared, so
                // it does not blink.
                if (pageNum == 0) {
                    artefact = pack.getImage(pageStrings[pageStrings.length - 1]);
                    LevelController.bufferGraphics.drawImage(artefact,
                            pagePositions[pageStrings.length - 1][0] + offsetX,
                            pagePositions[pageStrings.length - 1][1] + offsetY, 20);
                    artefact = null;
                }
            }

            // Pages 28–33 get a four-step cycle: three images, with frame 1 reused as the fourth,
            // which plays 0, 1, 2, 1. Positions come from "herc". Page 34 loads every "arAni"
            // frame, with positions from "herc_morfing" followed by the position for "arEnd".
            if (pageNum > 27 && pageNum < 35) {
                LevelController.resetAssets();
                if (pageNum < 34) {
                    animFrames = new GameImage[4];
                    animPos = new int[4][2];

                    for (int i = 0; i < 3; ++i) {
                        animFrames[i] = pack.getImage("arAni" + i);
                    }

                    animFrames[3] = animFrames[1];
                } else {
                    animFrames = pack.getImages("arAni");
                    animPos = new int[animFrames.length][2];
                    artefact = pack.getImage("arEnd");
                }

                ZZZ.gcAndSleep(10L);
                dataStream = new ByteArrayInputStream(
                        SettingsLoader.findResourceBytes("dataBin.pack", pageNum < 34 ? "herc" : "herc_morfing"));
                data = new DataInputStream(dataStream);

                try {
                    int posIdx = 0;

                    // Only three positions are read for the cycle, and the fourth copies the
                    // second.
                    for (; posIdx < (pageNum < 34 ? 3 : animFrames.length); ++posIdx) {
                        animPos[posIdx][0] = data.readShort();
                        animPos[posIdx][1] = data.readShort();
                    }

                    if (pageNum < 34) {
                        animFrames[3] = animFrames[1];
                        animPos[3] = animPos[1];
                    } else {
                        artefactPos = new int[2];
                        artefactPos[0] = data.readShort();
                        artefactPos[1] = data.readShort();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        data.close();
                        dataStream.close();
                    } catch (Exception ignored) {
                    }

                }
            }
        }

        GameMain.setProgress(101);
        // Resetting the counter after loading makes blinking and animation start from the
        // beginning.
        frame = 0;
        SettingsLoader.resetKeyStates();
    }

    /**
     * All positions are shifted by the centring offsets computed in loadLevel.
     */
    static void draw(GameGraphics bufferGraphics) {
        if (usePacks) {
            if (animFrames != null && level >= 34) {
                // Page 34 plays its frames once, then shows the artefact. For example, with 6
                // frames, ticks 0–11 animate and from tick 12 on "arEnd" is shown.
                int frameNum = frame >> 1;
                if (frameNum < animFrames.length) {
                    if (animFrames[frameNum] != null) {
                        bufferGraphics.drawImage(animFrames[frameNum], animPos[frameNum][0] + offsetX,
                                animPos[frameNum][1] + offsetY, 20);
                    }
                } else if (artefact != null) {
                    bufferGraphics.drawImage(artefact, artefactPos[0] + offsetX, artefactPos[1] + offsetY, 20);

                }
            } else {
                int i;
                if (animFrames != null) {
                    // Cycles through 0, 1, 2, 1, changing every two ticks.
                    i = (frame >> 1) % 4;
                    if (animFrames[i] != null) {
                        bufferGraphics.drawImage(animFrames[i], animPos[i][0] + offsetX, animPos[i][1] + offsetY, 20);
                    }
                }

                if (pages != null) {
                    for (i = 0; i < pages.length; ++i) {
                        bufferGraphics.drawImage(pages[i], pagePos[i][0] + offsetX, pagePos[i][1] + offsetY, 20);
                    }
                }

                // the artefact blinks during the first frames of the page
                if (artefact != null && frame % 10 < 5 && frame < 50) {
                    // Frames 0–4, 10–14, …, 40–44 draw it. From frame 50 on it stays hidden.
                    bufferGraphics.drawImage(artefact, artefactPos[0] + offsetX, artefactPos[1] + offsetY, 20);
                }
            }
        } else {
            // Anchor 65 combines 1 and 64, so BitmapFont.draw centres the label both ways on the
            // screen.
            GameMain.smallFont.draw(bufferGraphics,
                    SettingsLoader.getString("strPage") + " " + level, TouchControls.screenWidth >> 1,
                    TouchControls.screenHeight >> 1, 65);
        }
    }

    static void tick() {
        ++frame;
        if (SettingsLoader.cheatActive) {
            // Cheat keys step forward one page (#) or five (*). loadLevel clamps the page, so
            // repeated presses stop at 34.
            if (SettingsLoader.keyHashDown) {
                SettingsLoader.keyHashDown = false;
                ++level;
                loadLevel(level);
                frame = 0;
            }

            if (SettingsLoader.keyStarDown) {
                SettingsLoader.keyStarDown = false;
                level += 5;
                loadLevel(level);
                frame = 0;
            }
        }

    }

    /**
     * Starts from a random value. It reads an application property whose name is built from a
     * stored byte key, and a hex-encoded list from the strings table. The key counts as matching
     * if the decoded list equals a stored value. It also matches if the property starts with the
     * stored scheme and its first '/'-separated segment contains any '$'-separated entry of the
     * list. Any exception returns the random value unchanged.
     */
    static int verify() {
        Hashtable sets = SettingsLoader.settings;
        int offs = SettingsLoader.widthKey;
        int result = SettingsLoader.randomInRange();

        try {
            String keySeq = new String(SettingsLoader.midletJarUrlKey);
            String buildInfo = MidletBase.getProperty(keySeq);
            String lruBackup = SettingsLoader.getString("LRU");
            String lruValue = new String(SettingsLoader.hexToBytes(lruBackup, offs, false));
            boolean keyStringOk = lruValue.equals(new String(SettingsLoader.fileScheme));
            if (!keyStringOk && buildInfo.startsWith(new String(SettingsLoader.httpScheme))
                    && buildInfo.startsWith(new String(SettingsLoader.httpScheme))) {
                if (buildInfo.startsWith(new String(SettingsLoader.httpScheme))) {
                    buildInfo = buildInfo.substring(SettingsLoader.httpScheme.length);
                }

                if (buildInfo.startsWith(new String(SettingsLoader.httpsScheme))) {
                    buildInfo = buildInfo.substring(SettingsLoader.httpsScheme.length);
                }

                String[] buildInfoStrings = SettingsLoader.splitString(buildInfo, '/');
                String[] keyStrings = SettingsLoader.splitString(lruValue, '$');

                for (int i = 0; i < keyStrings.length; ++i) {
                    if (buildInfoStrings[0].indexOf(keyStrings[i]) >= 0) {
                        keyStringOk = true;
                        break;
                    }
                }
            }

            // counts positions where the key and the property share no bits
            int factor = 0;
            byte[] buffer = new byte[buildInfo.length()];
            int bufferPos = 0;

            for (int i = 0; i < buffer.length; ++i) {
                if (bufferPos >= keySeq.length()) {
                    bufferPos = 0;
                }

                buffer[i] = (byte) (keySeq.charAt(bufferPos) & buildInfo.charAt(i));
                if (buffer[i] == 0) {
                    ++factor;
                }

                ++bufferPos;
            }

            if (keyStringOk) {
                // For example, a key length of 4, a factor of 3 and a random value r give −12 − r.
                result = -(keySeq.length() * factor) - result;
            }

            // The result is stored under the property name in the shared settings table.
            sets.put(keySeq, "" + result);
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Creates the shared back buffer at screen size on first use only, so later loads reuse it. It
     * tints with the fifth entry of LevelController.levelTints before drawing decorations.
     */
    private static void loadBackground() {
        SpritePack pack = new SpritePack("gameBack.pack");
        SpritePack.setTint(LevelController.levelTints[4][0], LevelController.levelTints[4][1], LevelController.levelTints[4][2], false);
        if (LevelController.backBuffer == null) {
            LevelController.backBuffer = GameImage.create(TouchControls.screenWidth, TouchControls.screenHeight);
            LevelController.bufferGraphics = LevelController.backBuffer.getGraphics();
        }

        LevelController.drawDecorations(pack, 0, 8);
        ZZZ.gcAndSleep(10L);
    }
}

/*
 * Turns pointer events and tilt-sensor readings into game input, sharing all state through static
 * fields. With controlsEnabled off, the pointer methods only record a press point, a drag offset
 * and pointerState, which takeScrollDelta and pressStartedIn read. Most releases in that mode are
 * deferred to redraw, which posts an invalidate and waits until paint sets frameDone. With
 * controls on, events go either to handleControls, which hit-tests the six pad buttons placed by
 * layoutControls when dpadMode is set, or to handlePointer for taps and drags. updateTilt turns
 * sensor readings into tiltX and tiltY, each clamped to -4..4.
 */
package com.jalrorel.game.zumzum;

/**
 * Touch and tilt input layer. Tracks screen gestures (taps, drags), maps
 * touches on the on-screen pad to key states, and derives a movement
 * vector (tiltX, tiltY) from the tilt sensor.
 */
public final class TouchControls extends DisplayUtil {
    static int screenWidth;
    static int screenHeight;
    static GameGraphics graphics;
    public static boolean sideChanged = false;

    private static GameImage[] keySprites = null;
    private static GameImage horKeyImage;
    private static GameImage centerKeyImage;
    private static GameImage vertKeyImage;

    /**
     * Six entries of {centerX, centerY, width, height}. Hit tests use the center plus or minus
     * half the size.
     */
    private static int[][] controlRects = null;

    static boolean controlsEnabled = false;
    static boolean dpadMode = false;
    /**
     * Milliseconds since the last touch, built up in paint. Past 15000 the pad is hidden and the
     * next touch only wakes it.
     */
    static long idleTime = 0;
    private static long lastTickTime = 0L;

    static int lastKey = 0;
    static int gunSide = 0;
    static int pickedIndex = -1;
    /**
     * 0 means no press, 1 means pressed and 2 means dragging, in the mode without on-screen
     * controls. handlePointer and handleControls set it back to 0 on every event.
     */
    static int pointerState = 0;
    static int pointerX = -1;
    static int pointerY = -1;

    /**
     * Only set to 0 in this class. It gates whether a release counts as a tap.
     */
    static int gestureState = 0;
    static int dragX = 0;
    static int dragY = 0;
    private static int lastDragX = -1;
    private static int lastDragY = -1;

    public static boolean tapped = false;

    private static int pressStartX = -1;
    private static int pressStartY = -1;

    private static int dragOffsetX = 0;
    private static int dragOffsetY = 0;
    private static int consumedDragX = 0;
    private static int consumedDragY = 0;

    private static int scrollStep = 0;

    static boolean tiltEnabled = false;
    static int tiltX = 0;
    static int tiltY = 0;
    static float scaleX = 1.5F;
    static float scaleY = 1.5F;
    private static float tiltOriginY = 0.0F;
    static float[] tiltBaseline = null;
    /**
     * Set to +1 or -1 once the summed samples pass ±15. After that, sampling on that axis stops
     * and its samples are zeroed. This class never sets it back to 0.
     */
    private static int tiltLockX = 0;
    private static int tiltLockY = 0;
    /**
     * Five-slot ring buffers. Because the baseline is replaced by each reading, every sample is
     * the change since the previous reading.
     */
    private static float[] tiltSamplesX = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    private static float[] tiltSamplesY = new float[]{0.0F, 0.0F, 0.0F, 0.0F, 0.0F};
    private static int tiltSampleIndex = 0;

    /**
     * volatile so that the write in paint is seen by the thread spinning in redraw.
     */
    private volatile boolean frameDone = true;
    private boolean wasPending = false;
    /**
     * A release recorded by pointerReleased and applied later by redraw, together with its
     * position.
     */
    private boolean pendingRelease = false;
    private int pendingX = -1;
    private int pendingY = -1;

    /**
     * Returns the drag distance not yet consumed, in units of stepSize.
     * When a whole step is returned, the distance is marked as consumed.
     */
    public static final int takeScrollDelta(boolean horizontal, int stepSize) {
        int result;

        // With no active press this returns 0 and leaves scrollStep and the consumed offsets
        // unchanged.
        if (pointerState == 0) {
            result = 0;
        } else {
            if (horizontal) {
                // dragOffsetX holds the current offset from the press point, and consumedDragX holds
                // the offset already consumed. The sign is opposite to the drag. For example, a 50
                // px drag right with stepSize 20 returns (0 - 50) / 20 = -2 and consumes all 50
                // px, so the 10 px remainder is lost. A drag of less than one step returns 0 and
                // keeps building up.
                scrollStep = (consumedDragX - dragOffsetX) / stepSize;
                if (scrollStep != 0) {
                    consumedDragX = dragOffsetX;
                }
            } else {
                scrollStep = (consumedDragY - dragOffsetY) / stepSize;
                if (scrollStep != 0) {
                    consumedDragY = dragOffsetY;
                }
            }
            result = scrollStep;
        }

        return result;
    }

    public TouchControls() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Nine slots. Entries 0 to 6 are single keys, and 7 and 8 are the combined sprites that
        // paint draws on rect 4, so paint's indices depend on this order.
        keySprites = new GameImage[9];

        SpritePack pack = new SpritePack("gyzma_k.pack");
        keySprites[0] = pack.getImage("kUp");
        keySprites[1] = pack.getImage("kDown");
        keySprites[2] = pack.getImage("kLeft");
        keySprites[3] = pack.getImage("kRight");
        keySprites[4] = pack.getImage("kFire");
        keySprites[5] = pack.getImage("kMenu");
        keySprites[6] = pack.getImage("kSel");

        keySprites[0x7] = pack.getImage("kUD");
        keySprites[0x8] = pack.getImage("kLR");

        horKeyImage = pack.getImage("kHor");
        centerKeyImage = pack.getImage("kCenter");
        vertKeyImage = pack.getImage("kVert");

        System.gc();
    }

    // eventType: 0 = release, 1 = press, 2 = drag
    private static void handlePointer(int x, int y, int eventType) {
        // Every event clears pointerState, so takeScrollDelta and pressStartedIn report no press
        // in this mode.
        pointerState = 0;
        idleTime = 0L;

        pointerX = x;
        pointerY = y;

        if (eventType == 0) {
            SettingsLoader.resetKeyStates();

            // On release, a tap in the bottom-right 72x36 corner sets key 8. A tap anywhere else
            // except the bottom-left 72x36 corner sets tapped, which Chain takes as a shot.
            if (gestureState == 0 && contains(screenWidth - 72, screenHeight - 36, screenWidth, screenHeight)) {
                SettingsLoader.setKeyState(8, true);
            } else if (gestureState == 0 && !contains(0, screenHeight - 36, 72, screenHeight)) {
                tapped = true;
            }

            gestureState = 0;
            dragX = 0;
            dragY = 0;
        }

        if (eventType == 1) {
            // A press in the bottom-left 72x36 corner while GameMain.state is 6 sets softFlagR.
            if (GameMain.state == 6 && contains(0, screenHeight - 36, 72, screenHeight)) {
                SettingsLoader.softFlagR = true;
            }

            gestureState = 0;
            lastDragX = x;
            lastDragY = y;
            dragX = 0;
            dragY = 0;
        }

        if (eventType == 2) {
            // dragX/dragY add up the movement since the press. Both press and release reset them
            // to 0.
            dragX += x - lastDragX;
            dragY += y - lastDragY;
            lastDragX = x;
            lastDragY = y;
        }
    }

    public static void updateTilt(int sensorType, float[] data) {
        float tiltSumX;
        float tiltSumY;

        // The first reading only sets the baseline and leaves tiltX/tiltY untouched.
        if (tiltBaseline == null) {
            tiltBaseline = new float[] {data[0], data[1], data[2]};
        } else if ((controlsEnabled || tiltEnabled) && tiltEnabled) {
            // Only sensor type 1 updates tilt, but every type still refreshes the baseline below.
            if (sensorType == 1) {
                if (tiltLockX == 0) {
                    tiltSamplesX[tiltSampleIndex] = data[2] - tiltBaseline[2];
                }

                if (tiltLockY == 0) {
                    tiltSamplesY[tiltSampleIndex] = data[1] - tiltBaseline[1];
                }

                tiltSampleIndex++;
                if (tiltSampleIndex >= tiltSamplesX.length) {
                    tiltSampleIndex = 0;
                }

                tiltSumX = 0.0F;
                tiltSumY = 0.0F;

                for (int i = 0; i < tiltSamplesX.length; i++) {
                    if (tiltLockX == 0) {
                        tiltSumX += tiltSamplesX[i];
                    } else {
                        tiltSamplesX[i] = 0.0F;
                    }

                    if (tiltLockY == 0) {
                        tiltSumY += tiltSamplesY[i];
                    } else {
                        tiltSamplesY[i] = 0.0F;
                    }
                }

                if (tiltLockX == 0 && tiltSumX > 15.0F) {
                    tiltLockX = 1;
                    System.currentTimeMillis();
                }

                if (tiltLockX == 0 && tiltSumX < -15.0F) {
                    tiltLockX = -1;
                    System.currentTimeMillis();
                }

                if (tiltLockY == 0 && tiltSumY > 15.0F) {
                    tiltLockY = 1;
                    System.currentTimeMillis();
                }

                if (tiltLockY == 0 && tiltSumY < -15.0F) {
                    tiltLockY = -1;
                    System.currentTimeMillis();
                }

                // tiltX/tiltY come from the raw reading, not the smoothed samples, and the locks
                // do not affect them. For example, data[2] = 9 gives dx = 6 and tiltX = (int)(6 /
                // 1.5) = 4.
                int dx = (int) (data[2] / 1.5F);
                // tiltOriginY, set by captureTiltOrigin, is the neutral Y. With data[1] = -3 and
                // origin 0, dy = 2 and tiltY = (int)(2 / 1.5) = 1.
                int dy = (int) ((-data[1] + tiltOriginY) / 1.5);

                tiltX = (int) (dx / scaleX);
                tiltY = (int) (dy / scaleY);

                if (tiltX < -4) {
                    tiltX = -4;
                }
                if (tiltY < -4) {
                    tiltY = -4;
                }
                if (tiltX > 4) {
                    tiltX = 4;
                }
                if (tiltY > 4) {
                    tiltY = 4;
                }
            }

            for (int j = 0; j < 3; j++) {
                tiltBaseline[j] = data[j];
            }
        } else {
            // With tilt off, any reading after the first zeroes the vector and leaves the baseline
            // as it is.
            tiltX = 0;
            tiltY = 0;
        }
    }

    static boolean contains(int x1, int y1, int x2, int y2) {
        return pointerX >= x1 && pointerY >= y1 && pointerX <= x2 && pointerY <= y2;
    }

    protected static void keyPressed(int keyCode) {
        SettingsLoader.setKeyState(keyCode, true);

        // With touch input, pressing the same key again adds 3 to ZZZ.countdown, or restarts it at
        // 1 if it was negative. A different key restarts it at 1.
        if (GameMain.usesTouch) {
            if (lastKey == keyCode) {
                if (ZZZ.countdown >= 0) {
                    ZZZ.countdown += 3;
                } else {
                    ZZZ.countdown = 1;
                }
            } else {
                lastKey = keyCode;
                ZZZ.countdown = 1;
            }
        }
    }

    // eventType: 0 = release, 1 = press, 2 = drag
    private static void handleControls(int x, int y, int eventType) {
        int horizontal;
        // idle is read before the reset, so the first touch after more than 15 s only restarts the
        // timer and brings the pad back without pressing anything.
        boolean idle = idleTime > 15000L;
        idleTime = 0;
        pointerState = 0;
        // A release keeps the last press or drag position, so it is hit-tested where the finger
        // last was.
        if (eventType != 0) {
            pointerX = x;
            pointerY = y;
        }
        if (!idle) {
            // gunSide 0 or 1 makes rects 1 and 2 act as keys 4 and 6, matching the left and right
            // sprites paint draws. Otherwise they act as keys 2 and 8.
            if (gunSide < 2) {
                horizontal = 1;
            } else {
                horizontal = 0;
            }
            // Each rect is tested on its own, and every match first resets all keys, so only the
            // last matching rect's key stays set. In each branch a press or drag sets the key and
            // a release clears it.
            if (contains(controlRects[0][0] - (controlRects[0][2] >> 1), controlRects[0][1] - (controlRects[0][3] >> 1), controlRects[0][0] + (controlRects[0][2] >> 1), controlRects[0][1] + (controlRects[0][3] >> 1))) {
                SettingsLoader.resetKeyStates();
                // softFlagR is set on press or drag in state 6, and cleared otherwise.
                SettingsLoader.softFlagR = eventType != 0 && GameMain.state == 6;
                try {
                    Thread.sleep(30L);
                } catch (Exception e) {
                }
            }
            if (contains(controlRects[1][0] - (controlRects[1][2] >> 1), controlRects[1][1] - (controlRects[1][3] >> 1), controlRects[1][0] + (controlRects[1][2] >> 1), controlRects[1][1] + (controlRects[1][3] >> 1))) {
                SettingsLoader.resetKeyStates();
                if (horizontal == 0) {
                    SettingsLoader.key2Down = eventType != 0;
                } else {
                    SettingsLoader.key4Down = eventType != 0;
                }
            }
            if (contains(controlRects[2][0] - (controlRects[2][2] >> 1), controlRects[2][1] - (controlRects[2][3] >> 1), controlRects[2][0] + (controlRects[2][2] >> 1), controlRects[2][1] + (controlRects[2][3] >> 1))) {
                SettingsLoader.resetKeyStates();
                if (horizontal == 0) {
                    SettingsLoader.key8Down = eventType != 0;
                } else {
                    SettingsLoader.key6Down = eventType != 0;
                }
            }
            if (contains(controlRects[3][0] - (controlRects[3][2] >> 1), controlRects[3][1] - (controlRects[3][3] >> 1), controlRects[3][0] + (controlRects[3][2] >> 1), controlRects[3][1] + (controlRects[3][3] >> 1))) {
                pointerX = x;
                pointerY = y;
                SettingsLoader.resetKeyStates();
                if (dpadMode) {
                    SettingsLoader.setKeyState(8, eventType != 0);
                } else {
                    switch (gunSide) {
                        case 0:
                            SettingsLoader.setKeyState(6, eventType != 0);
                            break;
                        case 1:
                            SettingsLoader.setKeyState(1, eventType != 0);
                            break;
                        case 2:
                            SettingsLoader.setKeyState(5, eventType != 0);
                            break;
                        case 3:
                            SettingsLoader.setKeyState(2, eventType != 0);
                            break;
                    }
                }
            }
            // Drags are ignored here, so sliding onto this button presses nothing. gunSide picks
            // which key it sets.
            if (contains(controlRects[4][0] - (controlRects[4][2] >> 1), controlRects[4][1] - (controlRects[4][3] >> 1), controlRects[4][0] + (controlRects[4][2] >> 1), controlRects[4][1] + (controlRects[4][3] >> 1)) && eventType != 2) {
                SettingsLoader.resetKeyStates();
                switch (gunSide) {
                    case 0:
                        SettingsLoader.key2Down = eventType != 0;
                        break;
                    case 1:
                        SettingsLoader.key8Down = eventType != 0;
                        break;
                    case 2:
                        SettingsLoader.key4Down = eventType != 0;
                        break;
                    case 3:
                        SettingsLoader.key6Down = eventType != 0;
                        break;
                }
            }
            if (contains(controlRects[5][0] - (controlRects[5][2] >> 1), controlRects[5][1] - (controlRects[5][3] >> 1), controlRects[5][0] + (controlRects[5][2] >> 1), controlRects[5][1] + (controlRects[5][3] >> 1)) && eventType != 2) {
                if (dpadMode) {
                    SettingsLoader.resetKeyStates();
                    SettingsLoader.softFlagS = eventType != 0;
                } else {
                    SettingsLoader.resetKeyStates();
                    SettingsLoader.setKeyState(8, eventType != 0);
                }
            }
        }
    }

    static boolean pressStartedIn(int x1, int y1, int x2, int y2) {
        boolean result;

        // This is false when no press is active, or after redraw has cleared the start point
        // to -1.
        if (pointerState != 0 && pressStartX != -1 && pressStartY != -1) {
            result = pressStartX >= x1 && pressStartY >= y1 && pressStartX <= x2 && pressStartY <= y2;
        } else {
            result = false;
        }

        return result;
    }

    protected static void keyReleased(int keyCode) {
        // With touch input, the key state is cleared here only for lastKey once ZZZ.countdown is
        // negative. Other releases leave the key set.
        if (!GameMain.usesTouch || lastKey == keyCode && ZZZ.countdown < 0) {
            SettingsLoader.setKeyState(keyCode, false);
        }
    }

    protected static void resize(int width, int height) {
        screenWidth = width;
        screenHeight = height;

        // Clearing the background makes showScreen rebuild the current screen for the new size.
        MenuController.background = null;
        MenuController.showScreen(MenuController.state);

        // The null check covers calls made before the menus exist. When mainMenu is set, the other
        // three menus are used without a check.
        if (GameMain.mainMenu != null) {
            GameMain.mainMenu.scrollTop = 0;
            GameMain.modeMenu.scrollTop = 0;
            GameMain.difficultyMenu.scrollTop = 0;
            GameMain.optionsMenu.scrollTop = 0;
        }
    }

    public static void captureTiltOrigin() {
        // Makes the latest reading's Y the neutral point for tiltY. Before the first reading this
        // does nothing.
        if (tiltBaseline != null) {
            tiltOriginY = tiltBaseline[1];
        }
    }

    protected final void pointerPressed(int x, int y) {
        sideChanged = false;

        // With ads on outside state 6 and no URL pending, a press on a slideshow link stores the
        // URL and consumes the press. The assignment inside the condition does the storing.
        if (GameMain.adEnabled && GameMain.state != 6 && GameMain.pendingUrl == null && (GameMain.pendingUrl = SlideshowLoader.linkAt(x, y)) != null) {
            return;
        }

        if (!controlsEnabled) {
            pointerState = 1;
            pointerX = x;
            pointerY = y;
            // Resetting the offsets and consumed amounts makes takeScrollDelta start from zero for
            // this press.
            pressStartX = pointerX;
            pressStartY = pointerY;
            dragOffsetX = 0;
            dragOffsetY = 0;
            consumedDragX = 0;
            consumedDragY = 0;
        } else if (dpadMode) {
            handleControls(x, y, 1);
        } else {
            handlePointer(x, y, 1);
        }
    }

    public final void paint(GameGraphics gfx) {
        screenWidth = getWidth();
        screenHeight = getHeight();
        graphics = gfx;

        GameMain.paint(graphics);

        long now = System.currentTimeMillis();
        // The first paint adds 0. After that, idleTime grows by the wall-clock time between
        // paints.
        if (lastTickTime == 0L) {
            lastTickTime = now;
        }
        idleTime += now - lastTickTime;
        lastTickTime = now;

        // The pad is drawn only after layoutControls has run and while a touch happened in the
        // last 15 s. This is the same limit handleControls uses.
        if (controlsEnabled && controlRects != null && idleTime < 15000L && dpadMode) {
            graphics.drawImage(centerKeyImage, controlRects[0][0], controlRects[0][1], 3);
            graphics.drawImage(centerKeyImage, controlRects[1][0], controlRects[1][1], 3);
            graphics.drawImage(centerKeyImage, controlRects[2][0], controlRects[2][1], 3);
            graphics.drawImage(centerKeyImage, controlRects[3][0], controlRects[3][1], 3);
            graphics.drawImage(centerKeyImage, controlRects[4][0], controlRects[4][1], 3);
            graphics.drawImage(centerKeyImage, controlRects[5][0], controlRects[5][1], 3);

            int horizontal = (gunSide == 0 || gunSide == 1) ? 1 : 0;

            graphics.drawImage(keySprites[5], controlRects[0][0], controlRects[0][1], 3);
            graphics.drawImage(keySprites[horizontal == 0 ? 0 : 2], controlRects[1][0], controlRects[1][1], 3);
            graphics.drawImage(keySprites[horizontal == 0 ? 1 : 3], controlRects[2][0], controlRects[2][1], 3);
            graphics.drawImage(keySprites[4], controlRects[3][0], controlRects[3][1], 3);
            // Sprite 7 is drawn for horizontal gun sides and sprite 8 for vertical ones.
            graphics.drawImage(keySprites[horizontal != 0 ? 7 : 8], controlRects[4][0], controlRects[4][1], 3);
            graphics.drawImage(keySprites[6], controlRects[5][0], controlRects[5][1], 3);
        }

        // Releases redraw, which is busy-waiting for this paint.
        frameDone = true;
    }

    protected final void pointerReleased(int x, int y) {
        if (!controlsEnabled) {
            // In state 6 with gameState 2 a release applies immediately. Otherwise it is deferred
            // to redraw.
            if (GameMain.state == 6 && LevelController.gameState == 2) {
                pointerState = 0;
                pointerX = x;
                pointerY = y;
                SettingsLoader.resetKeyStates();
            } else {
                pendingRelease = true;
                pendingX = x;
                pendingY = y;
            }
        } else if (dpadMode) {
            handleControls(x, y, 0);
        } else {
            handlePointer(x, y, 0);
        }
    }

    final void layoutControls() {
        screenWidth = getWidth();
        screenHeight = getHeight();

        // Rects 0–2 form a left column and rects 3–5 a right column anchored at the bottom. With a
        // 40x40 center key, rect 0 is centered at (23, 23) with size 40x40, and rects 1 and 2 are
        // 80x80 at (23, 103) and (23, 183). handleControls indexes this array without a null
        // check, so it must be built before dpad events arrive.
        controlRects = new int[6][];
        controlRects[0] = new int[] {(centerKeyImage.getWidth() >> 1) + 3, (centerKeyImage.getHeight() >> 1) + 3, centerKeyImage.getWidth(), centerKeyImage.getHeight()};
        controlRects[1] = new int[] {(centerKeyImage.getWidth() >> 1) + 3, (centerKeyImage.getHeight() << 1) + 3 + (centerKeyImage.getHeight() >> 1), centerKeyImage.getWidth() << 1, centerKeyImage.getHeight() << 1};
        controlRects[2] = new int[] {(centerKeyImage.getWidth() >> 1) + 3, (centerKeyImage.getHeight() << 2) + 3 + (centerKeyImage.getHeight() >> 1), centerKeyImage.getWidth() << 1, centerKeyImage.getHeight() << 1};
        controlRects[3] = new int[] {screenWidth - 3 - (vertKeyImage.getWidth() >> 1), screenHeight - 3 - centerKeyImage.getHeight(), centerKeyImage.getWidth() << 1, centerKeyImage.getHeight() << 1};
        controlRects[4] = new int[] {screenWidth - 3 - (centerKeyImage.getWidth() >> 1), screenHeight - 3 - centerKeyImage.getHeight() * 3, centerKeyImage.getWidth() << 1, centerKeyImage.getHeight() << 1};
        controlRects[5] = new int[] {screenWidth - 3 - (centerKeyImage.getWidth() >> 1), screenHeight - 3 - centerKeyImage.getHeight() * 5, centerKeyImage.getWidth() << 1, centerKeyImage.getHeight() << 1};
    }

    protected final void pointerDragged(int x, int y) {
        if (!controlsEnabled) {
            // Moves are ignored unless a press is active. dragOffsetX/Y become the offset from the
            // press point.
            if (pointerState == 1 || pointerState == 2) {
                pointerState = 2;
                pointerX = x;
                pointerY = y;
                dragOffsetX = pointerX - pressStartX;
                dragOffsetY = pointerY - pressStartY;
            }
        } else if (dpadMode) {
            handleControls(x, y, 2);
        } else {
            handlePointer(x, y, 2);
        }
    }

    final void redraw() {
        // frameDone is cleared before the invalidate so that the wait below covers a paint started
        // after this call.
        frameDone = false;
        MidletBase.activeView.postInvalidate();

        while (!frameDone) {
            ZZZ.sleep(5L);
        }

        // A deferred release is applied only when wasPending was already set by an earlier redraw.
        // The game therefore still sees the press for at least one more frame after the finger
        // lifts.
        if ((GameMain.state != 6 || LevelController.gameState != 2) && wasPending && pendingRelease) {
            pointerState = 0;
            pointerX = pendingX;
            pointerY = pendingY;
            SettingsLoader.resetKeyStates();
            SettingsLoader.touchRepeatScroll = false;
            pendingY = -1;
            pendingX = -1;
            pendingRelease = false;
            wasPending = false;
            pressStartX = -1;
            pressStartY = -1;
            dragOffsetX = 0;
            dragOffsetY = 0;
            consumedDragX = 0;
            consumedDragY = 0;
        }

        // In state 6 with gameState 2, releases are applied at once, so no pending release is
        // carried over.
        if (GameMain.state == 6 && LevelController.gameState == 2) {
            wasPending = false;
        } else {
            wasPending = pendingRelease;
        }
    }
}

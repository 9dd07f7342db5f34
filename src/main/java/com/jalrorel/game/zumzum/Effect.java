/*
 * Runs the game's short-lived sprite animations from one shared static list: the spawn methods
 * append Effect objects, updateAll advances each by one tick and drops those that finish, and
 * drawAll paints the rest with frame images held on LevelController. The type picks the animation,
 * and index serves as a frame counter, as a start delay while negative, or as an angle. Types 10
 * and 11 draw a number as a row of glyphs whose outline points come from the effects resource,
 * with a sprite drawn at each point; loadTable must have filled those points first. Type 15 is
 * only a request that spawn expands into rings of type 16.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

final class Effect {
    /**
     * Selects how draw and update treat the effect; update sets it to 0 when the effect finishes,
     * just before updateAll removes it.
     */
    int type;
    int x;
    int y;
    /**
     * Frame counter advanced by update; a negative value holds the effect back, since draw skips
     * it and update counts it up toward 0. For type 18 it is an angle in degrees instead.
     */
    int index;
    /**
     * Glyph indices into glyphPoints, one per character of the number string; null for effects
     * made without text.
     */
    int[] digits;
    /**
     * Extra degrees added to each type 18 effect's angle every tick, on top of the fixed 5.
     */
    static int frontProgress;

    /**
     * Gates only spawnDigits; spawn and spawnBurst add effects regardless of it.
     */
    static boolean enabled = true;
    /**
     * Shared list of live Effect objects, filled by the spawn methods and emptied by updateAll.
     */
    static Vector effects;
    // Point lists for the glyphs 0-9, 'x' and '-'
    private static int[][][] glyphPoints;
    /**
     * Fixed-point width of one glyph, starting at 300 and scaled once by loadTable to the screen
     * width.
     */
    private static int glyphScale;

    static {
        frontProgress = 0;
        effects = new Vector();
        glyphPoints = null;
        glyphScale = SettingsLoader.intToFixed(300);
    }

    /**
     * Maps each character to a glyph row: '0' to '9' become 0 to 9, 'x' becomes 10 and '-' becomes
     * 11, so "x12" gives {10, 1, 2}. Any other character leaves its slot at 0 and is drawn as the
     * glyph for 0.
     */
    private Effect(int type, int x, int y, String numberString, int index) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.index = index;
        if (numberString != null) {
            this.digits = new int[numberString.length()];
            for (int i = 0; i < numberString.length(); i++) {
                char digitChar = numberString.charAt(i);
                if ((digitChar >= '0') && (digitChar <= '9')) {
                    this.digits[i] = (digitChar - '0');
                } else if (digitChar == 'x') {
                    this.digits[i] = 10;
                } else if (digitChar == '-') {
                    this.digits[i] = 11;
                }
            }
        }
    }

    /**
     * Builds glyphPoints once; the null check also stops glyphScale from being scaled a second
     * time on a later call. It must run before any type 10 or 11 effect is drawn, because draw
     * reads glyphPoints without a check.
     */
    static void loadTable() {
        if (glyphPoints == null) {
            // Screen width over 2000 in fixed point: at 480 pixels wide this is 0.24, so
            // glyphScale becomes 300 × 0.24 = 72 pixels.
            int scale = SettingsLoader.fixedDivide(SettingsLoader.intToFixed(TouchControls.screenWidth), SettingsLoader.intToFixed(2000));
            Effect.glyphScale = SettingsLoader.fixedMultiply(glyphScale, scale);
            ByteArrayInputStream byteArrayStream = new ByteArrayInputStream(SettingsLoader.findResourceBytes("dataBin.pack", "effects"));
            DataInputStream dataInputStream = new DataInputStream(byteArrayStream);
            try {
                // Twelve records, one per glyph: a point-count byte, an unused byte, then that
                // many x,y byte pairs.
                glyphPoints = new int[12][][];
                for (int i = 0; i < glyphPoints.length; i++) {
                    int pointCount = dataInputStream.read();
                    // the second byte of each entry is not used
                    dataInputStream.read();
                    glyphPoints[i] = new int[pointCount][2];
                    for (int j = 0; j < pointCount; j++) {
                        int xValue = dataInputStream.read();
                        int yValue = dataInputStream.read();
                        // Bytes are centred on 25 and multiplied by 10 before scaling, so a byte
                        // of 35 becomes 100 units, or 24 pixels on a 480-pixel-wide screen.
                        xValue -= 25;
                        yValue -= 25;
                        glyphPoints[i][j][0] = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(xValue) * 10, scale);
                        glyphPoints[i][j][1] = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(yValue) * 10, scale);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                try {
                    dataInputStream.close();
                    byteArrayStream.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Adds one type 12 effect at the point with no delay. It then adds five effects of type
     * randomBelow(7) + 2, each offset from the point by randomBelow(imageWidth) minus half the gun
     * image's width. Each gets a random zero-or-negative index, so the five start at staggered
     * ticks.
     */
    static void spawnBurst(int centerX, int centerY) {
        int imageWidth = LevelController.gunDownImage.getWidth();
        int halfWidth = imageWidth >> 1;
        spawn(12, centerX, centerY, 0);
        for (int i = 0; i < 5; i++) {
            spawn(SettingsLoader.randomBelow(7) + 2, (SettingsLoader.randomBelow(imageWidth) + centerX) - halfWidth, (SettingsLoader.randomBelow(imageWidth) + centerY) - halfWidth, -SettingsLoader.randomBelow(5));
        }
    }

    static void spawn(int type, int x, int y, int index) {
        // Type 15 is never stored itself: it expands into rings of type 16 effects.
        if (type != 15) {
            effects.addElement(new Effect(type, x, y, null, index));
        } else {
            // Radii 0, step, ..., 5·step give six rings of twelve points 30 degrees apart, 72
            // effects in all, with the first ring all at the centre. Chain.step must be positive:
            // zero never advances the radius, and a negative value adds no rings.
            int maxRadius = Chain.step * 6;
            int ringStart = 0;
            for (int radius = 0; radius < maxRadius; radius += Chain.step) {
                for (int angle = 0; angle < 360; angle += 30) {
                    // fixedSin gives a fixed-point value, so multiplying by the plain radius and
                    // converting back yields whole-pixel offsets.
                    int lx = x + SettingsLoader.fixedToInt(SettingsLoader.fixedSin(angle) * radius);
                    int ly = y + SettingsLoader.fixedToInt(SettingsLoader.fixedCos(angle) * radius);
                    effects.addElement(new Effect(16, lx, ly, null, ringStart));
                }
                // Each ring further out starts one tick later, since a negative index delays
                // drawing, so the rings appear as an expanding wave.
                ringStart--;
            }
        }
    }

    static void spawnDigits(int type, int x, int y, String text, int index) {
        if (enabled) {
            effects.addElement(new Effect(type, x, y, text, index));
        }
    }


    /**
     * Draws in list order, so effects spawned later are painted over earlier ones.
     */
    static void drawAll(GameGraphics graphics) {
        for (int i = 0; i < effects.size(); i++) {
            ((Effect) effects.elementAt(i)).draw(graphics);
        }
    }

    /**
     * Every case skips drawing while index is negative; the frames come from arrays on
     * LevelController, which must already be loaded.
     */
    private void draw(GameGraphics g) {
        switch (type) {
            case 1:
                if (index >= 0) {
                    g.drawImage(LevelController.effRoadImages[index], x, y, 3);
                }
                break;
            // Types 2 to 9 select row type - 2 of effRoadFrames, so type 9 uses row 7.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (index >= 0) {
                    g.drawImage(LevelController.effRoadFrames[type - 2][index], x, y, 3);
                }
                break;
            case 10:
            case 11:
                // growth rises with index up to 2N, where N is effRoadImages.length, then falls as
                // 4N - index - 1, so the number shrinks back; with N = 8, index 17 gives growth
                // 14.
                int growth = index;
                if (index >= (LevelController.effRoadImages.length << 1)) {
                    growth = (LevelController.effRoadImages.length << 2) - index - 1;
                }
                int frameCount = SettingsLoader.intToFixed(LevelController.effRoadImages.length);
                // Scale follows (growth + N/2) / N times a constant factor, so the glyphs grow and
                // then shrink along with growth.
                int scale = SettingsLoader.fixedMultiply(SettingsLoader.fixedDivide(SettingsLoader.intToFixed(growth + (LevelController.effRoadImages.length >> 1)), frameCount), SettingsLoader.fixedDivide(1, 2));
                int glyphWidth = SettingsLoader.fixedToInt(SettingsLoader.fixedMultiply(glyphScale, scale));
                // Glyph centres are spaced glyphWidth apart, and the first is placed so the row
                // centres on x: three glyphs of width 20 give centres at x - 20, x and x + 20.
                int rowWidth = digits.length * glyphWidth;
                int glyphX = x - ((rowWidth - glyphWidth) >> 1);
                for (int digit = 0; digit < digits.length; digit++) {
                    for (int point = 0; point < glyphPoints[digits[digit]].length; point++) {
                        int pointX = glyphX + SettingsLoader.fixedToInt(SettingsLoader.fixedMultiply(glyphPoints[digits[digit]][point][0], scale));
                        int pointY = y + SettingsLoader.fixedToInt(SettingsLoader.fixedMultiply(glyphPoints[digits[digit]][point][1], scale));
                        // The sprite frame advances every four ticks; with N = 8 the effect ends
                        // at index 32, so frame stays within 0 to 7.
                        int frame = index >> 2;
                        if ((index >= 0) && (frame >= 0) && (frame < LevelController.effRoadImages.length) && (type == 10)) {
                            g.drawImage(LevelController.effRoadImages[frame], pointX, pointY, 3);
                        }
                        if ((index >= 0) && (frame >= 0) && (frame < LevelController.effRoadFrames[1].length) && (type == 11)) {
                            g.drawImage(LevelController.effRoadFrames[1][frame], pointX, pointY, 3);
                        }
                    }
                    glyphX += glyphWidth;
                }
                break;
            case 12:
                if (index >= 0) {
                    g.drawImage(LevelController.effBoomFrames[index], x, y, 3);
                }
                break;
            case 16:
                if (index >= 0) {
                    g.drawImage(LevelController.explosionFrames[index], x, y, 3);
                }
                break;
            case 17:
                // Coin index runs through four phases, with A = newCoinFrames.length and B =
                // coinFrames.length: [0, A) shows the new-coin frames, [A, A+B) and [A+B, A+2B)
                // show the coin frames twice, and [A+2B, 2A+2B) shows the new-coin frames again.
                // With A = 4 and B = 6, these are 0-3, 4-9, 10-15 and 16-19.
                if ((index >= 0) && (index < LevelController.newCoinFrames.length)) {
                    g.drawImage(LevelController.newCoinFrames[index], x, y, 3);
                }
                if ((index >= LevelController.newCoinFrames.length) && (index < LevelController.newCoinFrames.length + LevelController.coinFrames.length)) {
                    g.drawImage(LevelController.coinFrames[(index - LevelController.newCoinFrames.length)], x, y, 3);
                }
                if ((index >= LevelController.newCoinFrames.length + LevelController.coinFrames.length) && (index < LevelController.newCoinFrames.length + (LevelController.coinFrames.length << 1))) {
                    g.drawImage(LevelController.coinFrames[(index - LevelController.newCoinFrames.length - LevelController.coinFrames.length)], x, y, 3);
                }
                if ((index >= LevelController.newCoinFrames.length + (LevelController.coinFrames.length << 1)) && (index < (LevelController.newCoinFrames.length << 1) + (LevelController.coinFrames.length << 1))) {
                    g.drawImage(LevelController.newCoinFrames[(index - (LevelController.newCoinFrames.length + (LevelController.coinFrames.length << 1)))], x, y, 3);
                }
                break;
            case 18:
                // index is an angle in degrees here. Three groups of three sprites sit 120 degrees
                // apart, and the groups lag the angle by 30, 15 and 0 degrees.
                if ((index >= 0) && (index < 360)) {
                    int angle = index + 330;
                    // An index below 360 plus 330 passes 360 at most once, so one subtraction
                    // brings it back into 0-359.
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    // The first sprite of each group moves on an ellipse half as tall as it is
                    // wide: 1.5·step across and 0.75·step down.
                    int offsetX = SettingsLoader.fixedToInt(SettingsLoader.fixedSin(angle) * (Chain.step * 3)) >> 1;
                    int offsetY = SettingsLoader.fixedToInt(SettingsLoader.fixedCos(angle) * (Chain.step * 3)) >> 2;
                    g.drawImage(LevelController.kernelFrames[5], x + offsetX, y + offsetY, 3);
                    angle += 120;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt((SettingsLoader.fixedSin(angle) + (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    offsetY = SettingsLoader.fixedToInt((SettingsLoader.fixedCos(angle) + (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    g.drawImage(LevelController.kernelFrames[5], x + offsetX, y + offsetY, 3);
                    angle += 120;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt((-SettingsLoader.fixedSin(angle) - (SettingsLoader.fixedSin(angle) << 1)) * (Chain.step)) >> 1;
                    offsetY = SettingsLoader.fixedToInt((SettingsLoader.fixedCos(angle) + (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    g.drawImage(LevelController.kernelFrames[5], x + offsetX, y + offsetY, 3);
                    angle = index + 345;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt(SettingsLoader.fixedSin(angle) * (Chain.step * 3)) >> 1;
                    offsetY = SettingsLoader.fixedToInt(SettingsLoader.fixedCos(angle) * (Chain.step * 3)) >> 2;
                    // Frame by angle band: 60-120 or 240-300 degrees uses 4, otherwise 90-270 uses
                    // 3, otherwise 5. The last group picks 1, 0 and 2 the same way, while the
                    // first group uses 5 throughout.
                    int frame = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 4 : (angle > 90) && (angle < 270) ? 3 : 5;
                    g.drawImage(LevelController.kernelFrames[frame], x + offsetX, y + offsetY, 3);
                    angle += 120;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt((SettingsLoader.fixedSin(angle) + (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    offsetY = SettingsLoader.fixedToInt((SettingsLoader.fixedCos(angle) + (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    frame = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 4 : (angle > 90) && (angle < 270) ? 3 : 5;
                    g.drawImage(LevelController.kernelFrames[frame], x + offsetX, y + offsetY, 3);
                    angle += 120;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt((-SettingsLoader.fixedSin(angle) - (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    offsetY = SettingsLoader.fixedToInt((SettingsLoader.fixedCos(angle) + (SettingsLoader.fixedSin(angle) << 1)) * Chain.step) >> 1;
                    frame = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 4 : (angle > 90) && (angle < 270) ? 3 : 5;
                    g.drawImage(LevelController.kernelFrames[frame], x + offsetX, y + offsetY, 3);
                    angle = index;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt(SettingsLoader.fixedSin(angle) * (Chain.step * 3)) >> 1;
                    offsetY = SettingsLoader.fixedToInt(SettingsLoader.fixedCos(angle) * (Chain.step * 3)) >> 2;
                    frame = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 1 : (angle > 90) && (angle < 270) ? 0 : 2;
                    g.drawImage(LevelController.kernelFrames[frame], x + offsetX, y + offsetY, 3);
                    angle += 120;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt((SettingsLoader.fixedSin(angle) + (SettingsLoader.fixedSin(angle) << 1))
                            * Chain.step) >> 1;
                    offsetY = SettingsLoader.fixedToInt((SettingsLoader.fixedCos(angle) + (SettingsLoader.fixedSin(angle) << 1))
                            * Chain.step) >> 1;
                    frame = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 1 : (angle > 90) && (angle < 270) ? 0 : 2;
                    g.drawImage(LevelController.kernelFrames[frame], x + offsetX, y + offsetY, 3);
                    angle += 120;
                    if (angle >= 360) {
                        angle -= 360;
                    }
                    offsetX = SettingsLoader.fixedToInt((-SettingsLoader.fixedSin(angle) - (SettingsLoader.fixedSin(angle) << 1))
                            * Chain.step) >> 1;
                    offsetY = SettingsLoader.fixedToInt((SettingsLoader.fixedCos(angle) + (SettingsLoader.fixedSin(angle) << 1))
                            * Chain.step) >> 1;
                    frame = ((angle > 60) && (angle < 120)) || ((angle > 240) && (angle < 300)) ? 1 : (angle > 90) && (angle < 270) ? 0 : 2;
                    g.drawImage(LevelController.kernelFrames[frame], x + offsetX, y + offsetY, 3);
                }
                break;
        }
    }

    /**
     * Advances every effect by one tick and removes those that finish. It returns true while any
     * effect other than type 18 remains; type 18 effects never finish in update, so they stay in
     * the list without keeping the result true.
     */
    static boolean updateAll() {
        int size = 0;
        for (int i = 0; i < effects.size(); i++) {
            if (((Effect) effects.elementAt(i)).update()) {
                effects.removeElementAt(i);
                // Steps back so the element shifted into slot i is not skipped.
                i--;
            } else if (((Effect) effects.elementAt(i)).type != 18) {
                size++;
            }
        }
        return size > 0;
    }

    /**
     * Returns true when the effect has finished. updateAll then removes it at once, so draw never
     * sees an index equal to its frame array's length.
     */
    private boolean update() {
        switch (type) {
            case 1:
                index++;
                if (index == LevelController.effRoadImages.length) {
                    this.type = 0;
                    index = 0;
                    return true;
                }
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                index++;
                if (index == LevelController.effRoadFrames[(type - 2)].length) {
                    type = 0;
                    index = 0;
                    return true;
                }
                break;
            case 10:
            case 11:
                index += 1;
                // Past 2N, where N is effRoadImages.length, the counter moves two per tick, so
                // shrinking takes half as many ticks as growing; the effect ends at 4N.
                if (index >= LevelController.effRoadImages.length << 1) {
                    index += 1;
                    if (index >= LevelController.effRoadImages.length << 2) {
                        type = 0;
                        index = 0;
                        return true;
                    }
                    // Moves a quarter of the remaining distance toward x = screen width and y = 0
                    // each tick; subtraction binds before the shift, so from x = 100 on a 480-wide
                    // screen x becomes 195.
                    x += TouchControls.screenWidth - x >> 2;
                    y += -y >> 2;
                }
                break;
            case 12:
                index += 1;
                if (index == LevelController.effBoomFrames.length) {
                    type = 0;
                    index = 0;
                    return true;
                }
                break;
            case 16:
                index += 1;
                if (index == LevelController.explosionFrames.length) {
                    type = 0;
                    index = 0;
                    return true;
                }
                break;
            case 17:
                index += 1;
                if (index >= (LevelController.newCoinFrames.length << 1) + (LevelController.coinFrames.length << 1)) {
                    type = 0;
                    index = 0;
                    // Score is awarded only when the coin animation completes: 10 << difficulty,
                    // so level 3 gives 80.
                    LevelController.levelScore += (1 << GameMain.difficulty) * 10;
                    return true;
                }
                // During the last two phases the coin moves an eighth of the remaining distance
                // toward x = screen width and y = 0 each tick.
                if (index >= LevelController.newCoinFrames.length + LevelController.coinFrames.length &&
                        index < (LevelController.newCoinFrames.length << 1) + (LevelController.coinFrames.length << 1)) {
                    x += TouchControls.screenWidth - x >> 3;
                    y += -y >> 3;
                }
                break;
            case 18:
                // Wraps only once per call, so frontProgress + 5 must stay between 0 and 359 to
                // keep index in range for draw.
                index += frontProgress + 5;
                if (index >= 360) {
                    index -= 360;
                }
                break;
        }
        return false;
    }
}

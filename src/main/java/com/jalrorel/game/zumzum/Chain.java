/*
 * Moves a chain of coloured balls along LevelController.pathCells while a gun on one screen edge
 * shoots balls into it, removing runs of three or more and handling bonuses, a bonus target and
 * the level's end. All game state is static and shared; each instance is one chain segment, either
 * the head that pushes from behind or a ball. Each tick, update picks the chain speed and moves
 * the chain, then runs updateState for input and the shot state machine and advanceTarget for the
 * target. It returns true once a finished level has played out. buildChain must fill segments
 * first, and startLevel sets up the gun.
 */
package com.jalrorel.game.zumzum;

import java.util.Vector;

final class Chain {
    /**
     * Extra cells kept behind the first ball for the head (type 0): the required distance there is
     * spacing + step = 13 cells, against step + step = 10 between two balls. paint also looks
     * spacing cells ahead to turn the head, and checkHits uses 2 × spacing pixels as the kernel
     * radius.
     */
    static int spacing = 8;
    /**
     * Half the cell distance between neighbouring balls (2 × step = 10 cells), and also the base
     * pixel radius: 2 × step for hits and targets, 6 × step for explosions.
     */
    static int step = 5;
    /**
     * The chain, ordered from back to front. Index 0 is the head (type 0), which pushes the balls
     * from behind. The last element has the highest pos and is nearest the path's end. The level
     * is won when only the head is left.
     */
    static Vector segments = new Vector();
    /**
     * Upcoming balls for the gun; the instances are used only for their kind. State 3 tops it up
     * to six and takes heldKind from index 0. applyBonus appends special kinds and drops the
     * oldest entry once there are more than ten.
     */
    static Vector queue = new Vector();
    /**
     * Bonus target positions as int[] {x, y}, in the same fixed-point units as cursorX and
     * cursorY; only the entry at flashIndex is shown.
     */
    static Vector targets = new Vector();
    /**
     * Screen edge holding the gun: 0 top (fires down), 1 bottom (fires up), 2 left (fires right),
     * 3 right (fires left). Kept equal to TouchControls.gunSide.
     */
    static int gunSide = 1;
    /**
     * Gun position along its edge in fixed point: x for sides 0 and 1, y below the top bar for
     * sides 2 and 3. updateState clamps it to span / 16 .. span − span / 16.
     */
    private static int scroll = 0;
    /**
     * Edge length in fixed point, set by startLevel: the screen width for the top and bottom guns,
     * the height minus two top bars for the side guns.
     */
    private static int span = 100;
    /**
     * Gun step per key tick in fixed point; startLevel sets it to the smaller screen side / 32
     * pixels. Tilt and drag moves are scaled from it.
     */
    private static int speed = 4;
    /**
     * Kind loaded in the gun, or -1 while empty, which lasts from firing until state 3 reloads.
     */
    private static int heldKind = -1;
    /**
     * Number of ordinary ball kinds in play; random kinds are drawn below it.
     */
    static int kindCount = 4;
    /**
     * Pixel offset of the held ball from the gun image's centre, indexed like gunSide. startLevel
     * sets each offset from the image sizes so the small ball sits at the edge of the gun facing
     * the play field.
     */
    private static int[] anchorX = new int[4];
    private static int[] anchorY = new int[4];
    /**
     * Position of the ball in flight in fixed point. Firing places it at the gun, and state 1
     * moves it a quarter ball size per sub-step.
     */
    private static int cursorX = 0;
    private static int cursorY = 0;
    /**
     * Kind of the ball in flight, or -1 when no shot is active. Kind 7 matches any neighbour, 8 is
     * the kernel, 9 explodes after insertion and 10 removes one ball.
     */
    private static int aimKind = -1;
    /**
     * Flight direction of the shot: 0 up, 1 down, 2 left, 3 right. It also indexes fireBallFrames
     * and ball10Frames when kinds 8 and 10 are drawn.
     */
    private static int aimDir = 0;
    // 0 idle, 1 flying, 2 inserting, 3 reload, 4/44 match check, 5 closing gap, 6/7 explosion
    private static int state = 0;
    /**
     * Offset in fixed point from the shot to the cell of the ball it hit, set by checkHits; state
     * 2 moves the shot a quarter of it per tick.
     */
    private static int deltaX = 0;
    private static int deltaY = 0;
    /**
     * Chain index used by the insert and match states. checkHits stores best + 1 to insert ahead
     * of the hit ball, or −(best + 1) to insert behind it. State 2 decodes the negative form, and
     * states 4 to 7 use the index as the ball to check.
     */
    private static int hitIndex = 0;
    /**
     * Path cell of the ball the shot hit; the inserted ball is placed there.
     */
    private static int hitCell = 0;
    /**
     * Tick counter: state 2 slides while it counts 2, 1, 0 and inserts once it falls below 0;
     * state 7 counts it down from 10 before the blast.
     */
    private static int hitTimer = 0;
    /**
     * Balls removed by kernel passes and kind 10 hits. A kernel leaving the screen shows this
     * count and clears it.
     */
    private static int combo = 0;
    /**
     * 1 when state 4 lowered hitIndex before entering state 5; state 5 adds it back when it
     * returns to state 4.
     */
    private static int hitIndexShift = 0;
    /**
     * Ball height in fixed point, taken from miniBallFrames in startLevel; a shot sub-step is a
     * quarter of it.
     */
    private static int ballSize = SettingsLoader.intToFixed(5);
    /**
     * Hue offset of the aiming beam, advanced by 40 per drawn beam and wrapped at 2880.
     */
    private static int hueAngle = 0;
    /**
     * Base colour per ball kind for the beam, indexed by heldKind and passed to
     * SpritePack.getArgb.
     */
    private static int[] colors = new int[]{16776960, 16711680, 65280, 35071, 16711935, 16777045, 11184640, 16777028, 16777045, 16777045, 16777045};
    /**
     * Target cycle: -1 start, 0 waiting, 1 appearing, 2 shown, 3 vanishing. advanceTarget steps
     * it, and checkTarget sets it back to -1 on a catch.
     */
    private static int flashState = -1;
    /**
     * Index into targets of the target being shown.
     */
    private static int flashIndex = 0;
    /**
     * Milliseconds left in states 0 and 2, and frames left in the appear and vanish animations of
     * states 1 and 3.
     */
    private static int flashTimer = 0;
    /**
     * Spin frame of the shown target, cycled over coinFrames by drawTarget.
     */
    private static int frame = 0;
    /**
     * Kind and count rolled in buildChain for the three-argument constructor: while repeatCount is
     * non-zero, it uses repeatKind instead of drawing a random kind.
     */
    private static int repeatKind = 0;
    private static int repeatCount = 0;
    /**
     * Frame shared by animated images (bonus marks, queue icons, and kinds 7 and 8); draw advances
     * it once per call.
     */
    private static int animFrame = 0;
    /**
     * Cells the chain still has to roll back. While this is positive, update drives the chain
     * backwards at a speed chosen from it, and each backward cell reduces it.
     */
    private static int pushBack = 0;
    /**
     * Milliseconds of the aiming beam from bonus 4. While it is positive, the beam is drawn and a
     * shot takes 16 sub-steps per tick instead of 8.
     */
    private static int beamTimer = 0;
    /**
     * Milliseconds the chain stays still after bonus 3, counted down by ZZZ.tickMs in update. It
     * is cancelled when five balls or fewer remain and any of them is off the path or on a hidden
     * cell.
     */
    private static int freezeTimer = 0;
    /**
     * Milliseconds the end sequence lasts once finished is set; update returns true after it runs
     * out.
     */
    private static int endTimer = 0;
    /**
     * Set when the front passes the path's end or only the head is left. From then on, update
     * removes one ball per tick and clears key 5 and the soft key flags.
     */
    private static boolean finished = false;
    /**
     * Whether the level ended with every ball cleared; draw reads it for the end message.
     */
    static boolean won = false;
    /**
     * Chain speed per tick in fixed point, recomputed every tick by update; computeStep scales
     * from it.
     */
    private static int baseSpeed = SettingsLoader.intToFixed(1);
    /**
     * Current chain velocity in fixed point, ramped toward each tick's target move.
     */
    private static int velocity = 0;
    /**
     * Fraction of a cell carried between ticks in fixed point, so speeds below one cell per tick
     * still move the chain.
     */
    private static int accumulator = 0;
    /**
     * Path cell index of this segment. It can be negative (before the path start) or past the last
     * cell.
     */
    int pos;
    /**
     * 0 for the head, 1 for a ball.
     */
    int type;
    /**
     * For a ball, its rolling frame in ballFrames, stepped with each cell moved. For the head, its
     * facing from computeDirection.
     */
    int spriteFrame;
    /**
     * 0 to kindCount − 1 for ordinary balls, 7 to 10 for special ones, -1 for an unset queue
     * entry.
     */
    int kind;
    /**
     * Bonus type 0 to 6 carried by the ball, or -1 for none; applyBonus acts on it when the ball
     * is removed.
     */
    int bonus;

    /**
     * Makes a head (type 0) or a plain entry. kind and bonus keep their default 0, and callers
     * that queue the entry set its kind.
     */
    Chain(int pos, int type) {
        this.pos = pos;
        this.type = type;
        this.spriteFrame = 0;
    }

    /**
     * Makes a path ball. Its kind is random below range, or repeatKind while repeatCount is
     * non-zero, and its bonus type is rolled as described below.
     */
    private Chain(int pos, int type, int range) {
        this.pos = pos;
        this.type = type;
        if (repeatCount == 0) {
            this.kind = Math.abs(SettingsLoader.random.nextInt() % range);
        } else {
            this.kind = repeatKind;
        }
        this.spriteFrame = 0;
        // Bonus chance is 15% at difficulty 0 and above 2, 12% at 1 and 10% at 2. Nine in ten
        // bonus balls reroll away from types 2 and 5, so those come only from the other tenth. At
        // 15% each of them is 0.15 × 0.1 / 7, about 0.2% of balls.
        int roll = SettingsLoader.randomBelow(100);
        int limit = 15;
        if (GameMain.difficulty == 1) {
            limit = 12;
        } else if (GameMain.difficulty == 2) {
            limit = 10;
        }
        // -1 means no bonus; the reroll loop relies on it starting negative so it draws at least
        // once.
        this.bonus = -1;
        if (roll < limit) {
            if (SettingsLoader.randomBelow(100) < 90) {
                while (this.bonus < 0 || this.bonus == 2 || this.bonus == 5) {
                    this.bonus = SettingsLoader.randomBelow(7);
                }
            } else {
                this.bonus = SettingsLoader.randomBelow(7);
            }
        }
    }

    /**
     * Maps a direction vector to one of 12 facing frames: 0 for +x, then 3, 6 and 9 for +y, −x and
     * −y, with two frames between each. Components under 8 in size count as zero, and when both
     * are zero the previous frame dir is returned. Diagonals compare fixedDivide(dy, dx) against
     * three thresholds per quadrant. Example: dx = 100 and dy = 5 gives dy = 0 and frame 0; dx = 4
     * and dy = −90 gives dx = 0 and frame 9.
     */
    private static int computeDirection(int dx, int dy, int dir) {
        if (Math.abs(dx) < 8) {
            dx = 0;
        }
        if (Math.abs(dy) < 8) {
            dy = 0;
        }
        if (dy == 0 && dx > 0) {
            dir = 0;
        } else if (dy > 0 && dx == 0) {
            dir = 3;
        } else if (dy == 0 && dx < 0) {
            dir = 6;
        } else if (dy < 0 && dx == 0) {
            dir = 9;
        } else if (dy != 0 || dx != 0) {
            int r = SettingsLoader.fixedDivide(dy, dx);
            if (dy > 0 && dx > 0) {
                dir = (r < 17559) ? 0 : ((r < 65536) ? 1 : ((r < 244594) ? 2 : 3));
            } else if (dy > 0 && dx < 0) {
                dir = (r < -244595) ? 3 : ((r < -65536) ? 4 : ((r < -17560) ? 5 : 6));
            } else if (dy < 0 && dx < 0) {
                dir = (r < 17559) ? 6 : ((r < 65536) ? 7 : ((r < 244594) ? 8 : 9));
            } else if (dy < 0 && dx > 0) {
                dir = (r < -244595) ? 9 : ((r < -65536) ? 10 : ((r < -17560) ? 11 : 0));
            }
        }
        return dir;
    }

    /**
     * Builds a fresh chain for a level: a head, plus a number of balls set as a percentage of how
     * many balls the path holds.
     */
    static void buildChain(int percent) {
        clearSegments();
        // Example: 1000 cells and percent 60 give 1000 / 10 = 100 ball places, so 60 balls.
        // Integer division runs left to right, so the places are floored before the percentage is
        // applied.
        int count = LevelController.pathCells.length / (step << 1) * percent / 100;
        segments.addElement(new Chain(0, 0));
        for (int i = 1; i < count + 1; i++) {
            // repeatKind and repeatCount are rolled again for every ball. A non-zero repeatCount
            // makes the constructor use repeatKind; otherwise it draws its own kind. Lower
            // difficulty draws repeatCount from a wider range.
            repeatKind = SettingsLoader.randomBelow(kindCount);
            if (GameMain.difficulty == 0) {
                repeatCount = SettingsLoader.randomBelow(7);
            } else if (GameMain.difficulty == 1) {
                repeatCount = SettingsLoader.randomBelow(5);
            } else {
                repeatCount = SettingsLoader.randomBelow(3);
            }
            segments.addElement(new Chain(0, 1, kindCount));
            if (repeatCount > 0) {
                repeatCount--;
            }
            // Each new ball enters at cell 0 and is moved forward one cell. shiftSegment then
            // pushes every earlier segment back to keep its gap, so the chain grows backwards off
            // the path start with the newest ball at the front.
            shiftSegment(segments.size() - 1, -1);
        }
    }

    /**
     * Moves segment index forward by delta cells. If that brings it closer to the next segment
     * than the required gap (spacing + step after the head, 2 × step after a ball), the next
     * segment is moved forward by the shortfall, recursively. Example: a ball at 40 moved by 3
     * reaches 43; the next ball at 50 is then 7 away, so it is moved 3 to 53, and so on up the
     * chain.
     */
    private static void moveSegment(int index, int delta) {
        Chain seg = (Chain) segments.elementAt(index);
        Chain next = null;
        if (index + 1 < segments.size()) {
            next = (Chain) segments.elementAt(index + 1);
        }
        seg.pos += delta;
        // Balls roll: their frame steps once per call in the direction of the move and wraps over
        // ballFrames[0].length.
        if (seg.type == 1) {
            seg.spriteFrame += delta > 0 ? 1 : -1;
            if (seg.spriteFrame < 0) {
                seg.spriteFrame = LevelController.ballFrames[0].length - 1;
            }
            if (seg.spriteFrame >= LevelController.ballFrames[0].length) {
                seg.spriteFrame = 0;
            }
        }
        if (next != null) {
            int gap = (seg.type == 0 ? spacing : step) + step;
            int dist = next.pos - seg.pos;
            if (gap > dist) {
                moveSegment(index + 1, gap - dist);
            }
        }
    }

    /**
     * Prepares the gun and queue for a level. With reset, it also clears the bonus timers and
     * centres the gun. It leaves state at 3, so the first updateState tick appends the random
     * heldKind to the queue and loads the queue's first kind.
     */
    static void startLevel(int startSide, int newKindCount, boolean reset) {
        if (reset) {
            pushBack = 0;
            beamTimer = 0;
            freezeTimer = 0;
        }
        endTimer = 0;
        finished = false;
        // Tops the queue up to six entries, each left at kind -1 when it is added; state 3 gives
        // such entries a kind later.
        while (queue.size() < 6) {
            Chain cand = new Chain(0, 1);
            cand.kind = -1;
            for (int i = 0; cand.kind < 0 && cand.kind >= 7 && i < 10; i++) {
                int idx = SettingsLoader.randomBelow(segments.size() - 1) + 1;
                cand.kind = ((Chain) segments.elementAt(idx)).kind;
                if (i == 9 && cand.kind < 0 && cand.kind >= 7) {
                    cand.kind = SettingsLoader.randomBelow(kindCount);
                }
            }
            queue.addElement(cand);
        }
        // Ordinary queued kinds (below 7) are set to -1, and special kinds carry over. While the
        // chain still holds an ordinary ball, state 3 rerolls any -1 kind: 1 << -1 shifts by 31,
        // and that bit is outside its low mask.
        for (int i = 0; i < queue.size(); i++) {
            Chain cand = (Chain) queue.elementAt(i);
            if (cand.kind < 7) {
                cand.kind = -1;
                for (int j = 0; cand.kind < 0 && cand.kind >= 7 && j < 10; j++) {
                    int idx = SettingsLoader.randomBelow(segments.size() - 1) + 1;
                    cand.kind = ((Chain) segments.elementAt(idx)).kind;
                    if (j == 9 && cand.kind < 0 && cand.kind >= 7) {
                        cand.kind = SettingsLoader.randomBelow(kindCount);
                    }
                }
            }
        }
        state = 3;
        aimKind = -1;
        gunSide = startSide;
        TouchControls.gunSide = startSide;
        kindCount = newKindCount;
        // ballSize follows the small ball image, so a shot sub-step is a quarter of its height.
        ballSize = SettingsLoader.intToFixed(LevelController.miniBallFrames[0].getHeight());
        heldKind = SettingsLoader.randomBelow(kindCount);
        // Each anchor is half the difference between the gun image and the small ball image along
        // the firing axis, so the held ball is drawn at the gun's field side.
        anchorX[0] = 0;
        anchorY[0] = -(LevelController.gunUpImage.getHeight() - LevelController.miniBallFrames[0].getHeight() >> 1);
        anchorX[1] = 0;
        anchorY[1] = LevelController.gunDownImage.getHeight() - LevelController.miniBallFrames[0].getHeight() >> 1;
        anchorX[2] = -(LevelController.gunLeftImage.getWidth() - LevelController.miniBallFrames[0].getWidth() >> 1);
        anchorY[2] = 0;
        anchorX[3] = LevelController.gunRightImage.getWidth() - LevelController.miniBallFrames[0].getWidth() >> 1;
        anchorY[3] = 0;
        // scroll is centred only on reset; otherwise it keeps its old value, which updateState
        // then clamps against the new span.
        if (startSide == 0 || startSide == 1) {
            span = SettingsLoader.intToFixed(TouchControls.screenWidth);
            if (reset) {
                scroll = span >> 1;
            }
        } else {
            span = SettingsLoader.intToFixed(TouchControls.screenHeight - (LevelController.topBarHeight << 1));
            if (reset) {
                scroll = span >> 1;
            }
        }
        // Example: a 240 × 320 screen gives speed = 240 >> 5 = 7 pixels, in fixed point.
        speed = SettingsLoader.intToFixed(TouchControls.screenWidth < TouchControls.screenHeight ? TouchControls.screenWidth >> 5 : TouchControls.screenHeight >> 5);
    }

    /**
     * Draws the gun on the edge given by gunSide, the held ball at the gun's anchor, the aiming beam
     * while beamTimer runs, and the shot in flight.
     */
    static void drawGun(GameGraphics gfx) {
        switch (gunSide) {
            case 0: {
                // Top gun: x follows scroll, and the image centre sits half its height below the
                // top bar. The beam runs from the held ball straight down to screenHeight −
                // topBarHeight.
                int fx = SettingsLoader.fixedToInt(scroll);
                int fy = LevelController.gunDownImage.getHeight() / 2 + LevelController.topBarHeight;
                gfx.drawImage(LevelController.gunDownImage, fx, fy, 3);
                if (beamTimer > 0 && heldKind >= 0) {
                    drawGradientLine(gfx, fx + anchorX[0], fy - anchorY[0], fx + anchorX[0], TouchControls.screenHeight - LevelController.topBarHeight, heldKind);
                }
                if (heldKind >= 0) {
                    if (heldKind < 10) {
                        // Kinds 7 and 8 animate with animFrame; other kinds below 10 use frame 0.
                        gfx.drawImage(LevelController.ballFrames[heldKind][heldKind >= 7 && heldKind != 9 ? animFrame : 0], anchorX[0] + fx, fy - anchorY[0], 3);
                        break;
                    } else if (heldKind == 10) {
                        // Kind 10 uses ball10Frames at the aimDir this side fires with: 1 here, 0
                        // at the bottom, 3 on the left and 2 on the right.
                        gfx.drawImage(LevelController.ball10Frames[1], anchorX[0] + fx, fy - anchorY[0], 3);
                        break;
                    }
                }
                break;
            }
            // Bottom gun: the top gun mirrored, with the beam running up to the top bar.
            case 1: {
                int fx = SettingsLoader.fixedToInt(scroll);
                int fy = TouchControls.screenHeight - LevelController.gunUpImage.getHeight() / 2 - LevelController.topBarHeight;
                gfx.drawImage(LevelController.gunUpImage, fx, fy, 3);
                if (beamTimer > 0 && heldKind >= 0) {
                    drawGradientLine(gfx, fx + anchorX[1], fy - anchorY[1], fx + anchorX[1], LevelController.topBarHeight, heldKind);
                }
                if (heldKind >= 0) {
                    if (heldKind < 10) {
                        gfx.drawImage(LevelController.ballFrames[heldKind][heldKind >= 7 && heldKind != 9 ? animFrame : 0], anchorX[1] + fx, fy - anchorY[1], 3);
                        break;
                    } else if (heldKind == 10) {
                        gfx.drawImage(LevelController.ball10Frames[0], anchorX[1] + fx, fy - anchorY[1], 3);
                        break;
                    }
                }
                break;
            }
            // Left gun: y follows scroll below the top bar, and the beam runs right to the screen
            // edge. anchorX[2] is negative, so subtracting it moves the ball right of the image
            // centre.
            case 2: {
                int fx = LevelController.gunRightImage.getWidth() / 2;
                int fy = SettingsLoader.fixedToInt(scroll) + LevelController.topBarHeight;
                gfx.drawImage(LevelController.gunRightImage, fx, fy, 3);
                if (beamTimer > 0 && heldKind >= 0) {
                    drawGradientLine(gfx, fx - anchorX[2], fy + anchorY[2], TouchControls.screenWidth, fy + anchorY[2], heldKind);
                }
                if (heldKind >= 0) {
                    if (heldKind < 10) {
                        gfx.drawImage(LevelController.ballFrames[heldKind][heldKind >= 7 && heldKind != 9 ? animFrame : 0], fx - anchorX[2], anchorY[2] + fy, 3);
                        break;
                    } else if (heldKind == 10) {
                        gfx.drawImage(LevelController.ball10Frames[3], fx - anchorX[2], anchorY[2] + fy, 3);
                        break;
                    }
                }
                break;
            }
            // Right gun: anchorX[3] is positive, so subtracting it moves the ball left of the
            // image centre, and the beam runs to x = 0.
            case 3: {
                int fx = TouchControls.screenWidth - LevelController.gunLeftImage.getWidth() / 2;
                int fy = SettingsLoader.fixedToInt(scroll) + LevelController.topBarHeight;
                gfx.drawImage(LevelController.gunLeftImage, fx, fy, 3);
                if (beamTimer > 0 && heldKind >= 0) {
                    drawGradientLine(gfx, fx - anchorX[3], fy + anchorY[3], 0, fy + anchorY[3], heldKind);
                }
                if (heldKind >= 0) {
                    if (heldKind < 10) {
                        gfx.drawImage(LevelController.ballFrames[heldKind][heldKind >= 7 && heldKind != 9 ? animFrame : 0], fx - anchorX[3], anchorY[3] + fy, 3);
                        break;
                    } else if (heldKind == 10) {
                        gfx.drawImage(LevelController.ball10Frames[2], fx - anchorX[3], anchorY[3] + fy, 3);
                        break;
                    }
                }
                break;
            }
        }
        // The kernel (kind 8) is drawn from fireBallFrames[aimDir], offset half a ball height along
        // its line of flight.
        if (aimKind >= 0 && aimKind < 8 || aimKind == 9) {
            // Kinds 0 to 7 and 9 are drawn centred on the cursor, with kind 7 animated.
            gfx.drawImage(LevelController.ballFrames[aimKind][aimKind >= 7 && aimKind != 9 ? animFrame : 0], SettingsLoader.fixedToInt(cursorX), SettingsLoader.fixedToInt(cursorY), 3);
        } else if (aimKind == 8) {
            int offsetX;
            int offsetY;
            int anchor;
            switch (aimDir) {
                case 0: {
                    offsetY = -(LevelController.ballFrames[0][0].getHeight() >> 1);
                    offsetX = 0;
                    anchor = 17;
                    break;
                }
                case 1: {
                    offsetY = LevelController.ballFrames[0][0].getHeight() >> 1;
                    offsetX = 0;
                    anchor = 33;
                    break;
                }
                case 2: {
                    offsetX = -(LevelController.ballFrames[0][0].getHeight() >> 1);
                    anchor = 6;
                    offsetY = 0;
                    break;
                }
                case 3: {
                    offsetX = LevelController.ballFrames[0][0].getHeight() >> 1;
                    offsetY = 0;
                    anchor = 10;
                    break;
                }
                default: {
                    anchor = 3;
                    offsetY = 0;
                    offsetX = 0;
                }
            }
            gfx.drawImage(LevelController.fireBallFrames[aimDir][animFrame], offsetX + SettingsLoader.fixedToInt(cursorX), offsetY + SettingsLoader.fixedToInt(cursorY), anchor);
        } else if (aimKind == 10) {
            // A flying kind 10 uses the frame for its direction of flight.
            gfx.drawImage(LevelController.ball10Frames[aimDir], SettingsLoader.fixedToInt(cursorX), SettingsLoader.fixedToInt(cursorY), 3);
        }
    }

    // Draws the aiming beam as short segments with a shifting hue.
    private static void drawGradientLine(GameGraphics gfx, int x1, int y1, int x2, int y2, int colorIndex) {
        // Only axis-parallel beams are drawn: a change in x means horizontal, otherwise vertical.
        boolean horizontal = x2 - x1 != 0;
        int angle = hueAngle;
        // The first colour uses hueAngle, or 0 once hueAngle has reached 360.
        int argb = SpritePack.getArgb(colors[colorIndex], hueAngle >= 360 ? 0 : hueAngle, 0, 0, false);
        if (horizontal) {
            int len = x2 - x1;
            // The beam is cut into pieces of len >> 5 pixels, about 32 in all; a 320 pixel beam
            // gives 32 pieces of 10. The loop stops once x1 passes x2 in the beam's direction.
            int dx = len >> 5;
            int sx = x1 + dx;
            while (len < 0 ? x1 > x2 : x1 < x2) {
                angle -= 10;
                // Each piece lowers the hue by 10, and the colour changes only while the hue is
                // strictly between 0 and 360; outside that range the last colour is kept.
                if (angle > 0 && angle < 360) {
                    argb = SpritePack.getArgb(colors[colorIndex], angle, 0, 0, false);
                }
                GameGraphics.setColor(argb);
                gfx.drawLine(x1, y1, sx, y2);
                x1 += dx;
                sx += dx;
            }
        } else {
            int len = y2 - y1;
            int dy = len >> 5;
            int sy = y1 + dy;
            while (len < 0 ? y1 > y2 : y1 < y2) {
                angle -= 10;
                if (angle > 0 && angle < 360) {
                    argb = SpritePack.getArgb(colors[colorIndex], angle, 0, 0, false);
                }
                GameGraphics.setColor(argb);
                gfx.drawLine(x1, y1, x2, sy);
                y1 += dy;
                sy += dy;
            }
        }
        // The start hue advances by 40 on each call and wraps to 0 after 2880 / 40 = 72 calls.
        hueAngle += 40;
        if (hueAngle >= 2880) {
            hueAngle = 0;
        }
    }

    /**
     * Runs one game tick: sets a target move, ramps velocity toward it, moves the chain, runs
     * updateState and advanceTarget, and detects and plays out the level's end. It returns true on
     * the tick the end sequence completes, when finished is cleared again.
     */
    static boolean update() {
        // frontProgress is the front ball's share of the path on a 0 to 40 scale; a front at cell
        // 800 of 1600 gives 20. Negative positions give 0.
        Effect.frontProgress = ((Chain) segments.elementAt(segments.size() - 1)).pos * 40 / LevelController.pathCells.length;
        if (Effect.frontProgress < 0) {
            Effect.frontProgress = 0;
        }
        // While idle and not already rolling back, a gap between the head and the first ball wider
        // than spacing + step (13 cells) is added to pushBack, so the balls ahead roll back toward
        // the head.
        if (segments.size() > 1 && pushBack <= 0 && state == 0) {
            Chain first = (Chain) segments.elementAt(0);
            Chain second = (Chain) segments.elementAt(1);
            if (second.pos - first.pos > spacing + step) {
                int old = pushBack;
                pushBack = second.pos - first.pos + old;
            }
        }
        // Base chain speed per tick, in fixed point: the smaller screen side / 176, times (10 -
        // difficulty)/8. Example: 176 px gives 1.25 cells per tick at difficulty 0 and 1.0 at
        // difficulty 2. computeStep scales from this value too.
        int move = baseSpeed = (TouchControls.screenWidth < TouchControls.screenHeight ? TouchControls.screenWidth : TouchControls.screenHeight) * (SettingsLoader.intToFixed(10 - GameMain.difficulty) >> 3) / 176;
        // Survival mode runs a quarter faster: baseSpeed × 5 / 4.
        if (LevelController.survivalMode) {
            move = baseSpeed = baseSpeed * 5 >> 2;
        }
        // free starts at 1 for the head and counts the balls on shown, in-range cells, so it
        // equals segments.size() only when every ball is visible on the path.
        int free = 1;
        for (int i = 1; i < segments.size(); i++) {
            Chain seg = (Chain) segments.elementAt(i);
            free = seg.pos > 0 && seg.pos < LevelController.pathCells.length && !LevelController.pathCells[seg.pos].selected ? free + 1 : free;
        }
        if (free < segments.size() && segments.size() < 6) {
            freezeTimer = 0;
            move = computeStep(2, 1);
        }
        // While rolling back, the target move is negative and grows with the remaining pushBack:
        // one baseSpeed below len / 64, two below len / 32, three below len / 16, otherwise four.
        // Example: a 1600-cell path with pushBack 60 gives −3 × baseSpeed. A front within 4 ×
        // spacing = 32 cells of the start ends the roll-back.
        if (pushBack > 0) {
            if (((Chain) segments.elementAt(segments.size() - 1)).pos < spacing << 2) {
                pushBack = 0;
            } else {
                int eighth = LevelController.pathCells.length >> 3;
                move = pushBack <= 0 ? 0 : (pushBack < eighth >> 3 ? -computeStep(1, 1) : (pushBack < eighth >> 2 ? -computeStep(2, 1) : (pushBack < eighth >> 1 ? -computeStep(3, 1) : -computeStep(4, 1))));
            }
        } else if (freezeTimer > 0) {
            freezeTimer = (int) (freezeTimer - ZZZ.tickMs);
            move = 0;
        } else if (state != 2 && state != 7) {
            Chain last = (Chain) segments.elementAt(segments.size() - 1);
            int length = LevelController.pathCells.length;
            int m3 = baseSpeed;
            int m4 = last.pos < length >> 2 ? computeStep(2, 1) : m3;
            int m5 = last.pos < length >> 3 ? computeStep(3, 1) : m4;
            move = last.pos < length >> 4 ? computeStep(4, 1) : m5;
        } else if (state == 2 || state == 7) {
            move = 0;
        } else if (move < 0) {
            move >>= 2;
        } else {
            move = 0;
        }
        // Velocity may change by at most a quarter of baseSpeed per tick, so speed changes ramp
        // instead of jumping.
        int cap = computeStep(1, 4);
        // Example: ramping from 0 to 4 × baseSpeed at a quarter of baseSpeed per tick takes 16
        // ticks.
        int dv = move - velocity;
        if (dv < -cap) {
            dv = -cap;
        }
        int nv = (dv > cap ? cap : dv) + velocity;
        velocity = nv;
        // accumulator keeps the fraction of a cell, so a steady velocity of 1.25 cells moves 1, 1,
        // 1 and then 2 cells over four ticks.
        int cellMove = SettingsLoader.fixedToInt(accumulator + nv);
        accumulator = nv + accumulator - SettingsLoader.intToFixed(cellMove);
        // The chain is not moved while a ball is being inserted or the explosion is waiting.
        if (state != 2 && state != 7) {
            // Backward: the front is moved back, which pulls the rest with it, and pushBack is
            // used up. beamTimer also runs down on these ticks.
            if (cellMove < 0) {
                beamTimer = (int) (beamTimer - ZZZ.tickMs);
                if (segments.size() > 1) {
                    skipClose(0);
                }
                shiftSegment(segments.size() - 1, -cellMove);
                // cellMove is negative here, so pushBack shrinks by the cells moved; if the front
                // ends up before the path start, the roll-back stops.
                pushBack += cellMove;
                if (((Chain) segments.elementAt(segments.size() - 1)).pos < 0) {
                    pushBack = 0;
                }
            } else {
                // Forward: the head moves, and each ball ahead of it is pushed only as far as the
                // gaps require.
                moveSegment(0, cellMove);
            }
        }
        // Once finished, key 5 and the soft key flags are cleared every tick, so they cannot act
        // during the end sequence.
        if (finished) {
            SettingsLoader.key5Down = false;
            SettingsLoader.softFlagS = false;
            SettingsLoader.softFlagR = false;
        }
        updateState();
        advanceTarget();
        if (!finished) {
            try {
                Effect.updateAll();
                // The level ends when the front passes the last cell (a loss) or only the head is
                // left (a win). The end lasts 3000 ms after a win and 4000 ms after a loss,
                // counted down in the finished branch below.
                if (((Chain) segments.elementAt(segments.size() - 1)).pos > LevelController.pathCells.length || segments.size() < 2) {
                    won = segments.size() < 2;
                    int endT;
                    if (segments.size() < 2) {
                        endT = 1000;
                    } else {
                        endT = 2000;
                    }
                    endT += 2000;
                    endTimer = endT;
                    finished = true;
                    Chain first = (Chain) segments.elementAt(0);
                    Point p1 = LevelController.pathCells[first.pos < 0 ? 0 : first.pos];
                    if (!p1.selected) {
                        Effect.spawn(12, SettingsLoader.fixedToInt(p1.posX), SettingsLoader.fixedToInt(p1.posY), 0);
                    }
                    // On a normal win, effect 17 is spawned at every 2 × step-th cell from the
                    // head to the path's end, with −k as its last argument and k counting up from
                    // 0. A head at cell 0 on a 100-cell path gives cells 0, 10, ..., 90 with k
                    // from 0 to 9.
                    if (segments.size() < 2 && !LevelController.survivalMode) {
                        int p;
                        if (first.pos < 0) {
                            p = 0;
                        } else {
                            p = first.pos;
                        }
                        int k = 0;
                        while (p < LevelController.pathCells.length) {
                            if (p < 0) {
                                p = 0;
                            }
                            Point p2 = LevelController.pathCells[p];
                            if (!p2.selected) {
                                Effect.spawn(17, SettingsLoader.fixedToInt(p2.posX), SettingsLoader.fixedToInt(p2.posY), -k);
                            }
                            p += step << 1;
                            k++;
                        }
                    } else if (segments.size() < 2 && LevelController.survivalMode) {
                        endTimer = 0;
                        int p = LevelController.pathCells.length - 1;
                        int k = 0;
                        while (k < LevelController.pathCells.length >> 1) {
                            Point p2 = LevelController.pathCells[k];
                            LevelController.pathCells[k] = LevelController.pathCells[p];
                            LevelController.pathCells[p] = p2;
                            k++;
                            p--;
                        }
                    } else if (segments.size() > 1) {
                        GameMain.playSound(GameMain.trackBonus, 1);
                    }
                }
            } catch (Exception ex) {
                // An exception in the effect update or the end handling is printed, and the tick
                // carries on.
                ex.printStackTrace();
            }
        } else {
            // During the end sequence, one ball is removed from the front each tick, with effect
            // kind + 2 at its cell, so a loss with 50 balls left takes 50 ticks to empty.
            if (segments.size() > 1) {
                Chain last = (Chain) segments.elementAt(segments.size() - 1);
                if (last.pos >= 0 && last.pos < LevelController.pathCells.length) {
                    Point p1 = LevelController.pathCells[last.pos];
                    if (!p1.selected) {
                        Effect.spawn(last.kind + 2, SettingsLoader.fixedToInt(p1.posX), SettingsLoader.fixedToInt(p1.posY), 0);
                    }
                }
                segments.removeElementAt(segments.size() - 1);
            }
            endTimer = (int) (endTimer - ZZZ.tickMs);
            // While Effect.updateAll returns true, an expired endTimer is set back to 200 ms, so
            // the end waits until it returns false.
            if (Effect.updateAll() && endTimer < 0) {
                endTimer = 200;
            }
            // The level is done once the timer has run out and only the head is left; finished is
            // cleared so later ticks start unfinished.
            if (endTimer < 0 && segments.size() <= 1) {
                finished = false;
                return true;
            }
        }
        return false;
    }

    /**
     * Reads keys, touch and tilt for the current gun side, fires the held ball when asked, and
     * advances the shot state machine by one tick. result is 1 when this tick fires.
     */
    private static void updateState() {
        int result;
        // While paused, key 5 fires instead of swapping, and only from idle.
        if (LevelController.paused && SettingsLoader.key5Down && state == 0) {
            SettingsLoader.resetKeyStates();
            SettingsLoader.setKeyDeadline(8, 500);
            result = 1;
        } else if (LevelController.paused && SettingsLoader.softFlagR || LevelController.paused && SettingsLoader.softFlagS || !LevelController.paused && SettingsLoader.key5Down) {
            SettingsLoader.resetKeyStates();
            if (state == 0) {
                state = 3;
                result = 0;
            } else {
                result = 0;
            }
        } else {
            // Each side maps input onto its own axis. Tilt, drags along the edge and the move keys
            // shift scroll, a tap becomes the fire key, and a drag toward the gun's own edge
            // longer than twice speed in pixels moves the gun to the opposite edge.
            switch (gunSide) {
                case 0: {
                    if (TouchControls.tiltX < 0) {
                        // Tilt moves the gun by 4 × speed / (9 − |tilt|): tilt −1 gives speed / 2
                        // and tilt −5 a full speed step, so a stronger tilt moves it faster.
                        scroll -= (speed << 2) / (TouchControls.tiltX + 9);
                    }
                    if (TouchControls.tiltX > 0) {
                        scroll += (speed << 2) / (9 - TouchControls.tiltX);
                    }
                    // A tap becomes this side's fire key, key 8 for the top gun.
                    if (TouchControls.tapped) {
                        SettingsLoader.key8Down = true;
                        TouchControls.tapped = false;
                    } else if (TouchControls.dragY < -(SettingsLoader.fixedToInt(speed) << 1) && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        SettingsLoader.key2Down = true;
                        TouchControls.gestureState = 3;
                        TouchControls.dragY = 0;
                    } else if (Math.abs(TouchControls.dragX) > SettingsLoader.fixedToInt(speed) && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        int delta = SettingsLoader.intToFixed(speed + Math.abs(TouchControls.dragX >> 1));
                        if (TouchControls.dragX < 0) {
                            scroll -= delta;
                            TouchControls.dragX += SettingsLoader.fixedToInt(delta);
                        } else {
                            scroll += delta;
                            TouchControls.dragX -= SettingsLoader.fixedToInt(delta);
                        }
                        TouchControls.gestureState = 1;
                    } else if (TouchControls.gestureState == 1) {
                        scroll += SettingsLoader.intToFixed(TouchControls.dragX);
                        TouchControls.dragX = 0;
                        TouchControls.gestureState = 2;
                    }
                    // A vertical drag longer than speed pixels also ends the gesture; dragY is
                    // used up every tick.
                    if (Math.abs(TouchControls.dragY) > SettingsLoader.fixedToInt(speed)) {
                        TouchControls.gestureState = 2;
                    }
                    if (TouchControls.gestureState == 3) {
                        TouchControls.dragX = 0;
                    }
                    TouchControls.dragY = 0;
                    // Keys 4 and 6 step the gun by speed, twice while ZZZ.countdown is 4 or more.
                    // Key 2, or key 8 while paused, moves the gun to the bottom edge, with a burst
                    // effect at the old gun.
                    if (SettingsLoader.key4Down) {
                        scroll -= speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll -= speed;
                        }
                    } else if (SettingsLoader.key6Down) {
                        scroll += speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll += speed;
                        }
                    } else if (SettingsLoader.key2Down || LevelController.paused && SettingsLoader.key8Down) {
                        TouchControls.sideChanged = true;
                        gunSide = 1;
                        TouchControls.gunSide = 1;
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadline(1, 500);
                        Effect.spawnBurst(SettingsLoader.fixedToInt(scroll), LevelController.gunDownImage.getHeight() / 2 + LevelController.topBarHeight);
                    }
                    // scroll stays at least span / 16 from each end of the edge; on a 240 pixel
                    // edge that is 15 pixels.
                    if (scroll < span >> 4) {
                        scroll = span >> 4;
                    }
                    if (scroll > span - (span >> 4)) {
                        scroll = span - (span >> 4);
                    }
                    // Fires only during play, only from idle, and not on a tick flagged by
                    // TouchControls.sideChanged.
                    if (!LevelController.paused && SettingsLoader.key8Down && state == 0 && !TouchControls.sideChanged) {
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadline(6, 500);
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                }
                // Bottom gun: as for the top gun with up and down swapped. Key 2 fires, and key 8,
                // or key 2 while paused, moves the gun to the top.
                case 1: {
                    if (TouchControls.tiltX < 0) {
                        scroll -= (speed << 2) / (TouchControls.tiltX + 9);
                    }
                    if (TouchControls.tiltX > 0) {
                        scroll += (speed << 2) / (9 - TouchControls.tiltX);
                    }
                    if (TouchControls.tapped) {
                        SettingsLoader.key2Down = true;
                        TouchControls.tapped = false;
                    } else if (TouchControls.dragY > SettingsLoader.fixedToInt(speed) << 1 && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        SettingsLoader.key8Down = true;
                        TouchControls.gestureState = 3;
                        TouchControls.dragY = 0;
                    } else if (Math.abs(TouchControls.dragX) > SettingsLoader.fixedToInt(speed) && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        int delta = SettingsLoader.intToFixed(speed + Math.abs(TouchControls.dragX >> 1));
                        if (TouchControls.dragX < 0) {
                            scroll -= delta;
                            TouchControls.dragX += SettingsLoader.fixedToInt(delta);
                        } else {
                            scroll += delta;
                            TouchControls.dragX -= SettingsLoader.fixedToInt(delta);
                        }
                        TouchControls.gestureState = 1;
                    } else if (TouchControls.gestureState == 1) {
                        scroll += SettingsLoader.intToFixed(TouchControls.dragX);
                        TouchControls.dragX = 0;
                        TouchControls.gestureState = 2;
                    }
                    if (Math.abs(TouchControls.dragY) > SettingsLoader.fixedToInt(speed)) {
                        TouchControls.gestureState = 2;
                    }
                    if (TouchControls.gestureState == 3) {
                        TouchControls.dragX = 0;
                    }
                    TouchControls.dragY = 0;
                    if (SettingsLoader.key4Down) {
                        scroll -= speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll -= speed;
                        }
                    } else if (SettingsLoader.key6Down) {
                        scroll += speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll += speed;
                        }
                    } else if (SettingsLoader.key8Down || LevelController.paused && SettingsLoader.key2Down) {
                        TouchControls.sideChanged = true;
                        gunSide = 0;
                        TouchControls.gunSide = 0;
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadlineShort(6);
                        Effect.spawnBurst(SettingsLoader.fixedToInt(scroll), TouchControls.screenHeight - LevelController.gunUpImage.getHeight() / 2 - LevelController.topBarHeight);
                    }
                    if (scroll < span >> 4) {
                        scroll = span >> 4;
                    }
                    if (scroll > span - (span >> 4)) {
                        scroll = span - (span >> 4);
                    }
                    if (!LevelController.paused && SettingsLoader.key2Down && state == 0 && !TouchControls.sideChanged) {
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadline(1, 500);
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                }
                // Left gun: the axis is y, a tap becomes key 6 (fire), keys 2 and 8 move the gun,
                // and key 4, or key 6 while paused, moves it to the right edge.
                case 2: {
                    if (TouchControls.tiltY < 0) {
                        scroll -= (speed << 2) / (TouchControls.tiltY + 9);
                    }
                    if (TouchControls.tiltY > 0) {
                        scroll += (speed << 2) / (9 - TouchControls.tiltY);
                    }
                    if (TouchControls.tapped) {
                        SettingsLoader.key6Down = true;
                        TouchControls.tapped = false;
                    } else if (TouchControls.dragX < -(SettingsLoader.fixedToInt(speed) << 1) && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        SettingsLoader.key4Down = true;
                        TouchControls.gestureState = 3;
                        TouchControls.dragX = 0;
                    } else if (Math.abs(TouchControls.dragY) > SettingsLoader.fixedToInt(speed) && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        int delta = SettingsLoader.intToFixed(speed + Math.abs(TouchControls.dragY >> 1));
                        if (TouchControls.dragY < 0) {
                            scroll -= delta;
                            TouchControls.dragY += SettingsLoader.fixedToInt(delta);
                        } else {
                            scroll += delta;
                            TouchControls.dragY -= SettingsLoader.fixedToInt(delta);
                        }
                        TouchControls.gestureState = 1;
                    } else if (TouchControls.gestureState == 1) {
                        scroll += SettingsLoader.intToFixed(TouchControls.dragY);
                        TouchControls.dragY = 0;
                        TouchControls.gestureState = 2;
                    }
                    if (Math.abs(TouchControls.dragY) > SettingsLoader.fixedToInt(speed)) {
                        TouchControls.gestureState = 2;
                    }
                    if (TouchControls.gestureState == 3) {
                        TouchControls.dragY = 0;
                    }
                    TouchControls.dragX = 0;
                    if (SettingsLoader.key2Down) {
                        scroll -= speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll -= speed;
                        }
                    } else if (SettingsLoader.key8Down) {
                        scroll += speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll += speed;
                        }
                    } else if (SettingsLoader.key4Down || LevelController.paused && SettingsLoader.key6Down) {
                        TouchControls.sideChanged = true;
                        gunSide = 3;
                        TouchControls.gunSide = 3;
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadlineShort(2);
                        Effect.spawnBurst(LevelController.gunRightImage.getWidth() / 2, SettingsLoader.fixedToInt(scroll) + LevelController.topBarHeight);
                    }
                    if (scroll < span >> 4) {
                        scroll = span >> 4;
                    }
                    if (scroll > span - (span >> 4)) {
                        scroll = span - (span >> 4);
                    }
                    if (!LevelController.paused && SettingsLoader.key6Down && state == 0 && !TouchControls.sideChanged) {
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadline(5, 500);
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                }
                // Right gun: key 4 fires, keys 2 and 8 move the gun, and key 6, or key 4 while
                // paused, moves it to the left edge.
                case 3: {
                    if (TouchControls.tiltY < 0) {
                        scroll -= (speed << 2) / (TouchControls.tiltY + 9);
                    }
                    if (TouchControls.tiltY > 0) {
                        scroll += (speed << 2) / (9 - TouchControls.tiltY);
                    }
                    if (TouchControls.tapped) {
                        SettingsLoader.key4Down = true;
                        TouchControls.tapped = false;
                    } else if (TouchControls.dragX > SettingsLoader.fixedToInt(speed) << 1 && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        SettingsLoader.key6Down = true;
                        TouchControls.gestureState = 3;
                        TouchControls.dragX = 0;
                    } else if (Math.abs(TouchControls.dragY) > SettingsLoader.fixedToInt(speed) && TouchControls.gestureState != 1 && TouchControls.gestureState != 3) {
                        int delta = SettingsLoader.intToFixed(speed + Math.abs(TouchControls.dragY >> 1));
                        if (TouchControls.dragY < 0) {
                            scroll -= delta;
                            TouchControls.dragY += SettingsLoader.fixedToInt(delta);
                        } else {
                            scroll += delta;
                            TouchControls.dragY -= SettingsLoader.fixedToInt(delta);
                        }
                        TouchControls.gestureState = 1;
                    } else if (TouchControls.gestureState == 1) {
                        scroll += SettingsLoader.intToFixed(TouchControls.dragY);
                        TouchControls.dragY = 0;
                        TouchControls.gestureState = 2;
                    }
                    if (Math.abs(TouchControls.dragY) > SettingsLoader.fixedToInt(speed)) {
                        TouchControls.gestureState = 2;
                    }
                    if (TouchControls.gestureState == 3) {
                        TouchControls.dragY = 0;
                    }
                    TouchControls.dragX = 0;
                    if (SettingsLoader.key2Down) {
                        scroll -= speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll -= speed;
                        }
                    } else if (SettingsLoader.key8Down) {
                        scroll += speed;
                        if (ZZZ.countdown >> 2 > 0) {
                            scroll += speed;
                        }
                    } else if (SettingsLoader.key6Down || LevelController.paused && SettingsLoader.key4Down) {
                        TouchControls.sideChanged = true;
                        gunSide = 2;
                        TouchControls.gunSide = 2;
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadlineShort(5);
                        Effect.spawnBurst(TouchControls.screenWidth - LevelController.gunLeftImage.getWidth() / 2, SettingsLoader.fixedToInt(scroll) + LevelController.topBarHeight);
                    }
                    if (scroll < span >> 4) {
                        scroll = span >> 4;
                    }
                    if (scroll > span - (span >> 4)) {
                        scroll = span - (span >> 4);
                    }
                    if (!LevelController.paused && SettingsLoader.key4Down && state == 0 && !TouchControls.sideChanged) {
                        SettingsLoader.resetKeyStates();
                        SettingsLoader.setKeyDeadline(2, 500);
                        result = 1;
                    } else {
                        result = 0;
                    }
                    break;
                }
                default: {
                    result = 0;
                }
            }
        }
        // Firing moves the held ball into flight from the gun's anchor, with aimDir pointing into
        // the field, and leaves the gun empty until state 3 reloads it.
        if (result != 0 && state == 0) {
            int oldSide = gunSide;
            aimKind = heldKind;
            heldKind = -1;
            switch (oldSide) {
                case 0: {
                    cursorX = scroll;
                    cursorY = SettingsLoader.intToFixed(LevelController.gunDownImage.getHeight() / 2 - anchorY[0] + LevelController.topBarHeight);
                    aimDir = 1;
                    break;
                }
                case 1: {
                    cursorX = scroll;
                    cursorY = SettingsLoader.intToFixed(TouchControls.screenHeight - LevelController.gunDownImage.getHeight() / 2 - anchorY[1] - LevelController.topBarHeight);
                    aimDir = 0;
                    break;
                }
                case 2: {
                    cursorX = SettingsLoader.intToFixed(LevelController.gunRightImage.getWidth() / 2 - anchorX[2]);
                    cursorY = scroll + SettingsLoader.intToFixed(LevelController.topBarHeight);
                    aimDir = 3;
                    break;
                }
                case 3: {
                    cursorX = SettingsLoader.intToFixed(TouchControls.screenWidth - LevelController.gunLeftImage.getWidth() / 2 - anchorX[3]);
                    cursorY = scroll + SettingsLoader.intToFixed(LevelController.topBarHeight);
                    aimDir = 2;
                }
            }
            state = 1;
            GameMain.playSound(GameMain.trackDisappear, 1);
        }
        // When the level ends mid-shot, the shot vanishes in an effect and the state returns to
        // idle without a reload.
        if (finished && state != 0) {
            Effect.spawn(2, SettingsLoader.fixedToInt(cursorX), SettingsLoader.fixedToInt(cursorY), 0);
            state = 0;
            aimKind = -1;
        } else {
            switch (state) {
                case 0: {
                    break;
                }
                case 1: {
                    boolean hit = false;
                    // Each tick the shot takes up to 8 sub-steps of a quarter ball size (16 while
                    // beamTimer runs), so it travels 2 or 4 ball sizes per tick. It stops at
                    // the first hit so it cannot pass through a ball.
                    for (int i = 0; !hit && i < (beamTimer <= 0 ? 8 : 16); i++) {
                        hit = checkHits();
                        if (checkTarget()) {
                            heldKind = aimKind;
                            aimKind = -1;
                            state = 0;
                            GameMain.playSound(GameMain.trackWin, 1);
                            hit = true;
                        } else if (hit) {
                            // Kind 10 removes the first ball on a shown cell, scanning from the
                            // front, within 2*step pixels of the impact. Setting j = 0 ends the
                            // scan after one removal.
                            if (aimKind == 10) {
                                Point hitPoint = new Point(cursorX, cursorY);
                                Effect.spawn(16, SettingsLoader.fixedToInt(cursorX), SettingsLoader.fixedToInt(cursorY), 0);
                                int radius = step << 1;
                                for (int j = segments.size() - 1; j >= 0; j--) {
                                    Chain seg = (Chain) segments.elementAt(j);
                                    if (seg.type == 1 && seg.pos >= 0 && seg.pos < LevelController.pathCells.length && SettingsLoader.fixedToInt(Point.distance(hitPoint, LevelController.pathCells[seg.pos])) <= radius && !LevelController.pathCells[seg.pos].selected) {
                                        Effect.spawn(12, SettingsLoader.fixedToInt(LevelController.pathCells[seg.pos].posX), SettingsLoader.fixedToInt(LevelController.pathCells[seg.pos].posY), 0);
                                        if (applyBonus(seg.bonus)) {
                                            GameMain.playSound(GameMain.trackWin, 1);
                                        }
                                        segments.removeElementAt(j);
                                        // If the balls now meeting at j (with more than two below)
                                        // share a kind, state 4 checks them for a run; otherwise
                                        // the shot ends with a reload.
                                        if (j > 2 && j < segments.size()) {
                                            Chain before = (Chain) segments.elementAt(j - 1);
                                            Chain after = (Chain) segments.elementAt(j);
                                            if (before.kind == after.kind) {
                                                state = 4;
                                                hitIndex = j;
                                            } else {
                                                state = 3;
                                            }
                                        } else {
                                            state = 3;
                                        }
                                        combo++;
                                        j = 0;
                                    }
                                }
                                // If hitIndex lies past the end of the shortened chain, the match
                                // check is replaced by a reload.
                                if (hitIndex >= segments.size()) {
                                    state = 3;
                                }
                                aimKind = -1;
                            } else {
                                state = 2;
                            }
                        }
                        // The shot advances a quarter ball size per sub-step, after the checks at
                        // its current place.
                        switch (aimDir) {
                            case 0: {
                                cursorY -= ballSize >> 2;
                                break;
                            }
                            case 1: {
                                cursorY += ballSize >> 2;
                                break;
                            }
                            case 2: {
                                cursorX -= ballSize >> 2;
                                break;
                            }
                            case 3: {
                                cursorX += ballSize >> 2;
                                break;
                            }
                        }
                    }
                    // The shot flies on while it is inside the screen width plus a 1/64 margin on
                    // each side (3 pixels at 240), and, for vertical shots, more than two top-bar
                    // heights from the top and bottom.
                    if (SettingsLoader.fixedToInt(cursorX) >= -(TouchControls.screenWidth >> 6) && SettingsLoader.fixedToInt(cursorX) <= TouchControls.screenWidth + (TouchControls.screenWidth >> 6)
                            && (SettingsLoader.fixedToInt(cursorY) >= LevelController.topBarHeight << 1 && SettingsLoader.fixedToInt(cursorY) <= TouchControls.screenHeight - (LevelController.topBarHeight << 1) || aimDir == 2 || aimDir == 3)) {
                        break;
                    }
                    state = 3;
                    Effect.spawn(12, SettingsLoader.fixedToInt(cursorX), SettingsLoader.fixedToInt(cursorY), 0);
                    // On leaving the screen, a kernel reports its combo. Any other kind is a miss
                    // costing 100 << difficulty points.
                    if (aimKind == 8) {
                        if (combo > 0) {
                            Effect.spawnDigits(10, TouchControls.screenWidth >> 1, TouchControls.screenHeight >> 1, "" + combo, 0);
                            combo = 0;
                        }
                    } else {
                        LevelController.levelScore -= (1 << GameMain.difficulty) * 100;
                        Effect.spawnDigits(11, TouchControls.screenWidth >> 1, TouchControls.screenHeight >> 1, "-" + (1 << GameMain.difficulty) * 100, 0);
                        LevelController.wrongShots++;
                    }
                    // Any shot that leaves the screen ends the streak counted by chainCount.
                    LevelController.chainCount = 0;
                    break;
                }
                case 2: {
                    // hitTimer starts at 2 from checkHits, so for three ticks the shot slides a
                    // quarter of the offset toward the hit ball while the chain opens 3 cells per
                    // tick, 9 in all. The fourth tick inserts the ball.
                    if (hitTimer >= 0) {
                        cursorX += deltaX >> 2;
                        cursorY += deltaY >> 2;
                        // A positive hitIndex inserts ahead of the hit ball, so the hit ball and
                        // those behind it move back. A negative one inserts behind it, so the hit
                        // ball and those ahead move forward.
                        if (hitIndex > 0) {
                            shiftSegment(hitIndex - 1, (step >> 1) + 1);
                        } else {
                            moveSegment(-hitIndex - 1, (step >> 1) + 1);
                        }
                    } else {
                        // The three-argument constructor also rolls a bonus for the new ball; its
                        // random kind is replaced by the shot's kind.
                        Chain inserted = new Chain(hitCell, 1, 2);
                        inserted.kind = aimKind;
                        if (hitIndex < 0) {
                            hitIndex = -hitIndex - 1;
                        }
                        // Inserting at best + 1 puts the ball ahead of the hit ball, and inserting
                        // at best puts it behind. The two one-cell nudges leave it at hitCell
                        // while pushing the neighbours on both sides out to the required gap.
                        segments.insertElementAt(inserted, hitIndex);
                        shiftSegment(hitIndex, 1);
                        moveSegment(hitIndex, 1);
                        // Kind 9 goes to the explosion; every other kind goes to the match check
                        // centred on the new ball.
                        state = aimKind == 9 ? 6 : 4;
                        aimKind = -1;
                    }
                    hitTimer--;
                    break;
                }
                case 3: {
                    // Every shot's cascade multiplier starts at 1.
                    LevelController.stepMultiplier = 1;
                    if (segments.size() > 1) {
                        // New queue entries copy the kind of a random ball from index 1 up, so
                        // never the head. They retry up to ten times for a kind below 7, and the
                        // last try falls back to a random kind.
                        while (queue.size() < 6) {
                            Chain cand = new Chain(0, 1);
                            cand.kind = -1;
                            for (int i = 0; (cand.kind < 0 || cand.kind >= 7) && i < 10; i++) {
                                int idx = SettingsLoader.randomBelow(segments.size() - 1) + 1;
                                cand.kind = ((Chain) segments.elementAt(idx)).kind;
                                if (i == 9 && (cand.kind < 0 || cand.kind >= 7)) {
                                    cand.kind = SettingsLoader.randomBelow(kindCount);
                                }
                            }
                            queue.addElement(cand);
                        }
                        // mask collects the kinds present in the chain, and present records
                        // whether any ordinary kind is left.
                        int present = 0;
                        int mask = 0;
                        for (int i = 1; i < segments.size(); i++) {
                            mask |= 1 << ((Chain) segments.elementAt(i)).kind;
                            present = ((Chain) segments.elementAt(i)).kind < 7 ? 1 : present;
                        }
                        // Example: a chain of kinds 0 and 2 gives low = 0b101, so a queued kind 1
                        // is rerolled until it draws 0 or 2.
                        int low = mask & 0xFF;
                        for (int i = 0; i < queue.size(); i++) {
                            Chain cand = (Chain) queue.elementAt(i);
                            if (cand.kind >= 7) continue;
                            // Reroll queued kinds that no longer occur in the chain
                            while ((1 << cand.kind & low) == 0 && segments.size() > 1 && present != 0) {
                                cand.kind = SettingsLoader.randomBelow(kindCount);
                            }
                        }
                    }
                    // A swap puts the held kind at the end of the queue; after a shot heldKind is
                    // -1 and nothing is added. The gun then takes the queue's first entry.
                    if (queue.size() > 0) {
                        Chain fresh = new Chain(0, 1);
                        fresh.kind = -1;
                        switch (heldKind) {
                            case 0: 
                            case 1: 
                            case 2: 
                            case 3: 
                            case 4: 
                            case 5: 
                            case 6: 
                            case 7: 
                            case 8: 
                            case 9: 
                            case 10: {
                                fresh.kind = heldKind;
                            }
                        }
                        if (fresh.kind != -1) {
                            queue.addElement(fresh);
                        }
                        heldKind = ((Chain) queue.elementAt(0)).kind;
                        queue.removeElementAt(0);
                    }
                    state = 0;
                    aimKind = -1;
                    break;
                }
                case 4: {
                    // Each pass checks the run through hitIndex. A removal can lower hitIndex and
                    // set state 44, so a cascade is checked in the same tick, until a pass sets
                    // state 3 or returns for state 5.
                    while (state == 4 || state == 44) {
                        Chain cur = (Chain) segments.elementAt(hitIndex);
                        // hitIndexShift is reset on every pass, so only the gap-below case makes
                        // state 5 move hitIndex back up.
                        hitIndexShift = 0;
                        int kindBelow = cur.kind;
                        int kindAbove = cur.kind;
                        int aboveDone = 0;
                        int belowDone = 0;
                        int countAbove = 0;
                        int countBelow = 0;
                        // Scan outward from hitIndex, at most 15 places each way, until both sides
                        // stop. countBelow counts matching balls below hitIndex and countAbove
                        // those above it. Kind 7 matches any neighbour. While the centre is still
                        // kind 7, it takes the kind of the first plain neighbour on that side.
                        for (int k = 1; k < 16 && (belowDone == 0 || aboveDone == 0); k++) {
                            if (belowDone == 0 && hitIndex - k >= 0) {
                                Chain neighbor = (Chain) segments.elementAt(hitIndex - k);
                                if (neighbor.type == 1 && (kindBelow == neighbor.kind || neighbor.kind == 7)) {
                                    countBelow++;
                                } else if (neighbor.type == 1 && kindBelow == 7) {
                                    kindBelow = neighbor.kind;
                                    countBelow++;
                                } else {
                                    belowDone = 1;
                                }
                            }
                            if (aboveDone == 0 && hitIndex + k < segments.size()) {
                                Chain neighbor = (Chain) segments.elementAt(hitIndex + k);
                                if (neighbor.type == 1 && (kindAbove == neighbor.kind || neighbor.kind == 7)) {
                                    countAbove++;
                                } else if (neighbor.type == 1 && kindAbove == 7) {
                                    kindAbove = neighbor.kind;
                                    countAbove++;
                                } else {
                                    aboveDone = 1;
                                }
                            }
                            // Once one side has found a plain kind for a wildcard centre, the
                            // other side takes that kind too, so both sides extend the same
                            // colour.
                            if (kindBelow == 7 && kindAbove != 7) {
                                kindBelow = kindAbove;
                            }
                            if (kindBelow == 7 || kindAbove != 7) continue;
                            kindAbove = kindBelow;
                        }
                        // If the sides still disagree, the shorter side is dropped, and a tie
                        // drops the lower side. Example: a wildcard centre with two red balls
                        // below and one blue above keeps the reds, a run of 3.
                        if (kindBelow != kindAbove) {
                            if (countBelow > countAbove) {
                                countAbove = 0;
                            } else {
                                countBelow = 0;
                            }
                        }
                        // A run that still contains gaps is not removed yet. The limit is 2*step+1
                        // = 11 cells per ball. State 5 first pulls the front part of the chain
                        // back. hitIndex is lowered and hitIndexShift set to 1, so state 5 checks the
                        // gap just below and then restores the index when it returns to state 4.
                        if (countBelow > 0) {
                            if (cur.pos - ((Chain) segments.elementAt(hitIndex - countBelow)).pos > ((step << 1) + 1) * countBelow) {
                                hitIndex--;
                                hitIndexShift = 1;
                                state = 5;
                                return;
                            }
                        } else if (countAbove > 0) {
                            int negPos = -cur.pos;
                            if (((Chain) segments.elementAt(hitIndex + countAbove)).pos + negPos > ((step << 1) + 1) * countAbove) {
                                state = 5;
                                return;
                            }
                        }
                        // A run counts the centre plus both sides, and three or more balls match.
                        if (countBelow + 1 + countAbove > 2) {
                            if (state == 4) {
                                int sumX = 0;
                                int sumY = 0;
                                int bonusFlag = 0;
                                // Each removal is at hitIndex - countBelow, the lowest ball of the
                                // run. Later balls of the run slide down into that index.
                                for (int k = 0; k < countBelow + 1 + countAbove; k++) {
                                    Chain removed = (Chain) segments.elementAt(hitIndex - countBelow);
                                    if (removed.pos >= 0 && removed.pos < LevelController.pathCells.length) {
                                        Point p1 = LevelController.pathCells[removed.pos];
                                        sumX += SettingsLoader.fixedToInt(p1.posX);
                                        sumY += SettingsLoader.fixedToInt(p1.posY);
                                        if (!p1.selected) {
                                            Effect.spawn(12, SettingsLoader.fixedToInt(p1.posX), SettingsLoader.fixedToInt(p1.posY), 0);
                                        }
                                    } else {
                                        sumX += TouchControls.screenWidth >> 1;
                                        sumY += TouchControls.screenHeight >> 1;
                                    }
                                    bonusFlag = applyBonus(removed.bonus) ? 1 : bonusFlag;
                                    LevelController.chainTotal++;
                                    segments.removeElementAt(hitIndex - countBelow);
                                }
                                // The score popup sits at the mean position of the removed balls;
                                // balls off the path count as the screen centre.
                                int avgX = sumX / (countBelow + 1 + countAbove);
                                int avgY = sumY / (countBelow + 1 + countAbove);
                                // stepMultiplier 1 marks the first removal of this shot. The
                                // previous shot's tally is kept in fillPercent if it is larger, and
                                // the count restarts. Cascades then add to it.
                                if (LevelController.stepMultiplier == 1) {
                                    if (LevelController.fillPercent < LevelController.ballsDestroyed) {
                                        LevelController.fillPercent = LevelController.ballsDestroyed;
                                    }
                                    LevelController.ballsDestroyed = countBelow + 1 + countAbove;
                                } else {
                                    LevelController.ballsDestroyed += countBelow + 1 + countAbove;
                                }
                                // Example: 3 balls at difficulty 1 give 3*50*2 = 300 points. With
                                // stepMultiplier 2 and chainCount 1, the score gains 900 and the
                                // popup reads "300x3".
                                int points = (countAbove + (countBelow + 1)) * 50 * (1 << GameMain.difficulty);
                                LevelController.levelScore += (LevelController.stepMultiplier + LevelController.chainCount) * points;
                                LevelController.coinsCollected++;
                                if (LevelController.stepMultiplier > 1) {
                                    LevelController.comboCount++;
                                }
                                Effect.spawnDigits(10, avgX, avgY, "" + points + (LevelController.stepMultiplier + LevelController.chainCount > 1 ? "x" + (LevelController.stepMultiplier + LevelController.chainCount) : ""), 0);
                                // Each further removal in the same shot doubles the multiplier (1,
                                // 2, 4, ...), and the shot's first removal adds one to chainCount.
                                LevelController.stepMultiplier *= 2;
                                if (LevelController.stepMultiplier == 2) {
                                    LevelController.chainCount++;
                                }
                                // The win sound plays if any removed ball carried a bonus,
                                // otherwise trackGameOver plays.
                                GameMain.playSound(bonusFlag != 0 ? GameMain.trackWin : GameMain.trackGameOver, 1);
                                // The ball just below the removed run becomes the next centre, and
                                // state 44 checks whether the parts now meeting form a run. If the
                                // head or nothing lies below, the shot ends in state 3.
                                if (hitIndex - countBelow - 1 <= 0 || hitIndex - countBelow - 1 >= segments.size()) {
                                    state = 3;
                                    continue;
                                }
                                if (((Chain) segments.elementAt(hitIndex - countBelow - 1)).type == 1) {
                                    hitIndex -= countBelow + 1;
                                }
                                state = 44;
                                continue;
                            }
                            // In state 44, a new run with balls above the centre goes through
                            // state 5, which returns to state 4 for the removal. A run with none
                            // above ends the shot and resets the multiplier.
                            if (countBelow + 1 + countAbove > 2 && countBelow >= 0 && countAbove > 0) {
                                state = 5;
                                continue;
                            }
                            state = 3;
                            LevelController.stepMultiplier = 1;
                            continue;
                        }
                        // With fewer than three, the multiplier resets, a first check that found
                        // no run also ends the chainCount streak, and the gun reloads.
                        LevelController.stepMultiplier = 1;
                        if (state == 4) {
                            LevelController.chainCount = 0;
                        }
                        state = 3;
                    }
                    break;
                }
                case 5: {
                    // hitIndex + 1 must exist here. The front part of the chain is pulled back
                    // (step+1)/2 = 3 cells per tick until the gap above hitIndex is at most
                    // 2*step. Then the match check resumes, with hitIndex restored by hitIndexShift.
                    Chain cur = (Chain) segments.elementAt(hitIndex);
                    if (((Chain) segments.elementAt(hitIndex + 1)).pos - cur.pos <= step << 1) {
                        state = 4;
                        hitIndex += hitIndexShift;
                    }
                    shiftSegment(segments.size() - 1, step + 1 >> 1);
                    break;
                }
                case 6: {
                    Chain cur = (Chain) segments.elementAt(hitIndex);
                    // Effect 15 marks the inserted ball, and state 7 then waits ten more ticks.
                    Effect.spawn(15, SettingsLoader.fixedToInt(LevelController.pathCells[cur.pos].posX), SettingsLoader.fixedToInt(LevelController.pathCells[cur.pos].posY), 0);
                    hitTimer = 10;
                    state = 7;
                    break;
                }
                case 7: {
                    // hitTimer runs from 9 down to 0 without action, so the blast comes on the
                    // eleventh tick of state 7.
                    if (--hitTimer >= 0) break;
                    Chain cur = (Chain) segments.elementAt(hitIndex);
                    Point curPoint = LevelController.pathCells[cur.pos];
                    // The blast removes every ball within 6 × step = 30 pixels of the inserted
                    // ball, itself included, applying their bonuses and counting each in
                    // explosionCount.
                    int radius = step * 6;
                    // Scanning down from the front means a removal shifts only indices already
                    // visited.
                    for (int j = segments.size() - 1; j >= 0; j--) {
                        Chain seg = (Chain) segments.elementAt(j);
                        if (seg.type != 1 || seg.pos < 0 || seg.pos >= LevelController.pathCells.length) continue;
                        Point segPoint = LevelController.pathCells[seg.pos];
                        if (SettingsLoader.fixedToInt(Point.distance(curPoint, segPoint)) >= radius || curPoint.selected) continue;
                        Effect.spawn(12, SettingsLoader.fixedToInt(segPoint.posX), SettingsLoader.fixedToInt(segPoint.posY), 0);
                        if (applyBonus(seg.bonus)) {
                            GameMain.playSound(GameMain.trackWin, 1);
                        }
                        segments.removeElementAt(j);
                        LevelController.explosionCount++;
                    }
                    state = 3;
                }
            }
            // Key 5 counts for one tick only, since it is cleared after the state machine runs.
            SettingsLoader.key5Down = false;
        }
    }

    /**
     * Mirror of moveSegment: moves segment index back by delta cells (forward if delta is
     * negative) and pushes the previous segment back by any shortfall below its gap, recursively.
     * Example: a ball at 50 shifted by 3 reaches 47; the ball behind at 40 is then 7 away, so it
     * moves back 3 to 37.
     */
    private static void shiftSegment(int index, int delta) {
        int gap;
        int dist;
        Chain seg = (Chain) segments.elementAt(index);
        Chain prev = null;
        if (index - 1 >= 0) {
            prev = (Chain) segments.elementAt(index - 1);
        }
        seg.pos -= delta;
        if (seg.type == 1) {
            seg.spriteFrame += delta > 0 ? 1 : -1;
            if (seg.spriteFrame < 0) {
                seg.spriteFrame = LevelController.ballFrames[0].length - 1;
            }
            if (seg.spriteFrame >= LevelController.ballFrames[0].length) {
                seg.spriteFrame = 0;
            }
        }
        if (prev != null && (gap = (prev.type == 0 ? spacing : step) + step) > (dist = seg.pos - prev.pos)) {
            shiftSegment(index - 1, gap - dist);
        }
    }

    /**
     * Paints the chain, the next five queued kinds at the bottom right, the bonus target and, at
     * the end of a normal level, the result message, and advances animFrame.
     */
    static void draw(GameGraphics gfx) {
        for (int i = 0; i < segments.size(); i++) {
            ((Chain) segments.elementAt(i)).paint(gfx);
        }
        // Queued kinds are laid out from the right edge leftwards, with a 2 pixel gap after each
        // image.
        int x0 = TouchControls.screenWidth - 2;
        for (int i = 0; i < queue.size() && i < 5; i++) {
            int kind = ((Chain) queue.elementAt(i)).kind;
            int img;
            // Special kinds use bonusFrames at the index of the bonus type that grants them in
            // applyBonus: kind 7 from bonus 1, 8 from 2, 9 from 5 and 10 from 6.
            switch (kind) {
                case 7: {
                    img = 1;
                    break;
                }
                case 8: {
                    img = 2;
                    break;
                }
                case 9: {
                    img = 5;
                    break;
                }
                case 10: {
                    img = 6;
                    break;
                }
                default: {
                    img = -1;
                }
            }
            if (img != -1) {
                gfx.drawImage(LevelController.bonusFrames[img][animFrame], x0, TouchControls.screenHeight - 1, 40);
                x0 -= LevelController.bonusFrames[img][animFrame].getWidth() + 2;
                continue;
            }
            // Entries with kind -1 are skipped, and ordinary kinds show their small ball image.
            if (kind < 0 || kind >= 7) continue;
            gfx.drawImage(LevelController.miniBallFrames[kind], x0, TouchControls.screenHeight + 1 - (LevelController.topBarHeight >> 1), 10);
            x0 -= LevelController.miniBallFrames[kind].getWidth() + 2;
        }
        drawTarget(gfx);
        // animFrame wraps at bonusFrames[0].length, but it also indexes ballFrames for kinds 7 and
        // 8 and fireBallFrames, so those need at least as many frames.
        animFrame++;
        if (animFrame >= LevelController.bonusFrames[0].length) {
            animFrame = 0;
        }
        // Survival levels end with no message.
        if (finished && !LevelController.survivalMode) {
            GameMain.smallFont.draw(gfx, SettingsLoader.getString(won ? "gameOK" : "gameFAULT"), TouchControls.screenWidth >> 1, TouchControls.screenHeight >> 1, 33);
        }
    }

    /**
     * Applies a removed ball's bonus and returns whether it had one, which holds for types 0 to 6;
     * -1 and other values do nothing. The queue is trimmed to ten entries even when no bonus
     * applied, dropping the entry due next.
     */
    private static boolean applyBonus(int bonusType) {
        boolean handled;
        switch (bonusType) {
            case 0: {
                // Bonus 0 rolls the chain back an eighth of the path, for example 200 cells on a
                // 1600-cell path.
                pushBack += LevelController.pathCells.length >> 3;
                handled = true;
                break;
            }
            case 3: {
                // Bonus 3 adds 3000 ms of freeze and bonus 4 adds 15000 ms of beam; both add to
                // any time left.
                freezeTimer += 3000;
                handled = true;
                break;
            }
            case 4: {
                beamTimer += 15000;
                handled = true;
                break;
            }
            // Bonuses 1, 2, 5 and 6 append special kinds 7, 8, 9 and 10 to the end of the queue.
            case 1: 
            case 2: 
            case 5: 
            case 6: {
                Chain fresh = new Chain(0, 1);
                switch (bonusType) {
                    case 1: {
                        fresh.kind = 7;
                        break;
                    }
                    case 2: {
                        fresh.kind = 8;
                        break;
                    }
                    case 5: {
                        fresh.kind = 9;
                        break;
                    }
                    case 6: {
                        fresh.kind = 10;
                        break;
                    }
                }
                queue.addElement(fresh);
                handled = true;
                break;
            }
            default: {
                handled = false;
            }
        }
        if (handled) {
            GameMain.playSound(GameMain.trackWin, 1);
        }
        if (queue.size() > 10) {
            queue.removeElementAt(0);
        }
        return handled;
    }

    /**
     * Returns the first index, from index on, whose segment lies more than 2 × step cells from the
     * next one, or the last index when there is no such gap. Example: positions 0, 10, 20, 35
     * searched from index 1 give 2, since 10 to 20 is not over 10 but 20 to 35 is.
     */
    private static int skipClose(int index) {
        int found = 0;
        while (index < segments.size() - 1 && found == 0) {
            Chain a = (Chain) segments.elementAt(index);
            Chain b = (Chain) segments.elementAt(index + 1);
            if (Math.abs(a.pos - b.pos) > step << 1) {
                found = 1;
                continue;
            }
            ++index;
        }
        return index;
    }

    /**
     * amount × baseSpeed / divisor in fixed point; divisor must not be 0. Example: (1, 4) is a
     * quarter of baseSpeed, the velocity change cap in update.
     */
    private static int computeStep(int amount, int divisor) {
        int scaled = SettingsLoader.fixedMultiply(SettingsLoader.intToFixed(amount), baseSpeed);
        return divisor != 0 || divisor != 1 ? SettingsLoader.fixedDivide(scaled, SettingsLoader.intToFixed(divisor)) : scaled;
    }

    /**
     * Draws one segment at its path cell; nothing is drawn off the path or on a hidden (selected)
     * cell.
     */
    private void paint(GameGraphics gfx) {
        switch (type) {
            case 0: {
                if (pos < 0 || pos >= LevelController.pathCells.length || finished) break;
                Point p1 = LevelController.pathCells[pos];
                // The head faces the cell spacing cells ahead, or cell 0 near the path's end.
                Point p2 = pos + spacing < LevelController.pathCells.length ? LevelController.pathCells[pos + spacing] : LevelController.pathCells[0];
                int dx = p2.posX - p1.posX;
                int dy = p2.posY - p1.posY;
                if (p1.selected) break;
                spriteFrame = Chain.computeDirection(dx, dy, spriteFrame);
                gfx.drawImage(LevelController.scarabFrames[spriteFrame], SettingsLoader.fixedToInt(p1.posX), SettingsLoader.fixedToInt(p1.posY), 3);
                break;
            }
            case 1: {
                if (pos < 0 || pos >= LevelController.pathCells.length) break;
                Point p1 = LevelController.pathCells[pos];
                if (!p1.selected) {
                    gfx.drawImage(LevelController.ballFrames[kind][spriteFrame], SettingsLoader.fixedToInt(p1.posX), SettingsLoader.fixedToInt(p1.posY), 3);
                }
                if (bonus < 0 || p1.selected) break;
                // The bonus mark is drawn over the ball with the shared animFrame.
                gfx.drawImage(LevelController.bonusFrames[bonus][animFrame], SettingsLoader.fixedToInt(p1.posX) - 0, SettingsLoader.fixedToInt(p1.posY) + 0, 36);
                break;
            }
        }
    }

    /**
     * While a target is appearing, shown or vanishing, a shot within 2*step = 10 pixels catches it
     * for 500 << difficulty points. Returns true except for kernel shots, which fly on.
     */
    private static boolean checkTarget() {
        if (flashState == 1 || flashState == 2 || flashState == 3) {
            int[] target = (int[]) targets.elementAt(flashIndex);
            int limit = SettingsLoader.intToFixed(step << 1);
            int dist = Math.abs(cursorX - target[0]) < limit && Math.abs(cursorY - target[1]) < limit
                    ? Point.distance(new Point(cursorX, cursorY), new Point(target[0], target[1])) : limit;
            if (dist < limit) {
                LevelController.levelScore += (1 << GameMain.difficulty) * 500;
                LevelController.coinsCollected++;
                if (LevelController.stepMultiplier > 1) {
                    LevelController.comboCount++;
                }
                Effect.spawn(12, SettingsLoader.fixedToInt(target[0]), SettingsLoader.fixedToInt(target[1]), 0);
                Effect.spawn(12, SettingsLoader.fixedToInt(cursorX), SettingsLoader.fixedToInt(cursorY), 0);
                Effect.spawnDigits(10, SettingsLoader.fixedToInt(target[0]), SettingsLoader.fixedToInt(target[1]), "500", 0);
                flashState = -1;
                if (aimKind != 8) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Draws the current bonus target in states 1 to 3 and cycles its spin frame; nothing is drawn
     * while waiting.
     */
    private static void drawTarget(GameGraphics gfx) {
        Chain.frame++;
        if (Chain.frame >= LevelController.coinFrames.length) {
            Chain.frame = 0;
        }
        // flashIndex is reset to 0 when it is out of range for targets.
        if (Chain.flashIndex < 0 || Chain.flashIndex >= Chain.targets.size()) {
            Chain.flashIndex = 0;
        }
        int[] target = (int[]) targets.elementAt(Chain.flashIndex);
        switch (Chain.flashState) {
            case 1: {
                // flashTimer counts down from length − 1, so the appear animation plays
                // newCoinFrames forwards and the vanish animation in state 3 plays them backwards.
                gfx.drawImage(LevelController.newCoinFrames[LevelController.newCoinFrames.length - Chain.flashTimer - 1], SettingsLoader.fixedToInt(target[0]), SettingsLoader.fixedToInt(target[1]), 3);
                break;
            }
            case 2: {
                gfx.drawImage(LevelController.coinFrames[Chain.frame], SettingsLoader.fixedToInt(target[0]), SettingsLoader.fixedToInt(target[1]), 3);
                break;
            }
            case 3: {
                gfx.drawImage(LevelController.newCoinFrames[Chain.flashTimer], SettingsLoader.fixedToInt(target[0]), SettingsLoader.fixedToInt(target[1]), 3);
                break;
            }
        }
    }

    /**
     * Tests the shot at its current place. A normal shot looks for the nearest ball on a shown
     * cell closer than 2 × step = 10 pixels, records where to insert and returns true. A kernel
     * never hits; it removes every ball within 2 × spacing = 16 pixels and scores each.
     */
    private static boolean checkHits() {
        int limit = SettingsLoader.intToFixed(step << 1);
        int best = -1;
        for (int i = 0; i < segments.size(); i++) {
            Chain seg = (Chain) segments.elementAt(i);
            if (seg.type != 1 || seg.pos < 0 || seg.pos >= LevelController.pathCells.length) continue;
            Point p1 = LevelController.pathCells[seg.pos];
            // A box test on each axis skips distant balls before the distance is computed.
            if (Math.abs(p1.posX - cursorX) > SettingsLoader.intToFixed(step << 1) || Math.abs(p1.posY - cursorY) > SettingsLoader.intToFixed(step << 1) || p1.selected) continue;
            int dist = Point.distance(new Point(cursorX, cursorY), p1);
            // limit shrinks to each closer distance, so best ends as the nearest ball.
            if (dist < limit && aimKind != 8) {
                best = i;
                limit = dist;
            }
            if (aimKind != 8 || dist >= SettingsLoader.intToFixed(spacing << 1)) continue;
            // The kernel shot destroys every ball it passes near
            Effect.spawn(seg.kind + 2, SettingsLoader.fixedToInt(p1.posX), SettingsLoader.fixedToInt(p1.posY), 0);
            ++combo;
            ++LevelController.explosionCount;
            // Each kernel kill scores 20 << difficulty, which is 80 at difficulty 2.
            LevelController.levelScore += (1 << GameMain.difficulty) * 20;
            applyBonus(seg.bonus);
            ++LevelController.chainTotal;
            segments.removeElementAt(i);
            // A removal shifts the later balls down one place, so i steps back to test the next
            // ball.
            --i;
        }
        boolean hit = false;
        if (limit < SettingsLoader.intToFixed(step << 1)) {
            Chain seg = (Chain) segments.elementAt(best);
            // The insertion side comes from the shot's distances to the cells two before and two
            // after the hit ball, clamped to the path.
            int before = seg.pos - 2;
            int after = seg.pos + 2;
            if (before < 0) {
                before = 0;
            }
            if (after >= LevelController.pathCells.length) {
                after = LevelController.pathCells.length - 1;
            }
            Point pb = LevelController.pathCells[before];
            Point pa = LevelController.pathCells[after];
            int distB = Point.distance(new Point(cursorX, cursorY), pb);
            int distA = Point.distance(new Point(cursorX, cursorY), pa);
            seg = (Chain) segments.elementAt(best);
            Point p3 = LevelController.pathCells[seg.pos];
            deltaX = p3.posX - cursorX;
            deltaY = p3.posY - cursorY;
            // A shot nearer the cell ahead gives best + 1, inserting ahead; otherwise −(best + 1),
            // which state 2 decodes as insertion at best, behind the hit ball. hitTimer 2 gives
            // state 2 three sliding ticks.
            hitIndex = distA > distB ? -(best + 1) : best + 1;
            hitTimer = 2;
            hitCell = seg.pos;
            hit = true;
        }
        return hit;
    }

    /**
     * Steps the bonus target cycle once per tick. It waits 5000 ms plus randomBelow(5000), picks a
     * random target and plays its appear frames, shows it for another such wait, plays the vanish
     * frames and waits again. Waits count ZZZ.tickMs and animations count ticks; a catch in
     * checkTarget restarts the cycle at -1.
     */
    private static void advanceTarget() {
        switch (flashState) {
            case -1: {
                flashState = 0;
                flashTimer = SettingsLoader.randomBelow(5000) + 5000;
                break;
            }
            case 0: {
                flashTimer = (int) (flashTimer - ZZZ.tickMs);
                if (flashTimer < 0) {
                    flashState = 1;
                    flashTimer = LevelController.newCoinFrames.length - 1;
                    flashIndex = SettingsLoader.randomBelow(targets.size());
                }
                break;
            }
            case 1: {
                --flashTimer;
                if (flashTimer < 0) {
                    flashState = 2;
                    flashTimer = SettingsLoader.randomBelow(5000) + 5000;
                }
                break;
            }
            case 2: {
                flashTimer = (int) (flashTimer - ZZZ.tickMs);
                if (flashTimer < 0) {
                    flashState = 3;
                    flashTimer = LevelController.newCoinFrames.length - 1;
                }
                break;
            }
            case 3: {
                --flashTimer;
                if (flashTimer >= 0) break;
                flashState = 0;
                flashTimer = SettingsLoader.randomBelow(5000) + 5000;
            }
        }
    }

    /**
     * Empties the chain, head included; buildChain adds a new head straight after.
     */
    private static void clearSegments() {
        segments.removeAllElements();
    }
}

/*
 * Stores animations loaded from asset files, then draws and steps them. loadFrames reads a
 * section's ".dat" file of frames and per-frame durations and its ".pack" of images into the
 * shared static tables. Each PixelControl instance holds one animation's playback state and
 * indexes those tables by animId, which is sheet * 1000 + sequence. draw renders the current frame
 * part by part and can also advance it. advance moves through frames by the stored durations,
 * either looping or stopping on the last frame.
 */
package com.jalrorel.game.zumzum;

import java.io.DataInputStream;

public final class PixelControl {

    /**
     * Indexed as [sheet][sequence][frame][part], where each long packs one drawn tile: the tile
     * index sits above bit 23, x in bits 13 to 22, y in bits 3 to 12, and the drawing op in bits 0
     * to 2.
     */
    public static long[][][][] frames;
    public static GameImage[][] images;

    /**
     * Per-frame durations in ticks, indexed as [sheet][sequence][frame] like frames.
     */
    private static byte[][][] byteTable;
    private static int count;

    /**
     * One shared result buffer that getBounds overwrites on every call, so callers must copy it
     * before calling again.
     */
    private static int[] bounds = new int[4];

    /**
     * animId is split by 1000 in every lookup, so 2005 means sheet 2, sequence 5.
     */
    public int step;
    public int duration;
    public int tick;
    public boolean playing;
    public boolean visible;
    public boolean playOnce;
    public boolean advanceOnDraw;
    public int frame;
    public int animId;

    public PixelControl(int id) {
        step = 1;
        playing = true;
        visible = true;
        playOnce = false;
        advanceOnDraw = false;
        frame = 0;
        animId = id;
    }

    /**
     * Returns 2 when no tables exist or id is past their end, 1 when the sheet's frames or images
     * slot is still empty, and 0 when both are loaded.
     */
    public static int getStatus(int id) {
        return frames != null && frames.length > id
                ? (frames[id] != null && images[id] != null ? 0 : 1)
                : 2;
    }

    private static void drawFrame(GameGraphics g, int x, int y, int sheetSeq, int cell) {
        int sheet = sheetSeq / 1000;
        int index = sheetSeq % 1000;
        long[][][] seqs = frames[sheet];
        GameImage[] gfx = images[sheet];
        int cnt = seqs[index][cell].length;
        for (int j = 0; j < cnt; j++) {
            long data = seqs[index][cell][j];
            int tile = (int) (data >> 23);
            // The 10-bit fields are stored offset by 512, so a stored 500 means dx = -12, giving a
            // range of -512 to 511.
            int dx = (int) (data >> 13 & 1023L) - 512;
            int dy = (int) (data >> 3 & 1023L) - 512;
            int op;
            // Passes the low three bits through unchanged as drawRegion's op, and anything else
            // maps to 0.
            switch ((int) (data & 7L)) {
                case 1:
                    op = 1;
                    break;
                case 2:
                    op = 2;
                    break;
                case 3:
                    op = 3;
                    break;
                case 4:
                    op = 4;
                    break;
                case 5:
                    op = 5;
                    break;
                case 6:
                    op = 6;
                    break;
                case 7:
                    op = 7;
                    break;
                default:
                    op = 0;
                    break;
            }
            g.drawRegion(gfx[tile], 0, 0, gfx[tile].getWidth(), gfx[tile].getHeight(), op, dx + x, dy + y, 20);
        }
    }

    public static void loadFrames(String base, int section) {
        try {
            DataInputStream in = new DataInputStream(ZZZ.openAsset(base + section + ".dat"));
            // Only section 0 creates the tables, sized for one sheet, and skips a leading byte, so
            // it must be loaded first.
            if (section == 0) {
                int N = 1;
                count = N;
                in.readByte();
                frames = new long[N][][][];
                byteTable = new byte[N][][];
                images = new GameImage[N][];
            }
            // Layout: a short sequence count, then per sequence an unsigned byte frame count, then
            // per frame a duration byte, an unsigned byte part count and that many longs.
            int n = in.readShort();
            long[][][] seq = new long[n][][];
            byte[][] bt = new byte[n][];
            for (int i = 0; i < n; i++) {
                int m = in.readByte() & 255;
                seq[i] = new long[m][];
                bt[i] = new byte[m];
                for (int j = 0; j < m; j++) {
                    byte duration = in.readByte();
                    bt[i][j] = duration;
                    int len = in.readByte() & 255;
                    seq[i][j] = new long[len];
                    for (int k = 0; k < len; k++) {
                        try {
                            long val = in.readLong();
                            seq[i][j][k] = val;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            in.close();
            SpritePack pack = new SpritePack(base + section + ".pack");
            // The tables are filled only after both files have read, so an exception anywhere
            // leaves this section's slots as they were.
            frames[section] = seq;
            byteTable[section] = bt;
            images[section] = pack.getImages("");
            ZZZ.gcAndSleep(5L);
        } catch (Exception e) {
        }
    }

    public static int[] getBounds(int animId, int frame) {
        int maxX = -9999;
        int sheet = animId / 1000;
        int sequence = animId % 1000;
        bounds[0] = 0; bounds[1] = 0;
        bounds[2] = 0; bounds[3] = 0;
        // Any out-of-range sheet, sequence or frame returns the box as all zeros.
        if (sheet < 0 || sheet >= frames.length) {
            return bounds;
        }
        long[][][] arr = frames[sheet];
        GameImage[] gfx = images[sheet];
        if (sequence < 0 || sequence >= arr.length) {
            return bounds;
        }
        if (frame < 0 || frame >= arr[sequence].length) {
            return bounds;
        }
        int minX = 9999;
        int maxY = -9999;
        int minY = 9999;
        for (int j = 0; j < arr[sequence][frame].length; j++) {
            long data = arr[sequence][frame][j];
            int tile = (int) (data >> 23);
            int dx = (int) (data >> 13 & 1023L) - 512;
            int dy = (int) (data >> 3 & 1023L) - 512;
            int op = (int) (data & 7L);
            int w = gfx[tile].getWidth();
            int h = gfx[tile].getHeight();
            // For ops 4 to 7 the tile's width and height trade places in the box.
            if (op == 5 || op == 7 || op == 6 || op == 4) {
                int save = w;
                w = h;
                h = save;
            }
            if (dx < minX) minX = dx;
            if (dy < minY) minY = dy;
            if (dx + w > maxX) maxX = dx + w;
            if (dy + h > maxY) maxY = dy + h;
        }
        // Example: one 16×8 tile at dx -10, dy -20 gives bounds -10, -20, 16, 8.
        bounds[0] = minX;
        bounds[1] = minY;
        bounds[2] = maxX - minX;
        bounds[3] = maxY - minY;
        return bounds;
    }

    public final int frameCount() {
        return frames[animId / 1000][animId % 1000].length;
    }

    public final void draw(GameGraphics g, int x, int y) {
        if (visible) {
            drawFrame(g, x, y, animId, frame);
            // With advanceOnDraw set, each draw shows the current frame before stepping, so
            // drawing drives playback. Otherwise the caller must call advance.
            if (playing && advanceOnDraw) {
                advance();
            }
        }
    }

    public final void advance() {
        // Re-read each call, so the duration always belongs to the frame now shown. With a
        // duration of 3, the frame changes on every third call.
        duration = byteTable[animId / 1000][animId % 1000][frame];
        tick++;
        if (tick >= duration) {
            long[][][] arr = frames[animId / 1000];
            int sequence = animId % 1000;
            tick = 0;
            frame += step;
            // Past the end, a looping animation restarts at 0, while a playOnce animation stops
            // playing and holds its last frame.
            if (frame >= arr[sequence].length) {
                if (playOnce) {
                    playing = false;
                    frame = arr[sequence].length - 1;
                } else {
                    frame = 0;
                }
            }
        }
    }

    /**
     * Returns playback to its constructed defaults but keeps animId, and sets duration to 1 where
     * the constructor leaves it 0.
     */
    public final void reset() {
        tick = 0;
        frame = 0;
        duration = 1;
        step = 1;
        visible = true;
        playing = true;
        advanceOnDraw = false;
        playOnce = false;
    }
}

/*
 * Measures and draws upper-cased text, either from bitmap glyph strips or through the platform
 * text paint when the static useSystemFont switch is set. load reads, for each part, a PNG strip
 * and a .dat table of characters and widths, and builds running x offsets so draw can clip the
 * strip down to one glyph. getWidth, wrap and breakText use the same advance rules as draw: a
 * space adds the first glyph's width plus extraGap, and any other glyph also adds spacing. Because
 * of this, measured layout matches what is drawn. format fills {n} placeholders and does not
 * depend on any font.
 */
package com.jalrorel.game.zumzum;

import java.io.DataInputStream;
import java.util.Vector;

public final class BitmapFont {
    /**
     * Global switch read by every method. When true, load builds no glyph tables and all measuring
     * and drawing go through SystemFont.
     */
    public static boolean useSystemFont = false;
    private GameImage[] glyphImages;
    /**
     * For each part, the x position of each glyph in its strip. Entry i+1 is entry i plus width i,
     * and entry 0 stays 0. For example, widths 5 and 7 give offsets 0, 5 and 12.
     */
    private int[][] glyphOffsets;
    private byte[][] glyphWidths;
    /**
     * For each part, the joined characters of that part's glyphs. The position of a character here
     * indexes glyphWidths and glyphOffsets, which only lines up when each entry adds one
     * character.
     */
    private String[] charMaps;
    public int maxWidth = 0;
    /**
     * Read from the header of part 0 only, and added after every glyph and every space.
     */
    private int extraGap = 0;
    /**
     * Used only on the system-font path of draw. It paints the shadow at four one-pixel offsets,
     * then the text in color on top.
     */
    int shadowColor = 0;
    int color = 16755200;
    private int spacing = 0;
    /**
     * wrap treats this marker as a forced line end, and breakText inserts it.
     */
    String lineSeparator = "$";

    private BitmapFont() {
    }

    /**
     * Returns null only when an exception reaches the outer catch and part 0's image is missing. A
     * failure while reading one part's table is printed and leaves that part's char map null,
     * which getWidth and draw then skip.
     */
    public static BitmapFont load(String partName, int spacing, int partsNum) {
        BitmapFont bf = new BitmapFont();
        bf.spacing = spacing;
        if (!useSystemFont) {
            try {
                bf.charMaps = new String[partsNum];
                bf.glyphImages = new GameImage[partsNum];
                bf.glyphOffsets = new int[partsNum][];
                bf.glyphWidths = new byte[partsNum][];

                for (int partNum = 0; partNum < partsNum; ++partNum) {
                    bf.glyphImages[partNum] = GameImage.load("/" + partName + partNum + ".png");
                    StringBuffer sb = new StringBuffer();
                    DataInputStream data = new DataInputStream(SettingsLoader.openResource(partName + partNum + ".dat"));

                    try {
                        // The count is a signed byte, so a part holds at most 127 glyphs. The
                        // arrays get one extra slot so the offsets also hold the end of the last
                        // glyph.
                        int count = data.readByte();
                        if (partNum == 0) {
                            bf.extraGap = data.readByte();
                        } else {
                            // The second header byte of every later part is read and discarded to
                            // keep the stream aligned with the glyph entries.
                            data.readByte();
                        }

                        bf.glyphOffsets[partNum] = new int[count + 1];
                        bf.glyphWidths[partNum] = new byte[count + 1];

                        for (int i = 0; i < count; ++i) {
                            sb.append(data.readUTF());
                            bf.glyphWidths[partNum][i] = data.readByte();
                            if (bf.maxWidth < bf.glyphWidths[partNum][i]) {
                                bf.maxWidth = bf.glyphWidths[partNum][i];
                            }

                            // For example, with previous offset 5 and width 7, the next glyph
                            // starts at 12.
                            bf.glyphOffsets[partNum][i + 1] = bf.glyphOffsets[partNum][i] + bf.glyphWidths[partNum][i];
                        }

                        data.close();
                        bf.charMaps[partNum] = sb.toString();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                if (bf.glyphImages == null || bf.glyphImages[0] == null) {
                    bf = null;
                }
            }
        }

        return bf;
    }

    /**
     * Replaces "{n}" with params[n]. An index past the end drops the token. A non-numeric body or
     * a missing '}' emits '{' and the next character, then keeps scanning. For example, "Hi {0}!"
     * with {"5"} gives "Hi 5!", and "{a}" comes out unchanged.
     */
    public static String format(String text, Object[] params) {
        StringBuffer result = new StringBuffer();
        int size = text.length();
        boolean token = false;
        int end = 0;

        for (int i = 0; i < size; ++i) {
            int k;
            if (token) {
                // Searches for the closing '}' from the first character after the brace.
                end = text.indexOf(125, i);
                if (end > -1) {
                    try {
                        k = Integer.parseInt(text.substring(i, end));
                        if (k < params.length) {
                            result.append(params[k]);
                        }

                        // Moving i to the '}' lets the loop increment step past it.
                        i = end;
                        token = false;
                    } catch (Exception e) {
                        result.append('{').append(text.charAt(i));
                        token = false;
                    }
                } else {
                    result.append('{').append(text.charAt(i));
                    token = false;
                }
            } else if (text.charAt(i) == '{') {
                // A '{' that has another '{' before the next '}' is copied literally, and scanning
                // resumes at the inner brace.
                k = text.indexOf(123, i + 1);
                if (k > -1 && k < text.indexOf(125, i)) {
                    result.append(text.charAt(i));
                } else {
                    token = true;
                }
            } else {
                result.append(text.charAt(i));
            }
        }

        return result.toString();
    }

    public final int getHeight() {
        // In bitmap mode, the height of part 0's strip is used for every part.
        return useSystemFont ? SystemFont.getInstance().getTextHeight() : this.glyphImages[0].getHeight();
    }

    /**
     * Sums the advance of each character after upper-casing, so the maps only need upper-case
     * glyphs. A character found in no map adds 0. For example, "AB" with widths 5 and 7, spacing 1
     * and extraGap 0 gives 6 + 8 = 14.
     */
    public final int getWidth(String str) {
        int ret;
        if (useSystemFont) {
            ret = SystemFont.getInstance().measureWidth(str);
        } else {
            ret = 0;
            str = str.toUpperCase();
            int i = 0;

            while (true) {
                if (i >= str.length()) {
                    break;
                }

                if (str.charAt(i) == 32) {
                    ret += this.glyphWidths[0][0] + this.extraGap;
                } else {
                    // The first map containing the character wins.
                    for (int map = 0; map < this.charMaps.length; ++map) {
                        if (this.charMaps[map] != null) {
                            int index = this.charMaps[map].indexOf(str.charAt(i));
                            if (index != -1) {
                                ret += this.glyphWidths[map][index] + this.spacing + this.extraGap;
                                break;
                            }
                        }
                    }
                }

                ++i;
            }
        }

        return ret;
    }

    /**
     * Greedy word wrap. Each line grows word by word while the text from start to the next space
     * or separator fits maxWidth. The break character itself is dropped because the next line
     * starts at pos + 1. Empty text yields one empty line. For example, with "AA BB CC" and room
     * for only two words, the lines are "AA BB" and "CC".
     */
    public final Vector wrap(String text, int maxWidth) {
        Vector ret = new Vector();
        int pos = -1;

        do {
            int start = pos + 1;

            while (true) {
                int next = text.indexOf(" ", pos + 1);
                if (next == -1) {
                    next = text.length();
                }

                // A separator ends the line even when more words would fit.
                int end = text.indexOf(lineSeparator, pos + 1);
                if (end == -1) {
                    end = text.length();
                }

                if (end < next) {
                    next = end;
                }

                if (this.getWidth(text.substring(start, next)) > maxWidth) {
                    // a word wider than the line is still placed on it alone
                    if (pos < start) {
                        pos = next;
                    }
                    break;
                }

                // next equals end when the break is the separator or the end of the text.
                if (next == end) {
                    pos = next;
                    break;
                }

                if (next == text.length()) {
                    pos = next;
                    break;
                }

                pos = next;
            }

            // pos sits on the break character or on the text length, so the loop stops once the
            // last piece is added.
            ret.addElement(text.substring(start, pos));
        } while (pos < text.length());

        return ret;
    }

    /**
     * Anchor bits handled here: 1 centres horizontally, 8 right-aligns, 64 centres vertically and
     * 32 aligns the bottom. Since x and y are already adjusted, each drawing call gets the fixed
     * anchor 20.
     */
    public final void draw(GameGraphics bmp, String str, int x, int y, int anchor) {
        if (useSystemFont) {
            boolean bb = (anchor & 1) == 1;

            try {
                if (bb) {
                    x -= this.getWidth(str) >> 1;
                }

                if ((anchor & 8) == 8) {
                    x -= this.getWidth(str);
                }

                if ((anchor & 64) == 64) {
                    y -= this.getHeight() >> 1;
                }

                if ((anchor & 32) == 32) {
                    y -= this.getHeight();
                }

                bmp.setColor(this.shadowColor);
                bmp.drawString(str, x - 1, y, 20);
                bmp.drawString(str, x, y - 1, 20);
                bmp.drawString(str, x + 1, y, 20);
                bmp.drawString(str, x, y + 1, 20);
                bmp.setColor(this.color);
                bmp.drawString(str, x, y, 20);
            } catch (Exception ignored) {
            }
        } else {
            // The clip is saved because intersectClip can only narrow it. It must be restored
            // after each character, or later glyphs would be clipped away.
            int clipX = bmp.getClipLeft();
            int clipY = bmp.getClipTop();
            int clipWidth = bmp.getClipWidth();
            int clipHeight = bmp.getClipHeight();
            if ((anchor & 1) == 1) {
                x -= this.getWidth(str) >> 1;
            }

            if ((anchor & 8) == 8) {
                x -= this.getWidth(str);
            }

            if ((anchor & 64) == 64) {
                y -= this.getHeight() >> 1;
            }

            if ((anchor & 32) == 32) {
                y -= this.getHeight();
            }

            int newX = x;
            str = str.toUpperCase();
            int index = -1;

            for (int i = 0; i < str.length(); ++i) {
                if (str.charAt(i) != 32) {
                    for (int map = 0; map < this.charMaps.length; ++map) {
                        if (this.charMaps[map] != null) {
                            index = this.charMaps[map].indexOf(str.charAt(i));
                            if (index != -1) {
                                // Clips to one glyph cell, then draws the whole strip shifted left
                                // by the glyph's offset. For example, offset 5 and width 7 at x
                                // 100 puts strip pixels 5–12 at 100–107.
                                bmp.intersectClip(newX, y, this.glyphWidths[map][index], this.glyphImages[map].getHeight());
                                bmp.drawImage(this.glyphImages[map], newX - this.glyphOffsets[map][index], y, 20);
                                newX += this.glyphWidths[map][index] + this.spacing + this.extraGap;
                                break;
                            }
                        }
                    }

                    bmp.setClip(clipX, clipY, clipWidth, clipHeight);
                    // index holds the result from the last map searched, so -1 means no map had
                    // the character. Such a character is logged and advances nothing.
                    if (index == -1) {
                        System.out.println("Not_found: " + str.charAt(i) + " #" + (int) str.charAt(i));
                    }
                } else {
                    newX += this.glyphWidths[0][0] + this.extraGap;
                }
            }
        }

    }

    /**
     * Breaks at character level rather than word level. A lineSeparator goes before each character
     * that would push the current piece past maxWidth. For example, with every glyph 6 wide and
     * maxWidth 12, "ABC" becomes "AB$C". If a single character is already too wide, a separator
     * goes before it. Empty input returns "".
     */
    public final String breakText(String str, int maxWidth) {
        String tmp = "";
        String result = "";

        for (int i = 0; i < str.length(); ++i) {
            if (this.getWidth(tmp + str.charAt(i)) > maxWidth) {
                result = result + tmp + this.lineSeparator;
                tmp = "";
            }

            tmp = tmp + str.charAt(i);
        }

        return tmp.length() > 0 ? result + tmp : result;
    }
}

/*
 * Holds images that share one chunk of RGB triples, read from a packed resource, and rebuilds any
 * of them on request as PNG bytes decoded into a GameImage. The shared chunk lives in static
 * fields, so every pack and every image built later uses the chunk of the most recently
 * constructed pack. setTint recolours that chunk through an RGB to HSL to RGB shift done in
 * SettingsLoader fixed-point arithmetic. The take variants can drop entries once they are built,
 * and discardImages drops entries without building them.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

final class SpritePack {

  /**
   * Shared chunk from the last constructed pack: a 4-byte length, four more bytes, the triples,
   * then a 4-byte CRC.
   */
  private static byte[] pixelData;

  /**
   * The chunk spliced into every rebuilt image; either the same array as pixelData or a tinted
   * copy.
   */
  private static byte[] currentPixels;

  /**
   * Per name: width, height, and the int that takeImage writes after the header fields.
   */
  private Hashtable sizes = new Hashtable();

  /**
   * Per name, the image bytes that follow the shared chunk.
   */
  private Hashtable data = new Hashtable();

  /**
   * Fractions used by the HSL curve are oneHalf 1/2, oneThird 1/3, oneSixth 1/6 and
   * twoThirds 2/3.
   */
  private static final int oneHalf = SettingsLoader.fixedDivide(
          SettingsLoader.intToFixed(1), SettingsLoader.intToFixed(2));

  private static final int oneThird = SettingsLoader.fixedDivide(
          SettingsLoader.intToFixed(1), SettingsLoader.intToFixed(3));

  private static final int oneSixth = SettingsLoader.fixedDivide(
          SettingsLoader.intToFixed(1), SettingsLoader.intToFixed(6));

  private static final int twoThirds = SettingsLoader.fixedDivide(
          SettingsLoader.intToFixed(2), SettingsLoader.intToFixed(3));

  /**
   * fixedOne, fixedTwo and fixedSix hold the fixed values of 1, 2 and 6. The hue sectors are in
   * degrees.
   */
  private static final int fixedOne = SettingsLoader.intToFixed(1);

  private static final int fixedTwo = SettingsLoader.intToFixed(2);

  private static final int fixedSix = SettingsLoader.intToFixed(6);

  private static final int hueSector60 = SettingsLoader.intToFixed(60);

  private static final int hueSector120 = SettingsLoader.intToFixed(120);

  private static final int hueSector240 = SettingsLoader.intToFixed(240);

  private static final int hueFull = SettingsLoader.intToFixed(360);

  /**
   * Wraps into 0..fixedOne inclusive, so fixedOne itself is kept. Example: -1/3 becomes 2/3.
   */
  private static int normalizeHue(int component) {
    while (component < 0) {
      component += fixedOne;
    }
    while (component > fixedOne) {
      component -= fixedOne;
    }
    return component;
  }

  /**
   * Maps a channel's hue position in 0..fixedOne to a value between minVal and maxVal. The value
   * rises over the first sixth, holds at maxVal up to one half, falls until two thirds, and is
   * minVal after that. Example: a position of 1/12 gives minVal plus half the span.
   */
  private static int applyCurve(int hueComp, int maxVal, int minVal) {
    if (hueComp < oneSixth) {
      return minVal + SettingsLoader.fixedMultiply(
              SettingsLoader.fixedMultiply(maxVal - minVal, fixedSix), hueComp);
    } else if ((hueComp >= oneSixth) && (hueComp < oneHalf)) {
      return maxVal;
    } else if ((hueComp >= oneHalf) && (hueComp < twoThirds)) {
      return minVal + SettingsLoader.fixedMultiply(
              SettingsLoader.fixedMultiply(maxVal - minVal, fixedSix),
              twoThirds - hueComp);
    } else {
      return minVal;
    }
  }

  /**
   * Recolours one packed RGB colour by scaling each byte to 0..fixedOne before the shift. The
   * result is packed back with its top byte zero. Unlike setTint, this passes saturation unchanged
   * even when flat is set.
   */
  static int getArgb(int color, int hue, int saturation, int lightness,
          boolean flat) {
    final int r = SettingsLoader.fixedDivide(
            SettingsLoader.intToFixed((color >> 16) & 255), SettingsLoader.intToFixed(255));
    final int g = SettingsLoader.fixedDivide(
            SettingsLoader.intToFixed((color >> 8) & 255), SettingsLoader.intToFixed(255));
    final int b = SettingsLoader.fixedDivide(
            SettingsLoader.intToFixed(color & 255), SettingsLoader.intToFixed(255));

    final byte[] rgb = hslToRgb(r, g, b, hue, saturation, lightness, flat);
    // Bytes are signed, so adding 256 turns a negative byte back into 0..255; for example, -1
    // gives 255.
    return (rgb[0] < 0 ? (256 + rgb[0]) << 16 : rgb[0] << 16)
            | 0 | (rgb[1] < 0 ? (256 + rgb[1]) << 8 : rgb[1] << 8)
            | (rgb[2] < 0 ? 256 + rgb[2] : rgb[2]);
  }

  /**
   * Built on the first call to crc32.
   */
  private static int[] crcTable = null;

  /**
   * Reflected CRC-32 over len bytes starting at off: the CRC starts with all bits set, does one
   * table lookup per byte, and is inverted at the end.
   */
  private static final int crc32(byte[] buf, int off, int len) {
    if (crcTable == null) {
      initCrcTable();
    }
    int crc = 0xffffffff;
    for (int n = off, end = off + len; n < end; n++) {
      crc = (crc >>> 8) ^ crcTable[(buf[n] ^ crc) & 255];
    }
    return ~crc;
  }

  /**
   * Fills one entry for each byte value by running eight shift steps with the reversed polynomial
   * 0xedb88320.
   */
  private static final void initCrcTable() {
    crcTable = new int[256];

    int c;
    for (int n = 0; n < 256; n++) {
      c = n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1) != 0) {
          c = 0xedb88320 ^ (c >>> 1);
        } else {
          c = c >>> 1;
        }
      }
      crcTable[n] = c;
    }
  }

  /**
   * Reads, in order: a short name count, that many UTF names, a short-prefixed shared chunk, then
   * a width, height and int per name, then a short-prefixed data block per name. The new chunk
   * replaces the static one for every pack and clears any tint. After an IOException the maps keep
   * whatever was read before the failure.
   */
  SpritePack(String file) {
    DataInputStream in = new DataInputStream(SettingsLoader.openResource(file));
    try {
      int count = in.readShort();
      String[] names = new String[count];
      for (int i = 0; i < count; i++) {
        names[i] = in.readUTF();
      }
      currentPixels = pixelData = new byte[in.readShort()];
      in.readFully(pixelData);
      for (int i = 0; i < count; i++) {
        sizes.put(names[i], new int[] { in.readShort(), in.readShort(),
                in.readInt() });
      }
      for (int i = 0; i < count; i++) {
        byte[] d = new byte[in.readShort()];
        in.readFully(d);
        data.put(names[i], d);
      }
      in.close();
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
  }

  /**
   * All three values at zero restore the untinted chunk without copying. Any other values build a
   * fresh copy from pixelData, so tints never stack. Flat mode doubles saturation because hslToRgb
   * divides it by 200 there; for example, 50 becomes 100 and gives an _s of one half. Only images
   * built after this call see the change.
   */
  static void setTint(int hue, int saturation, int lightness, boolean flat) {
    if (hue == 0 && saturation == 0 && lightness == 0) {
      currentPixels = pixelData;
    } else {
      currentPixels = tintPixels(pixelData, hue, (flat ? 2 : 1) * saturation,
              lightness, flat);
    }
  }

  // Fixed-point colour shift: RGB to HSL, apply the offsets, back to RGB.
  private static final byte[] hslToRgb(int r, int g, int b, int hue,
          int saturation, int lightness, boolean flat) {
    final byte[] rgb = new byte[3];
    // max and min start at r, and the checks below pick the largest and smallest channel; when
    // channels tie, the later check wins but the value is the same.
    int max = r;
    if (r >= g && r >= b) {
      max = r;
    }
    if (g >= r && g >= b) {
      max = g;
    }
    if (b >= r && b >= g) {
      max = b;
    }
    int min = r;
    if (r <= g && r <= b) {
      min = r;
    }
    if (g <= r && g <= b) {
      min = g;
    }
    if (b <= r && b <= g) {
      min = b;
    }

    // Hue in fixed-point degrees. Example: r 1, g 1/2, b 0 has r as max with g >= b, so h is 60
    // times 1/2, which is 30 degrees.
    int h;
    if (max == min) {
      h = 0;
    } else if (max == r && g >= b) {
      h = SettingsLoader.fixedMultiply(hueSector60,
              SettingsLoader.fixedDivide(g - b, max - min));
    } else if (max == r && g < b) {
      // When g < b the sector result is negative, so adding a full turn brings it back above zero.
      h = SettingsLoader.fixedMultiply(hueSector60,
              SettingsLoader.fixedDivide(g - b, max - min)) + hueFull;
    } else if (max == g) {
      h = SettingsLoader.fixedMultiply(hueSector60,
              SettingsLoader.fixedDivide(b - r, max - min)) + hueSector120;
    } else if (max == b) {
      h = SettingsLoader.fixedMultiply(hueSector60,
              SettingsLoader.fixedDivide(r - g, max - min)) + hueSector240;
    } else {
      h = 0;
    }

    // Lightness is the mean of max and min, and the saturation formula depends on which half of
    // the range it lies in. Example: max 1 and min 0 give an l of 1/2 and an s of 1/(2*1/2), which
    // is fixedOne.
    final int l = (max + min) >> 1;
    int s = 0;
    if (l != 0 && max != min) {
      if (l <= oneHalf) {
        s = SettingsLoader.fixedDivide(max - min, l << 1);
      } else if (l > oneHalf) {
        s = SettingsLoader.fixedDivide(max - min, fixedTwo - (l << 1));
      }
    }

    int _h = 0, _s = 0, _l = 0;
    // In flat mode the hue is set to the given degrees; otherwise the given degrees shift the
    // colour's own hue. The loops then wrap the result into 0..360, keeping 360 itself.
    _h = flat ? SettingsLoader.intToFixed(hue) : SettingsLoader.intToFixed(hue) + h;
    while (_h < 0) {
      _h += hueFull;
    }
    while (_h > hueFull) {
      _h -= hueFull;
    }
    // Lightness is a percentage: negative values scale toward 0, positive ones toward fixedOne.
    // Example: l 1/2 with +50 gives 3/4.
    _l = lightness < 0 ? l + (l * lightness) / 100 : l
            + ((fixedOne - l) * lightness) / 100;
    // In flat mode the sum is fixedOne, so _s becomes saturation/200 of it. Otherwise it works like
    // lightness. Example: s 1/2 with -50 gives 1/4.
    _s = flat ? ((s + (fixedOne - s)) * saturation) / 200 : saturation < 0 ? s
            + (s * saturation) / 100 : s + ((fixedOne - s) * saturation) / 100;

    // max_ and min_ are the highest and lowest channel values for the new lightness and
    // saturation, with min_ equal to 2l minus max_.
    final int max_ = _l < oneHalf ? SettingsLoader.fixedMultiply(_l, fixedOne + _s)
            : (_l + _s) - SettingsLoader.fixedMultiply(_l, _s);
    final int min_ = SettingsLoader.fixedMultiply(fixedTwo, _l) - max_;

    // The hue becomes a fraction of a turn, and red, green and blue read the curve at offsets of
    // +1/3, 0 and -1/3.
    _h = SettingsLoader.fixedDivide(_h, hueFull);
    final int corrR = normalizeHue(_h + oneThird);
    final int corrG = normalizeHue(_h);
    final int corrB = normalizeHue(_h - oneThird);
    // Multiplying by a plain 255 before fixedToInt gives a channel in 0..255, which is then stored
    // as a signed byte.
    rgb[0] = (byte) SettingsLoader.fixedToInt(applyCurve(corrR, max_, min_) * 255);
    rgb[1] = (byte) SettingsLoader.fixedToInt(applyCurve(corrG, max_, min_) * 255);
    rgb[2] = (byte) SettingsLoader.fixedToInt(applyCurve(corrB, max_, min_) * 255);
    return rgb;
  }

  // Recolours the RGB triples of the shared chunk and rewrites its CRC.
  private static byte[] tintPixels(byte[] pixels, int hue, int saturation,
          int lightness, boolean flat) {
    // The method works on a copy so that pixelData stays untouched for later tints.
    final byte[] tinted = new byte[pixels.length];
    System.arraycopy(pixels, 0, tinted, 0, pixels.length);
    // Big-endian data length from the first four bytes; the triples start at offset 8, after the
    // length and the next four bytes.
    final int dataLen = ((pixels[0] & 255) << 24) | ((pixels[1] & 255) << 16)
            | ((pixels[2] & 255) << 8) | ((pixels[3] & 255) << 0);
    for (int i = 8; i < dataLen + 8; i += 3) {
      final byte[] rgb = hslToRgb(
              SettingsLoader.fixedDivide(SettingsLoader.intToFixed(pixels[i] & 255),
                      SettingsLoader.intToFixed(255)),
              SettingsLoader.fixedDivide(SettingsLoader.intToFixed(pixels[i + 1] & 255),
                      SettingsLoader.intToFixed(255)),
              SettingsLoader.fixedDivide(SettingsLoader.intToFixed(pixels[i + 2] & 255),
                      SettingsLoader.intToFixed(255)),
              hue, saturation, lightness, flat);
      tinted[i] = (byte) rgb[0];
      tinted[i + 1] = (byte) rgb[1];
      tinted[i + 2] = (byte) rgb[2];
    }
    // The CRC covers the four bytes after the length plus the data, and is written big-endian
    // right after the data.
    int checksum = crc32(tinted, 4, dataLen + 4);
    tinted[dataLen + 8] = (byte) (checksum >>> 24);
    tinted[dataLen + 8 + 1] = (byte) (checksum >>> 16);
    tinted[dataLen + 8 + 2] = (byte) (checksum >>> 8);
    tinted[dataLen + 8 + 3] = (byte) (checksum >>> 0);
    return tinted;
  }

  /**
   * Tries the .png asset first, then the .jpg asset, and returns null if both fail.
   * MidletBase.openAsset strips the leading slash again.
   */
  static GameImage loadImage(String n) {
    GameImage img = null;
    try {
      img = GameImage.load('/' + n + ".png");
    } catch (Exception e) {
      try {
        img = GameImage.load('/' + n + ".jpg");
      } catch (Exception exc) {
      }
    }
    return img;
  }

  final GameImage getImage(String id) {
    return takeImage(id, false);
  }

  // Rebuilds a PNG file around the shared chunk data and the stored image data.
  final GameImage takeImage(String id, boolean destroy) {
    // Unknown ids and write failures give null, and so does a failed decode in GameImage.decode.
    GameImage result = null;
    if (data.containsKey(id)) {
      try {
        int[] s = (int[]) sizes.get(id);
        ByteArrayOutputStream rawOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(rawOut);
        // PNG signature, then a 13-byte header chunk with the width and height from sizes,
        // followed by the stored int where the header's CRC goes.
        out.writeInt(0x89504e47);
        out.writeInt(0x0d0a1a0a);
        out.writeInt(13);
        out.writeInt(0x49484452);
        out.writeInt(s[0]);
        out.writeInt(s[1]);
        out.writeInt(0x08030000);
        out.writeByte(0);
        out.writeInt(s[2]);
        // The current, possibly tinted, shared chunk comes first and the image's own bytes follow;
        // the file ends with an empty end chunk and its fixed CRC.
        out.write(currentPixels);
        out.write((byte[]) data.get(id));
        out.writeInt(0);
        out.writeInt(0x49454e44);
        out.writeInt(0xae426082);
        out.close();
        byte[] _data = rawOut.toByteArray();
        rawOut.close();
        result = GameImage.decode(_data, 0, _data.length);
        // Entries are removed once the bytes are written, even if decoding returned null.
        if (destroy) {
          sizes.remove(id);
          data.remove(id);
        }
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    return result;
  }

  final GameImage[] getImages(String prefix) {
    return takeImages(prefix, false);
  }

  /**
   * Counts the keys prefix0, prefix1 and so on up to the first gap, then builds that many images,
   * returning null when prefix0 is absent. Example: keys a0, a1 and a3 build two images. A build
   * that fails leaves a null slot in the array.
   */
  final GameImage[] takeImages(String prefix, boolean destroy) {
    GameImage[] result;
    int count = 0;
    while (data.containsKey(prefix + count)) {
      count++;
    }
    if (count == 0) {
      result = null;
    } else {
      result = new GameImage[count];
      for (int i = 0; i < count; i++) {
        result[i] = takeImage(prefix + i, destroy);
      }
    }
    return result;
  }

  /**
   * Drops entries from prefix0 upward until the first missing index, without building them.
   */
  final void discardImages(String prefix) {
    int i = 0;
    while (data.containsKey(prefix + i)) {
      sizes.remove(prefix + i);
      data.remove(prefix + i++);
    }
  }
}

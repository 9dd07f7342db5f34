/*
 * Converts between byte arrays and Base64 text that uses the A–Z, a–z, 0–9, '+', '/' alphabet and
 * '=' padding. A static initializer fills the 64-entry alphabet and a 128-entry reverse table.
 * decode looks characters up in that table, and encode indexes the alphabet. Each public method
 * hands off to a private overload that works over a range, taking three bytes or four characters
 * per step.
 */
package com.jalrorel.game.zumzum;

/**
 * Base64 encoder and decoder using the standard alphabet with '=' padding.
 */
public final class Base64 {

    private static final char[] alphabet = new char[64];
    private static final byte[] decodeTable;

    static {
        System.getProperty("line.separator");
        int i = 0;
        for (char c = 'A'; c <= 'Z'; c++) alphabet[i++] = c;
        for (char c = 'a'; c <= 'z'; c++) alphabet[i++] = c;
        for (char c = '0'; c <= '9'; c++) alphabet[i++] = c;
        alphabet[i++] = '+';
        alphabet[i++] = '/';

        decodeTable = new byte[128];
        for (int j = 0; j < decodeTable.length; j++) decodeTable[j] = -1;
        // Each alphabet character's code indexes its 6-bit value here. Every other ASCII code
        // keeps -1, which decode rejects.
        for (int j = 0; j < 64; j++) decodeTable[alphabet[j]] = (byte) j;
    }

    private Base64() {}

    public static byte[] decode(String s) {
        return decode(s.toCharArray());
    }

    private static byte[] decode(char[] input) {
        return decode(input, 0, input.length);
    }

    private static byte[] decode(char[] input, int off, int len) {
        // Padding is required, so unpadded input such as the 3-char "TWE" fails here even though
        // it would decode.
        if (len % 4 != 0) {
            throw new IllegalArgumentException("Length of Base64 encoded input string is not a multiple of 4.");
        }
        while (len > 0 && input[off + len - 1] == '=') {
            len--;
        }
        // len now counts only significant chars. For example, "TWE=" leaves 3, so 3*3/4 = 2 output
        // bytes.
        int outLen = len * 3 / 4;
        byte[] out = new byte[outLen];
        int i = off;
        int iend = off + len;
        int o = 0;
        while (i < iend) {
            char c0 = input[i++];
            char c1 = input[i++];
            // A missing third or fourth char in the last group becomes 'A' (value 0). The o <
            // outLen checks below then drop the extra bytes it would form.
            char c2 = 'A';
            if (i < iend) {
                c2 = input[i++];
            }
            char c3 = 'A';
            if (i < iend) {
                c3 = input[i++];
            }
            // This check comes before indexing decodeTable, whose 128 entries cover only ASCII
            // codes.
            if (c0 > 0x7f || c1 > 0x7f || c2 > 0x7f || c3 > 0x7f) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            byte b0 = decodeTable[c0];
            byte b1 = decodeTable[c1];
            byte b2 = decodeTable[c2];
            byte b3 = decodeTable[c3];
            if (b0 < 0 || b1 < 0 || b2 < 0 || b3 < 0) {
                throw new IllegalArgumentException("Illegal character in Base64 encoded data.");
            }
            int n1 = (b0 << 2) | (b1 >>> 4);
            int n2 = ((b1 & 0xf) << 4) | (b2 >>> 2);
            int n3 = ((b2 & 0x3) << 6) | b3;
            out[o++] = (byte) n1;
            if (o < outLen) out[o++] = (byte) n2;
            if (o < outLen) out[o++] = (byte) n3;
        }
        return out;
    }

    public static char[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    private static char[] encode(byte[] data, int start, int len) {
        // outLen counts the chars that carry data, and later positions become '='. For 2 input
        // bytes, outLen = 10/3 = 3 while the buffer holds ((2+2)/3)*4 = 4 chars, so the last char
        // is '='.
        int outLen = ((len * 4) + 2) / 3;
        char[] charBuf = new char[((len + 2) / 3) * 4];
        int i = start;
        int iend = start + len;
        int o = 0;
        while (i < iend) {
            int i0 = data[i++] & 0xff;
            // Bytes past the end of the range count as zero, so they add only zero bits to the
            // chars that are kept.
            int i1 = i < iend ? data[i++] & 0xff : 0;
            int i2 = i < iend ? data[i++] & 0xff : 0;

            int c0 = i0 >>> 2;
            int c1 = ((i0 & 3) << 4) | (i1 >>> 4);
            int c2 = ((i1 & 0xf) << 2) | (i2 >>> 6);
            int c3 = i2 & 0x3f;

            charBuf[o++] = alphabet[c0];
            charBuf[o++] = alphabet[c1];
            charBuf[o] = o < outLen ? alphabet[c2] : '=';
            o++;
            charBuf[o] = o < outLen ? alphabet[c3] : '=';
            o++;
        }
        return charBuf;
    }
}

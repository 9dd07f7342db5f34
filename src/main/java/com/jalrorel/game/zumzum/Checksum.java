package com.jalrorel.game.zumzum;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

/**
 * CRC-32 of a text, as the [CRC32] tag of the SMS texts and the score upload carry it: eight
 * upper-case hex digits over the text's UTF-8 bytes. For example, "123456789" gives "CBF43926".
 */
final class Checksum {

    static String calculate(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(Charset.forName("UTF-8")));
        return String.format("%08X", crc.getValue());
    }
}

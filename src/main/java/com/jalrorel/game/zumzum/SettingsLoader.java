/*
 * Holds the game's global configuration and input state as static fields. load reads a resource
 * file of "key: value" records into a shared Hashtable, keeping only the selected language's
 * entries, and getString, getInt, getBoolean and getRaw query that table afterwards; they need
 * load to have run first, since settings starts null. loadSettings runs load on res.dat and then
 * derives the soft-key codes from the table. setKeyState turns each key press or release into
 * boolean flags that other code polls, feeding digit presses to a small typed-sequence buffer, and
 * resetKeyStates clears them. Alongside sit 16.16 fixed-point helpers backed by a quarter-wave
 * sine table, random helpers, and readers for line-based and length-prefixed resource records.
 */
package com.jalrorel.game.zumzum;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

public final class SettingsLoader {

    /**
     * Shared generator behind randomBelow; load reseeds it from the clock each time it runs.
     */
    static Random random;
    /**
     * Soft-key codes; loadSettings replaces them from LSK1, LSK2, RSK1, RSK2 and MSK, and
     * setKeyState matches incoming codes against both the primary and the alternate code of each
     * side.
     */
    static int leftSoftKey = -6;
    static int leftSoftKeyAlt = 0;
    static int rightSoftKey = -7;
    static int rightSoftKeyAlt = 0;
    static int middleSoftKey = 0;
    static boolean touchRepeatScroll;
    /**
     * Time in milliseconds until which events carrying keyDelayCode are ignored; 0 means no
     * suppression is active.
     */
    static long keyDeadline;
    static int keyDelayCode;
    /**
     * Held-state flags set true on press and false on release by setKeyState and read elsewhere by
     * polling; the name says which key code or game action sets each, and key5Down is also set by
     * the middle soft key.
     */
    static boolean key4Down;
    static boolean key6Down;
    static boolean key2Down;
    static boolean key5Down;
    static boolean key8Down;
    static boolean key0Down;
    static boolean keyStarDown;
    static boolean keyHashDown;
    /**
     * Set only by soft-key presses; which side sets which flag depends on the BBSofts setting.
     */
    static boolean softFlagR;
    static boolean softFlagS;
    static boolean backKeyDown;
    static boolean menuKeyDown;
    static int lastKeyCode;
    static boolean cheatActive;
    /**
     * Characters pressed since '#' opened the buffer in state 9; keyBufferOpen says whether
     * presses are still being collected.
     */
    static String keyBuffer;
    private static boolean keyBufferOpen;
    /**
     * Press/release argument of the latest setKeyState call, so handleKeyChar records presses and
     * ignores releases.
     */
    private static boolean keyEventPending;
    public static boolean smreiEnabled;
    /**
     * Settings parsed by load, mapping String keys to String values; null until the first load.
     */
    static Hashtable settings;
    /**
     * Index into languages of the language whose entries load keeps, or -1 when no LANGUAGES
     * record has been read.
     */
    static int languageIndex;
    static String[] languages;
    // sine of 0..90 degrees in 16.16 fixed point
    private static final int[] SINE_TABLE;
    static byte[] heapSizeKey;
    static byte[] midletVendorKey;
    static byte[] microEditionVersionKey;
    static byte[] microEditionSdkKey;
    static byte[] microEditionPlatformKey;
    static byte[] midletVersionKey;
    static byte[] midletCldcKey;
    static byte[] midletJarSizeKey;
    static byte[] midletJarUrlKey;
    static byte[] midletMidpKey;
    static byte[] manifestPath;
    static byte[] fileScheme;
    static byte[] httpScheme;
    static byte[] httpsScheme;
    /**
     * Bounds read by randomInRange.
     */
    static int randomUpper;
    static int randomLower;
    /**
     * Computed once when this class initializes, so a later change to TouchControls.screenWidth
     * does not update it.
     */
    static int widthKey;

    static {
        SettingsLoader.random = new Random();
        SettingsLoader.touchRepeatScroll = false;
        SettingsLoader.keyDeadline = 0L;
        SettingsLoader.keyDelayCode = 0;
        SettingsLoader.key4Down = false;
        SettingsLoader.key6Down = false;
        SettingsLoader.key2Down = false;
        SettingsLoader.key5Down = false;
        SettingsLoader.key8Down = false;
        SettingsLoader.key0Down = false;
        SettingsLoader.keyStarDown = false;
        SettingsLoader.keyHashDown = false;
        SettingsLoader.softFlagR = false;
        SettingsLoader.softFlagS = false;
        SettingsLoader.backKeyDown = false;
        SettingsLoader.menuKeyDown = false;
        SettingsLoader.lastKeyCode = 0;
        SettingsLoader.cheatActive = false;
        SettingsLoader.keyBuffer = "";
        SettingsLoader.keyBufferOpen = false;
        SettingsLoader.keyEventPending = false;
        SettingsLoader.smreiEnabled = false;
        SettingsLoader.settings = null;
        SettingsLoader.languageIndex = -1;
        SettingsLoader.languages = null;
        SINE_TABLE = new int[] { 0, 1143, 2287, 3429, 4571, 5711, 6850, 7986, 9120, 10252, 11380, 12504, 13625, 14742, 15854, 16961, 18064, 19160, 20251, 21336, 22414, 23485, 24550, 25606, 26655, 27696, 28729, 29752, 30767, 31772, 32767, 33753, 34728, 35693, 36647, 37589, 38521, 39440, 40347, 41243, 42125, 42995, 43852, 44695, 45525, 46340, 47142, 47929, 48702, 49460, 50203, 50931, 51643, 52339, 53019, 53683, 54331, 54963, 55577, 56175, 56755, 57319, 57864, 58392, 58903, 59395, 59870, 60326, 60763, 61183, 61583, 61965, 62328, 62672, 62997, 63302, 63589, 63856, 64103, 64331, 64540, 64729, 64898, 65047, 65176, 65286, 65376, 65446, 65496, 65526, 65536 };
        SettingsLoader.heapSizeKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101 };
        SettingsLoader.midletVendorKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114 };
        SettingsLoader.microEditionVersionKey = new byte[] { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105, 111, 110 };
        SettingsLoader.microEditionSdkKey = new byte[] { 77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75 };
        SettingsLoader.microEditionPlatformKey = new byte[] { 109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116, 102, 111, 114, 109 };
        SettingsLoader.midletVersionKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110 };
        SettingsLoader.midletCldcKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67 };
        SettingsLoader.midletJarSizeKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101 };
        SettingsLoader.midletJarUrlKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76 };
        SettingsLoader.midletMidpKey = new byte[] { 77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80 };
        SettingsLoader.manifestPath = new byte[] { 47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70 };
        SettingsLoader.fileScheme = new byte[] { 102, 105, 108, 101, 58, 47, 47 };
        SettingsLoader.httpScheme = new byte[] { 104, 116, 116, 112, 58, 47, 47 };
        SettingsLoader.httpsScheme = new byte[] { 104, 116, 116, 112, 115, 58, 47, 47 };
        SettingsLoader.randomUpper = 331335;
        SettingsLoader.randomLower = 318693;
        SettingsLoader.widthKey = TouchControls.screenWidth / 3;
    }

    /**
     * The remainder of a random int lies in (-n, n), so its absolute value lies in 0..n-1; an n of
     * 0 throws ArithmeticException.
     */
    static int randomBelow(final int n) {
        return Math.abs(SettingsLoader.random.nextInt() % n);
    }

    static final String readLine(final DataInputStream dataInputStream, final boolean utf) throws IOException {
        String string = null;
        if (utf) {
            string = dataInputStream.readUTF();
        }
        else {
            final StringBuffer sb = new StringBuffer();
            try {
                // read up to CR, then skip the following byte
                while (true) {
                    final byte byte1 = dataInputStream.readByte();
                    if (byte1 == 13) {
                        break;
                    }
                    sb.append((char)byte1);
                }
                dataInputStream.readByte();
            }
            catch (Exception ex) {}
            // Null comes back both at end of input and for a line with no characters before its
            // CR.
            if (sb.length() > 0) string = sb.toString();
        }
        return string;
    }

    static String getString(final String s) {
        String string;
        // A missing key yields the key wrapped in "-=" and "=-"; a null settings table throws
        // NullPointerException here.
        if (SettingsLoader.settings.get(s) == null) {
            string = "-=" + s + "=-";
        }
        else {
            string = (String)SettingsLoader.settings.get(s);
        }
        return string;
    }

    static void loadSettings() {
        // Reads res.dat with language index 0.
        load(null, 0);
        SettingsLoader.smreiEnabled = getBoolean("SMREI", false);
        SettingsLoader.leftSoftKey = getInt("LSK1", -6);
        // A stored 0 is treated as unset and replaced by the default code; a missing key already
        // gives the default through getInt.
        if (SettingsLoader.leftSoftKey == 0) {
            SettingsLoader.leftSoftKey = -6;
        }
        // Read after the zero check, so when LSK2 is absent the alternate equals the resolved
        // primary code.
        SettingsLoader.leftSoftKeyAlt = getInt("LSK2", SettingsLoader.leftSoftKey);
        SettingsLoader.rightSoftKey = getInt("RSK1", -7);
        if (SettingsLoader.rightSoftKey == 0) {
            SettingsLoader.rightSoftKey = -7;
        }
        SettingsLoader.rightSoftKeyAlt = getInt("RSK2", SettingsLoader.rightSoftKey);
        SettingsLoader.middleSoftKey = getInt("MSK", 53);
        if (SettingsLoader.middleSoftKey == 0) {
            SettingsLoader.middleSoftKey = 53;
        }
    }

    /**
     * Because '#' reopens an empty buffer before the append, a '#' press leaves "#" in it and the
     * following '#' release, which is not appended, empties it again; the sequence therefore
     * matches when '#' is pressed and released and the digits are then pressed.
     */
    private static void handleKeyChar(char c) {
        if (c == '#' && GameMain.state == 9) {
            keyBuffer = "";
            keyBufferOpen = true;
        }
        // Releases reach here with keyEventPending false, so only presses are appended.
        if (keyBufferOpen & keyEventPending) {
            keyBuffer += c;
            // A buffer longer than 10 characters is discarded and closed, ending collection until
            // '#' is seen again in state 9.
            if (keyBuffer.length() > 10) {
                keyBuffer = "";
                keyBufferOpen = false;
            }
            // typed key sequence toggles the cheat flag
            else if (keyBuffer.equals("49962")) {
                cheatActive = !cheatActive;
                keyBuffer = "";
                keyBufferOpen = false;
            }
            // Clears the held flags and lastKeyCode after each recorded press, so a key typed into
            // the buffer does not also stay held.
            resetKeyStates();
        }
    }

    /**
     * Example: setKeyDeadline(53, 300) at time 1000 makes setKeyState drop every event of code 53
     * until 1300.
     */
    static final void setKeyDeadline(int keyDelayCode, int durationMs) {
        SettingsLoader.keyDelayCode = keyDelayCode;
        SettingsLoader.keyDeadline = System.currentTimeMillis() + durationMs;
    }

    static final void setKeyState(int lastKeyCode, final boolean keyEventPending) {
        // Cleared on every call, including the early return for code 0.
        TouchControls.sideChanged = false;
        if (lastKeyCode == 0) return;
        // An expired deadline is cleared and the event processed; before expiry only the blocked
        // code is dropped, press and release alike, while other codes pass.
        if (SettingsLoader.keyDeadline != 0L) {
            if (System.currentTimeMillis() >= SettingsLoader.keyDeadline) {
                SettingsLoader.keyDelayCode = 0;
                SettingsLoader.keyDeadline = 0L;
            }
            else if (SettingsLoader.keyDelayCode == lastKeyCode) {
                return;
            }
        }
        SettingsLoader.lastKeyCode = lastKeyCode;
        SettingsLoader.keyEventPending = keyEventPending;
        if (lastKeyCode == 1048570) {
            SettingsLoader.backKeyDown = keyEventPending;
        }
        else if (lastKeyCode == 1048571) {
            SettingsLoader.menuKeyDown = keyEventPending;
        }
        else if ((lastKeyCode == SettingsLoader.leftSoftKeyAlt || lastKeyCode == SettingsLoader.leftSoftKey) && keyEventPending) {
            // With BBSofts set to 1 the sides swap: the left key sets softFlagS and the right key
            // sets softFlagR.
            if (!getBoolean("BBSofts", false)) {
                SettingsLoader.softFlagR = keyEventPending;
            }
            else {
                SettingsLoader.softFlagS = keyEventPending;
            }
        }
        else if ((lastKeyCode == SettingsLoader.rightSoftKeyAlt || lastKeyCode == SettingsLoader.rightSoftKey) && keyEventPending) {
            if (!getBoolean("BBSofts", false)) {
                SettingsLoader.softFlagS = keyEventPending;
            }
            else {
                SettingsLoader.softFlagR = keyEventPending;
            }
        }
        else if (SettingsLoader.lastKeyCode == SettingsLoader.middleSoftKey) {
            SettingsLoader.key5Down = keyEventPending;
        }
        else {
            // Codes 42, 35 and 48 to 57 are the char values of '*', '#' and '0' to '9'; keys 1, 3,
            // 7 and 9 have no held flag and only feed the buffer.
            switch (SettingsLoader.lastKeyCode) {
                case 42: {
                    SettingsLoader.keyStarDown = keyEventPending;
                    handleKeyChar('*');
                    break;
                }
                case 35: {
                    SettingsLoader.keyHashDown = keyEventPending;
                    handleKeyChar('#');
                    break;
                }
                case 49: {
                    handleKeyChar('1');
                    break;
                }
                case 50: {
                    SettingsLoader.key2Down = keyEventPending;
                    handleKeyChar('2');
                    break;
                }
                case 51: {
                    handleKeyChar('3');
                    break;
                }
                case 52: {
                    SettingsLoader.key4Down = keyEventPending;
                    handleKeyChar('4');
                    break;
                }
                case 53: {
                    SettingsLoader.key5Down = keyEventPending;
                    handleKeyChar('5');
                    break;
                }
                case 54: {
                    SettingsLoader.key6Down = keyEventPending;
                    handleKeyChar('6');
                    break;
                }
                case 48: {
                    SettingsLoader.key0Down = keyEventPending;
                    handleKeyChar('0');
                    break;
                }
                case 55: {
                    handleKeyChar('7');
                    break;
                }
                case 56: {
                    SettingsLoader.key8Down = keyEventPending;
                    handleKeyChar('8');
                    break;
                }
                case 57: {
                    handleKeyChar('9');
                    break;
                }
                default: {
                    try {
                        // fall back to the game action of the key
                        switch (TouchControls.gameAction(SettingsLoader.lastKeyCode)) {
                            case 8: {
                                SettingsLoader.key5Down = keyEventPending;
                                break;
                            }
                            case 6: {
                                SettingsLoader.key8Down = keyEventPending;
                                break;
                            }
                            case 42: {
                                SettingsLoader.keyStarDown = keyEventPending;
                                handleKeyChar('*');
                                break;
                            }
                            case 35: {
                                SettingsLoader.keyHashDown = keyEventPending;
                                handleKeyChar('#');
                                break;
                            }
                            case 49: {
                                handleKeyChar('1');
                                break;
                            }
                            case 50: {
                                SettingsLoader.key2Down = keyEventPending;
                                handleKeyChar('2');
                                break;
                            }
                            case 5: {
                                SettingsLoader.key6Down = keyEventPending;
                                break;
                            }
                            case 2: {
                                SettingsLoader.key4Down = keyEventPending;
                                break;
                            }
                            case 1: {
                                SettingsLoader.key2Down = keyEventPending;
                                break;
                            }
                            case 48: {
                                SettingsLoader.key0Down = keyEventPending;
                                handleKeyChar('0');
                                break;
                            }
                            case 54: {
                                SettingsLoader.key6Down = keyEventPending;
                                handleKeyChar('6');
                                break;
                            }
                            case 52: {
                                SettingsLoader.key4Down = keyEventPending;
                                handleKeyChar('4');
                                break;
                            }
                            case 53: {
                                SettingsLoader.key5Down = keyEventPending;
                                handleKeyChar('5');
                                break;
                            }
                            case 55:{
                                handleKeyChar('7');
                                break;
                            }
                            case 57:{
                                handleKeyChar('9');
                                break;
                            }
                            case 56: {
                                SettingsLoader.key8Down = keyEventPending;
                                handleKeyChar('8');
                                break;
                            }
                            case 51: {
                                handleKeyChar('3');
                                break;
                            }
                        }
                    }
                    catch (Exception ex) {}
                    break;
                }
            }
        }
    }

    /**
     * Discards n bytes in 1024-byte chunks while more than 1024 remain, then the rest: 2500 takes
     * two chunks and a final 452. Errors are printed, not rethrown, so the caller keeps reading
     * from wherever the stream stopped.
     */
    private static void skipBytes(final DataInputStream dataInputStream, int n) {
        try {
            if (n > 1024) {
                int n2 = 1024;
                final byte[] array = new byte[1024];
                while (n > n2) {
                    dataInputStream.readFully(array);
                    n-=n2;
                }
            }
            if (n > 0) {
                dataInputStream.readFully(new byte[n]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebuilds settings from resource s, res.dat when null, for language index n; readLanguages
     * runs first so languages and languageIndex are set before entries are filtered.
     */
    static void load(String s, final int n) {
        try {
            SettingsLoader.random.setSeed(System.currentTimeMillis());
        }
        catch (Exception ex) {}
        if (s == null) {
            s = "res.dat";
        }
        try {
            readLanguages(s, n);
        }
        catch (IOException ex2) {}
        if (SettingsLoader.settings != null) {
            clearSettings();
        }
        SettingsLoader.settings = new Hashtable();
        final DataInputStream openResource = openResource((s == null) ? "res.dat" : s);
        if (openResource != null) {
            try {
                int n2;
                while (true) {
                    // One UTF string per record; the loop ends when reading throws, EOF included,
                    // keeping the entries parsed so far.
                    final String utf = openResource.readUTF();
                    if (utf == null) break;

                    // Records without ':' are skipped.
                    int indexOf = utf.indexOf(':');
                    if (indexOf > -1) {
                        String substring = utf.substring(0, indexOf);
                        n2 = 1;
                        // keep only entries of the selected language, stripping their suffix
                        if (SettingsLoader.languages != null) {
                            // Language-name records are kept for every language, renamed by
                            // cutting the underscore and two-letter code and appending the index:
                            // "LNG_NAME_DE: Deutsch" with DE at index 1 is stored as LNG_NAME1.
                            if (utf.startsWith("LNG_NAME_")) {
                                for (int i = 0; i < SettingsLoader.languages.length; ++i) {
                                    if (substring.equals("LNG_NAME_" + SettingsLoader.languages[i])) {
                                        substring = utf.substring(0, indexOf - 3) + i;
                                    }
                                }
                            } else {
                                for (int j = 0; j < SettingsLoader.languages.length; ++j) {
                                    if (SettingsLoader.languageIndex != j) {
                                        // A key ending in another language's suffix is dropped;
                                        // one ending in the selected suffix loses three
                                        // characters, so with DE selected "TITLE_DE" is stored as
                                        // TITLE and "TITLE_EN" is skipped. Keys with no suffix are
                                        // kept as written.
                                        if (substring.endsWith("_" + SettingsLoader.languages[j])) {
                                            n2 = 0;
                                        }
                                    } else if (substring.endsWith("_" + SettingsLoader.languages[SettingsLoader.languageIndex])) {
                                        substring = utf.substring(0, indexOf - 3);
                                    }
                                }
                            }
                        }
                        if (n2 != 0) {
                            // The value starts two characters after ':', skipping the one
                            // character after the colon, so "TITLE: Hi" yields "Hi".
                            final String substring2 = utf.substring(indexOf + 2, utf.length());
                            SettingsLoader.settings.put(substring, substring2);
                        }
                    }
                }
            }
            catch (Exception ex3) {}
            finally {
                try {
                    openResource.close();
                }
                catch (Exception ex4) {}
            }
        }
        // A non-null ZZZ.getProperty result for each of these names overrides the file's value.
        final String[] array = {"SMS_NUM","SMS_COST","strScoringUrl"};
        for (int n3 = 0; n3 < array.length; ++n3) {
            s = ZZZ.getProperty(array[n3]);
            if (s != null) {
                SettingsLoader.settings.put(array[n3], s);
            }
        }
        if (getBoolean("sbl_jad", false)) {
            // Here the property names are themselves read from the settings values of sbln, sblt
            // and lifePlusCost, and each non-null result is stored back under those keys; a
            // missing value gives the "-=name=-" marker as the looked-up name.
            final String[] array2 = {"sbln","sblt","lifePlusCost"};
            final String[] array3 = { getString(array2[0]),getString(array2[1]),getString(array2[2])};

            for (int n4 = 0; n4 < array3.length; ++n4) {
                s = ZZZ.getProperty(array3[n4]);
                if (s != null) {
                    SettingsLoader.settings.put(array2[n4], s);
                }
            }
        }
        // httpScoring keeps its file value only when present and WAP is 1; otherwise it becomes
        // empty.
        if (SettingsLoader.settings.get("httpScoring") == null || !getBoolean("WAP", false)) {
            SettingsLoader.settings.put("httpScoring", "");
        }
        // Always reset to "-1", whatever the file held.
        SettingsLoader.settings.put("hs.playerID", "-1");
        if (SettingsLoader.settings.get("hs.tab.qst") == null) {
            SettingsLoader.settings.put("hs.tab.qst", "hsq");
        }
        if (SettingsLoader.settings.get("hs.tab.sur") == null) {
            SettingsLoader.settings.put("hs.tab.sur", "hss");
        }
        ZZZ.gcAndSleep(1L);
    }

    /**
     * Only a value parsing to exactly 1 is true; "0" or "2" give false, while a missing or
     * non-numeric value such as "yes" returns the default b.
     */
    static boolean getBoolean(final String s, final boolean b) {
        if (SettingsLoader.settings.get(s) != null) {
            try {
                return Integer.parseInt((String)SettingsLoader.settings.get(s)) == 1;
            }
            catch (Exception ex) {}
        }
        return b;
    }

    /**
     * Decodes pairs of hex digits into bytes XORed with n, optionally prefixed by the byte count
     * as two big-endian bytes: "0A1F" with n 0 and b true gives {0, 2, 0x0A, 0x1F}. Expects an
     * even number of digits.
     */
    static byte[] hexToBytes(final String s, final int n, final boolean b) {
        final int n2 = s.length() >> 1;
        byte[] array;
        int n3;
        if (b) {
            (array = new byte[n2 + 2])[n3 = 0] = (byte)((n2 & 0xFF00) >> 8);
            array[1] = (byte)(n2 & 0xFF);
            n3 = 2;
        }
        else {
            array = new byte[n2];
            n3 = 0;
        }
        int n4 = 0;
        while (n4 < s.length()) {
            array[n3] = (byte)(((hexDigit(s.charAt(n4)) << 4 & 0xF0) | (hexDigit(s.charAt(n4 + 1)) & 0xF)) ^ n);
            n4 += 2;
            ++n3;
        }
        return array;
    }

    /**
     * Scans records of a UTF name, a signed short length and that many bytes until the name
     * matches, returning that payload, or null when the stream ends first.
     */
    static byte[] findResourceBytes(final String s, final String name) {
        final DataInputStream openResource = openResource(s);
        byte[] array = null;
        String s2 = "";
        // The try-with-resources closes the stream on every exit path.
        try (openResource) {
            while (openResource != null && !s2.equals(name)) {
                s2 = openResource.readUTF();
                final short short1 = openResource.readShort();
                if (s2.equals(name)) {
                    array = new byte[short1];
                    openResource.readFully(array);
                    // After a match s2 equals name, so the loop ends here.
                    continue;
                }
                skipBytes(openResource, short1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return array;
    }

    /**
     * Counts separators first to size the array, then peels fields off the end with lastIndexOf:
     * "EN,DE,FR" yields {EN, DE, FR}, "a,,b" keeps its empty middle field, and a string without c
     * yields itself alone.
     */
    public static final String[] splitString(final String s, final char c) {
        int n = 1;
        for (int i = 0; i < s.length(); ++i) {
            if (s.charAt(i) == c) {
                ++n;
            }
        }
        final String[] array = new String[n];
        String s2 = s;
        while (--n > 0) {
            array[n] = s2.substring(s2.lastIndexOf(c) + 1);
            s2 = s2.substring(0, s2.lastIndexOf(c));
        }
        array[0] = s2;
        return array;
    }

    /**
     * Product of two 16.16 values, widened to long before the shift so the intermediate does not
     * overflow: 2.0 (131072) times 1.5 (98304) gives 196608, which is 3.0.
     */
    static int fixedMultiply(final int n, final int n2) {
        return (int)(n * (long)n2 >> 16);
    }

    /**
     * Unparseable values, leading spaces included, fall back to n as missing keys do.
     */
    static int getInt(final String s, final int n) {
        int n2 = n;
        if (SettingsLoader.settings.get(s) != null) {
            try {
                n2 = Integer.parseInt((String)SettingsLoader.settings.get(s));
            }
            catch (Exception ex) {}
        }
        return n2;
    }

    /**
     * Returns null for a missing key, unlike getString.
     */
    public static final String getRaw(final String s) {
        return (String)SettingsLoader.settings.get(s);
    }

    /**
     * Also sets ZZZ.countdown to -1; key0Down, keyStarDown and keyHashDown are left as they were.
     */
    static final void resetKeyStates() {
        SettingsLoader.softFlagS = false;
        SettingsLoader.softFlagR = false;
        SettingsLoader.menuKeyDown = false;
        SettingsLoader.backKeyDown = false;
        SettingsLoader.key8Down = false;
        SettingsLoader.key5Down = false;
        SettingsLoader.key4Down = false;
        SettingsLoader.key6Down = false;
        SettingsLoader.key2Down = false;
        SettingsLoader.lastKeyCode = 0;
        ZZZ.countdown = -1;
    }

    /**
     * Like setKeyDeadline with a duration of two ZZZ.tickMs; a tickMs of 50 blocks the code for
     * 100 ms.
     */
    static final void setKeyDeadlineShort(final int keyDelayCode) {
        SettingsLoader.keyDelayCode = keyDelayCode;
        SettingsLoader.keyDeadline = System.currentTimeMillis() + (ZZZ.tickMs << 1);
    }

    /**
     * Uses a fresh Random rather than the shared seeded one; the remainder can be negative, so
     * results run from 306052 to 331334.
     */
    static int randomInRange() {
        return Math.abs(new Random().nextInt() % (SettingsLoader.randomUpper - SettingsLoader.randomLower) + SettingsLoader.randomLower);
    }

    /**
     * Takes whole degrees and mirrors the quarter table per quadrant: fixedSin(30) is 32767,
     * fixedSin(150) reads entry 30 again, fixedSin(210) is -32767; angles outside 0..359,
     * negatives included, return 0.
     */
    static int fixedSin(final int n) {
        int n2 = 0;
        if (n >= 0 & n < 90) {
            n2 = SettingsLoader.SINE_TABLE[n];
        }
        else if (n >= 90 & n < 180) {
            n2 = SettingsLoader.SINE_TABLE[180 - n];
        }
        else if (n >= 180 & n < 270) {
            n2 = -SettingsLoader.SINE_TABLE[n - 180];
        }
        else if (n >= 270 & n < 360) {
            n2 = -SettingsLoader.SINE_TABLE[360 - n];
        }
        return n2;
    }

    /**
     * Quotient in 16.16: shifting n up by 32 and the result down by 16 keeps fractional bits, so
     * 3.0 (196608) over 2.0 (131072) gives 98304, which is 1.5. A zero divisor throws
     * ArithmeticException.
     */
    static int fixedDivide(final int n, final int n2) {
        return (int)(((long)n << 32) / n2 >> 16);
    }

    /**
     * Finds the LANGUAGES record, splits its list after ": " on commas into languages, and selects
     * index n when in range, otherwise index 0; returns n, or -1 when n was out of range or no
     * such record exists. A later LANGUAGES record replaces an earlier one.
     */
    private static int readLanguages(final String s, final int n) throws IOException {
        SettingsLoader.languages = null;
        SettingsLoader.languageIndex = -1;
        DataInputStream dataInputStream = openResource(s);
        if (dataInputStream == null) {
            dataInputStream = openResource(s);
        }
        final DataInputStream dataInputStream2 = new DataInputStream(dataInputStream);
        int result = -1;
        try {
            // Reading stops at EOF, caught below; any other IOException propagates to the caller.
            while (true) {
                final String utf = dataInputStream2.readUTF();
                if (utf == null) {
                    break;
                }
                if (!utf.startsWith("LANGUAGES:")) {
                    continue;
                }
                final int index = utf.indexOf(58);
                if (index <= -1) {
                    continue;
                }
                SettingsLoader.languages = splitString(utf.substring(index + 2, utf.length()), ',');
                if (n >= 0 && n < SettingsLoader.languages.length) {
                    SettingsLoader.languageIndex = n;
                    result = n;
                }
                else {
                    SettingsLoader.languageIndex = 0;
                    result = -1;
                }
            }
        }
        catch (EOFException ex) {
            // end of the resource file
        }
        dataInputStream2.close();
        System.gc();
        return result;
    }

    /**
     * The name is made absolute by prefixing "/".
     */
    static DataInputStream openResource(final String s) {
        return new DataInputStream(ZZZ.openAsset("/" + s));
    }

    /**
     * Same quadrant scheme as fixedSin shifted by 90 degrees: fixedCos(60) reads entry 30, giving
     * 32767, and fixedCos(120) gives -32767; out-of-range angles give 0.
     */
    static int fixedCos(int degrees) {
        int n;
        if (degrees >= 0 & degrees < 90) {
            n = SettingsLoader.SINE_TABLE[90 - degrees];
        }
        else if (degrees >= 90 & degrees < 180) {
            n = -SettingsLoader.SINE_TABLE[degrees - 90];
        }
        else if (degrees >= 180 & degrees < 270) {
            n = -SettingsLoader.SINE_TABLE[270 - degrees];
        }
        else if (degrees >= 270 & degrees < 360) {
            n = SettingsLoader.SINE_TABLE[degrees - 270];
        }
        else {
            n = 0;
        }
        return n;
    }

    /**
     * Drops the reference to the old table before load builds a new one, then calls
     * ZZZ.gcAndSleep.
     */
    private static void clearSettings() {
        SettingsLoader.settings = null;
        ZZZ.gcAndSleep(1L);
    }

    /**
     * The arithmetic shift floors toward negative infinity: -1.5 (-98304) becomes -2, not -1.
     */
    static int fixedToInt(final int n) {
        return n >> 16;
    }

    /**
     * Inputs outside -32768..32767 overflow int.
     */
    static int intToFixed(final int n) {
        return n << 16;
    }

    // square root in 16.16 fixed point by Newton iteration
    static int fixedSqrt(final int n) {
        // Starts at (1 + x) / 2 in 16.16, since + binds tighter than >>, and runs eight Newton
        // steps x = (x + n/x) / 2; for 4.0 the guesses go 2.5, 2.05, about 2.0006 and settle at
        // 131072, which is 2.0.
        int n2 = 65536 + n >> 1;
        for (int i = 0; i < 8; ++i) {
            n2 = n2 + fixedDivide(n, n2) >> 1;
        }
        return n2;
    }

    /**
     * Maps '0'-'9' to 0-9 and letters of either case to 10 upward, 'a' and 'A' to 10 and 'G' to
     * 16; any other char gives 0. Only the low four bits survive the masks in hexToBytes.
     */
    private static int hexDigit(final int n) {
        int n2;
        if (n >= 48 && n <= 57) {
            n2 = n - 48;
        }
        else if (n >= 65 && n <= 90) {
            n2 = n - 65 + 10;
        }
        else if (n >= 97 && n <= 122) {
            n2 = n - 97 + 10;
        }
        else {
            n2 = 0;
        }
        return n2;
    }
}

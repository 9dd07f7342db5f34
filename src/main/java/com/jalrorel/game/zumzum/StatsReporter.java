/*
 * Sends a one-shot binary report to a server by HTTP GET and parses a reply of four integers.
 * report writes protocol, app id, country, operator, request code, an optional uid and a checksum
 * into a DataOutputStream, Base64-encodes the result, percent-encodes every byte and appends it to
 * the given url. The uid comes from getUid, which decodes the HC-P property once and caches the
 * outcome, and its presence switches the protocol from 1 to 5. Any exception or a status other
 * than 200 yields null.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StatsReporter {

	/**
	 * Static, and rewritten by every report call before it is used.
	 */
	private static int protocol = 1;
	private static char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
	/**
	 * -2 means not looked up yet, -1 means looked up with no uid found, and 0 or more is the uid.
	 */
	private static long cachedUid = -2;

	/**
	 * Decodes one UTF-8 sequence of at most three bytes, returning -1 at end of stream. A lead
	 * byte below 224 is treated as two bytes: 0xC3 0xA9 gives (0x03<<6)|0x29 = 0xE9.
	 */
	private static int readUtf8Char(InputStream stream) throws IOException {
		int nextChar;
		int nextTestedChar = stream.read();
		if (nextTestedChar == -1) {
			nextChar = -1;
		} else {
			nextTestedChar &= 255;
			if (nextTestedChar >= 128) {
				if (nextTestedChar < 224) {
					nextTestedChar = (nextTestedChar & 31) << 6 | stream.read() & 63;
				} else {
					nextTestedChar = (nextTestedChar & 15) << 12 | (stream.read() & 63) << 6 | stream.read() & 63;
				}
			}
			nextChar = (char) nextTestedChar;
		}
		return nextChar;
	}

	private static final long getUid() {
		if (cachedUid == -2) {
			// Set to -1 before the lookup, so a failed lookup is not retried on later calls.
			cachedUid = -1;
			DataInputStream dataInputStream = null;
			try {
				String userId = ZZZ.getProperty("HC-P");
				if (userId != null) {
					dataInputStream = new DataInputStream(new ByteArrayInputStream(decodeXor(userId)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (dataInputStream != null) {
				// read name/value pairs until "HC-uid" is found
				try {
					// The loop ends on a matching name, or on the exception thrown at the end of
					// the data; a value that fails parseLong also leaves -1.
					while (true) {
						final String name = dataInputStream.readUTF();
						final String value = dataInputStream.readUTF();
						if ("HC-uid".equals(name)) {
							cachedUid = Long.parseLong(value);
							break;
						}
					}
				} catch (Exception ignored) {
				}
			}
		}
		return cachedUid;
	}

	/**
	 * Every byte becomes %XX, including letters and digits: "A" is written as 00 01 41 and becomes
	 * "%41", so the output is three times the input's byte length.
	 */
	private static String toPercentEncoded(String encodedData) {
		byte[] utfBytes = null;
		StringBuffer hexBuffer = new StringBuffer();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeUTF(encodedData);
			utfBytes = bytes.toByteArray();
			out.close();
		} catch (Exception e) {
		}
		// skip the two length bytes written by writeUTF
		for (int i = 2; i < utfBytes.length; i++) {
			hexBuffer.append("%").append(hexDigits[(utfBytes[i] & 240) >> 4]).append(hexDigits[utfBytes[i] & 15]);
		}
		return hexBuffer.toString();
	}

	public static int[] report(String appId, String url, String country, String operator, int requestCode, String extra) {
		int[] result = null;
		HttpURLConnection connection = null;
		InputStream inputStream = null;
		try {
			if (extra != null) {
				extra.trim().length();
			}

			long uid = getUid();
			if (uid >= 0) {
				protocol = 5;
			} else {
				protocol = 1;
			}
			ByteArrayOutputStream dataToSend = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(dataToSend);
			// The write order is the wire format. The checksum covers country, appId, operator and
			// requestCode, plus the uid only for protocol 5.
			out.writeInt(protocol);
			// A non-numeric appId throws here; the catch below then returns null.
			out.writeInt(Integer.parseInt(appId));
			out.writeUTF(country);
			out.writeUTF(operator);
			out.writeInt(requestCode);
			if (protocol == 5) {
				out.writeLong(uid);
			}
			out.writeUTF(Checksum.calculate(country + appId + operator + requestCode + (protocol == 5 ? "" + uid : "")));
			out.close();
			String dataToSendEncoded = toPercentEncoded(new String(Base64.encode(dataToSend.toByteArray())));
			// The encoded payload is appended to url as is, so url must end where the payload
			// begins.
			connection = (HttpURLConnection) new URL(url + dataToSendEncoded).openConnection();
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(false);
			connection.setRequestProperty("Connection", "close");
			inputStream = connection.getInputStream();
			if (connection.getResponseCode() == 200) {
				StringBuffer readBuffer = new StringBuffer();
				while (true) {
					int nextChar = readUtf8Char(inputStream);
					// Only the first line of the reply is read, stopping at newline (10) or end of
					// stream.
					if (nextChar == 10 || nextChar == -1) {
						break;
					}
					readBuffer.append((char) nextChar);
				}
				result = new int[4];
				// A reply with fewer than four fields throws and yields null; fields beyond the
				// fourth are ignored.
				String[] split = SettingsLoader.splitString(readBuffer.toString(), '|');
				for (int i = 0; i < 4; i++) {
					result[i] = Integer.parseInt(split[i]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		} finally {
			// Runs on every path, closing the stream and disconnecting even after a failure.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ignored) {
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return result;
	}

	/**
	 * Each decoded byte is XORed with the previous encoded byte, and the first byte with the fixed
	 * seed 49. Since previous holds the encoded byte, each output depends only on two adjacent
	 * inputs: encoded 0x31 0x35 gives 0x00 0x04.
	 */
	private static byte[] decodeXor(String encoded) {
		byte[] decoded = Base64.decode(encoded);
		byte[] plain = new byte[decoded.length];
		byte previous = 49;
		for (int i = 0; i < decoded.length; i++) {
			plain[i] = (byte) (decoded[i] ^ previous);
			previous = decoded[i];
		}
		return plain;
	}
}

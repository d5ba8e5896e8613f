package com.zendanix.messaging.util;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Character conversion helpers for RPPC messages.
 * 
 * The RPPC header text fields (eye-catchers, host names, codes, CTO reference id)
 * are written with the encoding passed by the callers (always ISO-8859-1) and read
 * back with ISO-8859-1, one byte per character. Only the payload conversion methods
 * deal with EBCDIC (IBM037).
 */
public class SabreUtils {
	private static final Logger logger = Logger.getLogger(SabreUtils.class);

	private static final Charset EBCDIC = Charset.forName("IBM037");
	private static final Charset ASCII = StandardCharsets.ISO_8859_1;

	/**
	 * Converts a string to bytes in the given single-byte encoding, one byte per character.
	 */
	public static byte[] convertStringToEbcdicBytes(String str, String encoding) {
		return str.getBytes(Charset.forName(encoding));
	}

	/**
	 * Converts the header text bytes from offset to the end of the array back to a string,
	 * without the padding (spaces or zero bytes) of the fixed-width field.
	 * Inverse of convertStringToEbcdicBytes with the ISO-8859-1 encoding.
	 */
	public static String convertSabre2Ascii(byte[] bytes, int offset) {
		int end = bytes.length;
		while (end > offset && (bytes[end - 1] == ' ' || bytes[end - 1] == 0)) {
			end--;
		}
		return new String(bytes, offset, end - offset, ASCII);
	}

	/**
	 * Decodes the remaining bytes of the buffer (position to limit) without moving its position.
	 * The bytes are ISO-8859-1, or EBCDIC if ebcdic is true.
	 */
	public static String payloadToAscii(ByteBuffer payload, boolean ebcdic) {
		return (ebcdic ? EBCDIC : ASCII).decode(payload.duplicate()).toString();
	}

	/**
	 * Converts EBCDIC (IBM037) bytes to ASCII (ISO-8859-1) bytes, one byte per byte.
	 */
	public static byte[] convertEbcdic2AsciiBytes(byte[] ebcdicBytes) {
		return new String(ebcdicBytes, EBCDIC).getBytes(ASCII);
	}

	/**
	 * Converts ASCII (ISO-8859-1) bytes to EBCDIC (IBM037) bytes, one byte per byte.
	 */
	public static byte[] convertAsciiBytes2Ebcdic(byte[] asciiBytes) {
		return new String(asciiBytes, ASCII).getBytes(EBCDIC);
	}

	/**
	 * Logs a hex dump of the first len bytes at debug level.
	 */
	public static void dumpBytes(String title, byte[] bytes, int len) {
		StringBuilder dump = new StringBuilder(title);

		for (int line = 0; line < len; line += 16) {
			StringBuilder text = new StringBuilder();
			dump.append(String.format("%n%04X: ", line));
			for (int i = line; i < line + 16; i++) {
				if (i < len) {
					int b = bytes[i] & 0xFF;
					dump.append(String.format("%02X ", b));
					text.append((b >= 0x20 && b < 0x7F) ? (char) b : '.');
				} else {
					dump.append("   ");
				}
			}
			dump.append(' ').append(text);
		}
		logger.log(Level.DEBUG, dump.toString());
	}
}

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

	// payload conversion tables, one byte per byte in both directions
	private static final byte[] EBCDIC_TO_ASCII;
	private static final byte[] ASCII_TO_EBCDIC = new byte[256];

	static {
		byte[] all = new byte[256];
		for (int b = 0; b < 256; b++) {
			all[b] = (byte) b;
		}
		EBCDIC_TO_ASCII = new String(all, EBCDIC).getBytes(ASCII);
		// the JDK's IBM037 reads 0x15 as LF like 0x25; in code page 037 0x25 is LF and 0x15 is NEL (U+0085)
		EBCDIC_TO_ASCII[0x15] = (byte) 0x85;
		for (int b = 0; b < 256; b++) {
			ASCII_TO_EBCDIC[EBCDIC_TO_ASCII[b] & 0xFF] = (byte) b;
		}
	}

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
		return convert(ebcdicBytes, EBCDIC_TO_ASCII);
	}

	/**
	 * Converts ASCII (ISO-8859-1) bytes to EBCDIC (IBM037) bytes, one byte per byte.
	 */
	public static byte[] convertAsciiBytes2Ebcdic(byte[] asciiBytes) {
		return convert(asciiBytes, ASCII_TO_EBCDIC);
	}

	private static byte[] convert(byte[] bytes, byte[] table) {
		byte[] converted = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			converted[i] = table[bytes[i] & 0xFF];
		}
		return converted;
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

package com.zendanix.messaging.util;

/**
 * Byte helpers for the RPPC headers. Numbers are big-endian.
 */
public class MOMUtils {

	public static byte[] getBytes2(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] getBytes(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	public static short getShort(byte[] bytes) {
		return (short) (((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF));
	}

	/**
	 * Copies len bytes from src (starting at srcOff) into dst (starting at dstOff).
	 */
	public static void putBytes(byte[] dst, int dstOff, byte[] src, int srcOff, int len) {
		System.arraycopy(src, srcOff, dst, dstOff, len);
	}

	/**
	 * Returns n zero bytes.
	 */
	public static byte[] stuffBytes(int n) {
		return new byte[n];
	}

	/**
	 * Right-pads str with the pad character up to len characters.
	 * The callers check beforehand that str is not null and not longer than len.
	 */
	public static String validateAndStuffBytes(String str, int len, byte pad) {
		StringBuilder stuffed = new StringBuilder(str);

		while (stuffed.length() < len) {
			stuffed.append((char) (pad & 0xFF));
		}
		return stuffed.toString();
	}

	/**
	 * Converts bytes to upper case hex digits, two per byte.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder(bytes.length * 2);

		for (int i = 0; i < bytes.length; i++) {
			hex.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return hex.toString();
	}

	/**
	 * Converts hex digits (upper or lower case), two per byte, to bytes.
	 */
	public static byte[] fromHexString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];

		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}

package com.veldano.util;

/**
 * Hex text of byte arrays, for logging.
 */
public class ByteUtil {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * Hex text of the first len bytes of data, the bytes separated by spaces when spaced is set.
	 */
	public static String dumpBytes(byte[] data, int len, boolean spaced) {
		// Clamping to the array length lets len exceed the data without an index error.
		int count = Math.min(len, data.length);
		StringBuilder sb = new StringBuilder(count * 3);
		for (int i = 0; i < count; i++) {
			if (spaced && i > 0) {
				sb.append(' ');
			}
			// Masking after the shift keeps negative bytes in range; 0xA5 gives "a5".
			sb.append(HEX[(data[i] >> 4) & 0x0f]).append(HEX[data[i] & 0x0f]);
		}
		return sb.toString();
	}

	public static String toHexString(byte[] data) {
		return dumpBytes(data, data.length, false);
	}

}

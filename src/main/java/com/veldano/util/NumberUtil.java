package com.veldano.util;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * This class contains helper methods for manipulating numbers.
 *
 */
public class NumberUtil {

	public static int unsignedShortToInt(short value) {
		return value & 0xffff;
	}
	
	public static long unsignedIntToLong(int value) {
		return value & 0xffffffffL;
	}

	/**
	 * Converts an unsigned byte to a signed short value.<br/>
	 * Sometimes you deal with bytes that come from some file format,
	 * usually they are predetermined as unsigned. So in order to perform
	 * the correct calculations we need to extend the type to one bit size,
	 * this method does exactly that conversion.
	 *
	 * @param b byte to convert to short
	 * @return signed short
	 */
	public static short toUnsigned(byte b) {
		return (short) (b & 0xff);
	}

	/**
	 * Converts a short to a signed byte.<br/>
	 * Inverse of {@link #toUnsigned(byte)}, convert a value to its normal size.
	 *
	 * @param b short to convert to byte
	 * @return signed byte
	 */
	public static byte toSigned(short b) {
		return (byte) b;
	}
	
	public static int readInt16(byte[] array, int ptr) {
		int v = 0;
		// read 2 bytes
		v = ((array[ptr] & 0xff) << 8) | (array[ptr + 1] & 0xff);
		return v;
	}
	
	public static int readInt24(byte[] array, int ptr) {
		int v = 0;
		// read 3 bytes
		v = ((array[ptr] & 0xff) << 16) | ((array[ptr + 1] & 0xff) << 8) | (array[ptr + 2] & 0xff);
		return v;
	}

	public static int readInt32(byte[] array, int ptr) {
		int v = 0;
		// read 4 bytes
		v = ((array[ptr] & 0xff) << 24) | ((array[ptr + 1] & 0xff) << 16) | ((array[ptr + 2] & 0xff) << 8) | (array[ptr + 3] & 0xff);
		return v;
	}
	
	public static int safeLongToInt(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
			return (int) (value ^ (value >>> 32));
		}
		return (int) value;
	}
	
	/**
	 * Checks whether the input string is numeric input.
	 * 
	 * @param input string input
	 * @return true if the input is numeric
	 */
	public static boolean isNumeric(String input) {
		return input.matches(NumberUtil$ParsableByteArray.decryptString(""));
	}

	/**
	 * Checks whether the input string is a rational input.
	 * 
	 * @param input string input
	 * @return true if the input is rational
	 */
	public static boolean isRational(String input) {
		return input.matches(NumberUtil$ParsableByteArray.decryptString(""));
	}	
	
	/**
	 * Converts 4 bytes to an integer.
	 * 
	 * @param data byte data
	 * @param offset the reading offset for byte data
	 * 
	 * @return 32bit integer
	 */
	public static int readInt(byte[] data, int offset) {
		return (((int) data[offset++] & 0xff) << 24)
			| (((int) data[offset++] & 0xff) << 16)
			| (((int) data[offset++] & 0xff) << 8)
			| (((int) data[offset] & 0xff));
	}	

	/**
	 * Converts 2 bytes to an integer.
	 * 
	 * @param data byte data
	 * @param offset the reading offset for byte data
	 * 
	 * @return 16bit integer
	 */
	public static int readUnsignedShort(byte[] data, int offset) {
		return ((data[offset++] & 0xff) << 8)
			|  (data[offset] & 0xff);
	}

	/**
	 * Converts a hex string to integer.
	 * 
	 * @param hex hex-string
	 * @return int
	 */			
	public static int getHex2Int(String hex) throws DecoderException {
		byte[] bArr = null;
		if(hex.length() % 2 != 0) {
			bArr = Hex.decodeHex(NumberUtil$ParsableByteArray.decryptString("")+hex);
		} else {
			bArr = Hex.decodeHex(hex);
		}
		int dInt = 0;
		if(bArr.length == 1) {
			dInt = bArr[0] & 0xFF;
		} else if(bArr.length == 2) {
			dInt = ((bArr[0] & 0xFF) << 8) | (bArr[1] & 0xFF);
		} else if(bArr.length == 3) {
			dInt = ((bArr[0] & 0xFF) << 16)
					| ((bArr[1] & 0xFF) << 8)
					| (bArr[2] & 0xFF);
		} else {
			dInt = ((bArr[0] & 0xFF) << 24)
					| ((bArr[1] & 0xFF) << 16)
					| ((bArr[2] & 0xFF) << 8)
					| (bArr[3] & 0xFF);
		}
		return dInt;
    }
}

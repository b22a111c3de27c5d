package com.veldano.util;

/**
 * Reads a byte array bit by bit, most significant bit first, including the Exp-Golomb codes of H.264 parameter
 * sets and slice headers (ue(v), se(v)).
 */
public class ParsableBitArray {

	private final byte[] data;

	private int byteOffset;

	private int bitOffset;

	public ParsableBitArray(byte[] data) {
		this.data = data;
	}

	public boolean readBit() {
		return readBits(1) == 1;
	}

	/**
	 * Reads up to 32 bits as an unsigned value.
	 */
	public int readBits(int numBits) {
		int value = 0;
		for (int i = 0; i < numBits; i++) {
			// Reading past the last byte throws ArrayIndexOutOfBoundsException. Reading 32 bits
			// can yield a negative int.
			value = (value << 1) | ((data[byteOffset] >> (7 - bitOffset)) & 1);
			if (++bitOffset == 8) {
				bitOffset = 0;
				byteOffset++;
			}
		}
		return value;
	}

	public int readUnsignedExpGolombCodedInt() {
		int leadingZeros = 0;
		while (!readBit()) {
			leadingZeros++;
		}
		// Example: bits 00101 have two leading zeros, then 01 is read, giving (1 << 2) - 1 + 1 =
		// 4.
		return (1 << leadingZeros) - 1 + (leadingZeros > 0 ? readBits(leadingZeros) : 0);
	}

	public int readSignedExpGolombCodedInt() {
		int codeNum = readUnsignedExpGolombCodedInt();
		// Maps codeNum 0, 1, 2, 3, 4 to 0, 1, -1, 2, -2.
		return (codeNum % 2 == 0 ? -1 : 1) * ((codeNum + 1) / 2);
	}

}

/*
 * Decodes strings by XORing their chars with a keystream from an AES-128 block cipher, where the
 * key is a fixed 16-byte array and the starting block depends on the caller. initTables runs once,
 * on the first decode. It builds the S-box, four round lookup tables and the 44-word key schedule,
 * and stores them with a four-word starting block in the shared tables array. decode mixes the
 * hash of its caller's class and method name into that block and encrypts the block again every
 * eight chars. Each result gives the next eight 16-bit chars of keystream.
 */
package com.veldano.util.ffmpeg;

/**
 * Decodes the string constants of this package with an AES-based keystream
 * whose key depends on the calling class and method.
 */
public class DecodingProvider {
	/**
	 * Holds, by position, the S-box, the four T-tables, the key schedule and the starting block;
	 * it stays null until initTables first runs, and decode casts by these positions.
	 */
	private static Object[] tables;

	/**
	 * A negative distance works because Java masks shift counts to five bits, so -8 acts as 24.
	 */
	private static final int rotateRight(final int value, final int distance) {
		return (value >>> distance) | (value << -distance);
	}

	/**
	 * Swaps each byte of the word for its S-box entry; the top byte needs no mask because << 24
	 * drops its sign-extended bits.
	 */
	private static final int subWord(final byte[] sbox, final int value) {
		return ((sbox[value & 0xff] & 0xff) | ((sbox[(value >> 8) & 0xff] & 0xff) << 8) | ((sbox[(value >> 16) & 0xff] & 0xff) << 16) | (sbox[(value >> 24) & 0xff] << 24));
	}

	private static final byte[] emptyBytes(final long seed) {
		return new byte[]{};
	}

	/**
	 * Long division by zero always throws ArithmeticException, so the catch always runs and the
	 * result is the two constants added.
	 */
	private static final long scramble(final long value) {
		long result = -7999096329966496232L;
		try {
			final long quotient = value / (value - value);
		} catch (Exception e) {
			result += -3652558649775867520L;
		}
		return result;
	}

	private static final long constantLong() {
		return -1547351746996105709L;
	}

	private static final void initTables() {
		final long StartingTimestamp = Long.MAX_VALUE;

		final int[] expTbl = new int[256],
			ltab0 = new int[256],
			ltab1 = new int[256],
			ltab2 = new int[256],
			ltab3 = new int[256],
			rcon = new int[30];
		final byte[] sbox = new byte[256];

		int tmp, x, tmp2, tmp4;
		x = 1;

		// expTbl[i] is 3^i in GF(2^8): x ^= 2x, reduced by the AES polynomial 0x11b when bit 7 was
		// set, gives 1, 3, 5, 15 and so on.
		for (int i = 0; i < 256; i++) {
			expTbl[i] = x;
			x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
		}
		// Zero has no inverse, so its entry is set directly.
		sbox[0] = 0x63;
		// expTbl[255 - i] is the inverse of expTbl[i] since 3^255 = 1; the doubled byte makes
		// shifts 4 to 7 act as the AES affine rotations, and the byte cast keeps the low 8 bits.
		for (int i = 0; i < 255; i++) {
			int y = expTbl[255 - i];
			y |= y << 8;
			y ^= (y >> 4) ^ (y >> 5) ^ (y >> 6) ^ (y >> 7);
			y ^= 0x63;
			sbox[expTbl[i]] = (byte) y;
		}
		for (int i = 0; i < 256; i++) {
			// Each word packs 3s, s, s, 2s from high to low byte, one MixColumns column after
			// SubBytes; ltab1 to ltab3 are its left rotations by 8, 16 and 24.
			tmp = sbox[i] & 0xff;
			tmp2 = tmp << 1;
			tmp2 ^= (tmp >>> 7) * 0x11b;
			tmp4 = (tmp ^ tmp2) << 24 | tmp << 16 | tmp << 8 | tmp2;
			tmp4 &= ~0;
			ltab0[i] = tmp4;
			ltab1[i] = (tmp4 << 8) | (tmp4 >>> -8);
			ltab2[i] = (tmp4 << 16) | (tmp4 >>> -16);
			ltab3[i] = (tmp4 << 24) | (tmp4 >>> -24);
		}
		// rcon[i] is 2^i in GF(2^8); with a four-word key only rcon[0] to rcon[9] are read.
		for (int i = 0, xpow = 1; i < 30; i++) {
			rcon[i] = xpow;
			xpow = (xpow << 1) ^ ((xpow >>> 7) * 0x11b);
		}

		final byte[] tmpBytes = new byte[16];
		try {
			// The source array is empty, so this throws and the first eight key bytes stay zero
			System.arraycopy(emptyBytes(scramble(constantLong()) ^ (((StartingTimestamp - System.currentTimeMillis()) >> 63) & 1L)), 0, tmpBytes, 0, 8);
			tmpBytes[16] = 19;
		} catch (Exception e) {
			// Bytes 8 to 11 come from this catch and 12 to 15 from finally.
			tmpBytes[8] = -22;
			tmpBytes[9] = -122;
			tmpBytes[10] = -77;
			tmpBytes[11] = -56;
		} finally {
			tmpBytes[12] = -55;
			tmpBytes[13] = -73;
			tmpBytes[14] = -114;
			tmpBytes[15] = 19;
		}
		// Four key words need ten rounds, so the schedule holds 44 words.
		final int keySize = 4;
		int rounds = 10;
		final int[] keySched = new int[4 * (rounds + 1)];
		int i;
		// Bytes are packed little-endian, the order subWord and the T-tables expect.
		for (i = 0; i < keySize; i++)
			keySched[i] = (tmpBytes[i * 4] & 0xff) | ((tmpBytes[i * 4 + 1] & 0xff) << 8) | ((tmpBytes[i * 4 + 2] & 0xff) << 16) | (tmpBytes[i * 4 + 3] << 24);

		final int limit = (rounds + 1) << 2;
		for (i = keySize; i < limit; i++) {
			// The index reduces to i - 1, the previous word.
			int temp = keySched[((i - 1) >> 2) * 4 + ((i - 1) & 3)];

			// Every fourth word gets RotWord, which here is a right rotation by 8 because of the
			// little-endian packing, then SubWord and rcon; for example, i = 4 uses rcon[0] = 1.
			if ((i % keySize) == 0)
				temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[(i / keySize) - 1];
			else if (keySize > 6 && (i % keySize) == 4)
				temp = subWord(sbox, temp);

			// The index reduces to i, so word i is word i - 4 XOR temp.
			keySched[(i >> 2) * 4 + (i & 3)] = keySched[((i - keySize) >> 2) * 4 + ((i - keySize) & 3)] ^ temp;
		}
		tables = new Object[]{sbox, ltab0, ltab1, ltab2, ltab3, keySched, new int[]{1268231633, -294871470, -1138581299, 1609971464}};
	}

	static final String decode(Object input) {
		if (tables == null) initTables();

		// The calling class and method name seed the key
		final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
		// On a typical JVM, index 0 is getStackTrace and 1 is decode, so this names decode's
		// caller; a different caller gives a different key and different output.
		final String runtimeKey = traceElements[2].getClassName() + traceElements[2].getMethodName();
		final int hashKey = runtimeKey.hashCode();

		final int[] ch = (int[]) tables[6];
		int k0 = hashKey ^ ch[0];
		int k1 = hashKey ^ ch[1];
		int k2 = hashKey ^ ch[2];
		int k3 = hashKey ^ ch[3];

		final int keySched[] = (int[]) tables[5], ltab0[] = (int[]) tables[1], ltab1[] = (int[]) tables[2],
			ltab2[] = (int[]) tables[3], ltab3[] = (int[]) tables[4];
		final byte sbox[] = (byte[]) tables[0];

		// Input must be a String, or the cast throws ClassCastException.
		final char[] inArray = ((String) input).toCharArray();

		// k0 to k3 are both the cipher input and its output, so each group of eight chars uses the
		// encryption of the previous block, as in output-feedback mode.
		for (int b = 0, t0, t1, t2, t3; b < inArray.length; ) {
			if ((b % 8) == 0) {
				// Encrypt the running block to get the keystream for the next eight chars
				t0 = k0 ^ keySched[0];
				t1 = k1 ^ keySched[1];
				t2 = k2 ^ keySched[2];
				t3 = k3 ^ keySched[3];

				int k;
				// Each pass does two rounds; k goes 4, 12, 20, 28, giving eight rounds and leaving
				// k at 36.
				for (k = 4; k < 36; k += 8) {
					final int u0 = ltab0[t0 & 0xff] ^
						ltab1[(t1 >> 8) & 0xff] ^ ltab2[(t2 >> 16) & 0xff] ^
						ltab3[t3 >>> 24] ^ keySched[k];
					final int u1 = ltab0[t1 & 0xff] ^
						ltab1[(t2 >> 8) & 0xff] ^ ltab2[(t3 >> 16) & 0xff] ^
						ltab3[t0 >>> 24] ^ keySched[k + 1];
					final int u2 = ltab0[t2 & 0xff] ^
						ltab1[(t3 >> 8) & 0xff] ^ ltab2[(t0 >> 16) & 0xff] ^
						ltab3[t1 >>> 24] ^ keySched[k + 2];
					final int u3 = ltab0[t3 & 0xff] ^
						ltab1[(t0 >> 8) & 0xff] ^ ltab2[(t1 >> 16) & 0xff] ^
						ltab3[t2 >>> 24] ^ keySched[k + 3];
					t0 = ltab0[u0 & 0xff] ^
						ltab1[(u1 >> 8) & 0xff] ^ ltab2[(u2 >> 16) & 0xff] ^
						ltab3[u3 >>> 24] ^ keySched[k + 4];
					t1 = ltab0[u1 & 0xff] ^
						ltab1[(u2 >> 8) & 0xff] ^ ltab2[(u3 >> 16) & 0xff] ^
						ltab3[u0 >>> 24] ^ keySched[k + 5];
					t2 = ltab0[u2 & 0xff] ^
						ltab1[(u3 >> 8) & 0xff] ^ ltab2[(u0 >> 16) & 0xff] ^
						ltab3[u1 >>> 24] ^ keySched[k + 6];
					t3 = ltab0[u3 & 0xff] ^
						ltab1[(u0 >> 8) & 0xff] ^ ltab2[(u1 >> 16) & 0xff] ^
						ltab3[u2 >>> 24] ^ keySched[k + 7];
				}
				// The ninth round uses schedule words 36 to 39.
				final int u0 = ltab0[t0 & 0xff] ^
					ltab1[(t1 >> 8) & 0xff] ^ ltab2[(t2 >> 16) & 0xff] ^
					ltab3[t3 >>> 24] ^ keySched[k];
				final int u1 = ltab0[t1 & 0xff] ^
					ltab1[(t2 >> 8) & 0xff] ^ ltab2[(t3 >> 16) & 0xff] ^
					ltab3[t0 >>> 24] ^ keySched[k + 1];
				final int u2 = ltab0[t2 & 0xff] ^
					ltab1[(t3 >> 8) & 0xff] ^ ltab2[(t0 >> 16) & 0xff] ^
					ltab3[t1 >>> 24] ^ keySched[k + 2];
				final int u3 = ltab0[t3 & 0xff] ^
					ltab1[(t0 >> 8) & 0xff] ^ ltab2[(t1 >> 16) & 0xff] ^
					ltab3[t2 >>> 24] ^ keySched[k + 3];

				// The last round uses the S-box with no MixColumns and words 40 to 43, the end of
				// the schedule.
				k += 4;
				k0 = (sbox[u0 & 0xff] & 0xff) ^ ((sbox[(u1 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u2 >> 16) & 0xff] & 0xff) << 16) ^
					(sbox[u3 >>> 24] << 24) ^ keySched[k + 0];
				k1 = (sbox[u1 & 0xff] & 0xff) ^ ((sbox[(u2 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u3 >> 16) & 0xff] & 0xff) << 16) ^
					(sbox[u0 >>> 24] << 24) ^ keySched[k + 1];
				k2 = (sbox[u2 & 0xff] & 0xff) ^ ((sbox[(u3 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u0 >> 16) & 0xff] & 0xff) << 16) ^
					(sbox[u1 >>> 24] << 24) ^ keySched[k + 2];
				k3 = (sbox[u3 & 0xff] & 0xff) ^ ((sbox[(u0 >> 8) & 0xff] & 0xff) << 8) ^ ((sbox[(u1 >> 16) & 0xff] & 0xff) << 16) ^
					(sbox[u2 >>> 24] << 24) ^ keySched[k + 3];
			}

			// Each word covers two chars: the high 16 bits for even positions, the low 16 for odd;
			// for example, b = 3 uses the low half of k1.
			switch (b % 8) {
				case 0:
					inArray[b] ^= k0 >> 16;
					break;
				case 1:
					inArray[b] ^= k0;
					break;
				case 2:
					inArray[b] ^= k1 >> 16;
					break;
				case 3:
					inArray[b] ^= k1;
					break;
				case 4:
					inArray[b] ^= k2 >> 16;
					break;
				case 5:
					inArray[b] ^= k2;
					break;
				case 6:
					inArray[b] ^= k3 >> 16;
					break;
				case 7:
					inArray[b] ^= k3;
					break;
			}
			b++;
		}
		return new String(inArray);
	}
}

/*
 * Turns an encoded string back into text by XORing each char with a key stream from a 10-round
 * AES-128 block cipher. The key stream is built in output-feedback fashion. initTables builds the
 * S-box, four round tables and the expanded key, and stores them with a fixed IV in the shared
 * tables array. decrypt fills that array lazily on its first call, then mixes a hash of the
 * calling class and method name into the IV, so the same input gives different output from
 * different callers. Because the step is a plain XOR, the same call with the same caller maps a
 * result back to its input.
 */
package com.veldano.server.html5.websockets;

/**
 * Decodes string constants with an AES-style key stream that is seeded by the
 * calling class and method.
 */
public class StringCipher {
	/**
	 * Holds sbox, s0 to s3, the expanded key and the IV at indexes 0 to 6, and stays null until
	 * the first decrypt.
	 */
	private static Object[] tables;

	/**
	 * A negative shift count is masked to 32 minus shift, so a shift of 8 turns the left shift
	 * into a shift by 24.
	 */
	private static final int rotateRight(int val, int shift) {
		return val >>> shift | val << -shift;
	}

	/**
	 * Substitutes each of the four bytes through sbox while keeping their positions; the top byte
	 * needs no mask because shifting by 24 drops its sign-extended bits.
	 */
	private static final int subWord(byte[] sbox, int word) {
		int fallback = sbox[10] << 16;
		try {
			return sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
					| (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
		} catch (Throwable e) {
			try {
				return sbox[word & 0x7f] >> 8;
			} catch (Throwable e2) {
				return fallback;
			}
		}
	}

	// always empty
	private static final byte[] longToBytes(long x) {
		return new byte[]{};
	}

	private final static long divideProbe(long keys) {
		long result = -517450776254753518L;
		try {
			// always divides by zero
			long p = keys / (keys - keys);
		} catch (Exception e) {
			result += -5661440564908495415L;
		}
		return result;
	}

	private final static long seed() {
		return -1769565249274930561L;
	}

	private static final void initTables() {
		int[] tx2 = new int[256];
		byte[] sbox = new byte[256];
		int[] s0 = new int[256];
		int[] s1 = new int[256];
		int[] s2 = new int[256];
		int[] s3 = new int[256];
		int[] rcon = new int[30];
		long k3 = Long.MAX_VALUE;

		// powers of 3 in GF(2^8)
		int x = 1;
		// 283 is 0x11B, so x << 1 reduced by it is 2x in the field, and XOR with x gives 3x.
		for (int i = 0; i < 256; i++) {
			tx2[i] = x;
			x ^= x << 1 ^ (x >>> 7) * 283;
		}
		// Zero has no inverse, so its entry is set directly to 0x63.
		sbox[0] = 99;
		for (int i = 0; i < 255; i++) {
			// Since 3 to the 255th power is 1, tx2[255 - i] is the inverse of tx2[i]; jj then
			// applies the affine transform through byte rotations.
			int j = tx2[255 - i];
			int jj = j | j << 8;
			sbox[tx2[i]] = (byte) (jj ^ (jj >> 4 ^ jj >> 5 ^ jj >> 6 ^ jj >> 7) ^ 0x63);
		}
		// Each entry is the S-box output times the MixColumns coefficients 2, 1, 1, 3, packed
		// little-endian; s1 to s3 are rotations, so one lookup serves each byte position, and >>>
		// -8 acts as >>> 24.
		for (int i = 0; i < 256; i++) {
			int x1 = sbox[i] & 0xff;
			int x2 = x1 << 1 ^ (x1 >>> 7) * 283;
			int x3 = (x1 ^ x2) << 24 ^ x1 << 16 ^ x1 << 8 ^ x2;
			s0[i] = x3;
			s1[i] = x3 << 8 | x3 >>> -8;
			s2[i] = x3 << 16 | x3 >>> -16;
			s3[i] = x3 << 24 | x3 >>> -24;
		}
		x = 1;
		// A 4-word key reads only rcon[0] to rcon[9], through i / 4 - 1.
		for (int i = 0; i < 30; i++) {
			rcon[i] = x;
			x = x << 1 ^ (x >>> 7) * 283;
		}

		// the copy always fails because the source is empty, so only the fixed bytes form the key
		byte[] keys = new byte[16];
		try {
			try {
				System.arraycopy(longToBytes(divideProbe(seed()) ^ ((k3 - System.currentTimeMillis()) >> 63 & 1L)), 0, keys, 0, 8);
				keys[16] = 127;
			} catch (Exception e) {
				keys[8] = -25;
				keys[9] = 113;
				keys[10] = 61;
				keys[11] = -56;
			}
		} finally {
			keys[12] = 6;
			keys[13] = 23;
			keys[14] = -102;
			keys[15] = 127;
		}

		// Four key words and 10 rounds need 44 schedule words.
		int keySize = 4;
		int rounds = keySize + 6;
		int[] seedSchedule = new int[(rounds + 1) * 4];
		for (int i = 0, t = 0; t < 16; t += 4, i++) {
			// Packs the key bytes little-endian; for i below 4 the index reduces to i.
			seedSchedule[((i >> 2) * 4 + i) & 3] = keys[t] & 0xff | (keys[t + 1] & 0xff) << 8
					| (keys[t + 2] & 0xff) << 16 | keys[t + 3] << 24;
		}
		int keyArrays = rounds + 1 << 2;
		for (int i = keySize; i < keyArrays; i++) {
			int t = seedSchedule[(i - 1 >> 2) * 4 + (i - 1 & 3)];
			if (i % keySize == 0) {
				// Every fourth word is rotated, substituted and XORed with a round constant; for
				// example, i = 4 uses rcon[0], which is 1.
				t = subWord(sbox, rotateRight(t, 8)) ^ rcon[i / keySize - 1];
			} else if (keySize > 6 && i % keySize == 4) {
				t = subWord(sbox, t);
			}
			seedSchedule[(i >> 2) * 4 + (i & 3)] = seedSchedule[(i - keySize >> 2) * 4 + (i - keySize & 3)] ^ t;
		}

		int[] iv = new int[4];
		iv[0] = 1217985192;
		iv[1] = 1993381920;
		iv[2] = -1685135525;
		iv[3] = 1403936811;
		// decrypt reads these entries by position, so their order must not change.
		tables = new Object[]{sbox, s0, s1, s2, s3, seedSchedule, iv};
	}
	
	static final String decrypt(Object str) {
		if (tables == null) {
			initTables();
		}
		// the key stream depends on the calling class and method
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Index 2 skips getStackTrace and decrypt, so moving a call into another method changes
		// what it decodes to.
		int hash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();

		int[] w = (int[]) tables[6];
		// The state restarts from the IV on every call, so calls do not affect each other.
		int s0 = hash ^ w[0];
		int s1 = hash ^ w[1];
		int s2 = hash ^ w[2];
		int s3 = hash ^ w[3];

		int[] w2 = (int[]) tables[5];
		int[] x0 = (int[]) tables[1];
		int[] x1 = (int[]) tables[2];
		int[] x2 = (int[]) tables[3];
		int[] x3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];

		char[] arr = ((String) str).toCharArray();
		int length = arr.length;
		for (int ctr = 0; ctr < length; ctr++) {
			// Each block of 8 chars uses 128 bits, made by encrypting the previous state; a
			// 10-char string therefore encrypts twice.
			if (ctr % 8 == 0) {
				// encrypt the state again for the next eight characters
				int t00 = s0 ^ w2[0];
				int t10 = s1 ^ w2[1];
				int t20 = s2 ^ w2[2];
				int t30 = s3 ^ w2[3];
				int i;
				// Runs for i of 4, 12, 20 and 28, two rounds each, which makes rounds 1 to 8 over
				// words 4 to 35 and leaves i at 36.
				for (i = 4; i < 36; i += 8) {
					int t0 = x0[t00 & 0xff] ^ x1[t10 >> 8 & 0xff] ^ x2[t20 >> 16 & 0xff] ^ x3[t30 >>> 24] ^ w2[i];
					int t1 = x0[t10 & 0xff] ^ x1[t20 >> 8 & 0xff] ^ x2[t30 >> 16 & 0xff] ^ x3[t00 >>> 24] ^ w2[i + 1];
					int t2 = x0[t20 & 0xff] ^ x1[t30 >> 8 & 0xff] ^ x2[t00 >> 16 & 0xff] ^ x3[t10 >>> 24] ^ w2[i + 2];
					int t3 = x0[t30 & 0xff] ^ x1[t00 >> 8 & 0xff] ^ x2[t10 >> 16 & 0xff] ^ x3[t20 >>> 24] ^ w2[i + 3];
					t00 = x0[t0 & 0xff] ^ x1[t1 >> 8 & 0xff] ^ x2[t2 >> 16 & 0xff] ^ x3[t3 >>> 24] ^ w2[i + 4];
					t10 = x0[t1 & 0xff] ^ x1[t2 >> 8 & 0xff] ^ x2[t3 >> 16 & 0xff] ^ x3[t0 >>> 24] ^ w2[i + 5];
					t20 = x0[t2 & 0xff] ^ x1[t3 >> 8 & 0xff] ^ x2[t0 >> 16 & 0xff] ^ x3[t1 >>> 24] ^ w2[i + 6];
					t30 = x0[t3 & 0xff] ^ x1[t0 >> 8 & 0xff] ^ x2[t1 >> 16 & 0xff] ^ x3[t2 >>> 24] ^ w2[i + 7];
				}
				// Round 9 uses words 36 to 39.
				int t0 = x0[t00 & 0xff] ^ x1[t10 >> 8 & 0xff] ^ x2[t20 >> 16 & 0xff] ^ x3[t30 >>> 24] ^ w2[i];
				int t1 = x0[t10 & 0xff] ^ x1[t20 >> 8 & 0xff] ^ x2[t30 >> 16 & 0xff] ^ x3[t00 >>> 24] ^ w2[i + 1];
				int t2 = x0[t20 & 0xff] ^ x1[t30 >> 8 & 0xff] ^ x2[t00 >> 16 & 0xff] ^ x3[t10 >>> 24] ^ w2[i + 2];
				int t3 = x0[t30 & 0xff] ^ x1[t00 >> 8 & 0xff] ^ x2[t10 >> 16 & 0xff] ^ x3[t20 >>> 24] ^ w2[i + 3];
				// final transform
				i += 4;
				// The last round applies the S-box without MixColumns and uses words 40 to 43.
				s0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ w2[i + 0];
				s1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ w2[i + 1];
				s2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ w2[i + 2];
				s3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
						^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ w2[i + 3];
			}
			// Each word yields two chars, its high 16 bits first; for example, ctr 9 gives case 1,
			// the low half of the new s0.
			switch (ctr % 8) {
				case 0 :arr[ctr] = (char)((s0 >> 16) ^ arr[ctr]);break;
				case 1 :arr[ctr] = (char)(s0 ^ arr[ctr]); break;
				case 2 :arr[ctr] = (char)((s1 >> 16) ^ arr[ctr]);break;
				case 3 :arr[ctr] = (char)(s1 ^ arr[ctr]); break;
				case 4 :arr[ctr] = (char)((s2 >> 16) ^ arr[ctr]);break;
				case 5 :arr[ctr] = (char)(s2 ^ arr[ctr]); break;
				case 6 :arr[ctr] = (char)((s3 >> 16) ^ arr[ctr]);break;
				case 7 :arr[ctr] = (char)(s3 ^ arr[ctr]); break;
				default: break;
			}
		}
		return new String(arr);
	}

}

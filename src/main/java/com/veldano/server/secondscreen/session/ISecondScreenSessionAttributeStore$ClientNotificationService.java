/*
 * Turns an encoded string back into text by XORing each char with a keystream from AES-128 run
 * under a fixed key, built once on first use. The starting block mixes a salt with the hash of the
 * caller's class and method names. A given ciphertext therefore decodes correctly only when called
 * directly from the method it was made for. Because decoding is a plain XOR, the same routine also
 * encodes.
 */
package com.veldano.server.secondscreen.session;

/**
 * Decodes encrypted string constants with a block cipher keyed by the calling class and method.
 */
public class ISecondScreenSessionAttributeStore$ClientNotificationService {

	/**
	 * Java masks shift counts to five bits, so n << -d shifts by 32 - d. For d = 8 that is n <<
	 * 24, which makes this a 32-bit rotate right by 8.
	 */
	private static final int rotateRight(int n, int d) {
		return (n >>> d) | ((n) << (-d));
	}

	/**
	 * Substitutes each of the four bytes of word through sbox and reassembles them in place. Every
	 * index is masked to 0–255, so a 256-entry table stays in range. The top byte is left
	 * unmasked, but its sign bits fall off the 24-bit shift.
	 */
	private static final int subWord(byte[] sbox, int word) {
		int fallback = sbox[10] << 16;
		try {
			return (((sbox[word & 255] & 255) | ((sbox[(word >> 8) & 255] & 255) << 8) | ((sbox[(word >> 16) & 255] & 255) << 16) | ((sbox[(word >> 24) & 255]) << 24)));
		} catch (Throwable t) {
			try {
				return sbox[word & 0x7f] >> 8;
			} catch (Throwable t2) {
				return fallback;
			}
		}
	}

	private static final byte[] longToBytes(long l) {
		return new byte[] { ((byte) ((l >> 56) & 0xff)), ((byte) ((l >> 48) & 0xff)), ((byte) ((l >> 40) & 0xff)),
				((byte) ((l >> 32) & 0xff)), ((byte) ((l >> 24) & 0xff)), ((byte) ((l >> 16) & 0xff)),
				((byte) ((l >> 8) & 0xff)), ((byte) ((l) & 0xff)) };
	}

	/**
	 * Returns the same value whatever seed is passed: the two constants added together.
	 */
	private static final long mixKeySeed(long seed) {
		long mixed = 2080958307736480288L;
		try {
			// the divisor is always zero, so the catch branch always runs
			long quotient = seed / (seed - seed);
		} catch (Exception e) {
			mixed += 8235155264726291343L;
		}
		return mixed;
	}

	private static final long seedConstant() {
		return 3626620307214388694L;
	}

	/**
	 * Holds sbox, t0 to t3, the 44-word expanded key and the salt, in that order. decodeString
	 * reads them by index, so the order must match.
	 */
	private static Object[] cipherTables;

	private static final void initCipherTables() {
		int[] pow = new int[256];
		byte[] sbox = new byte[256];
		int[] t0 = new int[256], t1 = new int[256], t2 = new int[256], t3 = new int[256];
		int[] rcon = new int[30];
		// pow[i] is 3 to the power i in GF(2^8) under the AES polynomial 283. x ^ 2x equals 3x,
		// and (x >>> 7) * 283 clears bit 8 when doubling overflows.
		for (int i = 0, x = 1; i < 256; i++) {
			pow[i] = x;
			x ^= (x << 1) ^ ((x >>> 7) * 283);
		}
		// S-box, round tables and round constants
		try {
			sbox[0] = (byte) 99;
			for (int i = 0; i < 255; i++) {
				// pow[255 - i] is the inverse of pow[i], and the shifts of the doubled-up x apply
				// the AES affine map. Zero has no inverse, so it is set separately.
				int x = pow[255 - i];
				sbox[pow[i]] = (byte) ((x = x | (x << 8)) ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
			}
			for (int i = 0; i < 256; i++) {
				int x = sbox[i] & 0xff;
				int x2 = (x << 1) ^ ((x >>> 7) * 283);
				// Packs the MixColumns column (2x, x, x, 3x) into one word, low byte first. t1 to
				// t3 are this word rotated left by 8, 16 and 24 bits.
				int x4 = ((x ^ x2) << 24) ^ (x << 16) ^ (x << 8) ^ x2;
				t0[i] = x4 & 0xffffffff;
				t1[i] = (x4 << 8) | (x4 >>> -8);
				t2[i] = (x4 << 16) | (x4 >>> -16);
				t3[i] = (x4 << 24) | (x4 >>> -24);
			}
			// Successive doublings of 1 in the same field; the key schedule uses the first ten.
			for (int i = 0, x3 = 1; i < 30; i++, x3 = x3 << 1 ^ ((x3 >>> 7) * 283))
				rcon[i] = x3;
		} catch (Exception e) {
		}
		// Key bytes 0–7 come from the long below, bytes 8–11 from the catch block and bytes 12–15
		// from the finally block.
		byte[] tempKey = new byte[16];
		try {
			// Because ^ binds looser than >> and &, the time term is ((Long.MAX_VALUE - now) >>
			// 63) & 1. That is 0 for any non-negative clock, so these eight bytes equal
			// mixKeySeed's result alone.
			System.arraycopy(longToBytes(mixKeySeed(seedConstant()) ^ (Long.MAX_VALUE - System.currentTimeMillis())
					>> 63 & 1), 0, tempKey, 0, 8);
			// index 16 is out of range, so the catch fills bytes 8 to 11
			tempKey[0x10] = -42;
		} catch (Exception e) {
			tempKey[8] = 50;
			tempKey[9] = 84;
			tempKey[10] = 87;
			tempKey[11] = -12;
		} finally {
			tempKey[12] = 106;
			tempKey[13] = -69;
			tempKey[14] = 77;
			tempKey[15] = -42;
		}
		// key schedule for a 128-bit key
		int nk = 4;
		int nr = (nk + 6);
		int[] xkey = new int[(nr + 1) * 4];
		try {
			// (k >> 2) * 4 + (k & 3) equals k for non-negative k, so this is a plain xkey[k]. Each
			// word is read from the key little-endian.
			for (int k = 0; k < nk; k++)
				xkey[(k >> 2) * 4 + (k & 3)] = (((tempKey[k << 2] & 0xff) | ((tempKey[(k << 2) + 1] & 0xff) << 8)
						| ((tempKey[(k << 2) + 2] & 0xff) << 16) | (tempKey[(k << 2) + 3] << 24)));
		} catch (Exception e) {
		}

		// Each new word is the word nk back XORed with the previous word. Every fourth word is
		// first rotated, substituted and XORed with a round constant.
		for (int k = nk, e = (nr + 1) * 4; k < e; k++) {
			int x5 = xkey[(k - 1 >> 2) * 4 + (k - 1 & 3)];
			if (k % nk == 0)
				x5 = subWord(sbox, rotateRight(x5, 8)) ^ rcon[(k / nk) - 1];
			else if (nk > 6 && k % nk == 4)
				x5 = subWord(sbox, x5);
			xkey[(k >> 2) * 4 + (k & 3)] = xkey[(k - nk >> 2) * 4 + (k - nk & 3)] ^ x5;
		}
		int salt[] = { -1234954420, 1367884997, -324600704, -1126488235 };
		cipherTables = new Object[] { sbox, t0, t1, t2, t3, xkey, salt };
	}

	static final String decodeString(Object x) {
		if (cipherTables == null)
			initCipherTables();
		byte[] sbox;
		int[] salt, t0, t1, t2, t3, xkey;
		// Element 0 is getStackTrace and element 1 is decodeString, so element 2 is normally the
		// direct caller. Moving the call into a helper, or renaming the calling class or method,
		// changes k0 and the output.
		String s = Thread.currentThread().getStackTrace()[2].getClassName()
				+ Thread.currentThread().getStackTrace()[2].getMethodName();
		int k0 = s.hashCode();

		sbox = (byte[]) cipherTables[0];
		t0 = (int[]) cipherTables[1];
		t1 = (int[]) cipherTables[2];
		t2 = (int[]) cipherTables[3];
		t3 = (int[]) cipherTables[4];
		xkey = (int[]) cipherTables[5];
		salt = (int[]) cipherTables[6];

		int s0 = k0 ^ salt[0];
		int s1 = k0 ^ salt[1];
		int s2 = k0 ^ salt[2];
		int s3 = k0 ^ salt[3];
		// A null or non-String argument throws here, outside the try. An empty string skips the
		// loop and comes back empty.
		char[] input = ((String) x).toCharArray();
		try {
			for (int j = 0, l = input.length; j < l; j++) {
				// every 8 characters the state is encrypted again to give the next keystream block
				if (j % 8 == 0) {
					int t;
					int r0 = s0 ^ xkey[0];
					int r1 = s1 ^ xkey[1];
					int r2 = s2 ^ xkey[2];
					int r3 = s3 ^ xkey[3];
					// Each pass does two rounds, using words t to t+7. The loop stops at t = 36,
					// so the ninth round uses words 36–39 and the final S-box-only round uses
					// 40–43.
					for (t = 4; t < 9 * 4; t += 8) {
						int u0 = t0[r0 & 0xff] ^ t1[(r1 >> 8) & 0xff] ^ t2[(r2 >> 16) & 0xff] ^ t3[r3 >>> 24]
								^ xkey[t + 0];
						int u1 = t0[r1 & 0xff] ^ t1[(r2 >> 8) & 0xff] ^ t2[(r3 >> 16) & 0xff] ^ t3[r0 >>> 24]
								^ xkey[t + 1];
						int u2 = t0[r2 & 0xff] ^ t1[(r3 >> 8) & 0xff] ^ t2[(r0 >> 16) & 0xff] ^ t3[r1 >>> 24]
								^ xkey[t + 2];
						int u3 = t0[r3 & 0xff] ^ t1[(r0 >> 8) & 0xff] ^ t2[(r1 >> 16) & 0xff] ^ t3[r2 >>> 24]
								^ xkey[t + 3];
						r0 = t0[u0 & 0xff] ^ t1[(u1 >> 8) & 0xff] ^ t2[(u2 >> 16) & 0xff] ^ t3[u3 >>> 24]
								^ xkey[t + 4];
						r1 = t0[u1 & 0xff] ^ t1[(u2 >> 8) & 0xff] ^ t2[(u3 >> 16) & 0xff] ^ t3[u0 >>> 24]
								^ xkey[t + 5];
						r2 = t0[u2 & 0xff] ^ t1[(u3 >> 8) & 0xff] ^ t2[(u0 >> 16) & 0xff] ^ t3[u1 >>> 24]
								^ xkey[t + 6];
						r3 = t0[u3 & 0xff] ^ t1[(u0 >> 8) & 0xff] ^ t2[(u1 >> 16) & 0xff] ^ t3[u2 >>> 24]
								^ xkey[t + 7];
					}
					int u0 = t0[r0 & 0xff] ^ t1[(r1 >> 8) & 0xff] ^ t2[(r2 >> 16) & 0xff] ^ t3[r3 >>> 24]
							^ xkey[t + 0];
					int u1 = t0[r1 & 0xff] ^ t1[(r2 >> 8) & 0xff] ^ t2[(r3 >> 16) & 0xff] ^ t3[r0 >>> 24]
							^ xkey[t + 1];
					int u2 = t0[r2 & 0xff] ^ t1[(r3 >> 8) & 0xff] ^ t2[(r0 >> 16) & 0xff] ^ t3[r1 >>> 24]
							^ xkey[t + 2];
					int u3 = t0[r3 & 0xff] ^ t1[(r0 >> 8) & 0xff] ^ t2[(r1 >> 16) & 0xff] ^ t3[r2 >>> 24]
							^ xkey[t + 3];
					s0 = ((sbox[u0 & 0xff] & 0xff) ^ ((sbox[(u1 >> 8) & 0xff] & 0xff) << 8)
							^ ((sbox[(u2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u3 >>> 24] << 24)) ^ xkey[t + 4];
					s1 = ((sbox[u1 & 0xff] & 0xff) ^ ((sbox[(u2 >> 8) & 0xff] & 0xff) << 8)
							^ ((sbox[(u3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u0 >>> 24] << 24)) ^ xkey[t + 5];
					s2 = ((sbox[u2 & 0xff] & 0xff) ^ ((sbox[(u3 >> 8) & 0xff] & 0xff) << 8)
							^ ((sbox[(u0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u1 >>> 24] << 24)) ^ xkey[t + 6];
					s3 = ((sbox[u3 & 0xff] & 0xff) ^ ((sbox[(u0 >> 8) & 0xff] & 0xff) << 8)
							^ ((sbox[(u1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[u2 >>> 24] << 24)) ^ xkey[t + 7];
				}
				// Each state word supplies two chars: its high 16 bits, then its low 16 bits
				// through the char cast. For j = 11, j % 8 is 3, so the low half of s1 from the
				// block made at j = 8 is used.
				switch (j % 8) {
					case 0 : {
						input[j] = (char) ((s0 >> 16) ^ input[j]);
					} break;
					case 1 : {
						input[j] = (char) (s0 ^ input[j]);
					} break;
					case 2 : {
						input[j] = (char) ((s1 >> 16) ^ input[j]);
					} break;
					case 3 : {
						input[j] = (char) (s1 ^ input[j]);
					} break;
					case 4 : {
						input[j] = (char) ((s2 >> 16) ^ input[j]);
					} break;
					case 5 : {
						input[j] = (char) (s2 ^ input[j]);
					} break;
					case 6 : {
						input[j] = (char) ((s3 >> 16) ^ input[j]);
					} break;
					case 7 : {
						input[j] = (char) (s3 ^ input[j]);
					} break;
				}
			}
		} catch (Exception e) {
		}
		return new String(input);
	}
}

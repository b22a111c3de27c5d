/*
 * Transforms a string by XORing each char with a keystream derived from the calling class and
 * method names, so a second pass from the same calling method restores the input. On the first
 * decrypt call while tables is null, initTables builds a byte substitution box, four 32-bit lookup
 * tables and an expanded round-key schedule, and stores them in tables. decrypt then reads them
 * back by fixed index. Each 16-byte keystream block comes from running the previous block through
 * ten table-driven rounds, and the first block is seeded from a hash of the caller's names.
 */
package com.veldano.server.stream.util;

public class TimeStampImpl$PortManager {
	
	
	private static Object[] tables;

	/**
	 * With r fixed at 0 the first branch is always taken, so a is rotated right by b bits; for
	 * example, b = 8 moves the low byte to the top.
	 */
	private static final int rotateRight(int a, int b) {
		int r = 0;
		int x = a + b >> 24;
		return r == 0 ? a >>> b | a << -b : x + a;
	}

	/**
	 * Replaces each of the four bytes of a with its substitution-box entry and keeps every byte in
	 * its position.
	 */
	private static final int subWord(byte[] sbox, int a) {
		int r = sbox[10] << 16;
		try {
			r = sbox[a & 0xff] & 0xff | (sbox[a >> 8 & 0xff] & 0xff) << 8 | (sbox[a >> 16 & 0xff] & 0xff) << 16 | sbox[a >> 24 & 0xff] << 24;
			return r;
		} catch (Throwable ex) {
			try {
				return sbox[a & 0x7f] >> 8;
			} catch (Throwable ex2) {
				return r;
			}
		}
	}

	private static final long mixKey(long a) {
		long copy = a;
		long b = 2883852956827532644L;
		long b1 = b + copy >> 24;
		try {
			// always divides by zero
			long q = a / (a - copy);
		} catch (Exception ex) {
			b += 3746289096012681776L;
		}
		return b;
	}

	private static final long constantKey() {
		return -6325206185681763424L;
	}

	

	private static final void initTables() {
		int powers[] = new int[256];
		byte sbox[] = new byte[256];
		int t0[] = new int[256];
		int t1[] = new int[256];
		int t2[] = new int[256];
		int t3[] = new int[256];
		int rcon[] = new int[30];
		long millisLimit = Long.MAX_VALUE;

		int k = 1;
		for (int i = 0; i < 256; i++) {
			powers[i] = k;
			// Multiplies k by 3 in GF(2^8) reduced by 283, so powers lists every nonzero byte
			// value once and powers[255 - j] is the inverse of powers[j].
			k = k ^ k << 1 ^ (k >>> 7) * 283;
		}

		sbox[0] = 0x63;
		try {
			for (int j = 0; j < 255; j++) {
				int value = powers[255 - j];
				// Copying the byte into bits 8-15 makes the right shifts act as byte rotations
				// before the 0x63 constant is applied.
				value = value | value << 8;
				value ^= value >> 4 ^ value >> 5 ^ value >> 6 ^ value >> 7 ^ 0x63;
				sbox[powers[j]] = (byte) value;
			}

			for (int l = 0; l < 256; l++) {
				int s = sbox[l] & 0xff;
				// s2 and s3 are s times 2 and 3 in the same field, and word packs 2s, s, s and 3s
				// from the low byte to the high one; t1 to t3 hold that word rotated left by 8, 16
				// and 24 bits.
				int s2 = s << 1 ^ (s >>> 7) * 283;
				int s3 = s ^ s2;
				int word = (s3 << 24 ^ s << 16 ^ s << 8 ^ s2) & 0xffffffff;
				t0[l] = word;
				t1[l] = word << 8 | word >>> -8;
				t2[l] = word << 16 | word >>> -16;
				t3[l] = word << 24 | word >>> -24;
			}

			k = 1;
			for (int i = 0; i < 30; i++) {
				rcon[i] = k;
				k = k << 1 ^ (k >>> 7) * 283;
			}
		} catch (Exception ex) {
		}
		byte key[] = new byte[16];
		try {
			try {
				System.arraycopy(toByteArray(mixKey(constantKey()) ^ millisLimit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
				key[16] = 0;
			} catch (Exception ex) {
				key[8] = 0;
				key[9] = 0;
				key[10] = 0;
				key[11] = 0;
			}
		} finally {
			key[12] = 0;
			key[13] = 0;
			key[14] = 0;
			key[15] = 0;
		}
		int nk = 4;
		int rounds = nk + 6;
		int roundKeys[] = new int[(rounds + 1) * 4];
		int w = 0;
		try {
			for (int i = 0; i < 16; i += 4) {
				roundKeys[(w >> 2) * 4 + w & 3] = key[i] & 0xff | (key[i + 1] & 0xff) << 8 | (key[i + 2] & 0xff) << 16 | key[i + 3] << 24;
				w++;
			}
		} catch (Exception ex) {
		}
		try {
			int total = rounds + 1 << 2;
			// Each new word XORs the word four positions back with the previous word; every fourth
			// time, that previous word is first rotated, substituted and mixed with the next rcon
			// entry.
			for (int i = nk; i < total; i++) {
				int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
				if (i % nk == 0) {
					temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / nk - 1];
				} else if (nk > 6 && i % nk == 4) {
					temp = subWord(sbox, temp);
				}
				roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - nk >> 2) * 4 + (i - nk & 3)] ^ temp;
			}
		} catch (Exception ex) {
		}
		int seed[] = new int[4];
		seed[0] = 0;
		seed[1] = 0;
		seed[2] = 0;
		seed[3] = 0;
		// decrypt reads these slots by index, so the order here must match its casts.
		Object all[] = new Object[7];
		all[0] = sbox;
		all[1] = t0;
		all[2] = t1;
		all[3] = t2;
		all[4] = t3;
		all[5] = roundKeys;
		all[6] = seed;
		tables = all;
	}
	
	private static final byte[] toByteArray(long b) {
		return new byte[]{};
	}

	
	static final String decrypt(Object obj) {
		if (tables == null)
			initTables();
		// Frame 0 is getStackTrace and frame 1 is decrypt, so frame 2 is the caller; moving a call
		// into another method or class changes the keystream.
		StackTraceElement t[] = Thread.currentThread().getStackTrace();
		int hc = (t[2].getClassName()+t[2].getMethodName()).hashCode();
		int keys[] = (int[]) tables[6];
		int a = keys[0] ^ hc;
		int b = keys[1] ^ hc;
		int c = keys[2] ^ hc;
		int d = keys[3] ^ hc;	
		keys = (int[]) tables[5];
		int t0[] = (int[]) tables[1];
		int t1[] = (int[]) tables[2];
		int t2[] = (int[]) tables[3];
		int t3[] = (int[]) tables[4];
		byte sbox[] = (byte[]) tables[0];
		char chars[] = ((String) obj).toCharArray();

		try {
			for (int i = 0; i < chars.length; i++) {
				// a new keystream block every eight characters
				if (i % 8 == 0) {
					int s0 = a ^ keys[0];
					int s1 = b ^ keys[1];
					int s2 = c ^ keys[2];
					int s3 = d ^ keys[3];
					int k;
					// k takes the values 4, 12, 20 and 28, and each pass does two rounds with keys
					// k to k + 7, so these eight rounds finish with k at 36.
					for (k = 4; k < 36; k += 8) {
						int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
								^ t3[s3 >>> 24] ^ keys[k];
						int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
								^ t3[s0 >>> 24] ^ keys[k + 1];
						int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
								^ t3[s1 >>> 24] ^ keys[k + 2];
						int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
								^ t3[s2 >>> 24] ^ keys[k + 3];
						s0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff] ^ t3[r3 >>> 24]
								^ keys[k + 4];
						s1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff] ^ t3[r0 >>> 24]
								^ keys[k + 5];
						s2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff] ^ t3[r1 >>> 24]
								^ keys[k + 6];
						s3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff] ^ t3[r2 >>> 24]
								^ keys[k + 7];
					}

					int r0 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
							^ t3[s3 >>> 24] ^ keys[k];
					int r1 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
							^ t3[s0 >>> 24] ^ keys[k + 1];
					int r2 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
							^ t3[s1 >>> 24] ^ keys[k + 2];
					int r3 = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
							^ t3[s2 >>> 24] ^ keys[k + 3];
					// The last round uses only the substitution box, with keys 40 to 43, and its
					// output replaces a to d, so the next block is derived from this one.
					a = sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24
							^ keys[k + 4];
					b = sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24
							^ keys[k + 5];
					c = sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24
							^ keys[k + 6];
					d = sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8
							^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24
							^ keys[k + 7];
				}
				try {
					// Even positions take the high 16 bits of a word and odd ones take the low 16
					// bits through the char cast; for example, i = 10 gives 10 % 8 = 2, which
					// selects b >> 16.
					switch (i % 8) {
					case 0:
						chars[i] = (char) (a >> 16 ^ chars[i]);
						break;
					case 1:
						chars[i] = (char) (a ^ chars[i]);
						break;
					case 2:
						chars[i] = (char) (b >> 16 ^ chars[i]);
						break;
					case 3:
						chars[i] = (char) (b ^ chars[i]);
						break;
					case 4:
						chars[i] = (char) (c >> 16 ^ chars[i]);
						break;
					case 5:
						chars[i] = (char) (c ^ chars[i]);
						break;
					case 6:
						chars[i] = (char) (d >> 16 ^ chars[i]);
						break;
					case 7:
						chars[i] = (char) (d ^ chars[i]);
						break;
					}
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
		return new String(chars);
	}

	
}

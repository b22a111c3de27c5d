/*
 * Turns a scrambled string back into text by XORing its chars with a keystream from an AES-style
 * block cipher. On first use, initTables builds the S-box, four round tables and a 44-word
 * expanded key from a 16-byte key, and caches them in tables. decrypt then seeds a four-word block
 * from fixed words XORed with a hash of its caller's class and method name. It encrypts that block
 * and uses the output both as keystream and as the next block, so the same input gives different
 * text when called from different methods.
 */
package com.veldano.io.amf;

public class AMFEventHandler$AMFEventHandler {
	
	private static final int rotateRight(int value, int shift) {
		// Java masks int shift counts to five bits, so value << -shift is value << (32 - shift);
		// with shift 8, 0x11223344 becomes 0x44112233.
		return value >>> shift | value << -shift;
	}

	private static final int subWord(byte[] s, int word) {
		int result = s[10] << 16;
		try {
			// Replaces each byte of word by its S-box entry, keeping byte positions; the top byte
			// needs no & 0xff because shifting by 24 drops its sign-extension bits.
			result = (s[word & 0xff] & 0xff) | ((s[word >> 8 & 0xff] & 0xff) << 8) | ((s[word >> 16 & 0xff] & 0xff) << 16) | (s[word >> 24 & 0xff] << 24);
			return result;
		} catch (Throwable t) {
			// fall back to a single table entry
			try {
				return s[word & 0x7f] >> 8;
			} catch (Throwable t2) {
				return result;
			}
		}
	}

	private static final byte[] longToBytes(long bigVal) {
		return new byte[] {};
	}

	private static final long safeDivide(long numerator) {
		long result = -978653535367573264L;
		try {
			long denominator = numerator - numerator;
			denominator = numerator / denominator; // always divides by zero
			return result;
		} catch (Exception e) {
			// The ArithmeticException from the division lands here, so the returned value is the
			// sum of the two constants.
			result += -2145122724099110347L;
		}
		return result;
	}

	private static final long getSeed() {
		return -616219650656226293L;
	}
	
	/**
	 * Null until the first decrypt call, then holds the arrays at the indexes listed where
	 * initTables fills it.
	 */
	private static Object[] tables;

	/**
	 * Creates the encryption tables and expands the key.
	 */
	private static final void initTables() {
		int[] powTbl = new int[256];
		byte[] sBox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] rcon = new int[30];
		
		long seed = Long.MAX_VALUE;

		int X = 1;
		for (int i = 0; i < 256; i++) {
			powTbl[i] = X;
			// Multiplies X by 3 in the AES field: X << 1 doubles, (X >>> 7) * 0x11B reduces when
			// bit 7 was set, and the XOR adds X; from 1 this gives 3, 5, 15, so powTbl lists
			// powers of 3.
			X ^= (X << 1) ^ ((X >>> 7) * 0x11B);
		}
		
		// Zero has no multiplicative inverse, so its entry is set directly.
		sBox[0] = 0x63;
		try {
			for (int i = 0; i < 255; i++) {
				// Since 3^255 is 1, powTbl[255 - i] is the inverse of powTbl[i].
				int val = powTbl[255 - i];
				// Doubling the byte into 16 bits makes the right shifts by 4 to 7 act as rotations
				// of the low byte, giving the affine step before 0x63 is added.
				val |= val << 8;
				sBox[powTbl[i]] = (byte)(((val ^ (val >> 4) ^ (val >> 5) ^ (val >> 6) ^ (val >> 7)) ^ 0x63));
			}

			for (int i = 0; i < 256; i++) {
				int val = sBox[i] & 0xff;
				int m = (val << 1) ^ ((val >>> 7) * 0x11B);
				// Packs one column for S-box value S: 2·S in the low byte, then S, S and 3·S (val
				// ^ m) on top; table1 to table3 hold it rotated by 8, 16 and 24 bits, one per byte
				// position.
				int w = ((val ^ m) << 24) ^ (val << 16) ^ (val << 8) ^ m;
				w &= 0xffffffff;
				table0[i] = w;
				table1[i] = w << 8 | w >>> (32 - 8);
				table2[i] = w << 16 | w >>> (32 - 16);
				table3[i] = w << 24 | w >>> (32 - 24);
			}

			int r = 0x01;
			for (int i = 0; i < 30; i++) {
				rcon[i] = r;
				// Successive doublings: 1, 2, 4 up to 0x80, then 0x1B, 0x36; only the first ten
				// are read, as i / KC - 1 stays below 10 for 44 words.
				r = (r << 1) ^ ((r >>> 7) * 0x11B);
			}
		} catch (Exception e) {
			// tables stay partially filled
		}
		
		byte[] k = new byte[16];
		try {
			// the copy fails on the empty array, so bytes 0-7 stay zero and the catch fills bytes 8-11
			System.arraycopy(longToBytes(safeDivide(getSeed()) ^ (seed - System.currentTimeMillis()) >> 63 & 1L), 0, k, 0, 8);
			k[16] = (byte)11;
		} catch (Exception e) {
			k[8] = (byte)-9;
			k[9] = (byte)114;
			k[10] = (byte)-65;
			k[11] = (byte)126;
		} finally {
			k[12] = (byte)27;
			k[13] = (byte)5;
			k[14] = (byte)52;
			k[15] = (byte)11;
		}
		int keyLen = k.length;
		int KC = keyLen >>> 2;
		// With 16 key bytes KC is 4 and rounds 10, so W holds (10 + 1) * 4 = 44 words.
		int rounds = KC + 6;
		int[] W = new int[rounds + 1 << 2];

		try {
			for (int i = 0, iKC = 0; i < KC; i++) {
				W[(i >> 2) * 4 + i & 0x3] = k[iKC++] & 0xFF
						| ((k[iKC++] & 0xFF) << 8) | ((k[iKC++] & 0xFF) << 16)
						| (k[iKC++] << 24);
			}

			for (int i = KC, t = 0; i < rounds + 1 << 2; i++) {
				t = W[(i - 1 >> 2) * 4 + (i - 1 & 0x3)];

				// Every KC-th word is rotated by a byte, substituted and XORed with a round
				// constant; the KC > 6 branch is never taken with KC 4.
				if (i % KC == 0) {
					t = subWord(sBox, rotateRight(t, 8)) ^ rcon[i / KC - 1];
				} else if (KC > 6 && i % KC == 4) {
					t = subWord(sBox, t);
				}

				// (i >> 2) * 4 + (i & 3) equals i, so each new word is W[i - KC] XOR t.
				W[(i >> 2) * 4 + (i & 0x3)] = W[(i - KC >> 2) * 4 + (i - KC & 0x3)] ^ t;
			}
		} catch (Exception e) {
			// key schedule stays partially filled
		}

		int[] iSKey = new int[] { 1578074932, -1298452644, 1812743203, 328356526 };

		tables = new Object[] { sBox, // 0
				table0, // 1
				table1, // 2
				table2, // 3
				table3, // 4
				W, // 5
				iSKey // 6
		};
	}
	
	/**
	  * Decrypts a string with a key stream derived from the calling class and method.
	  * <pre><code>
	  *  Calls: Initialize key table
	  *  Purpose: Decrypt operation
	  * </code></pre>
	  * @param ciphertext Encrypted string
	  * @return plaintext Decrypted string
	  */
	static final String decrypt(Object ciphertext) {
		if (tables == null) {
			initTables();
		}

		StackTraceElement[] caller = Thread.currentThread().getStackTrace();
		// Index 0 is getStackTrace and 1 is decrypt, so index 2 is normally the method that called
		// decrypt.
		int hash = (caller[2].getClassName() + caller[2].getMethodName()).hashCode();

		int C0 = hash ^ ((int[])tables[6])[0];
		int C1 = hash ^ ((int[])tables[6])[1];
		int C2 = hash ^ ((int[])tables[6])[2];
		int C3 = hash ^ ((int[])tables[6])[3];

		int[] kw = (int[])tables[5];
		int[] table0 = (int[])tables[1];
		int[] table1 = (int[])tables[2];
		int[] table2 = (int[])tables[3];
		int[] table3 = (int[])tables[4];
		byte[] sBox = (byte[])tables[0];

		int rounds = 10;
		char[] cs = ((String)ciphertext).toCharArray();
		try {
			int length = cs.length;
			for (int i = 0; i < length; i++) {
				// One block yields four 32-bit words, two chars each, so a new block is needed
				// every 8 chars.
				if (i % 8 == 0) {
					// Round-key layout: words 0 to 3 whiten, the loop's 4 passes use 32, the next
					// round 4, and the final round reads kw[40..43].
					int r = rounds << 2;
					int KW = 0;
					int KW1 = C0 ^ kw[KW++];
					int KW2 = C1 ^ kw[KW++];
					int KW3 = C2 ^ kw[KW++];
					int KW4 = C3 ^ kw[KW++];

					for (int rounder = 4; rounder < r - 4;) {
						int T1 = table0[KW1 & 0xff] ^ table1[KW2 >> 8 & 0xff]
								^ table2[KW3 >> 16 & 0xff] ^ table3[KW4 >>> 24]
								^ kw[KW++];
						int T2 = table0[KW2 & 0xff] ^ table1[KW3 >> 8 & 0xff]
								^ table2[KW4 >> 16 & 0xff] ^ table3[KW1 >>> 24]
								^ kw[KW++];
						int T3 = table0[KW3 & 0xff] ^ table1[KW4 >> 8 & 0xff]
								^ table2[KW1 >> 16 & 0xff] ^ table3[KW2 >>> 24]
								^ kw[KW++];
						int T4 = table0[KW4 & 0xff] ^ table1[KW1 >> 8 & 0xff]
								^ table2[KW2 >> 16 & 0xff] ^ table3[KW3 >>> 24]
								^ kw[KW++];
						KW1 = table0[T1 & 0xff] ^ table1[T2 >> 8 & 0xff]
								^ table2[T3 >> 16 & 0xff] ^ table3[T4 >>> 24]
								^ kw[KW++];
						KW2 = table0[T2 & 0xff] ^ table1[T3 >> 8 & 0xff]
								^ table2[T4 >> 16 & 0xff] ^ table3[T1 >>> 24]
								^ kw[KW++];
						KW3 = table0[T3 & 0xff] ^ table1[T4 >> 8 & 0xff]
								^ table2[T1 >> 16 & 0xff] ^ table3[T2 >>> 24]
								^ kw[KW++];
						KW4 = table0[T4 & 0xff] ^ table1[T1 >> 8 & 0xff]
								^ table2[T2 >> 16 & 0xff] ^ table3[T3 >>> 24]
								^ kw[KW++];
						rounder += 8;
					}

					int tT1 = table0[KW1 & 0xff] ^ table1[KW2 >> 8 & 0xff]
							^ table2[KW3 >> 16 & 0xff] ^ table3[KW4 >>> 24]
							^ kw[KW++];
					int tT2 = table0[KW2 & 0xff] ^ table1[KW3 >> 8 & 0xff]
							^ table2[KW4 >> 16 & 0xff] ^ table3[KW1 >>> 24]
							^ kw[KW++];
					int tT3 = table0[KW3 & 0xff] ^ table1[KW4 >> 8 & 0xff]
							^ table2[KW1 >> 16 & 0xff] ^ table3[KW2 >>> 24]
							^ kw[KW++];
					int tT4 = table0[KW4 & 0xff] ^ table1[KW1 >> 8 & 0xff]
							^ table2[KW2 >> 16 & 0xff] ^ table3[KW3 >>> 24]
							^ kw[KW++];
					// The final round uses S-box lookups without column mixing; its output is both
					// keystream and the next input block.
					C0 = (sBox[tT1 & 0xff] & 0xff
							^ (sBox[tT2 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[tT3 >> 16 & 0xff] & 0xff) << 16
							^ sBox[tT4 >>> 24] << 24 ^ kw[r++]);
					C1 = (sBox[tT2 & 0xff] & 0xff
							^ (sBox[tT3 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[tT4 >> 16 & 0xff] & 0xff) << 16
							^ sBox[tT1 >>> 24] << 24 ^ kw[r++]);
					C2 = (sBox[tT3 & 0xff] & 0xff
							^ (sBox[tT4 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[tT1 >> 16 & 0xff] & 0xff) << 16
							^ sBox[tT2 >>> 24] << 24 ^ kw[r++]);
					C3 = (sBox[tT4 & 0xff] & 0xff
							^ (sBox[tT1 >> 8 & 0xff] & 0xff) << 8
							^ (sBox[tT2 >> 16 & 0xff] & 0xff) << 16
							^ sBox[tT3 >>> 24] << 24 ^ kw[r++]);
				}

				try {
					// Even positions take a word's high 16 bits, odd ones its low 16 via the char
					// cast; chars 0 and 1 use C0, char 8 starts the next block.
					switch (i % 8) {
					case 0:
						cs[i] = (char)((C0 >> 16) ^ cs[i]);
						break;
					case 1:
						cs[i] = (char)(C0 ^ cs[i]);
						break;
					case 2:
						cs[i] = (char)((C1 >> 16) ^ cs[i]);
						break;
					case 3:
						cs[i] = (char)(C1 ^ cs[i]);
						break;
					case 4:
						cs[i] = (char)((C2 >> 16) ^ cs[i]);
						break;
					case 5:
						cs[i] = (char)(C2 ^ cs[i]);
						break;
					case 6:
						cs[i] = (char)((C3 >> 16) ^ cs[i]);
						break;
					case 7:
						cs[i] = (char)(C3 ^ cs[i]);
					default:
						break;
					}
				} catch (Exception e) {
					// ignored
				}
			}
		} catch (Exception e) {
			// the text decoded so far is returned
		}
		return new String(cs);
	}
	
}

/*
 * Builds lookup tables in the manner of AES (an S-box, four rotated T-tables, round constants and
 * a 44-word expanded key) once and keeps them in a static array. decryptString fills that array on
 * its first call, then derives a keystream by running table-lookup rounds over a four-word state
 * seeded from the caller's class and method name. Each character is XORed with 16 bits of that
 * keystream. A fresh 128-bit keystream block is computed every 8 characters, and each block starts
 * from the state the previous block left.
 */
package com.veldano.util;

public class NumberUtil$ParsableByteArray {
	/**
	 * Filled by initTables and read by decryptString in this order: index 0 the S-box, 1 to 4 the
	 * T-tables, 5 the expanded key words, 6 four words XORed with the caller hash.
	 */
	private static Object[] tables;
	
	/**
	 * Returns on the first pass, since null == null holds.
	 */
	private static final int rotateRight(int x, int steps) {
		int n = 0;
		boolean j = true;
		while (j == true) {
			if (null == null) {
				n++;
				// Java masks int shift distances to five bits, so x << -steps shifts left by 32 -
				// steps; for example rotateRight(0x12345678, 8) gives 0x78123456.
				x = (x >>> steps) | (x << -steps);
				return x;
				
			} else {
				Throwable r = (Throwable) null;
				if (n == 0) {
					n++;
					steps++;
					x += steps;
					
				} else {
					Throwable t = (Throwable) null;
					
				}
			}
		}
		
		return x;
	}
	
	/**
	 * Replaces each of the four bytes of word with its S-box entry and keeps the byte in the same
	 * position. Every index is masked to 0..255, so all lookups fall inside the 256-entry table.
	 */
	private static final int subWord(byte[] sbox, int word) {
		int x = sbox[10] << 16;
		boolean j = false;
		while (true) {
			if (j != false) {
				int n = 0;
				while (n == 0) {
					try {
						n = 2;
						return sbox[word & 0x7F] >> 8;
					} catch (Throwable e) {
						// falls back to the initial value below
					}
				}
				return x;
			}
			try {
				j = true;
				x = sbox[(word & 0x000000FF)] & 0xFF
					| 	((sbox[(word >> 8) & 0x000000FF] & 0xFF) << 8)
					| 	((sbox[(word >> 16) & 0x000000FF] & 0xFF) << 16)
					|	 (sbox[(word >> 24) & 0x000000FF] << 24);
				return x;
			} catch (Throwable e) {
				// retried through the fallback branch
			}
		}
	}
	
	private static final byte[] longToBytes(long x) {
		return new byte[] {};
	}
	
	private static final long mixLong(long x) {
		long seed = -615980433941148668L;
		boolean j = false;
		while (true) {
			if (j != false) {
				seed += -4942378907480686685L;
				return seed;
			}
			try {
				j = true;
				long quotient = x / (x - x);
			} catch (Exception e) {
				continue;
			}
			return seed;
		}
	}
	
	private static final long seedConstant() {
				return -736516557218575369L;
	}

	private static final void initTables() {
		final int[] powTable = new int[256];
		final byte[] sbox = new byte[256];

		final int[] tbox0 = new int[256];
		final int[] tbox1 = new int[256];
		final int[] tbox2 = new int[256];
		final int[] tbox3 = new int[256];
		final int[] rcon = new int[30];

		long limit = Long.MAX_VALUE;

		int x = 1;

		// Each step sets x to x ^ xtime(x), that is 3·x in GF(2^8), reduced by 283 once bit 8 is
		// set; this gives 1, 3, 5, 15 and so on, so powTable[i] is 3 to the power i.
		for (int i = 0; i < 256; i++)
		{
			powTable[i] = x;
			x ^= (x << 1) ^ (((x >>> 7)) * 283) ;
		}

		// Zero has no multiplicative inverse, so its entry is set directly.
		sbox[0] = (byte)99;

		try {
			for (int a = 0; a < 255; a++)
			{
				// powTable[255 - a] is the inverse of powTable[a], because 3 to the power 255 is
				// 1.
				final int y = powTable[(255 - a)];

				// Doubling y into 16 bits lets the right shifts by 4 to 7 below act as 8-bit
				// rotations of the inverse.
				int z = y | (y << 8);

				sbox[powTable[a]] = (byte)(z ^ (z >> 4 ^ z >> 5 ^ z >> 6 ^ z >> 7) ^ 0x63);
			}

			for (int a = 0; a < 256; a++)
			{
				int s = sbox[a] & 0xFF;
				int s2 = (s << 1) ^ ((s >>> 7) * 283);
				// Packs the MixColumns column (3s, s, s, 2s) from high byte to low byte; s2 stays
				// below 256 because 283 clears bit 8.
				int y = ((s ^ s2) << 24 ^ s << 16 ^ s << 8 ^ s2) & 0xFFFFFFFF;
				tbox0[a] = y;
				// Shifting right by 0 - 8 is masked to 24, so tbox1, tbox2 and tbox3 are tbox0
				// rotated left by 8, 16 and 24 bits.
				tbox1[a] = (y << 8) | (y >>> (0 -8));
				tbox2[a] = (y << 16) | (y >>> (0-16));
				tbox3[a] = (y << 24) | (y >>> (0-24));
			}

			int r = 1;

			for (int a = 0; a < 30; a++)
			{
				rcon[a] = r;
				// Doubles r in GF(2^8), giving 1, 2, 4 and so on up to 128, then 27.
				r = (r << 1) ^ (((r >>> 7)) * 283) ;
			}
		} catch (Exception e) {
			// the tables stay as far as they were filled
		}

		final byte[] key = new byte[16];
		try {
			try {
				System.arraycopy(longToBytes(mixLong(seedConstant()) ^ limit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
				key[16] = 0x00;
			} catch (Exception e) {
				key[8] = 0x00;
				key[9] = 0x00;
				key[10] = 0x00;
				key[11] = 0x00;
			}
		} finally {
			key[12] = 0x00;
			key[13] = 0x00;
			key[14] = 0x00;
			key[15] = 0x00;
		}

		final int n = 4;
		final int m = n + 6;

		// Four key words plus four per round for ten rounds gives 44 words.
		final int[] allroundkeys = new int[4 * (m + 1)];

		try {
			int a = 0;
			int b = 0;

			try {
				while (b < 16)
				{
					allroundkeys[(a >> 2) * 4 + a & 3] = (key[b]
							& 0xFF)
							| ((key[b + 1] & 0xFF) << 8)
							| ((key[b + 2] & 0xFF) << 16)
							| (key[b + 3] << 24);			
					b = b + 4;
					a++;
				}
			} catch (Exception e) {
				// the expansion goes on with the words read so far
			}

			// Each new word is the word four places back XORed with the previous word; every
			// fourth word is first rotated by 8, passed through subWord and XORed with the round
			// constant.
			for (b = n; b < (m + 1) << 2; b++)
			{
				int r = allroundkeys[((b - 1) >> 2) * 4 + ((b - 1) & 3)];

				if (b % n == 0)
				{
					r = subWord(sbox, rotateRight(r, 8)) ^ rcon[b / n - 1];
				}
				else if (n > 6 && b % n == 4)
				{
					r = subWord(sbox, r);
				}

				allroundkeys[(b >> 2) * 4 + (b & 3)] = allroundkeys[((b - n) >> 2) * 4 + ((b - n) & 3)] ^ r;
			}
		} catch (Exception e) {
			// the round keys stay as far as they were expanded
		}

		int[] keyStuff = new int[] { 0x00000000
				,0x00000000, 0x00000000
				,0x00000000 };
		tables = new Object[] { sbox, tbox0, tbox1, tbox2, tbox3
				,allroundkeys,keyStuff };
	}

	static final String decryptString(Object c) {
		int a = 0;
		int z = 0;

		if (tables == null) {
			initTables();
		} 

		// Index 0 is getStackTrace and index 1 is this method, so index 2 is the caller. Moving a
		// call into another method or class therefore changes the keystream.
		StackTraceElement m = Thread.currentThread().getStackTrace()[2];
		a = (m.getClassName() + m.getMethodName()).hashCode();

		int[] keyStuff = (int[])tables[6];

		int k1 = a ^ keyStuff[0];
		int k2 = a ^ keyStuff[1];
		int k3 = a ^ keyStuff[2];
		int k4 = a ^ keyStuff[3];

		final int[] allroundkeys = (int[])tables[5];
		final int[] tbox0 = (int[])tables[1];
		final int[] tbox1 = (int[])tables[2];
		final int[] tbox2 = (int[])tables[3];
		final int[] tbox3 = (int[])tables[4];
		final byte[] sbox = (byte[])tables[0];
		final char[] crr = ((String) c).toCharArray();

		try {
			for(int i = 0;i < crr.length;i++)
			{
				// a new key block every 8 characters
				if ((i % 8) == 0) {
					int d1 = 0;
					int d2 = 0;
					int d3 = 0;
					int d4 = 0;

					// The state is not reset between blocks, so each block encrypts the output of
					// the block before it.
					k1 = k1 ^ allroundkeys[0];
					k2 = k2 ^ allroundkeys[1];
					k3 = k3 ^ allroundkeys[2];
					k4 = k4 ^ allroundkeys[3];

					// Runs z = 4, 12, 20 and 28, two rounds per pass, which uses round-key words 4
					// to 35.
					for (z = 4; z < 36; z += 8)
					{
						d1 = tbox0[k1 & 255] ^ tbox1[(k2 >> 8) & 255] ^ tbox2[(k3 >> 16) & 255] ^ tbox3[(k4 >>> 24)] ^ allroundkeys[z];
						d2 = tbox0[k2 & 255] ^ tbox1[(k3 >> 8) & 255] ^ tbox2[(k4 >> 16) & 255] ^ tbox3[(k1 >>> 24)] ^ allroundkeys[z + 1];
						d3 = tbox0[k3 & 255] ^ tbox1[(k4 >> 8) & 255] ^ tbox2[(k1 >> 16) & 255] ^ tbox3[(k2 >>> 24)] ^ allroundkeys[z + 2];
						d4 = tbox0[k4 & 255] ^ tbox1[(k1 >> 8) & 255] ^ tbox2[(k2 >> 16) & 255] ^ tbox3[(k3 >>> 24)] ^ allroundkeys[z + 3];

						k1 = tbox0[d1 & 255] ^ tbox1[(d2 >> 8) & 255] ^ tbox2[(d3 >> 16) & 255] ^ tbox3[(d4 >>> 24)] ^ allroundkeys[z + 4];
						k2 = tbox0[d2 & 255] ^ tbox1[(d3 >> 8) & 255] ^ tbox2[(d4 >> 16) & 255] ^ tbox3[(d1 >>> 24)] ^ allroundkeys[z + 5];
						k3 = tbox0[d3 & 255] ^ tbox1[(d4 >> 8) & 255] ^ tbox2[(d1 >> 16) & 255] ^ tbox3[(d2 >>> 24)] ^ allroundkeys[z + 6];
						k4 = tbox0[d4 & 255] ^ tbox1[(d1 >> 8) & 255] ^ tbox2[(d2 >> 16) & 255] ^ tbox3[(d3 >>> 24)] ^ allroundkeys[z + 7];
				
					}

					d1 = tbox0[(k1 & 255)] ^ tbox1[((k2 >> 8) & 255)] ^ tbox2[((k3 >> 16) & 255)] ^ tbox3[(k4 >>> 24)] ^ allroundkeys[z];
					d2 = tbox0[(k2 & 255)] ^ tbox1[((k3 >> 8) & 255)] ^ tbox2[((k4 >> 16) & 255)] ^ tbox3[(k1 >>> 24)] ^ allroundkeys[z + 1];
					d3 = tbox0[(k3 & 255)] ^ tbox1[((k4 >> 8) & 255)] ^ tbox2[((k1 >> 16) & 255)] ^ tbox3[(k2 >>> 24)] ^ allroundkeys[z + 2];
					d4 = tbox0[(k4 & 255)] ^ tbox1[((k1 >> 8) & 255)] ^ tbox2[((k2 >> 16) & 255)] ^ tbox3[(k3 >>> 24)] ^ allroundkeys[z + 3];

					// The last round uses plain S-box bytes with no MixColumns and takes words 40
					// to 43, which closes the ten rounds.
					k1 = sbox[d1 & 255] & 0xFF ^ (sbox[(d2 >> 8) & 255] & 0xFF) << 8 ^ (sbox[(d3 >> 16) & 255] & 0xFF) << 16 ^ sbox[(d4 >>> 24)] << 24 ^ allroundkeys[z + 4];
					k2 = sbox[d2 & 255] & 0xFF ^ (sbox[(d3 >> 8) & 255] & 0xFF) << 8 ^ (sbox[(d4 >> 16) & 255] & 0xFF) << 16 ^ sbox[(d1 >>> 24)] << 24 ^ allroundkeys[z + 5];
					k3 = sbox[d3 & 255] & 0xFF ^ (sbox[(d4 >> 8) & 255] & 0xFF) << 8 ^ (sbox[(d1 >> 16) & 255] & 0xFF) << 16 ^ sbox[(d2 >>> 24)] << 24 ^ allroundkeys[z + 6];
					k4 = sbox[d4 & 255] & 0xFF ^ (sbox[(d1 >> 8) & 255] & 0xFF) << 8 ^ (sbox[(d2 >> 16) & 255] & 0xFF) << 16 ^ sbox[(d3 >>> 24)] << 24 ^ allroundkeys[z + 7];
				}
				
				try {
					// Even positions use the high 16 bits of a state word and odd positions use
					// the low 16 bits; for example i = 9 takes the low half of k1 from the second
					// block. Because this is an XOR, running the result through again from the
					// same calling method gives back the input.
					switch (i % 8) {
					case 0:
						crr[i] = (char)((k1 >> 16) ^ crr[i]);
						break;
					case 1:
						crr[i] = (char)(k1 ^ crr[i]);
						break;
					case 2:
						crr[i] = (char)((k2 >> 16) ^ crr[i]);
						break;
					case 3:
						crr[i] = (char)(k2 ^ crr[i]);
						break;
					case 4:
						crr[i] = (char)((k3 >> 16) ^ crr[i]);
						break;
					case 5:
						crr[i] = (char)(k3 ^ crr[i]);
						break;
					case 6:
						crr[i] = (char)((k4 >> 16) ^ crr[i]);
						break;
					case 7:
						crr[i] = (char)(k4 ^ crr[i]);
						break;
					default:
						break;
					}
				} catch (Exception e) {
					// the character is left as it is
				}
		
			}
			
		} catch (Exception e) {
			// the remaining characters are left as they are
		}
		
		return new String(crr);
	}
}

/*
 * Turns a string into another by XORing each character with 16 bits taken from blocks of a
 * table-driven AES encryption. initTables fills the shared static array tables with the S-box,
 * four T-tables, a 44-word expanded key and four fixed start words; decrypt builds them on its
 * first call. The start block mixes in the hash of the caller's class and method name, so each
 * call site gets its own keystream. Every 8 characters use one fresh 128-bit block, made by
 * encrypting the previous one.
 */
package com.veldano.media;

public class MediaFile$SourceType {

	/**
	 * Index 0 is the S-box, 1 to 4 the T-tables, 5 the round keys and 6 the start words; null
	 * until initTables runs.
	 */
	private static Object[] tables;

	/**
	 * Java uses only the low five bits of a shift distance, so -distance acts as 32 - distance;
	 * rotateRight(x, 8) moves the low byte to the top.
	 */
	private static final int rotateRight(int value, int distance) {
        return value >>> distance | value << -distance;
    }
 
    /**
     * The top byte needs no 0xff mask because shifting left by 24 drops the sign-extended bits.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        return (sbox[word & 255] & 0xff)
               | (sbox[word >> 8 & 255] & 0xff) << 8
               | (sbox[word >> 16 & 255] & 0xff) << 16
               | sbox[word >> 24 & 255] << 24;
    }
    
	private static final byte[] toByteArray(long l) {
        return new byte[] {};
    }

    // always ends in a division by zero, so the result is a fixed value
    private static final long mixLong(long value) {
        long result = -1199004176441734562L;
        try {
            long quotient = value / (value - value);
        } catch (Exception e) {
            result += -5969083560080547081L;
        }
        return result;
    }
    
    private static final long seed() {
        return -7237122657305377187L;
    }

    // builds the AES S-box, T-tables and the expanded key used by decrypt
    private static final void initTables() {
        // powers[i] holds 3 to the power i in GF(2^8): XORing value with value << 1 multiplies by
        // 3, and the * 283 term clears bit 8 when it is set, for example 1, 3, 5, 15.
        int[] powers = new int[256];
       	byte[] sbox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];

        int value = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = value;
            value ^= value << 1 ^ (value >>> 7) * 283;
        }

        sbox[0] = (byte) 0x63;
        for (int i = 0; i < 255; i++) {
            // Since 3 generates all 255 nonzero elements, powers[255 - i] is the inverse of
            // powers[i]; copying it into the next byte makes the right shifts act as 8-bit
            // rotations. Zero has no inverse, which is why sbox[0] is set separately.
            int inverse = powers[255 - i];
            inverse |= inverse << 8;
            sbox[powers[i]] = (byte)
                                  (inverse
                                   ^ ((inverse >> 4 ^ inverse >> 5 ^ inverse >> 6
                                       ^ inverse >> 7)
                                      ^ 0x63));
        }

        for (int i = 0; i < 256; i++) {
            int entry = sbox[i] & 0xff;
            // doubled is entry times 2 in the field; t0 packs 3s, s, s and 2s from the high byte
            // down, and t1 to t3 are that word rotated by one, two and three bytes.
            int doubled = entry << 1 ^ (entry >>> 7) * 283;
            t0[i] = (entry ^ doubled) << 24 ^ entry << 16 ^ entry << 8 ^ doubled;
            t1[i] = t0[i] << 8 | t0[i] >>> -8;
            t2[i] = t0[i] << 16 | t0[i] >>> -16;
            t3[i] = t0[i] << 24 | t0[i] >>> -24;
        }

        value = 1;
        // Successive doublings give 1, 2, 4, ... 128, 27, 54; a 128-bit key reads only the first
        // 10.
        for (int i = 0; i < 30; i++) {
            rcon[i] = value;
            value = value << 1 ^ (value >>> 7) * 283;
        }

        // Four key words and 10 rounds give (10 + 1) * 4 = 44 round-key words.
        int keyLength = 4;
        byte key[] = new byte[16];
        try {
            System.arraycopy(toByteArray(mixLong(seed())
                                         ^ Long.MAX_VALUE
                                           - System.currentTimeMillis()
                                         >> 63 & 0x1L),
                             0, key, 0, 8);
        } catch (Exception e) {
            // toByteArray yields no bytes, so the first eight key bytes stay zero
        }
        
        key[8] = -101;
        key[9] = -112;
        key[10] = -109;
        key[11] = 73;
        key[12] = 127;
        key[13] = 97;
        key[14] = -58;
        key[15] = 93;
        int rounds = 10;
        int[] roundKeys = new int[((rounds + 1) * 4)];
        // Packs each 4 key bytes little-endian into one word; for word 0 to 3 the index expression
        // works out to word itself.
        for (int i = 0, word = 0; i < 16; i += 4, word++)
            roundKeys[(word >> 2) * 4 + word & 3]
                = ((key[i] & 0xff) | (key[i + 1] & 0xff) << 8
                   | (key[i + 2] & 0xff) << 16 | key[i + 3] << 24);
        // Every fourth word is rotated, passed through the S-box and XORed with the next rcon
        // entry; the keyLength > 6 branch is never taken here, and i / 4 * 4 + i % 4 equals i.
        for (int i = keyLength; i < (rounds + 1) * 4; i++) {
            int temp = roundKeys[(i - 1) / 4 * 4 + (i - 1) % 4];
            if (i % keyLength == 0)
                temp = (substituteWord(sbox, rotateRight(temp, 8))
                         ^ rcon[i / keyLength - 1]);
            else if (keyLength > 6 && i % keyLength == 4)
                temp = substituteWord(sbox, temp);
            roundKeys[i / 4 * 4 + i % 4] = roundKeys[(i - keyLength) / 4 * 4 + (i - keyLength) % 4] ^ temp;
        }

        tables = new Object[] { sbox, t0, t1, t2, t3, roundKeys, new int[] { 1123235356, -1901588788, -219865317, -1055229343 } };
    }

	// XORs the characters with an AES keystream seeded by the calling class and method names
	public static final String decrypt(Object v) {

		// tables is built once and then shared by every call.
		if (tables == null) {
			initTables();
		}

		// Index 2 is normally the method that called decrypt, after the getStackTrace and decrypt
		// frames themselves.
		StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
		int k = (stacktrace[2].getClassName() + stacktrace[2].getMethodName()).hashCode();
		int[] ivWords = (int[]) tables[6];
		int block0 = k ^ ivWords[0];
		int block1 = k ^ ivWords[1];
		int block2 = k ^ ivWords[2];
		int block3 = k ^ ivWords[3];

		int keyIndex = 0;
		int[] roundKeys = (int[]) tables[5];
		int[] t0 = (int[]) tables[1];
		int[] t1 = (int[]) tables[2];
		int[] t2 = (int[]) tables[3];
		int[] t3 = (int[]) tables[4];
		byte[] sbox = (byte[]) tables[0];
		// A null argument throws NullPointerException and a non-String throws ClassCastException.
		char[] chars = ((String) v).toCharArray();

		for (int i = 0, length = chars.length; i < length; i++) {
			// A new block is computed at characters 0, 8, 16 and so on.
			if (i % 8 == 0) {
				int tmp0 = 0;
				int tmp1 = 0;
				int tmp2 = 0;
				int tmp3 = 0;
				// Words 0 to 3 are added first, leaving keyIndex at 4.
				int x0 = block0 ^ roundKeys[keyIndex++];
				int x1 = block1 ^ roundKeys[keyIndex++];
				int x2 = block2 ^ roundKeys[keyIndex++];
				block3 = block3 ^ roundKeys[keyIndex++];

				// Each pass runs two rounds using 8 key words, so keyIndex goes 4, 12, 20, 28, 36:
				// eight rounds in all.
				while (keyIndex < 32) {
					tmp0 = (t0[x0 & 255] ^ t1[x1 >> 8 & 255]
								^ t2[x2 >> 16 & 255] ^ t3[block3 >>> 24]
								^ roundKeys[keyIndex++]);
					tmp1 = (t0[x1 & 255] ^ t1[x2 >> 8 & 255]
								^ t2[block3 >> 16 & 255] ^ t3[x0 >>> 24]
								^ roundKeys[keyIndex++]);
					tmp2 = (t0[x2 & 255] ^ t1[block3 >> 8 & 255]
								^ t2[x0 >> 16 & 255] ^ t3[x1 >>> 24]
								^ roundKeys[keyIndex++]);
					tmp3 = (t0[block3 & 255] ^ t1[x0 >> 8 & 255]
								^ t2[x1 >> 16 & 255] ^ t3[x2 >>> 24]
								^ roundKeys[keyIndex++]);
					x0 = (t0[tmp0 & 255] ^ t1[tmp1 >> 8 & 255]
								^ t2[tmp2 >> 16 & 255] ^ t3[tmp3 >>> 24]
								^ roundKeys[keyIndex++]);
					x1 = (t0[tmp1 & 255] ^ t1[tmp2 >> 8 & 255]
								^ t2[tmp3 >> 16 & 255] ^ t3[tmp0 >>> 24]
								^ roundKeys[keyIndex++]);
					x2 = (t0[tmp2 & 255] ^ t1[tmp3 >> 8 & 255]
								^ t2[tmp0 >> 16 & 255] ^ t3[tmp1 >>> 24]
								^ roundKeys[keyIndex++]);
					block3 = (t0[tmp3 & 255] ^ t1[tmp0 >> 8 & 255]
								^ t2[tmp1 >> 16 & 255] ^ t3[tmp2 >>> 24]
								^ roundKeys[keyIndex++]);
				}

				// The ninth round uses words 36 to 39.
				tmp0 = (t0[x0 & 255] ^ t1[x1 >> 8 & 255]
							^ t2[x2 >> 16 & 255] ^ t3[block3 >>> 24]
							^ roundKeys[keyIndex++]);
				tmp1 = (t0[x1 & 255] ^ t1[x2 >> 8 & 255]
							^ t2[block3 >> 16 & 255] ^ t3[x0 >>> 24]
							^ roundKeys[keyIndex++]);
				tmp2 = (t0[x2 & 255] ^ t1[block3 >> 8 & 255]
							^ t2[x0 >> 16 & 255] ^ t3[x1 >>> 24]
							^ roundKeys[keyIndex++]);
				tmp3 = (t0[block3 & 255] ^ t1[x0 >> 8 & 255]
							^ t2[x1 >> 16 & 255] ^ t3[x2 >>> 24]
							^ roundKeys[keyIndex++]);

				// The last round uses only the S-box with words 40 to 43, and its output replaces
				// the block, so the next 8 characters use an encryption of this one.
				block0 = (sbox[tmp0 & 255] & 0xff
						^ (sbox[tmp1 >> 8 & 255] & 0xff) << 8
						^ (sbox[tmp2 >> 16 & 255] & 0xff) << 16
						^ sbox[tmp3 >>> 24] << 24 ^ roundKeys[keyIndex++]);
				block1 = (sbox[tmp1 & 255] & 0xff
						^ (sbox[tmp2 >> 8 & 255] & 0xff) << 8
						^ (sbox[tmp3 >> 16 & 255] & 0xff) << 16
						^ sbox[tmp0 >>> 24] << 24 ^ roundKeys[keyIndex++]);
				block2 = (sbox[tmp2 & 255] & 0xff
						^ (sbox[tmp3 >> 8 & 255] & 0xff) << 8
						^ (sbox[tmp0 >> 16 & 255] & 0xff) << 16
						^ sbox[tmp1 >>> 24] << 24 ^ roundKeys[keyIndex++]);
				block3 = (sbox[tmp3 & 255] & 0xff
						^ (sbox[tmp0 >> 8 & 255] & 0xff) << 8
						^ (sbox[tmp1 >> 16 & 255] & 0xff) << 16
						^ sbox[tmp2 >>> 24] << 24 ^ roundKeys[keyIndex++]);
				// Rewinds to the first round key so the next block encryption starts from the
				// beginning of the schedule.
				keyIndex = 0;
			}
			// Each block word serves two characters, high 16 bits then low 16 bits; for example i
			// = 9 gives i % 8 = 1, the low half of block0 of the second block.
			switch (i % 8) {
			case 0:
				chars[i] = (char) (block0 >> 16 ^ chars[i]);
				break;
			case 1:
				chars[i] = (char) (block0 ^ chars[i]);
				break;
			case 2:
				chars[i] = (char) (block1 >> 16 ^ chars[i]);
				break;
			case 3:
				chars[i] = (char) (block1 ^ chars[i]);
				break;
			case 4:
				chars[i] = (char) (block2 >> 16 ^ chars[i]);
				break;
			case 5:
				chars[i] = (char) (block2 ^ chars[i]);
				break;
			case 6:
				chars[i] = (char) (block3 >> 16 ^ chars[i]);
				break;
			case 7:
				chars[i] = (char) (block3 ^ chars[i]);
				break;
			}
		}
		// XOR undoes itself, so passing the result back in from the same call site gives the input
		// again.
		return new String(chars);
	}
}

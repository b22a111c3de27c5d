/*
 * Rebuilds AES-style cipher tables on first use and turns an encoded string back into text by
 * XORing each char with a keystream. initTables derives the sbox, four round tables and the round
 * constants from arithmetic over GF(2^8). It then expands a 16-byte key into 44 round-key words
 * and stores them, with a fixed four-word seed, in the static tables array. decryptString builds
 * those tables if tables is still null and mixes a hash of its caller's class and method name into
 * the seed. It then encrypts that block again and again, each output becoming the next input, so
 * every block yields eight 16-bit keystream values.
 */
package com.veldano.media.util;

/**
 * All state lives in the static tables array, and decryptString is the only member callable from
 * outside the class.
 */
public class AudioUtil$NALUtil$SpsInfo {

    // sbox, four lookup tables, expanded round keys and the counter seed
    private static Object[] tables;
	
    /**
     * Rotates value right by distance bits. The key schedule calls it with 8, which on these
     * little-endian words moves the lowest byte to the top, like the RotWord step of AES.
     */
    private static final int rotateRight(int value, int distance) {
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = original + mixed;
            }
        }
        return result;
    }
    
    /**
     * Passes each of the four bytes of word through the sbox and puts the results back in the same
     * positions. The top byte is not masked after lookup because shifting it left by 24 drops the
     * sign-extended bits.
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[10] << 16;
        int state = 0;
        Throwable error = null;
        while (true) {
            if (state != 0) {
                int attempt = 0;
                while (attempt == 0) {
                    try {
                        attempt = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable e) {
                        error = e;
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable e) {
                error = e;
            }
        }
    }
    
    /**
     * Splits a long into eight big-endian bytes, so 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6,
     * 7, 8}.
     */
    private static final byte[] longToBytes(long a0) {
        return new byte[]{((byte)((a0 >> 0x00000038) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000030) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000028) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000020) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000018) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000010) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000008) & 0x00000000000000ffL)), ((byte)((a0 >> 0x00000000) & 0x00000000000000ffL))};
    }
    
    /**
     * The result is built from the two long literals alone and does not vary with the argument.
     */
    private static final long mixLong(long value) {
        long original = value;
        long result = 5326661419842065543L;
        long mixed = result + original >> 24;
        int state = 0;
        while (true) {
            if (state != 0) {
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += -4370531080986782122L;
                }
                return result;
            }
            try {
                state++;
                // divides by zero, so the adjusted value is always returned
                long probe = value / (value - original);
            } catch (Exception e) {
                continue;
            }
            return result;
        }
    }
    
    private static final long magicConstant() {
        return -2058517143738022962L;
    }
    
    /**
     * Fills the tables in a fixed order because each step reads the one before: powers feed the
     * sbox, and the sbox feeds the round tables and the key schedule. The shared field is assigned
     * only after every array is complete.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] roundConstants = new int[30];
        long upperBound = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            // Multiplies by 3 in GF(2^8) modulo 0x11B (283), so powers[i] is 3 to the i: 1, 3, 5,
            // 15 and so on. For 0x80 the doubled 0x100 is cancelled by 283, giving 0x80 ^ 0x1B =
            // 0x9B, which keeps every entry below 256.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and never appears in powers, so its entry is set directly to the
        // affine constant 0x63.
        sbox[0] = 99;
        int tableState = 0;
        while (true) {
            if (tableState != 0) {
                break;
            }
            try {
                tableState = 1;
                for (int index = 0; index < 255; index++) {
                    // Since 3 has order 255, the inverse of 3^index is 3^(255 - index), and as
                    // index runs from 0 to 254, powers[index] hits each nonzero byte once.
                    int inverse = powers[255 - index];
                    // Repeating the byte above itself makes a right shift by 4, 5, 6 or 7 leave
                    // the byte rotated left by 4, 3, 2 or 1 in its low eight bits. For example,
                    // index 0 gives inverse 1 and doubled 257, and 1 ^ 16 ^ 8 ^ 4 ^ 2 ^ 0x63 =
                    // 0x7C becomes sbox[1].
                    int doubled = inverse | inverse << 8;
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int substituted = sbox[index] & 0xff;
                    int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
                    // times2 is the sbox value doubled in GF(2^8). The entry packs 2s in the low
                    // byte, s in the next two bytes and 3s in the top byte, which is the
                    // MixColumns column for one byte in little-endian order.
                    int entry = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
                    te0[index] = entry;
                    // The other three tables are te0 rotated left by 8, 16 and 24 bits. Java masks
                    // an int shift count to five bits, so >>> -8 shifts by 24 and each line is a
                    // true rotation.
                    te1[index] = entry << 8 | entry >>> -8;
                    te2[index] = entry << 16 | entry >>> -16;
                    te3[index] = entry << 24 | entry >>> -24;
                }
                int roundConstant = 1;
                // The constants double in GF(2^8): 1, 2, 4, up to 0x80, then 0x1B and 0x36. A
                // 16-byte key reads only indices 0 to 9, for words 4 to 40.
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        try {
            while (true) {
                if (keyState != 0) {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                try {
                    keyState = 1;
                    // By Java precedence this is mixLong(...) ^ (((Long.MAX_VALUE - now) >> 63) &
                    // 1). The difference stays non-negative for any non-negative clock reading, so
                    // the last term is 0 and the first eight key bytes are the big-endian bytes of
                    // the mixLong result.
                    System.arraycopy(longToBytes(mixLong(magicConstant()) ^ upperBound - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    // out of range: throws, so the loop fills in the remaining key bytes
                    key[16] = -50;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            // Runs on every exit from the loop, so bytes 8 to 15 always end as zero and only the
            // first eight bytes vary.
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words, as for a 16-byte
        // AES key.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        expansion: while (true) {
            if (expandState != 0) {
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                continue;
            }
            loading: while (true) {
                int loadState = 0;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState = 2;
                                if (byteIndex < 16) {
                                    // Precedence makes the index ((wordIndex >> 2) * 4 +
                                    // wordIndex) & 3, which equals wordIndex for the words 0 to 3
                                    // loaded here. Each word is little-endian: key bytes b0 b1 b2
                                    // b3 give b0 | b1 << 8 | b2 << 16 | b3 << 24.
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    // This break leaves only the inner loop, so the loading loop
                                    // runs again with loadState reset to 0 and loads one word per
                                    // pass. Once byteIndex reaches 16 the test fails and control
                                    // falls through to the expansion.
                                    break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        // Shift binds looser than plus, so this is (rounds + 1) << 2 = 44.
                        int totalWords = rounds + 1 << 2;
                        for (int word = keyWords; word < totalWords; word++) {
                            int temp = roundKeys[(word - 1 >> 2) * 4 + (word - 1 & 3)];
                            if (word % keyWords == 0) {
                                // For every fourth word, the previous word is rotated, passed
                                // through the sbox and XORed with the next round constant. Word 4
                                // thus uses roundConstants[0] = 1 before being XORed with word 0.
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[word / keyWords - 1];
                            } else if (keyWords > 6 && word % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(word >> 2) * 4 + (word & 3)] = roundKeys[(word - keyWords >> 2) * 4 + (word - keyWords & 3)] ^ temp;
                        }
                        break loading;
                    }
                } catch (Exception e) {
                    continue expansion;
                }
            }
            break;
        }
        int[] seed = new int[4];
        seed[0] = 780507952;
        seed[1] = -583489397;
        seed[2] = 2127444967;
        seed[3] = -386452111;
        // The slot order is the layout decryptString reads: 0 is the sbox, 1 to 4 the round
        // tables, 5 the round keys and 6 the seed.
        Object[] built = new Object[7];
        built[0] = sbox;
        built[1] = te0;
        built[2] = te1;
        built[3] = te2;
        built[4] = te3;
        built[5] = roundKeys;
        built[6] = seed;
        tables = built;
    }
    
    /**
     * XORs each char of text with the keystream, so text must be a String and must be decoded from
     * the same calling class and method it was encoded for, because that caller's name changes the
     * keystream. Since XOR undoes itself, the same call on plain text yields the encoded form.
     */
    static final String decryptString(Object text) {
        if (tables == null) {
            initTables();
        }
        // the calling class and method seed the keystream
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Element 0 is getStackTrace and element 1 is this method, so element 2 names the frame
        // that called decryptString.
        int callerHash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int block0 = callerHash ^ seed[0];
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] te0 = (int[]) tables[1];
        int[] te1 = (int[]) tables[2];
        int[] te2 = (int[]) tables[3];
        int[] te3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) text).toCharArray();
        int state = 0;
        while (true) {
            if (state == 0) {
                try {
                    state++;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        if (index % 8 == 0) {
                            // encrypt the current block to get the next eight keystream chars
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int nextRound;
                            // Each pass applies two full rounds, at key offsets round and round +
                            // 4. Passes at 4, 12, 20 and 28 give eight rounds and leave round at
                            // 36 for the ninth round below.
                            for (round = 4; round < 36; round = nextRound + 4) {
                                int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff]
                                        ^ te3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff]
                                        ^ te3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff]
                                        ^ te3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff]
                                        ^ te3[s2 >>> 24] ^ roundKeys[round + 3];
                                nextRound = round + 4;
                                s0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                        ^ roundKeys[nextRound];
                                s1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                        ^ roundKeys[nextRound + 1];
                                s2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                        ^ roundKeys[nextRound + 2];
                                s3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                        ^ roundKeys[nextRound + 3];
                            }
                            int t0 = te0[s0 & 0xff] ^ te1[s1 >> 8 & 0xff] ^ te2[s2 >> 16 & 0xff] ^ te3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = te0[s1 & 0xff] ^ te1[s2 >> 8 & 0xff] ^ te2[s3 >> 16 & 0xff] ^ te3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = te0[s2 & 0xff] ^ te1[s3 >> 8 & 0xff] ^ te2[s0 >> 16 & 0xff] ^ te3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = te0[s3 & 0xff] ^ te1[s0 >> 8 & 0xff] ^ te2[s1 >> 16 & 0xff] ^ te3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int lastRound = round + 4;
                            // The tenth round uses the plain sbox without the mixing tables and
                            // keys 40 to 43. Its output replaces the block, so the next eight
                            // chars come from encrypting this result rather than the seed.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
                        }
                        int xorState = 0;
                        while (true) {
                            if (xorState == 0) {
                                try {
                                    xorState = 1;
                                    // Even positions take the high 16 bits of a block word and odd
                                    // positions the low 16 bits, which the char cast keeps. Index
                                    // 9 gives 9 % 8 = 1, the low half of block0 from the second
                                    // keystream block.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (block0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (block0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (block1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (block1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (block2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (block2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (block3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (block3 ^ chars[index]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    continue;
                                }
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    continue;
                }
            }
            // An empty input skips the block loop and returns an empty string, although the tables
            // and the stack are still read.
            return new String(chars);
        }
    }
    
}

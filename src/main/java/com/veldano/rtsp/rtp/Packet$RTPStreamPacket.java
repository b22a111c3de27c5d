/*
 * Turns a stored string back into plain text by XORing each character with a keystream made by
 * repeatedly block-encrypting a 128-bit state with table-driven rounds. On the first call,
 * decryptString runs initTables, which builds a byte substitution table, four 256-entry column
 * tables, 44 round-key words and a four-word counter key, and stores them all in cipherTables.
 * initTables gets its key from longToBytes, mixLong and defaultSeed, and expands it with
 * rotateRight and subWord. The state starts from a hash of the calling class and method, so a
 * given input decodes differently depending on the caller.
 */
package com.veldano.rtsp.rtp;

public class Packet$RTPStreamPacket {
    /**
     * Holds, by index, the substitution table (0), the four column tables (1 to 4), the round keys
     * (5) and the counter key (6); null until initTables first runs.
     */
    private static Object[] cipherTables;

    /**
     * Returns a plain right rotation because the first branch is always taken; for example, a
     * value of 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int base = value;
        int result = distance;
        int mixed = result + base >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int counter = 0;
            if (counter == 0) {
                counter++;
                result = base + mixed;
            }
        }
        return result;
    }

    // Applies the S-box to each byte of the word
    private static final int subWord(byte[] sbox, int word) {
        // The try block below always returns, since every index is masked to 0 through 255 and the
        // table has 256 entries.
        int result = sbox[10] << 16;
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                int fallbackAttempt = 0;
                while (fallbackAttempt == 0) {
                    try {
                        fallbackAttempt = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable ignored) {
                    }
                }
                return result;
            }
            try {
                attempt = 3;
                // The lower three bytes are masked with 0xff so a negative table byte cannot
                // sign-extend into higher bytes; the top byte needs no mask because shifting by 24
                // pushes the extension bits out.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Big-endian split: 0x0102030405060708L becomes the bytes 1, 2, 3, 4, 5, 6, 7, 8.
     */
    private static final byte[] longToBytes(long value) {
        return new byte[]{(byte) (int) (value >> 56 & 0xffL), (byte) (int) (value >> 48 & 0xffL),
                (byte) (int) (value >> 40 & 0xffL), (byte) (int) (value >> 32 & 0xffL),
                (byte) (int) (value >> 24 & 0xffL), (byte) (int) (value >> 16 & 0xffL),
                (byte) (int) (value >> 8 & 0xffL), (byte) (int) (value & 0xffL)};
    }

    // The division always fails, so the adjusted constant is returned
    private static final long mixLong(long seed) {
        // The seed argument does not affect the returned value, because both paths return only the
        // two fixed constants.
        long copy = seed;
        long result = 1992338662896998171L;
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                result += -351924201612370367L;
                return result;
            }
            try {
                attempt++;
                long quotient = seed / (seed - copy);
            } catch (Exception e) {
                continue;
            }
            return result;
        }
    }

    private static final long defaultSeed() {
        return -1125275456787440399L;
    }

    /**
     * Builds every table in cipherTables, so decryptString must not read cipherTables until this
     * has run.
     */
    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxTime = Long.MAX_VALUE;
        int power = 1;
        // Each step XORs the value with itself shifted left by one and with 283 when bit 7 was
        // set, which keeps the result within eight bits; starting from 1 the sequence runs 1, 3,
        // 5, 15.
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Entry 0 is set directly; the loop below writes only at indices taken from powers[0] to
        // powers[254].
        sbox[0] = 99;
        int attempt = 0;
        while (true) {
            if (attempt != 0) {
                break;
            }
            try {
                attempt = 1;
                for (int i = 0; i < 255; i++) {
                    int inverse = powers[255 - i];
                    int spread = inverse | inverse << 8;
                    sbox[powers[i]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // Each column word packs the substituted byte and its doubled form; table1 to
                // table3 hold the same word rotated left by 8, 16 and 24 bits.
                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xff;
                    int doubled = s << 1 ^ (s >>> 7) * 283;
                    int column = ((s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled) & ~0;
                    table0[i] = column;
                    // In Java an int shift distance is taken mod 32, so shifting right by -8 moves
                    // the bits by 24 and this line rotates left by 8.
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column << 24 | column >>> -24;
                }
                // Each constant is the previous one doubled with the same reduction, giving 1, 2,
                // 4, up to 128, then 256 XOR 283 = 27. The expansion reads only the first ten.
                int constant = 1;
                for (int i = 0; i < 30; i++) {
                    roundConstants[i] = constant;
                    constant = constant << 1 ^ (constant >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        // Key: first half derived from the seed, second half fixed
        byte[] key = new byte[16];
        // Bytes 8 to 15 of the key stay zero, because the array starts zeroed and the only values
        // written there are zero.
        int keyAttempt = 0;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                try {
                    keyAttempt = 1;
                    // For any non-negative current time, Long.MAX_VALUE minus the time is
                    // non-negative, so the shift by 63 gives 0 and the XOR leaves the derived
                    // bytes unchanged.
                    System.arraycopy(longToBytes(mixLong(defaultSeed()) ^ (maxTime - System.currentTimeMillis() >> 63 & 1L)), 0,
                            key, 0, 8);
                    key[16] = -15;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // With four key words, there are 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        outer: while (true) {
            if (expandAttempt != 0) {
                break;
            }
            int word;
            int offset;
            try {
                expandAttempt++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                continue;
            }
            fill: while (true) {
                int fillAttempt = 0;
                try {
                    // fillAttempt is reset on every pass of the fill loop, so each pass loads one
                    // key word until offset reaches 16 and then falls through to the expansion.
                    while (true) {
                        if (fillAttempt == 0) {
                            try {
                                fillAttempt = 2;
                                if (offset < 16) {
                                    // The words are read little-endian: key bytes 01 02 03 04 give
                                    // 0x04030201.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                continue;
                            }
                        }
                        int total = rounds + 1 << 2;
                        for (int w = keyWords; w < total; w++) {
                            // The index expression (w >> 2) * 4 + (w & 3) equals w itself, so this
                            // reads the previous word.
                            int temp = roundKeys[(w - 1 >> 2) * 4 + (w - 1 & 3)];
                            if (w % keyWords == 0) {
                                // Every fourth word is rotated by 8, substituted and mixed with
                                // constant w / 4 - 1; the branch for more than six key words is
                                // never taken here, because keyWords is 4.
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ roundConstants[w / keyWords - 1];
                            } else if (keyWords > 6 && w % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            // Each new word is the word four places back XORed with temp, filling
                            // words 4 to 43.
                            roundKeys[(w >> 2) * 4 + (w & 3)] = roundKeys[(w - keyWords >> 2) * 4 + (w - keyWords & 3)] ^ temp;
                        }
                        break fill;
                    }
                } catch (Exception e) {
                    continue outer;
                }
            }
            break;
        }
        // The counter key is all zero, so the XOR with it in decryptString leaves each state word
        // equal to the caller hash.
        int[] counterKey = new int[4];
        counterKey[0] = 0;
        counterKey[1] = 0;
        counterKey[2] = 0;
        counterKey[3] = 0;
        Object[] tables = new Object[7];
        tables[0] = sbox;
        tables[1] = table0;
        tables[2] = table1;
        tables[3] = table2;
        tables[4] = table3;
        tables[5] = roundKeys;
        tables[6] = counterKey;
        cipherTables = tables;
    }

    /**
     * Casting to String fails for any other type. An empty string skips the loop and comes back
     * empty. Running the result through again from the same caller restores the input, since the
     * keystream depends only on the caller.
     */
    static final String decryptString(Object encrypted) {
        if (cipherTables == null) {
            initTables();
        }
        // The keystream depends on the calling class and method
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and index 1 is this method, so index 2 names the method that
        // called decryptString.
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] counterKey = (int[]) cipherTables[6];
        int state0 = hashCode ^ counterKey[0];
        int state1 = hashCode ^ counterKey[1];
        int state2 = hashCode ^ counterKey[2];
        int state3 = hashCode ^ counterKey[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] table0 = (int[]) cipherTables[1];
        int[] table1 = (int[]) cipherTables[2];
        int[] table2 = (int[]) cipherTables[3];
        int[] table3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = ((String) encrypted).toCharArray();
        int attempt = 0;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt++;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // Every 8 characters the state is encrypted again to extend the keystream
                        if (index % 8 == 0) {
                            // The first four round keys are XORed in before any round runs.
                            int s0 = state0 ^ roundKeys[0];
                            int s1 = state1 ^ roundKeys[1];
                            int s2 = state2 ^ roundKeys[2];
                            int s3 = state3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two table rounds and advances round by 8, using keys
                            // 4 to 35 in eight rounds and leaving round at 36.
                            for (round = 4; round < 36; round = next + 4) {
                                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                        ^ table3[s3 >>> 24] ^ roundKeys[round];
                                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                        ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                        ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                        ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                        ^ table3[t3 >>> 24] ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                        ^ table3[t0 >>> 24] ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                        ^ table3[t1 >>> 24] ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                        ^ table3[t2 >>> 24] ^ roundKeys[next + 3];
                            }
                            // Ninth table round using keys 36 to 39.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                                    ^ table3[s3 >>> 24] ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                                    ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                                    ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                                    ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The last round uses only the substitution table and keys 40 to 43.
                            // Its output replaces the state, so each eight-character block
                            // encrypts the previous block's output.
                            state0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            state1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            state2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            state3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int xorAttempt = 0;
                        while (true) {
                            if (xorAttempt == 0) {
                                try {
                                    xorAttempt = 1;
                                    // Each state word covers two characters, high 16 bits first:
                                    // with state0 = 0x12345678, character 0 is XORed with 0x1234
                                    // and character 1 with 0x5678.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (state0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (state0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (state1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (state1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (state2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (state2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (state3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (state3 ^ chars[index]);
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
            // The characters were changed in place, so the new string is built from the same
            // array.
            return new String(chars);
        }
    }
}

/*
 * Decodes string constants by XORing each character with a key stream from an AES-style block
 * cipher. Its tables and key schedule are built once, on the first decrypt call, and kept in
 * tables. initTables derives the substitution box, four lookup tables and round constants,
 * assembles a 16-byte key and expands it with rotateWord and substituteWord. decrypt mixes the
 * caller's name hash into a stored seed and encrypts it repeatedly, producing 16 bytes for every
 * eight characters.
 */
package com.veldano.server;

/**
 * Decodes string constants. The key stream is seeded by the class and method
 * name of the caller, so each encoded string only decodes at its own call site.
 */
public class StringDecryptor {
    /**
     * Holds, in order, the substitution box, the four lookup tables, the 44 round-key words and
     * the four seed words; null until initTables runs.
     */
    private static Object[] tables;

    /**
     * Returns word rotated right by distance bits, because the first branch always runs. In key
     * expansion distance is 8, so 0xAABBCCDD becomes 0xDDAABBCC.
     */
    private static final int rotateWord(int word, int distance) {
        int pad = 0;
        int original = word;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int marker = 3;
            result = word >>> distance | word << -distance;
        } else {
            Object placeholder = null;
            int marker = 0;
            if (marker == 0) {
                marker++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word with its sbox entry and reassembles them in the same
     * positions. The indices are masked to 0..255, so with a 256-entry box the first attempt
     * returns and the state branch is never reached.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int pad = 0;
        int fallback = sbox[10] << 16;
        int state = 0;
        Throwable error = null;
        while (true) {
            if (state != 0) {
                Throwable previous = error;
                int retry = 0;
                Throwable retryError = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable t) {
                        retryError = t;
                    }
                }
                Throwable last = retryError;
                return fallback;
            }
            try {
                state = 3;
                fallback = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return fallback;
            } catch (Throwable t) {
                error = t;
            }
        }
    }

    /**
     * Ignores seed and returns a zero-length array.
     */
    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }

    /**
     * value - copy is zero, so the division throws ArithmeticException; the catch sets state, and
     * the next pass returns the sum of the two constants whatever the input.
     */
    private static final long mixLong(long value) {
        int pad = 0;
        long copy = value;
        long result = -2168150484684974577L;
        long shifted = result + copy >> 24;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception previous = error;
                int marker = 0;
                if (marker == 0) {
                    marker += 3;
                    result += -7945546375598173103L;
                } else {
                    Object placeholder = null;
                }
                return result;
            }
            try {
                state++;
                // divides by zero on purpose
                long quotient = value / (value - copy);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return result;
        }
    }

    private static final long constantLong() {
        return 5479049301519571892L;
    }

    /**
     * Builds every cipher table and the round keys, and publishes them only at the end by
     * assigning tables.
     */
    private static final void initTables() {
        int pad0 = 0;
        int pad1 = 0;
        // powers[i] is the i-th power of a generator in GF(2^8); each step multiplies by 3 as
        // power XOR its doubled and reduced value.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        sbox[0] = 99;
        int state = 0;
        Exception error = null;
        while (true) {
            if (state != 0) {
                Exception previous = error;
                break;
            }
            try {
                state = 1;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] is the inverse of powers[index] because the powers
                    // repeat every 255 steps; zero has no inverse, so sbox[0] is set above.
                    int inverse = powers[255 - index];
                    int spread = inverse | inverse << 8;
                    // spread copies the byte into 16 bits, so the right shifts by 4 to 7 act as
                    // left rotations of the low byte; XOR with the constant completes the affine
                    // step, and the byte cast keeps 8 bits.
                    sbox[powers[index]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    // column packs 3v, v, v and 2v from the high byte to the low byte; the other
                    // tables are byte rotations of it, so each round output word takes four
                    // lookups.
                    int doubled = value << 1 ^ (value >>> 7) * 283;
                    int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
                    table0[index] = column;
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                // The constants start at 1 and double in the field; a 16-byte key uses only the
                // first ten of the 30.
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    roundConstants[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                error = e;
                continue;
            }
            break;
        }
        // the copy always fails, so bytes 0..7 stay zero and 8..15 come from the fallback and finally blocks
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyError = null;
        try {
            while (true) {
                // Reached only after the copy has thrown; writes key[8] to key[11] and leaves the
                // loop.
                if (keyState != 0) {
                    Exception previous = keyError;
                    Exception last = previous;
                    key[8] = 76;
                    key[9] = 9;
                    key[10] = 126;
                    key[11] = 79;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(emptyBytes(mixLong(constantLong()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -76;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            // Runs whether or not the loop threw, completing the last four key bytes.
            key[12] = 123;
            key[13] = -19;
            key[14] = 27;
            key[15] = -76;
        }
        // Four key words give ten rounds and 44 round-key words: four per round plus four for the
        // initial key addition.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandError = null;
        // expand runs once; fill passes four times to load the key words, and on its fifth pass it
        // runs the expansion and leaves through break fill.
        expand: while (true) {
            if (expandState != 0) {
                Exception previous = expandError;
                break;
            }
            int wordIndex;
            int byteIndex;
            try {
                expandState++;
                wordIndex = 0;
                byteIndex = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            fill: while (true) {
                int fillState = 0;
                Exception fillError = null;
                try {
                    while (true) {
                        if (fillState == 0) {
                            try {
                                fillState = 2;
                                // Loads the key little-endian, four bytes per word and one word
                                // per pass; once byteIndex reaches 16, control falls through to
                                // the expansion.
                                if (byteIndex < 16) {
                                    roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                                            | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                                    byteIndex += 4;
                                    wordIndex++;
                                    break;
                                }
                            } catch (Exception e) {
                                fillError = e;
                                continue;
                            }
                        } else {
                            Exception previous = fillError;
                        }
                        // totalWords is (10 + 1) * 4 = 44. Each new word is the word four back XOR
                        // temp, and at every fourth position temp is rotated, substituted and
                        // XORed with a round constant, so position 4 uses roundConstants[0]. The
                        // keyWords > 6 branch is not taken when keyWords is 4.
                        int totalWords = rounds + 1 << 2;
                        for (int position = keyWords; position < totalWords; position++) {
                            int temp = roundKeys[(position - 1 >> 2) * 4 + (position - 1 & 3)];
                            if (position % keyWords == 0) {
                                temp = substituteWord(sbox, rotateWord(temp, 8)) ^ roundConstants[position / keyWords - 1];
                            } else if (keyWords > 6 && position % keyWords == 4) {
                                temp = substituteWord(sbox, temp);
                            }
                            roundKeys[(position >> 2) * 4 + (position & 3)] = roundKeys[(position - keyWords >> 2) * 4 + (position - keyWords & 3)] ^ temp;
                        }
                        break fill;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue expand;
                }
            }
            break;
        }
        // decrypt XORs each of these words with the caller hash to form the first input block.
        int[] seed = new int[4];
        seed[0] = 1251955977;
        seed[1] = -1634065523;
        seed[2] = 17265757;
        seed[3] = -955625881;
        Object[] built = new Object[7];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = seed;
        tables = built;
    }

    /**
     * encoded must be a String, or the cast throws ClassCastException. The characters are decoded
     * in the fresh array from toCharArray, so the argument is untouched. XOR with the same key
     * stream reverses itself, so the same routine also encodes.
     */
    public static final String decrypt(Object encoded) {
        int pad0 = 0;
        int pad1 = 0;
        if (tables == null) {
            initTables();
        }
        // Frame 2 is the caller when frame 0 is getStackTrace and frame 1 is this method; calling
        // decrypt through a helper method changes the hash and so the output.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        // The same hash goes into all four words, and the result is the cipher input for the first
        // eight characters.
        int block0 = hashCode ^ seed[0];
        int block1 = hashCode ^ seed[1];
        int block2 = hashCode ^ seed[2];
        int block3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] chars = ((String) encoded).toCharArray();
        int state = 0;
        Exception error = null;
        while (true) {
            if (state == 0) {
                try {
                    state++;
                    int length = chars.length;
                    int position = 0;
                    while (position < length) {
                        // a fresh cipher block for every eight characters
                        if (position % 8 == 0) {
                            int pad2 = 0;
                            int pad3 = 0;
                            int pad4 = 0;
                            int pad5 = 0;
                            // Initial key addition with round-key words 0 to 3.
                            int s0 = block0 ^ roundKeys[0];
                            int s1 = block1 ^ roundKeys[1];
                            int s2 = block2 ^ roundKeys[2];
                            int s3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass runs two table rounds, with keys at round and round + 4,
                            // for round values 4, 12, 20 and 28; that makes eight rounds and
                            // leaves round at 36.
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
                                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                        ^ roundKeys[next];
                                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                        ^ roundKeys[next + 1];
                                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                        ^ roundKeys[next + 2];
                                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // Ninth round, with round keys 36 to 39; the final round below uses
                            // only the sbox and round keys 40 to 43.
                            int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                                    ^ roundKeys[round];
                            int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The output overwrites block0 to block3, so the next eight characters
                            // use the encryption of this output rather than of the seed.
                            block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int step = 0;
                        Exception stepError = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 1;
                                    // Each block word supplies two characters, high 16 bits first.
                                    // Position 13 gives 13 % 8 = 5, the low half of block2 of the
                                    // second block; the char cast keeps 16 bits.
                                    switch (position % 8) {
                                        case 0:
                                            chars[position] = (char) (block0 >> 16 ^ chars[position]);
                                            break;
                                        case 1:
                                            chars[position] = (char) (block0 ^ chars[position]);
                                            break;
                                        case 2:
                                            chars[position] = (char) (block1 >> 16 ^ chars[position]);
                                            break;
                                        case 3:
                                            chars[position] = (char) (block1 ^ chars[position]);
                                            break;
                                        case 4:
                                            chars[position] = (char) (block2 >> 16 ^ chars[position]);
                                            break;
                                        case 5:
                                            chars[position] = (char) (block2 ^ chars[position]);
                                            break;
                                        case 6:
                                            chars[position] = (char) (block3 >> 16 ^ chars[position]);
                                            break;
                                        case 7:
                                            chars[position] = (char) (block3 ^ chars[position]);
                                            break;
                                        default:
                                            break;
                                    }
                                } catch (Exception e) {
                                    stepError = e;
                                    continue;
                                }
                            } else {
                                Exception previous = stepError;
                            }
                            position++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    error = e;
                    continue;
                }
            } else {
                Exception previous = error;
            }
            return new String(chars);
        }
    }
}

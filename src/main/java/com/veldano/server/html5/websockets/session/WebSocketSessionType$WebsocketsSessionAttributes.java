/*
 * Turns a string into another string by XOR with an AES-128 key stream. The key stream is seeded
 * from the hash of the calling class and method names. The first decrypt call runs
 * initCipherTables, which computes the S-box, four round tables and an expanded key. It stores
 * them in the cipherTables array, and every later call reads that shared array by fixed slot
 * numbers. Each run of 8 characters uses one 128-bit block of key stream. That block is produced
 * by encrypting the previous block, so characters have to be processed in order from index 0.
 */
package com.veldano.server.html5.websockets.session;

public class WebSocketSessionType$WebsocketsSessionAttributes {

    private static Object[] cipherTables;

    /**
     * Rotates value right by distance bits. Java masks int shift counts to five bits, so with
     * distance 8 the left shift by -8 is a shift by 24.
     */
    private static final int rotateRight(int value, int distance) {
        int base = value;
        int result = distance;
        int mixed = result + base >> 24;
        if (0 == 0) {
            result = value >>> distance | value << -distance;
        } else {
            int step = 0;
            if (step == 0) {
                step++;
                result = base + mixed;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of word with its S-box entry and keeps each byte in its
     * position. For example, byte 0 of the result is sbox[word & 0xff].
     */
    private static final int subWord(byte[] sbox, int word) {
        int result = sbox[10] << 16;
        int state = 0;
        Throwable failure = null;
        while (true) {
            if (state != 0) {
                int retry = 0;
                Throwable retryFailure = null;
                while (retry == 0) {
                    try {
                        retry = 2;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable t) {
                        retryFailure = t;
                    }
                }
                return result;
            }
            try {
                state = 3;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable t) {
                failure = t;
            }
        }
    }

    private static final byte[] emptyByteArray(long value) {
        return new byte[] {};
    }

    /**
     * The result never depends on value. The division always sees a zero divisor, so the second
     * pass adds the second constant to the first and returns that sum.
     */
    private static final long probeLong(long value) {
        long divisorBase = value;
        long result = 527067016757653954L;
        long mixed = result + divisorBase >> 24;
        int state = 0;
        Exception failure = null;
        while (true) {
            if (state != 0) {
                int step = 0;
                if (step == 0) {
                    step += 3;
                    result += 3747585222601516277L;
                }
                return result;
            }
            try {
                state++;
                // divides by zero, so the branch above runs on the next pass
                long quotient = value / (value - divisorBase);
            } catch (Exception e) {
                failure = e;
                continue;
            }
            return result;
        }
    }

    private static final long seedConstant() {
        return -4642646625112228912L;
    }

    /**
     * Builds every table and the round keys, then publishes them together in one assignment to
     * cipherTables.
     */
    private static final void initCipherTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] te0 = new int[256];
        int[] te1 = new int[256];
        int[] te2 = new int[256];
        int[] te3 = new int[256];
        int[] rcon = new int[30];
        long maxValue = Long.MAX_VALUE;
        int x = 1;
        // powers[n] is 3 to the power n in GF(2^8), and 283 is the reduction polynomial 0x11B. x ^
        // 2x multiplies by 3, giving 1, 3, 5, 15, and so on.
        for (int n = 0; n < 256; n++) {
            powers[n] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its entry is set directly to the affine constant
        // instead of being reached by the loop.
        sbox[0] = 99;
        int tableState = 0;
        Exception tableFailure = null;
        while (true) {
            if (tableState != 0) {
                break;
            }
            try {
                tableState = 1;
                // Since 3^255 = 1, the inverse of powers[n] is powers[255 - n]. Duplicating the
                // byte into spread lets the right shifts act as byte rotations for the affine
                // step, and the byte cast drops the upper copy.
                for (int n = 0; n < 255; n++) {
                    int inverse = powers[255 - n];
                    int spread = inverse | inverse << 8;
                    sbox[powers[n]] = (byte) (spread ^ (spread >> 4 ^ spread >> 5 ^ spread >> 6 ^ spread >> 7) ^ 0x63);
                }
                // Each table entry merges the substitution with the column mix. From high byte to
                // low, column packs 3s, s, s and 2s. te1, te2 and te3 are column rotated left by
                // 8, 16 and 24 bits, because the negative shift counts are masked to 24, 16 and 8.
                for (int n = 0; n < 256; n++) {
                    int s = sbox[n] & 0xff;
                    int doubled = s << 1 ^ (s >>> 7) * 283;
                    int column = ((s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled) & ~0;
                    te0[n] = column;
                    te1[n] = column << 8 | column >>> -8;
                    te2[n] = column << 16 | column >>> -16;
                    te3[n] = column << 24 | column >>> -24;
                }
                // Round constants double in the field. For example, r = 128 becomes 256 ^ 283 =
                // 27.
                int r = 1;
                for (int n = 0; n < 30; n++) {
                    rcon[n] = r;
                    r = r << 1 ^ (r >>> 7) * 283;
                }
            } catch (Exception e) {
                tableFailure = e;
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        int keyState = 0;
        Exception keyFailure = null;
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
                    // the copy from the empty array fails, so the branch above runs
                    System.arraycopy(emptyByteArray(probeLong(seedConstant()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = 0;
                    break;
                } catch (Exception e) {
                    keyFailure = e;
                }
            }
        } finally {
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        // A 16-byte key is four 32-bit words, which gives 10 rounds and (10 + 1) * 4 = 44
        // round-key words. decrypt reads up to roundKeys[43].
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandState = 0;
        Exception expandFailure = null;
        expansion: while (true) {
            if (expandState != 0) {
                break;
            }
            int word;
            int offset;
            try {
                expandState++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expandFailure = e;
                continue;
            }
            // Each pass loads one key word and then restarts, so four passes fill roundKeys[0..3].
            // Once offset reaches 16 the if test fails and control falls through to the expansion
            // loop.
            loadWords: while (true) {
                int loadState = 0;
                Exception loadFailure = null;
                try {
                    while (true) {
                        if (loadState == 0) {
                            try {
                                loadState = 2;
                                if (offset < 16) {
                                    // Packs the bytes little-endian, so key[offset] becomes the
                                    // low byte. For word 0 to 3 the index expression works out to
                                    // word itself.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                loadFailure = e;
                                continue;
                            }
                        }
                        int total = rounds + 1 << 2;
                        // Each new word is the word four positions back XOR temp. At every
                        // multiple of four, temp is rotated, substituted and XORed with a round
                        // constant: n = 4 uses rcon[0], and n = 40 uses rcon[9]. On a
                        // little-endian word, the right rotation by 8 moves byte 1 into byte 0.
                        for (int n = keyWords; n < total; n++) {
                            int temp = roundKeys[(n - 1 >> 2) * 4 + (n - 1 & 3)];
                            if (n % keyWords == 0) {
                                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[n / keyWords - 1];
                            } else if (keyWords > 6 && n % keyWords == 4) {
                                temp = subWord(sbox, temp);
                            }
                            roundKeys[(n >> 2) * 4 + (n & 3)] = roundKeys[(n - keyWords >> 2) * 4 + (n - keyWords & 3)] ^ temp;
                        }
                        break loadWords;
                    }
                } catch (Exception e) {
                    expandFailure = e;
                    continue expansion;
                }
            }
            break;
        }
        int[] seed = new int[4];
        seed[0] = 0;
        seed[1] = 0;
        seed[2] = 0;
        seed[3] = 0;
        // decrypt depends on this slot order: 0 is the S-box, 1 to 4 are te0 to te3, 5 is the
        // round keys and 6 is the seed.
        Object[] tables = new Object[7];
        tables[0] = sbox;
        tables[1] = te0;
        tables[2] = te1;
        tables[3] = te2;
        tables[4] = te3;
        tables[5] = roundKeys;
        tables[6] = seed;
        // Assigned only after every table is filled, so the null check in decrypt does not see a
        // half-built array through this field.
        cipherTables = tables;
    }

    /**
     * The input must be a String, or the cast throws ClassCastException. Because XOR is its own
     * inverse, the same call encodes and decodes, provided the same caller makes both calls.
     */
    static final String decrypt(Object input) {
        if (cipherTables == null) {
            // init the tables
            initCipherTables();
        }

        // Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller. The same
        // input called from a different class or method therefore gives different output. For a
        // static field initializer the method name is <clinit>.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

        // get the caller stack info
        int callerHash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();

        // get the seed values
        int[] seed = (int[]) cipherTables[6];
        // build keys
        int block0 = callerHash ^ seed[0];
        // Together with block0, these four words form the first 128-bit block. Each word is the
        // caller hash XOR one seed word.
        int block1 = callerHash ^ seed[1];
        int block2 = callerHash ^ seed[2];
        int block3 = callerHash ^ seed[3];
        int[] roundKeys = (int[]) cipherTables[5];
        int[] te0 = (int[]) cipherTables[1];
        int[] te1 = (int[]) cipherTables[2];
        int[] te2 = (int[]) cipherTables[3];
        int[] te3 = (int[]) cipherTables[4];
        byte[] sbox = (byte[]) cipherTables[0];
        char[] chars = ((String) input).toCharArray();
        int outerState = 0;
        Exception outerFailure = null;
        while (true) {
            if (outerState == 0) {
                try {
                    outerState++;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // A fresh key-stream block is produced before index 0, 8, 16 and so on. It
                        // comes from encrypting the current four block words, which start from the
                        // caller hash and are then replaced by each output, so each block feeds
                        // the next.
                        if (index % 8 == 0) {
                            // encrypt the counter block for the next 8 chars
                            int t0 = block0 ^ roundKeys[0];
                            int t1 = block1 ^ roundKeys[1];
                            int t2 = block2 ^ roundKeys[2];
                            int t3 = block3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two rounds, first u from t and then t from u. round
                            // takes the values 4, 12, 20 and 28, so these 8 rounds use keys 4 to
                            // 35, and round ends at 36.
                            for (round = 4; round < 36; round = next + 4) {
                                int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff]
                                        ^ te3[t3 >>> 24] ^ roundKeys[round];
                                int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff]
                                        ^ te3[t0 >>> 24] ^ roundKeys[round + 1];
                                int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff]
                                        ^ te3[t1 >>> 24] ^ roundKeys[round + 2];
                                int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff]
                                        ^ te3[t2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                t0 = te0[u0 & 0xff] ^ te1[u1 >> 8 & 0xff] ^ te2[u2 >> 16 & 0xff] ^ te3[u3 >>> 24]
                                        ^ roundKeys[next];
                                t1 = te0[u1 & 0xff] ^ te1[u2 >> 8 & 0xff] ^ te2[u3 >> 16 & 0xff] ^ te3[u0 >>> 24]
                                        ^ roundKeys[next + 1];
                                t2 = te0[u2 & 0xff] ^ te1[u3 >> 8 & 0xff] ^ te2[u0 >> 16 & 0xff] ^ te3[u1 >>> 24]
                                        ^ roundKeys[next + 2];
                                t3 = te0[u3 & 0xff] ^ te1[u0 >> 8 & 0xff] ^ te2[u1 >> 16 & 0xff] ^ te3[u2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // Ninth round, using keys 36 to 39, with the values left in round by
                            // the loop.
                            int u0 = te0[t0 & 0xff] ^ te1[t1 >> 8 & 0xff] ^ te2[t2 >> 16 & 0xff] ^ te3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = te0[t1 & 0xff] ^ te1[t2 >> 8 & 0xff] ^ te2[t3 >> 16 & 0xff] ^ te3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = te0[t2 & 0xff] ^ te1[t3 >> 8 & 0xff] ^ te2[t0 >> 16 & 0xff] ^ te3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = te0[t3 & 0xff] ^ te1[t0 >> 8 & 0xff] ^ te2[t1 >> 16 & 0xff] ^ te3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The final round uses only the S-box, with no column mix, and keys 40
                            // to 43. Its output becomes both the key stream and the input for the
                            // next block.
                            block0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                            block1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                            block2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                            block3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int charState = 0;
                        Exception charFailure = null;
                        while (true) {
                            if (charState == 0) {
                                try {
                                    charState = 1;
                                    // xor each char with 16 bits of the key stream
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
                                    charFailure = e;
                                    continue;
                                }
                            }
                            index++;
                            break;
                        }
                    }
                } catch (Exception e) {
                    outerFailure = e;
                    continue;
                }
            }
            // Builds the result from the array modified in place. Characters not covered by a
            // thrown exception keep their input values.
            return new String(chars);
        }
    }
}

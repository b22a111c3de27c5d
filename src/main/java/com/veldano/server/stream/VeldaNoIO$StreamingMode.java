/*
 * Turns a string into another by XORing each character with a keystream, so applying it twice from
 * the same caller gives back the input. initTables builds an AES-128 S-box, four encryption lookup
 * tables and an expanded key, and stores them with a fixed four-word seed in the static tables
 * array. decrypt runs initTables while tables is still null, then mixes a hash of its caller's
 * class and method name into the seed to form a 128-bit state. It encrypts that state with the
 * tables every 8 characters and takes 16 bits of state per character. rotateRight, substituteWord,
 * longToBytes, mixLong and getConstant are called only during that setup.
 */
package com.veldano.server.stream;

public class VeldaNoIO$StreamingMode {

    // lookup tables built once by initTables()
    private static Object[] tables;

    /**
     * Rotates value right by distance bits within 32 bits; Java masks shift counts to five bits,
     * so value << -distance shifts left by 32 - distance. Example: rotateRight(0x11223344, 8)
     * gives 0x44112233, which in the little-endian key words used here is the AES RotWord step.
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
     * Passes each of the four bytes of word through sbox and puts each result back at the same
     * byte position, as SubWord in the AES key schedule. The low three lookups are masked with
     * 0xff to undo sign extension of the byte; the top one needs no mask because the shift by 24
     * discards the extended bits. Indices are always 0..255, so sbox needs 256 entries.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int result = sbox[10] << 16;
        boolean failed = false;
        while (true) {
            if (failed) {
                boolean done = false;
                while (!done) {
                    try {
                        done = true;
                        return sbox[word & 0x7f] >> 8;
                    } catch (Throwable ignored) {
                    }
                }
                return result;
            }
            try {
                failed = true;
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8
                        | (sbox[word >> 16 & 0xff] & 0xff) << 16 | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable ignored) {
            }
        }
    }

    private static final byte[] longToBytes(long value) {
        return new byte[]{};
    }

    private static final long mixLong(long seed) {
        long original = seed;
        long result = 7509556844475170141L;
        boolean failed = false;
        while (true) {
            // The catch in the try below restarts the loop with failed set, and this branch adds
            // the second constant to result and returns, so the output does not depend on seed.
            if (failed) {
                int counter = 0;
                if (counter == 0) {
                    counter += 3;
                    result += 4042203448148304902L;
                }
                return result;
            }
            try {
                failed = true;
                // always divides by zero
                long quotient = seed / (seed - original);
            } catch (Exception e) {
                continue;
            }
            return result;
        }
    }

    private static final long getConstant() {
        return 7225512176969198047L;
    }

    // builds the S-box, round tables and expanded key used by decrypt()
    private static final void initTables() {
        // Table setup must finish before the key step, because the key expansion below reads sbox
        // and rcon.
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        long maxValue = Long.MAX_VALUE;
        int x = 1;
        // powers[i] becomes 3^i in GF(2^8): each step XORs x with its double, where the double is
        // x << 1 reduced by 283 (0x11B, the AES field polynomial) when bit 7 was set. Example: 1,
        // 3, 5, 15, 17, and so on.
        for (int i = 0; i < 256; i++) {
            powers[i] = x;
            x ^= x << 1 ^ (x >>> 7) * 283;
        }
        // Zero has no multiplicative inverse and is not a power of 3, so its S-box entry, 0x63, is
        // set directly; the loop below fills the other 255 entries.
        sbox[0] = 99;
        boolean tablesDone = false;
        while (true) {
            if (tablesDone) {
                break;
            }
            try {
                tablesDone = true;
                // powers[255 - i] is the inverse of powers[i] because 3^255 = 1. Copying the byte
                // into both halves of word lets the right shifts by 4 to 7 act as left rotations
                // by 4 to 1 of the byte, which gives the AES affine transform; the byte cast keeps
                // the low 8 bits.
                for (int i = 0; i < 255; i++) {
                    int power = powers[255 - i];
                    int word = power | power << 8;
                    sbox[powers[i]] = (byte) (word ^ (word >> 4 ^ word >> 5 ^ word >> 6 ^ word >> 7) ^ 0x63);
                }
                // Each column packs the MixColumns multiples of S(i) into one little-endian word:
                // 2·s in the low byte, s in the next two, and 3·s (s ^ doubled) in the top. table1
                // to table3 are that word rotated left by 8, 16 and 24 bits (>>> -8 is >>> 24), so
                // a round needs four lookups per output word.
                for (int i = 0; i < 256; i++) {
                    int s = sbox[i] & 0xff;
                    int doubled = s << 1 ^ (s >>> 7) * 283;
                    int column = ((s ^ doubled) << 24 ^ s << 16 ^ s << 8 ^ doubled) & ~0;
                    table0[i] = column;
                    table1[i] = column << 8 | column >>> -8;
                    table2[i] = column << 16 | column >>> -16;
                    table3[i] = column << 24 | column >>> -24;
                }
                // rcon[j] is 2^j in the same field: 1, 2, 4 up to 0x80, then 0x1B after the
                // reduction. For a 4-word key only rcon[0..9] are read, since i / 4 - 1 reaches 9
                // at i = 40.
                int r = 1;
                for (int i = 0; i < 30; i++) {
                    rcon[i] = r;
                    r = r << 1 ^ (r >>> 7) * 283;
                }
            } catch (Exception e) {
                continue;
            }
            break;
        }
        byte[] key = new byte[16];
        boolean keyFailed = false;
        try {
            while (true) {
                if (keyFailed) {
                    key[8] = 100;
                    key[9] = 70;
                    key[10] = 45;
                    key[11] = 10;
                    break;
                }
                // longToBytes yields an empty array, so the 8-byte copy throws
                // IndexOutOfBoundsException. The catch swallows it, and the next pass takes the
                // keyFailed branch, which sets bytes 8 to 11 and leaves bytes 0 to 7 at zero. The
                // finally then sets bytes 12 to 15.
                try {
                    keyFailed = true;
                    System.arraycopy(longToBytes(mixLong(getConstant()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = -33;
                    break;
                } catch (Exception e) {
                }
            }
        } finally {
            key[12] = -28;
            key[13] = -126;
            key[14] = 41;
            key[15] = -33;
        }
        // AES-128 layout: 4 key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        boolean expansionStarted = false;
        outer: while (true) {
            if (expansionStarted) {
                break;
            }
            int word;
            int offset;
            try {
                expansionStarted = true;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                continue;
            }
            // Each pass of this loop either loads one little-endian key word (key[offset] is its
            // lowest byte) and goes round again, or, once offset reaches 16 after four loads, runs
            // the expansion and leaves. attempted is reset on every pass, so the load branch is
            // tried again each time.
            load: while (true) {
                boolean attempted = false;
                try {
                    while (true) {
                        if (!attempted) {
                            try {
                                attempted = true;
                                if (offset < 16) {
                                    // Because + binds tighter than &, the index is ((word >> 2) *
                                    // 4 + word) & 3, which equals word for the four words 0..3
                                    // loaded here.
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
                        // AES key expansion over i = 4..43, where (i >> 2) * 4 + (i & 3) equals i.
                        // Every fourth word gets RotWord, SubWord and the round constant, and each
                        // word is the word four back XOR temp. The keyWords > 6 branch is the
                        // extra SubWord step of 256-bit keys.
                        for (int i = keyWords; i < total; i++) {
                            int temp = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            if (i % keyWords == 0) {
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[i / keyWords - 1];
                            } else if (keyWords > 6 && i % keyWords == 4) {
                                temp = substituteWord(sbox, temp);
                            }
                            roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    continue outer;
                }
            }
            break;
        }
        // Fixed 128-bit base for the keystream state; decrypt XORs its caller hash into every
        // word.
        int[] seed = new int[4];
        seed[0] = -312937148;
        seed[1] = 1620805163;
        seed[2] = -367191712;
        seed[3] = 820944346;
        // decrypt reads tables by position: 0 S-box, 1 to 4 round tables, 5 round keys, 6 seed.
        // tables is assigned only after all seven slots are filled.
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

    // the keystream is seeded from the calling class and method name
    static final String decrypt(Object obj) {
        if (tables == null) {
            initTables();
        }
        // Index 2 is normally the method that called decrypt, so the keystream depends on that
        // class and method name; moving a call into another method, or renaming either, changes
        // the output for the same input.
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] seed = (int[]) tables[6];
        int s0 = hashCode ^ seed[0];
        int s1 = hashCode ^ seed[1];
        int s2 = hashCode ^ seed[2];
        int s3 = hashCode ^ seed[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // obj must be a String; its chars are XORed in place, and a new String is built from them.
        char[] chars = ((String) obj).toCharArray();
        boolean started = false;
        while (true) {
            if (!started) {
                try {
                    started = true;
                    int length = chars.length;
                    int index = 0;
                    while (index < length) {
                        // encrypt the state again every 8 characters
                        if (index % 8 == 0) {
                            // Initial AddRoundKey with round keys 0 to 3.
                            int t0 = s0 ^ roundKeys[0];
                            int t1 = s1 ^ roundKeys[1];
                            int t2 = s2 ^ roundKeys[2];
                            int t3 = s3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each iteration does two full rounds, using keys at round and round +
                            // 4. round takes the values 4, 12, 20 and 28, so the loop does 8
                            // rounds and exits with round = 36. Each output word takes state bytes
                            // along a diagonal (ShiftRows) and XORs their table lookups (SubBytes
                            // and MixColumns) with one round-key word.
                            for (round = 4; round < 36; round = next + 4) {
                                int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff]
                                        ^ table3[t3 >>> 24] ^ roundKeys[round];
                                int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff]
                                        ^ table3[t0 >>> 24] ^ roundKeys[round + 1];
                                int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff]
                                        ^ table3[t1 >>> 24] ^ roundKeys[round + 2];
                                int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff]
                                        ^ table3[t2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                t0 = table0[u0 & 0xff] ^ table1[u1 >> 8 & 0xff] ^ table2[u2 >> 16 & 0xff] ^ table3[u3 >>> 24]
                                        ^ roundKeys[next];
                                t1 = table0[u1 & 0xff] ^ table1[u2 >> 8 & 0xff] ^ table2[u3 >> 16 & 0xff] ^ table3[u0 >>> 24]
                                        ^ roundKeys[next + 1];
                                t2 = table0[u2 & 0xff] ^ table1[u3 >> 8 & 0xff] ^ table2[u0 >> 16 & 0xff] ^ table3[u1 >>> 24]
                                        ^ roundKeys[next + 2];
                                t3 = table0[u3 & 0xff] ^ table1[u0 >> 8 & 0xff] ^ table2[u1 >> 16 & 0xff] ^ table3[u2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // Ninth full round, using keys 36 to 39.
                            int u0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                                    ^ roundKeys[round];
                            int u1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int u2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int u3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                                    ^ roundKeys[round + 3];
                            // The final round has no MixColumns, so it uses the S-box alone with
                            // keys 40 to 43, completing 10 rounds; the new state is both the
                            // keystream and the next block's input.
                            int last = round + 4;
                            s0 = sbox[u0 & 0xff] & 0xff ^ (sbox[u1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u3 >>> 24] << 24 ^ roundKeys[last + 0];
                            s1 = sbox[u1 & 0xff] & 0xff ^ (sbox[u2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u0 >>> 24] << 24 ^ roundKeys[last + 1];
                            s2 = sbox[u2 & 0xff] & 0xff ^ (sbox[u3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u1 >>> 24] << 24 ^ roundKeys[last + 2];
                            s3 = sbox[u3 & 0xff] & 0xff ^ (sbox[u0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[u1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[u2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        boolean applied = false;
                        while (true) {
                            if (!applied) {
                                try {
                                    applied = true;
                                    // Each 32-bit state word supplies two chars: its high 16 bits
                                    // for the even slot and its low 16 bits for the odd one, and
                                    // the char cast keeps 16 bits. Example: index 5 uses the low
                                    // half of s2, and index 8 first encrypts the state again.
                                    switch (index % 8) {
                                        case 0:
                                            chars[index] = (char) (s0 >> 16 ^ chars[index]);
                                            break;
                                        case 1:
                                            chars[index] = (char) (s0 ^ chars[index]);
                                            break;
                                        case 2:
                                            chars[index] = (char) (s1 >> 16 ^ chars[index]);
                                            break;
                                        case 3:
                                            chars[index] = (char) (s1 ^ chars[index]);
                                            break;
                                        case 4:
                                            chars[index] = (char) (s2 >> 16 ^ chars[index]);
                                            break;
                                        case 5:
                                            chars[index] = (char) (s2 ^ chars[index]);
                                            break;
                                        case 6:
                                            chars[index] = (char) (s3 >> 16 ^ chars[index]);
                                            break;
                                        case 7:
                                            chars[index] = (char) (s3 ^ chars[index]);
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
            return new String(chars);
        }
    }
}

/*
 * Turns an encoded string back into text by XORing its chars with a keystream made by an AES-style
 * 128-bit block cipher. initTables builds the S-box, four column lookup tables, round constants,
 * the expanded round keys and a zero starting block, then stores them in the static tables array.
 * decryptString calls initTables while tables is null, seeds its state from the hash of the
 * calling class and method names, and encrypts that state once per 8 chars. rotateRight and
 * substituteWord serve the key schedule, and emptyBytes, scrambleLong and seedValue feed the
 * key-bytes step.
 */
package com.veldano.server.secondscreen.io;

public class BMStream$BMPacket
{
    /**
     * Null until initTables stores its finished array; decryptString reads it by position: 0
     * S-box, 1 to 4 lookup tables, 5 round keys, 6 starting block.
     */
    private static Object[] tables;
    
    /**
     * Always takes the first branch, so the result is value rotated right by distance bits; for
     * example 0x11223344 rotated by 8 gives 0x44112233.
     */
    private static final int rotateRight(int value, int distance) {
        int unused = 0;
        int original = value;
        int result = distance;
        int mixed = result + original >> 24;
        if (0 == 0) {
            int state = 3;
            // Java uses only the low five bits of a shift count, so << -distance acts as << (32 -
            // distance) and the two halves join into a rotation.
            result = value >>> distance | value << -distance;
        } else {
            Object nothing = null;
            int state = 0;
            if (state == 0) {
                state++;
                result = original + mixed;
            } else {
                Object other = null;
            }
        }
        return result;
    }
    
    /**
     * Replaces each of the four bytes of word with its S-box entry, keeping byte positions; the
     * first try returns directly.
     */
    private static final int substituteWord(byte[] sbox, int word) {
        int unused = 0;
        int result = sbox[10] << 16;
        int attempt = 0;
        Throwable error = null;
        while (true) {
            if (attempt != 0) {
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
                Throwable lastError = retryError;
                return result;
            }
            try {
                attempt = 3;
                // Each index is masked to 0..255 and the lower three results are masked to drop
                // sign extension; the top byte needs no mask because << 24 pushes the extended
                // bits out of the int.
                result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                        | sbox[word >> 24 & 0xff] << 24;
                return result;
            } catch (Throwable t) {
                error = t;
            }
        }
    }
    
    /**
     * Returns a zero-length array whatever the seed is.
     */
    private static final byte[] emptyBytes(long seed) {
        return new byte[]{};
    }
    
    /**
     * The division in the try always fails because value - original is zero, so the catch sets
     * error and loops into the attempt branch, which returns the first constant plus the second
     * whatever value is.
     */
    private static final long scrambleLong(long value) {
        int unused = 0;
        long original = value;
        long result = 5883517580209309242L;
        long mixed = result + original >> 24;
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt != 0) {
                Exception previous = error;
                int state = 0;
                if (state == 0) {
                    state += 3;
                    result += -7501474790172109502L;
                } else {
                    Object nothing = null;
                }
                return result;
            }
            try {
                attempt++;
                // divides by zero on purpose
                long quotient = value / (value - original);
            } catch (Exception e) {
                error = e;
                continue;
            }
            return result;
        }
    }
    
    private static final long seedValue() {
        return -357978110821036500L;
    }
    
    /**
     * Fills the tables once; decryptString is the caller, and the order below matters because the
     * lookup tables read the S-box and the key schedule reads both the S-box and the round
     * constants.
     */
    private static final void initTables() {
        int unused = 0;
        int unusedToo = 0;
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] rcon = new int[30];
        long maxValue = Long.MAX_VALUE;
        int power = 1;
        for (int index = 0; index < 256; index++) {
            // powers[i] holds 3 raised to i in the byte field, since each step XORs power with its
            // doubled, reduced self: 1, 3, 5, 15, and so on.
            powers[index] = power;
            power ^= power << 1 ^ (power >>> 7) * 283;
        }
        // Zero has no inverse and never appears among the powers, so the loop below leaves this
        // entry to be set here.
        sbox[0] = 99;
        int attempt = 0;
        Exception error = null;
        // S-box, lookup tables and round constants
        while (true) {
            if (attempt != 0) {
                Exception previous = error;
                break;
            }
            try {
                attempt = 1;
                for (int index = 0; index < 255; index++) {
                    // powers[255 - index] times powers[index] gives powers[255], which equals 1,
                    // so this is the inverse of powers[index]; index 0 reads powers[255], which is
                    // 1 again.
                    int inverse = powers[255 - index];
                    int doubled = inverse | inverse << 8;
                    // Copying the byte into bits 8 to 15 lets the right shifts act as left
                    // rotations. For index 0: doubled is 0x101, the shifts XOR to 0x1E, and 0x11F
                    // ^ 0x63 cast to a byte gives sbox[1] = 0x7C.
                    sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
                }
                for (int index = 0; index < 256; index++) {
                    int value = sbox[index] & 0xff;
                    // Doubles value in the field, reducing by 283 when bit 7 was set, so 0x80
                    // becomes 0x1B.
                    int times2 = value << 1 ^ (value >>> 7) * 283;
                    // Bytes from low to high are 2v, v, v and 3v; for v = 1 that gives 0x03010102.
                    int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
                    table0[index] = column;
                    // The other three tables are the same column rotated left by 8, 16 and 24
                    // bits, so each round can do one lookup per byte; a shift by -8 acts as a
                    // shift by 24.
                    table1[index] = column << 8 | column >>> -8;
                    table2[index] = column << 16 | column >>> -16;
                    table3[index] = column << 24 | column >>> -24;
                }
                int roundConstant = 1;
                for (int index = 0; index < 30; index++) {
                    // Successive doublings: 1, 2, 4 up to 0x80, then 0x1B and 0x36. The schedule
                    // below reads entries 0 to 9.
                    rcon[index] = roundConstant;
                    roundConstant = roundConstant << 1 ^ (roundConstant >>> 7) * 283;
                }
            } catch (Exception e) {
                error = e;
                continue;
            }
            break;
        }
        // key bytes
        byte[] key = new byte[16];
        int keyAttempt = 0;
        Exception keyError = null;
        try {
            while (true) {
                if (keyAttempt != 0) {
                    Exception previous = keyError;
                    Exception cause = previous;
                    key[8] = 0;
                    key[9] = 0;
                    key[10] = 0;
                    key[11] = 0;
                    break;
                }
                try {
                    keyAttempt = 1;
                    System.arraycopy(emptyBytes(scrambleLong(seedValue()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                    key[16] = 0;
                    break;
                } catch (Exception e) {
                    keyError = e;
                }
            }
        } finally {
            // Runs on every path out of the key block, so the last four key bytes are written as
            // zero.
            key[12] = 0;
            key[13] = 0;
            key[14] = 0;
            key[15] = 0;
        }
        int keyWords = 4;
        // Four key words give 10 rounds, and 11 round keys of 4 words make 44 ints.
        int rounds = keyWords + 6;
        int[] roundKeys = new int[(rounds + 1) * 4];
        int expandAttempt = 0;
        Exception expandError = null;
        // key schedule
        expand: while (true) {
            if (expandAttempt != 0) {
                Exception previous = expandError;
                break;
            }
            int word;
            int offset;
            try {
                expandAttempt++;
                word = 0;
                offset = 0;
            } catch (Exception e) {
                expandError = e;
                continue;
            }
            load: while (true) {
                int step = 0;
                Exception stepError = null;
                try {
                    while (true) {
                        if (step == 0) {
                            try {
                                step = 2;
                                if (offset < 16) {
                                    // Packs four key bytes little-endian into one word: bytes 01
                                    // 02 03 04 become 0x04030201. Each pass through the load loop
                                    // stores one word, until offset reaches 16.
                                    roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                            | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                                    offset += 4;
                                    word++;
                                    break;
                                }
                            } catch (Exception e) {
                                stepError = e;
                                continue;
                            }
                        } else {
                            Exception previous = stepError;
                        }
                        // + binds before <<, so this is (10 + 1) * 4 = 44.
                        int total = rounds + 1 << 2;
                        for (int index = keyWords; index < total; index++) {
                            int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                            if (index % keyWords == 0) {
                                // At the start of each 4-word block the previous word is rotated
                                // by one byte, passed through the S-box and XORed with a round
                                // constant: index 4 uses rcon[0] = 1, index 40 uses rcon[9].
                                temp = substituteWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
                            } else if (keyWords > 6 && index % keyWords == 4) {
                                temp = substituteWord(sbox, temp);
                            }
                            // Both index expressions reduce to the plain index, so word i becomes
                            // word i - 4 XOR temp.
                            roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                        }
                        break load;
                    }
                } catch (Exception e) {
                    expandError = e;
                    continue expand;
                }
            }
            break;
        }
        // Starting block of four zero words; decryptString XORs the caller hash into it.
        int[] iv = new int[4];
        iv[0] = 0;
        iv[1] = 0;
        iv[2] = 0;
        iv[3] = 0;
        Object[] built = new Object[7];
        built[0] = sbox;
        built[1] = table0;
        built[2] = table1;
        built[3] = table2;
        built[4] = table3;
        built[5] = roundKeys;
        built[6] = iv;
        // Stored last, so a non-null tables means every entry has been filled.
        tables = built;
    }
    
    public static final String decryptString(Object o) {
        int unused = 0;
        int unusedToo = 0;
        if (tables == null) {
            initTables();
        }
        // the keystream depends on the calling class and method
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        // Frame 0 is getStackTrace and frame 1 is this method, so frame 2 is the caller; the same
        // input decodes differently for each calling class and method pair.
        int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        int[] iv = (int[]) tables[6];
        int s0 = hashCode ^ iv[0];
        int s1 = hashCode ^ iv[1];
        int s2 = hashCode ^ iv[2];
        int s3 = hashCode ^ iv[3];
        int[] roundKeys = (int[]) tables[5];
        int[] table0 = (int[]) tables[1];
        int[] table1 = (int[]) tables[2];
        int[] table2 = (int[]) tables[3];
        int[] table3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        // A non-String argument fails this cast with ClassCastException, and null gives
        // NullPointerException; chars is decoded in place.
        char[] chars = ((String) o).toCharArray();
        int attempt = 0;
        Exception error = null;
        while (true) {
            if (attempt == 0) {
                try {
                    attempt++;
                    int length = chars.length;
                    int index = 0;
                    // An empty string skips the loop and comes back empty.
                    while (index < length) {
                        // new keystream block every 8 chars
                        if (index % 8 == 0) {
                            int unused0 = 0;
                            int unused1 = 0;
                            int unused2 = 0;
                            int unused3 = 0;
                            // The cipher state starts as the current block XORed with the first
                            // round key, words 0 to 3.
                            int x0 = s0 ^ roundKeys[0];
                            int x1 = s1 ^ roundKeys[1];
                            int x2 = s2 ^ roundKeys[2];
                            int x3 = s3 ^ roundKeys[3];
                            int round;
                            int next;
                            // Each pass does two rounds, using the keys at round and at round + 4,
                            // so round goes 4, 12, 20, 28 and leaves at 36 after eight rounds.
                            for (round = 4; round < 36; round = next + 4) {
                                int r0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff]
                                        ^ table3[x3 >>> 24] ^ roundKeys[round];
                                int r1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff]
                                        ^ table3[x0 >>> 24] ^ roundKeys[round + 1];
                                int r2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff]
                                        ^ table3[x1 >>> 24] ^ roundKeys[round + 2];
                                int r3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff]
                                        ^ table3[x2 >>> 24] ^ roundKeys[round + 3];
                                next = round + 4;
                                x0 = table0[r0 & 0xff] ^ table1[r1 >> 8 & 0xff] ^ table2[r2 >> 16 & 0xff] ^ table3[r3 >>> 24]
                                        ^ roundKeys[next];
                                x1 = table0[r1 & 0xff] ^ table1[r2 >> 8 & 0xff] ^ table2[r3 >> 16 & 0xff] ^ table3[r0 >>> 24]
                                        ^ roundKeys[next + 1];
                                x2 = table0[r2 & 0xff] ^ table1[r3 >> 8 & 0xff] ^ table2[r0 >> 16 & 0xff] ^ table3[r1 >>> 24]
                                        ^ roundKeys[next + 2];
                                x3 = table0[r3 & 0xff] ^ table1[r0 >> 8 & 0xff] ^ table2[r1 >> 16 & 0xff] ^ table3[r2 >>> 24]
                                        ^ roundKeys[next + 3];
                            }
                            // Ninth round, with round-key words 36 to 39.
                            int r0 = table0[x0 & 0xff] ^ table1[x1 >> 8 & 0xff] ^ table2[x2 >> 16 & 0xff] ^ table3[x3 >>> 24]
                                    ^ roundKeys[round];
                            int r1 = table0[x1 & 0xff] ^ table1[x2 >> 8 & 0xff] ^ table2[x3 >> 16 & 0xff] ^ table3[x0 >>> 24]
                                    ^ roundKeys[round + 1];
                            int r2 = table0[x2 & 0xff] ^ table1[x3 >> 8 & 0xff] ^ table2[x0 >> 16 & 0xff] ^ table3[x1 >>> 24]
                                    ^ roundKeys[round + 2];
                            int r3 = table0[x3 & 0xff] ^ table1[x0 >> 8 & 0xff] ^ table2[x1 >> 16 & 0xff] ^ table3[x2 >>> 24]
                                    ^ roundKeys[round + 3];
                            int last = round + 4;
                            // The last round uses the S-box alone, with no column mixing, and
                            // words 40 to 43. Its output replaces s0 to s3, so the next 8 chars
                            // use this block encrypted once more.
                            s0 = sbox[r0 & 0xff] & 0xff ^ (sbox[r1 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[r2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r3 >>> 24] << 24 ^ roundKeys[last + 0];
                            s1 = sbox[r1 & 0xff] & 0xff ^ (sbox[r2 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[r3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r0 >>> 24] << 24 ^ roundKeys[last + 1];
                            s2 = sbox[r2 & 0xff] & 0xff ^ (sbox[r3 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[r0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r1 >>> 24] << 24 ^ roundKeys[last + 2];
                            s3 = sbox[r3 & 0xff] & 0xff ^ (sbox[r0 >> 8 & 0xff] & 0xff) << 8
                                    ^ (sbox[r1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[r2 >>> 24] << 24 ^ roundKeys[last + 3];
                        }
                        int step = 0;
                        Exception stepError = null;
                        while (true) {
                            if (step == 0) {
                                try {
                                    step = 1;
                                    // Each state word covers two chars: the even slot takes its
                                    // high 16 bits, the odd one the low 16 kept by the char cast.
                                    // With s0 = 0x12345678, char 0 is XORed with 0x1234 and char 1
                                    // with 0x5678. XOR undoes itself, so the same call site
                                    // encodes and decodes.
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
                                    stepError = e;
                                    continue;
                                }
                            } else {
                                Exception previous = stepError;
                            }
                            index++;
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
            // Built from the array that was changed in place; the argument String itself is left
            // as it was.
            return new String(chars);
        }
    }
}

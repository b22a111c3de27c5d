/*
 * XORs a string's characters with a keystream from an AES-style 128-bit block cipher, seeded by
 * its caller. initTables builds the lookup tables, the expanded key and four seed words once and
 * stores them in tables, with rotateRight and subWord serving its key expansion. decode XORs the
 * caller hash into the seed words, then encrypts that block again and again, spending each 128-bit
 * output on eight characters.
 */
package com.veldano.io.mp3;

public class MP3ProReader$MP3Header {
    /**
     * Null until the first decode call, and set only at the very end of initTables.
     */
    private static Object[] tables;

    /**
     * Only the first branch can run, returning n rotated right by s bits; Java masks shift counts
     * to five bits, so n << -s equals n << (32 - s), e.g. rotateRight(0x12345678, 8) gives
     * 0x78123456.
     */
    private static final int rotateRight(int n, int s)
    {
        int unused = 0;
        int base = n;
        int result = s;
        int high = result + base >> 24;
        if (0 == 0)
        {
            int state = 3;
            result = n >>> s | n << -s;
        } else
        {
            Object placeholder = null;
            int state = 0;
            if (state == 0)
            {
                state++;
                result = base + high;
            } else
            {
                Object other = null;
            }
        }
        return result;
    }

    /**
     * Replaces each of the four bytes of n with its entry in the 256-byte table and reassembles
     * them low byte first, so byte k of n maps to byte k of the result.
     */
    private static final int subWord(byte[] byArray, int n)
    {
        int unused = 0;
        int word = byArray[10] << 16;
        int state = 0;
        Throwable throwable = null;
        while (true)
        {
            if (state != 0)
            {
                Throwable last = throwable;
                int retry = 0;
                Throwable retryError = null;
                while (retry == 0)
                {
                    try {
                        retry = 2;
                        return byArray[n & 0x7F] >> 8;
                    }
                    catch (Throwable throwable2) {
                        retryError = throwable2;
                    }
                }
                Throwable lastRetry = retryError;
                return word;
            }
            try {
                state = 3;
                word = byArray[n & 0xFF] & 0xFF | (byArray[n >> 8 & 0xFF] & 0xFF) << 8 | (byArray[n >> 16 & 0xFF] & 0xFF) << 16 | byArray[n >> 24 & 0xFF] << 24;
                return word;
            }
            catch (Throwable throwable3) {
                throwable = throwable3;
            }
        }
    }

    private static final byte[] longToBytes(long l)
    {
        return new byte[]{};
    }

    /**
     * Ignores its argument: l - original is zero, so the long division throws ArithmeticException
     * and the second pass returns 5844769244092004076 + (-5752132833069257437) =
     * 92636411022746639.
     */
    private static final long mix(long l)
    {
        int unused = 0;
        long original = l;
        long l2 = 5844769244092004076L;
        long shifted = l2 + original >> 24;
        int state = 0;
        Exception exception = null;
        while (true)
        {
            if (state != 0)
            {
                Exception last = exception;
                int applied = 0;
                if (applied == 0)
                {
                    applied += 3;
                    l2 += -5752132833069257437L;
                } else
                {
                    Object placeholder = null;
                }
                return l2;
            }
            try {
                state++;
                long quotient = l / (l - original);
            }
            catch (Exception exception2) {
                exception = exception2;
                continue;
            }
            return l2;
        }
    }

    private static final long seedConstant()
    {
        return 3663747539896824661L;
    }

    // builds the substitution box, lookup tables and round keys used by decode
    private static final void initTables()
    {
        int unused = 0;
        int unused2 = 0;
        int[] nArray = new int[256];
        byte[] byArray = new byte[256];
        int[] nArray2 = new int[256];
        int[] nArray3 = new int[256];
        int[] nArray4 = new int[256];
        int[] nArray5 = new int[256];
        int[] nArray6 = new int[30];
        long maxValue = Long.MAX_VALUE;
        // Powers of 3 in GF(2^8) modulo 283 (0x11B): each step XORs n3 with n3 doubled and
        // reduced, giving 1, 3, 5, 15, 17 and so on, so the 255 nonzero bytes each appear once.
        int n3 = 1;
        for (int i = 0; i < 256; ++i)
        {
            nArray[i] = n3;
            n3 ^= n3 << 1 ^ (n3 >>> 7) * 283;
        }
        // Zero has no multiplicative inverse, so its S-box entry is just the affine constant 0x63.
        byArray[0] = 99;
        int tableState = 0;
        Exception exception = null;
        while (true)
        {
            if (tableState != 0)
            {
                Exception exception2 = exception;
                break;
            }
            try {
                tableState = 1;
                // nArray[255 - n4] is the inverse of nArray[n4], since 3^n4 times 3^(255 - n4) is
                // 3^255 = 1; doubling it into 16 bits lets the right shifts by 4 to 7 act as 8-bit
                // rotations for the AES affine step.
                for (int n4 = 0; n4 < 255; ++n4)
                {
                    int n5 = nArray[255 - n4];
                    int n6 = n5 | n5 << 8;
                    byArray[nArray[n4]] = (byte)(n6 ^ (n6 >> 4 ^ n6 >> 5 ^ n6 >> 6 ^ n6 >> 7) ^ 0x63);
                }
                // Each entry packs one MixColumns column for S-box value s, low byte first: 2s, s,
                // s, 3s, with n being 2s reduced by 283; the other three tables hold that word
                // rotated left by 8, 16 and 24 bits, so one lookup per byte covers SubBytes and
                // MixColumns.
                for (int n4 = 0; n4 < 256; ++n4)
                {
                    int n5 = byArray[n4] & 0xFF;
                    int n = n5 << 1 ^ (n5 >>> 7) * 283;
                    int n2 = ((n5 ^ n) << 24 ^ n5 << 16 ^ n5 << 8 ^ n) & ~0;
                    nArray2[n4] = n2;
                    nArray3[n4] = n2 << 8 | n2 >>> -8;
                    nArray4[n4] = n2 << 16 | n2 >>> -16;
                    nArray5[n4] = n2 << 24 | n2 >>> -24;
                }
                int n4 = 1;
                // Round constants are powers of 2 in the same field: 1, 2, 4 up to 128, then 27
                // and 54; a four-word key uses only the first ten.
                for (int i = 0; i < 30; ++i)
                {
                    nArray6[i] = n4;
                    n4 = n4 << 1 ^ (n4 >>> 7) * 283;
                }
            }
            catch (Exception exception3) {
                exception = exception3;
                continue;
            }
            break;
        }
        byte[] byArray2 = new byte[16];
        int keyState = 0;
        Exception exception4 = null;
        // Bytes 12 to 15 are written in the finally block, which runs however the loop exits;
        // bytes 8 to 11 are written only on the pass after a caught exception.
        try {
            while (true)
            {
                if (keyState != 0)
                {
                    Exception exception5 = exception4;
                    Exception exception6 = exception5;
                    byArray2[8] = 50;
                    byArray2[9] = -40;
                    byArray2[10] = 62;
                    byArray2[11] = -7;
                    break;
                }
                try {
                    keyState = 1;
                    System.arraycopy(longToBytes(mix(seedConstant()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, byArray2, 0, 8);
                    byArray2[16] = 85;
                    break;
                }
                catch (Exception exception7) {
                    exception4 = exception7;
                }
            }
        }
        finally {
            byArray2[12] = -26;
            byArray2[13] = 66;
            byArray2[14] = -13;
            byArray2[15] = 85;
        }
        // Four key words give 4 + 6 = 10 rounds, so the schedule needs (10 + 1) * 4 = 44 words,
        // indices 0 to 43 in decode.
        int n7 = 4;
        int n8 = n7 + 6;
        int[] nArray7 = new int[(n8 + 1) * 4];
        int expandState = 0;
        Exception exception8 = null;
        expand: while (true)
        {
            if (expandState != 0)
            {
                Exception exception9 = exception8;
                break;
            }
            int word;
            int n10;
            try {
                expandState++;
                word = 0;
                n10 = 0;
            }
            catch (Exception exception10) {
                exception8 = exception10;
                continue;
            }
            load: while (true)
            {
                int loadState = 0;
                Exception exception11 = null;
                try {
                    while (true)
                    {
                        if (loadState == 0)
                        {
                            try {
                                loadState = 2;
                                // Each pass packs four key bytes into one word, low byte first,
                                // then breaks out so the load loop starts over; once n10 reaches
                                // 16 the expansion below runs and ends the loop.
                                if (n10 < 16)
                                {
                                    nArray7[(word >> 2) * 4 + word & 3] = byArray2[n10] & 0xFF | (byArray2[n10 + 1] & 0xFF) << 8 | (byArray2[n10 + 2] & 0xFF) << 16 | byArray2[n10 + 3] << 24;
                                    n10 += 4;
                                    word++;
                                    break;
                                }
                            }
                            catch (Exception exception12) {
                                exception11 = exception12;
                                continue;
                            }
                        } else
                        {
                            Exception exception13 = exception11;
                        }
                        // n9 = 11 << 2 = 44; each new word i is word i - 4 XORed with word i - 1,
                        // transformed first when i is a multiple of 4.
                        int n9 = n8 + 1 << 2;
                        for (int i = n7; i < n9; ++i)
                        {
                            int n = nArray7[(i - 1 >> 2) * 4 + (i - 1 & 3)];
                            if (i % n7 == 0) {
                                // Rotating right by 8 brings byte 1 of the little-endian word to
                                // the bottom (AES RotWord), then SubWord and the group's constant
                                // apply; i = 4 uses nArray6[0] = 1 and i = 40 uses nArray6[9] =
                                // 54.
                                n = subWord(byArray, rotateRight(n, 8)) ^ nArray6[i / n7 - 1];
                            } else if (n7 > 6 && i % n7 == 4) {
                                n = subWord(byArray, n);
                            }
                            nArray7[(i >> 2) * 4 + (i & 3)] = nArray7[(i - n7 >> 2) * 4 + (i - n7 & 3)] ^ n;
                        }
                        break load;
                    }
                }
                catch (Exception exception14) {
                    exception8 = exception14;
                    continue expand;
                }
            }
            break;
        }
        int[] nArray8 = new int[]{217216029, -1823931435, -693499955, -1918318336};
        // This order fixes the indices decode casts: 0 S-box, 1 to 4 lookup tables, 5 key
        // schedule, 6 seed words.
        tables = new Object[]{byArray, nArray2, nArray3, nArray4, nArray5, nArray7, nArray8};
    }

    // XORs the characters with a keystream derived from the calling class and method name
    static final String decode(Object object)
    {
        int unused = 0;
        int unused2 = 0;
        // Tables are built on the first call and reused through the static field by every later
        // call.
        if (tables == null) {
            initTables();
        }
        StackTraceElement[] stackTraceElementArray = Thread.currentThread().getStackTrace();
        // Element 0 is getStackTrace and element 1 is decode, so element 2 is decode's caller;
        // output differs per calling method, while the MP3 field initializer and constructor both
        // run as <init> and share one hash.
        int callerHash = (stackTraceElementArray[2].getClassName() + stackTraceElementArray[2].getMethodName()).hashCode();
        int[] nArray = (int[])tables[6];
        int n3 = callerHash ^ nArray[0];
        int n4 = callerHash ^ nArray[1];
        int n5 = callerHash ^ nArray[2];
        int n6 = callerHash ^ nArray[3];
        int[] nArray2 = (int[])tables[5];
        int[] nArray3 = (int[])tables[1];
        int[] nArray4 = (int[])tables[2];
        int[] nArray5 = (int[])tables[3];
        int[] nArray6 = (int[])tables[4];
        byte[] byArray = (byte[])tables[0];
        // The argument must be a String or the cast throws; its characters are transformed in this
        // copied array.
        char[] cArray = ((String)object).toCharArray();
        int state = 0;
        Exception exception = null;
        // If anything inside throws, state is already 1, so the next pass skips the work and
        // returns the characters transformed so far.
        while (true)
        {
            if (state == 0)
            {
                try {
                    state++;
                    int n7 = cArray.length;
                    int n8 = 0;
                    while (n8 < n7)
                    {
                        // One encrypted block yields four 32-bit words, enough for eight 16-bit
                        // characters, so a fresh block is made at positions 0, 8, 16 and so on.
                        if (n8 % 8 == 0)
                        {
                            int blockUnused = 0;
                            int blockUnused2 = 0;
                            int blockUnused3 = 0;
                            int blockUnused4 = 0;
                            // Initial AddRoundKey with schedule words 0 to 3.
                            int n9 = n3 ^ nArray2[0];
                            int n10 = n4 ^ nArray2[1];
                            int n11 = n5 ^ nArray2[2];
                            int n12 = n6 ^ nArray2[3];
                            int n13;
                            int nextRound;
                            // Each iteration runs two rounds with key words n13 to n13 + 7; n13
                            // takes 4, 12, 20 and 28, giving eight rounds, and stops at 36.
                            for (n13 = 4; n13 < 36; n13 = nextRound + 4)
                            {
                                // Each new word takes byte 0 of one input word, byte 1 of the
                                // next, and so on round the four, folding ShiftRows into the
                                // lookups.
                                int n14 = nArray3[n9 & 0xFF] ^ nArray4[n10 >> 8 & 0xFF] ^ nArray5[n11 >> 16 & 0xFF] ^ nArray6[n12 >>> 24] ^ nArray2[n13];
                                int n15 = nArray3[n10 & 0xFF] ^ nArray4[n11 >> 8 & 0xFF] ^ nArray5[n12 >> 16 & 0xFF] ^ nArray6[n9 >>> 24] ^ nArray2[n13 + 1];
                                int n16 = nArray3[n11 & 0xFF] ^ nArray4[n12 >> 8 & 0xFF] ^ nArray5[n9 >> 16 & 0xFF] ^ nArray6[n10 >>> 24] ^ nArray2[n13 + 2];
                                int n17 = nArray3[n12 & 0xFF] ^ nArray4[n9 >> 8 & 0xFF] ^ nArray5[n10 >> 16 & 0xFF] ^ nArray6[n11 >>> 24] ^ nArray2[n13 + 3];
                                nextRound = n13 + 4;
                                n9 = nArray3[n14 & 0xFF] ^ nArray4[n15 >> 8 & 0xFF] ^ nArray5[n16 >> 16 & 0xFF] ^ nArray6[n17 >>> 24] ^ nArray2[nextRound];
                                n10 = nArray3[n15 & 0xFF] ^ nArray4[n16 >> 8 & 0xFF] ^ nArray5[n17 >> 16 & 0xFF] ^ nArray6[n14 >>> 24] ^ nArray2[nextRound + 1];
                                n11 = nArray3[n16 & 0xFF] ^ nArray4[n17 >> 8 & 0xFF] ^ nArray5[n14 >> 16 & 0xFF] ^ nArray6[n15 >>> 24] ^ nArray2[nextRound + 2];
                                n12 = nArray3[n17 & 0xFF] ^ nArray4[n14 >> 8 & 0xFF] ^ nArray5[n15 >> 16 & 0xFF] ^ nArray6[n16 >>> 24] ^ nArray2[nextRound + 3];
                            }
                            int n14 = nArray3[n9 & 0xFF] ^ nArray4[n10 >> 8 & 0xFF] ^ nArray5[n11 >> 16 & 0xFF] ^ nArray6[n12 >>> 24] ^ nArray2[n13];
                            int n15 = nArray3[n10 & 0xFF] ^ nArray4[n11 >> 8 & 0xFF] ^ nArray5[n12 >> 16 & 0xFF] ^ nArray6[n9 >>> 24] ^ nArray2[n13 + 1];
                            int n16 = nArray3[n11 & 0xFF] ^ nArray4[n12 >> 8 & 0xFF] ^ nArray5[n9 >> 16 & 0xFF] ^ nArray6[n10 >>> 24] ^ nArray2[n13 + 2];
                            int n17 = nArray3[n12 & 0xFF] ^ nArray4[n9 >> 8 & 0xFF] ^ nArray5[n10 >> 16 & 0xFF] ^ nArray6[n11 >>> 24] ^ nArray2[n13 + 3];
                            int lastRound = n13 + 4;
                            // The last round uses the bare S-box without MixColumns and key words
                            // 40 to 43; its result replaces n3 to n6, so the next block encrypts
                            // this output.
                            n3 = byArray[n14 & 0xFF] & 0xFF ^ (byArray[n15 >> 8 & 0xFF] & 0xFF) << 8 ^ (byArray[n16 >> 16 & 0xFF] & 0xFF) << 16 ^ byArray[n17 >>> 24] << 24 ^ nArray2[lastRound + 0];
                            n4 = byArray[n15 & 0xFF] & 0xFF ^ (byArray[n16 >> 8 & 0xFF] & 0xFF) << 8 ^ (byArray[n17 >> 16 & 0xFF] & 0xFF) << 16 ^ byArray[n14 >>> 24] << 24 ^ nArray2[lastRound + 1];
                            n5 = byArray[n16 & 0xFF] & 0xFF ^ (byArray[n17 >> 8 & 0xFF] & 0xFF) << 8 ^ (byArray[n14 >> 16 & 0xFF] & 0xFF) << 16 ^ byArray[n15 >>> 24] << 24 ^ nArray2[lastRound + 2];
                            n6 = byArray[n17 & 0xFF] & 0xFF ^ (byArray[n14 >> 8 & 0xFF] & 0xFF) << 8 ^ (byArray[n15 >> 16 & 0xFF] & 0xFF) << 16 ^ byArray[n16 >>> 24] << 24 ^ nArray2[lastRound + 3];
                        }
                        int charState = 0;
                        Exception exception3 = null;
                        while (true)
                        {
                            if (charState == 0)
                            {
                                try {
                                    charState = 1;
                                    // Even positions take a word's high 16 bits and odd positions
                                    // its low 16, and the char cast drops the rest; position 9
                                    // uses the low half of n3 from the second block. Since XOR
                                    // undoes itself, decoding the output again from the same
                                    // caller restores the input.
                                    switch (n8 % 8) {
                                        case 0: {
                                            cArray[n8] = (char)(n3 >> 16 ^ cArray[n8]);
                                            break;
                                        }
                                        case 1: {
                                            cArray[n8] = (char)(n3 ^ cArray[n8]);
                                            break;
                                        }
                                        case 2: {
                                            cArray[n8] = (char)(n4 >> 16 ^ cArray[n8]);
                                            break;
                                        }
                                        case 3: {
                                            cArray[n8] = (char)(n4 ^ cArray[n8]);
                                            break;
                                        }
                                        case 4: {
                                            cArray[n8] = (char)(n5 >> 16 ^ cArray[n8]);
                                            break;
                                        }
                                        case 5: {
                                            cArray[n8] = (char)(n5 ^ cArray[n8]);
                                            break;
                                        }
                                        case 6: {
                                            cArray[n8] = (char)(n6 >> 16 ^ cArray[n8]);
                                            break;
                                        }
                                        case 7: {
                                            cArray[n8] = (char)(n6 ^ cArray[n8]);
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                }
                                catch (Exception exception4) {
                                    exception3 = exception4;
                                    continue;
                                }
                            } else
                            {
                                Exception exception5 = exception3;
                            }
                            ++n8;
                            break;
                        }
                    }
                }
                catch (Exception exception6) {
                    exception = exception6;
                    continue;
                }
            } else
            {
                Exception exception2 = exception;
            }
            return new String(cArray);
        }
    }
}

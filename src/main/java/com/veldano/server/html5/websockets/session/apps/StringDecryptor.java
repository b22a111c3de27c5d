/*
 * Turns an encoded string into its plain form by XOR with a keystream from an AES-128 style block
 * cipher. On first use initTables builds the S-box, four round lookup tables, an expanded key
 * schedule and a starting vector, and caches them in tables; decrypt reads them by fixed position.
 * The starting vector is mixed with a hash of the calling class and method name, so the same input
 * decodes differently for different callers. Because the step is a plain XOR, running decrypt on
 * its own result from the same caller gives back the input.
 */
package com.veldano.server.html5.websockets.session.apps;

public class StringDecryptor {

    /**
     * Null until the first decrypt. After that it holds, in order, the S-box, t0 to t3, the key
     * schedule and the starting vector, and decrypt casts each entry by that position.
     */
    private static Object[] tables;

    // Decodes strings by XOR with an AES-based keystream
    private static final int rotateRight(int x, int n) {
        // Java masks int shift counts to five bits, so x << -n equals x << (32 - n) for n from 1
        // to 31, and the two halves form a rotation.
        return (x >>> n) | (x << (-n));
    }

    private static final int subWord(byte[] box, int x) {
        try {
            // Replaces each of the four bytes of x with its S-box entry. The top byte is not
            // masked, but shifting the sign-extended value left by 24 keeps only its low eight
            // bits.
            return (box[x & 255] & 255)
                    | ((box[x >> 8 & 255] & 255) << 8)
                    | ((box[x >> 16 & 255] & 255) << 16)
                    | (box[x >> 24 & 255] << 24);
        } catch (Throwable e) {
            return box[x & 127] >> 8;
        }
    }

    private static final long getConstant() {
        return 4806742890531834992L;
    }

    /**
     * Since seed - seed is zero, the returned value is the same fixed sum whatever the seed is.
     */
    private static final long computeValue(long seed) {
        long value = 346020220413857331L;
        try {
            // divides by zero, so the catch always runs
            long unused = seed / (seed - seed);
        } catch (Exception e) {
            value += -7880799288438486531L;
        }
        return value;
    }

    private static final byte[] emptyBytes(long compareValue) {
        // Returns an empty array whatever the argument, and that is what makes the copy in
        // initTables fail.
        return new byte[]{};
    }

    private static final void initTables() {
        byte[] sBox = new byte[256];
        int[] t0 = new int[256];
        int[] t1 = new int[256];
        int[] t2 = new int[256];
        int[] t3 = new int[256];
        int[] rcon = new int[30];
        int[] exps = new int[256];

        // exps[x] is 3 raised to the power x in GF(2^8) with reduction polynomial 0x11b; h ^ (h <<
        // 1 ^ reduce) multiplies h by 3.
        for (int x = 0, h = 1; x < 256; ++x, h ^= h << 1 ^ (h >>> 7) * 0x11b)
            exps[x] = h;

        sBox[0] = 0x63;
        // exps[255 - k] is the inverse of exps[k], so each entry is the affine transform of the
        // field inverse; 0 has no inverse and is set to 0x63 on its own.
        for (int k = 0; k < 255; ++k) {
            int z = exps[255 - k];
            z = z | (z << 8);
            sBox[exps[k]] = (byte) ((z ^ (z >> 4) ^ (z >> 5) ^ (z >> 6) ^ (z >> 7) ^ 0x63) & 0xff);
        }

        // Each t0 entry packs the MixColumns column for S-box value s as bytes 3s, s, s, 2s from
        // high to low. t1 to t3 are t0 rotated by 8, 16 and 24 bits, so a round needs only table
        // lookups and XOR.
        for (int x = 0; x < 256; ++x) {
            int sz = sBox[x] & 0xff;
            int s2z = sz << 1 ^ (sz >>> 7) * 0x11b;
            t0[x] = ((sz ^ s2z) << 24 ^ sz << 16 ^ sz << 8 ^ s2z) & ~0;
            t1[x] = t0[x] << 8 | t0[x] >>> -8;
            t2[x] = t0[x] << 16 | t0[x] >>> -16;
            t3[x] = t0[x] << 24 | t0[x] >>> -24;
        }

        // Round constants are successive doublings of 1 in the same field; thirty are made, though
        // a 16-byte key uses ten.
        for (int i = 0, r = 1; i < 30; ++i, r = r << 1 ^ (r >>> 7) * 0x11b)
            rcon[i] = r;

        // Only bytes 8 to 15 are written below: four in the catch after the copy from an empty
        // array throws, and four in the finally.
        byte[] key = new byte[8 * 2];

        try {
            try {
                // the source is empty, so the copy throws and the catch fills the key
                System.arraycopy(emptyBytes(computeValue(getConstant()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
                key[8 * 2] = 'p';
            } catch (Exception e) {
                key[8] = 'B';
                key[9] = (byte) 0xB4;
                key[10] = (byte) 0xFB;
                key[11] = '1';
            }
        } finally {
            key[12] = 20;
            key[13] = (byte) 0xC8;
            key[14] = (byte) 0xCC;
            key[15] = 'p';
        }

        // A 16-byte key gives four key words and ten rounds, so the schedule holds 44 words.
        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] keySchedule = new int[(rounds + 1) * 4];

        // Loads the key little-endian, four bytes per word, into words 0 to 3.
        for (int n = 0, kk = 0; n < 8 * 2; n += 4, ++kk) {
            keySchedule[(kk >> 2) * 4 + kk & 3] = (key[n] & 0xff) | (key[n + 1] & 0xff) << 8 | (key[n + 2] & 0xff) << 16 | key[n + 3] << 24;
        }

        int totalWords = rounds + 1 << 2;
        // Every fourth word passes through rotation, S-box and a round constant, and is then XORed
        // with the word four places back.
        for (int k = keyWords; k < totalWords; k++) {
            int temp = keySchedule[(k - 1 >> 2) * 4 + (k - 1 & 3)];
            if (k % keyWords == 0) {
                temp = subWord(sBox, rotateRight(temp, 8)) ^ rcon[k / keyWords - 1];
            } else if (keyWords > 6 && k % keyWords == 4) {
                temp = subWord(sBox, temp);
            }
            keySchedule[(k >> 2) * 4 + (k & 3)] = keySchedule[(k - keyWords >> 2) * 4 + (k - keyWords & 3)] ^ temp;
        }

        // Starting state for the keystream; decrypt XORs the caller hash into each word before
        // using it.
        int[] initVector = new int[4];
        initVector[0] = 2136660614;
        initVector[1] = 652266660;
        initVector[2] = -1893024817;
        initVector[3] = 1326569706;

        tables = new Object[]{
            sBox,
            t0,
            t1,
            t2,
            t3,
            keySchedule,
            initVector
        };
    }

    static final String decrypt(final Object s1) {
        if (tables == null) {
            initTables();
        }

        // Frame 2 is taken as the caller, since on common JVMs frames 0 and 1 are getStackTrace
        // and decrypt itself; the caller's class and method names, hashed together, become spice.
        StackTraceElement[] se = Thread.currentThread().getStackTrace();
        String clsName = se[2].getClassName();
        String methName = se[2].getMethodName();
        int spice = (clsName + methName).hashCode();

        int[] initVector = (int[])tables[6];

        int n0 = spice ^ initVector[0];
        int n1 = spice ^ initVector[1];
        int n2 = spice ^ initVector[2];
        int n3 = spice ^ initVector[3];

        int[] keySchedule = (int[])tables[5];

        int t0, t1, t2, t3;
        int a0, a1, a2, a3;

        int[] t0_0 = (int[])tables[1];
        int[] t1_1 = (int[])tables[2];
        int[] t2_2 = (int[])tables[3];
        int[] t3_3 = (int[])tables[4];
        byte[] sbytes = (byte[])tables[0];

        // The argument is cast to String, so any other type throws ClassCastException; the
        // characters are decoded in place in a copied array and returned as a new String.
        final char[] s = ((String)s1).toCharArray();

        final int sLen = s.length;

        // At every eighth character, starting with the first, the state is encrypted and replaced
        // by its own output, so each keystream block feeds the next.
        for (int k = 0; k < sLen; ++k) {
            int r = k % 8;
            switch (r) {
                case 0:
                    // encrypt the state into a new keystream block for the next eight characters
                    t0 = n0 ^ keySchedule[0];
                    t1 = n1 ^ keySchedule[1];
                    t2 = n2 ^ keySchedule[2];
                    t3 = n3 ^ keySchedule[3];
                    // Four passes of two rounds use key words 4 to 35. One more full round then
                    // uses words 36 to 39, and the last round uses 40 to 43, for ten rounds in
                    // all.
                    int i = 4;
                    for (; i < 36; i += 8) {
                        a0 = t0_0[t0 & 255] ^ t1_1[(t1 >> 8) & 255] ^ t2_2[(t2 >> 16) & 255] ^ t3_3[t3 >>> 24] ^ keySchedule[i];
                        a1 = t0_0[t1 & 255] ^ t1_1[(t2 >> 8) & 255] ^ t2_2[(t3 >> 16) & 255] ^ t3_3[t0 >>> 24] ^ keySchedule[i + 1];
                        a2 = t0_0[t2 & 255] ^ t1_1[(t3 >> 8) & 255] ^ t2_2[(t0 >> 16) & 255] ^ t3_3[t1 >>> 24] ^ keySchedule[i + 2];
                        a3 = t0_0[t3 & 255] ^ t1_1[(t0 >> 8) & 255] ^ t2_2[(t1 >> 16) & 255] ^ t3_3[t2 >>> 24] ^ keySchedule[i + 3];
                        t0 = t0_0[a0 & 255] ^ t1_1[(a1 >> 8) & 255] ^ t2_2[(a2 >> 16) & 255] ^ t3_3[a3 >>> 24] ^ keySchedule[i + 4];
                        t1 = t0_0[a1 & 255] ^ t1_1[(a2 >> 8) & 255] ^ t2_2[(a3 >> 16) & 255] ^ t3_3[a0 >>> 24] ^ keySchedule[i + 5];
                        t2 = t0_0[a2 & 255] ^ t1_1[(a3 >> 8) & 255] ^ t2_2[(a0 >> 16) & 255] ^ t3_3[a1 >>> 24] ^ keySchedule[i + 6];
                        t3 = t0_0[a3 & 255] ^ t1_1[(a0 >> 8) & 255] ^ t2_2[(a1 >> 16) & 255] ^ t3_3[a2 >>> 24] ^ keySchedule[i + 7];
                    }

                    a0 = t0_0[t0 & 255] ^ t1_1[(t1 >> 8) & 255] ^ t2_2[(t2 >> 16) & 255] ^ t3_3[t3 >>> 24] ^ keySchedule[i];
                    a1 = t0_0[t1 & 255] ^ t1_1[(t2 >> 8) & 255] ^ t2_2[(t3 >> 16) & 255] ^ t3_3[t0 >>> 24] ^ keySchedule[i + 1];
                    a2 = t0_0[t2 & 255] ^ t1_1[(t3 >> 8) & 255] ^ t2_2[(t0 >> 16) & 255] ^ t3_3[t1 >>> 24] ^ keySchedule[i + 2];
                    a3 = t0_0[t3 & 255] ^ t1_1[(t0 >> 8) & 255] ^ t2_2[(t1 >> 16) & 255] ^ t3_3[t2 >>> 24] ^ keySchedule[i + 3];
                    i += 4;

                    // last round uses the plain S-box
                    n0 = (sbytes[a0 & 255] & 255) ^ ((sbytes[(a1 >> 8) & 255] & 255) << 8) ^ ((sbytes[(a2 >> 16) & 255] & 255) << 16) ^ (sbytes[a3 >>> 24] << 24) ^ keySchedule[i + 0];
                    n1 = (sbytes[a1 & 255] & 255) ^ ((sbytes[(a2 >> 8) & 255] & 255) << 8) ^ ((sbytes[(a3 >> 16) & 255] & 255) << 16) ^ (sbytes[a0 >>> 24] << 24) ^ keySchedule[i + 1];
                    n2 = (sbytes[a2 & 255] & 255) ^ ((sbytes[(a3 >> 8) & 255] & 255) << 8) ^ ((sbytes[(a0 >> 16) & 255] & 255) << 16) ^ (sbytes[a1 >>> 24] << 24) ^ keySchedule[i + 2];
                    n3 = (sbytes[a3 & 255] & 255) ^ ((sbytes[(a0 >> 8) & 255] & 255) << 8) ^ ((sbytes[(a1 >> 16) & 255] & 255) << 16) ^ (sbytes[a2 >>> 24] << 24) ^ keySchedule[i + 3];
                    break;
            }

            // Each 32-bit state word gives two characters, high 16 bits first, so one four-word
            // block covers eight characters; the char cast keeps only the low 16 bits. For
            // example, k = 9 uses the low half of n0 from the second block.
            switch (k % 8) {
                case 0:
                    s[k] = (char) (n0 >> 16 ^ s[k]);
                    break;
                case 1:
                    s[k] = (char) (n0 ^ s[k]);
                    break;
                case 2:
                    s[k] = (char) (n1 >> 16 ^ s[k]);
                    break;
                case 3:
                    s[k] = (char) (n1 ^ s[k]);
                    break;
                case 4:
                    s[k] = (char) (n2 >> 16 ^ s[k]);
                    break;
                case 5:
                    s[k] = (char) (n2 ^ s[k]);
                    break;
                case 6:
                    s[k] = (char) (n3 >> 16 ^ s[k]);
                    break;
                case 7:
                    s[k] = (char) (n3 ^ s[k]);
                    break;
            }
        }

        return new String(s);
    }

}

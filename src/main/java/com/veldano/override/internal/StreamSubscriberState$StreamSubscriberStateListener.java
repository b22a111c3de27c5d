/*
 * Rebuilds text by XORing an encoded string's chars with an AES-128 keystream. On first use,
 * initTables builds the S-box, the round tables and the expanded key, and stores them with a seed
 * block in the shared tables array. decryptString mixes that seed with a hash of its caller's
 * class and method name. It encrypts the block once for every eight chars, so the result depends
 * on the calling site as well as on the input.
 */
package com.veldano.override.internal;

public class StreamSubscriberState$StreamSubscriberStateListener {
    private static Object[] tables;

    /**
     * A negative left shift uses -r mod 32, so an r of 8 gives a << 24.
     */
    private static final int rotateRight(int a, int r) {
        return a >>> r | a << -r;
    }

    /**
     * The top byte needs no mask because shifting by 24 drops its sign-extension bits.
     */
    private static final int substituteWord(byte[] state, int k) {
        return (state[(k >> 0) & 0xff] & 0xff)
             | ((state[(k >> 8) & 0xff] & 0xff) << 8)
             | ((state[(k >> 16) & 0xff] & 0xff) << 16)
             | (state[(k >> 24) & 0xff] << 24);
    }

    private static final byte[] longToBytes(long l) {
        byte[] r = new byte[8];
        r[0] = (byte)( l >> 56 & 0xFF );
        r[1] = (byte)( l >> 48 & 0xFF );
        r[2] = (byte)( l >> 40 & 0xFF );
        r[3] = (byte)( l >> 32 & 0xFF );
        r[4] = (byte)( l >> 24 & 0xFF );
        r[5] = (byte)( l >> 16 & 0xFF );
        r[6] = (byte)( l >> 8 & 0xFF );
        r[7] = (byte)( l & 0xFF );
        return r;
    }

    /**
     * The result is the starting constant plus the addend in the catch block; localKey takes part
     * only in the division.
     */
    private static final long deriveLong(long localKey) {
        long result = 3532088688041916513L;
        try {
            long quotient = localKey / (localKey - localKey);
        } catch (Exception e) {
            // always reached: the divisor above is zero
            result += 597092166831502429L;
        }
        return result;
    }

    private static final long baseKey() {
        return -4028274050878516447L;
    }

    private static final void initTables() {
        int[] powers = new int[256];
        byte[] sbox = new byte[256];
        int[] table0 = new int[256];
        int[] table1 = new int[256];
        int[] table2 = new int[256];
        int[] table3 = new int[256];
        int[] roundConstants = new int[30];
        long maxValue = Long.MAX_VALUE;

        // powers of 3 in GF(2^8)
        int power = 1;
        for (int i = 0; i < 256; i++) {
            powers[i] = power;
            // This multiplies power by 3: its XOR with its own double, where 283 clears bit 8 once
            // the double exceeds a byte.
            power ^= power << 1 ^ (power >>> 7) * 283;
        }

        // AES S-box
        sbox[0] = 99;
        // Zero is not among the 255 powers, so its S-box entry is set before the loop. The inverse
        // of powers[i] is powers[255 - i].
        for (int i = 0; i < 255; i++) {
            int inverse = powers[255 - i];
            int p = inverse | inverse << 8;
            sbox[powers[i]] = (byte) (p ^ (p >> 4 ^ p >> 5 ^ p >> 6 ^ p >> 7) ^ 0x63);
        }

        // AES encryption tables
        for (int i = 0; i < 256; i++) {
            int s = sbox[i] & 0xff;
            // mw packs 2s, s, s, 3s from the lowest byte up. The other tables rotate mw left by 8,
            // 16 or 24 bits, since >>> -8 equals >>> 24.
            int q = s << 1 ^ (s >>> 7) * 283;
            int mw = ((s ^ q) << 24 ^ s << 16 ^ s << 8 ^ q) & ~0;
            table0[i] = mw;
            table1[i] = mw << 8 | mw >>> -8;
            table2[i] = mw << 16 | mw >>> -16;
            table3[i] = mw << 24 | mw >>> -24;
        }

        int b = 1;
        for (int i = 0; i < 30; i++) {
            roundConstants[i] = b;
            b = b << 1 ^ (b >>> 7) * 283;
        }

        // 128-bit key: eight bytes derived from baseKey(), eight fixed bytes
        byte[] key = new byte[16];
        // Subtraction binds first, then the shift, then & and then ^. The clock term is the sign
        // bit of Long.MAX_VALUE minus the time, which is 0 for any nonnegative time. The first
        // eight key bytes are therefore the big-endian bytes of deriveLong's result.
        System.arraycopy(longToBytes(deriveLong(baseKey()) ^ maxValue - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
        key[8] = -56;
        key[9] = 24;
        key[10] = -78;
        key[11] = 23;
        key[12] = -21;
        key[13] = 118;
        key[14] = 83;
        key[15] = 33;

        int keyWords = 4;
        int rounds = keyWords + 6;
        int[] simpleRoundKeys = new int[(rounds + 1) * 4];
        for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
            // Addition binds before &, so the index is word & 3, which equals word for words 0 to
            // 3.
            simpleRoundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                    | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
        }

        // key expansion
        int totalWords = rounds + 1 << 2;
        // (t >> 2) * 4 + (t & 3) equals t. Every fourth word is rotated a byte, passed through the
        // S-box and XORed with round constant t / 4 - 1.
        for (int t = keyWords; t < totalWords; t++) {
            int v = simpleRoundKeys[(t - 1 >> 2) * 4 + (t - 1 & 3)];
            if (t % keyWords == 0) {
                v = substituteWord(sbox, rotateRight(v, 8)) ^ roundConstants[t / keyWords - 1];
            } else if (keyWords > 6 && t % keyWords == 4) {
                v = substituteWord(sbox, v);
            }
            simpleRoundKeys[(t >> 2) * 4 + (t & 3)] = simpleRoundKeys[(t - keyWords >> 2) * 4 + (t - keyWords & 3)] ^ v;
        }

        int[] seed = new int[]{1471176188, -499722831, 1166658875, -434863019};
        // decryptString reads the slots in this order: 0 S-box, 1 to 4 tables, 5 key schedule, 6
        // seed.
        tables = new Object[]{sbox, table0, table1, table2, table3, simpleRoundKeys, seed};
    }

    static final String decryptString(Object obfPlain) {

        if (tables == null) {
            initTables();
        }

        // the keystream depends on the calling class and method
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // stack[2] is taken as the caller's frame, so the same input read from a different method
        // gives different chars.
        final int tweak = (stack[2].getClassName() + stack[2].getMethodName()).hashCode();

        int t0 = tweak ^ ((int[]) tables[6])[0];
        int t1 = tweak ^ ((int[]) tables[6])[1];
        int t2 = tweak ^ ((int[]) tables[6])[2];
        int t3 = tweak ^ ((int[]) tables[6])[3];

        final int[] keySchedule       = (int[]) tables[5];
        final int[] AES_EncT0         = (int[]) tables[1];
        final int[] AES_EncT1         = (int[]) tables[2];
        final int[] AES_EncT2         = (int[]) tables[3];
        final int[] AES_EncT3         = (int[]) tables[4];
        final byte[] substBox         = (byte[]) tables[0];

        // Any non-String input throws ClassCastException here. An empty string comes back empty.
        final char[] encChars = ((String) obfPlain).toCharArray();
        final int len         = encChars.length;

        int s0, s1, s2, s3;

        // the state block is encrypted again every 8 chars and XORed into the chars
        for (int b = 0; b < len; b++) {
            // Encrypting t in place means chunk n uses the seed block encrypted n + 1 times.
            if ((b % 8) == 0) {
                // 10-round ECB core
                int a0 = t0 ^ keySchedule[0];
                int a1 = t1 ^ keySchedule[1];
                int a2 = t2 ^ keySchedule[2];
                int a3 = t3 ^ keySchedule[3];
                int r = 4;

                // Keys 4 to 39 serve nine full rounds, and the last round at r = 40 uses the S-box
                // alone.
                while (r < 4 * 10) {
                    s0 = AES_EncT0[a0 & 0xff] ^ AES_EncT1[a1 >> 8 & 0xff] ^ AES_EncT2[a2 >> 16 & 0xff] ^ AES_EncT3[a3 >>> 24] ^ keySchedule[r];
                    s1 = AES_EncT0[a1 & 0xff] ^ AES_EncT1[a2 >> 8 & 0xff] ^ AES_EncT2[a3 >> 16 & 0xff] ^ AES_EncT3[a0 >>> 24] ^ keySchedule[r + 1];
                    s2 = AES_EncT0[a2 & 0xff] ^ AES_EncT1[a3 >> 8 & 0xff] ^ AES_EncT2[a0 >> 16 & 0xff] ^ AES_EncT3[a1 >>> 24] ^ keySchedule[r + 2];
                    s3 = AES_EncT0[a3 & 0xff] ^ AES_EncT1[a0 >> 8 & 0xff] ^ AES_EncT2[a1 >> 16 & 0xff] ^ AES_EncT3[a2 >>> 24] ^ keySchedule[r + 3];
                    a0 = s0;
                    a1 = s1;
                    a2 = s2;
                    a3 = s3;
                    r += 4;
                }

                s0 = substBox[a0 & 0xff] & 0xff ^ (substBox[a1 >> 8 & 0xff] & 0xff) << 8 ^ (substBox[a2 >> 16 & 0xff] & 0xff) << 16 ^ (substBox[a3 >>> 24] & 0xff) << 24 ^ keySchedule[r + 0];
                s1 = substBox[a1 & 0xff] & 0xff ^ (substBox[a2 >> 8 & 0xff] & 0xff) << 8 ^ (substBox[a3 >> 16 & 0xff] & 0xff) << 16 ^ (substBox[a0 >>> 24] & 0xff) << 24 ^ keySchedule[r + 1];
                s2 = substBox[a2 & 0xff] & 0xff ^ (substBox[a3 >> 8 & 0xff] & 0xff) << 8 ^ (substBox[a0 >> 16 & 0xff] & 0xff) << 16 ^ (substBox[a1 >>> 24] & 0xff) << 24 ^ keySchedule[r + 2];
                s3 = substBox[a3 & 0xff] & 0xff ^ (substBox[a0 >> 8 & 0xff] & 0xff) << 8 ^ (substBox[a1 >> 16 & 0xff] & 0xff) << 16 ^ (substBox[a2 >>> 24] & 0xff) << 24 ^ keySchedule[r + 3];

                t0 = s0;
                t1 = s1;
                t2 = s2;
                t3 = s3;
            }

            // Each word gives two chars, high half first. For example, char 9 takes the low half
            // of t0 in the second chunk.
            switch (b % 8) {
                case 0: encChars[b] ^= (char) (t0 >> 16); break;
                case 1: encChars[b] ^= (char) t0; break;
                case 2: encChars[b] ^= (char) (t1 >> 16); break;
                case 3: encChars[b] ^= (char) t1; break;
                case 4: encChars[b] ^= (char) (t2 >> 16); break;
                case 5: encChars[b] ^= (char) t2; break;
                case 6: encChars[b] ^= (char) (t3 >> 16); break;
                case 7: encChars[b] ^= (char) t3; break;
                default: break;
            }
        }

        return new String(encChars);
    }
}

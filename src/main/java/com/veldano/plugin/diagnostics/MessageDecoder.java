/*
 * Decodes strings by XORing them with a key stream produced by the AES-128 block cipher.
 * initTables lazily builds the S-box, four round tables and the expanded key once, and every
 * decodeString call reads them. The starting block is mixed with a hash of the calling class and
 * method name, so the same input gives different output depending on which method calls it. Each
 * 16-byte cipher output covers eight chars and is fed back as the next cipher input, so applying
 * the transform twice from the same caller returns the input.
 */
package com.veldano.plugin.diagnostics;

public class MessageDecoder {
    /**
     * Null until the first decodeString call; it then holds, in order, sbox, t0 to t3, the round
     * keys and the start block, and decodeString reads them back by these indices, so the order
     * must not change.
     */
    private static Object[] tables = null;

    /**
     * Java masks int shift counts to five bits, so x << -n shifts left by 32 - n; for example, n =
     * 8 shifts left by 24.
     */
    private static final int rotateRight(final int x, final int n) {
        return (x >>> n) | (x << (-n));
    }

    /**
     * Substitutes each of the four bytes of x through the S-box independently; the top byte needs
     * no mask because shifting the sign-extended byte left by 24 discards its extra bits.
     */
    private static final int substituteWord(final byte[] sbox, final int x) {
        try {
            return ((sbox[(x >> 24) & 0xFF] << 24) | ((sbox[(x >> 16) & 0xFF] & 0xFF) << 16)
                    | ((sbox[(x >> 8) & 0xFF] & 0xFF) << 8) | (sbox[x & 0xFF] & 0xFF));
        }
        catch (Throwable t) {
            try {
                return sbox[x & 127] >> 8;
            }
            catch (Throwable t2) {
                return sbox[10] << 16;
            }
        }
    }

    private static final byte[] emptyBytes(final long d) {
        return new byte[] {};
    }

    private static final long safeDivide(final long m) {
        long t = 2864696506385890401L;
        try {
            long r = m / (m - m);
        }
        catch (Exception e) {
            t += -3281912094637692927L;
        }
        return t;
    }

    private static final long constantSeed() {
        return -8132060330732502257L;
    }

    private static final void initTables() {
        // exp[i] is 3 raised to the power i in GF(2^8): each step XORs x with x times 2, and 283
        // (0x11B) folds bit 8 back in, giving 1, 3, 5, 15 and so on.
        final int[] exp = new int[256];
        int x = 1;
        for (int i = 0; i < 256; i++) {
            exp[i] = x;
            x ^= (x << 1) ^ ((x >>> 7) * 283); // Reduce modulo ((x^8) + (x^4) + (x^3) + x + 1)
        }

        final byte[] sbox = new byte[256];
        // Zero has no multiplicative inverse, so its entry is set directly; the loop fills the
        // other 255 entries.
        sbox[0] = 0x63;
        for (int i = 0; i < 255; i++) {
            // exp[255 - i] is the inverse of exp[i] because exp[255] wraps back to 1; copying the
            // byte into bits 8 to 15 lets the right shifts below act as 8-bit rotations, and the
            // byte cast keeps only the low 8 bits.
            x = exp[255 - i]; // Inverse
            x |= x << 8;
            sbox[exp[i]] = (byte) ((x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7)) ^ 0x63);
        }

        final int[] t0 = new int[256];
        final int[] t1 = new int[256];
        final int[] t2 = new int[256];
        final int[] t3 = new int[256];
        for (int i = 0; i < 256; i++) {
            x = sbox[i] & 0xFF;
            final int x2 = (x << 1) ^ ((x >>> 7) * 283); // Multiply by 2 modulo (x^8) + (x^4) + (x^3) + x + 1
            final int x3 = x ^ x2; // Multiply by 3
            // Packs the MixColumns column (2, 1, 1, 3) times S[i] from low byte to high, matching
            // the little-endian word order used for the round keys and the state.
            t0[i] = ((x3 << 24) ^ (x << 16) ^ (x << 8) ^ x2) & ~0;
            // t1..t3 are t0 rotated left by 8, 16 and 24 bits
            t1[i] = (t0[i] << 8) | (t0[i] >>> 24);
            t2[i] = (t0[i] << 16) | (t0[i] >>> 16);
            t3[i] = (t0[i] << 24) | (t0[i] >>> 8);
        }

        // Successive powers of 2 in the field: 1, 2, 4, and so on up to 128, then 27 and 54. The
        // key expansion reads only the first ten.
        final int[] rcon = new int[30];
        x = 1;
        for (int i = 0; i < 30; i++) {
            rcon[i] = x;
            x = (x << 1) ^ ((x >>> 7) * 283); // Reduce modulo ((x^8) + (x^4) + (x^3) + x + 1)
        }

        final byte[] key = new byte[16];
        try {
            // Always fails: the copied array is empty
            System.arraycopy(
                    emptyBytes(safeDivide(constantSeed()) ^ (Long.MAX_VALUE - System.currentTimeMillis()) >> 63
                            & 1L),
                    0, key, 0, 8);
        }
        catch (Exception e) {
            key[8] = (byte) 0x00;
            key[9] = (byte) 0x00;
            key[10] = (byte) 0x00;
            key[11] = (byte) 0x00;
        }
        finally {
            key[12] = (byte) 0x00;
            key[13] = (byte) 0x00;
            key[14] = (byte) 0x00;
            key[15] = (byte) 0x00;
        }

        final int nk = 4;
        // A 4-word (128-bit) key gives 10 rounds and 44 round-key words.
        final int nr = nk + 6;
        final int[] rk = new int[4 * (nr + 1)];
        int i = 0;
        int t;
        while (i < (4 * nk)) {
            // Builds each word little-endian: key byte i becomes the lowest byte of word i / 4.
            rk[i / 4] = ((key[i] & 0xFF)) | ((key[i + 1] & 0xFF) << 8)
                    | ((key[i + 2] & 0xFF) << 16) | (key[i + 3] << 24);
            i += 4;
        }
        i = nk;
        while (i < (4 * (nr + 1))) {
            t = rk[i - 1];
            if (i % nk == 0) {
                // On a little-endian word, rotating right by 8 rotates the bytes by one position,
                // and the round constant lands in the lowest byte, which is the first key byte.
                t = substituteWord(sbox, rotateRight(t, 8)) ^ rcon[i / nk - 1];
            }
            else if (nk > 6 && (i % nk) == 4) {
                t = substituteWord(sbox, t);
            }
            rk[i] = rk[i - nk] ^ t;
            i++;
        }

        final int[] iv = { 0x00000000, 0x00000000, 0x00000000, 0x00000000 };

        tables = new Object[] { sbox, t0, t1, t2, t3, rk, iv };
    }

    public static final String decodeString(final Object obj) {
        if (tables == null) {
            initTables();
        }
        final StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and index 1 is decodeString, so index 2 is the direct caller;
        // calling this method through a helper changes the hash and therefore the output.
        final int ctxtHash = (traceElements[2].getClassName() + traceElements[2].getMethodName()).hashCode();
        final int[] iv = (int[]) tables[6];
        // The caller hash is XORed into all four words, so it changes the first cipher input and,
        // through the feedback, every later block.
        int iv0 = ctxtHash ^ iv[0];
        int iv1 = ctxtHash ^ iv[1];
        int iv2 = ctxtHash ^ iv[2];
        int iv3 = ctxtHash ^ iv[3];
        final int[] rk = (int[]) tables[5];
        final int[] t0 = (int[]) tables[1];
        final int[] t1 = (int[]) tables[2];
        final int[] t2 = (int[]) tables[3];
        final int[] t3 = (int[]) tables[4];
        final byte[] sbox = (byte[]) tables[0];
        // toCharArray returns a new array, so the argument string is not changed. A non-String
        // argument throws ClassCastException and null throws NullPointerException.
        final char[] c = ((String) obj).toCharArray();
        int i, t, t0i, t1i, t2i, t3i, s0, s1, s2, s3;
        final int n = c.length;
        for (i = 0; i < n; i++) {
            // Every 8 chars the feedback block is encrypted again and becomes the new key stream
            if (i % 8 == 0) {
                t0i = iv0 ^ rk[0];
                t1i = iv1 ^ rk[1];
                t2i = iv2 ^ rk[2];
                t3i = iv3 ^ rk[3];
                // Each pass performs two full rounds, first into s0 to s3 and then back into t0i
                // to t3i; t = 4, 12, 20 and 28 cover rounds 1 to 8 using rk[4] to rk[35].
                for (t = 4; t < 36; t += 8) {
                    // Output column j takes byte 0 of word j, byte 1 of word j+1, byte 2 of word
                    // j+2 and byte 3 of word j+3, which folds ShiftRows into the table lookups.
                    s0 = t0[t0i & 0xFF] ^ t1[(t1i >> 8) & 0xFF] ^ t2[(t2i >> 16) & 0xFF] ^ t3[t3i >>> 24]
                            ^ rk[t];
                    s1 = t0[t1i & 0xFF] ^ t1[(t2i >> 8) & 0xFF] ^ t2[(t3i >> 16) & 0xFF] ^ t3[t0i >>> 24]
                            ^ rk[t + 1];
                    s2 = t0[t2i & 0xFF] ^ t1[(t3i >> 8) & 0xFF] ^ t2[(t0i >> 16) & 0xFF] ^ t3[t1i >>> 24]
                            ^ rk[t + 2];
                    s3 = t0[t3i & 0xFF] ^ t1[(t0i >> 8) & 0xFF] ^ t2[(t1i >> 16) & 0xFF] ^ t3[t2i >>> 24]
                            ^ rk[t + 3];

                    t0i = t0[s0 & 0xFF] ^ t1[(s1 >> 8) & 0xFF] ^ t2[(s2 >> 16) & 0xFF] ^ t3[s3 >>> 24]
                            ^ rk[t + 4];
                    t1i = t0[s1 & 0xFF] ^ t1[(s2 >> 8) & 0xFF] ^ t2[(s3 >> 16) & 0xFF] ^ t3[s0 >>> 24]
                            ^ rk[t + 5];
                    t2i = t0[s2 & 0xFF] ^ t1[(s3 >> 8) & 0xFF] ^ t2[(s0 >> 16) & 0xFF] ^ t3[s1 >>> 24]
                            ^ rk[t + 6];
                    t3i = t0[s3 & 0xFF] ^ t1[(s0 >> 8) & 0xFF] ^ t2[(s1 >> 16) & 0xFF] ^ t3[s2 >>> 24]
                            ^ rk[t + 7];
                }
                // t is 36 after the loop, so these four lines are round 9, using rk[36] to rk[39].
                s0 = t0[t0i & 0xFF] ^ t1[(t1i >> 8) & 0xFF] ^ t2[(t2i >> 16) & 0xFF] ^ t3[t3i >>> 24] ^ rk[t];
                s1 = t0[t1i & 0xFF] ^ t1[(t2i >> 8) & 0xFF] ^ t2[(t3i >> 16) & 0xFF] ^ t3[t0i >>> 24] ^ rk[t + 1];
                s2 = t0[t2i & 0xFF] ^ t1[(t3i >> 8) & 0xFF] ^ t2[(t0i >> 16) & 0xFF] ^ t3[t1i >>> 24] ^ rk[t + 2];
                s3 = t0[t3i & 0xFF] ^ t1[(t0i >> 8) & 0xFF] ^ t2[(t1i >> 16) & 0xFF] ^ t3[t2i >>> 24] ^ rk[t + 3];

                t += 4;

                // The last round uses the plain S-box with no MixColumns, plus rk[40] to rk[43].
                // The result is both this block's key stream and the next block's cipher input,
                // which is output feedback.
                iv0 = (sbox[s0 & 0xFF] & 0xFF) ^ ((sbox[(s1 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sbox[(s2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s3 >>> 24] << 24) ^ rk[t];
                iv1 = (sbox[s1 & 0xFF] & 0xFF) ^ ((sbox[(s2 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sbox[(s3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s0 >>> 24] << 24) ^ rk[t + 1];
                iv2 = (sbox[s2 & 0xFF] & 0xFF) ^ ((sbox[(s3 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sbox[(s0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s1 >>> 24] << 24) ^ rk[t + 2];
                iv3 = (sbox[s3 & 0xFF] & 0xFF) ^ ((sbox[(s0 >> 8) & 0xFF] & 0xFF) << 8)
                        ^ ((sbox[(s1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[s2 >>> 24] << 24) ^ rk[t + 3];
            }
            // Each 32-bit word supplies two chars, high half first: i = 3 takes the low 16 bits of
            // iv1, and i = 8 starts a new block.
            switch (i % 8) {
                case 0:
                    c[i] = (char) (c[i] ^ (char) (iv0 >> 16));
                    break;
                case 1:
                    c[i] = (char) (c[i] ^ (char) (iv0));
                    break;
                case 2:
                    c[i] = (char) (c[i] ^ (char) (iv1 >> 16));
                    break;
                case 3:
                    c[i] = (char) (c[i] ^ (char) (iv1));
                    break;
                case 4:
                    c[i] = (char) (c[i] ^ (char) (iv2 >> 16));
                    break;
                case 5:
                    c[i] = (char) (c[i] ^ (char) (iv2));
                    break;
                case 6:
                    c[i] = (char) (c[i] ^ (char) (iv3 >> 16));
                    break;
                case 7:
                    c[i] = (char) (c[i] ^ (char) (iv3));
                    break;
            }
        }
        return new String(c);
    }
}

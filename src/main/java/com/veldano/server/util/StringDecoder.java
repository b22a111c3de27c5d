/*
 * Turns an encoded constant into text by XORing each char with a key stream from an AES-style
 * block cipher whose tables initTables builds on first use. decrypt seeds the first block from the
 * hash of the calling class and method names, encrypts it for 128 key bits, spends them on eight
 * chars and re-encrypts that output for the next eight. XOR is its own inverse, but a given input
 * gives the same text only when called from the same class and method names.
 */
package com.veldano.server.util;

/**
 * Decodes obfuscated string constants. The key stream is seeded from the
 * calling class and method name.
 */
public class StringDecoder {

    /**
     * In order: S-box, four round tables, expanded key words, four fixed words; null until first
     * needed.
     */
    private static Object[] tables;

    private static final int rotateRight(int v, int n) {
        // Java masks shift counts to five bits, so v << -n shifts left by 32 - n; for n = 8, by
        // 24.
        return (v >>> n) | (v << -n);
    }

    private static final int subWord(byte[] tbl, int w0) {
        // Maps each byte through tbl; the top byte is unmasked because shifting left by 24 drops
        // its sign bits.
        return tbl[w0 & 0xFF] & 0xFF | (tbl[(w0 >> 8) & 0xFF] & 0xFF) << 8 | (tbl[(w0 >> 16) & 0xFF] & 0xFF) << 16 | tbl[(w0 >> 24) & 0xFF] << 24;
    }

    static final String decrypt(Object arg0) {
        if (tables == null) {
            initTables();
        }
        // Index 2 is taken as the caller, above the frames of getStackTrace and decrypt.
        final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final int baseCalculation = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
        // Each start word is the caller hash XORed with a fixed word, so another caller name gives
        // another stream.
        final int[] KW = (int[]) tables[6];
        int t0 = baseCalculation ^ KW[0];
        int t1 = baseCalculation ^ KW[1];
        int t2 = baseCalculation ^ KW[2];
        int t3 = baseCalculation ^ KW[3];
        final int[] KS = (int[]) tables[5];
        final int[] Te0 = (int[]) tables[1];
        final int[] Te1 = (int[]) tables[2];
        final int[] Te2 = (int[]) tables[3];
        final int[] Te3 = (int[]) tables[4];
        final byte[] Td4 = (byte[]) tables[0];
        final char[] str = ((String) arg0).toCharArray();
        final int l = str.length;
        for (int i = 0; i < l; i++) {
            // every 8 chars the previous block is encrypted again to get the next key block
            if (i % 8 == 0) {
                // Initial round-key addition; later rounds take the next four KS words each,
                // reaching KS[43] after ten rounds.
                int results = t0 ^ KS[0];
                int ri = t1 ^ KS[1];
                int ti = t2 ^ KS[2];
                int k = t3 ^ KS[3];
                int q = 4;
                int xor0;
                int xor1;
                int xor2;
                int xor3;
                // eight rounds, two per pass
                while (q < 36) {
                    // q is 4, 12, 20 and 28 at pass starts, so the passes use KS[4] through
                    // KS[35].
                    xor0 = Te0[results & 0xFF] ^ Te1[(ri >> 8) & 0xFF] ^ Te2[(ti >> 16) & 0xFF] ^ Te3[k >>> 24] ^ KS[q];
                    xor1 = Te0[ri & 0xFF] ^ Te1[(ti >> 8) & 0xFF] ^ Te2[(k >> 16) & 0xFF] ^ Te3[results >>> 24] ^ KS[q + 1];
                    xor2 = Te0[ti & 0xFF] ^ Te1[(k >> 8) & 0xFF] ^ Te2[(results >> 16) & 0xFF] ^ Te3[ri >>> 24] ^ KS[q + 2];
                    xor3 = Te0[k & 0xFF] ^ Te1[(results >> 8) & 0xFF] ^ Te2[(ri >> 16) & 0xFF] ^ Te3[ti >>> 24] ^ KS[q + 3];
                    q += 4;
                    final int xor00 = Te0[xor0 & 0xFF] ^ Te1[(xor1 >> 8) & 0xFF] ^ Te2[(xor2 >> 16) & 0xFF] ^ Te3[xor3 >>> 24] ^ KS[q];
                    final int xor01 = Te0[xor1 & 0xFF] ^ Te1[(xor2 >> 8) & 0xFF] ^ Te2[(xor3 >> 16) & 0xFF] ^ Te3[xor0 >>> 24] ^ KS[q + 1];
                    final int xor02 = Te0[xor2 & 0xFF] ^ Te1[(xor3 >> 8) & 0xFF] ^ Te2[(xor0 >> 16) & 0xFF] ^ Te3[xor1 >>> 24] ^ KS[q + 2];
                    final int xor03 = Te0[xor3 & 0xFF] ^ Te1[(xor0 >> 8) & 0xFF] ^ Te2[(xor1 >> 16) & 0xFF] ^ Te3[xor2 >>> 24] ^ KS[q + 3];
                    q += 4;
                    results = xor00;
                    ri = xor01;
                    ti = xor02;
                    k = xor03;
                }
                xor0 = Te0[results & 0xFF] ^ Te1[(ri >> 8) & 0xFF] ^ Te2[(ti >> 16) & 0xFF] ^ Te3[k >>> 24] ^ KS[q];
                xor1 = Te0[ri & 0xFF] ^ Te1[(ti >> 8) & 0xFF] ^ Te2[(k >> 16) & 0xFF] ^ Te3[results >>> 24] ^ KS[q + 1];
                xor2 = Te0[ti & 0xFF] ^ Te1[(k >> 8) & 0xFF] ^ Te2[(results >> 16) & 0xFF] ^ Te3[ri >>> 24] ^ KS[q + 2];
                xor3 = Te0[k & 0xFF] ^ Te1[(results >> 8) & 0xFF] ^ Te2[(ri >> 16) & 0xFF] ^ Te3[ti >>> 24] ^ KS[q + 3];
                q += 4;
                // The last round uses only the S-box (tables[0], called Td4 here) and KS[40..43];
                // its output gives key bits and seeds the next block.
                t0 = Td4[xor0 & 0xFF] & 0xFF ^ (Td4[(xor1 >> 8) & 0xFF] & 0xFF) << 8 ^ (Td4[(xor2 >> 16) & 0xFF] & 0xFF) << 16 ^ Td4[xor3 >>> 24] << 24 ^ KS[q + 0];
                t1 = Td4[xor1 & 0xFF] & 0xFF ^ (Td4[(xor2 >> 8) & 0xFF] & 0xFF) << 8 ^ (Td4[(xor3 >> 16) & 0xFF] & 0xFF) << 16 ^ Td4[xor0 >>> 24] << 24 ^ KS[q + 1];
                t2 = Td4[xor2 & 0xFF] & 0xFF ^ (Td4[(xor3 >> 8) & 0xFF] & 0xFF) << 8 ^ (Td4[(xor0 >> 16) & 0xFF] & 0xFF) << 16 ^ Td4[xor1 >>> 24] << 24 ^ KS[q + 2];
                t3 = Td4[xor3 & 0xFF] & 0xFF ^ (Td4[(xor0 >> 8) & 0xFF] & 0xFF) << 8 ^ (Td4[(xor1 >> 16) & 0xFF] & 0xFF) << 16 ^ Td4[xor2 >>> 24] << 24 ^ KS[q + 3];
            }
            // Each int gives two chars, high 16 bits first: in a 10-char input, chars 8 and 9 take
            // t0's halves from the second block.
            switch (i % 8) {
                case 0:
                    str[i] = (char) (t0 >> 16 ^ str[i]);
                    break;
                case 1:
                    str[i] = (char) (t0 ^ str[i]);
                    break;
                case 2:
                    str[i] = (char) (t1 >> 16 ^ str[i]);
                    break;
                case 3:
                    str[i] = (char) (t1 ^ str[i]);
                    break;
                case 4:
                    str[i] = (char) (t2 >> 16 ^ str[i]);
                    break;
                case 5:
                    str[i] = (char) (t2 ^ str[i]);
                    break;
                case 6:
                    str[i] = (char) (t3 >> 16 ^ str[i]);
                    break;
                case 7:
                    str[i] = (char) (t3 ^ str[i]);
            }
        }
        return new String(str);
    }

    private static final byte[] longToBytes(long l) {
        return (new byte[]{});
    }

    private static final long mixLong(long val) {
        long result = -9174029612989479495L;
        try {
            final long quotient = val / (val - val);
        } catch (Exception e) {
            result += 8307108518161866900L;
        }
        return result;
    }

    private static final long seed() {
        return 471221492327771570L;
    }

    /**
     * Builds the tables with GF(2^8) arithmetic modulo 283.
     */
    private static final void initTables() {
        final int[] alog = new int[256];
        final byte[] sbox = new byte[256];
        final int[] Te0 = new int[256];
        final int[] Te1 = new int[256];
        final int[] Te2 = new int[256];
        final int[] Te3 = new int[256];
        final int[] rcon = new int[30];
        int j = 1;
        for (int i = 0; i < 256; i++) {
            alog[i] = j;
            // Multiplies j by 3: j << 1 doubles it and, if bit 7 was set, XOR with 283 reduces it
            // below 256, so alog[i] is 3 to the power i.
            j ^= j << 1 ^ (j >>> 7) * 283;
        }
        sbox[0] = 99;
        // alog[255 - i] inverts alog[i]; the shifts then apply the affine step with 99. Zero has
        // no inverse, hence sbox[0] above.
        for (int i = 0; i < 255; i++) {
            int s = alog[255 - i];
            s |= s << 8;
            s ^= s >> 4 ^ s >> 5 ^ s >> 6 ^ s >> 7;
            s ^= 99;
            sbox[alog[i]] = (byte) s;
        }
        for (int i = 0; i < 256; i++) {
            final int s = sbox[i] & 0xff;
            // j is 2s, so Te0 packs 3s, s, s, 2s from the top byte down; Te1 to Te3 rotate it by
            // 8, 16 and 24 bits.
            j = s << 1 ^ (s >>> 7) * 283;
            j = (s ^ j) << 24 ^ s << 16 ^ s << 8 ^ j;
            Te0[i] = j;
            Te1[i] = j << 8 | j >>> 24;
            Te2[i] = j << 16 | j >>> 16;
            Te3[i] = j << 24 | j >>> 8;
        }
        j = 1;
        for (int i = 0; i < 30; i++) {
            // Doubling gives 1, 2, 4, ..., 128, then 256 XOR 283 = 27; expansion reads only
            // rcon[0..9].
            rcon[i] = j;
            j = j << 1 ^ (j >>> 7) * 283;
        }
        // placeholder key bytes
        byte[] b = new byte[16];
        try {
            // the copy from the empty array fails, so the catch block fills in the key
            System.arraycopy(longToBytes(mixLong(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, b, 0, 8);
            b[0x10] = 0;
        } catch (Exception e) {
            b[0x8] = 0;
            b[0x9] = 0;
            b[0xa] = 0;
            b[0xb] = 0;
        } finally {
            b[12] = 0;
            b[13] = 0;
            b[14] = 0;
            b[15] = 0;
        }
        int w0;
        // Nk is 4, so w holds 44 words, the eleven round keys decrypt reads from KS.
        final int Nk = b.length / 4;
        final int[] w = new int[4 * (Nk + 6 + 1)];
        for (int i = 0, off = 0; off < b.length && i < 4 * (Nk + 6 + 1); i++, off += 4) {
            // 16 * (i >> 2) is a multiple of 4, so w0 is i & 3; four passes pack the bytes
            // little-endian into w[0..3].
            w0 = ((Nk * 4) * (i >> 2) + i) & 3;
            w[w0] = b[off] & 0xff | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | b[off + 3] << 24;
        }
        for (int i = Nk; i < 4 * (Nk + 6 + 1); i++) {
            // (x >> 2) * 4 + (x & 3) equals x here, so this reads w[i - 1] and the store sets w[i]
            // = w[i - 4] ^ temp.
            int temp = w[(i - 1 >> 2) * 4 + (i - 1 & 3)];
            if (i % Nk == 0) {
                // On little-endian words, rotating right by 8 is the key schedule's one-byte
                // rotation.
                temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[i / Nk - 1];
            } else if (Nk > 6 && i % Nk == 4) {
                temp = subWord(sbox, temp);
            }
            final int index = (i >> 2) * 4 + (i & 3);
            w[index] = w[(i - Nk >> 2) * 4 + (i - Nk & 3)] ^ temp;
        }
        final int[] KW = new int[4];
        KW[0] = -2007323089;
        KW[1] = 1988022534;
        KW[2] = 1505558890;
        KW[3] = -1260267248;
        // Assigned only after every table is filled; this order fixes the indexes decrypt casts
        // from.
        tables = new Object[]{sbox, Te0, Te1, Te2, Te3, w, KW};
    }

}

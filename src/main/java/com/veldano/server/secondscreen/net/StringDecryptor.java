/*
 * Transforms a string by XOR with a keystream taken from an AES-style block cipher, so running
 * decrypt on its own output restores the input. initTables builds the S-box, four T-tables and 44
 * round-key words on first use and caches them, together with four seed words, in the static
 * tables array; decrypt reads them back by index. The keystream is seeded from the hash of the
 * calling class and method name, so a string round-trips only when it is processed from the same
 * calling method.
 */
package com.veldano.server.secondscreen.net;

public class StringDecryptor {

    /**
     * Rotates right by n bits. Java masks shift counts to five bits, so x << -n acts as x << (32 -
     * n). Example: rotateRight(0x000000FF, 8) gives 0xFF000000.
     */
    private static final int rotateRight(int x, int n) {
        return (x >>> n) | (x << -n);
    }

    /**
     * Substitutes each of the four bytes of state through the S-box. The top byte needs no & 0xff
     * mask, because shifting it left by 24 pushes its sign-extension bits out of the int.
     */
    private static final int subWord(byte[] Sbox, int state) {
        return Sbox[state & 0xff] & 0xff | ((Sbox[(state >> 8) & 0xff] & 0xff) << 8) | ((Sbox[(state >> 16) & 0xff] & 0xff) << 16) | ((Sbox[(state >> 24) & 0xff]) << 24);
    }

    private static final byte[] longToBytes(long x) {
        return new byte[]{};
    }

    /**
     * copy equals x, so x - copy is zero and the long division throws ArithmeticException on every
     * call; the catch therefore always adds the second constant before the result is returned.
     */
    private static final long scrambleLong(long x) {
        long copy = x;
        long result = 8995613664903993580L;
        try {
            long quotient = x / (x - copy);
        } catch (Exception e) {
            result += 1065400503177846544L;
        }
        return result;
    }

    private static final long seed() {
        return 891692328166981640L;
    }

    /**
     * Cache filled by initTables: S-box, four T-tables, expanded key and the four seed words, in
     * the index order that decrypt reads them.
     */
    private static Object[] tables;

    private static final void initTables() {

        int i;

        // exp[i] holds 3 to the power i in GF(2^8); each step XORs x with 2x and reduces by 0x11b
        // when bit 7 was set.
        int exp[] = new int[256];
        int x = 1;

        for (i = 0; i < exp.length; i++) {
            exp[i] = x;
            x ^= (x << 1) ^ (((x >>> 7) & 1) * 0x11b);
        }

        // The S-box maps exp[i] to an affine transform of its inverse exp[255 - i], and zero,
        // which has no inverse, is set explicitly. Copying x into bits 8 to 15 lets the right
        // shifts act as byte rotations before the byte cast keeps the low eight bits.
        byte Sbox[] = new byte[256];
        Sbox[0] = (byte) 0x63;

        for (i = 0; i < 255; i++) {
            x = exp[255 - i];
            x |= x << 8;
            Sbox[exp[i]] = (byte) (x ^ (x >> 4) ^ (x >> 5) ^ (x >> 6) ^ (x >> 7) ^ 0x63);
        }

        int Tbox_encrypt1[] = new int[exp.length];
        int Tbox_encrypt2[] = new int[exp.length];
        int Tbox_encrypt3[] = new int[exp.length];
        int Tbox_encrypt4[] = new int[exp.length];

        int theN;

        // Each T-table entry combines S-box substitution with column mixing. x is 2·s, and the
        // packed word holds 3·s, s, s and 2·s in bytes 3 down to 0; the other three tables are
        // byte rotations of it, one per column position.
        for (i = 0; i < Sbox.length; i++) {
            theN = Sbox[i] & 0xff;

            x = (theN << 1) ^ ((theN >>> 7) * 0x11b);

            x = (((theN ^ x) << 24) ^ (theN << 16) ^ (theN << 8) ^ x) & 0xffffffff;
            Tbox_encrypt1[i] = x;
            Tbox_encrypt2[i] = rotateRight(x, 24);
            Tbox_encrypt3[i] = rotateRight(x, 16);
            Tbox_encrypt4[i] = rotateRight(x, 8);
        }

        x = 1;

        // Round constants are successive doublings in GF(2^8); key expansion reads only the first
        // ten of the 30 entries.
        int Rcon[] = new int[30];

        for (i = 0; i < Rcon.length; i++) {
            Rcon[i] = x;
            x = ((x << 1) ^ (((x >>> 7) & 1) * 0x11b));
        }

        int j;

        byte keyBytes[] = new byte[16];

        // the copy from the empty array always fails, so the first eight key bytes stay zero
        try {
            try {
                System.arraycopy(longToBytes(scrambleLong(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, keyBytes, 0, 8);
                // Index 16 lies outside the 16-byte array, so reaching this line would also throw.
                keyBytes[16] = 8;
            } catch (Exception e) {
                keyBytes[8] = 0;
                keyBytes[9] = 0;
                keyBytes[10] = 0;
                keyBytes[11] = 0;
            }
        } finally {
            keyBytes[12] = 0;
            keyBytes[13] = 0;
            keyBytes[14] = 0;
            keyBytes[15] = 0;
        }

        // A 16-byte key gives 10 rounds, so Nr is 44 round-key words and Nk is 4.
        int Rounds = keyBytes.length > 24 ? 14 : (keyBytes.length > 16 ? 12 : 10);

        int Nb = 4;
        int Nr = Nb * (Rounds + 1);

        int Nk = keyBytes.length >> 2;

        int[] Key = new int[Nr];

        // Packs the key bytes into four words, with byte j in the lowest bits of each word.
        for (i = 0, j = 0; j < 16; j += 4) {
            Key[i++] = ((keyBytes[j] & 0xff) | ((keyBytes[j + 1] & 0xff) << 8)
                    | ((keyBytes[j + 2] & 0xff) << 16) | (keyBytes[j + 3] << 24));
        }

        // Each new word is the word Nk positions back XORed with the previous word. At every Nk-th
        // position the previous word is first rotated by one byte, passed through subWord and
        // XORed with a round constant. The Nk > 6 branch applies only to keys longer than six
        // words.
        for (i = Nk; i < Nr; i++) {

            int temp = Key[i - 1];

            if ((i % Nk) == 0) {
                temp = subWord(Sbox, rotateRight(temp, 8)) ^ Rcon[(i / Nk) - 1];
            } else if (Nk > 6 && ((i % Nk) == 4)) {
                temp = subWord(Sbox, temp);
            }

            Key[i] = Key[i - Nk] ^ temp;
        }

    	// Seed words that are XORed with the caller hash to form decrypt's first input block.
    	int[] randomNums = new int[]{0, 0, 0, 0};

        tables = new Object[]{Sbox, Tbox_encrypt1, Tbox_encrypt2, Tbox_encrypt3, Tbox_encrypt4, Key, randomNums};
    }

    /**
     * orig must be a String, or the cast fails. The tables are built on first use. Each char is
     * XORed with 16 bits of a keystream block, so the result has the same length as the input.
     */
    static final String decrypt(Object orig) {

        if (tables == null) {
            initTables();
        }

        byte[] Sbox = (byte[]) tables[0];
        int[] Tbox_encrypt1 = (int[]) tables[1];
        int[] Tbox_encrypt2 = (int[]) tables[2];
        int[] Tbox_encrypt3 = (int[]) tables[3];
        int[] Tbox_encrypt4 = (int[]) tables[4];
        int[] Key = (int[]) tables[5];
        int[] randomNums = (int[]) tables[6];

        char[] chars = ((String) orig).toCharArray();

        int size = chars.length;

        // the keystream depends on the calling class and method
        StackTraceElement[] ste = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace itself and index 1 is decrypt, so index 2 names the method that
        // called decrypt.
        String s = ste[2].getClassName() + ste[2].getMethodName();
        int i = s.hashCode();

        // The same hash, mixed with each seed word, fills all four state words of the first block.
        int a = i ^ randomNums[0];
        int b = i ^ randomNums[1];
        int c = i ^ randomNums[2];
        int d = i ^ randomNums[3];

        for (i = 0; i < size; i++) {

            // Every eight chars, the four words a to d are encrypted and replaced by the result,
            // so each block's output becomes the next block's input. Example: for a 10-char
            // string, chars 0 to 7 use the first block and chars 8 and 9 use the second.
            if ((i % 8) == 0) {

                int s0 = 0;
                int s1 = 0;
                int s2 = 0;
                int s3 = 0;

                // Adds the first round key, Key[0] to Key[3]; nine rounds of T-table lookups
                // follow, each XORed with the next four key words, Key[4] through Key[39].
                s0 = a ^ Key[0];
                s1 = b ^ Key[1];
                s2 = c ^ Key[2];
                s3 = d ^ Key[3];

                // Each output word takes byte 0 of one state word, byte 1 of the next, byte 2 of
                // the one after and byte 3 of the last, which combines row shifting with the
                // T-table column mixing; the >>> 24 index needs no mask because the unsigned shift
                // leaves only eight bits.
                int t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[4];
                int t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[5];
                int t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[6];
                int t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[7];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[8];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[9];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[10];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[11];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[12];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[13];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[14];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[15];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[16];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[17];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[18];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[19];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[20];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[21];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[22];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[23];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[24];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[25];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[26];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[27];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[28];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[29];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[30];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[31];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[32];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[33];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[34];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[35];

                s0 = t0;
                s1 = t1;
                s2 = t2;
                s3 = t3;

                t0 = (Tbox_encrypt1[s0 & 0xff] ^ Tbox_encrypt2[(s1 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s2 >> 16) & 0xff] ^ Tbox_encrypt4[(s3 >>> 24)]) ^ Key[36];
                t1 = (Tbox_encrypt1[s1 & 0xff] ^ Tbox_encrypt2[(s2 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s3 >> 16) & 0xff] ^ Tbox_encrypt4[(s0 >>> 24)]) ^ Key[37];
                t2 = (Tbox_encrypt1[s2 & 0xff] ^ Tbox_encrypt2[(s3 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s0 >> 16) & 0xff] ^ Tbox_encrypt4[(s1 >>> 24)]) ^ Key[38];
                t3 = (Tbox_encrypt1[s3 & 0xff] ^ Tbox_encrypt2[(s0 >> 8) & 0xff]
                        ^ Tbox_encrypt3[(s1 >> 16) & 0xff] ^ Tbox_encrypt4[(s2 >>> 24)]) ^ Key[39];

                // Final round: plain S-box substitution without column mixing, then Key[40] to
                // Key[43]. The output serves both as this block's keystream and as the state for
                // the next block.
                a = ((Sbox[t0 & 0xff] & 0xff) ^ ((Sbox[(t1 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((Sbox[(t2 >> 16) & 0xff] & 0xff) << 16) ^ ((Sbox[(t3 >>> 24)]) << 24)) ^ Key[40];
                b = ((Sbox[t1 & 0xff] & 0xff) ^ ((Sbox[(t2 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((Sbox[(t3 >> 16) & 0xff] & 0xff) << 16) ^ ((Sbox[(t0 >>> 24)]) << 24)) ^ Key[41];
                c = ((Sbox[t2 & 0xff] & 0xff) ^ ((Sbox[(t3 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((Sbox[(t0 >> 16) & 0xff] & 0xff) << 16) ^ ((Sbox[(t1 >>> 24)]) << 24)) ^ Key[42];
                d = ((Sbox[t3 & 0xff] & 0xff) ^ ((Sbox[(t0 >> 8) & 0xff] & 0xff) << 8)
                        ^ ((Sbox[(t1 >> 16) & 0xff] & 0xff) << 16) ^ ((Sbox[(t2 >>> 24)]) << 24)) ^ Key[43];
            }

            // Each 32-bit word yields two chars: the high half through >> 16 and the low half
            // directly, both cut to 16 bits by the char cast. Example: when i % 8 is 3, the char
            // is XORed with the low 16 bits of b.
            switch (i % 8) {
                case 0:
                    chars[i] = (char) (a >> 16 ^ chars[i]);
                    break;
                case 1:
                    chars[i] = (char) (a ^ chars[i]);
                    break;
                case 2:
                    chars[i] = (char) (b >> 16 ^ chars[i]);
                    break;
                case 3:
                    chars[i] = (char) (b ^ chars[i]);
                    break;
                case 4:
                    chars[i] = (char) (c >> 16 ^ chars[i]);
                    break;
                case 5:
                    chars[i] = (char) (c ^ chars[i]);
                    break;
                case 6:
                    chars[i] = (char) (d >> 16 ^ chars[i]);
                    break;
                case 7:
                    chars[i] = (char) (d ^ chars[i]);
                    break;
            }
        }

        return new String(chars);
    }
}

/*
 * Turns an encoded string into plain text by XORing it with a keystream from an AES-128-style
 * block cipher. initTables builds the S-box, four round tables and a 44-word expanded key into the
 * shared tables array. decrypt builds them on first use, seeds a 128-bit block from its caller's
 * class and method name, and re-encrypts that block every eight characters. Because the seed comes
 * from the stack, the same input decodes differently when called from another method.
 */
package com.veldano.server.html5.websockets.net.handshake;

/**
 * Decodes obfuscated string constants with an AES-style block cipher whose
 * input is derived from the calling class and method name.
 */
public class StringDecryptor {

    private static final int rotateRight(int v, int distance) {
        // Java keeps only the low five bits of a shift count, so shifting left by -distance equals
        // shifting by 32 - distance; rotating 0x44332211 by 8 gives 0x11443322.
        return (v >>> distance) | (v << (-distance));
    }

    private static final int subWord(byte[] sbox, int key) {
        try {
            // Passes each of the four bytes through the S-box in place; the top byte needs no mask
            // because shifting it left by 24 discards its sign bits.
            return (sbox[(key) & 0xFF] & 0xFF) | ((sbox[(key >> 8) & 0xFF] & 0xFF) << 8) | ((sbox[(key >> 16) & 0xFF] & 0xFF) << 16) | (sbox[(key >> 24) & 0xFF] << 24);
        } catch (Throwable t) {
            return (sbox[(key) & 0x7F] >> 8);
        }
    }

    private static final long mixLong(long n) {
        long result = -5046997473540876652L;
        try {
            // n - n is zero, so the division always throws
            long quotient = n / (n - n);
        } catch (Exception ex) {
            // The division by zero raises ArithmeticException, so this addition always runs and
            // the result does not depend on n.
            result += 5200425697250899320L;
        }
        return result;
    }

    private static final long constantLong() {
        return 5659597676070121686L;
    }

    private static final byte[] emptyBytes(long n) {
        return new byte[]{};
    }

    private static Object[] tables;

    private static final void initTables() {
        // Each step adds 2x to x with reduction by 0x11B, which multiplies by 3 in GF(2^8), so pow
        // holds successive powers of 3.
        int[] pow = new int[0x100];
        byte[] sbox = new byte[0x100];
        int[] srdTE0 = new int[0x100];
        int[] srdTE1 = new int[0x100];
        int[] srdTE2 = new int[0x100];
        int[] srdTE3 = new int[0x100];
        int[] srdKey = new int[0x1E];

        for (int i = 0x0, x = 0x1; i < 0x100; ++i) {
            pow[i] = x;
            x ^= (x << 1) ^ (((x >>> 7) & 0x1) * 0x11B);
        }
        sbox[0x0] = 0x63;

        try {
            for (int i = 0x0; i < 0xFF; ++i) {
                // pow[255 - i] is the field inverse of pow[i]; duplicating it into 16 bits makes
                // each right shift act as a byte rotation once the result is cast to a byte.
                int b = (pow[0xFF - i]) | ((pow[0xFF - i]) << 0x8);
                sbox[pow[i]] = (byte) ((b ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7)) ^ 0x63);
            }

            for (int i = 0x0; i < 0x100; ++i) {
                // z is twice the S-box value in GF(2^8), so each srdTE0 entry packs 3s, s, s and
                // 2s from high byte to low.
                int z = ((sbox[i] & 0xFF) << 1) ^ ((((sbox[i] & 0xFF) >>> 7) & 0x1) * 0x11B);
                srdTE0[i] = (((sbox[i] & 0xFF) ^ z) << 24) | ((sbox[i] & 0xFF) << 16) | ((sbox[i] & 0xFF) << 8) | z;
                // TE1 to TE3 are TE0 rotated left by 8, 16 and 24 bits, so each byte position in a
                // round has its own lookup table.
                srdTE1[i] = (srdTE0[i] << 8) | (srdTE0[i] >>> 24);
                srdTE2[i] = (srdTE0[i] << 16) | (srdTE0[i] >>> 16);
                srdTE3[i] = (srdTE0[i] << 24) | (srdTE0[i] >>> 8);
            }

            for (int i = 0x0, k = 0x1; i < 0x1E; ++i) {
                // Round constants are repeated doublings in GF(2^8); after 0x80 the next is 0x100
                // ^ 0x11B = 0x1B.
                srdKey[i] = k;
                k = (k << 1) ^ (((k >>> 7) & 0x1) * 0x11B);
            }
        } catch (Exception ex) {
        }

        // the copy from the empty array always fails, so the catch fills bytes 8-11
        byte[] byteBuffer = new byte[0x8 << 1];
        try {
            // emptyBytes ignores its argument, so only the empty array it returns matters here.
            byte[] temp = emptyBytes(mixLong(constantLong()) ^ ((0x7FFFFFFFFFFFFFFFl - System.currentTimeMillis()) >> 63) & 0x1);
            System.arraycopy(temp, 0, byteBuffer, 0, 0x8);
            byteBuffer[0x10] = (byte) 0xD6;
        } catch (Exception ex) {
            byteBuffer[0x8] = (byte) 0x4E;
            byteBuffer[0x9] = (byte) 0x8A;
            byteBuffer[0xA] = (byte) 0xEE;
            byteBuffer[0xB] = (byte) 0x19;
        } finally {
            byteBuffer[0xC] = (byte) 0xBD;
            byteBuffer[0xD] = (byte) 0xC9;
            byteBuffer[0xE] = (byte) 0x30;
            byteBuffer[0xF] = (byte) 0xD6;
        }

        // A 16-byte buffer gives nK = 4 words and nR = 10 rounds, so srdKe holds (10 + 1) * 4 = 44
        // words.
        int nK = byteBuffer.length >> 2, nR = nK + 0x6;
        int[] srdKe = new int[(nR + 1) << 2];
        try {

            for (int i = 0x0, j = 0x0; i < nK && j < 0x10; ++i, j += 0x4)
                srdKe[i] = (byteBuffer[j] & 0xFF) | ((byteBuffer[j + 0x1] & 0xFF) << 8) | ((byteBuffer[j + 0x2] & 0xFF) << 16) | (byteBuffer[j + 0x3] << 24);
            for (int i = nK, t = (nR + 1) << 2; i < t; ++i) {
                // The index reduces to i - 1; for i = 6 it is (5 >> 2) * 4 + (5 & 3) = 5.
                int previous = srdKe[((i - 0x1) >> 2) * 0x4 + ((i - 0x1) & 0x3)];
                // Every fourth word is rotated, substituted and XORed with round constant srdKey[i
                // / 4 - 1]; for i = 8 that is srdKey[1] = 2.
                if (i % nK == 0)
                    previous = subWord(sbox, rotateRight(previous, 0x8)) ^ srdKey[(i / nK) - 0x1];
                else if (nK > 0x6 && i % nK == 0x4)
                    previous = subWord(sbox, previous);
                // Each new word is the word nK places earlier XORed with previous.
                srdKe[((i) >> 2) * 0x4 + ((i) & 0x3)] = srdKe[((i - nK) >> 2) * 0x4 + ((i - nK) & 0x3)] ^ previous;
            }
        } catch (Exception ex) {
        }
        int[] myK = new int[0x4];
        myK[0x0] = -2000640787;
        myK[0x1] = 1773908111;
        myK[0x2] = -2059199506;
        myK[0x3] = -1217458396;

        // decrypt reads these by position (0 S-box, 1 to 4 round tables, 5 expanded key, 6 seed
        // mask), so this order must match it.
        tables = new Object[]{sbox, srdTE0, srdTE1, srdTE2, srdTE3, srdKe, myK};
    }

    static final String decrypt(Object o) {
        if (tables == null)
            initTables();

        // the caller's class and method name seed the keystream
        StackTraceElement[] traces = Thread.currentThread().getStackTrace();
        // Index 0 is getStackTrace and 1 is decrypt, so index 2 is the caller; calls in static
        // field initializers are keyed by the static initializer's name.
        int iv = (traces[2].getClassName() + traces[2].getMethodName()).hashCode();
        int k0 = iv ^ ((int[]) tables[6])[0x0], k1 = iv ^ ((int[]) tables[6])[0x1];
        int k2 = iv ^ ((int[]) tables[6])[0x2], k3 = iv ^ ((int[]) tables[6])[0x3];
        int[] srdKey = (int[]) tables[5];
        int[] srdTE0 = (int[]) tables[1];
        int[] srdTE1 = (int[]) tables[2];
        int[] srdTE2 = (int[]) tables[3];
        int[] srdTE3 = (int[]) tables[4];
        byte[] sbox = (byte[]) tables[0];
        char[] encrypted = ((String) o).toCharArray();
        try {
            for (int i = 0x0, length = encrypted.length; i < length; ++i) {
                // Each block supplies 128 bits and each char uses 16, so a new block is computed
                // every eight characters.
                if (i % 0x8 == 0x0) {
                    int n0, n1 = 0x0, n2 = 0x0, n3 = 0x0;
                    int t0 = k0 ^ srdKey[0x0], t1 = k1 ^ srdKey[0x1];
                    int t2 = k2 ^ srdKey[0x2], t3 = k3 ^ srdKey[0x3];
                    // Each pass runs two rounds, because j also advances inside the body, so j =
                    // 4, 12, 20, 28 give eight rounds over key words 4 to 35.
                    for (int j = 0x4; j < 0x24; j += 0x4) {
                        n0 = srdTE0[t0 & 0xFF] ^ srdTE1[(t1 >> 8) & 0xFF] ^ srdTE2[(t2 >> 16) & 0xFF] ^ srdTE3[t3 >>> 24] ^ srdKey[j + 0x0];
                        n1 = srdTE0[t1 & 0xFF] ^ srdTE1[(t2 >> 8) & 0xFF] ^ srdTE2[(t3 >> 16) & 0xFF] ^ srdTE3[t0 >>> 24] ^ srdKey[j + 0x1];
                        n2 = srdTE0[t2 & 0xFF] ^ srdTE1[(t3 >> 8) & 0xFF] ^ srdTE2[(t0 >> 16) & 0xFF] ^ srdTE3[t1 >>> 24] ^ srdKey[j + 0x2];
                        n3 = srdTE0[t3 & 0xFF] ^ srdTE1[(t0 >> 8) & 0xFF] ^ srdTE2[(t1 >> 16) & 0xFF] ^ srdTE3[t2 >>> 24] ^ srdKey[j + 0x3];
                        j += 0x4;
                        t0 = srdTE0[n0 & 0xFF] ^ srdTE1[(n1 >> 8) & 0xFF] ^ srdTE2[(n2 >> 16) & 0xFF] ^ srdTE3[n3 >>> 24] ^ srdKey[j + 0x0];
                        t1 = srdTE0[n1 & 0xFF] ^ srdTE1[(n2 >> 8) & 0xFF] ^ srdTE2[(n3 >> 16) & 0xFF] ^ srdTE3[n0 >>> 24] ^ srdKey[j + 0x1];
                        t2 = srdTE0[n2 & 0xFF] ^ srdTE1[(n3 >> 8) & 0xFF] ^ srdTE2[(n0 >> 16) & 0xFF] ^ srdTE3[n1 >>> 24] ^ srdKey[j + 0x2];
                        t3 = srdTE0[n3 & 0xFF] ^ srdTE1[(n0 >> 8) & 0xFF] ^ srdTE2[(n1 >> 16) & 0xFF] ^ srdTE3[n2 >>> 24] ^ srdKey[j + 0x3];
                    }
                    n0 = (srdTE0[t0 & 0xFF] ^ srdTE1[(t1 >> 8) & 0xFF] ^ srdTE2[(t2 >> 16) & 0xFF] ^ srdTE3[t3 >>> 24] ^ srdKey[0x24]);
                    n1 = (srdTE0[t1 & 0xFF] ^ srdTE1[(t2 >> 8) & 0xFF] ^ srdTE2[(t3 >> 16) & 0xFF] ^ srdTE3[t0 >>> 24] ^ srdKey[0x25]);
                    n2 = (srdTE0[t2 & 0xFF] ^ srdTE1[(t3 >> 8) & 0xFF] ^ srdTE2[(t0 >> 16) & 0xFF] ^ srdTE3[t1 >>> 24] ^ srdKey[0x26]);
                    n3 = (srdTE0[t3 & 0xFF] ^ srdTE1[(t0 >> 8) & 0xFF] ^ srdTE2[(t1 >> 16) & 0xFF] ^ srdTE3[t2 >>> 24] ^ srdKey[0x27]);
                    // The last round uses the S-box alone with key words 40 to 43; its output
                    // replaces k0 to k3 and feeds the next block.
                    k0 = ((sbox[n0 & 0xFF] & 0xFF) ^ ((sbox[(n1 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(n2 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[n3 >>> 24] << 24) ^ srdKey[0x28]);
                    k1 = ((sbox[n1 & 0xFF] & 0xFF) ^ ((sbox[(n2 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(n3 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[n0 >>> 24] << 24) ^ srdKey[0x29]);
                    k2 = ((sbox[n2 & 0xFF] & 0xFF) ^ ((sbox[(n3 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(n0 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[n1 >>> 24] << 24) ^ srdKey[0x2A]);
                    k3 = ((sbox[n3 & 0xFF] & 0xFF) ^ ((sbox[(n0 >> 8) & 0xFF] & 0xFF) << 8) ^ ((sbox[(n1 >> 16) & 0xFF] & 0xFF) << 16) ^ (sbox[n2 >>> 24] << 24) ^ srdKey[0x2B]);
                }
                try {
                    // Even positions take the high half of a word, odd positions the low half,
                    // truncated to char; i = 5 uses the low 16 bits of k2.
                    switch (i % 0x8) {
                        case 0x0:
                            encrypted[i] ^= k0 >> 16;
                            break;
                        case 0x1:
                            encrypted[i] ^= k0;
                            break;
                        case 0x2:
                            encrypted[i] ^= k1 >> 16;
                            break;
                        case 0x3:
                            encrypted[i] ^= k1;
                            break;
                        case 0x4:
                            encrypted[i] ^= k2 >> 16;
                            break;
                        case 0x5:
                            encrypted[i] ^= k2;
                            break;
                        case 0x6:
                            encrypted[i] ^= k3 >> 16;
                            break;
                        case 0x7:
                            encrypted[i] ^= k3;
                            break;
                    }
                } catch (Exception ex) {
                }
            }
        } catch (Exception ex) {
        }
        return new String(encrypted);
    }
}

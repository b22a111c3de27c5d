/*
 * XORs the chars of a string with a key stream from an AES-128 style block cipher whose output is
 * fed back as its next input. On first use, initTables builds the S-box, four round lookup tables,
 * round constants and an expanded key, and caches them in cipherTables. decryptString seeds a
 * four-word block from the hash of its caller's class and method name, encrypts it once per 8
 * chars, and XORs 16-bit halves of the result words into the text. The same input therefore gives
 * different output from different call sites.
 */
package com.veldano.server.secondscreen.plugin;

    public class StringDecryptor {
        /**
         * Index order is what decryptString casts by: 0 S-box, 1 to 4 t0 to t3, 5 expanded key
         * words, 6 the four-word seed. Null until the first decryptString call.
         */
        private static Object[] cipherTables;

        private static final int rotateRight(int n, int distance) {
            // A negative shift distance uses only its low 5 bits, so for distance 8 the left shift
            // is by 24, giving a true 32-bit rotation.
            return (n >>> distance) | (n << -distance);
        }

        private static final int subWord(byte[] sbox, int x) {
            // Substitutes each of the four bytes through the S-box. The top byte needs no 0xff
            // mask because shifting left by 24 drops the sign-extended bits.
            return (((int)sbox[x & 0xff] & 0xff)        |
                    (((int)sbox[(x >> 8) & 0xff] & 0xff)   <<  8) |
                    (((int)sbox[(x >> 16) & 0xff] & 0xff)  << 16) |
                    (((int)sbox[(x >> 24) & 0xff]) <<  24));
        }

        private static final byte[] longToBytes(long x) {
            return new byte[] {};
        }

        private static final long mixLong(long seed) {
            long result = -8490433118535603259L;
            try {
                // always divides by zero
                long quotient = seed / (seed - seed);
            } catch (Exception e) {
                // Reached on every call because the division above throws ArithmeticException; the
                // long sum wraps on overflow.
                result += -5780904966159964547L;
            }
            return result;
        }

        private static final long constantSeed() {
            return 5466486422480168426L;
        }

        private static final void initTables() {
            int rcon   = 1;
            int a, b = 0, c = 0;

            // AES lookup tables
            int drand[] = new int[256];
            byte sbox[] = new byte[256];
            int t0[]    = new int[256];
            int t1[]    = new int[256];
            int t2[]    = new int[256];
            int t3[]    = new int[256];
            int rcons[] = new int[30];

            long slowmethod  = Long.MAX_VALUE;

            // Fills drand with successive powers of 3 in GF(2^8): x ^ (x << 1) multiplies by 3,
            // and XOR with 0x11b clears bit 8 when it is set. Example: 1, 3, 5, 15.
            for (a = 0; a < 0x100; a++) {
                drand[a] = rcon;
                rcon     = rcon ^ (rcon << 1) ^ ((rcon >>> 7) * 0x11b);
            }

            // Zero has no power-of-3 form and no inverse, so its entry is set directly.
            sbox[0] = 0x63;

            // For x = 3^a, drand[255 - a] is its multiplicative inverse. Doubling b into 16 bits
            // makes the right shifts act as 8-bit rotations, giving the AES affine transform.
            for (a = 0; a < 0xFF; a++) {
                b = drand[0xFF - a];
                b = b | b << 8;
                sbox[drand[a]] = (byte)
                        (b ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7) ^ 0x63);
            }

            for (a = 0; a < 0x100; a++) {
                b        = (int) sbox[a] & 0xff;
                // c is b doubled in GF(2^8). t0 packs 2b, b, b and 3b from low byte to high; for b
                // = 1, t0 = 0x03010102.
                c        = (b << 1) ^ ((b >>> 7) * 0x11b);
                t0[a]    = ((b ^ c) << 24) | (b << 16) | (b << 8) | c;
                // Masking with all 32 bits set leaves the int unchanged.
                t0[a]    = (t0[a] & (0xffffffff));

                // t1 to t3 are t0 rotated left by 8, 16 and 24, so each byte position of a column
                // needs one lookup.
                t1[a]    = (t0[a] << 8) | (t0[a] >>> (32 - 8));
                t2[a]    = (t0[a] << 16) | (t0[a] >>> (32 - 16));
                t3[a]    = (t0[a] << 24) | (t0[a] >>> (32 - 24));
            }

            // rcons[b] is 2^b in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b, 0x36. AES-128 expansion
            // reads only the first 10.
            for (a = 1, b = 0; b < 30; b++) {
                rcons[b] = a;
                a        = (a << 1) ^ ((a >>> 7) * 0x11b);
            }

            // 128-bit key; the first 8 bytes stay zero because longToBytes yields no bytes
            byte messageSeed[]        = new byte[16];

            try {
                System.arraycopy(longToBytes(mixLong(constantSeed()) ^
                        slowmethod - System.currentTimeMillis() >> 63 & 1L), 0, messageSeed, 0, 8);

                messageSeed[16] = (byte) 0x00;
            }
            catch (Exception e) {
                // placeholder key bytes
                messageSeed[8]   = (byte) 0x00;
                messageSeed[9]   = (byte) 0x00;
                messageSeed[10]  = (byte) 0x00;
                messageSeed[11]  = (byte) 0x00;
            }
            finally {
                // The finally block runs whichever path the try took, so bytes 12 to 15 are always
                // set here.
                messageSeed[12]  = (byte) 0x00;
                messageSeed[13]  = (byte) 0x00;
                messageSeed[14]  = (byte) 0x00;
                messageSeed[15]  = (byte) 0x00;
            }

            // AES-128 key expansion
            {
                // Nb = 4 words per block, Nk = 4 key words, Nr = 10 rounds, so w holds 44 words.
                int Nb = 4;
                int Nk = (128 / 8) / 4;
                int Nr = Nk + 6;

                int w[] = new int[Nb * (Nr + 1)];
                int temp;

                {
                    a = 0;

                    for (b = 0; b < 16; a++, b += 4) {
                        // Packs bytes little-endian: messageSeed[b] becomes the low byte of w[a].
                        w[a]  = (((int)messageSeed[  b] & 0xff) << 0) |
                                (((int)messageSeed[b + 1] & 0xff) << 8) |
                                (((int)messageSeed[b + 2] & 0xff) << 16) |
                                (((int)messageSeed[b + 3]) << 24);
                    }
                }

                // Worked case a = 4: temp = w[3], and since 4 % 4 == 0 it becomes
                // subWord(rotateRight(w[3], 8)) ^ rcons[0]. With little-endian packing, rotating
                // right by 8 is the AES RotWord.
                for (a = Nk; a < (Nb * (Nr + 1)); ) {
                    temp = w[a - 1];

                    if ((a % Nk) == 0) {
                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcons[(a / Nk) - 1];
                    }
                    else if (Nk > 6 && a % Nk == 4) {
                        temp = subWord(sbox, temp);
                    }

                    w[a] = w[a - Nk] ^ temp;
                    a++;
                }

                cipherTables =
                        new Object[] {
                                sbox,
                                t0,
                                t1,
                                t2,
                                t3,
                                w,
                                // placeholder counter seed
                                new int[] {
                                        0,
                                        0,
                                        0,
                                        0
                                }
                        };
            }
        }

        /**
         * The argument is cast to String, so a non-String throws ClassCastException and null
         * throws NullPointerException at toCharArray.
         */
        static final String decryptString(Object cryptee) {
            int offset  = 0;

            if (cipherTables == null) {
                initTables();
            }

            // In the usual frame layout, index 0 is getStackTrace, 1 is this method and 2 its
            // direct caller; calling through a helper changes which frame seeds the block.
            StackTraceElement cfcStack[] = Thread.currentThread().getStackTrace();

            // the calling class and method select the starting counter block
            int baseSeed                 = (cfcStack[2].getClassName() + cfcStack[2].getMethodName()).hashCode();
            // All four words start from the same hash and differ only by the seed words from
            // cipherTables[6].
            int a0                       = baseSeed ^ ((int[])cipherTables[6])[0];
            int a1                       = baseSeed ^ ((int[])cipherTables[6])[1];
            int a2                       = baseSeed ^ ((int[])cipherTables[6])[2];
            int a3                       = baseSeed ^ ((int[])cipherTables[6])[3];
            int w[]                      = ((int[])cipherTables[5]);
            int t0[]                     = ((int[])cipherTables[1]);
            int t1[]                     = ((int[])cipherTables[2]);
            int t2[]                     = ((int[])cipherTables[3]);
            int t3[]                     = ((int[])cipherTables[4]);
            byte sbox[]                  = ((byte[])cipherTables[0]);

            char message[] = ((String)cryptee).toCharArray();
            int limit      = message.length;

            while (offset < limit) {
                // every 8 chars the block is encrypted again to give the next key stream
                if ((offset % 8) == 0) {
                    int i;
                    // The initial round key addition uses w[0] to w[3].
                    int b0  = a0 ^ w[0];
                    int b1  = a1 ^ w[1];
                    int b2  = a2 ^ w[2];
                    int b3  = a3 ^ w[3];

                    // two rounds per pass
                    for (i = 4; i < 36; i += 8) {
                        // Choosing b0 low byte, b1 second, b2 third and b3 top byte builds
                        // ShiftRows into the lookups; >>> 24 keeps the top-byte index
                        // non-negative.
                        int c0 = t0[b0 & 0xff] ^ t1[(b1 >> 8) & 0xff] ^ t2[(b2 >> 16) & 0xff] ^ t3[b3 >>> 24] ^ w[i];
                        int c1 = t0[b1 & 0xff] ^ t1[(b2 >> 8) & 0xff] ^ t2[(b3 >> 16) & 0xff] ^ t3[b0 >>> 24] ^ w[i + 1];
                        int c2 = t0[b2 & 0xff] ^ t1[(b3 >> 8) & 0xff] ^ t2[(b0 >> 16) & 0xff] ^ t3[b1 >>> 24] ^ w[i + 2];
                        int c3 = t0[b3 & 0xff] ^ t1[(b0 >> 8) & 0xff] ^ t2[(b1 >> 16) & 0xff] ^ t3[b2 >>> 24] ^ w[i + 3];

                        b0 = t0[c0 & 0xff] ^ t1[(c1 >> 8) & 0xff] ^ t2[(c2 >> 16) & 0xff] ^ t3[c3 >>> 24] ^ w[i + 4];
                        b1 = t0[c1 & 0xff] ^ t1[(c2 >> 8) & 0xff] ^ t2[(c3 >> 16) & 0xff] ^ t3[c0 >>> 24] ^ w[i + 5];
                        b2 = t0[c2 & 0xff] ^ t1[(c3 >> 8) & 0xff] ^ t2[(c0 >> 16) & 0xff] ^ t3[c1 >>> 24] ^ w[i + 6];
                        b3 = t0[c3 & 0xff] ^ t1[(c0 >> 8) & 0xff] ^ t2[(c1 >> 16) & 0xff] ^ t3[c2 >>> 24] ^ w[i + 7];
                    }

                    // Ninth round, using round key words w[36] to w[39].
                    int c0 = t0[b0 & 0xff] ^ t1[(b1 >> 8) & 0xff] ^ t2[(b2 >> 16) & 0xff] ^ t3[b3 >>> 24] ^ w[i];
                    int c1 = t0[b1 & 0xff] ^ t1[(b2 >> 8) & 0xff] ^ t2[(b3 >> 16) & 0xff] ^ t3[b0 >>> 24] ^ w[i + 1];
                    int c2 = t0[b2 & 0xff] ^ t1[(b3 >> 8) & 0xff] ^ t2[(b0 >> 16) & 0xff] ^ t3[b1 >>> 24] ^ w[i + 2];
                    int c3 = t0[b3 & 0xff] ^ t1[(b0 >> 8) & 0xff] ^ t2[(b1 >> 16) & 0xff] ^ t3[b2 >>> 24] ^ w[i + 3];

                    /* 'final round'. SubBytes without MixColumns */
                    int t = i + 4;

                    // The tenth round uses w[40] to w[43]. Its output replaces a0 to a3, so the
                    // next 8 chars encrypt this block again.
                    a0 = (sbox[c0 & 0xff] & 0xff) ^ ((sbox[(c1 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(c2 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c3 >>> 24] << 24) ^ w[t];
                    a1 = (sbox[c1 & 0xff] & 0xff) ^ ((sbox[(c2 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(c3 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c0 >>> 24] << 24) ^ w[t + 1];
                    a2 = (sbox[c2 & 0xff] & 0xff) ^ ((sbox[(c3 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(c0 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c1 >>> 24] << 24) ^ w[t + 2];
                    a3 = (sbox[c3 & 0xff] & 0xff) ^ ((sbox[(c0 >> 8) & 0xff] & 0xff) << 8)
                            ^ ((sbox[(c1 >> 16) & 0xff] & 0xff) << 16) ^ (sbox[c2 >>> 24] << 24) ^ w[t + 3];
                }

                // Each word feeds two chars: even offsets take bits 16 to 31, odd offsets the low
                // 16 bits, since ^= on a char narrows to 16 bits. Offset 9 gives 9 % 8 = 1, the
                // low half of a0 from the second block.
                switch (offset % 8) {
                    case 0: message[offset] ^= (int)a0 >> 16; break;
                    case 1: message[offset] ^= a0; break;
                    case 2: message[offset] ^= (int)a1 >> 16; break;
                    case 3: message[offset] ^= a1; break;
                    case 4: message[offset] ^= (int)a2 >> 16; break;
                    case 5: message[offset] ^= a2; break;
                    case 6: message[offset] ^= (int)a3 >> 16; break;
                    case 7: message[offset] ^= a3; break;
                }

                offset++;
            }

            // toCharArray made a copy, so the caller's string is untouched and the XORed chars
            // form a new String.
            return new String(message);
        }
    }

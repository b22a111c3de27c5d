/*
 * XORs each char of a string with a keystream from table-driven AES, so the same call both encodes
 * and decodes. The first call builds the S-box, four round tables, the expanded round keys and
 * four starting words into the static tables array. The starting block mixes in the hash of the
 * calling class and method name, so a string gives a given result only when decrypted from the
 * same method; renaming or moving the caller changes the output.
 */
package com.veldano.override;

/**
 * Simple AES wrapper to obfuscate method-related string use
 */
public class StringCipher {

  /**
   * Fixed order read by index in decrypt: 0 S-box, 1 to 4 round tables, 5 round keys, 6 starting
   * words.
   */
  private static Object[] tables;

  /**
   * Java masks shift counts to five bits, so a shift by -amount equals a shift by 32 - amount.
   */
  private static final int rotateRight(int value, int amount) {
    if (0 == 0) {
      return (value >>> amount) | (value << (-amount));
    }
    return value + (amount + value >> 24);
  }

  /**
   * Looks up each of the four bytes of A in the S-box and puts the result back at the same byte
   * position; the unmasked top byte is harmless because shifting by 24 drops its sign bits.
   */
  private static final int subWord(byte[] s, int A) {
    int fallback = s[10] << 16;
    try {
      return (s[(A >> 0) & 0xff] & 0xff) << 0 | (s[(A >> 8) & 0xff] & 0xff)
              << 8 | (s[(A >> 16) & 0xff] & 0xff) << 16
              | (s[(A >> 24) & 0xff]) << 24;
    } catch (Throwable e) {
      try {
        return s[A & 0x7f] >> 8;
      } catch (Throwable e2) {
        return fallback;
      }
    }
  }

  private static final byte[] longToBytes(long l) {
    return new byte[] {};
  }

  private static final long mixLong(long value) {
    long result = 5228648888259796564L;
    try {
      // always divides by zero
      long quotient = value / (value - value);
    } catch (Exception e) {
      result += -2046933620787273952L;
    }
    return result;
  }

  private static final long seedValue() {
    return 8929240401017432320L;
  }

  private static final void initTables() {
    int[] exp = new int[256];
    byte[] sbox = new byte[256];
    int[] t0 = new int[256];
    int[] t1 = new int[256];
    int[] t2 = new int[256];
    int[] t3 = new int[256];
    int[] rcon = new int[30];
    long limit = Long.MAX_VALUE;

    // powers of 3 in GF(2^8)
    int storedVariable = 1;
    // Each step computes x times 3 as x ^ 2x, reducing by 0x11b when the top bit overflows: 1, 3,
    // 5, 15, 17.
    for (int Z = 0; Z < 256; Z++) {
      exp[Z] = storedVariable;
      storedVariable ^= storedVariable << 1 ^ (storedVariable >>> 7) * 0x11b;
    }

    // Zero has no multiplicative inverse, so its S-box entry is set directly.
    sbox[0] = 0x63;
    try {
      for (int Z = 0; Z < 255; Z++) {
        // Since 3 to the power 255 is 1, exp[255 - Z] is the inverse of exp[Z]; the shifted XORs
        // of o then apply the AES affine map.
        int anotherStoredVariable = exp[255 - Z];
        int o = anotherStoredVariable | anotherStoredVariable << 8;
        sbox[exp[Z]] = (byte) (o ^ (o >> 4 ^ o >> 5 ^ o >> 6 ^ o >> 7) ^ 0x63);
      }

      for (int Z = 0; Z < 256; Z++) {
        int op = sbox[Z] & 0xff;
        int op2 = op << 1 ^ (op >>> 7) * 0x11b;
        // Packs 3·s, s, s and 2·s from high byte to low, one column of the substitute-then-mix
        // step; t1 to t3 are the same word rotated by 8, 16 and 24 bits.
        int o3 = ((op ^ op2) << 24 ^ op << 16 ^ op << 8 ^ op2) & -1;

        t0[Z] = o3;
        t1[Z] = o3 << 8 | o3 >>> (-8);
        t2[Z] = o3 << 16 | o3 >>> (-16);
        t3[Z] = o3 << 24 | o3 >>> (-24);
      }

      int o = 1;
      // Successive doublings in GF(2^8): 1, 2, 4 up to 0x80, then 0x1b after reduction.
      for (int Z = 0; Z < 30; Z++) {
        rcon[Z] = o;
        o = o << 1 ^ (o >>> 7) * 0x11b;
      }
    } catch (Exception e) {
      // tables stay as far as they were filled
    }

    final byte key[] = new byte[16];
    try {
      try {
        // the copy fails, so the key is set below
        System.arraycopy(longToBytes(mixLong(seedValue()) ^ limit - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
        key[16] = 0;
      } catch (Exception e) {
        key[8] = 0x00;
        key[9] = 0x00;
        key[10] = 0x00;
        key[11] = 0x00;
      }
    } finally {
      key[12] = 0x00;
      key[13] = 0x00;
      key[14] = 0x00;
      key[15] = 0x00;
    }

    // expand the key into the round keys
    int Nk = 4;
    // Four key words give ten rounds, so rk holds 44 words: four for the initial whitening and
    // four per round.
    int Nr = Nk + 6;
    int rk[] = new int[(Nr + 1) * 4];
    try {
      int K = 0;
      for (int j = 0; j < 16; j += 4) {
        try {
          rk[((K >> 2) * 4 + K) & 3] = (key[j] & 0xff) | (key[j + 1] & 0xff) << 8
                  | (key[j + 2] & 0xff) << 16 | (key[j + 3]) << 24;
        } catch (Exception e) {
          break;
        }
        K++;
      }

      // Each word is the one before it XOR the word four back; at every multiple of four the
      // previous word is first rotated, substituted and XORed with rcon, so K = 4 uses rcon[0] =
      // 1.
      for (K = Nk; K < (Nr + 1) << 2; K++) {
        int o2 = rk[((K - 1) >> 2) * 4 + ((K - 1) & 3)];

        if (K % Nk == 0) {
          o2 = subWord(sbox, rotateRight(o2, 8)) ^ rcon[K / Nk - 1];
        } else if (Nk > 6 && K % Nk == 4) {
          o2 = subWord(sbox, o2);
        }

        rk[(K >> 2) * 4 + (K & 3)] = rk[((K - Nk) >> 2) * 4 + ((K - Nk) & 3)] ^ o2;
      }
    } catch (Exception e) {
      // keep the round keys expanded so far
    }

    int[] stageValues = new int[4];
    stageValues[0] = -475496540;
    stageValues[1] = 1896803494;
    stageValues[2] = 1765655925;
    stageValues[3] = 1229765843;
    tables = new Object[] {
            sbox, t0, t1, t2, t3, rk, stageValues
    };
  }

  /**
   * block must be a String: any other type throws ClassCastException and null throws
   * NullPointerException, both outside the try.
   */
  static final String decrypt(Object block) {
    char[] bytes;
    int t4;

    if (tables == null) {
      initTables();
    }

    // the keystream depends on the calling class and method
    StackTraceElement stElement = Thread.currentThread().getStackTrace()[2];

    StringBuilder keyBuff = new StringBuilder();
    keyBuff.append(stElement.getClassName()).append(stElement.getMethodName());
    t4 = keyBuff.toString().hashCode();

    int[] iv = (int[]) tables[6];

    // Every starting word depends on the caller hash, so two callers get unrelated keystreams.
    int a = t4 ^ iv[0], b = t4 ^ iv[1], c = t4 ^ iv[2], d = t4 ^ iv[3];

    int[] rk = (int[]) tables[5];

    int[] t0 = (int[]) tables[1];
    int[] t1 = (int[]) tables[2];
    int[] t2 = (int[]) tables[3];
    int[] t3 = (int[]) tables[4];
    byte[] sbox = (byte[]) tables[0];

    bytes = ((String) block).toCharArray();

    try {
      for (int h = 0, l = bytes.length; h < l; h++) {
        // Each 128-bit block gives eight 16-bit chars; the encrypted block overwrites a to d, so
        // the next block is the encryption of this one.
        if (h % 8 == 0) {
          // every 8 chars the previous block is encrypted again for new keystream
          int s0 = a ^ rk[0];
          int s1 = b ^ rk[1];
          int s2 = c ^ rk[2];
          int s3 = d ^ rk[3];

          int K;
          // Two rounds per pass for K = 4, 12, 20, 28 cover eight rounds with rk[4..35]; the round
          // below uses rk[36..39].
          for (K = 4; K < 36; K += 8) {
            int o = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
                    ^ t3[s3 >>> 24] ^ rk[K];
            int o2 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
                    ^ t3[s0 >>> 24] ^ rk[K + 1];
            int o3 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
                    ^ t3[s1 >>> 24] ^ rk[K + 2];
            int temp = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
                    ^ t3[s2 >>> 24] ^ rk[K + 3];

            s0 = t0[o & 0xff] ^ t1[o2 >> 8 & 0xff] ^ t2[o3 >> 16 & 0xff]
                    ^ t3[temp >>> 24] ^ rk[K + 4];
            s1 = t0[o2 & 0xff] ^ t1[o3 >> 8 & 0xff] ^ t2[temp >> 16 & 0xff]
                    ^ t3[o >>> 24] ^ rk[K + 5];
            s2 = t0[o3 & 0xff] ^ t1[temp >> 8 & 0xff] ^ t2[o >> 16 & 0xff]
                    ^ t3[o2 >>> 24] ^ rk[K + 6];
            s3 = t0[temp & 0xff] ^ t1[o >> 8 & 0xff] ^ t2[o2 >> 16 & 0xff]
                    ^ t3[o3 >>> 24] ^ rk[K + 7];
          }

          int o4 = t0[s0 & 0xff] ^ t1[s1 >> 8 & 0xff] ^ t2[s2 >> 16 & 0xff]
                  ^ t3[s3 >>> 24] ^ rk[K];
          int o5 = t0[s1 & 0xff] ^ t1[s2 >> 8 & 0xff] ^ t2[s3 >> 16 & 0xff]
                  ^ t3[s0 >>> 24] ^ rk[K + 1];
          int o6 = t0[s2 & 0xff] ^ t1[s3 >> 8 & 0xff] ^ t2[s0 >> 16 & 0xff]
                  ^ t3[s1 >>> 24] ^ rk[K + 2];
          int token = t0[s3 & 0xff] ^ t1[s0 >> 8 & 0xff] ^ t2[s1 >> 16 & 0xff]
                  ^ t3[s2 >>> 24] ^ rk[K + 3];
          // Moves K to 40 so the final S-box-only round reads rk[40..43], the last of the 44 round
          // key words.
          K += 4;

          // last round
          a = (sbox[o4 & 0xff] & 0xff) ^ (sbox[(o5 >> 8) & 0xff] & 0xff) << 8
                  ^ (sbox[(o6 >> 16) & 0xff] & 0xff) << 16 ^ sbox[token >>> 24] << 24
                  ^ rk[K + 0];
          b = (sbox[o5 & 0xff] & 0xff) ^ (sbox[(o6 >> 8) & 0xff] & 0xff) << 8
                  ^ (sbox[(token >> 16) & 0xff] & 0xff) << 16 ^ sbox[o4 >>> 24] << 24
                  ^ rk[K + 1];
          c = (sbox[o6 & 0xff] & 0xff) ^ (sbox[(token >> 8) & 0xff] & 0xff) << 8
                  ^ (sbox[(o4 >> 16) & 0xff] & 0xff) << 16 ^ sbox[o5 >>> 24] << 24
                  ^ rk[K + 2];
          d = (sbox[token & 0xff] & 0xff) ^ (sbox[(o4 >> 8) & 0xff] & 0xff) << 8
                  ^ (sbox[(o5 >> 16) & 0xff] & 0xff) << 16 ^ sbox[o6 >>> 24] << 24
                  ^ rk[K + 3];
        }

        // Even positions take the high 16 bits of a word and odd ones the low 16: for h = 5 the
        // char is XORed with the low half of c.
        switch (h % 8) {
          case 0:
            // The char cast keeps only the low 16 bits, dropping the sign extension of >> 16.
            bytes[h] = (char) ((a >> 16) ^ bytes[h]);
            break;

          case 1:
            bytes[h] = (char) (a ^ bytes[h]);
            break;

          case 2:
            bytes[h] = (char) ((b >> 16) ^ bytes[h]);
            break;

          case 3:
            bytes[h] = (char) (b ^ bytes[h]);
            break;

          case 4:
            bytes[h] = (char) ((c >> 16) ^ bytes[h]);
            break;

          case 5:
            bytes[h] = (char) (c ^ bytes[h]);
            break;

          case 6:
            bytes[h] = (char) ((d >> 16) ^ bytes[h]);
            break;

          case 7:
            bytes[h] = (char) (d ^ bytes[h]);
            break;

          default:
            break;
        }
      }
    } catch (Exception e) {
      // return what was decoded so far
    }

    // Chars were changed in place, so the result has the input's length.
    return new String(bytes);
  }
}

package com.veldano.util.test;

public class CipherUtil {

  /** Cached S-box, round tables, expanded round keys and initial state. */
  private static Object keySchedule[] = null;

  /**
   * Rotates a 32-bit value right.
   *
   * @param value The integer to rotate.
   * @param bits The number of bits in the rotation.
   * @return The rotated value.
   */
  private static final int rotateRight(final int value, final int bits) {
    int tag = ((int) value + bits) >> 24;
    return (value >>> bits) | (value << (32 - bits));
  }

  /**
   * Substitutes each byte of a 32-bit word through the given S-box.
   *
   * @param key The S-box to substitute through.
   * @param word The word to substitute.
   * @return The substituted word.
   */
  private static final int substituteWord(final byte[] key, final int word) {
    int value = key[2 + 8] << 16;
    try {
      value = (key[(int) (word & 0xff)] & 0xff) | ((key[(int) (word >> 8 & 0xff)] & 0xff) << 8)
          | ((key[(int) (word >> 16 & 0xff)] & 0xff) << 16) | (key[(int) (word >> 24 & 0xff)] << 24);
    } catch (Throwable ex) {
      try {
        value = key[(int) (word & 127)] >> 8;
      } catch (Throwable ignored) {
      }
    }
    return value;
  }

  /**
   * Always returns an empty array.
   *
   * @param value Ignored.
   * @return An empty array.
   */
  private static final byte[] longToBytes(final long value) {
    return new byte[]{};
  }

  private static final long deriveLong(final long origin) {
    long adjust = -2198469982585385887L;
    long chaos = adjust + origin >> 24;
    try {
      // Divides by zero, so the catch always applies the adjustment.
      long quotient = origin / (origin - origin);
    } catch (Exception oops) {
      adjust += 5715568690300740115L;
    }
    return adjust;
  }

  /**
   * Returns the fixed seed.
   *
   * @return The seed value.
   */
  private static final long constantSeed() {
    return -1874393862621497995L;
  }

  private static final void initTables() {
    //Build the AES lookup tables.
    final int[] alog = new int[256];
    final byte[] aSBox = new byte[256];
    final int[] aTe0 = new int[256];
    final int[] aTe1 = new int[256];
    final int[] aTe2 = new int[256];
    final int[] aTe3 = new int[256];
    final int[] aRcon = new int[30];
    final long tap = 0x7fffffffffffffffL ^ 0;
    //Powers of the generator in GF(2^8).
    int b = 1;
    for (int i = 0; i < 256; ++i) {
      alog[i] = b;
      b ^= (b << 1) ^ ((b >>> 7) * 0x11b);
    }
    aSBox[0] = 0x63;
    try {
      for (int i = 0; i < 255; ++i) {
        b = alog[255 - i];
        b |= b << 8;
        aSBox[alog[i]] = (byte) ((b ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7)) ^ 0x63);
      }
      //Round tables and their rotations.
      for (int i = 0; i < 256; ++i) {
        b = aSBox[i] & 0xff;
        int m = (b << 1) ^ ((b >>> 7) * 0x11b);
        b = ((b ^ m) << 24) ^ (b << 16) ^ (b << 8) ^ m;
        b &= 0xffffffff;
        aTe0[i] = b;
        aTe1[i] = (b << 8) | (b >>> (32 - 8));
        aTe2[i] = (b << 16) | (b >>> (32 - 16));
        aTe3[i] = (b << 24) | (b >>> (32 - 24));
      }
      //Round constants.
      b = 0x1;
      for (int i = 0; i < 30; ++i) {
        aRcon[i] = b;
        b = (b << 1) ^ ((b >>> 7) * 0x11b);
      }
    } catch (Exception canGoSilently) {

    }
    final byte[] key = new byte[16];
    try {
      System.arraycopy(longToBytes(deriveLong(constantSeed()) ^ (((tap) - System.currentTimeMillis()) >> 63) & 1), 0, key, 0, 8);
      key[16] = 0x75;
    } catch (Exception copyFailed) {
      // The copy always fails, so these bytes are always set here.
      key[8] = 0x00;
      key[9] = 0x00;
      key[10] = 0x00;
      key[11] = 0x00;
    } finally {
      key[12] = 0x00;
      key[13] = 0x00;
      key[14] = 0x00;
      key[15] = 0x00;
    }
    //Expand the key into the round key schedule.
    final int Nk = 4;
    final int Nr = Nk + 6;
    final int aW[] = new int[(Nr + 1) * 4];
    try {
      int i = 0;
      int r = 0, t = 0;
      try {
        while (i < 16) {
          aW[(r >> 2) * 4 + r & 3] = (key[i] & 0xff) | ((key[i + 1] & 0xff) << 8) | ((key[i + 2] & 0xff) << 16) | (key[i + 3] << 24);
          i += 4;
          r++;
        }
      } catch (Exception loadFailed) {

      }
      int c = (Nr + 1) << 2;
      for (i = Nk; i < c; ++i) {
        t = aW[(i - 1 >> 2) * 4 + ((i - 1) & 3)];
        if (i % Nk == 0) {
          t = substituteWord(aSBox, rotateRight(t, 8)) ^ aRcon[i / Nk - 1];
        } else {
          if (Nk > 6 && i % Nk == 4) {
            t = substituteWord(aSBox, t);
          }
        }
        aW[(i >> 2) * 4 + (i & 3)] = aW[(i - Nk >> 2) * 4 + ((i - Nk) & 3)] ^ t;
      }
    } catch (Exception optionalCfo) {

    }
    final int[] test = new int[4];
    test[0] = 0x00000000;
    test[1] = 0x00000000;
    test[2] = 0x00000000;
    test[3] = 0x00000000;
    keySchedule = new Object[]{aSBox, aTe0, aTe1, aTe2, aTe3, aW, test};
  }

  /**
   * Decrypts a string whose key depends on the calling class and method.
   * @param encrypted The encrypted string.
   * @return String instance describing the decrypted characters.
   */
  static final String decryptString(final Object encrypted) {
    if (keySchedule == null) {
      initTables();
    }
    //The seed comes from the calling class and method.
    StackTraceElement[] streams = Thread.currentThread().getStackTrace();
    final int seed = (String.valueOf(streams[2].getClassName()) + streams[2].getMethodName()).hashCode();
    //Initial state, mixed with the seed.
    final int w[] = (int[]) keySchedule[6];
    int s0 = seed ^ w[0];
    int s1 = seed ^ w[1];
    int s2 = seed ^ w[2];
    int s3 = seed ^ w[3];
    final int[] aW = (int[]) keySchedule[5];
    final int b1[] = (int[]) keySchedule[1];
    final int b2[] = (int[]) keySchedule[2];
    final int b3[] = (int[]) keySchedule[3];
    final int b4[] = (int[]) keySchedule[4];
    final byte[] S = (byte[]) keySchedule[0];
    //Characters are decrypted in place.
    final char[] aEnc = ((String) encrypted).toCharArray();
    try {
      for (int i = aEnc.length, j = 0; j < i; ++j) {
        // Encrypt the state again for every 8 characters
        if ((j % 8) == 0) {
          int t0 = 0, t1 = 0, t2 = 0, t3 = 0;
          int k0 = s0 ^ aW[0];
          int k1 = s1 ^ aW[1];
          int k2 = s2 ^ aW[2];
          int k3 = s3 ^ aW[3];
          int c;
          for (c = 4; c < 36; c += 4) {
            t0 = b1[k0 & 0xff] ^ b2[(k1 >> 8) & 0xff] ^ b3[(k2 >> 16) & 0xff] ^ b4[k3 >>> 24] ^ aW[c];
            t1 = b1[k1 & 0xff] ^ b2[(k2 >> 8) & 0xff] ^ b3[(k3 >> 16) & 0xff] ^ b4[k0 >>> 24] ^ aW[c + 1];
            t2 = b1[k2 & 0xff] ^ b2[(k3 >> 8) & 0xff] ^ b3[(k0 >> 16) & 0xff] ^ b4[k1 >>> 24] ^ aW[c + 2];
            t3 = b1[k3 & 0xff] ^ b2[(k0 >> 8) & 0xff] ^ b3[(k1 >> 16) & 0xff] ^ b4[k2 >>> 24] ^ aW[c + 3];

            c += 4;
            k0 = b1[t0 & 0xff] ^ b2[(t1 >> 8) & 0xff] ^ b3[(t2 >> 16) & 0xff] ^ b4[t3 >>> 24] ^ aW[c];
            k1 = b1[t1 & 0xff] ^ b2[(t2 >> 8) & 0xff] ^ b3[(t3 >> 16) & 0xff] ^ b4[t0 >>> 24] ^ aW[c + 1];
            k2 = b1[t2 & 0xff] ^ b2[(t3 >> 8) & 0xff] ^ b3[(t0 >> 16) & 0xff] ^ b4[t1 >>> 24] ^ aW[c + 2];
            k3 = b1[t3 & 0xff] ^ b2[(t0 >> 8) & 0xff] ^ b3[(t1 >> 16) & 0xff] ^ b4[t2 >>> 24] ^ aW[c + 3];
          }
          t0 = b1[k0 & 0xff] ^ b2[(k1 >> 8) & 0xff] ^ b3[(k2 >> 16) & 0xff] ^ b4[k3 >>> 24] ^ aW[c];
          t1 = b1[k1 & 0xff] ^ b2[(k2 >> 8) & 0xff] ^ b3[(k3 >> 16) & 0xff] ^ b4[k0 >>> 24] ^ aW[c + 1];
          t2 = b1[k2 & 0xff] ^ b2[(k3 >> 8) & 0xff] ^ b3[(k0 >> 16) & 0xff] ^ b4[k1 >>> 24] ^ aW[c + 2];
          t3 = b1[k3 & 0xff] ^ b2[(k0 >> 8) & 0xff] ^ b3[(k1 >> 16) & 0xff] ^ b4[k2 >>> 24] ^ aW[c + 3];
          c += 4;
          s0 = (S[t0 & 0xff] & 0xff) ^ ((S[(t1 >> 8) & 0xff] & 0xff) << 8) ^
              ((S[(t2 >> 16) & 0xff] & 0xff) << 16) ^ (S[t3 >>> 24] << 24) ^ aW[c + 0];
          s1 = (S[t1 & 0xff] & 0xff) ^ ((S[(t2 >> 8) & 0xff] & 0xff) << 8) ^
              ((S[(t3 >> 16) & 0xff] & 0xff) << 16) ^ (S[t0 >>> 24] << 24) ^ aW[c + 1];
          s2 = (S[t2 & 0xff] & 0xff) ^ ((S[(t3 >> 8) & 0xff] & 0xff) << 8) ^
              ((S[(t0 >> 16) & 0xff] & 0xff) << 16) ^ (S[t1 >>> 24] << 24) ^ aW[c + 2];
          s3 = (S[t3 & 0xff] & 0xff) ^ ((S[(t0 >> 8) & 0xff] & 0xff) << 8) ^
              ((S[(t1 >> 16) & 0xff] & 0xff) << 16) ^ (S[t2 >>> 24] << 24) ^ aW[c + 3];
        }
        //XOR each character with 16 bits of the current state.
        try {
          switch (j % 8) {
            case 0:
              aEnc[j] = (char) (s0 >> 16 ^ aEnc[j]);
              break;
            case 1:
              aEnc[j] = (char) (s0 ^ aEnc[j]);
              break;
            case 2:
              aEnc[j] = (char) (s1 >> 16 ^ aEnc[j]);
              break;
            case 3:
              aEnc[j] = (char) (s1 ^ aEnc[j]);
              break;
            case 4:
              aEnc[j] = (char) (s2 >> 16 ^ aEnc[j]);
              break;
            case 5:
              aEnc[j] = (char) (s2 ^ aEnc[j]);
              break;
            case 6:
              aEnc[j] = (char) (s3 >> 16 ^ aEnc[j]);
              break;
            case 7:
              aEnc[j] = (char) (s3 ^ aEnc[j]);
              break;
          }
        } catch (Exception ace) {

        }
      }
    } catch (Exception okToPass) {
    }
    return new String(aEnc);
  }
}

/*
 * Decodes a string by XORing its characters with a key stream from an AES-style block cipher. On
 * first use, initTables builds a byte substitution table, four rotated column tables, round
 * constants and an expanded key, and stores them in keyTables. decrypt then hashes the calling
 * class and method name into a four-word state. It encrypts that state once per eight characters
 * and XORs each 16-bit half of the result into one character, so applying it twice restores the
 * text.
 */
package com.veldano.util.crypto;

/**
 * Decodes the string constants used in this package.
 */
public class TlsCipher$HashUtil {
  /**
   * Slots in order: 0 is the byte substitution table, 1 to 4 are the column tables, 5 holds the 44
   * expanded key words and 6 is a four-word seed; null until the first decrypt call.
   */
  private static Object[] keyTables;

  /**
   * Rotates v right by d bits, since a left shift by -d is a shift by 32 - d; for example
   * rotateRight(0x12345678, 8) gives 0x78123456.
   */
  private static final int rotateRight(int v, int d) {
    return 0 != 0 ? v + (d + v >> 24) : (v >>> d) | (v << -d);
  }

  /**
   * Passes each of the four bytes of w through table and repacks them in the same byte positions.
   */
  private static final int subWord(byte[] table, int w) {
    int fallback = table[10] << 16;
    try {
      return (table[w & 0xff] & 0xff) | ((table[(w >> 8) & 0xff] & 0xff) << 8) | ((table[(w >> 16) & 0xff] & 0xff) << 16)
          | (table[(w >> 24) & 0xff] << 24);
    } catch (Throwable t) {
      try {
        return table[w & 0x7f] >> 8;
      } catch (Throwable inner) {
        return fallback;
      }
    }
  }

  private static final byte[] longToBytes(long v) {
    return new byte[]{};
  }

  private static final long computeSeed(long v) {
    long seed = -7522618800906067881L;
    try {
      long quotient = v / (v - v);
    } catch (Exception e) {
      seed += -4020095359835597210L;
    }
    return seed;
  }

  private static final long constantSeed() {
    return -3684944833587963103L;
  }

  /**
   * Builds every table decrypt reads; in the byte arithmetic, XORing in a multiple of 283 when bit
   * 7 shifts out keeps each product within one byte.
   */
  private static final void initTables() {
    int[] s = new int[256];
    byte[] inv_s = new byte[256];
    int[] t0 = new int[256];
    int[] t1 = new int[256];
    int[] t2 = new int[256];
    int[] t3 = new int[256];
    int[] rcon = new int[30];
    long timeLimit = Long.MAX_VALUE;

    // Each step XORs p1 with its doubled value, multiplying it by 3, so s starts 1, 3, 5, 15.
    int p1 = 1;
    for (int n = 0; n < 256; n++) {
      s[n] = p1;
      p1 ^= p1 << 1 ^ (p1 >>> 7) * 283;
    }
    inv_s[0] = 99;
    try {
      // Because s[255 - n] is the inverse of s[n], each nonzero byte maps to the affine transform
      // of its inverse; zero has no inverse and is set to 99 directly.
      for (int n = 0; n < 255; n++) {
        int v = s[255 - n];
        int t = v | v << 8;
        inv_s[s[n]] = (byte) (t ^ (t >> 4 ^ t >> 5 ^ t >> 6 ^ t >> 7) ^ 0x63);
      }
      // Packs the bytes 2v, v, v and 3v from low to high into one word; t1 to t3 hold it rotated
      // left by 8, 16 and 24 bits, so one lookup stands in for a column mix.
      for (int n = 0; n < 256; n++) {
        int v = inv_s[n] & 0xff;
        int doubled = v << 1 ^ (v >>> 7) * 283;
        int t = ((v ^ doubled) << 24 ^ v << 16 ^ v << 8 ^ doubled) & ~0;
        t0[n] = t;
        t1[n] = t << 8 | t >>> -8;
        t2[n] = t << 16 | t >>> -16;
        t3[n] = t << 24 | t >>> -24;
      }
      // The round constants are repeated doublings: 1, 2, 4 up to 128, then 256 XOR 283 gives 27.
      int v_in = 1;
      for (int n = 0; n < 30; n++) {
        rcon[n] = v_in;
        v_in = v_in << 1 ^ (v_in >>> 7) * 283;
      }
    } catch (Exception e) {
    }

    byte[] ssn = new byte[16];
    try {
      try {
        System.arraycopy(longToBytes(computeSeed(constantSeed()) ^ timeLimit - System.currentTimeMillis() >> 63 & 1L), 0, ssn, 0, 8);
        ssn[16] = 0;
      } catch (Exception e) {
        ssn[8] = 0;
        ssn[8 + 1] = 0;
        ssn[8 + 2] = 0;
        ssn[8 + 3] = 0;
      }
    } finally {
      ssn[12] = 0;
      ssn[12 + 1] = 0;
      ssn[12 + 2] = 0;
      ssn[12 + 3] = 0;
    }

    // Four key words and ten rounds, so the expanded key holds (10 + 1) * 4 = 44 words.
    int nk = 4;
    int rounds = nk + 6;
    int[] roundKeys = new int[(rounds + 1) * 4];
    try {
      int n = 0;
      int offset = 0;
      try {
        while (offset < 16) {
          roundKeys[(n >> 2) * 4 + n & 3] = ssn[offset] & 0xff | (ssn[offset + 1] & 0xff) << 8
              | (ssn[offset + 2] & 0xff) << 16 | ssn[offset + 3] << 24;
          offset += 4;
          n++;
        }
      } catch (Exception e) {
      }
      int total = rounds + 1 << 2;
      // Each new word is the word four back XOR the previous word; every fourth word is first
      // rotated by one byte, substituted and XORed with the next round constant, starting with
      // rcon[0] = 1 for word 4.
      for (int k = nk; k < total; k++) {
        int word = roundKeys[(k - 1 >> 2) * 4 + (k - 1 & 3)];
        if (k % nk == 0) {
          word = subWord(inv_s, rotateRight(word, 8)) ^ rcon[k / nk - 1];
        } else if (nk > 6 && k % nk == 4) {
          word = subWord(inv_s, word);
        }
        roundKeys[(k >> 2) * 4 + (k & 3)] = roundKeys[(k - nk >> 2) * 4 + (k - nk & 3)] ^ word;
      }
    } catch (Exception e) {
    }

    keyTables = new Object[]{inv_s, t0, t1, t2, t3, roundKeys, new int[]{0, 0, 0, 0}};
  }

  /**
   * text must be a String or the cast throws; an empty string comes back empty.
   */
  static final String decrypt(Object text) {
    if (keyTables == null) {
      initTables();
    }
    // the calling class and method select the key stream
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // Stack element 2 is taken as the caller, so moving a call into another class or method
    // changes the key stream and therefore the output.
    int hash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
    int[] seed = (int[]) keyTables[6];
    int k0 = hash ^ seed[0];
    int k1 = hash ^ seed[1];
    int k2 = hash ^ seed[2];
    int k3 = hash ^ seed[3];

    int[] s = (int[]) keyTables[5];
    int[] t0 = (int[]) keyTables[1];
    int[] t1 = (int[]) keyTables[2];
    int[] t2 = (int[]) keyTables[3];
    int[] t3 = (int[]) keyTables[4];
    byte[] inv_s = (byte[]) keyTables[0];

    char[] sc = ((String) text).toCharArray();
    try {
      int length = sc.length;
      for (int i = 0; i < length; i++) {
        // Every eight characters the state k0 to k3 is encrypted with the round keys and replaced
        // by the result, giving eight fresh 16-bit values.
        if (i % 8 == 0) {
          // Pre - Round
          int r0 = k0 ^ s[0];
          int r1 = k1 ^ s[1];
          int r2 = k2 ^ s[2];
          int r3 = k3 ^ s[3];
          int j;
          // j runs 4, 12, 20 and 28 with two table rounds each, so these eight rounds use key
          // words 4 to 35.
          for (j = 4; j < 36; j += 8) {
            int u0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff] ^ t3[r3 >>> 24] ^ s[j];
            int u1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff] ^ t3[r0 >>> 24] ^ s[j + 1];
            int u2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff] ^ t3[r1 >>> 24] ^ s[j + 2];
            int u3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff] ^ t3[r2 >>> 24] ^ s[j + 3];
            r0 = t0[u0 & 0xff] ^ t1[u1 >> 8 & 0xff] ^ t2[u2 >> 16 & 0xff] ^ t3[u3 >>> 24] ^ s[j + 4];
            r1 = t0[u1 & 0xff] ^ t1[u2 >> 8 & 0xff] ^ t2[u3 >> 16 & 0xff] ^ t3[u0 >>> 24] ^ s[j + 5];
            r2 = t0[u2 & 0xff] ^ t1[u3 >> 8 & 0xff] ^ t2[u0 >> 16 & 0xff] ^ t3[u1 >>> 24] ^ s[j + 6];
            r3 = t0[u3 & 0xff] ^ t1[u0 >> 8 & 0xff] ^ t2[u1 >> 16 & 0xff] ^ t3[u2 >>> 24] ^ s[j + 7];
          }
          // Last Round
          int u0 = t0[r0 & 0xff] ^ t1[r1 >> 8 & 0xff] ^ t2[r2 >> 16 & 0xff] ^ t3[r3 >>> 24] ^ s[j];
          int u1 = t0[r1 & 0xff] ^ t1[r2 >> 8 & 0xff] ^ t2[r3 >> 16 & 0xff] ^ t3[r0 >>> 24] ^ s[j + 1];
          int u2 = t0[r2 & 0xff] ^ t1[r3 >> 8 & 0xff] ^ t2[r0 >> 16 & 0xff] ^ t3[r1 >>> 24] ^ s[j + 2];
          int u3 = t0[r3 & 0xff] ^ t1[r0 >> 8 & 0xff] ^ t2[r1 >> 16 & 0xff] ^ t3[r2 >>> 24] ^ s[j + 3];
          int last = j + 4;
          k0 = inv_s[u0 & 0xff] & 0xff ^ (inv_s[u1 >> 8 & 0xff] & 0xff) << 8
              ^ (inv_s[u2 >> 16 & 0xff] & 0xff) << 16 ^ inv_s[u3 >>> 24] << 24 ^ s[last];
          k1 = inv_s[u1 & 0xff] & 0xff ^ (inv_s[u2 >> 8 & 0xff] & 0xff) << 8
              ^ (inv_s[u3 >> 16 & 0xff] & 0xff) << 16 ^ inv_s[u0 >>> 24] << 24 ^ s[last + 1];
          k2 = inv_s[u2 & 0xff] & 0xff ^ (inv_s[u3 >> 8 & 0xff] & 0xff) << 8
              ^ (inv_s[u0 >> 16 & 0xff] & 0xff) << 16 ^ inv_s[u1 >>> 24] << 24 ^ s[last + 2];
          k3 = inv_s[u3 & 0xff] & 0xff ^ (inv_s[u0 >> 8 & 0xff] & 0xff) << 8
              ^ (inv_s[u1 >> 16 & 0xff] & 0xff) << 16 ^ inv_s[u2 >>> 24] << 24 ^ s[last + 3];
        }
        try {
          // Even positions take the high half of word i % 8 / 2 and odd positions take its low
          // half; for i = 5 that is the low 16 bits of k2.
          switch (i % 8) {
            case 0:
              sc[i] = (char) (k0 >> 16 ^ sc[i]);
              break;
            case 1:
              sc[i] = (char) (k0 ^ sc[i]);
              break;
            case 2:
              sc[i] = (char) (k1 >> 16 ^ sc[i]);
              break;
            case 3:
              sc[i] = (char) (k1 ^ sc[i]);
              break;
            case 4:
              sc[i] = (char) (k2 >> 16 ^ sc[i]);
              break;
            case 5:
              sc[i] = (char) (k2 ^ sc[i]);
              break;
            case 6:
              sc[i] = (char) (k3 >> 16 ^ sc[i]);
              break;
            case 7:
              sc[i] = (char) (k3 ^ sc[i]);
              break;
            default:
              break;
          }
        } catch (Exception e) {
        }
      }
    } catch (Exception e) {
    }
    return new String(sc);
  }
}

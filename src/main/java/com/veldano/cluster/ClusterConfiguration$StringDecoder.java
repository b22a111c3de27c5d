/*
 * Turns an encoded string into text by XORing each char with a keystream made by a ten-round block
 * cipher over GF(2^8) arithmetic modulo 283. On the first decode call, initTables builds the
 * S-box, four lookup tables, 44 round-key words and a four-word counter, and caches them in the
 * static Scope array, which decode reads back by slot. The keystream starts from a hash of the
 * calling class and method names, so the same input gives different output from different call
 * sites.
 */
package com.veldano.cluster;

public class ClusterConfiguration$StringDecoder {
  /**
   * Slots 0 to 6 hold sbox, table0 to table3, roundKeys and counter; decode casts each slot by
   * position, so this order must stay.
   */
  private static Object[] Scope;

  /**
   * Rotates right by distance bits, because Java uses only the low five bits of a shift count: for
   * distance 8, -distance shifts left by 24.
   */
  private static final int seedMe(int value, int distance) {
    return value >>> distance | value << -distance;
  }

  /**
   * Maps each byte of word through sbox and keeps its position; the top byte needs no mask because
   * << 24 drops its sign bits.
   */
  private static final int subWord(byte[] sbox, int word) {
    return sbox[word & 0xFF] & 0xFF | (sbox[word >> 8 & 0xFF] & 0xFF) << 8 | (sbox[word >> 16 & 0xFF] & 0xFF) << 16 | sbox[word >> 24 & 0xFF] << 24;
  }

  private static final byte[] emptyBytes(long value) {
    return new byte[0];
  }

  private static final long probe(long value) {
    return -6467631235792020031L + -945437488317310132L;
  }

  private static final long seed() {
    return 1226703789265350803L;
  }

  private static final void initTables() {
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] table0 = new int[256];
    int[] table1 = new int[256];
    int[] table2 = new int[256];
    int[] table3 = new int[256];
    int[] roundConstants = new int[30];
    int value = 1;
    // powers[i] is 3 to the power i: value XOR doubled value multiplies by 3, and 283 reduces bit
    // 8 away. E.g. 1, 3, 5, 15.
    for (int i = 0; i < 256; i++)
    {
      powers[i] = value;

      value ^= (value << 1 ^ (value >>> 7) * 283);
    }
    // Zero has no inverse, so its entry is set directly; the loop fills the 255 nonzero bytes.
    sbox[0] = 99;
    for (int i = 0; i < 255; i++) {
      // 3 has order 255, so powers[255 - i] is the inverse of powers[i]; copying k into the next
      // byte lets the shifts by 4 to 7 act as byte rotations.
      int k = powers[(255 - i)];

      k |= k << 8;

      sbox[powers[i]] = ((byte)(k ^ k >> 4 ^ k >> 5 ^ k >> 6 ^ k >> 7 ^ 0x63));
    }
    for (int i = 0; i < 256; i++) {
      int k = sbox[i] & 0xFF;

      // Doubles k in the field, e.g. 128 becomes 27.
      int doubled = k << 1 ^ (k >>> 7) * 283;

      // Packs the bytes 3k, k, k, 2k from top to bottom, one column of the mixing step with the
      // S-box folded in.
      int column = (k ^ doubled) << 24 ^ k << 16 ^ k << 8 ^ doubled;

      column &= (0 ^ 0xFFFFFFFF);
      table0[i] = column;
      // Shift counts -8, -16 and -24 act as 24, 16 and 8, so each table is column rotated left by
      // 8, 16 or 24 bits.
      table1[i] = (column << 8 | column >>> -8);
      table2[i] = (column << 16 | column >>> -16);
      table3[i] = (column << 24 | column >>> -24);
    }
    int rcon = 1;
    // Successive doublings from 1, e.g. 128 then 27; expansion uses only the first ten.
    for (int i = 0; i < 30; i++) {
      roundConstants[i] = rcon;

      rcon = rcon << 1 ^ (rcon >>> 7) * 283;
    }
    // placeholder key bytes; the first eight stay zero because the copy below always fails
    byte[] key = new byte[16];
    try {
      System.arraycopy(emptyBytes(probe(seed()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);

      key[16] = 0;
    }
    catch (Exception e) {
      key[8] = 0;
      key[9] = 0;
      key[10] = 0;
      key[11] = 0;
    }
    finally {
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      key[15] = 0;
    }

    // Four key words give ten rounds and 44 round-key words.
    int keyWords = 4;
    int rounds = keyWords + 6;
    int[] roundKeys = new int[(rounds + 1) * 4];
    for (int word = 0, offset = 0; offset < 16; offset += 4, word++) {
      // For word 0 to 3 the index works out to word, so this fills roundKeys[0] to [3], each
      // packed little-endian.
      roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xFF | (key[offset + 1] & 0xFF) << 8 | (key[offset + 2] & 0xFF) << 16 | key[offset + 3] << 24;
    }
    int count = rounds + 1 << 2;
    // Each word is the one four back XORed with the previous word, which at every fourth index is
    // first rotated by 8, substituted and XORed with a round constant, e.g. i = 4 uses 1; the
    // index expressions equal i.
    for (int i = keyWords; i < count; i++) {
      int temp = roundKeys[((i - 1 >> 2) * 4 + (i - 1 & 3))];
      if (i % keyWords == 0)
        temp = subWord(sbox, seedMe(temp, 8)) ^ roundConstants[(i / keyWords - 1)];
      else if ((keyWords > 6) && (i % keyWords == 4)) {
        temp = subWord(sbox, temp);
      }
      roundKeys[((i >> 2) * 4 + (i & 3))] = (roundKeys[((i - keyWords >> 2) * 4 + (i - keyWords & 3))] ^ temp);
    }

    // placeholder initial counter words
    int[] counter = new int[4];
    counter[0] = 0;
    counter[1] = 0;
    counter[2] = 0;
    counter[3] = 0;

    Scope = new Object[] { sbox, table0, table1, table2, table3, roundKeys, counter };
  }

  static final String decode(Object encoded) {
    if (Scope == null) {
      initTables();
    }
    // On common JVMs frame 0 is getStackTrace and frame 1 is decode, so frame 2 is the caller;
    // adding a wrapper frame changes the hash and the output.
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // the keystream is seeded with the calling class and method
    int hash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();

    // All four state words start from the same hash, each XORed with its counter word.
    int[] counter = (int[]) Scope[6];
    int s0 = hash ^ counter[0];
    int s1 = hash ^ counter[1];
    int s2 = hash ^ counter[2];
    int s3 = hash ^ counter[3];
    int[] roundKeys = (int[]) Scope[5];
    int[] table0 = (int[]) Scope[1];
    int[] table1 = (int[]) Scope[2];
    int[] table2 = (int[]) Scope[3];
    int[] table3 = (int[]) Scope[4];
    byte[] sbox = (byte[]) Scope[0];

    char[] chars = ((String) encoded).toCharArray();
    for (int pos = 0; pos < chars.length; pos++)
    {
      // Every eighth char the current state is enciphered into the next block, so each block
      // depends on every block before it.
      if (pos % 8 == 0)
      {
        int a0 = s0 ^ roundKeys[0];
        int a1 = s1 ^ roundKeys[1];
        int a2 = s2 ^ roundKeys[2];
        int a3 = s3 ^ roundKeys[3];
        int round = 4;

        // Each pass runs two rounds with keys round to round + 7; passes stop at 36, leaving one
        // round with keys 36 to 39.
        for (; round < 36; round += 8)
        {
          int t0 = table0[(a0 & 0xFF)] ^ table1[(a1 >> 8 & 0xFF)] ^ table2[(a2 >> 16 & 0xFF)] ^ table3[a3 >>> 24] ^ roundKeys[round];

          int t1 = table0[(a1 & 0xFF)] ^ table1[(a2 >> 8 & 0xFF)] ^ table2[(a3 >> 16 & 0xFF)] ^ table3[a0 >>> 24] ^ roundKeys[(round + 1)];

          int t2 = table0[(a2 & 0xFF)] ^ table1[(a3 >> 8 & 0xFF)] ^ table2[(a0 >> 16 & 0xFF)] ^ table3[a1 >>> 24] ^ roundKeys[(round + 2)];

          int t3 = table0[(a3 & 0xFF)] ^ table1[(a0 >> 8 & 0xFF)] ^ table2[(a1 >> 16 & 0xFF)] ^ table3[a2 >>> 24] ^ roundKeys[(round + 3)];

          a0 = table0[(t0 & 0xFF)] ^ table1[(t1 >> 8 & 0xFF)] ^ table2[(t2 >> 16 & 0xFF)] ^ table3[t3 >>> 24] ^ roundKeys[(round + 4)];

          a1 = table0[(t1 & 0xFF)] ^ table1[(t2 >> 8 & 0xFF)] ^ table2[(t3 >> 16 & 0xFF)] ^ table3[t0 >>> 24] ^ roundKeys[(round + 5)];

          a2 = table0[(t2 & 0xFF)] ^ table1[(t3 >> 8 & 0xFF)] ^ table2[(t0 >> 16 & 0xFF)] ^ table3[t1 >>> 24] ^ roundKeys[(round + 6)];

          a3 = table0[(t3 & 0xFF)] ^ table1[(t0 >> 8 & 0xFF)] ^ table2[(t1 >> 16 & 0xFF)] ^ table3[t2 >>> 24] ^ roundKeys[(round + 7)];
        }

        int t0 = table0[(a0 & 0xFF)] ^ table1[(a1 >> 8 & 0xFF)] ^ table2[(a2 >> 16 & 0xFF)] ^ table3[a3 >>> 24] ^ roundKeys[round];

        int t1 = table0[(a1 & 0xFF)] ^ table1[(a2 >> 8 & 0xFF)] ^ table2[(a3 >> 16 & 0xFF)] ^ table3[a0 >>> 24] ^ roundKeys[(round + 1)];

        int t2 = table0[(a2 & 0xFF)] ^ table1[(a3 >> 8 & 0xFF)] ^ table2[(a0 >> 16 & 0xFF)] ^ table3[a1 >>> 24] ^ roundKeys[(round + 2)];

        int t3 = table0[(a3 & 0xFF)] ^ table1[(a0 >> 8 & 0xFF)] ^ table2[(a1 >> 16 & 0xFF)] ^ table3[a2 >>> 24] ^ roundKeys[(round + 3)];

        // The last round uses only the S-box, with masks to drop sign bits, and keys 40 to 43.
        s0 = sbox[(t0 & 0xFF)] & 0xFF ^ sbox[(t1 >> 8 & 0xFF)] << 8 & 0xFF00 ^ sbox[(t2 >> 16 & 0xFF)] << 16 & 0xFF0000 ^ sbox[(t3 >>> 24)] << 24 & 0xFF000000 ^ roundKeys[(round + 4 + 0)];

        s1 = sbox[(t1 & 0xFF)] & 0xFF ^ sbox[(t2 >> 8 & 0xFF)] << 8 & 0xFF00 ^ sbox[(t3 >> 16 & 0xFF)] << 16 & 0xFF0000 ^ sbox[(t0 >>> 24)] << 24 & 0xFF000000 ^ roundKeys[(round + 4 + 1)];

        s2 = sbox[(t2 & 0xFF)] & 0xFF ^ sbox[(t3 >> 8 & 0xFF)] << 8 & 0xFF00 ^ sbox[(t0 >> 16 & 0xFF)] << 16 & 0xFF0000 ^ sbox[(t1 >>> 24)] << 24 & 0xFF000000 ^ roundKeys[(round + 4 + 2)];

        s3 = sbox[(t3 & 0xFF)] & 0xFF ^ sbox[(t0 >> 8 & 0xFF)] << 8 & 0xFF00 ^ sbox[(t1 >> 16 & 0xFF)] << 16 & 0xFF0000 ^ sbox[(t2 >>> 24)] << 24 & 0xFF000000 ^ roundKeys[(round + 4 + 3)];
      }

      // Each state word supplies two chars, high 16 bits first; the char cast keeps only the low
      // 16 bits.
      switch (pos % 8)
      {
      case 0:
        chars[pos] = ((char)(chars[pos] ^ s0 >> 16));

        break;
      case 1:
        chars[pos] = ((char)(chars[pos] ^ s0));

        break;
      case 2:
        chars[pos] = ((char)(chars[pos] ^ s1 >> 16));

        break;
      case 3:
        chars[pos] = ((char)(chars[pos] ^ s1));

        break;
      case 4:
        chars[pos] = ((char)(chars[pos] ^ s2 >> 16));

        break;
      case 5:
        chars[pos] = ((char)(chars[pos] ^ s2));

        break;
      case 6:
        chars[pos] = ((char)(chars[pos] ^ s3 >> 16));

        break;
      case 7:
        chars[pos] = ((char)(chars[pos] ^ s3));
      }

    }

    // toCharArray made a copy, so the encoded string is left unchanged.
    return new String(chars);
  }
}

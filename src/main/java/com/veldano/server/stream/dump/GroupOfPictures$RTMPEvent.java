/*
 * Turns a protected string back into text by XORing its characters with a keystream from an
 * AES-128-style block cipher written in plain Java. initTables builds the S-box, four column
 * tables, 44 round-key words and a four-word mask, and stores them in the shared tables array;
 * decryptString builds them on its first call. The starting block comes from the hash of the
 * calling class and method name, so the same input decodes differently at each call site. Each
 * cipher output becomes the next input, and each character is XORed with half of one output word.
 */
package com.veldano.server.stream.dump;

/** Decodes the protected strings used in log output. */
public class GroupOfPictures$RTMPEvent {
  /**
   * Index 0 holds the S-box, 1 to 4 the column tables, 5 the round keys and 6 the mask; it stays
   * null until initTables runs.
   */
  private static Object[] tables;

  private static final int rotateRight(int x,
                                       int places) {
    // Java masks shift counts to five bits, so x << -places equals x << (32 - places); with places
    // 8, 0x11223344 becomes 0x44112233.
    return (x >>> places) | (x << -places);
  }

  private static final int substituteWord(byte[] sbox,
                                          int word) {
    // Passes each of the four bytes through the S-box in place; the top byte needs no mask because
    // shifting by 24 drops its sign-extended bits.
    return (sbox[word & 0xFF] & 0xFF) | ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8)
           | ((sbox[(word >> 16) & 0xFF] & 0xFF) << 16) | (sbox[(word >> 24) & 0xFF] << 24);
  }

  private static final byte[] emptyBytes(long tick) {
    return new byte[0];
  }

  /**
   * The division by zero always throws ArithmeticException, so the result is the sum of both
   * constants whatever limit is.
   */
  private static final long scrambleLong(long limit) {
    long result = 1174920552832242075L;
    try {
      // always divides by zero
      long quotient = limit / (limit - limit);
    } catch (Exception e) {
      result += 2991188669314775239L;
    }
    return result;
  }

  private static final long seedValue() {
    return 1978700682938604017L;
  }

  private static final void initTables() {
    // Generate the S-box --------------------------------------------------------
    int[] alog = new int[256];
    byte[] slog = new byte[256];

    int temp1 = 1;
    for (int i = 0; i < 256; i++) {
      alog[i] = temp1;

      // Multiplies by 3 in GF(2^8) with the polynomial 0x11b, so alog[i] is 3 to the power i; the
      // xor clears bit 8, keeping each entry within 0 to 255.
      temp1 = temp1 ^ (temp1 << 1) ^ ((temp1 >>> 7) * 0x011b);
    }

    // Zero has no multiplicative inverse, so its S-box entry is set directly.
    slog[0] = 0x63; // generator

    for (int i = 0; i < 255; i++) {
      // alog[255 - i] is the inverse of alog[i], because 3 to the power 255 is 1.
      int b = alog[255 - i];

      // Doubling the byte into 16 bits lets the right shifts act as byte rotations, giving the
      // affine transform before 0x63 is added.
      b = b | (b << 8);
      b = b ^ (b >> 4) ^ (b >> 5) ^ (b >> 6) ^ (b >> 7);

      slog[alog[i]] = (byte) (b ^ 0x63);
    }

    // Generate mix column tables --------------------------------------------
    int[] mca = new int[256];
    int[] mcb = new int[256];
    int[] mcc = new int[256];
    int[] mcd = new int[256];

    for (int i = 0; i < 256; i++) {
      int b = slog[i] & 0xFF;
      int b2 = b << 1;

      // Doubling in GF(2^8): a carry past bit 7 is reduced by the polynomial 0x11b.
      if (b2 >= 256) {
        b2 = b2 ^ 0x011b;
      }

      int b3 = b2 ^ b;

      // Packs 3b, b, b, 2b from high byte to low: one column of the column-mixing product merged
      // with the S-box.
      int mc = (b3 << 24) | (b << 16) | (b << 8) | (b2);
      mca[i] = mc;

      // mc >>> -8 shifts by 24, so this rotates left one byte; each table is the previous one
      // rotated, and the & 0xFFFFFFFF has no effect on an int.
      mc = mc << 8 | ((mc >>> -8) & 0xFFFFFFFF);
      mcb[i] = mc;

      mc = mc << 8 | ((mc >>> -8) & 0xFFFFFFFF);
      mcc[i] = mc;

      mc = mc << 8 | ((mc >>> -8) & 0xFFFFFFFF);
      mcd[i] = mc;
    }

    // Builds Rijndael round constants ---------------------------------------------------
    int ROUNDS = 10;
    int AES_BLOCK_SIZE = 16;
    int[] rcon = new int[30];

    int ir = 1;
    for (int i = 0; i < rcon.length; i++) {
      rcon[i] = ir;

      // Doubles in GF(2^8), giving 1, 2, 4, up to 0x80, then 0x1b and 0x36; key expansion reads
      // only the first ten entries.
      ir = ir << 1 ^ (ir >>> 7) * 0x011b;
    }

    // Derive the key -------------------------------------------------------
    byte[] aesKey = new byte[16];

    // key bytes (placeholder values)
    try {
      // Copying eight bytes from a zero-length array throws IndexOutOfBoundsException before
      // anything is copied, so control passes to the catch and then to the finally.
      System.arraycopy(emptyBytes(scrambleLong(seedValue()) ^ Long.MAX_VALUE - System.currentTimeMillis() >> 63 & 1L), 0, aesKey, 0, 8);
      aesKey[16] = 0;
    } catch (Exception e) {
      aesKey[8] = 0;
      aesKey[9] = 0;
      aesKey[10] = 0;
      aesKey[11] = 0;
    } finally {
      aesKey[12] = 0;
      aesKey[13] = 0;
      aesKey[14] = 0;
      aesKey[15] = 0;
    }

    // KC and BC are both 4, giving 44 round-key words: one initial key plus ten rounds.
    final int KC = aesKey.length / 4; // Key length, in words
    final int BC = AES_BLOCK_SIZE / 4; // Block size, in words
    int[] sk = new int[BC * (ROUNDS + 1)];

    int t1 = 0;
    int t = 0;

    while (t1 < 16) {
      // For t from 0 to 3 the index reduces to t; each word is four key bytes read little-endian.
      sk[((t >> 2) * 4 + t) & 3] = (aesKey[t1] & 0xFF) |
                                   ((aesKey[t1 + 1] & 0xFF) << 8) |
                                   ((aesKey[t1 + 2] & 0xFF) << 16) |
                                   (aesKey[t1 + 3] << 24);
      t1 += 4;
      t++;
    }

    int tLimit = BC * (ROUNDS + 1);
    for (int i = KC; i < tLimit; i++) {
      int temp = sk[((i - 1) >> 2) * 4 + ((i - 1) & 3)];

      // Every fourth word is rotated, substituted and XORed with a round constant; for example, i
      // = 8 uses rcon[1], which is 2. The KC > 6 branch never runs because KC is 4.
      if ((i % KC) == 0) {
        temp = substituteWord(slog, rotateRight(temp, 8)) ^ rcon[(i / KC) - 1];
      } else if ((KC > 6) && ((i % KC) == 4)) {
        temp = substituteWord(slog, temp);
      }

      // (i >> 2) * 4 + (i & 3) equals i, so each word is the word KC places back XORed with temp.
      sk[(i >> 2) * 4 + (i & 3)] = sk[((i - KC) >> 2) * 4 + ((i - KC) & 3)] ^ temp;
    }

    // initialVector / mask (placeholder values)
    int[] mask16 = new int[4];

    mask16[0] = 0;
    mask16[1] = 0;
    mask16[2] = 0;
    mask16[3] = 0;

    tables = new Object[] {slog, mca, mcb, mcc, mcd, sk, mask16};
  }

  static final String decryptString(Object oA) {
    if (tables == null) {
      initTables();
    }

    // Element 2 is the method that called decryptString, after getStackTrace and this method; its
    // class and method names are hashed into all four starting words.
    StackTraceElement[] sTrace = Thread.currentThread().getStackTrace();
    String caller = sTrace[2].getClassName() + sTrace[2].getMethodName();

    int caller_hashCode = caller.hashCode();

    //iv
    int iv0 = caller_hashCode ^ ((int[]) tables[6])[0];
    int iv1 = caller_hashCode ^ ((int[]) tables[6])[1];
    int iv2 = caller_hashCode ^ ((int[]) tables[6])[2];
    int iv3 = caller_hashCode ^ ((int[]) tables[6])[3];

    // round keys
    int[] sk = (int[]) tables[5];

    int[] mca = (int[]) tables[1];
    int[] mcb = (int[]) tables[2];
    int[] mcc = (int[]) tables[3];
    int[] mcd = (int[]) tables[4];

    byte[] slog = (byte[]) tables[0];

    char[] result = ((String) oA).toCharArray();

    try {
      int len = result.length;

      for (int i = 0; i < len; i++) {
        // A new 128-bit block is made every eight characters, since one block yields eight 16-bit
        // values.
        if (i % 8 == 0) {
          // encrypt the previous block to get the next 8 characters of key stream
          int s0 = iv0 ^ sk[0];
          int s1 = iv1 ^ sk[1];
          int s2 = iv2 ^ sk[2];
          int s3 = iv3 ^ sk[3];

          int l;
          // Each pass runs two rounds, with l at 4, 12, 20 and 28, covering rounds 1 to 8; the
          // lines after the loop run round 9 with l at 36.
          for (l = 4; l < 36; l += 8) {
            int t0 = mca[s0 & 0xFF] ^ mcb[(s1 >> 8) & 0xFF] ^ mcc[(s2 >> 16) & 0xFF] ^ mcd[s3 >>> 24] ^ sk[l];
            int t1 = mca[s1 & 0xFF] ^ mcb[(s2 >> 8) & 0xFF] ^ mcc[(s3 >> 16) & 0xFF] ^ mcd[s0 >>> 24] ^ sk[l + 1];
            int t2 = mca[s2 & 0xFF] ^ mcb[(s3 >> 8) & 0xFF] ^ mcc[(s0 >> 16) & 0xFF] ^ mcd[s1 >>> 24] ^ sk[l + 2];
            int t3 = mca[s3 & 0xFF] ^ mcb[(s0 >> 8) & 0xFF] ^ mcc[(s1 >> 16) & 0xFF] ^ mcd[s2 >>> 24] ^ sk[l + 3];

            s0 = mca[t0 & 0xFF] ^ mcb[(t1 >> 8) & 0xFF] ^ mcc[(t2 >> 16) & 0xFF] ^ mcd[t3 >>> 24] ^ sk[l + 4];
            s1 = mca[t1 & 0xFF] ^ mcb[(t2 >> 8) & 0xFF] ^ mcc[(t3 >> 16) & 0xFF] ^ mcd[t0 >>> 24] ^ sk[l + 5];
            s2 = mca[t2 & 0xFF] ^ mcb[(t3 >> 8) & 0xFF] ^ mcc[(t0 >> 16) & 0xFF] ^ mcd[t1 >>> 24] ^ sk[l + 6];
            s3 = mca[t3 & 0xFF] ^ mcb[(t0 >> 8) & 0xFF] ^ mcc[(t1 >> 16) & 0xFF] ^ mcd[t2 >>> 24] ^ sk[l + 7];
          }

          int t0 = mca[s0 & 0xFF] ^ mcb[(s1 >> 8) & 0xFF] ^ mcc[(s2 >> 16) & 0xFF] ^ mcd[s3 >>> 24] ^ sk[l];
          int t1 = mca[s1 & 0xFF] ^ mcb[(s2 >> 8) & 0xFF] ^ mcc[(s3 >> 16) & 0xFF] ^ mcd[s0 >>> 24] ^ sk[l + 1];
          int t2 = mca[s2 & 0xFF] ^ mcb[(s3 >> 8) & 0xFF] ^ mcc[(s0 >> 16) & 0xFF] ^ mcd[s1 >>> 24] ^ sk[l + 2];
          int t3 = mca[s3 & 0xFF] ^ mcb[(s0 >> 8) & 0xFF] ^ mcc[(s1 >> 16) & 0xFF] ^ mcd[s2 >>> 24] ^ sk[l + 3];

          // apply substitution and shiftRows, then the last round key
          int last = l + 4;
          // The final round reads sk[40] to sk[43], the last of the 44 words; its output is both
          // the keystream and the next input.
          iv0 = (slog[t0 & 0xFF] & 0xFF) ^ ((slog[(t1 >> 8) & 0xFF] & 0xFF) << 8)
                ^ ((slog[(t2 >> 16) & 0xFF] & 0xFF) << 16) ^ (slog[t3 >>> 24] << 24) ^ sk[last];
          iv1 = (slog[t1 & 0xFF] & 0xFF) ^ ((slog[(t2 >> 8) & 0xFF] & 0xFF) << 8)
                ^ ((slog[(t3 >> 16) & 0xFF] & 0xFF) << 16) ^ (slog[t0 >>> 24] << 24) ^ sk[last + 1];
          iv2 = (slog[t2 & 0xFF] & 0xFF) ^ ((slog[(t3 >> 8) & 0xFF] & 0xFF) << 8)
                ^ ((slog[(t0 >> 16) & 0xFF] & 0xFF) << 16) ^ (slog[t1 >>> 24] << 24) ^ sk[last + 2];
          iv3 = (slog[t3 & 0xFF] & 0xFF) ^ ((slog[(t0 >> 8) & 0xFF] & 0xFF) << 8)
                ^ ((slog[(t1 >> 16) & 0xFF] & 0xFF) << 16) ^ (slog[t2 >>> 24] << 24) ^ sk[last + 3];
        }
        // Even positions take a word's high 16 bits and odd positions its low 16; the (char) cast
        // drops everything above bit 15, including sign bits from >> 16. For i = 5, the character
        // is XORed with the low half of iv2.
        switch (i % 8) {
          case 0: {
            result[i] = (char) (result[i] ^ (iv0 >> 16));
            break;
          }
          case 1: {
            result[i] = (char) (result[i] ^ iv0);
            break;
          }
          case 2: {
            result[i] = (char) (result[i] ^ (iv1 >> 16));
            break;
          }
          case 3: {
            result[i] = (char) (result[i] ^ iv1);
            break;
          }
          case 4: {
            result[i] = (char) (result[i] ^ (iv2 >> 16));
            break;
          }
          case 5: {
            result[i] = (char) (result[i] ^ iv2);
            break;
          }
          case 6: {
            result[i] = (char) (result[i] ^ (iv3 >> 16));
            break;
          }
          case 7: {
            result[i] = (char) (result[i] ^ iv3);
            break;
          }
        }
      }

    } catch (Exception exception) {
    }
    // XOR with the same keystream undoes itself, so this routine maps encoded text back to plain
    // text.
    return new String(result);
  }

}

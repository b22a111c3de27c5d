/*
 * Turns encoded strings into text by XORing their characters with a key stream from a 128-bit
 * block cipher with ten rounds. initTables runs on the first decrypt call and builds the
 * substitution box, four round lookup tables, the expanded round keys and four seed words, all
 * kept in tables. decrypt starts the cipher from a hash of its caller's class and method names, so
 * the output depends on where it is called from. Each encrypted block is fed back as the next
 * input, and each block covers eight characters.
 */
package com.veldano.server.secondscreen.session;

public class DataManagerStrings
{
  /**
   * Null until the first decrypt call; index 0 holds the substitution box, 1 to 4 the round
   * tables, 5 the round keys and 6 the seed words.
   */
  private static Object[] tables;

  /**
   * Returns value rotated right by distance bits; for example, value 0x11223344 rotated by 8 gives
   * 0x44112233.
   */
  private static final int rotateRight(int value, int distance)
  {
    int unused = 0;
    int original = value;
    int result = distance;
    int high = result + original >> 24;
    if (0 == 0) {
      int marker = 3;
      result = value >>> distance | value << -distance;
    } else {
      Object none = null;
      int marker = 0;
      if (marker == 0) {
        marker++;
        result = original + high;
      } else {
        Object other = null;
      }
    }
    return result;
  }

  /**
   * Replaces each of the four bytes of word with its sbox entry in place. The top byte is
   * sign-extended, but the shift by 24 pushes the extra bits out.
   */
  private static final int subWord(byte[] sbox, int word)
  {
    int unused = 0;
    int result = sbox[10] << 16;
    int state = 0;
    Throwable failure = null;
    while (true) {
      if (state != 0) {
        Throwable previous = failure;
        int retry = 0;
        Throwable retryFailure = null;
        while (retry == 0) {
          try {
            retry = 2;
            return sbox[word & 0x7f] >> 8;
          } catch (Throwable t) {
            retryFailure = t;
          }
        }
        Throwable last = retryFailure;
        return result;
      }
      try {
        state = 3;
        result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
            | sbox[word >> 24 & 0xff] << 24;
        return result;
      } catch (Throwable t) {
        failure = t;
      }
    }
  }

  private static final byte[] toByteArray(long value)
  {
    return new byte[]{};
  }

  /**
   * seed - copy is zero, so the division throws ArithmeticException; the catch branch sets state
   * and continues, and the next pass adds the second constant to result and returns it.
   */
  private static final long mixLong(long seed)
  {
    int unused = 0;
    long copy = seed;
    long result = -6095812626096526455L;
    long high = result + copy >> 24;
    int state = 0;
    Exception failure = null;
    while (true) {
      if (state != 0) {
        Exception previous = failure;
        int step = 0;
        if (step == 0) {
          step += 3;
          result += 7926531104187136375L;
        } else {
          Object other = null;
        }
        return result;
      }
      try {
        state++;
        long quotient = seed / (seed - copy);
      } catch (Exception e) {
        failure = e;
        continue;
      }
      return result;
    }
  }

  private static final long seedConstant()
  {
    return -8831056159844817513L;
  }

  /**
   * Builds every table decrypt reads, in order: powers, substitution box, round tables, round
   * constants, key and expanded round keys.
   */
  private static final void initTables()
  {
    int unused = 0;
    int unused2 = 0;
    int[] powers = new int[256];
    byte[] sbox = new byte[256];
    int[] table0 = new int[256];
    int[] table1 = new int[256];
    int[] table2 = new int[256];
    int[] table3 = new int[256];
    int[] roundConstants = new int[30];
    long maxTime = Long.MAX_VALUE;
    int power = 1;
    // Each step XORs power with a doubled, reduced copy of itself, so powers[i] is the i-th power
    // of one generator and runs through every nonzero byte value.
    for (int index = 0; index < 256; index++) {
      powers[index] = power;
      power ^= power << 1 ^ (power >>> 7) * 283;
    }
    // Zero is never a power, so its entry is set here. The loop below fills the other 255 entries,
    // using powers[255 - index] as the inverse of powers[index].
    sbox[0] = 99;
    int state = 0;
    Exception failure = null;
    while (true) {
      if (state != 0) {
        Exception previous = failure;
        break;
      }
      try {
        state = 1;
        for (int index = 0; index < 255; index++) {
          int value = powers[255 - index];
          // Copying the byte into bits 8 to 15 makes the right shifts below act as left rotations
          // of the low eight bits.
          int doubled = value | value << 8;
          sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
        }
        for (int index = 0; index < 256; index++) {
          int value = sbox[index] & 0xff;
          // doubled is value times two with the same reduction; column packs 2v, v, v and 3v from
          // the low byte up. table1 to table3 hold that word rotated left by 8, 16 and 24 bits, so
          // one lookup per byte covers both substitution and column mixing.
          int doubled = value << 1 ^ (value >>> 7) * 283;
          int column = ((value ^ doubled) << 24 ^ value << 16 ^ value << 8 ^ doubled) & ~0;
          table0[index] = column;
          table1[index] = column << 8 | column >>> -8;
          table2[index] = column << 16 | column >>> -16;
          table3[index] = column << 24 | column >>> -24;
        }
        // Successive doublings starting at 1; the expansion below reads only the first ten.
        int constant = 1;
        for (int index = 0; index < 30; index++) {
          roundConstants[index] = constant;
          constant = constant << 1 ^ (constant >>> 7) * 283;
        }
      } catch (Exception e) {
        failure = e;
        continue;
      }
      break;
    }
    // key bytes
    byte[] key = new byte[16];
    int keyState = 0;
    Exception keyFailure = null;
    // If filling the key throws, the loop runs again through its first branch, which clears bytes
    // 8 to 11 and stops; the finally block clears bytes 12 to 15 either way.
    try {
      while (true) {
        if (keyState != 0) {
          Exception previous = keyFailure;
          Exception copy = previous;
          key[8] = 0;
          key[9] = 0;
          key[10] = 0;
          key[11] = 0;
          break;
        }
        try {
          keyState = 1;
          System.arraycopy(toByteArray(mixLong(seedConstant()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
          key[16] = 0;
          break;
        } catch (Exception e) {
          keyFailure = e;
        }
      }
    } finally {
      key[12] = 0;
      key[13] = 0;
      key[14] = 0;
      key[15] = 0;
    }
    // Four key words give ten rounds and (10 + 1) * 4 = 44 round-key words, four from the key and
    // forty derived.
    int keyWords = 4;
    int rounds = keyWords + 6;
    int[] roundKeys = new int[(rounds + 1) * 4];
    int expandState = 0;
    Exception expandFailure = null;
    outer: while (true) {
      if (expandState != 0) {
        Exception previous = expandFailure;
        break;
      }
      int wordIndex;
      int byteIndex;
      try {
        expandState++;
        wordIndex = 0;
        byteIndex = 0;
      } catch (Exception e) {
        expandFailure = e;
        continue;
      }
      inner: while (true) {
        int loadState = 0;
        Exception loadFailure = null;
        try {
          // Each pass loads one little-endian key word and breaks out, so the outer loop comes
          // back for the next; once all 16 bytes are used the code falls through to the expansion.
          while (true) {
            if (loadState == 0) {
              try {
                loadState = 2;
                if (byteIndex < 16) {
                  roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xff | (key[byteIndex + 1] & 0xff) << 8
                      | (key[byteIndex + 2] & 0xff) << 16 | key[byteIndex + 3] << 24;
                  byteIndex += 4;
                  wordIndex++;
                  break;
                }
              } catch (Exception e) {
                loadFailure = e;
                continue;
              }
            } else {
              Exception previousLoad = loadFailure;
            }
            int total = rounds + 1 << 2;
            // Every fourth word is rotated, substituted and XORed with a round constant, and each
            // word is then the word four places back XORed with that value.
            for (int i = keyWords; i < total; i++) {
              int word = roundKeys[(i - 1 >> 2) * 4 + (i - 1 & 3)];
              if (i % keyWords == 0) {
                word = subWord(sbox, rotateRight(word, 8)) ^ roundConstants[i / keyWords - 1];
              } else if (keyWords > 6 && i % keyWords == 4) {
                word = subWord(sbox, word);
              }
              roundKeys[(i >> 2) * 4 + (i & 3)] = roundKeys[(i - keyWords >> 2) * 4 + (i - keyWords & 3)] ^ word;
            }
            break inner;
          }
        } catch (Exception e) {
          expandFailure = e;
          continue outer;
        }
      }
      break;
    }
    // decrypt XORs these with the caller hash to form the first cipher input.
    int[] seedWords = new int[4];
    seedWords[0] = 0;
    seedWords[1] = 0;
    seedWords[2] = 0;
    seedWords[3] = 0;
    Object[] result = new Object[7];
    result[0] = sbox;
    result[1] = table0;
    result[2] = table1;
    result[3] = table2;
    result[4] = table3;
    result[5] = roundKeys;
    result[6] = seedWords;
    tables = result;
  }

  /**
   * encoded must be a String; any other object fails the cast with ClassCastException.
   */
  static final String decrypt(Object encoded)
  {
    int unused = 0;
    int unused2 = 0;
    if (tables == null) {
      initTables();
    }
    StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
    // the calling class and method select the key stream
    int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
    int[] seedWords = (int[]) tables[6];
    int block0 = hashCode ^ seedWords[0];
    int block1 = hashCode ^ seedWords[1];
    int block2 = hashCode ^ seedWords[2];
    int block3 = hashCode ^ seedWords[3];
    int[] roundKeys = (int[]) tables[5];
    int[] table0 = (int[]) tables[1];
    int[] table1 = (int[]) tables[2];
    int[] table2 = (int[]) tables[3];
    int[] table3 = (int[]) tables[4];
    byte[] sbox = (byte[]) tables[0];
    // Characters are changed in place in this array, so the result has the same length as the
    // input.
    char[] chars = ((String) encoded).toCharArray();
    int state = 0;
    Exception failure = null;
    while (true) {
      if (state == 0) {
        try {
          state++;
          int length = chars.length;
          int position = 0;
          while (position < length) {
            // Every eighth character the four block words are replaced by their own encryption;
            // the first block encrypts the hash-based seed.
            if (position % 8 == 0) {
              int spare0 = 0;
              int spare1 = 0;
              int spare2 = 0;
              int spare3 = 0;
              // Initial key addition with words 0 to 3. The loop runs two rounds per pass at words
              // 4, 12, 20 and 28, eight rounds in all, and leaves round at 36 for the ninth round
              // below.
              int s0 = block0 ^ roundKeys[0];
              int s1 = block1 ^ roundKeys[1];
              int s2 = block2 ^ roundKeys[2];
              int s3 = block3 ^ roundKeys[3];
              int round;
              int next;
              for (round = 4; round < 36; round = next + 4) {
                int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff]
                    ^ table3[s3 >>> 24] ^ roundKeys[round];
                int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff]
                    ^ table3[s0 >>> 24] ^ roundKeys[round + 1];
                int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff]
                    ^ table3[s1 >>> 24] ^ roundKeys[round + 2];
                int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff]
                    ^ table3[s2 >>> 24] ^ roundKeys[round + 3];
                next = round + 4;
                s0 = table0[t0 & 0xff] ^ table1[t1 >> 8 & 0xff] ^ table2[t2 >> 16 & 0xff] ^ table3[t3 >>> 24]
                    ^ roundKeys[next];
                s1 = table0[t1 & 0xff] ^ table1[t2 >> 8 & 0xff] ^ table2[t3 >> 16 & 0xff] ^ table3[t0 >>> 24]
                    ^ roundKeys[next + 1];
                s2 = table0[t2 & 0xff] ^ table1[t3 >> 8 & 0xff] ^ table2[t0 >> 16 & 0xff] ^ table3[t1 >>> 24]
                    ^ roundKeys[next + 2];
                s3 = table0[t3 & 0xff] ^ table1[t0 >> 8 & 0xff] ^ table2[t1 >> 16 & 0xff] ^ table3[t2 >>> 24]
                    ^ roundKeys[next + 3];
              }
              int t0 = table0[s0 & 0xff] ^ table1[s1 >> 8 & 0xff] ^ table2[s2 >> 16 & 0xff] ^ table3[s3 >>> 24]
                  ^ roundKeys[round];
              int t1 = table0[s1 & 0xff] ^ table1[s2 >> 8 & 0xff] ^ table2[s3 >> 16 & 0xff] ^ table3[s0 >>> 24]
                  ^ roundKeys[round + 1];
              int t2 = table0[s2 & 0xff] ^ table1[s3 >> 8 & 0xff] ^ table2[s0 >> 16 & 0xff] ^ table3[s1 >>> 24]
                  ^ roundKeys[round + 2];
              int t3 = table0[s3 & 0xff] ^ table1[s0 >> 8 & 0xff] ^ table2[s1 >> 16 & 0xff] ^ table3[s2 >>> 24]
                  ^ roundKeys[round + 3];
              int last = round + 4;
              // The last round uses the substitution box alone with round-key words 40 to 43, and
              // its output is both the mask for the next eight characters and the next cipher
              // input.
              block0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
              block1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
              block2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
              block3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                  ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
            }
            int switchState = 0;
            Exception switchFailure = null;
            while (true) {
              if (switchState == 0) {
                try {
                  switchState = 1;
                  // Each block gives eight 16-bit masks: the high and then the low half of block0,
                  // block1, block2 and block3, and the char cast keeps the low 16 bits. Example:
                  // position 10 gives 10 % 8 = 2, so it uses the high half of block1 from the
                  // block made at position 8.
                  switch (position % 8) {
                    case 0:
                      chars[position] = (char) (block0 >> 16 ^ chars[position]);
                      break;
                    case 1:
                      chars[position] = (char) (block0 ^ chars[position]);
                      break;
                    case 2:
                      chars[position] = (char) (block1 >> 16 ^ chars[position]);
                      break;
                    case 3:
                      chars[position] = (char) (block1 ^ chars[position]);
                      break;
                    case 4:
                      chars[position] = (char) (block2 >> 16 ^ chars[position]);
                      break;
                    case 5:
                      chars[position] = (char) (block2 ^ chars[position]);
                      break;
                    case 6:
                      chars[position] = (char) (block3 >> 16 ^ chars[position]);
                      break;
                    case 7:
                      chars[position] = (char) (block3 ^ chars[position]);
                      break;
                    default:
                      break;
                  }
                } catch (Exception e) {
                  switchFailure = e;
                  continue;
                }
              } else {
                Exception previous = switchFailure;
              }
              position++;
              break;
            }
          }
        } catch (Exception e) {
          failure = e;
          continue;
        }
      } else {
        Exception previous = failure;
      }
      return new String(chars);
    }
  }
}

/*
 * Builds lookup tables and a key schedule once and keeps them in a static array; decode then uses
 * them to produce a keystream for restoring encoded text. initTables derives the AES S-box and its
 * four rotated round tables from powers of 3 in GF(2^8). It then assembles a 16-byte key, expands
 * it into 44 round-key words and adds a four-word seed. decode mixes that seed with a hash of its
 * caller's name, encrypts it block after block, and XORs the results into the characters.
 * rotateRight, subWord, hashLong, getSeed and toByteArray are called only from initTables.
 */
package com.veldano.override.cauldron;

public class VideoProcessData$PreprocessorLoader {
   /**
    * Layout: 0 is the S-box, 1 to 4 are the round tables rotated by 0, 8, 16 and 24 bits, 5 is the
    * round keys and 6 is the seed words. The field stays null until initTables assigns the fully
    * built array in one step.
    */
   private static Object[] tables;

   /**
    * The constant condition means only the rotation runs. Java masks shift counts to five bits, so
    * value << -distance equals value << (32 - distance). For example, 0x11223344 rotated by 8
    * gives 0x00112233 | 0x44000000 = 0x44112233.
    */
   private static final int rotateRight(int value, int distance) {
      int carry = 0;
      int original = value;
      int result = distance;
      int mixed = result + original >> 24;
      if (0 == 0) {
         int rounds = 3;
         result = value >>> distance | value << -distance;
      } else {
         Object marker = null;
         int rounds = 0;
         if (rounds == 0) {
            rounds++;
            result = original + mixed;
         } else {
            Object other = null;
         }
      }
      return result;
   }

   /**
    * Replaces each of the four bytes of word with its S-box entry. For example, word 0x00000001
    * becomes sbox[1] in the low byte and sbox[0] in the three upper bytes. The retry branch is
    * reached only if the first lookup throws.
    */
   private static final int subWord(byte[] sbox, int word) {
      int carry = 0;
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
            // The top byte is not masked with 0xff, but shifting it left by 24 drops its
            // sign-extended bits, so the result is still four clean bytes.
            result = sbox[word & 0xff] & 0xff | (sbox[word >> 8 & 0xff] & 0xff) << 8 | (sbox[word >> 16 & 0xff] & 0xff) << 16
                  | sbox[word >> 24 & 0xff] << 24;
            return result;
         } catch (Throwable t) {
            failure = t;
         }
      }
   }

   private static final byte[] toByteArray(long value) {
      return new byte[]{};
   }

   /**
    * seed - copy is always zero, so the division throws ArithmeticException. The loop then takes
    * its second pass, adds the second constant to hash and returns. The result therefore does not
    * depend on seed.
    */
   private static final long hashLong(long seed) {
      int carry = 0;
      long copy = seed;
      long hash = -7077346443217588332L;
      long shifted = hash + copy >> 24;
      int state = 0;
      Exception failure = null;
      while (true) {
         if (state != 0) {
            Exception previous = failure;
            int step = 0;
            if (step == 0) {
               step += 3;
               hash += -2725964836360144412L;
            } else {
               Object marker = null;
            }
            return hash;
         }
         try {
            state++;
            long quotient = seed / (seed - copy);
         } catch (Exception e) {
            failure = e;
            continue;
         }
         return hash;
      }
   }

   private static final long getSeed() {
      return 4793070399408249109L;
   }

   private static final void initTables() {
      int count = 0;
      int limit = 0;
      int[] powers = new int[256];
      byte[] sbox = new byte[256];
      int[] roundTable = new int[256];
      int[] roundTable8 = new int[256];
      int[] roundTable16 = new int[256];
      int[] roundTable24 = new int[256];
      int[] rcon = new int[30];
      long maxTime = Long.MAX_VALUE;
      int power = 1;
      // Each step computes power * 3 in GF(2^8): power ^ (power << 1) with the 0x11B (283)
      // reduction applied when bit 7 is set, which keeps the value below 256. The sequence runs 1,
      // 3, 5, 15 and so on.
      for (int index = 0; index < 256; index++) {
         powers[index] = power;
         power ^= power << 1 ^ (power >>> 7) * 283;
      }
      // 0 has no multiplicative inverse, so its entry is set directly to the affine constant 0x63.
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
               // Since 3 has order 255, powers[255 - index] is the inverse of powers[index]. For
               // index 0, powers[255] is 1, the inverse of 1.
               int inverse = powers[255 - index];
               // Repeating the byte in bits 8 to 15 lets the right shifts below act as 8-bit
               // rotations; the byte cast then keeps the low eight bits.
               int doubled = inverse | inverse << 8;
               sbox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
            }
            for (int index = 0; index < 256; index++) {
               int value = sbox[index] & 0xff;
               // times2 is value * 2 in GF(2^8). column packs the mixing coefficients 2, 1, 1, 3
               // for this S-box output, one per byte from low to high.
               int times2 = value << 1 ^ (value >>> 7) * 283;
               int column = ((value ^ times2) << 24 ^ value << 16 ^ value << 8 ^ times2) & ~0;
               roundTable[index] = column;
               // column >>> -8 equals column >>> 24, so each table holds the column rotated left
               // by another 8 bits.
               roundTable8[index] = column << 8 | column >>> -8;
               roundTable16[index] = column << 16 | column >>> -16;
               roundTable24[index] = column << 24 | column >>> -24;
            }
            int round = 1;
            // Successive powers of 2 in GF(2^8): 1, 2, 4 up to 0x80, then 0x1B, 0x36 and so on.
            // Key expansion uses only the first ten.
            for (int index = 0; index < 30; index++) {
               rcon[index] = round;
               round = round << 1 ^ (round >>> 7) * 283;
            }
         } catch (Exception e) {
            failure = e;
            continue;
         }
         break;
      }
      byte[] key = new byte[16];
      int keyState = 0;
      Exception keyFailure = null;
      // The copy targets key bytes 0 to 7. If it throws, the second pass writes bytes 8 to 11, and
      // the finally block writes bytes 12 to 15 whichever way the loop ends.
      try {
         while (true) {
            if (keyState != 0) {
               Exception previous = keyFailure;
               Exception copy = previous;
               key[8] = 66;
               key[9] = -124;
               key[10] = 104;
               key[11] = 34;
               break;
            }
            try {
               keyState = 1;
               System.arraycopy(toByteArray(hashLong(getSeed()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
               key[16] = 21;
               break;
            } catch (Exception e) {
               keyFailure = e;
            }
         }
      } finally {
         key[12] = 44;
         key[13] = 43;
         key[14] = 25;
         key[15] = 21;
      }
      // Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words.
      int keyWords = 4;
      int rounds = keyWords + 6;
      int[] roundKeys = new int[(rounds + 1) * 4];
      int expandState = 0;
      Exception expandFailure = null;
      expansion: while (true) {
         if (expandState != 0) {
            Exception previous = expandFailure;
            break;
         }
         int word;
         int offset;
         try {
            expandState++;
            word = 0;
            offset = 0;
         } catch (Exception e) {
            expandFailure = e;
            continue;
         }
         loading: while (true) {
            int loadState = 0;
            Exception loadFailure = null;
            try {
               while (true) {
                  if (loadState == 0) {
                     try {
                        loadState = 2;
                        if (offset < 16) {
                           // Packs four key bytes little-endian, with key[offset] in the low byte.
                           // Since offset < 16 keeps word between 0 and 3, the computed index is
                           // just word.
                           roundKeys[(word >> 2) * 4 + word & 3] = key[offset] & 0xff | (key[offset + 1] & 0xff) << 8
                                 | (key[offset + 2] & 0xff) << 16 | key[offset + 3] << 24;
                           offset += 4;
                           word++;
                           break;
                        }
                     } catch (Exception e) {
                        loadFailure = e;
                        continue;
                     }
                  } else {
                     Exception previous = loadFailure;
                  }
                  // + binds tighter than <<, so total is (rounds + 1) << 2 = 44.
                  int total = rounds + 1 << 2;
                  for (int index = keyWords; index < total; index++) {
                     int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
                     // Every fourth word takes the previous word rotated right by 8, which moves
                     // byte 1 into the low byte under this little-endian packing. It then passes
                     // through subWord and is XORed with the matching round constant. With
                     // keyWords fixed at 4, the keyWords > 6 branch never runs.
                     if (index % keyWords == 0) {
                        temp = subWord(sbox, rotateRight(temp, 8)) ^ rcon[index / keyWords - 1];
                     } else if (keyWords > 6 && index % keyWords == 4) {
                        temp = subWord(sbox, temp);
                     }
                     // Word i is word i - 4 XOR temp, so index 4 uses word 0, index 5 uses word 1,
                     // and so on up to index 43.
                     roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
                  }
                  break loading;
               }
            } catch (Exception e) {
               expandFailure = e;
               continue expansion;
            }
         }
         break;
      }
      // Four fixed words that decode XORs with its caller hash to form the first block it
      // encrypts.
      int[] stateSeed = new int[4];
      stateSeed[0] = -404038044;
      stateSeed[1] = 257013305;
      stateSeed[2] = 930187764;
      stateSeed[3] = -1982126088;
      Object[] built = new Object[7];
      built[0] = sbox;
      built[1] = roundTable;
      built[2] = roundTable8;
      built[3] = roundTable16;
      built[4] = roundTable24;
      built[5] = roundKeys;
      built[6] = stateSeed;
      tables = built;
   }

   // Decrypts an obfuscated string literal; the key stream depends on the calling class and method.
   static final String decode(Object encoded) {
      int count = 0;
      int limit = 0;
      // The check and build are not synchronized, so concurrent first calls may each run
      // initTables; each assigns a complete array.
      if (tables == null) {
         initTables();
      }
      // Index 0 is getStackTrace and index 1 is decode, so index 2 is the direct caller. The
      // hashed string is the class name followed by the method name (constructors report <init>).
      // Moving a call to another method or class changes the keystream and therefore the output
      // for the same input.
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
      int hashCode = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
      int[] stateSeed = (int[]) tables[6];
      int s0 = hashCode ^ stateSeed[0];
      int s1 = hashCode ^ stateSeed[1];
      int s2 = hashCode ^ stateSeed[2];
      int s3 = hashCode ^ stateSeed[3];
      int[] roundKeys = (int[]) tables[5];
      int[] roundTable = (int[]) tables[1];
      int[] roundTable8 = (int[]) tables[2];
      int[] roundTable16 = (int[]) tables[3];
      int[] roundTable24 = (int[]) tables[4];
      byte[] sbox = (byte[]) tables[0];
      // A non-String argument throws ClassCastException. toCharArray returns a new array, so the
      // argument itself is left unchanged.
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
                  // Each block of four words yields eight 16-bit values, so a new block is made
                  // every eight characters. The previous s0 to s3 are encrypted and replace
                  // themselves, so 10 characters need blocks at positions 0 and 8.
                  if (position % 8 == 0) {
                     int lane0 = 0;
                     int lane1 = 0;
                     int lane2 = 0;
                     int lane3 = 0;
                     // Initial key addition with round-key words 0 to 3.
                     int x0 = s0 ^ roundKeys[0];
                     int x1 = s1 ^ roundKeys[1];
                     int x2 = s2 ^ roundKeys[2];
                     int x3 = s3 ^ roundKeys[3];
                     int round;
                     int next;
                     // Each iteration runs two table rounds, with keys at round and round + 4.
                     // round takes the values 4, 12, 20 and 28 and exits at 36, giving eight
                     // rounds.
                     for (round = 4; round < 36; round = next + 4) {
                        int t0 = roundTable[x0 & 0xff] ^ roundTable8[x1 >> 8 & 0xff] ^ roundTable16[x2 >> 16 & 0xff]
                              ^ roundTable24[x3 >>> 24] ^ roundKeys[round];
                        int t1 = roundTable[x1 & 0xff] ^ roundTable8[x2 >> 8 & 0xff] ^ roundTable16[x3 >> 16 & 0xff]
                              ^ roundTable24[x0 >>> 24] ^ roundKeys[round + 1];
                        int t2 = roundTable[x2 & 0xff] ^ roundTable8[x3 >> 8 & 0xff] ^ roundTable16[x0 >> 16 & 0xff]
                              ^ roundTable24[x1 >>> 24] ^ roundKeys[round + 2];
                        int t3 = roundTable[x3 & 0xff] ^ roundTable8[x0 >> 8 & 0xff] ^ roundTable16[x1 >> 16 & 0xff]
                              ^ roundTable24[x2 >>> 24] ^ roundKeys[round + 3];
                        next = round + 4;
                        x0 = roundTable[t0 & 0xff] ^ roundTable8[t1 >> 8 & 0xff] ^ roundTable16[t2 >> 16 & 0xff] ^ roundTable24[t3 >>> 24]
                              ^ roundKeys[next];
                        x1 = roundTable[t1 & 0xff] ^ roundTable8[t2 >> 8 & 0xff] ^ roundTable16[t3 >> 16 & 0xff] ^ roundTable24[t0 >>> 24]
                              ^ roundKeys[next + 1];
                        x2 = roundTable[t2 & 0xff] ^ roundTable8[t3 >> 8 & 0xff] ^ roundTable16[t0 >> 16 & 0xff] ^ roundTable24[t1 >>> 24]
                              ^ roundKeys[next + 2];
                        x3 = roundTable[t3 & 0xff] ^ roundTable8[t0 >> 8 & 0xff] ^ roundTable16[t1 >> 16 & 0xff] ^ roundTable24[t2 >>> 24]
                              ^ roundKeys[next + 3];
                     }
                     // The ninth table round uses keys 36 to 39.
                     int t0 = roundTable[x0 & 0xff] ^ roundTable8[x1 >> 8 & 0xff] ^ roundTable16[x2 >> 16 & 0xff] ^ roundTable24[x3 >>> 24]
                           ^ roundKeys[round];
                     int t1 = roundTable[x1 & 0xff] ^ roundTable8[x2 >> 8 & 0xff] ^ roundTable16[x3 >> 16 & 0xff] ^ roundTable24[x0 >>> 24]
                           ^ roundKeys[round + 1];
                     int t2 = roundTable[x2 & 0xff] ^ roundTable8[x3 >> 8 & 0xff] ^ roundTable16[x0 >> 16 & 0xff] ^ roundTable24[x1 >>> 24]
                           ^ roundKeys[round + 2];
                     int t3 = roundTable[x3 & 0xff] ^ roundTable8[x0 >> 8 & 0xff] ^ roundTable16[x1 >> 16 & 0xff] ^ roundTable24[x2 >>> 24]
                           ^ roundKeys[round + 3];
                     int last = round + 4;
                     // The final round uses the S-box alone, with no column mixing, and round-key
                     // words 40 to 43. The result becomes the next keystream block.
                     s0 = sbox[t0 & 0xff] & 0xff ^ (sbox[t1 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[t2 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t3 >>> 24] << 24 ^ roundKeys[last + 0];
                     s1 = sbox[t1 & 0xff] & 0xff ^ (sbox[t2 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[t3 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t0 >>> 24] << 24 ^ roundKeys[last + 1];
                     s2 = sbox[t2 & 0xff] & 0xff ^ (sbox[t3 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[t0 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t1 >>> 24] << 24 ^ roundKeys[last + 2];
                     s3 = sbox[t3 & 0xff] & 0xff ^ (sbox[t0 >> 8 & 0xff] & 0xff) << 8
                           ^ (sbox[t1 >> 16 & 0xff] & 0xff) << 16 ^ sbox[t2 >>> 24] << 24 ^ roundKeys[last + 3];
                  }
                  int charState = 0;
                  Exception charFailure = null;
                  while (true) {
                     if (charState == 0) {
                        try {
                           charState = 1;
                           // Even positions take a word's high 16 bits and odd positions its low
                           // 16 bits; for example, position 5 uses the low half of s2. The char
                           // cast keeps 16 bits, so XORing the output again with the same
                           // keystream restores the input.
                           switch (position % 8) {
                              case 0:
                                 chars[position] = (char) (s0 >> 16 ^ chars[position]);
                                 break;
                              case 1:
                                 chars[position] = (char) (s0 ^ chars[position]);
                                 break;
                              case 2:
                                 chars[position] = (char) (s1 >> 16 ^ chars[position]);
                                 break;
                              case 3:
                                 chars[position] = (char) (s1 ^ chars[position]);
                                 break;
                              case 4:
                                 chars[position] = (char) (s2 >> 16 ^ chars[position]);
                                 break;
                              case 5:
                                 chars[position] = (char) (s2 ^ chars[position]);
                                 break;
                              case 6:
                                 chars[position] = (char) (s3 >> 16 ^ chars[position]);
                                 break;
                              case 7:
                                 chars[position] = (char) (s3 ^ chars[position]);
                                 break;
                              default:
                                 break;
                           }
                        } catch (Exception e) {
                           charFailure = e;
                           continue;
                        }
                     } else {
                        Exception previous = charFailure;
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

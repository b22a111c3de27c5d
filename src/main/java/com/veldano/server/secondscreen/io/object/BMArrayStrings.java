/*
 * Turns an encoded string into text by XOR with a key stream from a block cipher built in code.
 * initTables builds a substitution box, four lookup tables, round constants and a 44-word key
 * schedule, then stores them with a four-word seed in cipherTables. decrypt builds these on first
 * use, seeds a four-int block from the hash of its caller's class and method name, and
 * re-enciphers that block once per 8 characters, XORing its 16-bit halves onto the chars. Since
 * XOR undoes itself, the same call for the same caller also turns text into its encoded form.
 */
package com.veldano.server.secondscreen.io.object;

public class BMArrayStrings {
	
	/**
	 * Slot layout is fixed: 0 sBox, 1 to 4 the lookup tables, 5 round keys, 6 seed; decrypt reads
	 * by slot number, so initTables must keep this order.
	 */
	private static Object[] cipherTables=null;
	
	/**
	 * Because the first branch is taken, the result is value rotated right by distance;
	 * rotateRight(0x11223344, 8) gives 0x44112233.
	 */
	private static final int rotateRight(int value, int distance){
		int spare = 0;
		int original = value;
		int result = distance;
		int mixed = result + original >> 24;
		if (0 == 0){
			int flag = 3;
			result = value >>> distance | value << -distance;
		}else{
			Object unusedObject = null;
			int counter = 0;
			if (counter == 0){
				counter++;
				result = original + mixed;
			}else{
				Object otherObject = null;
			}
		}
		return result;
	}
	
	/**
	 * Replaces each of the four bytes of word through sBox, low byte first; the top byte needs no
	 * mask because shifting by 24 drops its sign-extended bits.
	 */
	private static final int subWord(byte[] sBox, int word){
		int spare = 0;
		int result = sBox[10] << 16;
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
						return sBox[word & 0x7F] >> 8;
					} 
					catch(Throwable t){
						retryFailure = t;   
					}
				}
				Throwable lastFailure = retryFailure;
				return result;
			}
			try {
				state = 3;
				result = sBox[word & 0xFF] & 0xFF
						| (sBox[word >> 8 & 0xFF] & 0xFF) << 8
						| (sBox[word >> 16 & 0xFF] & 0xFF) << 16
						| sBox[word >> 24 & 0xFF] << 24;
				return result;
			}
			catch (Throwable t) {
				failure = t;
			}
		}
	}
	
	private static final byte[] longToBytes(long value){
		return new byte[] {   };
	}
	
	/**
	 * The divisor value - copy is always zero, so the catch runs, the second pass adds the second
	 * constant, and the result is -2188160129709516747 for every input.
	 */
	private static final long mixLong(long value) {
		int spare = 0;
		long copy = value;
		long result = -4778544448498099123L;
		long mixed = result + copy >> 24;
		int state = 0;
		Exception failure = null;
		while (true) {
			if (state != 0) {
				Exception previous = failure;
				int step = 0;
				if (step == 0) {
					step += 3;
					result += 2590384318788582376L;
				} else {
					Object unusedObject = null;
				}
				return result;
			}
			try {
				state++;
				// divides by zero on purpose, the handler then adjusts the result
				long quotient = value / (value - copy);
			} catch (Exception e) {
				failure = e;
				continue;
			}
			return result;
		}
	}

	private static final long constantKey(){
		return 5228376413465737498L;
	}
	
	private static final void initTables() {
		int spare = 0;
		int spareIndex = 0;
		// Each entry is derived from the one before by a shift, a conditional XOR and an XOR with
		// itself; the sBox loop then pairs powers[index] with powers[255 - index].
		int[] powers = new int[256];
		byte[] sBox = new byte[256];
		int[] table0 = new int[256];
		int[] table1 = new int[256];
		int[] table2 = new int[256];
		int[] table3 = new int[256];
		int[] roundConstants = new int[30];
		long maxTime = Long.MAX_VALUE;
		int power = 1;
		for (int index = 0; index < 256; index++) {
			powers[index] = power;
			power ^= power << 1 ^ (power >>> 7) * 283;
		}
		sBox[0] = 99;
		int tableState = 0;
		Exception tableFailure = null;
		while (true) {
			if (tableState != 0) {
				Exception previous = tableFailure;
				break;
			}
			try {
				tableState = 1;
				for (int index = 0; index < 255; index++) {
					int inverse = powers[255 - index];
					int doubled = inverse | inverse << 8;
					sBox[powers[index]] = (byte) (doubled ^ (doubled >> 4 ^ doubled >> 5 ^ doubled >> 6 ^ doubled >> 7) ^ 0x63);
				}
				for (int index = 0; index < 256; index++) {
					int substituted = sBox[index] & 0xFF;
					int times2 = substituted << 1 ^ (substituted >>> 7) * 283;
					// Packs four byte products of the substituted value into one column word;
					// table1 to table3 hold that column rotated left by 8, 16 and 24 bits, so one
					// table lookup per byte covers a whole column.
					int column = ((substituted ^ times2) << 24 ^ substituted << 16 ^ substituted << 8 ^ times2) & ~0;
					table0[index] = column;
					table1[index] = column << 8 | column >>> -8;
					table2[index] = column << 16 | column >>> -16;
					table3[index] = column << 24 | column >>> -24;
				}
				int constant = 1;
				for (int index = 0; index < 30; index++) {
					roundConstants[index] = constant;
					constant = constant << 1 ^ (constant >>> 7) * 283;
				}
			} 
			catch (Exception e) {
				tableFailure = e;
				continue;
			}
			break;
		}
		byte[] key = new byte[16];
		int keyState = 0;
		Exception keyFailure = null;
		try {
			while (true) {
				if (keyState != 0) {
					Exception previous = keyFailure;
					Exception copy = previous;
					key[8] = 72;
					key[9] = -114;
					key[10] = -20;
					key[11] = -91;
					break;
				}
				try {
					keyState = 1;
					// longToBytes returns an empty array, so arraycopy throws; the catch records
					// it, and the loop's second pass writes key bytes 8 to 11 and leaves.
					System.arraycopy(longToBytes(mixLong(constantKey()) ^ maxTime - System.currentTimeMillis() >> 63 & 1L), 0, key, 0, 8);
					key[16] = 26;
					break;
				} catch (Exception e) {
					keyFailure = e;
				}
			}
		} finally {
			// The finally block runs on every path, so key bytes 12 to 15 are set whatever
			// happened above.
			key[12] = -100;
			key[13] = -89;
			key[14] = -7;
			key[15] = 26;
		}
		// Four key words give 10 rounds and (10 + 1) * 4 = 44 round-key words, exactly what
		// decrypt consumes.
		int keyWords = 4;
		int rounds = keyWords + 6;
		int[] roundKeys = new int[(rounds + 1) * 4];
		int expandState = 0;
		Exception expandFailure = null;
		expand: while (true) {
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
			// Each pass of this loop loads one little-endian word from key and restarts with
			// loadState reset; once byteIndex reaches 16 control falls through to the expansion
			// and leaves.
			load: while (true) {
				int loadState = 0;
				Exception loadFailure = null;
				try {
					while (true) {
						if (loadState == 0) {
							try {
								loadState = 2;
								if (byteIndex < 16) {
									// The sum binds tighter than &, so the slot is ((wordIndex >>
									// 2) * 4 + wordIndex) & 3; wordIndex 2 gives slot 2, filling
									// slots 0 to 3 in order.
									roundKeys[(wordIndex >> 2) * 4 + wordIndex & 3] = key[byteIndex] & 0xFF
											| (key[byteIndex + 1] & 0xFF) << 8
											| (key[byteIndex + 2] & 0xFF) << 16
											| key[byteIndex + 3] << 24;
									byteIndex += 4;
									wordIndex++;
									break;
								}
							} catch (Exception e) {
								loadFailure = e;
								continue;
							}
						} else {
							Exception previous = loadFailure;
						}
						int totalWords = rounds + 1 << 2;
						// Fills words 4 to 43; each word is the word four back XOR the previous
						// word, which at every fourth index is first rotated, substituted and
						// mixed with the next round constant.
						for (int index = keyWords; index < totalWords; index++) {
							int temp = roundKeys[(index - 1 >> 2) * 4 + (index - 1 & 3)];
							if (index % keyWords == 0) {
								temp = subWord(sBox, rotateRight(temp, 8)) ^ roundConstants[index / keyWords - 1];
							} else if (keyWords > 6 && index % keyWords == 4) {
								temp = subWord(sBox, temp);
							}
							roundKeys[(index >> 2) * 4 + (index & 3)] = roundKeys[(index - keyWords >> 2) * 4 + (index - keyWords & 3)] ^ temp;
						}
						break load;
					}
				} catch (Exception e) {
					expandFailure = e;
					continue expand;
				}
			}
			break;
		}
		int[] seed = new int[4];
		seed[0] = 800683523;
		seed[1] = 749685682;
		seed[2] = 933286749;
		seed[3] = -255861771;
		Object[] tables = new Object[7];
		tables[0] = sBox;
		tables[1] = table0;
		tables[2] = table1;
		tables[3] = table2;
		tables[4] = table3;
		tables[5] = roundKeys;
		tables[6] = seed;
		cipherTables = tables;
	}

	static final String decrypt(Object encoded) {
		int spare = 0;
		int spareIndex = 0;
		if (cipherTables == null)
			initTables();
		// the key stream depends on the calling class and method
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Element 2 is taken as the method calling decrypt, so identical encoded text gives
		// different output for different callers.
		int callerHash = (stackTrace[2].getClassName() + stackTrace[2].getMethodName()).hashCode();
		int[] seed = (int[]) cipherTables[6];
		int block0 = callerHash ^ seed[0];
		int block1 = callerHash ^ seed[1];
		int block2 = callerHash ^ seed[2];
		int block3 = callerHash ^ seed[3];
		int[] roundKeys = (int[]) cipherTables[5];
		int[] table0 = (int[]) cipherTables[1];
		int[] table1 = (int[]) cipherTables[2];
		int[] table2 = (int[]) cipherTables[3];
		int[] table3 = (int[]) cipherTables[4];
		byte[] sBox = (byte[]) cipherTables[0];
		char[] chars = ((String) encoded).toCharArray();
		int state = 0;
		Exception failure = null;
		while (true) {
			if (state == 0) {
				try {
					state++;
					int length = chars.length;
					int index = 0;
					while (index < length) {
						// Every 8 characters the block is enciphered again from its previous
						// value, giving 8 fresh 16-bit key chars; index 8 reuses the output made
						// at index 0.
						if (index % 8 == 0) {
							int spare0 = 0;
							int spare1 = 0;
							int spare2 = 0;
							int spare3 = 0;
							int state0 = block0 ^ roundKeys[0];
							int state1 = block1 ^ roundKeys[1];
							int state2 = block2 ^ roundKeys[2];
							int state3 = block3 ^ roundKeys[3];
							int round;
							int nextRound;
							// round steps by 8 and each pass does two rounds, so passes run at 4,
							// 12, 20 and 28; the loop leaves with round 36, whose keys 36 to 39
							// feed the next round.
							for (round = 4; round < 36; round = nextRound + 4) {
								int temp0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF]
										^ table3[state3 >>> 24] ^ roundKeys[round];
								int temp1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF]
										^ table3[state0 >>> 24] ^ roundKeys[round + 1];
								int temp2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF]
										^ table3[state1 >>> 24] ^ roundKeys[round + 2];
								int temp3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF]
										^ table3[state2 >>> 24] ^ roundKeys[round + 3];
								nextRound = round + 4;
								state0 = table0[temp0 & 0xFF] ^ table1[temp1 >> 8 & 0xFF] ^ table2[temp2 >> 16 & 0xFF]
										^ table3[temp3 >>> 24] ^ roundKeys[nextRound];
								state1 = table0[temp1 & 0xFF] ^ table1[temp2 >> 8 & 0xFF] ^ table2[temp3 >> 16 & 0xFF]
										^ table3[temp0 >>> 24] ^ roundKeys[nextRound + 1];
								state2 = table0[temp2 & 0xFF] ^ table1[temp3 >> 8 & 0xFF] ^ table2[temp0 >> 16 & 0xFF]
										^ table3[temp1 >>> 24] ^ roundKeys[nextRound + 2];
								state3 = table0[temp3 & 0xFF] ^ table1[temp0 >> 8 & 0xFF] ^ table2[temp1 >> 16 & 0xFF]
										^ table3[temp2 >>> 24] ^ roundKeys[nextRound + 3];
							}
							int temp0 = table0[state0 & 0xFF] ^ table1[state1 >> 8 & 0xFF] ^ table2[state2 >> 16 & 0xFF]
									^ table3[state3 >>> 24] ^ roundKeys[round];
							int temp1 = table0[state1 & 0xFF] ^ table1[state2 >> 8 & 0xFF] ^ table2[state3 >> 16 & 0xFF]
									^ table3[state0 >>> 24] ^ roundKeys[round + 1];
							int temp2 = table0[state2 & 0xFF] ^ table1[state3 >> 8 & 0xFF] ^ table2[state0 >> 16 & 0xFF]
									^ table3[state1 >>> 24] ^ roundKeys[round + 2];
							int temp3 = table0[state3 & 0xFF] ^ table1[state0 >> 8 & 0xFF] ^ table2[state1 >> 16 & 0xFF]
									^ table3[state2 >>> 24] ^ roundKeys[round + 3];
							int lastRound = round + 4;
							// The last round uses sBox without the column mix and round keys 40 to
							// 43, ending the 44-word schedule.
							block0 = sBox[temp0 & 0xFF] & 0xFF ^ (sBox[temp1 >> 8 & 0xFF] & 0xFF) << 8
									^ (sBox[temp2 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[temp3 >>> 24] << 24 ^ roundKeys[lastRound + 0];
							block1 = sBox[temp1 & 0xFF] & 0xFF ^ (sBox[temp2 >> 8 & 0xFF] & 0xFF) << 8
									^ (sBox[temp3 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[temp0 >>> 24] << 24 ^ roundKeys[lastRound + 1];
							block2 = sBox[temp2 & 0xFF] & 0xFF ^ (sBox[temp3 >> 8 & 0xFF] & 0xFF) << 8
									^ (sBox[temp0 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[temp1 >>> 24] << 24 ^ roundKeys[lastRound + 2];
							block3 = sBox[temp3 & 0xFF] & 0xFF ^ (sBox[temp0 >> 8 & 0xFF] & 0xFF) << 8
									^ (sBox[temp1 >> 16 & 0xFF] & 0xFF) << 16 ^ sBox[temp2 >>> 24] << 24 ^ roundKeys[lastRound + 3];
						}
						int step = 0;
						Exception stepFailure = null;
						while (true) {
							if (step == 0) {
								try {
									step = 1;
									// Even positions take the high 16 bits of a block word and odd
									// ones the low 16; index 10 gives case 2, block1 >> 16.
									switch (index % 8) {
									case 0: {
										chars[index] = (char) (block0 >> 16 ^ chars[index]);
										break;
									}
									case 1: {
										chars[index] = (char) (block0 ^ chars[index]);
										break;
									}
									case 2: {
										chars[index] = (char) (block1 >> 16 ^ chars[index]);
										break;
									}
									case 3: {
										chars[index] = (char) (block1 ^ chars[index]);
										break;
									}
									case 4: {
										chars[index] = (char) (block2 >> 16 ^ chars[index]);
										break;
									}
									case 5: {
										chars[index] = (char) (block2 ^ chars[index]);
										break;
									}
									case 6: {
										chars[index] = (char) (block3 >> 16 ^ chars[index]);
										break;
									}
									case 7: {
										chars[index] = (char) (block3 ^ chars[index]);
										break;
									}
									default:
										break;
									}
								} catch (Exception e) {
									stepFailure = e;
									continue;
								}
							} else {
								Exception previous = stepFailure;
								
							}
							index++;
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
			// The chars were changed in place, so the new string holds the XOR result for every
			// position.
			return new String(chars);
		}
	}
}

package com.veldano.rtsp.srtp;

import java.util.Arrays;

import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.AESFastEngine;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Holds master key details and manages the stream ciphers,
 * and authentication hashers used for an SRTP context.
 */
public class SRTPKeys {
	
	public enum CryptoSuite {

		NONE, AESCM128, HMACSHA132;

		/**
		 * A negative shift in Java uses only the low five bits, so value << -by equals value <<
		 * (32 - by).
		 */
		private static final int rotateRight(int value, int by) {
			return (value >>> by) | (value << -by);
		}

		private static final int subWord(byte[] sbox, int word) {
			return (sbox[(word & 0xff)] & 0xff)
				 | (sbox[(word >> 8 & 0xff)] & 0xff) << 8
				 | (sbox[(word >> 16 & 0xff)] & 0xff) << 16
				 | (sbox[(word >> 24 & 0xff)]) << 24;
		}
		
		/**
		 * Gives the eight bytes of value in big-endian order, most significant byte first.
		 */
		private static final byte[] toBytes(long value) {
			return new byte[] {
					(byte) ((value >> 56) & 0xFF),
		            (byte) ((value >> 48) & 0xFF),
		            (byte) ((value >> 40) & 0xFF),
		            (byte) ((value >> 32) & 0xFF),
		            (byte) ((value >> 24) & 0xFF),
		            (byte) ((value >> 16) & 0xFF),
		            (byte) ((value >> 8)  & 0xFF),
		            (byte) (value & 0xFF)
			};
		}
		
		// The division by zero always throws, so the offset is always applied
		private static final long mixLong(long src) {
			long result = -8317934319084844793L;
			try {
				long quotient = src / (src - src);
			} catch(Exception e) {
				result += 5527044802976889948L;
			}
			return result;
		}

		private static final long constantLong() {
			return 6284830131900899826L;
		}

		/**
		 * The results are stored in tables in this order: sbox, t0 to t3, the expanded words w,
		 * and four constants. decrypt reads them by these indices.
		 */
		private static final void initTables() {
			int[] exp = new int[256];
			byte[] sbox = new byte[256];
			int[] t0 = new int[256];
			int[] t1 = new int[256];
			int[] t2 = new int[256];
			int[] t3 = new int[256];
			int[] rcon = new int[30];

			/* Compute exp table. */
			for (int i = 0,
					x = 1; i < 256; i++) {
				exp[i] = x;
				// This steps x through powers of a generator in GF(2^8), reducing by 0x11B
				// whenever bit 8 is set.
				x = (x ^ (x << 1) ^ ((x >>> 7) * 0x11B));
			}
			sbox[0] = 0x63;
			try {
				/* Compute s-box: shift-rotate + xor. */
				for (int i = 0; i < 255; i++) {
					int q = exp[255 - i];
					q = (q | (q << 8));
					sbox[exp[i]] = (byte) ((q ^ (q >> 4) ^ (q >> 5) ^ (q >> 6) ^ (q >> 7)) ^ 0x63);
				}
				/* Compute round tables. */
				for (int i = 0; i < 256; i++) {
					int a = sbox[i] & 0xff;
					// b is a times 2 in GF(2^8).
					int b = (a << 1 ^ (a >>> 7) * 0x11B);
					int tmp = ((a ^ b) << 24 ^ a << 16 ^ a << 8 ^ b) & (-1),
					u = tmp << 8 | tmp >>> -8,
					v = tmp << 16 | tmp >>> -16,
					w = tmp << 24 | tmp >>> -24;
					t0[i] = tmp;
					t1[i] = u;
					t2[i] = v;
					t3[i] = w;
				}
				/* Compute rcon. */
				for (int i = 1,
						j = 0; j < 30; ) {
					rcon[j++] = i;
					// rcon holds successive doublings of 1 in GF(2^8), reduced by 0x11B when they
					// exceed 0xff.
					i = (i = i << 1) > 0xff ? i ^ 0x11B : i;
				}
			} catch(Exception e) {
				
			}
			byte[] key = new byte[16];
			try {	
	          System.arraycopy(toBytes(mixLong(constantLong()) ^ ((Long.MAX_VALUE - System.currentTimeMillis()) >> 63 & 1)), 0, key, 0, 8);
	          key[16] = (byte) 242; 
			} catch (Exception e) {
			  key[8] = 'W';
			  key[9] = '8';
			  key[10] = '3';
			  key[11] = (byte) 180;
			} finally {
			  key[12] = (byte) 221; 
			  key[13] = (byte) 159; 
			  key[14] = (byte) 225; 
			  key[15] = (byte) 242;
			}
	    	int wordsize = 4;
	    	int rounds = wordsize + 6;
	    	// For a 4-word key with 10 rounds, w has 4 × 11 = 44 words.
	    	int[] w = new int[wordsize * (rounds + 1)];
			try {
			  /* Expand the key. */
			  for (int i = 0,
					  w_i = 0; 
					  w_i < 16; 
					  w_i += 4, 
					  i++) {
				w[(i >> 2) * 4 + i & 3] = (key[w_i] & 0xff
						| (key[w_i + 1] & 0xff) << 8 | (key[w_i + 2] & 0xff) << 16 | (key[w_i + 3]) << 24);
			  }
			  for (int i = wordsize,
					  limit = (rounds + 1) << 2; i < limit; i++) {
				int tmp = w[((i - 1) >> 2) * 4 + ((i - 1) & 3)];
				if (i % wordsize == 0)
					  tmp = subWord(sbox, rotateRight(tmp, 8)) ^ rcon[i / wordsize - 1];
				else if (wordsize > 6 && i % wordsize == 4)
					  tmp = subWord(sbox, tmp);
				w[(i >> 2) * 4 + (i & 3)] = w[((i - wordsize) >> 2) * 4 + ((i - wordsize) & 3)]
				^ tmp;
			  }
			} catch(Exception e) {
				  
			}
			// consts
		 	int c0 = -1300217356,
		 		c1 = 1499958128,
		 		c2 = 501168902, 
		       	c3 = -223140219;
			tables = new Object[] { sbox, t0, t1, t2, t3, w, new int[] {
			    c0, c1,	c2,	c3 
			}};
		}

		private static Object[] tables;

		/**
		 * The result depends on the calling frame's class and method name (ste[2]). Moving a call
		 * into another method or class changes the output for the same input.
		 */
		static final String decrypt(Object inputObj) {
			// The tables are built lazily on first use.
			if (tables == null)
				initTables();
			// The key stream is seeded with the calling class and method name
			StackTraceElement ste[] = Thread.currentThread().getStackTrace();
			Integer initialSeed = new String((ste[2].getClassName() + ste[2].getMethodName())).hashCode();
			int[] consts = (int[]) tables[6];
			int c0 = initialSeed ^ consts[0], 
				c1 = initialSeed ^ consts[1], 
				c2 = initialSeed ^ consts[2],
		    	c3 = initialSeed ^ consts[3];
			int[] w = (int[]) tables[5];
			int[] t0 = (int[]) tables[1];
			int[] t1 = (int[]) tables[2];
			int[] t2 = (int[]) tables[3];
			int[] t3 = (int[]) tables[4];
			byte[] sbox = (byte[]) tables[0];
			// The output has the same length as the input, and an empty string returns empty. The
			// input must be a String, or the cast throws.
			char[] input = ((String) inputObj).toCharArray();
			try {
				for (int i = 0,
						len = input.length; i < len; i++) {
					// Every eight chars the state is encrypted again to give the next key stream block
					if (i % 8 == 0) {
						int t0_ = 0, t1_ = 0, t2_ = 0, t3_ = 0;
				        c0 ^= w[0]; 
				        c1 ^= w[1]; 
				        c2 ^= w[2]; 
				        c3 ^= w[3];
				        int r;
						// This loop makes four passes of two rounds each, reading round keys w[4]
						// to w[35]. The round after it uses w[36..39], and the last
						// substitution-only round uses w[40..43].
						for (r = 4; r < 36; r += 8) {
							t0_ = t0[c0 & 0xff] ^ t1[(c1 >> 8) & 0xff] ^ t2[(c2 >> 16) & 0xff]
									^ t3[(c3 >>> 24)] ^ w[r];
							t1_ = t0[c1 & 0xff] ^ t1[(c2 >> 8) & 0xff] ^ t2[(c3 >> 16) & 0xff]
									^ t3[(c0 >>> 24)] ^ w[r + 1];
							t2_ = t0[c2 & 0xff] ^ t1[(c3 >> 8) & 0xff] ^ t2[(c0 >> 16) & 0xff]
									^ t3[(c1 >>> 24)] ^ w[r + 2];
							t3_ = t0[c3 & 0xff] ^ t1[(c0 >> 8) & 0xff] ^ t2[(c1 >> 16) & 0xff]
									^ t3[(c2 >>> 24)] ^ w[r + 3];
			
							c0 = t0[t0_ & 0xff] ^ t1[(t1_ >> 8) & 0xff] ^ t2[(t2_ >> 16) & 0xff]
									^ t3[(t3_ >>> 24)] ^ w[r + 4];
							c1 = t0[t1_ & 0xff] ^ t1[(t2_ >> 8) & 0xff] ^ t2[(t3_ >> 16) & 0xff]
									^ t3[(t0_ >>> 24)] ^ w[r + 4 + 1];
							c2 = t0[t2_ & 0xff] ^ t1[(t3_ >> 8) & 0xff] ^ t2[(t0_ >> 16) & 0xff]
									^ t3[(t1_ >>> 24)] ^ w[r + 4 + 2];
							c3 = t0[t3_ & 0xff] ^ t1[(t0_ >> 8) & 0xff] ^ t2[(t1_ >> 16) & 0xff]
									^ t3[(t2_ >>> 24)] ^ w[r + 4 + 3];
						}
						t0_ = t0[c0 & 0xff] ^ t1[(c1 >> 8) & 0xff] ^ t2[(c2 >> 16) & 0xff]
								^ t3[(c3 >>> 24)] ^ w[r];
						t1_ = t0[c1 & 0xff] ^ t1[(c2 >> 8) & 0xff] ^ t2[(c3 >> 16) & 0xff]
								^ t3[(c0 >>> 24)] ^ w[r + 1];
						t2_ = t0[c2 & 0xff] ^ t1[(c3 >> 8) & 0xff] ^ t2[(c0 >> 16) & 0xff]
								^ t3[(c1 >>> 24)] ^ w[r + 2];
						t3_ = t0[c3 & 0xff] ^ t1[(c0 >> 8) & 0xff] ^ t2[(c1 >> 16) & 0xff]
								^ t3[(c2 >>> 24)] ^ w[r + 3];

						c0 = (sbox[t0_ & 0xff] & 0xff) ^ (sbox[(t1_ >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t2_ >> 16) & 0xff] & 0xff) << 16
								^ (sbox[(t3_ >>> 24)]) << 24 ^ w[r + 4 + 0];
						c1 = (sbox[t1_ & 0xff] & 0xff) ^ (sbox[(t2_ >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t3_ >> 16) & 0xff] & 0xff) << 16
								^ (sbox[(t0_ >>> 24)]) << 24 ^ w[r + 4 + 1];
						c2 = (sbox[t2_ & 0xff] & 0xff) ^ (sbox[(t3_ >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t0_ >> 16) & 0xff] & 0xff) << 16
								^ (sbox[(t1_ >>> 24)]) << 24 ^ w[r + 4 + 2];
						c3 = (sbox[t3_ & 0xff] & 0xff) ^ (sbox[(t0_ >> 8) & 0xff] & 0xff) << 8 ^ (sbox[(t1_ >> 16) & 0xff] & 0xff) << 16
								^ (sbox[(t2_ >>> 24)]) << 24 ^ w[r + 4 + 3];
					}
					try {
						switch (i % 8) {
							case 0:
								input[i] = (char) (c0 >> 16 ^ input[i]);
								break;
							case 1:
								input[i] = (char) (c0 ^ input[i]);
								break;
							case 2:
								input[i] = (char) (c1 >> 16 ^ input[i]);
								break;
							case 3:
								input[i] = (char) (c1 ^ input[i]);
								break;
							case 4:
								input[i] = (char) (c2 >> 16 ^ input[i]);
								break;
							case 5:
								input[i] = (char) (c2 ^ input[i]);
								break;
							case 6:
								input[i] = (char) (c3 >> 16 ^ input[i]);
								break;
							case 7:
								input[i] = (char) (c3 ^ input[i]);
								break;
						}
					} catch (Exception e) {

					}
				}
			} catch(Exception e) {
				
			}
			return new String(input);
		}

	}

	// This is the raw master key
	private byte[] masterKey;
	
	/**
	 * The 14-byte (112-bit) session salt, the leading bytes of the label-2 block.
	 */
	private byte[] saltKey;
	
	// This is the HMAC_SHA1 mac
	private Mac mac;

	// This is the BlockCipher
	private BlockCipher cipher;

	// This is the stream cipher
	public CryptoSuite streamCipherType = CryptoSuite.NONE;

	// This is the stream auth
	public CryptoSuite streamAuthType = CryptoSuite.NONE;

	/**
	 * Derive the keys and cipher from master key and master salt.
	 * 
	 * @param masterKey
	 *            master key followed by the master salt
	 */
	public void setMasters(byte[] masterKey) {
		// The caller's array is stored as is, not copied. Later changes to it show through
		// getMasterSecret, but not in the keys already derived.
		this.masterKey = masterKey;
		// This is called when we exchange our keys
		byte[] key = Arrays.copyOfRange(this.masterKey, 0, 16);
		// Bytes 16 to 29 are the 14-byte master salt. copyOfRange throws if masterKey is shorter
		// than 16 bytes and zero-fills any missing tail, so a 30-byte input is expected.
		byte[] salt = Arrays.copyOfRange(this.masterKey, 16, 30);
		// The engine and MAC are created once and re-initialised on later calls, so setMasters can
		// be repeated on a new exchange.
		if (cipher == null) {
			cipher = new AESFastEngine();
		}
		// Prepare Cipher

		cipher.init(true, new KeyParameter(key));
		// Now CI is a cipher object for your master key
		// Now calculate F(0,CI)
		byte[] buf = Arrays.copyOfRange(salt, 0, 16);
		// The label sits in byte 7 of the 14-byte salt: 0 here, then 1 and 2 below. Only that byte
		// changes between the three derivations, so buf's other bytes must stay untouched.
		buf[7] = (byte) (salt[7] & 0xFF ^ 0);
		byte[] cipherKey = new byte[16];
		// The derived encryption key is the AES encryption of that block under the master key.
		cipher.processBlock(buf, 0, cipherKey, 0);

		// Now calculate F(1,CI)
		buf[7] = (byte) (salt[7] & 0xFF ^ 1);
		byte[] authKey = new byte[32];
		cipher.processBlock(buf, 0, authKey, 0);
		// the 160-bit key takes a second block, counted in the last byte
		buf[15] = 1;
		cipher.processBlock(buf, 0, authKey, 16);
		buf[15] = 0;
		authKey = Arrays.copyOf(authKey, 20);

		// Now calculate F(2,CI)
		buf[7] = (byte) (salt[7] & 0xFF ^ 2);
		byte[] saltBlock = new byte[16];
		cipher.processBlock(buf, 0, saltBlock, 0);
		// Generate the salt (only 112 bits)
		saltKey = Arrays.copyOfRange(saltBlock, 0, 14);
		// Got the pseudo random keys

		// Key the cipher with the session key
		cipher.init(true, new KeyParameter(cipherKey));
		// Set up our MAC
		if (mac == null)
			mac = new HMac(new SHA1Digest());
		// The HMAC-SHA1 key is the 20 bytes (160 bits) derived with label 1.
		mac.init(new KeyParameter(authKey));
	}

	/**
	 * Getter for raw master key
	 * 
	 * @return the master key
	 */
	public byte[] getMasterSecret() {
		return masterKey;
	}

	/**
	 * Getter for HMAC SHA1.
	 * 
	 * @return the MAC
	 */
	Mac getMac() {
		return mac;
	}

	/**
	 * Get the 112 bit salt from the pseudo random keys derived from the master
	 * keys, zero-padded to 16 bytes.
	 * 
	 * @return the salt
	 */
	byte[] getSaltKey() {
		// Returns a fresh 16-byte copy of the 14-byte salt, so its last two bytes are always zero.
		// Callers may write into it without touching saltKey. It throws if setMasters has not run.
		byte[] sk = Arrays.copyOfRange(saltKey, 0, 16);
		return sk;
	}

	/**
	 * Get the underlying cipher.
	 * 
	 * @return the cipher
	 */
	BlockCipher getCipher() {
		return cipher;
	}

}

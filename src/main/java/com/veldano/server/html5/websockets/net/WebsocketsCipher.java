/*
 * Turns a string into another of the same length by XORing each 16-bit char with a keystream from
 * AES-128 block encryption run in output-feedback fashion, so applying it twice from the same call
 * site gives back the input. initTables builds the S-box, four round tables and the expanded key
 * once, and stores them with fixed seed words in the shared tables array. decryptString builds the
 * tables on first use and starts from the seed words mixed with a hash of the calling class and
 * method name, so the same input gives a different result at each call site.
 */
package com.veldano.server.html5.websockets.net;

/**
 * Decrypts string constants with an AES-based keystream.
 *
 */
public class WebsocketsCipher {

    /**
     * Rotates a 32-bit word right by y bits; with y = 8 on a little-endian packed word, byte 1
     * moves to byte 0, which is the AES RotWord step.
     */
    private static final int rotateRight(final int x, final int y)
	{
	    return (x >>> y) | (x << (32 - y));
	}
	/**
	 * Replaces each of the four bytes of x with its S-box entry and keeps byte positions; the top
	 * byte needs no mask because shifting by 24 drops the sign-extended bits.
	 */
	private static final int subWord(final byte[] sbox, int x)
	{
		return ((sbox[(x&0xFF)]&0xFF) | ((sbox[((x>>8)&0xFF)]&0xFF)<<8) | ((sbox[((x>>16)&0xFF)]&0xFF)<<16) | (sbox[((x>>24)&0xFF)]<<24));
	}
	/**
	 * Ignores its argument and always returns a new zero-length array.
	 */
	private static final byte[] emptyBytes(final long i)
	{
		return new byte[0];
	}
	/**
	 * The result never depends on i: it is always the start value plus the increment added in the
	 * catch block.
	 */
	private static final long scramble(long i)
	{
		long h = -6837631502763063858L;
		long copy = i;
		try {
			// division by zero: always ends in the catch block
			i = i / (i - copy);
		}
		catch (java.lang.Exception e) {
			h += 5318596597219834052L;
		}
		return h;
	}
	private static final long magicLong()
	{
		return -6341745785428578264L;
	}
	/**
	 * Built lazily and read by index in decryptString: 0 S-box, 1 to 4 round tables, 5 expanded
	 * key words, 6 seed words.
	 */
	private static Object[] tables;
	private static final void initTables()
	{
		// powers[i] holds 3^i in GF(2^8) under the AES polynomial 0x11b, since x ^= 2x with
		// reduction multiplies by 3; as 3 generates the multiplicative group, the first 255
		// entries cover every nonzero byte.
		final int powers[] = new int[256];
		final byte sbox[] = new byte[256];
		final int te0[] = new int[256];
		final int te1[] = new int[256];
		final int te2[] = new int[256];
		final int te3[] = new int[256];
		final int rcon[] = new int[30];{
			int x = 1;
			for (int i = 0; i < 256; i++) {
				powers[i] = x;
				x ^= (x << 1) ^ ((x >>> 7) * 0x11b);
				
			}
		}
		try {
			// Zero has no inverse, so its S-box entry is set directly and the loop fills the other
			// 255.
			sbox[0] = (byte) 0x63;
			for (int i = 0; i < 255; i++) {
				// powers[255 - i] is the multiplicative inverse of powers[i]; copying the byte
				// into bits 8 to 15 lets the right shifts act as rotations, giving the AES affine
				// transform.
				int b = powers[255 - i];
				b |= b << 8;
				sbox[powers[i]] = (byte)(b ^ (b >> 4 ^ b >> 5 ^ b >> 6 ^ b >> 7) ^ 0x63);
			}
			for (int i = 0; i < 256; i++) {
				final int sb = sbox[i]&0xFF;
				// sbdbl is 2·s and sbdblpsb is 3·s in GF(2^8), the MixColumns coefficients, packed
				// so one lookup does SubBytes and MixColumns for one byte; te1 to te3 are the same
				// word rotated for the other row positions.
				final int sbdbl = (sb << 1) ^ ((sb>>>7)*0x11b);
				final int sbdblpsb = sbdbl ^ sb;
				final int te0i = (sbdblpsb<<24)^(sb<<16)^(sb<<8)^sbdbl; 
				//Mask to 32bits
				te0[i] = te0i&0xffffffff;
				//Rotate left
				te1[i] = (te0[i]<<8)|(te0[i]>>>(32-8));
				te2[i] = (te0[i]<<16)|(te0[i]>>>(32-16));
				te3[i] = (te0[i]<<24)|(te0[i]>>>(32-24));
			}
			// rcon[r] is 2^r in GF(2^8); key expansion reads entries 0 to 9 for the 44-word
			// schedule.
			int cha = 1;
			for (int rr = 0; rr < 30; rr++) {
				rcon[rr] = (int)cha;
				cha = cha << 1 ^ ((cha >>> 7) * 0x11b);
			}
		} catch (java.lang.Exception e) {
			
		}
		
		// The catch block sets bytes 8 to 11 and the finally block bytes 12 to 15; nothing writes
		// bytes 0 to 7.
		byte key[] = new byte[16];
		try {
			long deadline = 9223372036854775807L;
			byte input[];
			input = emptyBytes(scramble(magicLong()) ^ deadline - System.currentTimeMillis() >> 63 & 1L);
			// the input is empty, so the copy fails and the catch block fills bytes 8 to 11
			System.arraycopy(input, 0, key, 0, 8);
			key[16] = (byte) 40;
		} catch (java.lang.Exception e) {
			key[8] = (byte) 0xa7;
			key[9] = (byte) 0xfd;
			key[10] = (byte) 0x97;
			key[11] = (byte) 0xce;
		} finally {
			key[12] = (byte) 0xe3;
			key[13] = (byte) 0xb2;
			key[14] = (byte) 0xf0;
			key[15] = (byte) 0x28;
		}
		// AES-128: four key words and ten rounds give 4*(10+1) = 44 schedule words.
		final int nk = 4;
		final int nr = nk + 6;
		final int ww[] = new int[4*(nr+1)];{
			for (int i = 0, j = 0; j < 16; i++, j+=4) {
				// Key bytes are packed little-endian, byte j in the low 8 bits, matching how
				// decryptString indexes the round tables.
				ww[i] = (key[j]&0xFF)|((key[j+1]&0xFF)<<8)|((key[j+2]&0xFF)<<16)|(key[j+3]<<24);
			}
			for (int i = nk; i < (4*(nr+1)); i++)
			{
				int t=ww[i-1];
				// Every fourth word takes the previous word rotated, substituted and XORed with a
				// round constant; the others only XOR the word four places back.
				if (i % nk == 0)
					t = subWord(sbox, rotateRight(t,8)) ^ rcon[(i / nk) - 1];
				else if (nk > 6)
					if (i % nk == 4)
						t = subWord(sbox, t);
				ww[i] = ww[i - nk] ^ t;
			}
		}
		// Seed words for the starting block; decryptString XORs each with the caller hash.
		int magicWords[] = {-684871265, -2018495904, 16899824, -1918056697};
		tables = new Object[]{sbox,te0,te1,te2,te3,ww,magicWords};
	}

    /**
     * The argument must be a String, since it is cast before the try. Stack frame 0 is
     * getStackTrace and frame 1 this method, so frame 2 is the caller whose class and method name
     * seed the state; calling through a helper method would change the seed and so the output.
     */
    static final String decryptString(final Object encryptedString) {
    	// The null check is the only guard before the first call builds the tables.
    	if (tables==null) initTables();
    	final StackTraceElement e[] = Thread.currentThread().getStackTrace();
    	final int pee = (e[2].getClassName()+e[2].getMethodName()).hashCode();
    	final int magicWords[] = (int[]) tables[6];
    	final int ww[] = (int[]) tables[5];
		int s0 = pee^magicWords[0];
		int s1 = pee^magicWords[1];
		int s2 = pee^magicWords[2];
		int s3 = pee^magicWords[3];
		final int[] te0 = (int[])tables[1], te1 = (int[])tables[2], te2 = (int[])tables[3], te3 = (int[])tables[4];
    	final byte sbox[] = (byte[])tables[0];
    	final char chars[] = ((String) encryptedString).toCharArray();
    	try {
    		final int len = chars.length;
    		for (int i = 0; i < len; i++) {
				// A new 128-bit block is encrypted before chars 0, 8, 16 and so on; each block's
				// output is the next block's input, so the stream depends only on the caller seed
				// and the key.
				if (i%8==0) {//Only encrypt at the edges of the block size
					int t0 = 0;
					int t1 = 0;
					int t2 = 0;
					int t3 = 0;

					// Initial AddRoundKey with schedule words 0 to 3.
					s0 ^= ww[0];
					s1 ^= ww[1];
					s2 ^= ww[2];
					s3 ^= ww[3];

					int k;
					// Each pass does two full rounds with k = 4, 12, 20, 28, eight in all; after
					// the loop k is 36, so the next round uses words 36 to 39 and the final round
					// 40 to 43, ten rounds in total.
					for (k = 4; k < 12+24; k += 8) {
						t0 = te0[s0 & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ ww[k];
						t1 = te0[s1 & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ ww[k + 1];
						t2 = te0[s2 & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ ww[k + 2];
						t3 = te0[s3 & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ ww[k + 3];
						s0 = te0[t0 & 0xff] ^ te1[(t1 >> 8) & 0xff] ^ te2[(t2 >> 16) & 0xff] ^ te3[t3 >>> 24] ^ ww[k + 4];
						s1 = te0[t1 & 0xff] ^ te1[(t2 >> 8) & 0xff] ^ te2[(t3 >> 16) & 0xff] ^ te3[t0 >>> 24] ^ ww[k + 5];
						s2 = te0[t2 & 0xff] ^ te1[(t3 >> 8) & 0xff] ^ te2[(t0 >> 16) & 0xff] ^ te3[t1 >>> 24] ^ ww[k + 6];
						s3 = te0[t3 & 0xff] ^ te1[(t0 >> 8) & 0xff] ^ te2[(t1 >> 16) & 0xff] ^ te3[t2 >>> 24] ^ ww[k + 7];
					}

					t0 = te0[s0 & 0xff] ^ te1[(s1 >> 8) & 0xff] ^ te2[(s2 >> 16) & 0xff] ^ te3[s3 >>> 24] ^ ww[k];
					t1 = te0[s1 & 0xff] ^ te1[(s2 >> 8) & 0xff] ^ te2[(s3 >> 16) & 0xff] ^ te3[s0 >>> 24] ^ ww[k + 1];
					t2 = te0[s2 & 0xff] ^ te1[(s3 >> 8) & 0xff] ^ te2[(s0 >> 16) & 0xff] ^ te3[s1 >>> 24] ^ ww[k + 2];
					t3 = te0[s3 & 0xff] ^ te1[(s0 >> 8) & 0xff] ^ te2[(s1 >> 16) & 0xff] ^ te3[s2 >>> 24] ^ ww[k + 3];

					// The last round skips MixColumns, so plain S-box bytes are used instead of
					// the tables.
					s0 = (sbox[t0&0xFF]&0xFF) ^ ((sbox[(t1>>8)&0xFF]&0xFF)<<8) ^ ((sbox[(t2>>16)&0xFF]&0xFF)<<16) ^ (sbox[(t3>>>24)&0xFF] << 24) ^ ww[k + 4];
					s1 = (sbox[t1&0xFF]&0xFF) ^ ((sbox[(t2>>8)&0xFF]&0xFF)<<8) ^ ((sbox[(t3>>16)&0xFF]&0xFF)<<16) ^ (sbox[(t0>>>24)&0xFF] << 24) ^ ww[k + 5];
					s2 = (sbox[t2&0xFF]&0xFF) ^ ((sbox[(t3>>8)&0xFF]&0xFF)<<8) ^ ((sbox[(t0>>16)&0xFF]&0xFF)<<16) ^ (sbox[(t1>>>24)&0xFF] << 24) ^ ww[k + 6];
					s3 = (sbox[t3&0xFF]&0xFF) ^ ((sbox[(t0>>8)&0xFF]&0xFF)<<8) ^ ((sbox[(t1>>16)&0xFF]&0xFF)<<16) ^ (sbox[(t2>>>24)&0xFF] << 24) ^ ww[k + 7];
				}
				// Each word yields two chars, the high 16 bits for the even slot and the low 16
				// for the odd one, and the char cast drops the rest; e.g. char 10 has 10 % 8 = 2
				// and takes the high half of s1 from the second block.
				switch (i%8) {
	    		case 0:	chars[i] = (char) (chars[i] ^ (s0>>16)); break;
	    		case 1:	chars[i] = (char) (chars[i] ^ s0); break;
	    		case 2:	chars[i] = (char) (chars[i] ^ (s1>>16)); break;
	    		case 3:	chars[i] = (char) (chars[i] ^ s1); break;
	    		case 4:	chars[i] = (char) (chars[i] ^ (s2>>16));  break;
	    		case 5:	chars[i] = (char) (chars[i] ^ s2); break;
	    		case 6:	chars[i] = (char) (chars[i] ^ (s3>>16));  break;
	    		case 7:	chars[i] = (char) (chars[i] ^ s3); break;
	    		}
			}
    	} catch (java.lang.Exception ex) {}
    	return new String(chars);
	}
	
}

/*
 * Turns each encoded string constant back into text by XORing its characters with a keystream from
 * a 128-bit AES-style block cipher. initTables builds the S-box, four round tables, a 44-word key
 * schedule and a fixed starting block once and keeps them in a shared array. decodeString seeds
 * the block from the hash of the calling class and method names, then re-encrypts it through
 * invokeMe every eight characters. Because the seed comes from the caller, moving a call into
 * another method changes what it returns.
 */
package com.veldano.server.secondscreen.io.object;

/**
 * Decodes the encrypted string constants used by BMInvoke. The key stream depends on the calling class and method.
 */
public class BMInvokeStrings {

	
	/**
	 * Holds sbox, the four round tables, the key schedule and the starting block at indices 0 to
	 * 6; it stays null until the first decodeString call fills it.
	 */
	private static Object[] tables = null;
	
	/**
	 * The left shift by -b uses only the low five bits of the count, so for b = 8 it is a shift
	 * left by 24 and the word rotates right by 8 bits.
	 */
	private static final int rotateRight(int a, int b) {
		return a >>> b | a << -b;
	}
	
	/**
	 * Substitutes each of the four bytes in place; the top byte needs no mask because shifting it
	 * left by 24 drops its sign bits.
	 */
	private static final int substituteWord(byte[] sbox, int word) {
	    try {
	        return (sbox[(word) & 0xFF]&0xFF) | ((sbox[(word >> 8) & 0xFF] & 0xFF) << 8)
	                   | ((sbox[(word >> 16) & 0xFF] & 0xFF) << 16) | (sbox[(word >> 24) & 0xFF] << 24);
	    } catch (Throwable t) {
	        return (sbox[(word) & 0x7F] >> 8);
	    }
	}
	
	
	/**
	 * Returns an empty byte array.
	 */
	private static final byte[] emptyBytes(long seed) {
		// Ignores its seed and returns an array of length zero.
		return new byte[0];
	}
	
	
	/**
	 * Since the division in the try block always fails, the result is the sum of the two
	 * constants, with long overflow wrapping, whatever the seed.
	 */
	private static final long mixLong(long seed) {
		long result = 2157498490233340007L;
		try {
			// seed - seed is zero, so the division always throws
			long quotient = seed / (seed - seed);
		} catch (Exception e) {
			result += 8244922201380690842L;
		}
		return result;
	}
	
	
	private static final long seedValue() {
		return (long) 7918698572938384703L;
	}
	
	
	private static void initTables() {
		
		//	computing the powers of three
		int x = 1;
		// Builds power[i] = 3^i in GF(2^8): x ^ (x << 1) multiplies by three, and 283 times the
		// carried-out top bit reduces the product below 256. Example: x = 0x80 gives 0x80 ^ 0x100
		// ^ 0x11B = 0x9B.
		int[] power = new int[256];
		for (int i = 0; i < 256; i++) {
			power[i] = x;
	    	x ^= (x << 1) ^ (283 * (x >>> 7)); 
	    }
		
		//	calculating the substitution box
		byte[] sbox = new byte[256];
	    // Zero has no inverse, so its entry is set directly and the loop fills the other 255.
	    sbox[0] = (byte) 99;
	    try {
	    	for (int i = 0; i < 255; i++) {
	    		// power[255 - i] is the inverse of power[i], since 3 generates all 255 nonzero
	    		// elements; the shifts then apply the affine transform to that inverse.
	    		int s = power[255 - i];
	    		s |= s << 8;
	    		s ^= (s >> 4) ^ (s >> 5) ^ (s >> 6) ^ (s >> 7);
	    		sbox[power[i]] = (byte) (((s ^ 0x63) & 0xFF));
	    	}
	    } catch (Exception e) {
	    	// do nothing
	    }
	    
	    //	filling the round tables
	    int[] te0, te1, te2, te3;
		
	    te0 = new int[256];
		te1 = new int[256];
		te2 = new int[256];
		te3 = new int[256];
	    for (int i = 0; i < 256; i++) {
	    	int s1 = sbox[i] & 0xFF;
	    	int s2  = (s1 << 1) ^ (283 * (s1 >>> 7)) ;
	    	int s3 = s1 ^ s2;
	    	// Packs the S-box byte times 2, 1, 1 and 3 from low byte to high; te1 to te3 hold the
	    	// same word rotated by 8, 16 and 24 bits, so each input byte position has its own
	    	// table.
	    	int word = (s3 << 24) ^ (s1 << 16) ^ (s1 << 8) ^ s2;
	    	word &= 0xFFFFFFFF;
	    	te0[i] = (int) word;
	    	te1[i] = (int) ((word << 8) | (int) (word >>> -8));
	    	te2[i] = (int) ((word << 16) | (int) (word >>> -16));
	    	te3[i] = (int) ((word << 24) | (int) (word >>> -24));
	    }
	    
	    // generating the round constants
		int rcon[] = new int[30];
		int j = 1;
		// Successive doublings in the same field, 1, 2, 4, ... 0x80, 0x1B; the key expansion uses
		// the first ten.
		for (int i = 0; i < 30; i++) {
		    rcon[i] = j;
		    j = (j << 1) ^ (283 * (j >>> 7));
		}
	    
		//	generating the round keys
		byte key[] = new byte[16]; 
	    try {
		    System.arraycopy(emptyBytes(mixLong(seedValue()) ^ (((Long.MAX_VALUE - System.currentTimeMillis()) >> 63) & 0x01)), 0, key, 0, 8);
		    key[16] = 63;
	    } catch (Exception e) {
		    key[8] = 0;
		    key[9] = 0;
		    key[10] = 0;
		    key[11] = 0;
	    } finally {
		    key[12] = 0;
		    key[13] = 0;
		    key[14] = 0;
		    key[15] = 0;
	    }
	    // 44 words give eleven four-word round keys, expanded from a key of kl = 4 words.
	    int ks = 44;
	    int kl = 4;
	    int keySchedule[] = new int[ks];
	    try {
	    	int i = 0;
	    	int j1 = 0;
	    	while (i < kl) {
	    		// Packs key bytes little-endian, so byte j1 is the low byte of word i; as + binds
	    		// before &, the index reduces to i for i below 4.
	    		keySchedule[(i >> 2) * 4 + i & 3] = ((key[j1]) & 0xFF) | (((key[j1 + 1]) & 0xFF) << 8) | (((key[j1 + 2]) & 0xFF) << 16) | ((key[j1 + 3] << 24));
	    		j1 += 4; 
	    		i++;
	    	}
			
	    	int n = ks;
	    	for (i = kl; i < n; i++) {
	    		int word = keySchedule[(i - 1 >> 2) * 4 + (i - 1 & 3)];
	    		// Every fourth word is rotated right by 8, which moves each byte one place toward
	    		// the low end of a little-endian word, then substituted and XORed with the next
	    		// round constant.
	    		if (i % kl == 0) 
	    			word = substituteWord(sbox, rotateRight(word, 8)) ^ rcon[(i / kl) - 1];
	    		else if (kl > 6 && i % kl == 4) word = substituteWord(sbox, word);
	    		keySchedule[(i >> 2) * 4 + (i & 3)] = keySchedule[(i - kl >> 2) * 4 + (i - kl & 3)] ^ word;
	    	}
	    } catch (Exception e) {
	    	// do nothing
	    }
	    
	    //	simulating a IV 
	    int[] iv = new int[4];
	    // Fixed starting block; decodeString XORs each word with the caller hash before the first
	    // encryption.
	    iv[0] = 0x1022462B;
	    iv[1] = 0x21EFDD0D;
	    iv[2] = 0x28E94DAF;
	    iv[3] = 0xEC51DEB3;
	    
		//	storing all the required elements for decoding
		tables = new Object[] {sbox, te0, te1, te2, te3, keySchedule, iv};  
	}
	
	
	/**
	 * Decodes an encrypted string, keyed by the calling class and method
	 * 
	 * @param str
	 * @return String
	 */
	final static String decodeString(Object str) {
		
		if (tables == null) initTables();
		
		// Frame 0 is getStackTrace and frame 1 is decodeString itself, so frame 2 is its caller.
		StackTraceElement ste = Thread.currentThread().getStackTrace()[2];
		int pos = (ste.getClassName() + ste.getMethodName()).hashCode();
		
		int[] iv = (int[])tables[6];
		
		int s0, s1, s2, s3, t0, t1, t2, t3;
		s0 = pos ^ iv[0];
		s1 = pos ^ iv[1];
		s2 = pos ^ iv[2];
		s3 = pos ^ iv[3];
		
		int[] keySchedule = (int[])tables[5]; 
		int[] te1 = (int[])tables[1];
		int[] te2 = (int[])tables[2];
		int[] te3 = (int[])tables[3];
		int[] te4 = (int[])tables[4];
		byte[] sbox = (byte[])tables[0];
		
		// The cast requires a String; a null str throws NullPointerException outside the try.
		char[] encoded = ((String) str).toCharArray();
		
	    int len = encoded.length;		
		
	    //	decrypting the string
	    try {
		    for (int cnt = 0; cnt < len; cnt++) {
		    	// Every eight characters the block is encrypted again from its previous value, so
		    	// block k is the seed encrypted k+1 times. A 10-character string uses the first
		    	// block for characters 0 to 7 and the second for 8 and 9.
		    	if (cnt % 8 == 0) {
			    	t0 = t1 = t2 = t3 = 0; 
			    	int[] state = invokeMe(t0, t1, t2, t3, s0, s1, s2, s3, keySchedule, te1, te2, te3, te4, sbox);
			    	s0 = state[0];
			    	s1 = state[1];
			    	s2 = state[2];
			    	s3 = state[3];
		    	}
		    	// Each state word yields two characters, its high 16 bits first, then its low 16
		    	// bits.
		    	switch (cnt % 8) {
			    	case 0 :
			            encoded[cnt] ^= (char) (s0 >> 16);
		    			break;
			    	case 1 :
			            encoded[cnt] ^= (char) (s0);
		    			break;
			    	case 2 :
			            encoded[cnt] ^= (char) (s1 >> 16);
		    			break;
			    	case 3 :
			            encoded[cnt] ^= (char) (s1);
		    			break;
			    	case 4 :
			            encoded[cnt] ^= (char) (s2 >> 16);
		    			break;
			    	case 5 :
			            encoded[cnt] ^= (char) (s2);
		    			break;
			    	case 6 :
			            encoded[cnt] ^= (char) (s3 >> 16);
		    			break;
			    	case 7 :
			            encoded[cnt] ^= (char) (s3);
		    			break;		    			
		    	}
		    }
	    } catch (Exception e) {
	    	// do nothing
	    }
	    // toCharArray copied the input, so str itself is left unchanged.
	    return new String(encoded);
	}	
	
	
	/**
	 * Encrypts the state block with the round keys and returns the new state.
	 */
	private static final int[] invokeMe(int t0, int t1, int t2, int t3, int s0, int s1, int s2, int s3, int[] keySchedule, int[] te1, int[] te2, int[] te3, int[] te4, byte[] sbox) {
		// The loop runs four times with two rounds each while i goes from 4 to 36, then one more
		// table round uses words 36 to 39 and the final round 40 to 43. The incoming t0 to t3 are
		// overwritten before use.
		int offset = 0;
		int[] roundState = new int[4];
        int nr = offset + 9 * 4;
        t0 = s0 ^ keySchedule[0];
        t1 = s1 ^ keySchedule[1];
        t2 = s2 ^ keySchedule[2];
        t3 = s3 ^ keySchedule[3];
        int i = 4;
        while (i < nr) {
        	// Each output word takes byte 0 from its own column, byte 1 from the next, byte 2 from
        	// the one after and byte 3 from the last, which shifts the rows; the table lookups do
        	// substitution and column mixing together.
        	roundState[0] = te1[t0 & 0xFF] ^ te2[(t1 >> 8) & 0xFF] ^ te3[(t2 >> 16) & 0xFF] ^ te4[(t3 >>> 24)] ^ keySchedule[i];
	        roundState[1] = te1[t1 & 0xFF] ^ te2[(t2 >> 8) & 0xFF] ^ te3[(t3 >> 16) & 0xFF] ^ te4[(t0 >>> 24)] ^ keySchedule[i + 1];
	        roundState[2] = te1[t2 & 0xFF] ^ te2[(t3 >> 8) & 0xFF] ^ te3[(t0 >> 16) & 0xFF] ^ te4[(t1 >>> 24)] ^ keySchedule[i + 2];
	        roundState[3] = te1[t3 & 0xFF] ^ te2[(t0 >> 8) & 0xFF] ^ te3[(t1 >> 16) & 0xFF] ^ te4[(t2 >>> 24)] ^ keySchedule[i + 3];
	        i += 4;
	        t0 = te1[roundState[0] & 0xFF] ^ te2[(roundState[1] >> 8) & 0xFF] ^ te3[(roundState[2] >> 16) & 0xFF] ^ te4[(roundState[3] >>> 24)] ^ keySchedule[i];
	        t1 = te1[roundState[1] & 0xFF] ^ te2[(roundState[2] >> 8) & 0xFF] ^ te3[(roundState[3] >> 16) & 0xFF] ^ te4[(roundState[0] >>> 24)] ^ keySchedule[i + 1];
	        t2 = te1[roundState[2] & 0xFF] ^ te2[(roundState[3] >> 8) & 0xFF] ^ te3[(roundState[0] >> 16) & 0xFF] ^ te4[(roundState[1] >>> 24)] ^ keySchedule[i + 2];
	        t3 = te1[roundState[3] & 0xFF] ^ te2[(roundState[0] >> 8) & 0xFF] ^ te3[(roundState[1] >> 16) & 0xFF] ^ te4[(roundState[2] >>> 24)] ^ keySchedule[i + 3];
	        i += 4;
        }

        roundState[0] = te1[t0 & 0xFF] ^ te2[(t1 >> 8) & 0xFF] ^ te3[(t2 >> 16) & 0xFF] ^ te4[(t3 >>> 24)] ^ keySchedule[i];
        roundState[1] = te1[t1 & 0xFF] ^ te2[(t2 >> 8) & 0xFF] ^ te3[(t3 >> 16) & 0xFF] ^ te4[(t0 >>> 24)] ^ keySchedule[i + 1];
        roundState[2] = te1[t2 & 0xFF] ^ te2[(t3 >> 8) & 0xFF] ^ te3[(t0 >> 16) & 0xFF] ^ te4[(t1 >>> 24)] ^ keySchedule[i + 2];
        roundState[3] = te1[t3 & 0xFF] ^ te2[(t0 >> 8) & 0xFF] ^ te3[(t1 >> 16) & 0xFF] ^ te4[(t2 >>> 24)] ^ keySchedule[i + 3];       
        i += 4;
        
        // The last round uses the bare S-box with no column mixing before adding the final round
        // key.
        s0 = (sbox[(roundState[0]) & 0xFF]&0xFF) ^ ((sbox[(roundState[1] >> 8) & 0xFF]&0xFF) << 8) ^ ((sbox[(roundState[2] >> 16) & 0xFF]&0xFF) << 16) ^ (sbox[(roundState[3] >>> 24)] << 24) ^ keySchedule[i];
        s1 = (sbox[(roundState[1]) & 0xFF]&0xFF) ^ ((sbox[(roundState[2] >> 8) & 0xFF]&0xFF) << 8) ^ ((sbox[(roundState[3] >> 16) & 0xFF]&0xFF) << 16) ^ (sbox[(roundState[0] >>> 24)] << 24) ^ keySchedule[i + 1];
        s2 = (sbox[(roundState[2]) & 0xFF]&0xFF) ^ ((sbox[(roundState[3] >> 8) & 0xFF]&0xFF) << 8) ^ ((sbox[(roundState[0] >> 16) & 0xFF]&0xFF) << 16) ^ (sbox[(roundState[1] >>> 24)] << 24) ^ keySchedule[i + 2];
        s3 = (sbox[(roundState[3]) & 0xFF]&0xFF) ^ ((sbox[(roundState[0] >> 8) & 0xFF]&0xFF) << 8) ^ ((sbox[(roundState[1] >> 16) & 0xFF]&0xFF) << 16) ^ (sbox[(roundState[2] >>> 24)] << 24) ^ keySchedule[i + 3];		
        return new int[] {s0, s1, s2, s3};
	}
	
}

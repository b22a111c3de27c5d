package com.veldano.rtsp.srtp;

import java.security.MessageDigest;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.bouncycastle.crypto.BlockCipher;
import org.bouncycastle.crypto.Mac;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SRTPTools {

	private static Logger logger = LoggerFactory.getLogger(SRTPTools.class);

	public static boolean isRTMP(IoBuffer p, int offset) {
		return isRTMP(p.array(),offset+p.arrayOffset());
	}

	public static boolean isRTMP(byte[] pkt, int offset) {
		if(((pkt[offset] & 0xff)>>6) != 2) {
			// Version bits are not 2
			return false;
		}

		// RTP spec says values 64->95 in 2nd byte indicate RTCP vs. RTP
		int payloadType = pkt[1+offset]&0x7f;
		if( (payloadType>63) && (payloadType<96)) {
			// Payload type falls in the RTCP range
			return false;
		}

		return true;
	}

	/**
	 * Decrypt the given RTP packet using the given keying material.  
	 * 
	 * @param pkt encrypted RTP packet
	 * @param keys keying material
	 * @return decrypted packet, or null if the authentication check fails
	 */
	public static byte[] decryptPacket(byte[] pkt, SRTPKeys keys) {
		return decryptPacket(pkt, keys, 0);
	}
	
	public static byte[] decryptPacket(byte[] pkt, SRTPKeys keys, long rolloverCounter) {
		//authenticate
		switch(keys.streamAuthType) {
			case HMACSHA132: // Perform validation, below. 
				 {
					byte[] auth = computeAuthTag(keys.getMac(), pkt, rolloverCounter);
					if (!MessageDigest.isEqual(Arrays.copyOf(auth, 4), Arrays.copyOfRange(pkt, pkt.length - 4, pkt.length))) {
						logger.warn(SRTPKeys.CryptoSuite.decrypt(""));
						return null;
					}
				};
			break;
			default:
				logger.warn(SRTPKeys.CryptoSuite.decrypt("")+ keys.streamAuthType);
			break;
		}
		
		switch(keys.streamCipherType) {
			case AESCM128: // Handle below
			{
				int headerLength = getHeaderLength(pkt);
				byte[] payload = new byte[pkt.length-4];
				
				//Prepare encryption material
				BlockCipher blkc = keys.getCipher();
				byte[] saltKey = keys.getSaltKey();
				
				mixIndexIntoIv(saltKey, rolloverCounter, pkt);
				
				aesCtrTransform(blkc, pkt, payload, saltKey, headerLength);
				
				return payload;
			}
			case NONE:
			break;
			default:
				logger.warn(SRTPKeys.CryptoSuite.decrypt("")+ keys.streamCipherType);
			break;
		}
		return Arrays.copyOfRange(pkt, 0, pkt.length - 4);
	}
	
	public static byte[] encryptPacket(byte[] pkt, SRTPKeys keys) {
		return encryptPacket(pkt,keys,0);
	}


	public static byte[] encryptPacket(byte[] pkt, SRTPKeys keys, long rolloverCounter) {
		//prepare return packet -- with spot for authentication value
		byte[] output = new byte[pkt.length+4];

		int headerLength = getHeaderLength(pkt);
		
		//Prepare encryption material
		switch(keys.streamCipherType) {
			case AESCM128:{
					BlockCipher blkc = keys.getCipher();
					byte[] saltKey = keys.getSaltKey();
					mixIndexIntoIv(saltKey, rolloverCounter, pkt);
					aesCtrTransform(blkc, pkt, output, saltKey, headerLength);
				};
			break;
			case NONE:
				// no encryption, pass the packet through unchanged
				System.arraycopy(pkt, 0, output, 0, pkt.length);
			break;
			default:
				logger.warn(SRTPKeys.CryptoSuite.decrypt("")+ keys.streamCipherType);
				System.arraycopy(pkt, 0, output, 0, pkt.length);
			break;
		}
		

		//authenticate
		switch(keys.streamAuthType) {
			case HMACSHA132:{
					byte[] auth = computeAuthTag(keys.getMac(), output, rolloverCounter);
					for(int i=1;i<=4;i++) {
						output[output.length-i] = auth[4-i];
					}
				};
			break;
			default:
				logger.warn(SRTPKeys.CryptoSuite.decrypt("")+ keys.streamAuthType);
			break;
		}
		return output;
	}

	private static void aesCtrTransform(BlockCipher blkc, byte[] input, byte[] output, byte[] iv, int headerLength) {
		if (blkc == null || input == null || output == null || iv == null) {
			return;
		}
		if (iv.length < 16){
			iv = Arrays.copyOfRange(iv, 0, 16);
		}

		int o = Math.max(headerLength,0);

		//pass through the pre-payload data
		System.arraycopy(input, 0, output, 0, o);

		int len = Math.min(input.length,output.length);
		
		//encrypt the packet bytes
		byte[] streamBlock = new byte[16];

		do {
			//Calculate Counter Block
			iv[14] = (byte)( ( (o/16) >> 8) & 0xff);
			iv[15] = (byte)( (o/16) & 0xff);

			blkc.processBlock(iv, 0, streamBlock, 0);

			for(int i=0; i<16 && i < (len-o); i++) {
				output[o+i] = (byte)(input[o+i] ^ streamBlock[i]);
			}

			o+=16;
		}while( o < len );
	}

	private static int getHeaderLength(byte[] pkt) {
		// 12 bytes as part of the header, which is a minimum
		int headerLength = 12;
		// Increase by 4 bytes for for each item in the CSRC list
		headerLength += 4*(pkt[0]&0xf);

		return headerLength;
	}

	
	private static byte[] computeAuthTag(Mac mac, byte[] pkt, long rolloverCounter) {
		//compute the auth value for the packet followed by the rollover counter, and return it
		mac.update(pkt,0,pkt.length-4);	//omit the last 4bytes
		mac.update(new byte[] {(byte) (rolloverCounter >> 24), (byte) (rolloverCounter >> 16), (byte) (rolloverCounter >> 8), (byte) rolloverCounter}, 0, 4);

		byte[] authValue = new byte[mac.getMacSize()];
		mac.doFinal(authValue, 0);
		return authValue;
	}

	private static void mixIndexIntoIv(byte[] saltKey, long rolloverCounter, byte[] pkt) {
		// the SSRC (packet bytes 8 to 11), then the packet index: rollover counter and sequence number
		for(int i=0;i<4;i++) {
			saltKey[4+i] = (byte)(saltKey[4+i] ^ pkt[8+i]);
		}
		saltKey[8] = (byte)(saltKey[8] ^ ((rolloverCounter >> 24) & 0xff));
		saltKey[9] = (byte)(saltKey[9] ^ ((rolloverCounter >> 16) & 0xff));
		saltKey[10] = (byte)(saltKey[10] ^ ((rolloverCounter >> 8) & 0xff));
		saltKey[11] = (byte)(saltKey[11] ^ ((rolloverCounter     ) & 0xff));
		saltKey[12] = (byte)(saltKey[12] ^ pkt[2]);
		saltKey[13] = (byte)(saltKey[13] ^ pkt[3]);
	}
}

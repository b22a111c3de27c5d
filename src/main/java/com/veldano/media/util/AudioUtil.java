/*
 * Static helpers for raw audio bytes: they frame AAC payloads with a 7-byte ADTS header, build the
 * two-byte AAC config and the FLV audio tag byte, reshape 16-bit PCM between mono, stereo and 48
 * kHz, and decode 8 kHz A-law or mu-law through javax.sound. resampleToStereo and resampleToMono
 * chain the other helpers. Mono input is first duplicated to stereo, then the rate is changed by
 * repeating frames or picking the nearest frame, and the mono path finally keeps the first
 * channel. The methods share no state.
 */
package com.veldano.media.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;


public class AudioUtil {
	
	/**
	 * Returns a buffer holding the header and then the payload, flipped so position is 0 and limit
	 * is payload length plus 7. profile is the object type, written as profile - 1, and sampleRate
	 * is the 4-bit sampling index, not a rate in Hz. These values are not masked, so out-of-range
	 * ones spill into neighbouring fields.
	 */
	public static ByteBuffer addADTSHeader(byte[] payload, int profile, int sampleRate, int numChannels) {
		int dataLength = payload.length + 7;
        ByteBuffer aacAudioDataPayload = ByteBuffer.allocate(dataLength);
        //Assuming extended_channel_configuration to be 0 and ChannelCount will always be lower than 7
        //Therefore using only lower 3 bits from numChannels;

        int defaultProtectionAbsent = 1;
        //Ensuring all byte are of 8 bits long. “bit0 +bit1*2 + bit2*4 + bit3*8 + ....... + bitn*(2^n) .;
        //ADTS header
        //iiiiiiii iiiiviil lllllllf fffff0aa
        //""i"" is left shifted sync word (12 bit) , ""v"" is Version :1 bit (0 for mpeg -4 /audio),
        // ""i"" is left shifted layer(2 bit) of zeros, ""l"" is left shifted frame length ,
        // ""f"" is for adts buffer fullness (0x7ff for vbr) and ""a"" is for channel related configuration
        aacAudioDataPayload.put((byte) 0xff);
        // 0xF1 ends the sync word and sets MPEG-4, layer 0 and protection absent, so no CRC
        // follows and the header is exactly the 7 bytes counted in dataLength.
        aacAudioDataPayload.put((byte) (( 0xf << 4 ) +
                                        ( defaultProtectionAbsent << 0)
        ));  // 4 bits of 1s
        aacAudioDataPayload.put((byte) (((profile-1) << 6 ) +           // Profile
                                        (sampleRate << 2 ) +    // sampleRate
                                        (numChannels >> 2) // left shifted 2 bits
        ));
        aacAudioDataPayload.put((byte) (((numChannels & 3) << 6 ) +    // numChannels
                (dataLength >> 11 )         // 3 bits only from data length,
        ));
        // The 13-bit frame length spans three bytes. For a 100-byte payload, dataLength is 107, so
        // the previous byte gets 107 >> 11 = 0, this byte gets 107 >> 3 = 13, and the next gets
        // (107 & 7) << 5 | 0x1F = 0x7F.
        aacAudioDataPayload.put((byte) (((dataLength & 0x7ff)  >> 3 ))); // The 11 bits data length >> right shifted to 3
        aacAudioDataPayload.put((byte) (((dataLength & 7) << 5 )              + // 3 bits right shifted fame(11 bits)
                0x1f // All other 5 bits of 1
        ));
        aacAudioDataPayload.put((byte) 0xfc); // All other 6 bits of 1 (and last 2 bits of zeros)
        aacAudioDataPayload.put(payload);
        aacAudioDataPayload.flip();
        return aacAudioDataPayload;
    }
    
    /**
     * Two-byte AudioSpecificConfig. freq is the 4-bit sampling index, split 3/1 across the two
     * bytes. chan fills bits 3-6 of the second byte. Example with
     * freq 4 and chan 2: bytes 0x12 0x10.
     */
    public static byte[] getAACSpecificConfig(int obj, int freq, int chan) {
	    byte[] confBytes = new byte[2];

	    confBytes[0] = 0x10;
	    // An object type above 2 is capped at 2 before it is ORed in.
	    confBytes[0] |= (byte) ((obj > 2 ? 2 : obj) << 3);
	    confBytes[0] |= (byte) ((freq >> 1) & 0x00000007);
	    confBytes[1] = 0;
	    confBytes[1] |= (byte) ((freq << 7) & 0x00000080);
	    confBytes[1] |= (byte) ((chan << 3) & 0x00000078);

	    return confBytes;
	}
    
    /**
     * Rounds away from zero: 2.3 gives 3, -2.3 gives -3, and 2.0 stays 2.
     */
    public static int roundAwayFromZero(float x){
        // The cast truncates toward zero, so a truncated value that differs from x marks a
        // fraction, and one step away from zero is taken.
        int i =(int) x;
         if(x < 0.0){
           return (float) i > x ? i - 1 : i;
         } else {
           return (float) i < x ? i+1 : i;
         }

   }

    /**
     * Expects 16-bit samples and returns 48 kHz stereo. Every branch goes through a resampler that
     * reads each sample's two bytes in swapped order when littleEndian is true, so little-endian
     * input comes back big-endian.
     */
    public static byte[] resampleToStereo(byte[] data, int channels, int sampleRate, boolean littleEndian) {
    	if(channels == 2 && sampleRate == 48000) {
    		//no resampling, in the resamplers' byte order
    		return AudioUtil.upSampleStereo(data, sampleRate, 48000D, littleEndian);
    	}
    	
    	if (channels == 1) {
    		//always convert to stereo for resampling
    		data = AudioUtil.monoToStereo(data);
    	}
    	
    	if (sampleRate == 48000) {
    		//no resampling, in the resamplers' byte order
    		return AudioUtil.upSampleStereo(data, sampleRate, 48000D, littleEndian);
    	}

		// 16, 24 and 32 kHz are raised by repeating frames. Any other rate, such as 44.1 kHz, goes
		// through downSampleStereo, which picks the nearest input frame for any ratio.
		switch (sampleRate) {
    		case 16000:
    		case 32000:
    		case 24000:
				return AudioUtil.upSampleStereo(data, sampleRate, 48000D, littleEndian);
			default:
				return AudioUtil.downSampleStereo(data, sampleRate, 48000f, littleEndian);
    	}
    }

    /**
     * Uses the same routing as resampleToStereo, then keeps only the first channel of each frame.
     */
    public static byte[] resampleToMono(byte[] data, int channels, int sampleRate, boolean littleEndian) {
    	if(channels == 2 && sampleRate == 48000) {
    		//only drop the second channel, in the resamplers' byte order
    		return AudioUtil.stereoToMono(AudioUtil.upSampleStereo(data, sampleRate, 48000D, littleEndian));
    	}
    	
    	if (channels == 1) {
    		//always convert to stereo for resampling
    		data = AudioUtil.monoToStereo(data);
    	}
    	
    	if (sampleRate == 48000) {
    		//no resampling, in the resamplers' byte order
    		return AudioUtil.stereoToMono(AudioUtil.upSampleStereo(data, sampleRate, 48000D, littleEndian));
    	}

		switch (sampleRate) {
    		case 16000:
    		case 32000:
    		case 24000:
    		case 48000:
				return AudioUtil.stereoToMono(AudioUtil.upSampleStereo(data, sampleRate, 48000D, littleEndian));
			default:
				return AudioUtil.stereoToMono(AudioUtil.downSampleStereo(data, sampleRate, 48000f, littleEndian));
    	}
    }

    /**
     * Copies each 2-byte sample into both channels, so mono bytes a b become a b a b. The input
     * length must be even.
     */
    public static byte[] monoToStereo(byte[] monoSamples) {
        int stereoAryLen = monoSamples.length * 2;
        byte[] stereoSamples = new byte[stereoAryLen];
        for(int i = 0, j = 0; i < stereoSamples.length; i+=4) {
            stereoSamples[i] = monoSamples[j];
            stereoSamples[i + 1] = monoSamples[j + 1];
            stereoSamples[i + 2] = monoSamples[j++];
            stereoSamples[i + 3] = monoSamples[j++];
        }
        return stereoSamples;
    }

    /**
     * Keeps the first 2-byte sample of each 4-byte frame and skips the second, so a b c d becomes
     * a b.
     */
    public static byte[] stereoToMono(byte[] stereoSamples) {
        int monoAryLen = stereoSamples.length / 2;
        byte[] monoSamples = new byte[monoAryLen];
        for(int i = 0, j = 0; i < monoSamples.length; ) {
            monoSamples[i++] = stereoSamples[j++];
            monoSamples[i++] = stereoSamples[j++];
            j++;
            j++;
        }
        return monoSamples;
    }

    /**
     * Mono counterpart of upSampleStereo, working on 2-byte samples.
     */
    public static byte[] upSampleMono(byte[] samples, double currentFrequency, double desiredFrequency, boolean littleEndian) {
    	int lIdx = (littleEndian) ? 1 : 0, rIdx = (littleEndian) ? 0 : 1;
        double dfactor = desiredFrequency / currentFrequency;
        int upSampledAryLen = (int) (samples.length * dfactor);
        byte[] upSampled = new byte[upSampledAryLen];
        for(int i = 0, j = 0; i < upSampled.length; ) {
            int fc = 0;
            do {
                upSampled[i++] = samples[j + lIdx];
                upSampled[i++] = samples[j + rIdx];
                fc++;
            } while(fc < dfactor);
            j += 2;
        }
        return upSampled;
    }

    public static byte[] upSampleStereo(byte[] samples, double currentFrequency, double desiredFrequency, boolean littleEndian) {
    	int lIdx = (littleEndian) ? 1 : 0, rIdx = (littleEndian) ? 0 : 1;
        double dfactor = desiredFrequency / currentFrequency;
        int upSampledAryLen = (int) (samples.length * dfactor);
        byte[] upSampled = new byte[upSampledAryLen];
        for(int i = 0, j = 0; i < upSampled.length; ) {
            int fc = 0;
            // The frame is written while fc < dfactor, that is ceil(dfactor) times and at least
            // once. From 16 kHz to 48 kHz, a 4-byte frame becomes 12 bytes.
            do {
                upSampled[i++] = samples[j + lIdx];
                upSampled[i++] = samples[j + rIdx];
                upSampled[i++] = samples[j + 2 + lIdx];
                upSampled[i++] = samples[j + 2 + rIdx];
                fc++;
            } while(fc < dfactor);
            j += 4;
        }
        return upSampled;
    }

    public static byte[] downSampleStereo(byte[] samples, float currentFrequency, float desiredFrequency, boolean littleEndian) {
    	int lIdx = (littleEndian) ? 1 : 0, rIdx = (littleEndian) ? 0 : 1;
    	int pairs = 2;
        float dfactor = currentFrequency / desiredFrequency;
        int bytesPerSample = pairs * 2;
        // Frames are counted by integer division, scaled by the rate ratio, rounded away from zero
        // and turned back into bytes. For example, 32000 bytes at 8 kHz are 8000 frames, which
        // become 48000 frames, or 192000 bytes out.
        int downSampledAryLen = roundAwayFromZero(samples.length / bytesPerSample / currentFrequency * desiredFrequency) * bytesPerSample;
        byte[] downSampled = new byte[downSampledAryLen];
        for(int i = 0; i < downSampled.length; ) {
            // Maps output byte i to input byte i * dfactor, aligned down to a frame start. From 8
            // kHz to 48 kHz, i = 24 gives 4, which is input frame 1.
            int k = roundAwayFromZero(i * dfactor);
            if(k % 4 != 0) {
                k -= (k % 4);
            }
            // A position past the last full frame is clamped to it, so the tail repeats the final
            // frame.
            if(k > samples.length - 4){
                k = samples.length - 4;
                downSampled[i++] = samples[k + lIdx];
                downSampled[i++] = samples[k + rIdx];
                downSampled[i++] = samples[k + 2 + lIdx];
                downSampled[i++] = samples[k + 2 + rIdx];
            } else {
                downSampled[i++] = samples[k + lIdx];
                downSampled[i++] = samples[k + rIdx];
                downSampled[i++] = samples[k + 2 + lIdx];
                downSampled[i++] = samples[k + 2 + rIdx];
            }
        }
        return downSampled;
    }

    public static byte[] downSampleMono(byte[] samples, float currentFrequency, float desiredFrequency, boolean littleEndian) {
    	int lIdx = (littleEndian) ? 1 : 0, rIdx = (littleEndian) ? 0 : 1;
        float dfactor = currentFrequency / desiredFrequency;
        int bytesPerSample = 2;
        int downSampledAryLen = roundAwayFromZero(samples.length / bytesPerSample / currentFrequency * desiredFrequency) * bytesPerSample;
        byte[] downSampled = new byte[downSampledAryLen];
        // i advances by two per pass, once inside the body and once in the for header.
        for(int i = 0; i < downSampled.length; i++) {
            int k = roundAwayFromZero(i * dfactor);
            if(k % 2 != 0) {
                k -= (k % 2);
            }
            if(k > samples.length - 2){
                k = samples.length - 2;
            }
            downSampled[i++] = samples[k + lIdx];
            downSampled[i] = samples[k + rIdx];
        }
        return downSampled;
    }
    
    /**
     * Packs the FLV audio tag byte: bit 0 is channels - 1, bit 1 is set unless the size is 8 bits,
     * bits 2-3 hold a rate index and bits 4-7 the format. Format 10 (AAC) always gets rate index
     * 3, and other formats get 3 for any rate not listed. For example, 2 channels, 16 bits, 44100
     * Hz and format 10 give 1 | 2 | 12 | 0xA0 = 0xAF.
     */
    public static byte getFLVHeaderByte(int channels, int sampleSizeInBits, double frameRate, int encoding) {
    	byte header = (byte) (channels - 1);
    	header |= (sampleSizeInBits == 8 ? 0 : 1) << 1 & 0x02;
    	if (encoding == 10) {
    		header |= 3 << 2;
    	} else {
	    	switch ((int) frameRate) {
	    		case 22050:
	    			header |= 2 << 2;
	    			break;
	    		case 11025:
	    			header |= 1 << 2;
	    			break;
	    		case 8000:
	    		case 16000:
	    		case 5500:
	    			header |= 0 << 2;
	    			break;
	    		default:
	    			header |= 3 << 2;
	    	}    		
    	}
    	header |= (encoding << 4 & 0xf0);
    	return header;
    }
    
    public static byte[] convertFrom8bitALawTo16bitPCM(byte[] fileData) throws Exception {
    	AudioInputStream inputStream = null;
	    // The input is read as 8 kHz mono A-law, and AudioSystem supplies a converter to signed
	    // 16-bit little-endian PCM. It throws IllegalArgumentException if no such converter is
	    // available.
	    AudioFormat pcmFormat = new AudioFormat(javax.sound.sampled.AudioFormat.Encoding.ALAW, 8000, 8, 1, 2, 8000, false);
	    AudioFormat outputFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 16, 1, 2, 8000,false);
	    inputStream = new AudioInputStream(new ByteArrayInputStream(fileData), pcmFormat, fileData.length);
	    
	    AudioInputStream outputStream = javax.sound.sampled.AudioSystem.getAudioInputStream(outputFormat, inputStream);
	    byte[] converted = getBytesFromInputStream(outputStream);
	    inputStream.close();
	    outputStream.close();
	    return converted;
	}
    
    public static byte[] convertFrom8bitULawTo16bitPCM(byte[] fileData) throws Exception {
    	AudioInputStream inputStream = null;
	    // Performs the same conversion as the A-law method, but decodes the input as mu-law.
	    AudioFormat pcmFormat = new AudioFormat(javax.sound.sampled.AudioFormat.Encoding.ULAW, 8000, 8, 1, 2, 8000, false);
	    AudioFormat outputFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 8000, 16, 1, 2, 8000,false);
	    inputStream = new AudioInputStream(new ByteArrayInputStream(fileData), pcmFormat, fileData.length);
	    
	    AudioInputStream outputStream = javax.sound.sampled.AudioSystem.getAudioInputStream(outputFormat, inputStream);
	    byte[] converted = getBytesFromInputStream(outputStream);
	    inputStream.close();
	    outputStream.close();
	    return converted;
	}
    
    /**
     * Reads until read returns -1, appending only the len bytes each call delivered, since a read
     * may fill less than the 100-byte chunk. The stream itself is left open for the caller to
     * close.
     */
    public static byte[] getBytesFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (;;) {
        	byte[] b = new byte[100];
            int len = is.read(b);
            if (len == -1) {
                break;
            }
            os.write(b, 0, len);
        }
        os.flush();
        os.close();
        return os.toByteArray();
    }

}

package com.veldano.media.util;

/**
 * Helpful utility methods for time/NTP and such.
 */
public class TimeUtils {
	/** The base value in milliseconds for NTP formatted values with the most significant bit cleared (from 7 Feb 2036 06:28:16 UTC) */
	protected final static long msb0baseTime = 2085978496000L;
	/** The base value in milliseconds for NTP formatted values with the most significant bit set (from 1 Jan 1900 00:00:00 UTC) */
	protected final static long msb1baseTime = -2208988800000L;
	
	/** 
	 * Converts the specified time in milliseconds to 64-bit NTP format.
	 * 
	 * @param time
	 * @return
	 */
	public static long toNtpTime(long time) {
		boolean useBase1 = time < msb0baseTime; // time before 7 Feb 2036 06:28:16 UTC?
		long baseTime;
		if (useBase1) {
			baseTime = time - msb1baseTime;  // dates 1900-2035 use base1
		} else {
			baseTime = time - msb0baseTime;  // dates from 2036 on use base0
		}
		long seconds = baseTime / 1000;
		long fraction = ((baseTime % 1000) * 0x100000000L) / 1000;
		if (useBase1) {
			seconds |= 0x80000000L; // set base-1 MSB
		}
		return (seconds << 32) | fraction;
	}
	
	/**
	 * Returns a time in milliseconds for the specified 64-bit NTP format time.
	 * 
	 * @param ntp
	 * @return
	 */
	public static long getTime(long ntp) {
		long seconds = (ntp >>> 32) & 0xFFFFFFFFL;
		long fraction = Math.round(1000.0 * (ntp & 0xFFFFFFFFL) / 0x100000000L);
		if ((seconds & 0x80000000L) == 0) {
			return msb0baseTime + (seconds * 1000) + fraction;
		} else {
			return msb1baseTime + (seconds * 1000) + fraction;
		}		
	}
	
	/** 
	 * Returns a 32bit NTP-formatted time using
	 * 16 bits from the input time's seconds and
	 * 16 bits from the input time's fraction
	 *
	 * @param ntpTimeAs64Bits
	 * @return
	 */
	public static long toNtpShortFormat(long ntpTimeAs64Bits) {
    	return (ntpTimeAs64Bits & 0x0000FFFFFFFF0000L) >>> 16;
    }

    /**
    * Converts NTP time as calculated using the <code>toNtpShortFormat()</code> method to time in milliseconds.
    * <br />
    * Only the lowest 16bits of the secs field and the highest 16bits of the fraction field 
    * are used to calculate the ntp time. 
    * The remaining bits of the ntp time are not used.
    *
    * @param ntpShortTime value obtained using <code>toNTPshortFormat</code> method
    * @return time in ms
    */
    public static long ntpShortToMs(long ntpShortTime) {
        //we assume only the lowest 16bits of secs field and the highest 16bits of frac field are used
        return ((ntpShortTime * 1000) >>> 16);
    }
    
    /**
     * Constructs an NTP time from the most-significant-word and the least-significant-word, representing the integer part and the 
     * fractions part of the NTP time.
     * @param msw most-significant word of NTP time
     * @param lsw least-significant-word of NTP time
     * @return 64 bits NTP time
     */
    public static long constuctNtp(long msw, long lsw) {
        return msw << 32L | lsw & 0xFFFFFFFFL;
    }
    
    /**
     * Returns the most-significant-word of the NTP time
     * @param ntp
     * @return msw
     */
    public static long getMsw(long ntp) {
        return ntp >>> 32L & 0xFFFFFFFFL;
    }
    
    /**
     * Returns the least-significant-word of the NTP time
     * @param ntp
     * @return lsw
     */
    public static long getLsw(long ntp) {
        return ntp & 0xFFFFFFFFL;
    }
    
    /**
     * Calculate the RTP timestamp difference.
     * @param current
     * @param prior
     * @return difference between timestamps
     */
    public static long rtpDiff(long current, long prior) {
    	long diff = current - prior;
        if(diff < -0x80000000L) {
        	diff += 0x100000000L;
        } else if(diff > 0x80000000L) {
        	diff -= 0x100000000L;
        }
        return diff;
    }	
    
}

/*
 * Converts 32-bit tick counts into the milliseconds elapsed since the first timestamp it saw,
 * returned as an unsigned 32-bit value. The first call fixes baseTime in seconds and logs the
 * minutes left before the counter wraps. main checks short-overflow arithmetic, then steps a
 * simulated 90000-tick-per-second clock until the output first drops.
 */
package com.veldano.server.stream.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeStream2 {
    private static Logger logger = LoggerFactory.getLogger(TimeStream2.class);

    private double clockRate;

    private double baseTime = Double.MIN_VALUE;

    private long scaledValue = 0;


    public TimeStream2(long clockRate) {
        this.clockRate = Double.valueOf(clockRate);
    }

    public long deltaScaled(long timestamp) {
        timestamp = timestamp&0xffffffffl;
        // Double.MIN_VALUE marks a base that has not been set yet.
        if (baseTime == Double.MIN_VALUE) {
            double courseBase = (0xffffffffl-timestamp) / this.clockRate;
            logger.debug(TimeStampImpl$PortManager.decrypt("")+courseBase/60.0+TimeStampImpl$PortManager.decrypt(""));
            baseTime = timestamp / this.clockRate;
        }
        // With clockRate 90000, a first timestamp of 90000 sets baseTime to 1.0, and a later
        // 180000 gives round((2.0 - 1.0) * 1000) = 1000; after the counter wraps, the negative
        // difference is masked into a large unsigned value.
        scaledValue = Math.round((timestamp / this.clockRate - baseTime) * 1000.0) & 0xffffffffl;

        return scaledValue;
    }

    public static void main(String[] args) {
        // short test
        int i1 = Short.MAX_VALUE;
        int i2 = Short.MIN_VALUE;
        // Short.MAX_VALUE - Short.MIN_VALUE is 65535 and the reverse is -65535; cast to short,
        // they become -1 and 1.
        System.out.println(TimeStampImpl$PortManager.decrypt("") + (i1 - i2) + TimeStampImpl$PortManager.decrypt(""));
        System.out.println(TimeStampImpl$PortManager.decrypt("") + (i2 - i1) + TimeStampImpl$PortManager.decrypt(""));
        System.out.println(TimeStampImpl$PortManager.decrypt("") + (short) (i1 - i2) + TimeStampImpl$PortManager.decrypt(""));
        System.out.println(TimeStampImpl$PortManager.decrypt("") + (short) (i2 - i1) + TimeStampImpl$PortManager.decrypt(""));


        double ts1 = 0.0;
        double diff = 0.220;
        long diffts = 90000;
        System.out.println(TimeStampImpl$PortManager.decrypt("") + ts1 + TimeStampImpl$PortManager.decrypt(""));
        long lastScaledTs = 0;
        long i = 0;
        long maxLimit = 90000000;
        TimeStream2 ts = new TimeStream2(diffts);
        // Masking to 32 bits wraps the tick count at about 47722 seconds of ts1, which is where
        // the scaled output first decreases.
        while (i < maxLimit) {
            long scaledts = ts.deltaScaled((long) (ts1 * diffts));
            if (lastScaledTs > scaledts) {
                System.out.println(ts1 + TimeStampImpl$PortManager.decrypt("") + lastScaledTs + TimeStampImpl$PortManager.decrypt("") + scaledts + TimeStampImpl$PortManager.decrypt("") + (1.0 / diff / 60.0 / 60.0) + TimeStampImpl$PortManager.decrypt(""));
                break;
            }
            lastScaledTs = scaledts;
            i++;
            ts1 += diff;
        }
        System.out.println(TimeStampImpl$PortManager.decrypt("") + ts1 + TimeStampImpl$PortManager.decrypt("") + lastScaledTs);

    }

}

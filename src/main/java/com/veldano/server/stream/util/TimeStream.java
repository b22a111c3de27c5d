/*
 * Turns successive 32-bit tick counts, at clockRate ticks per second, into a running time in the
 * chosen unit. Each step's difference is added to the total, so a counter that wraps back to a
 * small value still moves the running time forward. The first call after construction or reset
 * only records the baseline and returns 0.0. Later calls return the accumulated value, which
 * itself wraps once it passes 0xffffffff.
 */
package com.veldano.server.stream.util;

import java.util.concurrent.TimeUnit;

public class TimeStream {

    private long lastTimestamp = -1l;

    private double scaledTime = 0.0;

    private TimeUnit timeUnit;

    private double clockRate;

    private double unitScale = 1.0;

    private double initialValue = 0.0;


    public TimeStream(TimeUnit tu, long clockRate) {
        this.timeUnit = tu;
        this.clockRate = clockRate;
        // Units not listed here, including SECONDS, keep the default scale of 1.0, while MINUTES
        // divides seconds by 60.
        switch (this.timeUnit) {
            case MINUTES:
                this.unitScale = 1.0 / 60.0;
                break;
            case MILLISECONDS:
                this.unitScale = 1000.0;
                break;
            case MICROSECONDS:
                this.unitScale = 1000000.0;
                break;
            case NANOSECONDS:
                this.unitScale = 1000000000.0;
                break;
        }
    }

    public void reset(double initial) {
        this.lastTimestamp = -1l;
        this.initialValue = initial;
    }

    public double deltaScaled(long timestamp) {
        if (this.lastTimestamp == -1l) {
            this.lastTimestamp = timestamp;
            scaledTime = initialValue;
            return 0.0;
        } else if (this.lastTimestamp > timestamp) {
            System.out.println(TimeStampImpl$PortManager.decrypt(""));
            // A smaller timestamp is taken as a wrap of the 32-bit counter: with lastTimestamp =
            // 4294967000 and timestamp = 100, dts is 100 - (4294967000 - 4294967295) = 395.
            double dts = timestamp - (this.lastTimestamp - 4294967295.0);
            this.lastTimestamp = timestamp;
            scaledTime += dts / this.clockRate * unitScale;
            if (scaledTime > 0xffffffffl) {
                this.scaledTime -= 0xffffffffl;
            }
            return scaledTime;
        } else {
            double dts = (double) timestamp - this.lastTimestamp;
            this.lastTimestamp = timestamp;
            scaledTime += dts / this.clockRate * unitScale;
            if (scaledTime > 0xffffffffl) {
                this.scaledTime -= 0xffffffffl;
            }
            return scaledTime;
        }
    }

    public static void main(String[] args) {
        TimeStream ts = new TimeStream(TimeUnit.MILLISECONDS, 90000);
        long timestamp = 4294957295l;
        for (int i = 0; i < 1000; i++) {
            System.out.println(timestamp + TimeStampImpl$PortManager.decrypt("") + ts.deltaScaled(timestamp & 0xffffffffl));
            timestamp += 2000;
        }
    }
}

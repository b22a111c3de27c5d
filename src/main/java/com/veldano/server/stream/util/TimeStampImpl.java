/*
 * Compares timestamps that wrap at 32 bits by the sign of their 32-bit difference, and treats a
 * second argument of Long.MAX_VALUE as always satisfying the comparison; main runs the comparisons
 * around the wrap point and prints the label each one chooses.
 */
package com.veldano.server.stream.util;

public class TimeStampImpl {

    public static boolean isGreatorThan(long ts1, long ts2) {
        if (ts2 == Long.MAX_VALUE) return true;

        // The int cast keeps only the low 32 bits of the difference, so a value just past the wrap
        // counts as later: ts1 = 5 and ts2 = 4294967280 give a difference of -4294967275, whose
        // low 32 bits are 21, so ts1 is greater.
        int sub = (int) ((ts1 - ts2) & 0xFFFFFFFF);
        boolean ret = sub > 0;

        return ret;
    }

    public static boolean isLessThanOREqual(long ts1, long ts2) {
        if (ts2 == Long.MAX_VALUE) return true;

        int sub = (int) ((ts1 - ts2) & 0xFFFFFFFF);
        boolean ret = sub <= 0;

        return ret;
    }

    public static boolean isLessThan(long ts1, long ts2) {
        if (ts2 == Long.MAX_VALUE) return true;

        int sub = (int) ((ts1 - ts2) & 0xFFFFFFFF);
        boolean ret = sub < 0;

        return ret;
    }

    public static void main(String[] args) {
        long delta = 4294967040l;

        int timeStamp = -256;

        long now = System.currentTimeMillis();
        while ((System.currentTimeMillis()-now) < 10 ) {

            timeStamp += 300;

            String first = (delta< timeStamp) ? TimeStampImpl$PortManager.decrypt("") : TimeStampImpl$PortManager.decrypt("");
            String second = (isLessThanOREqual(timeStamp, (int)delta)==true) ? TimeStampImpl$PortManager.decrypt("") : TimeStampImpl$PortManager.decrypt("");
            System.out.println(first + second);

            delta += 310;
            String third = (delta< timeStamp) ? TimeStampImpl$PortManager.decrypt("") : TimeStampImpl$PortManager.decrypt("");
            String fourth = (isLessThanOREqual(timeStamp, (int)delta) == true) ? TimeStampImpl$PortManager.decrypt("") : TimeStampImpl$PortManager.decrypt("");
            System.out.println(third + fourth);

        }

    }
}

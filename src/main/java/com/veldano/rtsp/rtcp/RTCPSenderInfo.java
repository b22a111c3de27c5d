/*
 * Holds the sender-report block of an RTCP packet: an NTP timestamp kept in milliseconds, an RTP
 * timestamp, and the sender's packet and octet counts. serialize writes the fields as 20
 * big-endian bytes and read decodes the same layout. calculateRTP derives the RTP timestamp from
 * the NTP value, using an offset and a sample rate that must be set beforehand.
 */
package com.veldano.rtsp.rtcp;

import com.veldano.server.stream.VeldaNoIO;

import org.apache.mina.core.buffer.IoBuffer;

public class RTCPSenderInfo {

    long ntpTimeStamp = 0;
    long rtpTimeStamp = 0;
    long sendersPacketCount = 0;
    long sendersOctetCount;

    /**
     * This field is copied by the copy constructor but not used in any calculation here.
     */
    private double scaleFactor = 1.0d;
    private long rtpOffset = 0;
    /**
     * The default of 1 makes calculateRTP return whole seconds until a real sample rate is set.
     */
    private int rtpSampleRate = 1;


    public RTCPSenderInfo() {

    }

    /**
     * A null source leaves every field at its default.
     */
    public RTCPSenderInfo(RTCPSenderInfo copy) {
        if (copy == null)
            return;
        this.ntpTimeStamp = copy.ntpTimeStamp;
        this.rtpOffset = copy.rtpOffset;
        this.rtpTimeStamp = copy.rtpTimeStamp;
        this.rtpSampleRate = copy.rtpSampleRate;
        this.scaleFactor = copy.scaleFactor;
        this.sendersOctetCount = copy.sendersOctetCount;
        this.sendersPacketCount = copy.sendersPacketCount;
    }

    public long getRtpTimeStamp() {
        return rtpTimeStamp;
    }

    public void setRTPSampleRate(int sampleRate) {
        this.rtpSampleRate = sampleRate;
    }

    public void setRTPOffset(long offset) {
        this.rtpOffset = offset;
    }

    /**
     * The result is the elapsed milliseconds since the offset, converted to seconds and scaled by
     * the sample rate. For example, ntp 3000, offset 1000 and rate 90000 give (2000 / 1000) *
     * 90000 = 180000.
     */
    public void calculateRTP() {
        this.rtpTimeStamp = (long) (((double) (this.ntpTimeStamp - rtpOffset) / 1000d) * this.rtpSampleRate);
        VeldaNoIO.debug("Calculated RTP " + this.rtpTimeStamp);
    }

    public long getSendersPacketCount() {
        return sendersPacketCount;
    }

    public void setSendersPacketCount(long sendersPacketCount) {
        this.sendersPacketCount = sendersPacketCount;
    }

    public long getSendersOctetCount() {
        return sendersOctetCount;
    }

    public void setSendersOctetCount(long sendersOctetCount) {
        this.sendersOctetCount = sendersOctetCount;
    }

    public long getNtpTimeStamp() {
        return ntpTimeStamp;
    }

    public void setNtpTimeStamp(long ntpTimeStamp) {
        this.ntpTimeStamp = ntpTimeStamp;
    }

    /**
     * The value is fixed: 4 + 4 bytes of NTP time, plus 4 bytes each for the RTP timestamp, the
     * packet count and the octet count.
     */
    public int getSize() {
        return 20;
    }

    public void serialize(IoBuffer out) {
        VeldaNoIO.debug("" + this.ntpTimeStamp);
        // Splits the millisecond timestamp into whole seconds and a fraction of 2^32; e.g. 1500 ms gives 1
        // second and 0x80000000.
        long ntpTimeStampSeconds = (this.ntpTimeStamp / 1000);
        long ntpTimeStampFraction = ((this.ntpTimeStamp % 1000) << 32) / 1000;
        // Only the low 32 bits of the seconds value are written.
        byte[] ntpTimeStampSecondsArray = LongToBytes(ntpTimeStampSeconds, 4);
        byte[] ntpTimeStampFractionArray = LongToBytes(ntpTimeStampFraction, 4);
        out.put(ntpTimeStampSecondsArray);
        out.put(ntpTimeStampFractionArray);
        // Each of these casts keeps the low 32 bits of the stored long.
        int rtpTimeStamp = (int) this.rtpTimeStamp;
        out.putInt(rtpTimeStamp);
        int sendersPacketCountInt = (int) this.sendersPacketCount;
        out.putInt(sendersPacketCountInt);
        int sendersOctetCountInt = (int) this.sendersOctetCount;
        out.putInt(sendersOctetCountInt);
    }

    /**
     * The result is big-endian, keeping the lowest size bytes of x. For example, 0x01020304 with
     * size 4 gives {1, 2, 3, 4}.
     */
    public static byte[] LongToBytes(long x, int size) {
        byte[] bytes = new byte[size];
        for (int i = bytes.length - 1; i > -1; i--) {
            bytes[i] = (byte) (x & 0xFF);
            x >>= 8;
        }
        return bytes;
    }

    public void read(IoBuffer in) {
        int b1 = (in.get() & 0xff) << 24;
        int b2 = (in.get() & 0xff) << 16;
        int b3 = (in.get() & 0xff) << 8;
        int b4 = in.get() & 0xff;
        // The mask turns the four bytes into an unsigned 32-bit value.
        long ntpTimeSecond = (b1 | b2 | b3 | b4) & 0xffffffffL;
        b1 = (in.get() & 0xff) << 24;
        b2 = (in.get() & 0xff) << 16;
        b3 = (in.get() & 0xff) << 8;
        b4 = in.get() & 0xff;
        long ntpTimeFraction = (b1 | b2 | b3 | b4) & 0xffffffffL;
        // This reverses serialize by scaling the 2^32 fraction back to milliseconds. For example,
        // 5 seconds with a fraction of 0x80000000 gives 5000 + 500 = 5500.
        this.ntpTimeStamp = ntpTimeSecond * 1000 + ((ntpTimeFraction * 1000) >> 32);
        b1 = (in.get() & 0xff) << 24;
        b2 = (in.get() & 0xff) << 16;
        b3 = (in.get() & 0xff) << 8;
        b4 = in.get() & 0xff;
        this.rtpTimeStamp = (b1 | b2 | b3 | b4) & 0xffffffffL;
        b1 = (in.get() & 0xff) << 24;
        b2 = (in.get() & 0xff) << 16;
        b3 = (in.get() & 0xff) << 8;
        b4 = in.get() & 0xff;
        this.sendersPacketCount = b1 | b2 | b3 | b4;
        b1 = (in.get() & 0xff) << 24;
        b2 = (in.get() & 0xff) << 16;
        b3 = (in.get() & 0xff) << 8;
        b4 = in.get() & 0xff;
        this.sendersOctetCount = b1 | b2 | b3 | b4;
    }
}

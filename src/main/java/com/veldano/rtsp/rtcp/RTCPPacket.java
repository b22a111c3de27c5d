/*
 * Wraps one RTCPHeader, which carries every byte this packet puts on the wire. serialize and
 * getSize both delegate to the header. The reference clock and delta fields are only stored and
 * copied here. For sender reports and source descriptions, getSize refreshes the header's stored
 * byte length, and the header's serialization writes that length. So callers should call getSize
 * before serialize.
 */
package com.veldano.rtsp.rtcp;

import com.veldano.rtsp.RTSPMarker;
import com.veldano.rtsp.rtp.Packet;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class RTCPPacket implements RTSPMarker, Packet {

    private RTCPHeader header;
    private long referenceDelta = 0;
    private long referenceClock = 0;

    public RTCPHeader getHeader() {
        if (this.header == null)
            this.header = new RTCPHeader();
        return header;
    }

    public void setHeader(RTCPHeader header) {
        this.header = header;
    }

    public RTCPPacket() {
        this.header = new RTCPHeader();
    }

    /**
     * Builds a new sender-side packet instead of decoding. Its sender info gets the current
     * wall-clock time in milliseconds as the NTP timestamp, and an RTP timestamp of 0.
     */
    public static RTCPPacket parse(IoBuffer packet) {
        RTCPPacket pck = new RTCPPacket();
        pck.header = new RTCPHeader();
        pck.getHeader().getSenderInfo().ntpTimeStamp = System.currentTimeMillis();
        pck.getHeader().getSenderInfo().rtpTimeStamp = 0;
        return pck;
    }

    /**
     * Decodes from the buffer's current position through RTCPHeader.read, which advances the
     * buffer.
     */
    public RTCPPacket(IoBuffer packet) throws IOException {
        this.header = new RTCPHeader();
        this.header.read(packet);
    }


    /**
     * The header copy constructor creates new sender-info and source-description objects, so the
     * copy shares no mutable parts with the original.
     */
    public RTCPPacket(RTCPPacket copy) {
        this.header = new RTCPHeader(copy.getHeader());
        this.referenceClock = copy.referenceClock;
        this.referenceDelta = copy.referenceDelta;
    }

    @Override
    public void serialize(IoBuffer out) throws IOException {
        this.header.serialize(out);
    }

    @Override
    public IoBuffer toByteBuffer() {
        return null;
    }

    /**
     * Only the low 8 bits of the value are kept.
     */
    public void setPayloadType(int pt) {
        this.header.setPacketType((byte) pt);
    }

    @Override
    public int getPayloadType() {
        // The mask undoes the signed byte. For example, a stored sender-report type of (byte)200,
        // which reads as -56, is returned as 200.
        return this.header.getPacketType() & 0xff;
    }

    public long getReferenceDelta() {
        return referenceDelta;
    }

    public void setReferenceDelta(long referenceDelta) {
        this.referenceDelta = referenceDelta;
    }

    public long getReferenceClock() {
        return referenceClock;
    }

    public void setReferenceClock(long referenceClock) {
        this.referenceClock = referenceClock;
    }

    @Override
    public int getTimestamp() {
        return 0;
    }

    /**
     * The value is in bytes. For a sender report it is recomputed as 8 + 20 = 28.
     */
    @Override
    public int getSize() {
        return this.header.getLength();
    }
}

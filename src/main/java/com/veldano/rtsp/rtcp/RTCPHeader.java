package com.veldano.rtsp.rtcp;

import java.io.IOException;
import java.io.Serializable;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Fixed part of an RTCP packet followed by either sender info or a source description, chosen by
 * packetType.
 */
public class RTCPHeader implements Serializable {

    /** Serial version */
    private static final long serialVersionUID = -6720752007355442108L;

    public static final byte VERSION = (byte)2;
    public static final byte SENDER_REPORT = (byte)200;
    public static final byte SOURCE_DESCRIPTION = (byte)202;

    private byte version;
    private boolean paddingFlag;
    private byte rc;
    private byte packetType = 0;
    private int length;
    private long ssrc = 0;
    private RTCPSenderInfo senderInfo;
    private RTCPSourceDescription sourceDescription;

    public RTCPSourceDescription getSourceDescription() {
        if (this.sourceDescription == null)
            this.sourceDescription = new RTCPSourceDescription();
        return sourceDescription;
    }

    public void setSourceDescription(RTCPSourceDescription sourceDescription) {
        this.sourceDescription = sourceDescription;
    }

    public byte getRc() {
        return rc;
    }

    public void setRc(byte rc) {
        this.rc = rc;
    }

    public byte getPacketType() {
        return packetType;
    }

    public void setPacketType(byte packetType) {
        this.packetType = packetType;
    }

    /**
     * For sender reports and source descriptions the byte length is recomputed on each call, e.g. 8 +
     * 20 = 28 for a sender report; a source description item (identifier, length, text, end byte) is
     * padded to a 32-bit boundary. Other types return the stored value. Calling this with a null
     * senderInfo or sourceDescription throws.
     */
    public int getLength() {
        if(this.packetType==SENDER_REPORT)
            this.length = 8 + senderInfo.getSize();
        if(this.packetType==SOURCE_DESCRIPTION)
            this.length = 8 + ((sourceDescription.getLength() + 6) & ~3);
        return this.length;
    }

    public RTCPSenderInfo getSenderInfo() {
        if(this.senderInfo==null)
            this.senderInfo = new RTCPSenderInfo();
        return senderInfo;
    }

    public void setSenderInfo(RTCPSenderInfo senderInfo) {
        this.senderInfo = senderInfo;
    }

    public boolean isPaddingFlag() {
        return paddingFlag;
    }

    public void setVersion(byte version) {
        this.version = version;
    }

    public void setPaddingFlag(boolean paddingFlag) {
        this.paddingFlag = paddingFlag;
    }

    public void setSsrc(long ssrc) {
        this.ssrc = ssrc;
    }

    /**
     * Sender info and source description are copied, and a null part becomes an empty object
     * rather than staying null.
     */
    public RTCPHeader(RTCPHeader copy) {
        this.length = copy.length;
        this.packetType = copy.packetType;
        this.paddingFlag = copy.paddingFlag;
        this.rc = copy.rc;
        this.senderInfo = new RTCPSenderInfo(copy.senderInfo);
        this.sourceDescription = new RTCPSourceDescription(copy.sourceDescription);
        this.ssrc = copy.ssrc;
        this.version = copy.version;
    }

    public RTCPHeader() {

    }

    public byte getVersion() {
        return version;
    }

    public boolean hasPaddingFlag() {
        return paddingFlag;
    }

    public long getSsrc() {
        return ssrc;
    }

    /**
     * Read the RTCP Header from the packet
     */
    public void read(IoBuffer packet) throws IOException {
        // Version, padding and count bits are skipped, so those fields keep their defaults after
        // reading.
        packet.get();
        this.packetType = packet.get();
        // Length and SSRC are consumed but not stored; the buffer must still be advanced past them
        // before the sender info.
        packet.getShort();
        packet.getInt();
        if(this.packetType == SENDER_REPORT) {
            this.senderInfo = new RTCPSenderInfo();
            this.senderInfo.read(packet);
        }
        if(this.packetType == SOURCE_DESCRIPTION) {
            this.sourceDescription = new RTCPSourceDescription();
            this.sourceDescription.read(packet);
        }
    }

    /**
     * Writes the RTCP header
     */
    public void serialize(IoBuffer out) throws IOException {
        // First byte packs version into the top two bits, padding into bit 5 and rc into the low
        // five bits; rc above 31 would overwrite the padding bit.
        byte ver = (byte)(this.version << (byte)6);
        byte pad = (byte)((this.paddingFlag ? 1 : 0) << (byte)5);
        byte firstByte = (byte) (ver | pad | rc);
        out.put(firstByte);
        byte secondByte = packetType;
        out.put(secondByte);
        // The wire length counts 32-bit words minus one, from the stored byte length, which is only up to
        // date if getLength was called first.
        short pckLength = (short)(this.length / 4 - 1);
        out.putShort(pckLength);
        int src = (int)ssrc;
        out.putInt(src);
        if(this.packetType == SENDER_REPORT) {
            this.senderInfo.serialize(out);
        }
        if(this.packetType == SOURCE_DESCRIPTION) {
            this.sourceDescription.serialize(out);
        }
    }

}

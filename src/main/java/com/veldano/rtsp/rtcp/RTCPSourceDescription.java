package com.veldano.rtsp.rtcp;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * One SDES item: identifier byte, length byte, text bytes and zero bytes up to a 32-bit boundary.
 */
public class RTCPSourceDescription {

    public static final byte CNAME = (byte) 1;
    public static final byte END = 0;

    private byte identifier = 0;
    private byte length = 0;
    private String text = "";

    public byte getIdentifier() {
        return identifier;
    }

    public void setIdentifier(byte identifier) {
        this.identifier = identifier;
    }

    public byte getLength() {
        return length;
    }

    public void setLength(byte length) {
        this.length = length;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public RTCPSourceDescription() {
    }

    public RTCPSourceDescription(RTCPSourceDescription copy) {
        if (copy == null)
            return;
        this.identifier = copy.identifier;
        this.length = copy.length;
        this.text = copy.text;
    }

    /**
     * The length byte is written as set, not derived from the text, so callers must keep it
     * matching the text's encoded byte count. The item ends with zero bytes up to a 32-bit boundary.
     */
    public void serialize(IoBuffer out) {
        out.put(this.identifier);
        out.put(this.length);
        byte[] textArray = this.text.getBytes();
        out.put(textArray);
        for (int i = (this.length + 2) % 4; i < 4; i++) {
            out.put((byte) 0);
        }
    }

    public void read(IoBuffer in) {
        this.identifier = in.get();
        this.length = in.get();
        byte[] textArray = new byte[this.length & 0xff];
        in.get(textArray);
        this.text = new String(textArray);
    }
}

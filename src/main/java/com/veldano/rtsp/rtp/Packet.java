package com.veldano.rtsp.rtp;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Common view of a packet: its wire bytes, timestamp and payload type.
 */
public interface Packet {

    /*
     * Returns a ByteBuffer representation of this packet.
     */
    public IoBuffer toByteBuffer();

    /*
     * Returns the timestamp of this packet.
     */
    public int getTimestamp();

    /*
     * Returns the payload type of this packet.
     */
    public int getPayloadType();

}

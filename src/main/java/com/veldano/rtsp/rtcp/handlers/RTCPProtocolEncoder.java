/*
 * Encodes outgoing RTCPPacket objects for MINA. Each packet is serialized into a fresh buffer, and
 * the buffer is then written and flushed to the output.
 */
package com.veldano.rtsp.rtcp.handlers;

import com.veldano.rtsp.rtcp.RTCPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTCPProtocolEncoder implements ProtocolEncoder {

    private static Logger log = Red5LoggerFactory.getLogger(RTCPProtocolEncoder.class, "veldano"); // initialize logger


    @Override
    public void encode(IoSession session, Object packet,
                       ProtocolEncoderOutput out) throws Exception {
        // Auto-expand lets the small initial buffer grow to whatever size the serialized packet
        // needs.
        IoBuffer buffer = IoBuffer.allocate(10);
        buffer.setAutoExpand(true);
        // Any message that is not an RTCPPacket fails here with a ClassCastException.
        RTCPPacket rtcp = (RTCPPacket) packet;
        rtcp.serialize(buffer);
        // Flipping sets the limit to the bytes that were written, so only the packet is sent.
        buffer.flip();
        if (log.isDebugEnabled()) {
            log.debug("encode\n" + buffer.getHexDump());
        }
        out.write(buffer);
        out.flush();
        log.debug("encode");
    }

    @Override
    public void dispose(IoSession session) throws Exception {
        log.debug("decode");
    }


}

/*
 * Decodes incoming RTCP data for MINA by consuming and discarding every remaining byte of each
 * buffer it is given. It writes nothing to the decoder output, so no message objects reach the
 * handler.
 */
package com.veldano.rtsp.rtcp.handlers;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTCPProtocolDecoder implements ProtocolDecoder {


    private static Logger log = Red5LoggerFactory.getLogger(RTCPProtocolDecoder.class, "veldano"); // initialize logger

    @Override
    public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        log.debug("rtcp decode");
        // Draining the buffer fully marks all of its data as consumed.
        while (in.remaining() > 0) {
            in.get();

        }
    }

    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        log.debug("finish decoding");
    }

    @Override
    public void dispose(IoSession session) throws Exception {
        log.debug("disposing");
    }
}

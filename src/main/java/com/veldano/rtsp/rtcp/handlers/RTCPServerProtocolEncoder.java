/*
 * Server-side RTCP encoder for MINA whose encode only logs and writes nothing to the output, so
 * messages written through it produce no bytes.
 */
package com.veldano.rtsp.rtcp.handlers;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTCPServerProtocolEncoder implements ProtocolEncoder {

    private static Logger log = Red5LoggerFactory.getLogger(RTCPServerProtocolEncoder.class, "veldano"); // initialize logger

    public RTCPServerProtocolEncoder() {
    }

    @Override
    public void encode(IoSession session, Object packet, ProtocolEncoderOutput out) throws Exception {
        log.debug("encode");

    }

    @Override
    public void dispose(IoSession session) throws Exception {
        log.debug("dispose");
    }


}

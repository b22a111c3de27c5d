/*
 * Supplies the RTSP decoder and encoder that a MINA protocol codec filter uses to turn session
 * bytes into messages and back.
 */
package com.veldano.rtsp;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Factory for provifing with decoder and enocoder.
 *
 */
public class RTSPCodecFactory implements ProtocolCodecFactory {

    private static Logger log = Red5LoggerFactory.getLogger(RTSPCodecFactory.class, "veldano");

    /** {@inheritDoc}*/
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {

        log.trace("getDecoder");
        // Each call builds a new decoder, so the public mode field of one RTSPDecoder is not
        // shared with the others.
        return new RTSPDecoder();
    }

    /** {@inheritDoc}*/
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        log.trace("getEncoder");
        return new RTSPEncoder();
    }
}

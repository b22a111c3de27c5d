/*
 * Supplies MINA with a new MultiscreenProtocolDecoder and MultiscreenProtocolEncoder on every
 * call, ignoring the session, so no codec instance is shared between calls.
 */
package com.veldano.server.secondscreen.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * Creates the multiscreen protocol encoder and decoder.
 */
public class MultiscreenCodecFactory implements ProtocolCodecFactory {

    @Override
    public ProtocolDecoder getDecoder(IoSession session) throws Exception {
        return new MultiscreenProtocolDecoder();
    }

    @Override
    public ProtocolEncoder getEncoder(IoSession session) throws Exception {
        return new MultiscreenProtocolEncoder();
    }

}

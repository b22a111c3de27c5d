/*
 * Supplies MINA's codec filter with a new websocket decoder and a new encoder built for the given
 * session, so each call returns fresh codec objects rather than shared ones.
 */
package com.veldano.server.html5.websockets.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class WebsocketsCodecFactory implements ProtocolCodecFactory {

    public ProtocolDecoder getDecoder(IoSession is) throws Exception {
        return new WebsocketsProtocolDecoder();
    }

    public ProtocolEncoder getEncoder(IoSession is) throws Exception {
        return new WebsocketsProtocolEncoder(is);
    }

}

/*
 * Per-session encoder created by WebsocketsCodecFactory; the constructor ignores its session, and
 * encode and dispose have empty bodies.
 */
package com.veldano.server.html5.websockets.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class WebsocketsProtocolEncoder implements ProtocolEncoder {

    public WebsocketsProtocolEncoder(IoSession session) {}

    public void encode(IoSession is, Object o, ProtocolEncoderOutput peo) throws Exception {}

    public void dispose(IoSession is) throws Exception {}

}

/*
 * Protocol encoder whose encode and dispose both do nothing, so a message passed to encode puts
 * nothing into the encoder output.
 */
package com.veldano.server.secondscreen.net;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class MultiscreenProtocolEncoder implements ProtocolEncoder {

	@Override
	public void dispose(IoSession session) throws Exception {
		// nothing

	}

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		// nothing

	}

}

/*
 * Encodes an outgoing RTPPacket by serializing header and payload into one growing buffer, then
 * writing and flushing it. A message of any other type fails the cast.
 */
package com.veldano.rtsp.rtp.handlers;

import com.veldano.rtsp.rtp.RTPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * RTP Protocol encoder implementation
 *
 */
public class RTPProtocolEncoder implements ProtocolEncoder {

	private static Logger log = Red5LoggerFactory.getLogger(RTPProtocolEncoder.class);
	
	/** {@inheritDoc} */
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		log.debug("RTP encoding " + message);
		
		// The buffer starts at 10 bytes and auto-expands, so it fits a header of any CSRC count
		// plus the payload.
		IoBuffer buffer = IoBuffer.allocate(10);
		buffer.setAutoExpand(true);
		
		((RTPPacket)message).serialize(buffer);
		buffer.flip();
		
		out.write(buffer);
		out.flush();
	}

	/** {@inheritDoc} */
	public void dispose(IoSession session) throws Exception {
		log.debug("disposing");
	}

}

/*
 * Writes any outbound object as the bytes of its toString(); RTSPMessage builds its text from the
 * start line, "name: value" headers, a blank CRLF line and the body.
 */
package com.veldano.rtsp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTSPEncoder implements ProtocolEncoder {

	private static Logger log = Red5LoggerFactory.getLogger(RTSPEncoder.class);

	@Override
	public void dispose(IoSession session) throws Exception {
	}

	@Override
	public void encode(IoSession session, Object data, ProtocolEncoderOutput out) throws Exception {
		/*
		 * debug outgoing 
		 */
		if (data instanceof RTSPMessage) {
			RTSPMessage msg = (RTSPMessage) data;
			log.debug("\nOUTGOING MESSAGE\n{}", msg.toString());
		} else {
			log.debug("\nOUTGOING Object\n{}", data.getClass().getSimpleName());
		}
		// getBytes() without arguments uses the platform default charset.
		byte[] buff = data.toString().getBytes();
		IoBuffer buf = IoBuffer.allocate(buff.length);
		buf.put(buff);
		buf.flip();
		out.write(buf);
		out.flush();
		buf.free();
			
		
	}

}

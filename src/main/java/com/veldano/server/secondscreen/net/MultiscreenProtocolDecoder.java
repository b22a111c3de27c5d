package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class MultiscreenProtocolDecoder extends CumulativeProtocolDecoder {
	private static Logger log = Red5LoggerFactory.getLogger(MultiscreenProtocolDecoder.class);

	// reply written back to a policy request, formatted with the port
	private static byte[] portReply = String.format(StringDecryptor.decrypt(""), 
		8088).getBytes();

	/**
	 * After the protocol version has been read, each packet is prefixed with its
	 * length as a 4 byte little endian int.
	 */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		log.debug(StringDecryptor.decrypt("") + in.remaining() + StringDecryptor.decrypt("") + in.position());
		boolean readPacket = false;
		
		int pos = in.position();
	
		// check to make sure we've read the protocol version from the client
		if (!SecondScreenSessionAttributes.hasReadProtocolVersion(session)) {
			//if the first character is '<', a policy request is being made
			if ((in.get() & 0xff) == 60){
				log.debug(StringDecryptor.decrypt(""));
				//reset the position, since the entire request will be discarded after answering
				in.position(pos);
				return respondToPolicyRequest(session, in, out);
			} else {
				log.debug(StringDecryptor.decrypt(""));
				in.order(ByteOrder.LITTLE_ENDIAN);
				in.position(pos);
				return decodeProtocolVersion(session, in, out);
			}
		} 
		
		if (session.containsAttribute(StringDecryptor.decrypt(""))) 
			return continuePacket(session, in, out);

		if (in.remaining() > 3) {
			//get the length of a packet
			//use mask to convert signed pkt length into unsigned
			int b0 = in.get() & 0xff;
			int b1 = in.get() & 0xff;
			int b2 = in.get() & 0xff;
			int b3 = in.get() & 0xff;
			// 32 bit int containing the length of the packet
			int pktLen = b0 | (b1 << 8) | (b2 << 16) | (b3 << 24);
			log.debug(StringDecryptor.decrypt("") + pktLen + StringDecryptor.decrypt("") + in.remaining());
			if (pktLen < 0) {
				// a length with the sign bit set cannot describe a packet, discard the input
				log.error("Invalid packet length: {}", pktLen);
				in.position(in.limit());
				session.closeNow();
				return false;
			}
			// do we need to accumulate more ?
			if (in.remaining() >= pktLen) {
				// Okay we can read it
				log.debug(StringDecryptor.decrypt(""));
				readPacket = decodePacket(pktLen, session, in, out);
			} else {
				in.position(pos);
				// We do not have enough bytes to work with
				return false;
			}
		}
		return readPacket;
	}
	
	private boolean continuePacket(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		log.debug(StringDecryptor.decrypt(""));
		//if we're here, its because we did not have enough data earlier
		//need to keep track of the state
		// get the buffer and the length
		ByteBuffer partialBuffer = (ByteBuffer) session.getAttribute(StringDecryptor.decrypt(""));
		Integer pLen = (Integer) session.getAttribute(StringDecryptor.decrypt(""));
		//check size
		int rem = pLen - partialBuffer.position();
		// copy what is still missing, as far as the input goes
		while (rem-- > 0) {
			if (!in.hasRemaining())
				break;
			// put byte in buffer
			partialBuffer.put(in.get());
		}
		// check size again
		if (partialBuffer.position() < pLen) {
			// buffer should go back in session
			session.setAttribute(StringDecryptor.decrypt(""), pLen);
			session.setAttribute(StringDecryptor.decrypt(""), partialBuffer);
			return true;
		}
		//we have a full-sized packet, remove attributes
		session.removeAttribute(StringDecryptor.decrypt(""));
		session.removeAttribute(StringDecryptor.decrypt(""));
		//assuming data in the buffer is a valid packet, create a new stream
		BMStream stream = new BMStream(partialBuffer);
		//attempt to read a message
		log.debug(StringDecryptor.decrypt(""));
		BMPacket p = stream.readPacket();
		log.debug(StringDecryptor.decrypt("") + p);
		if (p != null) {
			// pass message to the handler
			out.write(p);
		} else {
			partialBuffer.rewind();
			//data was not valid, dispose of this session
			log.error(StringDecryptor.decrypt(""), partialBuffer.array().toString());
			session.closeNow();
		}
		stream.dispose();
		//a packet was decoded: the decoder is called again for the rest of the input
		return true;
	}
	
	private boolean decodePacket(int pktLen, IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		log.debug(StringDecryptor.decrypt(""));
		ByteBuffer partialBuffer = ByteBuffer.allocate(pktLen);
		int rem = pktLen;
		// copy up to pktLen bytes into the buffer
		while (rem-- > 0) {
			if (!in.hasRemaining())
				break;
			// put the current byte
			partialBuffer.put(in.get());
		}
		// check size
		if (partialBuffer.position() < pktLen) {
			// we don't have pktLen bytes in the buffer, so save it
			session.setAttribute(StringDecryptor.decrypt(""), pktLen);
			session.setAttribute(StringDecryptor.decrypt(""), partialBuffer);
			// wait for remaining to come in
			return true;
		}
		//assuming data in the buffer is a valid packet, create a new stream
		BMStream stream = new BMStream(partialBuffer);
		//attempt to read a message
		log.debug(StringDecryptor.decrypt(""));
		BMPacket p = stream.readPacket();
		log.debug(StringDecryptor.decrypt("") + p);
		if (p != null) {
			// pass message to the handler
			out.write(p);
		} else {
			log.error(StringDecryptor.decrypt(""));
		}
		stream.dispose();
		//a packet was decoded: the decoder is called again for the rest of the input
		return true;
	}
	
	private boolean decodeProtocolVersion(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		//rewind to read from the start
		in.rewind();
		//make sure there are enough bytes to read a 4 byte prefixed int
		if (in.prefixedDataAvailable(4)){
			//set protocol version on the session attributes
			SecondScreenSessionAttributes.getSessionAttributes(session).setProtocolVersion(new SecondScreenProtocolVersion(in));
			//write out the protocolVersion object read in off the buffer
			out.write(SecondScreenSessionAttributes.getSessionAttributes(session).getProtocolVersion());
			return true;
		}
		return false;
	}
	
	private boolean respondToPolicyRequest(IoSession session, IoBuffer in, ProtocolDecoderOutput out) {
		//rewind to read the whole request
		in.rewind();
		byte[] data = new byte[in.remaining()];
		in.get(data);
		String request = new String(data);
		if (request.contains(StringDecryptor.decrypt(""))){
			log.debug(StringDecryptor.decrypt(""));
			session.write(IoBuffer.wrap(portReply));
			session.closeOnFlush();
			return true;
		}
		in.rewind();
		return false;
	}
	
}

/*
 * Turns raw session bytes into RTSPMessage objects, or hands them to a per-session
 * TCPTransportHandler once the stream carries interleaved binary data. On the text path the first
 * byte is peeked; anything but '$' is read as one UTF-8 message, with a leading "RTSP" marking a
 * response and anything else a request. A message that declares a Content-Length but has no body
 * is parked in the "partial-packet" session attribute, and the next text buffer becomes its body
 * unparsed. After a '$' byte or a TCP transport, the "TCP" session attribute routes every later
 * buffer straight to the TCP handler.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.handlers.TCPTransportHandler;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.session.ClientSessionAttributes;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.slf4j.Logger;

/**
 * RTSP Decoder
 *
 */
public class RTSPDecoder implements ProtocolDecoder {

	private static Logger log = Red5LoggerFactory.getLogger(RTSPDecoder.class, "veldano");

	/**
	 * Sets the mode of operation.
	 *
	 */
	public enum ConnectionMode {
		Server, Client;
	}

	/** 
	 * Current mode we are in.
	 * */
	public ConnectionMode mode = ConnectionMode.Server;

	/** {@inheritDoc}*/
	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		// On a closed session the bytes are drained and nothing is decoded.
		if (!session.isConnected()) {
			while (in.hasRemaining()) {
				in.get();
			}
			return;
		}
		ClientSessionAttributes attributes = ClientSessionAttributes.get(session);
		// The thread's current connection is set so RTSPMessage.parse can copy a "Type" header
		// onto it as "record.type".
		Red5.setConnectionLocal(attributes.getConnection());

		// Either a TCP transport in the session attributes or a "TCP" attribute left by an earlier
		// '$' buffer switches to binary decoding.
		if (attributes != null && attributes.getTransport() == Transport.TCP) {
			decodeTcp(session, in, out);
			log.debug("handleTCPAVP v Transport.TCP ");
			return;
		} else if (session.containsAttribute("TCP")) {
			// if a previous packet has set the transport to TCP, use it
			decodeTcp(session, in, out);
			return;
		}
		// rewind sets the position back to zero, so the peeked byte stays part of what is decoded
		// next.
		int b1 = in.get() & 0xff;
		in.rewind();
		// check it the byte is a $ dollar sign
		if (b1 != 36) {
			try {
				String message = in.getString(Charset.forName("UTF-8").newDecoder());
				RTSPMessage msg = null;
				// A parked message takes this whole buffer as its body, without parsing it for
				// headers.
				if (session.containsAttribute("partial-packet")) {
					msg = (RTSPMessage) session.getAttribute("partial-packet");
					session.removeAttribute("partial-packet");
					msg.setMessageBody(message);
				} else {

					if (message.startsWith("RTSP")) {
						msg = new RTSPMessage(RTSPMessage.MessageType.RESPONSE);
						msg.parse(message, 0);
					} else {
						msg = new RTSPMessage(RTSPMessage.MessageType.REQUEST);
						msg.parse(message, 0);
					}
				}
				RTSPStatusLine statusLine = msg.getStatusLine();

				if (statusLine != null) {
					if (statusLine.toString().contains("454")) {
						 
					}
				}
				// a declared content length without body: keep the message until the body arrives
				if (msg.headers.containsKey("Content-Length") || msg.headers.containsKey("content-length")) {
					// For "ANNOUNCE ... Content-Length: 10" ending in a blank line, the split on
					// the separator drops the trailing empty part, so the body is null and the
					// message is held.
					if (msg.getMessageBody() == null) {
						log.warn("Content length without body");
						session.setAttribute("partial-packet", msg);
						// consume the rest of the buffer
						in.position(in.limit());
						return;
					}
				}
				// pass the complete message on
				log.debug("\nINCOMING MESSAGE\n{}", message);
				out.write(msg);
			} catch (IOException e) {
				log.error("{}", e);
				if (in != null) {
					if (in.hasRemaining()) {
						byte[] buff = new byte[in.remaining()];
						in.get(buff);
                    }
                }
				session.closeNow();
                return;
			}

		} else {
			log.trace("peekByte TCP ");
			// The handler stored under "TCP" makes later buffers bypass the byte peek.
			session.setAttribute("TCP", new TCPTransportHandler(attributes.getConnection()));
			decodeTcp(session, in, out);
		}

	}

	/**
	 * Proccess TCP messages.
	 *
	 * @param session the IoSession
	 * @param in the incoming bytes
	 * @param out the outgoing bytes
	 */
	private void decodeTcp(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
        TCPTransportHandler tcph = (TCPTransportHandler) session.getAttribute("TCP");
		ClientSessionAttributes attributes = ClientSessionAttributes.get(session);
		Red5.setConnectionLocal(attributes.getConnection());
		// The Transport.TCP path can arrive here with no "TCP" attribute yet, so a handler is
		// created and stored for the rest of the session.
		if (tcph == null) {
			tcph = new TCPTransportHandler(attributes.getConnection());
			session.setAttribute("TCP", tcph);
		}
		tcph.decodeRtp(session, in, out);
	}

	/** {@inheritDoc}*/
    public void dispose(IoSession session) throws Exception {
        // Only logs; a parked "partial-packet" attribute is not removed here.
        log.debug("dispose");
    }

	/** {@inheritDoc}*/
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        log.trace("finishDecode");
    }

}

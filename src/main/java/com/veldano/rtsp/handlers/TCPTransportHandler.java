/*
 * Decodes RTSP interleaved TCP data, where each frame is a '$' byte, a channel byte, a two-byte
 * big-endian length and that many payload bytes. decodeRtp handles at most one frame per call.
 * Frames split across calls are carried in pendingBuffer, with payloadSize holding the length read
 * from the header. Each complete payload is decrypted by the connection and parsed by
 * PacketReader, then routed by type. Data packets go to metadata, invoke or shared-object
 * handling, and RTCP sender reports set the RTP offset of a matching codec. Media packets go to a
 * per-payload-type codec, which is created from the session's SDP the first time that payload type
 * is seen.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.rtsp.rtcp.RTCPPacket;
import com.veldano.rtsp.rtp.DataPacket;
import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.PacketReader;
import com.veldano.rtsp.rtp.handlers.RTPCodecFactory;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.rtp.handlers.codec.UnknownFormat;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.stream.StreamingMode;
import com.veldano.session.ClientSessionAttributes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.io.amf.Output;
import org.red5.io.utils.ObjectMap;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPTransportHandler {

	protected static Logger log = LoggerFactory.getLogger(TCPTransportHandler.class);

	private RTSPMinaConnection connection;
	/**
	 * Once close() sets this, decodeRtp drains and discards all input instead of decoding it.
	 */
	private boolean closed;
	IoBuffer pendingBuffer;
	/**
	 * Payload length from the header of the frame being handled; it is reset to 0 after each
	 * handled frame or failure.
	 */
	int payloadSize = 0;
	/**
	 * When true, shared-object data packets are only logged and are not passed to the connection.
	 */
	public boolean CLIENT = false;
	/**
	 * Maps an RTP payload type to the codec that decodes it; entries are added lazily in
	 * decodeRtp.
	 */
	private Map<Integer, RTPCodec> codecMap = new HashMap<Integer, RTPCodec>();
	
	/**
	 * If the session attributes already hold a codec map, that map is used in place of the empty
	 * one, so codecs registered there are found here and new ones are put into it.
	 */
	public TCPTransportHandler(RTSPMinaConnection connection){
		this.connection = connection;
		ClientSessionAttributes clientAttr = ClientSessionAttributes.get(connection);
		if(clientAttr.getCodecMap()!=null)
			this.codecMap = clientAttr.getCodecMap();
	}
	
	public void close(){
		this.closed = true;
	}
	

	public void decodeRtp(IoSession session, IoBuffer message, ProtocolDecoderOutput out) throws Exception {
		
		// The whole decode is skipped after close() or once the session has disconnected; see the
		// else branch at the end.
		if(!closed && session.isConnected()) {
		log.trace("Message size {}", message.remaining());
		Object rtpPacket = null;

		IoBuffer target = null;
		if (pendingBuffer != null) {
			// Appends incoming bytes until the buffer holds a full frame, meaning the 4 header
			// bytes plus payloadSize, and leaves any surplus in message.
			while(message.remaining() > 0 && pendingBuffer.position() < payloadSize+4){
				pendingBuffer.put(message.get());
			}
			log.trace("buffered length {}", pendingBuffer.position());
			if (pendingBuffer.position() < payloadSize+4) {
				log.trace("Still buffering {}", pendingBuffer.position()-(payloadSize+4));
				return;
			}
			// After flip the buffer is read from its start, so the header is parsed again just as
			// it is for a fresh message.
			pendingBuffer.flip();
			pendingBuffer.position(0);
			target = pendingBuffer;
		} else {
			target = message;
		}
		
		if (target.remaining() < 4) {      // fewer than 4 bytes: not enough for the interleaved header
			log.trace("{} returning because there are less than 4 bytes", pendingBuffer);
			// place in pending buffer
			if (pendingBuffer == null) {
				pendingBuffer = IoBuffer.allocate(2048);
				payloadSize=0;
				pendingBuffer.setAutoExpand(true);
				while(target.remaining() > 0){
					pendingBuffer.put(target.get());
				}
			}
			return;
		}

		// look for the '$' sync byte of the interleaved frame
		int syncPos = target.indexOf((byte) '$');
		// With no '$' anywhere the stream cannot be resynchronised, so the session is closed and
		// message is drained so no bytes are left unread.
		if (syncPos == -1) {
			payloadSize=0;
			log.warn("OUT OF SYNC TCP");
			session.suspendRead();
			session.suspendWrite();
			session.closeNow();
			message.get(new byte[message.remaining()]);
			return;
		}
		log.trace("Found $ sync byte at position: {}", syncPos);
		target.position(syncPos);
		int packetPos = target.position();
		target.get();
		final int channel = 0xff & target.get();
		final int f = 0xff & target.get();
		final int ff = 0xff & target.get();
		log.trace("Expected sync byte is found at position: {} channel: {}", packetPos, channel);
		// Example: header bytes 24 01 00 1C give channel 1 and payloadSize 0x001C = 28, so at
		// least 28 bytes must follow the header.
		payloadSize = (f << 8) | ff;
		log.trace("Expected packet size {}, bytes available {}", payloadSize, target.remaining());
		if (target.remaining() < payloadSize) {
			log.trace("We dont have enough in buffer");
			if (pendingBuffer == null) {
				// Rewinds to the '$' so buffering starts from the frame header rather than from
				// the payload.
				target.position(packetPos);
				pendingBuffer = IoBuffer.allocate(payloadSize+4);
				payloadSize=0;
				pendingBuffer.setAutoExpand(true);
				while(target.remaining() > 0){
					if (pendingBuffer.position() >= payloadSize+4) {
						break;
					}
					pendingBuffer.put(target.get());
				}
				if (log.isTraceEnabled()) {
					log.trace("Buffered length: {}", pendingBuffer.position());
				}
			} else {
				if (log.isTraceEnabled()) {
					log.trace("Working buffer was already appended");
				}
			}
			return;
		}
		
		// A zero-length frame carries nothing to parse; compact drops the bytes already read.
		if (payloadSize==0) {
			target.compact();
			return;
		}
		
		byte[] rawpacket = new byte[payloadSize];
		target.get(rawpacket);
		
		//Here we're going to try to decrypt the packet first, if it returns null, we know that we're receiving a bad packet
		byte[] decrypted = this.connection.tryDecrypt(rawpacket);
		if(decrypted==null){
			payloadSize=0;
			log.error("Attempted SRTP decrypt, returned null");
			// close session
			target.compact();			
			session.closeNow();
			this.connection.close();
			return;
		}
		
		
		Packet packet = PacketReader.readPacket(decrypted);
		
		if (packet == null) {
			log.debug("Null packet");
			payloadSize=0;
			target.compact();
			return;
		}
		log.debug("packet {} ", packet.getTimestamp());

		if (packet instanceof DataPacket) {
			DataPacket dataPacket = (DataPacket) packet;
			// The send, call and shared-object types route to metadata, invokes and shared objects;
			// other data packet types are dropped.
			if (dataPacket.type == DataPacket.TYPE_SEND) {		
				handleDataPacket(dataPacket, out);
			} else if (dataPacket.type == DataPacket.TYPE_CALL) {
				if (connection != null) {
					connection.handleInvoke(dataPacket);
				}
			} else if (dataPacket.type == DataPacket.TYPE_SHARED_OBJECT) {
				if (connection != null) {
					log.info("DataPacket.TYPE_SHARED_OBJECT");
					if(!CLIENT)
						connection.handleSharedObject(dataPacket);
				}
			}
			rtpPacket = null;
			payloadSize=0;
		}
		else if (packet instanceof RTCPPacket) {			
			RTCPPacket rtcpPacket  = (RTCPPacket) packet;
			// RTCP payload type 203 is BYE; the rest of message is drained and no further decoding
			// happens for this call.
			if(rtcpPacket.getPayloadType() == 203) {
				log.info("BYE received from client");
				while(message.remaining() > 0){
					message.get();
				}
				
				return;
			}
			log.info("Control packet received from client {}   {}", rtcpPacket.getPayloadType(), (0xFF & channel));
			RTPCodec codec = null;
			// A sender report on channel 1 goes to the first video codec and one on channel 3 to
			// the first audio codec; the codec's RTP offset is set to the report's RTP timestamp.
			for (Integer key : codecMap.keySet()) {
				codec = codecMap.get(key);
				int streamid = codec.getStreamId();
				if(codec.getTrack().isVideo() && ((0xFF & channel) == 1)) {
					log.info("Applying rtcp packet  {}  {}", rtcpPacket.getHeader().getSenderInfo().getRtpTimeStamp(),rtcpPacket.getHeader().getSenderInfo().getNtpTimeStamp());
					codec.setRtpOffset(rtcpPacket.getHeader().getSenderInfo().getRtpTimeStamp());
					break;
				}
				if(codec.getTrack().isAudio() && ((0xFF & channel) == 3)) {
					log.info("Applying rtcp packet  {}  {}", rtcpPacket.getHeader().getSenderInfo().getRtpTimeStamp(),rtcpPacket.getHeader().getSenderInfo().getNtpTimeStamp());
					codec.setRtpOffset(rtcpPacket.getHeader().getSenderInfo().getRtpTimeStamp());
					break;
				}
			}
		} else {
			log.info("packet received from client   {}", (0xFF & channel));
			// media packet: find or create the codec for its payload type
			if (codecMap.get(packet.getPayloadType()) == null) {
				ClientSessionAttributes attributes =
						ClientSessionAttributes.get(session);
				
				
				SessionDescription sessionDescription = null;
				if (attributes != null) {
					sessionDescription = attributes.getSDP();
				}
				
				if (sessionDescription != null) {
					List<SDPTrack> medias = sessionDescription.getTracks();
	
					for (SDPTrack media : medias) {
						if (media.getPayloadId() == packet.getPayloadType()) {
							log.debug("Stream id {} : {}", packet.getPayloadType(), media.toString());
							RTPCodec codec = RTPCodecFactory.getCodec(media);
							// For an unsupported format, the position is moved just past this
							// frame's '$' and the remaining bytes are compacted to the front of
							// the buffer.
							if (codec instanceof UnknownFormat) {
								target.position(packetPos+1);
								target.compact();
								return;
							}
							
							if (codec != null) {
								log.debug("codec {}", codec);
								codec.setStreamId(0xFF & channel);
								codecMap.put(packet.getPayloadType(), codec);
								try {
									
									if (codec.getTrack().isAudio()) {
										connection.restoreAudio();
									} else if (codec.getTrack().isVideo()) {
										connection.restoreVideo();
									}
									codec.addPacket(packet, out);
									break;
								} catch (Error e) {
									log.error("Error", e);
									session.closeNow();
									break;
								}
							}
						}
					}
				} else {
					log.warn("No SDP, no decode packets");
				}
			} else {
				if(log.isTraceEnabled()) {
					log.trace("Decoding rtp with AVP codec {}", codecMap.get(packet.getPayloadType()).getClass().getSimpleName());
				}
				RTPCodec codec = codecMap.get(packet.getPayloadType());
				if (codec.getTrack().isAudio()) {
					connection.restoreAudio();
				} else if (codec.getTrack().isVideo()) {
					connection.restoreVideo();
				}

				codec.addPacket(packet, out);
			}
		}
				
		if (log.isTraceEnabled()) {
			log.trace("Target remaining {}", target.remaining());
		}
		// A pending buffer that has been read to its end is released; otherwise compact keeps its
		// unread bytes for the next call.
		if (target.remaining() == 0 && pendingBuffer != null) {
			pendingBuffer.free();
			pendingBuffer = null;
		} else if (pendingBuffer != null){
			pendingBuffer.compact();
		}
	} else {
		// closed or disconnected: discard the incoming data
		message.get(new byte[message.remaining()]);
	}
	}

	/**
	 * Turns a data packet whose payload is a BMInvoke into an AMF-encoded Notify written to out.
	 * The body is the method name followed by a map parsed from the first parameter when it is a
	 * string.
	 */
	private void handleDataPacket(DataPacket p,ProtocolDecoderOutput out) {

		log.debug("Data packet with {}",p.payload);
		BMInvoke invokeP =(BMInvoke)p.payload;
		
        if (invokeP != null) {
        	// The initial capacity is only a starting size; auto-expand grows the buffer as the
        	// AMF output is written.
        	IoBuffer dst = IoBuffer.allocate(56);
        	dst.setAutoExpand(true);
            Output output1 = new Output(dst);
            output1.writeString(invokeP.getMethodName());

            Map<String,String> dataParams = new ObjectMap<String, String>();
            if (invokeP.getParams().length > 0) {
	            Object rawValue = invokeP.getParams()[0].getValue();
	            if (rawValue instanceof String) {
		            String paramValue = (String) rawValue;
		            // split the string into parts
		            String[] parts = paramValue.split(";");
		            for (String part : parts) {
		            	String[] sub = part.split("=");
		            	if (sub.length < 2) {
		            		log.debug("Ignoring data parameter without value: {}", part);
		            		continue;
		            	}
		            	String key = sub[0].trim();
		            	String val = sub[1].trim();
		            	dataParams.put(key, val);
		            }
	            }
            }
            
            // For onMetaData, the streaming mode decides each track: both suppressed, one muted
            // and the other suppressed, or both muted.
            if (invokeP.getMethodName().equals("onMetaData")) {
            	if (dataParams.containsKey(StreamingMode.MODE)) {
            		String mode = dataParams.get(StreamingMode.MODE);
            		log.debug("{}    {}  ",invokeP.getMethodName(), mode);
            		if (StreamingMode.MODE_AV.equals(mode)) {
            			connection.getMuxAgent().supressAudio = true;
            			connection.getMuxAgent().supressVideo = true;
            		} else if (StreamingMode.MODE_V.equals(mode)) {
            			connection.getMuxAgent().muteAudio();
            			connection.getMuxAgent().supressVideo = true;
            		} else if (StreamingMode.MODE_A.equals(mode)) {
            			connection.getMuxAgent().supressAudio = true;
            			connection.getMuxAgent().muteVideo();
            		} else if (StreamingMode.MODE_Empty.equals(mode)) {
            			connection.getMuxAgent().muteAudio();
            			connection.getMuxAgent().muteVideo();
            		}
            	}
	        }
            output1.writeMap((Map) dataParams);

            output1.buf().flip();
            Notify notify = new Notify(output1.buf());
            Header source = new Header();
            notify.setHeader(source);
            notify.setAction(invokeP.getMethodName());
            notify.getHeader().setStreamId(1);
            // Data type 18 is the RTMP AMF0 data message type; the timestamp is narrowed from the
            // packet's value to int.
            notify.getHeader().setDataType((byte) 18);
            log.debug("notify timestamp {}", p.timeStamp);
            notify.setTimestamp((int)p.timeStamp);
            out.write(notify);
        }

    }
	
	
}

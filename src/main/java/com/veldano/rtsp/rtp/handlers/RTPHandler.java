/*
 * Sends media from RTMP packets as RTP over one MINA session. Audio packets go into a bounded
 * queue, and a separate thread started on the first audio packet runs a PacerTask built on this
 * handler; sendQueuedAudio sends one queued event per call. Video packets are packetized and
 * written at once on the caller's thread. Each stream has its own sequence counter starting at 10,
 * and each stream's codec is cached as a session attribute so it is built only once.
 */
package com.veldano.rtsp.rtp.handlers;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.session.ClientSessionAttributes;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Packet;
import org.slf4j.Logger;

/**
 * I/O handler that packetizes media into RTP and sends it over a session
 *
 */
public class RTPHandler implements IoHandler {

	static Logger log = Red5LoggerFactory.getLogger(RTPHandler.class);
	
	private IoSession session;
	
	private int audioSequenceNumber = 10;
	
	private int videoSequenceNumber = 10;
		
	/**
	 * Holds at most 64 audio packets. When the queue is full, offer in sendPacket returns false
	 * without blocking and that packet is not queued.
	 */
	private ArrayBlockingQueue<Packet> packetQueue = new ArrayBlockingQueue<Packet>(64);
	
	private SessionDescription sessionDescription;
	
	private ClientSessionAttributes sessionAttributes;
	
	/**
	 * Cleared when the session closes or an audio write is interrupted.
	 */
	boolean running = true;
	
	private Thread senderThread;
	
	private Runnable senderTask = new PacerTask(this);
	
	/**
	 * Sends the RTP packets of at most one queued event per call and returns 0 after a successful send, or 10 when
	 * nothing was sent, as a delay hint for the pacer.
	 */
	final int sendQueuedAudio() {
		if(packetQueue.isEmpty()) {
		    return 10;
		}
		Packet pkt = packetQueue.remove();
		IRTMPEvent data = pkt.getMessage();
		SDPTrack audio = sessionDescription.getAudioTrack();
		if(audio != null) {
			RTPCodec codec = null;
			// The codec is built once and cached on the session under 'audio.codec', so later
			// events reuse the same codec object.
			if(session.containsAttribute("audio.codec")) {
				codec = (RTPCodec) session.getAttribute("audio.codec");
			} else {
				codec = RTPCodecFactory.getCodec(audio);
				session.setAttribute("audio.codec", codec);
			}
			List<RTPPacket> list = codec.addData(data);
			// The event is released as soon as the codec has turned it into RTP packets.
			data.release();
			if(list != null) {
				// delay becomes 0 once any write completes. A list with one failed serialization
				// among three still returns 0, while an empty list returns 10.
				int delay = 10;
				for(RTPPacket rtpPacket : list) {
                    // Incremented before use, so the first audio packet is numbered 11. The header
                    // writes only the low 16 bits.
                    audioSequenceNumber++;
                    rtpPacket.getHeader().setSequenceNumber(audioSequenceNumber);
                    rtpPacket.getHeader().setSsrc(sessionAttributes.getAudioSsrc());
					// 2048 bytes is only the starting size; auto-expand lets larger packets grow
					// the buffer.
					IoBuffer out = IoBuffer.allocate(2048);
					out.setAutoExpand(true);
					try {
						rtpPacket.serialize(out);
						// Flipping sets the limit to the bytes written and rewinds, so the session
						// sends exactly the serialized packet.
						out.flip();
						try {
							// await blocks until MINA finishes this write, so packets go out one
							// at a time.
							session.write(out).await();
							// Every packet of a multi-packet result is written.
							delay = 0;
						} catch (InterruptedException e) {
							running = false;
							log.warn("",e);
						}
					} catch (IOException e) {
						log.warn("",e);
					}	
				}
				return delay;
			}
		}
		// Reached when there is no audio track or the codec returned null.
		return 10;
	}
	
	/**
	 * Routes by event class. Audio is queued for the sender thread and video is packetized and
	 * written synchronously; other event types are ignored. Only the description and attributes
	 * passed with the first audio packet are stored for the audio path.
	 */
	public void sendPacket(ClientSessionAttributes sessionAttributes, SessionDescription sessionDescription, Packet pkt) {
		IRTMPEvent data = pkt.getMessage();
		if(data instanceof AudioData) {
			// The sender thread is created and started only once, on the first audio packet.
			if(senderThread == null) {
				senderThread = new Thread(senderTask, "AudioSender");
				// keep the session details for the sender thread
				this.sessionDescription = sessionDescription;
				this.sessionAttributes = sessionAttributes;
				senderThread.start();
			}
			//queue for dequeuing by sender thread
			packetQueue.offer(pkt);
		} else if(data instanceof VideoData) {
			SDPTrack video = sessionDescription.getVideoTrack();
			if(video != null) {
				RTPCodec codec = null;
				if(session.containsAttribute("video.codec")) {
					codec = (RTPCodec) session.getAttribute("video.codec");
				} else {
					codec = RTPCodecFactory.getCodec(video);
					// Video codecs are told the transport is UDP before caching; audio codecs are
					// not.
					codec.setTransport(Transport.UDP);
					session.setAttribute("video.codec", codec);
				}
				List<RTPPacket> list = codec.addData(data);
				data.release();
				if(list != null) {
					for(RTPPacket rtpPacket : list) {
                        // Video uses its own counter, so audio and video are numbered
                        // independently.
                        videoSequenceNumber++;
                        rtpPacket.getHeader().setSequenceNumber(videoSequenceNumber);
                        rtpPacket.getHeader().setSsrc(sessionAttributes.getVideoSsrc());
						IoBuffer out = IoBuffer.allocate(2048);
						out.setAutoExpand(true);
						try {
							rtpPacket.serialize(out);
							out.flip();
							try {
								session.write(out).await();
							} catch (InterruptedException e) {
								log.warn("", e);
							}
						} catch (IOException e) {
							log.warn("", e);
						}	
					}
				}
			}			
		}
	}
	
	/**
	 * @return the session
	 */
	public IoSession getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(IoSession session) {
		log.debug("setSession " + session.hashCode());
		this.session = session;
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionCreated(org.apache.mina.core.session.IoSession)
	 */
	public void sessionCreated(IoSession session) throws Exception {
		log.debug("sessionCreated");
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionOpened(org.apache.mina.core.session.IoSession)
	 */
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("sessionOpened");
		// The session MINA opens replaces any session set earlier through setSession.
		this.session = session;
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionClosed(org.apache.mina.core.session.IoSession)
	 */
	public void sessionClosed(IoSession session) throws Exception {
		// Clears running, just as an interrupted audio write does.
		running = false;
		log.debug("sessionClosed");
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#sessionIdle(org.apache.mina.core.session.IoSession, org.apache.mina.core.session.IdleStatus)
	 */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.debug("sessionIdle");
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#exceptionCaught(org.apache.mina.core.session.IoSession, java.lang.Throwable)
	 */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.debug("exceptionCaught");
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#messageReceived(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	public void messageReceived(IoSession session, Object message) {
		log.debug("messageReceived " + (message != null ? message.getClass().getName() : "null message"));
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#messageSent(org.apache.mina.core.session.IoSession, java.lang.Object)
	 */
	public void messageSent(IoSession session, Object message) throws Exception {
		log.debug("messageSent");
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.core.service.IoHandler#inputClosed(org.apache.mina.core.session.IoSession)
	 */
	public void inputClosed(IoSession session) throws Exception {
	}

	/**
	 * @return the audioSequenceNumber
	 */
	public int getAudioSequenceNumber() {
		return audioSequenceNumber;
	}

	/**
	 * @param audioSequenceNumber the audioSequenceNumber to set
	 */
	public void setAudioSequenceNumber(int audioSequenceNumber) {
		this.audioSequenceNumber = audioSequenceNumber;
	}

	/**
	 * @return the videoSequenceNumber
	 */
	public int getVideoSequenceNumber() {
		return videoSequenceNumber;
	}

	/**
	 * @param videoSequenceNumber the videoSequenceNumber to set
	 */
	public void setVideoSequenceNumber(int videoSequenceNumber) {
		this.videoSequenceNumber = videoSequenceNumber;
	}

}

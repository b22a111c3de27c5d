/*
 * Answers an RTSP PLAY request and prepares what playback needs. handle reads optional drop
 * headers, checks each playback security handler and decides whether the stream is live (it has an
 * active client broadcast). It then builds a 200 response with Range, Session and RTP-Info headers
 * and creates audio and video RTCP sender reports on one shared reference time, storing them in
 * the instance fields and the session attributes. Non-live requests get a PlayThread; live ones
 * register the connection with the broadcast's side stream. writeInitialRTCPPackets sends the
 * stored reports and needs handle to have built them first, while startPlayback wires a playlist
 * subscriber stream.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.header.RTSPResponseHeader;
import com.veldano.rtsp.header.TCPTransportHeader;
import com.veldano.rtsp.request.RTSPRequestURI;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.rtsp.rtcp.RTCPHeader;
import com.veldano.rtsp.rtcp.RTCPPacket;
import com.veldano.rtsp.rtcp.RTCPSenderInfo;
import com.veldano.rtsp.rtcp.handlers.RTCPHandler;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.session.ClientSessionAttributes;

import java.io.IOException;
import java.util.Set;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.service.IServiceCall;
import org.red5.server.api.service.IStreamSecurityService;
import org.red5.server.api.stream.IPlaylistSubscriberStream;
import org.red5.server.api.stream.IStreamPlaybackSecurity;
import org.red5.server.api.stream.support.SimplePlayItem;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.PlaylistSubscriberStream;
import org.red5.server.util.ScopeUtils;

public class PlayHandler extends RTSPMethodHandler {
	
	/**
	 * Default and ceiling for the pending-message threshold: a drop-threshold header can only
	 * lower it. It is static, so setBufferTime changes it for every handler.
	 */
	private static int bufferTime = 1000;
	
	/**
	 * Reset to false in each handle call and set true only when the broadcast scope has a client
	 * broadcast stream; it chooses between PlayThread and side-stream subscription.
	 */
	private boolean live;
	
	/**
	 * Built by handle and read by writeInitialRTCPPackets; it stays null until a handle call
	 * reaches the sender-report step.
	 */
	private RTCPPacket videoSenderReport;
	
	private RTCPPacket audioSenderReport;
	
	private Thread playThread;
	
    /**
     * Takes the playlistSubscriberStream bean from the scope's context and stores it on the
     * session. It points the stream at the connection scope and the session's target stream name,
     * starts it, queues one item for the URI's stream name and plays it.
     */
    final void startPlayback(RTSPMinaConnection connection, RTSPMessage request, RTSPMessage response, int footPrint) {
        RTSPRequestURI uri = request.getRequestLine().getRequestURI();
		String urlPath = uri.getPath();
		if(urlPath.endsWith("/")) {
			urlPath = urlPath.substring(0, urlPath.length() - 1);
		}
		ClientSessionAttributes attr = ClientSessionAttributes.get(connection);
		PlaylistSubscriberStream playlistSubscriberStream = null;
		IScope targetStream = connection.getScope();
		VeldaNoIO.debug("play scope "+ connection.getScope().getContextPath());
		// The cast throws ClassCastException if the bean with this name is not a
		// PlaylistSubscriberStream.
		playlistSubscriberStream = (PlaylistSubscriberStream) connection.getScope().getContext().getBean("playlistSubscriberStream");
			
		attr.setPlaylistSubscriberStream(playlistSubscriberStream);
		
		IPlaylistSubscriberStream playlistSubscriberStream2 = (IPlaylistSubscriberStream) playlistSubscriberStream;
		
		playlistSubscriberStream.setScope(targetStream);
		// handle stores the request's stream name in this attribute before it chooses a playback
		// path.
		playlistSubscriberStream.setBroadcastStreamPublishName(attr.getTargetStream());
		playlistSubscriberStream.setConnection(connection);
		playlistSubscriberStream.setClientBufferDuration(50);
		playlistSubscriberStream.start();
		// The item starts at position 0.
		playlistSubscriberStream2.addItem(SimplePlayItem.build(uri.getStreamName(), 0L, -1000L));
			
		if (connection.getScope().getHandler() instanceof MultiThreadedApplicationAdapter) {
			attr.setAppAdapter((MultiThreadedApplicationAdapter) connection.getScope().getHandler());
	    }
			
			try {
				playlistSubscriberStream.play();
				// The listener is attached only after play() returns; if play throws IOException,
				// the warning is logged and no listener is added.
				playlistSubscriberStream.addStateChangeListener(new StreamStateListener(this,playlistSubscriberStream));
			} catch (IOException e) {
				log.warn("", e);

			}
			
			
		}

	/**
	 * Returns null for a missing or non-numeric value, so callers can ignore bad headers: " 500 "
	 * gives 500, while "abc" and "2.5" give null.
	 */
	private static Integer parseHeaderInt(Object value) {
		if (value == null) {
			return null;
		}
		try {
			return Integer.valueOf(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Passes the call to the scope context's service invoker and returns that invoker's boolean
	 * result.
	 */
	private boolean invokeServiceCall(RTMPConnection connection, IServiceCall serviceCall, Object object) {
    	return connection.getScope().getContext().getServiceInvoker().invoke(serviceCall, object);
    }

	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
		RTSPMessage response = new RTSPMessage(null);
		handleGeneralHeaders(request, response);
        handleRequestHeaders(request, response);
        
        // Example: with the default of 1000, "500" gives 500, while "2000", "0", "-5" or
        // non-numeric text leave it at 1000.
        int threshold = PlayHandler.bufferTime;
        if (request.getHeaders().containsKey("drop-threshold")) {
        	Integer requested = parseHeaderInt(request.getHeaders().get("drop-threshold"));
        	if (requested != null && requested > 0 && requested < threshold) {
        		threshold = requested;
        	}
        }
        if (request.getHeaders().containsKey("drop-duration")) {
        	// The cast throws ClassCastException if the connection is not an RTSPMinaConnection;
        	// any parsed integer, including zero or a negative value, is passed on.
        	RTSPMinaConnection mina = (RTSPMinaConnection) connection;   
        	Integer dropDuration = parseHeaderInt(request.getHeaders().get("drop-duration"));
        	if (mina != null && dropDuration != null) {
        		mina.setDropVideoDuration(dropDuration);
        	} 
        }
        
        final ClientSessionAttributes attr = ClientSessionAttributes.get(connection);
        
        // Without an SDP on the session, this returns a 200 with fixed Range, Session and RTP-Info
        // values, before the security, sender-report and playback steps below.
        if (attr.getSDP() == null) {
        	response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", RTSPStatusCodes.getStatusCodes().get("200")));
    		
    		response.addHeader(RTSPResponseHeader.RANGE.toString() , "npt=0.000-");
    		response.addHeader(RTSPResponseHeader.SESSION.toString() , "47112344");
    		response.addHeader(RTSPResponseHeader.RTP_INFO.toString() , "url=rtsp://192.168.10.2:1554/test.mp3/track1;seq=34824;rtptime=1648241196");
    		return response;
        }
        
        // A missing "uri" attribute makes the getBroadcastScope call below throw
        // NullPointerException.
        RTSPRequestURI uri = (RTSPRequestURI) connection.getAttribute("uri");

        
        IScope targetStream = connection.getScope();
        
        VeldaNoIO.debug("TargetScope " + targetStream);
        
        // This is null when no broadcast scope has that name, and the request is then treated as
        // non-live.
        IBroadcastScope scope = targetStream.getBroadcastScope(uri.getStreamName());
        
        IStreamSecurityService security = (IStreamSecurityService) ScopeUtils.getScopeService(
				connection.getScope(), IStreamSecurityService.class);
		
		// Every registered handler must allow playback: the first refusal returns 401 at once, and
		// an empty set allows it.
		if (security != null) {
			Set<IStreamPlaybackSecurity> handlers = security.getStreamPlaybackSecurity();
			for (IStreamPlaybackSecurity handler : handlers) {
				if (!handler.isPlaybackAllowed(connection.getScope(), uri.getStreamName(), 0,-1,true)) {
					VeldaNoIO.debug("Playback is not allowed");
		        	response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "401", RTSPStatusCodes.getStatusCodes().get("401")));
		        	return response;
				}else {
					VeldaNoIO.debug("Playback is allowed");
				}
			}
		}
        
        
        attr.setTargetStream(uri.getStreamName());
        
        // One timestamp serves as the NTP time, RTP offset and reference delta of both sender
        // reports, so audio and video share a time base.
        final long referenceTime = System.currentTimeMillis();
        
        this.live = false;
        
        int seekTimeInMillis = 0;
        
        if (scope != null) {
        	if (scope.getClientBroadcastStream() != null) {
        		 // The wrapper is created and attached only when the scope handler is a
        		 // MultiThreadedApplicationAdapter, but live is set true either way.
        		 if (connection.getScope().getHandler() instanceof MultiThreadedApplicationAdapter) {
        		    final MultiThreadedApplicationAdapter handler = (MultiThreadedApplicationAdapter) connection.getScope().getHandler();
        		    attr.setAppAdapter(handler);
	        		MobileLiveWrapper wrapper = new MobileLiveWrapper(connection,(ClientBroadcastStream) scope.getClientBroadcastStream());
					wrapper.setBroadcastStreamPublishName(uri.getStreamName());
					wrapper.setClientBufferDuration(20);
					//add to session so we have access all around
					attr.setLivePlayEngineWrapper(wrapper);
					//attach to the player
					try {
						// A failure to attach the subscriber is logged and does not change the 200
						// response.
						handler.streamSubscriberStart(wrapper);
					} catch (Exception e) {
						log.warn("Exception", e);
					}
        		 }
        		this.live = true;
        		attr.setLiveSubscriberScope(scope);
        		if (scope.getClientBroadcastStream().getStatistics() != null) {
        			// The broadcast's current timestamp becomes the Range start; for example,
        			// 12345 ms gives "npt=12.345-", and no statistics gives "npt=0.0-".
        			seekTimeInMillis = scope.getClientBroadcastStream().getStatistics().getCurrentTimestamp();
        		}
        	}
        }
        
        response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", RTSPStatusCodes.getStatusCodes().get("200")));
		
		response.addHeader(RTSPResponseHeader.RANGE.toString() , "npt=" + (seekTimeInMillis / 1000.0f) + "-");
		IoSession session = ((RTSPMinaConnection) connection).getIoSession();
		// The Session header is the decimal hashCode of the underlying IoSession.
		response.addHeader(RTSPResponseHeader.SESSION.toString() , String.valueOf(session.hashCode()));
		
		String rtpinfoParam="";
		String theUrl  = "url=rtsp://" +
				uri.getHost() + ":" +
				uri.getPort() + "/" +
				uri.getPath() + "/" +
				uri.getStreamName();

		response.addHeader(RTSPResponseHeader.RTP_INFO.toString() , theUrl);
        //add audio send report
		final long audioSsrc = (long) (Math.random() * Long.MAX_VALUE);
		
		audioSenderReport = new RTCPPacket();
		audioSenderReport.setReferenceDelta(referenceTime);
		RTCPHeader audioReportHeader = audioSenderReport.getHeader();
		audioReportHeader.setVersion((byte)2);
		audioReportHeader.setPaddingFlag(false);
		audioReportHeader.setRc((byte)0);
		audioReportHeader.setPacketType((byte) 200); //Sender Report
		audioReportHeader.setSsrc(audioSsrc);
		final RTCPSenderInfo audioSenderInfo = audioReportHeader.getSenderInfo();
		audioSenderInfo.setNtpTimeStamp(referenceTime);
		// The audio clock comes from the SDP track as text. Long.valueOf throws
		// NumberFormatException if it is not numeric, and without an audio track no clock or
		// sample rate is set.
		SDPTrack audio = ClientSessionAttributes.get(connection).getSDP().getAudioTrack();
		if (audio != null) {
			String clock = audio.getClockRate();
			audioSenderReport.setReferenceClock(Long.valueOf(clock));
			audioSenderInfo.setRTPSampleRate(Integer.valueOf(clock));
		}
		audioSenderInfo.setSendersOctetCount(0L);
		audioSenderInfo.setSendersPacketCount(0L);
		audioSenderInfo.setRTPOffset(referenceTime);
		// This runs after the sample rate and RTP offset are set, because it derives the RTP value
		// from them.
		audioSenderInfo.calculateRTP();
		attr.setAudioSsrc(audioSsrc);
		attr.setAudioSenderReportPacket(audioSenderReport);

        
        final long videoSsrc = (long) (Math.random() * Long.MAX_VALUE);
        
        videoSenderReport = new RTCPPacket();
        videoSenderReport.setReferenceDelta(referenceTime);
        // Video uses the fixed 90000 Hz RTP clock for both the reference clock and the sample
        // rate.
        videoSenderReport.setReferenceClock(90000l);
		RTCPHeader videoReportHeader = videoSenderReport.getHeader();
		videoReportHeader.setVersion((byte)2);
		videoReportHeader.setPaddingFlag(false);
		videoReportHeader.setRc((byte)0);
		videoReportHeader.setPacketType((byte) 200); //Sender Report
		videoReportHeader.setSsrc(videoSsrc);
		final RTCPSenderInfo videoSenderInfo = videoReportHeader.getSenderInfo();
		videoSenderInfo.setNtpTimeStamp(referenceTime);
		videoSenderInfo.setRTPSampleRate(90000);
		videoSenderInfo.setRTPOffset(referenceTime);
		videoSenderInfo.calculateRTP();
		videoSenderInfo.setSendersOctetCount(0L);
		videoSenderInfo.setSendersPacketCount(0L);
		
		attr.setVideoSsrc(videoSsrc);
		attr.setVideoSenderReportPAcket(videoSenderReport);
		
		
		
		final RTSPMinaConnection mina = (RTSPMinaConnection) connection;   
        if (mina != null) {
        	// The threshold worked out above becomes the connection's limit on pending messages.
        	mina.setMaxPendingMessages(threshold);
        	mina.playbackStart(live);
        }
        
        if (!live) {
			// Non-live content gets a PlayThread built with this handler, the request, the
			// response and the threshold; getPlayThread exposes it.
			playThread = new PlayThread(this, connection,request, response, threshold);
		} else {
			//proceed as "pro" subscriber - add side-stream
			final ProStream ps = (ProStream) scope.getClientBroadcastStream();
			String scopeStreamPath = ps.getScope().getContextPath().trim();
			// The context path is wrapped in slashes, so the name is "rtp/" plus that path plus
			// the trimmed published name; for example, context "live" and name "cam1" give
			// "rtp//live/cam1".
			if (!scopeStreamPath.endsWith("/")) {
				scopeStreamPath = scopeStreamPath.concat("/");
			}
			if (!scopeStreamPath.startsWith("/")) {
				scopeStreamPath = "/".concat(scopeStreamPath);
			}
			
			final String sideStreamName = String.format("rtp/%s%s", scopeStreamPath, scope.getClientBroadcastStream().getPublishedName().trim());	
			final ISideStream rtspSideStream = ps.getSideStream(sideStreamName);
			if (rtspSideStream != null) {
				rtspSideStream.onAddSubscriber((RTSPMinaConnection) connection);
			} else {
				// A missing side stream is only logged, and the 200 response is still returned.
				log.error("side stream not found {} ", sideStreamName);
			}
		}
		return response;
	}

    /**
     * Sends the sender reports stored by handle, using UDP when either RTCP connector attribute is
     * set and interleaved frames on the RTSP connection otherwise.
     */
    public void writeInitialRTCPPackets(RTSPMinaConnection conn) {
		IoSession session = conn.getIoSession();
		
		// If only one connector attribute exists, the other lookup returns null and that report is
		// skipped; the TCP branch is not used.
		if (session.containsAttribute("rtcpConnector_audio") || session.containsAttribute("rtcpConnector_video")) {
			final NioDatagramConnector audioRTCPConnector = (NioDatagramConnector)session.getAttribute("rtcpConnector_audio");
			if (audioRTCPConnector != null) {	
				final RTCPHandler handler = (RTCPHandler) audioRTCPConnector.getHandler();
				handler.write(audioSenderReport);
			}
			final NioDatagramConnector videoRTCPConnector = (NioDatagramConnector)session.getAttribute("rtcpConnector_video");
			if (videoRTCPConnector != null) {
				final RTCPHandler handler = (RTCPHandler) videoRTCPConnector.getHandler();
				handler.write(videoSenderReport);
			}
		} else {
			// On the TCP path, each report is framed with its track's control channel id, and a
			// track missing from the SDP is skipped.
			SessionDescription sdp = ClientSessionAttributes.get(conn).getSDP();
			SDPTrack audioTrack = sdp.getAudioTrack();
			if (audioTrack != null) {
				TCPTransportHeader audioHeader = new TCPTransportHeader(audioTrack.getControlChannelId(), audioSenderReport);
				conn.writeRaw(audioHeader.toByteBuffer());
			}
			SDPTrack videoTrack = sdp.getVideoTrack();
			if (videoTrack != null) {
				TCPTransportHeader videoHeader = new TCPTransportHeader(videoTrack.getControlChannelId(), videoSenderReport);
				conn.writeRaw(videoHeader.toByteBuffer());
			}
		}
	}

	public Thread getPlayThread() {
		return playThread;
	}

	public boolean isLive() {
		return live;
	}

	public void setLive(boolean live) {
		this.live = live;
	}

	/**
	 * Returns the shared default that handle uses as the threshold ceiling.
	 */
	public static int getBufferTime() {
		return bufferTime;
	}

	public static void setBufferTime(int bufferTime) {
		PlayHandler.bufferTime = bufferTime;
	}
}

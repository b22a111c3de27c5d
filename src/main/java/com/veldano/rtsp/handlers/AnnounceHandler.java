package com.veldano.rtsp.handlers;

import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SDPUserAgent;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.session.ClientSessionAttributes;

import java.util.Optional;

import org.apache.mina.core.session.IoSession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * RTSP request handler for the ANNOUNCE method.
 */
public class AnnounceHandler extends RTSPMethodHandler {
	
	
	/**
	 * This overload does nothing and always returns null.
	 */
	@Override
	public RTSPMessage handle(RTSPMessage request, MultiThreadedApplicationAdapter application, IoSession session) {
		return null;
	}
	

	/**
	 * The record stream name is stored before the body is checked, so it is set even when the
	 * reply is 400.
	 */
	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
		
		// attempt to grab our session attributes
		ClientSessionAttributes attributes = ClientSessionAttributes.get(connection);
		// set the record-name
		attributes.setRecordStreamName(request.getRequestLine().getRequestURI().getStreamName());
				
		RTSPMessage message = new RTSPMessage(null);
		handleGeneralHeaders(request, message);
		handleRequestHeaders(request, message);
		
		String sdpBuffer = request.getMessageBody();
		
		// A null or whitespace-only body gets 400. Otherwise the SDP is parsed, stored and used to
		// start the muxer, and the reply is 200.
		if (!(sdpBuffer==null || sdpBuffer.trim().length() == 0)) {
					
			SessionDescription description = SDPFactory.createSessionDescription(SDPUserAgent.veldano, sdpBuffer);
			// The connection is made the thread's current Red5 connection before the SDP is stored
			// and the muxer is started.
			Red5.setConnectionLocal(connection);
			VeldaNoIO.debug(description.toString());

			String path = request.getRequestLine().getRequestURI().getPath();
			// remove trailing slash, if any
			if (path.endsWith("/")) {
				path = path.substring(0,path.length()-1);
			}//end if
			String resourcePath = path+"/"+request.getRequestLine().getRequestURI().getStreamName();
			

			// store the session description
			attributes.setSDP(description);
			// set up the muxer for the announced streams
			attributes.getConnection().initiateMuxAgent(description);
		
			String message200 = RTSPStatusCodes.getStatusCodes().get("200");
			message.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", message200));
		} 
		else {
			
			String message400 = RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
			message.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST, message400));
		}//end if
		
		
		return message;
	}
	


	@Override
	protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {

		// Only CSeq is echoed. Without it, the response carries no CSeq.
		Optional<Object> cseqHeader = Optional.ofNullable(request.getHeaders().get("CSeq"));
		
		if (cseqHeader.isPresent()) {
			response.addHeader("CSeq", cseqHeader.get().toString());
		}//end if
		
	}

	
}

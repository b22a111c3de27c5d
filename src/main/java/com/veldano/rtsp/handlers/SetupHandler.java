/*
 * Answers RTSP SETUP requests. handle copies CSeq, runs the header hooks, then reads the Transport
 * header. It finds the SDP track whose control matches the request's stream name and records the
 * chosen transport on the shared ClientSessionAttributes. Only a parsed interleaved channel pair
 * on a found track gets 200 with a Transport and Session header; every other case gets 461.
 * openConnectors and openAcceptors build MINA UDP endpoints with RTP or RTCP codec filters and
 * register each one on the client attributes and under a stream-keyed session attribute.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.header.RTSPGeneralHeader;
import com.veldano.rtsp.header.RTSPRequestHeader;
import com.veldano.rtsp.header.RTSPResponseHeader;
import com.veldano.rtsp.request.RTSPRequestURI;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.rtsp.rtcp.handlers.RTCPHandler;
import com.veldano.rtsp.rtcp.handlers.RTCPProtocolDecoder;
import com.veldano.rtsp.rtcp.handlers.RTCPProtocolEncoder;
import com.veldano.rtsp.rtcp.handlers.RTCPServerProtocolDecoder;
import com.veldano.rtsp.rtcp.handlers.RTCPServerProtocolEncoder;
import com.veldano.rtsp.rtp.handlers.RTPHandler;
import com.veldano.rtsp.rtp.handlers.RTPProtocolDecoder;
import com.veldano.rtsp.rtp.handlers.RTPProtocolEncoder;
import com.veldano.rtsp.rtp.handlers.RTPServerHandler;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.session.ClientSessionAttributes;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Locale;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 *	
 *	<p>The SETUP Method.</p>
 *
 *	Example: 
 *	
 *	SETUP rtsp://host.example:554/live/sample.sdp/trackID=1 RTSP/1.0
 *	Transport: RTP/AVP/UDP;unicast;client_port=49170-49171
 *	
 *	Breakdown:
 *	Transport - RTP specification type
 *	client_port - Two ports, one for RTP and the other for RTCP.
 *	
 *	@see RTSPMethodHandler
 *	@see RTSPGeneralHeader
 *	@see RTSPRequestHeader
 *	@see RTSPResponseHeader
 *	@see RTCPHandler
 *	@see RTPHandler
 */
public class SetupHandler extends RTSPMethodHandler{

	/**
	 *	Creates the connectors to allow communication with the client via UDP.
	 * 	
	 *	@see DefaultIoFilterChainBuilder
	 *	@see NioDatagramConnector
	 *	@see ProtocolCodecFilter
	 *	@see RTCPProtocolDecoder
	 *	@see RTCPProtocolEncoder
	 *	@see RTPProtocolDecoder
	 *	@see RTPProtocolEncoder
	 */
	private void openConnectors(String streamName, IoSession session, final String[] ports){
		ClientSessionAttributes csAttr = ClientSessionAttributes.get(session);
		
		/**
		 *	RTP Connector
		 */
		final NioDatagramConnector rtpConnector = new NioDatagramConnector();
		rtpConnector.setHandler(new RTPHandler());
		try {
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addFirst("codecFilter", new ProtocolCodecFilter(new RTPProtocolEncoder(), new RTPProtocolDecoder()));
			rtpConnector.setFilterChainBuilder(chain);
			
			// ports[0] is the client RTP port and ports[1] the RTCP port; a missing or non-numeric
			// entry throws inside the try, and the catch turns that into closing the control
			// session.
			rtpConnector.setDefaultRemoteAddress(new InetSocketAddress(getRemoteHost(session), Integer.valueOf(ports[0])));
			
			rtpConnector.connect();
		
			csAttr.addConnector(rtpConnector);
	        // The key carries the stream name so each track set up on one session keeps its own
	        // connector.
	        session.setAttribute("rtpConnector_"+streamName, rtpConnector);
		} catch (Exception e) {
			// The catch does not return, so the RTCP block below still runs after an RTP failure.
			session.closeNow();
			e.printStackTrace();
		}
		
		/**
		 * 	RTCP Connector
		 */
		final NioDatagramConnector rtcpConnector = new NioDatagramConnector();
		rtcpConnector.setHandler(new RTCPHandler());
		try{
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addFirst("codecFilter", new ProtocolCodecFilter(new RTCPProtocolEncoder(), new RTCPProtocolDecoder()));
			rtcpConnector.setFilterChainBuilder(chain);
			
			// Same remote host as RTP, but the second client port, e.g. 49171 for
			// client_port=49170-49171.
			rtcpConnector.setDefaultRemoteAddress(new InetSocketAddress(getRemoteHost(session), Integer.valueOf(ports[1])));
								
			rtcpConnector.connect();
			
			csAttr.addConnector(rtcpConnector);
			session.setAttribute("rtcpConnector_"+streamName, rtcpConnector);
		}catch (Exception e){
			session.closeNow();
			e.printStackTrace();
		}
	}
	
	/**
	 *	Binds local UDP acceptors for RTP and RTCP on the given ports.
	 */
	private void openAcceptors(String streamName, IoSession session, final Integer[] ports){
		ClientSessionAttributes csAttr = ClientSessionAttributes.get(session);
		
		/**
		 *	RTP Acceptor
		 */
		final NioDatagramAcceptor rtpAcceptor = new NioDatagramAcceptor();
		rtpAcceptor.setHandler(new RTPServerHandler());
		try {
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			chain.addFirst("codecFilter", new ProtocolCodecFilter(new RTPProtocolEncoder(), new RTPProtocolDecoder()));
			rtpAcceptor.setFilterChainBuilder(chain);
			
			// Binds on the wildcard address at the given local port; a port already in use makes
			// bind throw, which closes the session.
			rtpAcceptor.bind(new InetSocketAddress(ports[0]));
			rtpAcceptor.setCloseOnDeactivation(true);

			csAttr.addAcceptor(rtpAcceptor);
			session.setAttribute("rtpServerAcceptor_"+streamName, rtpAcceptor);
		} catch (Exception e) {
			session.closeNow();
			e.printStackTrace();
		}
		
		/**
		 * 	RTCP Acceptor
		 */
		final NioDatagramAcceptor rtcpAcceptor = new NioDatagramAcceptor();
		rtcpAcceptor.setHandler(new RTCPHandler());
		try{
			DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
			// Unlike the connector, the RTCP acceptor uses the server-side RTCP codec pair.
			chain.addFirst("codecFilter", new ProtocolCodecFilter(new RTCPServerProtocolEncoder(), new RTCPServerProtocolDecoder()));
			rtcpAcceptor.setFilterChainBuilder(chain);
			
			rtcpAcceptor.bind(new InetSocketAddress(ports[1]));
			
			csAttr.addAcceptor(rtcpAcceptor);
			// Lookups must use this exact key, which differs in form from the RTP acceptor key.
			session.setAttribute("rtcpServerAcceptor__"+streamName, rtcpAcceptor);
		}catch (Exception e){
			session.closeNow();
			e.printStackTrace();
		}	
	}
	
	/**
	 *	Returns the global session remote host.
	 */
	private String getRemoteHost(IoSession session){
		return session.getRemoteAddress().toString().split(":")[0].substring(1);
	}
	
	@Override
	protected void handleRequestHeaders(RTSPMessage request,
			RTSPMessage response) {
		// Every branch is empty, so this only tests for the headers and writes nothing into the
		// response.
		if(request.getHeaders().containsKey(RTSPRequestHeader.ACCEPT_LANGUAGE)){
		}
		if(request.getHeaders().containsKey(RTSPRequestHeader.AUTHORIZATION)){
		}
		if(request.getHeaders().containsKey(RTSPRequestHeader.FROM)){
		}
		if(request.getHeaders().containsKey(RTSPRequestHeader.PROXY_REQUIRE)){
		}
		if(request.getHeaders().containsKey(RTSPRequestHeader.REFERER)){
		}
		if(request.getHeaders().containsKey(RTSPRequestHeader.REQUIRE)){
		}
		if(request.getHeaders().containsKey(RTSPRequestHeader.USER_AGENT)){
		}
	}

	@Override
	public RTSPMessage handle(IServer server, 
			final RTMPConnection connection,
			final RTSPMessage request){
		
		ClientSessionAttributes csAttr = ClientSessionAttributes.get(connection);
		
		SDPTrack sdpTrack = null;
		// The cast requires the connection to be an RTSPMinaConnection; any other type throws
		// ClassCastException here.
		IoSession session = ((RTSPMinaConnection) connection).getIOSession();
		String interlevedVal = "";
		/**
		 * the response will be formed up
		 */
		final RTSPMessage response = new RTSPMessage(null);
		// Echoing CSeq lets the client match this reply to its request, including the 461 reply.
		if(request.getHeaders().containsKey(RTSPGeneralHeader.CSEQ.toString())){
			response.addHeader(RTSPGeneralHeader.CSEQ.toString(), request.getHeaders().get(RTSPGeneralHeader.CSEQ.toString()));
		}
		
		/**
		 *	Fill the response message. 
		 */
		handleGeneralHeaders(request, response);
		
		/**
		 *	Handle the Request Headers that are sent to the server.
		 */
		handleRequestHeaders(request, response);
		
		/**
		 *	If the Transport headers are set then this method is valid.
		 */
		if(request.getHeaders().containsKey(RTSPRequestHeader.TRANSPORT.toString())){
			
			final String transport = (String) request.getHeaders().get(RTSPRequestHeader.TRANSPORT.toString());
			// Lower-casing with Locale.US makes the three searches case-insensitive; an index of
			// -1 means the token is absent.
			final int tcpIdx = transport.toLowerCase(Locale.US).indexOf("tcp");
			final int interlevedIdx = transport.toLowerCase(Locale.US).indexOf("interleaved");
			final int udpIdx = transport.toLowerCase(Locale.US).indexOf("client_port");
			final RTSPRequestURI uri = request.getRequestLine().getRequestURI();
			/**
			 * Find the first track whose control matches the stream name. 
			 */
			trackSearch:
			for(SDPTrack track : csAttr.getSDP() != null ? csAttr.getSDP().tracks : new java.util.ArrayList<SDPTrack>()){
				for(Iterator<String> it=track.controls.iterator();it.hasNext();){
					String name = it.next();
					if(name.equals( uri.getStreamName())) {
						sdpTrack = track;
						break trackSearch;
					}
				}
			}
			// The connection is closed but the method carries on and still returns a 461 response,
			// because sdpTrack stays null.
			if(sdpTrack == null) {
				// close connection
				connection.close();
			}
			
			// UDP is the default and any "tcp" substring switches to TCP; neither passes the final
			// check, only Transport.RTSP does.
			csAttr.setTransport(Transport.UDP);
			if(tcpIdx > -1){
				csAttr.setTransport(Transport.TCP);
			}
			if(interlevedIdx > -1 && sdpTrack != null){
				// For RTP/AVP/TCP;unicast;interleaved=0-1 this yields interleaved=0-1, which
				// splits on = into interleaved and 0-1, then into channels 0 and 1.
				String interleavedParam = transport.substring(interlevedIdx);
				int paramsIndex = interleavedParam.indexOf(";");
				// The index cannot be 0 because the substring starts with the word interleaved, so
				// a later semicolon always trims the trailing parameters.
				if(paramsIndex > 0) {
					interleavedParam = interleavedParam.substring(0, paramsIndex);
				}
				String[] splitted = new String[0];
				if (interleavedParam.indexOf("=") > -1) {
                    splitted = interleavedParam.split("=");
                } else if(interleavedParam.indexOf(":") > -1) {
                	splitted = interleavedParam.split(":");
                }
				String ports[] = splitted.length > 1 ? splitted[1].split("-") : new String[0];
				if(ports.length > 1){
					try {
						// interleaved ports
						Integer mediaChannelId = Integer.valueOf(ports[0]);
						Integer controlChannelId = Integer.valueOf(ports[1]);
						sdpTrack.mediaChannelId = mediaChannelId;
						sdpTrack.controlChannelId = controlChannelId;
						interlevedVal = interleavedParam;
						session.setAttribute("interlevedVal_"+uri.getStreamName(), interlevedVal);
						// This is the only place the transport becomes RTSP, so both channel
						// numbers must parse for SETUP to succeed.
						csAttr.setTransport(Transport.RTSP);
					} catch (NumberFormatException e) {
						// channel numbers that do not parse leave the transport unsupported
					}
				}
			}
			if(udpIdx > -1){
				// Assumes client_port is the third ;-separated parameter, e.g.
				// RTP/AVP/UDP;unicast;client_port=49170-49171 gives params[2] and the ports 49170
				// and 49171.
				String[] params = transport.split(";");
				if(params.length > 2){
					String[] keyValue = params[2].split("=");
					if(keyValue.length > 1){
						// client ports
						final String[] ports = keyValue[1].split("-");
						// The ports are stored even though a UDP request still receives 461 below.
						session.setAttribute("client_port_"+uri.getStreamName(), ports);
					}
				}
			}
			
		}
		String statusCode = "200";
		// 461 is the RTSP Unsupported Transport status; it is returned for UDP, plain TCP or a
		// track that was not found.
		if (csAttr.getTransport() != Transport.RTSP || sdpTrack == null) {// only interleaved transport is accepted
			statusCode = "461";
			String statusText = RTSPStatusCodes.getStatusCodes().get(statusCode);
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, statusCode, statusText));
			return response; 
		} else {
			// e.g. RTP/AVP/TCP;unicast;interleaved=1-0
			response.addHeader(RTSPResponseHeader.TRANSPORT.toString(), "RTP/AVP/TCP" + ";unicast;" + interlevedVal);
			csAttr.setTransport(Transport.RTSP);
			// The raw parameter is kept on the track next to the channel ids parsed above.
			sdpTrack.interleavedVal = interlevedVal;
		}
		// The session id is the IoSession hash, so every SETUP on the same control connection
		// reports the same id.
		response.addHeader(RTSPResponseHeader.SESSION.toString(), session.hashCode());
		
		/**
		 *	Set the status header to return to the client.
		 */
		String statusText = RTSPStatusCodes.getStatusCodes().get(statusCode);
		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, statusCode, statusText));
		
		return response;
	}
}

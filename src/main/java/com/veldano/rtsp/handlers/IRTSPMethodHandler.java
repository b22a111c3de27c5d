package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Interface for all request handlers generating some response for a given
 * request.
 */
public interface IRTSPMethodHandler {
	
	/**
	 * Produces the response message for one incoming RTSP request on this connection.
	 */
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request);

}//END interface IRTSPMethodHandler

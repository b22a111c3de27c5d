package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * RTSP request handler for the GET_PARAMETER method.
 */
public class GetParamaterHandler extends RTSPMethodHandler {

	/**
	 * Always replies 200 with no body. The parameters the request names are not read.
	 */
	@Override
	public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {

		RTSPMessage message = new RTSPMessage(null);
		handleGeneralHeaders(request, message);
		handleRequestHeaders(request, message);

		String message200 = RTSPStatusCodes.getStatusCodes().get("200");
		message.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", message200));

		return message;
	}

}// END class GetParamaterHandler

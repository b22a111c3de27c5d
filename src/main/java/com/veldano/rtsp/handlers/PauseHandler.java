/*
 * Answers an RTSP PAUSE by copying the general and request headers into a new response and giving
 * it status 200; nothing about playback or the connection is changed in this handler.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class PauseHandler extends RTSPMethodHandler
{
	@Override
	public RTSPMessage handle(IServer server,RTMPConnection conn,RTSPMessage request)
	{
		RTSPMessage response = new RTSPMessage(null);

		// general headers
		handleGeneralHeaders(request,response);

		// request headers
		handleRequestHeaders(request,response);
		
		// The reason phrase is looked up in the shared status-code table by the same code string.
		String statusCode = "200";
		String reason = RTSPStatusCodes.getStatusCodes().get(statusCode);
		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, statusCode,reason));

		return response;
	}

}

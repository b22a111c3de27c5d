/*
 * Answers an RTSP RECORD request. It rejects the request with 400 when the session has no
 * attributes or no SDP, and otherwise records the stream name and a "record.type" connection
 * attribute taken from the Type header, or "live" when that header is absent. The final status is
 * 400 when the streamExists flag given at construction is true and 200 otherwise. The response
 * copies only CSeq, through the overridden handleRequestHeaders.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.request.RTSPRequestURI;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.session.ClientSessionAttributes;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class RecordHandler extends RTSPMethodHandler {
	
	/* Keeps track of the state of the rtsp ingest */
	private boolean streamExists = false;
	
	public boolean isStreamExists() {
		return streamExists;
	}

	/**
	 * streamExists is fixed for the life of the handler and alone decides between 400 and 200
	 * below.
	 */
	public RecordHandler(int i, boolean streamExists) { 
		this.streamExists = streamExists;
	}

    @Override
    public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
        RTSPMessage response = null;
        RTSPRequestURI uri = request.getRequestLine().getRequestURI();
		String urlPath = uri.getPath();

		if (urlPath.endsWith("/")) {
			urlPath = urlPath.substring(0, urlPath.length() - 1);
		}
		
		String streamName = uri.getStreamName();

		String targetName = String.format("%s/%s", urlPath, streamName);

        final ClientSessionAttributes attr = ClientSessionAttributes.get(connection);
        
        if (attr != null) {
        	// The stream name is stored before the SDP check, so it is kept even when the request
        	// is rejected.
        	attr.setRecordStreamName(streamName);
        	if (attr.getSDP() == null) {
        		//return error message as this is a bad request
            	response = new RTSPMessage(null);
            	handleGeneralHeaders(request, response);
                handleRequestHeaders(request, response);
            	String reason = RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
        		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST, reason)); 
                return response;
        	}
        } else {
        	//return error message as this is a bad request
        	response = new RTSPMessage(null);
        	handleGeneralHeaders(request, response);
            handleRequestHeaders(request, response);
        	String reason = RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
    		response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST, reason)); 
            return response;
        }

        response = new RTSPMessage(null);
        handleGeneralHeaders(request, response);
        handleRequestHeaders(request, response);
        
        String type = null;

        VeldaNoIO.debug("request headers " + request.getHeaders().toString());
        // The Type value is trimmed and stored before the streamExists check, so the attribute is
        // set even for a 400 answer.
        if (request.getHeaders().containsKey("Type")) {
        	type = request.getHeaders().get("Type").toString().trim();
			connection.setAttribute("record.type", type);
			VeldaNoIO.debug("type " + type);
        } else {
        	connection.setAttribute("record.type", "live");
        }

		// A true streamExists gives 400 even when the SDP and session attributes are present.
		if (streamExists) {
			String reason = RTSPStatusCodes.getStatusCodes().get(RTSPStatusCodes.BAD_REQUEST);
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, RTSPStatusCodes.BAD_REQUEST, reason));
		} else {
			String reason = RTSPStatusCodes.getStatusCodes().get("200");
			response.setStatusLine(new RTSPStatusLine(RTSPVersion.version, "200", reason));
		}

		return response;
    }

    @Override
    protected void handleRequestHeaders(RTSPMessage request, RTSPMessage response) {
        if (request.getHeaders().containsKey("CSeq")) {
            response.addHeader("CSeq", request.getHeaders().get("CSeq").toString());
        }
    }
}

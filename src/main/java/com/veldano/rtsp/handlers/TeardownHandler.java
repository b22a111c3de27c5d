/*
 * Answers an RTSP TEARDOWN with status 200 and resets the client's session attributes. It clears
 * the record stream name and transport and unsubscribes. It also disposes every datagram connector
 * and removes the RTCP connector attributes from the I/O session. Only the overload that takes an
 * RTMPConnection does this work.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.rtsp.RTSPVersion;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.response.RTSPStatusCodes;
import com.veldano.rtsp.response.RTSPStatusLine;
import com.veldano.session.ClientSessionAttributes;

import java.util.Iterator;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class TeardownHandler extends RTSPMethodHandler {

	@Override
	public RTSPMessage handle(RTSPMessage request, MultiThreadedApplicationAdapter app, IoSession session) {
		// This overload does nothing and returns null.
		return null;
	}
	
	@Override
	public RTSPMessage  handle(IServer server,RTMPConnection connection,RTSPMessage request) {
		RTSPMessage response = new RTSPMessage(null);
		handleGeneralHeaders(request,response);
		handleRequestHeaders(request,response);

		String statusCode = "200";
		String reasonPhrase = RTSPStatusCodes.getStatusCodes().get(statusCode);
		RTSPStatusLine statusLine = new RTSPStatusLine(RTSPVersion.version,statusCode,reasonPhrase);
		response.setStatusLine(statusLine);
		
		// Session state is reset before the response is returned; the response itself copies only
		// the headers and the status line.
		ClientSessionAttributes attr = ClientSessionAttributes.get(connection);
		attr.setRecordStreamName(null);
		attr.setTransport(Transport.UNKNOWN);
		attr.unsubscribe();
	
		// dispose and drop the connectors
		if(attr.getConnectors().size() > 0 ){			
			Iterator<?> it = attr.getConnectors().iterator();
			while(it.hasNext()){
				// Each stored connector is cast to NioDatagramConnector, so any other type in the
				// list throws ClassCastException.
				NioDatagramConnector connector= (NioDatagramConnector) it.next();
				connector.dispose();
			}
			attr.getConnectors().clear();
		}
		// The connection must be an RTSPMinaConnection, or this cast throws before the RTCP
		// connector attributes are removed.
		IoSession ioSession = ((RTSPMinaConnection) connection).getIoSession();
		ioSession.removeAttribute("rtcpConnector_audio");
		ioSession.removeAttribute("rtcpConnector_video");
		return response;
		
	}

}

package com.veldano.server.stream.rtsp;

import org.apache.mina.core.session.IoSession;

/**
 * An RTSP client connection: the MINA session it runs on, and the socket's traffic class.
 */
public interface IRTSPConnection {

	/**
	 * Its last I/O time decides when the manager's sweep closes the connection.
	 */
	IoSession getIoSession();

	String getSessionId();

	void applyQoS(int trafficClass);

}

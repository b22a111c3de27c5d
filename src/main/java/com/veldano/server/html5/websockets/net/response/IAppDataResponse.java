/*
 * Contract for a websocket application-data reply that hands its bytes to the caller as a mina
 * IoBuffer.
 */
package com.veldano.server.html5.websockets.net.response;

import org.apache.mina.core.buffer.IoBuffer;

public interface IAppDataResponse {
	
	public IoBuffer getResponse();
}

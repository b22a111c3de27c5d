/*
 * Ping reply that returns the payload given at construction, with no added framing, wrapped in a
 * mina IoBuffer by getResponse.
 */
package com.veldano.server.html5.websockets.net.response;

import org.apache.mina.core.buffer.IoBuffer;

public class PingAppDataResponse implements IAppDataResponse {
	
	private byte[] payload;
	
	public PingAppDataResponse(byte[] payload) {
		this.payload = payload;
	}

	@Override
	public IoBuffer getResponse() {
		return IoBuffer.wrap(payload);
	}

}

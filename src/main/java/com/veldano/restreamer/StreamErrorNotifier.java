/*
 * Runnable that calls the handler's streamError with the stored client when run; the cam argument
 * is only kept as source.
 */
package com.veldano.restreamer;

class StreamErrorNotifier implements Runnable {
	
	final ClientHandler handler;
	final RTSPCameraClient source;
	final RTSPCameraClient client;
	
	StreamErrorNotifier(RTSPCameraClient cam, ClientHandler handler, RTSPCameraClient client) {
		this.source = cam;
		this.handler = handler;
		this.client = client;
	}

	@Override
	public void run() {
		handler.streamError(client);
	}
	
}

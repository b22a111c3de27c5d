/*
 * Runnable that calls the handler's noValidMedia with the stored client when run; the cam argument
 * is only kept as source.
 */
package com.veldano.restreamer;

class NoValidMediaNotifier implements Runnable {
	
	final ClientHandler handler;
	final RTSPCameraClient source;
	final RTSPCameraClient client;
	
	NoValidMediaNotifier(RTSPCameraClient cam, ClientHandler handler, RTSPCameraClient client) {
		this.source = cam;
		this.handler = handler;
		this.client = client;
	}

	@Override
	public void run() {
		handler.noValidMedia(client);
	}
	
}

/*
 * Runnable that calls the handler's playbackBegin with the stored client when run; the cam
 * argument is only kept as source.
 */
package com.veldano.restreamer;

class PlaybackBeginNotifier implements Runnable {
	
	final ClientHandler handler;
	final RTSPCameraClient client;
	final RTSPCameraClient source;

	PlaybackBeginNotifier(RTSPCameraClient cam, ClientHandler handler, RTSPCameraClient client) {
		this.source = cam;
		this.handler = handler;
		this.client = client;
	}

	@Override
	public void run() {
		handler.playbackBegin(client);
	}
	
}

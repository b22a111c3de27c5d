/*
 * Adapts an RTSPCameraClient to Runnable so an executor can drive its run method.
 */
package com.veldano.restreamer;

final class CameraRunTask implements Runnable {
	
	final RTSPCameraClient client;
	
	CameraRunTask(RTSPCameraClient client) {
		this.client = client;
	}
	
	@Override
	public void run() {
		client.run();
	}
	
}

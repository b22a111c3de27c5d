package com.veldano.restreamer;

/**
 * Listens for restreaming client completion and errors.
 *
 */
public interface ErrorListener {

	/**
	 * Callbacks a restreaming client uses to report how it ended.
	 */
	public void operationComplete(RTSPCameraClient host);

	public void noValidMedia(RTSPCameraClient host);

	public void unknownHostError(RTSPCameraClient host);
	
	public void streamError(RTSPCameraClient host);

}

package com.veldano.rtsp.sdp.input;

/**
 * The interface in which classes announce that they are capable of receiving MediaPresentationEvents
 */
public interface IMediaEventListener {
	
	/**
	 * Called once per event a broadcaster emits to this listener.
	 */
	void onMediaEvent(MediaPresentationEvent event);

}

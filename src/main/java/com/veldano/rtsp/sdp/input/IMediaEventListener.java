package com.veldano.rtsp.sdp.input;

import com.veldano.media.MediaPresentationEvent;

/**
 * The interface in which classes announce that they are capable of receiving MediaPresentationEvents
 */
public interface IMediaEventListener {
	
	/**
	 * Called once per event a broadcaster emits to this listener.
	 */
	void onMediaEvent(MediaPresentationEvent event);

}

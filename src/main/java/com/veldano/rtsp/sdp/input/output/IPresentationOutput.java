package com.veldano.rtsp.sdp.input.output;

import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.media.MediaPresentationEvent;

/**
 * Interface to be used by any sort of repacketizer
 */
public interface IPresentationOutput {

	
	/**
	 * Presents the repacketizer with session information
	 */
	public void setSessionDescription(SessionDescription sdp);
	
	/**
	 * Presents the repacketizer with media information
	 */
	public void addEvent(MediaPresentationEvent event);
	
}

/*
 * Declares how listeners for media presentation events are added and removed.
 */
package com.veldano.rtsp.sdp.input;

public interface IMediaEventBroadcaster {
	
	public void addEventListener(IMediaEventListener listener);

	public void removeEventListener(IMediaEventListener listener);

	
}

package com.veldano.restreamer;

/**
 * Handler interface for receiving notifications from the {@link RTSPCameraClient} instances.
 * 
 * <p>Playback start and end are reported through {@link #playbackBegin(RTSPCameraClient)} and
 * {@link #playbackEnd(RTSPCameraClient)}; errors are reported through the {@link ErrorListener} callbacks.
 */
public interface ClientHandler extends ErrorListener {

	/**
	 * Handler for playback begin invocation.
	 *  
	 * @param source the {@link RTSPCameraClient} instance
	 */
	void playbackBegin(RTSPCameraClient source);
	
	/**
	 * Handler for playback end invocation.
	 * 
	 * @param source the {@link RTSPCameraClient} instance
	 */
    void playbackEnd(RTSPCameraClient source);
}

package com.veldano.rtsp.handlers;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.red5.server.api.stream.StreamState;
import org.red5.server.stream.PlaylistSubscriberStream;

/**
 * A PropertyChangeListener instance that watches stream state changes. 
 * When a playing stream stops, the PlaylistSubscriberStream instance 
 * that this class instance is listening to is emptied and closed.
 */
class StreamStateListener implements PropertyChangeListener {
	
	final PlaylistSubscriberStream stream;
	
	final PlayHandler playHandler;

	/**
	 * Create instance of stream state change listener.
	 * 
	 * @param playHandler
	 * @param stream
	 */
	StreamStateListener(PlayHandler playHandler, PlaylistSubscriberStream stream) {
		this.playHandler = playHandler;
		this.stream = stream;
	}

	@Override
	public void propertyChange(PropertyChangeEvent event) {
		playHandler.log.debug("{}  :  {}  ->  {}", new Object[]{event.getPropertyName(), event.getOldValue(), event.getNewValue()});
		// Property names are matched without regard to case; the old and new values are parsed
		// with StreamState.valueOf.
		if ("StreamState".equalsIgnoreCase(event.getPropertyName())) {
			// grab states
			StreamState oldState = StreamState.valueOf(event.getOldValue().toString());
			StreamState newState = StreamState.valueOf(event.getNewValue().toString());
			// important states to look for are stopped
			switch (newState) {
				case STOPPED:
					// only act if we know we were playing
					if (StreamState.PLAYING.equals(oldState)) {
						
						// close the PlaylistSubscriberStream instance
						stream.removeAllItems();
						// The playlist is emptied and the connection and scope are detached before
						// close.
						stream.setConnection(null);
						stream.setScope(null);
						stream.close();
					}

					break;
				default:
					break;
			}
		}
	}

}

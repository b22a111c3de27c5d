package com.veldano.io.amf;

import com.veldano.io.amf.classes.StreamData;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;

public class ComDataEvent implements IEvent {

	private final IEventListener listener;
	private final StreamData streamData;
	
	/**
	 * Create instance of the message bean notification
	 * 
	 * @param dataEvent Message arguments
	 */
	private ComDataEvent(StreamData dataEvent) {
		streamData = dataEvent;
		listener = null;
	}
	
	/**
	 * Create callback instance of the message bean notification
	 * 
	 * @param dataEvent Message arguments
	 * @param callBack source listener
	 */
	private ComDataEvent(StreamData dataEvent, IEventListener callBack) {
		streamData = dataEvent;
		listener = callBack;
	}

	/**
	 * @return the stream data
	 */
	public StreamData getStreamData() {
		return streamData;
	}

	/** {@inheritDoc} */
	public Object getObject() {
		return streamData;
	}
	
	/** {@inheritDoc} */
	public IEventListener getSource() {
		return listener;
	}
	
	/** {@inheritDoc} */
	public Type getType() {
		return IEvent.Type.SERVER;
	}

	/** {@inheritDoc} */
	public boolean hasSource() {
		return listener != null;
	}

	/**
	 * Returns hashed representation of the ComDataEvent.
	 * @return hash value of object
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((streamData == null) ? 0 : streamData.hashCode());
		return result;
	}

	/**
	 * Compares ComDataEvent instances.
	 * @param obj Target object
	 * @return Flag indicating equality of two objects
	 */
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ComDataEvent other = (ComDataEvent) obj;
		if (!streamData.equals(other.streamData)) return false;
		return true;
	}

	/**
	 * Message notification builder. No call back specified.
	 * 
	 * @param dataEvent 
	 * @return a ComDataEvent
	 */
	public static IEvent build(StreamData dataEvent) {
		return new ComDataEvent(dataEvent);
	}

	/**
	 * Message notification builder. Callback specified.
	 * 
	 * @param dataEvent Message 
	 * @param callBack 
	 * @return a ComDataEvent
	 */
	public static IEvent build(StreamData dataEvent, IEventListener callBack) {
		return new ComDataEvent(dataEvent, callBack);
	}
	
}

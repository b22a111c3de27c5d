package com.veldano.override;

import org.red5.server.api.stream.IStreamListener;

/**
 * Abstracts away the side stream implementation.
 */
public interface ISideStream extends IStreamListener {
	
	/**
	 * Attaches the side stream to the ProStream.
	 * 
	 * @param stream
	 * @return
	 */
	boolean onAttach(ProStream stream);
	
	/**
	 * Fires removal processing.
	 */
	void onRemove();
	
	/**
	 * Fires activation of the side stream.
	 */
	void onActivate();
	
	/**
	 * Fires record mode of the side stream.
	 * 
	 * @param recordType
	 * @param isAppendRecord
	 */
	void onRecord(String recordType, boolean isAppendRecord);
	
	/**
	 * Fires deactivation of the side stream.
	 */
	void onDeactivate();
	
	/**
	 * Registers a subscriber to the side-stream.
	 * 
	 * @param subscriber
	 */
	void onAddSubscriber(ISideStreamSubscriber subscriber);
	
	/**
	 * Un-registers a subscriber from the side-stream.
	 * 
	 * @param subscriber
	 */
	void onRemoveSubscriber(ISideStreamSubscriber subscriber);
	
	/**
	 * Provides querying for the side-stream id.
	 * 
	 * @return
	 */
	String getId();
	
}

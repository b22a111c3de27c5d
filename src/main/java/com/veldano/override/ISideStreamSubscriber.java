package com.veldano.override;

/**
 * Marker/wrapper for the abstracted subscriber.
 * 
 * This is just used as a wrapper/marker.  
 * Attributes are only relevant to the ISideStream implementation.
 */
public interface ISideStreamSubscriber {

	
}

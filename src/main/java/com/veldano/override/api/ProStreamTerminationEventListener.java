package com.veldano.override.api;

import com.veldano.override.IProStream;

/**
 * Told when a ProStream stops.
 */
public interface ProStreamTerminationEventListener {

	/**
	 * Receives the stream that stopped, as its IProStream view.
	 */
	void streamStopped(IProStream proStream);

}

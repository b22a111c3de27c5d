package com.veldano.override.cauldron;

import com.veldano.override.ProStream;

/**
 * Told of stream processor starts, stops and errors, and of the native library start.
 */
public interface MediaProcessorAware {

	void streamProcessorStart(ProStream stream);

	void streamProcessorStop(ProStream stream);

	void streamProcessorError(ProStream stream, Exception e);

	/**
	 * Called from CauldronFireStarter's loader thread once the process loader is built.
	 */
	void cauldronLibStarted(IProcess process);

}

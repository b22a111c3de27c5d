package com.veldano.override.cauldron;

import com.veldano.override.ProStream;

/**
 * Application bean that sets up a stream's preprocessor when the stream starts.
 */
public interface IPreprocessorFactory {

	/**
	 * Sets up the preprocessor of the given stream as it starts.
	 */
	void configure(ProStream stream);

}

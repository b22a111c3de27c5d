package com.veldano.override;

import java.util.Map;

/**
 * The broadcast stream as seen by its side parts (error context, termination listeners).
 */
public interface IProStream {

	/**
	 * Loads the named preprocessor and opens it with the given options.
	 *
	 * @param preprocessorClass
	 * @param options
	 */
	void usePreprocessor(String preprocessorClass, Map<String, Object> options);

}

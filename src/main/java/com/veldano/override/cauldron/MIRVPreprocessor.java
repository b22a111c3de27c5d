package com.veldano.override.cauldron;

/**
 * The methods a native preprocessor class must have; {@link PreprocessorLoader} looks each one up by name.
 */
public interface MIRVPreprocessor {

	/**
	 * Names here must match the native class's methods, since lookup is by name.
	 */
	long open(int fps);

	long start(long flags);

	long close(long id);

	int write(Object config, long imagePtr, byte[] data, long size);

	int apply(int frameType, String fileName, String fileType, long imageID);

}

package com.veldano.override.cauldron;

/**
 * A native media process, reached through {@link ProcessLoader}.
 */
public interface IProcess {

	/**
	 * Frame size, format, rate, bits per pixel and thread count for a new process.
	 */
	long open(int width, int height, int format, int fps, int bpp, int threads);

	long brew(int flags, long id);

	int write(long id, byte[] data, byte[] segment, long id1);

	int read(byte[] data, byte[] segment, long id);

	int apply(long id, String data, String something, long amount);

}

package com.veldano.override.cauldron;

/**
 * Settings a native process is opened with.
 */
public class ProcessConfiguration {

	/**
	 * Plain fields that stay 0 until set.
	 */
	public int processFramerate;

	public int processBitrate;

	public int processType;

	public int processTiming;

	public int processFormat;

	public int processReturnType;

}

package com.veldano.rtsp;

/**
 * <pre>
 * Version Constants
 * </pre>
 * 
 */
public class RTSPVersion {

	/**
	 * Version string
	 */
	public static String version = "RTSP/1.0";

}

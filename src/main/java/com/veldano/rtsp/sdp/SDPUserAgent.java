package com.veldano.rtsp.sdp;

/**
 * The side that builds a session description through SDPFactory.
 */
public enum SDPUserAgent {

	/**
	 * The only agent value. SDPFactory methods take it as their first argument.
	 */
	veldano

}

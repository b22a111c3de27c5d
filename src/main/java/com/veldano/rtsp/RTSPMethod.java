package com.veldano.rtsp;

/**
 * Request methods the server handles; the constant names are the method tokens of the request line.
 */
public enum RTSPMethod {

	/**
	 * Each constant name is the literal method token, so renaming one changes which request lines
	 * it stands for.
	 */
	DESCRIBE, SETUP, LICENSE, PLAY, PAUSE, TEARDOWN, OPTIONS, REDIRECT, RECORD, SET_PARAMETER, GET_PARAMETER, ANNOUNCE

}

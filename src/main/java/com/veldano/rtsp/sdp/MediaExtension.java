package com.veldano.rtsp.sdp;

/**
 * SDP "extmap" attribute; the value is accepted but not parsed.
 */
public class MediaExtension {

	/**
	 * The extmap value is discarded; instances only mark that an extension line was seen.
	 */
	public MediaExtension(String extmap) {
	}
}

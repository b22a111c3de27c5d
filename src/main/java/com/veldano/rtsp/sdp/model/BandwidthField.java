package com.veldano.rtsp.sdp.model;

/**
 * SDP bandwidth ("b="), in kilobits per second.
 */
public class BandwidthField {

	public int value;

	/**
	 * Stored as given, with no range check; zero and negative pass.
	 */
	public BandwidthField(int value) {
		this.value = value;
	}
}

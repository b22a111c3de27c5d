package com.veldano.rtsp.sdp.model;

/**
 * SDP session name ("s=").
 */
public class SessionField {

	public String name;

	/**
	 * Stored as given, so a null or empty name is kept.
	 */
	public SessionField(String name) {
		this.name = name;
	}
}

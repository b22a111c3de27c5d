/*
 * Lists transport kinds; toString returns each constant's label, which here always equals its
 * name.
 */
package com.veldano.rtsp;

/**
 * <pre>
 * Transport
 * </pre>
 * 
 */
public enum Transport {

	/** Transport. */
	UNKNOWN("UNKNOWN"),

	/** Transport. */
	UDP("UDP"),

	/** Transport. */
	RTSP("RTSP"),

	/** Transport. */
	TCP("TCP");

	private String label;

	private Transport(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}

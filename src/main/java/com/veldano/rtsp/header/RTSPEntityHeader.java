package com.veldano.rtsp.header;

/**
 * Entity header fields; toString gives the name as written on the wire.
 */
public enum RTSPEntityHeader {

	/**
	 * Labels keep the exact capitalisation used for these header names on the wire.
	 */
	CONTENT_BASE("Content-Base"), CONTENT_TYPE("Content-Type"), CONTENT_LENGTH("Content-Length");

	private String label;

	private RTSPEntityHeader(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}

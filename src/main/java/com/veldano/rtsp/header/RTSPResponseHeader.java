package com.veldano.rtsp.header;

/**
 * Response header fields; toString gives the name as written on the wire.
 */
public enum RTSPResponseHeader {

	/**
	 * Labels keep the mixed wire casing, such as RTP-Info, which name() does not give.
	 */
	PUBLIC("Public"), RANGE("Range"), RTP_INFO("RTP-Info"), SESSION("Session"), TRANSPORT("Transport"), UNSUPPORTED("Unsupported");

	private String label;

	private RTSPResponseHeader(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}

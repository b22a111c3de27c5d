package com.veldano.rtsp.header;

/**
 * General header fields of RTSP requests and responses; toString gives the name as written on the wire.
 */
public enum RTSPGeneralHeader {

	/**
	 * Labels keep the wire casing, e.g. CSeq, so match headers against toString rather than
	 * name().
	 */
	CACHE_CONTROL("Cache-Control"), CONNECTION("Connection"), CSEQ("CSeq"), DATE("Date"), VIA("Via");

	private String label;

	private RTSPGeneralHeader(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}

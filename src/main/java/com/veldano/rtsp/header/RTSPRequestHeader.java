package com.veldano.rtsp.header;

/**
 * Request header fields; toString gives the name as written on the wire.
 */
public enum RTSPRequestHeader {

	/**
	 * TRANSPORT also appears in RTSPResponseHeader with the same label, but the two constants are
	 * different types and never equal.
	 */
	ACCEPT_LANGUAGE("Accept-Language"), AUTHORIZATION("Authorization"), FROM("From"), KEYMGMT("KeyMgmt"), PROXY_REQUIRE("Proxy-Require"), REFERER("Referer"), REQUIRE("Require"), TOKEN_REQUEST("Token-request"), TRANSPORT("Transport"), USER_AGENT("User-Agent");

	private String label;

	private RTSPRequestHeader(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}

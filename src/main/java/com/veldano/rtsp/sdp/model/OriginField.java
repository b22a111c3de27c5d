package com.veldano.rtsp.sdp.model;

/**
 * SDP origin ("o=").
 */
public class OriginField {

	public String username;

	public String sessionId;

	public long version;

	public String address;

	public OriginField(String username, String sessionId, long version, String address) {
		this.username = username;
		this.sessionId = sessionId;
		this.version = version;
		this.address = address;
	}

	@Override
	public String toString() {
		// Network and address type are always written as IN IP4, whatever the address holds.
		return "o=" + username + " " + sessionId + " " + version + " IN IP4 " + address;
	}
}

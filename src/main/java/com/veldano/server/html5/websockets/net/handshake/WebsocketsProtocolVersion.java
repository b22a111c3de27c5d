package com.veldano.server.html5.websockets.net.handshake;

/**
 * Websockets protocol versions; the ordinal is stored as the session's version, where 0 means no
 * handshake has been done yet, hence the first constant.
 */
public enum WebsocketsProtocolVersion {

	/**
	 * Keep this order, since stored versions are ordinals and NONE must stay 0.
	 */
	NONE, LEGACY, RFC6455

}

package com.veldano.server.html5.websockets.session;

/**
 * Kind of a websockets session, chosen from the context path of its handshake.
 */
public enum WebSocketSessionType {

	/**
	 * Null here is an ordinary constant, not a Java null reference.
	 */
	MetaData, SecondScreen, Null

}

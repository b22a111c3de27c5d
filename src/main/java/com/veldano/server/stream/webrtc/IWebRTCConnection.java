/*
 * Lets callers check liveness and the session id, close the connection, and set its traffic class.
 */
package com.veldano.server.stream.webrtc;

/**
 * A WebRTC client connection.
 */
public interface IWebRTCConnection {

	boolean isConnected();

	String getSessionId();

	void close();

	void applyQoS(int trafficClass);

}

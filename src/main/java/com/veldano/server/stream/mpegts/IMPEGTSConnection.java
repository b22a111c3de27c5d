package com.veldano.server.stream.mpegts;

/**
 * An MPEG-TS ingest connection.
 */
public interface IMPEGTSConnection {

	boolean isConnected();

	/**
	 * Either idle or disconnected gets the connection closed by the manager's sweep.
	 */
	boolean isIdle();

	String getSessionId();

	void close();

}

package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMinaConnection;

import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * A thread for playback of the underlying RTSP stream.
 */
class PlayThread extends Thread {
	
	final RTMPConnection connection;
	final RTSPMessage request;
	final RTSPMessage response;
	/**
	 * Passed as is to startPlayback.
	 */
	final int index;
	
	final PlayHandler playHandler; 

	/**
	 * Create instance of the playback thread
	 * 
	 * @param playHandler
	 * @param connection
	 * @param request
	 * @param response
	 * @param index
	 */
	PlayThread(PlayHandler playHandler, RTMPConnection connection, RTSPMessage request, RTSPMessage response, int index) {
		this.playHandler = playHandler;
		this.connection = connection;
		this.request = request;
		this.response = response;
		this.index = index;
	}

	@Override
	public void run() {
		// Binds the connection to this thread so Red5 code it calls can find the current
		// connection.
		Red5.setConnectionLocal(connection);
		// Assumes the connection is an RTSPMinaConnection.
		playHandler.startPlayback((RTSPMinaConnection) connection, request, response, index);	
	}
	
}

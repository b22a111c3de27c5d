/*
 * Mutable per-connection transport state: last activity time, a ready flag, a byte state, and a
 * queue of TCP transport headers.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.header.TCPTransportHeader;

import java.util.concurrent.LinkedBlockingQueue;

class TransportQueueState {
	
	public long lastActivity;
	
	public LinkedBlockingQueue<TCPTransportHeader> headerQueue;

	protected boolean ready;

	public byte state;
	
	final RTSPMinaConnection connection;
	
	TransportQueueState(RTSPMinaConnection conn) {
		this.connection = conn;
		// The queue starts empty and has no capacity bound.
		headerQueue = new LinkedBlockingQueue<TCPTransportHeader>();
	}
	
	
}

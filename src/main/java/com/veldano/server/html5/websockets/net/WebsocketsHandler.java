/*
 * Red5 RTMP handler handed to each websocket connection; its chunk-size, command, ping and
 * shared-object callbacks have empty bodies, so those events are accepted and dropped.
 */
package com.veldano.server.html5.websockets.net;

import org.red5.server.Server;
import org.red5.server.net.ICommand;
import org.red5.server.net.rtmp.BaseRTMPHandler;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.ChunkSize;
import org.red5.server.net.rtmp.event.Ping;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.so.SharedObjectMessage;

/**
 *	MINA RTMPMinaTransport handler for Websockets.
 *
 */
public class WebsocketsHandler extends BaseRTMPHandler {

	private Server server;

	protected void onChunkSize(RTMPConnection conn, Channel channel, Header source, ChunkSize chunkSize) {}

	protected void onCommand(RTMPConnection conn, Channel channel, Header source, ICommand command) {}

	protected void onPing(RTMPConnection conn, Channel channel, Header source, Ping ping) {}

	protected void onSharedObject(RTMPConnection conn, Channel channel, Header source, SharedObjectMessage object) {}

	/**
	 * Called to give the handler the server instance.
	 */
	public void setServer(Server server) {
		this.server = server;
	}

}

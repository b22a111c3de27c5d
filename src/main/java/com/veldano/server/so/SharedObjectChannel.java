package com.veldano.server.so;

import com.veldano.server.StringDecryptor;
import com.veldano.util.JSONConverter;

import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.SharedObjectMessage;

/**
 * A Channel that converts shared object messages to JSON and writes them to the
 * owning connection.
 * 
 */
class SharedObjectChannel extends Channel {

	final ISharedObjectCapableConnection connection;
	
	/**
	 * Ctor.
	 * 
	 * @param channelId
	 */
	SharedObjectChannel(ISharedObjectCapableConnection connection, RTMPConnection conn, int channelId) {
		super(conn, channelId);
		this.connection = connection;
	}

	/**
	 * Encodes a shared object message as JSON and writes it to the connection; other events are only logged.
	 */
	public void write(IRTMPEvent msg) {
		log.debug(StringDecryptor.decrypt(""), msg);
		if (msg instanceof SharedObjectMessage) {
			SharedObjectMessage sm = (SharedObjectMessage) msg;
			// get body from sm and write it
			String data = JSONConverter.toJson(sm.getName(), sm.getVersion(), sm.isPersistent(), sm.getEvents());
			connection.writeMessage(data);
		} else {
			log.info(StringDecryptor.decrypt(""), msg.getClass().getName());
		}
	}

	/**
	 * Only logs the status.
	 */
	public void sendStatus(Status status) {
		log.debug(StringDecryptor.decrypt(""), status);
	}

}

package com.veldano.server.so;

import com.veldano.server.StringDecryptor;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.status.Status;

/**
 * A Channel that only logs the events and statuses written to it.
 * 
 */
class LoggingChannel extends Channel {

	final int channelIndex, channelId;

	final ISharedObjectCapableConnection connection;
	
	/**
	 * Ctor.
	 * 
	 * @param channelId
	 */
	LoggingChannel(ISharedObjectCapableConnection connection, RTMPConnection conn, int channelId, int channelIndex) {
		super(conn, channelId);
		this.connection = connection;
		this.channelIndex = channelIndex;
		this.channelId = channelIndex;
	}

	/**
	 * Only logs the event.
	 */
	public void write(IRTMPEvent msg) {
		log.debug(StringDecryptor.decrypt(""), channelId, msg);
	}

	/**
	 * Only logs the status.
	 */
	public void sendStatus(Status status) {
		log.debug(StringDecryptor.decrypt(""), channelId, status);
	}

}

/*
 * Channel that sends RTMP events and status updates through the RTSP connection rather than over
 * an RTMP socket. The RTMP connection and channel id go to the base Channel, and the RTSP
 * connection is kept for output.
 */
package com.veldano.rtsp;

import java.io.IOException;

import org.red5.server.messaging.IPipe;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.stream.message.RTMPMessage;

class PipeChannel extends Channel {

	final RTSPMinaConnection connection;

	final private int channelId;
	
	final private int channelNumber;
	
	PipeChannel(RTSPMinaConnection conn, RTMPConnection rtmpConn, int channelId, int channelNumber) {
		super(rtmpConn, channelId);
		this.connection = conn;
		this.channelNumber = channelNumber;
		this.channelId = channelNumber;
	}

	/** {@inheritDoc} */
    @Override
	public void write(IRTMPEvent object) {
		RTSPMinaConnection.log.trace("write on channel: {} event: {}", channelId, object);
		try {
			// Each event is wrapped as an RTMPMessage and pushed into the pipe registered under
			// "provider". An IOException is logged and the event is dropped, so callers never see
			// the failure.
			IPipe pipe = connection.pipes.get("provider");
			connection.pushMessage(pipe, RTMPMessage.build(object));
		} catch (IOException e) {
			RTSPMinaConnection.log.error("", e);
		}
	}

	/** {@inheritDoc} */
    @Override
	public void sendStatus(Status status) {
		RTSPMinaConnection.log.trace("status on channel: {} event: {}", channelId, status);
		// Status objects are handed straight to the RTSP connection, not written as channel data.
		connection.status(status);
	}
	
}

/*
 * Channel that sends shared object updates to the RTSP connection as JSON instead of RTMP packets.
 * Only SharedObjectMessage events are handled. Their name, version, persistence flag and events
 * become one JSON string, sent by writeSOMessage under the name "onSharedObject". Other event
 * types are logged and dropped.
 */
package com.veldano.rtsp;

import com.veldano.util.JSONConverter;

import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.so.SharedObjectMessage;

class SharedObjectChannel extends Channel {
    
    final RTSPMinaConnection connection;

	SharedObjectChannel(RTSPMinaConnection connection, RTMPConnection conn, int id) {
		super(conn, id);
        this.connection = connection;
	}

	/** {@inheritDoc} */
    @Override
	public void write(IRTMPEvent object) {
		log.debug("write {} on channel 3", object);
		if (object instanceof SharedObjectMessage) {
			SharedObjectMessage so = (SharedObjectMessage) object;
			String soJSON = JSONConverter.toJson(so.getName(), so.getVersion(), so.isPersistent(), so.getEvents());
	        // we don't go through pushMessage here
			connection.writeSOMessage("onSharedObject", soJSON);
		} else {
			log.info("Ignoring event on channel 3 of type: {}", object.getClass().getName());
		}
	}

	/** {@inheritDoc} */
    @Override
	public void sendStatus(Status status) {
		// Status updates on this channel are only logged, never sent.
		log.debug("sendStatus {} on channel 3", status);
	}

}

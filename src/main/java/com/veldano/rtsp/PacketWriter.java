package com.veldano.rtsp;

import org.red5.server.net.rtmp.message.Packet;

/**
 * Drains the outgoing queue on its own thread until the connection is marked inactive.
 */
class PacketWriter implements Runnable {
	
	final RTSPMinaConnection connection;
	
	PacketWriter(RTSPMinaConnection conn) {
		this.connection = conn;
	}

	/** 
	 * Writes pending outgoing messages.
	 */
    @Override
    public void run() {
		Packet packet = null;
		while (connection.active.get()) {
			try {
				// Blocks until a packet arrives, so the active flag is only checked again after a
				// take or an interrupt.
				packet = connection.outgoingPackets.take();
				// take() method will block until there is something to take; null packets are skipped
				if (packet != null) {
					// send packet
					connection.write(packet);
				}
			} catch (InterruptedException e) {
				//don't need to spew an error here
			}
		}		
	}
}

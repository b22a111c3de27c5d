package com.veldano.rtsp;

import org.red5.server.api.Red5;
import org.red5.server.net.rtmp.IRTMPHandler;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Accepts received RTSP messages and processes them.
 *
 */
public class R5ProReceivedMessagTask implements Runnable {

	private static final Logger log = LoggerFactory.getLogger(R5ProReceivedMessagTask.class);

	private RTMPConnection connection;

	private final IRTMPHandler handler;

	private final String sessionId;

	private RTSPMarker message;

	/**
	 * Message received task construcotr.
	 *
	 * @param sessionId the session id for the current task.
	 * @param message the rtsp message.
	 * @param handler the rtsp message handler.
	 * @param conn the connection for current message
	 */
	public R5ProReceivedMessagTask(String sessionId, RTSPMarker message, IRTMPHandler handler, RTSPMinaConnection conn) {
		this.sessionId = sessionId;
		this.message = message;
		this.handler = handler;
		this.connection = conn;
	}

	/** {@inheritDoc}*/
	public void run() {

		// The thread is renamed to the remote address and port for the task. The finally block
		// restores the old name so the pooled thread does not keep it.
		String oldName = Thread.currentThread().getName();
		Thread.currentThread().setName("Task "+connection.getRemoteAddress()+":"+connection.getRemotePort());
		long start = System.currentTimeMillis();
		// Makes the connection visible to messageReceived through Red5.getConnectionLocal(). It is
		// cleared in finally so the next task on this thread does not inherit it.
		Red5.setConnectionLocal(connection);
		try {
			// The handler must be an RTSPHandler. Any other type throws ClassCastException, which
			// is caught and logged like any processing failure.
			RTSPHandler usehandler = (RTSPHandler) handler;
	

			usehandler.messageReceived(connection, message);

		} catch (Exception e) {
			if (log.isDebugEnabled()) {
				log.warn("Message received exception", e);
			}
			log.warn("Error processing received message {}  {}", connection.getRemoteAddress(), e);
		} finally {
			Thread.currentThread().setName(oldName);
			Red5.setConnectionLocal(null);
			long diff = System.currentTimeMillis() - start;
			if(log.isTraceEnabled()) {
				// The duration is logged in seconds; 1500 ms logs as 1.5.
				log.trace("Thread duration {}", (diff / 1000.0));
			}
		}
	}

	/**
	 * Session id getter.
	 *
	 * @return String
	 */
	public String getSessionId() {
		return sessionId;
	}
}

/*
 * Implements every MINA IoHandler callback by logging the event name at debug level and doing
 * nothing else. Received messages and caught exceptions are logged without their content.
 */
package com.veldano.rtsp.rtp.handlers;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTPServerHandler implements IoHandler {
	
	/**
	 * Uses the two-argument factory call, which names a logging context, unlike the other classes
	 * here.
	 */
	private static Logger log = Red5LoggerFactory.getLogger(RTPServerHandler.class, "veldano");
	
	/** {@inheritDoc} */
	public void sessionCreated(IoSession session) throws Exception {
		log.debug("sessionCreated");
	}

	/** {@inheritDoc} */
	public void sessionOpened(IoSession session) throws Exception {
		log.debug("sessionOpened");
	}

	/** {@inheritDoc} */
	public void sessionClosed(IoSession session) throws Exception {
		log.debug("sessionClosed");
	
	}

	/** {@inheritDoc} */
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.debug("sessionIdle");
	}

	/** {@inheritDoc} */
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// Only the event name is logged; the cause and its stack trace are not recorded.
		log.debug("exceptionCaught");
	
	}

	/** {@inheritDoc} */
	public void messageReceived(IoSession session, Object message) throws Exception {
		// The message is neither read nor answered.
		log.debug("messageReceived");
	
	}

	/** {@inheritDoc} */
	public void messageSent(IoSession session, Object message) throws Exception {
		log.debug("messageSent");
	}

	/** {@inheritDoc} */
	public void inputClosed(IoSession session) throws Exception {
	}

}

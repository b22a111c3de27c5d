package com.veldano.rtsp.rtcp.handlers;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * Handler of the local RTCP acceptor; it only logs session events (its decoder passes no messages on).
 */
public class RTCPServerHandler implements IoHandler {

	private static Logger log = Red5LoggerFactory.getLogger(RTCPServerHandler.class, "veldano");

	public void sessionCreated(IoSession session) throws Exception {
		log.debug("sessionCreated");
	}

	public void sessionOpened(IoSession session) throws Exception {
		log.debug("sessionOpened");
	}

	public void sessionClosed(IoSession session) throws Exception {
		log.debug("sessionClosed");
	}

	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		log.debug("sessionIdle");
	}

	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		log.debug("exceptionCaught");
	}

	public void messageReceived(IoSession session, Object message) throws Exception {
		log.debug("messageReceived");
	}

	public void messageSent(IoSession session, Object message) throws Exception {
		log.debug("messageSent");
	}

	public void inputClosed(IoSession session) throws Exception {
	}

}

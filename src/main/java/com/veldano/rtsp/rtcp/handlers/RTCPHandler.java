/*
 * Acts as the MINA event handler for an RTCP session. It keeps the session handed to
 * sessionOpened, or one set through setSession, and write sends packets through that stored
 * session. Every other callback only logs.
 */
package com.veldano.rtsp.rtcp.handlers;

import com.veldano.rtsp.rtcp.RTCPPacket;

import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTCPHandler implements IoHandler {

    private static Logger log = Red5LoggerFactory.getLogger(RTCPHandler.class, "plugins"); // initialize logger

    private IoSession session;

    public IoSession getSession() {
        log.debug("getSession");
        return this.session;
    }

    public void setSession(IoSession session) {
        log.debug("setSession");
        this.session = session;
    }

    public void inputClosed(IoSession session) throws Exception {

    }

    public void sessionCreated(IoSession session) throws Exception {
        log.debug("sessionCreated");
    }

    public void sessionOpened(IoSession session) throws Exception {
        log.debug("sessionOpened");
        // write depends on this field. Before sessionOpened or setSession has run, it is null, and
        // write throws a NullPointerException.
        this.session = session;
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
        log.debug("messageSent " + message);
    }



    /**
     * The packet is handed to the session, which passes it through the session's filter chain
     * before it is sent.
     */
    public void write(RTCPPacket rtcp) {
        this.session.write(rtcp);
    }


}

package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;
import com.veldano.server.stream.VeldaNoConnManager;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.net.rtmp.InboundHandshake;
import org.red5.server.net.rtmp.RTMPConnection;
import org.slf4j.Logger;

/**
 * MINA handler that accepts second screen client connections.
 */
public class MultiScreeenMinaIOHandler extends IoHandlerAdapter {

    static Logger log = Red5LoggerFactory.getLogger(MultiScreeenMinaIOHandler.class);

    private MultiScreenHandler handler;

    static {
        VeldaNoConnManager.add(MultiscreenMinaConnection.class);
    }

    /**
     * Set to guarantee that currently active clients are accessible.
     */
    private final Set<IoSession> sessions = Collections.synchronizedSet(new HashSet<IoSession>());


    public void sessionCreated(IoSession session) throws Exception {
        log.debug(MultiScreenHandler.StringDecoder.decode("") + session.getId());
        // create a connection
        MultiscreenMinaConnection conn = (MultiscreenMinaConnection) VeldaNoConnManager.createProConnection(MultiscreenMinaConnection.class);
        if (conn == null) {
            log.info(MultiScreenHandler.StringDecoder.decode(""));
            session.closeNow();
            return;
        }
        //+++ Extract session information
        SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
        SecondScreenSessionAttributes.setSessionConnection(conn, sa);
        conn.setAttribute(SecondScreenSessionAttributes.ATTRIBUTE_ORIGIN_MULTISCREEN, true);
        conn.setIoSession(session);
        conn.setHandler(handler);
        sa.setRemoteAddress(session.getRemoteAddress());
        log.debug(MultiScreenHandler.StringDecoder.decode("") + session.getRemoteAddress());

        session.setAttribute(MultiScreenHandler.StringDecoder.decode(""), conn.getSessionId());
        session.setAttribute(MultiScreenHandler.StringDecoder.decode(""), new InboundHandshake());

        final IoSession ds = session;
        sessions.add(session);
        session.getCloseFuture().addListener(new CloseFutureListener(this));

        Thread t = new Thread(new DelayedVersionWriter(this, ds));
        t.setDaemon(true);
        t.start();
    }

    public void messageReceived(IoSession session, Object message) throws Exception {
        log.trace(PingLoopThread.TextDecoder.decode(""), message.getClass().getName());
        if (message instanceof SecondScreenProtocolVersion) {
            log.debug(PingLoopThread.TextDecoder.decode(""));
            SecondScreenProtocolVersion spv = (SecondScreenProtocolVersion) message;
            log.debug(PingLoopThread.TextDecoder.decode("") + spv.toString());
        } else if (message instanceof BMPacket) {
            SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
            RTMPConnection conn = sa.getConnection();
            handler.messageReceived(conn, (BMPacket) message);
            log.trace(PingLoopThread.TextDecoder.decode(""));
        }
    }

    public void exceptionCaught(IoSession session, Throwable cause) {
        log.warn(PingLoopThread.TextDecoder.decode(""), cause);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
        log.debug(PingLoopThread.TextDecoder.decode(""));
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        super.sessionIdle(session, status);
        log.debug(PingLoopThread.TextDecoder.decode(""));
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
        log.trace(MultiScreenHandler.StringDecoder.decode(""), message.getClass().getName());
    }

    public void sessionClosed(IoSession session) throws Exception {
        log.debug(MultiScreenHandler.StringDecoder.decode(""));
        sessions.remove(session);
        SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
        if (sa.getConnection() != null && sa.getConnection().getScope() != null) {
            log.debug(MultiScreenHandler.StringDecoder.decode(""));
            sa.getConnection().getScope().disconnect(sa.getConnection());
            // 5 is the disconnected state
            ((MultiscreenMinaConnection) sa.getConnection()).setStateCode((byte) 5);
            ((MultiscreenMinaConnection) sa.getConnection()).shutdown();
        }
        // remove
        VeldaNoConnManager.removeConnection(sa.getConnection());

        //+++ Clean up device info
        if (sa.getBMRegistryInfo() == null || sa.getBMRegistryInfo().getDevice() == null) {
            return;
        }
        String devId = sa.getBMRegistryInfo().getDevice().getDeviceId();

        if (sa.getRemoteSocketAddress() == null)
            return;
        // strip the leading character and the port, private addresses are replaced
        String ip = sa.getRemoteSocketAddress().toString();
        if (ip.startsWith(MultiScreenHandler.StringDecoder.decode("")))
            ip = ip.substring(1);

        String addrIP = ip.split(MultiScreenHandler.StringDecoder.decode(""))[0];
        if (NetworkUtil.isPrivate(addrIP))
            addrIP = MultiScreenHandler.StringDecoder.decode("");
        log.debug(MultiScreenHandler.StringDecoder.decode(""),
                addrIP, sa.getBMRegistryInfo().getDevice().getDeviceName());
        if (sa.getBMRegistryInfo().isHost()) {
            log.debug(MultiScreenHandler.StringDecoder.decode(""));
            SecondScreen.getDataManager().clearSlotId(sa.getBMRegistryInfo().getDevice().getDeviceId(), addrIP);
        }
        SecondScreen.getDataManager().removeDeviceById(devId, addrIP);
        if (sa.getConnection() != null && sa.getConnection().getScope() != null) {
            SecondScreen.getClientNotificationService().onClientDisconnect(sa.getConnection().getScope(), sa.getBMRegistryInfo());
        }
    }

    public MultiScreenHandler getHandler() {
        return handler;
    }

    public void setHandler(MultiScreenHandler handler) {
        this.handler = handler;
    }

}

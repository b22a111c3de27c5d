/*
 * Accepts second screen client sessions from MINA, pairs each one with a newly created
 * MultiscreenMinaConnection, and routes decoded traffic to a MultiScreenHandler. sessionCreated
 * builds the connection, links it to the session's attributes, tracks the session in a shared set
 * and starts a daemon thread running DelayedVersionWriter. messageReceived passes BMPacket
 * messages to the handler together with the connection stored in the session attributes, while
 * protocol version messages are only logged. sessionClosed detaches the connection from its scope,
 * stops and unregisters it, then removes the device's records from the data manager.
 */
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

    /**
     * Copied into each connection by sessionCreated and also called directly by messageReceived,
     * so it must be set through setHandler before sessions arrive.
     */
    private MultiScreenHandler handler;

    static {
        // Runs once when this class loads, so the connection class is registered with
        // VeldaNoConnManager before any sessionCreated call asks it for an instance.
        VeldaNoConnManager.add(MultiscreenMinaConnection.class);
    }

    /**
     * Set to guarantee that currently active clients are accessible.
     */
    private final Set<IoSession> sessions = Collections.synchronizedSet(new HashSet<IoSession>());


    /**
     * Connection setup happens here, before sessionOpened; later callbacks find the connection
     * through SecondScreenSessionAttributes rather than through a field.
     */
    public void sessionCreated(IoSession session) throws Exception {
        log.debug(StringDecryptor.decrypt("") + session.getId());
        // create a connection
        MultiscreenMinaConnection conn = (MultiscreenMinaConnection) VeldaNoConnManager.createProConnection(MultiscreenMinaConnection.class);
        // When no connection can be created, the session is closed at once and is neither tracked
        // nor given attributes.
        if (conn == null) {
            log.info(StringDecryptor.decrypt(""));
            session.closeNow();
            return;
        }
        //+++ Extract session information
        SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
        // Links the connection to the session's attribute store, which is how messageReceived and
        // sessionClosed later reach it.
        SecondScreenSessionAttributes.setSessionConnection(conn, sa);
        conn.setAttribute(SecondScreenSessionAttributes.ATTRIBUTE_ORIGIN_MULTISCREEN, true);
        conn.setIoSession(session);
        conn.setHandler(handler);
        sa.setRemoteAddress(session.getRemoteAddress());
        log.debug(StringDecryptor.decrypt("") + session.getRemoteAddress());

        // Stores the connection's session id and a fresh InboundHandshake on the MINA session
        // itself.
        session.setAttribute(StringDecryptor.decrypt(""), conn.getSessionId());
        session.setAttribute(StringDecryptor.decrypt(""), new InboundHandshake());

        final IoSession ds = session;
        // The session is tracked in the set, and a CloseFutureListener for this handler is
        // attached to the session's close future.
        sessions.add(session);
        session.getCloseFuture().addListener(new CloseFutureListener(this));

        // The version writer runs on its own daemon thread so sessionCreated returns without
        // waiting for it and the thread cannot keep the JVM alive.
        Thread t = new Thread(new DelayedVersionWriter(this, ds));
        t.setDaemon(true);
        t.start();
    }

    /**
     * Message types other than the two handled here are ignored apart from the trace log.
     */
    public void messageReceived(IoSession session, Object message) throws Exception {
        log.trace(StringDecryptor.decrypt(""), message.getClass().getName());
        if (message instanceof SecondScreenProtocolVersion) {
            log.debug(StringDecryptor.decrypt(""));
            SecondScreenProtocolVersion spv = (SecondScreenProtocolVersion) message;
            log.debug(StringDecryptor.decrypt("") + spv.toString());
        } else if (message instanceof BMPacket) {
            // Depends on sessionCreated having linked a connection to this session's attributes.
            SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
            RTMPConnection conn = sa.getConnection();
            handler.messageReceived(conn, (BMPacket) message);
            log.trace(StringDecryptor.decrypt(""));
        }
    }

    /**
     * Exceptions are only logged; the session stays open.
     */
    public void exceptionCaught(IoSession session, Throwable cause) {
        log.warn(StringDecryptor.decrypt(""), cause);
    }

    @Override
    public void sessionOpened(IoSession session) throws Exception {
        super.sessionOpened(session);
        log.debug(StringDecryptor.decrypt(""));
    }

    @Override
    public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        super.sessionIdle(session, status);
        log.debug(StringDecryptor.decrypt(""));
    }

    @Override
    public void messageSent(IoSession session, Object message) throws Exception {
        super.messageSent(session, message);
        log.trace(StringDecryptor.decrypt(""), message.getClass().getName());
    }

    /**
     * Teardown order: untrack the session, disconnect and stop the connection, unregister it, then
     * clean up device records.
     */
    public void sessionClosed(IoSession session) throws Exception {
        log.debug(StringDecryptor.decrypt(""));
        sessions.remove(session);
        SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
        // Only a connection that still has a scope is disconnected from it and marked with state
        // code 5; shutdown clears the connection's running flag.
        if (sa.getConnection() != null && sa.getConnection().getScope() != null) {
            log.debug(StringDecryptor.decrypt(""));
            sa.getConnection().getScope().disconnect(sa.getConnection());
            // 5 is the disconnected state
            ((MultiscreenMinaConnection) sa.getConnection()).setStateCode((byte) 5);
            ((MultiscreenMinaConnection) sa.getConnection()).shutdown();
        }
        // remove
        VeldaNoConnManager.removeConnection(sa.getConnection());

        //+++ Clean up device info
        if (sa.getBMRegistryInfo() == null || sa.getBMRegistryInfo().getDevice() == null) {
            // Without registry info or a device there is nothing to remove, so cleanup ends here.
            return;
        }
        String devId = sa.getBMRegistryInfo().getDevice().getDeviceId();

        // Without a remote address no data manager key can be built, so the device records are
        // left in place.
        if (sa.getRemoteSocketAddress() == null)
            return;
        // strip the leading character and the port, private addresses are replaced
        String ip = sa.getRemoteSocketAddress().toString();
        if (ip.startsWith(StringDecryptor.decrypt("")))
            ip = ip.substring(1);

        String addrIP = ip.split(StringDecryptor.decrypt(""))[0];
        // Uses the same normalization as MultiscreenMinaConnection.getRemoteAddress, so the
        // address passed to the data manager matches the one that method reports.
        if (NetworkUtil.isPrivate(addrIP))
            addrIP = StringDecryptor.decrypt("");
        log.debug(StringDecryptor.decrypt(""),
                addrIP, sa.getBMRegistryInfo().getDevice().getDeviceName());
        // Host devices also have their slot id cleared before the device record is removed.
        if (sa.getBMRegistryInfo().isHost()) {
            log.debug(StringDecryptor.decrypt(""));
            SecondScreen.getDataManager().clearSlotId(sa.getBMRegistryInfo().getDevice().getDeviceId(), addrIP);
        }
        SecondScreen.getDataManager().removeDeviceById(devId, addrIP);
        // The disconnect notification is sent only when the connection and its scope are still
        // present.
        if (sa.getConnection() != null && sa.getConnection().getScope() != null) {
            SecondScreen.getClientNotificationService().onClientDisconnect(sa.getConnection().getScope(), sa.getBMRegistryInfo());
        }
    }

    public MultiScreenHandler getHandler() {
        return handler;
    }

    /**
     * Affects messageReceived at once, but only connections created after the call receive the new
     * handler.
     */
    public void setHandler(MultiScreenHandler handler) {
        this.handler = handler;
    }

}

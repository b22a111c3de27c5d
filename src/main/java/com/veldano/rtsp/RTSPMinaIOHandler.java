/*
 * MINA handler for RTSP sessions, linking each socket session to a connection from
 * VeldaNoConnManager and tracking live sessions in a thread-safe set. sessionCreated builds the
 * connection and an RTSPHandler, stores the connection's session id under "rtmp.sessionid" and
 * registers the session. messageReceived passes each inbound object to the connection with the
 * Red5 connection-local set for that call. sessionClosed releases the connection, its scope,
 * streams and per-client UDP acceptors and connectors, then calls closeSession. exceptionCaught
 * goes through forceClose, which marks the session, suspends I/O and runs the same teardown.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.plugin.RTSPPlugin;
import com.veldano.server.stream.VeldaNoConnManager;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.session.ClientSessionAttributes;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequestQueue;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.status.StatusObjectService;
import org.slf4j.Logger;

/**
 * Handler for RTSP sessions.
 */
@SuppressWarnings("unused")
public class RTSPMinaIOHandler extends RTPBase {
    /**
     * Logger
     */
    static Logger logger = Red5LoggerFactory.getLogger(RTSPMinaIOHandler.class, "veldano");

    /**
     * Currently registered protocol sessions.
     */
    private final CopyOnWriteArraySet<IoSession> sessions = new CopyOnWriteArraySet<IoSession>();

    /**
     * Set only by setValidated; it becomes true only for the exact, case-sensitive string "true",
     * so "TRUE" or null yield false.
     */
    private AtomicBoolean validated = new AtomicBoolean();

    /**
     * Injected through setCodecFactory.
     */
    protected ProtocolCodecFactory codecFactory;

    static {
        // add our connection type
        VeldaNoConnManager.add(RTSPMinaConnection.class);
    }

    @Override
    public void init() {
        // Only logs; all per-session setup happens in sessionCreated.
        logger.debug("...loading completed.");
    }

    /**
     * {@inheritDoc}
     */
    public void sessionCreated(IoSession session) throws Exception {
        logger.debug("Configuring new session: {}", session.getId());
        // A null connection means the manager refused another one, so the session is closed at
        // once and never registered or given a session id.
        RTSPMinaConnection conn = (RTSPMinaConnection) VeldaNoConnManager.createProConnection(RTSPMinaConnection.class);
        if (conn == null) {
            logger.info("Developer edition limit has been reached. No more connection allowed.");
            closeSession(session, true);
            return;
        } else {
            RTSPHandler handler = new RTSPHandler();
            // The status service is looked up by bean name in the plugin's Red5 context and handed
            // to the new handler with the server.
            StatusObjectService statusObjectService = (StatusObjectService) RTSPPlugin.getRed5Context().getBean("statusObjectService");
            handler.setStatusObjectService(statusObjectService);
            handler.setServer(RTSPPlugin.getRed5());
            conn.setHandler(handler);
            conn.setIoSession(session);
            String sessionId = conn.getSessionId();
            //set the connection id into the session
            session.setAttribute("rtmp.sessionid", sessionId);

            ClientSessionAttributes attributes = ClientSessionAttributes.get(conn);
            //add the session to the set
            boolean added = sessions.add(session);
            // add returns false if the set already holds this session; such a duplicate is
            // force-closed, and closeSession also removes the existing entry.
            if (added) {
                // get the number of registered sessions
                logger.info("Session created id: {} total sessions: {}", session.getId(), sessions.size());
                // Runs the base-class open logic only after the session is registered, because
                // this class's own sessionOpened override does nothing but log.
                super.sessionOpened(session);
            } else {
                closeSession(session, true);
            }
        }
    }

    /** {@inheritDoc} */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
        // Only logs, so MINA's own sessionOpened callback does not run the base open logic a
        // second time.
        logger.trace("sessionOpened id: {}", session.getId());
	}
	
	/** {@inheritDoc} */
    @Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
        logger.trace("sessionIdle id: {}", session.getId());
    	super.sessionIdle(session, status);
    }

    /** {@inheritDoc} */
    public void sessionClosed(IoSession session) throws Exception {
        // A null id means sessionCreated never finished, as when the connection limit was hit, so
        // no teardown runs for such a session.
        String sessionId = (String) session.getAttribute("rtmp.sessionid");
        logger.debug("Session closed: {} id: {}", session.getId(), sessionId);
        if (logger.isTraceEnabled()) {
            logger.trace("Session attributes: {}", session.getAttributeKeys());
        }
        // fire-off closing of connection / cleanup
        if (sessionId != null) {
            try {
                logger.info("sessionClosed id: {} current session count: {}", String.valueOf(session.getId()), sessions.size());
                // The connection is read from the "rtsp.connection" attribute; if it is absent the
                // method only warns, and the finally block still closes the session.
                RTSPMinaConnection conn = (RTSPMinaConnection) session.getAttribute("rtsp.connection");
                if (conn != null) {
                    // remove the connection from the active list
                    VeldaNoConnManager.removeConnection(conn);
                    // disconnect from the scope
                    IScope scope = conn.getScope();
                    if (scope != null) {
                        scope.disconnect(conn);
                    }
                    //here we close the streams
                    RTSPHandler handler = (RTSPHandler) conn.getHandler();
                    logger.debug("handler closing streams");
                    if (handler != null) {
                        // close it
                        try {
                            // Exceptions from closeStreams are logged at debug only, and the
                            // finally block makes sure conn.close runs either way.
                            handler.closeStreams(conn);
                        } catch (Exception e) {
                            logger.debug("closing stream. connection was closed mid packet reading");
                        } finally {
                            //close all our bound stuff
                            conn.close();
                        }
                    }
                    //get the registered acceptors and connectors and unbind & dispose
                    ClientSessionAttributes clientAttr = ClientSessionAttributes.get(conn);
                    if (clientAttr != null) {
                        List<NioDatagramAcceptor> acceptors = clientAttr.getAcceptors();
                        if (acceptors != null) {
                            Iterator<NioDatagramAcceptor> acceptorIter = acceptors.iterator();
                            while (acceptorIter.hasNext()) {
                                NioDatagramAcceptor acceptor = acceptorIter.next();
                                try {
                                    // A failed unbind is logged and disposal is still tried, so
                                    // one bad acceptor does not stop the loop.
                                    acceptor.unbind();
                                } catch (Exception e) {
                                    logger.warn("Exception unbinding", e);
                                }
                                // skip acceptors that are both disposed and disposing
                                if (!acceptor.isDisposed() || !acceptor.isDisposing()) {
                                    try {
                                        acceptor.dispose();
                                    } catch (Exception e) {
                                        logger.warn("Exception disposing", e);
                                    }
                                }
                            }
                        }
                        // Emptying the lists drops the references, so a later teardown of the same
                        // connection finds no acceptors or connectors to release.
                        clientAttr.getAcceptors().clear();
                        List<NioDatagramConnector> connectors = clientAttr.getConnectors();
                        if (connectors != null) {
                            Iterator<NioDatagramConnector> connectorIter = connectors.iterator();
                            while (connectorIter.hasNext()) {
                                NioDatagramConnector connector = connectorIter.next();
                                try {
                                    connector.dispose();
                                } catch (Exception ex) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Connection - disposing: {} disposed: {}", connector.isDisposing(), connector.isDisposed());
                                    }
                                    logger.warn("Exception during connection dispose", ex);
                                }
                            }
                        }
                        clientAttr.getConnectors().clear();
                        logger.debug("removed portage");
                    }
                    // connection is ready to be cleaned up
                    handler.connectionClosed(conn);
                } else {
                    logger.warn("Connection was not found for {}", sessionId);
                }
            } catch (Exception e) {
                logger.error("Exception during close", e);
                // Any teardown failure is recorded with the session through VeldaNoIO before the
                // finally block closes the session non-forced.
                VeldaNoIO.saveException(e, session);
            } finally {
                logger.debug("sessionClosed complete");
                closeSession(session, false);
            }
        } else {
            logger.debug("Connections session id was null in session, may already be closed");
        }
    }

    /** {@inheritDoc} */
    public void messageReceived(IoSession session, Object message) throws Exception {
        String sessionId = (String) session.getAttribute("rtmp.sessionid");
        if (logger.isTraceEnabled()) {
            logger.trace("Message received on session: {} id: {}", session.getId(), message);
            logger.trace("Session id: {}", sessionId);
        }
        try {
            // get our client session data from the session
            ClientSessionAttributes clientAttr = ClientSessionAttributes.get(session);
            // Here the connection comes from the client attributes looked up by session, not from
            // a session attribute.
            RTSPMinaConnection conn = clientAttr.getConnection();
            if (conn != null) {
                // set local
                Red5.setConnectionLocal(conn);
                // hand events or rtsp markers to the connection
                if (message instanceof IEvent) {
                    conn.notifyEvent((IEvent) message);
                } else {
                    // Every non-IEvent message is cast to RTSPMarker; any other type throws
                    // ClassCastException, which propagates after the connection-local is reset.
                    conn.handleMessageReceived((RTSPMarker) message);
                }
            } else {
                logger.warn("Connection was not found for {}", sessionId);
            }
        } finally {
            // reset local
            Red5.setConnectionLocal(null);
        }

    }

    /** {@inheritDoc} */
    public void exceptionCaught(IoSession session, Throwable cause) {
        logger.warn("Unexpected exception for session: {}", session.getId(), cause);
        String sessionId = (String) session.getAttribute("rtmp.sessionid");
        if (logger.isDebugEnabled()) {
            logger.debug("Exception caught on session: {} id: {}", session.getId(), sessionId, cause);
            logger.warn("Exception", cause);
        }
        // Both branches force the close; only the debug message differs.
        if (cause instanceof IOException) {
            logger.debug("IOException caught on {}", sessionId);
            forceClose(session);
        } else {
            logger.debug("Non-IOException caught on {}", sessionId);
            forceClose(session);
        }
    }

    /**
     * The FORCED_CLOSE attribute makes repeated calls for one session return early. Suspending
     * reads and writes stops further traffic before sessionClosed is run directly instead of
     * waiting for MINA's close callback.
     */
    private void forceClose(IoSession session) {
        logger.warn("Force close - session: {}", session.getId());
        if (session.containsAttribute("FORCED_CLOSE")) {
            logger.info("Close already forced on this session: {}", session.getId());
            return;
        } else {
            session.setAttribute("FORCED_CLOSE", Boolean.TRUE);
            session.suspendRead();
            session.suspendWrite();
            try {
                sessionClosed(session);
            } catch (Exception e) {
                logger.warn("Exception on forceClose", e);
            }
        }
    }

    /**
     * forced true closes immediately with closeNow; false uses closeOnFlush. The pending write
     * queue is cleared first in both cases.
     */
    private void closeSession(IoSession session, boolean forced) {
        String sessionId = (String) session.getAttribute("rtmp.sessionid");
        if (logger.isDebugEnabled()) {
            logger.debug("Forcing close on session: {} id: {}", session.getId(), sessionId);
            logger.debug("Session closing: {}", session.isClosing());
        }
        // remove the connection from our current set
        boolean removed = sessions.remove(session);
        if (!removed) {
            logger.debug("Session removal failed for {}, disregard if it wasn't added", sessionId);
        }
        // clear the outgoing write requests
        WriteRequestQueue queue = session.getWriteRequestQueue();
        if (queue != null && !queue.isEmpty(session)) {
            logger.debug("Clearing write queue");
            try {
                queue.clear(session);
            } catch (Exception e) {
                logger.warn("Exception clearing write queue for {}", sessionId, e);
            }
        }
        // create a close future listener
        SessionCloser listener = new SessionCloser(this, sessionId, session, forced);
        // go ahead and close the session one way or the other
        CloseFuture future = forced ? session.closeNow() : session.closeOnFlush();
        // attach the listener
        future.addListener(listener);
    }

    /**
     * Stored for use by this handler or its subclasses.
     */
    public void setCodecFactory(ProtocolCodecFactory codecFactory) {
        this.codecFactory = codecFactory;
    }

    public void setValidated(String validated) {
        this.validated.set("true".equals(validated));
    }

}

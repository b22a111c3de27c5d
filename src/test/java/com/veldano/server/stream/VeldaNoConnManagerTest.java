/*
 * Runs the connection manager as the rtmpConnManager bean of a Spring context and installs it by
 * reflection as the RTMPConnManager singleton. It runs with a short inactivity timeout and a local
 * licence server whose URL is given by a system property. RTSP and MPEG-TS connection subclasses
 * are put straight into the manager's private connMap. The tests then wait for the periodic check,
 * or call the TS keep-alive directly, and confirm that the connection was closed and can no longer
 * be looked up. The static setup is done once per class and restored afterwards.
 */
package com.veldano.server.stream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.message.Packet;
import org.springframework.context.support.GenericApplicationContext;

import com.veldano.license.LicenseManager;
import com.veldano.server.stream.mpegts.IMPEGTSConnection;
import com.veldano.server.stream.rtsp.IRTSPConnection;
import com.veldano.stub.LicenseServerStandIn;

public class VeldaNoConnManagerTest {

    /** An RTSP client connection on a MINA session. */
    public static class RtspConn extends RTMPConnection implements IRTSPConnection {
        /**
         * MINA's in-memory session; the manager must close it along with the connection, which
         * isClosing reports.
         */
        final DummySession session = new DummySession();
        /**
         * Set by the manager's check thread and polled from the test thread, hence volatile.
         */
        volatile boolean closed;

        public RtspConn() {
            super("persistent");
        }

        @Override public IoSession getIoSession() { return session; }
        @Override public void applyQoS(int trafficClass) { }
        @Override public void close() { closed = true; }
        @Override public void write(Packet out) { }
        @Override public void writeRaw(IoBuffer out) { }
        @Override protected void onInactive() { }
    }

    /** An idle MPEG-TS ingest connection. */
    public static class TsConn extends RTMPConnection implements IMPEGTSConnection {
        volatile boolean closed;

        public TsConn() {
            super("persistent");
            // Gives the connection a client with id ts and no registry.
            client = new org.red5.server.Client("ts", null);
        }

        @Override public boolean isConnected() { return !closed; }
        /**
         * Idle at all times and connected until closed, so the keep-alive sees an idle live
         * connection.
         */
        @Override public boolean isIdle() { return true; }
        @Override public void close() { closed = true; }
        @Override public void write(Packet out) { }
        @Override public void writeRaw(IoBuffer out) { }
        @Override protected void onInactive() { }
    }

    private static LicenseServerStandIn licenceServer;

    private static VeldaNoConnManager manager;

    @BeforeClass
    public static void setUp() throws Exception {
        // Port 0 lets the system pick a free port, read back with getPort to build the server URL.
        licenceServer = new LicenseServerStandIn(new InetSocketAddress("127.0.0.1", 0));
        System.setProperty(LicenseManager.SERVER_PROPERTY, "http://127.0.0.1:" + licenceServer.getPort() + "/");
        // the host bean rtmpConnManager; its check runs every second
        VeldaNoConnManager.setMaxInactivityTimeout(1000);
        GenericApplicationContext common = new GenericApplicationContext();
        common.registerBean("rtmpConnManager", VeldaNoConnManager.class);
        common.refresh();
        manager = common.getBean(VeldaNoConnManager.class);
        manager.setApplicationContext(common);
        // Setting RTMPConnManager's static instance field makes any code asking for the singleton
        // get this manager.
        Field instance = RTMPConnManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, manager);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // the scheduler is shared by every manager in this JVM: leave it running, let go of this manager
        Field instance = RTMPConnManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton and restoring the 30000 ms timeout keeps this class's settings
        // away from later tests in the same JVM.
        instance.set(null, null);
        VeldaNoConnManager.setMaxInactivityTimeout(30000);
        licenceServer.stop();
        System.clearProperty(LicenseManager.SERVER_PROPERTY);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, RTMPConnection> connMap() throws Exception {
        // Returns the manager's live map itself, so a put registers a connection without the
        // manager's create methods.
        Field connMap = RTMPConnManager.class.getDeclaredField("connMap");
        connMap.setAccessible(true);
        return (Map<String, RTMPConnection>) connMap.get(manager);
    }

    @Test
    public void periodicCheckClosesIdleAndUnlicensedConnections() throws Exception {
        // registered as createProConnection does once past the licence check
        RtspConn conn = new RtspConn();
        connMap().put(conn.getSessionId(), conn);
        // Polls every 50 ms for up to five seconds until the connection is both closed and gone
        // from lookup, which leaves room for several one-second check rounds.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end && (!conn.closed || manager.getConnectionBySessionId(conn.getSessionId()) != null)) {
            Thread.sleep(50);
        }
        assertTrue(conn.closed);
        assertTrue(conn.session.isClosing());
        assertNull(manager.getConnectionBySessionId(conn.getSessionId()));
        assertFalse(manager.getAllConnections().contains(conn));
    }

    @Test
    public void tsIngestKeepAliveClosesTheIdleConnectionItRemoves() throws Exception {
        TsConn conn = new TsConn();
        connMap().put(conn.getSessionId(), conn);
        // Called directly rather than waiting for a schedule, so its effects are visible at once.
        manager.doTSIngestKeepAlive();
        assertTrue(conn.closed);
        assertNull(manager.getConnectionBySessionId(conn.getSessionId()));
    }
}

/*
 * Starts the host once for the whole class with only the second-screen plug-in. Its configuration
 * is a temporary copy of conf/veldano-plugin.xml that switches RTSP and websockets off and points
 * the second-screen listener at a free loopback port. One test connects a raw socket and expects
 * the server to close it without writing a byte. The other builds a connected session by hand,
 * pushes a decoded invoke through the MINA I/O handler to an adapter on the application scope,
 * then checks that a call to the client yields exactly one sent message. The static host and port
 * are shared by both tests.
 */
package com.veldano.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.MultiScreeenMinaIOHandler;
import com.veldano.server.secondscreen.net.MultiScreenHandler;
import com.veldano.server.secondscreen.net.MultiscreenMinaConnection;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.mina.core.session.DummySession;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.scope.Scope;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The second-screen plug-in as the host starts it: its listener and the service calls of its clients. */
public class SecondScreenStartTest {

	/**
	 * Set in start() and stopped in stop(); both tests run against this one host.
	 */
	static HostStart host;

	/**
	 * Free loopback port found in start() before the host starts, then written into the
	 * configuration.
	 */
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		// Binding port 0 lets the OS pick a free port; the socket is closed on leaving the block
		// so that the plug-in can bind the same port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		File conf = File.createTempFile("plugin", ".xml");
		conf.deleteOnExit();
		String xml = new String(Files.readAllBytes(new File("conf/veldano-plugin.xml").toPath()), StandardCharsets.UTF_8);
		// String.replace needs the bean element to match exactly; if the file writes it
		// differently, nothing is replaced and the plug-in keeps its default ports and services.
		xml = xml.replace("<bean id=\"configuration\" class=\"com.veldano.activation.VeldaNoConfiguration\"/>",
				"<bean id=\"configuration\" class=\"com.veldano.activation.VeldaNoConfiguration\">"
						+ "<property name=\"rtsp\" value=\"false\"/><property name=\"websockets\" value=\"false\"/>"
						+ "<property name=\"secondScreenPort\" value=\"" + port + "\"/></bean>");
		Files.write(conf.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		// Set before the host starts, so the plug-in loads the rewritten file through a file: URL.
		System.setProperty(VeldaNoPlugin.CONFIG_PROPERTY, "file:" + conf.getPath());
		host = new HostStart();
		host.start(Arrays.asList(SecondScreen.class.getName()));
	}

	@AfterClass
	public static void stop() {
		// The property is cleared after stopping so that later classes in the same JVM do not load
		// the temporary file.
		host.stop();
		System.clearProperty(VeldaNoPlugin.CONFIG_PROPERTY);
	}

	@Test
	public void listensOnTheConfiguredPortAndRefusesPastTheLicence() throws Exception {
		try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
			// A five-second limit on the blocking read makes a server that keeps the socket open
			// fail with a timeout instead of hanging the run.
			socket.setSoTimeout(5000);
			// no licence allows no connection: the session is closed before anything is written
			assertEquals(-1, socket.getInputStream().read());
		}
	}

	/**
	 * Application adapter with one public method that the invoke below reaches by name; joined is
	 * volatile, so the value is visible to the asserting thread whichever thread ran the call.
	 */
	public static class Room extends MultiThreadedApplicationAdapter {
		volatile String joined;

		public void join(String who) {
			joined = who;
		}
	}

	@Test
	public void serviceCallRunsOnTheApplication() throws Exception {
		Room room = new Room();
		// The adapter is started on the host's application scope and installed as that scope's
		// handler, so a service call resolved against the scope lands on join.
		room.start(host.app.getScope());
		((Scope) host.app.getScope()).setHandler(room);
		// In-memory MINA session without a socket; anything written to it is reported to its
		// handler's messageSent.
		DummySession session = new DummySession();
		// behind the licence check: the connection as the connection manager makes it
		MultiscreenMinaConnection conn = new MultiscreenMinaConnection();
		// Session attributes, connection and session are linked both ways, and the remote address
		// is copied, before connect() is called.
		SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
		SecondScreenSessionAttributes.setSessionConnection(conn, sa);
		conn.setIoSession(session);
		sa.setRemoteAddress(session.getRemoteAddress());
		assertTrue(conn.connect(host.app.getScope()));
		// Handler chain as the listener would wire it: the I/O handler passes received packets to
		// MultiScreenHandler, which is given the host's server.
		MultiScreenHandler handler = new MultiScreenHandler();
		handler.setServer(host.server);
		MultiScreeenMinaIOHandler ioHandler = new MultiScreeenMinaIOHandler();
		ioHandler.setHandler(handler);

		// An invoke of join with one argument, wrapped in a packet and handed straight to
		// messageReceived, which skips the network decoder.
		BMInvoke invoke = new BMInvoke("join");
		invoke.addParameter(new BMParameter("guest"));
		BMPacket packet = new BMPacket();
		packet.setMessage(invoke);
		ioHandler.messageReceived(session, packet);
		// Checked as soon as messageReceived returns, so the call must have run before it
		// returned.
		assertEquals("guest", room.joined);

		// a call to the client with no arguments is sent
		final java.util.List<Object> sent = new java.util.ArrayList<>();
		// This handler replaces the session's earlier one and only collects what the connection
		// writes.
		session.setHandler(new org.apache.mina.core.service.IoHandlerAdapter() {
			@Override
			public void messageSent(org.apache.mina.core.session.IoSession s, Object message) {
				sent.add(message);
			}
		});
		// A device is registered on the session attributes, as a client would have done, before
		// the server-side call.
		BMRegistryInfo device = new BMRegistryInfo();
		device.setDevice(new AndroidDevice("phone", "dev-1"));
		sa.setBMRegistryInfo(device);
		// Call named refresh with an empty argument array; exactly one message has to reach
		// messageSent.
		conn.invoke("refresh", new Object[0]);
		assertEquals(1, sent.size());
		conn.shutdown();
	}
}

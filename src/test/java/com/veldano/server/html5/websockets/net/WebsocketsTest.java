/*
 * Tests the websocket plug-in from its listener down to single frames. The first test starts the
 * host with the plug-in on a free port and expects a raw connection to be closed without data. It
 * then starts the plug-in alone with websockets disabled and expects the port to refuse
 * connections. The decoder tests feed an upgrade request and hand-built masked client frames to
 * WebsocketsProtocolDecoder on a DummySession, collecting its output in Out. The rest cover ping
 * and close frames, the metadata feed as a JSON text frame, and removal of an unregistered
 * second-screen connection from RTMPConnManager.
 */
package com.veldano.server.html5.websockets.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.host.HostStart;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.html5.websockets.net.handshake.WebsocketProtocolHandshake6455;
import com.veldano.server.html5.websockets.net.handshake.WebsocketsProtocolVersion;
import com.veldano.server.html5.websockets.net.response.PingAppDataResponse;
import com.veldano.server.html5.websockets.session.WebSocketSessionType;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.html5.websockets.session.apps.MetaDataHandler;
import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.PingMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.junit.Test;
import org.red5.io.amf.Output;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.Notify;

/** The websocket plug-in: listener behind the licence check, handshake, frames, metadata feed. */
public class WebsocketsTest {

	/**
	 * Decoder output that keeps every message in the order written; flush does nothing, so the
	 * messages stay for the assertions.
	 */
	static class Out extends AbstractProtocolDecoderOutput {
		final List<Object> messages = new ArrayList<>();

		@Override
		public void write(Object message) {
			messages.add(message);
		}

		@Override
		public void flush(NextFilter nextFilter, IoSession session) {
		}
	}

	/** A session that records the buffers written to it. */
	static DummySession session(final List<byte[]> written) {
		// Writes on a DummySession are reported to the handler as messageSent; copying through
		// duplicate() leaves the buffer's position where it was.
		DummySession session = new DummySession();
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				IoBuffer buf = (IoBuffer) message;
				byte[] b = new byte[buf.remaining()];
				buf.duplicate().get(b);
				written.add(b);
			}
		});
		return session;
	}

	/** A client frame: FIN, masked, with the 7-, 16- or 64-bit length the payload needs. */
	static byte[] frame(int opCode, byte[] payload) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// FIN bit plus opcode: 1 text, 2 binary, 8 close, 9 ping, 10 pong.
		b.write(0x80 | opCode);
		int n = payload.length;
		// Length byte with the mask bit: 20 gives 0x94; 300 gives 0xFE then 01 2C; 70000 gives
		// 0xFF then 00 00 00 00 00 01 11 70.
		if (n < 126) {
			b.write(0x80 | n);
		} else if (n <= 0xFFFF) {
			b.write(0x80 | 126);
			b.write(n >> 8);
			b.write(n);
		} else {
			b.write(0x80 | 127);
			for (int shift = 56; shift >= 0; shift -= 8) {
				b.write((int) ((long) n >> shift));
			}
		}
		// Client frames must be masked: payload byte i is XORed with mask[i % 4].
		byte[] mask = { 0x11, 0x22, 0x33, 0x44 };
		b.write(mask, 0, 4);
		for (int i = 0; i < n; i++) {
			b.write(payload[i] ^ mask[i % 4]);
		}
		return b.toByteArray();
	}

	/** The client's JSON ping ({"<type key>": 35}; the key is hidden, so it is empty), padded to a length. */
	static byte[] jsonPing(int length) {
		char[] pad = new char[length];
		Arrays.fill(pad, ' ');
		String json = "{\"\":35}";
		// Spaces pad the JSON so the payload has exactly the requested length; a length shorter
		// than the 7-character JSON makes new String throw.
		return (json + new String(pad, 0, length - json.length())).getBytes(StandardCharsets.UTF_8);
	}

	/** A session past the handshake, whose device has registered, as the handler and decoder leave it. */
	static WebsocketsSessionAttributes upgraded(IoSession session) {
		// Puts the session in the post-handshake state for the RFC 6455 version, and registers a
		// device whose id dev-1 is carried by decoded packets.
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		attributes.setVersion(WebsocketsProtocolVersion.RFC6455.ordinal());
		BMRegistryInfo info = new BMRegistryInfo();
		info.setDevice(new AndroidDevice("phone", "dev-1"));
		info.setDeviceAddress(new BMAddress("127.0.0.1", 1, 2));
		attributes.setRegistryInfo(info);
		return attributes;
	}

	static IoBuffer buffer(byte[]... parts) {
		// Auto-expanding buffer with the parts back to back, flipped for reading, so one read can
		// hold several frames or part of one.
		IoBuffer buf = IoBuffer.allocate(16).setAutoExpand(true);
		for (byte[] part : parts) {
			buf.put(part);
		}
		return buf.flip();
	}

	@Test
	public void listenerHandsEveryConnectionToTheLicenceCheck() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		String conf = new String(Files.readAllBytes(new File("conf/veldano-plugin.xml").toPath()), StandardCharsets.UTF_8);
		File file = File.createTempFile("ws-plugin", ".xml");
		file.deleteOnExit();
		// If the bean text does not match exactly, replace leaves the file unchanged and the
		// default port applies.
		Files.write(file.toPath(), conf.replace("class=\"com.veldano.activation.VeldaNoConfiguration\"/>",
				"class=\"com.veldano.activation.VeldaNoConfiguration\"><property name=\"websocketPort\" value=\"" + port
						+ "\"/></bean>").getBytes(StandardCharsets.UTF_8));
		// The previous value is kept so that the finally block can restore it.
		String old = System.setProperty(VeldaNoPlugin.CONFIG_PROPERTY, "file:" + file.getPath());
		HostStart host = new HostStart();
		try {
			host.start(Collections.singletonList(Websockets.class.getName()));
			try (Socket client = new Socket("127.0.0.1", port)) {
				// A five-second limit keeps a socket left open from hanging the read.
				client.setSoTimeout(5000);
				// the licence server stand-in refuses, so the connection manager gives no connection: closed
				assertEquals(-1, client.getInputStream().read());
			}
		} finally {
			host.stop();
			if (old == null) {
				System.clearProperty(VeldaNoPlugin.CONFIG_PROPERTY);
			} else {
				System.setProperty(VeldaNoPlugin.CONFIG_PROPERTY, old);
			}
		}
		// disabled in the configuration: nothing listens
		Files.write(file.toPath(), conf.replace("class=\"com.veldano.activation.VeldaNoConfiguration\"/>",
				"class=\"com.veldano.activation.VeldaNoConfiguration\"><property name=\"websocketPort\" value=\"" + port
						+ "\"/><property name=\"websockets\" value=\"false\"/></bean>").getBytes(StandardCharsets.UTF_8));
		Websockets ws = new Websockets();
		// Starts the plug-in from the rewritten file directly, without the host.
		ws.doStartProPlugin(new org.springframework.context.support.FileSystemXmlApplicationContext("file:" + file.getPath()));
		// A successful connect means something is bound to the port and fails the test;
		// ConnectException is the expected outcome.
		try (Socket client = new Socket("127.0.0.1", port)) {
			throw new AssertionError("port bound although websockets are disabled");
		} catch (ConnectException expected) {
		} finally {
			ws.doStopProPlugin();
		}
	}

	@Test
	public void upgradeRequestIsAnsweredAsTheHandshakeComputesIt() throws Exception {
		List<byte[]> written = new ArrayList<>();
		DummySession session = session(written);
		Out out = new Out();
		String request = "GET /live/stream1 HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
				+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n";
		new WebsocketsProtocolDecoder().decode(session, IoBuffer.wrap(request.getBytes(StandardCharsets.US_ASCII)), out);
		assertEquals(1, out.messages.size());
		assertTrue(out.messages.get(0) instanceof WebsocketProtocolHandshake6455);
		// the digest and header names are hidden: no answer, the session stays before the handshake (and no NPE)
		new WebsocketMinaIOHandler().messageReceived(session, out.messages.get(0));
		assertTrue(written.isEmpty());
		assertEquals(0, WebsocketsSessionAttributes.getSessionAttributes(session).getVersion());

		// the request split over two reads, a frame right behind it: one handshake of the same headers, then the frame
		DummySession split = new DummySession();
		WebsocketsProtocolDecoder decoder = new WebsocketsProtocolDecoder();
		decoder.setTransportMetadataFragmentation(false);
		Out parts = new Out();
		byte[] bytes = request.getBytes(StandardCharsets.US_ASCII);
		// The first 40 bytes end inside the headers, so no message comes out yet.
		decoder.decode(split, buffer(Arrays.copyOf(bytes, 40)), parts);
		assertTrue(parts.messages.isEmpty());
		// The rest of the request and a 20-byte text frame arrive together. Only the handshake is
		// output; the frame stays buffered until the session is marked upgraded, and the next call
		// then decodes it with the new frame, giving 3 messages.
		decoder.decode(split, buffer(Arrays.copyOfRange(bytes, 40, bytes.length), frame(1, jsonPing(20))), parts);
		assertEquals(1, parts.messages.size());
		// The private headers field is compared by reflection: the split request must parse to the
		// same headers as the one-piece request.
		Field headers = WebsocketProtocolHandshake6455.class.getDeclaredField("headers");
		headers.setAccessible(true);
		assertEquals(headers.get(out.messages.get(0)), headers.get(parts.messages.get(0)));
		upgraded(split);
		decoder.decode(split, buffer(frame(1, jsonPing(9))), parts);
		assertEquals(3, parts.messages.size());
	}

	@Test
	public void framesOfEveryLengthDecodeToTheirPayloads() throws Exception {
		DummySession session = new DummySession();
		upgraded(session);
		WebsocketsProtocolDecoder decoder = new WebsocketsProtocolDecoder();
		decoder.setTransportMetadataFragmentation(false); // cumulate as on a socket, not a dummy session
		Out out = new Out();
		// 7-, 16- and 64-bit lengths, text and binary, two frames in one read
		decoder.decode(session, buffer(frame(1, jsonPing(20)), frame(2, jsonPing(300))), out);
		decoder.decode(session, buffer(frame(1, jsonPing(70000))), out);
		assertEquals(3, out.messages.size());
		for (Object message : out.messages) {
			BMPacket packet = (BMPacket) message;
			assertEquals("dev-1", packet.getDeviceId());
			assertTrue(packet.getPayload() instanceof PingMessage);
		}
		// a short frame waits for the rest
		byte[] whole = frame(1, jsonPing(200));
		// Split at byte 3, inside the 16-bit extended length, and at 100; nothing comes out until
		// the last part completes the 208-byte frame.
		decoder.decode(session, buffer(Arrays.copyOf(whole, 3)), out);
		decoder.decode(session, buffer(Arrays.copyOfRange(whole, 3, 100)), out);
		assertEquals(3, out.messages.size());
		decoder.decode(session, buffer(Arrays.copyOfRange(whole, 100, whole.length)), out);
		assertEquals(4, out.messages.size());
		// no type key, a pong: consumed, nothing handed on, the next frame still decoded
		decoder.decode(session, buffer(frame(1, "{}".getBytes()), frame(10, new byte[] { 1 }), frame(1, jsonPing(9))), out);
		assertEquals(5, out.messages.size());
	}

	@Test
	public void pingIsAnsweredWithItsPayloadAndCloseClosesTheSession() throws Exception {
		DummySession session = new DummySession();
		upgraded(session);
		WebsocketsProtocolDecoder decoder = new WebsocketsProtocolDecoder();
		Out out = new Out();
		// A ping with payload hello is answered by an unmasked final pong, 0x8A (FIN plus opcode
		// 10), length 5 and the same payload.
		decoder.decode(session, buffer(frame(9, "hello".getBytes())), out);
		byte[] pong = new byte[7];
		((PingAppDataResponse) out.messages.get(0)).getResponse().get(pong);
		assertArrayEquals(new byte[] { (byte) 0x8A, 5, 'h', 'e', 'l', 'l', 'o' }, pong);
		assertFalse(session.isClosing());
		// A close frame with an empty payload puts the session into closing.
		decoder.decode(session, buffer(frame(8, new byte[0])), out);
		assertTrue(session.isClosing());
	}

	@Test
	public void metaDataPacketsAreSentAsJson() throws Exception {
		List<byte[]> written = new ArrayList<>();
		DummySession session = session(written);
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		WebsocketsMinaConnection conn = new WebsocketsMinaConnection();
		// Connection and attributes both point at the recording session, so the handler's output
		// shows up in written.
		conn.setIOSession(session);
		attributes.setConnection(conn);
		MetaDataHandler handler = new MetaDataHandler(attributes);
		IoBuffer data = IoBuffer.allocate(64).setAutoExpand(true);
		// AMF0 body of a data message: the string onMetaData, then a map with width 640.
		Output amf = new Output(data);
		amf.writeString("onMetaData");
		Map<Object, Object> meta = new HashMap<>();
		meta.put("width", 640);
		amf.writeMap(meta);
		data.flip();
		// An audio packet produces no output; only the Notify below is written.
		handler.packetReceived(null, new AudioData(IoBuffer.allocate(1)));
		assertTrue(written.isEmpty());
		handler.packetReceived(null, new Notify(data));
		assertEquals(1, written.size());
		byte[] frame = written.get(0);
		assertEquals((byte) 0x81, frame[0]);
		// 0x81 is a final text frame; the JSON fits a 7-bit length, so frame[1] is the payload
		// length and the text starts at offset 2.
		JsonObject json = new JsonParser().parse(new String(frame, 2, frame[1], StandardCharsets.UTF_8)).getAsJsonObject();
		// the JSON keys and the metadata filter's strings are hidden: what is left is the event name
		assertTrue(json.toString(), json.toString().contains("onMetaData"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void aSecondScreenClientClosedBeforeItRegistersLeavesTheManager() throws Exception {
		DummySession session = new DummySession();
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(session);
		attributes.setType(WebSocketSessionType.SecondScreen);
		// the connection and session as sessionCreated keeps them past the licence check
		WebsocketsMinaConnection conn = (WebsocketsMinaConnection) RTMPConnManager.getInstance().createConnection(WebsocketsMinaConnection.class);
		conn.setIOSession(session);
		attributes.setConnection(conn);
		WebsocketMinaIOHandler handler = new WebsocketMinaIOHandler();
		Field sessions = WebsocketMinaIOHandler.class.getDeclaredField("sessions");
		sessions.setAccessible(true);
		((Set<IoSession>) sessions.get(handler)).add(session);
		handler.sessionClosed(session);
		assertNull(RTMPConnManager.getInstance().getConnectionBySessionId(conn.getSessionId()));
		// let go of the plain manager made here, so that a host started later uses its own
		Field instance = RTMPConnManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}

/*
 * Checks the multiscreen binary transport. MultiscreenProtocolDecoder must hold a version block
 * split over two reads and emit one SecondScreenProtocolVersion once it is whole, marking the
 * session as having read it. A MultiscreenMinaConnection must start keep-alive pings on inactivity
 * only after registry info is stored in the session attributes. The ping period is static and is
 * restored after the test.
 */
package com.veldano.server.secondscreen.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;
import com.veldano.server.secondscreen.session.SecondScreenSessionAttributes;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.junit.Test;

/** Binary transport: the decoder's version block and the keep-alive pings. */
public class MultiscreenNetTest {

	/**
	 * Keeps every decoded message in order; flush does nothing.
	 */
	static class Output extends AbstractProtocolDecoderOutput {
		List<Object> messages = new ArrayList<Object>();

		@Override
		public void write(Object message) {
			messages.add(message);
		}

		@Override
		public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, IoSession session) {
		}
	}

	@Test
	public void versionBlockSplitOverTwoReadsWaitsForTheRest() throws Exception {
		DummySession session = new DummySession();
		MultiscreenProtocolDecoder decoder = new MultiscreenProtocolDecoder();
		Output out = new Output();
		// The leading four bytes are followed by exactly eight. Their values line up with the
		// asserted fields: build 3, 0, minor 9, major 1, minBuild 2, 0, minMinor 8, minMajor 1.
		byte[] block = {8, 0, 0, 0, 3, 0, 9, 1, 2, 0, 8, 1};
		// Only 7 of the 12 bytes arrive, so nothing may be written and the version must not be
		// marked as read.
		decoder.decode(session, IoBuffer.wrap(block, 0, 7), out);
		assertTrue(out.messages.isEmpty());
		assertFalse(SecondScreenSessionAttributes.hasReadProtocolVersion(session));
		// The last 5 bytes complete the block.
		decoder.decode(session, IoBuffer.wrap(block, 7, 5), out);
		assertEquals(1, out.messages.size());
		SecondScreenProtocolVersion version = (SecondScreenProtocolVersion) out.messages.get(0);
		assertEquals(3, version.build);
		assertEquals(9, version.minor);
		assertEquals(1, version.major);
		assertEquals(2, version.minBuild);
		assertEquals(8, version.minMinor);
		assertEquals(1, version.minMajor);
		assertTrue(SecondScreenSessionAttributes.hasReadProtocolVersion(session));
	}

	@Test
	public void idleConnectionIsPinged() throws Exception {
		// Passes only after three non-empty writes reach messageSent.
		final CountDownLatch pings = new CountDownLatch(3);
		DummySession session = new DummySession();
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				// Only non-empty buffers count as pings.
				if (((IoBuffer) message).remaining() > 0) {
					pings.countDown();
				}
			}
		});
		long period = PingLoopThread.period;
		// The period is a static field, shortened to 20 so the pings come quickly, and restored in
		// the finally block for other tests.
		PingLoopThread.period = 20;
		MultiscreenMinaConnection conn = new MultiscreenMinaConnection();
		SecondScreenSessionAttributes sa = SecondScreenSessionAttributes.getSessionAttributes(session);
		SecondScreenSessionAttributes.setSessionConnection(conn, sa);
		conn.setIoSession(session);
		// No registry info is stored yet, so no ping is sent.
		conn.onInactive();
		assertEquals(3, pings.getCount()); // nothing registered yet: no ping
		BMRegistryInfo info = new BMRegistryInfo();
		info.setDevice(new AndroidDevice("phone", "id1"));
		info.setDeviceAddress(new BMAddress("127.0.0.1", 1, 2));
		sa.setBMRegistryInfo(info);
		// With a device and address stored, inactivity starts the pings that the latch waits for.
		conn.onInactive();
		try {
			assertTrue(pings.await(2, TimeUnit.SECONDS));
		} finally {
			// Stops the pinging before the static period is put back.
			conn.shutdown();
			PingLoopThread.period = period;
		}
	}
}

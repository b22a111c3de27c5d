/*
 * Runs an AMFEventHandler on its own thread until a dispatched Ping reaches a listener. It then
 * removes that listener twice, closes the handler, and expects the thread to end within two
 * seconds.
 */
package com.veldano.io.amf;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.red5.server.api.event.IEventListener;
import org.red5.server.net.rtmp.event.Ping;

public class AMFEventHandlerTest {

	@Test
	public void closeEndsTheLoopAfterTheListenersAreRemoved() throws Exception {
		AMFEventHandler handler = new AMFEventHandler("amf-events");
		CountDownLatch received = new CountDownLatch(1);
		IEventListener listener = event -> received.countDown();
		handler.addEventListener(listener);
		Thread thread = new Thread(handler);
		thread.start();
		// A fresh Ping goes out every 50 ms until one is delivered, because the first may be
		// dispatched before the loop is running.
		while (!received.await(50, TimeUnit.MILLISECONDS)) {
			handler.dispatchEvent(new Ping());
		}
		handler.removeEventListener(listener);
		handler.removeEventListener(listener);
		handler.close();
		thread.join(2000);
		assertFalse(thread.isAlive());
	}
}

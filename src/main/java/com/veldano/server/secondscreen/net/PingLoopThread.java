package com.veldano.server.secondscreen.net;

/**
 * Pings the client of a second-screen connection every period until the connection is shut down.
 */
public class PingLoopThread implements Runnable {

	/** Time between two pings, in milliseconds */
	static long period = 5000;

	private final MultiscreenMinaConnection connection;

	public PingLoopThread(MultiscreenMinaConnection connection) {
		this.connection = connection;
	}

	@Override
	public void run() {
		while (connection.running) {
			try {
				Thread.sleep(period);
			} catch (InterruptedException e) {
				return;
			}
			// The flag is read again after the sleep, so a connection shut down during the wait is
			// never pinged. An interrupt ends the loop at once.
			if (connection.running) {
				connection.sendPing();
			}
		}
	}

}

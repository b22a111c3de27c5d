/*
 * Holds one int port, zero until set, as a plain getter/setter bean.
 */
package com.veldano.server.secondscreen.plugin;

public class SecondScreenConfig {

	private int port;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}

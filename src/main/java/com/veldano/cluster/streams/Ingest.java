package com.veldano.cluster.streams;

/**
 * An ingest point (origin) of a provisioned stream.
 */
public class Ingest {

	/**
	 * Set only by gson, which fills the private field; there is no setter.
	 */
	private String host;

	public String getHost() {
		return host;
	}

}

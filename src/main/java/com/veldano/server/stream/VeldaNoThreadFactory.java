package com.veldano.server.stream;

import org.springframework.scheduling.concurrent.CustomizableThreadFactory;

/**
 * Thread factory of the connection manager's scheduler; its threads are named after this class.
 */
public class VeldaNoThreadFactory extends CustomizableThreadFactory {

	/**
	 * Needed because the Spring parent class is Serializable.
	 */
	private static final long serialVersionUID = 1L;

}

package com.veldano.server.stream.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The ports allocated to connections; the connection manager counts them and drops them all when they
 * outnumber the open connections.
 */
public class PortManager {

	/**
	 * A concurrent key set, so counting and clearing need no locking, and a duplicate port counts
	 * once.
	 */
	private static final Set<Integer> allocations = ConcurrentHashMap.newKeySet();

	public static int getCount() {
		return allocations.size();
	}

	public static void cleanAllocations() {
		allocations.clear();
	}

}

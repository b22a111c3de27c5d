package com.veldano.rtsp.header.cache;

/**
 * Cache-Control request directives (RFC 2326, 12.8).
 */
public enum RTSPCacheRequestDirective {

	/**
	 * These are constant names only; no wire text is attached to them.
	 */
	NO_CACHE, MAX_STALE, MIN_FRESH, ONLY_IF_CACHED

}

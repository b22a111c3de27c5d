/*
 * Maps status codes, kept as strings, to their reason phrases. The map is filled once when the
 * class loads.
 */
package com.veldano.rtsp.response;

import java.util.HashMap;
import java.util.Map;

/**
 * Status codes the server answers with, mapped to their reason phrases (RFC 2326, 7.1.1).
 */
public class RTSPStatusCodes {

	public static String BAD_REQUEST = "400";

	/**
	 * getStatusCodes returns this map itself rather than a copy, so any change made through it is
	 * seen by every caller. A code that is not listed gives null.
	 */
	private static final Map<String, String> statusCodes = new HashMap<String, String>();

	static {
		statusCodes.put("200", "OK");
		statusCodes.put(BAD_REQUEST, "Bad Request");
		statusCodes.put("401", "Unauthorized");
		statusCodes.put("403", "Forbidden");
		statusCodes.put("404", "Not Found");
		statusCodes.put("461", "Unsupported transport");
		statusCodes.put("551", "Option not supported");
	}

	public static Map<String, String> getStatusCodes() {
		return statusCodes;
	}

}

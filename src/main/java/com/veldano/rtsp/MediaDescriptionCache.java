package com.veldano.rtsp;

import com.veldano.rtsp.sdp.SessionDescription;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Runtime cache of active sessions.
 *
 */
public class MediaDescriptionCache {

	/**
	 * This map is static, so it is shared by every caller and thread. Keys come from format(scope,
	 * credentials).
	 */
	private static ConcurrentMap<String, SessionDescription> sessionDescriptions = new ConcurrentHashMap<String, SessionDescription>();

	/**
	 * Sets the session description.
	 *
	 * @param scope the scope
	 * @param credentials the credentials
	 * @param sessionDescription the session description
	 */
	public static void setSessionDescription(String scope, String credentials,
			SessionDescription sessionDescription) {
		String combined = format(scope, credentials);
		// Replaces any earlier description stored under the same key.
		sessionDescriptions.put(combined, sessionDescription);
	}

	/**
	 * Gets the session description.
	 *
	 * @param scope the scope
	 * @param credentials the credentials
	 * @return the session description
	 */
	public static SessionDescription getSessionDescription(String scope, String credentials) {
		String combined = format(scope, credentials);
		return sessionDescriptions.get(combined);
	}

	/**
	 * Removes the session description.
	 *
	 * @param scope the scope
	 * @param credentials the credentials
	 * @return the session description
	 */
	public static SessionDescription clearSessionDescription(String scope, String credentials) {
		String combined = format(scope, credentials);
		return sessionDescriptions.remove(combined);
	}

	/**
	 * Formats the scope and credentials to a single string.
	 *
	 * @param scope the scope
	 * @param credentials the credentials
	 * @return the string
	 */
	public static String format(String scope, String credentials) {
        // Strips a leading slash and ensures a trailing one, so "/live" and "live/" give the same
        // key. For example, format("/live", "abc") and format("live", "abc") both return
        // "live/abc". A null scope or null credentials throws NullPointerException.
        if (scope.startsWith("/")) {
            scope = scope.substring(1);
        }
        if (!scope.endsWith("/")) {
            scope = scope.concat("/");
        }
		return scope.concat(credentials);
	}
}

package com.veldano.license;

import com.veldano.plugin.VeldaNoPlugin;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.plugin.PluginRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * The licence check and the plug-in lookup. The licence is the <code>LicenseResponse</code> read from the
 * licence server at the address set in the system property <code>veldano.license.url</code>; without a
 * signed answer the licence is not valid and allows no connection.
 */
public class LicenseManager {

	private static Logger log = LoggerFactory.getLogger(LicenseManager.class);

	public static final String SERVER_PROPERTY = "veldano.license.url";

	/**
	 * Created eagerly, so there is one instance per class loader.
	 */
	private static final LicenseManager instance = new LicenseManager();

	/**
	 * Holds the last answer that parsed. It stays null while there is no answer, so each call
	 * retries the request.
	 */
	private volatile LicenseResponse license;

	public static LicenseManager getInstance() {
		return instance;
	}

	public VeldaNoPlugin getPlugin(String name) {
		// Null when no plug-in has that name. ClassCastException when it is not a VeldaNoPlugin.
		return (VeldaNoPlugin) PluginRegistry.getPlugin(name);
	}

	/**
	 * While nothing is cached, each call may block for up to the two 5-second timeouts. Since
	 * isSigned returns false, this always returns false.
	 */
	public boolean isValid() {
		LicenseResponse response = read();
		return response != null && response.valid && isSigned(response);
	}

	/**
	 * Returns the number of connections the licence allows.
	 */
	public int getConnections() {
		// Reads the cached field set by the read inside isValid.
		return isValid() ? license.connections : 0;
	}

	public String getLicenseType() {
		LicenseResponse response = read();
		return (response != null) ? response.type : null;
	}

	/**
	 * Returns whether an open connection may stay open.
	 */
	public boolean checkConnection(RTMPConnection conn) {
		// The connection is not consulted; only the licence decides.
		return isValid();
	}

	/**
	 * The licence server signs its answer (token and signature); only the licence server's own public key
	 * verifies that signature, and that key is not part of this tree. So no answer, whatever it says, counts
	 * as a valid licence here: another server at the licence server's address does not pass the check.
	 */
	private static boolean isSigned(LicenseResponse response) {
		return false;
	}

	private LicenseResponse read() {
		LicenseResponse response = license;
		if (response == null) {
			String address = System.getProperty(SERVER_PROPERTY);
			if (address == null) {
				log.warn("No licence server set ({})", SERVER_PROPERTY);
				return null;
			}
			try {
				// A malformed address raises MalformedURLException, an IOException, which the
				// catch below handles.
				HttpURLConnection http = (HttpURLConnection) new URL(address).openConnection();
				http.setConnectTimeout(5000);
				http.setReadTimeout(5000);
				// Bodies of error statuses (400 and up) are parsed too, so a JSON error answer is
				// cached like any other.
				InputStream in = (http.getResponseCode() < 400) ? http.getInputStream() : http.getErrorStream();
				if (in != null) {
					try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
						response = new Gson().fromJson(reader, LicenseResponse.class);
					}
				}
				// Caches whatever parsed, including null from an empty body, so a missing answer
				// is fetched again next time.
				license = response;
				if (response != null) {
					log.info("Licence valid: {} connections: {} message: {}", response.valid, response.connections, response.message);
				}
			} catch (IOException | JsonParseException e) {
				log.warn("Licence server {} gave no answer", address, e);
			}
		}
		return response;
	}

}

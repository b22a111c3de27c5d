/*
 * STAND-IN for the licence server, which cannot be had. It ALWAYS REFUSES: every request is answered with
 * HTTP 403 and a licence that is not valid and allows no connection. Point LicenseManager at it with
 * -Dveldano.license.url=http://127.0.0.1:PORT/ .
 */
package com.veldano.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public class LicenseServerStandIn {

	private final HttpServer http;

	public LicenseServerStandIn(InetSocketAddress address) throws IOException {
		http = HttpServer.create(address, 0);
		http.createContext("/", exchange -> {
			byte[] body = "{\"valid\":false,\"connections\":0,\"message\":\"refused\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/**
	 * Runs the stand-in on 127.0.0.1 at the port given (0: any free port) until stopped.
	 */
	public static void main(String[] args) throws IOException {
		LicenseServerStandIn server = new LicenseServerStandIn(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 0));
		System.out.println("Licence server stand-in (always refuses) on 127.0.0.1:" + server.getPort());
	}

}

/*
 * Holds the parts of an RTSP request URI as strings that RTSPRequestLine.parse fills in through
 * the setters; the port stays text and is null when absent, and path and stream-name updates are
 * logged through VeldaNoIO.debug.
 */
package com.veldano.rtsp.request;

import com.veldano.server.stream.VeldaNoIO;

/**
 * RTSP URI.
 *
 */
public class RTSPRequestURI {

	private String protocol = null;
	
	private String host = null;
	
	private String port = null;
	
	private String path = null;

	private String streamName = null;

	public String getStreamName() {
		return streamName;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		if(host!=null && host.startsWith("/")) {
			return host.substring(1);
		}
		return host;
	}

	public String getPath() {
		return path;
	}

	public String getPort() {
		return port;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setPath(String path) {
		VeldaNoIO.debug("setting path "+path);
		this.path = path;
	}

	public void parse(String requestURI){
		
	}

	public void setStreamName(String streamName) {
		VeldaNoIO.debug("setting streamName "+streamName);
		this.streamName = streamName;
	}

	

}

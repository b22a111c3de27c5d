/*
 * Parses an RTSP request line of the form METHOD URI VERSION into the method, the version and a
 * fresh RTSPRequestURI holding protocol, host, optional port, path and stream name; toString gives
 * back the raw line unchanged.
 */
package com.veldano.rtsp.request;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMessageLine;
import com.veldano.rtsp.RTSPMethod;

import org.apache.commons.lang3.StringUtils;

/**
 * RTSP Request line.
 *
 */
public class RTSPRequestLine implements RTSPMessageLine {

	/**
	 * The raw string.
	 */
	private String rawLine;
	
	/**
	 * RTSPRequestURI
	 */
	private RTSPRequestURI requestURI = new RTSPRequestURI();
	
	/**
	 * Request method.
	 */
	private RTSPMethod method;
	
	/**
	 * Version
	 */
	private String version;
	
	
	/**
	 * Returns RTSPMethod.
	 * @return RTSPMethod
	 */
	public RTSPMethod getMethod() {
		return method;
	}

	/**
	 * Sets RTSPMethod.
	 * @param method
	 */
	public void setMethod(RTSPMethod method) {
		this.method = method;
	}

	/**
	 * Returns RTSPRequestURI.
	 * @return RTSPRequestURI
	 */
	public RTSPRequestURI getRequestURI() {
		return requestURI;
	}

	

	@Override
	public String toString() {	
		return rawLine;
	}




	@Override
	public void parse(String rawLine, int lineType) throws RTSPRequestException {
		// store the line we got
		this.rawLine = rawLine;
		String[] listOfParts = this.rawLine.split(" ");
		requestURI = new RTSPRequestURI();
		RTSPMessage.log.debug("Parsing : {}   {}",this.rawLine, listOfParts.length);
		if (listOfParts.length >= 3){
			// For a token that is not an RTSPMethod constant, valueOf throws
			// IllegalArgumentException rather than RTSPRequestException.
			method = RTSPMethod.valueOf(listOfParts[0]);
			String[] protocolPart = listOfParts[1].split("/");
			if (protocolPart.length < 3 || protocolPart[0].isEmpty()) {
				throw new RTSPRequestException("Bad request line ");
			}
			// Drops the trailing colon, so "rtsp:" becomes "rtsp".
			requestURI.setProtocol(protocolPart[0].substring(0,protocolPart[0].length() - 1));
			String[] hostPort = protocolPart[2].split(":");
			requestURI.setHost(hostPort[0]);
			if (hostPort.length > 1){
				requestURI.setPort(hostPort[1]);
			}
			// Searching from index 8 skips the "//" after the scheme, so the slash found is the
			// one that starts the path, here the one before "live".
			if (listOfParts[1].indexOf("/", 8) != -1) {
				String pathAndRest = listOfParts[1].substring(listOfParts[1].indexOf("/", 8));
				// The path is the text between that slash and the last one: "/live/cam" gives
				// "live", while a single segment "/cam" gives an empty path.
				requestURI.setPath(StringUtils.substring(pathAndRest, 1, pathAndRest.lastIndexOf("/")));
				// Both branches take the text after the last slash, so a query such as "cam?x=1"
				// stays part of the stream name.
				if (pathAndRest.indexOf("=") > -1) {
					requestURI.setStreamName(StringUtils.substring(pathAndRest, pathAndRest.lastIndexOf("/") + 1));
				}
				else if (pathAndRest.lastIndexOf("/") > -1) {
					requestURI.setStreamName(StringUtils.substring(pathAndRest, pathAndRest.lastIndexOf("/") + 1));			
				}
			}
			
			version = listOfParts[2];
		}else{
			throw new RTSPRequestException("Bad request line ");
		}
		
	}
	
	/**
	 * Returns protocol version.
	 * @return String Version
	 */
	public String getVersion() {
		return version;
	}
	
}

/*
 * Holds one SDP media line split into its four space-separated fields, with a per-media attribute
 * map and a list of extensions; toString writes the line back.
 */
package com.veldano.rtsp.sdp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SDP media line ("m=").
 */
public class MediaAnnoucement {

	public String content;
	public String port;
	public String transport;
	public String payloadType;
	public Map<String, String> attributes = new HashMap<>();
	
	private List<MediaExtension> extensions = new ArrayList<>();
	
	public MediaAnnoucement() {
		
	}

	public MediaAnnoucement(String info) {
		// Splits on single spaces, so fields after the fourth are dropped and fewer than four
		// throw. Example: "video 0 RTP/AVP 96" gives content video, port 0, transport RTP/AVP and
		// payload type 96.
		String[] parts = info.split("( )");
		this.content = parts[0];
		this.port = parts[1];
		this.transport = parts[2];
		this.payloadType = parts[3];
	}

	@Override
	public String toString() {
		return "m=" + content + " " + port + " " + transport + " " + payloadType;
	}

	public void addExtension(MediaExtension extension) {
		extensions.add(extension);
	}
}

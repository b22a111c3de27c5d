/*
 * Holds one rtpmap entry (payload type, encoding, clock rate and optional channel count), parsed
 * from text or set field by field, and writes it back as text.
 */
package com.veldano.rtsp.sdp;

/**
 * SDP "rtpmap" attribute.
 */
public class MediaFormat {

	public String payloadType;
	public String encoding;
	public String clockRate;
	public String numChannels = "";
	
	public double getScale() {
		// Seconds per clock tick, e.g. a clock rate of 90000 gives about 1.1e-5; a null or
		// non-numeric rate throws.
		return 1.0 / Double.valueOf(clockRate);
	}

	public MediaFormat() {
		
	}

	public MediaFormat(String info) {
		String[] parts = info.split(" ");
		this.payloadType = parts[0];

		// Example: "97 MPEG4-GENERIC/44100/2" gives encoding MPEG4-GENERIC, clock rate 44100 and
		// channels 2.
		parts = parts[1].split("/");
		this.encoding = parts[0];
		this.clockRate = parts[1];
		if (parts.length > 2) {
			this.numChannels = parts[2];
		}
	}

	@Override
	public String toString() {
		return "a=rtpmap:" + payloadType + " " + encoding + "/" + clockRate + ((numChannels.length() == 0) ? "" : "/" + numChannels);
	}

	public String asCopy() {
		// Same text as toString without the "a=rtpmap:" prefix, so it can be passed to the parsing
		// constructor to build a separate copy.
		return payloadType + " " + encoding + "/" + clockRate + ((numChannels.length() == 0) ? "" : "/" + numChannels);
	}
}

package com.veldano.rtsp.sdp.model;

/**
 * SDP media line ("m=") values; the line itself is MediaAnnoucement.
 */
public class MediaField {

	/**
	 * RTP audio/video profile, the transport of a media line.
	 */
	public static final String PROTOCOL_AVP = "RTP/AVP";

}

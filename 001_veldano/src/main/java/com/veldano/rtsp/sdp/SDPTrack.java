package com.veldano.rtsp.sdp;

import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SDPTrack {
	//list of control values
	public List<String> controls = new ArrayList<>();
	//media format for track
	public MediaFormat format;
	//media parameters
	public MediaParameters parameters;
	//media announcement
	public MediaAnnoucement announcement;
	//channel ids
	public int mediaChannelId = 0;
	public int controlChannelId = 0;
	//codec
	public RTPCodec codec;
	//interleaved val
	public String interleavedVal;
	/**
	 * Starts false for every new track.
	 */
	public boolean isSetup = false;

	@Override
	public String toString() {
		String result = "";
		if (announcement != null) {
			result = result.concat(announcement.toString());
		}
		if (format != null) {
			result = result.concat(format.toString());
		}
		if (parameters != null) {
			result = result.concat(parameters.toString());
			// Assumes announcement is non-null whenever parameters is set, otherwise this throws
			// NullPointerException.
			for (Map.Entry<String, String> entry : announcement.attributes.entrySet()) {
				String name = entry.getKey();
				String val = entry.getValue();
				result += "\r\na=" + name + ":" + val;
			}

		}
		return result;
	}

	/**
	 * @return the session
	 */
	public SessionDescription getSession() {
		return session;
	}

	/**
	 * @param session the session to set
	 */
	public void setSession(SessionDescription session) {
		this.session = session;
	}
	
	
	private SessionDescription session;
}

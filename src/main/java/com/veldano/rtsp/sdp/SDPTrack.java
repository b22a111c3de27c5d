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

	public int getMediaChannelId() {
		return mediaChannelId;
	}

	public int getControlChannelId() {
		return controlChannelId;
	}

	/**
	 * Payload type of the media line, as the RTP packets of this track carry it.
	 */
	public int getPayloadId() {
		return Integer.parseInt(announcement.payloadType);
	}

	public String getEncoding() {
		return format == null ? null : format.encoding;
	}

	public String getClockRate() {
		return format == null ? null : format.clockRate;
	}

	/**
	 * Channel count of the rtpmap; SDP leaves it out for one channel.
	 */
	public String getChannels() {
		if (format == null) {
			return null;
		}
		return format.numChannels.length() == 0 ? "1" : format.numChannels;
	}

	/**
	 * The first control of the track, or null.
	 */
	public String getControl() {
		return controls.isEmpty() ? null : controls.get(0);
	}

	public Map<String, String> getParameters() {
		return parameters.parameters;
	}

	public boolean isAudio() {
		return SessionDescription.AUDIO.equals(announcement.content);
	}

	public boolean isVideo() {
		return SessionDescription.VIDEO.equals(announcement.content);
	}

	public void setFormat(String encoding, int clockRate) {
		setFormat(encoding, clockRate, 0);
	}

	/**
	 * Sets the rtpmap of this track under its payload type; a channel count of 0 is left out.
	 */
	public void setFormat(String encoding, int clockRate, int channels) {
		format = new MediaFormat();
		format.payloadType = announcement.payloadType;
		format.encoding = encoding;
		format.clockRate = String.valueOf(clockRate);
		format.numChannels = channels > 0 ? String.valueOf(channels) : "";
	}

	public void addParameter(String key, String value) {
		parameters.parameters.put(key, value);
	}

	/**
	 * Puts the added parameters under the payload type of the media line, so they are written as its fmtp.
	 */
	public void finalizeParameters() {
		parameters.payloadType = announcement.payloadType;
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

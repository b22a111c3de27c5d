package com.veldano.rtsp.sdp;

import org.apache.commons.text.RandomStringGenerator;

/**
 * Creates session descriptions, their decoder and their tracks.
 */
public class SDPFactory {

	/**
	 * Digits only, for SDP session ids.
	 */
	public static final RandomStringGenerator randomNumericStringGenerator = new RandomStringGenerator.Builder().withinRange('0', '9').build();

	public static SessionDescriptionProtocolDecoder createSessionDescriptionDecoder() {
		return new SessionDescriptionProtocolDecoder();
	}

	/**
	 * An empty description, to be filled with tracks.
	 */
	public static SessionDescription createSessionDescription(SDPUserAgent agent) {
		return new SessionDescription();
	}

	/**
	 * Decodes SDP text into a description with its tracks.
	 */
	public static SessionDescription createSessionDescription(SDPUserAgent agent, String sdp) {
		return new SessionDescriptionProtocolDecoder(sdp).decode();
	}

	/**
	 * Adds a track with its media line to the description; its control is "trackID=" and its index.
	 */
	public static SDPTrack createTrack(SessionDescription sd, String media, int port, String protocol, int payloadId) {
		MediaAnnoucement announcement = new MediaAnnoucement();
		announcement.content = media;
		announcement.port = String.valueOf(port);
		announcement.transport = protocol;
		announcement.payloadType = String.valueOf(payloadId);
		// Adding through addElement sets the description's hasAudio/hasVideo flag for this media
		// type.
		sd.addElement(announcement);
		SDPTrack track = new SDPTrack();
		track.setSession(sd);
		track.announcement = announcement;
		// These parameters have no payload type until SDPTrack.finalizeParameters is called.
		track.parameters = new MediaParameters();
		// The index is read before the track is added, so the first track gets "trackID=0" and the
		// second "trackID=1".
		track.controls.add("trackID=" + sd.tracks.size());
		sd.tracks.add(track);
		return track;
	}

}

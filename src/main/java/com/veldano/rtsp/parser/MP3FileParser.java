/*
 * Builds the SDP description of an MP3 file. It reads tags until the first audio tag or the end of
 * the file, then names the description after the file. An audio track is added only when an audio
 * tag was found, so a file without one yields a description with no tracks.
 */
package com.veldano.rtsp.parser;

import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SDPUserAgent;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.sdp.model.MediaField;
import com.veldano.rtsp.sdp.model.OriginField;
import com.veldano.rtsp.sdp.model.SessionField;

import java.io.File;
import java.io.IOException;

import org.red5.io.ITag;
import org.red5.io.mp3.impl.MP3Reader;

/**
 * MP3 files, read by the host's MP3 reader: one MPEG audio track (static payload type 14, 90 kHz clock).
 */
public class MP3FileParser implements IVeldaNoParser {

	public String[] getProtocolClasses() {
		return new String[] { "rtsp" };
	}

	public String[] getFileExtensions() {
		return new String[] { "mp3" };
	}

	public SessionDescription createSDP(File file) throws IOException {
		MP3Reader reader = new MP3Reader(file);
		boolean hasAudio = false;
		try {
			// Stops at the first audio tag. Null tags and other tag types count as non-audio, and
			// the scan goes on.
			while (!hasAudio && reader.hasMoreTags()) {
				ITag tag = reader.readTag();
				hasAudio = tag != null && tag.getDataType() == ITag.TYPE_AUDIO;
			}
		} finally {
			reader.close();
		}
		SessionDescription sd = SDPFactory.createSessionDescription(SDPUserAgent.veldano);
		sd.setOrigin(new OriginField(file.getName(), SDPFactory.randomNumericStringGenerator.generate(13), 1, "0.0.0.0"));
		sd.setSession(new SessionField(file.getName()));
		if (hasAudio) {
			// Payload type 14 is the static MPEG audio type of the RTP/AVP profile, so no dynamic
			// id is taken. The clock is 90000.
			SDPTrack audioTrack = SDPFactory.createTrack(sd, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, 14);
			audioTrack.setFormat("MPA", 90000);
			audioTrack.finalizeParameters();
		}
		return sd;
	}

}

/*
 * Turns SDP text into a SessionDescription. The string constructor splits the text into lines and
 * feeds each one to readLine, which handles a, b, m, s and v lines and ignores all others. Each
 * valid media line becomes the current context, so later control and bandwidth lines apply to the
 * most recent media line. rtpmap, fmtp and extmap attributes are collected in the session's lists,
 * and decode then runs parseTracks to pair them up. Malformed rtpmap, fmtp and media lines are
 * logged and skipped rather than throwing.
 */
package com.veldano.rtsp.sdp;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses SDP text line by line into a SessionDescription.
 */
public class SessionDescriptionProtocolDecoder {

	private static Logger logger = LoggerFactory.getLogger(SessionDescriptionProtocolDecoder.class);

	private static final String metadataKey = "metadata";

	private static final String controlKey = "control";

	private static final String rangeKey = "range";

	private static final String framerateKey = "framerate";

	private static final String transformKey = "transform";

	private static final String rtpmapKey = "rtpmap";

	private static final String fmtpKey = "fmtp";

	private static final String extmapKey = "extmap";

	/**
	 * One session per decoder: decode returns this same object, and calling decode again runs
	 * parseTracks again.
	 */
	private SessionDescription sdp = new SessionDescription();

	private String currentPayloadType;

	private String currentContent;

	public SessionDescriptionProtocolDecoder() {

	}

	public SessionDescriptionProtocolDecoder(String sdpStr) {
		// The regex is a character class matching one \n, '|' or \r, so a CRLF yields an empty
		// piece, which readLine drops for having no '=', and a '|' inside a line also splits it.
		String[] sdpStrLines = sdpStr.split("[\n|\r\n]");
		for (String line : sdpStrLines) {
			logger.trace("{}", line);
			readLine(line);
		}
	}

	public void readLine(String line) {
		String[] data = new String[2];
		int eqpos = line.indexOf("=");
		// Lines with no '=', or with '=' first, are ignored; only the first character of the key
		// is used, so "ab=x" is handled as an a line.
		if (eqpos < 1) {
			return;
		}
		data[0] = line.substring(0, eqpos);
		data[1] = line.substring(eqpos + 1);

		data[1] = data[1].replace("\r", "");
		data[1] = data[1].replace("\n", "");
		line = line.replace("\r", "").replace("\n", "");

		switch (data[0].charAt(0)) {
		case 'a':
			parseAttribute(data[1]);
			break;
		case 'b':
			parseBandwidth(data[1]);
			break;
		case 'm':
			parseAnnouncement(data[1]);
			break;
		case 's':
			sdp.sessionName = data[1];
			break;
		case 'v':
			sdp.version = data[1];
			break;
		default:
			// do nothing
		}
	}

	private void parseAttribute(String info) {
		// Splits at the first colon only, so values containing colons stay whole; an attribute
		// with no colon, such as a=recvonly, is ignored.
		String[] parts = info.split("(:)", 2);
		if (parts.length < 2) {
			return;
		}
		if (controlKey.equals(parts[0])) {
			// The control goes on every media line whose payload type equals the latest one;
			// before any media line currentPayloadType is null, so a session-level control is
			// dropped.
			for (MediaAnnoucement announcement : sdp.getMediaAnnouncements()) {
				if (announcement.payloadType.equals(currentPayloadType)) {
					announcement.attributes.put(controlKey, parts[1].trim());
				}
			}
		}
		// Each metadata line replaces the whole map; entries split at every '=', so a value that
		// contains '=' is cut at its second '='.
		if (metadataKey.equals(parts[0]) && parts.length > 1) {
			Map<Object, Object> metadata = new LinkedHashMap<>();
			String[] mkvp = parts[1].split(";");
			for (String entry : mkvp) {
				String[] keyval = entry.split("=");
				if (keyval.length > 1) {
					String key = keyval[0].trim();
					String val = keyval[1].trim();
					metadata.put(key, val);
				}
			}
			sdp.setMetadata(metadata);
		}

		if (rangeKey.equals(parts[0])) {
			sdp.attributes.put(rangeKey, parts[1].trim());
		}

		if (framerateKey.equals(parts[0])) {
			sdp.attributes.put(framerateKey, parts[1].trim());
		}

		if (transformKey.equals(parts[0])) {
			sdp.attributes.put(transformKey, parts[1].trim());
		}

		if (rtpmapKey.equals(parts[0])) {
			parseFormat(parts[1]);
		}

		if (fmtpKey.equals(parts[0])) {
			parseParameters(parts[1]);
		}

		if (extmapKey.equals(parts[0])) {
			parseExtension(parts[1]);
		}
	}

	private void parseExtension(String info) {
		MediaExtension mediaExtension = new MediaExtension(info);
		sdp.addElement(mediaExtension);
	}

	private void parseFormat(String info) {
		String[] parts = info.split(" ");
		// Checks the fields the MediaFormat constructor indexes, so a line like "96 H264" is
		// skipped instead of throwing.
		if (parts.length < 2 || parts[1].split("/").length < 2) {
			logger.debug("Ignoring malformed rtpmap: {}", info);
			return;
		}
		MediaFormat mediaFormat = new MediaFormat(info);
		sdp.addElement(mediaFormat);
	}

	private void parseParameters(String info) {
		// The MediaParameters constructor needs a space after the payload type; "96" alone is
		// skipped here.
		if (info.split("( )", 2).length < 2) {
			logger.debug("Ignoring malformed fmtp: {}", info);
			return;
		}
		MediaParameters mediaParameters = new MediaParameters(info);
		sdp.addElement(mediaParameters);
	}

	private void parseAnnouncement(String info) {
		// Needs four space-separated fields, the ones the MediaAnnoucement constructor indexes.
		if (info.split("( )").length < 4) {
			logger.debug("Ignoring malformed media line: {}", info);
			return;
		}
		MediaAnnoucement mediaAnnouncement = new MediaAnnoucement(info);
		sdp.addElement(mediaAnnouncement);
		currentContent = mediaAnnouncement.content;
		currentPayloadType = mediaAnnouncement.payloadType;
	}

	private void parseBandwidth(String info) {
		// Splits at every colon. Only "AS" updates the session maximum, so a media-level b=AS:500
		// replaces the session value too, while a value with any modifier goes to the current
		// audio or video bandwidth.
		String[] parts = info.split("(:)");
		if (parts.length < 2) {
			return;
		}
		if (parts[0].equals("AS")) {
			sdp.maxBandwidth = parts[1];
		}

		if (currentContent != null) {
			if ("video".equals(currentContent)) {
				sdp.setVideoBandwidth(parts[1]);
			} else if ("audio".equals(currentContent)) {
				sdp.setAudioBandwidth(parts[1]);
			}
		}
	}

	/**
	 * Call after all lines are read; tracks are built from whatever has been collected so far.
	 */
	public SessionDescription decode() {
		sdp.parseTracks();
		return sdp;
	}

	public static void main(String[] args) {
	}

}

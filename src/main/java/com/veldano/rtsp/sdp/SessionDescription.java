/*
 * Models a whole SDP session: session fields and attributes, the media lines, rtpmap, fmtp and
 * extmap entries collected in arrival order, and the tracks built from them. Elements arrive
 * through the addElement overloads. parseTracks then pairs each media line with its format and
 * parameters into SDPTrack objects. toString writes the session fields followed by the tracks, so
 * the tracks decide which media are written. The object also hands out dynamic payload type
 * numbers from 96 to 127.
 */
package com.veldano.rtsp.sdp;

import com.veldano.rtsp.sdp.model.BandwidthField;
import com.veldano.rtsp.sdp.model.OriginField;
import com.veldano.rtsp.sdp.model.SessionField;
import com.veldano.server.stream.VeldaNoIO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SessionDescription {

	public static String AUDIO = "audio";

	public static String VIDEO = "video";

	public String version = "0";

	public String sessionName = "Media Presentation";
	
	public String connectionData = "IN IP4 0.0.0.0";

	public String maxBandwidth = "256000";

	public Map<String, String> attributes = new HashMap<>();

	private List<MediaAnnoucement> mediaAnnouncements = new ArrayList<>();

	private List<MediaFormat> mediaFormats = new ArrayList<>();

	private List<MediaParameters> mediaParameters = new ArrayList<>();

	private List<MediaExtension> mediaExtensions = new ArrayList<>();
	
	public List<SDPTrack> tracks = new ArrayList<>();
	
	private boolean videoPresent;
	
	private boolean audioPresent;
	
	private Map<Object, Object> metadata;

	private OriginField origin;
	
	private String audioBandwidth = "64";
	
	private String videoBandwidth = "256";
	
	/**
	 * Next dynamic RTP payload type to hand out; 96 is the first value in the dynamic range.
	 */
	private int dynamicPayloadId = 96;

	public int getDynamicPayloadId() {
		// Allows 32 numbers, 96 through 127; the 33rd call throws Error, since 128 does not fit
		// the 7-bit RTP payload type field.
		if (dynamicPayloadId == 128) {
			throw new Error("too many dynamic ID requested from the SDP session description object.");
		}
		return dynamicPayloadId++;
	}

	/**
	 * Builds one SDPTrack per media line in list order and appends it to tracks; tracks is never
	 * cleared, so a second call appends a second set.
	 */
	public void parseTracks() {
		for (MediaAnnoucement announcement : mediaAnnouncements) {
			SDPTrack track = new SDPTrack();
			
			track.setSession(this);
			
			track.announcement = announcement;
			Set<Map.Entry<String, String>> entries = announcement.attributes.entrySet();
			
			// only the first attribute is inspected
			for (Map.Entry<String, String> entry : entries) {
				// The decoder stores only control in this map, so a control from the decoder is
				// the first entry and is always found.
				if (entry.getKey().equals("control")) {
					track.controls.add(entry.getValue());
				}
				break;
			}

			boolean found = false;
			boolean isWebRTC = false;
			// An exact payload-type match wins, and the shared MediaFormat object is used, not a
			// copy.
			for (MediaFormat format : mediaFormats) {
				if (format.payloadType.equals(announcement.payloadType)) {
					track.format = format;
					found = true;
					break;
				}
			}
			
			MediaFormat webRTCFormat = null;
			// Fallback when no rtpmap has this payload type: the first MPEG4-GENERIC format of any
			// payload type is copied through asCopy, so its encoding can change without touching
			// the original.
			if (!found) {
				isWebRTC = true;
				for (MediaFormat format : mediaFormats) {
					if (format.encoding.equalsIgnoreCase("MPEG4-GENERIC")){									
						webRTCFormat = new MediaFormat(format.asCopy());
						track.format = webRTCFormat;
						found = true;
						break;
					}
				}
			}
				
			// There is no break, so when several fmtp lines share the payload type the last one is
			// kept.
			for (MediaParameters params : mediaParameters) {
				if (params.payloadType.equals(announcement.payloadType)) {
					track.parameters = params;
					// Only for a fallback format, the fmtp mode replaces the encoding, e.g.
					// mode=AAC-hbr turns MPEG4-GENERIC into AAC-hbr.
					if(isWebRTC && (webRTCFormat != null) && track.parameters.parameters.containsKey("mode")){
						track.format.encoding = track.parameters.parameters.get("mode");
					}
				}
			}

			// Gives every track built here a parameters object under its payload type, so
			// getParameters and addParameter on it do not meet null.
			if (track.parameters == null) {
				track.parameters = new MediaParameters();
				track.parameters.payloadType = announcement.payloadType;
			}

			tracks.add(track);
		}

	}
	
	/**
	 * Removes only the first video media line from the raw list; tracks already built and the
	 * videoPresent flag stay as they are, so the removal shows only in tracks built afterwards.
	 */
	public void nukeVideo() {
		MediaAnnoucement vManno = null;
		for (MediaAnnoucement manno : mediaAnnouncements) {
			if (manno.content.equals(VIDEO)) {
				vManno = manno;
				break;
			}
		}
		if (vManno != null) {
			mediaAnnouncements.remove(vManno);
		}
	}

	/**
	 * Sets the flags that hasVideo and hasAudio report; nothing in this class clears them again.
	 */
	public void addElement(MediaAnnoucement announcement) {
		if (announcement.content.equals(VIDEO)) {
			videoPresent = true;
		}
		if (announcement.content.equals(AUDIO)) {
			audioPresent = true;
		}
		mediaAnnouncements.add(announcement);
	}
	
	public boolean hasVideo() {
		return videoPresent;
	}
	
	public boolean hasAudio() {
		return audioPresent;
	}

	public void addElement(MediaParameters params) {
		mediaParameters.add(params);
	}

	public void addElement(MediaFormat format) {
		mediaFormats.add(format);
	}

	@Override
	public String toString() {
		String result = "";

		// add session attributes
		result = result.concat("v=" + version + " " + "\r\n");
		if (origin != null) {
			result = result.concat(origin.toString() + "\r\n");
		}
		result = result.concat("s=" +  sessionName + " " + "\r\n");
		result = result.concat("c=" + connectionData + "\r\n");
		// With the default value this writes b=as:256000.
		result = result.concat("b=as:" + maxBandwidth + "\r\n");

		VeldaNoIO.debug("attributes " + attributes.toString());

		String aStr= "a=";
		// Session attributes come out in HashMap order, one a= line each.
		for (Map.Entry<String, String> entry : attributes.entrySet()) {
			result = result.concat(aStr + entry.getKey().toString() + ":" + entry.getValue().toString() + "\r\n");
		}
		
		// All metadata goes on one line, e.g. entries title=x and len=5 give
		// a=metadata:title=x;len=5;
		if (metadata != null) {
			String metaStr = aStr + "metadata:";
			for (Map.Entry<Object, Object> entry : metadata.entrySet()) {
				metaStr += entry.getKey().toString() + "=" + entry.getValue().toString() + ";";
			}
			result += metaStr + "\r\n";
		}

		// Tracks without an announcement are skipped entirely, format and controls included.
		for (SDPTrack track : tracks) {
			if (track.announcement != null) {
				result = result.concat(track.announcement.toString() + " " + "\r\n");
	
				if (track.format != null) {
					result = result.concat(track.format.toString() + " " + "\r\n");
				}
				// Empty parameter sets are skipped, because MediaParameters.toString would return
				// empty text for them.
				if (track.parameters != null && track.parameters.parameters.size() > 0) {
					result = result.concat(track.parameters.toString() + " " + "\r\n");
				}
	
				// A control held both in these attributes and in the controls list is written once
				// from each.
				Set<Map.Entry<String, String>> entries = track.announcement.attributes.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					String key = entry.getKey();
					String val = entry.getValue();
					result = result.concat(aStr + key + ":" + val + "" + "\r\n");
				}
	
				if (track.controls != null) {
					for (String control : track.controls) {
						result = result.concat(aStr + "" + "control:" + control + "\r\n");
					}
				}
			}
		}

		return result;
	}

	/**
	 * @return the mediaAnnouncements
	 */
	public List<MediaAnnoucement> getMediaAnnouncements() {
		return mediaAnnouncements;
	}

	/**
	 * @param mediaAnnouncements
	 *            the mediaAnnouncements to set
	 */
	public void setMediaAnnouncements(List<MediaAnnoucement> mediaAnnouncements) {
		// Replaces the list by reference; the presence flags are not recomputed.
		this.mediaAnnouncements = mediaAnnouncements;
	}

	/**
	 * Also attaches the extension to the most recent media line, so an extmap belongs to the m=
	 * line before it; before any media line it is only kept in the session list.
	 */
	public void addElement(MediaExtension mediaExtension) {
		this.mediaExtensions.add(mediaExtension);
		if (mediaAnnouncements.size() > 0) {
			mediaAnnouncements.get(mediaAnnouncements.size() - 1).addExtension(mediaExtension);
		}
	}
	
	public List<SDPTrack> getTracks() {
		return tracks;
	}

	public OriginField getOrigin() {
		return origin;
	}

	public void setOrigin(OriginField origin) {
		this.origin = origin;
	}

	public void setSession(SessionField session) {
		sessionName = session.name;
	}

	public void setBandwidth(BandwidthField bandwidth) {
		maxBandwidth = String.valueOf(bandwidth.value);
	}

	/**
	 * Adds the client's key management (KeyMgmt header) as a session attribute.
	 */
	public void addCrypto(String crypto) {
		// A second call overwrites the value; toString writes it as a=crypto:<value>.
		attributes.put("crypto", crypto);
	}

	public boolean hasMetadata() {
		return metadata != null;
	}

	public void setMetadata(Map<Object, Object> metadata) {
		this.metadata = metadata;
	}
	
	public Map<Object, Object> getMetadata() {
		return metadata;
	}
	
	public void setVideoBandwidth(String bw) {
		videoBandwidth = bw;
	}
	
	public String getVideoBandwidth() {
		return videoBandwidth;
	}
	
	public void setAudioBandwidth(String bw) {
		audioBandwidth = bw;
	}
	
	public String getAudioBandwidth() {
		return audioBandwidth;
	}
	
	/**
	 * Searches tracks, so it finds nothing until parseTracks has run; a track without an
	 * announcement met before a match throws NullPointerException.
	 */
	public SDPTrack getAudioTrack() {
		for (SDPTrack track : tracks) {
			if (track.announcement.content.equals(AUDIO)) {
				return track;
			}
		}
		return null;
	}

	public SDPTrack getVideoTrack() {
		for (SDPTrack track : tracks) {
			if (track.announcement.content.equals(VIDEO)) {
				return track;
			}
		}
		return null;
	}

}

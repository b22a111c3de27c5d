/*
 * Carries one media unit as public mutable fields: buffer, SDP track, type label, key-frame flag,
 * presentation time and a content string. The four type constants are set when the class loads,
 * each computed by MediaFile$SourceType.decrypt.
 */
package com.veldano.media;

import com.veldano.rtsp.sdp.SDPTrack;

import org.apache.mina.core.buffer.IoBuffer;

public class MediaPresentationEvent {
	
	public IoBuffer buffer;
	
	public SDPTrack track;
	
	public String type;
	
	public boolean isKey;
	
	public long presentationTime;
	
	public static final String VIDEO = MediaFile$SourceType.decrypt("");
	
	public static final String AUDIO = MediaFile$SourceType.decrypt("");
	
	public static final String DATA = MediaFile$SourceType.decrypt("");
	
	public static final String UNKNOWN = MediaFile$SourceType.decrypt("");
	
	public String content;
}

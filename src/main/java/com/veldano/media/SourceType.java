package com.veldano.media;

/**
 * Where a broadcast stream comes from; picks the scheduler the stream runs on.
 */
public enum SourceType {

	/**
	 * Ordinals follow declaration order, so reordering changes ordinal() and compareTo results.
	 */
	RTMP, RTC, RTSP, MPEGTS

}

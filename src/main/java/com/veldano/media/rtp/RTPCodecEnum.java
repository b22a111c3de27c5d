package com.veldano.media.rtp;

/**
 * RTP codecs of an RTC stream.
 */
public enum RTPCodecEnum {

	/**
	 * Ordinals follow declaration order, so reordering changes ordinal() results.
	 */
	OPUS, H264_PMODE1

}

/*
 * Wraps one frame object in a holder that can be made only through build.
 */
package com.veldano.media;

public class MediaPacket {
	
	public final Object frame;
	
	private MediaPacket(Object frame) {
		this.frame = frame;
	}
	
	public static MediaPacket build(Object frame) {
		return new MediaPacket(frame);
	}

}

package com.veldano.restreamer;

/**
 * Holds one frame of media; its type is left open.
 */
public class MediaPacket  {

	/**
	 * The media packet
	 */
	public Object frame;
	
}

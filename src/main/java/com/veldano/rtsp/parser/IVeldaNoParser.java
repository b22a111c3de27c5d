package com.veldano.rtsp.parser;

import com.veldano.rtsp.sdp.SessionDescription;

import java.io.File;
import java.io.IOException;

/**
 * Describes the media files of one kind for on-demand play: the protocols and file extensions it serves and the
 * session description of a file.
 */
public interface IVeldaNoParser {

	String[] getProtocolClasses();

	/**
	 * Extensions are given without the leading dot, e.g. mp4.
	 */
	String[] getFileExtensions();

	SessionDescription createSDP(File file) throws IOException;

}

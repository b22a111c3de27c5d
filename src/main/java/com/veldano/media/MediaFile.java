package com.veldano.media;

/**
 * Media file types served from an application's streams folder, with their file extensions.
 */
public enum MediaFile {

	/**
	 * The extensions carry no dot. The listing formats them into its search patterns.
	 */
	TYPE_FLV("flv"), TYPE_MP4("mp4"), TYPE_MP3("mp3");

	public final String extension;

	private MediaFile(String extension) {
		this.extension = extension;
	}

}

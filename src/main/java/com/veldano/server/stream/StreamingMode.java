package com.veldano.server.stream;

/**
 * Streaming mode carried in a data parameter of an onMetaData call ("mode=value"): which tracks the
 * receiver keeps.
 */
public class StreamingMode {

	/**
	 * Key of the data parameter. Each value below names which tracks the receiver keeps.
	 */
	public static final String MODE = "streamingMode";

	public static final String MODE_AV = "AV";

	public static final String MODE_V = "V";

	public static final String MODE_A = "A";

	public static final String MODE_Empty = "Empty";

}

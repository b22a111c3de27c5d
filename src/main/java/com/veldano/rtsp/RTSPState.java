package com.veldano.rtsp;

/**
 * <pre>
 * Enum
 * </pre>
 */
public enum RTSPState {

	/** State. */
	SETUP("SETUP"),

	/** State. */
	PLAYs("PLAY"),

	/** State. */
	RECORD("RECORD"),

	/** State. */
	PAUSE("PAUSE"),

	/** State. */
	TEARDOWN("TEARDOWN");

	private String label;

	private RTSPState(String label) {
		this.label = label;
	}

	@Override
	public String toString() {
		return this.label;
	}

}

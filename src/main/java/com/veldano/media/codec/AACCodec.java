package com.veldano.media.codec;

import org.red5.codec.AACAudio;

public class AACCodec {

	/**
	 * Sample rates by AAC frequency index (the host's table).
	 */
	public static final int[] AAC_SAMPLERATES = AACAudio.AAC_SAMPLERATES;

	/**
	 * Whether a known AudioSpecificConfig agrees with one built from the session description: every byte of the
	 * built config is found at the start of the known one.
	 */
	public static boolean doMatch(byte[] built, byte[] known) {
		// A known config shorter than the built one can never match. Example: built {0x12, 0x10}
		// matches known {0x12, 0x10, 0x56, 0xE5}. An empty built config matches any known one.
		if (known.length < built.length) {
			return false;
		}
		for (int i = 0; i < built.length; i++) {
			if (built[i] != known[i]) {
				return false;
			}
		}
		return true;
	}

}

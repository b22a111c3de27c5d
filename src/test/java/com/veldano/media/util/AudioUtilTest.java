/*
 * Checks that resampleToStereo and resampleToMono, with the little-endian flag set, return at
 * 48000 the leading bytes of what they return at 24000 for the same input.
 */
package com.veldano.media.util;

import static org.junit.Assert.assertArrayEquals;

import java.util.Arrays;

import org.junit.Test;

public class AudioUtilTest {

	@Test
	public void littleEndianSamplesComeOutInOneByteOrderAtEveryRate() {
		byte[] stereo = { 1, 2, 3, 4 };
		assertArrayEquals(Arrays.copyOf(AudioUtil.resampleToStereo(stereo, 2, 24000, true), 4), AudioUtil.resampleToStereo(stereo, 2, 48000, true));
		byte[] mono = { 1, 2 };
		assertArrayEquals(Arrays.copyOf(AudioUtil.resampleToMono(mono, 1, 24000, true), 2), AudioUtil.resampleToMono(mono, 1, 48000, true));
	}
}

package com.veldano.override.cauldron;

/**
 * Holds two byte arrays, sps and pps, as public mutable fields.
 */
public class VideoProcessSetup {
	public byte[] sps;
    public byte[] pps;
}

package com.veldano.override.cauldron;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Holds one input buffer, its time value and a queue of processed byte arrays.
 */
public class VideoProcessData {
	public byte[] data;
	public long time;
	public Queue<byte[]> processed = new LinkedList<>();
}

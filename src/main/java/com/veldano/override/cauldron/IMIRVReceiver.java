package com.veldano.override.cauldron;

import java.nio.ByteBuffer;

/**
 * Receives the frames a preprocessor gives back.
 */
public interface IMIRVReceiver {

	/**
	 * One returned frame: its size, its time and its bytes.
	 */
	void receiveVideo(int bufferSize, int time, ByteBuffer data);

}

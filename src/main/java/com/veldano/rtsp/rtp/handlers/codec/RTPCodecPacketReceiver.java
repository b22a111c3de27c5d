package com.veldano.rtsp.rtp.handlers.codec;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Interface to be implemented to receive decoded RTSP packets
 * 
 */
public interface RTPCodecPacketReceiver {

	/**
	 * Method called when an incoming packet has been decoded
	 * @param codec the handler for the decoder
	 * @param buffer the buffer containing the data 
	 */
	public void dispatchPayload(RTPCodec codec, IoBuffer buffer);
}

/*
 * Buffers incoming byte arrays in a queue and hands them back as chunks of a requested size. put
 * appends a payload and recomputes the total held. get returns null until enough bytes are
 * buffered, then joins any leftover remainder with queued arrays and keeps the surplus for the
 * next call.
 */
package com.veldano.util;

import java.nio.ByteOrder;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioFiFoSampler {

	private static Logger logger = LoggerFactory.getLogger(AudioFiFoSampler.class);
	
	/**
	 * Payloads wait here in arrival order and are consumed whole by get.
	 */
	private ConcurrentLinkedQueue<byte[]> pending = new ConcurrentLinkedQueue<>();
	/**
	 * Surplus bytes from the last array get consumed; they are placed first in the next chunk.
	 */
	private byte[] remainder = null;
	private int bufferedBytes = 0;
	/**
	 * Set by get when it leaves no remainder; cleared by put.
	 */
	private boolean empty;
	
	public AudioFiFoSampler() {
		
	}
	
	public boolean isEmpty() {
		return empty;
	}
	
	private int countBufferedBytes() {
		int count = 0;
		for(byte[] payload:pending) {
			count += payload.length;
		}
		if(remainder!=null) {
			count += remainder.length;
		}
		logger.trace(NumberUtil$ParsableByteArray.decryptString(""), count);
		return count;
	}
	
	public int put(byte[] payload) {
		empty = false;
		pending.add(payload);
		bufferedBytes = countBufferedBytes();
		return bufferedBytes;
	}
	
	/**
	 * Example: with a 3-byte remainder and one queued 5-byte array, get(6) gathers 8 bytes,
	 * returns 6 and keeps 2 as the new remainder.
	 */
	public byte[] get(int bytesNeeded) {
		if(bufferedBytes < bytesNeeded) {
			return null;
		}
		
		// take off bytes
		bufferedBytes -= bytesNeeded;
		// init buffer
		IoBuffer ioBuffer = IoBuffer.allocate(bytesNeeded);
		// Auto-expand lets whole queued arrays be written even when they overshoot bytesNeeded.
		ioBuffer.order(ByteOrder.LITTLE_ENDIAN)
			.setAutoExpand(true)
			.position(0);
		
		// start with remainder
		if(remainder!=null) {
			ioBuffer.put(remainder);
			remainder = null;
		}
		
		while(ioBuffer.position()<bytesNeeded && pending.size()>0) {
			byte[] inBuffer = pending.poll();
			ioBuffer.put(inBuffer);
		}
		ioBuffer.flip();
		
		byte[] outBuffer = new byte[bytesNeeded];
		ioBuffer.get(outBuffer);
		// put remaining bytes in vars
		if(ioBuffer.remaining()>0) {
			remainder = new byte[ioBuffer.remaining()];
			ioBuffer.get(remainder);
		}
		else {
			empty = true;
		}
		ioBuffer.clear();
		ioBuffer = null;
		return outBuffer;
	}

}

/*
 * Holds one decoded data message: its type code, a timestamp and a deserialized payload. The
 * Packet interface methods return null or 0, so none of these fields can be reached through that
 * interface.
 */
package com.veldano.rtsp.rtp;

import com.veldano.server.secondscreen.io.BMExternalisable;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.so.SharedObjectMessage;

public class DataPacket implements Packet{

	public static final int TYPE_CALL = 0x39;
	public static final int TYPE_SEND = 0x38;
	public static final int TYPE_STATUS = 0x3a;
	public static final int TYPE_NEW_MEDIA = 0x3b;
	public static final int TYPE_SHARED_OBJECT = 0x3c;
	
	public int type;
	/**
	 * PacketReader sets this to the 32-bit header timestamp divided by 90; getTimestamp does not
	 * return it.
	 */
	public long timeStamp;
	public BMExternalisable payload;
	public SharedObjectMessage soMessage;
	
	public DataPacket(){
	}

	public DataPacket(int type) {
		this.type = type;
	}

	@Override
	public IoBuffer toByteBuffer() {
		return null;
	}

	@Override
	public int getPayloadType() {
		return 0;
	}

	@Override
	public int getTimestamp() {
		return 0;
	}
}

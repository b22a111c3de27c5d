package com.veldano.rtsp.header;

import com.veldano.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * An RTP or RTCP packet framed for interleaving on the RTSP connection (RFC 2326, 10.12): '$', the
 * channel byte, the packet length in two bytes, then the packet.
 */
public class TCPTransportHeader implements RTSPMarker {

	private final int channel;

	private final RTSPMarker packet;

	public TCPTransportHeader(int channel, RTSPMarker packet) {
		this.channel = channel;
		this.packet = packet;
	}

	@Override
	public int getSize() {
		// The frame adds four bytes: '$', the channel and the two-byte length.
		return 4 + packet.getSize();
	}

	@Override
	public void serialize(IoBuffer buf) {
		buf.put((byte) '$');
		// Only the low byte of channel is sent, so channels must lie in 0 to 255.
		buf.put((byte) channel);
		// The packet size must fit in 16 bits, 0 to 65535.
		buf.putShort((short) packet.getSize());
		try {
			packet.serialize(buf);
		} catch (IOException e) {
			// serialize declares no IOException, so a packet failure surfaces unchecked.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the frame in a buffer ready to be written.
	 */
	public IoBuffer toByteBuffer() {
		IoBuffer buf = IoBuffer.allocate(getSize());
		buf.setAutoExpand(true);
		serialize(buf);
		buf.flip();
		return buf;
	}

}

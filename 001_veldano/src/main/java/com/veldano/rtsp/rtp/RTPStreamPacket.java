/*
 * Parses an RTP packet from a MINA IoBuffer into public header fields and a payload, and writes it
 * back out. The buffer constructor reads the fixed header, any CSRC entries and an optional header
 * extension, then takes every remaining byte as the payload. Both writers emit the fixed header
 * with the extension flag and CSRC count set to zero, then the payload, and flip the buffer.
 * Writing needs payloadType, sequence, timestamp, ssrc and payload to be set, and the no-arg
 * constructor leaves them null.
 */
package com.veldano.rtsp.rtp;

import com.veldano.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.object.UnsignedByte;
import org.red5.io.object.UnsignedInt;
import org.red5.io.object.UnsignedShort;

public class RTPStreamPacket implements RTSPMarker, Packet {

	public byte version;
	public boolean padding;
	public boolean extension;
	public byte csrcCount;
	public boolean marker;
	public UnsignedByte payloadType;
	public UnsignedShort sequence;
	public UnsignedInt timestamp;
	public UnsignedInt ssrc;
	public String ssrcId;
	public UnsignedInt[] csrc = new UnsignedInt[0];
	//extensions below ...
	//the profile extension ...
	public Short profileExtension;
	//the header extensions ...
	public byte[][] headerExtensions;
	//the payload
	public byte[] payload;

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	//no args version
	public RTPStreamPacket() {
	}

	/**
	 * Reads from the buffer's current position and consumes it to its limit.
	 */
	public RTPStreamPacket(IoBuffer buf) {
		byte b;
		b = buf.get();
		// A first byte of 0x80 gives version 2, with padding, extension and CSRC count all clear.
		version = (byte) ((b & 0xc0) >> 6);
		padding = ((b & 0x20) >> 5) == 1;
		extension = ((b & 0x10) >> 4) == 1;
		csrcCount = (byte) (b & 0x0f);

		b = buf.get();
		marker = ((b & 0x80) >> 7) == 1;
		payloadType = new UnsignedByte(b & 0x7f);
		// Multi-byte fields use the buffer's byte order, which is big-endian unless it has been
		// changed.
		sequence = new UnsignedShort(buf.getShort());
		timestamp = new UnsignedInt(buf.getInt());
		ssrc = new UnsignedInt(buf.getInt());
		// Masking keeps the value non-negative, so an ssrc of 0x1A2B becomes "1a2b".
		ssrcId = Long.toHexString(ssrc.longValue() & 0xFFFFFFFFL); //convert to lower case hex

		csrc = new UnsignedInt[csrcCount];
		for (int i = 0; i < csrcCount; i++) {
			csrc[i] = new UnsignedInt(buf.getInt());
		}

		/*
		 RTP Header Extension

             0                   1                   2                   3
             0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            |      defined by profile       |           length              |
            +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
            |                        header extension                       |
            |                             ....                              |
         */
		if (extension) {
			profileExtension = buf.getShort();
			// The length counts 32-bit words, so a value of 2 means 8 bytes after this field.
			int len = (((buf.get() & 0xff) << 8) | (buf.get() & 0xff)) * 4;
			int end = buf.position() + len;
			// Each element takes at least two bytes for its id and length, so the byte count is
			// enough rows.
			headerExtensions = new byte[len][0];
			for (int i = 0; buf.position() < end; i++) {
				int id = buf.get() & 0xff;
				// Clamping keeps an element from reading past the end of the extension.
				int elen = Math.min(buf.get() & 0xff, end - buf.position());
				int j = 0;
				if (elen > 0) {
					headerExtensions[i] = new byte[elen];
				}
				while (elen-- > 0) {
					headerExtensions[i][j++] = buf.get();
				}
			}
			// Resets to the extension end, which also undoes an id or length read that ran past
			// it.
			buf.position(end);
		}
		// Any padding bytes stay in the payload.
		payload = new byte[buf.remaining()];
		buf.get(payload);
	}

	/*
	 * Writes the header without extensions or csrc entries, followed by the payload.
	 */
	public IoBuffer intoByteBuffer(IoBuffer buffer) {
		int b;
		// Parsed extensions and csrc entries are not written back.
		b = version << 6 | (padding ? 1 : 0) << 5 | 0/* extension */ << 4 | 0/* csrc count */;
		buffer.put((byte) b);

		b = (marker ? 1 : 0) << 7 | payloadType.intValue();
		buffer.put((byte) b);

		buffer.put(sequence.getBytes());

		buffer.put(timestamp.getBytes());

		buffer.put(ssrc.getBytes());

		buffer.put(payload);

		// The caller's buffer must have room for the header and the payload.
		buffer.flip();

		return buffer;
	}

	@Override
	public IoBuffer toByteBuffer() {
		// 12 is the length of the fixed header.
		int size = 12 + (csrc.length * 4) + payload.length;
		IoBuffer buffer = IoBuffer.allocate(size);
		buffer.limit(size);
		int b;
		b = version << 6 | (padding ? 1 : 0) << 5 | 0/* extension */ << 4 | 0/* csrc count */;
		buffer.put((byte) b);

		b = (marker ? 1 : 0) << 7 | payloadType.intValue();
		buffer.put((byte) b);

		buffer.put(sequence.getBytes());

		buffer.put(timestamp.getBytes());

		buffer.put(ssrc.getBytes());

		buffer.put(payload);

		buffer.flip();
		return buffer;
	}

	@Override
	public int getTimestamp() {
		return timestamp.intValue();
	}

	public UnsignedInt getTimestampHolder() {
		return timestamp;
	}

	@Override
	public int getPayloadType() {
		return payloadType.intValue();
	}

	@Override
	public void serialize(IoBuffer buff) throws IOException {
		// The buffer comes back flipped and ready to read.
		intoByteBuffer(buff);
	}

	@Override
	public int getSize() {
		// This is the same size that toByteBuffer allocates.
		return 12 + (csrc.length * 4) + payload.length;
	}

}

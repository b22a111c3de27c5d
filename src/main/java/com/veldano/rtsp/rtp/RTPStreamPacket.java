package com.veldano.rtsp.rtp;

import com.veldano.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.io.object.UnsignedByte;
import org.red5.io.object.UnsignedInt;
import org.red5.io.object.UnsignedShort;

/**
 * An RTP packet: a fixed 12-byte header, optional CSRC list and header extensions, then the
 * payload.
 */
public class RTPStreamPacket implements RTSPMarker, com.veldano.rtsp.rtp.Packet {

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

	public Short profileExtension;

	public byte[][] headerExtensions;

	// PAYLOAD
	public byte[] payload;

	public RTPStreamPacket() {
	}

	public RTPStreamPacket(IoBuffer in) {
		// Inputs shorter than the 12-byte fixed header are not read at all, leaving every field
		// except csrc null.
		if (in.remaining() > 11) {
			byte b1 = in.get();
			// E1
			version = (byte) ((b1 & 0xC0) >> 6); // base 2 : 1100 0000
			padding = ((b1 & 0x20) >> 5) == 1; // base 2 : 0010 0000
			extension = ((b1 & 0x10) >> 4) == 1; // base 2 : 0001 0000
			csrcCount = (byte) (b1 & 0xF); // base 2: 0000 1111
			// E2
			byte b2 = in.get();
			marker = ((b2 & 0x80) >> 7) == 1; // base 2 : 1000 0000
			payloadType = new UnsignedByte(b2 & 0x7F); // base 2 : 0111 1111
			// E3
			sequence = new UnsignedShort(in.getShort());
			// E4
			timestamp = new UnsignedInt(in.getInt());
			// E5
			ssrc = new UnsignedInt(in.getInt());
			// The mask keeps the SSRC unsigned, so the hex form never has a sign; leading zeros
			// are dropped.
			ssrcId = Long.toHexString(ssrc.longValue() & 0xFFFFFFFFl);
			// get csrc
			if (csrcCount > 0) {
				csrc = new UnsignedInt[csrcCount];
				for (int x = 0; x < csrcCount; x++) {
					csrc[x] = new UnsignedInt(in.getInt());
				}
			}
			// get the header extensions
			if (extension) {
				// get profile extension id
				profileExtension = in.getShort();
				// get extension length (in 32-bit words), as a byte count
				int len = ((in.get() & 0xFF) << 8 | (in.get() & 0xFF)) * 4;
				if (len > in.remaining()) {
					len = in.remaining();
				}
				int end = in.position() + len;
				boolean oneByte = (profileExtension & 0xFFFF) == 0xBEDE;
				// Rows begin as empty arrays. A zero-length entry stays empty, and unfilled rows
				// remain empty when parsing stops early. Each entry takes at least two bytes.
				headerExtensions = new byte[len / 2][0];
				int h = 0;
				while (in.position() < end) {
					int id = in.get() & 0xFF;
					// zero bytes are padding
					if (id == 0) {
						continue;
					}
					int lng;
					if (oneByte) {
						if ((id >> 4) == 15) {
							break;
						}
						lng = (id & 0x0F) + 1;
					} else {
						if (in.position() >= end) {
							break;
						}
						lng = in.get() & 0xFF;
					}
					// A truncated entry ends extension parsing; the rest of the extension block
					// is skipped.
					if (lng > end - in.position()) {
						break;
					}
					if (lng > 0) {
						headerExtensions[h] = new byte[lng];
					}
					int e = 0;
					while (lng-- > 0) {
						headerExtensions[h][e++] = in.get();
					}
					h++;
				}
				in.position(end);
			}
			// remaining is the payload
			payload = new byte[in.remaining()];
			in.get(payload);
		}
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public IoBuffer intoByteBuffer(IoBuffer source) {
		// create idx variable for housekeeping
		int idx = 0;
		// extension flag and csrc count are always written as zero
		byte b1 = (byte) ((0x3 & version) << 6 | ((padding ? 1 : 0) & 0x1) << 5 | 0 << 4 | 0);
		source.put(b1);
		byte b2 = (byte) (((marker ? 1 : 0) & 0x1) << 7 | (0xff & payloadType.intValue()));
		source.put(b2);
		source.put(sequence.getBytes());
		source.put(timestamp.getBytes());
		source.put(ssrc.getBytes());
		source.put(payload);
		// The buffer is flipped so the caller reads from the packet start. serialize therefore
		// flips the caller's buffer too.
		source.flip();
		return source;
	}

	@Override
	public IoBuffer toByteBuffer() {
		// the size of the header variable
		int hsize = 12;
		// create a container for the packet
		IoBuffer result = IoBuffer.allocate(hsize + (csrc.length * 4) + payload.length);
		// The capacity and limit both count csrc.length * 4 bytes in addition to the header and
		// payload.
		result.limit(hsize + (csrc.length * 4) + payload.length);
		// extension flag and csrc count are always written as zero
		byte b1 = (byte) ((0x3 & version) << 6 | ((padding ? 1 : 0) & 0x1) << 5 | 0 << 4 | 0);
		result.put(b1);
		byte b2 = (byte) (((marker ? 1 : 0) & 0x1) << 7 | (0xff & payloadType.intValue()));
		result.put(b2);
		result.put(sequence.getBytes());
		result.put(timestamp.getBytes());
		result.put(ssrc.getBytes());
		result.put(payload);
		result.flip();
		return result;
	}

	@Override
	public int getTimestamp() {
		return timestamp.intValue();
	}

	public UnsignedInt getTimestampHolder() {
		return timestamp;
	}

	public int getSsrc() {
		return ssrc.intValue();
	}

	@Override
	public int getPayloadType() {
		return payloadType.intValue();
	}

	@Override
	public void serialize(IoBuffer buffer) throws IOException {
		intoByteBuffer(buffer);
	}

	@Override
	public int getSize() {
		return 12 + (csrc.length * 4) + payload.length;
	}

	public boolean hasPayload() {
		// A null or empty payload both count as no payload.
		return (payload != null && payload.length > 0) ? true : false;
	}

}

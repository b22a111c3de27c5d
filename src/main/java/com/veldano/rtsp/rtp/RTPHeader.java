/*
 * Holds the fields of a fixed RTP header plus an optional CSRC list and writes them in network
 * byte order. serialize writes into a MINA IoBuffer, and serializeInto writes into a byte array at
 * an offset. getSize gives the encoded length: 12 bytes plus 4 per CSRC entry. The csrcCount field
 * only records what a decoder set; both writers take the count from the length of the csrc array
 * instead.
 */
package com.veldano.rtsp.rtp;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/** RTP header */
public class RTPHeader {

    /** RTP version */
    public final static byte VERSION = 2;
    
	private byte version = VERSION;
	
	private boolean paddingFlag = false;
	
	private boolean extensionFlag = false;
	
	private byte csrcCount = 0;
	
	private boolean markerFlag = false;
	
	private byte payloadType;
	
	/**
	 * Kept as an int, but the writers emit only its low 16 bits, so 65536 goes out as 0.
	 */
	private int sequenceNumber;
	
	/**
	 * Holds an unsigned 32-bit value in a long; only the low 32 bits are written.
	 */
	private long timestamp;
	
	private long ssrc;
	
	private long[] csrc;
	
	public void setVersion(byte version) {
		this.version = version;
	}

	public void setPaddingFlag(boolean paddingFlag) {
		this.paddingFlag = paddingFlag;
	}

	public void setExtensionFlag(boolean extensionFlag) {
		this.extensionFlag = extensionFlag;
	}

	public void setCsrcCount(byte csrcCount) {
		this.csrcCount = csrcCount;
	}

	public void setMarkerFlag(boolean markerFlag) {
		this.markerFlag = markerFlag;
	}

	public void setPayloadType(byte payloadType) {
		this.payloadType = payloadType;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setSsrc(long ssrc) {
		this.ssrc = ssrc;
	}

	public void setCsrc(long[] csrc) {
		this.csrc = csrc;
	}

	public byte getVersion() {
		return version;
	}

	public boolean hasPaddingFlag() {
		return paddingFlag;
	}

	public boolean hasExtensionFlag() {
		return extensionFlag;
	}

	public byte getCsrcCount() {
		return csrcCount;
	}

	public boolean hasMarkerFlag() {
		return markerFlag;
	}

	public byte getPayloadType() {
		return payloadType;
	}

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public long getSsrc() {
		return ssrc;
	}

	public long[] getCsrc() {
		return csrc;
	}

	public int getSize() {
		if(csrc!= null) {
			return 12 + csrc.length*4;
		}
		return 12;
	}
	
	public void serialize(IoBuffer out) throws IOException {
		// Version takes the top two bits, so version 2 gives 0x80. Padding adds 0x20 and extension
		// adds 0x10.
		byte versionMask = (byte) ((version & 0xFF) << 6);
		byte paddingMask = (byte) ((paddingFlag ? 1: 0) << 5);
		byte extensionMask = (byte) ((extensionFlag ? 1: 0) << 4);
		byte ccrcMask = 0;
		if(csrc != null) {
			// The header's count field is four bits wide, so the array length is masked into the
			// range 0 to 15.
			ccrcMask = (byte) (csrc.length & 0xF);
		}
		byte b0 = (byte) (versionMask | paddingMask | extensionMask | ccrcMask);
		byte markerMask = (byte) ((markerFlag ? 1: 0) << 7);
		// The marker is the top bit of the second byte and the payload type fills the low seven
		// bits.
		byte b1 = (byte) (markerMask | payloadType);
		
		out.put(b0);
		out.put(b1);
		out.putShort((short) sequenceNumber);
		
		out.put((byte)(timestamp >> 24 & 0xFF));
		out.put((byte)(timestamp >> 16 & 0xFF));
		out.put((byte)(timestamp >> 8 & 0xFF));
		out.put((byte)(timestamp & 0xFF));
		
		// Casting to int keeps the low 32 bits, so an SSRC held as an unsigned long goes onto the
		// wire with the same bits.
		out.putInt((int)ssrc);
		
		long[] cArray = getCsrc();
		if(cArray != null) {
			for (int i = 0; i < cArray.length; i++) {
				out.putInt((int)cArray[i]);
			}
		}
	}

	/**
	 * Writes the same layout into out starting at offset, but takes the payload type, SSRC and
	 * CSRC list from the arguments rather than the fields. out needs room for 12 + 4 × csrc.length
	 * bytes from offset, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	public void serializeInto(byte[] out, int offset, int payloadType,
			int ssrc, long[] csrc) {
		byte versionMask = (byte) ((version & 0xFF) << 6);
		// padding and extension bits are always written as zero here
		int paddingMask = 0;
		int extensionMask = 0;
		byte ccrcMask = 0;
		if(csrc != null) {
			ccrcMask = (byte) (csrc.length & 0xF);
		}
		byte b0 = (byte) (versionMask | paddingMask | extensionMask | ccrcMask);
		byte markerMask = (byte) ((markerFlag ? 1: 0) << 7);
		// The payload type is masked to seven bits so it cannot set the marker bit. For example,
		// 96 with the marker set gives 0xE0.
		byte b1 = (byte) (markerMask | ((byte)(payloadType & 0x7f)));
		
		out[offset++] = b0;
		out[offset++] = b1;
		out[offset++] = (byte)(sequenceNumber >> 8 & 0xFF);
		out[offset++] = (byte)(sequenceNumber & 0xFF);
		
		out[offset++] = (byte)(timestamp >> 24 & 0xFF);
		out[offset++] = (byte)(timestamp >> 16 & 0xFF);
		out[offset++] = (byte)(timestamp >> 8 & 0xFF);
		out[offset++] = (byte)(timestamp & 0xFF);
		
		out[offset++] = (byte)(ssrc >> 24 & 0xFF);
		out[offset++] = (byte)(ssrc >> 16 & 0xFF);
		out[offset++] = (byte)(ssrc >> 8 & 0xFF);
		out[offset++] = (byte)(ssrc & 0xFF);
		
		if(csrc != null) {
			for (int i = 0; i < csrc.length; i++) {
				long v = csrc[i];
				out[offset++] = (byte)(v >> 24 & 0xFF);
				out[offset++] = (byte)(v >> 16 & 0xFF);
				out[offset++] = (byte)(v >> 8 & 0xFF);
				out[offset++] = (byte)(v & 0xFF);
			}
		}
	}
}

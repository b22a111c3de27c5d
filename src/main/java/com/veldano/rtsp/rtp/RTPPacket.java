/*
 * Pairs an RTPHeader with a payload byte array and writes both into a MINA buffer, header first.
 * The decoder fills it on input, and codecs produce lists of it for RTPHandler to send. getHeader
 * creates an empty header on first use, so callers can set fields without building one.
 */
package com.veldano.rtsp.rtp;

import com.veldano.rtsp.RTSPMarker;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class RTPPacket implements RTSPMarker {
	
	private RTPHeader header;
	
	private byte[] payLoad;
	
        @Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		sb.append("version: " + header.getVersion() + "\n");
		sb.append("paddingFlag: " + header.hasPaddingFlag() + "\n");
		sb.append("extensionFlag: " + header.hasExtensionFlag() + "\n");
		sb.append("ccrc: " + header.getCsrcCount() + "\n");
		sb.append("markerFlag: " + header.hasMarkerFlag() + "\n");
		sb.append("payloadType: " + header.getPayloadType() + "\n");
		sb.append("sequenceNumber: " + header.getSequenceNumber() + "\n");
		sb.append("timestamp: " + header.getTimestamp() + "\n");
		sb.append("ssrc: " + header.getSsrc() + "\n");
		sb.append("csrc: " + header.getCsrc() + "\n");
		
		return sb.toString();
	}
	
	public RTPHeader getHeader() {
		if (header == null) {
			header = new RTPHeader();
		}
		return header;
	}
	
	public void setHeader(RTPHeader header) {
		this.header = header;
	}

	public byte[] getPayLoad() {
		return payLoad;
	}

	public void setPayLoad(byte[] payLoad) {
		this.payLoad = payLoad;
	}

        @Override
	public int getSize() {
		// Returns -1 until both header and payload are set. For example, a decoded packet with
		// payload type 72 never gets its payload assigned.
		if(this.header != null && this.payLoad != null) {
			return this.header.getSize() + this.payLoad.length;
		} else {
			return -1;
		}
	}

        @Override
	public void serialize(IoBuffer out) throws IOException {
		header.serialize(out);
		out.put(this.payLoad);
	}

}

/*
 * One dispatch unit: RTP packets with type, time, count, size estimate and key flag, or pre-framed
 * raw bytes.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.rtp.RTPPacket;

import java.util.ArrayList;

public class SideStreamPacketGroup {
	public long streamTime;
	public ArrayList<RTPPacket> packets = new ArrayList<RTPPacket>();
	public byte type;
	protected boolean key;
	public int count;
	public int size;
	public byte[] raw;
}

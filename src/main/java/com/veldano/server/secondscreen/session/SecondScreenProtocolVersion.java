/*
 * Parses a peer's protocol version from an incoming buffer and sends a fixed 12-byte reply once
 * per session. After skipping four leading bytes, the constructor reads a current version and then
 * a minimum version. Each is a two-byte little-endian build followed by one byte for minor and one
 * for major. write marks the session with an attribute before sending, so later calls for the same
 * session send nothing.
 */
package com.veldano.server.secondscreen.session;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;

public class SecondScreenProtocolVersion {
	public static int requiredMajorVersion = 1;
	public static int requiredMinorVersion = 8;
	public static int requiredbuild = 0;
	
	public int major = 1;
	public int minor = 8;
	public int build = 0;
	
	public int minMajor = 1;
	public int minMinor = 8;
	public int minBuild = 0;
	
	/**
	 * Needs at least 12 readable bytes: 4 skipped and 8 read. For example, after the skip the
	 * bytes 0x01 0x00 0x08 0x01 give build 1, minor 8 and major 1. Masking with 0xFF keeps bytes
	 * above 0x7F positive.
	 */
	public SecondScreenProtocolVersion(IoBuffer in) {
		in.skip(4);
		build = (((int) in.get() ) &0xFF)|(( ((int) in.get() ) &0xFF  ) <<8)  ;
		minor = ((int) in.get() ) &0xFF;
		major = ((int) in.get() ) &0xFF;
		minBuild = (((int) in.get() ) &0xFF)|(( ((int) in.get() ) &0xFF  ) <<8)  ;
		minMinor = ((int) in.get() ) &0xFF;
		minMajor = ((int) in.get() ) &0xFF;
	}
	
	public static void write(IoSession session) {
		if(session.containsAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")))
			return;
		session.setAttribute(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), true);
		IoBuffer b = IoBuffer.allocate(12);
		
		b.put((byte)8);
		b.put((byte)0);
		b.put((byte)0);
		b.put((byte)0);
		b.put((byte)0);
		b.put((byte)0);
		b.put((byte)7);
		b.put((byte)1);
		b.put((byte)0);
		b.put((byte)0);
		b.put((byte)9);
		b.put((byte)0);
		
		// flip sets the limit to the 12 bytes written and moves the position back to 0, so
		// session.write sends all of them.
		b.flip();
		
		session.write(b);
	}
	
	@Override
	public String toString() {
		// Shows major, minor, minMajor and minMinor only; neither build number is included.
		return ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")+major+ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")+minor+ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")+minMajor+ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")+minMinor;
	}
}

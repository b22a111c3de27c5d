/*
 * Turns a raw datagram into a Packet, choosing by the low seven bits of its second byte. The call,
 * send and shared-object codes give a DataPacket whose payload is read from the bytes after a
 * 12-byte header. Codes 72 to 76 give an RTCPPacket, and any other code gives an RTPStreamPacket.
 * testSOPacket builds bytes in that same layout, and readPacket sends them down the shared-object
 * branch.
 */
package com.veldano.rtsp.rtp;

import com.veldano.rtsp.rtcp.RTCPPacket;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class PacketReader {

	protected static Logger log = Red5LoggerFactory.getLogger(PacketReader.class);	
	/**
	 * Counts only the packets sent down the RTPStreamPacket branch.
	 */
	static public long numPackets = 0;
	
	public static byte[] testSOPacket(String so, String value) {
		BMInvoke invoke = new BMInvoke();
        invoke.setMethodName(so);
        BMParameter invParam = new BMParameter(value);
        invoke.addParameter(invParam);
		BMStream stream = new BMStream();
		stream.writeObject(invoke);
		stream.close();
		
		byte[] msg = stream.getBytes();
        // A zeroed 12-byte header is left in front of the serialized invoke. Only byte 1 is set,
        // to the shared-object code, so the timestamp bytes read back as 0.
        int packetLen = 12 + msg.length;
		IoBuffer ib = IoBuffer.allocate(packetLen);
		ib.position(12);
		ib.put(msg);
		byte[] packetb = ib.flip().array();
		packetb[1] = 0x3c;		
		return packetb;		
	}
	   
	public static Packet readPacket(byte[] packetb)	throws IOException {
		Object packet = null;
	    
		// Two bytes are enough to read the type. The data branches check the full 12-byte header
		// separately.
		if (packetb.length < 2) {
			throw new IOException("Packet too short: " + packetb.length);
		}
		// Masking with 0x7f drops the top bit, so a second byte of 0xbc or 0x3c both select the
		// shared-object branch.
		int packetType = packetb[1] & 0x7f;
		log.trace("Packet type: {}", packetType);
		byte[] pktb;
		BMStream stream;
		DataPacket dp;
		
		switch (packetType) {
		case DataPacket.TYPE_CALL:
			checkHeaderLength(packetb);
			pktb = new byte[packetb.length - 12];
			System.arraycopy(packetb, 12, pktb, 0, pktb.length);
			stream = new BMStream(pktb);
			dp = new DataPacket(packetType);
			// Bytes 4 to 7 form a big-endian 32-bit timestamp, read as an unsigned value
			// into the long.
			dp.timeStamp =  ((long)(packetb[4] & 0x000000ff)<<24) | ((packetb[5] & 0x000000ff)<<16) | ((packetb[6] & 0x000000ff)<<8) | (packetb[7] & 0x000000ff);
			// Dividing by 90 scales the header count down, for example 900000 becomes 10000. The
			// cast truncates any fraction.
			dp.timeStamp = (long)(dp.timeStamp/90.0);
			dp.payload = stream.readObject();
	        return dp;
		case DataPacket.TYPE_SHARED_OBJECT:
			checkHeaderLength(packetb);
			log.debug("TYPE_SHARED_OBJECT  size{}", packetb.length - 12);
			pktb = new byte[packetb.length - 12];
			System.arraycopy(packetb, 12, pktb, 0, pktb.length);
			stream = new BMStream(pktb);
			dp = new DataPacket(packetType);
			dp.timeStamp =  ((long)(packetb[4] & 0x000000ff)<<24) | ((packetb[5] & 0x000000ff)<<16) | ((packetb[6] & 0x000000ff)<<8) | (packetb[7] & 0x000000ff);
			dp.timeStamp = (long)(dp.timeStamp/90.0);
			dp.payload = stream.readObject();
        	return dp;
		case DataPacket.TYPE_SEND:
			checkHeaderLength(packetb);
			pktb = new byte[packetb.length - 12];
			System.arraycopy(packetb, 12, pktb, 0, pktb.length);
			stream = new BMStream(pktb);
			dp = new DataPacket(packetType);
			dp.timeStamp =  ((long)(packetb[4] & 0x000000ff)<<24) | ((packetb[5] & 0x000000ff)<<16) | ((packetb[6] & 0x000000ff)<<8) | (packetb[7] & 0x000000ff);
			dp.timeStamp = (long)(dp.timeStamp/90.0);
			dp.payload = stream.readObject();
			log.trace("BMExternalisable " + dp.payload.getClass().getSimpleName());
			return dp;
		default:
			// Masked codes 72 to 76 go to RTCP, but the stored payload type is the unmasked byte.
			// For example, byte 0xc8 gives packetType 72 and pt 200.
			if (packetType > 71 && packetType < 77) {
				int pt = packetb[1] & 0x000000ff;
				packet = new RTCPPacket(
						IoBuffer.wrap(packetb));
				((RTCPPacket)packet).setPayloadType(pt);
				log.trace("RTCP type {} {}", pt, packet.toString());
			} else {
				log.trace("RTP type {}", packetType);
				packet = new RTPStreamPacket(
						IoBuffer.wrap(packetb));
				numPackets++;
			}
			return (Packet) packet;
		}
	}

	/**
	 * Rejects input shorter than 12 bytes before the data branches copy from offset 12 and read
	 * bytes 4 to 7.
	 */
	private static void checkHeaderLength(byte[] packetb) throws IOException {
		if (packetb.length < 12) {
			throw new IOException("Packet shorter than header: " + packetb.length);
		}
	}
}

/*
 * Treats each buffer it is given as one whole RTP packet. It reads the 12-byte fixed header, then
 * as many CSRC entries as the first byte's count, then all remaining bytes as payload. The
 * finished RTPPacket is passed on, and returning true with the buffer fully consumed tells the
 * cumulative decoder the data was used.
 */
package com.veldano.rtsp.rtp.handlers;

import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * RTP Decoder implementation
 *
 */
public class RTPProtocolDecoder extends CumulativeProtocolDecoder {
	
	private static Logger log = Red5LoggerFactory.getLogger(RTPProtocolDecoder.class);

	/** {@inheritDoc} */
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		RTPPacket rtpPacket = new RTPPacket();
		RTPHeader rtpHeader = rtpPacket.getHeader();
		
		// The reads are not preceded by a length check, so a buffer shorter than the header makes
		// a get call throw BufferUnderflowException.
		byte b1 = in.get();
		
		rtpHeader.setVersion((byte)((b1 & 0xC0) >>> 6));
		rtpHeader.setPaddingFlag(((b1 & 0x20) >> 5) == 1);
		rtpHeader.setExtensionFlag(((b1 & 0x10) >> 4) == 1);
		rtpHeader.setCsrcCount((byte)(b1 & 0xF));
		
		b1 = in.get();
		
		rtpHeader.setMarkerFlag(((b1 & 0x80) >>> 7) == 1);
		rtpHeader.setPayloadType((byte)(b1 & 0x7F));

		// Widened to unsigned, so a wire value of 0xFFFF becomes 65535 rather than -1.
		rtpHeader.setSequenceNumber(getUnsignedShort(in.getShort()));
		rtpHeader.setTimestamp(getUnsignedInt(in.getInt()));
		
		// SSRC uniquely identifies synchronization source
		rtpHeader.setSsrc(getUnsignedInt(in.getInt()));
		
		// The array is sized by the four-bit count, so it has 0 to 15 entries.
		rtpHeader.setCsrc(new long[rtpHeader.getCsrcCount()]);
		long[] csrcArray = rtpHeader.getCsrc();
		for(int i = 0; i < rtpHeader.getCsrcCount(); i++) {
			csrcArray[i] = getUnsignedInt(in.getInt());
		}
		rtpHeader.setCsrc(csrcArray);
		
		// Everything after the header and CSRC list counts as payload, because the padding and
		// extension flags are only recorded.
		byte[] payLoad = new byte[in.remaining()];
		in.get(payLoad);
		
		// Payload type 72 leaves the payload null, although its bytes have already been consumed.
		if(rtpHeader.getPayloadType() != 72) {
			rtpPacket.setPayLoad(payLoad);
		}
		
		out.write(rtpPacket);
		return true;
	}
	
	public static int getUnsignedShort(short value) {
		return value & 0xffff;
	}
	
	public static long getUnsignedInt(int value) {
		// The long mask keeps all 32 bits non-negative, so -1 becomes 4294967295.
		return value & 0xffffffffL;
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.CumulativeProtocolDecoder#finishDecode(org.apache.mina.core.session.IoSession, org.apache.mina.filter.codec.ProtocolDecoderOutput)
	 */
	@Override
	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
		log.debug("finishDecode");
	}

	/* (non-Javadoc)
	 * @see org.apache.mina.filter.codec.CumulativeProtocolDecoder#dispose(org.apache.mina.core.session.IoSession)
	 */
	@Override
	public void dispose(IoSession session) throws Exception {
		log.debug("dispose");
	}
	
}

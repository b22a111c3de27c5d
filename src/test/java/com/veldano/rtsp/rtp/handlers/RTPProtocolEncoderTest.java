/*
 * Checks that RTPProtocolEncoder writes an RTPPacket as the exact RTP bytes: fixed header, CSRC
 * list, then payload. The test sets version, marker, payload type, sequence number, timestamp,
 * SSRC and one CSRC, and encodes through a ProtocolCodecSession. It then takes the first buffer
 * the encoder queued and compares it byte for byte.
 */
package com.veldano.rtsp.rtp.handlers;

import static org.junit.Assert.assertArrayEquals;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;

public class RTPProtocolEncoderTest {

    @Test
    public void encodesHeaderCsrcAndPayloadInNetworkOrder() throws Exception {
        RTPPacket packet = new RTPPacket();
        RTPHeader header = packet.getHeader();
        header.setVersion(RTPHeader.VERSION);
        header.setMarkerFlag(true);
        header.setPayloadType((byte) 96);
        header.setSequenceNumber(0x1234);
        header.setTimestamp(0x1_0000_0002L); // only the low 32 bits go on the wire
        header.setSsrc(0xCAFEBABEL);
        header.setCsrc(new long[] { 7 });
        packet.setPayLoad(new byte[] { 0x65, 0x01 });

        // ProtocolCodecSession gives the encoder an output and a queue to read back, so no network
        // session is needed.
        ProtocolCodecSession session = new ProtocolCodecSession();
        new RTPProtocolEncoder().encode(session, packet, session.getEncoderOutput());
        // The encoder must have queued an IoBuffer; the test reads only the first queued message.
        IoBuffer out = (IoBuffer) session.getEncoderOutputQueue().poll();
        byte[] wire = new byte[out.remaining()];
        out.get(wire);

        // 0x81 is version 2 in the top two bits plus a CSRC count of 1; 0xE0 is the marker bit
        // 0x80 with payload type 96 (0x60); the timestamp 0x1_0000_0002 is cut to 0x00000002.
        assertArrayEquals(new byte[] { (byte) 0x81, (byte) 0xE0, 0x12, 0x34, 0, 0, 0, 2,
                (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 7, 0x65, 0x01 }, wire);
    }
}

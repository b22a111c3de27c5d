/*
 * Checks RTCP packets by building them field by field, serializing them into a buffer sized by
 * getSize and parsing the bytes back with PacketReader. wire() asserts that serialize fills the
 * buffer exactly, so getSize and serialize must agree for every packet type tested.
 */
package com.veldano.rtsp.rtcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

import com.veldano.rtsp.rtp.PacketReader;

public class RTCPPacketTest {

    private static byte[] wire(RTCPPacket packet) throws Exception {
        IoBuffer out = IoBuffer.allocate(packet.getSize());
        packet.serialize(out);
        assertEquals(0, out.remaining());
        return out.flip().array();
    }

    @Test
    public void senderReportIsBuiltAsPlayDoesAndParsedBack() throws Exception {
        // Times are in milliseconds: 1,000,000 is the reference, and the NTP time 1500 ms later is
        // 1001.5 s.
        long reference = 1_000_000L;
        RTCPPacket report = new RTCPPacket();
        RTCPHeader header = report.getHeader();
        header.setVersion((byte) 2);
        header.setPacketType(RTCPHeader.SENDER_REPORT);
        header.setSsrc(0x01020304L);
        RTCPSenderInfo info = header.getSenderInfo();
        info.setRTPSampleRate(90000);
        info.setRTPOffset(reference);
        info.setNtpTimeStamp(reference + 1500);
        // The RTP timestamp comes from the time since the offset on the 90 kHz clock: 1500 ms * 90
        // = 135000, checked after parsing.
        info.calculateRTP();
        info.setSendersPacketCount(7);
        info.setSendersOctetCount(900);

        byte[] wire = wire(report);
        // 8 header bytes plus 20 sender-info bytes; the length field 6 is 28/4 - 1.
        assertEquals(28, wire.length);
        // 0x80 is version 2 with report count 0, 200 is the sender-report type, then the SSRC.
        assertArrayEquals(new byte[] { (byte) 0x80, (byte) 200, 0, 6, 1, 2, 3, 4 }, java.util.Arrays.copyOf(wire, 8));
        // NTP: 1001 seconds and half a second as a fraction of 2^32
        assertArrayEquals(new byte[] { 0, 0, 0x03, (byte) 0xE9, (byte) 0x80, 0, 0, 0 }, java.util.Arrays.copyOfRange(wire, 8, 16));

        RTCPPacket parsed = (RTCPPacket) PacketReader.readPacket(wire);
        assertEquals(200, parsed.getPayloadType());
        RTCPSenderInfo back = parsed.getHeader().getSenderInfo();
        assertEquals(135000L, back.getRtpTimeStamp());
        assertEquals(reference + 1500, back.getNtpTimeStamp());
        assertEquals(7L, back.getSendersPacketCount());
        assertEquals(900L, back.getSendersOctetCount());
    }

    @Test
    public void sourceDescriptionIsPaddedAndParsedBack() throws Exception {
        RTCPPacket sdes = new RTCPPacket();
        RTCPHeader header = sdes.getHeader();
        header.setVersion((byte) 2);
        header.setRc((byte) 1);
        header.setPacketType(RTCPHeader.SOURCE_DESCRIPTION);
        RTCPSourceDescription item = header.getSourceDescription();
        item.setIdentifier(RTCPSourceDescription.CNAME);
        item.setText("cam");
        // The item length is set by hand to match the text's 3 bytes.
        item.setLength((byte) 3);

        byte[] wire = wire(sdes);
        // Version 2 with count 1, type 202, length 3 words; an unset SSRC of zeros; CNAME type 1,
        // length 3, "cam"; then zero padding from 13 bytes up to the 32-bit boundary at 16.
        assertArrayEquals(new byte[] { (byte) 0x81, (byte) 202, 0, 3, 0, 0, 0, 0, 1, 3, 'c', 'a', 'm', 0, 0, 0 }, wire);

        RTCPSourceDescription back = ((RTCPPacket) PacketReader.readPacket(wire)).getHeader().getSourceDescription();
        assertEquals(RTCPSourceDescription.CNAME, back.getIdentifier());
        assertEquals("cam", back.getText());
    }
}

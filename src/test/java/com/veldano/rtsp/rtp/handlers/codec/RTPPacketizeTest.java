/*
 * Checks the other direction: FLV-style video and audio tags become RTP packets through a fresh
 * H264 or AAC codec. For H.264 the decoder configuration tag gives one packet per parameter set.
 * Each later NAL is sent whole or split into FU-A fragments, and the marker is set only on the
 * last packet of a frame. For AAC each frame becomes one packet with a single AU header.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;

import com.veldano.rtsp.rtp.RTPPacket;

/**
 * A live stream's frames packetized for a player, as RTSPSideStream does: H.264 through a new H264 fed the
 * stream's decoder configuration first, AAC through a new AAC on the configuration's sample rate.
 */
public class RTPPacketizeTest {

    /**
     * The flip leaves the buffer readable from 0 to the bytes written.
     */
    private static IoBuffer buf(byte[]... parts) {
        IoBuffer b = IoBuffer.allocate(16).setAutoExpand(true);
        for (byte[] p : parts) {
            b.put(p);
        }
        return b.flip();
    }

    @Test
    public void h264FramesBecomeParameterSetPacketsThenSingleNalOrFuAPackets() {
        H264 codec = new H264();
        VideoData config = new VideoData(buf(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 6 },
                RTPDepacketizeTest.SPS, new byte[] { 1, 0, 4 }, RTPDepacketizeTest.PPS));
        config.setTimestamp(2000);
        List<RTPPacket> sets = codec.addData(config);
        assertEquals(2, sets.size());
        assertArrayEquals(RTPDepacketizeTest.SPS, sets.get(0).getPayLoad());
        assertArrayEquals(RTPDepacketizeTest.PPS, sets.get(1).getPayLoad());
        // 2000 ms at 90 kHz is 180000 ticks.
        assertEquals(180000L, sets.get(1).getHeader().getTimestamp());

        byte[] idr = new byte[2100];
        for (int i = 0; i < idr.length; i++) {
            idr[i] = (byte) i;
        }
        idr[0] = 0x65;
        byte[] small = { 0x41, 1, 2 };
        // Two length-prefixed NALs: 0x0834 = 2100 bytes of IDR, then 3 bytes of slice.
        IoBuffer frame = buf(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0x08, 0x34 }, idr, new byte[] { 0, 0, 0, 3 }, small);
        List<RTPPacket> packets = codec.addData(new VideoData(frame));
        assertEquals(4, packets.size());
        // FU-A: indicator with the NAL's nri and type 28, header with start/end bits and the NAL type
        IoBuffer rebuilt = IoBuffer.allocate(idr.length).put((byte) 0x65);
        for (int i = 0; i < 3; i++) {
            byte[] p = packets.get(i).getPayLoad();
            // 0x7c is nri 0x60 taken from 0x65, ORed with type 28.
            assertEquals(0x7c, p[0]);
            assertEquals((i == 0 ? 0x80 : 0) | (i == 2 ? 0x40 : 0) | 5, p[1] & 0xff);
            // No fragment carries the marker, because the small NAL of the same frame follows.
            assertFalse(packets.get(i).getHeader().hasMarkerFlag());
            rebuilt.put(p, 2, p.length - 2);
        }
        assertArrayEquals(idr, rebuilt.array());
        assertArrayEquals(small, packets.get(3).getPayLoad());
        assertTrue(packets.get(3).getHeader().hasMarkerFlag());
    }

    @Test
    public void aacFramesBecomeOneAuHeaderPacketEach() {
        AAC codec = new AAC();
        codec.setClock(48000);
        // An AAC sequence header (second byte 0) produces no packet.
        assertTrue(codec.addData(new AudioData(buf(new byte[] { (byte) 0xaf, 0, 0x11, (byte) 0x90 }))).isEmpty());

        AudioData frame = new AudioData(buf(new byte[] { (byte) 0xaf, 1, 9, 8, 7, 6 }));
        frame.setTimestamp(1000);
        List<RTPPacket> packets = codec.addData(frame);
        assertEquals(1, packets.size());
        // 16 bits of AU headers means one header, and 4 << 3 is the size 4 with index 0.
        assertArrayEquals(new byte[] { 0, 16, 0, 4 << 3, 9, 8, 7, 6 }, packets.get(0).getPayLoad());
        // 1000 ms at the 48000 clock set above is 48000 ticks.
        assertEquals(48000L, packets.get(0).getHeader().getTimestamp());
        assertTrue(packets.get(0).getHeader().hasMarkerFlag());
    }
}

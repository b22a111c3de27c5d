/*
 * Feeds hand-built RTP packets through PacketReader into the codec that RTPCodecFactory picks for
 * an SDP track, and checks the FLV-style tag bodies and millisecond timestamps the codec writes.
 * Each test keeps one codec across its packets because fragments and parameter sets carry over
 * between addPacket calls. The helpers build a fixed 12-byte header around raw payloads. Malformed
 * packets are checked to add no frame.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.junit.Test;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.BaseEvent;
import org.red5.server.net.rtmp.event.VideoData;

import com.veldano.rtsp.rtp.PacketReader;
import com.veldano.rtsp.rtp.handlers.RTPCodecFactory;
import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SDPUserAgent;
import com.veldano.rtsp.sdp.SessionDescription;

/**
 * A publisher's RTP, as TCPTransportHandler hands it on: packets read by PacketReader go to the codec the
 * announced SDP names, which writes AVC and AAC frames.
 */
public class RTPDepacketizeTest {

    /**
     * These are the parameter sets the SDP's sprop-parameter-sets carries, so the configuration
     * record built from the SDP must hold them. 0x67 and 0x68 are NAL types 7 (SPS) and 8 (PPS),
     * and SPS bytes 1 to 3 reappear in the record as profile, compatibility and level.
     */
    static final byte[] SPS = { 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xd9, 0x00 };
    static final byte[] PPS = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

    /**
     * The video track is H264 on payload 96 at 90 kHz. The audio track is AAC on payload 97 at
     * 44.1 kHz stereo, with 13-bit AU sizes. Its config 1210 becomes the bytes 0x12 0x10 of the
     * audio sequence header.
     */
    static final String SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=test\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LAHtkA,aM48gA==\r\na=control:streamid=0\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\n"
            + "a=fmtp:97 mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1210\r\na=control:streamid=1\r\n";

    /**
     * Records each written event's remaining bytes and timestamp. A message that is neither
     * VideoData nor AudioData fails the cast.
     */
    static class Output extends AbstractProtocolDecoderOutput {
        List<byte[]> frames = new ArrayList<>();
        List<Integer> times = new ArrayList<>();

        public void write(Object message) {
            // Reading with get moves the buffer's position, so each message's bytes can be read
            // out only once here.
            IoBuffer data = message instanceof VideoData ? ((VideoData) message).getData() : ((AudioData) message).getData();
            byte[] bytes = new byte[data.remaining()];
            data.get(bytes);
            frames.add(bytes);
            times.add(((BaseEvent) message).getTimestamp());
        }

        /**
         * Nothing is forwarded; the tests read the lists directly.
         */
        public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter, org.apache.mina.core.session.IoSession session) {
        }
    }

    /**
     * Byte 0x80 is version 2 with no padding, extension or CSRC, and the second byte is the marker
     * bit ORed with the payload type. The sequence number is fixed at 1 and the SSRC at 5, and
     * only the low 32 bits of the timestamp are written. For example, rtp(96, true, 90000) starts
     * 0x80, 0xE0, 0, 1, then 0x00015F90.
     */
    static byte[] rtp(int payloadType, boolean marker, long timestamp, byte[]... payload) {
        IoBuffer b = IoBuffer.allocate(12).setAutoExpand(true);
        b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | payloadType)).putShort((short) 1).putInt((int) timestamp).putInt(5);
        for (byte[] p : payload) {
            b.put(p);
        }
        b.flip();
        // The auto-expanded backing array can be longer than what was written, so only bytes up to
        // the limit are copied.
        return Arrays.copyOf(b.array(), b.limit());
    }

    static byte[] concat(byte[]... parts) {
        IoBuffer b = IoBuffer.allocate(16).setAutoExpand(true);
        for (byte[] p : parts) {
            b.put(p);
        }
        b.flip();
        return Arrays.copyOf(b.array(), b.limit());
    }

    static SessionDescription announced() {
        return SDPFactory.createSessionDescription(SDPUserAgent.veldano, SDP);
    }

    @Test
    public void h264SingleNalAndFuAFragmentsBecomeAvcFrames() throws Exception {
        RTPCodec codec = RTPCodecFactory.getCodec(announced().getVideoTrack());
        assertTrue(codec instanceof H264);
        Output out = new Output();

        byte[] idr = { 0x65, (byte) 0x88, 0x01, 0x02 };
        // The expected configuration record is 0x17 (key frame, AVC), then AVC packet type 0 and
        // composition time 0. Then come version 1, profile 0x42, compatibility 0xc0 and level
        // 0x1e. 0xff and 0xe1 give one SPS, with length 6, followed by one PPS of length 4.
        codec.addPacket(PacketReader.readPacket(rtp(96, true, 90000, idr)), out);
        // the decoder configuration goes ahead of the key frame
        assertArrayEquals(concat(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 6 }, SPS,
                new byte[] { 1, 0, 4 }, PPS), out.frames.get(0));
        // After 0x17 come AVC packet type 1 (NAL units) and a zero composition time, then the
        // NAL's 4-byte length 4 and the NAL itself.
        assertArrayEquals(concat(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 4 }, idr), out.frames.get(1));
        // 90000 ticks of the 90 kHz clock are 1000 ms.
        assertEquals(Integer.valueOf(1000), out.times.get(1));

        // a non-IDR slice (nal_ref_idc 2, type 1) in two FU-A fragments
        codec.addPacket(PacketReader.readPacket(rtp(96, false, 93600, new byte[] { 0x5c, (byte) 0x81, 0x0a, 0x0b })), out);
        // Indicator 0x5c carries nri 2 (0x40) and type 28. Header 0x81 marks the start with type
        // 1, and 0x41 marks the end with type 1. The rebuilt NAL header is therefore 0x40 | 1 =
        // 0x41.
        codec.addPacket(PacketReader.readPacket(rtp(96, true, 93600, new byte[] { 0x5c, 0x41, 0x0c })), out);
        assertEquals(3, out.frames.size());
        // 0x27 marks an inter frame, and the length 4 covers the rebuilt header plus the three
        // fragment bytes.
        assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 4, 0x41, 0x0a, 0x0b, 0x0c }, out.frames.get(2));
        // 93600 / 90 = 1040 ms.
        assertEquals(Integer.valueOf(1040), out.times.get(2));

        // a packet with no NAL, a lone FU-A end fragment and a one-byte FU-A unit give nothing
        codec.addPacket(PacketReader.readPacket(rtp(96, true, 97200)), out);
        codec.addPacket(PacketReader.readPacket(rtp(96, true, 97200, new byte[] { 0x5c, 0x41, 0x0d })), out);
        codec.addPacket(PacketReader.readPacket(rtp(96, true, 97200, new byte[] { 0x5c })), out);
        // None of the three packets added a frame. The end fragment has no start fragment to
        // complete, and the one-byte unit has no FU header.
        assertEquals(3, out.frames.size());
    }

    @Test
    public void aacAuHeaderPacketsBecomeAacFrames() throws Exception {
        RTPCodec codec = RTPCodecFactory.getCodec(announced().getAudioTrack());
        assertTrue(codec instanceof MPEG4);
        // 0xaf is the AAC audio tag byte and 0 marks a sequence header. 0x12 0x10 is the SDP's
        // config=1210 as bytes.
        assertArrayEquals(new byte[] { (byte) 0xaf, 0, 0x12, 0x10 }, ((AudioData) codec.getPrivateData(0)).getData().array());
        Output out = new Output();

        // two access units of 3 and 2 bytes: AU-headers-length 32 bits, sizes in the upper 13 bits
        codec.addPacket(PacketReader.readPacket(rtp(97, true, 44100, new byte[] { 0, 32, 0, 3 << 3, 0, 2 << 3, 1, 2, 3, 4, 5 })), out);
        // Headers length 32 bits means two 16-bit AU headers. Each holds a size in the top 13 bits
        // and an index of 0 in the low 3 bits. The sizes are 3 and 2, so the data splits as 1,2,3
        // and 4,5.
        assertArrayEquals(new byte[] { (byte) 0xaf, 1, 1, 2, 3 }, out.frames.get(0));
        assertArrayEquals(new byte[] { (byte) 0xaf, 1, 4, 5 }, out.frames.get(1));
        // 44100 ticks at 44.1 kHz are 1000 ms. 1023 is 45124 ticks (one 1024-sample frame later)
        // at 44.1 kHz, rounded down.
        assertEquals(Arrays.asList(1000, 1023), out.times);

        // AU headers longer than the packet, an access unit past the packet end, a one-byte payload
        codec.addPacket(PacketReader.readPacket(rtp(97, true, 45124, new byte[] { 0, 64, 0, 3 << 3 })), out);
        codec.addPacket(PacketReader.readPacket(rtp(97, true, 45124, new byte[] { 0, 16, 0, 9 << 3, 1, 2 })), out);
        codec.addPacket(PacketReader.readPacket(rtp(97, true, 45124, new byte[] { 0 })), out);
        // The first packet announces 64 header bits, or 8 bytes, where 2 follow. In the second a
        // 9-byte unit has 2 bytes. One byte cannot hold the 16-bit headers-length field.
        assertEquals(2, out.frames.size());
    }

    @Test
    public void h264InBandParameterSetsAndAFrameAfterOneWithoutMarker() throws Exception {
        RTPCodec codec = RTPCodecFactory.getCodec(SDPFactory.createSessionDescription(SDPUserAgent.veldano,
                "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=test\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                        + "a=fmtp:96 packetization-mode=1\r\na=control:streamid=0\r\n").getVideoTrack());
        Output out = new Output();
        byte[] idr = { 0x65, (byte) 0x88, 0x01, 0x02 };
        byte[] slice = { 0x41, (byte) 0x9a, 0x03 };
        // No sprop-parameter-sets here, so the SPS and PPS arrive in-band as single NAL packets
        // without the marker.
        codec.addPacket(PacketReader.readPacket(rtp(96, false, 90000, SPS)), out);
        codec.addPacket(PacketReader.readPacket(rtp(96, false, 90000, PPS)), out);
        codec.addPacket(PacketReader.readPacket(rtp(96, false, 90000, idr)), out);
        codec.addPacket(PacketReader.readPacket(rtp(96, true, 93600, slice)), out);
        // The in-band sets give the configuration record but no frame of their own. The IDR is
        // written although its packet has no marker, and the slice with the marker gives the third
        // frame.
        assertEquals(3, out.frames.size());
        assertArrayEquals(concat(new byte[] { 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 6 }, SPS,
                new byte[] { 1, 0, 4 }, PPS), out.frames.get(0));
        assertArrayEquals(concat(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 4 }, idr), out.frames.get(1));
        assertArrayEquals(concat(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 3 }, slice), out.frames.get(2));
        // The IDR keeps the 1000 ms of its packet and the slice gets 93600 / 90 = 1040.
        assertEquals(Arrays.asList(1000, 1000, 1040), out.times);
    }

    @Test
    public void truncatedHeaderExtensionEntryIsSkippedWithItsBlock() throws Exception {
        // extension flag set; a block of one 32-bit word whose entry announces 9 bytes where only 2 follow
        byte[] pkt = rtp(96, true, 0, new byte[] { 0, 1, 0, 1, 7, 9, 0x65, 0x01 });
        // 0x10 in the first byte is the RTP extension bit; the payload then starts with a 16-bit
        // profile (0,1) and a length of one 32-bit word.
        pkt[0] |= 0x10;
        com.veldano.rtsp.rtp.RTPStreamPacket parsed = (com.veldano.rtsp.rtp.RTPStreamPacket) PacketReader.readPacket(pkt);
        // The one-word block covers the last four bytes, 0x65 and 0x01 included. So an empty,
        // non-null payload shows the whole block was skipped despite its short entry.
        assertArrayEquals(new byte[0], parsed.getPayload());
    }
}

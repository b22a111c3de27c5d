/*
 * Converts AAC between RTP MPEG4-GENERIC payloads and FLV-style audio events. setTrack takes the
 * clock, the AU header field widths and the hex decoder config from the SDP track. addPacket
 * splits an incoming payload into access units, wraps each as 0xAF 0x01 plus the frame, and
 * timestamps it in milliseconds. getPrivateData wraps the config as an 0xAF 0x00 sequence header.
 * addData turns one outgoing frame into one RTP packet. setTrack should run before addPacket so
 * that the header widths match the sender; until then the defaults are 44100, 13, 3 and 3.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.RTPStreamPacket;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.util.ParsableBitArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * AAC in MPEG4-GENERIC, mode AAC-hbr: incoming RTP packets (AU-headers-length, AU headers, access units) become
 * AAC audio events; outgoing AAC audio events become one RTP packet per access unit with a single AU header.
 */
public class AAC extends RTPCodecAdapter {

    // samples per access unit
    private static final int FRAME_SAMPLES = 1024;

    /**
     * Ticks per second, used to convert between RTP timestamps and milliseconds in both
     * directions.
     */
    private int clock = 44100;

    private int sizeLength = 13;

    private int indexLength = 3;

    private int indexDeltaLength = 3;

    private byte[] config;

    @Override
    public void setTrack(SDPTrack trk) {
        track = trk;
        if (track.getClockRate() != null && !track.getClockRate().isEmpty()) {
            // A clock rate or width parameter that is not a number throws NumberFormatException
            // out of setTrack.
            clock = Integer.valueOf(track.getClockRate());
        }
        Map<String, String> params = track.getParameters();
        if (params.containsKey("sizelength")) {
            sizeLength = Integer.valueOf(params.get("sizelength"));
        }
        if (params.containsKey("indexlength")) {
            indexLength = Integer.valueOf(params.get("indexlength"));
        }
        if (params.containsKey("indexdeltalength")) {
            indexDeltaLength = Integer.valueOf(params.get("indexdeltalength"));
        }
        if (params.containsKey("config")) {
            try {
                // On bad hex the config keeps its earlier value, which is null if none was set,
                // and getPrivateData then returns null.
                config = Hex.decodeHex(params.get("config").trim().toCharArray());
            } catch (DecoderException e) {
                log.warn("bad AAC config {}", params.get("config"));
            }
        }
    }

    @Override
    public void setClock(int clock) {
        this.clock = clock;
    }

    @Override
    public void addPacket(Packet packet, ProtocolDecoderOutput out) {
        if (!(packet instanceof RTPStreamPacket)) {
            return;
        }
        RTPStreamPacket sp = (RTPStreamPacket) packet;
        byte[] data = sp.getPayload();
        if (data == null || data.length < 2) {
            log.debug("AAC packet too short");
            return;
        }
        // The first 16 bits give the AU-headers length in bits. The cursor is the first byte after
        // the headers, rounded up; 16 bits give a cursor of 4.
        int headersBits = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
        int cursor = 2 + (headersBits + 7) / 8;
        if (cursor > data.length) {
            log.debug("AAC AU headers longer than the packet {} bits", headersBits);
            return;
        }
        ParsableBitArray headers = new ParsableBitArray(Arrays.copyOfRange(data, 2, cursor));
        long rtpTime = sp.getTimestampHolder().longValue();
        int read = 0;
        // Reads headers while a whole header still fits. The first header uses indexLength and
        // later ones use indexDeltaLength, so 32 header bits with widths 13/3/3 give two access
        // units.
        for (int au = 0; read + sizeLength + (au == 0 ? indexLength : indexDeltaLength) <= headersBits; au++) {
            int size = headers.readBits(sizeLength);
            // The index values are read and dropped, and access units are taken in payload order.
            headers.readBits(au == 0 ? indexLength : indexDeltaLength);
            read += sizeLength + (au == 0 ? indexLength : indexDeltaLength);
            if (cursor + size > data.length) {
                log.debug("AAC access unit {} of {} bytes is past the packet end", au, size);
                // Access units already written before an overrun stay written.
                return;
            }
            IoBuffer buf = IoBuffer.allocate(size + 2);
            buf.put((byte) 0xaf);
            // 0xAF is the FLV sound byte for AAC, and packet type 0x01 marks a raw frame.
            buf.put((byte) 0x01);
            buf.put(data, cursor, size);
            buf.flip();
            cursor += size;
            AudioData audioData = new AudioData(buf);
            // Each access unit is 1024 samples after the one before. For example, rtpTime 88200,
            // au 1 and clock 44100 give (89224 × 1000) / 44100 = 2023 ms.
            audioData.setTimestamp((int) ((rtpTime + au * FRAME_SAMPLES) * 1000 / clock));
            out.write(audioData);
        }
    }

    @Override
    public IEvent getPrivateData(long time) {
        if (config == null) {
            return null;
        }
        IoBuffer buf = IoBuffer.allocate(config.length + 2);
        buf.put((byte) 0xaf);
        buf.put((byte) 0x00);
        buf.put(config);
        buf.flip();
        AudioData audioData = new AudioData(buf);
        audioData.setTimestamp((int) time);
        return audioData;
    }

    @Override
    public List<RTPPacket> addData(IRTMPEvent eventData) {
        List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();
        IoBuffer data = ((AudioData) eventData).getData();
        data.rewind();
        // sound format byte, then the AAC packet type: 0 is the decoder config, 1 an access unit
        if (data.remaining() < 3 || data.get(1) != 1) {
            return rtpPackets;
        }
        data.position(2);
        int size = data.remaining();
        byte[] payload = new byte[4 + size];
        payload[0] = 0;
        payload[1] = 16;
        // The payload starts with an AU-headers length of 16 bits, then one header holding a
        // 13-bit size and a 3-bit index of 0. Size 371 gives the bytes 0x0B 0x98. The field holds
        // sizes up to 8191.
        payload[2] = (byte) (size >> 5);
        payload[3] = (byte) ((size & 0x1f) << 3);
        data.get(payload, 4, size);
        // Puts the event's buffer back at its start for later readers.
        data.rewind();

        RTPPacket rtpPacket = new RTPPacket();
        RTPHeader header = rtpPacket.getHeader();
        header.setVersion((byte) 2);
        if (track != null) {
            // The payload type is set only when a track is attached. Sequence number and SSRC are
            // not set here.
            header.setPayloadType((byte) track.getPayloadId());
        }
        header.setMarkerFlag(true);
        // Milliseconds to clock ticks: 2000 ms at 44100 gives 88200. The marker is set because
        // each packet carries one whole access unit.
        header.setTimestamp((long) (eventData.getTimestamp() / 1000d * clock));
        rtpPacket.setPayLoad(payload);
        rtpPackets.add(rtpPacket);
        return rtpPackets;
    }

}

/*
 * Converts Speex audio between RTP packets and RTMP AudioData events. Incoming RTPStreamPacket
 * payloads get a one-byte audio tag header in front and have their RTP timestamp scaled to
 * milliseconds. Outgoing AudioData has its tag byte stripped and becomes one RTP packet with a 16
 * kHz timestamp. The sequence counter and the pending-marker flag are instance state carried from
 * one addData call to the next.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.RTPStreamPacket;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;

public class Speex extends RTPCodecAdapter {

    public static final String MIME_TYPE = "speex";

    // Sequence number of the data packet
    private int sequenceNumber = 10;

    private boolean markerPending;

    @Override
    public void addPacket(Packet packet, ProtocolDecoderOutput out) {
        if (packet instanceof RTPStreamPacket) {
            RTPStreamPacket speexPacket = (RTPStreamPacket) packet;

            // One byte larger than the payload to leave room for the leading tag byte.
            IoBuffer speexHeader = IoBuffer.allocate(speexPacket.payload.length + 1);
            speexHeader.put((byte) 0xbe);
            speexHeader.put(speexPacket.getPayload());
            speexHeader.flip();

            AudioData audioData = new AudioData(speexHeader);
            // Divides 16 kHz RTP ticks by 16 to get milliseconds, for example 32000 ticks becomes
            // 2000 ms.
            audioData.setTimestamp((int) (speexPacket.timestamp.floatValue() / 16));

            out.write(audioData);
        }
    }

    @Override
    public List<RTPPacket> addData(IRTMPEvent eventData) {
        AudioData speexData = (AudioData) eventData;
        // Rewinds so reading starts at position 0 whatever earlier readers did to the buffer.
        speexData.getData().rewind();

        List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();

        RTPPacket rtpPacket = new RTPPacket();

        RTPHeader header = rtpPacket.getHeader();

        // empty audio data: mark the next packet sent
        if (!speexData.getData().hasRemaining()) {
            markerPending = true;
            return rtpPackets;
        }

        // skip the audio tag header byte
        speexData.getData().get();
        int payloadSize = speexData.getData().remaining();

        if (track != null) {
            header.setPayloadType((byte) track.getPayloadId());
        }

        // Post-increment: each non-empty event uses one number, and empty events take none.
        header.setSequenceNumber(sequenceNumber++);
        // Milliseconds to 16 kHz ticks, for example 250 ms gives 250 / 1000 * 16000 = 4000.
        header.setTimestamp((long) (eventData.getTimestamp() / 1000f * 16000));
        if (markerPending) {
            header.setMarkerFlag(true);
        } else {
            header.setMarkerFlag(false);
        }
        // Cleared here so only the first packet after an empty event carries the marker.
        markerPending = false;

        byte[] speexChunk = new byte[payloadSize];
        int i = 0;
        while (speexData.getData().remaining() > 0) {
            speexChunk[i++] = speexData.getData().get();
        }

        rtpPacket.setPayLoad(speexChunk);

        // Leaves the event's buffer readable from its start for any later consumer.
        speexData.getData().rewind();
        rtpPackets.add(rtpPacket);
        return rtpPackets;
    }

}

/*
 * Fallback codec for tracks with no specific handler. Incoming RTP packets are only logged and
 * then dropped, and the RTP offset is always reported as 0. Each outgoing AudioData event becomes
 * one RTP packet with an empty payload and a fixed version-2 header with no flags set. Other event
 * types produce an empty list.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.server.stream.VeldaNoIO;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.io.object.UnsignedInt;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;

public class UnknownFormat extends RTPCodecAdapter {

    @Override
    public void addPacket(Packet packet, ProtocolDecoderOutput out) {
        VeldaNoIO.debug("Unknown Format " + packet);
    }

    @Override
    public Long getRtpOffset() {
        return 0L;
    }

    @Override
    public List<RTPPacket> addData(IRTMPEvent eventData) {
        List<RTPPacket> rtpPackets = new ArrayList<RTPPacket>();
        if (eventData instanceof AudioData) {
            byte[] audioData = new byte[0];

            RTPPacket rtpPacket = new RTPPacket();

            RTPHeader header = rtpPacket.getHeader();

            if (track != null) {
                header.setPayloadType((byte) Integer.valueOf(track.getPayloadId()).intValue());
            }

            int timeStampRate = 90;

            // UnsignedInt reads the int timestamp as unsigned, and multiplying by 90 ticks per
            // millisecond turns 40 ms into 3600.
            long timestamp = new UnsignedInt(eventData.getTimestamp()).longValue();
            long sentTime = timestamp * timeStampRate;
            header.setTimestamp(sentTime);

            header.setVersion((byte) 2);
            header.setCsrcCount((byte) 0);

            header.setExtensionFlag(false);
            header.setMarkerFlag(false);
            header.setPaddingFlag(false);
            rtpPacket.setPayLoad(audioData);
            rtpPackets.add(rtpPacket);
        }
        return rtpPackets;
    }

}

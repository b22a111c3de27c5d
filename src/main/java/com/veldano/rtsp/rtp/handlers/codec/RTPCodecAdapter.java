/*
 * Base implementation of the RTP codec contract that stores per-track settings (control id, stream
 * id, RTP offset, SDP track, transport) and turns every media method into a no-op: addPacket drops
 * packets, addData and getPrivateData return null, and setClock ignores its argument. Subclasses
 * override only the conversions they support and read the protected fields directly.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPPacket;

import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.slf4j.Logger;

public class RTPCodecAdapter implements RTPCodec {

    protected Logger log = Red5LoggerFactory.getLogger(getClass());

    /**
     * Starts at 0 until setControlId is called.
     */
    protected int controlId = 0;

    protected int streamId;

    /**
     * Boxed so that it stays null until an offset is set.
     */
    protected Long rtpOffset;

    protected SDPTrack track;

    protected Transport transport;

    @Override
    public IEvent getPrivateData(long timestamp) {
        return null;
    }

    @Override
    public void setControlId(int control) {
        this.controlId = control;
    }

    @Override
    public int getControlId() {
        return controlId;
    }

    @Override
    public void setRtpOffset(Long offset) {
        this.rtpOffset = offset;
    }

    @Override
    public Long getRtpOffset() {
        return rtpOffset;
    }

    @Override
    public void setStreamId(int streamId) {
        this.streamId = streamId;
    }

    @Override
    public int getStreamId() {
        return streamId;
    }

    @Override
    public void setTrack(SDPTrack track) {
        this.track = track;
    }

    @Override
    public SDPTrack getTrack() {
        return track;
    }

    @Override
    public void setTransport(Transport transport) {
        this.transport = transport;
    }

    @Override
    public Transport getTransport() {
        return transport;
    }

    @Override
    public void addPacket(Packet packet, ProtocolDecoderOutput out) {
    }

    @Override
    public List<RTPPacket> addData(IRTMPEvent eventData) {
        return null;
    }

    @Override
    public void setClock(int clockRate) {
    }

}

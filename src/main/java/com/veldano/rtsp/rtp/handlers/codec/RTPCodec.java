/*
 * Contract for a per-track RTP codec. addPacket turns received RTP packets into decoder output,
 * and addData turns an RTMP event into RTP packets to send. getPrivateData supplies codec setup
 * data for a given time.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPPacket;

import java.util.List;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;

public interface RTPCodec {

  void addPacket(Packet packet, ProtocolDecoderOutput output);

  SDPTrack getTrack();

  void setTrack(SDPTrack track);

  List<RTPPacket> addData(IRTMPEvent event);

  void setTransport(Transport transport);

  Transport getTransport();

  void setControlId(int cid);

  int getControlId();

  Long getRtpOffset();

  void setRtpOffset(Long chOffset);

  void setStreamId(int streamId);

  int getStreamId();

  IEvent getPrivateData(long time);
  
  void setClock(int clock);

}

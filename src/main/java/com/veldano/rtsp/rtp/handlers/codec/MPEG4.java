/*
 * Delegates all RTP work to a codec chosen by RTPCodecFactory from the SDP track's "mode"
 * parameter. The delegate is normally created in setTrack, and the stream id, RTP offset and
 * control id are passed to it. The setters store each value locally and also forward it, so
 * settings made after creation still reach the delegate.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.handlers.RTPCodecFactory;
import com.veldano.server.stream.VeldaNoIO;

import java.util.List;
import java.util.Map;

import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;

public class MPEG4 extends RTPCodecAdapter {

  private RTPCodec codec;

  boolean modeResolved;

  @Override
  public void addPacket(Packet rtpStreamPacket, ProtocolDecoderOutput out) {
    Map<String, String> temp = track.getParameters();
    if (codec != null) {
      codec.addPacket(rtpStreamPacket, out);
    } else if (!modeResolved && codec == null && temp.containsKey("mode")) {

      String mode = temp.get("mode");

      VeldaNoIO.trace(" mode " + mode);

      modeResolved = true;

      codec = RTPCodecFactory.getCodec(mode, track);
      codec.setStreamId(streamId);
      codec.setRtpOffset(rtpOffset);
      codec.setControlId(controlId);
      codec.addPacket(rtpStreamPacket, out);

    }
  }

  @Override
  public void setTrack(SDPTrack trk) {
    track = trk;
    String mode = track.getParameters().get("mode");
    // Marked resolved even without a mode, so the lazy branches in addPacket and addData are
    // skipped once setTrack has run.
    modeResolved = true;
    if (mode != null) {
      codec = RTPCodecFactory.getCodec(mode, track);
      codec.setStreamId(streamId);
      codec.setRtpOffset(rtpOffset);
      codec.setControlId(controlId);

    }
  }

  @Override
  public List<RTPPacket> addData(IRTMPEvent event) {
    Map<String, String> temp = track.getParameters();

    if (codec != null) {
      return codec.addData(event);
    } else if (!modeResolved && codec == null && temp.containsKey("mode")) {

      String mode = temp.get("mode");
      modeResolved = true;
      codec = RTPCodecFactory.getCodec(mode, track);
      codec.setStreamId(streamId);
      codec.setRtpOffset(rtpOffset);
      codec.setControlId(controlId);
      return codec.addData(event);

    } else if (!temp.containsKey("mode")) {
      codec = RTPCodecFactory.getCodec("unknown", track);

    }

    return null;

  }

  @Override
  public int getControlId() {
    // The delegate's control id takes precedence over the locally stored one.
    if (codec != null) {
      return codec.getControlId();
    }
    return controlId;
  }

  @Override
  public void setRtpOffset(Long offset) {
    rtpOffset = offset;
    if (codec != null) {
      codec.setRtpOffset(offset);
    }
  }

  @Override
  public void setStreamId(int streamId) {
    if (codec != null) {
      codec.setStreamId(streamId);
    }
    this.streamId = streamId;
  }

  @Override
  public void setControlId(int controlId) {
    this.controlId = controlId;
    if (codec != null) {
      codec.setControlId(controlId);
    }
  }

  @Override
  public IEvent getPrivateData(long time) {
    if (codec != null) {
      return codec.getPrivateData(time);
    } else {
      return null;
    }
  }

  @Override
  public void setClock(int c) {
    if (codec != null) {
      codec.setClock(c);
    }
  }

}

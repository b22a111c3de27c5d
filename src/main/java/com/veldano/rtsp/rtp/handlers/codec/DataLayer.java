/*
 * Decodes RTP packets whose payload is a serialized object: the bytes after each packet's 12-byte
 * header are read as one object through BMStream and written to the decoder output. Only the RTP
 * offset and stream id are kept; the other accessors return null or zero, their setters store
 * nothing, and addData returns null.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.rtsp.Transport;
import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.net.MultiScreenHandler;

import java.nio.ByteBuffer;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.slf4j.Logger;

public class DataLayer implements RTPCodec {

 protected static Logger log = Red5LoggerFactory
   .getLogger(MultiScreenHandler.class);
 /**
  * Boxed value that stays null until setRtpOffset is called.
  */
 private Long rtpOffset;
 private int streamId;

 public void addPacket(Packet packet, ProtocolDecoderOutput out) {
  IoBuffer buf = packet.toByteBuffer();
  // skip the fixed 12 byte rtp header
  buf.position(12);
  // Sized to the payload alone, so a 112-byte packet gives a 100-byte buffer.
  ByteBuffer data = ByteBuffer.allocate(buf.remaining());
  data.put(buf.array(), 12, buf.remaining());
  // Flip so BMStream reads from position zero up to the copied length.
  data.flip();
  BMStream bm = new BMStream(data);
  // readObject runs once per packet, so each packet yields one output object.
  Object obj = bm.readObject();
  out.write(obj);
 }

 public SDPTrack getTrack() {
  return null;
 }

 public void setTrack(SDPTrack track) {
 }

 public List<RTPPacket> addData(IRTMPEvent data) {
  return null;
 }

 public void setTransport(Transport proto) {

 }

 public Transport getTransport() {
  return null;
 }

 public int getControlId() {
  return 0;
 }

 public Long getRtpOffset() {
  return rtpOffset;
 }

 public void setRtpOffset(Long seq) {
  this.rtpOffset = seq;
 }

 public void setStreamId(int streamId) {
  this.streamId = streamId;
 }

 public int getStreamId() {
  return streamId;
 }

 public void setControlId(int id) {

 }

 public IEvent getPrivateData(long timestamp) {
  return null;
 }

 public void setClock(int clock) {

 }

}

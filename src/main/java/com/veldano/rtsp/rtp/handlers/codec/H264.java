/*
 * Converts H.264 video between RTP and RTMP in both directions. On the receive side, addPacket
 * parses each RTP header and reassembles FU-A fragments. It turns IDR and non-IDR slices into
 * events, and handleEvent groups events that share a timestamp into one FLV AVC video message;
 * before each keyframe, sendConfig writes a decoder configuration record. On the send side,
 * addData walks the length-prefixed NAL units of an FLV AVC message and emits RTP packets,
 * fragmenting as FU-A any unit above AdjustedMTUSize. The SPS and PPS fields are shared by both
 * paths and come from the SDP track, in-band NAL units or an RTMP sequence header.
 */
package com.veldano.rtsp.rtp.handlers.codec;

import com.veldano.media.MediaPresentationEvent;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.media.util.NALUtil;
import com.veldano.rtsp.Transport;
import com.veldano.rtsp.rtp.Packet;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.RTPStreamPacket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.iharder.Base64;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;

public class H264 extends RTPCodecAdapter {

  /**
   * FU-A packets of the NAL unit being reassembled, in arrival order, each still carrying its two
   * FU bytes.
   */
  private List<byte[]> pendingFragments = new ArrayList<byte[]>();

  /**
   * Millisecond timestamp of the fragment run in progress; set to -1 once a run completes, so a
   * later fragment without a start bit is detected as a mismatch.
   */
  private long fragmentTime = 0;

  /**
   * Set once a decoder config has been written; until then, or until a keyframe is seen, non-IDR
   * slices are dropped.
   */
  private boolean configSent;

  /**
   * Raw NAL units including their header byte, so index 1 onward holds the SPS profile and level
   * fields that buildConfigRecord reads.
   */
  private byte[] pps;

  private byte[] sps;

  private byte[] avcDecoderConfig;

  /**
   * Shared by all instances because it is static; a NAL unit longer than this is split into FU-A
   * packets of at most this many plus one bytes.
   */
  public static int AdjustedMTUSize = 1000;

  /**
   * When true, an RTMP sequence header in addData produces separate SPS and PPS RTP packets.
   */
  private boolean inbandCodec = true;

  private IFormatChangeHandler formatHandler;

  /**
   * Per-thread counter read by getNumPackets, so a value is visible only on the thread that set it
   * (the constructor or addData).
   */
  private static ThreadLocal<Integer> packetCount = new ThreadLocal<Integer>();

  /**
   * Events sharing one presentation time, held until a marker bit or a new timestamp flushes them
   * as a single FLV message.
   */
  private List<MediaPresentationEvent> pendingEvents;

  private long lastPresentationTime;

  private boolean keyFrameSeen;

  /**
   * RTP payload type stamped on outgoing packets; 97 until setTrack copies it from the SDP track.
   */
  private int payloadType;

  public H264() {
    packetCount.set(0);
    pendingEvents = new ArrayList<MediaPresentationEvent>();
    lastPresentationTime = -1;
    payloadType = 97;
  }

  public static int getNumPackets() {
    return packetCount.get();
  }

  /**
   * Synchronized because reassembly and grouping state (pendingFragments, fragmentTime,
   * pendingEvents) is shared across calls; packets must arrive in order for that state to make
   * sense.
   */
  @Override
  public synchronized void addPacket(Packet packet, ProtocolDecoderOutput out){
    if (packet == null) {
      return;
    }
    MediaPresentationEvent event = null;
    RTPStreamPacket sp = (RTPStreamPacket) packet;
    byte[] data = sp.toByteBuffer().array();
    // 12 bytes is the fixed RTP header, so anything shorter cannot hold a payload.
    if (data.length < 12) {
      log.debug("rtp packet too short {}", data.length);
      return;
    }
    int cursor = 0;
    //RTP packet header
    // CC: 4 bits CSRC count
    int cscrCount = data[cursor] & 0x0f;
    cursor++;
    // Unpack marker, Payload type
    // M: 1 bit Marker
    int marker = ((data[cursor] & 0xff) >> 7);
    // PT: 7 bits Payload identifier
    int type = data[cursor] & 0x7f;
    if (type != track.getPayloadId()) {
      // a mismatching payload type is not rejected
    }
    cursor++;
    //Time
    long timestamp = sp.getTimestampHolder().longValue() / 90L;
    // skip sequence number, timestamp and SSRC
    cursor += 10;
    // Requires room for every CSRC plus at least one payload byte for the NAL header, so
    // data[cursor] below stays in bounds.
    if (data.length < cursor + (cscrCount * 4) + 1) {
      log.debug("rtp packet too short {} for csrc count {}", data.length, cscrCount);
      return;
    }
    // skip the CSRC identifiers
    for (int c = 0; c < cscrCount; c++) {
      // Each pass consumes four bytes, leaving cursor at 12 + 4 * CC, the first payload byte.
      int csrc = (data[cursor++] << 24) | (data[cursor++] << 16) | (data[cursor++] << 8) | (data[cursor++]);
    }
    int naluStartOffset = cursor;

    int nheader = readNalHeader(data[cursor++]);
    // The copy keeps the NAL header byte, so sps and pps below are stored as complete NAL units.
    byte[] nal = Arrays.copyOfRange(data, naluStartOffset, data.length);

    int nui = 0;

    // In-band SPS (7) and PPS (8) replace the stored sets, but they produce no event since the
    // switch and the slice checks ignore these types.
    if (nheader == 7 || nheader == 8) {
      log.debug("replace sps pps {}", nheader);
      if (nheader == 7) {
        sps = nal;
      } else {
        pps = nal;
      }
    }

    switch (nheader) {

      // Type 28 is FU-A: byte 0 is the FU indicator and byte 1 the FU header, whose low five bits
      // give the type of the unit being rebuilt.
      case 28:

        // handle fragments

        if (nal.length < 2) {
          log.debug("FU-A fragment too short {}", nal.length);
          return;
        }

        byte byte0 = nal[1];
        // The top bit of the FU header is the start flag in RFC 6184; a set bit discards any
        // partial run and anchors fragmentTime to this timestamp.
        int idr_bit = (byte0 >> 7) & 0x01;
        int end_bit = (byte0 >> 6) & 0x01;
        nui = readNalHeader(byte0);

        if (idr_bit == 1) {
          pendingFragments.clear();

          if (!configSent && !keyFrameSeen) {
            log.debug("received h264 FU-A fragment start for packet-time {}, current type {} ", timestamp, nui);
          }

          fragmentTime = timestamp;
        }

        // A fragment whose timestamp differs from the run it should belong to means packets were
        // lost. The whole run is dropped, and clearing configSent makes slices wait for the next
        // keyframe or config.
        if (timestamp != fragmentTime) {
          pendingFragments.clear();

          if (fragmentTime != -1) {
            log.debug("did not receive fragment-end for time {}  or fragment-start for time {}. current type {} ", new Object[] {fragmentTime, timestamp, nui});
          } else {
            log.debug("did not receive fragment-start for time {}   current type {} ", timestamp, nui);
          }
          log.debug("reset . Incoming stream may be corrupted");
          configSent = false;

          return;
        }

        pendingFragments.add(nal);

        if (end_bit == 1) {

          fragmentTime = -1;

          // Size is 1 header byte plus each fragment minus its two FU bytes; fragments of 1002,
          // 1002 and 503 bytes give 1 + 1000 + 1000 + 501 = 2502.
          int x = 1;
          for (byte[] frag : pendingFragments) {
            x += frag.length - 2;
          }
          byte[] complete_nal = new byte[x];

          // put back the origin nal header
          complete_nal[0] = (byte) ((byte) (nal[0] & NALUtil.FUupper) | (byte) (nal[1] & NALUtil.FUlower));

          // merge
          int index = 1;
          for (int i = 0; i < pendingFragments.size(); i++) {
            for (int j = 2; j < pendingFragments.get(i).length; j++) {
              complete_nal[index++] = pendingFragments.get(i)[j];
            }
          }

          // reset array

          pendingFragments.clear();
          // the reassembled unit is handled by its own type
          nheader = nui;
          // Replacing nheader and nal lets the rebuilt unit fall through to the IDR and slice
          // handling below; a run with no end bit yet leaves nheader at 28, so no event is made.
          nal = complete_nal;

        }
        // otherwise more fragments are expected

        break;

    }

    // Type 5 (IDR) always becomes a keyframe event; any type other than 5 or 1 leaves event null
    // and is not forwarded.
    if (nheader == 5) {

      event = new MediaPresentationEvent();
      event.content = MediaPresentationEvent.VIDEO;
      event.type = "H264";
      event.isKey = true;
      event.track = track;
      event.buffer = IoBuffer.wrap(nal);
      event.presentationTime = timestamp;

    } else if (nheader == 1) {

      // Type 1 non-IDR slices are useless to a decoder before a keyframe or config, so they are
      // discarded.
      if (!configSent && !keyFrameSeen) {
        log.debug("dropping slice Frame, waiting for key");
        return;
      }

      event = new MediaPresentationEvent();
      event.content = MediaPresentationEvent.VIDEO;
      event.type = "H264";
      event.track = track;
      event.buffer = IoBuffer.wrap(nal);
      event.presentationTime = timestamp;
    }

    if (event != null) {
      handleEvent(event, out, marker == 1);

    }
  }

  /**
   * Writes each pending NAL unit in AVCC form, a 4-byte big-endian length followed by its bytes;
   * put drains the source buffer, so rewind restores its position to zero.
   */
  private void writeEventData(IoBuffer data) {
    for (int i = 0; i < pendingEvents.size(); i++) {
      MediaPresentationEvent event = pendingEvents.get(i);
      int len = event.buffer.remaining();
      data.put((byte) ((len >> 24) & 0xff));
      data.put((byte) ((len >> 16) & 0xff));
      data.put((byte) ((len >> 8) & 0xff));
      data.put((byte) (len & 0xff));
      data.put(event.buffer);
      event.buffer.rewind();
    }
  }

  /**
   * Same-timestamp events accumulate until one arrives with the marker set; a new timestamp
   * flushes the old group first. If that new event has a marker, the recursive call flushes the
   * old group and queues the event, then the rest of this call sends the event alone. Without a
   * marker, the old group is sent and the event is kept as the start of the next group.
   */
  private void handleEvent(MediaPresentationEvent event, ProtocolDecoderOutput out, boolean marker) {

    /*
     * gather data
     */

    if (pendingEvents.isEmpty()) {
      lastPresentationTime = event.presentationTime;
      if (event.isKey) {
        keyFrameSeen = true;
      }

      pendingEvents.add(event);

      if (!marker) {
        return;
      }
    } else { //append

      if (lastPresentationTime == event.presentationTime) {

        log.debug("append slices {}  {} ", event.presentationTime, (pendingEvents.size() + 1));
        if (event.isKey) {
          keyFrameSeen = true;
        }

        pendingEvents.add(event);
        if (!marker) {
          return;
        }

      } else {
        if (marker) {
          handleEvent(event, out, false);
        }

        log.debug("flush slices {} {}", event.presentationTime, pendingEvents.size());
      }
    }

    /*
     * dispatch previous data
     */

    int traceTime = (int) (lastPresentationTime & 0xFFFFFFFFFFFFL);
    // Updated before dispatch so that the event re-queued below starts the next group with its own
    // time.
    lastPresentationTime = event.presentationTime;

    // 5 bytes of FLV video header plus a 4-byte length and the payload per NAL unit; two units of
    // 100 and 40 bytes give 5 + 104 + 44 = 153.
    int size = 5; // AVC package header len
    boolean keyFrame = false;

    for (MediaPresentationEvent f : pendingEvents) {
      if (f.isKey) {
        keyFrame = true;
      }
      size += 4; // length of the NALU
      size += f.buffer.remaining(); // payload
    }

    // If any unit in the group is IDR, the whole message is a keyframe, and the decoder config is
    // written to out first so a decoder has SPS and PPS before the frame.
    if (keyFrame) {
      sendConfig(traceTime, out);

      IoBuffer videoData = IoBuffer.allocate(size);
      videoData.setAutoExpand(true);

      // 0x17 is the FLV tag byte for an AVC keyframe, and 0x01 marks an AVC NALU packet; the three
      // zero bytes are a zero composition-time offset.
      videoData.put((byte) 0x17);
      videoData.put((byte) 0x01);
      videoData.put((byte) 0x00);
      videoData.put((byte) 0x00);
      videoData.put((byte) 0x00);

      writeEventData(videoData);

      videoData.flip();
      VideoData outData = new VideoData(videoData);
      outData.setSourceType((byte) 1);
      outData.setHeader(new Header());
      outData.getHeader().setTimer(traceTime);
      outData.setTimestamp(traceTime);
      outData.getHeader().setStreamId(1);

      out.write(outData);

    } else {
      IoBuffer videoData = IoBuffer.allocate(size);
      videoData.setAutoExpand(true);
      // 0x27 is the FLV tag byte for an AVC inter frame; the rest of the header matches the
      // keyframe case.
      videoData.put((byte) 0x27);
      videoData.put((byte) 0x01);
      videoData.put((byte) 0x00);
      videoData.put((byte) 0x00);
      videoData.put((byte) 0x00);

      writeEventData(videoData);

      videoData.flip();
      VideoData outData = new VideoData(videoData);
      outData.setSourceType((byte) 1);
      outData.setTimestamp(traceTime);
      outData.setHeader(new Header());
      outData.getHeader().setTimer(traceTime);
      outData.getHeader().setStreamId(1);

      out.write(outData);

    }

    pendingEvents.clear();

    // A false marker here means the event was not part of the flushed group, so it seeds the next
    // group and sets keyFrameSeen from its own type.
    if (!marker) {
      pendingEvents.add(event);
      if (event.isKey) {
        keyFrameSeen = true;
      } else {
        keyFrameSeen = false;
      }
    }

  }

  /**
   * Builds the same config message as sendConfig but returns it. It returns null when no PPS can
   * be found, and uses timestamp 0 when no PPS was known before the SDP parameters were reread.
   */
  public VideoData getAVCDecoderConfig(int timestamp) {
    if (pps == null) {
      timestamp = 0;
    }

    parseParameterSets();
    if (pps == null) {
      return null;
    }

    buildConfigRecord();

    IoBuffer videoData = IoBuffer.allocate(avcDecoderConfig.length);
    videoData.setAutoExpand(true);

    for (int i = 0; i < avcDecoderConfig.length; i++) {
      videoData.put(avcDecoderConfig[i]);
    }

    videoData.flip();

    VideoData outData = new VideoData(videoData);
    outData.setSourceType((byte) 1);
    outData.setTimestamp(timestamp);
    outData.setHeader(new Header());
    outData.getHeader().setStreamId(1);

    return outData;

  }

  /**
   * Rereads the SDP parameter sets, so when sprop-parameter-sets is present it replaces any SPS or
   * PPS taken in-band. If either set is still missing, nothing is written and configSent stays
   * unchanged.
   */
  private void sendConfig(int time, ProtocolDecoderOutput out) {

    parseParameterSets();

    if (sps == null) {
      log.error("sps data is null");
    }

    if (pps == null || sps == null) {
      log.error("pps data is null");
      return;
    }

    buildConfigRecord();

    IoBuffer videoData = IoBuffer.allocate(avcDecoderConfig.length);
    videoData.setAutoExpand(true);

    for (int i = 0; i < avcDecoderConfig.length; i++) {
      videoData.put(avcDecoderConfig[i]);
    }
    videoData.flip();

    VideoData outData = new VideoData(videoData);
    outData.setSourceType((byte) 1);
    outData.setTimestamp(time);
    outData.setHeader(new Header());
    outData.getHeader().setTimer(time);
    outData.getHeader().setStreamId(1);

    out.write(outData);

    if (!configSent) {
      log.debug("config sent- stream begin  {}", time / 1000d);
    }

    configSent = true;
  }

  private void buildConfigRecord() {
    // 13 fixed bytes (5 FLV header, 6 record fields, 2 SPS length) plus 3 (PPS count and length);
    // a 25-byte SPS and 4-byte PPS give 45 bytes.
    avcDecoderConfig = new byte[13 + sps.length + 3 + pps.length];

    //write mode
    int curpos = 0;
    // 0x17 then 0x00 marks an FLV AVC sequence header, followed by three zero composition-time
    // bytes and then an AVCDecoderConfigurationRecord. That record takes its profile,
    // compatibility and level from SPS bytes 1 to 3, so sps must be at least 4 bytes long.
    avcDecoderConfig[curpos++] = 0x17;
    avcDecoderConfig[curpos++] = 0x00;
    //write ts
    avcDecoderConfig[curpos++] = 0x00;
    avcDecoderConfig[curpos++] = 0x00;
    avcDecoderConfig[curpos++] = 0x00;
    //version
    avcDecoderConfig[curpos++] = 0x01;
    //Profile Indication
    avcDecoderConfig[curpos++] = sps[1];
    //Profile level - contains constraint flags
    avcDecoderConfig[curpos++] = sps[2];
    //AVC level indication
    avcDecoderConfig[curpos++] = sps[3];
    //length of NAL size
    avcDecoderConfig[curpos++] = (byte) 0xff;
    //number of sps
    avcDecoderConfig[curpos++] = (byte) 0xe1;
    //sps
    avcDecoderConfig[curpos++] = (byte) ((sps.length >> 8) & 0xff);
    // 0xff above declares 4-byte NAL length prefixes, matching writeEventData, and 0xe1 declares
    // one SPS; lengths are 16-bit big-endian.
    avcDecoderConfig[curpos++] = (byte) (sps.length & 0xff);

    //write sps
    for (int i = 0; i < sps.length; i++) {
      avcDecoderConfig[curpos++] = sps[i];
    }

    // Exactly one PPS follows.
    avcDecoderConfig[curpos++] = 0x01;
    //pps
    avcDecoderConfig[curpos++] = (byte) ((pps.length >> 8) & 0xff);
    avcDecoderConfig[curpos++] = (byte) (pps.length & 0xff);

    //write pps
    for (int i = 0; i < pps.length; i++) {
      avcDecoderConfig[curpos++] = pps[i];
    }

  }

  /**
   * Reads sprop-parameter-sets from the SDP track: the first comma-separated entry is the Base64
   * SPS and the second the PPS. When the attribute is absent, the fields are left as they were.
   */
  private void parseParameterSets() {
    Map<String, String> temp = track.getParameters();
    String sets = temp.get("sprop-parameter-sets");

    if (sets == null) {
      log.warn("track.parameters missing {}", temp);
      return;
    }

    String[] strs = sets.split("(,)");

    try {
      sps = Base64.decode(strs[0].trim());
      pps = Base64.decode(strs[1].trim());

    } catch (IOException e) {
      log.warn("", e);
    }
  }

  /**
   * Copies the control id and payload type from the track and loads the parameter sets at once, so
   * the config is available before any packet arrives.
   */
  @Override
  public void setTrack(SDPTrack trk) {
    track = trk;
    controlId = track.getControlChannelId();
    payloadType = track.getPayloadId();
    parseParameterSets();
  }

  /**
   * The low five bits of a NAL header byte are the NAL unit type.
   */
  public int readNalHeader(byte headerByte) {
    return headerByte & 0x1f;
  }

  @Override
  public String toString() {
    if (track != null) {
      return track.toString();
    }
    return "H264";
  }

  /**
   * Packetizes one FLV AVC video message into RTP packets. Any exception is logged and the packets
   * built so far are returned, and the message buffer is released on normal completion.
   */
  @Override
  public List<RTPPacket> addData(IRTMPEvent event) {
    H264.packetCount.set(1);
    List<RTPPacket> result = new ArrayList<RTPPacket>();

    VideoData vd = ((VideoData) event);

    if (vd == null) {
      return result;
    }

    try {
      // Milliseconds to the 90 kHz RTP clock: 1000 ms gives 90000.
      long longTimestamp = (long) ((event.getTimestamp() / 1000f) * 90000f);

      vd.getData().rewind();

      byte frameType = vd.getData().get();

      byte avcType = vd.getData().get();

      // A high nibble of 1 is an FLV keyframe; with AVC packet type 0 the message is a sequence
      // header carrying SPS and PPS.
      boolean isFirst = ((frameType & 0xf0) == 0x10);

      if (isFirst && avcType == 0) {
        if (formatHandler != null) {
          formatHandler.resetVid();
        }
        if (inbandCodec) {
          parseConfigRecord(vd);

          // SPS and then PPS are sent as two single-NAL packets without the marker bit, sharing
          // the header timestamp.
          RTPPacket pack = new RTPPacket();
          RTPHeader head = pack.getHeader();

          head.setTimestamp(longTimestamp);
          head.setVersion((byte) 2);
          head.setCsrcCount((byte) 0);
          head.setExtensionFlag(false);
          head.setMarkerFlag(false);
          head.setPaddingFlag(false);
          head.setPayloadType((byte) payloadType);

          byte[] copy = new byte[sps.length];
          for (int i = 0; i < copy.length; i++) {
            copy[i] = sps[i];
          }

          pack.setPayLoad(copy);

          result.add(pack);

          pack = new RTPPacket();
          head = pack.getHeader();

          head.setTimestamp(longTimestamp);
          head.setVersion((byte) 2);
          head.setCsrcCount((byte) 0);
          head.setExtensionFlag(false);
          head.setMarkerFlag(false);
          head.setPaddingFlag(false);
          head.setPayloadType((byte) payloadType);

          copy = new byte[pps.length];
          for (int i = 0; i < copy.length; i++) {
            copy[i] = pps[i];
          }

          pack.setPayLoad(copy);

          result.add(pack);
        }

      } else if (avcType == 1) {

        // 'composition time'
        @SuppressWarnings("unused")
        int comp = 0;

        // Consumes the three composition-time bytes so the read position reaches the first NAL
        // length prefix.
        comp = vd.getData().get() << 16;

        comp = comp | (vd.getData().get() << 8);

        comp = comp | vd.getData().get();

        // loop through an AVC chunk
        while (vd.getData().hasRemaining() && vd.getData().remaining() >= 4) {

          // Each NAL unit is preceded by a 4-byte big-endian length, assembled byte by byte with
          // masking to avoid sign extension.
          int length = vd.getData().get() & 0xff;

          length = (length << 8) | (vd.getData().get() & 0xff);

          length = (length << 8) | (vd.getData().get() & 0xff);

          length = (length << 8) | (vd.getData().get() & 0xff);

          // A length running past the buffer ends processing; the buffer is rewound for the hex
          // dump, and the packets already built are returned.
          if (length > vd.getData().remaining()) {
            log.warn("Bad h264 frame...frameSize " + length + " available " + vd.getData().remaining());

            vd.getData().rewind();
            String text = vd.getData().getHexDump();
            log.warn("this id {} {}\n{}", new Object[] {vd.hashCode(), vd.getData().position(), text});
            return result;
          }

          // Peeks at the NAL header to get its type, then restores the position so the copied
          // payload keeps its header byte.
          int segmentHeaderPosition = vd.getData().position();

          byte nalFlag = vd.getData().get();

          int nalType = nalFlag & 0x1f;

          vd.getData().position(segmentHeaderPosition);

          byte[] naluPayload = new byte[length];
          vd.getData().get(naluPayload);

          // SPS and PPS inside a frame are not sent, since they reach the client from the sequence
          // header.
          if (nalType == 7 || nalType == 8) {
            // is config , skip
          } else {

            // Only the last NAL unit of the message, the one leaving no bytes, gets the RTP
            // marker, flagging the end of the access unit.
            boolean marker = !vd.getData().hasRemaining();

            if (naluPayload.length > AdjustedMTUSize) {

              packetCount.set(0);
              byte data = naluPayload[0];

              // FU indicator: the NRI bits of the original header with type 28; FU header: start,
              // end and reserved bits plus the original type.
              byte fnri = (byte) ((data >> 5) & 0x03);
              byte nalu = (byte) (data & 0x1f);
              byte fpBit = (byte) ((fnri << 5) | 0x1c);
              byte S = 1;
              byte E = 0;
              byte R = 0;
              int lenProcessed = 0;
              int dlen;

              byte fpHeader = (byte) (((S & 0x01) << 7) | ((E & 0x01) << 6) | ((R & 0x01) << 5) | (nalu) & 0x1f);

              // First packet: 2 FU bytes plus original bytes 1 to AdjustedMTUSize-1; the original
              // header byte is dropped because the FU bytes carry it.
              byte[] fpBuffer = new byte[AdjustedMTUSize + 1];

              fpBuffer[0] = fpBit;
              fpBuffer[1] = fpHeader;
              System.arraycopy(naluPayload, 1, fpBuffer, 2, AdjustedMTUSize - 1);
              S = 0;
              E = 0;

              RTPPacket pak = new RTPPacket();
              RTPHeader hdr = pak.getHeader();
              hdr.setTimestamp(longTimestamp);
              hdr.setVersion((byte) 2);
              hdr.setCsrcCount((byte) 0);
              hdr.setExtensionFlag(false);
              hdr.setMarkerFlag(false);
              hdr.setPaddingFlag(false);
              hdr.setPayloadType((byte) payloadType);

              pak.setPayLoad(fpBuffer);

              packetCount.set(packetCount.get() + 1);

              result.add(pak);

              // With a 2500-byte unit and size 1000, the first packet covers bytes 1 to 999, a
              // middle packet bytes 1000 to 1998, and the last 501 bytes with the end bit set;
              // packetCount ends at 3.
              lenProcessed = AdjustedMTUSize;

              while ((naluPayload.length > lenProcessed) == true) {

                // Middle packets carry AdjustedMTUSize-1 bytes each, with both start and end bits
                // clear.
                if (naluPayload.length - lenProcessed > AdjustedMTUSize) {
                  fpHeader = (byte) (((S & 0x01) << 7) | ((E & 0x01) << 6) | ((R & 0x01) << 5) | (nalu) & 0x1f);

                  fpBuffer = new byte[AdjustedMTUSize + 1];
                  fpBuffer[0] = fpBit;
                  fpBuffer[1] = fpHeader;

                  System.arraycopy(naluPayload, lenProcessed, fpBuffer, 2, AdjustedMTUSize - 1);

                  pak = new RTPPacket();
                  hdr = pak.getHeader();
                  hdr.setTimestamp(longTimestamp);
                  hdr.setVersion((byte) 2);
                  hdr.setCsrcCount((byte) 0);
                  hdr.setExtensionFlag(false);
                  hdr.setMarkerFlag(false);
                  hdr.setPaddingFlag(false);
                  hdr.setPayloadType((byte) payloadType);

                  pak.setPayLoad(fpBuffer);

                  packetCount.set(packetCount.get() + 1);

                  result.add(pak);

                  // add to len processed
                  lenProcessed = lenProcessed + AdjustedMTUSize - 1;
                } else {
                  // send rest and exit loop
                  dlen = naluPayload.length - lenProcessed;

                  // The final fragment holds the remainder; only it sets the end bit, and only it
                  // may carry the RTP marker.
                  fpBuffer = new byte[dlen + 2];
                  E = 1;
                  fpHeader = (byte) (((S & 0x01) << 7) | ((E & 0x01) << 6) | ((R & 0x01) << 5) | (nalu) & 0x1f);

                  fpBuffer[0] = fpBit;
                  fpBuffer[1] = fpHeader;
                  System.arraycopy(naluPayload, lenProcessed, fpBuffer, 2, naluPayload.length - lenProcessed);

                  pak = new RTPPacket();
                  hdr = pak.getHeader();
                  hdr.setTimestamp(longTimestamp);
                  hdr.setVersion((byte) 2);
                  hdr.setCsrcCount((byte) 0);
                  hdr.setExtensionFlag(false);
                  hdr.setMarkerFlag(marker);
                  hdr.setPaddingFlag(false);
                  hdr.setPayloadType((byte) payloadType);

                  pak.setPayLoad(fpBuffer);

                  packetCount.set(packetCount.get() + 1);

                  result.add(pak);

                  lenProcessed = lenProcessed + dlen;

                  // exit
                  break;
                }
              }

            } else {
              // A unit at or below AdjustedMTUSize is sent whole as a single NAL packet.
              RTPPacket pack = new RTPPacket();
              RTPHeader head = pack.getHeader();
              head.setTimestamp(longTimestamp);
              head.setVersion((byte) 2);
              head.setCsrcCount((byte) 0);
              head.setExtensionFlag(false);
              head.setMarkerFlag(marker);
              head.setPaddingFlag(false);
              head.setPayloadType((byte) payloadType);

              pack.setPayLoad(naluPayload);

              result.add(pack);
            }

          }
        }
      }

      vd.getData().rewind();

      vd.release();

    } catch (Exception e) {
      log.warn("Error with h264 video", e);
    }

    return result;

  }

  /**
   * Reads an FLV AVC sequence header past its fixed record fields and takes the first SPS and
   * first PPS, each with a 16-bit big-endian length. Any other message leaves sps and pps
   * unchanged.
   */
  private void parseConfigRecord(VideoData vd) {

    vd.getData().rewind();
    byte info = vd.getData().get();
    byte type = vd.getData().get();
    boolean isConfig = ((info & 0xf0) == 0x10);
    // type must be avc config record
    if (isConfig && type == 0) {

      // composition time - 3 bytes
      vd.getData().get();
      vd.getData().get();
      vd.getData().get();
      // avc config version - byte
      vd.getData().get();
      // profile id - byte
      vd.getData().get();
      // compatible profiles - byte
      vd.getData().get();
      // avc  level - byte
      vd.getData().get();
      // NAL length size - byte
      vd.getData().get();
      // number of sps - byte
      vd.getData().get();
      int length = ((vd.getData().get() & 0xff) << 8) | (vd.getData().get() & 0xff);

      // sps
      sps = new byte[length];
      vd.getData().get(sps, 0, length);

      // number of pps - byte
      vd.getData().get();
      length = ((vd.getData().get() & 0xff) << 8) | (vd.getData().get() & 0xff);

      // pps
      pps = new byte[length];
      vd.getData().get(pps, 0, length);

    }

  }

  @Override
  public void setTransport(Transport transport) {
    this.transport = transport;
    if (Transport.TCP != this.transport && Transport.RTSP == this.transport) {
      // nothing to configure for RTSP over TCP
    }
  }

  public boolean isInbandCodec() {
    return inbandCodec;
  }

  public void setInbandCodec(boolean inbandCodec) {
    this.inbandCodec = inbandCodec;
  }

  /**
   * Exposes the decoder config record as the codec's private data; this is null when no PPS is
   * available.
   */
  @Override
  public IEvent getPrivateData(long time) {
    return (IEvent) getAVCDecoderConfig((int) time);
  }

  public void setFormatHandler(IFormatChangeHandler formatHandler) {
    this.formatHandler = formatHandler;
  }
}

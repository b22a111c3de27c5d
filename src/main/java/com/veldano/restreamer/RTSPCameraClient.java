/*
 * Connects to an RTSP camera over one TCP socket and negotiates a session with OPTIONS, DESCRIBE,
 * SETUP and PLAY. It then reads RTP packets interleaved on that socket and turns them into RTMP
 * AudioData and VideoData events, queued in a concurrent queue for another thread to poll. run
 * reads the SDP to learn the tracks and H.264 parameter sets, reassembles FU-A fragmented NAL
 * units and splits AAC access units. It puts decoder configuration packets before IDR frames and
 * at audio start, and the first audio frame resets the video clock so both timestamps share a
 * base. Errors, start and end of playback go to registered ErrorListeners and to the
 * ClientHandler, some of them on separate threads.
 */
package com.veldano.restreamer;

import com.veldano.media.MediaPacket;
import com.veldano.media.codec.AACCodec;
import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SessionDescriptionProtocolDecoder;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.media.util.NALUtil;
import com.veldano.override.ProStream;
import com.veldano.rtsp.rtp.RTPStreamPacket;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.util.TimeStream;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.util.Base64;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* RTSPCameraClient 
* This is a rtsp client that connects to a camera over TCP, reads the interleaved
* RTP media and queues it as RTMP audio and video packets.
* 
* Error listeners and the ClientHandler are notified of errors, of the start and
* of the end of playback.
* @see CameraRunTask
*/
public class RTSPCameraClient implements ErrorHandler {
  public static Logger log = LoggerFactory.getLogger(RTSPCameraClient.class);
  /**
   * Default host; buildUrl never includes the port, only the socket uses it.
   */
  private String host = "0.0.0.0";
  private int port = 554;
  private String contextPath = "";
  private String streamName = "stream1";
  private Socket socket;
  private OutputStream output;
  /**
   * Last CSeq used; nextCSeq pre-increments, so the first request carries 1.
   */
  private long cSeq = 0;
  /**
   * Parse state for the DESCRIBE response: 0 waits for a status line containing 200, 1 reads
   * headers, 2 reads SDP lines and 3 means the SDP is finished. parseHeader also sets it to 2 on
   * any line without a colon.
   */
  private int responseState = 0;
  /**
   * Body length from the Content-Length header, set by parseHeader when a colon-less line arrives;
   * readDescription reads exactly this many SDP bytes once it is nonzero.
   */
  private int contentLength = 0;
  /**
   * Headers of every response read so far, keyed by trimmed name; they are not cleared between
   * responses, so a later response without a header still sees the earlier value.
   */
  private Map<String, String> headers = new HashMap<String, String>();
  /**
   * H.264 parameter sets, each starting with its NAL header byte; filled from the SDP
   * sprop-parameter-sets or from in-band NAL types 7 and 8, and the latest one replaces the
   * earlier one.
   */
  private byte[] sps;
  private byte[] pps;
  /**
   * Payloads of FU-A packets for the NAL unit being reassembled, each still holding its FU
   * indicator and FU header bytes; cleared when a start fragment arrives.
   */
  private List<byte[]> fragments = new ArrayList<byte[]>();
  /**
   * Volatile so that a stop call on another thread is seen by the read loop in run.
   */
  private volatile boolean running = true;
  private boolean configSent;
  private SessionDescriptionProtocolDecoder sdpDecoder;
  private SessionDescription sessionDescription;
  private SDPTrack videoTrack;
  private SDPTrack audioTrack;
  private String sessionId;
  /**
   * AVC decoder configuration record, rebuilt by buildAvcConfig before each IDR slice.
   */
  private byte[] decoderConfig;
  private long lastTimestamp;
  /**
   * Partial AAC access unit carried from one RTP packet into the next; fragmentOffset is how many
   * payload bytes it already holds and fragmentSize is the frame size that started it.
   */
  private byte[] pendingFragment;
  private int fragmentOffset = 0;
  private int fragmentSize;
  /**
   * Wall-clock time of the last audio configuration packet, or of a frame of three bytes or fewer;
   * sendAudioFrame resends the configuration when more than 10000 ms have passed.
   */
  private long lastSendTime;
  /**
   * Set by the first audio frame; until then video RTP timestamps are forced to zero when the
   * stream has audio.
   */
  private boolean audioStarted;
  private byte[] audioConfig;
  /**
   * Output queue of RTMP events, filled by the run thread and polled by a consumer such as main
   * through getPackets.
   */
  private volatile ConcurrentLinkedQueue<MediaPacket> packets = new ConcurrentLinkedQueue<MediaPacket>();
  /**
   * Converts 90 kHz RTP video timestamps to milliseconds; reset to the first audio timestamp in
   * sendAudioFrame.
   */
  private TimeStream videoClock = new TimeStream(TimeUnit.MILLISECONDS, 90000l);
  /**
   * Created lazily on the first audio packet, using the audio track clock rate from the SDP.
   */
  private TimeStream audioClock;
  private ClientHandler handler;
  /**
   * Set by setupVideo and setupAudio when the SDP has that track; if neither is set, run reports
   * no valid media and stops before PLAY.
   */
  private boolean hasVideo;
  private boolean hasAudio;
  /**
   * list of error listeners that are notified of errors 
   */
  private List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
  /**
   * the ProStream that has been associated.
   */
  private ProStream proStream;
  
  /**
   * Adds an error listener 
   * @param listener
   */
  public void addErrorListener(ErrorListener listener){
	  errorListeners.add(listener);
  }
  /**
   * Removes an error listener
   * @param listener
   */
  public void removeErrorListener(ErrorListener listener){
	  errorListeners.remove(listener);
  }

  private String buildUrl() {
    if (contextPath != null && contextPath.length() > 0) {
      return "rtsp://" + host + "/" + contextPath + "/" + streamName;
    } else {
      return "rtsp://" + host + "/" + streamName;
    }
  }
  /**
   * Setup the rtsp client to be able to listen video stream.
   * @throws IOException
   */
  protected void setupVideo() throws IOException {
    // Reads the track from the parsed SDP, so readDescription must have run first.
    SDPTrack videoTrack = this.sessionDescription.getVideoTrack();
    if (videoTrack != null) {
    	hasVideo = true;
      String control = videoTrack.getControl();
      // An absolute control URL is used as is; otherwise it is appended to the base URL. Video
      // asks for interleaved channels 0 and 1, which the media loop in run treats as video.
      if (control.toLowerCase().startsWith("rtsp://")) {
        this.output
            .write(("SETUP " + control + " RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: VeldaNo\r\nBlocksize : 4096\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n\r\n").getBytes());
      } else {
        this.output
            .write(("SETUP " + buildUrl() + "/" + control + " RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: VeldaNo\r\nBlocksize : 4096\r\nTransport: RTP/AVP/TCP;interleaved=0-1\r\n\r\n").getBytes());
      }
      this.output.flush();
      // Reads the SETUP response one character at a time up to a blank line; each line goes
      // through parseHeader, which records the Session header that audio SETUP and PLAY send back.
      int i = 0;
      String header = "";
      while ((i = this.socket.getInputStream().read()) != -1) {
        header += String.valueOf((char) i);
        if (header.indexOf("\n") > -1) {
          String line = header.trim();
          parseHeader(line);
          if (line.length() == 0) {
            break;
          } else {
            header = "";
          }
        }
      }
    }
  }
  /**
   * Setup the rtsp client to be able to listen to audio stream 
   * @throws IOException
   */
  protected void setupAudio() throws IOException {
    SDPTrack audioTrack = this.sessionDescription.getAudioTrack();
    if (audioTrack != null) {
    	hasAudio = true;
      String control = audioTrack.getControl();
      // Audio asks for interleaved channels 2 and 3 and sends the session id recorded from an
      // earlier response.
      if (control.toLowerCase().startsWith("rtsp://")) {
        this.output
            .write(("SETUP " + control + " RTSP/1.0\r\nSession:" + sessionId + "\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: VeldaNo\r\nTransport: RTP/AVP/TCP;interleaved=2-3\r\n\r\n")
                .getBytes());
      } else {
        this.output.write(("SETUP " + buildUrl() + "/" + control + " RTSP/1.0\r\nSession:" + sessionId + "\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: VeldaNo\r\nTransport: RTP/AVP/TCP;interleaved=2-3\r\n\r\n")
            .getBytes());
      }
      this.output.flush();
      // Same blank-line-terminated read as in setupVideo; a Session header here replaces
      // sessionId.
      int i = 0;
      String header = "";
      while ((i = this.socket.getInputStream().read()) != -1) {
        header += String.valueOf((char) i);
        if (header.indexOf("\n") > -1) {
          String line = header.trim();
          parseHeader(line);
          if (line.length() == 0) {
            break;
          } else {
            header = "";
          }
        }
      }
    }
  }
  
  /**
   * Synchronized and null-checking, so the repeated calls from the error paths and the finally
   * block in run close the socket once; close errors are dropped.
   */
  private synchronized void closeSocket() {
      try {
          if (this.socket != null) {
              socket.close();
              socket = null;
          }
      } catch (Exception ex) {
          //IGNORE
      }
  }
  
  /**
   * Connects to the camera, negotiates the RTSP session and reads the interleaved
   * RTP stream, queuing audio and video packets until stopped.
   * Video timestamps are based on the video TimeStream, audio on its own TimeStream.
   */
  public void run() {
      // Becomes true only after the PLAY response is read, so the finally block sends playbackEnd
      // only for sessions that started playing.
      boolean notify = false;
      try {
          System.out.println("connecting to " + host + " in port " + String.valueOf(port));
          // A failure to open the socket falls to the outer catches; the finally block still
          // closes it and tells listeners the operation is complete.
          socket = new Socket(host, port);
      	  System.out.println(buildUrl());
          output = socket.getOutputStream();
          output.write(("OPTIONS " + buildUrl() + " RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: VeldaNo \r\n\r\n").getBytes());
          output.flush();
          // The OPTIONS reply is only consumed up to its first blank line, so the DESCRIBE
          // response starts at a line boundary.
          try {
            skipResponse();
          } catch (Exception ex) {
              log.warn("", ex);
              closeSocket();
              if(handler != null) {
                notifyStreamError();
              }
              return;
          }
          System.out.println("doing DESCRIBE");
          output.write(("DESCRIBE " + buildUrl() + " RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: VeldaNo\r\nAccept: application/sdp\r\n\r\n").getBytes());
          output.flush();
          // DESCRIBE must be parsed before the SETUP requests because both read the tracks from
          // the decoded SDP. Errors here are reported only when a handler is set, since the notify
          // call is guarded by that check.
          try {
            readDescription();
            setupVideo();
            setupAudio();
          } catch (Exception ex) {
              log.warn("", ex);
              closeSocket();
              if(handler != null) {
                notifyStreamError();
              }
              return;
          }
          
          // Without any track PLAY is never sent, and the finally block still runs.
          if(!hasAudio && !hasVideo) {
        	  if(handler != null) {
        		  notifyNoValidMedia();
        	  }
        	  return;
          }
          output.write(("PLAY "+ buildUrl()+" RTSP/1.0\r\nSession:"+sessionId+"\r\nCSeq: "+nextCSeq()+"\r\nUser-Agent: VeldaNo\r\n\r\n").getBytes());
          output.flush();
          // Skips the PLAY response headers up to the blank line, so the next byte on the socket
          // begins the first interleaved frame.
          int next = 0;
          String header = "";

          try {
              while ((next = socket.getInputStream().read()) != -1) {
                  header += String.valueOf((char) next);
                  if (header.indexOf("\n") > -1) {
                      if (header.trim().length() == 0) {
                          System.out.println("End of header, begin stream.");
                          break;
                      } else {
                          header = "";
                      }
                  }
              }
          } catch (Exception ex) {
              log.warn("", ex);
              closeSocket();
              if(handler != null) {
                notifyStreamError();
              }
              return;
          }
          // The handler learns of playback start on a new thread, so the read loop starts at once.
          if(handler != null) {
            ClientHandler ch = handler;
            new Thread(new PlaybackBeginNotifier(this, ch, this)).start();
          }
          notify = true;
          next = 0;
        
          // running is checked before every read, so stop takes effect between bytes, not during a
          // blocked read.
          while (running && (next = socket.getInputStream().read()) != -1) {
            // Each interleaved frame is '$' (36), a channel byte and a 16-bit big-endian length,
            // followed by that many RTP bytes. Bytes other than '$' are skipped one at a time.
            // Example: length bytes 0x05 and 0xDC give 1500.
            if (next == 36) {
              int[] headerBytes = new int[]{socket.getInputStream().read() & 0xFF, socket.getInputStream().read() & 0xFF, socket.getInputStream().read() & 0xFF};
              int length = headerBytes[1] << 8 | headerBytes[2];
              byte[] bodyBytes = new byte[length];
              int cnt = 0;
              while (length-- > 0) {
                bodyBytes[cnt++] = (byte) socket.getInputStream().read();
              }
              // Shorter than the 12-byte fixed RTP header, so the frame is dropped.
              if (bodyBytes.length < 12) {
                continue;
              }
            
              // Fixed RTP header fields; ts is the unsigned 32-bit timestamp from bytes 4 to 7,
              // masked so that a high bit does not make it negative.
              int v = (bodyBytes[0] >> 6) & 0b0011;
              int p = (bodyBytes[0] >> 5) & 0b0001;
              int x = (bodyBytes[0] >> 4) & 0b0001;
              int cc = (bodyBytes[0]) & 0b1111;
              int m = (bodyBytes[1] >> 7);
              int pt = (bodyBytes[1]) & 0b01111111;
              int sn = (bodyBytes[2] << 8 | bodyBytes[3]);
              long ts = (((long) (bodyBytes[4] & 0xFF) << 24) | ((bodyBytes[5] & 0xFF) << 16) | ((bodyBytes[6] & 0xFF) << 8) | (bodyBytes[7] & 0xFF)) & 0xffffffffL;
              int offset = 12;
              // Skips packets with no payload after the CSRC list; for example, cc 2 needs more
              // than 20 bytes.
              if (offset + cc * 4 >= bodyBytes.length) {
                continue;
              }
            
              // Advances offset past the four-byte CSRC identifiers; their values are not kept.
              for (int i = 0; i < cc; i++) {
                long csrc = bodyBytes[offset++] << 24 | bodyBytes[offset++] << 16 | bodyBytes[offset++] << 8 | bodyBytes[offset++];
              }
              byte[] unit = null;
            
              // Channel 0 is the video RTP channel requested in setupVideo and channel 2 is audio;
              // channels 1 and 3 match neither branch and are ignored.
              if (headerBytes[0] == 0) {
                // Until audio has started, video in a stream with audio is stamped as time zero;
                // the first audio frame then resets videoClock.
                if (hasAudio && !audioStarted) {
                  ts = 0;
                }
                long videoTime = (long) videoClock.deltaScaled(ts);

                // The first payload byte is the NAL header; offset now points at the byte after
                // it, which for FU-A is the FU header.
                int nal = nalType(bodyBytes[offset++]);
                // the slice starts with the NAL header byte
                byte[] slice = Arrays.copyOfRange(bodyBytes, offset - 1, bodyBytes.length);
                // Types 1 and 5 pass through whole, 7 and 8 replace the stored parameter sets
                // without output, 28 is reassembled and all others are dropped.
                switch (nal) {
                  case 1: // non-IDR slice
                    unit = slice;
                    break;
                  case 5: // IDR slice
                    unit = slice;
                    break;
                  case 7: // SPS sent in-band
                    sps = slice;
                    continue;
                  case 8: // PPS sent in-band
                    pps = slice;
                    continue;
                  case 28: // FU-A
                    //constant u8[header_len + nalu_len] nalu = [u8:nal_hdr][u8:fu_hdr][u8...]
                    if (slice.length < 2) {
                      continue;
                    }
                    // bodyBytes[offset] is the FU header, the same byte as slice[1]: bit 7 is the
                    // start flag and bit 6 the end flag. nal becomes the type of the fragmented
                    // unit, so the IDR and non-IDR branches below apply to it.
                    int startBit = ((int) bodyBytes[offset] >> 7) & 0b001;
                    int endBit = ((int) bodyBytes[offset] >> 6) & 0b001;
                    nal = nalType(slice[1]);
                    if (startBit == 1) {
                      fragments.clear();
                    }
                    fragments.add(slice);
                    // On the end fragment the unit is rebuilt from one header byte plus each
                    // fragment minus its two FU bytes. Example: fragments of 100 and 80 bytes give
                    // 1 + 98 + 78 = 177. The header byte joins the NALUtil.FUupper bits of the FU
                    // indicator with the NALUtil.FUlower bits of the FU header.
                    if (endBit == 1) {
                      int length2 = 1;
                      for (byte[] fragment : fragments) {
                        length2 += fragment.length - 2;
                      }
                      byte[] nalUnit = new byte[length2];
                      nalUnit[0] = (byte) (slice[0] & NALUtil.FUupper | slice[1] & NALUtil.FUlower);
                      int size = 1;
                      for (int i = 0; i < fragments.size(); i++) {
                        for (int j = 2; j < fragments.get(i).length; j++) {
                          nalUnit[size++] = fragments.get(i)[j];
                        }
                      }
                      unit = nalUnit;
                    } else {
                      continue;
                    }
                    break;
                  default:
                    continue;
                }
                // Every IDR slice is preceded by a fresh decoder configuration packet at the same
                // timestamp, so the parameter sets travel with each keyframe.
                if (nal == 5) {
                  sendVideoConfig((int) videoTime);
                  int nalLength = unit.length;
                  // RTMP AVC body: 0x17 marks a keyframe with the AVC codec id, 1 marks a NAL unit
                  // packet and three zero bytes are the composition time. Then come a 4-byte
                  // big-endian NAL length and the NAL itself, hence nalLength + 9.
                  IoBuffer body = IoBuffer.allocate(nalLength + 9);
                  body.setAutoExpand(true);
                  body.put((byte) 0x17);
                  body.put((byte) 1);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) (nalLength >> 24 & 0xFF));
                  body.put((byte) (nalLength >> 16 & 0xFF));
                  body.put((byte) (nalLength >> 8 & 0xFF));
                  body.put((byte) (nalLength & 0xFF));
                  body.put(unit);
                  
                  body.flip();
                  body.position(0);
                  VideoData video = new VideoData(body);
                  video.setSourceType((byte) 1);
                  video.setHeader(new Header());
                  video.setTimestamp((int) videoTime);
                  video.getHeader().setStreamId(1);
                  
                  packets.add(MediaPacket.build(video));
                }
                
                if (nal == 1) {
                  int nalLength = unit.length;
                  IoBuffer body = IoBuffer.allocate(nalLength + 9);
                  body.setAutoExpand(true);
                  // Same layout as the IDR case, but 0x27 marks an inter frame and no
                  // configuration is sent first.
                  body.put((byte) 0x27);
                  body.put((byte) 1);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) 0);
                  body.put((byte) (nalLength >> 24 & 0xFF));
                  body.put((byte) (nalLength >> 16 & 0xFF));
                  body.put((byte) (nalLength >> 8 & 0xFF));
                  body.put((byte) (nalLength & 0xFF));
                  body.put(unit);
                  
                  body.flip();
                  body.position(0);
                  VideoData video = new VideoData(body);
                  video.setSourceType((byte) 1);
                  video.setTimestamp((int) videoTime);
                  video.setHeader(new Header());
                  video.getHeader().setStreamId(1);
                  packets.add(MediaPacket.build(video));
                }
              } else if (headerBytes[0] == 2) {
                //rtp audio
                long audioTime = ts / Long.valueOf(audioTrack.getClockRate());
                // Audio payloads are parsed for AU headers in handleRtpAudio, which computes its
                // own timestamp from the RTP header.
                handleRtpAudio(new RTPStreamPacket(IoBuffer.wrap(bodyBytes)));
              }
            }
          }
        
          // Reached when running turns false or the socket reaches end of stream; the TEARDOWN
          // reply is not read before closing.
          output.write(("TEARDOWN " + buildUrl() + " RTSP/1.0\r\nCSeq: " + nextCSeq() + "\r\nUser-Agent: Red5-Pro\r\nSession: " + sessionId + " \r\n\r\n").getBytes());
        
          output.flush();
        
          output.close();
      } catch (UnknownHostException uhe) {
          log.warn("Exception", uhe);
          // An unresolvable host goes to the listeners and to the handler directly, not through
          // notifyStreamError.
          for(ErrorListener listener : errorListeners) {
    		  listener.unknownHostError(this);
    	  }
          if (handler != null) {
              handler.unknownHostError(this);
          }
      } catch (Exception e) {
          log.warn("Exception", e);
          notifyStreamError();
          return;
      } finally {
          // Runs on every exit: the socket is closed, playbackEnd reaches the handler only if PLAY
          // succeeded, and every listener gets operationComplete whatever the outcome.
          closeSocket();
          if (notify && handler != null) {
              handler.playbackEnd(this);
          }
          for(ErrorListener listener : errorListeners) {
    		  listener.operationComplete(this);
    	  }
      }
  }
  /**
   * the ProStream associated with this rtsp client
   * @return
   */
  public ProStream getAssociatedStream() {
	  return proStream;
  }
  public void setAssociatedStream(ProStream pStream) {
	  proStream = pStream;
  }
  /**
   * notify all error listeners that the stream sent out error
   */
  private void notifyStreamError(){
	  // Listeners are called on the calling thread, while the handler is called on a new thread.
	  for(ErrorListener listener : errorListeners) {
		  listener.streamError(this);
	  }
	  if(handler != null) {
    	  ClientHandler ch = handler;
    	  new Thread(new StreamErrorNotifier(this, ch, this)).start();
      }
  }
  /**
   * if neither an audio nor a video track was set up, send this notification out.
   */
  private void notifyNoValidMedia(){
	  for(ErrorListener listener : errorListeners) {
		  listener.noValidMedia(this);
	  }
	  if(handler != null) {
    	  ClientHandler ch = handler;
    	  new Thread(new NoValidMediaNotifier(this, ch, this)).start();
      }
  }
  /**
   * queue the AVC decoder configuration packet
   * @param ts
   */
  private void sendVideoConfig(int ts) {
    // Nothing is queued until a PPS is known; buildAvcConfig also reads sps.
    if (pps == null) {
      return;
    }
    buildAvcConfig();
    IoBuffer body = IoBuffer.allocate(decoderConfig.length);
    body.setAutoExpand(true);
    for (int i = 0; i < decoderConfig.length; i++) {
      body.put(decoderConfig[i]);
    }
    body.flip();
    body.position(0);
    VideoData video = new VideoData(body);
    video.setSourceType((byte) 1);
    video.setTimestamp(ts);
    video.setHeader(new Header());
    video.getHeader().setStreamId(1);
    packets.add(MediaPacket.build(video));
    configSent = audioStarted;
  }
  /**
   * Builds the AVC decoder configuration record from the SPS and PPS
   */
  private void buildAvcConfig() {
    // An AVCDecoderConfigurationRecord behind a 5-byte RTMP video header. It has 13 fixed bytes
    // before the SPS (5 header, version, profile, compatibility, level, 0xFF, 0xE1 and 2 length
    // bytes) and 3 before the PPS (count and 2 length bytes). Example: a 20-byte SPS and a 4-byte
    // PPS give 40 bytes.
    this.decoderConfig = new byte[13 + sps.length + 3 + pps.length];
    int offset = 0;
    // 0x17 is keyframe plus AVC, and the next 0 marks a sequence header; three zero
    // composition-time bytes follow.
    decoderConfig[offset++] = 0x17;
    decoderConfig[offset++] = 0x0;
    decoderConfig[offset++] = 0x0;
    decoderConfig[offset++] = 0x0;
    decoderConfig[offset++] = 0x0;
    //FIXME not sure about this 
    decoderConfig[offset++] = 0x1;
  
    // Profile, compatibility flags and level are copied from the SPS bytes after its NAL header
    // byte.
    decoderConfig[offset++] = sps[1];
    decoderConfig[offset++] = sps[2];
    decoderConfig[offset++] = sps[3];
  
    // 0xFF selects 4-byte NAL length prefixes, matching the 4-byte lengths written in run.
    decoderConfig[offset++] = (byte)0xFF;
    //num units
    decoderConfig[offset++] = (byte)0xE1;
    //len of sps0
    decoderConfig[offset++] = (byte) (sps.length >> 8 & 0xff);
    decoderConfig[offset++] = (byte) (sps.length & 0xff);
  
    for (int i = 0; i < sps.length; i++) {
      decoderConfig[offset++] = sps[i];
    }
    //number of pps entries
    decoderConfig[offset++] = 1;
    decoderConfig[offset++] = (byte) (pps.length >> 8 & 0xff);
    decoderConfig[offset++] = (byte) (pps.length & 0xff);
  
    for (int i = 0; i < pps.length; i++) {
      decoderConfig[offset++] = pps[i];
    }
  }
  
  /**
   * length starts at Integer.MAX_VALUE so that the loop is entered; it stops after the first line
   * that is empty when trimmed, or at end of stream.
   */
  private void skipResponse() throws IOException {
      int b = 0;
      String recBuffer = "";
      int length = Integer.MAX_VALUE;
      while (length > 0 && (b = this.socket.getInputStream().read()) != -1) {
          recBuffer += String.valueOf((char) b);
          if (recBuffer.indexOf("\n") > -1) {
              length = recBuffer.trim().length();
              recBuffer = "";
          }
      }
  }

  /**
   * Fills sessionDescription and the audio and video track fields from the DESCRIBE response, then
   * takes the parameter sets from the video track when it has them.
   */
  private void readDescription() throws IOException {
      this.sdpDecoder = SDPFactory.createSessionDescriptionDecoder();
      int b = 0;
      String recBuffer = "";
      // Phase one reads the status line and headers through processLine until parseHeader sets
      // contentLength at the blank line. If the response has no Content-Length, this phase carries
      // on into the body and stops once handleSdpLine sees a line without '='.
      while (contentLength == 0 && (b = this.socket.getInputStream().read()) != -1) {
          recBuffer += String.valueOf((char) b);
          if (responseState >= 3) {
              break;
          }
          if (recBuffer.indexOf("\n") > -1) {
              processLine(recBuffer);
              recBuffer = "";
          }
      }
      int length = contentLength;
      // Phase two reads exactly contentLength bytes and feeds each completed line to the SDP
      // decoder while responseState is 2.
      while (length-- > 0 && (b = this.socket.getInputStream().read()) != -1) {
          recBuffer += String.valueOf((char) b);
          if (responseState >= 3) {
              break;
          }
          if (recBuffer.indexOf("\n") > -1) {
              processLine(recBuffer);
              recBuffer = "";
          }
      }
      this.sessionDescription = this.sdpDecoder.decode();
      log.info("\n{}", this.sessionDescription.toString());
      audioTrack = this.sessionDescription.getAudioTrack();
      videoTrack = this.sessionDescription.getVideoTrack();
      if(videoTrack != null) {
    	  // sprop-parameter-sets holds base64 parameter sets separated by a comma; the first is
    	  // taken as SPS and the second as PPS.
    	  String spsAndPps = videoTrack.getParameters().get("sprop-parameter-sets");
    	  if (StringUtils.isNotBlank(spsAndPps)) {
    		  String[] arr = spsAndPps.split("(,)");
    		  this.sps = Base64.decodeBase64(arr[0].trim().getBytes());
    		  this.pps = Base64.decodeBase64(arr[1].trim().getBytes());
    	  }
      }
  }
  /**
   * Sequence number of the next request
   * @return
   */
  private long nextCSeq() {
    return ++cSeq;
  }

  /**
   * Response header parser and set values in map
   * @param line to be parsed
   */
  private void parseHeader(String line) {
    String[] kv = new String[2];
    int i = line.indexOf(":");
    // A line without a colon, such as a status line or the blank line ending the headers, takes
    // contentLength from any stored Content-Length and switches responseState to SDP reading.
    if (i < 0) {
      if (headers.containsKey("Content-Length")) {
        System.out.println(headers.get("Content-Length"));
        contentLength = Integer.valueOf(headers.get("Content-Length"));
      }
      responseState = 2;
      return;
    }
    // Only the first colon splits, so values that contain colons stay whole.
    kv[0] = line.substring(0, i);
    kv[1] = line.substring(i + 1);
  
  
    kv[1] = kv[1].replace("\r", "");
    kv[1] = kv[1].replace("\n", "");
  
    // The Session value is kept as sent, including any parameters after it, and is echoed back in
    // later requests.
    if (kv[0].trim().equals("Session")) {
      sessionId = kv[1].trim();
    }
  
    headers.put(kv[0].trim(), kv[1].trim());
    System.out.println(kv[0] + " = " + kv[1]);
  }
  /**
   * get the NAL unit type (the low five bits)
   * @param header NAL header byte
   * @return NAL unit type
   */
  private int nalType(byte header) {
    // Example: 0x65 gives 5 (IDR), 0x67 gives 7 (SPS) and 0x7C gives 28 (FU-A).
    int b = (((int) header) & 0x1F);
    return b;
  }
  /**
   * DESCRIBE response line processor 
   * @param line
   */
  private void processLine(String line) {
    if (responseState == 1) {
        parseHeader(line);
        return;
    } else if (responseState == 2) {
        // process sdp line
        handleSdpLine(line);
        return;
    } else if (responseState == 3) {
        return;
    }
    // In state 0, any space-separated token containing 200 moves to header parsing; other lines
    // leave the state at 0.
    String[] parts = line.split(" ");
    for (int i = 0; i < parts.length; i++) {
        if (parts[i].indexOf("200") > -1) {
            responseState = 1;
        }
    }
  }
  /**
   * Passes an SDP line to the decoder; a line without '=' ends the SDP.
   * @param line
   */
  private void handleSdpLine(String line) {
    if (line.indexOf("=") < 0) {
        responseState = 3;
        return;
    }
    this.sdpDecoder.readLine(line);
  }
  /**
   * Reads the audio stream and create necessary AAC audio configuration.
   * @param rtpPacket
   */
  private void handleRtpAudio(RTPStreamPacket rtpPacket) {
    boolean createConfig = false;
    // Audio time is the RTP timestamp scaled by audioClock, which is created on first use with the
    // SDP clock rate.
    double ts = rtpPacket.getTimestamp();
    if (audioClock == null) {
      audioClock = new TimeStream(TimeUnit.MILLISECONDS, Long.valueOf(audioTrack.getClockRate()));
    }
    double ts2 = audioClock.deltaScaled((long) ts & 0xffffffffL);
  
    byte[] bArr = rtpPacket.payload;
  
    if (bArr.length > 3) {
    
      // The payload starts with RFC 3640 AU headers: a 16-bit AU-headers-length in bits, then an
      // AU header whose top 13 bits are the frame size. Example: 0x00 0x10 gives 16 bits, which is
      // 2 bytes; 0x0B 0x20 is 2848, and shifting right by 3 gives a 356-byte frame.
      int auHeaderSize = ((bArr[0] & 0xFF) << 8) | (bArr[1] & 0xFF);
      int auHeaderSizeBytes = auHeaderSize / 8;
      if (auHeaderSize % 8 != 0) auHeaderSizeBytes += 1;
    
      // Headers shorter than two bytes cannot hold the size field read below, so the packet is
      // dropped.
      if (auHeaderSizeBytes < 2) return;
    
      int size = ((bArr[2] & 0xFF) << 8) | (bArr[3] & 0xFF);
      size = size >> 3;
      size = size & 0x1FFF;
      if (pendingFragment != null) {
          // A size different from the one that opened the fragment drops the pending data. When
          // the new packet holds a whole frame and its size is exactly 4 more than the stored one,
          // fragmentSize bytes starting at byte 8 are sent.
          if (pendingFragment != null && fragmentSize != size) {
              pendingFragment = null;
              if (size <= (bArr.length - 4)) {
                  if (size - fragmentSize == 4) {
                      sendAudioFrame(createConfig, bArr, 8, fragmentSize, (long) ts2);
                  }
                  fragmentSize = 0;
              }
              return;
          }
          // Completes the frame: the remaining size - fragmentOffset bytes come from this payload
          // after its 4 header bytes, then the whole frame is sent. Example: size 356 with 196
          // bytes held copies 160 bytes.
          if (fragmentOffset <= size && size <= pendingFragment.length && (bArr.length - 4) + fragmentOffset >= size) {
              System.arraycopy(bArr, 4, pendingFragment, fragmentOffset, size - fragmentOffset);
              sendAudioFrame(createConfig, pendingFragment, 0, size, (long) ts2);
              pendingFragment = null;
          } else {
              VeldaNoIO.debug("Uh oh unhandled triple audio fragment!");
              pendingFragment = null;
          }
      } else if (bArr.length < (size + auHeaderSizeBytes + 2)) {
          //setup pending fragment
          if (bArr.length < auHeaderSizeBytes + 2 || bArr.length - 4 > size * 2) {
              return;
          }
          pendingFragment = new byte[size * 2];
          fragmentOffset = bArr.length - (auHeaderSizeBytes + 2);
          fragmentSize = size;
          System.arraycopy(bArr, 4, pendingFragment, 0, bArr.length - 4);
          return;
      } else if (bArr.length == size + auHeaderSizeBytes + 2) {
        // Exact fit: one whole frame follows the 4 header bytes.
        pendingFragment = null;
        sendAudioFrame(createConfig, bArr, 4, size, (long) ts2);
      } else if (bArr.length > size + auHeaderSizeBytes + 2) {
        // More bytes than one frame: the first frame is sent, and the rest from byte size + 4
        // onward becomes a new pending fragment. Its expected size is the 16-bit value at size + 6
        // and size + 7.
        sendAudioFrame(createConfig, bArr, auHeaderSizeBytes + 2, size, (long) ts2);
        //setup pending fragment
        pendingFragment = null;
        // At least four bytes must follow the first frame before that size can be read.
        if (bArr.length < size + 4 + 4) {
            return;
        }
        fragmentSize = ((bArr[size + 4 + 2] & 0xFF) << 8) | (bArr[size + 4 + 3] & 0xFF);
        pendingFragment = new byte[bArr.length - 4 - size];
        System.arraycopy(bArr, size + 4, pendingFragment, 0, pendingFragment.length);
        return;

      }
    }
  
  }
  /**
   * Sends audio packet
   * @param createConfig
   * @param bArr
   * @param offset
   * @param size
   * @param ts
   */
  private void sendAudioFrame(boolean createConfig, byte[] bArr, int offset, int size, long ts) {

    // RTMP AAC body: 0xAF, then packet type 0 for configuration or 1 for raw data, then size bytes
    // from offset. Frames of three bytes or fewer are treated as configuration and refresh
    // lastSendTime.
    IoBuffer incomingAudioBuffer = IoBuffer.allocate(size + 2);
    incomingAudioBuffer.setAutoExpand(true);

    if (size <= 3) {
      lastSendTime = System.currentTimeMillis();
      incomingAudioBuffer.put(new byte[]{(byte) 0xAF, (byte) 0});
    } else {
      incomingAudioBuffer.put(new byte[]{(byte) 0xAF, (byte) 1});
    }
    for (int i = offset; i < size + offset; i++) {
      incomingAudioBuffer.put(bArr[i]);
    }

    incomingAudioBuffer.flip();
    AudioData audio = new AudioData(incomingAudioBuffer);
    audio.setHeader(new Header());
    audio.getHeader().setChannelId(1);
    audio.setSourceType((byte) 1);
    audio.setTimestamp((int) ts);

    // Every caller in this class passes createConfig as false, so the configuration is repeated
    // only when more than 10000 ms have passed since the last one.
    if (System.currentTimeMillis() - lastSendTime > 10000l) {
        createConfig = true;
    }
    // The first frame queues a configuration packet ahead of itself and moves the video clock to
    // this timestamp, so video and audio start together.
    if (!audioStarted) {
      //align the video clock to the first audio frame
      audioStarted = true;
      videoClock.reset(ts);
      lastSendTime = System.currentTimeMillis();
      IEvent ev = createAudioConfig((long) (int) ts);
      packets.add(MediaPacket.build(ev));
    } else if (createConfig) {
      lastSendTime = System.currentTimeMillis();
      IEvent ev = createAudioConfig((long) (int) ts);
      packets.add(MediaPacket.build(ev));
    }
    packets.add(MediaPacket.build(audio));
  }
  /**
   * Create audio config
   * @param ts
   * @return
   */
  private IEvent createAudioConfig(long ts) {
    // Builds an AAC sequence header event: 0xAF, packet type 0, then the two-byte
    // AudioSpecificConfig.
    IoBuffer iob = IoBuffer.allocate(10);
    iob.setAutoExpand(true);
    byte audioPrefix = 0;
    audioPrefix = ((byte) 0xAF);
    iob.put(audioPrefix);
    iob.put((byte) 0);
    iob.put(buildAudioConfig());
    iob.flip();
    iob.rewind();
    AudioData resultBuffer = new AudioData(iob);
    resultBuffer.setHeader(new Header());
    resultBuffer.setSourceType((byte) 1);
    resultBuffer.getHeader().setChannelId(1);
    resultBuffer.setTimestamp((int) ts);
    return resultBuffer;
  }
  /**
   * Build audio config
   * @return
   */
  private byte[] buildAudioConfig() {
    boolean sb = false;
    int audioObject = 2; // aac
    int profileId = -1; // index of the sample rate
    // profileId is the index of the track clock rate in AACCodec.AAC_SAMPLERATES, using the last
    // match if the rate appears twice; with no match it falls back to index 4 and sets sb.
    for (int i = 0; i < AACCodec.AAC_SAMPLERATES.length; i++) {
      if (AACCodec.AAC_SAMPLERATES[i] == Integer.valueOf(audioTrack.getClockRate()).intValue()) {
          profileId = i;
      }
    }
    Map params = audioTrack.getParameters();
    // An SDP object parameter replaces the default object type 2.
    if (params.containsKey("object")) {
      audioObject = Integer.valueOf((String) params.get("object"));
    }
    int channels = Integer.valueOf(audioTrack.getChannels());
    if (profileId < 0) {
      // unknown sample rate: default to index 4
      profileId = 4;
      sb = true;
    }
    // Packs 5 bits of object type, 4 bits of sample-rate index and 4 bits of channel count.
    // Example: object 2, index 4 and 2 channels give 0x12 0x10.
    byte[] config = {(byte) ((audioObject & 0x1F) << 3 | (profileId >> 1) & 0x7), (byte) ((profileId & 0x1) << 7 | (channels & 0xF) << 3)};
  
    // A stored audioConfig is returned instead when it matches the built one, or when the sample
    // rate was unknown.
    if (audioConfig != null) {
      if (AACCodec.doMatch(config, audioConfig)) {
        return audioConfig;
      } else if (sb) {
        return audioConfig;
      }
    }
  
    return config;
  }
  /**
   * Stops the rtsp client
   */
  public void stop() {
      // The read loop sees this only before its next read, so a blocked read ends only when data
      // arrives or the socket closes; the associated stream is closed at once.
      running = false;
      if (proStream != null) {
          proStream.close();
      }
  }
  /**
   * Is the rtsp client running 
   * @return
   */
  public boolean isRunnning() {
	  return running;
  }
  /**
   * 
   * @return host name
   */
  public String getHost() {
    return host;
  }
  /**
   * 
   * @param host
   */
  public void setHost(String host) {
    this.host = host;
  }
  public int getPort() {
      return port;
  }
  public void setPort(int port) {
      this.port = port;
  }
  public String getContextPath() {
      return contextPath;
  }
  public void setContextPath(String contextPath) {
      this.contextPath = contextPath;
  }
  public String getStreamName() {
      return streamName;
  }
  public void setStreamName(String streamName) {
      this.streamName = streamName;
  }
  public ConcurrentLinkedQueue<MediaPacket> getPackets() {
    return packets;
  }
  public ClientHandler getClient() {
  	return this.handler;
  }
  public void setClient(ClientHandler ch) {
  	this.handler = ch;
  }
  
  /**
   * Test harness: runs the client on a CameraRunTask thread and polls the queue for 30000 ms,
   * printing timestamps and sleeping 5 ms when it is empty. It then stops the client and waits up
   * to 1000 ms for the thread.
   */
  public static void main(String[] args) throws IOException {
      RTSPCameraClient client = new RTSPCameraClient();
      // host port contextPath streamName, e.g. 127.0.0.1 8554 live stream1
      client.setHost(args[0]);
      client.setPort(Integer.parseInt(args[1]));
      client.setContextPath(args[2]);
      client.setStreamName(args[3]);
      Thread cameraRunTask = new Thread(new CameraRunTask(client));
      cameraRunTask.start();
      VideoData video;
      AudioData audio;
      long start = System.currentTimeMillis();
      while ((System.currentTimeMillis() - start) < 30000l) {
        MediaPacket packet = client.packets.poll();
        if (packet != null) {
          if (packet.frame instanceof VideoData) {
            video = (VideoData) packet.frame;
            System.out.println("                                     dispatch video " + video.getTimestamp());
          } else if (packet.frame instanceof AudioData) {
            audio = (AudioData) packet.frame;
            System.out.println("                                     dispatch audio " + audio.getTimestamp());
          }
        } else {
          try {
            Thread.sleep(5l);
          } catch (InterruptedException ie) {
              log.warn("Exception", ie);
              break;
          }
        }
      }
      client.stop();
      try {
        cameraRunTask.join(1000l);
      } catch (InterruptedException e) {
        log.warn("Exception", e);
      }
  }
}

/*
 * Interleaves one stream's RTMP audio, video and notify events by timestamp. addPacket copies each
 * incoming event into a fresh event with its own buffer and appends it to a per-type queue. It
 * drops video until a keyframe, and audio too before the first keyframe. take hands back the
 * queued event with the lowest timestamp, or null while an enabled track has nothing queued. take
 * also switches a track off when its media stops arriving, returning an end-of-sequence event, and
 * switches it back on once its queue holds data again.
 */
package com.veldano.rtsp.handlers;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuxMaster  {

    protected static Logger log = LoggerFactory.getLogger(MuxMaster.class);

    ConcurrentLinkedQueue<AudioData> audioQueue = new ConcurrentLinkedQueue<>();

    ConcurrentLinkedQueue<VideoData> videoQueue = new ConcurrentLinkedQueue<>();

    ConcurrentLinkedQueue<Notify> notifyQueue = new ConcurrentLinkedQueue<>();

    /**
     * This and lastVideoTime hold the wall-clock millis of the last non-header packet of their
     * track; 0 means none yet, which keeps take from timing that track out.
     */
    long lastAudioTime = 0;

    long lastVideoTime = 0;

    /**
     * Whether take currently delivers video; cleared by muteVideo or a video timeout, and set
     * again by take once video is queued.
     */
    boolean videoEnabled;

    boolean audioEnabled;

    // set from the onMetaData streaming mode: a suppressed track is not switched off when it goes quiet
    boolean supressAudio, supressVideo;

    public String streamName;

    // if we have video, must wait for keyframe to start
    private boolean awaitingKeyframe;
    /**
     * Set by discontinuity(); while set, non-header video frames are dropped until the next
     * keyframe, but unlike awaitingKeyframe it never holds back audio.
     */
    private boolean discontinuityPending;
    /**
     * Timestamp of the last event take returned; both end-of-sequence events are stamped with it.
     */
    private int lastTimestamp;



    /**
     * With video on, awaitingKeyframe starts true, so addPacket holds back both audio and
     * non-header video until the first video keyframe arrives.
     */
    public MuxMaster(boolean videoEnabled, boolean audioEnabled){
        this.videoEnabled = videoEnabled;
        this.awaitingKeyframe = videoEnabled;
        this.audioEnabled = audioEnabled;
    }

    public boolean isAudioMuted(){
        return !audioEnabled;
    }

    public boolean isVideoMuted(){
        return !videoEnabled;
    }

    /**
     * Clearing the queue matters because take re-enables a disabled track whenever its queue holds
     * anything; addPacket does not check the flag, so later packets will still unmute the track.
     */
    public void muteAudio(){
        this.audioEnabled = false;
        audioQueue.clear();
    }

    public void muteVideo(){
        this.videoEnabled = false;
        videoQueue.clear();
    }

    /**
     * Only takes effect while video is enabled; with video off the pending flag is cleared
     * instead.
     */
    public void discontinuity(){
        this.discontinuityPending = videoEnabled;
    }

    /**
     * Reads the first two payload bytes and rewinds the buffer. Sequence headers bypass the
     * keyframe wait and do not refresh the last-media time.
     */
    private boolean isSequenceHeader(IStreamPacket packet) {
        IoBuffer data = packet.getData();
        if (data != null) {
            int first = data.get() & 0xff;
            int second = data.get() & 0xff;
            data.rewind();
            // AVC keyframe config (0x17 0x00)
            if (first == 23 && second == 0)
                return true;
            // AAC config (0xaf 0x00)
            if (first == 175 && second == 0)
                return true;
        }
        return false;
    }

    public void addPacket(IEvent packet){


        if (packet instanceof VideoData){
            if (!isSequenceHeader((IStreamPacket) packet)) {
                // need to wait for a keyframe when switching video on, or wait for one
                // any time the event occurs, only go back to viewing upon IDR
                if ((discontinuityPending || awaitingKeyframe) && (((VideoData) packet).getFrameType() == VideoData.FrameType.KEYFRAME)) {
                    awaitingKeyframe = false;
                    discontinuityPending = false;
                }
                if (discontinuityPending || awaitingKeyframe) {
                    // ignore video i and p frames
                    log.debug("drop video");
                    return;
                }
            }


            // Sequence headers don't count as activity, so a track sending only headers still
            // times out in take.
            if (!isSequenceHeader((IStreamPacket) packet))
                lastVideoTime = System.currentTimeMillis();

            VideoData data  = new  VideoData();
            data.setHeader(new Header());
            data.setDataType(((VideoData) packet).getDataType());
            data.setSourceType(((VideoData) packet).getSourceType());
            data.setTimestamp(((VideoData) packet).getTimestamp());
            data.setType(((VideoData) packet).getType());
            data.setSource(((VideoData) packet).getSource());
            // Copies the remaining payload into a new direct buffer of exactly that size and flips
            // it for reading. It then rewinds the source so the caller's buffer can be read again
            // from the start.
            IoBuffer b = IoBuffer.allocate( ((VideoData) packet).getData().remaining(),true);
            b.put( ((VideoData) packet).getData());
            b.flip();
            ((VideoData) packet).getData().rewind();

            data.setData(b);
            videoQueue.add(data);


        } else if (packet instanceof AudioData){
            // Audio is gated only by the initial keyframe wait, not by a discontinuity.
            if (awaitingKeyframe && !isSequenceHeader((IStreamPacket) packet)) {
                log.debug("drop audio");
                return;
            }

            if (!isSequenceHeader((IStreamPacket) packet))
                lastAudioTime = System.currentTimeMillis();

            AudioData data = new AudioData();
            data.setHeader(new Header());
            data.setDataType(((AudioData) packet).getDataType());
            data.setSourceType(((AudioData) packet).getSourceType());
            data.setTimestamp(((AudioData) packet).getTimestamp());
            data.setType(((AudioData) packet).getType());
            data.setSource(((AudioData) packet).getSource());
            IoBuffer b = IoBuffer.allocate( ((AudioData) packet).getData().remaining(),true);
            b.put( ((AudioData) packet).getData());
            b.flip();
            ((AudioData) packet).getData().rewind();

            data.setData(b);
            audioQueue.add(data);
        } else if (packet instanceof Notify){

            Notify data = new Notify();
            data.setHeader(new Header());
            // A null action is replaced with onMetaData.
            data.setAction(((Notify) packet).getAction() == null ? "onMetaData" : ((Notify) packet).getAction());
            data.setSourceType(((Notify) packet).getSourceType());
            data.setTimestamp(((Notify) packet).getTimestamp());
            data.setType(((Notify) packet).getType());
            data.setSource(((Notify) packet).getSource());
            IoBuffer b = IoBuffer.allocate( ((Notify) packet).getData().remaining(),true);
            b.put( ((Notify) packet).getData());
            b.flip();
            ((Notify) packet).getData().rewind();

            data.setData(b);
            notifyQueue.add(data);
        }

    }


    /**
     * Returns the next event in timestamp order, an end-of-sequence event when a track times out,
     * or null while an enabled track has nothing queued, so the caller must keep polling. Per
     * track, each call does at most one of resume or timeout before choosing.
     */
    public IRTMPEvent take(){
        if (!videoEnabled && videoQueue.size() > 0) {
            log.debug("resuming video {} {}", videoQueue.peek().getTimestamp(), System.currentTimeMillis() - lastVideoTime);
            lastVideoTime = System.currentTimeMillis();
            videoEnabled = true;
        } else if (videoEnabled && !supressVideo && lastVideoTime > 0 && (System.currentTimeMillis() - lastVideoTime) > 1000){
            videoEnabled = false;
            return videoEndSequence(lastTimestamp, System.currentTimeMillis() - lastVideoTime);
        }

        if (!audioEnabled && audioQueue.size() > 0) {
            log.debug("resuming audio {}  {}", audioQueue.peek().getTimestamp(), System.currentTimeMillis() - lastAudioTime);
            lastAudioTime = System.currentTimeMillis();
            audioEnabled = true;
        } else if (audioEnabled && !supressAudio && lastAudioTime > 0 && (System.currentTimeMillis() - lastAudioTime) > 500){
            audioEnabled = false;
            return audioEndSequence(lastTimestamp, System.currentTimeMillis() - lastAudioTime);
        }

        long videoTS = Long.MAX_VALUE, audioTS =Long.MAX_VALUE, notyTS =Long.MAX_VALUE;

        if (notifyQueue.size() > 0)
            notyTS = notifyQueue.peek().getTimestamp();

        if (audioEnabled && audioQueue.size() > 0){
            audioTS = audioQueue.peek().getTimestamp();
        }


        if (videoEnabled && videoQueue.size() > 0){
            videoTS = videoQueue.peek().getTimestamp();
        }

        // An enabled track with an empty queue blocks all output, so nothing is sent ahead of a
        // track whose next timestamp is unknown. Disabled tracks stay at Long.MAX_VALUE and never
        // block.
        if (audioEnabled && audioTS == Long.MAX_VALUE)
            return null;

        if (videoEnabled && videoTS == Long.MAX_VALUE )
            return null;

        // Video wins ties, while audio must be strictly earliest. For example, video 100, audio
        // 100 and notify 100 return video; with video off, audio 200 and notify 150, audio fails
        // the strict test and the notify branch returns the notify.
        if (videoTS <= audioTS  && videoTS <= notyTS ){
            VideoData data = videoQueue.poll();
            if (data != null)
                lastTimestamp = data.getTimestamp();
            return data;
        } else if (audioTS < videoTS && audioTS < notyTS  ){
            AudioData data = audioQueue.poll();
            if (data != null)
                lastTimestamp = data.getTimestamp();
            return data;
        } else if (audioEnabled && notyTS <= audioTS){
            Notify data =  notifyQueue.poll();
            if (data !=  null)
                lastTimestamp = data.getTimestamp();
            return data;
        } else if (notyTS < Long.MAX_VALUE) {
            Notify data =  notifyQueue.poll();
            if (data !=  null)
                lastTimestamp = data.getTimestamp();
            return data;
        } else {
            log.debug("null 3  {}   {}   {}  ", notyTS, audioTS, videoTS);
        }

        return null;
    }


    /**
     * Builds a two-byte audio event on channel 1, stream 1, stamped with the given timestamp in
     * both event and header; delta is only logged.
     */
    private AudioData audioEndSequence(int timestamp, long delta) {
        log.debug("end of audio sequence {}  {}", timestamp, delta);
        byte buf[] = new byte[2];
        buf[0] = (byte) 0xaf;
        buf[1] = (byte) 0x02;
        AudioData audio = new AudioData(IoBuffer.wrap(buf));
        audio.setHeader(new Header());
        audio.getHeader().setChannelId(1);
        audio.setSourceType((byte) 0x01);
        audio.setTimestamp(timestamp);
        audio.getHeader().setTimer(timestamp);
        audio.getHeader().setStreamId(1);
        return audio;
    }

    /**
     * Works like audioEndSequence but for video; unlike the audio one, it sets no channel id.
     */
    private VideoData videoEndSequence(int timestamp, long delta) {
        log.debug("end of video sequence {}  {}", timestamp, delta);
        byte buf[] = new byte[2];
        buf[0] = (byte) 0x27;
        buf[1] = (byte) 0x02;
        VideoData video = new VideoData(IoBuffer.wrap(buf));
        video.setSourceType((byte) 0x01);
        video.setTimestamp(timestamp);
        video.setHeader(new Header());
        video.getHeader().setTimer(timestamp);
        video.getHeader().setStreamId(1);
        return video;
    }


}

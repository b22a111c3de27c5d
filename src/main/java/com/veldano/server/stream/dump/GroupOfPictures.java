package com.veldano.server.stream.dump;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.VideoCodec;
import org.red5.io.ITag;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Constants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queue of RTMP events forming one group of pictures, with the state used to decide when to flush it.
 */
public class GroupOfPictures extends ConcurrentLinkedQueue<IRTMPEvent> {

    private static Logger logger = LoggerFactory.getLogger(GroupOfPictures.class);

    private static final long serialVersionUID = 6179417796580072381L;

    // max size of GOP
    public int max = 777;

    // Indicates the content of the GOP (or GOV)
    public boolean hasVideo;

    public boolean hasAudio;

    public boolean hasMeta;

    // Latest timestamps for GOP
    public long latestTimestamp;

    public long firstTimestamp = -1;

    // The IMetaData tag for this GOP
    public ITag metatag;

    private long duration;

    public int audioCodecId;

    public int videoCodecId = -1;

    // state of the last video packet: 0 none, 1 non-keyframe, 5 AVC keyframe, 7 AVC codec config
    public int lvt = 0;

    public boolean needAudioConfig;

    public boolean hasAudioConfig;

    public boolean needsVideoConfig;

    public boolean hasVideoConfig;

    public boolean hasVSlice; // store for use in non-codec case

    public boolean firstGop = true;

    public boolean didWriteAudConfiguration;

    public boolean didWriteVidConfiguration;

    private final static RTMPEventComparator timestampComparator = new RTMPEventComparator();

    public GroupOfPictures() {

    }

    public GroupOfPictures(int max) {
        this.max = max;
    }

    public boolean canConsume(IRTMPEvent event) {
        if (event instanceof VideoData) {
            VideoData video = ((VideoData) event);
            if (video.isConfig()) {
                return true;
            }
            if (video.getFrameType() == FrameType.KEYFRAME) {
                // always consume video keyframes
                return true;
            }
            if (!hasVideo && firstGop) {
                // no video seen yet in the first group, skip non-keyframes
                logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), video.getTimestamp());
                return false;
            }
        } else {
            if (event instanceof AudioData) {
                AudioData aac = ((AudioData) event);
                if (aac.isConfig()) {
                }
            }
        }
        return true;
    }

    /**
     * Check for splitting code flush
     *
     * @param event
     * @return
     */
    public boolean flushOn(IRTMPEvent event) {
        boolean flush = false;
        // get data type
        byte dataType = event.getDataType();
        IoBuffer buffer = null;
        if (event instanceof VideoData) {
            buffer = ((VideoData) event).getData();
        }
        if (event instanceof AudioData) {
            buffer = ((AudioData) event).getData();
        }
        if (event instanceof Notify) {
            buffer = ((Notify) event).getData();
        }
        if (buffer == null || buffer.remaining() < 2) {
            // missing or too short data
            return false;
        }
        // buffer has at least 2 bytes
        byte[] tmp = new byte[2];
        buffer.get(tmp); // get 2 bytes, we want to check video frame and codec
        buffer.rewind();
        if (dataType == Constants.TYPE_STREAM_METADATA) {
            // flush if we have neither audio nor video and duration > 10s
            if (!(hasAudio || hasVideo) && duration > 10000) {
                // set a flush vote
                flush = true;
            }
        } else {
            if (dataType == Constants.TYPE_AUDIO_DATA) {
                if (!hasVideo && duration > 10000) {
                    // set a flush vote
                    flush = true;
                }
            } else {
                if (dataType == Constants.TYPE_VIDEO_DATA) {
                    if (videoCodecId == -1) {
                        videoCodecId = tmp[0] & 0xff & 0x0f;
                    }
                    // must at least be 2 in order to tell if its a keyframe
                    int frameType = (tmp[0] & 0xff & 0xf0) >> 4;
                    if (frameType == 1) {
                        // keyframe
                        if (videoCodecId == VideoCodec.AVC.getId()) {
                            // this is an AVC packet
                            if (tmp[1] == 0) {
                                // AVC codec config
                                flush = true;
                            } else {
                                // flush unless the last video packet was an AVC keyframe or codec config
                                if (lvt != 7 && lvt <= 1) {
                                    flush = true;
                                }
                            }
                        } else {
                            flush = true; // flush immediately on non-AVC keyframes
                        }
                    }
                }
            }
        }
        return flush;
    }

    @Override
    public boolean add(IRTMPEvent packet) {
        if (firstTimestamp == -1) {
            // set the first packet timestamp
            firstTimestamp = (packet.getTimestamp() & 0xFFFFFFFFL);
        } else if ((packet.getTimestamp() & 0xFFFFFFFFL) < firstTimestamp) {
            // check for the first timestamp
            firstTimestamp = (packet.getTimestamp() & 0xFFFFFFFFL);
        }
        if ((packet.getTimestamp() & 0xFFFFFFFFL) > latestTimestamp) {
            // set the latest timestamp
            latestTimestamp = packet.getTimestamp();
        }
        duration =  latestTimestamp - firstTimestamp;
        // get data type
        byte dataType = packet.getDataType();
        IoBuffer data = null;
        int bufLen = 2;
        if (packet instanceof VideoData) {
            data = ((VideoData) packet).getData();
        } else if (packet instanceof AudioData) {
            data = ((AudioData) packet).getData();
        } else if (packet instanceof Notify) {
            data = ((Notify) packet).getData();
        }
        if (data == null) {
            // prevent NPE from below
            return false;
        }
        if (data.remaining() < 2) {
            bufLen = data.remaining();
            if (bufLen == 0) {
                // zero length data is not added
                return false;
            }
        }
        byte[] tmp = new byte[bufLen];
        data.get(tmp); // get up to 2 bytes, we want to check video frame and codec
        data.rewind();
        switch (dataType) {
            case Constants.TYPE_STREAM_METADATA:
                hasMeta = true;
                break;
            case Constants.TYPE_AUDIO_DATA:
                audioCodecId = (tmp[0] & 0xff & 0xf0) >> 4;
                if (!hasAudio) {
                    hasAudio = true;
                }
                if (audioCodecId == 10) {
                    needAudioConfig = true;
                    if (tmp[1] == 0) {
                        hasAudioConfig = true;
                        if (!didWriteAudConfiguration) {
                            logger.debug(GroupOfPictures$RTMPEvent.decryptString(""));
                        }
                    }
                }
                break;
            case Constants.TYPE_VIDEO_DATA:
                // must at least be 2 in order to tell if its a keyframe
                int frameType = tmp[0] & 0xff;
                if (videoCodecId == -1) {
                    videoCodecId = frameType & 0x0f;
                }
                if (!hasVideo) {
                    hasVideo = true;
                }
                int videoFrameType = (frameType & 0xf0) >> 4;
                if (videoFrameType == 1) {
                    // keyframe
                    if ((frameType & 0x0f) == VideoCodec.AVC.getId()) {
                        // this is an AVC packet
                        if (tmp[1] == 0) {
                            // AVC codec config
                            if (!didWriteVidConfiguration) {
                                logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), latestTimestamp);
                            }
                            hasVideoConfig = true;
                            lvt = 7;
                        } else {
                            // AVC keyframe
                            lvt = 5;
                            needsVideoConfig = true;
                        }
                    } else {
                        // non-AVC keyframe
                        needsVideoConfig = false;
                    }
                } else {
                    hasVSlice = true;
                    lvt = 1;
                }
                break;
            default:
                break;
        }
        return super.add(packet);
    }


    public void flushed(boolean wrote) {
        if (wrote && hasVideoConfig) {
            // the video config has been written once
            didWriteVidConfiguration = true;
        }
        if (wrote && hasAudioConfig) {
            // the audio config has been written once
            didWriteAudConfiguration = true;
        }
        needsVideoConfig = false;
        needAudioConfig = false;
        hasAudioConfig = false;
        hasVideoConfig = false;
        firstTimestamp = -1;
        latestTimestamp = 0;
        hasAudio = false;
        hasVideo = false;
        duration = 0;
        lvt = 0;
        hasVSlice = false;

        firstGop = false;
    }

    public long getDuration() {
        return duration;
    }

    private void logPacket(IRTMPEvent packet) {
        if (packet.getObject() instanceof VideoData) {
            VideoData video = (VideoData) packet;
            logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), video.isConfig(), video.getTimestamp());
        }
        if (packet.getObject() instanceof AudioData) {
            AudioData audio = (AudioData) packet;
            logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), audio.isConfig(), audio.getTimestamp());
        }
    }

    public void trimTo(long timestamp) {
        logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), timestamp);
        List<IRTMPEvent> toRemove = stream().filter(lessThan(timestamp)).collect(Collectors.toList());
        removeAll(toRemove);

        if (logger.isDebugEnabled()) {
            toRemove.forEach(packet -> {
                logPacket(packet);
            });
        }
        hasAudioConfig = false;
        firstTimestamp = timestamp;
    }

    public void truncateFrom(long timestamp) {
        logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), timestamp);
        List<IRTMPEvent> toRemove = stream().filter(p -> (p.getTimestamp() & 0xFFFFFFFFL) > timestamp).collect(Collectors.toList());
        removeAll(toRemove);
        if (logger.isDebugEnabled()) {
            toRemove.forEach(packet -> {
                logPacket(packet);
            });
        }
        latestTimestamp = timestamp;
    }


    public void drainAll(IStreamListener listener, IBroadcastStream stream) {
        logger.debug(GroupOfPictures$RTMPEvent.decryptString(""));
        List<IRTMPEvent> toSend = new ArrayList<IRTMPEvent>();
        toSend.addAll(this);
        clear();
        Collections.sort(toSend, timestampComparator);
        toSend.forEach(packet -> {
            listener.packetReceived(stream, (IStreamPacket) packet);
        });
    }

    public void drainTo(IStreamListener listener, int timestamp, IBroadcastStream stream) {
        logger.debug(GroupOfPictures$RTMPEvent.decryptString(""), timestamp);
        List<IRTMPEvent> toSend = stream().filter(lessThan(timestamp)).collect(Collectors.toList());
        removeAll(toSend);
        if (logger.isDebugEnabled()) {
            toSend.forEach(packet -> {
                logPacket(packet);
            });
        }
        Collections.sort(toSend, timestampComparator);
        toSend.forEach(packet -> {
            listener.packetReceived(stream, (IStreamPacket) packet);
        });
    }

    public static Predicate<IRTMPEvent> lessThan(int time) {
        return p -> ((p.getTimestamp() - time) & 0xFFFFFFFFL) > Integer.MAX_VALUE;
    }

    public static Predicate<IRTMPEvent> lessThan(long time) {
        return p -> ((p.getTimestamp() - time) & 0xFFFFFFFFL) > Integer.MAX_VALUE;
    }

}

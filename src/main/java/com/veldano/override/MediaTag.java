/*
 * Holds one ImmutableTag plus flags saying whether it carries video or audio, whether it is a
 * codec config packet, and whether a video frame is a keyframe, all read from the stream data once
 * at construction. Equality and hashing use only data type and timestamp, so tags with equal type
 * and timestamp but different bodies are equal. After clear() the tag is null: hasTag() turns
 * false, getTag() returns null, and getTimestamp, getDataType, hashCode and equals throw
 * NullPointerException.
 */
package com.veldano.override;

import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.stream.IStreamData;
import org.red5.server.stream.consumer.ImmutableTag;

final class MediaTag {

  ImmutableTag tag;

  boolean video;

  boolean audio;

  boolean config;

  private boolean keyframe;

  /**
   * Builds a tag with no body; every flag stays false.
   */
  MediaTag(int timestamp, byte dataType) {
    tag = ImmutableTag.build(dataType, timestamp);
  }

  MediaTag(int timestamp, byte dataType, IStreamData<?> data) {
    tag = ImmutableTag.build(dataType, timestamp, data.getData());
    //determine if the media is audio or video
    if (data instanceof VideoData) {
      video = true;
      config = ((VideoData) data).isConfig();
      // Config video never counts as a keyframe, since the frame type is read only for non-config
      // frames.
      if (!config) {
        //check for a keyframe
        keyframe = ((VideoData) data).getFrameType() == FrameType.KEYFRAME;
      }
    } else if (data instanceof AudioData) {
      audio = true;
      config = ((AudioData) data).isConfig();
    }
  }

  public int getTimestamp() {
    return tag.getTimestamp();
  }

  public byte getDataType() {
    return tag.getDataType();
  }

  public ImmutableTag getTag() {
    return tag;
  }

  public boolean isVideo() {
    return video;
  }

  public boolean isAudio() {
    return audio;
  }

  public boolean isConfig2() {
    return config;
  }

  public boolean isKeyFrame() {
    return keyframe;
  }

  public boolean hasTag() {
    return tag != null;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + tag.getDataType();
    result = prime * result + tag.getTimestamp();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    MediaTag other = (MediaTag) obj;
    if (tag.getDataType() != other.getDataType()) {
      return false;
    }
    if (tag.getTimestamp() != other.getTimestamp()) {
      return false;
    }
    return true;
  }

  /**
   * Drops the reference to the tag
   */
  public void clear() {
    tag = null;
  }
}

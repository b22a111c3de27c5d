package com.veldano.override;

import java.util.Comparator;

import org.red5.codec.AudioCodec;
import org.red5.codec.VideoCodec;
import org.red5.io.IoConstants;

/**
 * Compares two tags and determines which one is the greater.
 * 
 *
 */
final class TagComparator implements Comparator {

  TagComparator() {
    // nothing to initialize / construct

  }

  public int compareTags(MediaTag o1, MediaTag o2) {
    int ret = 0;
    byte aType = o1.tag.getDataType();
    if (aType == o2.tag.getDataType()) {
      byte[] body1Buf = o1.tag.getBody().array();
      byte[] body2Buf = o2.tag.getBody().array();
      // now compare bodies
      if (aType == IoConstants.TYPE_AUDIO) {
        if (body1Buf.length > 0 && body2Buf.length > 0) {
          int o1flags = body1Buf[0] & 0xff;
          int flags = (o1flags & 0xf0) >> 4; // 1010 1111 & 1111 0000 = 1010 0000 >> 4 = 1010
          if (flags == AudioCodec.AAC.getId()) {
            // do the special checks for aac audio
            if (body1Buf[1] == 0x00 && body2Buf[1] != 0x00) {
              ret = -1;
            } else if (body1Buf[1] != 0x00 && body2Buf[1] == 0x00) {
              ret = 1;
            }
          }
        }
      } else if (aType == IoConstants.TYPE_VIDEO && body1Buf.length > 1 && body2Buf.length > 1) {
        int o1flags = body1Buf[0] & 0xff;
        // determine if the video is h.264
        int flags = o1flags & 0xf; // 1010 1111 & 0000 1111 = 0000 1111
        if (flags == VideoCodec.AVC.getId()) {
          // do the special checks for avc video
          if (body1Buf[1] == 0x00 && body2Buf[1] != 0x00) {
            ret = -1;
          } else if (body1Buf[1] != 0x00 && body2Buf[1] == 0x00) {
            ret = 1;
          }
        }
      }
      // do the normal timestamp check to finish off
      if (o1.tag.getTimestamp() > o2.tag.getTimestamp()) {
        ret += 1;
      } else if (o1.tag.getTimestamp() < o2.tag.getTimestamp()) {
        ret -= 1;
      }
    } else {
      // streams don't match
      if (o1.tag.getTimestamp() > o2.tag.getTimestamp()) {
        ret = 1;
      } else if (o1.tag.getTimestamp() < o2.tag.getTimestamp()) {
        ret = -1;
      }
    }
    return ret;
  }

  @Override
  public int compare(Object o, Object o1) {
    return compareTags((MediaTag) o, (MediaTag) o1);
  }
}

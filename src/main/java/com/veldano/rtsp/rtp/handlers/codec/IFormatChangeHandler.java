/*
 * Callback invoked by H264.addData through resetVid when an AVC sequence header arrives.
 */
package com.veldano.rtsp.rtp.handlers.codec;

public interface IFormatChangeHandler {
  void resetVid();
}

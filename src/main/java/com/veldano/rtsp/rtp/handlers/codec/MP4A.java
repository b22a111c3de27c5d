/*
 * Inherits all behaviour from AAC, declaring no members of its own.
 */
package com.veldano.rtsp.rtp.handlers.codec;

public class MP4A extends AAC {
  
}

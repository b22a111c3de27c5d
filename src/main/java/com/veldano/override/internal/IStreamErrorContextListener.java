/*
 * Defines a callback for stream error events, each event code being a distinct bit value,
 * delivered with the affected stream and a statistics array.
 */
package com.veldano.override.internal;

import com.veldano.override.IProStream;

public interface IStreamErrorContextListener {

    public static final int VIDEO_DECODE_RESUME = 0x01;

    public static final int VIDEO_PACKET_ERROR = 0x02;

    public static final int VIDEO_DECODE_ERROR = 0x04;

    public static final int AUDIO_PACKET_ERROR = 0x08;


    public void processStreamErrorContextEvent(IProStream proStream, int eventCode, Object[] stats);
}

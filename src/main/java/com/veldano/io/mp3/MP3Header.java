/*
 * getRawBytes returns a new 32-byte, zero-filled array on each call.
 */
package com.veldano.io.mp3;

public class MP3Header {
    public byte[] getRawBytes()
    {
        return new byte[32];
    }

}

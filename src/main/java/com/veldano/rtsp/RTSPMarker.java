package com.veldano.rtsp;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * A message that can report its full size and write itself to a buffer.
 */
public interface RTSPMarker {  

    /** 
     * Return full message size, header and body
     * 
     * @return  Message size
     */
    public int getSize();

    /** 
     * Serialize message to byte buffer
     * 
     * @param buf  Byte buffer for shared use
     * @throws IOException  Produced on write errors
     */
    public void serialize(IoBuffer buf) throws IOException;
    
}

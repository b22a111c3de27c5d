package com.veldano.rtsp;

import com.veldano.rtsp.request.RTSPRequestException;

/**
 * Interface for basic methods used for RTSPMessage lines
 * 
 *
 */
public interface RTSPMessageLine {
    
    /**
     * Takes the incoming RTSP message line and parses it.
     * @param requestLine the RTSP input line to be parsed
     * @param pos the position to start parsing from
     * @throws RTSPRequestException thrown if invalid RTSP request is received
     */
    public void parse(String requestLine, int pos) throws RTSPRequestException;

    
}

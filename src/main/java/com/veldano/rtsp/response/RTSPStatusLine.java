/*
 * Holds the first line of an RTSP response as three text fields, filled either by the constructor
 * or by parse, which splits the raw line. toString joins the fields with single spaces, and a
 * field that was never set prints as "null".
 */
package com.veldano.rtsp.response;

import com.veldano.rtsp.RTSPMessageLine;
import com.veldano.rtsp.request.RTSPRequestException;

public class RTSPStatusLine implements RTSPMessageLine {

    private String protocolVersion;
    private String statusCode;
    private String reasonPhrase;
    private String rawLine;

    public RTSPStatusLine(String protocolVersion, String statusCode, String reasonPhrase) {
        this.protocolVersion = protocolVersion;
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public RTSPStatusLine() {

    }

    @Override
    public String toString() {
        return this.protocolVersion + " " + this.statusCode + " " + this.reasonPhrase;
    }

    /**
     * @see com.veldano.rtsp.RTSPMessageLine#parse(String, int)
     */
    @Override
    public void parse(String line, int linePosition) throws RTSPRequestException {
        // The raw line is kept alongside the parsed fields.
        this.rawLine = line;

        // the reason phrase may itself contain spaces
        String[] fragments = this.rawLine.split(" ", 3);

        // Any fragment that is absent leaves the previous value in place. For example, "RTSP/1.0
        // 200" sets only the version and the code.
        if (fragments.length > 0) this.protocolVersion = fragments[0];
        if (fragments.length > 1) this.statusCode = fragments[1];
        if (fragments.length > 2) this.reasonPhrase = fragments[2];
    }


}

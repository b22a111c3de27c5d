package com.veldano.rtsp.response;

import com.veldano.rtsp.request.RTSPRequestException;

import java.util.HashMap;

/**
 * Holds the header fields of one RTSP message, keyed by the text before each line's first colon;
 * later lines with the same name replace earlier ones.
 */
public class RTSPMessageHeader {

    public String field;
    public Object value;

    HashMap<String, String> headers = new HashMap<String, String>();

    @Override
    public String toString() {
        return headers.toString();
    }

    /**
     * <p>
     * Parse the header lines and mapping the fields in the headers
     * fields HashMap item.
     * </p>
     *
     * @param lines
     * @throws RTSPRequestException
     */
    public void parse(String[] lines) throws RTSPRequestException {
        // Every line must contain a colon, otherwise framgent[1] is out of range; names and values
        // keep any surrounding spaces.
        for (int i = 0; i < lines.length; i++) {
            // only the first colon separates name and value; values such as URLs may contain more
            String[] framgent = lines[i].split(":", 2);
            headers.put(framgent[0], framgent[1]);
        }
    }

    /**
     * Returns null when the key was never parsed; lookup is case-sensitive and must match the name
     * exactly as it appeared.
     */
    public Object get(String key) {
        if (this.headers != null) {
            return this.headers.get(key);
        }
        return null;
    }


}

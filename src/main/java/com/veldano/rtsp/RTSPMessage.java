package com.veldano.rtsp;

import com.veldano.rtsp.request.RTSPRequestException;
import com.veldano.rtsp.request.RTSPRequestLine;
import com.veldano.rtsp.response.RTSPStatusLine;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.Red5;
import org.slf4j.Logger;

/**
 * A class used to create RTSP Messages for the Request and Respoonse
 * 
 *
 */
public class RTSPMessage implements RTSPMarker {

    public static Logger log = Red5LoggerFactory.getLogger(RTSPMessage.class, "veldano");

    private static final String CRLF = "\r\n";

    private RTSPMessageLine startLine;
    private String messageBody;

    private MessageType messageType;
    /**
     * LinkedHashMap keeps insertion order, so toString writes headers in the order they were
     * parsed or added. The field is package-visible so the decoder reads it directly.
     */
    Map<String, Object> headers = new LinkedHashMap<String, Object>();


    private String rawString;

    public String getRawString() {
      return rawString;
    }

    /** Types of messages. */
    public static enum MessageType {
        REQUEST, RESPONSE
    }

    /**
     * Class constructor.
     * 
     * @param messageType
     *            the message type, it can be a REQUEST or RESPONSE
     */
    public RTSPMessage(MessageType messageType) {
        this.messageType = messageType;

        // The start line defaults to a request line even for RESPONSE messages until parse or
        // setStatusLine replaces it, so getStatusLine returns null before then.
        startLine = new RTSPRequestLine();
    }

    /**
     * Returns the message body.
     * 
     * @return message body
     */
    public String getMessageBody() {
        return messageBody;
    }

    /**
     * Set a message body.
     * 
     * @param messageBody
     *            a message body as string.
     */
    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }

    /**
     * Returns the list of headers.
     * 
     * @return list of headers
     */
    public Map<String, Object> getHeaders() {
        return headers;
    }

    /**
     * Adds a new header.
     * 
     * @param name name of the header
     * @param value value of the header
     */
    public void addHeader(String name, Object value) {
    	
        // A header with the same name replaces the earlier one. Names are case-sensitive, so
        // "CSeq" and "cseq" are kept as separate headers.
        headers.put(name, value);
    }

    /**
     * Parses the RTSP message trimming the white spaces.
     * 
     * @param data
     * @param pos
     * @throws RTSPRequestException
     *             Exception that is thrown when invalid rtsp reques is recieved
     */
    public void parse(String data, int pos) throws RTSPRequestException {
    	this.rawString = data;
        String[] lines = null;

        //check for a seperator between body and headers \r\n\r\n
        if (data.indexOf("\r\n\r\n") > -1) {
            log.debug("Message formated with return and new line. {}", data);
            lines = data.split("\r\n\r\n");
        }
        else if (data.indexOf("\n\n") > -1) {
            log.debug("Message formated with  new lines only. {}", data);
            lines = data.split("\n\n");

        } else {
            log.debug("Message format unhandled . {}", data);
            lines = new String[]{data};
        }

        // Without a blank line the body keeps its current value, which is null on a new message.
        if (lines.length > 1) {
            this.setMessageBody(lines[1]);
        }
       
        // The header block is split into lines on CRLF or a bare LF.
        lines = lines[0].split("\r?\n");

        if (this.messageType == MessageType.REQUEST) {
            startLine = new RTSPRequestLine();
            // A first line that is the literal text "null" skips request-line parsing and keeps a
            // fresh, unparsed request line.
            if(!lines[0].equals("null")){
                startLine.parse(lines[0], 0);
            }

        } else {
            startLine = new RTSPStatusLine();
            startLine.parse(lines[0], 0);
        }
        //Pull off the request or status line
        String[] tmp = ArrayUtils.subarray(lines,1,lines.length);
            //Parse out headers
        if (tmp.length > 0) {
            for (int i = 0; i < tmp.length; i++) {
                // The limit of 2 keeps colons inside the value, so "X: a:b" stores "a:b". Lines
                // without a colon are skipped.
                String[] kv = tmp[i].split(":", 2);
                if (kv.length < 2) {
                    log.debug("Ignoring header line without separator: {}", tmp[i]);
                    continue;
                }
                addHeader(StringUtils.strip(kv[0]), StringUtils.strip(kv[1]));
                // A "Type" header is also copied onto the thread's current connection as
                // "record.type", but only when such a connection is set.
                if(StringUtils.strip(kv[0]).equals("Type")){
                    if(Red5.getConnectionLocal() != null){
                        Red5.getConnectionLocal().setAttribute("record.type", StringUtils.strip(kv[1]));
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    public String toString() {
        // Rebuilds the text from the start line, headers and body, and stores it in rawString,
        // replacing the text kept by parse.
        StringBuffer requestString = new StringBuffer();
        requestString.append(startLine);
        requestString.append(CRLF);
        if (!this.getHeaders().isEmpty()) {
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                requestString.append(entry.getKey());
                requestString.append(": ");
                requestString.append(entry.getValue());
                requestString.append(CRLF);
            }
        }
        requestString.append(CRLF);
        // A null or empty body leaves the message ending with the blank line after the headers.
        if (this.getMessageBody() != null && !this.getMessageBody().equals("")) {
            requestString.append(messageBody);
        }
        rawString = requestString.toString();
        return rawString;
    }

    public void setRequestLine(RTSPRequestLine line) {
        this.startLine = line;
    }

    public RTSPRequestLine getRequestLine() {
        // Throws ClassCastException when the start line is a status line.
        return (RTSPRequestLine) startLine;
    }

    public void setStatusLine(RTSPStatusLine line) {
        this.startLine = line;
    }

    public RTSPStatusLine getStatusLine() {
        if (startLine instanceof RTSPStatusLine) {
            return (RTSPStatusLine) startLine;
        }
        return null;
    }

    @Override
    public void serialize(IoBuffer buffer) throws IOException {

    }

    @Override
    public int getSize() {
        // Returns the size in bytes of toString() in the default charset. The text is rebuilt on
        // every call, which also overwrites rawString.
        return this.toString().getBytes().length;
    }
}

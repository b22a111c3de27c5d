/*
 * Decodes RTCP data on the server side for MINA by emptying each accumulated buffer and emitting
 * no messages. It also offers helpers that widen signed values to their unsigned range.
 */
package com.veldano.rtsp.rtcp.handlers;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class RTCPServerProtocolDecoder extends CumulativeProtocolDecoder {


    private static Logger log = Red5LoggerFactory.getLogger(RTCPServerProtocolDecoder.class, "veldano"); // initialize logger

    public RTCPServerProtocolDecoder() {
    }

    @Override
    public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
        log.debug("rtcp finish Decode");


    }

    @Override
    public void dispose(IoSession session) throws Exception {
        log.debug("dispose");
    }

    @Override
    protected boolean doDecode(IoSession session, IoBuffer in,
                               ProtocolDecoderOutput out) throws Exception {

        while (in.remaining() > 0) {
            in.get();
        }
        // Returning true asks the cumulative decoder to call again while data remains. Because the
        // buffer is already empty, decoding stops there.
        return Boolean.TRUE;
    }

    public static long getUnsignedInt(int x) {
        // The value is widened without sign extension, so -1 becomes 4294967295.
        return x & 0x00000000ffffffffL;
    }

    public static int getUnsignedShort(short x) {
        // For example, a short of -1 becomes 65535.
        return x & 0x0000ffff;
    }

}

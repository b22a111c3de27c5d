package com.veldano.rtsp.srtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.junit.Test;

public class SRTPToolsTest {

    private static SRTPKeys keys() {
        // 30 bytes are a 128-bit master key plus a 112-bit master salt, non-zero and differing
        // byte by byte.
        byte[] master = new byte[30];
        for (int i = 0; i < master.length; i++) {
            master[i] = (byte) (i * 7 + 1);
        }
        SRTPKeys keys = new SRTPKeys();
        keys.setMasters(master);
        keys.streamCipherType = SRTPKeys.CryptoSuite.AESCM128;
        keys.streamAuthType = SRTPKeys.CryptoSuite.HMACSHA132;
        return keys;
    }

    /**
     * Bytes from index 2 on hold their index, so sequence number, timestamp, SSRC and payload are
     * all non-zero.
     */
    private static byte[] rtp(int payloadType, int payloadLength) {
        byte[] pkt = new byte[12 + payloadLength];
        pkt[0] = (byte) 0x80;
        pkt[1] = (byte) payloadType;
        for (int i = 2; i < pkt.length; i++) {
            pkt[i] = (byte) i;
        }
        return pkt;
    }

    @Test
    public void protectsThenUnprotectsAndRefusesATamperedPacket() {
        SRTPKeys keys = keys();
        byte[] plain = rtp(96, 40);

        byte[] srtp = SRTPTools.encryptPacket(plain, keys);
        // HMAC-SHA1-32 appends a 4-byte tag; the 12-byte header stays in the clear while the
        // payload is encrypted.
        assertEquals(plain.length + 4, srtp.length);
        assertArrayEquals(Arrays.copyOf(plain, 12), Arrays.copyOf(srtp, 12));
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 12, plain.length), Arrays.copyOfRange(srtp, 12, plain.length)));

        assertArrayEquals(plain, SRTPTools.decryptPacket(srtp, keys));

        // Flipping one payload bit breaks the tag, so decryption gives null.
        srtp[20] ^= 1;
        assertNull(SRTPTools.decryptPacket(srtp, keys));
    }

    @Test
    public void wrapperProtectsInterleavedRtpFramesOnly() {
        List<Object> written = new ArrayList<>();
        // Records the first argument of every call and returns null, so only methods with object
        // or void results may be called on it.
        IoSession session = (IoSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IoSession.class },
                (proxy, method, args) -> {
                    written.add(args[0]);
                    return null;
                });
        IoSessionSRTPWrapper wrapper = new IoSessionSRTPWrapper(session, keys());
        byte[] plain = rtp(96, 20);
        // An interleaved frame is '$', channel, 16-bit length, packet. Channel 0 gets protected;
        // channel 1 must reach the session as the same object.
        IoBuffer frame = IoBuffer.allocate(4 + plain.length).put((byte) '$').put((byte) 0).putShort((short) plain.length).put(plain).flip();
        byte[] rtcp = rtp(200, 20);
        IoBuffer rtcpFrame = IoBuffer.allocate(4 + rtcp.length).put((byte) '$').put((byte) 1).putShort((short) rtcp.length).put(rtcp).flip();

        wrapper.write(frame);
        wrapper.write(rtcpFrame);

        IoBuffer out = (IoBuffer) written.get(0);
        assertEquals('$', out.get());
        assertEquals(0, out.get());
        // The length is read back from the frame, since protection adds the 4-byte tag.
        byte[] srtp = new byte[out.getUnsignedShort()];
        out.get(srtp);
        // Fresh keys() decrypt it because the same master gives the same session keys.
        assertArrayEquals(plain, SRTPTools.decryptPacket(srtp, keys()));
        assertSame(rtcpFrame, written.get(1));
    }
}

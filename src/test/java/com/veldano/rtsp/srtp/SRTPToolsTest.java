/*
 * Checks SRTPTools packet protection with AES counter mode and a 32-bit HMAC-SHA1 tag. A packet is
 * round-tripped under a fixed master key and salt, and one flipped bit must make decryptPacket
 * return null. Two packets are rebuilt by hand with the JDK's AES and HMAC from the session keys
 * of the specification's derivation example. Encryption without a tag is checked too. Last,
 * IoSessionSRTPWrapper must encrypt RTP on interleaved channel 0 and pass the channel 1 frame on
 * as the same buffer.
 */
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
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class SRTPToolsTest {

    /**
     * Thirty bytes, the size of an AES-128 master key plus salt, each set to i*7+1.
     */
    private static SRTPKeys keys() {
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
     * 0x80 is RTP version 2 without padding, extension or CSRCs, so the header is exactly 12
     * bytes. Every later byte equals its index: sequence number 0x0203, timestamp 04 05 06 07,
     * SSRC 08 09 0A 0B.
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
        // The protected packet is the RTP packet plus a 4-byte tag; the 12-byte header stays in
        // the clear while the payload changes.
        assertEquals(plain.length + 4, srtp.length);
        assertArrayEquals(Arrays.copyOf(plain, 12), Arrays.copyOf(srtp, 12));
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 12, plain.length), Arrays.copyOfRange(srtp, 12, plain.length)));

        assertArrayEquals(plain, SRTPTools.decryptPacket(srtp, keys));

        // Index 20 lies in the encrypted payload; one flipped bit must fail authentication, which
        // decryptPacket signals with null.
        srtp[20] ^= 1;
        assertNull(SRTPTools.decryptPacket(srtp, keys));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    @Test
    public void protectsAsTheStandardDerivesAndCountsEachPacket() throws Exception {
        // master key and salt of the SRTP specification's key derivation example, and the session keys it gives
        SRTPKeys keys = new SRTPKeys();
        keys.setMasters(hex("E1F97A0D3E018BE0D64FA32C06DE4139" + "0EC675AD498AFEEBB6960B3AABE6"));
        keys.streamCipherType = SRTPKeys.CryptoSuite.AESCM128;
        keys.streamAuthType = SRTPKeys.CryptoSuite.HMACSHA132;
        // ECB on a single 16-byte block with no padding gives the raw AES output used as
        // counter-mode key stream.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex("C68F6A88ABBDE30D49907B1B13300BA6"), "AES"));
        Mac hmac = Mac.getInstance("HmacSHA1");
        hmac.init(new SecretKeySpec(hex("CEE518CD1F5209C74600F8D3EB46D8F445A83CD5"), "HmacSHA1"));

        byte[] first = rtp(96, 40);
        byte[] second = rtp(96, 40);
        // The second packet differs only in its sequence number, 0x0203 to 0x0204, so its counter
        // blocks and key stream differ from the first's.
        second[3]++;
        for (byte[] plain : Arrays.asList(first, second)) {
            // Counter block: the 14-byte session salt zero-padded to 16 bytes, XORed with the SSRC
            // at bytes 4-7 and the sequence number at bytes 12-13. Bytes 8-11 keep the salt
            // because the rollover counter is 0.
            byte[] iv = Arrays.copyOf(hex("30CBBC08863D8C85D49DB34A9AE1"), 16);
            for (int i = 0; i < 4; i++) {
                iv[4 + i] ^= plain[8 + i];
            }
            iv[12] ^= plain[2];
            iv[13] ^= plain[3];
            byte[] expected = Arrays.copyOf(plain, plain.length + 4);
            // 40 payload bytes need three blocks, two full and 8 bytes of the third; bytes 14 and
            // 15 are zero from the padding, so byte 15 alone carries the block number.
            for (int block = 0; block * 16 < 40; block++) {
                iv[15] = (byte) block;
                byte[] keyStream = aes.doFinal(iv);
                for (int i = 0; i < 16 && block * 16 + i < 40; i++) {
                    expected[12 + block * 16 + i] ^= keyStream[i];
                }
            }
            // The tag is HMAC-SHA1 over the protected packet followed by a zero 4-byte rollover
            // counter, cut to its first 4 bytes. doFinal resets the Mac for the next packet.
            hmac.update(expected, 0, plain.length);
            System.arraycopy(hmac.doFinal(new byte[4]), 0, expected, plain.length, 4);
            assertArrayEquals(expected, SRTPTools.encryptPacket(plain, keys));
        }
    }

    @Test
    public void encryptsWithoutAnAuthenticationTag() {
        SRTPKeys keys = keys();
        // With authentication set to NONE no tag is appended; only the changed payload and the
        // round trip are checked.
        keys.streamAuthType = SRTPKeys.CryptoSuite.NONE;
        byte[] plain = rtp(96, 20);
        byte[] srtp = SRTPTools.encryptPacket(plain, keys);
        assertFalse(Arrays.equals(Arrays.copyOfRange(plain, 12, plain.length), Arrays.copyOfRange(srtp, 12, plain.length)));
        assertArrayEquals(plain, SRTPTools.decryptPacket(srtp, keys));
    }

    @Test
    public void wrapperProtectsInterleavedRtpFramesOnly() {
        List<Object> written = new ArrayList<>();
        // Dynamic proxy that records the first argument of any call and returns null, so the
        // writes appear in order in written.
        IoSession session = (IoSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IoSession.class },
                (proxy, method, args) -> {
                    written.add(args[0]);
                    return null;
                });
        IoSessionSRTPWrapper wrapper = new IoSessionSRTPWrapper(session, keys());
        byte[] plain = rtp(96, 20);
        // RTSP interleaved frame: '$', a channel byte, a 16-bit big-endian length, then the
        // packet.
        IoBuffer frame = IoBuffer.allocate(4 + plain.length).put((byte) '$').put((byte) 0).putShort((short) plain.length).put(plain).flip();
        byte[] rtcp = rtp(200, 20);
        // The channel 1 frame carries a packet of type 200, the RTCP sender-report type.
        IoBuffer rtcpFrame = IoBuffer.allocate(4 + rtcp.length).put((byte) '$').put((byte) 1).putShort((short) rtcp.length).put(rtcp).flip();

        wrapper.write(frame);
        wrapper.write(rtcpFrame);

        // The first write is a rebuilt channel 0 frame whose length field covers the longer
        // protected packet, which decrypts back to the plain RTP.
        IoBuffer out = (IoBuffer) written.get(0);
        assertEquals('$', out.get());
        assertEquals(0, out.get());
        byte[] srtp = new byte[out.getUnsignedShort()];
        out.get(srtp);
        assertArrayEquals(plain, SRTPTools.decryptPacket(srtp, keys()));
        // The channel 1 frame is passed on as the very same buffer, untouched.
        assertSame(rtcpFrame, written.get(1));
    }
}

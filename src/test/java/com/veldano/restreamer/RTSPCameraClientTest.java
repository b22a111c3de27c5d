/*
 * A loopback ServerSocket on a free port plays the camera in its own thread. It answers each
 * request with 200, a CSeq counted from 1 and a fixed session, adding the SDP for DESCRIBE, until
 * it has answered PLAY. It then writes all the given interleaved packets at once and waits for the
 * test to stop the client. After that it sends one more frame and records the next request line.
 * pull runs the client through CameraRunTask, waits for playbackBegin, then polls getPackets until
 * it has count packets or 10 s pass. It then stops everything and checks that the handler heard
 * begin and end. The tests check how RTP turns into FLV-style bodies and timestamps, how in-band
 * parameter sets are handled, and the callbacks when no camera is reachable.
 */
package com.veldano.restreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.api.stream.IStreamPacket;

import com.veldano.media.MediaPacket;

/**
 * The camera side is a small RTSP server on 127.0.0.1 that answers the client's requests and then sends
 * interleaved RTP.
 */
public class RTSPCameraClientTest {

    /**
     * These are the same baseline SPS bytes that NALUtilTest parses as 640x480; the NAL header is
     * 0x67, type 7.
     */
    static final byte[] SPS = { 0x67, 0x42, 0x00, 0x1e, (byte) 0x95, (byte) 0xa8, 0x28, 0x0f, 0x64 };

    /**
     * This is a PPS NAL unit: 0x68 & 0x1f = 8.
     */
    static final byte[] PPS = { 0x68, (byte) 0xce, 0x3c, (byte) 0x80 };

    /**
     * Video uses payload type 96, H.264 with a 90 kHz clock, on trackID=0. Audio uses 97, AAC at
     * 44100 Hz, on trackID=1. Two tracks mean the client sends two SETUPs.
     */
    static final String SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=cam\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0IAHpWoKA9k,aM48gA==\r\na=control:trackID=0\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\n"
            + "a=fmtp:97 streamtype=5;mode=AAC-hbr;config=1210;sizelength=13;indexlength=3;indexdeltalength=3\r\n"
            + "a=control:trackID=1\r\n";

    /**
     * Holds each request's method in arrival order, plus the text of any exception the camera
     * thread hit.
     */
    final LinkedBlockingQueue<String> requests = new LinkedBlockingQueue<>();

    /**
     * pull counts this down only after client.stop, so the camera's last frame is sent after the
     * client has stopped.
     */
    final CountDownLatch stopped = new CountDownLatch(1);

    /**
     * Builds an interleaved frame. It is '$', the channel, and a 16-bit length of 12 header bytes
     * plus the payload. The RTP header follows: 0x80 (version 2, no padding, extension or CSRC),
     * the payload type, sequence 1, the timestamp and SSRC 0x1234. For example, rtp(0, 96, 90000,
     * 0x65, 0x88, 0x84) is 4 + 12 + 3 = 19 bytes with length field 15.
     */
    static byte[] rtp(int channel, int pt, long ts, int... payload) {
        IoBuffer b = IoBuffer.allocate(16 + payload.length);
        b.put((byte) '$').put((byte) channel).putShort((short) (12 + payload.length));
        b.put((byte) 0x80).put((byte) pt).putShort((short) 1).putInt((int) ts).putInt(0x1234);
        for (int v : payload) {
            b.put((byte) v);
        }
        // allocate(16 + n) is filled exactly, so the backing array is the whole frame.
        return b.array();
    }

    void camera(ServerSocket server, String sdp, byte[]... packets) throws Exception {
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            OutputStream out = s.getOutputStream();
            String line = "";
            // The answer's CSeq is the loop count, not the request's own, so the client's requests
            // are expected to number 1, 2, 3 and so on, in order.
            for (int cseq = 1; !line.startsWith("PLAY"); cseq++) {
                line = in.readLine();
                requests.add(line.split(" ")[0]);
                // Header lines are skipped up to the blank line; the requests carry no body.
                while (!(in.readLine()).isEmpty()) {
                }
                String answer = "RTSP/1.0 200 OK\r\nCSeq: " + cseq + "\r\nSession: 4711\r\n";
                if (line.startsWith("DESCRIBE")) {
                    // sdp.length() counts characters, which here equals bytes, since the SDP is
                    // ASCII written as ISO-8859-1.
                    answer += "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
                } else {
                    answer += "\r\n";
                }
                out.write(answer.getBytes(StandardCharsets.ISO_8859_1));
            }
            ByteArrayOutputStream media = new ByteArrayOutputStream();
            for (byte[] p : packets) {
                media.write(p);
            }
            out.write(media.toByteArray());
            out.flush();
            // Waits up to 10 s for pull to stop the client before writing again.
            stopped.await(10, TimeUnit.SECONDS);
            // One more frame with an empty payload goes to channel 1 after the stop. The next
            // request line is then recorded, and the first test expects it to be TEARDOWN.
            out.write(rtp(1, 72, 0));
            out.flush();
            requests.add(in.readLine().split(" ")[0]);
        }
    }

    /**
     * Copies the body from position 0 up to its limit, whatever the packet's own position is.
     * duplicate leaves the packet's buffer position untouched.
     */
    static byte[] body(MediaPacket p) {
        IoBuffer b = ((IStreamPacket) p.frame).getData().duplicate();
        byte[] bytes = new byte[b.limit()];
        b.rewind();
        b.get(bytes);
        return bytes;
    }

    /** Runs the camera with the description and packets, pulls count packets and stops. */
    List<MediaPacket> pull(int count, String sdp, byte[]... packets) throws Exception {
        // Port 0 picks a free port; the backlog is 1 and the socket is bound to loopback only.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread cam = new Thread(() -> {
            try {
                camera(server, sdp, packets);
            } catch (Exception e) {
                // A camera failure lands in requests, where the first test's request-list
                // assertion will show it.
                requests.add(e.toString());
            }
        });
        cam.start();
        RTSPCameraClient client = new RTSPCameraClient();
        client.setHost("127.0.0.1");
        client.setPort(server.getLocalPort());
        client.setContextPath("live");
        client.setStreamName("cam");
        List<String> told = new ArrayList<>();
        CountDownLatch begun = new CountDownLatch(1);
        // Counting begun down lets pull wait for playback to start before it polls.
        client.setClient(new Handler(told) {
            @Override
            public void playbackBegin(RTSPCameraClient source) {
                told.add("begin");
                begun.countDown();
            }
        });
        Thread run = new Thread(new CameraRunTask(client));
        run.start();
        assertTrue(begun.await(10, TimeUnit.SECONDS));
        List<MediaPacket> got = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Polls until count packets arrive or the 10 s deadline passes, sleeping 5 ms whenever the
        // queue is empty.
        while (got.size() < count && System.currentTimeMillis() < end) {
            MediaPacket p = client.getPackets().poll();
            if (p != null) {
                got.add(p);
            } else {
                Thread.sleep(5);
            }
        }
        client.stop();
        // The client is stopped before the camera is released, so the camera's last frame and the
        // TEARDOWN come after the stop.
        stopped.countDown();
        run.join(10000);
        cam.join(10000);
        server.close();
        // The handler must hear begin, then end, once each, and no error.
        assertEquals(Arrays.asList("begin", "end"), told);
        // If the deadline passed first, the count falls short and the test fails here.
        assertEquals(count, got.size());
        return got;
    }

    @Test
    public void pullsACameraStreamIntoAudioAndVideoPackets() throws Exception {
        // Video goes on interleaved channel 0 and audio on channel 2. In each AAC packet, 0, 16 is
        // the AU-headers length in bits. The header 0, 4 << 3 holds a 13-bit size of 4 and a 3-bit
        // index of 0, followed by the 4 AU bytes.
        List<MediaPacket> got = pull(6, SDP,
                // AAC: AU-header length 16 bits, one AU of 4 bytes
                rtp(2, 97, 1000, 0, 16, 0, 4 << 3, 0x21, 0x22, 0x23, 0x24),
                // H.264 IDR as a single NAL unit
                rtp(0, 96, 90000, 0x65, 0x88, 0x84),
                // a non-IDR slice in two FU-A fragments
                rtp(0, 96, 99000, 0x5c, 0x81, 0x01, 0x02),
                rtp(0, 96, 99000, 0x5c, 0x41, 0x03),
                rtp(2, 97, 5410, 0, 16, 0, 4 << 3, 0x31, 0x32, 0x33, 0x34));
        // There is one SETUP per SDP track; TEARDOWN is the line recorded after the stop.
        assertEquals(Arrays.asList("OPTIONS", "DESCRIBE", "SETUP", "SETUP", "PLAY", "TEARDOWN"), new ArrayList<>(requests));
        // audio config (AAC LC, 44.1 kHz, stereo), then the first frame
        assertArrayEquals(new byte[] { (byte) 0xaf, 0, 0x12, 0x10 }, body(got.get(0)));
        // 0xaf, 1 marks a raw AAC frame carrying the AU's four bytes.
        assertArrayEquals(new byte[] { (byte) 0xaf, 1, 0x21, 0x22, 0x23, 0x24 }, body(got.get(1)));
        // AVC decoder configuration from sprop-parameter-sets, before the key frame
        byte[] config = body(got.get(2));
        // 0x17 means an AVC key frame, and 0 means a sequence header.
        assertEquals(0x17, config[0]);
        assertEquals(0, config[1]);
        // The SPS starts at 13: 5 FLV video bytes, then 6 configuration-record bytes up to the SPS
        // count, then a 2-byte SPS length. The PPS follows 3 bytes later (the PPS count and a
        // 2-byte length), at 16 + SPS.length.
        assertArrayEquals(SPS, Arrays.copyOfRange(config, 13, 13 + SPS.length));
        assertArrayEquals(PPS, Arrays.copyOfRange(config, 16 + SPS.length, 16 + SPS.length + PPS.length));
        // After 0x17, 1 and a 0 composition time, the NAL is prefixed by its 4-byte length, 3.
        assertArrayEquals(new byte[] { 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, (byte) 0x88, (byte) 0x84 }, body(got.get(3)));
        // FU-A reassembled: NAL header from the indicator's F/NRI and the FU header's type
        assertArrayEquals(new byte[] { 0x27, 1, 0, 0, 0, 0, 0, 0, 4, 0x41, 0x01, 0x02, 0x03 }, body(got.get(4)));
        // The header works out as 0x5c & 0xe0 = 0x40, OR-ed with type 1 from FU header 0x81,
        // giving 0x41. In the fragments, 0x81 marks the start and 0x41 the end. The timestamp is
        // 99000 less the first video timestamp 90000, which is 9000 ticks at 90 kHz, or 100 ms.
        assertEquals(100, ((IStreamPacket) got.get(4).frame).getTimestamp());
        assertArrayEquals(new byte[] { (byte) 0xaf, 1, 0x31, 0x32, 0x33, 0x34 }, body(got.get(5)));
        // The audio timestamp is 5410 less the first audio timestamp 1000, which is 4410 ticks at
        // 44100 Hz, also 100 ms. Each track counts from its own first timestamp.
        assertEquals(100, ((IStreamPacket) got.get(5).frame).getTimestamp());
    }

    @Test
    public void videoOnlyCameraWithInBandParameterSets() throws Exception {
        // This SDP has no audio and no parameter sets in fmtp. The SPS and PPS come in band,
        // sharing the key frame's timestamp.
        List<MediaPacket> got = pull(3, "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=cam\r\nt=0 0\r\nm=video 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 H264/90000\r\na=fmtp:96 packetization-mode=1\r\na=control:trackID=0\r\n",
                rtp(0, 96, 90000, 0x67, 0x42, 0x00, 0x1e, 0x95, 0xa8, 0x28, 0x0f, 0x64),
                rtp(0, 96, 90000, 0x68, 0xce, 0x3c, 0x80),
                rtp(0, 96, 90000, 0x65, 0x88, 0x84),
                rtp(0, 96, 99000, 0x41, 0x9a));
        // The first packet is the decoder configuration built from the in-band SPS and PPS.
        byte[] config = body(got.get(0));
        assertEquals(0, config[1]);
        assertArrayEquals(SPS, Arrays.copyOfRange(config, 13, 13 + SPS.length));
        // Next comes the key frame, where byte 1 = 1 marks a NAL unit.
        assertEquals(1, body(got.get(1))[1]);
        // The 0x41 slice at 99000 is 9000 ticks after 90000, giving 100 ms.
        assertEquals(100, ((IStreamPacket) got.get(2).frame).getTimestamp());
    }

    @Test
    public void tellsTheListenersWhenNoCameraAnswers() throws Exception {
        // The port is bound and then closed so that nothing listens on it, and a connection
        // attempt should be refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int port = closed.getLocalPort();
        closed.close();
        RTSPCameraClient client = new RTSPCameraClient();
        client.setHost("127.0.0.1");
        client.setPort(port);
        List<String> told = new ArrayList<>();
        client.addErrorListener(new Handler(told));
        // run is called on the test thread and returns once the failure has been reported.
        client.run();
        assertEquals(Arrays.asList("streamError", "complete"), told);

        told.clear();
        // an unparsable address: no name lookup leaves the machine
        client.setHost("[::1");
        // The same client is reused; told was cleared so that only this run's callbacks are
        // compared.
        client.run();
        assertEquals(Arrays.asList("unknownHost", "complete"), told);
    }

    /**
     * Records each callback's name in the order the client calls them.
     */
    static class Handler implements ClientHandler {

        final List<String> told;

        Handler(List<String> told) {
            this.told = told;
        }

        public void operationComplete(RTSPCameraClient host) {
            told.add("complete");
        }

        public void noValidMedia(RTSPCameraClient host) {
            told.add("noValidMedia");
        }

        public void unknownHostError(RTSPCameraClient host) {
            told.add("unknownHost");
        }

        public void streamError(RTSPCameraClient host) {
            told.add("streamError");
        }

        public void playbackBegin(RTSPCameraClient source) {
            told.add("begin");
        }

        public void playbackEnd(RTSPCameraClient source) {
            told.add("end");
        }
    }
}

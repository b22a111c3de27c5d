/*
 * Runs an RTSP server end to end over raw TCP sockets. Class setup starts the host with the
 * plug-in, then binds a second MINA acceptor that has the RTSP codec and a handler which builds
 * each connection itself. Each test opens a Client that writes requests with a rising CSeq and
 * reads either a status reply or a '$'-framed interleaved packet from the same stream. Helpers
 * publish a stream (OPTIONS, ANNOUNCE, two SETUPs, RECORD) and build RTP packets, so tests can
 * check status codes, headers, SDP bodies, packets reaching the broadcast scope, and shared-object
 * state. All tests share one host and acceptor, so each uses its own stream name.
 */
package com.veldano.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.net.rtmp.status.StatusObjectService;

import com.veldano.host.HostStart;
import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.rtsp.plugin.RTSPPlugin;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.session.ClientSessionAttributes;

/**
 * The RTSP server through its listener chain (RTSPCodecFactory, RTSPMinaIOHandler, RTSPMinaConnection,
 * RTSPHandler, the method handlers) in the host example's "live" scope. The plug-in's own listener refuses every
 * connection under the refusing licence server, so the jobs run on a second listener whose connections are made
 * as the connection manager makes them once the licence allows one.
 */
public class RTSPServerTest {

    /** RTSPMinaIOHandler with the connection made past the licence check (VeldaNoConnManager.createConnection). */
    static class LicensedIOHandler extends RTSPMinaIOHandler {
        /**
         * Written on the MINA I/O thread and read on the test thread, hence volatile; it points at
         * the test's own connection only while no other client connects in between.
         */
        static volatile RTSPMinaConnection last;

        @Override
        public void sessionCreated(IoSession session) throws Exception {
            // The handler gets its status object service from the plug-in's Spring context and its
            // server from the plug-in, so both must be started before any client connects.
            RTSPMinaConnection conn = new RTSPMinaConnection();
            RTSPHandler handler = new RTSPHandler();
            handler.setStatusObjectService((StatusObjectService) RTSPPlugin.getRed5Context().getBean("statusObjectService"));
            handler.setServer(RTSPPlugin.getRed5());
            conn.setHandler(handler);
            conn.setIoSession(session);
            // Stores the connection's session id on the MINA session under this attribute key.
            session.setAttribute("rtmp.sessionid", conn.getSessionId());
            ClientSessionAttributes.get(conn);
            last = conn;
        }
    }

    /** A reply, or an interleaved frame when channel is set. */
    static class Reply {
        /**
         * The status is left at 0 for an interleaved frame, and the channel stays -1 for a text
         * reply; request() tells the two apart by the channel.
         */
        int status;
        int channel = -1;
        byte[] frame;
        final Map<String, String> headers = new LinkedHashMap<>();
        /**
         * Stays empty when the reply has no Content-Length header.
         */
        String body = "";
    }

    /** A raw RTSP client. */
    static class Client implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        /**
         * Incremented before each send, so a fresh client's first request carries CSeq 1; raw
         * sends bypass it, and a test may set it by hand to keep the numbering in step.
         */
        int cseq;

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A five-second read timeout makes a server that never answers fail the test with a
            // SocketTimeoutException instead of hanging it.
            socket.setSoTimeout(5000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        /** Sends a request; extra holds header lines, and a last element starting with "v=" is an SDP body. */
        Reply request(String method, String url, String... extra) throws IOException {
            StringBuilder sb = new StringBuilder(method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
            String body = null;
            for (String e : extra) {
                // The Content-Length is the character count, which equals the byte count only
                // because the SDP here is ASCII.
                if (e.startsWith("v=")) {
                    body = e;
                    sb.append("Content-Length: ").append(e.length()).append("\r\n");
                } else {
                    sb.append(e).append("\r\n");
                }
            }
            // The blank line ends the headers, so the body must be appended after it.
            sb.append("\r\n");
            if (body != null) {
                sb.append(body);
            }
            send(sb.toString().getBytes(StandardCharsets.UTF_8));
            Reply r;
            // Media frames can arrive before the reply on a publishing connection; they are read
            // and dropped until the first text reply.
            while ((r = read()).channel >= 0) {
                // interleaved media ahead of the reply
            }
            return r;
        }

        void send(byte[] data) throws IOException {
            out.write(data);
            out.flush();
        }

        Reply read() throws IOException {
            Reply r = new Reply();
            // The first byte decides the framing: '$' starts an interleaved frame, and anything
            // else starts a status line.
            int first = in.readUnsignedByte();
            if (first == '$') {
                r.channel = in.readUnsignedByte();
                // DataInputStream reads the 16-bit length big-endian, matching the length field
                // that rtp() writes.
                r.frame = new byte[in.readUnsignedShort()];
                in.readFully(r.frame);
                return r;
            }
            // The first byte was already consumed, so it is put back in front of the rest of the
            // status line.
            String line = (char) first + readLine();
            // The status is the second space-separated token, e.g. "RTSP/1.0 200 OK" gives 200.
            r.status = Integer.parseInt(line.split(" ")[1]);
            while (!(line = readLine()).isEmpty()) {
                String[] kv = line.split(":", 2);
                r.headers.put(kv[0].trim(), kv[1].trim());
            }
            if (r.headers.containsKey("Content-Length")) {
                byte[] b = new byte[Integer.parseInt(r.headers.get("Content-Length"))];
                in.readFully(b);
                r.body = new String(b, StandardCharsets.UTF_8);
            }
            return r;
        }

        String readLine() throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c;
            // Reads up to LF and drops every CR, so CRLF and bare LF line ends both work;
            // readUnsignedByte throws EOFException if the stream ends mid-line.
            while ((c = in.readUnsignedByte()) != '\n') {
                if (c != '\r') {
                    line.write(c);
                }
            }
            return line.toString("UTF-8");
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }

    static HostStart host;

    /**
     * The port of the plug-in's own listener, found free at startup and written into its
     * configuration.
     */
    static int pluginPort;

    static NioSocketAcceptor acceptor;

    /**
     * The URL prefix for all requests: the test acceptor's port followed by the "/live/"
     * application path.
     */
    static String base;

    /**
     * Temporary application root; files the tests write under live/streams in it are served by
     * DESCRIBE and PLAY.
     */
    static File appRoot;

    @BeforeClass
    public static void start() throws Exception {
        // Binding port 0 and closing again yields a free port number to put into the plug-in's
        // configuration.
        try (ServerSocket s = new ServerSocket(0)) {
            pluginPort = s.getLocalPort();
        }
        // A Spring bean file that sets the configuration bean's rtspPort to that port and declares
        // the MINA configuration bean.
        File conf = File.createTempFile("rtsp-plugin", ".xml");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + "<bean id=\"configuration\" class=\"com.veldano.activation.VeldaNoConfiguration\"><property name=\"rtspPort\" value=\"" + pluginPort + "\"/></bean>"
                + "<bean id=\"minaConfig\" class=\"com.veldano.activation.ProMinaConfiguration\"/></beans>").getBytes(StandardCharsets.UTF_8));
        // The configuration location and app root must be set before host.start, which loads the
        // plug-in with them.
        System.setProperty(VeldaNoPlugin.CONFIG_PROPERTY, "file:" + conf.getAbsolutePath());
        appRoot = Files.createTempDirectory("live").toFile();
        System.setProperty("veldano.app.root", appRoot.getPath());
        host = new HostStart();
        host.start(Collections.singletonList(RTSPPlugin.class.getName()));
        acceptor = new NioSocketAcceptor();
        // Putting the codec filter first means the handler receives decoded RTSP messages, not raw
        // buffers.
        acceptor.getFilterChain().addFirst("codecFilter", new ProtocolCodecFilter(new RTSPCodecFactory()));
        acceptor.setHandler(new LicensedIOHandler());
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        base = "rtsp://127.0.0.1:" + acceptor.getLocalAddress().getPort() + "/live/";
    }

    @AfterClass
    public static void stop() {
        // The acceptor is disposed, waiting for termination, before the host it depends on stops.
        acceptor.dispose(true);
        host.stop();
        System.clearProperty(VeldaNoPlugin.CONFIG_PROPERTY);
    }

    static Client client() throws IOException {
        return new Client(acceptor.getLocalAddress().getPort());
    }

    @Test
    public void pluginListenerRefusesUnderTheRefusingLicence() throws Exception {
        try (Socket s = new Socket("127.0.0.1", pluginPort)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(("OPTIONS " + base + "s RTSP/1.0\r\nCSeq: 1\r\n\r\n").getBytes());
            // A read of -1 with nothing before it means the listener closed the connection without
            // any reply.
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void options() throws Exception {
        try (Client c = client()) {
            Reply r = c.request("OPTIONS", base + "opt");
            assertEquals(200, r.status);
            // The CSeq is echoed as "1" because this is the client's first request.
            assertEquals("1", r.headers.get("CSeq"));
            // For a name with no stream yet, ANNOUNCE and RECORD are offered; compare the
            // published stream's shorter list further down.
            assertEquals("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, ANNOUNCE, RECORD", r.headers.get("Public"));
        }
    }

    /**
     * Two media sections, H264 on payload type 96 and AAC on 97, with controls streamid=0 and
     * streamid=1 that the SETUP URLs append.
     */
    static final String SDP = "v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=test\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
            + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=Z0LAHtkDxWhAAAADAEAAAAwDxYuS,aMuMsg==\r\na=control:streamid=0\r\n"
            + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/44100/2\r\n"
            + "a=fmtp:97 profile-level-id=1;mode=AAC-hbr;sizelength=13;indexlength=3;indexdeltalength=3;config=1210\r\n"
            + "a=control:streamid=1\r\n";

    /**
     * NAL units sent as RTP payloads; the first byte's low five bits give the H.264 NAL type, 7
     * here for a sequence parameter set.
     */
    static final byte[] SPS = {0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xd9, 0x03, (byte) 0xc5, 0x68, 0x40, 0, 0, 3, 0, 0x40, 0, 0, 0x0c, 0x03, (byte) 0xc5, (byte) 0x8b, (byte) 0x92};

    /**
     * NAL type 8, a picture parameter set.
     */
    static final byte[] PPS = {0x68, (byte) 0xcb, (byte) 0x8c, (byte) 0xb2};

    /** An interleaved RTP packet: '$', channel, length, then the 12-byte header and the payload. */
    static byte[] rtp(int channel, int pt, int seq, long ts, boolean marker, byte[] payload) {
        // 4 interleave bytes plus the 12-byte RTP header plus the payload.
        ByteBuffer b = ByteBuffer.allocate(16 + payload.length);
        // The interleave length counts the RTP header and payload but not the 4 prefix bytes.
        b.put((byte) '$').put((byte) channel).putShort((short) (12 + payload.length));
        // 0x80 is version 2 with no padding, extension or CSRCs; the marker is the top bit of the
        // second byte; the SSRC 0x1234+pt gives video 0x1294 and audio 0x1295.
        b.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | pt)).putShort((short) seq).putInt((int) ts).putInt(0x1234 + pt).put(payload);
        return b.array();
    }

    /** Sends a key frame (SPS, PPS, IDR) and an AAC frame at the given time in ms. */
    static void media(Client c, int n, int ms) throws IOException {
        // Byte 0x65 makes this NAL type 5, an IDR slice.
        byte[] idr = new byte[40];
        idr[0] = 0x65;
        idr[1] = (byte) 0x88;
        // Sequence numbers 3n to 3n+2 keep calls with n=0,1,2 contiguous (0 to 8); the timestamp
        // is on the 90 kHz clock, so 40 ms gives 3600. Only the IDR packet carries the marker,
        // since it ends the access unit.
        c.send(rtp(0, 96, 3 * n, ms * 90L, false, SPS));
        c.send(rtp(0, 96, 3 * n + 1, ms * 90L, false, PPS));
        c.send(rtp(0, 96, 3 * n + 2, ms * 90L, true, idr));
        // An AU-headers section of one 16-bit header (sizelength=13, indexlength=3) followed by a
        // 20-byte access unit starting at au[4].
        byte[] au = new byte[4 + 20];
        au[1] = 16; // AU-headers-length in bits
        // A size of 20 in the top 13 bits: 20<<3 = 160, so au[2] is 0 and au[3] is 0xA0, with
        // index 0.
        au[2] = (byte) (20 >> 5);
        au[3] = (byte) ((20 & 0x1f) << 3);
        au[4] = 0x21;
        // Audio goes on channel 2 as set up by the second SETUP; the 44.1 kHz clock turns 80 ms
        // into 80*441/10 = 3528.
        c.send(rtp(2, 97, n, ms * 441L / 10, true, au));
    }

    static IScope live() {
        // Looks up the global scope by host and application name, then its child scope named
        // "live".
        IGlobalScope global = RTSPPlugin.getRed5().lookupGlobal("127.0.0.1", "live");
        return global.getScope("live");
    }

    /** OPTIONS, ANNOUNCE, SETUP of both tracks (interleaved), RECORD. */
    static Reply publish(Client c, String name) throws IOException {
        assertEquals(200, c.request("OPTIONS", base + name).status);
        assertEquals(200, c.request("ANNOUNCE", base + name, "Content-Type: application/sdp", SDP).status);
        Reply r = c.request("SETUP", base + name + "/streamid=0", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record");
        assertEquals(200, r.status);
        // The reply echoes the transport without the mode parameter.
        assertEquals("RTP/AVP/TCP;unicast;interleaved=0-1", r.headers.get("Transport"));
        assertEquals(200, c.request("SETUP", base + name + "/streamid=1", "Transport: RTP/AVP/TCP;unicast;interleaved=2-3;mode=record").status);
        // RECORD reuses the session from the first SETUP; the reply is returned unchecked so
        // callers can assert on it.
        return c.request("RECORD", base + name, "Session: " + r.headers.get("Session"), "Range: npt=0.000-");
    }

    @Test
    public void publish() throws Exception {
        try (Client c = client()) {
            assertEquals(200, publish(c, "pub").status);
            IClientBroadcastStream stream = live().getBroadcastScope("pub").getClientBroadcastStream();
            // The broadcast stream created for an RTSP publish must be the ProStream subclass.
            assertTrue(stream instanceof ProStream);
            // The listener runs on a server thread while the test polls, hence a concurrent list.
            List<String> got = new CopyOnWriteArrayList<>();
            // Packets are recorded as "type@timestamp"; the type is 9 for video and 8 for audio,
            // in RTMP terms.
            stream.addStreamListener((s, packet) -> got.add(packet.getDataType() + "@" + packet.getTimestamp()));
            for (int n = 0; n < 3; n++) {
                media(c, n, 40 * n);
            }
            long end = System.currentTimeMillis() + 3000;
            // Waits up to 3 s, polling every 20 ms, for both the video and the audio packet of the
            // third key frame at 80 ms.
            while (!(got.contains("9@80") && got.contains("8@80")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertTrue(got.toString(), got.contains("9@80") && got.contains("8@80"));
        }
    }

    @Test
    public void teardownAsTextOnTheInterleavedConnectionClosesIt() throws Exception {
        try (Client c = client()) {
            assertEquals(200, publish(c, "bye").status);
            media(c, 0, 0);
            // Sent raw, without a Session header, right after media on the same interleaved
            // connection.
            c.send(("TEARDOWN " + base + "bye RTSP/1.0\r\nCSeq: 9\r\n\r\n").getBytes());
            // A -1 as the first byte read means the server closed the connection without sending
            // any reply.
            assertEquals(-1, c.in.read());
        }
    }

    @Test
    public void setupOverUdpIs461() throws Exception {
        try (Client c = client()) {
            c.request("OPTIONS", base + "udp");
            c.request("ANNOUNCE", base + "udp", SDP);
            // A SETUP asking for UDP client ports must get 461; the replies before it are not
            // checked.
            assertEquals(461, c.request("SETUP", base + "udp/streamid=0", "Transport: RTP/AVP;unicast;client_port=5000-5001").status);
        }
    }

    @Test
    public void liveStreamIsDescribedAndSetUpForPlayback() throws Exception {
        try (Client pub = client(); Client c = client()) {
            assertEquals(200, publish(pub, "live1").status);
            // The publisher sends one key frame before the second client asks for the stream.
            media(pub, 0, 0);
            Reply o = c.request("OPTIONS", base + "live1");
            // Once the name is being published, ANNOUNCE and RECORD are no longer offered.
            assertEquals("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY", o.headers.get("Public"));
            Reply d = c.request("DESCRIBE", base + "live1", "Accept: application/sdp");
            assertEquals(200, d.status);
            assertEquals("application/sdp", d.headers.get("Content-Type"));
            assertEquals(base + "live1", d.headers.get("Content-Base"));
            assertTrue(d.body, d.body.contains("m=video") && d.body.contains("H264/90000") && d.body.contains("MPEG4-GENERIC/44100"));
            // Takes the first a=control: value up to whitespace and appends it to the stream URL
            // for SETUP.
            String control = d.body.split("a=control:")[1].trim().split("\\s")[0];
            Reply r = c.request("SETUP", base + "live1/" + control, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
            assertEquals(200, r.status);
            assertEquals("RTP/AVP/TCP;unicast;interleaved=0-1", r.headers.get("Transport"));
            assertEquals(200, c.request("PAUSE", base + "live1", "Session: " + r.headers.get("Session")).status);
            assertEquals(200, c.request("TEARDOWN", base + "live1", "Session: " + r.headers.get("Session")).status);
        }
    }

    @Test
    public void describeAndPlayAFileOfTheApplication() throws Exception {
        // an FLV with an AVC decoder configuration and an AAC one
        IoBuffer flv = IoBuffer.allocate(128).setAutoExpand(true);
        // FLV header (flags 5 means audio and video) followed by the 4-byte previous-tag-size of
        // 0, 13 bytes in all.
        flv.put(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
        // Each row is a tag type (9 video, 8 audio) followed by its data: an AVC sequence header
        // (0x17, packet type 0) and an AAC sequence header (0xaf, packet type 0) whose two config
        // bytes should reappear as config=1210.
        byte[][] tags = { { 9, 0x17, 0, 0, 0, 0, 1, 0x42, (byte) 0xc0, 0x1e, (byte) 0xff, (byte) 0xe1, 0, 6, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xd9, 0, 1, 0, 4, 0x68, (byte) 0xce, 0x3c, (byte) 0x80 },
                { 8, (byte) 0xaf, 0, 0x12, 0x10 } };
        for (byte[] tag : tags) {
            // Tag header: type, 24-bit data size, 24-bit timestamp 0, extended timestamp byte 0,
            // 24-bit stream id 0; then the data and the previous tag size, 11 + (tag.length - 1) =
            // 10 + tag.length.
            flv.put(tag[0]).putMediumInt(tag.length - 1).putMediumInt(0).put((byte) 0).putMediumInt(0).put(tag, 1, tag.length - 1).putInt(10 + tag.length);
        }
        File streams = new File(appRoot, "live/streams");
        streams.mkdirs();
        // Only the bytes up to the buffer position are written, since the backing array can be
        // longer.
        Files.write(new File(streams, "clip.flv").toPath(), Arrays.copyOf(flv.array(), flv.position()));
        try (Client c = client()) {
            c.request("OPTIONS", base + "clip.flv");
            Reply d = c.request("DESCRIBE", base + "clip.flv");
            assertEquals(200, d.status);
            assertTrue(d.body, d.body.contains("H264/90000") && d.body.contains("MPEG4-GENERIC/44100") && d.body.contains("config=1210"));
            String control = d.body.split("a=control:")[1].trim().split("\\s")[0];
            Reply r = c.request("SETUP", base + "clip.flv/" + control, "Transport: RTP/AVP/TCP;unicast;interleaved=0-1");
            assertEquals(200, r.status);
            Reply p = c.request("PLAY", base + "clip.flv", "Session: " + r.headers.get("Session"));
            assertEquals(200, p.status);
            // on-demand play: interleaved RTP of the file's video on channel 0 (RTCP on 1)
            Reply f;
            do {
                f = c.read();
            } while (f.channel != 0);
            // The top two bits of the first RTP byte must hold version 2.
            assertEquals(0x80, f.frame[0] & 0xc0);
        }
    }

    @Test
    public void describeOfAnUnknownStreamHasNoDescription() throws Exception {
        try (Client c = client()) {
            c.request("OPTIONS", base + "nothing");
            Reply d = c.request("DESCRIBE", base + "nothing");
            assertEquals(404, d.status);
            // The 404 carries Content-Length 0, so the client reads no body.
            assertEquals("0", d.headers.get("Content-Length"));
        }
    }

    @Test
    public void keepAliveRedirectAndLicenseToken() throws Exception {
        try (Client c = client()) {
            c.request("OPTIONS", base + "k");
            // The keep-alive reply is matched by its CSeq, 2 after the OPTIONS.
            assertEquals("2", c.request("GET_PARAMETER", base + "k").headers.get("CSeq"));
            // SET_PARAMETER and REDIRECT are not answered: the next reply is the next request's
            c.send(("SET_PARAMETER " + base + "k RTSP/1.0\r\nCSeq: 3\r\n\r\n").getBytes());
            // The pauses give the server time to consume each unanswered request before the next
            // one is sent.
            Thread.sleep(100);
            c.send(("REDIRECT " + base + "k RTSP/1.0\r\nCSeq: 4\r\n\r\n").getBytes());
            Thread.sleep(100);
            // The raw sends used CSeq 3 and 4, so the counter is moved to 4; a reply carrying 5
            // proves that no answer to 3 or 4 came in between.
            c.cseq = 4;
            assertEquals("5", c.request("GET_PARAMETER", base + "k").headers.get("CSeq"));
            Reply l = c.request("LICENSE", base + "k", "Token-request: 00ff");
            assertEquals(200, l.status);
            assertEquals("zzz", l.headers.get("Token-response"));
        }
    }

    @Test
    public void badRequests() throws Exception {
        try (Client c = client()) {
            // The connection's first request is an ANNOUNCE, sent before any OPTIONS and without
            // Content-Type.
            assertEquals(400, c.request("ANNOUNCE", base + "bad", SDP).status);
            // Cutting the six characters "/live/" leaves a URL with no path.
            assertEquals(400, c.request("OPTIONS", base.substring(0, base.length() - 6)).status);
            c.request("OPTIONS", base + "bad");
            // An ANNOUNCE after OPTIONS but with no SDP body.
            assertEquals(400, c.request("ANNOUNCE", base + "bad").status);
        }
    }

    @Test
    public void bareLineFeedsCacheControlAndAnUnsupportedRequire() throws Exception {
        try (Client c = client()) {
            // Sent raw with bare LF line ends and read directly, since request() writes CRLF.
            c.send(("OPTIONS " + base + "hdr RTSP/1.0\nCSeq: 7\n\n").getBytes(StandardCharsets.UTF_8));
            Reply o = c.read();
            assertEquals(200, o.status);
            assertEquals("7", o.headers.get("CSeq"));
            c.request("ANNOUNCE", base + "hdr", "Content-Type: application/sdp", SDP);
            Reply s = c.request("SETUP", base + "hdr/streamid=0", "Cache-Control: no-cache", "Transport: RTP/AVP/TCP;unicast;interleaved=0-1;mode=record");
            assertEquals(200, s.status);
            // request() numbered the ANNOUNCE 1 from its own counter, so this SETUP carries CSeq
            // 2, whatever the raw request used.
            assertEquals("2", s.headers.get("CSeq"));
            Reply r = c.request("OPTIONS", base + "hdr", "Require: implicit-play");
            // An unknown Require option gets 551, and the option is echoed in the Unsupported
            // header.
            assertEquals(551, r.status);
            assertEquals("implicit-play", r.headers.get("Unsupported"));
        }
    }

    static BMInvoke invoke(String command, String json) {
        // One JSON string parameter under the command's method name, the form onSharedObject
        // takes.
        BMInvoke invoke = new BMInvoke();
        invoke.setMethodName(command);
        invoke.addParameter(new BMParameter(json));
        return invoke;
    }

    /** The shared-object commands as TCPTransportHandler hands them on (the wire objects are hidden strings). */
    @Test
    public void sharedObjectCommandsActOnTheScopesSharedObject() throws Exception {
        try (Client c = client()) {
            // The OPTIONS reply shows the server has created this client's connection, so
            // LicensedIOHandler.last is set.
            c.request("OPTIONS", base + "so");
            RTSPMinaConnection conn = LicensedIOHandler.last;
            RTSPHandler handler = RTSPHandler.getHandler(conn);
            // The handler is called directly with invocations, with no wire traffic.
            handler.onSharedObject(conn, invoke("sharedObjectGetRemote", "{\"sharedObjectGetRemote\":{\"name\":\"chat\"}}"));
            try {
                handler.onSharedObject(conn, invoke("sharedObjectConnect", "{\"sharedObjectConnect\":{\"name\":\"chat\"}}"));
            } catch (IllegalStateException e) {
                // the connect answer's JSON is built from hidden strings (README); the connect itself is done
            }
            handler.onSharedObject(conn, invoke("sharedObjectSetProperty", "{\"sharedObjectSetProperty\":{\"name\":\"chat\",\"key\":\"topic\",\"value\":\"hi\"}}"));
            // The application adapter of the "live" scope holds the shared object, so the property
            // written through the connection can be read here.
            ISharedObject so = ((MultiThreadedApplicationAdapter) live().getHandler()).getSharedObject(live(), "chat");
            assertEquals("hi", so.getAttribute("topic"));
            assertTrue(so.isAcquired());
            handler.onSharedObject(conn, invoke("sharedObjectClose", "{\"sharedObjectClose\":{\"name\":\"chat\"}}"));
            // After close, the connection no longer holds a wrapper for the name.
            assertEquals(null, conn.getSharedObjectWrapper("chat"));
        }
    }

}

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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.net.rtmp.status.StatusObjectService;

import com.veldano.host.HostStart;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.rtsp.plugin.RTSPPlugin;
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
        @Override
        public void sessionCreated(IoSession session) throws Exception {
            RTSPMinaConnection conn = new RTSPMinaConnection();
            RTSPHandler handler = new RTSPHandler();
            handler.setStatusObjectService((StatusObjectService) RTSPPlugin.getRed5Context().getBean("statusObjectService"));
            handler.setServer(RTSPPlugin.getRed5());
            conn.setHandler(handler);
            conn.setIoSession(session);
            session.setAttribute("rtmp.sessionid", conn.getSessionId());
            ClientSessionAttributes.get(conn);
        }
    }

    /** A reply, or an interleaved frame when channel is set. */
    static class Reply {
        int status;
        int channel = -1;
        byte[] frame;
        final Map<String, String> headers = new LinkedHashMap<>();
        String body = "";
    }

    /** A raw RTSP client. */
    static class Client implements AutoCloseable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        int cseq;

        Client(int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(5000);
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = socket.getOutputStream();
        }

        /** Sends a request; extra holds header lines, and a last element starting with "v=" is an SDP body. */
        Reply request(String method, String url, String... extra) throws IOException {
            StringBuilder sb = new StringBuilder(method + " " + url + " RTSP/1.0\r\nCSeq: " + (++cseq) + "\r\n");
            String body = null;
            for (String e : extra) {
                if (e.startsWith("v=")) {
                    body = e;
                    sb.append("Content-Length: ").append(e.length()).append("\r\n");
                } else {
                    sb.append(e).append("\r\n");
                }
            }
            sb.append("\r\n");
            if (body != null) {
                sb.append(body);
            }
            send(sb.toString().getBytes(StandardCharsets.UTF_8));
            Reply r;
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
            int first = in.readUnsignedByte();
            if (first == '$') {
                r.channel = in.readUnsignedByte();
                r.frame = new byte[in.readUnsignedShort()];
                in.readFully(r.frame);
                return r;
            }
            String line = (char) first + readLine();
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

    static int pluginPort;

    static NioSocketAcceptor acceptor;

    static String base;

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            pluginPort = s.getLocalPort();
        }
        File conf = File.createTempFile("rtsp-plugin", ".xml");
        conf.deleteOnExit();
        Files.write(conf.toPath(), ("<beans xmlns=\"http://www.springframework.org/schema/beans\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd\">"
                + "<bean id=\"configuration\" class=\"com.veldano.activation.VeldaNoConfiguration\"><property name=\"rtspPort\" value=\"" + pluginPort + "\"/></bean>"
                + "<bean id=\"minaConfig\" class=\"com.veldano.activation.ProMinaConfiguration\"/></beans>").getBytes(StandardCharsets.UTF_8));
        System.setProperty(VeldaNoPlugin.CONFIG_PROPERTY, "file:" + conf.getAbsolutePath());
        host = new HostStart();
        host.start(Collections.singletonList(RTSPPlugin.class.getName()));
        acceptor = new NioSocketAcceptor();
        acceptor.getFilterChain().addFirst("codecFilter", new ProtocolCodecFilter(new RTSPCodecFactory()));
        acceptor.setHandler(new LicensedIOHandler());
        acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
        base = "rtsp://127.0.0.1:" + acceptor.getLocalAddress().getPort() + "/live/";
    }

    @AfterClass
    public static void stop() {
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
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void options() throws Exception {
        try (Client c = client()) {
            Reply r = c.request("OPTIONS", base + "opt");
            assertEquals(200, r.status);
            assertEquals("1", r.headers.get("CSeq"));
            assertEquals("OPTIONS, DESCRIBE, SETUP, TEARDOWN, PLAY, ANNOUNCE, RECORD", r.headers.get("Public"));
        }
    }

}

/*
 * Builds a minimal Red5 application scope over a temporary folder, writes small media files into
 * its streams directory, and asks RTSPIO.createSDP to describe them. For an FLV with AVC and AAC
 * sequence headers, the test checks that the H.264 and AAC parameters reach the SDP tracks. For a
 * file the scope does not hold, the description has no tracks. For a frame-only MP3 it checks the
 * static MPEG audio payload.
 */
package com.veldano.rtsp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.red5.server.service.flv.impl.FLVService;
import org.red5.server.service.mp3.impl.MP3Service;
import org.red5.server.service.mp4.impl.MP4Service;
import org.red5.server.Context;
import org.red5.server.Server;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.red5.server.stream.ProviderService;
import org.red5.server.stream.StreamableFileFactory;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

import com.veldano.rtsp.parser.AVCFileParser;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;

/**
 * On-demand play: DESCRIBE of a file name hands the application's file to RTSPIO, which reads it through the
 * host's provider and readers and describes the tracks the player path packetizes.
 */
public class RTSPIOTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The Spring context resolves resource paths under the temporary folder and holds a
     * StreamableFileFactory with FLV, MP4 and MP3 services and a ProviderService. Both are
     * registered as singletons before refresh. A global scope and a "vod" application scope under
     * it share that context.
     */
    private Scope scope() throws Exception {
        System.setProperty("red5.deployment.type", "embedded");
        File root = folder.getRoot();
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.setResourceLoader(new DefaultResourceLoader() {
            @Override
            protected Resource getResourceByPath(String path) {
                return new FileSystemResource(new File(root, path));
            }
        });
        StreamableFileFactory files = new StreamableFileFactory();
        files.setServices(new HashSet<>(Arrays.asList(new FLVService(), new MP4Service(), new MP3Service())));
        ctx.getBeanFactory().registerSingleton("streamableFileFactory", files);
        ctx.getBeanFactory().registerSingleton("providerService", new ProviderService());
        ctx.refresh();
        GlobalScope global = new GlobalScope();
        global.setServer(new Server());
        global.setName("default");
        global.setPersistenceClass("org.red5.server.persistence.RamPersistence");
        global.setHandler(new org.red5.server.CoreHandler());
        global.setContext(new Context(ctx, "/"));
        Scope app = new Scope(global, ScopeType.APPLICATION, "vod", false);
        app.setContext(new Context(ctx, "/vod"));
        return app;
    }

    /**
     * Each tag has a type, a 24-bit body size, a 24-bit timestamp of 0, an extended timestamp byte
     * of 0 and a 24-bit stream id of 0, then the body. It ends with the previous tag size, 11
     * header bytes plus the body.
     */
    private static void tag(IoBuffer flv, int type, int... bytes) {
        byte[] body = new byte[bytes.length];
        for (int i = 0; i < body.length; i++) {
            body[i] = (byte) bytes[i];
        }
        flv.put((byte) type).putMediumInt(body.length).putMediumInt(0).put((byte) 0).putMediumInt(0).put(body).putInt(11 + body.length);
    }

    /**
     * Files go into streams under the temporary root, where the scope's resource loader looks.
     * Only bytes up to the flipped limit are written.
     */
    private File file(String name, IoBuffer content) throws Exception {
        File streams = new File(folder.getRoot(), "streams");
        streams.mkdirs();
        File file = new File(streams, name);
        content.flip();
        Files.write(file.toPath(), Arrays.copyOf(content.array(), content.limit()));
        return file;
    }

    @Test
    public void describesAnFlvFileWithH264AndAac() throws Exception {
        IoBuffer flv = IoBuffer.allocate(256).setAutoExpand(true);
        // Signature, version 1, flags 5 (audio 4 plus video 1), header size 9, then the first
        // previous tag size 0.
        flv.put(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
        // An AVC sequence header with the same SPS and PPS as the RTP tests.
        tag(flv, 9, 0x17, 0, 0, 0, 0, 1, 0x42, 0xc0, 0x1e, 0xff, 0xe1, 0, 6, 0x67, 0x42, 0xc0, 0x1e,
                0xd9, 0, 1, 0, 4, 0x68, 0xce, 0x3c, 0x80);
        // AAC sequence header with config bytes 0x12 0x10.
        tag(flv, 8, 0xaf, 0, 0x12, 0x10);
        tag(flv, 9, 0x17, 1, 0, 0, 0, 0, 0, 0, 2, 0x65, 0x88);
        tag(flv, 8, 0xaf, 1, 0x21, 0x10);
        File file = file("clip.flv", flv);
        Scope scope = scope();

        SessionDescription sd = RTSPIO.createSDP(scope, new FileSystemResource(file));
        SDPTrack video = sd.getVideoTrack();
        assertEquals(AVCFileParser.FOUR_CC, video.getEncoding());
        // The sprop value comes from the SPS and PPS in the file's first video tag.
        // profile-level-id is SPS bytes 1 to 3 in hex, 42 c0 1e.
        assertEquals("Z0LAHtkA,aM48gA==", video.getParameters().get("sprop-parameter-sets"));
        assertEquals("42c01e", video.getParameters().get("profile-level-id"));
        SDPTrack audio = sd.getAudioTrack();
        assertEquals("MPEG4-GENERIC", audio.getEncoding());
        assertEquals("44100", audio.getClockRate());
        assertEquals("1210", audio.getParameters().get("config"));
        // The written text uses H264 with a 90 kHz clock on whatever payload id the track
        // received.
        assertTrue(sd.toString().contains("a=rtpmap:" + video.getPayloadId() + " H264/90000"));

        // a name the application does not hold gives a description without tracks
        SessionDescription missing = RTSPIO.createSDP(scope, new FileSystemResource(new File(file.getParentFile(), "none.flv")));
        assertNull(missing.getVideoTrack());
        assertNull(missing.getAudioTrack());
    }

    @Test
    public void describesAnMp3FileAsMpegAudio() throws Exception {
        IoBuffer mp3 = IoBuffer.allocate(2048);
        for (int frame = 0; frame < 3; frame++) {
            // MPEG-1 layer III, 128 kbit/s, 44.1 kHz: 417 bytes a frame
            mp3.put(new byte[] { (byte) 0xff, (byte) 0xfb, (byte) 0x90, 0x64 }).put(new byte[413]);
        }
        File file = file("tune.mp3", mp3);

        SessionDescription sd = RTSPIO.createSDP(scope(), new FileSystemResource(file));
        assertEquals("MPA", sd.getAudioTrack().getEncoding());
        // 14 is the static RTP payload type for MPEG audio, so no dynamic id is used.
        assertEquals(14, sd.getAudioTrack().getPayloadId());
    }
}

/*
 * Drives ProFileConsumer against a temporary red5.root and an application scope named live on an
 * empty Spring context. The record test pushes AVC and AAC messages, waits for the write queue to
 * empty, closes the consumer, and reads the file back with FLVReader to check tag types,
 * timestamps and body sizes. The append test checks that appending to a missing file creates
 * nothing and still shuts the executor down. The last test checks TagComparator when a video body
 * is empty.
 */
package com.veldano.override;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.red5.io.ITag;
import org.red5.io.flv.impl.FLVReader;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.Context;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.red5.server.stream.message.RTMPMessage;
import org.springframework.context.support.GenericApplicationContext;

public class ProFileConsumerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds the red5.root from before setUp, or null if there was none, so that tearDown can
     * restore or clear it.
     */
    private String root;

    private ProFileConsumer consumer;

    @Before
    public void setUp() {
        // System.setProperty returns the previous value, which is kept in root.
        root = System.setProperty("red5.root", tmp.getRoot().getPath());
        consumer = new ProFileConsumer();
        // the host's application context takes no core context (no red5.xml here)
        System.setProperty("red5.deployment.type", "embedded");
        GlobalScope global = new GlobalScope();
        global.setContext(new Context(new GenericApplicationContext(), "/"));
        consumer.setScope(new Scope(global, ScopeType.APPLICATION, "live", false));
    }

    @After
    public void tearDown() {
        if (root == null) {
            System.clearProperty("red5.root");
        } else {
            System.setProperty("red5.root", root);
        }
    }

    /**
     * Sets the timestamp and returns the same event, so that a packet can be built inline.
     */
    public static IRTMPEvent at(IRTMPEvent event, int timestamp) {
        event.setTimestamp(timestamp);
        return event;
    }

    /**
     * Each int is cut to its low byte; flip() sets the limit to the bytes written and the position
     * to 0, so the whole body is readable.
     */
    public static VideoData video(int... bytes) {
        IoBuffer buf = IoBuffer.allocate(bytes.length);
        for (int b : bytes) {
            buf.put((byte) b);
        }
        return new VideoData(buf.flip());
    }

    public static AudioData audio(int... bytes) {
        IoBuffer buf = IoBuffer.allocate(bytes.length);
        for (int b : bytes) {
            buf.put((byte) b);
        }
        return new AudioData(buf.flip());
    }

    @Test
    public void recordsTheStreamPacketsIntoAnFlvTheHostReaderReadsBack() throws Exception {
        consumer.setMode("record");
        consumer.setupOutputPath("rec");
        // After setupOutputPath, file holds the path the recording goes to; it is read back after
        // uninit.
        File flv = consumer.file.toFile();
        // AVC: frames before the decoder configuration are not written
        consumer.pushMessage(null, RTMPMessage.build(at(video(0x27, 1, 0, 0, 0, 9), 1000)));
        // 0x17 with packet type 0 is the AVC keyframe sequence header; timestamps are rebased to
        // it, so 1000 becomes 0.
        consumer.pushMessage(null, RTMPMessage.build(at(video(0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e), 1000)));
        // Keyframe NAL unit at 1040, written at relative time 40.
        consumer.pushMessage(null, RTMPMessage.build(at(video(0x17, 1, 0, 0, 0, 5), 1040)));
        // 0xaf is AAC audio; packet type 0 is its sequence header (4 bytes), and type 1 below is
        // raw data at 1060, giving 60.
        consumer.pushMessage(null, RTMPMessage.build(at(audio(0xaf, 0, 0x12, 0x10), 1000)));
        consumer.pushMessage(null, RTMPMessage.build(at(audio(0xaf, 1, 0x21), 1060)));
        // as ProStream.stopRecording: let the queue drain, then close
        while (consumer.getQSize() > 0) {
            Thread.sleep(10);
        }
        consumer.uninit();
        assertEquals(0, consumer.getQSize());

        assertTrue(flv.getPath().startsWith(tmp.getRoot().getPath()));
        FLVReader reader = new FLVReader(flv);
        List<String> tags = new ArrayList<>();
        while (reader.hasMoreTags()) {
            ITag tag = reader.readTag();
            // Metadata tags are skipped; only media tags are listed as type@timestamp:size.
            if (tag.getDataType() != ITag.TYPE_METADATA) {
                tags.add(tag.getDataType() + "@" + tag.getTimestamp() + ":" + tag.getBodySize() );
            }
        }
        reader.close();
        // 9 is video and 8 is audio: the 9-byte configuration and the 4-byte AAC header at 0, the
        // 6-byte keyframe at 40, the 3-byte raw AAC at 60; the inter frame pushed first is
        // missing.
        assertEquals("[9@0:9, 8@0:4, 9@40:6, 8@60:3]", tags.toString());
    }

    @Test(timeout = 5000)
    public void appendToAMissingFileWritesNothing() throws Exception {
        // Append mode pointed at a name with no existing recording; two raw AAC frames are queued.
        consumer.setMode("append");
        consumer.setupOutputPath("missing");
        File flv = consumer.file.toFile();
        consumer.pushMessage(null, RTMPMessage.build(at(audio(0xaf, 1, 0x21), 0)));
        consumer.pushMessage(null, RTMPMessage.build(at(audio(0xaf, 1, 0x21), 20)));
        // ProStream.stopRecording waits for this before closing
        while (consumer.getQSize() > 0) {
            Thread.sleep(10);
        }
        consumer.uninit();
        // No file is created, yet uninit still shuts down the writer executor.
        assertFalse(flv.exists());
        assertTrue(consumer.executor.isShutdown());
    }

    @Test
    public void tagsWithAnEmptyVideoBodyAreOrderedByTime() {
        VideoData empty = new VideoData(IoBuffer.allocate(0));
        VideoData key = new VideoData(IoBuffer.wrap(new byte[] { 0x17, 1, 0, 0, 0 }));
        TagComparator comparator = new TagComparator();
        // The empty body at 40 ranks after the keyframe at 0 whichever side it is on, so ordering
        // by time holds for an empty body.
        assertTrue(comparator.compare(new MediaTag(40, empty.getDataType(), empty), new MediaTag(0, key.getDataType(), key)) > 0);
        assertTrue(comparator.compare(new MediaTag(0, key.getDataType(), key), new MediaTag(40, empty.getDataType(), empty)) < 0);
    }
}

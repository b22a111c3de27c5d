/*
 * Checks media helpers on RTMP events: copying audio, video and notify events into new instances,
 * and reading metadata from a notify body. It also checks the duration of an AAC config packet,
 * truncation of a group of pictures, and when a video packet starts a new group. Bytes are read
 * out through a duplicate, so checking a buffer never moves its position.
 */
package com.veldano.server.stream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;

import com.veldano.override.event.ProAMFAudioData;
import com.veldano.override.event.ProAMFVideoData;
import com.veldano.server.stream.dump.GroupOfPictures;

public class VeldaNoIOTest {

    /**
     * Copies the remaining bytes through duplicate(), leaving the original buffer's position and
     * limit as they were.
     */
    private static byte[] bytes(IoBuffer buf) {
        byte[] b = new byte[buf.remaining()];
        buf.duplicate().get(b);
        return b;
    }

    @Test
    public void copiesAudioAndVideoEvents() throws Exception {
        // array-backed data: a deep copy that no longer shares the bytes
        AudioData audio = new AudioData(IoBuffer.wrap(new byte[] { (byte) 0xAF, 1, 2, 3 }));
        audio.setTimestamp(40);
        // The cast picks the IRTMPEvent overload of copy; its result is a ProAMFAudioData with the
        // same timestamp.
        IRTMPEvent audioCopy = VeldaNoIO.copy((IRTMPEvent) audio);
        assertTrue(audioCopy instanceof ProAMFAudioData);
        assertEquals(40, audioCopy.getTimestamp());
        // A change to the source after copying must not show in the copy, proving the bytes were
        // duplicated.
        audio.getData().put(1, (byte) 9);
        assertArrayEquals(new byte[] { (byte) 0xAF, 1, 2, 3 }, bytes(((AudioData) audioCopy).getData()));

        // read-only data: copied through the shallow path, header and timestamp carried over
        VideoData video = new VideoData(IoBuffer.wrap(new byte[] { 0x17, 0, 0, 0, 0 }).asReadOnlyBuffer());
        video.setTimestamp(80);
        // Here the IStreamPacket overload is used; the copy is a new object holding the same
        // bytes.
        IStreamPacket videoCopy = VeldaNoIO.copy((IStreamPacket) video);
        assertTrue(videoCopy instanceof ProAMFVideoData);
        assertNotSame(video, videoCopy);
        assertEquals(80, videoCopy.getTimestamp());
        assertArrayEquals(new byte[] { 0x17, 0, 0, 0, 0 }, bytes(videoCopy.getData()));

        Notify notify = VeldaNoIO.createNotify("onCuePoint", new HashMap<>());
        // The copy keeps the action name and an identical encoded body.
        Notify notifyCopy = (Notify) VeldaNoIO.copy((IRTMPEvent) notify);
        assertEquals("onCuePoint", notifyCopy.getAction());
        assertArrayEquals(bytes(notify.getData()), bytes(notifyCopy.getData()));
    }

    @Test
    public void parseMetaDataTakesTheNameFromTheBodyAndRewinds() {
        Map<Object, Object> params = new HashMap<>();
        params.put("width", 640);
        Notify notify = VeldaNoIO.createNotify("onMetaData", params);
        // With the action changed to other, parseMetaData must restore it from the name at the
        // start of the body and leave the data position at 0.
        notify.setAction("other");
        Map<Object, Object> meta = VeldaNoIO.parseMetaData(notify);
        assertEquals("onMetaData", notify.getAction());
        assertEquals(0, notify.getData().position());
        assertTrue(meta.containsValue("onMetaData"));

        // metadata sent as a strict array is read, not refused
        IoBuffer body = IoBuffer.allocate(64).setAutoExpand(true);
        // A hand-built AMF0 body: string marker 2 with length 10 and onMetaData, then strict array
        // marker 0x0a with two entries, the number 640 and the string abc.
        body.put((byte) 2).putShort((short) 10).put("onMetaData".getBytes());
        body.put((byte) 0x0a).putInt(2).put((byte) 0).putDouble(640).put((byte) 2).putShort((short) 3).put("abc".getBytes());
        // flip() sets the limit to the bytes written and the position to 0 before parsing.
        Map<Object, Object> array = VeldaNoIO.parseMetaData(new Notify(body.flip()));
        assertTrue(array.containsValue("onMetaData"));
    }

    @Test
    public void aacConfigDurationComesFromItsSampleRate() {
        // audio tag prefix (AAC, config), then the decoder config: AAC LC at 44.1 kHz
        ProAMFAudioData config = new ProAMFAudioData(IoBuffer.wrap(new byte[] { (byte) 0xAF, 0, 0x12, 0x10 }), false);
        config.setConfig(true);
        // An AAC frame holds 1024 samples, and 1024 / 44100 s is about 23.2 ms, reported as 23.
        assertEquals(23, config.getDuration());
    }

    @Test
    public void truncatingAGroupDropsThePacketsAfterTheCut() {
        GroupOfPictures gop = new GroupOfPictures();
        // Three video packets at timestamps 0, 40 and 80.
        for (int ts = 0; ts <= 80; ts += 40) {
            VideoData video = new VideoData(IoBuffer.wrap(new byte[] { 0x27, 1, 0, 0, 0 }));
            video.setTimestamp(ts);
            gop.add(video);
        }
        // Cutting at 40 keeps the packet at 40 and everything before it, and drops the one at 80.
        gop.truncateFrom(40);
        assertEquals(Arrays.asList(0, 40), gop.stream().map(IRTMPEvent::getTimestamp).collect(Collectors.toList()));
    }

    @Test
    public void anAvcKeyframeStaysInTheGroupOfTheConfigBeforeIt() {
        GroupOfPictures gop = new GroupOfPictures();
        VideoData config = new VideoData(IoBuffer.wrap(new byte[] { 0x17, 0, 0, 0, 0 }));
        // flushOn is true for the config, which opens a group; the keyframe after it, packet type
        // 1 instead of 0, returns false and joins that group.
        assertTrue(gop.flushOn(config));
        gop.add(config);
        assertFalse(gop.flushOn(new VideoData(IoBuffer.wrap(new byte[] { 0x17, 1, 0, 0, 0 }))));
    }
}

/*
 * Starts one host with ReadyPlugin and registers, once for every test, a side-stream factory. For
 * each stream it makes a Side named "side-" plus the stream name, adds that Side as a termination
 * listener, and records it. publish drives Red5's own StreamService.publish on a Conn that has no
 * socket, so the host builds its ProStream as it would for a real client. The tests cover: a
 * listener added late first receives the cached metadata and decoder configurations, then live
 * packets; a side stream's events come in attach, stopped, remove order; and saveAs on a stream
 * with no connection fails.
 */
package com.veldano.host;

import static com.veldano.override.ProFileConsumerTest.at;
import static com.veldano.override.ProFileConsumerTest.audio;
import static com.veldano.override.ProFileConsumerTest.video;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.red5.server.api.IConnection;
import org.red5.server.api.Red5;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.scope.Scope;
import org.red5.server.stream.StreamService;

import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.VeldaNoIO;

/**
 * ProStream as the host's broadcast stream, in the host example's "live" scope. Connections are made directly,
 * as the connection manager would after the licence check.
 */
public class ProStreamTest {

    /** A plug-in with nothing of its own: its start makes the plug-ins ready, as any plug-in's start does. */
    public static class ReadyPlugin extends VeldaNoPlugin {
        /**
         * The licence string is ignored; this plug-in has no licence state of its own.
         */
        @Override
        public void setValidatedLicense(String valid) {
        }

        @Override
        public void activateCluster() {
        }

        @Override
        public String getName() {
            return "ready";
        }
    }

    /** An RTMP client's connection with no socket behind it. */
    static class Conn extends RTMPConnection {
        Conn(IScope scope) {
            // The connection type passes as the lower-cased enum name, "persistent".
            super(IConnection.Type.PERSISTENT.name().toLowerCase());
            // The scope is set directly because no connect handshake runs. The field has Red5's
            // Scope class, so the IScope given must be one.
            this.scope = (Scope) scope;
        }

        /**
         * Outgoing packets are dropped, since nothing reads them.
         */
        public void write(Packet out) {
        }

        public void writeRaw(IoBuffer out) {
        }

        /**
         * There is no socket or task to tear down when the connection goes inactive.
         */
        protected void onInactive() {
        }
    }

    /** Records what a stream hands it. */
    static class Listener implements IStreamListener {
        /**
         * A copy-on-write list lets the stream's dispatch thread add entries while the test reads
         * them, without locking.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
            // Notify counts as "meta", VideoData as "video", and any other packet as "audio".
            String kind = packet instanceof Notify ? "meta" : packet instanceof VideoData ? "video" : "audio";
            // Byte 1 of an FLV audio or video body is the packet type, and 0 marks a sequence
            // header. For example, video(0x17, 0, ...) at 0 gives "video-config@0", and
            // video(0x27, 1, ...) at 40 gives "video@40".
            got.add(kind + (kind != "meta" && packet.getData().get(1) == 0 ? "-config" : "") + "@" + packet.getTimestamp());
        }
    }

    /** As the RTSP side stream: attached to each stream, told when the stream stops. */
    static class Side extends Listener implements ISideStream, ProStreamTerminationEventListener {
        /**
         * getSideStream looks the side stream up by this id, for example "side-side" for a stream
         * published as "side".
         */
        final String id;

        Side(String id) {
            this.id = id;
        }

        /**
         * Each callback appends its event name, so a test can assert the order in which the stream
         * called them.
         */
        public boolean onAttach(ProStream stream) {
            got.add("attach");
            return true;
        }

        public void onRemove() {
            got.add("remove");
        }

        public void streamStopped(IProStream stream) {
            got.add("stopped");
        }

        public String getId() {
            return id;
        }

        public void onActivate() {
        }

        public void onRecord(String recordType, boolean isAppendRecord) {
        }

        public void onDeactivate() {
        }

        public void onAddSubscriber(ISideStreamSubscriber subscriber) {
        }

        public void onRemoveSubscriber(ISideStreamSubscriber subscriber) {
        }
    }

    static HostStart host;

    static IScope live;

    /**
     * Every Side the factory has made, across all tests in the class.
     */
    static final List<Side> sides = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startHost() throws Exception {
        host = new HostStart();
        host.start(Collections.singletonList(ReadyPlugin.class.getName()));
        live = host.app.getScope();
        // The factory is called per stream with its scope, name and stream; its result is attached
        // to that stream. It is registered once in @BeforeClass, so streams made by every test get
        // a Side.
        ProStream.addSideStreamFactory((scope, name, stream) -> {
            Side side = new Side("side-" + name);
            // Registering the Side as a termination listener is what gives it the "stopped" event
            // when the stream stops.
            stream.addTerminationEventListener(side);
            sides.add(side);
            return side;
        });
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    /** The host's RTMP publish: StreamService.publish on the client's connection. */
    static ProStream publish(String name) {
        Conn conn = new Conn(live);
        // StreamService.publish acts on the thread's current connection, so conn is made current
        // first.
        Red5.setConnectionLocal(conn);
        // publish uses the connection's current stream id, so an id is reserved and made current
        // before the call.
        conn.setStreamId(conn.reserveStreamId());
        new StreamService().publish(name, "live");
        // The host's broadcast stream is a ProStream, which the cast relies on.
        return (ProStream) conn.getStreamById(conn.getStreamId());
    }

    @Test
    public void lateSubscriberGetsMetadataAndDecoderConfigurationThenLivePackets() throws Exception {
        ProStream stream = publish("late");
        assertSame(stream, live.getBroadcastScope("late").getClientBroadcastStream());
        // These four events all carry timestamp 0 and are dispatched before any listener exists:
        // metadata, the AVC sequence header (0x17 then 0), the AAC sequence header (0xaf then 0),
        // and a key frame (0x17 then 1).
        stream.dispatchEvent(at(VeldaNoIO.createNotify("onMetaData", Collections.singletonMap("width", 320)), 0));
        stream.dispatchEvent(at(video(0x17, 0, 0, 0, 0, 1, 0x42, 0, 0x1e, 0xff, 0xe1, 0, 0), 0));
        stream.dispatchEvent(at(audio(0xaf, 0, 0x12, 0x10), 0));
        stream.dispatchEvent(at(video(0x17, 1, 0, 0, 0, 0, 0, 0, 1, 0x65), 0));

        Listener late = new Listener();
        // The listener joins after the key frame has already been sent.
        stream.addStreamListener(late);
        stream.dispatchEvent(at(video(0x27, 1, 0, 0, 0, 0, 0, 0, 1, 0x41), 40));
        // The metadata and both configurations are replayed to the new listener, but the key frame
        // at 0 is not. The inter frame (0x27) at 40 then follows live.
        assertEquals("[meta@0, video-config@0, audio-config@0, video@40]", late.got.toString());
    }

    @Test
    public void eachStreamGetsItsSideStreamWhichIsToldWhenTheStreamStops() throws Exception {
        ProStream stream = publish("side");
        // The id is "side-" plus the published name.
        Side side = (Side) stream.getSideStream("side-side");
        assertTrue(sides.contains(side));
        stream.stop();
        // The stream first attaches the Side, then on stop tells it as a termination listener, and
        // only then removes it.
        assertEquals("[attach, stopped, remove]", side.got.toString());
    }

    @Test(expected = IOException.class)
    public void recordingAStreamWhoseClientIsGoneFails() throws Exception {
        // This stream is built directly and never goes through publish, so it has no client.
        ProStream stream = new ProStream();
        stream.setConnection(null);
        stream.saveAs("nothing", false);
    }
}

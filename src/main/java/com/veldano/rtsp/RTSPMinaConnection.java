/*
 * Serves one RTSP client over a MINA IoSession while presenting it to Red5 as an RTMP connection,
 * so scopes, broadcast streams, shared objects and service calls can use it. Outgoing media comes
 * in two ways. Red5 events arrive through write(Packet) and pushMessage and are packetized per SDP
 * track, then framed for TCP. Pre-packetized side-stream groups arrive through consumeSideStream,
 * which rewrites sequence numbers and timestamps. Both paths compare stream time with delivery
 * progress, drop video or audio when the client falls behind, and report this with status packets
 * on channel 4. close() tears down the client, the session and the scheduler.
 */
package com.veldano.rtsp;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.veldano.media.codec.AACCodec;
import com.veldano.rtsp.sdp.SDPFactory;
import com.veldano.rtsp.sdp.SDPTrack;
import com.veldano.rtsp.sdp.SessionDescription;
import com.veldano.rtsp.sdp.model.MediaField;
import com.veldano.rtsp.handlers.MuxMaster;
import com.veldano.rtsp.header.TCPTransportHeader;
import com.veldano.rtsp.parser.AVCFileParser;
import com.veldano.rtsp.rtcp.RTCPHeader;
import com.veldano.rtsp.rtcp.RTCPPacket;
import com.veldano.rtsp.rtcp.RTCPSenderInfo;
import com.veldano.rtsp.rtp.DataPacket;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.handlers.RTPCodecFactory;
import com.veldano.rtsp.rtp.handlers.RTPHandler;
import com.veldano.rtsp.rtp.handlers.codec.H264;
import com.veldano.rtsp.rtp.handlers.codec.IFormatChangeHandler;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.srtp.IoSessionSRTPWrapper;
import com.veldano.rtsp.srtp.SRTPTools;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.so.ISharedObjectCapableConnection;
import com.veldano.server.so.SharedObjectWrapper;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.rtsp.IRTSPConnection;
import com.veldano.session.ClientSessionAttributes;
import com.veldano.util.SendSignature;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import net.iharder.Base64;

import org.apache.commons.lang3.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioDatagramConnector;
import org.red5.codec.AACAudio;
import org.red5.codec.AVCVideo;
import org.red5.codec.StreamCodecInfo;
import org.red5.server.api.IClient;
import org.red5.server.api.Red5;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.service.IPendingServiceCallback;
import org.red5.server.api.service.IServiceCall;
import org.red5.server.api.service.IServiceCapableConnection;
import org.red5.server.api.stream.IClientBroadcastStream;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.IPushableConsumer;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.Channel;
import org.red5.server.net.rtmp.IRTMPHandler;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.codec.RTMP;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Packet;
import org.red5.server.net.rtmp.status.Status;
import org.red5.server.stream.ClientBroadcastStream;
import org.red5.server.stream.IStreamData;
import org.red5.server.stream.message.RTMPMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The side-stream callbacks (switchTo, onAdded, consumeSideStream, setSideStream) and the
 * format-change callback resetVid sit next to the Red5 connection interfaces. Most invoke and
 * notify overloads funnel into invoke(String, Object[], IPendingServiceCallback), which writes a
 * serialized call on channel 4.
 */
public class RTSPMinaConnection extends RTMPConnection implements RTSPSideStreamSubscriber, IFormatChangeHandler, ISharedObjectCapableConnection, IRTSPConnection, IServiceCapableConnection, IStreamCapableConnection, IPipeConnectionListener, IPushableConsumer {

    static final Logger log = LoggerFactory.getLogger(RTSPMinaConnection.class);
    private final static String PROTOCOL_NAME = "rtsp";
    /**
     * Set by setIoSession, and replaced by an SRTP wrapper in setSRTPSessionWrapper when key info
     * exists. Most methods dereference it without a null check, so it must be set before any
     * media, status or call is written.
     */
    IoSession ioSession;

    /**
     * Shared by the Red5 write path (flushVideo) and the side-stream path (consumeSideStream).
     * While true, video is withheld until a keyframe arrives under the lag limit. switchTo,
     * onAdded, provider disconnect and the dry-stream timer all clear it.
     */
    boolean dropVideo;
    /**
     * Read and set only in flushAudio; provider disconnect and the dry-stream timer clear it.
     */
    private boolean dropAudio;
    /**
     * Used as a millisecond limit: flushVideo compares it with timestamp gaps and
     * consumeSideStream with network lag. A value of zero or less turns off both checks;
     * handleInvoke can change it at runtime.
     */
    private int maxPendingMessages = 2000; // drop video if the queued time exceeds this
    /**
     * Read only by flushAudio, where it is the millisecond gap behind the newest queued audio that
     * starts audio dropping. A value of zero or less disables audio dropping.
     */
    private int dropVideoDuration = 4000;
    /**
     * Fraction of maxPendingMessages that the reserve must reach before consumeSideStream lets
     * dropped video resume on lag grounds. With 2000 and 0.9 the reserve must be at least 1800, so
     * the lag may be at most 200 ms.
     */
    private double magicBWNumber = 0.9;

    /**
     * The provider pipe is stored here under the key "provider" when a provider connects.
     */
    Map<String, IPipe> pipes = new HashMap<>();
    private IClientBroadcastStream broadcastStream;

    /**
     * Wall-clock millis of the last received message and the last write attempt. isReaderIdle and
     * isWriterIdle compare them with a ten second limit.
     */
    private long lastReadTime = System.currentTimeMillis();
    private long lastWriteTime = System.currentTimeMillis();
    /**
     * Cleared on provider disconnect and on close, set again on provider connect. The flush and
     * codec-config loops stop writing queued headers as soon as it is false.
     */
    AtomicBoolean active = new AtomicBoolean(true);
    /**
     * Lets the tail of close() run only once, although close is re-entered through onInactive from
     * write failures and rejected tasks.
     */
    private final AtomicBoolean closeHandled = new AtomicBoolean(false);
    /**
     * Unbounded queue of copied events filled by pushMessage; provider disconnect clears it.
     */
    LinkedBlockingQueue<Packet> outgoingPackets = new LinkedBlockingQueue<>();
    /**
     * Holds TransportQueueState entries for audio and for data notifications. It is unbounded, and
     * write(Packet) takes from it right after each offer.
     */
    private LinkedBlockingQueue<TransportQueueState> audioQueue = new LinkedBlockingQueue<>();
    /**
     * Bounded to 20480 entries. When it is full, offer returns false and the write path only logs
     * a warning.
     */
    private LinkedBlockingQueue<TransportQueueState> videoQueue = new LinkedBlockingQueue<>(20480);
    /**
     * First non-zero stream time seen by consumeSideStream; each later packet's timestamp is
     * written as the distance from it.
     */
    private long baseStreamTime;
    /**
     * Sequence counters for the Red5 write path only, incremented once per RTP packet; the
     * side-stream path keeps its own counters in trackState.
     */
    private int videoSequence = 0;

    private int audioSequence = 0;
    /**
     * Signatures of shared-object messages already sent, so repeats are not sent again. Expired
     * entries are pruned in addSendSignature and isIdle.
     */
    private transient CopyOnWriteArraySet<SendSignature> sendSignatures = new CopyOnWriteArraySet<SendSignature>();

    /**
     * Channel id to channel. The constructor puts a shared-object channel under id 3; getChannel
     * creates other ids on demand as pipe channels.
     */
    private transient ConcurrentMap<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>(3);

    List<SharedObjectWrapper> sharedObjectWrappers = new CopyOnWriteArrayList<SharedObjectWrapper>();

    /**
     * Stream time of the most recently queued audio and video entries. The flush methods subtract
     * an entry's time from these to measure how far it is behind.
     */
    private long lastAudioTimestamp = 0;
    private long lastVideoTimestamp = 0;
    /**
     * lastAudioEventTime and firstEventTime re-time incoming events for LAVF clients in
     * handleIncomingEvent. Long.MIN_VALUE marks that no base time has been taken yet.
     */
    private long lastAudioEventTime = 0;
    private long firstEventTime = Long.MIN_VALUE;

    private MuxMaster muxAgent;

    /**
     * Three threads run received-message tasks, the packet transform runnable and the dry-stream
     * timer. close() shuts it down, so later submissions are rejected.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(3);
    private ScheduledFuture<?> playbackTimer;
    /**
     * Started lazily by write(Packet), pushMessage or a provider connect, whichever comes first.
     * Provider disconnect and close cancel it and set it back to null so it can be started again.
     */
    public Future<?> streamTransformHandler;
    /**
     * Built lazily from the SDP by the first side-stream packet group.
     */
    private TrackState trackState;


    /**
     * Latest delivered stream time reported through setNetworkPlayTime, where it only grows. Zero
     * means unknown and turns off the lag checks in consumeSideStream; switchTo, a falling video
     * minimum and the dry-stream timer reset it.
     */
    private long lastNetworkTime = 0;
    /**
     * Wall-clock time of the last audio or video side-stream group; the dry-stream timer watches
     * it.
     */
    private long lastStreamActivity;
    private RTSPSideStream sideStream;

    /**
     * Pending variant switch requested from the side stream. While it is non-null, no further
     * upgrade or downgrade is requested; switchTo clears it.
     */
    private RTSPSideStream.StreamSwitchFuture switchFuture;
    /**
     * Wall-clock time of the last ABR decision. Downgrades need half of abrCheckInterval (default
     * 10 s) to have passed, while upgrades and video resumption need all of it.
     */
    private long lastAbrAction;
    private long abrCheckInterval = 10000;
    /**
     * Both start at 0, so only a stream time below zero first lowers them. For video that also
     * resets lastNetworkTime.
     */
    private long minVideoTime;
    private long minAudioTime;
    /**
     * Client throughput in bits per second, recomputed in setNetworkPlayTime from the session's
     * written-bytes throughput.
     */
    private long clientBitrate;
    private int reserved;
    private long[] timestampSamples = new long[4];
    /**
     * Largest lag in milliseconds at which an upgrade is allowed when the variant's bandwidth
     * exceeds clientBitrate.
     */
    private long upgradeReserveThreshold = 50;
    public Runnable packetTransformThread = new PacketWriter(this);
    private boolean resetVideo;
    private RTSPSideStream.MessageJob messageJob;
    /**
     * Offset added to stream time before the periodic RTCP trace in consumeSideStream.
     */
    private long rtcpOffset;

    /**
     * Passes no name to the RTMP base, sets the connection state code to 2 directly, and reserves
     * channel 3 for shared-object traffic.
     */
    public RTSPMinaConnection() {
        super(null);
        log.debug("RTSPMinaConnection created");
        // set state
        state.setState((byte) 2);
        channels.put(3, new SharedObjectChannel(this, this, 3));
    }

    /**
     * Red5 events pushed to this connection are re-timed for LAVF clients and passed to the
     * broadcast stream.
     */
    @Override
    public void notifyEvent(IEvent event) {
        handleIncomingEvent(event);
    }

    /**
     * Prunes expired signatures first, so an equal signature that has timed out no longer blocks a
     * resend. Returns false when the set already holds an equal signature, and writeSOMessage then
     * skips the send.
     */
    public boolean addSendSignature(SendSignature signature) {
        List<SendSignature> remove = sendSignatures.stream().filter(SendSignature.isExpired()).collect(Collectors.toList());
        if (!remove.isEmpty()) {
            sendSignatures.removeAll(remove);
        }
        return sendSignatures.add(signature);
    }

    /**
     * Marks the broadcast stream as having AAC audio when its codec info lacks audio.
     * broadcastStream must be set through setStream first, because it is dereferenced unchecked.
     */
    public void restoreAudio() {
        StreamCodecInfo streamCodecInfo = (StreamCodecInfo) broadcastStream.getCodecInfo();
        if (streamCodecInfo != null) {
            if (!streamCodecInfo.hasAudio() || streamCodecInfo.getAudioCodec() == null) {
                streamCodecInfo.setAudioCodec(new AACAudio());
                streamCodecInfo.setHasAudio(true);
            }
        }
    }

    /**
     * Same as restoreAudio for video, filling in AVC when no video codec is recorded.
     */
    public void restoreVideo() {
        StreamCodecInfo streamCodecInfo = (StreamCodecInfo) broadcastStream.getCodecInfo();
        if (streamCodecInfo != null) {
            if (!streamCodecInfo.hasVideo() || streamCodecInfo.getVideoCodec() == null) {
                streamCodecInfo.setVideoCodec(new AVCVideo());
                streamCodecInfo.setHasVideo(true);
            }
        }
    }

    /**
     * Events go to the broadcast stream registered as stream id 1. If none exists, the timestamp
     * handling still runs but nothing is dispatched.
     */
    private void handleIncomingEvent(IEvent event) {
        ClientBroadcastStream broadcast = (ClientBroadcastStream) getStreamById(1);
        try {
            try {
                IRTMPEvent rtmpEvent = (IRTMPEvent) event;
                long timestamp = rtmpEvent.getTimestamp();
                ClientSessionAttributes attr = ClientSessionAttributes.get(this);
                // For LAVF clients all timestamps follow the audio clock. Video takes the latest
                // audio time, and audio (or video when there is no audio) only moves that clock
                // forward. Example: audio at 5000 sets the base and goes out as 0; audio at 5023
                // goes out as 23; video stamped 5030 then goes out as 23 too.
                if (attr.isLAVF()) {
                    if (attr.hasAudio() && rtmpEvent instanceof VideoData) {
                        rtmpEvent.setTimestamp((int) lastAudioEventTime);
                    }
                    if (rtmpEvent instanceof AudioData || (!attr.hasAudio() && rtmpEvent instanceof VideoData)) {
                        log.trace("packet time  delta d: {}", timestamp - lastAudioEventTime);
                        if (lastAudioEventTime < timestamp) {
                            lastAudioEventTime = timestamp;
                        }
                    }
                    // The base is taken from the clock after the first event. If video comes first
                    // while audio is expected, the clock is still 0, so the base is 0 and
                    // timestamps stay absolute.
                    if (firstEventTime == Long.MIN_VALUE) {
                        firstEventTime = lastAudioEventTime;
                    }
                    rtmpEvent.setTimestamp((int) (lastAudioEventTime - firstEventTime));
                } else {
                    // Non-LAVF clients keep their timestamps; the clock only tracks the latest
                    // one.
                    lastAudioEventTime = timestamp;
                }

                if (broadcast != null) {
                    broadcast.dispatchEvent(event);
                }
            } catch (ClassCastException cce) {
                log.warn("Class cast exception in event dispatch", cce);
                return;
            }
            event.getType();
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public void handleMessageReceived(RTSPMarker marker) {
        // The read time feeds isReaderIdle. The thread-local connection is set before the task is
        // queued, so it applies to the calling thread.
        log.trace("handleMessageReceived - {}", sessionId);
        lastReadTime = System.currentTimeMillis();
        Red5.setConnectionLocal(this);
        if (scheduler != null) {
            try {
                // After close() has shut the scheduler down, execute is rejected. The catch then
                // calls onInactive, and close's once-only guard keeps that harmless.
                scheduler.execute(new R5ProReceivedMessagTask(sessionId, marker, handler, this));
            } catch (Exception e) {
                onInactive();
                log.warn("Incoming message handling failed on {}", getSessionId(), e);
                if (log.isDebugEnabled()) {
                    log.warn("Execution rejected on {} - {} permits - decode: {} encode: {}", new Object[]{getSessionId(), RTMP.states[getStateCode()], decoderLock.availablePermits(), encoderLock.availablePermits()});
                }
            }
        } else {
            log.warn("Executor is null on {} state: {}", getSessionId(), RTMP.states[getStateCode()]);
        }
    }

    /**
     * Writes a message to the io session.
     *
     * @param obj
     * @param isSync wait up to a second for the write to complete
     */
    public void write(RTSPMessage obj, boolean isSync) {
        // The write time advances even when the session is not connected and nothing is written,
        // so isWriterIdle then reports activity.
        lastWriteTime = System.currentTimeMillis();
        if (ioSession.isConnected()) {
            if (isSync) {
                try {
                    // write and wait a second or so
                    ioSession.write(obj).await(1000L, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    log.warn("Write exception", e);
                }
            } else {
                ioSession.write(obj);
            }
        }
    }

    /**
     * Writes an already-framed buffer without waiting; a disconnected session drops it silently.
     */
    public void writeRaw(IoBuffer obj) {
        lastWriteTime = System.currentTimeMillis();
        if (ioSession.isConnected()) {
            ioSession.write(obj);
        }
    }


    /**
     * Any inactivity signal from the base class becomes a full close.
     */
    @Override
    protected void onInactive() {
        close();
    }

    @Override
    public void close() {
        log.debug("IO Session closing: {}", ioSession != null ? ioSession.isClosing() : null);
        sharedObjectWrappers.forEach(so -> {
            so.close();
        });
        sharedObjectWrappers.clear();
        sendSignatures.clear();
        if (playbackTimer != null) {
            playbackTimer.cancel(true);
            playbackTimer = null;
        }
        // Only the first close with a client attached disconnects it, cancels a pending variant
        // switch, unsubscribes the session attributes and removes the connection from the manager.
        if (this.client != null) {
            // get the client and null it out on the connection
            IClient c = this.client;
            this.client = null;
            // disconnect the client
            c.disconnect();
            if (switchFuture != null) {
                switchFuture.cancel();
            }
            ClientSessionAttributes.get(this).unsubscribe();
            RTMPConnManager connManager = (RTMPConnManager) RTMPConnManager.getInstance();
            connManager.removeConnection(sessionId);
            super.close();
        }
        if (ioSession != null) {
            // Reads and writes are suspended before closeNow so no more traffic is processed. The
            // listener receives the close completion.
            if (!ioSession.isClosing()) {
                ioSession.suspendRead();
                ioSession.suspendWrite();
                CloseFuture future = ioSession.closeNow();
                log.debug("Connection close future: {}", future);
                future.addListener(new ConnectionCloseListener(this));
            }
        }
        // This block runs once; clearing active makes running flush loops stop at their next
        // header.
        if (closeHandled.compareAndSet(false, true)) {
            active.set(false);
            log.debug("Connection state: {}", getState());
            // The handler is told about the close unless the state already reads disconnected.
            if (getStateCode() != RTMP.STATE_DISCONNECTED) {
                handler.connectionClosed(this);
            }
            if (streamTransformHandler != null) {
                streamTransformHandler.cancel(true);
                streamTransformHandler = null;
            }
            // Interrupts the packet transform task, any running received-message task and the
            // dry-stream timer.
            scheduler.shutdownNow();
        }
    }


    /**
     * Records the peer address for the base connection. Non-IP addresses keep their string form
     * with port -1, and the address list is read-only afterwards.
     */
    public void setIoSession(IoSession session) {
        SocketAddress remote = session.getRemoteAddress();
        if (remote instanceof InetSocketAddress) {
            remoteAddress = ((InetSocketAddress) remote).getAddress().getHostAddress();
            remotePort = ((InetSocketAddress) remote).getPort();
        } else {
            remoteAddress = remote.toString();
            remotePort = -1;
        }
        remoteAddresses = new ArrayList<String>(1);
        remoteAddresses.add(remoteAddress);
        remoteAddresses = Collections.unmodifiableList(remoteAddresses);

        ioSession = session;
        // Stores this connection on the session so session-level handlers can look it up from the
        // IoSession.
        ioSession.setAttribute("rtsp.connection", this);
        log.debug("setIoSession conn: {}", this);
    }

    public IoSession getIoSession() {
        return this.ioSession;
    }

    @Deprecated
    public IoSession getIOSession() {
        return this.ioSession;
    }


    public int getMaxPendingMessages() {
        return maxPendingMessages;
    }

    public void setMaxPendingMessages(int maxPendingMessages) {
        log.info("Configuring buffer message threshold {}", maxPendingMessages);
        this.maxPendingMessages = maxPendingMessages;
    }

    public int getDropVideoDuration() {
        return dropVideoDuration;
    }

    public void setDropVideoDuration(int dropVideoDuration) {
        log.info("Configuring buffer drop duration {}", dropVideoDuration);
        this.dropVideoDuration = dropVideoDuration;
    }

    @Override
    public int getLastPingTime() {
        // Milliseconds since the session last read or wrote, or -1 with no session.
        if (ioSession != null)
            return (int) (System.currentTimeMillis() - ioSession.getLastIoTime()); // in millis
        else
            return -1;
    }

    @Override
    public long getReadBytes() {
        if (ioSession != null) {
            return ioSession.getReadBytes();
        } else {
            return 0;
        }
    }

    @Override
    public long getWrittenBytes() {
        if (ioSession != null) {
            return ioSession.getWrittenBytes();
        } else {
            return 0;
        }
    }

    public String getProtocol() {
        return PROTOCOL_NAME;
    }

    @Override
    public boolean isWriterIdle() {
        // Ten seconds without a write attempt counts as writer idle.
        return (System.currentTimeMillis() - lastWriteTime) > 10000;
    }

    @Override
    public boolean isReaderIdle() {
        return (System.currentTimeMillis() - lastReadTime) > 10000;
    }

    @Override
    public boolean isIdle() {
        // Pruning expired send signatures is a side effect of the idle check. The connection is
        // idle only when both reads and writes have been quiet for over ten seconds.
        List<SendSignature> remove = sendSignatures.stream().filter(SendSignature.isExpired()).collect(Collectors.toList());
        if (!remove.isEmpty()) {
            sendSignatures.removeAll(remove);
        }
        // check for last read and last write
        return (isReaderIdle() && isWriterIdle());
    }

    /**
     * Set the current handler.
     *
     * @param handler
     */
    public void setHandler(RTSPHandler handler) {
        this.handler = handler;
    }

    /**
     * Retrieve the current handler.
     *
     * @return
     */
    @Override
    public IRTMPHandler getHandler() {
        return handler;
    }

    /**
     * Sends an outgoing packet to the client over rtp.
     *
     * @param out
     */
    public void write(Packet out) {
        // Routes one Red5 event to the client. A UDP handler is used if one was set up for the
        // media type. On RTSP or TCP transport the event is packetized and queued per track, then
        // flushed at once, and any failure closes the connection.
        byte state = getStateCode();
        if (log.isTraceEnabled()) {
            log.trace("Received server packet...{} ", out);
        }
        // State codes 4 and 5 are treated as closed: the packet is only logged.
        switch (state) {
            case 4:
            case 5:
                log.info("Failed to write to closed connection: {} {}", getSessionId(), out);
                break;
            default:
                try {
                    ClientSessionAttributes attr = ClientSessionAttributes.get(this);
                    // The lines below start the packet transform runnable on the scheduler the
                    // first time any packet is written.
                    IRTMPEvent message = out.getMessage();
                    // setup the pusher if its not running
                    if (streamTransformHandler == null) {
                        // create the thread
                        streamTransformHandler = scheduler.submit(packetTransformThread, "StreamSender-" + getRemoteAddress());
                    }
                    log.trace("type/output path...{} ", path);
                    boolean found = false;
                    SessionDescription sdp = attr.getSDP();

                    // The media type chooses the session attribute that may hold a UDP connector:
                    // "rtpConnector_audio" or "rtpConnector_video". Other messages look up
                    // "rtpConnector_" with an empty suffix.
                    String type = "";
                    if (message instanceof AudioData) {
                        type = "audio";
                    } else if (message instanceof VideoData) {
                        type = "video";
                    } else if (message instanceof Notify) {

                    }
                    // If a UDP connector exists for this type, its RTP handler sends the packet
                    // and the TCP framing below is skipped.
                    NioDatagramConnector nioDatagramConnector = (NioDatagramConnector) ioSession.getAttribute("rtpConnector_" + type);
                    if (nioDatagramConnector != null) {
                        RTPHandler rtpHandler = (RTPHandler) nioDatagramConnector.getHandler();
                        // udp stuff first
                        rtpHandler.sendPacket(attr, sdp, out);
                    } else if (attr.getTransport().equals(Transport.RTSP) || attr.getTransport().equals(Transport.TCP)) {
                        // tcp based connection

                        if (message instanceof AudioData) {
                            // Audio is sent only when the SDP already has an audio track;
                            // otherwise found stays false and codec configuration is attempted
                            // below.
                            SDPTrack audio = sdp.getAudioTrack();
                            if (audio != null) {
                                found = true;
                                // One codec per session and media type is built from the SDP track
                                // on first use and cached as a session attribute.
                                RTPCodec codec = (RTPCodec) ioSession.getAttribute("audio.codec");
                                if (codec == null) {
                                    codec = RTPCodecFactory.getCodec(audio);
                                    ioSession.setAttribute("audio.codec", codec);
                                }
                                // A null list means the codec produced no RTP packets for this
                                // event, and nothing is queued.
                                List<RTPPacket> l = codec.addData(message);
                                if (l != null) {
                                    // Every audio entry is marked ready, so the resume check in
                                    // flushVideo never applies to it. Its stream time feeds the
                                    // audio lag measure.
                                    TransportQueueState state1 = new TransportQueueState(this);
                                    state1.ready = true;
                                    state1.lastActivity = message.getTimestamp();
                                    for (RTPPacket p : l) {
                                        // Sequence numbers start at 1 and count every RTP packet
                                        // written on this path.
                                        audioSequence++;
                                        p.getHeader().setSequenceNumber(audioSequence);
                                        p.getHeader().setSsrc(attr.getAudioSsrc());
                                        int cid = audio.getMediaChannelId();
                                        TCPTransportHeader header = new TCPTransportHeader(cid, p);
                                        state1.headerQueue.add(header);
                                        // Once every 512 audio packets (at sequence 511, 1023,
                                        // 1535, ...) the session's audio RTCP packet gets fresh
                                        // sender info. That covers the wall-clock time, packet
                                        // count, reference delta and the track's clock rate.
                                        if (audioSequence % 512 == 511) {
                                            long now = System.currentTimeMillis();
                                            RTCPPacket rtcp = attr.getRtcpPacketAudio();
                                            rtcp.getHeader().getSenderInfo().setNtpTimeStamp(now);
                                            rtcp.getHeader().getSenderInfo().setSendersPacketCount(audioSequence);
                                            rtcp.getHeader().getSenderInfo().setRTPOffset(attr.getRtcpPacketAudio().getReferenceDelta());
                                            rtcp.getHeader().getSenderInfo().setRTPSampleRate(Integer.parseInt(audio.getClockRate()));
                                            rtcp.getHeader().getSenderInfo().calculateRTP();
                                        }
                                    }
                                    // Entries tagged 8 are the only ones flushAudio checks for
                                    // audio dropping.
                                    state1.state = 8;
                                    lastAudioTimestamp = state1.lastActivity;
                                    // Each offer is followed by a flush that takes one entry, so
                                    // the queue normally holds at most the entry just added.
                                    audioQueue.offer(state1);
                                    flushAudio();
                                }
                            }

                        } else if (message instanceof VideoData) {
                            // A pending reset from resetVid is only cleared and traced here.
                            if (resetVideo) {
                                resetVideo = false;
                                log.trace("check reset for vid");
                            }
                            SDPTrack video = sdp.getVideoTrack();
                            if (video != null) {
                                found = true;
                                RTPCodec codec = (RTPCodec) ioSession.getAttribute("video.codec");
                                // A new video codec is given this connection as its format handler
                                // when it is H264, so it can call resetVid.
                                if (codec == null) {
                                    codec = RTPCodecFactory.getCodec(video);
                                    codec.setTransport(Transport.UDP);
                                    if (codec instanceof H264) {
                                        ((H264) codec).setFormatHandler(this);
                                    }
                                    ioSession.setAttribute("video.codec", codec);
                                }
                                List<RTPPacket> l = codec.addData(message);
                                if (log.isTraceEnabled()) {
                                    log.trace("Packets per frame {}", H264.getNumPackets());
                                }
                                if (l != null) {
                                    TransportQueueState state1 = new TransportQueueState(this);
                                    state1.lastActivity = message.getTimestamp();
                                    // Only keyframe entries are ready; flushVideo resumes dropped
                                    // video only on a ready entry.
                                    if (((VideoData) message).getFrameType() == FrameType.KEYFRAME) {
                                        state1.ready = true;
                                    }
                                    for (RTPPacket p : l) {
                                        videoSequence++;
                                        p.getHeader().setSequenceNumber(videoSequence);
                                        p.getHeader().setSsrc(attr.getVideoSsrc());
                                        int cid = video.getMediaChannelId();
                                        TCPTransportHeader header = new TCPTransportHeader(cid, p);
                                        state1.headerQueue.add(header);

                                        // Once every 1024 video packets (at sequence 1023, 2047,
                                        // ...) the video RTCP sender info is refreshed with a 90
                                        // kHz rate and its packet type is set.
                                        if (videoSequence % 1024 == 1023) {
                                            long now = System.currentTimeMillis();
                                            RTCPPacket rtcp = attr.getRtcpPacketVideo();
                                            RTCPHeader rtcpHeader = rtcp.getHeader();
                                            RTCPSenderInfo senderInfo = rtcpHeader.getSenderInfo();
                                            senderInfo.setNtpTimeStamp(now);
                                            senderInfo.setSendersPacketCount(videoSequence);
                                            senderInfo.setRTPSampleRate(90000); // video
                                            senderInfo.setRTPOffset(rtcp.getReferenceDelta());
                                            senderInfo.calculateRTP();
                                            rtcpHeader.setPacketType((byte) 0xC8);
                                            log.debug("video track.controlChannelId {}  {}", video.getMediaChannelId(), video.getControlChannelId());
                                        }

                                    }
                                    // Entries tagged 9 are the only ones flushVideo checks for
                                    // video dropping.
                                    state1.state = 9;
                                    lastVideoTimestamp = state1.lastActivity;
                                    // A full queue drops this entry, but the flush below still
                                    // takes and sends the oldest waiting one.
                                    if (!videoQueue.offer(state1)) {
                                        log.warn("Client BW cannot keep up");
                                    }
                                    flushVideo();
                                }

                            }

                        } else if (message instanceof Notify || message instanceof Invoke) {
                            // Notifications are parsed into a metadata map. The map's "method"
                            // entry becomes the call name and its scrubbed serialization becomes
                            // the single parameter.
                            found = true;
                            Notify notice = (Notify) message;
                            log.debug("Notify - action: {}", notice.getAction());
                            Map<Object,Object> resp = VeldaNoIO.parseMetaData(notice);

                            RTPPacket rp = new RTPPacket();
                            rp.setHeader(new RTPHeader());
                            rp.getHeader().setPayloadType((byte) DataPacket.TYPE_SEND);
                            // Millisecond stream time times 90 gives a 90 kHz timestamp; 1000 ms
                            // becomes 90000.
                            rp.getHeader().setTimestamp(message.getTimestamp() * 90);
                            BMInvoke bmi = new BMInvoke();
                            bmi.setMethodName((String)resp.get("method"));
                            String serializedResponse = VeldaNoIO.scrubMetaData(resp);
                            bmi.addParameter(new BMParameter(serializedResponse));
                            BMStream obp = new BMStream();
                            obp.writeObject(bmi);
                            obp.close();
                            rp.setPayLoad(obp.getBytes());
                            // Data, status and call packets all use channel 4.
                            TCPTransportHeader header = new TCPTransportHeader(4, rp);
                            TransportQueueState state1 = new TransportQueueState(this);
                            state1.state = 18;
                            state1.headerQueue.add(header);
                            log.debug("dispatch n");
                            // The notification goes through the audio queue tagged 18, so it
                            // bypasses the drop checks and is written in order with audio.
                            audioQueue.offer(state1);
                            flushAudio();

                        }
                        // A media event with no matching SDP track is offered to sendCodecConfig,
                        // which may create the track and resend the event.
                        if (!found) {
                            sendCodecConfig(out);
                        }
                    }
                } catch (Exception e) {
                    // Any failure while packetizing closes the whole connection.
                    log.warn("Write exception on: {}", getSessionId(), e);
                    onInactive();
                }
                break;
        }
    }

    private void sendCodecConfig(Packet out) {
        // Adds an SDP track from a codec sequence header and sends the updated SDP to the client
        // as a new-media packet. It then resends the original event through write(Packet), which
        // finds the track this time. Events that carry no sequence header create nothing and are
        // not sent.
        log.debug("make new media  for {}", out.getMessage());
        ClientSessionAttributes clientSessionAttributes = ClientSessionAttributes.get(this);
        SessionDescription sdp = clientSessionAttributes.getSDP();
        boolean canWrite = false;

        IRTMPEvent message = out.getMessage();
        TransportQueueState queueState;
        if (message instanceof AudioData) {
            IoBuffer body = ((AudioData) message).getData();
            // The top four bits of the first audio byte give the sound format; 10 and 11 are
            // handled.
            int type = (body.get() & 0xf0) >> 4;
            if (type == 10) {// AAC sound format
                // The second byte must be 0 for an AAC sequence header; the rest of the body is
                // the decoder config.
                if (body.get() == 0) { //sequence header
                    log.info("can configure audio ");
                    canWrite = true;
                    int br = body.remaining();
                    byte[] decoderBytes = new byte[br];
                    body.get(decoderBytes);

                    //extract decoder config as described in ISO 14496-3
                    int sampleRate = ((decoderBytes[0] & 0x7) << 1) | ((decoderBytes[1] >> 7) & 0x1);
                    // Worked example for config bytes 0x12 0x10: the sample rate index is (0x12 &
                    // 7) << 1 | (0x10 >> 7 & 1) = 4. The channel count is (0x10 >> 3) & 0xf = 2.
                    // The index is then looked up in the AAC sample rate table.
                    int channelCount = ((decoderBytes[1] & 0xff) >> 3) & 0xf;

                    log.debug("adding audio to SDP ");
                    SDPTrack audio = SDPFactory.createTrack(sdp, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sdp.getDynamicPayloadId());
                    audio.setFormat("MPEG4-GENERIC", AACCodec.AAC_SAMPLERATES[sampleRate], channelCount);
                    audio.addParameter("mode", "AAC-hbr");
                    audio.addParameter("profile-level-id", "1");
                    audio.addParameter("sizelength", "13");
                    audio.addParameter("indexlength", "3");
                    audio.addParameter("indexdeltalength", "3");
                    audio.addParameter("constantDuration", "1024");
                    // audio specific config as hex
                    String asc = "";
                    // Each config byte becomes two hex digits, so leading zeros survive: 0x12 0x10
                    // becomes "1210" and 0x05 becomes "05".
                    for (byte b : decoderBytes) {
                        int upper = (b >> 4) & 0xf;
                        int lower = b & 0xf;
                        asc += Integer.toHexString(upper);
                        asc += Integer.toHexString(lower);
                    }
                    audio.addParameter("MPS-asc", asc);
                    // The same hex string goes into both the MPS-asc and the config parameters.
                    audio.addParameter("config", asc);
                    audio.finalizeParameters();

                    // send over tcp
                    RTPPacket rp = new RTPPacket();
                    // The whole SDP text, now with the new track, goes out with timestamp 0 on
                    // channel 4. A local one-entry queue is drained straight to the session and
                    // skips the audio and video queues.
                    rp.setHeader(new RTPHeader());
                    rp.getHeader().setPayloadType((byte) DataPacket.TYPE_NEW_MEDIA);
                    rp.getHeader().setTimestamp(0L);
                    rp.setPayLoad(sdp.toString().getBytes());
                    TCPTransportHeader header = new TCPTransportHeader(4, rp);
                    queueState = new TransportQueueState(this);
                    queueState.state = 18;
                    queueState.headerQueue.add(header);
                    while (active.get() && queueState.headerQueue.size() > 0) {
                        TCPTransportHeader header1 = queueState.headerQueue.poll();
                        if (!ioSession.isConnected()) {
                            break;
                        }
                        ioSession.write(header1.toByteBuffer());
                    }
                    log.info("offered new media");

                }
            } else if (type == 11) {// Speex sound format
                // Speex gets a fixed track of 16000 Hz, mono and 40 ms packets; no header bytes
                // are parsed.
                log.info("can configure speex");
                canWrite = true;
                // fabricate the payload
                SDPTrack audio = SDPFactory.createTrack(sdp, SessionDescription.AUDIO, 0, MediaField.PROTOCOL_AVP, sdp.getDynamicPayloadId());
                audio.setFormat("speex", 16000, 1);
                audio.addParameter("ptime", "40");
                audio.finalizeParameters();
                // send over tcp
                RTPPacket rp = new RTPPacket();
                rp.setHeader(new RTPHeader());
                rp.getHeader().setPayloadType((byte) DataPacket.TYPE_NEW_MEDIA);
                rp.getHeader().setTimestamp(0L);
                rp.setPayLoad(sdp.toString().getBytes());
                TCPTransportHeader header = new TCPTransportHeader(4, rp);
                queueState = new TransportQueueState(this);
                queueState.state = 18;
                queueState.headerQueue.add(header);
                while (active.get() && queueState.headerQueue.size() > 0) {
                    TCPTransportHeader header1 = queueState.headerQueue.poll();
                    if (!ioSession.isConnected()) {
                        break;
                    }
                    ioSession.write(header1.toByteBuffer());
                }
                log.info("offered new media");
            }
            // Rewinding restores the audio body so the resend below reads it from the start.
            body.rewind();

        } else if (message instanceof VideoData) {
            // write on video
            IoBuffer body = ((VideoData) message).getData();
            // The flags byte holds codec id 7 in the low nibble and frame type 1 in the high
            // nibble. Together with a packet-type byte of 0, that marks an AVC keyframe with a
            // sequence header.
            byte flags = body.get();
            // AVC keyframe carrying a sequence header
            if ((flags & 0x0f) == 7 && ((flags >> 4) & 0x0f) == 1 && body.get() == 0) {
                log.info("can configure video");
                canWrite = true;
                // skip composition time and the configuration record up to the sps length
                body.get();
                body.get();
                body.get();
                body.get();
                body.get();
                body.get();
                body.get();
                body.get();
                body.get();
                // Nine bytes are skipped in all: three of composition time and six of the
                // configuration record header. A big-endian 16-bit SPS length follows; bytes 0x00
                // 0x19 give 25.
                int len = ((body.get() & 0xff) << 8 | body.get() & 0xff);
                byte[] sps = new byte[len];
                body.get(sps, 0, len);
                // pps
                body.get();
                // The byte read just before is the PPS count. The PPS length is read the same
                // big-endian way, and only the first PPS is used.
                len = (body.get() & 0xff) << 8 | body.get() & 0xff;
                byte[] pps = new byte[len];
                body.get(pps, 0, len);
                // Rewinding here lets the resend below read the whole video body.
                body.rewind();

                SDPTrack video = SDPFactory.createTrack(sdp, SessionDescription.VIDEO, 0, MediaField.PROTOCOL_AVP, sdp.getDynamicPayloadId());
                // Video tracks use a fixed 90000 clock rate.
                video.setFormat(AVCFileParser.FOUR_CC, 90000);
                video.addParameter("packetization-mode", "1");
                // profile, compatibility and level from the sps
                String profile_level = Integer.toString((sps[1] >> 4) & 0xf, 16) + Integer.toString(sps[1] & 0xf, 16);
                profile_level += Integer.toString((sps[2] >> 4) & 0xf, 16) + Integer.toString(sps[2] & 0xf, 16);
                profile_level += Integer.toString((sps[3] >> 4) & 0xf, 16) + Integer.toString(sps[3] & 0xf, 16);
                // Bytes 1 to 3 of the SPS give six hex digits, one per nibble: 0x42 0x00 0x1e give
                // "42001e". Masking each nibble keeps negative bytes correct, so 0xE0 gives "e0".
                video.addParameter("profile-level-id", profile_level);
                String encoded_sps = Base64.encodeBytes(sps);
                String encoded_pps = Base64.encodeBytes(pps);
                // SPS and PPS are Base64-encoded and joined with a comma.
                video.addParameter("sprop-parameter-sets", encoded_sps + "," + encoded_pps);
                video.finalizeParameters();

                // send over tcp
                RTPPacket rp = new RTPPacket();
                rp.setHeader(new RTPHeader());
                rp.getHeader().setPayloadType((byte) DataPacket.TYPE_NEW_MEDIA);
                rp.getHeader().setTimestamp(0L);
                rp.setPayLoad(sdp.toString().getBytes());
                TCPTransportHeader header = new TCPTransportHeader(4, rp);
                queueState = new TransportQueueState(this);
                queueState.state = 18;
                queueState.headerQueue.add(header);
                while (active.get() && queueState.headerQueue.size() > 0) {
                    TCPTransportHeader header1 = queueState.headerQueue.poll();
                    if (!ioSession.isConnected()) {
                        break;
                    }
                    ioSession.write(header1.toByteBuffer());
                }

            }
        }
        // Resending re-enters write(Packet), which now finds the new track and packetizes the
        // original event.
        if (canWrite) {
            write(out);
        }
    }

    @Override
    public void registerBasicScope(IBroadcastScope scope) {
        log.debug("registerBasicScope {}", scope.toString());
        super.registerBasicScope(scope);
    }

    public void onOOBControlMessage(IMessageComponent source,
                                    IPipe pipe, OOBControlMessage oobCtrlMsg) {
        // Control messages are only logged.
        log.debug("onOOBControlMessage {}", oobCtrlMsg);

    }

    public void onPipeConnectionEvent(PipeConnectionEvent event) {
        // A provider connect sends a publish notice, keeps the pipe, starts the transform task if
        // needed and subscribes this connection. A disconnect sends an unpublish notice, stops the
        // task and clears all queues and drop state.
        log.debug("onPipeConnectionEvent {}", event);
        ClientSessionAttributes.get(this).getSDP();
        log.debug("type {}", event.getType());
        switch (event.getType()) {
            case PROVIDER_CONNECT_PULL:
            case PROVIDER_CONNECT_PUSH:
                log.debug("PROVIDER_CONNECT");
                // Reactivates the flush loops in case an earlier disconnect cleared the flag.
                active.set(true);
                RTPPacket rtpPacket = new RTPPacket();
                rtpPacket.setHeader(new RTPHeader());
                rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                rtpPacket.setPayLoad("NetStream.Play.PublishNotify".getBytes());
                TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                // The status is written straight to the session, ahead of anything still queued.
                ioSession.write(header.toByteBuffer());
                IPipe pipe = (IPipe) event.getSource();
                pipes.put("provider", pipe);
                if (streamTransformHandler == null) {
                    streamTransformHandler = scheduler.submit(packetTransformThread);
                }
                pipe.subscribe(this, null);
                break;
            case PROVIDER_DISCONNECT:
                log.debug("PROVIDER_DISCONNECT");
                rtpPacket = new RTPPacket();
                rtpPacket.setHeader(new RTPHeader());
                rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                rtpPacket.setPayLoad("NetStream.Play.UnpublishNotify".getBytes());
                header = new TCPTransportHeader(4, rtpPacket);
                ioSession.write(header.toByteBuffer());
                // Clearing active stops flush loops still draining entries before the queues are
                // emptied below.
                active.set(false);
                ClientSessionAttributes.get(this);
                if (streamTransformHandler != null) {
                    streamTransformHandler.cancel(true);
                    streamTransformHandler = null;
                }
                // Timestamps and drop flags go back to their initial state so the next provider
                // starts with no lag history.
                lastVideoTimestamp = 0;
                lastAudioTimestamp = 0;
                dropAudio = false;
                dropVideo = false;
                videoQueue.clear();
                audioQueue.clear();
                outgoingPackets.clear();
                break;
            default:

        }
    }

    @Override
    public void pushMessage(IPipe pipe, IMessage message) throws IOException {
        ClientSessionAttributes clientSessionAttributes = ClientSessionAttributes.get(this);
        if (clientSessionAttributes.getRecordStreamName() == null) {
            if (message instanceof RTMPMessage) {
                if (streamTransformHandler == null) {
                    // create the thread
                    streamTransformHandler = scheduler.submit(packetTransformThread, "StreamSender-" + getRemoteAddress());
                }
                IRTMPEvent rtmpEvent = ((RTMPMessage) message).getBody();

                IRTMPEvent msgIn = null;
                if (rtmpEvent instanceof IStreamData) {

                    try {
                        switch (rtmpEvent.getDataType()) {
                            case Constants.TYPE_AUDIO_DATA: {
                                // The source buffer is read into a byte array and rewound, so
                                // other consumers of the same event still see it whole.
                                IoBuffer data1 = ((IStreamData) rtmpEvent).getData();
                                byte[] bd = new byte[data1.remaining()];
                                data1.get(bd);
                                data1.rewind();

                                msgIn = new AudioData(IoBuffer.wrap(bd));
                                // The header is cloned so later timestamp changes on the copy do
                                // not affect the original event.
                                msgIn.setHeader(rtmpEvent.getHeader().clone());

                                msgIn.setSourceType(rtmpEvent.getSourceType());
                                msgIn.setTimestamp(rtmpEvent.getTimestamp());
                                break;
                            }
                            case Constants.TYPE_VIDEO_DATA: {
                                IoBuffer data1 = ((IStreamData) rtmpEvent).getData();
                                byte[] bd = new byte[data1.remaining()];
                                data1.get(bd);
                                data1.rewind();

                                msgIn = new VideoData(IoBuffer.wrap(bd));
                                msgIn.setHeader(rtmpEvent.getHeader().clone());

                                msgIn.setSourceType(rtmpEvent.getSourceType());
                                msgIn.setTimestamp(rtmpEvent.getTimestamp());
                                break;
                            }
                            case Constants.TYPE_NOTIFY: {
                                IoBuffer data1 = ((IStreamData) rtmpEvent).getData();
                                byte[] bd = new byte[data1.remaining()];
                                Notify notice = (Notify) rtmpEvent;
                                data1.get(bd);
                                data1.rewind();

                                msgIn = new Notify(IoBuffer.wrap(bd));
                                msgIn.setHeader(rtmpEvent.getHeader().clone());
                                ((Notify) msgIn).setAction(notice.getAction());
                                msgIn.setSourceType(rtmpEvent.getSourceType());
                                msgIn.setTimestamp(rtmpEvent.getTimestamp());
                                break;
                            }
                            default:
                                break;
                        }
                        Packet packet = new Packet();
                        packet.setMessage(msgIn);
                        // outgoingPackets is unbounded, so offer fails only in exceptional cases;
                        // such a packet is logged and dropped.
                        if (!outgoingPackets.offer(packet)) {
                            log.warn("Unable to add packet to queue");
                        }
                    } catch (Exception e) {
                        log.warn("Exception duplicating source type: {}", rtmpEvent.getSourceType(), e);
                    }
                } else if (log.isDebugEnabled()) {
                    log.debug("Unhandled event type for push: {}", rtmpEvent);
                }
            }
        }
    }

    public IClientBroadcastStream getStream() {
        return broadcastStream;
    }

    public void setStream(IClientBroadcastStream broadcastStream) {
        this.broadcastStream = broadcastStream;
    }

    private void initTrackState() {
        // Copies channel ids, payload ids and SSRCs from the SDP tracks into a TrackState so
        // consumeSideStream does not look them up per packet. Missing tracks leave their fields at
        // defaults.
        trackState = new TrackState(this);
        ClientSessionAttributes attributes = ClientSessionAttributes.get(this);
        SessionDescription session = attributes.getSDP();
        SDPTrack audioTrack = session.getAudioTrack();
        if (audioTrack != null) {
            trackState.audioChannelId = audioTrack.getMediaChannelId();
            trackState.audioPayloadId = audioTrack.getPayloadId();
            // SSRCs are narrowed to int; only the low 32 bits matter in the RTP header.
            trackState.audioSsrc = (int) attributes.getAudioSsrc();
            // Only audio needs its clock rate; video drift is always scaled for 90 kHz.
            trackState.audioClockRate = Integer.parseInt(audioTrack.getClockRate());
        }
        SDPTrack videoTrack = session.getVideoTrack();
        if (videoTrack != null) {
            trackState.videoChannelId = videoTrack.getMediaChannelId();
            trackState.videoPayloadId = videoTrack.getPayloadId();
            trackState.videoSsrc = (int) attributes.getVideoSsrc();
        }
    }

    @Override
    public void switchTo(RTSPSideStream n) {
        // Called when a variant switch completes. Moves the subscription to the new side stream
        // and clears the drop flag, the network time and the pending switch, so lag is measured
        // afresh on the new stream.
        log.debug("switch to  {}", n.getId());
        sideStream.onRemoveSubscriber(this);
        sideStream = n;
        dropVideo = false;
        lastNetworkTime = 0;
        n.onAddSubscriber(this);
        switchFuture = null;
    }

    @Override
    public void setSideStream(RTSPSideStream sideStream) {
        this.sideStream = sideStream;
    }

    @Override
    public synchronized void consumeSideStream(byte[] chunk) throws Exception {
        if (ioSession.isConnected()) {
            ioSession.write(IoBuffer.wrap(chunk));
        } else {
            throw new Exception("disconnected");
        }
    }

    public void setNetworkPlayTime(long time, int id, byte mode, boolean average) {

        lastNetworkTime = Math.max(lastNetworkTime, time);
        if (average && mode == 9) {
            ioSession.updateThroughput(System.currentTimeMillis(), true);
            clientBitrate = (long) (ioSession.getWrittenBytesThroughput() * 8.0);
            if (log.isDebugEnabled()) {
                log.debug("estimate stream bw: {} clientBitrate avg: {}   surplus: {}  L:{}", sideStream.getVBR(), clientBitrate, clientBitrate - (long) sideStream.getVBR(), sideStream.getProvisionLevel());
            }
        }
    }

    @Override
    public void onAdded(RTSPSideStream n) {

        try {
            // Each new subscription starts with video enabled and the client is told it was added.
            // A failed status write is ignored, and the ABR timer restarts here.
            dropVideo = false;
            RTPPacket rtpPacket = new RTPPacket();
            rtpPacket.setHeader(new RTPHeader());
            rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
            rtpPacket.setPayLoad("NetStream.Play.OnAdded".getBytes());
            TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
            ioSession.write(header.toByteBuffer());
        } catch (Exception e) {
        }

        lastAbrAction = System.currentTimeMillis();

    }

    @Override
    public synchronized void consumeSideStream(SideStreamPacketGroup p) throws Exception {
        long lag = 0;
        long drift = 0;
        if (p.type == Constants.TYPE_VIDEO_DATA || p.type == Constants.TYPE_AUDIO_DATA) {
            // The first non-zero stream time becomes the base, and drift is measured from it in
            // milliseconds.
            if (baseStreamTime == 0 && p.streamTime != 0) {
                baseStreamTime = p.streamTime;
            }

            drift = p.streamTime - baseStreamTime;

            lastStreamActivity = System.currentTimeMillis();
            if (p.type == Constants.TYPE_VIDEO_DATA) {
                // A video time below the recorded minimum also resets the network time, which
                // turns off the lag checks until the next report.
                if (p.streamTime < minVideoTime) {
                    minVideoTime = p.streamTime;
                    lastNetworkTime = 0;
                }
                // Lag is measured only once a delivered time is known; 10000 ms sent against 7500
                // ms delivered gives a lag of 2500.
                if (lastNetworkTime > 0) {
                    lag = p.streamTime - lastNetworkTime;
                }
            } else if (p.type == Constants.TYPE_AUDIO_DATA) {
                if (p.streamTime < minAudioTime) {
                    minAudioTime = p.streamTime;
                }
                if (lastNetworkTime > 0) {
                    lag = p.streamTime - lastNetworkTime;
                }
            }
        }

        double vbr = sideStream.getVBR();

        // With maxPendingMessages 2000 and lag 2500 the reserve is -500. A lag of 200 leaves a
        // reserve of 1800.
        long reserved = maxPendingMessages - lag;
        // Bandwidth control applies only to video groups, and only after a delivered time is
        // known. Audio and notify groups always go through.
        if (maxPendingMessages > 0 && lastNetworkTime > 0 && p.type == Constants.TYPE_VIDEO_DATA) {
            if (!dropVideo) {
                // A downgrade is considered only when the reserve is negative and the stream
                // bitrate exceeds the measured client bitrate.
                if (reserved < 0 && vbr > clientBitrate){

                    // check for abr
                    int l = sideStream.getProvisionLevel();
                    // A provision level of 0 or less leaves no lower variant to ask for, so video
                    // is dropped outright. Queued writes are cleared and the client gets an
                    // insufficient-video status.
                    if (l <= 0) {

                        lastAbrAction = System.currentTimeMillis();
                        dropVideo = true;
                        log.debug("start dropping video!  {}   {}  {} ", reserved, lag, lastNetworkTime);
                        ioSession.getWriteRequestQueue().clear(ioSession);
                        RTPPacket rtpPacket = new RTPPacket();
                        rtpPacket.setHeader(new RTPHeader());
                        rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                        rtpPacket.setPayLoad("NetStream.Play.InSufficientBW.Video".getBytes());
                        TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                        ioSession.write(header.toByteBuffer());
                        return;
                    } else {

                        // While a switch is pending, no new request is made and the group is
                        // written as usual.
                        if (switchFuture == null) {

                            // A negative result means no variant exists at the next level, so
                            // video is dropped as in the level-0 case.
                            long variant_bw = sideStream.hasVariant(l + 1);
                            if (variant_bw < 0) {
                                lastAbrAction = System.currentTimeMillis();
                                dropVideo = true;
                                log.debug("start dropping video!  {}   {}  {} ", reserved, lag, lastNetworkTime);
                                ioSession.getWriteRequestQueue().clear(ioSession);
                                RTPPacket rtpPacket = new RTPPacket();
                                rtpPacket.setHeader(new RTPHeader());
                                rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                                rtpPacket.setPayLoad("NetStream.Play.InSufficientBW.Video".getBytes());
                                TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                                ioSession.write(header.toByteBuffer());

                                return;
                            }
                            // A downgrade request needs half the check interval since the last ABR
                            // action. Video is dropped until switchTo reports the new stream.
                            if (System.currentTimeMillis() - lastAbrAction > abrCheckInterval / 2) {
                                // try to switch down
                                log.debug("serviceRequest for level {}", l + 1);
                                lastAbrAction = System.currentTimeMillis();
                                dropVideo = true;
                                switchFuture = sideStream.switchTo(this, l + 1);
                            }
                        }
                    }
                } else{
                    // check for an upgrade of the side stream if we can.
                    int l = sideStream.getProvisionLevel();
                    // With enough reserve or bandwidth, an upgrade to level l-1 is considered. It
                    // needs a level above 1, no pending switch, and the full check interval since
                    // the last ABR action; the timer restarts even when no upgrade follows.
                    if (l > 1 && switchFuture == null && System.currentTimeMillis() - lastAbrAction > abrCheckInterval) {

                        lastAbrAction = System.currentTimeMillis();

                        if (sideStream.getVBR() < clientBitrate) {
                            log.debug("check for abr {} from {} reserve {}", l-1, l, reserved);
                            // check for higher bw variant
                            long variant_bw = sideStream.hasVariant(l - 1);
                            if (variant_bw >= 0) {

                                // Example with clientBitrate 2,000,000: a 2,500,000 variant is
                                // 500,000 over, within the 1,000,000 margin. It is taken only when
                                // lag is at most upgradeReserveThreshold. A variant at or below
                                // the client bitrate needs only the margin check.
                                if (variant_bw - clientBitrate <= 1000000 && (lag <= upgradeReserveThreshold || variant_bw <= clientBitrate)) {
                                    switchFuture = sideStream.switchTo(this, l - 1);
                                } else {
                                    log.debug("upgrade shortfall - variant: {} client: {} dif: {} reserve: {}", variant_bw, clientBitrate, variant_bw - clientBitrate, reserved);
                                }
                            }
                        }
                    }
                }

            } else {

                // While dropping, a video group is skipped unless the stream bitrate fits the
                // client bitrate or the reserve has recovered to magicBWNumber times the limit.
                // Non-key groups are skipped too.
                if (!(vbr <= clientBitrate) && !(reserved >= maxPendingMessages * magicBWNumber)) {
                    return;
                }
                // wait until we acheive next key frame to resume
                if (!p.key) {
                    return;
                }
                // A keyframe that passes both checks is written. The flag is cleared and the
                // client told about sufficient bandwidth only once the full check interval has
                // passed since the last ABR action.
                if (System.currentTimeMillis() - lastAbrAction > abrCheckInterval) {
                    lastAbrAction = System.currentTimeMillis();
                    log.debug("resume video!  {}", reserved);
                    dropVideo = false;
                    RTPPacket rtpPacket = new RTPPacket();
                    rtpPacket.setHeader(new RTPHeader());
                    rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                    rtpPacket.setPayLoad("NetStream.Play.SufficientBW.Video".getBytes());
                    TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                    ioSession.write(header.toByteBuffer());
                }
            }
        }

        // Track state is built on first use because the SDP may not be complete when the
        // subscription starts.
        if (trackState == null) {
            initTrackState();
        }

        // Only the first count packets of the group are written.
        int chunkSize = p.count;
        int channel = 0;
        int payloadid = 0;
        int ssrc = 0;
        int seq = 0;
        switch (p.type) {
            case Constants.TYPE_AUDIO_DATA:
                // Audio drift goes from milliseconds to the track clock: 1500 ms at 48000 Hz gives
                // round(1.5 * 48000) = 72000. Video and notify drift are multiplied by 90, so 1500
                // ms gives 135000.
                drift = Math.round(drift / 1000d * trackState.audioClockRate);
                channel = trackState.audioChannelId;
                payloadid = trackState.audioPayloadId;
                ssrc = trackState.audioSsrc;
                break;
            case Constants.TYPE_VIDEO_DATA:
                drift = drift * 90;
                channel = trackState.videoChannelId;
                payloadid = trackState.videoPayloadId;
                ssrc = trackState.videoSsrc;
                break;
            // Notify groups are written on data channel 4 with the send payload type and keep
            // sequence 0.
            case Constants.TYPE_NOTIFY:
                channel = 4;
                payloadid = DataPacket.TYPE_SEND;
                drift = drift * 90;
                break;
            default:
                break;
        }
        // One send time is used for the whole group and handed to the network-time listener.
        long now = System.currentTimeMillis();

        for (int i = 0; i < chunkSize; i++) {

            RTPPacket p2 = p.packets.get(i);

            switch (p.type) {
                case Constants.TYPE_AUDIO_DATA:
                    // Side-stream sequence numbers start at 1 per track and are independent of the
                    // Red5 write path's counters.
                    seq = ++trackState.audioSequence;
                    // Every 250th packet of a track (sequence 1, 251, 501, ...) traces the sync
                    // time against the packet's original RTP timestamp.
                    if (seq % 250 == 1) {
                        long syncTime = rtcpOffset + p.streamTime;
                        long rtpTimestamp = p2.getHeader().getTimestamp();
                        logRtcpSend(p.type, syncTime, rtpTimestamp);
                    }
                    break;
                case Constants.TYPE_VIDEO_DATA:
                    seq = ++trackState.videoSequence;
                    if (seq % 250 == 1) {
                        long syncTime = rtcpOffset + p.streamTime;
                        long rtpTimestamp = p2.getHeader().getTimestamp();
                        logRtcpSend(p.type, syncTime, rtpTimestamp);
                    }
                    break;
                default:
                    break;
            }

            // The packet's own payload is copied unchanged; only the header fields are rewritten.
            byte[] newBody = p2.getPayLoad();

            // 12 byte rtp header plus payload, behind a 4 byte interleaved tcp header
            int dataSize = 12 + newBody.length;
            // Four framing bytes come first, then the 12 byte header and the payload. A 1000 byte
            // payload gives dataSize 1012 (0x03F4), so bytes 2 and 3 are 0x03 and 0xF4 and the
            // array holds 1016 bytes.
            byte[] data = new byte[4 + dataSize];
            data[0] = 0x24;
            data[1] = (byte) channel;
            // data size
            data[2] = (byte) ((dataSize >> 8) & 0xff);
            data[3] = (byte) (dataSize & 0xff);

            // The serialized header sits at offset 4. Its sequence field at header offset 2 and
            // its timestamp at header offset 4 are then overwritten. Sequence numbers keep only
            // their low 16 bits, so 65537 is written as 1.
            p2.getHeader().serializeInto(data, 4, payloadid, ssrc, null);
            data[6] = (byte) ((seq >> 8) & 0xff);
            data[7] = (byte) (seq & 0xff);

            // The drift-based timestamp keeps only its low 32 bits, replacing the timestamp the
            // header carried.
            data[8] = (byte) ((drift >> 24) & 0xffL);
            data[9] = (byte) ((drift >> 16) & 0xffL);
            data[10] = (byte) ((drift >> 8) & 0xffL);
            data[11] = (byte) (drift & 0xffL);

            System.arraycopy(newBody, 0, data, 16, newBody.length);

            IoBuffer toWrite = IoBuffer.wrap(data);
            // A disconnect in the middle of a group throws; packets already written stay written
            // and the rest are not sent.
            if (!ioSession.isConnected()) {
                throw new Exception("Disconnected");
            }


            // Groups without a stream time report the last delivered time instead.
            long nt = p.streamTime > 0 ? p.streamTime : lastNetworkTime;

            WriteFuture futtok = ioSession.write(toWrite);
            // Only the last packet of a group gets a listener. When its write completes, the
            // listener reports play time and mode, which can feed setNetworkPlayTime.
            if (i == chunkSize - 1) {
                NetworkPlayTimeListener l = new NetworkPlayTimeListener(this);
                l.connection = this;
                l.pendingWrite = futtok;
                l.playMode = p.type;
                l.playTime = nt;
                l.streamId = p.size;
                l.sendTime = now;
                // The reset flag is set only for key groups whose size field is above 72.
                l.resetFlag = p.key && l.streamId > 72;
                l.scheduleNetworkPlayTime();

            }

        }
    }

    private void logRtcpSend(byte type, long playbackTime, long rtpTimestamp) {
        // Only traces; the sync time is shown relative to rtcpOffset again.
        log.trace("sendRTCP {}  {}  {}", type, playbackTime - rtcpOffset, rtpTimestamp);
    }


    /**
     * Takes one entry from the audio queue and writes its headers, unless the entry is far enough
     * behind the newest audio to start or continue audio dropping. The queue never lets this block
     * because write(Packet) always offers just before calling it.
     */
    public void flushAudio() {
        try {
            TransportQueueState state = audioQueue.take();
            if (state != null) {
                // Gap in stream milliseconds between the newest queued audio and this entry; data
                // entries pass through because only tag 8 is checked.
                long qs = lastAudioTimestamp - state.lastActivity;
                if (dropVideoDuration > 0 && state.state == 8) {
                    if (!dropAudio) {
                        // With the default 4000 ms, an entry more than four seconds behind starts
                        // audio dropping. The entry is discarded and the client gets an
                        // insufficient-audio status.
                        if (qs > dropVideoDuration) {
                            log.debug("dropping audio  qs:{} {} ", qs, ioSession.getWriteRequestQueue().size());
                            dropAudio = true;
                            RTPPacket rtpPacket = new RTPPacket();
                            rtpPacket.setHeader(new RTPHeader());
                            rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                            rtpPacket.setPayLoad("NetStream.Play.InSufficientBW.Audio".getBytes());
                            TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                            ioSession.write(header.toByteBuffer());
                            return;
                        }
                    } else if (dropAudio) {
                        // Audio resumes only when an entry is less than 50 ms behind; until then
                        // each audio entry is discarded.
                        if (qs < 50) {
                            dropAudio = false;
                            log.debug("stop dropping audio");
                            RTPPacket rtpPacket = new RTPPacket();
                            rtpPacket.setHeader(new RTPHeader());
                            rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                            rtpPacket.setPayLoad("NetStream.Play.SufficientBW.Audio".getBytes());
                            TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                            ioSession.write(header.toByteBuffer());
                        } else {
                            log.trace("dropping audio");
                            return;
                        }
                    }
                }
                // Stops at the first disconnected check or once active is cleared; headers not yet
                // written are lost with the entry.
                while (active.get() && state.headerQueue.size() > 0) {
                    TCPTransportHeader header = state.headerQueue.poll();
                    if (!ioSession.isConnected()) {
                        break;
                    }
                    ioSession.write(header.toByteBuffer());
                }
            }
        } catch (Exception e) {
            // Errors are logged only at trace level and otherwise ignored.
            if (log.isTraceEnabled()) {
                log.warn("Exception in flushAudio", e);
            }
            return;
        }
    }

    /**
     * Takes one video entry and writes it packet by packet, waiting on each write. It drops video
     * when an entry is too far behind or a write does not finish within four seconds.
     */
    private void flushVideo() {
        try {
            TransportQueueState state = videoQueue.take();
            if (state != null) {
                long qs = lastVideoTimestamp - state.lastActivity;
                if (maxPendingMessages > 0 && state.state == 9) {
                    if (!dropVideo) {
                        // With the default 2000, an entry more than two seconds behind starts
                        // dropping. Everything queued is cleared and the newest timestamp is set
                        // back to this entry's.
                        if (qs > maxPendingMessages) {
                            log.debug("start dropping vid {}  {}  ", qs, maxPendingMessages);
                            dropVideo = true;
                            videoQueue.clear();
                            RTPPacket rtpPacket = new RTPPacket();
                            rtpPacket.setHeader(new RTPHeader());
                            rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                            rtpPacket.setPayLoad("NetStream.Play.InSufficientBW.Video".getBytes());
                            lastVideoTimestamp = state.lastActivity;
                            TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                            ioSession.write(header.toByteBuffer());
                            return;
                        }
                    } else if (dropVideo) {
                        // Resumption needs an entry under the limit that is also ready, meaning a
                        // keyframe. Other entries clear the queue and are discarded.
                        boolean readyToResume = qs < maxPendingMessages;
                        if (readyToResume && state.ready) {
                            dropVideo = false;
                            log.debug("will stop droping now ");
                            RTPPacket rtpPacket = new RTPPacket();
                            rtpPacket.setHeader(new RTPHeader());
                            rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                            rtpPacket.setPayLoad("NetStream.Play.SufficientBW.Video".getBytes());
                            TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                            ioSession.write(header.toByteBuffer());
                        } else {
                            log.debug("dropping video {}  {}  {}  {}", qs, maxPendingMessages, qs - maxPendingMessages, lastVideoTimestamp);
                            videoQueue.clear();
                            return;
                        }
                    }
                }
                while (active.get() && state.headerQueue.size() > 0) {
                    TCPTransportHeader header = state.headerQueue.poll();
                    if (!ioSession.isConnected()) {
                        break;
                    }
                    // Each packet is written with up to 4000 ms of waiting, so a slow client slows
                    // this caller down too.
                    WriteFuture future = ioSession.write(header.toByteBuffer());
                    future.await(4000, TimeUnit.MILLISECONDS);
                    // A write that did not finish in time turns on video dropping and tells the
                    // client. The rest of this entry is discarded.
                    if (!future.isWritten()) {
                        log.error("too much congestion");
                        dropVideo = true;
                        RTPPacket rtpPacket = new RTPPacket();
                        rtpPacket.setHeader(new RTPHeader());
                        rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                        rtpPacket.setPayLoad("NetStream.Play.InSufficientBW.Video".getBytes());
                        TCPTransportHeader header2 = new TCPTransportHeader(4, rtpPacket);
                        ioSession.write(header2.toByteBuffer());
                        return;
                    }
                }
            }
        } catch (Exception e) {
            if (log.isTraceEnabled()) {
                log.warn("Exception in flushVideo", e);
            }
            return;
        }
    }


    /**
     * Runs a client call carried in a data packet. A drop-threshold request changes
     * maxPendingMessages. Other calls resolve a target on the scope, run on it, and any return
     * value goes back as a call packet on channel 4.
     */
    public void handleInvoke(DataPacket input) {
        Object obj = null;
        BMInvoke bmi = (BMInvoke) input.payload;

        if (bmi != null) {
            if ("setPacketDropThreshold".equals(bmi.getMethodName())) {
                // set our packet drop threshold
                setMaxPendingMessages(Integer.valueOf(String.valueOf(bmi.getParams()[0].getValue()).replace(";", "").replace("dropThreshold=", "")));
                return;
            }
            // resolve a "service.method" name to a service handler on the scope
            if (bmi.getMethodName().indexOf(".") > 0) {
                // A name such as "chat.send" splits at the first dot into service "chat" and
                // method "send". A name that starts with a dot has index 0 and does not split.
                String serviceName = bmi.getMethodName().substring(0, bmi.getMethodName().indexOf("."));
                String serviceMethod = bmi.getMethodName().substring(bmi.getMethodName().indexOf(".") + 1);
                log.debug(" serviceCall " + serviceName + " method:" + serviceMethod);

                // Lists the scope's service names for debugging only.
                Iterator it = getScope().getServiceHandlerNames().iterator();
                log.debug("Service Names for scope " + getScope().getName());
                while (it.hasNext()) {
                    log.debug("\tservice : {}", it.next());
                }
                // An unknown service falls back to the scope handler; the method name is reduced
                // to the part after the dot either way.
                obj = getScope().getServiceHandler(serviceName);
                if (obj == null) {
                    obj = getScope().getHandler();
                }
                bmi.setMethodName(serviceMethod);
            }
            if (obj == null) {
                obj = getScope().getHandler();
            }
            if (obj != null) {
                log.debug("\thandler : {}", obj);
                bmi.setTarget(obj);
                try {
                    // A failed call is logged and nothing is sent back.
                    bmi.invoke();
                } catch (Exception e) {
                    log.error("", e);
                    return;
                }
                log.debug("\tinvoked :");
                if (bmi.getReturnableInvoke() != null) {
                    log.debug("\tthere is return data :");
                    BMStream obp = new BMStream();
                    obp.writeObject(bmi.getReturnableInvoke());
                    obp.close();
                    log.debug("\tcreating packet :");
                    RTPPacket rp = new RTPPacket();
                    rp.setHeader(new RTPHeader());
                    rp.getHeader().setPayloadType((byte) DataPacket.TYPE_CALL);
                    rp.getHeader().setTimestamp(0L);
                    rp.setPayLoad(obp.getBytes());
                    TCPTransportHeader header = new TCPTransportHeader(4, rp);
                    // The header's bytes are copied into a buffer of exactly header.getSize()
                    // before the write, so the hex dump shows exactly what was sent.
                    IoBuffer buf = IoBuffer.allocate(header.getSize());
                    buf.put(header.toByteBuffer());
                    buf.flip();
                    ioSession.write(buf);

                    if (log.isDebugEnabled()) {
                        log.debug("\tsent return data :{}", buf.getHexDump());
                    }

                }

            }
        }
    }

    public void handleSharedObject(DataPacket input) {
        // Passes shared-object data to the RTSP handler when one is set; without one the data is
        // dropped.
        BMExternalisable bmo = input.payload;
        log.trace("handleSharedObject {}", bmo);
        RTSPHandler rHandler = (RTSPHandler) handler;
        if (rHandler != null) {
            rHandler.onSharedObject(this, bmo);
        }

    }

    @SuppressWarnings({"unchecked"})
    private Object formatValue(Object value) {
        StringBuffer val = null;
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            if (map == null) {
                return null;
            }
            val = new StringBuffer();
            Iterator e = map.entrySet().iterator();
            int i = 0;
            while (e.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry<String, Object>) e.next();
                if (entry.getValue() == null) {
                    continue;
                }
                if (i == 8) {
                    break;
                }
                val.append(String.format("%s:%s;", entry.getKey().toString(), entry.getValue().toString().trim()));
                i++;
            }
        } else if (value instanceof List) {
            Iterator<Object> it = ((List<Object>) value).iterator();
            val = new StringBuffer();
            while (it.hasNext()) {
                val.append(String.valueOf(it.next()));
                val.append(";");
            }
        } else {
            val = new StringBuffer(String.valueOf(value));
        }

        return val.toString();
    }

    @Override
    public void invoke(String method, Object[] params, IPendingServiceCallback callback) {
        RTPPacket rp = new RTPPacket();
        rp.setHeader(new RTPHeader());
        rp.getHeader().setPayloadType((byte) DataPacket.TYPE_CALL);
        rp.getHeader().setTimestamp(0L);
        BMInvoke bmi = new BMInvoke();
        bmi.setMethodName(method);
        if (params != null) {
            //loop through params
            for (Object obj : params) {
                obj = formatValue(obj);
                if (obj != null) {
                    bmi.addParameter(new BMParameter(obj));
                }
            }
        }
        BMStream obp = new BMStream();
        obp.writeObject(bmi);
        obp.close();
        rp.setPayLoad(obp.getBytes());
        TCPTransportHeader header = new TCPTransportHeader(4, rp);
        TransportQueueState state = new TransportQueueState(this);
        state.state = 18;
        state.headerQueue.add(header);
        log.debug("dispatch invoke");
        // The call goes straight to the session, so it can overtake media still in the queues.
        ioSession.write(header.toByteBuffer());
    }

    @Override
    public void status(Status status, int channel) {
        // Only the status code string goes to the client; the channel argument is not used.
        String id = status.getCode(); // i.e. NetStream.Play.Reset
        RTPPacket rp = new RTPPacket();
        rp.setHeader(new RTPHeader());
        rp.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
        rp.setPayLoad(id.getBytes());
        TCPTransportHeader header = new TCPTransportHeader(4, rp);
        log.debug("dispatch status");
        ioSession.write(header.toByteBuffer());

    }

    @Override
    public boolean isChannelUsed(int channelId) {
        log.debug("isChannelUsed: {}", channelId);
        return channels.containsKey(channelId);
    }

    @Override
    public Channel getChannel(int channelId) {
        log.trace("getChannel: {}", channelId);
        if (channels.get(channelId) == null) {
            channels.put(channelId, new PipeChannel(this, this, channelId, channelId));
        }
        return channels.get(channelId);
    }

    @Override
    public void closeChannel(int channelId) {
        log.trace("closeChannel: {}", channelId);
        // ConcurrentHashMap allows removal during forEach, so the matching id is removed safely
        // while iterating.
        channels.forEach((k,v) -> {
            if (k == channelId) {
                channels.remove(k);
            }
        });
    }

    @Override
    public void invoke(String method) {
        invoke(method, (IPendingServiceCallback) null);
    }

    @Override
    public void invoke(String method, IPendingServiceCallback callback) {
        invoke(method, (Object[]) null);
    }

    @Override
    public void invoke(String method, Object[] params) {
        invoke(method, params, null);
    }

    @Override
    public void notify(String method) {
        invoke(method);
    }

    @Override
    public void notify(String method, Object[] params) {
        invoke(method, params);
    }

    public void status(Status status) {
        status(status, 1);
    }

    @Override
    public void invoke(IServiceCall call) {
        String service = call.getServiceName();
        String method = call.getServiceMethodName();
        String path = "";
        if (service != null) {
            path = path.concat(service).concat(".");
        }
        path = path.concat(method);
        if (call.getArguments() != null) {
            invoke(path, call.getArguments());
        } else {
            invoke(path);
        }
    }

    @Override
    public void invoke(IServiceCall call, int channel) {
        String service = call.getServiceName();
        String method = call.getServiceMethodName();
        String path = "";
        if (service != null) {
            path = path.concat(service).concat(".");
        }
        path = path.concat(method);
        if (call.getArguments() != null) {
            invoke(path, call.getArguments());
        } else {
            invoke(path);
        }
    }

    @Override
    public void notify(IServiceCall call) {
        invoke(call);
    }

    @Override
    public void notify(IServiceCall call, int channel) {
        invoke(call);
    }

    public MuxMaster getMuxAgent() {
        return muxAgent;
    }

    @Override
    public void resetVid() {
        resetVideo = true;
    }

    /**
     * The list allows duplicates; lookups by name return the first match.
     */
    public boolean addSharedObjectWrapper(SharedObjectWrapper sharedObjectWrapper) {
        return sharedObjectWrappers.add(sharedObjectWrapper);
    }

    public SharedObjectWrapper getSharedObjectWrapper(String name) {
        SharedObjectWrapper found = null;
        for (SharedObjectWrapper sharedObjectWrapper : sharedObjectWrappers) {
            if (sharedObjectWrapper.getName().equals(name)) {
                found = sharedObjectWrapper;
                break;
            }
        }

        return found;
    }

    /**
     * Removes only the first wrapper with the given name and returns it, or null when none
     * matches.
     */
    public SharedObjectWrapper removeSharedObjectWrapper(String name) {
        SharedObjectWrapper found = null;
        for (SharedObjectWrapper sharedObjectWrapper : sharedObjectWrappers) {
            if (sharedObjectWrapper.getName().equals(name)) {
                found = sharedObjectWrapper;
                break;
            }
        }
        if (found != null) {
            sharedObjectWrappers.remove(found);
        }
        return found;
    }

    public void sharedObjectStatus(String source, String name, String message, String status) {
        // Fills the status template with message, status and source, then sends it like any
        // shared-object message.
        writeSOMessage(name, String.format(SharedObjectWrapper.SO_STATUS_TEMPLATE, message, status, source));
    }

    /**
     * {@inheritDoc}
     */
    public void writeSOMessage(String name, String str) {
        if (log.isDebugEnabled()) {
            log.debug("writeSOMessage - method: {} msg: {}", name, str);
        }

        if (StringUtils.isNotBlank(str)) {
            SendSignature sig = SendSignature.build("generic", str);
            // The string must parse as a JSON object; a parse failure throws out of this method
            // because it sits outside the try.
            JsonObject jsonData = new JsonParser().parse(str).getAsJsonObject();
            JsonObject soData = jsonData.getAsJsonObject("data");
            if (soData != null) {
                if (soData.has("type") && "sharedobject".equals(soData.get("type").getAsString())) {
                    if (soData.has("events")) {
                        Iterator<JsonElement> it = soData.getAsJsonArray("events").iterator();
                        while (it.hasNext()) {
                            JsonElement evt = it.next();
                            JsonObject ev = evt.getAsJsonObject();
                            switch (ev.get("subtype").getAsInt()) {
                                case 4:
                                    if (ev.has("attributes")) {
                                        // The break here leaves the switch only when attributes
                                        // are present.
                                        sig = SendSignature.build("attributes", ev.get("attributes").getAsJsonObject().toString());
                                        break;
                                    }
                                    // without attributes it is handled like a single attribute change
                                case 5: {
                                    // The value may be a primitive, an array or an object; each
                                    // gives a different signature string for the same key.
                                    String key = ev.get("attribute").getAsString();
                                    JsonElement value = ev.get("value");
                                    if (value.isJsonPrimitive()) {
                                        sig = SendSignature.build(key, value.getAsJsonPrimitive().getAsString());
                                    } else if (value.isJsonArray()) {
                                        sig = SendSignature.build(key, value.getAsJsonArray().toString());
                                    } else if (value.isJsonObject()) {
                                        sig = SendSignature.build(key, value.getAsJsonObject().toString());
                                    }
                                }
                                break;
                                case 6: {
                                    String key = ev.get("method").getAsString();
                                    List<String> values = new ArrayList<>(1);
                                    // Object elements keep their JSON text, while other elements
                                    // are read as plain strings.
                                    ev.getAsJsonArray("value").forEach(el -> {
                                        if (el.isJsonObject()) {
                                            values.add(el.getAsJsonObject().toString());
                                        } else {
                                            values.add(el.getAsString());
                                        }
                                    });
                                    sig = SendSignature.build(key, values);
                                }
                                break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // A duplicate signature stops the send; a new one is recorded before the write.
            if (addSendSignature(sig)) {
                try {
                    RTPPacket rp = new RTPPacket();
                    rp.setHeader(new RTPHeader());
                    rp.getHeader().setPayloadType((byte) DataPacket.TYPE_SHARED_OBJECT);
                    rp.getHeader().setTimestamp(0L);
                    BMInvoke bmi = new BMInvoke();
                    bmi.addParameter(new BMParameter(str));
                    bmi.setMethodName(name);
                    BMStream obp = new BMStream();
                    obp.writeObject(bmi);
                    obp.close();
                    rp.setPayLoad(obp.getBytes());
                    TCPTransportHeader header = new TCPTransportHeader(4, rp);
                    WriteFuture future = ioSession.write(header.toByteBuffer());
                    // The listener receives the result of the asynchronous write.
                    future.addListener(new WriteResultListener(this));
                } catch (Exception e) {
                    log.warn("Exception on sending message to rtsp", e);
                }

            }
        }
    }

    public void writeMessage(String str) {
        // Plain messages are not supported here; they are only logged as warnings.
        log.warn("writeMessage {} (unexpected call)", str);
    }

    public void initiateMuxAgent(SessionDescription session) {
        // Builds the mux agent from the session's audio and video flags.
        muxAgent = new MuxMaster(session.hasVideo(), session.hasAudio());
        log.info("initiating mux agent - audio: {} video: {}", session.hasAudio(), session.hasVideo());
    }

    @Override
    public RTSPMinaConnection getRTSPConnection() {
        return this;
    }

    public void playbackStart(boolean resetFlag) {
        // Without the reset flag nothing is scheduled. With it, a check every four seconds sees
        // whether side-stream media has stopped. After more than four seconds without activity,
        // the drop flags and network time are cleared and the client gets a stream-dry status. The
        // first run only stamps the activity time.
        if (resetFlag) {
            playbackTimer = scheduler.scheduleWithFixedDelay(() -> {
                if (ioSession.isConnected()) {
                    if (lastStreamActivity == 0) {
                        lastStreamActivity = System.currentTimeMillis();
                    } else {
                        if (System.currentTimeMillis() - lastStreamActivity > 4000) {
                            log.debug("dry steam {}   {}", System.currentTimeMillis() - lastStreamActivity, lastNetworkTime);
                            lastNetworkTime = 0;
                            dropVideo = false;
                            dropAudio = false;
                            RTPPacket rtpPacket = new RTPPacket();
                            rtpPacket.setHeader(new RTPHeader());
                            rtpPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
                            rtpPacket.setPayLoad("NetStream.Play.StreamDry".getBytes());
                            TCPTransportHeader header = new TCPTransportHeader(4, rtpPacket);
                            ioSession.write(header.toByteBuffer());
                        }
                    }
                }
            }, 4000, 4000, TimeUnit.MILLISECONDS);
        }
    }

    public byte[] tryDecrypt(byte[] p0) {
        ClientSessionAttributes clientSessionAttributes = ClientSessionAttributes.get(this);
        // The packet is decrypted only when SRTPTools.isRTMP accepts it and the session has key
        // info; in every other case the input is returned unchanged.
        if (SRTPTools.isRTMP(p0, 0)) {
            if (clientSessionAttributes.getKeyInfo() != null) {
                p0 = SRTPTools.decryptPacket(p0, clientSessionAttributes.getKeyInfo());
            }
            return p0;
        }
        return p0;
    }

    public void setSRTPSessionWrapper() {
        ClientSessionAttributes clientSessionAttributes = ClientSessionAttributes.get(this);

        // With key info present the session is wrapped, so every later write goes through the SRTP
        // wrapper. Call it after setIoSession, and after key info is known.
        if (clientSessionAttributes.getKeyInfo() != null) {
            ioSession = new IoSessionSRTPWrapper(ioSession, clientSessionAttributes.getKeyInfo());
        }
    }

    /**
     * Sets TrafficClass (QoS) on the socket if the socket is present.
     *
     * @param trafficClass
     *            traffic class (QoS)
     */
    public void applyQoS(int trafficClass) {
        // Only socket-based session configs take a traffic class; others are left unchanged.
        Optional<IoSession> optionalSession = Optional.ofNullable(ioSession);
        if (optionalSession.isPresent()) {
            log.debug("Setting QoS of {} on {}", trafficClass, this);
            IoSessionConfig sc = optionalSession.get().getConfig();
            if (sc instanceof SocketSessionConfig) {
                ((SocketSessionConfig) sc).setTrafficClass(trafficClass);
            }
        } else {
            log.debug("IoSession was not located for {}, QoS of {} was not applied", this, trafficClass);
        }

    }

    @Override
    public void setMessageJob(RTSPSideStream.MessageJob messageJob) {
        this.messageJob = messageJob;
    }

    @Override
    public RTSPSideStream.MessageJob getMessageJob() {
        return messageJob;
    }

    @Override
    public void setRtcpOffset(long offset) {
        this.rtcpOffset = offset;
    }

    public long getAbrCheckInterval() {
        return abrCheckInterval;
    }

    public void setAbrCheckInterval(long abrCheckInterval) {
        // Interval in milliseconds between ABR upgrades or video resumes; downgrades wait half of
        // it.
        this.abrCheckInterval = abrCheckInterval;
    }

    public long getUpgradeReserveThreshold() {
        return upgradeReserveThreshold;
    }

    public void setUpgradeReserveThreshold(long upgradeReserveThreshold) {
        // Lag limit in milliseconds for upgrading to a variant above the client bitrate.
        this.upgradeReserveThreshold = upgradeReserveThreshold;
    }

    /**
     * @return the magicBWNumber
     */
    public double getMagicBWNumber() {
        return magicBWNumber;
    }

    /**
     * @param magicBWNumber the magicBWNumber to set
     */
    public void setMagicBWNumber(double magicBWNumber) {
        // Changes how much reserve consumeSideStream needs before dropped video may resume on lag
        // grounds.
        this.magicBWNumber = magicBWNumber;
    }
}

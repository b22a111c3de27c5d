/*
 * Turns one published stream into RTP packet groups and fans them out to RTSP subscribers. The
 * ProStream feeds packets to packetReceived, which queues copies. run drains that queue on a
 * pooled thread, packetizes audio, video and metadata, and passes each group to dispatchGroup.
 * Each subscriber owns a MessageJob that queues groups and delivers them on this stream's
 * executor. A static list of attached streams lets a subscriber ask for a sibling stream with the
 * same provision at another quality level, wait there as pending, and be switched over at a video
 * keyframe. The lifecycle is onAttach, then onActivate, then onRemove or a provider disconnect,
 * which queues an EOS marker that ends the loop.
 */
package com.veldano.rtsp;

import com.veldano.cluster.streams.Provision;
import com.veldano.media.codec.AACCodec;
import com.veldano.override.IProStream;
import com.veldano.override.ISideStream;
import com.veldano.override.ISideStreamSubscriber;
import com.veldano.override.ProStream;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.internal.ProvisionResolverService;
import com.veldano.rtsp.header.TCPTransportHeader;
import com.veldano.rtsp.plugin.RTSPPlugin;
import com.veldano.rtsp.rtp.DataPacket;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;
import com.veldano.rtsp.rtp.handlers.codec.AAC;
import com.veldano.rtsp.rtp.handlers.codec.H264;
import com.veldano.rtsp.rtp.handlers.codec.RTPCodec;
import com.veldano.rtsp.rtp.handlers.codec.Speex;
import com.veldano.rtsp.rtp.handlers.codec.UnknownFormat;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.stream.VeldaNoIO;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.messaging.PipeConnectionEvent.EventType;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Invoke;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.slf4j.Logger;

public class RTSPSideStream implements ISideStream, ProStreamTerminationEventListener, Runnable, IPipeConnectionListener {

	static Logger logger = Red5LoggerFactory.getLogger(RTSPSideStream.class);

	/**
	 * Shared end-of-stream marker. run matches any Notify whose action equals this one's, so the
	 * loop stops no matter which caller queued it.
	 */
	private static final Notify eosNotify = new Notify(null, "EOS");
	/**
	 * Twice the processor count, e.g. 16 threads on 8 cores. The pool runs this stream's own loop
	 * and every MessageJob whose provider is this stream.
	 */
	private int poolSize = Runtime.getRuntime().availableProcessors() * 2;
	ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(poolSize);
	/**
	 * Static and shared by all instances so hasVariant and switchTo can find sibling streams.
	 * Copy-on-write lets those scans run while streams attach or leave.
	 */
	private static List<RTSPSideStream> streams = new CopyOnWriteArrayList<>();
	private RTSPPlugin plugin;
	private String name;
	private IScope scope;
	private ProStream proStream;
	@SuppressWarnings("unused")
	private IBroadcastScope broadcastScope;
	private String streamId;
	/**
	 * Set true by run after its start delay and cleared by onRemove.
	 */
	private boolean running;
	/**
	 * Unbounded hand-off from packetReceived to the run loop.
	 */
	private LinkedBlockingQueue<IRTMPEvent> eventQueue;
	/**
	 * Each codec is created from the first frame of its kind and then reused for the rest of the
	 * stream.
	 */
	private RTPCodec audioCodec;
	private RTPCodec videoCodec;
	/**
	 * subscribers get every dispatched group. pendingSubscribers asked for this stream through
	 * requestService and get nothing until dispatchGroup calls their switchTo at a keyframe.
	 */
	private CopyOnWriteArraySet<RTSPSideStreamSubscriber> subscribers;
	private CopyOnWriteArraySet<RTSPSideStreamSubscriber> pendingSubscribers;
	private Future<?> task;
	/**
	 * Resolved from scope path and publish name. Null means no provision, which makes
	 * getProvisionLevel report 0.
	 */
	private Provision provision;
	/**
	 * Whether the latest video group was a keyframe. Only a keyframe that follows a non-keyframe,
	 * or the very first keyframe, releases pending subscribers.
	 */
	private boolean keyFrameReceived;

	public String getId() {
		return streamId;
	}

	/**
	 * Only sets up the queues and identity. proStream and provision stay unset until onAttach, so
	 * the methods that use them need onAttach first.
	 */
	public RTSPSideStream(String streamId, RTSPPlugin plugin, IScope scope, String name) {
		logger.info("pool size {} ", poolSize);
		this.eventQueue = new LinkedBlockingQueue<>();
		this.subscribers = new CopyOnWriteArraySet<>();
		this.pendingSubscribers = new CopyOnWriteArraySet<>();

		this.streamId = streamId;
		this.plugin = plugin;
		this.scope = scope;
		this.name = name;
	}

	@Override
	public void run() {
		logger.info("side stream running {}  {}", name, running);
		try {
			// Waits two seconds before consuming. An interrupt during the wait ends the task
			// without ever setting running.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			logger.warn("Interrupted at run", e);
			return;
		}
		Thread.currentThread().setName(this.streamId);
		// Set after the wait, so an onRemove during the wait is overridden here. The EOS marker
		// that onRemove queued still ends the loop.
		this.running = true;
		int dryCount = 0;
		while (running) {
			try {
				// The short timeout rechecks running every 50 ms when no packets arrive. dryCount
				// counts consecutive empty polls only for logging.
				IRTMPEvent event = eventQueue.poll(50, TimeUnit.MILLISECONDS);
				if (event == null) {
					logger.debug("dry {} {}", ++dryCount, streamId);
					continue;
				}
				dryCount = 0;
				// End of stream: subscribers get an unpublish status before the loop exits.
				if (event instanceof Notify && ((Notify) event).getAction().equals(eosNotify.getAction())) {
					sendUnpublishNotify();
					break;
				} else if (event instanceof AudioData) {
					AudioData audioData = (AudioData) event;
					// The audio packetizer is chosen from the first audio frame's codec id: 10
					// builds AAC, 11 Speex, anything else UnknownFormat. For 10 with no decoder
					// configuration, no codec is set. That frame is dropped and the choice is
					// retried on the next frame.
					if (audioCodec == null) {
						switch (audioData.getCodecId()) {
						case 10:
							if (this.proStream.getCodecInfo() != null
									&& this.proStream.getCodecInfo().getAudioCodec() != null
									&& this.proStream.getCodecInfo().getAudioCodec().getDecoderConfiguration() != null) {
								IoBuffer decoderConfig = this.proStream.getCodecInfo().getAudioCodec().getDecoderConfiguration();
								if (decoderConfig != null) {
									// Skips two bytes and reads the next two. The index is the low
									// three bits of the first byte shifted up one, joined with the
									// top bit of the second. Example: bytes 0x12, 0x10 give (2 <<
									// 1) | 0 = 4, the fifth entry of AAC_SAMPLERATES.
									decoderConfig.position(2);
									byte[] dst = new byte[2];
									decoderConfig.get(dst);
									int sampleRate = (dst[0] & 7) << 1 | dst[1] >> 7 & 1;
									sampleRate = AACCodec.AAC_SAMPLERATES[sampleRate];
									audioCodec = new AAC();
									// The sample rate found above becomes the AAC codec's clock.
									audioCodec.setClock(sampleRate);
								}
							}
							break;
						case 11:
							audioCodec = new Speex();
							break;
						default: {
							audioCodec = new UnknownFormat();
						}
						}
					}
					if (audioCodec != null) {
						List<RTPPacket> packets = audioCodec.addData(audioData);
						if (packets != null && packets.size() > 0) {
							SideStreamPacketGroup group = new SideStreamPacketGroup();
							group.streamTime = audioData.getTimestamp();
							group.packets.addAll(packets);
							group.count = packets.size();
							// Payload bytes plus 12 per packet for the fixed RTP header, e.g. a
							// 400-byte frame split into 2 packets gives 424. Audio groups are
							// always flagged key.
							group.size = audioData.getData().remaining() + 12 * group.count;
							group.type = Constants.TYPE_AUDIO_DATA;
							group.key = true;
							dispatchGroup(group);
						}
					}
				} else if (event instanceof VideoData) {
					VideoData videoData = (VideoData) event;
					// Video is always packetized as H264. On the first frame, the stored decoder
					// configuration, if present, is fed in under that frame's timestamp before the
					// picture itself. Packets returned for it are not dispatched.
					if (this.videoCodec == null) {
						this.videoCodec = new H264();
						if (this.proStream.getCodecInfo() != null
								&& this.proStream.getCodecInfo().getVideoCodec() != null
								&& this.proStream.getCodecInfo().getVideoCodec().getDecoderConfiguration() != null) {
							IoBuffer decoderConfig = this.proStream.getCodecInfo().getVideoCodec().getDecoderConfiguration();
							VideoData decoderConfigFrame = new VideoData(decoderConfig);
							decoderConfigFrame.setTimestamp(videoData.getTimestamp());
							this.videoCodec.addData(decoderConfigFrame);
						}
					}
					if (this.videoCodec != null) {
						// Read before addData, so the size estimate reflects the frame as
						// received, whatever addData does with the buffer.
						int bonus = videoData.getData().remaining();
						List<RTPPacket> packets = this.videoCodec.addData(videoData);
						if (packets != null && packets.size() > 0) {
							SideStreamPacketGroup group = new SideStreamPacketGroup();
							group.streamTime = videoData.getTimestamp();
							group.packets.addAll(packets);
							group.count = packets.size();
							group.size = bonus + 12 * group.count;
							group.type = Constants.TYPE_VIDEO_DATA;
							// Only keyframes can release pending subscribers in dispatchGroup.
							group.key = videoData.getFrameType() == FrameType.KEYFRAME;
							dispatchGroup(group);
						}
					}
				} else if (event instanceof Notify || event instanceof Invoke) {
					// Metadata and invokes go out as one RTP packet holding a serialized BMInvoke.
					// Its method name is the parsed map's method entry, and the scrubbed document
					// is its only parameter.
					Notify notify = (Notify) event;
					try {
						Map<Object, Object> meta = VeldaNoIO.parseMetaData(notify);
						RTPPacket packet = new RTPPacket();
						RTPHeader header = new RTPHeader();
						packet.setHeader(header);
						header.setPayloadType((byte) DataPacket.TYPE_SEND);
						// Stream time scaled by 90, e.g. 1000 becomes 90000.
						header.setTimestamp(event.getTimestamp() * 90);
						BMInvoke invoke = new BMInvoke();
						invoke.setMethodName((String) meta.get("method"));
						String doc = VeldaNoIO.scrubMetaData(meta);
						invoke.addParameter(new BMParameter(doc));
						BMStream bmStream = new BMStream();
						bmStream.writeObject(invoke);
						bmStream.close();
						packet.setPayLoad(bmStream.getBytes());
						SideStreamPacketGroup group = new SideStreamPacketGroup();
						group.type = Constants.TYPE_NOTIFY;
						group.packets.add(packet);
						group.count = 1;
						group.streamTime = notify.getTimestamp();
						dispatchGroup(group);
					} catch (Exception e) {
						// A bad metadata event is logged and skipped, and the loop keeps running.
						logger.warn("Exception", e);
					}
				}
			} catch (Exception e) {
				// Any other failure is logged and the loop moves on to the next event.
				logger.warn("run loop", e);
			}
		}
		// Leftover events are dropped and the executor stops taking work. A later MessageJob
		// resubmission is then rejected and clears its scheduled flag.
		eventQueue.clear();
		logger.info("side stream worker exit. {}", streamId);
		executor.shutdown();
	}

	/**
	 * Builds a status packet carrying the unpublish text, serializes it with its TCP transport
	 * framing into a growable buffer, then copies the bytes out. Every subscriber receives the
	 * same pre-framed array.
	 */
	private void sendUnpublishNotify() {
		RTPPacket packet = new RTPPacket();
		RTPHeader header = new RTPHeader();
		packet.setHeader(header);
		header.setPayloadType((byte) DataPacket.TYPE_STATUS);
		packet.setPayLoad("NetStream.Play.UnpublishNotify".getBytes());
		TCPTransportHeader transportHeader = new TCPTransportHeader(4, packet);
		IoBuffer buf = IoBuffer.allocate(128);
		buf.setAutoExpand(true);
		transportHeader.serialize(buf);
		buf.flip();
		byte[] audioBytes = new byte[buf.remaining()];
		buf.get(audioBytes);
		buf.clear();
		dispatchRaw(audioBytes);
	}

	/**
	 * Each subscriber gets a fresh group with only raw set, which MessageJob.run passes to the
	 * byte-array consumeSideStream. No keyframe gating applies here.
	 */
	private void dispatchRaw(byte[] raw) {
		for (RTSPSideStreamSubscriber consumer : subscribers) {
			MessageJob job = consumer.getMessageJob();
			SideStreamPacketGroup group = new SideStreamPacketGroup();
			group.raw = raw;
			job.provider = this;
			job.add(group);
		}
	}

	/**
	 * When the publisher disconnects, the stream withdraws from the plugin and queues EOS. The run
	 * loop then sends the unpublish notice and exits.
	 */
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		if (event.getType() == EventType.PROVIDER_DISCONNECT) {
			logger.debug("Stopping and removing self {}{}", scope.getContextPath(), name);
			if (this.broadcastScope != null) {
				this.broadcastScope.removePipeConnectionListener(this);
			}
			this.plugin.removeListing(this);
			eventQueue.add(eosNotify);
		}
	}

	/**
	 * For video, a keyframe after a non-keyframe, or the first keyframe, calls switchTo on every
	 * pending subscriber and empties the pending set; a run of keyframes releases only once. Every
	 * current subscriber with a job then gets the same group object. The job's provider is pointed
	 * here, so scheduling uses this stream's executor.
	 */
	private void dispatchGroup(SideStreamPacketGroup group) {
		if (group.type == Constants.TYPE_VIDEO_DATA) { // this is  video dispatch
			if (group.key && !keyFrameReceived && !pendingSubscribers.isEmpty()) {
				logger.debug("activate services {} ", pendingSubscribers.size());
				pendingSubscribers.stream().forEach((subscriber) -> {
					try {
						subscriber.switchTo(this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				});
				pendingSubscribers.clear();
			}
			keyFrameReceived = group.key;
		}
		for (RTSPSideStreamSubscriber consumer : subscribers) {
			MessageJob job = consumer.getMessageJob();
			if (job != null) {
				job.provider = this;
				job.add(group);
			}
		}
	}

	/**
	 * Events are queued only while anyone is subscribed or pending, or when the provision level is
	 * above 0. A copy is queued so the worker holds its own event instance.
	 */
	public void packetReceived(IBroadcastStream broadcastStream, IStreamPacket packet) {
		if (!(subscribers.isEmpty() && pendingSubscribers.isEmpty()) || getProvisionLevel() > 0) {
			try {
				eventQueue.offer(VeldaNoIO.copy((IRTMPEvent) packet));
			} catch (Exception e) {
				logger.warn("packetReceived", e);
			}
		}
	}

	/**
	 * Withdraws a pending request. A subscriber that was not pending is treated as a full removal
	 * from this stream.
	 */
	public void cancleServiceRequest(RTSPSideStreamSubscriber subscriber) {
		if (pendingSubscribers.contains(subscriber) && pendingSubscribers.remove(subscriber)) {
			logger.debug("Cancel service request {}", subscriber.getRTSPConnection().getSessionId());
		} else {
			onRemoveSubscriber(subscriber);
		}
	}

	/**
	 * Adds the subscriber to the pending set and returns a handle that can cancel the request.
	 * Returns null for a repeated request. The actual switch happens later in dispatchGroup.
	 */
	public StreamSwitchFuture requestService(RTSPSideStreamSubscriber subscriber) {
		logger.debug("Requesting service {}  {}", subscriber.getRTSPConnection().getSessionId(), streamId);
		if (!pendingSubscribers.contains(subscriber)) {
			if (pendingSubscribers.add(subscriber)) {
				return new StreamSwitchFuture(this, subscriber);
			} else {
				logger.debug("Could not add {}", subscriber.getRTSPConnection().getSessionId());
			}
		} else {
			logger.debug("Repeat service request {}", subscriber.getRTSPConnection().getSessionId());
		}
		return null;
	}

	/**
	 * Must come before the other lifecycle calls. It stores the ProStream, resolves the provision
	 * once, lists this stream in the shared list for variant lookup, and registers this object as
	 * a stream listener.
	 */
	@Override
	public boolean onAttach(ProStream proStream) {
		logger.info("on attach {}", streamId);
		this.proStream = proStream;
		if (provision == null) {
			provision = ProvisionResolverService.INSTANCE.resolveProvision(this.proStream.getScope().getContextPath(), this.proStream.getBroadcastStreamPublishName());
		}
		streams.add(this);
		proStream.addStreamListener(this);
		return true;
	}

	/**
	 * Leaves the shared list and the listener set, then queues EOS and clears running. Either step
	 * ends the loop. The unpublish notice is sent only if the loop takes EOS before it sees
	 * running cleared.
	 */
	@Override
	public void onRemove() {
		logger.info("on remove {}", streamId);
		streams.remove(this);
		proStream.removeStreamListener(this);
		eventQueue.add(eosNotify);
		running = false;
	}


	public double getVBR() {
		return proStream.getAverageVideoBitrate();
	}

	/**
	 * Returns the average video bitrate of the first stream with the same provision GUID at the
	 * requested quality, clamped at zero. This stream itself can match. Returns -1 when there is
	 * no provision or no match. Example: a match reporting 850000.7 returns 850000; one reporting
	 * a negative rate returns 0.
	 */
	public long hasVariant(int quality) {
		long bw = -1;
		boolean hasVariant = false;
		if (provision != null) {
			for (RTSPSideStream stream : streams) {
				if (stream.provision != null && provision.getGuid().equals(stream.provision.getGuid()) && quality == stream.getProvisionLevel()) {
					bw = (long) (stream.proStream.getAverageVideoBitrate());
					hasVariant = true;
					logger.debug("found variant {} from {}   bw: {}", quality, getProvisionLevel(), bw);
					break;
				}
			}
		}
		if (!hasVariant) {
			logger.warn("no variant for level {}", quality);
			return bw;
		}
		return Math.max(0, bw);
	}

	/**
	 * Starts the run loop on this stream's own executor and keeps the Future for onDeactivate.
	 */
	@Override
	public void onActivate() {
		logger.info("on activate {}", streamId);
		task = executor.submit(this);
	}

	@Override
	public void onRecord(String streamName, boolean onOff) {}

	/**
	 * cancel(false) does not interrupt a loop that is already running; such a loop still ends only
	 * through EOS or running.
	 */
	@Override
	public void onDeactivate() {
		logger.info("on deactivate {}", streamId);
		task.cancel(false);
	}

	/**
	 * Gives the subscriber a MessageJob if it has none. On first addition it notifies the
	 * subscriber, queues the current metadata on that subscriber's job only, and reports a
	 * consumer connect to the ProStream. The metadata goes out at timestamp 0 with the creation
	 * time added as startTime. A duplicate add only refreshes the RTCP offset.
	 */
	@Override
	public void onAddSubscriber(ISideStreamSubscriber isub) {
		logger.debug("on Add Subscriber {}", streamId);
		RTSPSideStreamSubscriber subscriber = (RTSPSideStreamSubscriber) isub;
		if (subscriber != null) {
			subscriber.setRtcpOffset(proStream.getCreationTime());
			MessageJob subscriberWorker = ((RTSPSideStreamSubscriber) isub).getMessageJob();
			// A job kept from another stream keeps its old provider until the next dispatch
			// repoints it.
			if (subscriberWorker == null) {
				subscriberWorker = new MessageJob((RTSPSideStreamSubscriber) isub);
				((RTSPSideStreamSubscriber) isub).setMessageJob(subscriberWorker);
				subscriberWorker.provider = this;
			}
			if (subscribers.add(subscriber)) {
				subscriber.onAdded(this);
				if (this.proStream != null) {
					subscriber.setSideStream(this);
					Notify notify = proStream.getMetaData();
					if (notify != null) {
						Map<Object, Object> meta = VeldaNoIO.parseMetaData(notify);
						meta.put("startTime", this.proStream.getCreationTime());
						RTPPacket packet = new RTPPacket();
						RTPHeader header = new RTPHeader();
						packet.setHeader(header);
						header.setPayloadType((byte) DataPacket.TYPE_SEND);
						header.setTimestamp(0L);
						BMInvoke invoke = new BMInvoke();
						invoke.setMethodName((String) meta.get("method"));
						String doc = VeldaNoIO.scrubMetaData(meta);
						invoke.addParameter(new BMParameter(doc));
						BMStream bmStream = new BMStream();
						bmStream.writeObject(invoke);
						bmStream.close();
						packet.setPayLoad(bmStream.getBytes());
						SideStreamPacketGroup group = new SideStreamPacketGroup();
						group.type = Constants.TYPE_NOTIFY;
						group.packets.add(packet);
						group.count = 1;
						group.streamTime = 0L;
						subscriberWorker.add(group);
					}
					PipeConnectionEvent event = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE, EventType.CONSUMER_CONNECT_PUSH, ProStream.NULL_CONSUMER, Collections.emptyMap());
					this.proStream.onPipeConnectionEvent(event);
				}
			}
		}
	}

	/**
	 * Clears the job's provider first, so queued groups stop being scheduled. An active subscriber
	 * is removed and a CONSUMER_DISCONNECT is reported. A pending one is only dropped from the
	 * pending set.
	 */
	@Override
	public void onRemoveSubscriber(ISideStreamSubscriber isub) {
		logger.debug("on Remove Subscriber {}", streamId);
		RTSPSideStreamSubscriber subscriber = (RTSPSideStreamSubscriber) isub;
		if (subscriber != null) {
			((RTSPSideStreamSubscriber) isub).getMessageJob().provider = null;
			if (subscribers.remove(subscriber)) {
				if (this.proStream != null) {
					PipeConnectionEvent event = PipeConnectionEvent.build(ProStream.NULL_SUBSCRIBER_PIPE, EventType.CONSUMER_DISCONNECT, ProStream.NULL_CONSUMER, Collections.emptyMap());
					this.proStream.onPipeConnectionEvent(event);
				}
			} else if (pendingSubscribers.remove(subscriber)) {
				// requested, didn't attach. switched away or closed before attach.
			}
		}
	}

	/**
	 * Stream termination is handled exactly like removal.
	 */
	@Override
	public void streamStopped(IProStream proStream) {
		onRemove();
	}

	/**
	 * Retries resolution on each call while no provision is found, and returns 0 in that case.
	 */
	public int getProvisionLevel() {
		if (provision == null) {
			provision = ProvisionResolverService.INSTANCE.resolveProvision(proStream.getScope().getContextPath(), proStream.getBroadcastStreamPublishName());
		}
		if (provision != null) {
			return provision.getQualityLevel();
		}
		return 0;
	}

	/**
	 * Finds the first stream sharing this provision's GUID at the given level and files the
	 * connection there as a pending subscriber. Returns that request's handle, or null when
	 * nothing matches or the request repeats.
	 */
	public StreamSwitchFuture switchTo(RTSPMinaConnection conn, int level) {
		for (RTSPSideStream stream : streams) {
			if (stream.provision != null && provision.getGuid().equals(stream.provision.getGuid()) && level == stream.getProvisionLevel()) {
				logger.debug("found variant {}, switching from {}", level, getProvisionLevel());
				return stream.requestService(conn);
			}
		}
		return null;
	}

	/**
	 * Handle for a pending switch. cancel withdraws the subscriber from the target stream.
	 */
	public static class StreamSwitchFuture {
		RTSPSideStream stream;
		RTSPSideStreamSubscriber subscriber;

		public StreamSwitchFuture(RTSPSideStream stream, RTSPSideStreamSubscriber subscriber) {
			this.stream = stream;
			this.subscriber = subscriber;
		}

		public void cancel() {
			logger.debug("cancel");
			stream.cancleServiceRequest(subscriber);
		}
	}

	/**
	 * Per-subscriber delivery queue. The scheduled flag keeps at most one run submitted or
	 * executing at a time, so groups reach the consumer in order and never concurrently. Each run
	 * delivers one group and resubmits itself while more remain.
	 */
	public static class MessageJob implements Runnable {

		/**
		 * The stream whose executor runs this job. Null pauses scheduling.
		 */
		public RTSPSideStream provider;
		public RTSPSideStreamSubscriber consumer;
		private ConcurrentLinkedQueue<SideStreamPacketGroup> groups = new ConcurrentLinkedQueue<SideStreamPacketGroup>();
		private AtomicBoolean scheduled = new AtomicBoolean();

		public MessageJob(RTSPSideStreamSubscriber consumer) {
			this.consumer = consumer;
		}

		public void add(SideStreamPacketGroup group) {
			groups.add(group);
			if (provider != null) {
				// Only the caller that flips the flag from false submits, so concurrent adds cause
				// a single submission. With no provider, the group just waits in the queue.
				if (scheduled.compareAndSet(false, true)) {
					provider.executor.submit(this);
				}
			}
		}

		@Override
		public void run() {
			if (provider != null) {
				// A closed session ends the subscription instead of delivering.
				if (!consumer.getRTSPConnection().getIoSession().isConnected()) {
					provider.onRemoveSubscriber(consumer);
					scheduled.set(false);
					return;
				}
				SideStreamPacketGroup group = groups.poll();
				if (group != null) {
					try {
						if (group.raw != null) {
							consumer.consumeSideStream(group.raw);
						} else {
							consumer.consumeSideStream(group);
						}
					} catch (Exception e) {
						// A delivery failure also removes the subscriber. The stack trace is
						// logged only at debug level.
						if (logger.isDebugEnabled()) {
							logger.error("", e);
						}
						provider.onRemoveSubscriber(consumer);
					}
				}
				// Resubmits while groups remain. If the executor has shut down, the flag is
				// cleared and the groups stay queued.
				if (!groups.isEmpty()) {
					try {
						provider.executor.submit(this);
					} catch (RejectedExecutionException e) {
						scheduled.set(false);
					}
				} else {
					scheduled.set(false);
				}
			}  else {
				scheduled.set(false);
			}
		}
	}
}

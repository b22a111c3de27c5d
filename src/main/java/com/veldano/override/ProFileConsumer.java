/*
 * Receives a stream's messages from its pipe and records them into an FLV file. pushMessage
 * rebases each RTMP message's timestamp to the first one seen. On the first message it sets
 * running and submits a ConsumerWriteTask to the single-thread executor, then adds each message to
 * the shared priority queue. That task works with init, writeTag and the queue, so setScope and
 * setupOutputPath must run before the first message arrives, because init needs file. Mode comes
 * from setMode or from a pipe connection event.
 */
package com.veldano.override;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.PriorityBlockingQueue;

import org.red5.codec.VideoCodec;
import org.red5.io.ITagWriter;
import org.red5.io.flv.impl.FLVWriter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IClientStream;
import org.red5.server.api.stream.IStreamFilenameGenerator;
import org.red5.server.api.stream.IStreamFilenameGenerator.GenerationType;
import org.red5.server.messaging.IMessage;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.messaging.IPushableConsumer;
import org.red5.server.messaging.OOBControlMessage;
import org.red5.server.messaging.PipeConnectionEvent;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.stream.DefaultStreamFilenameGenerator;
import org.red5.server.stream.IStreamData;
import org.red5.server.stream.consumer.ImmutableTag;
import org.red5.server.stream.message.RTMPMessage;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Recording consumer of a ProStream: queues the stream's packets as {@link MediaTag}s and writes them to an FLV
 * file on its own thread ({@link ConsumerWriteTask}).
 */
public class ProFileConsumer implements IPushableConsumer, IPipeConnectionListener {

	static Logger log = LoggerFactory.getLogger(ProFileConsumer.class);

	private IScope scope;

	private String mode;

	Path file;

	ITagWriter output;

	volatile boolean running;

	/**
	 * PriorityBlockingQueue is unbounded, so offer never fails for lack of room; 240 is only the
	 * initial capacity, and TagComparator decides the order.
	 */
	@SuppressWarnings("unchecked")
	BlockingQueue<MediaTag> queue = new PriorityBlockingQueue<>(240, new TagComparator());

	ImmutableTag videoConfigTag;

	ImmutableTag audioConfigTag;

	boolean keyFrameSeen;

	boolean requireConfig;

	ExecutorService executor = Executors.newSingleThreadExecutor();

	private Future<?> writerFuture;

	/**
	 * -1 means no message has arrived yet; the first message's timestamp becomes zero. For
	 * example, a first timestamp of 5000 and a later one of 5040 give tags at 0 and 40.
	 */
	private int startTimestamp = -1;

	public void setScope(IScope scope) {
		this.scope = scope;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	/**
	 * Resolves the file of the named recording through the scope's file name generator.
	 *
	 * @param name
	 */
	public void setupOutputPath(String name) {
		IStreamFilenameGenerator generator = (IStreamFilenameGenerator) ScopeUtils.getScopeService(scope,
				IStreamFilenameGenerator.class, DefaultStreamFilenameGenerator.class);
		String filePath = generator.generateFilename(scope, name, ".flv", GenerationType.RECORD);
		// A relative name is placed under red5.root: with red5.root /opt/red5, context /live and
		// name streams/a.flv the file is /opt/red5/webapps/live/streams/a.flv.
		file = generator.resolvesToAbsolutePath() ? Paths.get(filePath)
				: Paths.get(System.getProperty("red5.root"), "webapps", scope.getContextPath(), filePath);
	}

	/**
	 * Packets waiting for the writer; none once the writer has stopped.
	 */
	public int getQSize() {
		return running ? queue.size() : 0;
	}

	@Override
	public void pushMessage(IPipe pipe, IMessage message) throws IOException {
		if (message instanceof RTMPMessage) {
			IRTMPEvent msg = ((RTMPMessage) message).getBody();
			if (startTimestamp == -1) {
				startTimestamp = msg.getTimestamp();
			}
			int timestamp = msg.getTimestamp() - startTimestamp;
			// Each video message sets requireConfig again, so the codec of the latest video
			// message decides.
			if (msg instanceof VideoData) {
				// an AVC recording starts with its decoder configuration
				requireConfig = ((VideoData) msg).getCodecId() == VideoCodec.AVC.getId();
			}
			// running is set before submit, so the new task already sees true when it starts.
			if (writerFuture == null) {
				running = true;
				writerFuture = executor.submit(new ConsumerWriteTask(this));
			}
			// After uninit, or after init fails in append mode, running is false and later
			// messages are dropped without being queued.
			if (running) {
				queue.offer(msg instanceof IStreamData ? new MediaTag(timestamp, msg.getDataType(), (IStreamData<?>) msg)
						: new MediaTag(timestamp, msg.getDataType()));
			}
		}
	}

	/**
	 * Opens the writer: appends to an existing file, or else creates the file anew.
	 */
	void init() throws IOException {
		// Append needs the file to exist already; clearing running here makes pushMessage stop
		// queueing as well as failing init.
		if (IClientStream.MODE_APPEND.equals(mode)) {
			if (Files.notExists(file)) {
				running = false;
				throw new IOException("File to append to does not exist: " + file);
			}
			output = new FLVWriter(file, true);
		} else {
			// Any other mode replaces the file, creating missing parent folders first.
			Files.deleteIfExists(file);
			Files.createDirectories(file.getParent());
			output = new FLVWriter(Files.createFile(file), false);
		}
	}

	void writeTag(byte dataType, int timestamp, ImmutableTag tag) {
		// Empty tags are skipped, except audio tags. A negative timestamp or a false result from
		// the writer is only logged, and IO errors are logged instead of thrown.
		if (tag != null && (tag.getBodySize() > 0 || dataType == Constants.TYPE_AUDIO_DATA)) {
			try {
				if (timestamp < 0 || !output.writeTag(tag)) {
					log.warn("Tag not written, timestamp: {}", timestamp);
				}
			} catch (IOException e) {
				log.warn("Error writing tag", e);
			}
		}
	}

	/**
	 * Stops the writer thread; it writes what is left in the queue and closes the file.
	 */
	public void uninit() {
		// Clearing running first lets the writer finish; get blocks until it has. If no message
		// ever arrived, writerFuture is null and only the executor is shut down.
		running = false;
		if (writerFuture != null) {
			try {
				writerFuture.get();
			} catch (Exception e) {
				log.warn("Exception waiting for the writer on uninit", e);
			}
		}
		executor.shutdown();
	}

	@Override
	public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
	}

	@Override
	public void onPipeConnectionEvent(PipeConnectionEvent event) {
		// Only the case labelled 1 acts. It reads mode from the event's parameters when this
		// consumer is the event's consumer, and a missing key sets mode to null.
		switch (EventTypeSwitchMap.$SwitchMap$org$red5$server$messaging$PipeConnectionEvent$EventType[event.getType().ordinal()]) {
			case 1:
				if (event.getConsumer() == this && event.getParamMap() != null) {
					mode = (String) event.getParamMap().get("mode");
				}
				break;
			default:
				break;
		}
	}

}

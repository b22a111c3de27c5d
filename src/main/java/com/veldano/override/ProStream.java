/*
 * Routes each packet of a published stream through optional processing stages before it reaches
 * subscribers and any recording. Video can go first to an H.264 preprocessor: handleVideoData and
 * sendVideoFrame feed it start-code NAL units, and receiveVideo and convertToVideoData turn its
 * output back into FLV video tags. Events then pass through dispatchToProcessing to a decoder
 * process if one is open, otherwise to finallyDispatchEvent, which fills a group-of-pictures
 * buffer for recording and calls the base dispatch. start() sets up scheduling, tasks and side
 * streams before the base stream starts, stop() tears them down, and close() runs stop,
 * stopRecording and then scope cleanup. gopBuffer and recorder are shared under the recording
 * lock, and the preprocessor handle is shared under the loader's own monitor.
 */
package com.veldano.override;

import com.google.gson.JsonObject;
import com.veldano.media.SourceType;
import com.veldano.media.rtp.RTPCodecEnum;
import com.veldano.override.api.ProStreamTerminationEventListener;
import com.veldano.override.cauldron.CauldronProcess;
import com.veldano.override.cauldron.IMIRVReceiver;
import com.veldano.override.cauldron.IPreprocessorFactory;
import com.veldano.override.cauldron.IProcess;
import com.veldano.override.cauldron.MediaProcessor;
import com.veldano.override.cauldron.MediaProcessorAware;
import com.veldano.override.cauldron.PreprocessorLoader;
import com.veldano.override.cauldron.ProcessConfiguration;
import com.veldano.override.cauldron.ProcessLoader;
import com.veldano.override.cauldron.VideoProcessData;
import com.veldano.override.cauldron.brews.Potion;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.override.internal.StreamErrorContext;
import com.veldano.override.internal.StreamSubscriberState;
import com.veldano.override.internal.StreamSubscriberStateListener;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.stream.VeldaNoIO;
import com.veldano.server.stream.dump.GroupOfPictures;
import com.veldano.server.stream.restreamer.IConnectorShell;
import com.veldano.server.util.StreamStatistics;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.codec.IAudioStreamCodec;
import org.red5.codec.IStreamCodecInfo;
import org.red5.codec.IVideoStreamCodec;
import org.red5.server.BaseConnection;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.IScopeHandler;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamAwareScopeHandler;
import org.red5.server.api.stream.IStreamCapableConnection;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.messaging.IConsumer;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.event.Notify;
import org.red5.server.net.rtmp.event.VideoData;
import org.red5.server.net.rtmp.event.VideoData.FrameType;
import org.red5.server.net.rtmp.message.Header;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.stream.ClientBroadcastStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProStream extends ClientBroadcastStream implements IProStream, IMIRVReceiver {

    static Logger log = LoggerFactory.getLogger(ProStream.class);

	/**
	 * Zero-length audio packet, one instance shared by every stream.
	 */
	static final AudioData emptyAudio = new AudioData(IoBuffer.allocate(0));

	/**
	 * Static and shared by all streams; start() reads it once per stream, and the copy-on-write
	 * list lets factories be registered while a start is iterating.
	 */
	private static final List<SideStreamFactory> sideStreamFactories = new CopyOnWriteArrayList<>();

	/**
	 * Static listeners that notifyStateListeners hands a subscriber-state snapshot to, for every
	 * stream.
	 */
	private static final List<StreamSubscriberStateListener> streamStateListeners = new CopyOnWriteArrayList<>();

	/**
	 * Scheduling service
	 */
    private ScheduledExecutorService executor;

    /**
     * The flag value and also the monitor for saveAs, stopRecording and the GOP flush in
     * finallyDispatchEvent, so this instance must never be replaced.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);

	/**
	 * Created by saveAs, fed by GOP drains, and closed and set to null by stopRecording.
	 */
	private StreamRecordListener recorder;

	/**
	 * Holds packets since the last flush point; stop() sets it to null when not recording, after
	 * which finallyDispatchEvent no longer buffers.
	 */
	private GroupOfPictures gopBuffer = new GroupOfPictures();

	volatile ProFileConsumer profileConsumer;

	/**
	 * Scope
	 */
	private IScope scope;

	/**
	 * Keyed by side-stream id; attachSideStream uses putIfAbsent, so a duplicate id is rejected
	 * rather than replacing the existing entry.
	 */
	private ConcurrentMap<String, ISideStream> sideStreams = new ConcurrentHashMap<>();

	/**
	 * Each listener is removed just before notifyStreamStopped calls it, so each one fires at most
	 * once.
	 */
	private List<ProStreamTerminationEventListener> terminationListeners = new CopyOnWriteArrayList<>();

	/**
	 * Timestamp of the previous RTMP event in dispatchToProcessing, used only to log jumps over
	 * 1500; 0 means no event has been seen yet.
	 */
	private long lastEventTimestamp;

	/*
	 * Scheduler tasks
	 */
	private Future<?> processTask;

	/**
	 * Class name given to ProcessLoader; openProcessor opens a decoder only when this and
	 * processConfiguration are both set.
	 */
	private String processorClass;

	private ProcessConfiguration processConfiguration;

	/**
	 * When non-null, dispatchToProcessing sends events here instead of to finallyDispatchEvent;
	 * openProcessor sets it and resets it to null on failure.
	 */
	CauldronProcess cauldronProcess;

	/**
	 * Start lifecycle flag
	 */
	private AtomicBoolean started = new AtomicBoolean();

	/**
	 * One-way flag: once true, start() returns at once and later close() calls only log.
	 */
	private AtomicBoolean closed = new AtomicBoolean(false);

	/**
	 * Kept so openProcessor can pass it to a process created later; setPotion also forwards it at
	 * once to a process that already exists.
	 */
	private Potion potion;

	/**
	 * Payload bytes counted since lastBitrateTimestamp, feeding the averageVideoBitrate
	 * calculation.
	 */
	private long bytesSinceMark;

	/**
	 * Statistics task
	 */
	Future<?> statsTask;

    /**
     * Built in the constructor, given the executor in start(), closed in stop(); receiveVideo
     * reports frame-gap counts through it.
     */
    private StreamErrorContext errorContext;

	/**
	 * Read only by start() to pick the scheduler, so it must be set before start().
	 */
	private SourceType sourceType = SourceType.RTMP;

	/**
	 * Stored and returned only; nothing here reads it for processing.
	 */
	private RTPCodecEnum rtcAudioCodec = RTPCodecEnum.OPUS;

	private RTPCodecEnum rtcVideoCodec = RTPCodecEnum.H264_PMODE1;

	/**
	 * Counts events that reached the buffering path; saveAs treats a non-zero count as a sign that
	 * metadata may exist to replay.
	 */
	private long eventCount;

	/**
	 * A non-null loader sends video through handleVideoData; stop() sets it to null while holding
	 * the loader's own lock.
	 */
	private PreprocessorLoader preprocessorLoader;

	/**
	 * 0 means not opened or already closed; sendVideoFrame writes only when the value is non-zero.
	 */
	private long preprocessorHandle;

	private Map<String, Object> preprocessorOptions = new HashMap<>();

	/**
	 * Timestamp of the last frame handed to sendVideoFrame; it starts at Long.MIN_VALUE so readers
	 * can tell that no frame has been sent yet.
	 */
	public AtomicLong videoProcessTime = new AtomicLong(Long.MIN_VALUE);

	/**
	 * Comes from the low 2 bits of the AVC configuration plus 1; only 4 is treated as
	 * length-prefixed by handleVideoData.
	 */
	private int nalLengthSize;

	/**
	 * Last SPS seen in preprocessor output (NAL type 7); IDR frames are skipped until both this
	 * and ppsBytes are set.
	 */
	private byte[] spsBytes;

	/**
	 * Last PPS seen in preprocessor output (NAL type 8).
	 */
	private byte[] ppsBytes;

	/**
	 * Consecutive empty results from the preprocessor, counted only while not in a keyframe.
	 */
	private int missingFrameCount;

	/**
	 * Set to true when a sequence header goes to the preprocessor, and to false on the next frame
	 * payload.
	 */
	private boolean inKeyframe;

	/**
	 * When true, finallyDispatchEvent skips buffering and recording and only calls the base
	 * dispatch.
	 */
	private boolean liveOnly;

	private StreamStatistics streamStatistics;

	/**
	 * Starts at 0, so isKeepAlive is false until tapForKeepAlive is first called.
	 */
	private long lastKeepAliveMillis;

	/**
	 * Stream timestamp in milliseconds that opens the current bitrate window.
	 */
	private long lastBitrateTimestamp;

	/**
	 * Bits per second over the last closed window, as computed in dispatchToProcessing.
	 */
	private double averageVideoBitrate;

	public static final NullSubscriberPipe NULL_SUBSCRIBER_PIPE = new NullSubscriberPipe();

	public static final IConsumer NULL_CONSUMER = new NoOpConsumer();

	/**
	 * Refuses construction while the plugin is not ready, so no stream exists before plugin setup;
	 * the error context is bound to this instance.
	 */
	public ProStream() throws Exception {
		if (!VeldaNoPlugin.isReady()) {
			throw new Exception(StringCipher.decrypt(""));
		}
		errorContext = new StreamErrorContext(this);
	}

	/**
	 * Loads the named preprocessor class, or a default when the name is null, then opens,
	 * configures and starts one instance of it. If loading throws, the failure is logged and
	 * nothing else runs. Caller options replace the three defaults only when non-null. If open
	 * returns 0 the loader stays set but the handle stays 0, so video is still parsed in
	 * handleVideoData while sendVideoFrame writes nothing.
	 */
	@Override
	public void usePreprocessor(String preprocessorClass, Map<String, Object> options) {
		if (preprocessorClass == null) {
			preprocessorClass = StringCipher.decrypt("");
		}
		try {
			preprocessorLoader = new PreprocessorLoader(preprocessorClass);
		} catch (Exception e) {
			log.warn(StringCipher.decrypt(""), preprocessorClass, e);
		}

		if (preprocessorLoader != null) {
			if (options != null) {
				preprocessorOptions.putAll(options);
			} else {
				preprocessorOptions.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
				preprocessorOptions.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
				preprocessorOptions.put(StringCipher.decrypt(""), StringCipher.decrypt(""));
			}
			// Zero is the failure value; every later use of the handle checks for it first.
			preprocessorHandle = preprocessorLoader.open(1);

			if (preprocessorHandle == 0) {
				log.error(StringCipher.decrypt(""), preprocessorLoader.getProcessorClass());
			} else {
				// Apply options passed:
				for (Map.Entry<String, Object> entry : preprocessorOptions.entrySet()) {
					// Each option value goes in its string form, so a null value would throw here.
					preprocessorLoader.apply(0, entry.getKey(), entry.getValue().toString(), preprocessorHandle);
				}
				preprocessorLoader.start(preprocessorHandle);
			}
		}
	}

	/**
	 * Records wall-clock time; isKeepAlive stays true for 30 s afterwards. For example, a tap at
	 * 10,000 ms reads true at 39,999 ms and false at 40,000 ms.
	 */
	public void tapForKeepAlive() {
		lastKeepAliveMillis = System.currentTimeMillis();
	}

	public boolean isKeepAlive() {
		return (System.currentTimeMillis() - lastKeepAliveMillis) < 30000;
	}

	public boolean isClosed() {
		return closed.get();
	}

	/**
	 * Runs its body at most once, guarded by started; a closed stream never starts. The order is:
	 * preprocessor factory, scheduler choice, statistics, the periodic and processing tasks, side
	 * streams, and finally the base start.
	 */
	@Override
	public void start() {
		log.info(StringCipher.decrypt(""));
		if (this.closed.get()) {
			return;
		}

		//start only once
		if (started.compareAndSet(false, true)) {
			//pro-stream name
			String name = this.getPublishedName().trim();
			// Check to see if there is a registered bean for preprocessor.
            boolean prep = scope.getContext().hasBean(StringCipher.decrypt(""));
            if (prep) {
            	IPreprocessorFactory prepFactory = (IPreprocessorFactory) scope.getContext().getBean(StringCipher.decrypt(""));
            	if (prepFactory != null) {
            		prepFactory.configure(this);
            	}
            }
            // Pick the scheduler for the stream based on its source type.
            VeldaNoPlugin plugin = null;
            // RTC, RTSP and MPEGTS use a plugin's scheduler and leave executor null; RTMP and any
            // other type create a four-thread pool owned by this stream, which stop() shuts down.
            switch (sourceType) {
                // Borrow Red5 Pro scheduler
                case RTC:
                    plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(
                            StringCipher.decrypt(""));
                        break;
                case RTSP:
                    plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(
                            StringCipher.decrypt(""));
                    break;
                case MPEGTS:
                    plugin = (VeldaNoPlugin) PluginRegistry.getPlugin(
                            StringCipher.decrypt(""));
                    break;
                case RTMP:
                    // uses a stream-local thread pool
                default:
                    executor = Executors.newScheduledThreadPool(4);
                    break;
            }


            log.info(StringCipher.decrypt(""), VeldaNoPlugin.isWritingToInspector());
            if (VeldaNoPlugin.isWritingToInspector()) {
                try {
                    JsonObject obj = new JsonObject();
                    obj.addProperty(StringCipher.decrypt(""), StringCipher.decrypt(""));
                    obj.addProperty(StringCipher.decrypt(""), this.scope.getContextPath());
                    obj.addProperty(StringCipher.decrypt(""), this.getBroadcastStreamPublishName());
                    VeldaNoPlugin.writeToInspector(obj.toString());
                } catch(Exception e) {
                }
            }

            // For plugin-scheduled sources this passes null, because only the RTMP/default branch
            // creates an executor.
            errorContext.setExecutor(executor);

			// Start counting in-bound process times
            if (plugin != null) {
                // Statistics are only available through a plugin, so RTMP streams never get a
                // StreamStatistics.
                if (plugin.isStreamStatistics()) {
                	this.streamStatistics = (StreamStatistics) plugin.getBean(StringCipher.decrypt(""));
                	this.streamStatistics.start(name);
                	this.streamStatistics.addEntry(StringCipher.decrypt(""));
                }
            }

			// Status update task runnable
	        Runnable statsTaskRunnable = new StreamStopTask(this);

	        // Processing task runnable
	        Runnable processTaskRunnable = new StreamProcessTask(this);

	        // Handle logic based on prescence or absence of plugin
	        if (plugin != null) {
	        	// Same 30 and 10 timing as the local branch, but scheduling and ownership of the
	        	// threads stay with the plugin.
	        	statsTask = plugin.scheduleTask(statsTaskRunnable, 30L, 10L);
	        	processTask = plugin.submitTask(processTaskRunnable);
	        } else {
                //run state keeper every 10s
	        	statsTask = executor.scheduleAtFixedRate(statsTaskRunnable, 30L, 10L, TimeUnit.SECONDS);
                //kick off the processing by submitting a job
                processTask = executor.submit(processTaskRunnable);
	        }

            // Running side stream processing
            for (SideStreamFactory factory : sideStreamFactories) {
	            // A failing factory is logged and skipped so it cannot abort the stream start; a
	            // factory that returns null adds nothing.
	            try {
	            	ISideStream sideStream = factory.create(scope, name, this);
	            	if (sideStream != null) {
	            		attachSideStream(sideStream.getId(), sideStream);
	            	}
	            } catch (Exception e) {
	            	log.warn(StringCipher.decrypt(""), e);
	            }
            }
            // Client broadcast start
			super.start();
		}
	}

	/**
	 * Runs only when started flips from true to false, so repeated calls are no-ops. It tears down
	 * in order: statistics, the preprocessor handle, the decoder and its task, the error context,
	 * the periodic task, notifications, side streams and the executor, then the GOP buffer and the
	 * base stop.
	 */
	@Override
	public void stop() {
		boolean status = started.compareAndSet(true, false);
		if (status) {
			if (VeldaNoPlugin.isWritingToInspector()) {
                try {
                    JsonObject obj = new JsonObject();
                    obj.addProperty(StringCipher.decrypt(""), StringCipher.decrypt(""));
                    obj.addProperty(StringCipher.decrypt(""), this.scope.getContextPath());
                    obj.addProperty(StringCipher.decrypt(""), this.getBroadcastStreamPublishName());
                    VeldaNoPlugin.writeToInspector(obj.toString());
                } catch(Exception e) {
                }
            }
			if (streamStatistics != null) {
				streamStatistics.stop();
				streamStatistics = null;
			}
			try {
	            // Local copy so that the null assignment below cannot cause a NullPointerException
	            // between the check and the lock.
	            PreprocessorLoader loader = preprocessorLoader;
	            if (loader != null) {
	            	// under the lock the frame path takes, so no frame is written to a closed handle
	            	synchronized (loader) {
	            		loader.close(preprocessorHandle);
	            		preprocessorLoader = null;
	            		preprocessorHandle = 0;
	            	}
	            }
			} catch (Exception e) {
				log.warn(StringCipher.decrypt(""), e);
			}
			// stop the decoder and processing
            try {
                if (cauldronProcess != null) {
                    cauldronProcess.stop();
                }
				if (processTask != null) {
					// Waits at most 1000 ms for the processing task to end; a timeout or task
					// failure lands in the catch and is logged only at debug level.
					processTask.get(1000, TimeUnit.MILLISECONDS);
				}
			} catch (Throwable e) {
				//ignore or log problems with stopping the task
				if (log.isDebugEnabled()) {
					log.warn(StringCipher.decrypt(""), e);
				}
			}

			// Closed after the decoder stops, so late frame-gap reports during decoder shutdown
			// still have a live context.
			errorContext.close();

			if (statsTask != null) {
				// Passing true interrupts the periodic task if it is running right now.
				statsTask.cancel(true);
			}
			// send process stop notification
            notifyProcessorStop();

            // send stream stop notification
            notifyStreamStopped();

			// Remove all side streams on exit.
			sideStreams.keySet().forEach(key -> {
				// Each removal calls onRemove; removing during iteration is allowed on a
				// ConcurrentHashMap key set.
				removeSideStream(key);
			});
			sideStreams.clear();

			if (executor != null) {
                try {
                    // Waits up to 2 s; anything still queued afterwards is cancelled by
                    // shutdownNow below and its count logged.
                    if (executor.awaitTermination(2L, TimeUnit.SECONDS)) {
                        log.debug(StringCipher.decrypt(""));
                    } else {
                        log.debug(StringCipher.decrypt(""));
                    }
                }
                catch (InterruptedException ie) {}

	            // get the task list
	            if (!executor.isTerminated()) {
	                List<Runnable> tasks = executor.shutdownNow();
	                if (tasks != null) {
	                    log.info(StringCipher.decrypt(""), tasks.size());
	                    if (log.isDebugEnabled()) {
	                        for (Runnable run : tasks) {
	                            log.debug(StringCipher.decrypt(""), run);
	                        }
	                    }
	                }
	            }
			}

			// Kept while recording because close() calls stopRecording next, which still drains
			// this buffer into the recorder.
			if (!recording.get() && gopBuffer != null) {
				gopBuffer.clear();
				gopBuffer = null;
			}
			super.stop();
		}
	}

	/**
	 * Takes the scope from the connection. A scope with depth below 1 is refused: the connection
	 * and the stream are closed and the RuntimeException aborts the caller. Connector shells get
	 * no start notification.
	 */
	@Override
	public void setConnection(IStreamCapableConnection conn) {
		super.setConnection(conn);
		if (conn != null) {
			scope = conn.getScope();
			//check scope depth
			if (scope != null && scope.getDepth() < 1) {
				log.info(StringCipher.decrypt(""), scope.getDepth(), scope.getType(), scope.getName());
				conn.close();
				close();
				sendStartNotification = false;
				throw new RuntimeException();
			}
		}

		if (conn instanceof IConnectorShell) {
            sendStartNotification = false;
        }
	}

	/**
	 * Attach side stream to this pro-stream.
	 *
	 * Side streams are "attached" to the Pro Stream and then removed on close.
	 *
	 * @param id uid
	 * @param stream ISideStream
	 * @return 'true' on success, 'false' otherwise.
	 */
	public boolean attachSideStream(String id, ISideStream stream) {
		// Claims the id first, then calls onAttach; if onAttach returns false the entry is removed
		// again, which also calls onRemove.
		if (sideStreams.putIfAbsent(id, stream) == null) {
			log.debug(StringCipher.decrypt(""), id);
			boolean status = stream.onAttach(this);
			if (status) {
				log.debug(StringCipher.decrypt(""), publishedName, id);
				return true;
			} else {
				log.warn(StringCipher.decrypt(""), id);
				removeSideStream(id);
			}
		} else {
			log.warn(StringCipher.decrypt(""), id);
		}
		return false;
	}

	/**
	 * Removes side stream for given id and returns it.
	 *
	 * @param id
	 * @return ISideStream
	 */
	public ISideStream removeSideStream(String id) {
        // Returns null for an unknown id; onRemove runs only when an entry was actually removed.
        ISideStream stream = sideStreams.remove(id);
		if (stream != null) {
			log.debug(StringCipher.decrypt(""), id);
	   	    stream.onRemove();
		}
	    return stream;
	}

	/**
	 * Retrieve side stream from uid.
	 *
	 * @param id uid
	 * @return ISideStream
	 */
	public ISideStream getSideStream(String id) {
		// Matches on each stream's own getId rather than the map key and scans every entry, so the
		// last match wins; id must be non-null.
		ISideStream stream = null;
		Map<String, ISideStream> strms = sideStreams;
		for (Map.Entry<String, ISideStream> entry : strms.entrySet()) {
			 if (id.equals(entry.getValue().getId())) {
				 stream = entry.getValue();
			 }
		}
		return stream;
	}

	/**
	 * Test to determine of stream has been recorded or is recording.
	 *
	 * @return 'true' when recorded or recording, 'false' otherwise
	 */
	public boolean isRecording() {
		return recording.get();
	}

	/**
	 * Stops recording and closes the recording stream.
	 */
	public void stopRecording() {
		// Holds the recording lock so it cannot interleave with a GOP flush or saveAs. If the
		// buffer lacks decoder configuration, the codec's configuration is written first at the
		// buffer's first timestamp. The rest is drained, the recorder's queue is waited out, and
		// the recorder is closed. The stop notification goes out whenever recording was active,
		// even if no recorder existed.
		synchronized (recording) {
			if (recording.compareAndSet(true, false)) {
				if (recorder != null) {
					if (!gopBuffer.hasAudioConfig && gopBuffer.needAudioConfig) {
						IAudioStreamCodec adc = getCodecInfo().getAudioCodec();
						if (adc != null) {
							IoBuffer audioConfig = adc.getDecoderConfiguration();
							if (audioConfig != null) {
								log.debug(StringCipher.decrypt(""), adc.getName());
								AudioData config = new AudioData(audioConfig, true);
								config.setTimestamp((int) gopBuffer.firstTimestamp);
								recorder.packetReceived(this, config);
							}
						}
					}

					if (!gopBuffer.hasVideoConfig && gopBuffer.needsVideoConfig) {
						IVideoStreamCodec vdc = getCodecInfo().getVideoCodec();
						if (vdc != null) {
							IoBuffer videoConfig = vdc.getDecoderConfiguration();
							if (videoConfig != null) {
								log.debug(StringCipher.decrypt(""), vdc.getName());
								VideoData config = new VideoData(videoConfig, true);
								config.setTimestamp((int) gopBuffer.firstTimestamp);
								recorder.packetReceived(this, config);
							}
						}
					}
					gopBuffer.drainAll(recorder, this);
					gopBuffer.flushed(true);
					gopBuffer.clear();

					// Polls every 250 ms with no upper bound on the wait; an interrupt is logged
					// and the loop keeps polling.
					while (recorder.queueSize() > 0) {
						//allow queue to drain before closing
						try {
							Thread.sleep(250L);
						} catch (InterruptedException e) {
							log.warn(StringCipher.decrypt(""), e);
						}
					}
					recorder.close();
					recorder = null;
				}

				// notify handler
				notifyRecordStop();
			}
		}
	}

	/**
	 * Dispatch streamRecordStop notification
	 */
	private void notifyRecordStop() {
		// Handler failures are caught and logged so they cannot break stopRecording.
		IStreamAwareScopeHandler handler = getStreamAwareHandler();
		if (handler != null) {
			try {
				handler.streamRecordStop(this);
			} catch (Throwable t) {
				log.error(StringCipher.decrypt(""), t);
			}
		}
	}

	/**
	 * Dispatch streamRecordStart notification
	 */
	private void notifyRecordStart() {
		// Handler failures are caught and logged so they cannot break saveAs.
		IStreamAwareScopeHandler handler = getStreamAwareHandler();
		if (handler != null) {
			try {
				handler.streamRecordStart(this);
			} catch (Throwable t) {
				log.error(StringCipher.decrypt(""), t);
			}
		}
	}

	@Override
	public void close() {
		// Only the first call does any work. Failures in stop, stopRecording or the base close are
		// logged and scope cleanup still runs. Cleanup detaches the broadcast scope from the
		// connection, forces child removal for multi-threaded adapters, unsubscribes the provider
		// and deletes the stream id from the connection.
		final boolean status = closed.compareAndSet(false, true);
		if (status) {
			log.info(StringCipher.decrypt(""), publishedName);
			try {
				stop();
				stopRecording();
				super.close();
			} catch (Exception e1) {
				log.warn(StringCipher.decrypt(""), publishedName, e1);
			}

			// Remove references to the provider and local scope.
			try {
				if (scope != null) {
					IStreamCapableConnection conn = getConnection();
					if (conn != null) {
						log.debug(StringCipher.decrypt(""), publishedName, conn.getSessionId());
						// get the scope / broadcast scope
						IBroadcastScope bsTo = scope.getBroadcastScope(publishedName);
						if (bsTo != null) {
							// unregister the basicscope so that its no longer registered with the scope as a child
                            ((BaseConnection) conn).unregisterBasicScope(bsTo);
							IScopeHandler scopeHandler = scope.getHandler();
							if (scopeHandler instanceof MultiThreadedApplicationAdapter) {
								// force the child scope cleanup since its not done by the unregisterBasicScope method
								scopeHandler.removeChildScope(bsTo);
							}
							if (scope.hasChildScope(ScopeType.BROADCAST, getBroadcastStreamPublishName())) {
								scope.removeChildScope(bsTo);
							}
							// unsubscribe
							bsTo.unsubscribe(getProvider());
							// check to see if the broadcast scope still exists as a child of the scope
							if (log.isDebugEnabled()
									&& scope.hasChildScope(ScopeType.BROADCAST, publishedName)) {
								log.debug(StringCipher.decrypt(""));
							}
						}
						// get the streamid and delete it in the connection
						Number streamId = conn.getStreamId();
						// Falls back to this stream's own id when the connection reports none.
						if (streamId == null) {
							streamId = this.getStreamId();
						}
						if (streamId != null) {
							conn.deleteStreamById(streamId);
						}
					} else {
						log.info(StringCipher.decrypt(""));
					}
				} else {
					log.debug(StringCipher.decrypt(""));
				}
			} catch (Exception e) {
				log.warn(StringCipher.decrypt(""), publishedName, e);
			}
			// Cleared after cleanup so no later call reaches the old scope.
			scope = null;
			log.debug(StringCipher.decrypt(""), publishedName);
			System.gc();
		} else {
			log.debug(StringCipher.decrypt(""), publishedName);
		}
	}

	/**
	 * Clamped at 0 because a window reset by an empty audio tag starts the count at -2, which can
	 * make the next average negative.
	 */
	public double getAverageVideoBitrate() {
		return Math.max(0d, averageVideoBitrate);
	}

	/**
	 * Statistics are counted first. With a preprocessor loaded, video goes to handleVideoData and
	 * comes back later through receiveVideo instead of continuing here; all other events, and
	 * every event when no loader is set, go straight to dispatchToProcessing.
	 */
	@Override
	public void dispatchEvent(IEvent event) {
		if (log.isTraceEnabled()) {
			log.trace(StringCipher.decrypt(""), this.getPublishedName(), event);
		}

		if (streamStatistics != null) {
			streamStatistics.updateCounter(StringCipher.decrypt(""), event);
		}

		if (preprocessorLoader != null) {
			if (event instanceof VideoData) {
				this.handleVideoData((VideoData) event);
			} else {
				dispatchToProcessing(event);
			}
		} else {
			dispatchToProcessing(event);
		}
	}

	/**
	 * Reads the FLV AVC tag (frame-type byte, packet-type byte, 3-byte composition time) and
	 * copies the rest. The buffer is then rewound to 0, so other readers see the event unchanged.
	 */
	private void handleVideoData(VideoData video) {
		log.debug(StringCipher.decrypt(""));
		IoBuffer buffer = video.getData();
		int frameType = buffer.get();
		// AVC packet type
        int packetType = buffer.get();
        // Composition time
        buffer.skip(3);

        byte[] videoBytes = new byte[buffer.remaining()];
        buffer.get(videoBytes);
    	//reset the position
		buffer.rewind();

        // Packet type 0 is an AVC decoder configuration record; only its first SPS and first PPS
        // are used. A truncated record returns with nothing sent.
        if (packetType == 0x0) {
        	log.debug(StringCipher.decrypt(""));
        	if (videoBytes.length < 8) {
        		return;
        	}
        	int start = 0;
        	int configurationVersion = videoBytes[start++] & 0xFF;
        	int avcProfile = videoBytes[start++] & 0xFF;
        	int profileCompatiblity = videoBytes[start++] & 0xFF;
        	int avcLevel = videoBytes[start++] & 0xFF;
        	// The low 2 bits hold the length size minus 1; for example 0xFF gives 3 + 1 = 4.
        	nalLengthSize = (videoBytes[start++] & 0x03) + 1;

        	int numSequenceParameterSets = videoBytes[start++] & 0xFF;
        	int sequenceParameterSetLength = ((videoBytes[start++] & 0xFF) << 8) | (videoBytes[start++] & 0xFF);
        	int sequenceParameterSetBeginIndex = start;
        	int sequenceParameterSetEndIndex = sequenceParameterSetBeginIndex + sequenceParameterSetLength;
        	// The 3 extra bytes are the PPS count and the 2-byte PPS length, which must fit after
        	// the SPS.
        	if (sequenceParameterSetEndIndex + 3 > videoBytes.length) {
        		return;
        	}
        	start = sequenceParameterSetEndIndex;

        	int numPictureParameterSets = videoBytes[start++] & 0xFF;
        	int pictureParameterSetLength = ((videoBytes[start++] & 0xFF) << 8) | (videoBytes[start++] & 0xFF);
        	int pictureParameterSetBeginIndex = start;
        	start = pictureParameterSetBeginIndex + pictureParameterSetLength;
        	if (start > videoBytes.length) {
        		return;
        	}

        	// set up length of SPS and PPS + 4 byte headers.
        	byte[] pps_and_sps = new byte[4 + 4 + sequenceParameterSetLength + pictureParameterSetLength];
        	int index = 0;
        	pps_and_sps[index++] = 0x00;
        	pps_and_sps[index++] = 0x00;
        	pps_and_sps[index++] = 0x00;
        	pps_and_sps[index++] = 0x01;
        	System.arraycopy(videoBytes, sequenceParameterSetBeginIndex, pps_and_sps, index,
        			sequenceParameterSetLength);
        	index += sequenceParameterSetLength;

			pps_and_sps[index++] = 0x00;
			pps_and_sps[index++] = 0x00;
			pps_and_sps[index++] = 0x00;
			pps_and_sps[index++] = 0x01;
			System.arraycopy(videoBytes, pictureParameterSetBeginIndex, pps_and_sps, index,
					pictureParameterSetLength);
			VideoProcessData vpd = new VideoProcessData();
			vpd.data = pps_and_sps;
			vpd.time = video.getTimestamp();
			inKeyframe = true;
			sendVideoFrame(vpd.time, vpd.data);
        }
        // Packet type 1 carries frames. With 4-byte lengths, each length prefix is overwritten in
        // place with 00 00 00 01, and prefix plus unit are sent as one frame. For example, 00 00
        // 00 05 followed by 5 bytes yields a 9-byte frame and moves index from 0 to 9. A negative
        // or overrunning length stops the loop. Any other length size sets nalLength to the whole
        // payload, so nothing is sent.
        if (packetType == 0x1) {
        	// video frame
        	inKeyframe = false;
        	for (int index = 0; index < videoBytes.length;) {
	        	int nalLength = 0;
	        	if (nalLengthSize != 4) {
	        		nalLength = videoBytes.length;
	        	} else {
	        		if (index + 4 > videoBytes.length) {
	        			break;
	        		}
	        		nalLength = readBigEndianInt(videoBytes, index);
	        		if (nalLength < 0 || nalLength > videoBytes.length - index - 4) {
	        			break;
	        		}
	        		int nalStartIndex = index;
	        		// replace the length prefix with a start code
	        		videoBytes[index++] = 0x00;
	    			videoBytes[index++] = 0x00;
	    			videoBytes[index++] = 0x00;
	    			videoBytes[index++] = 0x01;
	    			if (nalLength == 0) {
	    				// A zero-length unit is skipped; index has already moved past its 4-byte
	    				// prefix.
	    				continue;
	    			}
	    			byte[] nal = new byte[nalLength + 4];
	    			System.arraycopy(videoBytes, nalStartIndex, nal, 0, nal.length);

	    			VideoProcessData vpd = new VideoProcessData();
    				// start code followed by the NAL
    				vpd.data = nal;
    				vpd.time = video.getTimestamp();

    				sendVideoFrame(vpd.time, vpd.data);

	        	}
	        	index += nalLength;
        	}
        }
	}

	/**
	 * Logs the NAL type from byte 4, just after the start code, so data needs at least 5 bytes.
	 * The timestamp is recorded even when nothing is written. Writing happens under the loader's
	 * lock, and the handle is checked again inside it because stop() zeroes the handle under that
	 * same lock.
	 */
	private void sendVideoFrame(long timestamp, byte[] data) {
		log.debug(StringCipher.decrypt(""), timestamp, data[4] & 0x1f);
		videoProcessTime.set(timestamp);
		PreprocessorLoader loader = preprocessorLoader;
		if (loader == null) {
			return;
		}
		synchronized (loader) {
			if (preprocessorHandle != 0)
				loader.write(this, timestamp, data, preprocessorHandle);
		}
	}

	/**
	 * Takes a processed frame back. A non-null buffer resets the gap count, and its bytes are
	 * split into NAL units and re-wrapped as video tags. The int time is widened as unsigned, so
	 * -1 becomes 4294967295. A null buffer counts as a missing frame only outside a keyframe.
	 */
	public void receiveVideo(int bufferSize, int time, ByteBuffer data) {
		// A null buffer means no frame was produced.
		if (data != null) {
			if (missingFrameCount != 0) {
				missingFrameCount = 0;
				errorContext.dispatchEvent(1, new Object[] { missingFrameCount });
			}
	        // Copy bytes from byte buffer into a new array.
	        byte[] bytes = new byte[data.remaining()];
	        data.get(bytes);
	        // Setup process data
			VideoProcessData pd = new VideoProcessData();
			pd.processed = splitNalUnits(bytes);
			pd.time = time & 0xffffffffL;
			// Convert process data to video data and send
			convertToVideoData(bufferSize, pd);
		} else {
			// Frame is partial. Need key frame. (data will be starting at inter-frame).
			if (!inKeyframe) {
				missingFrameCount++;
				int count = missingFrameCount;
				errorContext.dispatchEvent(4, new Object[] { count });
			}
		}
	}
	
	/**
	 * Finds a 3-byte 00 00 01 marker and ends the unit at the next 4-byte 00 00 00 01; units
	 * exclude the marker. For example, with 00 00 00 01 67 AA 00 00 00 01 68 BB CC DD, the marker
	 * is found at i=1, the next code at 6 gives [67 AA], the marker at 7 begins a unit with no
	 * later code, giving [68 BB CC DD].
	 */
	private LinkedList<byte[]> splitNalUnits(byte[] stream) {
	    LinkedList<byte[]> nalUnits = new LinkedList<>();
	    int i = 0;
	    while (i < stream.length - 4) { // At least 4 bytes left for a start code
	        if (stream[i] == 0 && stream[i+1] == 0 && stream[i+2] == 1) {
	            int start = i + 3;
	            int nextStart = findStartCode(stream, start);
	            if (nextStart < 0) {
	                nalUnits.add(Arrays.copyOfRange(stream, start, stream.length));
	                break;
	            }
	            nalUnits.add(Arrays.copyOfRange(stream, start, nextStart));
	            i = nextStart;
	        } else {
	            i++;
	        }
	    }
	    return nalUnits;
	}

	/**
	 * Returns the index of the next 4-byte start code, or -1; the search stops 4 bytes short of
	 * the end, so a code in the last 4 bytes is not found.
	 */
	private int findStartCode(byte[] stream, int from) {
	    for (int i = from; i < stream.length - 4; i++) {
	        if (stream[i] == 0 && stream[i+1] == 0 && stream[i+2] == 0 && stream[i+3] == 1) {
	            return i;
	        }
	    }
	    return -1;
	}

	/**
	 * Drains the queue and dispatches on the NAL type in the low 5 bits. Type 1 becomes an
	 * inter-frame tag and type 5 becomes a sequence header followed by a keyframe tag. Types 7 and
	 * 8 are stored for later IDR frames, and other types are dropped. Every tag has a 9-byte
	 * header: 5 tag bytes plus a 4-byte big-endian length.
	 */
	protected void convertToVideoData(int bufferSize, VideoProcessData pd) {
		if (pd != null && !pd.processed.isEmpty()) {
			// Iterate through all nals
			while (!pd.processed.isEmpty()) {
				byte[] nal = pd.processed.poll();
				if (nal == null || nal.length == 0) {
					continue;
				}
				// Determine how to build and remux data
				switch (nal[0] & 0x1F) {
					case 0x01: {
						// One NAL
						byte[] framed = new byte[nal.length + 9];
						framed[0] = (byte) 0x27;
						framed[1] = (byte) 0x01;
						// Last 4 bytes are 'total bytes', prior to total bytes is 3 bytes composition time.
						framed[5] = (byte) ((nal.length >> 24) & 0xFF);
						framed[6] = (byte) ((nal.length >> 16) & 0xFF);
						framed[7] = (byte) ((nal.length >> 8) & 0xFF);
						framed[8] = (byte) (nal.length & 0xFF);
						System.arraycopy(nal, 0, framed, 9, nal.length);
						// Create video data
						VideoData vd = new VideoData(IoBuffer.wrap(framed));
						vd.setSourceType((byte) 1);
						vd.setHeader(new Header());
						vd.getHeader().setStreamId(1);
						vd.setTimestamp((int) pd.time);
						// Dispatch
						dispatchToProcessing(vd);
						break;
					}
					case 0x05: {
						// IDR frames that arrive before both parameter sets are dropped without
						// any output.
						if (spsBytes == null || ppsBytes == null)
							break;
						// IDR frame, preceded by a decoder configuration record
						byte[] combinedPps = new byte[13 + spsBytes.length + 3 + ppsBytes.length];
						int index1 = 0;
						// Frame type and codec: keyframe, AVC
						combinedPps[index1++] = (byte) 0x17;
						// AVC Packet Type: sequence header
						combinedPps[index1++] = (byte) 0x00;
						// Composition time
						combinedPps[index1++] = (byte) 0x00;
						combinedPps[index1++] = (byte) 0x00;
						combinedPps[index1++] = (byte) 0x00;
						// Configuration version
						combinedPps[index1++] = (byte) 0x01;
						// Profile, compatibility, level (copied from SPS as-is)
						combinedPps[index1++] = spsBytes[1];
						combinedPps[index1++] = spsBytes[2];
						combinedPps[index1++] = spsBytes[3];
						// Reserved bits, NAL length size of 4
						combinedPps[index1++] = (byte) 0xff;
						// 'Reserved, SPS count'
						combinedPps[index1++] = (byte) 0xe1;
						// Total sps length
						combinedPps[index1++] = (byte) ((spsBytes.length >> 8) & 0xff);
						combinedPps[index1++] = (byte) (spsBytes.length & 0xff);
						// Add sps
						for (int i = 0; i < spsBytes.length; i++) {
							combinedPps[index1++] = spsBytes[i];
						}
						// PPS count
						combinedPps[index1++] = (byte) 0x01;
						combinedPps[index1++] = (byte) ((ppsBytes.length >> 8) & 0xff);
						combinedPps[index1++] = (byte) (ppsBytes.length & 0xff);
						for (int i = 0; i < ppsBytes.length; i++) {
							combinedPps[index1++] = ppsBytes[i];
						}

						VideoData vd = new VideoData(IoBuffer.wrap(combinedPps));
						vd.setTimestamp((int) pd.time);
						vd.setSourceType((byte) 1);
						vd.setHeader(new Header());
						vd.getHeader().setStreamId(1);
						dispatchToProcessing(vd);

						// Keyframe NAL
						byte[] mdAvc = new byte[nal.length + 9];
						mdAvc[0] = (byte) 0x17;
						mdAvc[1] = (byte) 0x01;
						// Last 4 bytes are 'total bytes', prior to total bytes is 3 bytes composition time.
						mdAvc[5] = (byte) ((nal.length >> 24) & 0xFF);
						mdAvc[6] = (byte) ((nal.length >> 16) & 0xFF);
						mdAvc[7] = (byte) ((nal.length >> 8) & 0xFF);
						mdAvc[8] = (byte) (nal.length & 0xFF);
						// Add NAL
						System.arraycopy(nal, 0, mdAvc, 9, nal.length);
						// Create video data and set stream id
						vd = new VideoData(IoBuffer.wrap(mdAvc));
						vd.setSourceType((byte) 1);
						vd.setHeader(new Header());
						vd.getHeader().setStreamId(1);
						vd.setTimestamp((int) pd.time);

						dispatchToProcessing(vd);
						break;
					}
					case 0x07: {
						spsBytes = nal;
						break;
					}
					case 0x08: {
						ppsBytes = nal;
						break;
					}
				}
			}
		}
	}

    /**
     * Updates the bitrate estimate and sends the event to the decoder or on to consumers.
     *
     * @param event
     */
	private void dispatchToProcessing(IEvent event) {
		if (event instanceof IRTMPEvent) {
			IRTMPEvent rtmpEvent = (IRTMPEvent) event;
			if (rtmpEvent != null) {
				int time = ((IRTMPEvent) event).getTimestamp();
				long timeSince = (time - lastBitrateTimestamp);
				if (rtmpEvent instanceof VideoData) {
					long bytes = ((VideoData) rtmpEvent).getData().remaining();
					// Strip the 5-byte video tag header
					if (bytes > 5) {
						bytes -= 5;
						if (((VideoData) rtmpEvent).getFrameType() == FrameType.KEYFRAME && timeSince > 10000) {
							// After 10s of video, begin counting for next cycle
							averageVideoBitrate = ((bytesSinceMark * 8) / (timeSince / 1000d));
							lastBitrateTimestamp = time;
							bytesSinceMark = bytes;
						} else {
							bytesSinceMark += bytes;
						}
					}
				} else if (rtmpEvent instanceof AudioData) {
					long bytes = ((AudioData) rtmpEvent).getData().remaining();
					// Strip the 2-byte audio tag header
					bytes -= 2;
					if (timeSince > 20000) {
						// After 20s of data, begin counting for next cycle
						averageVideoBitrate = ((bytesSinceMark * 8) / (timeSince / 1000d));
						lastBitrateTimestamp = time;
						bytesSinceMark = bytes;
					} else if (bytes > 0) {
						bytesSinceMark += bytes;
					}
				}

				// Log large timestamp jumps between events.
				if (lastEventTimestamp > 0 && Math.abs(rtmpEvent.getTimestamp() - lastEventTimestamp) > 1500) {
					log.debug(StringCipher.decrypt(""), lastEventTimestamp, rtmpEvent.getTimestamp(), rtmpEvent.getDataType());
				}
				lastEventTimestamp = rtmpEvent.getTimestamp();
			}
			// Send to decoder
			if (cauldronProcess != null) {
				cauldronProcess.dispatchEvent(event);
			} else {
				finallyDispatchEvent(event);
			}
		}
	}

    /**
     * Set property to know if ProStream is live only and not recording.
     *
     * @param value liveonly
     */
	public void setLiveOnly(boolean value) {
		this.liveOnly = value;
	}

    /**
     * Logic that will write the event tag to live stream consumers and records.
     *
     * @param event
     */
    public void finallyDispatchEvent(IEvent event) {
    	if (!liveOnly) {
			eventCount++;
	        // new packet containing FLV Tag data to send to consumers
	        IStreamPacket streamPacket = null;
	    	// sort out if we have an RTMP message and encode / duplicate it
			try {
				// After stop() the buffer is null and buffering is skipped.
				if (gopBuffer != null && gopBuffer.canConsume((IRTMPEvent) event)) {
		            streamPacket = VeldaNoIO.copy((IStreamPacket) event);
                    synchronized (recording) {
                        // On the first GOP, non-video packets buffered before the first video
                        // packet are trimmed to that video packet's unsigned timestamp.
                        if (gopBuffer.firstGop && streamPacket instanceof VideoData && gopBuffer.size() > 0
                                && !gopBuffer.hasVideo) {
                            gopBuffer.trimTo(((VideoData) streamPacket).getTimestamp() & 0xFFFFFFFFL);
                            log.debug(StringCipher.decrypt(""),
                                    ((VideoData) streamPacket).getTimestamp(), gopBuffer.size());
                        }
                        // Captured before flushOn is called, and these values decide whether
                        // configuration must be written.
                        boolean didWriteVidConfiguration = gopBuffer.didWriteVidConfiguration;
                        boolean didWriteAudConfiguration = gopBuffer.didWriteAudConfiguration;
		                if (gopBuffer.flushOn((IRTMPEvent) streamPacket) && gopBuffer.getDuration() > 25) {

		                	if (recording.get() && recorder != null) {
			                	if (!didWriteAudConfiguration && gopBuffer.needAudioConfig && !gopBuffer.hasAudioConfig) {
									// Write audio configuration.
			                		IAudioStreamCodec adc = this.getCodecInfo().getAudioCodec();
									if (adc != null) {
										IoBuffer audioConfig = adc.getDecoderConfiguration();
										if (audioConfig != null) {
											log.debug(StringCipher.decrypt(""), adc.getName());
											AudioData config = new AudioData(audioConfig, true);
											config.setTimestamp((int) gopBuffer.firstTimestamp);
											// Send to recorder
											recorder.packetReceived(this, config);
										}
									}
								}
			                	if (!didWriteVidConfiguration && gopBuffer.needsVideoConfig && !gopBuffer.hasVideoConfig) {
		                			IVideoStreamCodec vdc = this.getCodecInfo().getVideoCodec();
		                			log.debug(StringCipher.decrypt(""), vdc);
		                			if (vdc != null) {
										IoBuffer videoConfig = vdc.getDecoderConfiguration();
										if (videoConfig != null) {
											log.debug(StringCipher.decrypt(""), vdc.getName());
											VideoData config = new VideoData(videoConfig, true);
											config.setTimestamp((int) gopBuffer.firstTimestamp);
											// Send to recorder
											recorder.packetReceived(this, config);
										}
		                			}
								}
								log.debug(StringCipher.decrypt(""), gopBuffer.size(),
										gopBuffer.getDuration(), streamPacket.getTimestamp());
								gopBuffer.drainTo(recorder, streamPacket.getTimestamp(), this);
		                	} else {
								gopBuffer.clear();
							}
			                // Reset gop
							gopBuffer.flushed(recording.get());
		                }
                    }
			        // Added after the flush, so the boundary packet begins the new buffer
			        // contents.
			        gopBuffer.add((IRTMPEvent) streamPacket);
	            } else if (gopBuffer.hasVideo) {
	            	log.warn(StringCipher.decrypt(""));
	            }
			} catch (Exception e) {
				log.warn(StringCipher.decrypt(""), e);
			}
    	}
		// Do everything as normal.
		super.dispatchEvent(event);
    }

	/* (non-Javadoc)
	 * @see org.red5.server.api.stream.IClientBroadcastStream#getMetaData()
	 */
	@Override
	public Notify getMetaData() {
		Notify notify = null;
		try {
			notify = super.getMetaData();
            // Set a default action when none is set
            if (notify != null && notify.getAction() == null) {
                notify.setAction(StringCipher.decrypt(""));
            }
		} catch (Exception e) {
			//ignore, not encoded yet
		}
		return notify;
	}

	/**
	 * Setup a record listener and dispatch the record-start notification.
	 *
	 * @param filePath recorded file path
	 * @param isAppend append to stream if "true", truncate if "false"
	 * @throws IOException
	 */
	public void saveAs(String filePath, boolean isAppend) throws IOException {
		synchronized (recording) {
            IStreamCapableConnection conn = getConnection();
            if (conn == null) {
                throw new IOException(StringCipher.decrypt(""));
            }
            log.debug(StringCipher.decrypt(""), conn.getScope(), filePath, isAppend);
            // notify side streams of record op.
            for (Map.Entry<String, ISideStream> entry : sideStreams.entrySet()) {
	            try {
	            	ISideStream sideStream = entry.getValue();
	            	sideStream.onRecord(filePath, isAppend);
	            } catch (Exception e) {
	            	if (log.isDebugEnabled()) {
	            		log.warn(StringCipher.decrypt(""), e);
	            	}
	            }
            }
            if (recorder == null) {
                recorder = new StreamRecordListener(this, conn.getScope(), filePath, isAppend);
            } else {
            	log.debug(StringCipher.decrypt(""), filePath);
            }
            if (recorder != null) {
				// If the stream has been "sniffed", write existing meta-data, if any.
				if (eventCount != 0 && getMetaData() != null) {
					try {
						Notify notify = (Notify) VeldaNoIO.copy((IRTMPEvent) this.getMetaData());
						notify.setTimestamp(this.getCurrentTimestamp());
						log.debug(StringCipher.decrypt(""));
						gopBuffer.add(notify);
					} catch (Exception e) {
						// ignore
					}
				}
            	recording.set(true);
            } else {
    			log.debug(StringCipher.decrypt(""), filePath);
            }
            notifyRecordStart();
		}
	}

	/**
	 * Dispatch the process-start notification.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	final void notifyProcessorStart() {
		log.info(StringCipher.decrypt(""));
		try {
			for (MediaProcessorAware listener : (List<MediaProcessorAware>) MediaProcessor.listeners) {
	    		listener.streamProcessorStart(this);
	    	}
		} catch (Exception e) {
			log.warn(StringCipher.decrypt(""), e);
		}
	}

	/**
	 * Dispatch the process-stop notification.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void notifyProcessorStop() {
		log.info(StringCipher.decrypt(""));
		try {
			for (MediaProcessorAware listener : (List<MediaProcessorAware>) MediaProcessor.listeners) {
	    		listener.streamProcessorStop(this);
	    	}
		} catch (Exception e) {
			log.warn(StringCipher.decrypt(""), e);
		}
	}

	/**
	 * Dispatch a process-error notification.
	 *
	 * @param e
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void notifyProcessorError(Exception e) {
		log.info(StringCipher.decrypt(""));
		try {
			for (MediaProcessorAware listener : (List<MediaProcessorAware>) MediaProcessor.listeners) {
	    		listener.streamProcessorError(this, e);
	    	}
		} catch (Exception e2) {
			log.warn(StringCipher.decrypt(""), e2);
		}
	}

	/**
	 * Open the actual instance of the decoder through the process loader.
	 */
	final void openProcessor() {
		log.info(StringCipher.decrypt(""), processorClass);
		if (processorClass != null && this.processConfiguration != null) {
			try {
				// Bring up the instance
				IProcess iproc = new ProcessLoader(processorClass);
				// Instantiate a new process instance
				cauldronProcess = new CauldronProcess();
				cauldronProcess.setProStream(this);
				cauldronProcess.setMediaProcessor(iproc);
				cauldronProcess.setConfiguration(this.processConfiguration);
				// Open the process instance and get the process id
				cauldronProcess.decoderProcessId = iproc.open(this.processConfiguration.processFramerate,
						this.processConfiguration.processBitrate, this.processConfiguration.processType,
						this.processConfiguration.processTiming, this.processConfiguration.processFormat,
						this.processConfiguration.processReturnType);
				cauldronProcess.setPotion(potion);
			} catch (Exception e) {
				log.warn(StringCipher.decrypt(""), e);
				cauldronProcess = null;
				notifyProcessorError(e);
			}
		}
	}

	/**
	 * Add a new stream listener.
	 *
	 * @param listener
	 *            IStreamListener
	 */
	@Override
	public void addStreamListener(IStreamListener listener) {
        // Send previous "metadata" to the client.
		if (this.getMetaData() != null) {
	        try {
	            Notify notify = (Notify) VeldaNoIO.copy((IRTMPEvent) this.getMetaData());
	            notify.setTimestamp(this.getCurrentTimestamp());
	            log.debug(StringCipher.decrypt(""));
	            listener.packetReceived(this, notify);
	        } catch (Exception e) {
	        	// ignore, probably not encoded yet
	        }
		}
		// Send any previous configurations to the client.
		IStreamCodecInfo codec = this.getCodecInfo();
		if (codec != null) {
			IoBuffer configVideo = (codec.getVideoCodec() != null) ? codec.getVideoCodec().getDecoderConfiguration()
					: null;
			if (configVideo != null) {
				int ts = getCurrentTimestamp();
				final VideoData video = new VideoData(configVideo, false);
				video.setTimestamp(ts);
				log.debug(StringCipher.decrypt(""));
				listener.packetReceived(this, video);
			}

			IoBuffer configAudio = (codec.getAudioCodec() != null) ? codec.getAudioCodec().getDecoderConfiguration() : null;
			if (configAudio != null) {
				int ts = getCurrentTimestamp();
				final AudioData audio = new AudioData(configAudio, false);
				audio.setTimestamp(ts);
				log.debug(StringCipher.decrypt(""));
				listener.packetReceived(this, audio);
			}
		}
		super.addStreamListener(listener);
	}

	public void setProcessConfiguration(ProcessConfiguration config) {
		this.processConfiguration = config;
	}

	public String getProcessorClass() {
		return processorClass;
	}

	public void setProcessorClass(String processorClass) {
		this.processorClass = processorClass;
	}

	/**
	 * Also forwards the potion to a running process, so a change takes effect without reopening
	 * it.
	 */
	public void setPotion(Potion potion) {
        this.potion = potion;
        if (cauldronProcess != null) {
            cauldronProcess.setPotion(potion);
        }
    }

    public Potion getPotion() {
        return potion;
    }

    public String getBroadcastStreamPublishName() {
        return this.getPublishedName();
    }

    public void setBroadcastStreamPublishName(String name) {
        this.setPublishedName(name);
    }

    /**
     * Dispatch stream-stop notification to all event-listeners.
     */
    private void notifyStreamStopped() {
		// Iterates the copy-on-write snapshot, so removing each listener before calling it is
		// allowed; a failing listener is logged and the rest still run.
		log.info(StringCipher.decrypt(""));
    	terminationListeners.forEach(listener -> {
    		try {
    			terminationListeners.remove(listener);
    			listener.streamStopped(this);
    		} catch (Exception e) {
    			log.warn(StringCipher.decrypt(""), listener, e);
    		}
    	});
    }

    /**
     * Unless the connection is a connector shell, a disconnected client closes the stream and no
     * state is sent. Listeners get a weak reference, so they do not keep a closed stream
     * reachable, plus a state built from active subscribers and keep-alive.
     */
    final void notifyStateListeners() {
    	 // Check for client connection. Close if the client is disconnected.
        IStreamCapableConnection conn = getConnection();
        if (!(conn instanceof IConnectorShell)) {
	        boolean connected = conn.isConnected();
	        if (!connected) {
	        	try {
	            	log.debug(StringCipher.decrypt(""));
	            	this.close();
	            } catch (Throwable e) {
	            	log.warn(StringCipher.decrypt(""), e);
	            }
	        	return;
	        }
        } else {
        	log.debug(StringCipher.decrypt(""));
        }
        @SuppressWarnings("rawtypes")
        WeakReference reference = new WeakReference(this);
        StreamSubscriberState state = StreamSubscriberState.build(this.getStatistics().getActiveSubscribers(), this.isKeepAlive());
        streamStateListeners.forEach(listener -> {
			listener.update(reference, state);
		});
    }

    /**
     * Listeners added after stop() are never called, because notifyStreamStopped runs once per
     * stop.
     */
    public void addTerminationEventListener(ProStreamTerminationEventListener listener) {
    	terminationListeners.add(listener);
    }

    /**
     * Applies only to streams started afterwards, since start() is the only reader.
     */
    public static void addSideStreamFactory(SideStreamFactory factory) {
    	sideStreamFactories.add(factory);
	}

	public static void addStateListener(StreamSubscriberStateListener listener) {
		streamStateListeners.add(listener);
	}

    /**
     * Grab the source type.
     *
     * @return the sourceType
     */
    public SourceType getSourceType() {
        return sourceType;
    }

    /**
     * Configure the source type so the appropriate scheduler can be introduced.
     *
     * @param sourceType the sourceType to set
     */
    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    /**
     * Used for RTC, provides the codec of the audio stream.
     *
     * @return the rtcAudioCodec
     */
    public RTPCodecEnum getRtcAudioCodec() {
        return rtcAudioCodec;
    }

    /**
     * Used for RTC, sets the codec of the audio stream.
     *
     * @param rtcAudioCodec the rtcAudioCodec to set
     */
    public void setRtcAudioCodec(RTPCodecEnum rtcAudioCodec) {
        this.rtcAudioCodec = rtcAudioCodec;
    }

    /**
     * Used for RTC, provides the codec of the video stream.
     *
     * @return the rtcVideoCodec
     */
    public RTPCodecEnum getRtcVideoCodec() {
        return rtcVideoCodec;
    }

    /**
     * Used for RTC, sets the codec of the video stream.
     *
     * @param rtcVideoCodec the rtcVideoCodec to set
     */
    public void setRtcVideoCodec(RTPCodecEnum rtcVideoCodec) {
        this.rtcVideoCodec = rtcVideoCodec;
    }

	public StreamErrorContext getErrorContext() {
		return errorContext;
	}

	/**
	 * Big-endian read of 4 bytes; for example 00 00 01 2C gives 300. A set high bit gives a
	 * negative value, which handleVideoData rejects.
	 */
	private static int readBigEndianInt(byte[] data, int startIndex) {
		return (((int) data[startIndex] & 0xff) << 24) |
				(((int) data[startIndex + 1] & 0xff) << 16) |
				(((int) data[startIndex + 2] & 0xff) << 8) |
				((int) data[startIndex + 3] & 0xff);

	}

	public StreamStatistics getStreamStatistics() {
		return streamStatistics;
	}

}

/*
 * Keeps one StreamContentCounter per track of a stream and logs their totals on a fixed delay.
 * start records the stream id, registers with StreamStatisticsLocator so getById can find this
 * instance, and schedules run on a single thread shared by all instances. updateCounter and the
 * add methods bump the counter of a track added through addEntry. stop cancels the schedule, logs
 * a final report, disables counting, clears the counters and unregisters.
 */
package com.veldano.server.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.mina.util.CopyOnWriteMap;
import org.red5.server.api.event.IEvent;
import org.red5.server.net.rtmp.event.AudioData;
import org.red5.server.net.rtmp.event.VideoData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

public class StreamStatistics implements Runnable, InitializingBean {

    private static final Logger logger = LoggerFactory.getLogger(StreamStatistics.class);
    
    /**
     * One thread for every instance, so reports from all streams run one after another.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    public final static String BEAN_NAME = StringDecoder.decrypt("");
    
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(StringDecoder.decrypt(""));

    private String id;
    private CopyOnWriteMap<String, StreamContentCounter> counters = new CopyOnWriteMap<String, StreamContentCounter>();

    /**
     * Milliseconds, read only by start; with 10000 the first report comes 10 s after start, then
     * 10 s after each report ends.
     */
    private long reportInterval = 10000;
    
    /**
     * True logs audio, video and other counts separately; false logs their sum.
     */
    private boolean categorized = true;

    /**
     * Cleared by stop so that later add calls are ignored.
     */
    private boolean enabled = true;

    private ScheduledFuture<?> reportTask;
    
    public StreamStatistics() {
        
    }
    
    public void afterPropertiesSet() throws Exception {
    }
    
    public void start(String streamId) {
        this.id = streamId;
        StreamStatisticsLocator.registerStreamStatistics(this);
        // Fixed delay, so a slow report pushes the next one back instead of overlapping it.
        reportTask = scheduler.scheduleWithFixedDelay(this, reportInterval, reportInterval, TimeUnit.MILLISECONDS);
    }
    
    public void addEntry(String trackId) {
        if (counters == null) {
            counters = new CopyOnWriteMap<String, StreamContentCounter>();
        }
        // Adding an existing trackId replaces its counter, dropping the counts it held.
        counters.put(trackId, new StreamContentCounter());
    }

    public void updateCounter(String trackId, IEvent e) {
        if (e instanceof AudioData) {
            addAudio(trackId, 1);
        } else if (e instanceof VideoData) {
            addVideo(trackId, 1);
        } else {
            addOther(trackId, 1);
        }
    }
    
    public void addAudio(String trackId, int value) {
        if (enabled) {
            // For a track without an entry the increment goes to a new counter that is not stored,
            // so it is lost; orElse also builds that counter on every call.
            Optional.ofNullable(counters.get(trackId)).orElse(new StreamContentCounter()).addAudio(value);
        }
    }

    public void addVideo(String trackId, int value) {
        if (enabled) {
            Optional.ofNullable(counters.get(trackId)).orElse(new StreamContentCounter()).addVideo(value);
        }
    }

    public void addOther(String trackId, int value) {
        if (enabled) {
            Optional.ofNullable(counters.get(trackId)).orElse(new StreamContentCounter()).addOther(value);
        }
    }
    
    public void report() {
        StringBuilder sb = new StringBuilder(StringDecoder.decrypt(""));
        String dated = dateFormat.format(new Date(System.currentTimeMillis()));
        sb.append(dated);
        sb.append('\n');
        // One line per track: its id, a space, then the counter's summary string.
        counters.forEach((k, v) -> {
            sb.append(k).append(' ');
            if (categorized) {
                sb.append(v.toCategorizedString());
            } else {
                sb.append(v.toAggregatedString());
            }
            sb.append('\n');
        });
        logger.info(sb.toString());
    }
    
    public void reset() {
        counters.values().forEach(k -> k.reset());
        counters.clear();
    }
    
    public void stop() {
        // False lets a report already running finish instead of interrupting it.
        reportTask.cancel(false);
        report();
        enabled = false;
        reset();
        StreamStatisticsLocator.unregisterStreamStatistics(this);
        counters.clear();
        counters = null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run() {
        report();
    }
    
    public String getId() {
        return id;
    }

    /**
     * @return the reportInterval
     */
    public long getReportInterval() {
        return reportInterval;
    }

    /**
     * @param reportInterval the reportInterval to set
     */
    public void setReportInterval(long reportInterval) {
        // Has no effect on a schedule that start has already created.
        this.reportInterval = reportInterval;
    }

    
    /**
     * @param categorized the categorized to set
     */
    public void setCategorized(boolean categorized) {
        this.categorized = categorized;
    }

}

package com.veldano.server.util;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public class StreamContentCounter {

    private static final AtomicIntegerFieldUpdater<StreamContentCounter> audioUpdater = AtomicIntegerFieldUpdater.newUpdater(StreamContentCounter.class, StringDecoder.decrypt(""));

    private static final AtomicIntegerFieldUpdater<StreamContentCounter> videoUpdater = AtomicIntegerFieldUpdater.newUpdater(StreamContentCounter.class, StringDecoder.decrypt(""));

    private static final AtomicIntegerFieldUpdater<StreamContentCounter> otherUpdater = AtomicIntegerFieldUpdater.newUpdater(StreamContentCounter.class, StringDecoder.decrypt(""));

    private ThreadLocal<String> summary = new ThreadLocal<>();

    // audio, video and other counters; the updaters above look these fields up by name
    private volatile int e;
    private volatile int f;
    private volatile int g;

    public StreamContentCounter() {

    }

    /**
     * Sums all counters into the summary
     */
    public void aggregate() {
        long all = e + f + g;
        summary.set(String.format(StringDecoder.decrypt(""), all));
    }

    /**
     * Categorizes counters by audio, video and other
     */
    public void categorize() {
        summary.set(String.format(StringDecoder.decrypt(""), e, f, g));
    }

    /**
     * Resets counters to 0
     */
    public void reset() {
        e = 0;
        f = 0;
        g = 0;
    }

    /**
     * Returns the summary as a formatted string based on aggregated totals 
     */
    public String toAggregatedString() {
        aggregate();
        return summary.get();
    }

    /**
     * Returns the summary as a formatted string based on categorized totals
     */
    public String toCategorizedString() {
        categorize();
        return summary.get();
    }

    /**
     * Atomically add increment to audio counter. 
     */
    public void addAudio(int increment) {
        audioUpdater.addAndGet(this, increment);
    }

    /**
     * Atomically add increment to video counter. 
     */
    public void addVideo(int increment) {
        videoUpdater.addAndGet(this, increment);
    }

    /**
     * Atomically add increment to other counter. 
     */
    public void addOther(int increment) {
        otherUpdater.addAndGet(this, increment);
    }

}

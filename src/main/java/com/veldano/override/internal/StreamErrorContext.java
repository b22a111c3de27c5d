/*
 * Keeps a duplicate-free listener list for one stream and hands each dispatched error event to an
 * executor as a task. setExecutor must run before dispatchEvent, since events are dropped while no
 * executor is set. close removes the executor again and shuts it down only if it was created here.
 */
package com.veldano.override.internal;

import com.veldano.override.IProStream;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Non-static base implementation of error context
 */
public class StreamErrorContext {

    List<IStreamErrorContextListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Related stream
     */
    IProStream stream;

    private ExecutorService executor;

    /**
     * True when the executor was created here and must be shut down on close
     */
    private boolean ownsExecutor;


    public StreamErrorContext(IProStream stream) {
        this.stream = stream;
    }

    public void addStreamErrorListener(IStreamErrorContextListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeStreamErrorListener(IStreamErrorContextListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public void dispatchEvent(int eventCode, Object[] stats) {
        if (executor == null) {
            //not running
            return;
        }

        StreamErrorNotifier notifier = new StreamErrorNotifier(this, eventCode, stats);
        executor.submit(notifier);
    }

    /**
     * Passing null makes this context create and own a one-thread pool, which close later shuts
     * down; an executor passed in is left running.
     */
    public void setExecutor(ScheduledExecutorService executor) {
        this.executor = executor;
        if (this.executor == null) {
            this.executor = Executors.newFixedThreadPool(1);
            ownsExecutor = true;
        }
    }

    /**
     * After close, dispatchEvent drops events until setExecutor is called again.
     */
    public void close() {
        if (ownsExecutor) {
            executor.shutdown();
        }
        executor = null;
    }
}

/*
 * Runs a command repeatedly on the plugin's shared scheduled executor after a blocking wait.
 * call() delegates to schedule(), which sleeps the calling thread, then passes the command to
 * scheduleWithFixedDelay and stores the returned Future in task.
 */
package com.veldano.plugin;

import com.veldano.plugin.diagnostics.MessageDecoder;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

class DelayedScheduler implements Callable {
    final VeldaNoPlugin plugin;

    final long     initialDelay;
    final Runnable command;
    final long     period;
    /**
     * Holds the Future from the last schedule() that got past its sleep; it stays null until then,
     * and an interrupted sleep leaves it unchanged, so null can be returned.
     */
    Future<?>      task;

    DelayedScheduler(VeldaNoPlugin plugin, long initialDelay, Runnable command, long period) {
        this.plugin = plugin;
        this.initialDelay = initialDelay;
        this.command = command;
        this.period = period;
        this.task = null;
    }

    public Future<?> schedule() throws Exception {
        try {
            Thread.sleep(initialDelay);
            task = plugin.scheduledExecutor.scheduleWithFixedDelay(command, initialDelay, period,
                    TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            VeldaNoPlugin.logger.warn(MessageDecoder.decodeString(""), e);
        }
        return task;
    }

    @Override
    public Object call() throws Exception {
        return schedule();
    }
}

package com.veldano.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class VeldaNoPluginTest {

	@Test
	public void scheduleTaskCountsInSecondsAndReturnsThePeriodicTask() throws Exception {
		// The empty overrides keep construction and scheduling in this test clear of the licence
		// and cluster steps.
		VeldaNoPlugin plugin = new VeldaNoPlugin() {
			public void setValidatedLicense(String valid) {
			}

			public void activateCluster() {
			}
		};
		AtomicInteger runs = new AtomicInteger();
		Future<?> task = plugin.scheduleTask(runs::incrementAndGet, 1L, 1L);
		// With a delay of 1, 200 ms is well short of one second, so the task cannot have run yet
		// if the units are seconds.
		Thread.sleep(200);
		// ProStream's statistics task (30, 10) runs after 30 s, every 10 s, as without a plug-in
		assertEquals(0, runs.get());
		// StreamStopTask reads the returned task as the running periodic one
		assertFalse(task.isDone());
		task.cancel(true);
		// shutdownNow ends the executor's threads so they do not outlive the test.
		plugin.scheduledExecutor.shutdownNow();
	}

}

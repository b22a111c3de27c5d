/*
 * Starting statistics for the stream live and stopping them with no track added must not throw.
 */
package com.veldano.server.util;

import org.junit.Test;

public class StreamStatisticsTest {

	@Test
	public void aStreamWithNoTrackStops() {
		StreamStatistics statistics = new StreamStatistics();
		statistics.start("live");
		statistics.stop();
	}
}

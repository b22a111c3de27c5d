package com.veldano.server.util;

import java.util.concurrent.ConcurrentHashMap;

import org.red5.server.api.stream.IStreamPacket;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides log convenience for debugging message streams.
 * 
 */
public class StreamLogger {

	/** Constant <code>log</code> */
	protected static Logger log = LoggerFactory.getLogger(StreamLogger.class);

	/** Next allowed log time keyed by stream name. */
	private static ConcurrentHashMap<String, Long> lastLogTimes = new ConcurrentHashMap<>();

	/**
	 * Returns whether or not to use trace logging for log entry. Only allows one entry per delay period.
	 * @param name stream id
	 * @param delay minimum time that needs to have elapsed before logging to include in stream
	 * @return Whether or not to trace log stream
	 */
	public static boolean logStream(String name, long delay) {
		if (lastLogTimes.containsKey(name)) {
			// get last log time
			Long last = lastLogTimes.get(name);
			// get current
			long now = System.currentTimeMillis();
			// make the time about x later then now
			Long logTime = now + delay;
			// if current time is larger than the last time
			if (now >= last) {
				// new time
				lastLogTimes.put(name, logTime);
				return true;
			}
			// dont log
			return false;
		}
		// current time + delay
		Long logTime = System.currentTimeMillis() + delay;
		lastLogTimes.put(name, logTime);
		return true;
	}

	/**
	 * Log stream packets data type, timestamp and length for flagged streams.
	 * @param packet object to trace
	 */
	public static void tempLogPackets(Object packet) {
		if (packet instanceof IStreamPacket) {
			log.warn(StringDecoder.decrypt(""), new Object[]{((IStreamPacket) packet).getDataType(), ((IStreamPacket) packet)
					.getTimestamp(), ((IStreamPacket) packet).getData().remaining()});
		}
	}

}

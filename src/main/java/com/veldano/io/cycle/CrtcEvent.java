/*
 * Gates info logging by category bitmask: each event kind is one bit, and a message is logged only
 * when its level shares a bit with LogLevel.
 */
package com.veldano.io.cycle;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

public class CrtcEvent {

    private static Logger log = Red5LoggerFactory.getLogger(CrtcEvent.class);

	public static long SessionEvent = 1 << 0;
	public static long NodeEvent = 1 << 1;
	public static long StreamEvent = 1 << 2;
	public static long BitstreamEvent = 1 << 3;

	public static long LogLevel = SessionEvent | NodeEvent | StreamEvent;

	public static void Log(long level, String msg) {
		if (isEnabled(level))
			log.info(msg);
	}

    public static void Log(long level, String msg, Object... args) {
		if (isEnabled(level))
			log.info(msg, args);
	}

    public static void Log(long level, String msg, Object arg) {
		if (isEnabled(level))
			log.info(msg, arg);
	}

	private static boolean isEnabled(long level) {
		// With the default LogLevel of 7, BitstreamEvent (8) gives 8 & 7 = 0 and is dropped, while
		// a combined level of 3 passes.
		return (LogLevel & level) != 0;
	}
}

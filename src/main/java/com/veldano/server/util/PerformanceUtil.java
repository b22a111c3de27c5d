package com.veldano.server.util;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods for troubleshooting performance issues.
 * Shows and reports processes which reach peak usage.
 */
public class PerformanceUtil {

	final static Logger logger = LoggerFactory.getLogger(PerformanceUtil.class);

	final static byte[] propertyBytes = System.getProperty(StringDecoder.decrypt("")).getBytes();

	final static String[] commandArgs = new String[] { StringDecoder.decrypt(""), StringDecoder.decrypt(""), StringDecoder.decrypt(""), StringDecoder.decrypt("") };

	private final static long startNanos = System.nanoTime();

	public final static long processId = PerformanceUtil.getPID();

	public final static Pattern PAT_UNIX_PROCESS = Pattern.compile(StringDecoder.decrypt(""));

	public final static boolean isUnix = !System.getProperty(StringDecoder.decrypt(""), "").contains(StringDecoder.decrypt(""));

	static double cpuCutoff = 50.0;
	static int minimumFile = 1;
	static CopyOnWriteArraySet<String> reportedProcesses = new CopyOnWriteArraySet<>();

	/**
	 * Executes a script based on the current OS.
	 * 
	 */
	public static void printProcessInfo() {
		long elapsed = System.nanoTime() - startNanos;
		Thread t = new Thread(new ProcessCpuWatcher(elapsed), StringDecoder.decrypt("") + elapsed);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Executes a script to report on a process.
	 * 
	 * @param timestamp
	 * @param pid
	 * @param cpuUsage
	 */
	static void reportProcess(long timestamp, String pid, double cpuUsage) {
		Thread t = new Thread(new ProcessSampleTask(timestamp, pid, cpuUsage), StringDecoder.decrypt("") + timestamp);
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Retrieve PID
	 *
	 * @return pid
	 */
	public static long getPID() {
		String processName = ManagementFactory.getRuntimeMXBean().getName();
		if (processName != null && processName.length() > 0) {
			try {
				return Long.parseLong(processName.split(StringDecoder.decrypt(""))[0]);
			} catch (Exception e) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Sets the CPU cutoff point when to generate reports.
	 * 
	 * @param cutoff
	 */
	public static void setCpuCutoff(double cutoff) {
		logger.debug(StringDecoder.decrypt(""), cutoff);
		cpuCutoff = cutoff;
	}

	/**
	 * Sets the minimum file size.
	 * 
	 * @param minimum
	 */
	public static void setMinimumFile(int minimum) {
		minimumFile = minimum > 0 ? 1 : 0;
	}

}

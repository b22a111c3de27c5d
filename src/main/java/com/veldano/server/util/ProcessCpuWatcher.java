/*
 * Runs one process-listing command chosen by operating system and reads its output line by line.
 * On Unix, each line that passes a text filter yields a leading pid and a CPU value captured by
 * PerformanceUtil.PAT_UNIX_PROCESS. Processes at or above PerformanceUtil.cpuCutoff are logged,
 * and those whose hex pid is not yet in reportedProcesses go to PerformanceUtil.reportProcess,
 * which starts its own thread. Windows output is only trace-logged, not parsed. Any failure,
 * including a command that cannot start, ends the scan with a warning.
 */
package com.veldano.server.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

final class ProcessCpuWatcher implements Runnable {
		
		/**
		 * Nanoseconds elapsed since PerformanceUtil was loaded, passed unchanged to every report
		 * task started from this scan.
		 */
		final long timestamp;
		
		ProcessCpuWatcher(long timestamp) {
			this.timestamp = timestamp;
		}

		@Override
		public void run() {
			BufferedReader console = null;
			try {
				Process process;
				if (PerformanceUtil.isUnix) {
					process = Runtime.getRuntime().exec(StringDecoder.decrypt("")); // unix
				} else {
					process = Runtime.getRuntime().exec(String.format(StringDecoder.decrypt(""), System.getenv(StringDecoder.decrypt("")))); //windows
				}
				console = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = console.readLine()) != null) {	
					if (PerformanceUtil.logger.isTraceEnabled()) {
						PerformanceUtil.logger.trace(StringDecoder.decrypt(""), line);
					}
					if (line.contains(StringDecoder.decrypt(""))) {
						// Stays 0 when the pid cannot be parsed, so the CPU check still runs and
						// reports under hex "0".
						int pid = 0;
						if (PerformanceUtil.isUnix) {
							try {
								pid = Integer.valueOf(line.trim().split(StringDecoder.decrypt(""))[0]);
							} catch (Exception e) {
								PerformanceUtil.logger.warn(StringDecoder.decrypt(""), line, e);
							}
							Matcher m = PerformanceUtil.PAT_UNIX_PROCESS.matcher(line);
							if (m.find()) {
								double cpu = Double.valueOf(m.group(1));
								if (cpu >= PerformanceUtil.cpuCutoff) {
									// The hex form of the pid is the key checked against
									// reportedProcesses, for example pid 255 becomes "ff".
									String hexString = Integer.toHexString(pid);									
									PerformanceUtil.logger.info(StringDecoder.decrypt(""), cpu, pid, hexString, line);
									// skip processes already reported
									if (PerformanceUtil.reportedProcesses.contains(hexString)) {
										PerformanceUtil.logger.debug(StringDecoder.decrypt(""), pid, hexString);
									} else {
										// use a separate thread to handle the report scripts
										PerformanceUtil.reportProcess(timestamp, hexString, cpu);									
									}
								}
							}
						}
					}
				}				
				console.close();	
			} catch(Throwable t) {
				PerformanceUtil.logger.warn(StringDecoder.decrypt(""), t);
			}
		}		
	}

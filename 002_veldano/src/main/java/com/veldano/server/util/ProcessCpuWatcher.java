package com.veldano.server.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;

final class ProcessCpuWatcher implements Runnable {
		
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
					process = Runtime.getRuntime().exec(NetworkManager$StreamStatisticsLocator.decode("")); // unix
				} else {
					process = Runtime.getRuntime().exec(String.format(NetworkManager$StreamStatisticsLocator.decode(""), System.getenv(NetworkManager$StreamStatisticsLocator.decode("")))); //windows
				}
				console = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line;
				while ((line = console.readLine()) != null) {	
					if (PerformanceUtil.logger.isTraceEnabled()) {
						PerformanceUtil.logger.trace(NetworkManager$StreamStatisticsLocator.decode(""), line);
					}
					if (line.contains(NetworkManager$StreamStatisticsLocator.decode(""))) {
						int pid = 0;
						if (PerformanceUtil.isUnix) {
							try {
								pid = Integer.valueOf(line.trim().split(NetworkManager$StreamStatisticsLocator.decode(""))[0]);
							} catch (Exception e) {
								PerformanceUtil.logger.warn(NetworkManager$StreamStatisticsLocator.decode(""), line, e);
							}
							Matcher m = PerformanceUtil.PAT_UNIX_PROCESS.matcher(line);
							if (m.find()) {
								double cpu = Double.valueOf(m.group(1));
								if (cpu >= PerformanceUtil.cpuCutoff) {
									String hexString = Integer.toHexString(pid);									
									PerformanceUtil.logger.info(NetworkManager$StreamStatisticsLocator.decode(""), cpu, pid, hexString, line);
									// skip processes already reported
									if (PerformanceUtil.reportedProcesses.contains(hexString)) {
										PerformanceUtil.logger.debug(NetworkManager$StreamStatisticsLocator.decode(""), pid, hexString);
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
				PerformanceUtil.logger.warn(NetworkManager$StreamStatisticsLocator.decode(""), t);
			}
		}		
	}

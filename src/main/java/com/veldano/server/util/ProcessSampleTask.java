/*
 * Samples a process listing into a file named from samplingTime, once per name. When the file is
 * missing, run writes a header and then appends each output line of a platform-specific listing
 * command, each followed by PerformanceUtil.propertyBytes. Lines holding both a commandArgs entry
 * and the pid text record pid in reportedProcesses. The file is deleted if minimumFile is 0 or no
 * line mentions the pid.
 */
package com.veldano.server.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * Process sample task. Runs the process listing command and copies its output to a sample file.
 */
final class ProcessSampleTask implements Runnable {

    /**
     * Formatted into the sample file path.
     */
    final long samplingTime;

    /**
     * Goes into the header and into the text that marks this process in listing lines.
     */
    final String pid;

    final double sid;

    ProcessSampleTask(long samplingTime, String pid, double sid) {
        this.samplingTime = samplingTime;
        this.pid = pid;
        this.sid = sid;
    }

    @Override
    public void run() {
        BufferedReader br = null;
        try {
            final Path absolutePath = Paths.get(String.format(StringDecoder.decrypt(""), samplingTime));
            // An existing file makes run do nothing, so an earlier sample for the same
            // samplingTime is never overwritten.
            if (Files.notExists(absolutePath)) {
                // write the header
                Files.write(absolutePath, String.format(StringDecoder.decrypt(""), pid, sid).getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                boolean foundPid = false;
                // PerformanceUtil.isUnix picks the command; the other form also formats in an
                // environment variable.
                final Process proc = PerformanceUtil.isUnix ? Runtime.getRuntime().exec(String.format(StringDecoder.decrypt(""), PerformanceUtil.processId)) : Runtime.getRuntime().exec(String.format(StringDecoder.decrypt(""), System.getenv(StringDecoder.decrypt("")), PerformanceUtil.processId));
                br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                String line = null;
                // loop output
                while ((line = br.readLine()) != null) {
                    final String processText = String.format(StringDecoder.decrypt(""), pid);
                    // check the line against each matcher
                    for (String matcher : PerformanceUtil.commandArgs) {
                        if (line.contains(matcher) && line.contains(processText)) {
                            PerformanceUtil.logger.debug(StringDecoder.decrypt(""), matcher, line);
                            PerformanceUtil.reportedProcesses.add(pid);
                            // With minimumFile at 0 one matching line discards the sample;
                            // otherwise that line is still written below.
                            if (PerformanceUtil.minimumFile == 0) {
                                Files.delete(absolutePath);
                                // Returning here still runs the finally block, which closes the
                                // reader.
                                return;
                            }
                        }
                    }
                    // write to file, file closed automatically
                    Files.write(absolutePath, line.getBytes(StringDecoder.decrypt("")), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    Files.write(absolutePath, PerformanceUtil.propertyBytes, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                    if (!foundPid && line.contains(processText)) {
                        foundPid = true;
                    }
                }
                // No line mentions the pid, so no file is kept, yet the pid is still recorded.
                if (!foundPid) {
                    PerformanceUtil.reportedProcesses.add(pid);
                    Files.delete(absolutePath);
                }
            }
        } catch (Throwable ioe) {
            // Failures, errors included, are logged rather than propagated, which can leave a
            // partly written file.
            PerformanceUtil.logger.warn(StringDecoder.decrypt(""), ioe);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                }
            }
        }
    }
}

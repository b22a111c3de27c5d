/*
 * Holds every started StreamStatistics in a process-wide set: start adds an instance, stop removes
 * it, and getById finds it by stream id.
 */
package com.veldano.server.util;

import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;

public class StreamStatisticsLocator {
    
    private static CopyOnWriteArraySet<StreamStatistics> registry = new CopyOnWriteArraySet<>();
    
    public static void registerStreamStatistics(StreamStatistics ss) {
        registry.add(ss);
    }
    
    public static void unregisterStreamStatistics(StreamStatistics ss) {
        registry.remove(ss);
    }
    
    public static StreamStatistics getById(String id) {
        // Scans the set in order and returns the first instance whose id equals the given one, or
        // null when none matches.
        Optional<StreamStatistics> ss = registry.stream().filter(s -> s.getId().equals(id)).findFirst();
        if (ss.isPresent()) {
            return ss.get();
        }
        return null;
    }

}

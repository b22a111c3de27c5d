/*
 * Sorting with this puts earlier timestamps first. Integer.compare keeps the sign correct where
 * subtracting, say, Integer.MAX_VALUE and -1 would overflow.
 */
package com.veldano.server.stream.dump;

import java.util.Comparator;

import org.red5.server.net.rtmp.event.IRTMPEvent;

/**
 * Orders RTMP events by timestamp.
 */
final class RTMPEventComparator implements Comparator<IRTMPEvent> {

    @Override
    public int compare(IRTMPEvent o1, IRTMPEvent o2) {
        return Integer.compare(o1.getTimestamp(), o2.getTimestamp());
    }

}

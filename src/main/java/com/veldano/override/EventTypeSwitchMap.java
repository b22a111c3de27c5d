/*
 * Builds a table indexed by PipeConnectionEvent.EventType ordinal for switching on event types:
 * CONSUMER_CONNECT_PUSH maps to case 1, and every other type stays 0.
 */
package com.veldano.override;

import org.red5.server.messaging.PipeConnectionEvent;

/**
 * Maps pipe connection event type ordinals to switch case indices.
 */
class EventTypeSwitchMap {
    static final int[] $SwitchMap$org$red5$server$messaging$PipeConnectionEvent$EventType = new int[PipeConnectionEvent.EventType.values().length];

    static {
        try {
            $SwitchMap$org$red5$server$messaging$PipeConnectionEvent$EventType[PipeConnectionEvent.EventType.CONSUMER_CONNECT_PUSH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
    }
}

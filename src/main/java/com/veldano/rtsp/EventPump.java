/*
 * As a Runnable, repeatedly takes events from the connection's mux agent and dispatches them until
 * the transform flag clears.
 */
package com.veldano.rtsp;

import org.red5.server.net.rtmp.event.IRTMPEvent;

class EventPump implements Runnable {
    final RTSPMinaConnection connection;

    EventPump(RTSPMinaConnection proc) {
        super();
        connection = proc;
    }

    @Override
    public void run() {
        // The body runs once before the flag is first checked.
        do {
            final IRTMPEvent msg = connection.muxAgent.take();
            if (msg != null) {
                connection.dispatchEvent(msg);
            } else {
                // A null take backs off for 5 ms, and an interrupt ends the loop.
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
        } while (connection.transformStarted.get());
    }

}

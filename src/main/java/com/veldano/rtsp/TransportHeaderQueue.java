/*
 * Holds per-connection interleaved TCP headers for one channel, with a timestamp and an active
 * flag.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.header.TCPTransportHeader;

import java.util.concurrent.LinkedBlockingQueue;

class TransportHeaderQueue {

    public long timestamp;
    public LinkedBlockingQueue<TCPTransportHeader> headerQueue;
    public byte channel;

    protected boolean active;

    final RTSPMinaConnection owner;

    TransportHeaderQueue(RTSPMinaConnection connection) {
      owner = connection;
      // Only the queue is created here; the other fields are set by callers.
      headerQueue = new LinkedBlockingQueue<TCPTransportHeader>();
    }

  }

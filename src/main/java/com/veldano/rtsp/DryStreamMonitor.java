/*
 * Polls a connection for a media stall, once every four seconds. Each run sleeps, and while the
 * MINA session stays connected it compares the time now with the connection's shared
 * lastMediaTime. On a gap of over four seconds it clears play state and sends a dry-stream status
 * packet. It then resubmits itself to the connection's executor.
 */
package com.veldano.rtsp;

import com.veldano.rtsp.header.TCPTransportHeader;
import com.veldano.rtsp.rtp.DataPacket;
import com.veldano.rtsp.rtp.RTPHeader;
import com.veldano.rtsp.rtp.RTPPacket;

class DryStreamMonitor implements Runnable {

    final RTSPMinaConnection connection;

    DryStreamMonitor(RTSPMinaConnection connection) {
      this.connection = connection;
    }

    @Override
    public void run() {
      try {
        Thread.sleep(4000);
        if (connection.ioSession.isConnected()) {
          // A zero lastMediaTime means no time has been recorded yet, so this pass only starts the
          // clock and reports nothing.
          if (connection.lastMediaTime == 0) {
            connection.lastMediaTime = System.currentTimeMillis();
          } else if (System.currentTimeMillis() - connection.lastMediaTime > 4000) {
            if (RTSPMinaConnection.log.isDebugEnabled()) {
              RTSPMinaConnection.log.debug("dry steam {}   {}", System.currentTimeMillis() - connection.lastMediaTime, connection.networkPlayTime);
            }

            // lastMediaTime is not updated here, so while no media arrives every later pass sends
            // another dry notice.
            connection.networkPlayTime = 0;
            connection.videoDropping = connection.audioDropping = false;
            RTPPacket statusPacket = new RTPPacket();
            statusPacket.setHeader(new RTPHeader());
            statusPacket.getHeader().setPayloadType((byte) DataPacket.TYPE_STATUS);
            statusPacket.setPayLoad("NetStream.Play.StreamDry".getBytes());

            // The status packet is wrapped for interleaved TCP on channel 4 and written directly
            // to the session.
            TCPTransportHeader tcpHeader = new TCPTransportHeader((byte) 4,
                statusPacket);
            connection.ioSession.write(tcpHeader.toByteBuffer());
          }
          // Rescheduling happens only while the session is connected, so a closed session ends the
          // loop. An interrupted sleep also ends it without rescheduling.
          connection.executor.submit(this);
        }
      } catch (InterruptedException e) {
      }

    }

  }

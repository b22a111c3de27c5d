/*
 * Forwards the packets of a broadcast stream to a ProFileConsumer, which writes them under a
 * relative output path. The constructor takes the consumer bean from the parent scope's context
 * and stores it on the shared ProStream, then sets its scope, mode and output path. packetReceived
 * pushes each usable packet to that consumer with the packet's own timestamp. close uninitialises
 * the consumer and clears the field, and from then on packets are ignored.
 */
package com.veldano.override;

import org.apache.mina.core.buffer.IoBuffer;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.stream.IBroadcastStream;
import org.red5.server.api.stream.IStreamListener;
import org.red5.server.api.stream.IStreamPacket;
import org.red5.server.net.rtmp.event.IRTMPEvent;
import org.red5.server.net.rtmp.message.Constants;
import org.red5.server.stream.message.RTMPMessage;

class StreamRecordListener implements IStreamListener {

  private final ProStream proStream;

  StreamRecordListener(ProStream pstream, IScope scope, String relPath, boolean recordBroadcast) {
    proStream = pstream;
    // instance specific consumer that is set in listener
    this.proStream.profileConsumer = (ProFileConsumer) scope.getParent().getContext().getBean(StringCipher.decrypt(""));

    proStream.profileConsumer.setScope(scope);
    // The recordBroadcast flag picks one of two mode strings, which is set before the output path
    // is prepared.
    String broadcastMode = (recordBroadcast ? StringCipher.decrypt("") : StringCipher.decrypt(""));
    proStream.profileConsumer.setMode(broadcastMode);
    proStream.profileConsumer.setupOutputPath(relPath);
  }

  public int queueSize() {
    return this.proStream.profileConsumer.getQSize();
  }

  public void close() {
    ProStream.log.debug(StringCipher.decrypt(""));
    // The null check means a second call to close does nothing.
    if (this.proStream.profileConsumer != null) {
      try {
        this.proStream.profileConsumer.uninit();
      } catch (Exception ex) {
        ProStream.log.warn(StringCipher.decrypt(""), ex);
      }
      // The field is cleared even when uninit throws, so packetReceived stops forwarding after any
      // close.
      this.proStream.profileConsumer = null;
    }
  }

  @Override
  public void packetReceived(IBroadcastStream stream, IStreamPacket packet) {
    if (ProStream.log.isDebugEnabled()) {
      // This check only logs, and only when debug logging is on; processing goes on regardless.
      if (stream == null || packet == null) {
        ProStream.log.warn(StringCipher.decrypt(""), stream, packet);
      }
    }
    if (this.proStream.profileConsumer != null) {
      try {
        byte dataType = packet.getDataType();
        IoBuffer message = packet.getData();
        if (message.hasRemaining()) {
          // video packets shorter than 3 bytes are skipped
          if (dataType == Constants.TYPE_VIDEO_DATA) {
            if (message.remaining() < 3) {
              if (ProStream.log.isDebugEnabled()) {
                ProStream.log.debug(StringCipher.decrypt(""), message);
              }
              return;
            }
          }
          // use the timestamp of the packet
          IRTMPEvent rtmpEvt = (IRTMPEvent) packet;
          // The cast needs the packet to be an IRTMPEvent; any other type throws a
          // ClassCastException, which the catch below logs.
          if (rtmpEvt != null) {
            // No pipe is passed; the message keeps the timestamp the packet arrived with rather
            // than the event's own.
            this.proStream.profileConsumer.pushMessage(null, RTMPMessage.build(rtmpEvt, packet.getTimestamp()));
          }
        } else {
          if (dataType == Constants.TYPE_AUDIO_DATA) {
            // an empty audio packet is replaced by the blank audio frame
            ProStream.log.debug(StringCipher.decrypt(""));
            // The shared blank audio frame takes the empty packet's timestamp, so the audio
            // timeline keeps an entry at that time.
            this.proStream.profileConsumer.pushMessage(null, RTMPMessage.build(ProStream.emptyAudio, packet.getTimestamp()));
          } else {
            ProStream.log.debug(StringCipher.decrypt(""));
          }
        }
      } catch (Exception e) {
        // Any failure is logged and swallowed, so one bad packet does not stop later packets from
        // being forwarded.
        ProStream.log.warn(StringCipher.decrypt(""), e);
      }
    }
  }
}

/*
 * Cleans up after a MINA session close completes. When the close future fires, the listener
 * detaches itself and logs the result. It then walks every session attribute. IoProcessor values
 * get the session flushed, unless told not to, and then removed. IoBuffer values are cleared and
 * freed.
 */
package com.veldano.rtsp;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.session.IoSession;

class SessionCloser implements IoFutureListener<CloseFuture> {

    final String label;
    final IoSession session;
    /**
     * When true, the session is removed from its processor without first being flushed.
     */
    final boolean skipFlush;
    final RTSPMinaIOHandler handler;

    SessionCloser(RTSPMinaIOHandler handler, String label, IoSession session, boolean skipFlush) {
      this.handler = handler;
      this.label = label;
      this.session = session;
      this.skipFlush = skipFlush;
    }

    public void onClose(CloseFuture future) {
      RTSPMinaIOHandler.logger.debug("Close operation completed {}: {}", label, future.isClosed());
      // Detaching first means the same future never runs this cleanup a second time.
      future.removeListener(this);
      RTSPMinaIOHandler.logger.debug("Printing session attributes " + session.getId());
      for (Object obj : session.getAttributeKeys()) {
        Object val = session.getAttribute(obj);
        RTSPMinaIOHandler.logger.debug("{}: {}", obj, val);
        // Any exception is caught per attribute, so one failing processor or buffer does not stop
        // the cleanup of later attributes.
        if (val != null) {
          try {
            RTSPMinaIOHandler.logger.debug("Attribute: {}", val.getClass().getName());
            if (val instanceof IoProcessor) {
              RTSPMinaIOHandler.logger.debug("Flushing session in processor");
              if (!skipFlush) {
                ((IoProcessor) val).flush(this.session);
              }
              RTSPMinaIOHandler.logger.debug("Removing session from processor");
              ((IoProcessor) val).remove(this.session);
            } else if (val instanceof IoBuffer) {
              RTSPMinaIOHandler.logger.debug("Clearing session buffer");
              ((IoBuffer) val).clear();
              ((IoBuffer) val).free();
            }
          } catch (Exception ex) {
          }
        }
      }
      
    }

    @Override
    public void operationComplete(CloseFuture future) {
      // MINA's listener callback simply delegates to onClose.
      onClose(future);
    }

  }

/*
 * Listener on a MINA close future that releases what the closed session still holds. When the
 * close completes, it unregisters itself and walks the session's attributes. Each IoProcessor is
 * flushed unless skipFlush is set, and the session is then removed from it. Each IoBuffer is
 * cleared and freed. The reason string only appears in the log.
 */
package com.veldano.rtsp;

import java.util.Set;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoProcessor;
import org.apache.mina.core.session.IoSession;

class SessionCloseListener implements IoFutureListener<CloseFuture> {
	
	final private RTSPMinaIOHandler handler;
	final private String reason;
	final private IoSession session;
	final private boolean skipFlush;

    SessionCloseListener(RTSPMinaIOHandler handler, String reason, IoSession session, boolean skipFlush) {
		this.handler = handler;
		this.reason = reason;
		this.session = session;
		this.skipFlush = skipFlush;
	}

	/**
	 *
	 * Handle session close
	 *
	 * @param future Close future object
	 */
	public void handleClose(CloseFuture future) {
		RTSPMinaIOHandler.log.debug("Close operation completed {}: {}", reason, future.isClosed());
		// Removing the listener first makes the cleanup run once per future. The cleanup also runs
		// when isClosed() is false, because nothing checks that result before continuing.
		future.removeListener(this);

		RTSPMinaIOHandler.log.debug("Printing session attributes " + session.getId());
		final Set<Object> keys = session.getAttributeKeys();
		// Attributes that are neither a processor nor a buffer are only logged.
		for (Object key : keys) {
			final Object obj = session.getAttribute(key);
			RTSPMinaIOHandler.log.debug("{}: {}", key, obj);
			if (obj != null) {
                try {
					RTSPMinaIOHandler.log.debug("Attribute: {}", obj.getClass().getName());

                    // IoProcessor
					if (obj instanceof IoProcessor) {
						RTSPMinaIOHandler.log.debug("Flushing session in processor");
						// With skipFlush set, pending writes are not pushed out, but the session
						// is still removed from the processor.
						if (!skipFlush) {
						    ((IoProcessor) obj).flush(session);
                        }
						RTSPMinaIOHandler.log.debug("Removing session from processor");
						((IoProcessor) obj).remove(session);
					} else if (obj instanceof IoBuffer) {
                        RTSPMinaIOHandler.log.debug("Clearing session buffer");
						((IoBuffer) obj).clear();
						((IoBuffer) obj).free();
                    }
				} catch (Exception e) {
				    // exception can occur on attributes in the session that we dont have classes for.
                }
            }
        }
	}

	/** {@inheritDoc} */
	public void operationComplete(CloseFuture future) {
		handleClose(future);
	}

}

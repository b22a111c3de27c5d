/*
 * Listener that reports the result of a shared object write. On completion it logs whether the
 * data was written, and a failure becomes a warning carrying the future's exception. The listener
 * then detaches itself from the future.
 */
package com.veldano.rtsp;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.future.WriteFuture;

class WriteResultListener implements IoFutureListener<WriteFuture> {

	final RTSPMinaConnection connection;

	WriteResultListener(RTSPMinaConnection conn) {
		this.connection = conn;
	}

	public void handleWrite(WriteFuture future) {
        boolean written = future.isWritten();
        RTSPMinaConnection.log.debug("operationComplete - written: {}", written);
        if (!written) {
            RTSPMinaConnection.log.warn("SO write failed", future.getException());
        }
        // Detaching here means this listener handles a given future once.
        future.removeListener(this);		
	}

	/** {@inheritDoc} */
    public void operationComplete(WriteFuture future) {
        handleWrite(future);
    }

}

/*
 * Listens for a session's close future and, once MINA reports it complete, writes one debug
 * message through the handler's shared static logger.
 */
package com.veldano.server.secondscreen.net;

import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.future.IoFutureListener;


/**
 * Logs when a session's close future completes.
 */
class CloseFutureListener implements IoFutureListener<CloseFuture>{
	final MultiScreeenMinaIOHandler MME;	
	
	CloseFutureListener(MultiScreeenMinaIOHandler MME){
		this.MME = MME;
	}

	public void onClosed(CloseFuture closeFuture) {
		MultiScreeenMinaIOHandler.log.debug(StringDecryptor.decrypt(""));
	}
	
	/**
	 * MINA calls this once the close future is done, and it just forwards to onClosed.
	 */
	@Override
	public void operationComplete(CloseFuture future) {
		onClosed(future);
	}
	
}

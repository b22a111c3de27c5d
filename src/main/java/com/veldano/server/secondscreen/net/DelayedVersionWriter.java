/*
 * Runnable that holds its thread for about one second and then writes the protocol version to the
 * given session through SecondScreenProtocolVersion.write.
 */
package com.veldano.server.secondscreen.net;

import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;

import org.apache.mina.core.session.IoSession;

class DelayedVersionWriter implements Runnable {
	final IoSession session;
	final MultiScreeenMinaIOHandler handler;
	
	DelayedVersionWriter(MultiScreeenMinaIOHandler handler, IoSession session){
		this.handler = handler;
		this.session = session;
	}
	
	@Override
	public void run(){
		try{
			Thread.sleep(1000);
		}catch (InterruptedException e){
			MultiScreeenMinaIOHandler.log.warn(StringDecryptor.decrypt(""), e);
		}
		SecondScreenProtocolVersion.write(session);
	}
	
}

/*
 * Implements IConsumer with an empty out-of-band handler, so it can fill a consumer slot while
 * ignoring every control message.
 */
package com.veldano.override;

import org.red5.server.messaging.IConsumer;
import org.red5.server.messaging.IMessageComponent;
import org.red5.server.messaging.IPipe;
import org.red5.server.messaging.OOBControlMessage;

/**
 * Simple no-op consumer that does nothing. 
 */
final class NoOpConsumer implements IConsumer {

	@Override
	public void onOOBControlMessage(IMessageComponent source, IPipe pipe, OOBControlMessage oobCtrlMsg) {
		//do nothing
	}
	
}

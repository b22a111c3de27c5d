package com.veldano.override;

import java.io.IOException;

import org.red5.server.messaging.AbstractPipe;
import org.red5.server.messaging.IMessage;

/**
 * A pipe that never yields messages and discards any pushed to it.
 */
public final class NullSubscriberPipe extends AbstractPipe {

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMessage pullMessage() throws IOException {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IMessage pullMessage(long wait) {
		return null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void pushMessage(IMessage message) throws IOException {
	
	}
	
}

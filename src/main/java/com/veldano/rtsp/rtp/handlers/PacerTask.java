package com.veldano.rtsp.rtp.handlers;

/**
 * The audio sender loop of an RTPHandler: sends one queued packet at a time and waits the delay the handler
 * returns, until the handler stops running.
 */
class PacerTask implements Runnable {

	private final RTPHandler handler;

	PacerTask(RTPHandler handler) {
		this.handler = handler;
	}

	public void run() {
		while (handler.running) {
			int delay = handler.sendQueuedAudio();
			// Only a positive delay sleeps, so after a send the next queued packet is tried at
			// once.
			if (delay > 0) {
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

}

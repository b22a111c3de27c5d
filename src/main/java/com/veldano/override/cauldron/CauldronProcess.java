package com.veldano.override.cauldron;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.red5.server.api.event.IEvent;

import com.veldano.override.ProStream;
import com.veldano.override.cauldron.brews.Potion;

/**
 * A stream's decoder process: takes the stream's events, runs on the stream's process task until stopped and
 * hands each event on to the stream's consumers. The native processing itself is not in the tree.
 */
public class CauldronProcess {

	public long decoderProcessId;

	private ProStream proStream;

	private IProcess mediaProcessor;

	private ProcessConfiguration configuration;

	private Potion potion;

	/**
	 * Unbounded, so dispatchEvent never blocks or refuses an event for capacity.
	 */
	private final BlockingQueue<IEvent> events = new LinkedBlockingQueue<>();

	/**
	 * volatile so a stop() from another thread is seen by the loop.
	 */
	private volatile boolean running = true;

	public void setProStream(ProStream proStream) {
		this.proStream = proStream;
	}

	public void setMediaProcessor(IProcess mediaProcessor) {
		this.mediaProcessor = mediaProcessor;
	}

	public void setConfiguration(ProcessConfiguration configuration) {
		this.configuration = configuration;
	}

	public void setPotion(Potion potion) {
		this.potion = potion;
	}

	public void dispatchEvent(IEvent event) {
		events.offer(event);
	}

	/**
	 * Runs on the caller's thread until stop() or an interrupt. The 100 ms poll means stop is
	 * noticed within about 100 ms. Events still queued then are not dispatched.
	 */
	public void doProcess() {
		while (running) {
			try {
				IEvent event = events.poll(100, TimeUnit.MILLISECONDS);
				if (event != null) {
					proStream.finallyDispatchEvent(event);
				}
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public void stop() {
		running = false;
	}

}

package com.veldano.io.amf;

import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventDispatcher;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.event.IEventObservable;
import org.red5.server.net.rtmp.event.Abort;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMFEventHandler implements Runnable, IEventDispatcher, IEventObservable {
	
	private static Logger log = LoggerFactory.getLogger(AMFEventHandler.class);

	// Event listeners
	private Set<IEventListener> listeners = new CopyOnWriteArraySet<>();
	
	// Local event queue
	private ConcurrentLinkedQueue<IEvent> eventQueue = new ConcurrentLinkedQueue<>();
	
	// Flag indicating whether the handler is started or not
	private AtomicBoolean started = new AtomicBoolean(false);
	
	// Flag indicating whether the handler should keep processing its queue
	private boolean running;

	// The name of the thread this will run in
	private final String threadName;
	
	/**
	  * Creates a new Event Handler.
	  * <pre><code>
	  *  Purpose: Allow for simple enqueing / dequeing and dispatch of Data events for Streams.
	  * </code></pre>
	  * @param thread name of the thread the handler runs in
	  */
	public AMFEventHandler(String thread) {
		super();
		threadName = thread;
	}
	
	/**
	 * Process the queue of incoming events
	 */
    @Override
	public void run() {
    	//name handler
    	Thread.currentThread().setName(threadName);
    	//flag as running 
		if (started.compareAndSet(false, true)) {
    		this.running = true;
    	}
		//process until closed
		while(this.running) {
            try {
                IEvent incomingEvent = eventQueue.poll();
                if (incomingEvent != null) {
                    if (listeners != null) {
                        for(IEventListener entry: listeners) {
                            entry.notifyEvent(incomingEvent);
                        }
                    }
                }
                else Thread.sleep(100L);
            } catch (InterruptedException e) {
                //ignore
            } catch (Exception e) {
                log.warn(AMFEventHandler$AMFEventHandler.decrypt(""), e);
            }
		}
		eventQueue.clear();
    }

    /** {@inheritDoc}*/
    public boolean addEventListener(IEventListener listener) {
        if (listeners != null) {
        	return listeners.add(listener);
        }
        return false;
    }    
    
    /** {@inheritDoc}*/
    public boolean removeEventListener(IEventListener listener) {
        if (listeners != null) {
        	started.compareAndSet(true, !listeners.isEmpty());
        	return listeners.remove(listener);
        }
        return false;
    }
    
    /** {@inheritDoc}*/
	public Set<IEventListener> getEventListeners() {
		return listeners;
	}
	
	/**
	 * Queues an incoming event for processing, if the handler is started
	 * @param event AMF data operation
	 */
	public void dispatchEvent(IEvent event) {
		if (started.get()) {
            eventQueue.offer(event);
        }
	}
	
	/**
	  * Stops the processing loop, notifies the listeners with an Abort event and
	  * removes all listeners.
	  * <pre><code>
	  *  Use: Lifecycle clean up
	  *  Purpose: Terminate the Queue.
	  * </code></pre>
	  */
	public void close() {
    	if (started.compareAndSet(true, false)) {
    		this.running = false;
        	if (listeners != null) {
        		final IEvent abort = new Abort();
        		for (IEventListener entry : listeners) {
                    entry.notifyEvent(abort);
                }
        	}
    	}
    	this.running = false;
    	if (listeners != null) {
			listeners.clear();
			listeners = null;
		}
	}
	
}

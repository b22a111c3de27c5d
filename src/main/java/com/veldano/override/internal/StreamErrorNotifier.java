/*
 * Runnable that, when run, hands the stored error code and arguments, together with the context's
 * stream, to each listener currently registered on the given StreamErrorContext.
 */
package com.veldano.override.internal;

/**
 * Dispatcher for errors in context of ProStream
 *
 */
class StreamErrorNotifier implements Runnable {
	
	final StreamErrorContext context;
	private int code;
	private Object[] args;
	
	public StreamErrorNotifier(StreamErrorContext context, int code, Object[] args) {
		this.context = context;
		this.code = code;
		this.args = args;
	}
	
    @Override
    public void run() { 
        for (IStreamErrorContextListener l : context.listeners) {  
        	l.processStreamErrorContextEvent(context.stream, code, args);
        } 
    }
	
}

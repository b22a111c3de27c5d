package com.veldano.override.internal;

/**
 * Holds internal state of subscribers to a ProStream.
 *
 */
public class StreamSubscriberState {

    private final int count;
    private boolean keepAlive;

    /**
     * Private constructor
     */
    private StreamSubscriberState() {
        this.count = 0;
    }
    
    /**
     * Returns the state of the keep alive flag.
     * 
     * @return keepAlive - state of keep alive
     */
    public boolean isKeepAliveState() {
    	// Set only by the constructor and never changed, because the class has no setter.
    	return keepAlive;
    }

    /**
     * Private constructor.
     * 
     * @param count
     * @param keepAlive
     */
    private StreamSubscriberState(int count, boolean keepAlive) {
        this.count = count;
        this.keepAlive = keepAlive;
    }

    /**
     * Stream has this many consumers.
     * 
     * @return given count
     */
    public int getCount() {
        return count;
    }

    /**
     * Builds an instance of StreamSubscriberState.
     * 
     * @param count
     * @param keepAlive
     * @return StreamSubscriberState
     */
    public static StreamSubscriberState build(int count, boolean keepAlive) {
        // No validation is done here, so a negative count is stored as given.
        return new StreamSubscriberState(count, keepAlive);
    }
}

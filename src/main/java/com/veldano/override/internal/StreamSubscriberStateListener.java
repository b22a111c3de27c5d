package com.veldano.override.internal;

import com.veldano.override.ProStream;

import java.lang.ref.Reference;

/**
 * Listens for changes to the state of a subscribed stream.
 *
 */
public interface StreamSubscriberStateListener {  
    /**
     * The referenced stream may already have been cleared when update runs.
     */
    public void update(Reference<ProStream> streamReference, StreamSubscriberState newState);
}

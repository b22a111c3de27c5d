/*
 * Caches a byte form lazily; getAsStream ignores what prepareStream returns, so implementations
 * must assign asStream themselves.
 */
package com.veldano.server.secondscreen.io;

public abstract class BMExternalisableBase implements BMExternalisable {

    protected byte[] asStream;

    public abstract byte[] prepareStream();

    public byte[] getAsStream() {
        if (asStream == null) {
            prepareStream();
        }
        return asStream;
    }
}

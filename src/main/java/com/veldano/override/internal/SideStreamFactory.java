/*
 * Declares a factory that creates a side stream from a scope, a stream id and a parent stream.
 */
package com.veldano.override.internal;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;

public interface SideStreamFactory {

    public ISideStream create(IScope scope, String streamId, ProStream stream) throws Exception;
}

/*
 * Declares what a connection must offer to take part in shared objects: keeping shared-object
 * wrappers by name, writing messages, closing, exposing its scope, connection state and channels,
 * and recording send signatures. As an IEventListener it also receives events.
 */
package com.veldano.server.so;

import com.veldano.util.SendSignature;

import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.Channel;

public interface ISharedObjectCapableConnection extends IEventListener {

    boolean addSharedObjectWrapper(SharedObjectWrapper wrapper);

    SharedObjectWrapper getSharedObjectWrapper(String name);

    SharedObjectWrapper removeSharedObjectWrapper(String name);

    void writeMessage(String message);

    void close();

    IScope getScope();

    boolean isConnected();

    Channel getChannel(int id);

    boolean addSendSignature(SendSignature signature);
}

/*
 * Contract for a startable, stoppable service that checks whether a named broadcast exists in a
 * Red5 scope, fetches its stream as a ProStream while attaching a pipe listener, and detaches that
 * listener.
 */
package com.veldano.server;

import com.veldano.override.ProStream;

import org.red5.server.api.scope.IScope;
import org.red5.server.messaging.IPipeConnectionListener;
import org.springframework.beans.BeansException;

public interface ISessionService {

    public static final String SERVICE_NAME = StringDecryptor.decrypt("");
    
    public void start();
    
    public void stop();
    
    public void setApplicationScope(IScope scope) throws BeansException;
    
    public boolean isAvailable(String broadcastName, IScope scope);
    
    public ProStream getProStream(String broadcastName, IScope scope, IPipeConnectionListener listener);
    
    public void removeListener(String broadcastName, IScope scope, IPipeConnectionListener listener);  

}

/*
 * Gives ISessionService implementations shared lookups of named broadcasts in a Red5 scope,
 * leaving start and stop to subclasses. getProStream and removeListener form a pair: the first
 * attaches a pipe connection listener to the broadcast scope and returns its stream, and the
 * second detaches the same listener. Both write debug logs through the protected logger, which the
 * shown code never assigns.
 */
package com.veldano.server;

import com.veldano.override.ProStream;

import java.util.Set;

import org.red5.server.api.scope.IBroadcastScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.messaging.IPipeConnectionListener;
import org.red5.server.stream.IProviderService;
import org.red5.server.stream.ProviderService;
import org.red5.server.util.ScopeUtils;
import org.slf4j.Logger;
import org.springframework.beans.BeansException;

public abstract class SessionServiceAdapter implements ISessionService {

    /**
     * Only stored here; the lookup methods work on the scope passed to each call.
     */
    protected IScope appScope;
    
    /**
     * Must be set by a subclass before removeListener or getProStream is called with a present
     * name, because both log through it before touching the broadcast.
     */
    protected Logger log;
    
    @Override
    public void setApplicationScope(IScope scope) throws BeansException {
        this.appScope = scope; 
    }
    
    @Override
    public void removeListener(String broadcastName, IScope scope, IPipeConnectionListener listener) {
        // Gets the broadcast names from the scope's provider service, falling back to the
        // ProviderService class; isAvailable and getProStream read the scope's basic BROADCAST
        // names instead.
        IProviderService providerService = (IProviderService) ScopeUtils.getScopeService(scope, IProviderService.class, ProviderService.class);
        Set<String> broadcastList = providerService.getBroadcastStreamNames(scope);  
        if (broadcastList.contains(broadcastName)) {
            log.debug(StringDecryptor.decrypt(""), broadcastList.size());
            for (String name : broadcastList) {
                log.debug(StringDecryptor.decrypt(""), name);
                if (name.equals(broadcastName)) {
                    IBroadcastScope bs = scope.getBroadcastScope(broadcastName);      
                    // A null listener turns the call into a lookup with no effect.
                    if (listener != null) {
                        bs.removePipeConnectionListener(listener);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public boolean isAvailable(String broadcastName, IScope scope) {
        Set<String> broadcastList = scope.getBasicScopeNames(ScopeType.BROADCAST);   
        return broadcastList.contains(broadcastName);
    }
    
    @Override
    public ProStream getProStream(String broadcastName, IScope scope, IPipeConnectionListener listener) {
        // get all the current broadcasters
        Set<String> broadcastList = scope.getBasicScopeNames(ScopeType.BROADCAST);   
        if (broadcastList.contains(broadcastName)) {
            log.debug(StringDecryptor.decrypt(""), broadcastList.size());
            for (String name : broadcastList) {
                log.debug(StringDecryptor.decrypt(""), name);
                if (name.equals(broadcastName)) {
                    // get the broadcast scope
                    IBroadcastScope bs = scope.getBroadcastScope(broadcastName);      
                    if (listener != null) {
                        // add listener to the scope
                        bs.addPipeConnectionListener(listener);
                    }
                    // Throws ClassCastException if the broadcast's client stream is not a
                    // ProStream.
                    ProStream stream = (ProStream) bs.getClientBroadcastStream();
                    return stream;
                }
            }
        }
        // Absent names return null, and no listener is attached in that case.
        return null;
    }
        
}

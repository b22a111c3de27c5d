/*
 * Reacts to scope lifecycle callbacks by wiring the one shared VeldaNoPlugin.security object into
 * application-level scopes only; other scope types are logged and otherwise ignored. Creation
 * registers that object for both publishing and playback, and removal unregisters the same object
 * from both, so the two callbacks must stay symmetric.
 */
package com.veldano.plugin;

import com.veldano.plugin.diagnostics.MessageDecoder;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

/**
 * Attaches stream security to application scopes when they are created and
 * detaches it when they are removed.
 */
final class ScopeSecurityListener implements IScopeListener {

    @Override
    public void notifyScopeCreated(IScope scope) {
        VeldaNoPlugin.logger.debug(MessageDecoder.decodeString(""), scope);
        if (scope.getType() == ScopeType.APPLICATION) {
            // The cast assumes every application scope's handler is a
            // MultiThreadedApplicationAdapter: any other handler type throws ClassCastException
            // here, while a null handler passes the cast and is skipped by the check below.
            MultiThreadedApplicationAdapter adapter = (MultiThreadedApplicationAdapter) scope.getHandler();
            if (adapter != null) {
                VeldaNoPlugin.logger.debug(MessageDecoder.decodeString(""), scope.getName());
                adapter.registerStreamPublishSecurity(VeldaNoPlugin.security);
                adapter.registerStreamPlaybackSecurity(VeldaNoPlugin.security);
            }
        }
    }

    @Override
    public void notifyScopeRemoved(IScope scope) {
        VeldaNoPlugin.logger.trace(MessageDecoder.decodeString(""), scope);
        if (scope.getType() == ScopeType.APPLICATION) {
            MultiThreadedApplicationAdapter adapter = (MultiThreadedApplicationAdapter) scope.getHandler();
            if (adapter != null) {
                VeldaNoPlugin.logger.debug(MessageDecoder.decodeString(""), scope.getName());
                adapter.unregisterStreamPublishSecurity(VeldaNoPlugin.security);
                adapter.unregisterStreamPlaybackSecurity(VeldaNoPlugin.security);
            }
        }
    }

}

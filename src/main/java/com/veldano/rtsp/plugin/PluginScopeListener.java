/*
 * Registers the owning plugin's publish-security check with each application scope created after
 * the listener is added to the server, covering applications that
 * RTSPPlugin.registerApplicationSecurity did not find among the existing global scopes.
 */
package com.veldano.rtsp.plugin;

import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.listeners.IScopeListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;

class PluginScopeListener implements IScopeListener {

	final RTSPPlugin securityPlugin;
	
	final RTSPPlugin ownerPlugin;
	
	PluginScopeListener(RTSPPlugin owner, RTSPPlugin plugin) {
		this.ownerPlugin = owner;
		this.securityPlugin = plugin;
	}
	
	/** {@inheritDoc} */
	public void notifyScopeCreated(IScope scope) {
		if (scope.getType() == ScopeType.APPLICATION) {
			RTSPPlugin.log.info("Adding clustered scope for {}", scope.getName());
			// Assumes every application scope handler is a MultiThreadedApplicationAdapter; any
			// other handler type makes this cast throw ClassCastException.
			MultiThreadedApplicationAdapter adapter = (MultiThreadedApplicationAdapter) scope.getHandler();
			if (adapter != null) {
				RTSPPlugin.log.info("Registered {}", adapter.getClass());
				adapter.registerStreamPublishSecurity(securityPlugin);
			}
		}
	}

	/** {@inheritDoc} */
	public void notifyScopeRemoved(IScope scope) {

	}
	
}

/*
 * Contract for a plugin that runs its own check and exposes the activation object behind it.
 */
package com.veldano.license;

import com.veldano.activation.HashablePluginActivation;

public interface IAuditable {

	public boolean doCheck();
	
	public HashablePluginActivation getActivator();
	
}

/*
 * Declares the callbacks a license handler offers: auditing a plugin or an RTMP connection,
 * reporting a failed check, and passing an event string on to plugins.
 */
package com.veldano.license;

import org.red5.server.net.rtmp.RTMPConnection;

public interface IActivationHandler {
	
	public boolean audit(IAuditable plugin);

	public boolean auditConnection(RTMPConnection conn);
	
	public void checkFailed();
	
	public void notifyPlugins(String evt);

}

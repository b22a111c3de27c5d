/*
 * Base for RTP plugin handlers: a MINA I/O handler that also holds the plugin's property map and
 * its application adapter, with init left to subclasses.
 */
package com.veldano.rtsp;

import java.util.Map;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.plugin.IRed5PluginHandler;
import org.red5.server.api.scope.IScopeHandler;

/**
 * Abstract base class for RTP plugin handlers.
 *
 */
public abstract class RTPBase extends IoHandlerAdapter implements IRed5PluginHandler {

	protected Map<String, Object> properties;
	
	protected MultiThreadedApplicationAdapter application;
	
	public abstract void init();

	/**
	 * Sets the application
	 * 
	 * @param application
	 */
	public void setApplication(IScopeHandler application) {
		// Any handler that is not a MultiThreadedApplicationAdapter fails here with a
		// ClassCastException.
		this.application = (MultiThreadedApplicationAdapter) application;
	}
	
	public void setProperties(Map<String, Object> properties) {
		this.properties = properties;
	}

}

package com.veldano.plugin;

import java.util.List;

import org.springframework.core.io.Resource;

/**
 * Service a plug-in offers by name (VeldaNoPlugin.getService).
 */
public interface IPluginService {

	/**
	 * What params holds is set by each service.
	 */
	public List<Resource> handleResourceRequest(Object[] params);

}

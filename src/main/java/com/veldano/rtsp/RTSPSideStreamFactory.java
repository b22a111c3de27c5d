/*
 * Creates an RTSP side stream for a ProStream. It builds an id from the scope's context path and
 * the stream name, registers the new stream for termination events, and activates it through the
 * plugin.
 */
package com.veldano.rtsp;

import com.veldano.override.ISideStream;
import com.veldano.override.ProStream;
import com.veldano.override.internal.SideStreamFactory;
import com.veldano.rtsp.plugin.RTSPPlugin;

import org.red5.server.api.scope.IScope;

public class RTSPSideStreamFactory implements SideStreamFactory {

	@Override
	public ISideStream create(IScope scope, String streamName, ProStream proStream) throws Exception {
        String streamContextTrimmed = scope.getContextPath().trim();
        if (!streamContextTrimmed.endsWith("/")) {
        	streamContextTrimmed = streamContextTrimmed.concat("/");      
        }
        if (!streamContextTrimmed.startsWith("/")) {
        	streamContextTrimmed = "/".concat(streamContextTrimmed);      
        }
        String streamNameTrimmed = streamName.trim();
        // The path is trimmed and wrapped in slashes first, so context live and name cam1 give
        // rtp//live/cam1.
        String formattedTrim = String.format("rtp/%s%s", streamContextTrimmed, streamNameTrimmed);
		RTSPPlugin plugin = RTSPPlugin.get();
		RTSPSideStream sultan = new RTSPSideStream(formattedTrim, plugin, scope, streamNameTrimmed);
		proStream.addTerminationEventListener(sultan);
		plugin.activateSideStream(sultan);
		return sultan;
	}

}

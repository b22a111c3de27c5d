/*
 * Returns null for every request, without reading the request or using the server or connection.
 */
package com.veldano.rtsp.handlers;

import com.veldano.rtsp.RTSPMessage;
import com.veldano.rtsp.RTSPMethodHandler;

import org.red5.server.api.IServer;
import org.red5.server.net.rtmp.RTMPConnection;

public class RedirectHandler extends RTSPMethodHandler {

    @Override
    public RTSPMessage handle(IServer server, RTMPConnection connection, RTSPMessage request) {
        return null;
    }
}

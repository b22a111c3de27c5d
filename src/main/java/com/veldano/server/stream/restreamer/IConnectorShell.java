package com.veldano.server.stream.restreamer;

/**
 * Marks a server-side connection that publishes a stream with no client behind it.
 */
public interface IConnectorShell {

}

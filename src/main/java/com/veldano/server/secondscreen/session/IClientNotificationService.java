/*
 * Callbacks for a scope's clients: connecting, updating their registry info, disconnecting, or
 * asking for a message to be relayed from one client's info to another's. There is also a
 * visibility callback that takes an RTMP connection rather than a scope, and a switch into cluster
 * operation.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.RTMPConnection;

/**
 * Tells second-screen clients of the changes of their peers.
 */
public interface IClientNotificationService {

	public void onClientConnect(IScope scope, BMRegistryInfo info);

	public void onClientUpdate(IScope scope, BMRegistryInfo info);

	public void onClientDisconnect(IScope scope, BMRegistryInfo info);

	/**
	 * The sender and the addressed peer both come as registry info, and the message is any
	 * BMExternalisable.
	 */
	public void onClientRelayRequest(IScope scope, BMRegistryInfo from, BMRegistryInfo to, BMExternalisable message);

	public void onClientVisibility(RTMPConnection conn, boolean visible, boolean changed);

	public void activateCluster();

}

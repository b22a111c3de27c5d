/*
 * Describes a connection over an Apache MINA IoSession that sends BMExternalisable packets,
 * invokes methods by name with an argument array, and exposes its remote address and attribute
 * store.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.BMExternalisable;

import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;

public interface ISecondScreenCapableConnection {
	
	public IoSession getSession();
	
	public SocketAddress getRemoteSocketAddress();
	
	public void invoke(String methodName, Object[] methodParameters);

	public void sendMessage(BMExternalisable packet);

	public void checkConnection();
	
	public ISecondScreenSessionAttributeStore getSecondScreenSessionAttributes();

}

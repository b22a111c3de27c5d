/*
 * Holds per-connection second-screen state: protocol version, remote address, a sequence counter
 * and registry info. One instance is kept as an attribute of a MINA IoSession and is created the
 * first time it is asked for. setSessionConnection also stores it on a MultiscreenMinaConnection
 * and links it back, so either side can reach the same object. The protocol version stays null
 * until setProtocolVersion is called, and hasReadProtocolVersion tests exactly that.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.MultiscreenMinaConnection;

import java.io.Serializable;
import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;
import org.red5.server.net.rtmp.RTMPConnection;

public class SecondScreenSessionAttributes implements ISecondScreenSessionAttributeStore, Serializable {
	private static final long serialVersionUID = 1704419575678271505L;
	private static String attributesKey = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
	private static String connectionAttributeKey = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");

	public static String ATTRIBUTE_ORIGIN_MULTISCREEN = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
	public static String ATTRIBUTE_IS_MULTISCREEN_CAPABLE = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
	
	private SecondScreenProtocolVersion protocolVersion;
	
	private MultiscreenMinaConnection connection;
	
	private SocketAddress remoteAddress;
	
	private IoSession session;
	
	//the sequence numbers for this session
	private int sequenceNumber = 1;
	
	private BMRegistryInfo registryInfo;
	
	/**
	 * Returns the stored instance if there is one. Otherwise it creates one, stores it, records
	 * the session on it and returns the stored object, so each session keeps a single instance
	 * across calls.
	 */
	public static SecondScreenSessionAttributes getSessionAttributes(IoSession session) {
		if(session.containsAttribute(attributesKey))
			return (SecondScreenSessionAttributes)session.getAttribute(attributesKey);
		else {
			SecondScreenSessionAttributes r = new SecondScreenSessionAttributes();
			session.setAttribute(attributesKey, r);
			r.setSession(session);
			return (SecondScreenSessionAttributes)session.getAttribute(attributesKey);
		}
	}
	
	private void setSession(IoSession session) {
		this.session = session;
	}

	/**
	 * Links both ways: the connection can then find these attributes, and getConnection on the
	 * attributes returns this connection.
	 */
	public static void setSessionConnection(MultiscreenMinaConnection conn, SecondScreenSessionAttributes att) {
		conn.setAttribute(connectionAttributeKey, att);
		att.setConnection(conn);
	}
	
	public void setConnection(MultiscreenMinaConnection conn) {
		this.connection = conn;
	}
	
	
	/**
	 * Returns only what setSessionConnection stored under the connection key.
	 */
	public static SecondScreenSessionAttributes getSessionAttributes(MultiscreenMinaConnection conn) {
		return (SecondScreenSessionAttributes) conn.getAttribute(connectionAttributeKey);
	}
	
	/**
	 * On a session that has no attributes yet, this creates them and then returns false.
	 */
	public static boolean hasReadProtocolVersion(IoSession session) {
		return getSessionAttributes(session).getProtocolVersion() != null;
	}

	public SecondScreenProtocolVersion getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(SecondScreenProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	/**
	 * Returned as RTMPConnection, so MultiscreenMinaConnection must be assignable to that type for
	 * this to compile.
	 */
	public RTMPConnection getConnection() {
		return connection;
	}
	
	public void setRemoteAddress(SocketAddress remote) {
		this.remoteAddress = remote;
	}
	
	public SocketAddress getRemoteSocketAddress() {
		return remoteAddress;
	}
	
	public IoSession getSession() {
		return session;
	}

	/**
	 * Uses post-increment: the first call returns 1, the next returns 2, and so on. After
	 * Integer.MAX_VALUE the int wraps to negative values.
	 */
	public int getNextSequenceNumber() {
		return sequenceNumber++;
	}
	
	public void setBMRegistryInfo(BMRegistryInfo info) {
		this.registryInfo = info;
	}

	@Override
	public BMRegistryInfo getBMRegistryInfo() {
		return this.registryInfo;
	}
}

/*
 * Keeps per-client websockets state and ties it to a mina IoSession through a session attribute,
 * creating the state on first lookup. getSessionAttributes is the entry point, and
 * setSessionConnection then links the same object and the websockets connection to each other. The
 * three attribute keys are computed by decrypt while the class loads, with this class's static
 * initializer as the caller. equals and hashCode use only the session and the session type.
 */
package com.veldano.server.html5.websockets.session;

import com.veldano.server.html5.websockets.net.WebsocketsMinaConnection;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.session.ISecondScreenSessionAttributeStore;

import java.io.Serializable;
import java.net.SocketAddress;

import org.apache.mina.core.session.IoSession;

/**
 * Per-session state of a websockets client. It is stored as an attribute of the
 * mina session and of the websockets connection.
 */
public class WebsocketsSessionAttributes implements ISecondScreenSessionAttributeStore, Serializable {

	private static final long serialVersionUID = -6516561114217772310L;

	// strings for the attributes
	private static String sessionAttributeKey = WebSocketSessionType$WebsocketsSessionAttributes.decrypt("");
	
	private static String connectionAttributeKey = WebSocketSessionType$WebsocketsSessionAttributes.decrypt("");
	
  	public static String ATTRIBUTE_ORIGIN_WEBSOCKETS = WebSocketSessionType$WebsocketsSessionAttributes.decrypt("");
	
	private IoSession session = null;

	private SocketAddress remoteWebsocketAddress = null;

	private BMRegistryInfo registryInfo = null;

	private WebsocketsMinaConnection connection = null;

	private int version = 0;

	private int sequenceNumber = 1;

	private String websocketsContextPath;
	
	private WebSocketSessionType type;

	/**
	 * Returns the object stored under the key, or else creates one, attaches it, and reads it
	 * back. The caller always gets whatever the session holds under the key.
	 */
	public static WebsocketsSessionAttributes getSessionAttributes(IoSession session) {
		if(session.containsAttribute(sessionAttributeKey)) {
			return (WebsocketsSessionAttributes) session.getAttribute(sessionAttributeKey);
		} else {
			WebsocketsSessionAttributes attributes = new WebsocketsSessionAttributes();
			session.setAttribute(sessionAttributeKey, attributes);
			attributes.setSession(session);
			return (WebsocketsSessionAttributes) session.getAttribute(sessionAttributeKey);				
		}
	}

	private void setSession(IoSession session) {
		this.session = session;
	}

	/**
	 * Stores attributes on the connection and records the connection in attributes, so each can
	 * reach the other. attributes must not be null.
	 */
	public static void setSessionConnection(WebsocketsMinaConnection connection, WebsocketsSessionAttributes attributes) {
		connection.setAttribute(connectionAttributeKey, attributes);
		attributes.setConnection(connection);
	}

	public SocketAddress getRemoteWebsocketAddress() {
		return remoteWebsocketAddress;
	}

	public void setRemoteWebsocketAddress(SocketAddress remoteWebsocketAddress) {
		this.remoteWebsocketAddress = remoteWebsocketAddress;
	}
	
	public IoSession getSession() {
		return this.session;
	}		

	public WebsocketsMinaConnection getConnection() {
		return connection;
	}

	public void setConnection(WebsocketsMinaConnection connection) {
		this.connection = connection;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Post-increment, so the first call returns 1, the next returns 2, and so on. The value wraps
	 * to negative after Integer.MAX_VALUE.
	 */
	public int getNextSequenceNumber() {
		return sequenceNumber++;
	}

	public void setRegistryInfo(BMRegistryInfo registryInfo) {
		this.registryInfo = registryInfo;
	}
	
	public void setWebsocketsContextPath(String websocketsContextPath) {
		this.websocketsContextPath = websocketsContextPath;
	}
	
	public String getWebsocketsContextPath() {
		return this.websocketsContextPath;
	}

	@Override
	public BMRegistryInfo getBMRegistryInfo() {
		return this.registryInfo;
	}
	
	public WebSocketSessionType getType() {
		return type;
	}

	public void setType(WebSocketSessionType type) {
		this.type = type;
	}

	/**
	 * With a null session and a null type the result is 31 * (31 * 1 + 0) + 0 = 961. Otherwise the
	 * hash of the session id and the type hash are mixed in.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((session == null) ? 0 : hashLong(session.getId()));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		WebsocketsSessionAttributes other = (WebsocketsSessionAttributes) obj;
		if (session == null) {
			if (other.session != null)
				return false;
		} else if (!session.equals(other.session))
			return false;		
		if (type != other.type)
			return false;
		return true;
	}
	
	/**
	 * Values that fit in an int are cast as they are. Larger ones fold the high 32 bits into the
	 * low 32 bits. For example, 2^32 + 5 gives (2^32 + 5) ^ 1, which casts to 4.
	 */
	private static int hashLong(long value) {
		if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
			value = (int) (value ^ (value >>> 32));
		return (int) value;
	}

}

/*
 * Bridges MINA socket events to the websocket connection layer. sessionCreated builds a connection
 * object for each socket, binds it to the session's attributes and registers the session.
 * messageReceived finishes the handshake, sets the session type from the context path and forwards
 * packets. sessionClosed tears down whatever sessionCreated set up. The sessions set ties creation
 * to cleanup, since only registered sessions are cleaned, and the type set during the handshake
 * decides both whether the metadata feed starts and which close path runs.
 */
package com.veldano.server.html5.websockets.net;

import com.veldano.license.LicenseManager;
import com.veldano.server.html5.websockets.Websockets;
import com.veldano.server.html5.websockets.net.handshake.IWebscoketProtocolHandshake;
import com.veldano.server.html5.websockets.net.response.IAppDataResponse;
import com.veldano.server.html5.websockets.session.WebSocketSessionType;
import com.veldano.server.html5.websockets.session.WebsocketsSessionAttributes;
import com.veldano.server.html5.websockets.session.apps.MetaDataHandler;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;
import com.veldano.server.secondscreen.session.IDataManager;
import com.veldano.server.stream.VeldaNoConnManager;

import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.mina.core.buffer.AbstractIoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.api.scope.IScope;
import org.red5.server.net.rtmp.InboundHandshake;
import org.red5.server.net.rtmp.codec.RTMP;
import org.slf4j.Logger;

/**
 * MINA IO handler for Websockets.
 *
 */
public class WebsocketMinaIOHandler extends IoHandlerAdapter {

	protected static Logger log = Red5LoggerFactory.getLogger(WebsocketMinaIOHandler.class);

	/**
	 * Given to every new connection in sessionCreated, so setHandler must be called before
	 * sessions arrive or connections receive null.
	 */
	private WebsocketsHandler handler;

	/**
	 * Only logged when a session is created; setValidated replaces it.
	 */
	private String validated = WebsocketsCipher.decryptString("");

	/**
	 * Holds sessions whose setup finished in sessionCreated; remove returns true only for the
	 * first close of a session, so cleanup runs at most once even across MINA IO threads.
	 */
	private final CopyOnWriteArraySet<IoSession> sessions = new CopyOnWriteArraySet<>();

	static {
		// Registers the connection class with the connection manager when this class loads, before
		// any sessionCreated asks for an instance.
		VeldaNoConnManager.add(WebsocketsMinaConnection.class);
	}

	public void sessionCreated(IoSession is) throws Exception {
		log.debug(WebsocketsCipher.decryptString(""), validated);
		WebsocketsMinaConnection conn = (WebsocketsMinaConnection) VeldaNoConnManager
				.createProConnection(WebsocketsMinaConnection.class);
		// When no connection can be made, the socket is closed at once and never added to
		// sessions, so sessionClosed does nothing for it.
		if (conn == null) {
			log.info(WebsocketsCipher.decryptString(""));
			is.closeNow();
			return;
		}
		// The attributes live on the IoSession and are read again by messageReceived and
		// sessionClosed to find this connection.
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(is);
		conn.setAttribute(WebsocketsSessionAttributes.ATTRIBUTE_ORIGIN_WEBSOCKETS, true);
		conn.setIOSession(is);
		conn.setHandler(handler);
		conn.setServer(Websockets.getRed5Server());

		log.debug(WebsocketsCipher.decryptString(""), is.getRemoteAddress(), conn.getRemoteAddress());
		attributes.setRemoteWebsocketAddress(is.getRemoteAddress());
		attributes.setConnection(conn);
		is.setAttribute(WebsocketsCipher.decryptString(""), conn.getSessionId());
		// Each session gets its own fresh RTMP inbound handshake object.
		is.setAttribute(WebsocketsCipher.decryptString(""), new InboundHandshake());
		// The socket address text is trimmed to a bare host: a leading prefix is dropped, and only
		// the part before the first match of the split pattern, which split treats as a regex, is
		// kept.
		String remoteIP = is.getRemoteAddress().toString();
		if (remoteIP.startsWith(WebsocketsCipher.decryptString(""))) {
			remoteIP = remoteIP.substring(1);
		}
		remoteIP = remoteIP.split(WebsocketsCipher.decryptString(""))[0];
		// Private-range addresses are replaced by one fixed value, so only public addresses are
		// stored on the connection.
		if (NetworkUtil.isPrivate(remoteIP)) {
			remoteIP = WebsocketsCipher.decryptString("");
		}
		conn.setRemoteAddress(remoteIP);
		// Added last, so only fully set-up sessions reach the cleanup in sessionClosed.
		sessions.add(is);
	}

	public void messageReceived(IoSession is, Object message) throws Exception {
		log.debug(WebsocketsCipher.decryptString(""), message.getClass().getName());
		WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(is);
		if (message instanceof IWebscoketProtocolHandshake) {
			IWebscoketProtocolHandshake hs = (IWebscoketProtocolHandshake) message;
			// State changes only if activate succeeds and yields a response; otherwise the session
			// keeps its previous type and version.
			if (hs.activate() && hs.getResponse() != null) {
				is.write(hs.getResponse());
				attributes.setVersion(hs.getVersion());
				String contextPath = hs.getContextPath();
				log.debug(WebsocketsCipher.decryptString(""), contextPath);
				attributes.setWebsocketsContextPath(contextPath);
				// Test order matters: a path matching the first test becomes MetaData even if it
				// also matches the second-screen tests, and any other path becomes Null.
				if (contextPath.contains(WebsocketsCipher.decryptString(""))) {
					log.debug(WebsocketsCipher.decryptString(""));
					attributes.setType(WebSocketSessionType.MetaData);
				} else if (contextPath.contains(WebsocketsCipher.decryptString(""))
						|| contextPath.contains(WebsocketsCipher.decryptString(""))) {
					attributes.setType(WebSocketSessionType.SecondScreen);
					log.debug(WebsocketsCipher.decryptString(""));
				} else {
					log.debug(WebsocketsCipher.decryptString(""));
					attributes.setType(WebSocketSessionType.Null);
				}
			}
		}
		// These are independent ifs, not else-if, so an object implementing several of these types
		// is handled by every matching branch.
		if (message instanceof IAppDataResponse) {
			IAppDataResponse response = (IAppDataResponse) message;
			is.write(response.getResponse());
		}
		// the metadata feed starts once, on the handshake that makes the session a metadata one
		if (message instanceof IWebscoketProtocolHandshake && WebSocketSessionType.MetaData.equals(attributes.getType())) {
			// The feed starts on the plugin's task pool after a 100 ms sleep, so the IO thread is
			// not blocked and the handshake response written above is queued first.
			final MetaDataHandler handler = new MetaDataHandler(attributes);
			LicenseManager.getInstance()
					.getPlugin(WebsocketsCipher.decryptString(""))
					.submitTask(() -> {
						try {
							Thread.sleep(100L);
							handler.start();
						} catch (InterruptedException e) {
							log.warn(WebsocketsCipher.decryptString(""), e);
						}
					});
		}
		if (message instanceof BMPacket) {
			// Packets go to the connection stored in the attributes by sessionCreated.
			attributes.getConnection().messageReceived((BMPacket) message);
		}
	}

	public void exceptionCaught(IoSession is, Throwable e) {
		log.warn(WebsocketsCipher.decryptString(""), e);
	}

	@Override
	public void sessionOpened(IoSession is) throws Exception {
	}

	@Override
	public void messageSent(IoSession is, Object message) throws Exception {
		log.debug(WebsocketsCipher.decryptString(""), message.getClass().getName());
		if (message instanceof AbstractIoBuffer) {
			log.debug(WebsocketsCipher.decryptString(""));
			AbstractIoBuffer data = (AbstractIoBuffer) message;
			// The length logged is that of the buffer's backing array.
			byte[] messageContent = data.array();
			log.debug(WebsocketsCipher.decryptString(""), messageContent.length);
		}
	}

	public void sessionClosed(IoSession is) throws Exception {
		log.debug(WebsocketsCipher.decryptString(""));
		if (sessions.remove(is)) {
			WebsocketsSessionAttributes attributes = WebsocketsSessionAttributes.getSessionAttributes(is);
			// Second-screen sessions get full teardown: scope disconnect, disconnected state,
			// removal from the map, data cleanup and a client notification.
			if (WebSocketSessionType.SecondScreen.equals(attributes.getType())) {
				WebsocketsMinaConnection conn = attributes.getConnection();
				if (conn != null) {
					IScope brScope = conn.getScope();
					//Cleanup resources.
					if (brScope != null) {
						brScope.disconnect(conn);
					}

					// set connection in a closed state
					conn.setStateCode(RTMP.STATE_DISCONNECTED);

					//remove connection from connection map.
					VeldaNoConnManager.removeConnection(conn);

					BMRegistryInfo registryInfo = attributes.getBMRegistryInfo();
					// Without registry info or a device, data cleanup and the notification are
					// skipped; the connection has already been removed.
					if (registryInfo == null || registryInfo.getDevice() == null) {
						return;
					}

					// If we are tracking data...
					IDataManager dataManager = SecondScreen.getDataManager();
					if (dataManager != null) {
						//Remove all device entries from data storage.
						final String deviceKey = registryInfo.getDevice().getDeviceId();
						final String address = registryInfo.getRemoteAddress();
						// A host device also has its slot cleared before its entries are removed.
						if (registryInfo.isHost()) {
							log.debug(WebsocketsCipher.decryptString(""));
							dataManager.clearSlotId(deviceKey, address);
						}
						dataManager.removeDeviceById(deviceKey, address);
					}

					// The notification needs the scope, so it is sent only when the connection had
					// one.
					if (brScope != null) {
						SecondScreen.getClientNotificationService().onClientDisconnect(brScope, registryInfo);
					}
				}
			} else {
				// Other session types are only dropped from the connection map, with no scope
				// disconnect or state change.
				VeldaNoConnManager.removeConnection(attributes.getConnection());
			}
		}
	}

	public void setHandler(WebsocketsHandler handler) {
		this.handler = handler;
	}

	public void setValidated(String validated) {
		this.validated = validated;
	}

}

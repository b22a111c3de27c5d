/*
 * Connects an RTSP connection to a Red5 shared object and relays traffic both ways. Each call to
 * connect, send or setProperty first asks every security handler from the application adapter and
 * stops at the first refusal. connect acquires the object in the connection's scope and registers
 * this wrapper for shared-object callbacks and the connection for its events; close undoes both
 * and releases it. Of the callbacks, only clear and connect are passed on to the connection, as
 * JSON messages. setProperty needs a successful connect first, because it uses the shared object
 * without a null check.
 */
package com.veldano.rtsp.so;

import com.google.gson.JsonObject;
import com.veldano.rtsp.RTSPMinaConnection;
import com.veldano.util.JSONConverter;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.IAttributeStore;
import org.red5.server.api.event.IEvent;
import org.red5.server.api.event.IEventListener;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectBase;
import org.red5.server.api.so.ISharedObjectListener;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.slf4j.Logger;

public class SharedObjectMessageWrapper implements IEventListener,
		ISharedObjectListener {

	private static Logger log = Red5LoggerFactory
			.getLogger(SharedObjectMessageWrapper.class);

	private RTSPMinaConnection connection;
	private MultiThreadedApplicationAdapter appAdapter;
	private ISharedObject sharedObject;
	private String sharedObjectName;
	/**
	 * Set to true by the first onSharedObjectConnect, so that notice reaches the connection at
	 * most once per wrapper; close does not reset it.
	 */
	private AtomicBoolean connectNotified = new AtomicBoolean(false);

	public SharedObjectMessageWrapper(RTSPMinaConnection conn,
			MultiThreadedApplicationAdapter appAdapter,
			String sharedObjectName) {
		this.connection = conn;
		this.sharedObjectName = sharedObjectName; // aka SO name
		this.appAdapter = appAdapter;
		// The wrapper is handed to the connection during construction, before any shared object is
		// connected.
		connection.addSharedObjectWrapper(this);
	}

	/**
	 * Returns whether creation succeeded rather than the object itself; any handler refusing
	 * creation returns false before createSharedObject is called.
	 */
	public boolean getSharedObject() {
		log.debug("get shared object name:{} ", sharedObjectName);
		IScope scope = connection.getScope();
		if (scope != null) {
			// XXX: shouldn't this check be in createSharedObject?
			Set<ISharedObjectSecurity> handlers = appAdapter
					.getSharedObjectSecurity();
			for (ISharedObjectSecurity handler : handlers) {
				if (!handler.isCreationAllowed(scope, sharedObjectName, false)) {
					return false;
				}
			}
		}
		// When the scope is null, the handler checks are skipped and creation is still attempted
		// with that null scope.
		return appAdapter.createSharedObject(scope, sharedObjectName, false);
	}

	/**
	 * With a null scope or name nothing is looked up, and the current field is returned: null
	 * unless an earlier connect succeeded. A refusing handler returns null and leaves the field
	 * unchanged.
	 */
	public ISharedObject connect() {

		log.debug("connect");

		IScope scope = connection.getScope();
		if ((scope != null) && (sharedObjectName != null)) {
			log.debug("get it");
			ISharedObject so = appAdapter.getSharedObject(scope, sharedObjectName);
			// check security before using it
			log.info("check security");
			Set<ISharedObjectSecurity> handlers = appAdapter
					.getSharedObjectSecurity();
			for (ISharedObjectSecurity handler : handlers) {
				if (!handler.isConnectionAllowed(so)) {
					return null;
				}
			}
			// The field is set only after every handler allowed the connection; acquire here is
			// paired with release in close.
			sharedObject = so;
			sharedObject.acquire();

			// XXX: can the SharedObjectMessageWrapper extend
			// SharedObjectMessage ?
			sharedObject.addSharedObjectListener(this);
			// close removes this listener and the connection again in the same pairing.
			sharedObject.addEventListener(connection);

			// The dirty flag is set inside a begin/end update pair, so it is applied as one
			// update.
			sharedObject.beginUpdate();
			sharedObject.setDirty(true);
			sharedObject.endUpdate();
		}

		// FIXME: we should send onSharedObjectConnect whether
		// it failed or not
		// if failed send onSharedObjectClose
		log.debug("return {}", sharedObject);
		return sharedObject;
	}

	/**
	 * Example: {"call":"messageTransmit","params":[x]} gives name "messageTransmit" and one
	 * argument. A missing "call" throws NullPointerException; a missing "params" passes null
	 * arguments. When not connected, the checks still run and true is returned without sending
	 * anything.
	 */
	public boolean send(Map<String, Object> message) {
		List<?> args = null;
		Set<ISharedObjectSecurity> handlers = appAdapter
				.getSharedObjectSecurity();
		Object tmp = message.get("params");
		// A "params" value that is not a List throws ClassCastException.
		args = (List<?>) tmp;
		String name;
		tmp = message.get("call");
		name = tmp.toString();

		log.debug("send {}  params {} ", name, args);

		for (ISharedObjectSecurity handler : handlers) {
			if (!handler.isSendAllowed(sharedObject, name, args)) {
				log.warn("cant send so message ");
				return false;
			}
		}
		log.debug("send {}, params count {}", name, (args != null) ? args.size() : 0);

		if (sharedObject != null)
			sharedObject.sendMessage(name, args);
		return true;
	}

	/**
	 * "key" must be present because toString is called on it; "value" may be any object or absent
	 * (null).
	 */
	public boolean setProperty(Map<String, Object> message) {
		log.debug("setProperty");
		String key = null;
		Object val = null;

		key = message.get("key").toString();
		val = message.get("value");

		Set<ISharedObjectSecurity> handlers = appAdapter
				.getSharedObjectSecurity();

		for (ISharedObjectSecurity handler : handlers) {
			if (!handler.isWriteAllowed(sharedObject, key, val)) {
				log.warn("cant write to so ");
				return false;
			}
		}

		// The attribute is written inside an update block, like the dirty flag in connect.
		sharedObject.beginUpdate();
		sharedObject.setAttribute(key, val);
		sharedObject.endUpdate();
		return true;
	}

	/**
	 * Before connect, or on a second call, nothing happens; afterwards send returns true without
	 * sending.
	 */
	public void close() {
		log.debug("release");
		// FIXME get rid of this check
		if (sharedObject != null) {
			sharedObject.removeEventListener(connection);
			sharedObject.removeSharedObjectListener(this);
			sharedObject.release();
			sharedObject = null;
		}
	}

	/**
	 * Reports the name and version of this wrapper's own shared object, not of the so argument, so
	 * it expects a connected object.
	 */
	public void onSharedObjectClear(ISharedObjectBase so) {
		log.debug("onSharedObjectClear");
		JsonObject jso = new JsonObject();
		jso.addProperty("name", sharedObjectName );
		jso.addProperty("version", sharedObject.getVersion() );
		connection.sendSharedObjectMessage("onSharedObjectClear", jso.toString() );	
	}

	public void onSharedObjectConnect(ISharedObjectBase so) {
		// compareAndSet lets only one caller through, even when callbacks arrive on several
		// threads.
		if (connectNotified.compareAndSet(false, true)) {
			log.debug("onSharedObjectConnect");
			String message = JSONConverter.toJson(sharedObjectName,
					so.getVersion(), so.isPersistent(), so.getAttributes());
			log.info("onSharedObjectConnect {}", message);
			connection.sendSharedObjectMessage("onSharedObjectConnect", message);
		}
	}

	/**
	 * This and the later callbacks only log and forward nothing.
	 */
	public void onSharedObjectDelete(ISharedObjectBase so, String key) {
		log.debug("onSharedObjectDelete");
	}

	public void onSharedObjectDisconnect(ISharedObjectBase so) {
		log.debug("onSharedObjectDisconnect");
	}

	public void onSharedObjectSend(ISharedObjectBase so, String message,
			List<?> args) {
		log.debug("onSharedObjectSend");
	}

	public void onSharedObjectUpdate(ISharedObjectBase so, IAttributeStore map) {
		log.debug("onSharedObjectUpdate");
	}

	public void onSharedObjectUpdate(ISharedObjectBase so,
			Map<String, Object> map) {
		log.debug("onSharedObjectUpdate`");
	}

	public void onSharedObjectUpdate(ISharedObjectBase so, String key,
			Object value) {
		log.debug("onSharedObjectUpdate~");
	}

	public String getName() {
		return sharedObjectName;
	}

	/**
	 * Events from the shared object are only logged here.
	 */
	public void notifyEvent(IEvent event) {
		log.debug("notifyEvent");
	}

	public static void main(String[] args) {
	}

}

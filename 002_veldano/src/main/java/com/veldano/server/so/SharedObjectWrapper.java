package com.veldano.server.so;

import com.google.gson.JsonObject;
import com.veldano.util.JSONConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minidev.json.JSONObject;

import org.red5.logging.Red5LoggerFactory;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.so.ISharedObject;
import org.red5.server.api.so.ISharedObjectSecurity;
import org.red5.server.api.statistics.ISharedObjectStatistics;
import org.slf4j.Logger;

public class SharedObjectWrapper {

	public static final String SO_STATUS_TEMPLATE = SharedObjectCapableConnection$MessageSizeEnforcer.M("");

	private static Logger log = Red5LoggerFactory.getLogger(SharedObjectWrapper.class);

	private final ISharedObjectCapableConnection connection;

	private final String name;

	private final IScope scope;

	final private Set<ISharedObjectSecurity> securities;

	private ISharedObject sharedObject;

	private AtomicBoolean connected = new AtomicBoolean(false);

	/**
	 * Ctor.
	 * 
	 * @param connection
	 * @param adapter
	 * @param name
	 * @throws Exception
	 */
	private SharedObjectWrapper(ISharedObjectCapableConnection connection, MultiThreadedApplicationAdapter adapter, String name) throws Exception {
		super();
		this.name = name;
		this.connection = connection;
		// get the current scope from the connection
		scope = connection.getScope();
		if (scope == null || name == null) {
			throw new Exception(String.format(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), scope, name));
		}
		Optional<ISharedObjectSecurity> msgSizeEnforcer = adapter.getSharedObjectSecurity().stream().filter(so -> so instanceof MessageSizeEnforcer).findFirst();
		if (!msgSizeEnforcer.isPresent()) {
			log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
			adapter.registerSharedObjectSecurity(new MessageSizeEnforcer());
		}
		// the allowed original set
		this.securities = new CopyOnWriteArraySet<>();
		// get the current set
		Set<ISharedObjectSecurity> purgeSet = adapter.getSharedObjectSecurity();
		securities.addAll(purgeSet);
		// remove the resend filter if present
		Optional<ISharedObjectSecurity> filter = securities.stream().filter(so -> so instanceof ResendPreventer).findFirst();
		if (filter.isPresent()) {
			securities.remove(filter.get());
		}
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
		securities.add(new ResendPreventer());
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), connection);
		// if the scope has the requested shared object already, don't check security
		if (scope != null && !scope.hasChildScope(ScopeType.SHARED_OBJECT, name)) {
			for (ISharedObjectSecurity security : securities) {
				if (!security.isCreationAllowed(scope, name, false)) {
					throw new Exception(String.format(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), name, scope.getName()));
				}
			}
		}
		sharedObject = adapter.getSharedObject(scope, name, false);
	}

	/**
	 * Return the SharedObject wrap name.
	 */
	public String getName() {
		return name;
	}

	public boolean getSharedObject() {
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), name);
		return Optional.ofNullable(sharedObject).isPresent();
	}

	/**
	 * Connect to the shared object.
	 */
	public ISharedObject connect() {
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
		for (ISharedObjectSecurity security : securities) {
			if (!security.isConnectionAllowed(sharedObject)) {
				log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), name, scope);
				return null;
			}
		}
		log.trace(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), sharedObject.getClass().getName());
		// keep a ref to this instance
		sharedObject.acquire();
		// connection as listener
		sharedObject.addEventListener(connection);
		// Set connected flag.
		connected.set(true);
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), String.valueOf(sharedObject));
		return sharedObject;
	}

	/**
	 * Sends call message to the other clients of this so.
	 * 
	 * @param method
	 * @param params
	 * @return true if the message was sent
	 */
	public boolean send(String method, List<?> params) {
		log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), method, params);
		boolean worked = false;
		if (sharedObject != null) {
			for (ISharedObjectSecurity security : securities) {
				if (!security.isSendAllowed(sharedObject, method, params)) {
					log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), new Object[] { method, params, scope.getName() });
					worked = false;
					return worked;
				}
			}
			sharedObject.sendMessage(method, params);
			sharedObject.setDirty(true);
			worked = true;
		} else {
			log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), name);
		}
		return worked;
	}

	/**
	 * Sends call message to the other clients of this so.
	 * 
	 * @param json data
	 */
	public void send(JSONObject data) {
		if (sharedObject != null) {
			@SuppressWarnings("unchecked")
			List<Object> params = (List<Object>) data.get(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
			if (params == null) {
				JSONObject sharedObjectMessageParam = (JSONObject) data.get(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
				params = new ArrayList<>(1);
				params.add(sharedObjectMessageParam);
			}
			String message = data.getAsString(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
			// the params themselves are only logged at trace level, debug logs their count
			if (log.isDebugEnabled()) {
				log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), message, params.size());
			} else if (log.isTraceEnabled()) {
				log.trace(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), message, params);
			}
			// send the message and params to all clients of this SO
			send(message, params);
		} else {
			log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), name);
		}
	}

	/**
	 * Sends call message to the other clients of this so.
	 * 
	 * @param json data
	 */
	public boolean send(JsonObject data) {
		boolean worked = false;
		if (sharedObject != null) {
			List<Object> params = new ArrayList<>(1);
			data.getAsJsonArray(SharedObjectCapableConnection$MessageSizeEnforcer.M("")).forEach(e -> {
				params.add(e.getAsJsonObject().toString());
			});
			String message = (data.has(SharedObjectCapableConnection$MessageSizeEnforcer.M(""))) ? data.get(SharedObjectCapableConnection$MessageSizeEnforcer.M("")).getAsString() : data.get(SharedObjectCapableConnection$MessageSizeEnforcer.M("")).getAsString();
			// the params themselves are only logged at trace level, debug logs their count
			if (log.isDebugEnabled()) {
				log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), message, params.size());
			} else if (log.isTraceEnabled()) {
				log.trace(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), message, params);
			}
			// send the message and params to all clients of this SO
			worked = send(message, params);
		} else {
			log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), name);
		}
		return worked;
	}
	
	/**
	 * Sets shared object property.
	 * 
	 * @param json data
	 */
	public void setProperty(JSONObject data) {
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), data);
		// get the property key
		final String key = data.get(SharedObjectCapableConnection$MessageSizeEnforcer.M("")).toString();
		// get the property value
		final Object val = data.get(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
		for (ISharedObjectSecurity security : securities) {
			if (!security.isWriteAllowed(sharedObject, key, val)) {
				log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), key, val);
				return;
			}
		}
		if (sharedObject.setAttribute(key, val)) {
			sharedObject.setDirty(key);
		}
	}

	/**
	 * Sets shared object property; a null value removes it.
	 * 
	 * @param key
	 * @param val
	 */
	public void setProperty(String key, Object val) {
		if (val != null) {
			for (ISharedObjectSecurity security : securities) {
				if (!security.isWriteAllowed(sharedObject, key, val)) {
					log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), key, val);
					return;
				}
			}
			if (sharedObject.setAttribute(key, val)) {
				sharedObject.setDirty(key);
			}
		} else if (sharedObject.removeAttribute(key)) {
			sharedObject.setDirty(key);
		}
	}

	/**
	 * Sets the shared object properties based on the passed map.
	 * 
	 * @param data
	 */
	public void setProperty(Map<String, Object> data) {
		// check the list of attributes against the security handlers
		for (Map.Entry<String, Object> entry: data.entrySet()) {
			final String key = entry.getKey();
			final Object val = entry.getValue();
			// check write permission
			for (ISharedObjectSecurity security : securities) {
				if (!security.isWriteAllowed(sharedObject, key, val)) {
					log.warn(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), key, val);
					return;
				}
			}
		}
		if (sharedObject.setAttributes(data)) {
			data.keySet().forEach(key -> {
				sharedObject.setDirty(key);
			});
		}
	}

	/**
	 * Return the number of attached listeners.
	 */
	public int getListenerCount() {
		int count = 0;
		if (sharedObject != null) {
			ISharedObjectStatistics stats = sharedObject.getStatistics();
			if (stats != null) {
				count = stats.getActiveListeners();
			}
		}
		return count;
	}

	/**
	 * Serializes the shared object's name, version and attributes to JSON. If
	 * there is no shared object, a default string is returned.
	 */
	public String serializeData() {
		String res = SharedObjectCapableConnection$MessageSizeEnforcer.M("");
		if (sharedObject != null) {
			res = JSONConverter.toJson(name, sharedObject.getVersion(), false, sharedObject.getAttributes());
		}
		return res;
	}

	/**
	 * Clear the shared object.
	 */
	public void clear() {
		if (sharedObject != null) {
			sharedObject.clear();
		}
	}

	/**
	 * Close the shared object.
	 */
	public void close() {
		log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""));
		// if we're marked connected, continue
		if (connected.compareAndSet(true, false)) {
			// if the object is acquired, release it
			if (sharedObject.isAcquired()) {
				sharedObject.release();
			}
			// remove ref to this instance
			if (sharedObject.removeEventListener(connection)) {
				log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), connection);
			}
			// check for listeners before clearing
			int activeListeners = sharedObject.getStatistics().getActiveListeners();
			log.debug(SharedObjectCapableConnection$MessageSizeEnforcer.M(""), activeListeners);
			if (activeListeners < 1) {
				scope.removeChildScope(sharedObject);
			}
			// clear local ref
			sharedObject = null;
		}
	}

	public static SharedObjectWrapper build(ISharedObjectCapableConnection connection, MultiThreadedApplicationAdapter adapter, String name) throws Exception {
		return new SharedObjectWrapper(connection, adapter, name);
	}

}

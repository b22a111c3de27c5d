package com.veldano.server.so;

import com.veldano.server.StringDecryptor;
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

	public static final String SO_STATUS_TEMPLATE = StringDecryptor.decrypt("");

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
			throw new Exception(String.format(StringDecryptor.decrypt(""), scope, name));
		}
		Optional<ISharedObjectSecurity> msgSizeEnforcer = adapter.getSharedObjectSecurity().stream().filter(so -> so instanceof MessageSizeEnforcer).findFirst();
		if (!msgSizeEnforcer.isPresent()) {
			log.debug(StringDecryptor.decrypt(""));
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
		log.debug(StringDecryptor.decrypt(""));
		securities.add(new ResendPreventer());
		log.debug(StringDecryptor.decrypt(""), connection);
		// if the scope has the requested shared object already, don't check security
		if (scope != null && !scope.hasChildScope(ScopeType.SHARED_OBJECT, name)) {
			for (ISharedObjectSecurity security : securities) {
				if (!security.isCreationAllowed(scope, name, false)) {
					throw new Exception(String.format(StringDecryptor.decrypt(""), name, scope.getName()));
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
		log.debug(StringDecryptor.decrypt(""), name);
		return Optional.ofNullable(sharedObject).isPresent();
	}

	/**
	 * Connect to the shared object.
	 */
	public ISharedObject connect() {
		log.debug(StringDecryptor.decrypt(""));
		for (ISharedObjectSecurity security : securities) {
			if (!security.isConnectionAllowed(sharedObject)) {
				log.warn(StringDecryptor.decrypt(""), name, scope);
				return null;
			}
		}
		log.trace(StringDecryptor.decrypt(""), sharedObject.getClass().getName());
		// keep a ref to this instance
		sharedObject.acquire();
		// connection as listener
		sharedObject.addEventListener(connection);
		// Set connected flag.
		connected.set(true);
		log.debug(StringDecryptor.decrypt(""), String.valueOf(sharedObject));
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
		log.warn(StringDecryptor.decrypt(""), method, params);
		boolean worked = false;
		if (sharedObject != null) {
			for (ISharedObjectSecurity security : securities) {
				if (!security.isSendAllowed(sharedObject, method, params)) {
					log.warn(StringDecryptor.decrypt(""), new Object[] { method, params, scope.getName() });
					worked = false;
					return worked;
				}
			}
			sharedObject.sendMessage(method, params);
			sharedObject.setDirty(true);
			worked = true;
		} else {
			log.warn(StringDecryptor.decrypt(""), name);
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
			List<Object> params = (List<Object>) data.get(StringDecryptor.decrypt(""));
			if (params == null) {
				JSONObject sharedObjectMessageParam = (JSONObject) data.get(StringDecryptor.decrypt(""));
				params = new ArrayList<>(1);
				params.add(sharedObjectMessageParam);
			}
			String message = data.getAsString(StringDecryptor.decrypt(""));
			// the params themselves are only logged at trace level, debug logs their count
			if (log.isDebugEnabled()) {
				log.debug(StringDecryptor.decrypt(""), message, params.size());
			} else if (log.isTraceEnabled()) {
				log.trace(StringDecryptor.decrypt(""), message, params);
			}
			// send the message and params to all clients of this SO
			send(message, params);
		} else {
			log.warn(StringDecryptor.decrypt(""), name);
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
			data.getAsJsonArray(StringDecryptor.decrypt("")).forEach(e -> {
				params.add(e.getAsJsonObject().toString());
			});
			String message = (data.has(StringDecryptor.decrypt(""))) ? data.get(StringDecryptor.decrypt("")).getAsString() : data.get(StringDecryptor.decrypt("")).getAsString();
			// the params themselves are only logged at trace level, debug logs their count
			if (log.isDebugEnabled()) {
				log.debug(StringDecryptor.decrypt(""), message, params.size());
			} else if (log.isTraceEnabled()) {
				log.trace(StringDecryptor.decrypt(""), message, params);
			}
			// send the message and params to all clients of this SO
			worked = send(message, params);
		} else {
			log.warn(StringDecryptor.decrypt(""), name);
		}
		return worked;
	}
	
	/**
	 * Sets shared object property.
	 * 
	 * @param json data
	 */
	public void setProperty(JSONObject data) {
		log.debug(StringDecryptor.decrypt(""), data);
		// get the property key
		final String key = data.get(StringDecryptor.decrypt("")).toString();
		// get the property value
		final Object val = data.get(StringDecryptor.decrypt(""));
		for (ISharedObjectSecurity security : securities) {
			if (!security.isWriteAllowed(sharedObject, key, val)) {
				log.warn(StringDecryptor.decrypt(""), key, val);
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
					log.warn(StringDecryptor.decrypt(""), key, val);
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
					log.warn(StringDecryptor.decrypt(""), key, val);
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
		String res = StringDecryptor.decrypt("");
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
		log.debug(StringDecryptor.decrypt(""));
		// if we're marked connected, continue
		if (connected.compareAndSet(true, false)) {
			// if the object is acquired, release it
			if (sharedObject.isAcquired()) {
				sharedObject.release();
			}
			// remove ref to this instance
			if (sharedObject.removeEventListener(connection)) {
				log.debug(StringDecryptor.decrypt(""), connection);
			}
			// check for listeners before clearing
			int activeListeners = sharedObject.getStatistics().getActiveListeners();
			log.debug(StringDecryptor.decrypt(""), activeListeners);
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

package com.veldano.server.stream;

import com.veldano.license.LicenseManager;
import com.veldano.plugin.diagnostics.Diagnostics;
import com.veldano.server.secondscreen.session.ISecondScreenCapableConnection;
import com.veldano.server.stream.mpegts.IMPEGTSConnection;
import com.veldano.server.stream.restreamer.IConnectorShell;
import com.veldano.server.stream.rtsp.IRTSPConnection;
import com.veldano.server.stream.util.PortManager;
import com.veldano.server.stream.webrtc.IWebRTCConnection;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.session.IoSession;
import org.red5.logging.Red5LoggerFactory;
import org.red5.server.Server;
import org.red5.server.api.scope.IBasicScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.net.rtmp.RTMPConnManager;
import org.red5.server.net.rtmp.RTMPConnection;
import org.red5.server.net.rtmp.RTMPMinaConnection;
import org.red5.server.net.rtmpt.RTMPTConnection;
import org.red5.server.scope.BasicScope;
import org.red5.server.scope.RoomScope;
import org.red5.server.scope.Scope;
import org.red5.server.scope.WebScope;
import org.slf4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Red5 Pro Connection Manager.
 * <p>
 * This class extends the base Red5 connection manager to provide additional idle connection monitoring
 * and a hard connection limit.
 */
public final class VeldaNoConnManager extends RTMPConnManager implements ApplicationContextAware {

	private static Logger logger = Red5LoggerFactory.getLogger(VeldaNoConnManager.class, VeldaNoIO$StreamingMode.decrypt(""));
	
	// inactivity timeout ~30s
	private static long inactivityTimeout = 30000;
	
	// connection counter
	private static final AtomicLong activeConnections = new AtomicLong(0);
	
	// connection removal counter
	private static final AtomicInteger removalCount = new AtomicInteger(0);
	
	// connection classes that may be instantiated in place of the default types
	private static CopyOnWriteArraySet<Class<? extends RTMPConnection>> connectionClasses = new CopyOnWriteArraySet<>();
	
	// count of removals to trigger a gc
	private static int gcTriggerCount = 113;
	
	// total server connection count
	private int totalConnections = 0;
	
	// ignored connections
	private int ignoredConnections = 0;
	
	// internal connections
	private int internalConnections = 0;
	
	// pending connections
	private int pendingConnections = 0;
	
	// shared scheduler for the monitoring and scheduled tasks
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, new VeldaNoThreadFactory());
	
	public VeldaNoConnManager() {
		super();
		// shutdown the resources set up by the super class
		try {
			super.destroy();
		} catch (Exception e) {
			logger.warn(VeldaNoIO$StreamingMode.decrypt(""), e);
		}
		// diagnostics, logs memory stats in background
		if (Diagnostics.isActive()) {
			logger.info(VeldaNoIO$StreamingMode.decrypt(""));
			executor.scheduleAtFixedRate(() -> { 
				Diagnostics.logMemory();
			}, 0L, 5L, TimeUnit.MINUTES);
		} else {
			logger.info(VeldaNoIO$StreamingMode.decrypt(""));
		}
		// schedule information gathering process
		executor.scheduleAtFixedRate(() -> {
			Thread.currentThread().setName(VeldaNoIO$StreamingMode.decrypt(""));
			Thread.currentThread().setPriority(2);
			LicenseManager li = LicenseManager.getInstance();
			// reset the counters
			totalConnections = 0;
			ignoredConnections = 0;
			internalConnections = 0;
			pendingConnections = 0;
			connMap.values().stream().forEach(client -> {
				try {
					if (logger.isTraceEnabled()) {
						logger.trace(VeldaNoIO$StreamingMode.decrypt(""), client.getClass().getName());
					}
					if (!(client instanceof IConnectorShell)) {
						if (client.hasAttribute(VeldaNoIO$StreamingMode.decrypt(""))) {
							ignoredConnections++;
							return;
						}
						if (client.hasAttribute(VeldaNoIO$StreamingMode.decrypt(""))) {
							pendingConnections++;
							return;
						}
						if (client.hasAttribute(VeldaNoIO$StreamingMode.decrypt(""))) {
							// exclude
							internalConnections++;
							return;
						}
						// check by connection type
						if (client instanceof RTMPMinaConnection) {
							checkMinaConnection((RTMPMinaConnection) client);
						} else if (client instanceof RTMPTConnection) {
							checkRtmptConnection((RTMPTConnection) client);
						} else if (client instanceof IRTSPConnection) {
							checkRtspConnection((IRTSPConnection) client);
						} else if (client instanceof IWebRTCConnection) {
							checkWebRtcConnection((IWebRTCConnection) client);
						} else if (client instanceof IMPEGTSConnection) {
							checkMpegTsConnection((IMPEGTSConnection) client);
						} else if (client instanceof ISecondScreenCapableConnection) {
							checkSecondScreenConnection((ISecondScreenCapableConnection) client);
						} else {
							logger.warn(VeldaNoIO$StreamingMode.decrypt(""), client.getClass().getName());
						}
					}
					// check the connection against the license
					if (!li.checkConnection(client)) {
						logger.warn(VeldaNoIO$StreamingMode.decrypt(""), client);
						client.close();
					}
				} catch (Exception e) {
					logger.warn("", e);
				}
				// increment count
				totalConnections++;
			});
			// count of port allocations
			int numPorts = PortManager.getCount();
			// remove orphans w/o any connections
			if (totalConnections < numPorts) {
				PortManager.cleanAllocations();
				// update count after the clean-up
				numPorts = PortManager.getCount();
			}			
			logger.info(VeldaNoIO$StreamingMode.decrypt(""), totalConnections, numPorts, internalConnections, ignoredConnections, pendingConnections);
			try {
				// look up the server
				Optional<Server> server = Optional.ofNullable((Server) applicationContext.getBean(VeldaNoIO$StreamingMode.decrypt("")));
				if (server.isPresent()) {
					long now = System.currentTimeMillis();
					// run through hierarchy and clean-up
					server.get().getGlobalScopes().forEachRemaining(globalScope -> {
						globalScope.getScopeNames().forEach(app -> {
							IBasicScope basicScope = globalScope.getBasicScope(ScopeType.APPLICATION, app);
							if (basicScope != null && basicScope instanceof WebScope) {
								// loop over all scopes for the current app
								WebScope scope = (WebScope) basicScope;
								scope.getScopeNames().forEach(name -> {
									logger.debug(VeldaNoIO$StreamingMode.decrypt(""), app, name);
									try {
										cleanScope(now, (BasicScope) scope.getBasicScope(ScopeType.UNDEFINED, name));
									} catch (Exception e) {
										logger.warn(VeldaNoIO$StreamingMode.decrypt(""), name, e);
									}
								});
							}
						});
					});
				} else {
					logger.warn(VeldaNoIO$StreamingMode.decrypt(""));
				}
			} catch (Throwable t) {
				logger.warn(VeldaNoIO$StreamingMode.decrypt(""), t);
			}
			// check removal count for gc trigger
			int currentRemovals = removalCount.get();
			if (currentRemovals >= gcTriggerCount) {
				int gcCount = removalCount.getAndUpdate(new ConnectionRateReducer(this, currentRemovals));
				// since we've cleared out some things, we can attempt a clean-up
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""), gcCount, removalCount.get());
				System.gc();
			} else {
				// always clean after checks
				System.gc();
			}
		}, inactivityTimeout, inactivityTimeout, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Add an RTMPConnection class to the list of classes that can be used to create connections.
	 * Essentially this allows for extension and for using override-able classes in lieu of the fixed
	 * default types.
	 * 
	 * @param clazz connection class to add
	 */
	public static void add(Class<? extends RTMPConnection> clazz) {
		connectionClasses.add(clazz);
	}
	
	/**
	 * Get the number of connections currently held within the rtmp pool.
	 * 
	 * @return count of RTMPConnection entries within map
	 */
	public static int getConnectionCount() {
		final AtomicInteger count = new AtomicInteger(0);
		getInstance().getAllConnections().forEach(c -> {
			if (!(c instanceof IConnectorShell) && !c.hasAttribute(VeldaNoIO$StreamingMode.decrypt("")) 
					&& !c.hasAttribute(VeldaNoIO$StreamingMode.decrypt("")) && !c.hasAttribute(VeldaNoIO$StreamingMode.decrypt(""))) {
				count.incrementAndGet();
			}
		});
		return count.get();
	}
		
	/**
	 * Checks the number of connections to the active license conn limit.
	 * 
	 * @return boolean to reflect the limit reached state
	 */
	private static final boolean isConnectionLimitReached() {
		long connCount = activeConnections.incrementAndGet();
		LicenseManager li = LicenseManager.getInstance();
		logger.info(VeldaNoIO$StreamingMode.decrypt(""), li.getConnections(), connCount, li.isValid());
		// check limit
		if (connCount >= li.getConnections()) {
			// decrement
			activeConnections.decrementAndGet();
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the global connection using the active manager instance.
	 * 
	 * @param conn the connection to remove
	 */
	public static void removeConnection(RTMPConnection conn) {
		String sessionId = conn.getSessionId();
		if (sessionId != null) {
			RTMPConnManager.getInstance().removeConnection(sessionId);
		} else {
			// if there's no session id just remove the conn based on its assigned id
			RTMPConnManager.getInstance().removeConnection(conn.getId());
		}	
	}
		
	/**
	 * Clean the scope and all child scopes, stopping empty room scopes older than the inactivity timeout.
	 * 
	 * @param now timestamp of start
	 * @param basicScope scope that needs to be cleaned
	 * @throws Exception if the scope cleaning fails
	 */
	private final void cleanScope(long now, BasicScope basicScope) throws Exception {
		ScopeType scopeType = basicScope.getType();
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), scopeType, basicScope.getClass().getName());
		switch (scopeType) {
			case BROADCAST:
				break;
			case ROOM:
				if (basicScope instanceof RoomScope) {
					RoomScope ses = (RoomScope) basicScope;
					Set<String> names = ses.getScopeNames();
					if (names.size() > 0 || ses.getClientConnections().size() > 0) {
						names.forEach(name -> {
							logger.debug(VeldaNoIO$StreamingMode.decrypt(""), name);
							try {
								cleanScope(now, (BasicScope) ses.getBasicScope(ScopeType.UNDEFINED, name));
							} catch (Exception e) {
								logger.warn(VeldaNoIO$StreamingMode.decrypt(""), name, e);
							}
						});
					} else {
						// check so we dont prematurely stop a scope and force it to re-init
						if (now - ses.getCreationTime() > inactivityTimeout) {
							ses.stop();
						}						
					}
				} else {
					Scope ses = (Scope) basicScope;
					Set<String> names = ses.getScopeNames();
					if (names.size() > 0 || ses.getClientConnections().size() > 0) {
						names.forEach(name -> {
							logger.debug(VeldaNoIO$StreamingMode.decrypt(""), name);
							try {
								cleanScope(now, (BasicScope) ses.getBasicScope(ScopeType.UNDEFINED, name));
							} catch (Exception e) {
								logger.warn(VeldaNoIO$StreamingMode.decrypt(""), name, e);
							}
						});
					} else {
						// check so we dont prematurely stop a scope and force it to re-init
						if (now - ses.getCreationTime() > inactivityTimeout) {
							ses.stop();
						}						
					}					
				}
				break;
			case SHARED_OBJECT:
				break;
			default:
				logger.warn(VeldaNoIO$StreamingMode.decrypt(""), basicScope);
		}		
	}
	
	@Override
	public final RTMPConnection removeConnection(int clientId) {
		logger.trace(VeldaNoIO$StreamingMode.decrypt(""), clientId);
		Optional<RTMPConnection> connOption = Optional.ofNullable(super.removeConnection(clientId));
		if (connOption.isPresent()) {
			RTMPConnection conn = connOption.get();
			onConnectionRemoved(conn);
			return conn;
		}
		return null;
	}

	@Override
	public final RTMPConnection removeConnection(String sessionId) {
		logger.trace(VeldaNoIO$StreamingMode.decrypt(""), sessionId);
		Optional<RTMPConnection> connOption = Optional.ofNullable(super.removeConnection(sessionId));
		if (connOption.isPresent()) {
			RTMPConnection conn = connOption.get();
			onConnectionRemoved(conn);
			return conn;
		}		
		return null;
	}
	
	/**
	 * Triggers on a connection removal event and adjusts the connection count.
	 * 
	 * @param conn the RTMPConnection removed
	 */
	private final void onConnectionRemoved(RTMPConnection conn) {
		if (conn != null) {
			logger.info(VeldaNoIO$StreamingMode.decrypt(""), conn.getSessionId());
			activeConnections.decrementAndGet();
			if (activeConnections.get() < 0) {
				// ensure non-neg
				activeConnections.set(0);
			}
			// increment removal counter
			removalCount.incrementAndGet();
		}
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), LicenseManager.getInstance().getLicenseType(), connMap.size(), activeConnections.get());		
	}
	
	private final void checkMinaConnection(RTMPMinaConnection conn) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), conn.getRemoteAddress().toString());
		IoSession session = conn.getIoSession();
		// get current time
		long now = System.currentTimeMillis();
		// time since the session was created
		long idle = (now - session.getCreationTime());
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), conn.getSessionId(), idle, session.isActive());
		// get the combined read and write message totals
		long messageTotal = session.getWrittenMessages() + session.getReadMessages();
    	if (conn.hasAttribute(VeldaNoIO$StreamingMode.decrypt(""))) {
    		long totalFromStart = conn.getLongAttribute(VeldaNoIO$StreamingMode.decrypt(""));
    		// greater than 5s and equal totals
    		if (idle > 5000 && messageTotal == totalFromStart) {
        		logger.warn(VeldaNoIO$StreamingMode.decrypt(""));
    			conn.close();
        		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
        		removeConnection(conn.getSessionId());
    		}
    	} else {
    		// set the start value
    		conn.setAttribute(VeldaNoIO$StreamingMode.decrypt(""), messageTotal);
    	}
    	// last io activity
    	long lastIo = now - session.getLastIoTime();
    	if (logger.isDebugEnabled()) {
    		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), session.getWrittenMessages(), session.getReadMessages());
    		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), session.getWrittenBytes(), session.getReadBytes());
    		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), lastIo);
    	}
    	// no io activity for longer than the inactivity timeout
    	if (lastIo > inactivityTimeout) {
    		logger.warn(VeldaNoIO$StreamingMode.decrypt(""), idle, session.getLastIoTime());
    		if (session.isConnected()) {
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
				session.getWriteRequestQueue().clear(session);
				session.closeNow();
    		} 
    		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
    		removeConnection(conn.getSessionId());
    	}		
	}
	
	private final void checkRtmptConnection(RTMPTConnection conn) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
		// time since data was last received
		long lastRequest = System.currentTimeMillis() - conn.getLastDataReceived();
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), lastRequest);
		if (lastRequest > inactivityTimeout) {
			logger.warn(VeldaNoIO$StreamingMode.decrypt(""), conn.getLastDataReceived());
			conn.close();
    		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
    		removeConnection(conn.getSessionId());
		}
	}
	
	private final void checkRtspConnection(IRTSPConnection conn) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
		IoSession is = conn.getIoSession();
    	// last io activity
    	long lastIo = System.currentTimeMillis() - is.getLastIoTime();
    	logger.debug(VeldaNoIO$StreamingMode.decrypt(""), lastIo);
    	// no io activity for longer than the inactivity timeout
    	if (lastIo > inactivityTimeout) {
    		logger.warn(VeldaNoIO$StreamingMode.decrypt(""), is.getCreationTime(), is.getLastIoTime());
    		if (is.isConnected()) {
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
				is.getWriteRequestQueue().clear(is);
				is.closeNow();
    		} 
    		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
    		removeConnection(conn.getSessionId());
    	}		
	}
	
	private final void checkWebRtcConnection(IWebRTCConnection conn) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
		if (!conn.isConnected()) {
			// get sid to use after close
			String sessionId = conn.getSessionId();
    		logger.warn(VeldaNoIO$StreamingMode.decrypt(""), conn);
			conn.close();
			removeConnection(sessionId);
		}
	}
	
	private final void checkMpegTsConnection(IMPEGTSConnection conn) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
		if (!conn.isConnected() || conn.isIdle()) {
			// get sid to use after close
			String sessionId = conn.getSessionId();
    		logger.warn(VeldaNoIO$StreamingMode.decrypt(""), conn);
			conn.close();
			removeConnection(sessionId);
		}
	}
	
	private final void checkSecondScreenConnection(ISecondScreenCapableConnection client) {
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
		long inactivity = 2*inactivityTimeout + 5000l;
		IoSession session = client.getSession();
		// get current time minus the last io from the connected client for that conn
		long clientInactivity = System.currentTimeMillis() - client.getSession().getLastIoTime();
		logger.debug(VeldaNoIO$StreamingMode.decrypt(""), clientInactivity, clientInactivity > inactivity);
		if (clientInactivity > inactivity) {
    		if (session.isConnected()) {
    			logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
    			session.getWriteRequestQueue().clear(session);
    			session.closeNow();
				logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
    		} else {
    			logger.debug(VeldaNoIO$StreamingMode.decrypt(""));
    		}
    		// client with second screen is, in all practical purposes, now dead
    		removeConnection(((RTMPConnection) client).getSessionId());
		} else if (clientInactivity > inactivity / 2) {
			// send a ping to poke the client connection to life
			client.checkConnection();
		}
	}
	
	/**
	 * Sets the number of connection removals that will trigger a gc call.
	 * 
	 * @param gcTriggerCount the count to set
	 */
	public static void setGcTriggerCount(int gcTriggerCount) {
		VeldaNoConnManager.gcTriggerCount = gcTriggerCount;
	}
	
	/**
	 * Sets the maximum inactivity (idle) timeout setting for a connection. The absolute max
	 * is 5mins and min is 1s; any value smaller or greater will be given these values
	 * depending.
	 * 
	 * @param maxIdle in milliseconds 
	 */
	public static final void setMaxInactivityTimeout(long maxIdle) {
		// have a max of ~5min
		inactivityTimeout = Math.min(300000L, Math.max(1000L, maxIdle));
	}

	@Override
	public void setApplicationContext(ApplicationContext appCtx) throws BeansException {
		applicationContext = appCtx;
	}

	/**
	 * Creates a connection and returns it.
	 * 
	 * @param clazz connection class
	 * @return RTMPConnection or null if the limit is reached
	 */
	public static final RTMPConnection createProConnection(Class<?> clazz) {
		VeldaNoConnManager p = (VeldaNoConnManager) getInstance();
		RTMPConnection conn = p.createConnection(clazz);
		if (!LicenseManager.getInstance().isValid()) {
			logger.info(VeldaNoIO$StreamingMode.decrypt(""), p.connMap.size());
		} else {
			logger.debug(VeldaNoIO$StreamingMode.decrypt(""), p.connMap.size());
		}
		return conn;
	}	
	
	@Override
	public final RTMPConnection createConnection(Class<?> connCls) {
		if (isConnectionLimitReached()) {
			logger.info(VeldaNoIO$StreamingMode.decrypt(""));
			return null;
		}
		// handle normal
		RTMPConnection result = null;
		// loop over available conn types and build based on object
		for (Class<? extends RTMPConnection> conn : VeldaNoConnManager.connectionClasses) {
			if (conn.isAssignableFrom(connCls)) {
				try {
					// create from class
					Object obj = connCls.newInstance();
					if (obj instanceof RTMPConnection) {
						result = (RTMPConnection) obj;
						// register the conn
						registerConnection(result);
						return result;
					}
				} catch (InstantiationException | IllegalAccessException e) {
					logger.warn(VeldaNoIO$StreamingMode.decrypt(""), connCls, e);
				}
			}
		}
		// no custom classes matched, use the super / default
		return super.createConnection(connCls);
	}	
	
	/**
	 * Register the given connection with the manager and set the shared executor on the connection itself.
	 * 
	 * @param conn connection to register
	 */
	private void registerConnection(RTMPConnection conn) {
		try {
			// grab the executor for the connections to utilize
			conn.setExecutor((ThreadPoolTaskExecutor) applicationContext.getBean(VeldaNoIO$StreamingMode.decrypt("")));
		} catch (Exception e) {
		}
		// store the connection		
		logger.info(VeldaNoIO$StreamingMode.decrypt(""), conn.getSessionId(), conn.getClass().getSimpleName());		
		connMap.put(conn.getSessionId(), conn);	
	}
	
	@Override
	public void destroy() throws Exception {
		super.destroy();
		// shutdown extra execs
		executor.shutdownNow();
	}

	/**
	 * Schedule task to run from calling object and share the executor thread pool if required.
	 * 
	 * @param task to be run
	 * @param timeout to separate periodic runs
	 * @return reference to scheduled task
	 */
	public static final ScheduledFuture<?> schedule(Runnable task, long timeout) {
		return executor.scheduleAtFixedRate(task, timeout, timeout, TimeUnit.MILLISECONDS);
	}

	/**
	 * Distributes keep alive signal to all webrtc connections
	 */
	public void doRTCKeepAlive() {
		connMap.forEach((key, c) -> {
			if (c instanceof IWebRTCConnection) {
				if(c.isConnected()) {
					try {
						logger.debug(VeldaNoIO$StreamingMode.decrypt(""), c.getClient().getId());
						if(!c.isIdle()) {
							c.ping();
						}
					} catch(Exception e) {
						logger.warn(VeldaNoIO$StreamingMode.decrypt(""), c.getClient().getId(), e);
					}
					
				}
			}
		});
	}
	
	public void doTSIngestKeepAlive() {
		connMap.forEach((key, c) -> {
			if(c instanceof IMPEGTSConnection) {
				if(c.isConnected()) {
					try {
						logger.debug(VeldaNoIO$StreamingMode.decrypt(""), c.getClient().getId());
						if(c.isIdle()) {
							// remove and close the idle connection
							removeConnection(c);
							c.close();
						}
					} catch(Exception e) {
						logger.warn(VeldaNoIO$StreamingMode.decrypt(""), c.getClient().getId(), e);
					}
				}
			}
		});
	}

}

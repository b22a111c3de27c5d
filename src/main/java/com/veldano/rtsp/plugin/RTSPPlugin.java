package com.veldano.rtsp.plugin;

import com.veldano.activation.ProMinaConfiguration;
import com.veldano.activation.VeldaNoConfiguration;
import com.veldano.license.LicenseManager;
import com.veldano.override.ProStream;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.rtsp.RTSPCodecFactory;
import com.veldano.rtsp.RTSPHandler;
import com.veldano.rtsp.RTSPMinaIOHandler;
import com.veldano.rtsp.RTSPSideStream;
import com.veldano.rtsp.RTSPSideStreamFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.red5.server.Server;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.scope.IGlobalScope;
import org.red5.server.api.scope.IScope;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.api.stream.IStreamPublishSecurity;
import org.red5.server.net.rtmp.status.StatusObjectService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * 
 * <code>VeldaNoPlugin</code> for the RTSP transport protocol.
 *
 */
public class RTSPPlugin extends VeldaNoPlugin implements IStreamPublishSecurity, ApplicationContextAware {
	
	/**
	 * Package-private so that PluginScopeListener logs through the same logger.
	 */
	static Logger log = LoggerFactory.getLogger(RTSPPlugin.class);

	/**
	 * The name of RTSP plugin.
	 */
	public static final String NAME = "VeldaNo-RTSP-Plugin";

	/**
	 * Store editable listings here
	 */
	static ConcurrentMap<String, RTSPSideStream> sideStreams = new ConcurrentHashMap<String, RTSPSideStream>();
	
    // Mina handlers binding
    private NioSocketAcceptor acceptor;
    /**
     * These defaults are used unless the "minaConfig" bean overrides them during doStartProPlugin.
     * Changing them after the acceptor is bound does not affect it.
     */
    private int backlog = 32;
    private int sendBufferSize = 65536;
    private int receiveBufferSize = 65536;

    // Socket
    private boolean tcpNoDelay = true;

    /**
     * MINA reads this value in seconds.
     */
    private int readerIdleTime = 2;

    private int trafficClass = 24;
    
    private RTSPMinaIOHandler ioHandler;
    
    // traffic calc interval (secs)
    private int thoughputCalcInterval = 5;

    // number of io threads
    private int ioThreads = 8;
        
    /**
     * Build version information.
     */
	public static final String version = "@(#)1.1.4 - 0316 feature/rtcp-mux (on: 08.06.2017 12:57)@";

	/**
	 * Port to bind to.
	 */
	private int port;
	
	/**
	 * Store provided recording flag here; use by adapter for status messages of recording. 
	 * 
	 */
	private boolean recordingEnable;
	
	/**
	 * Obtains instance of <code>RTSPPlugin</code> from the <code>LicenseManager</code>.
	 * 
	 * @return RTSPPlugin if plugin is found.
	 */
	public static RTSPPlugin get() {
		return (RTSPPlugin) LicenseManager.getInstance().getPlugin(RTSPPlugin.NAME);
	}
	
	public static Server getRed5() {
		return LicenseManager.getInstance().getPlugin(RTSPPlugin.NAME).getServer();
	}
	
	public static ApplicationContext getRed5Context() {
		return ((RTSPPlugin)LicenseManager.getInstance().getPlugin(RTSPPlugin.NAME)).getContext();
	}
	
	/**
	 * Return port to bind to.
	 * @return port to bind to.
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Sets port to bind to.
	 * @param port to bind to.
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Returns the RTMP application <code>ApplicationContext</code>. Used as based
	 * context from which a child context is created inside the <code>FileSystemXmlApplicationContext</code>
	 * for RTSP.
	 * @return <code>ApplicationContext</code>
	 */
	public ApplicationContext getContext() {
		// After an RTSP-enabled start, this returns the "red5.common" bean rather than the context
		// that was present before startup.
		return context;
	}
	
	/**
	 * Sets validation flag; feature is flagged by expiration in the modules. 
	 * @param valid ...
	 */
	public void setValidatedLicense(String valid) {
		this.valid = valid;
		// ioHandler exists only after startup. Startup passes the stored value to the new handler,
		// so the flag reaches it whichever runs first.
		if(ioHandler != null) {
			ioHandler.setValidated(valid);
		}
	}
	
	/**
	 * Register application-level handler with the client to allow for publish listing creation/removal.
	 * 
	 * @throws IOException ..
	 */
	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		String buildVersion = getManifestValue("RTSPPlugin-Version");
		log.info("Starting RTSP plugin version {}", (buildVersion != null) ? buildVersion : version);

		// With a null context or RTSP disabled, nothing is bound and super.doStartProPlugin is
		// never called.
		if (context != null) {
			VeldaNoConfiguration config = (VeldaNoConfiguration) context.getBean("configuration");
			if(config.isRtsp()) {
				boolean recording = config.isEnableRecording();
				// Store recording setting
				log.info("Setting recording to enabled, {}", config.isEnableRecording());
				setRecordingEnable(recording);
				
				// Store the server.
				setServer(server);
				
				int rtspPort = config.getRtspPort();
				// A zero or negative configured port keeps the port already set.
				if(rtspPort > 0) {
					setPort(rtspPort);
				}
				
				// Set this app context.
				this.setApplicationContext(this.context);
				
				// When present, this bean replaces every MINA default declared on the fields.
				ProMinaConfiguration minaConfig = (ProMinaConfiguration) context.getBean("minaConfig");
				if(minaConfig != null) {
	                setBacklog(minaConfig.getAcceptorBacklog());
	                setIoThreads(minaConfig.getIoThreads());
	                setReaderIdleTime(minaConfig.getReaderIdleTime());
	                setReceiveBufferSize(minaConfig.getReceiveBufferSize());
	                setSendBufferSize(minaConfig.getSendBufferSize());
	                setTcpNoDelay(minaConfig.isTcpNoDelay());
	                setThoughputCalcInterval(minaConfig.getThoughputCalcInterval());
	                setTrafficClass(minaConfig.getTrafficClass());
				} else {
					log.info("Using default mina configuration");
				}
		
                log.info("RTSP plugin port {} recording enabled: {}", port, recording);
				
				// Set up RTSP specific handler
				RTSPHandler handler = new RTSPHandler();
				// Register specific components.
				this.context = (ApplicationContext) this.context.getBean("red5.common");
				
				// Register this plugin as publish security with the applications.
				registerApplicationSecurity();
				
				// Set up RTSP factory that creates RTSP side streams.
				ProStream.addSideStreamFactory(new RTSPSideStreamFactory());
				
				// Register status handler.
				StatusObjectService statusObjectService = (StatusObjectService) this.context.getBean("statusObjectService");
				// statusObjectService was looked up in the "red5.common" context that replaced
				// this.context above.
				handler.setStatusObjectService(statusObjectService);

				// Register server with handler.
				handler.setServer(server);
				
				// Start receiver
				// Mina setup
				ioHandler = new RTSPMinaIOHandler();
				
				// Pass validated flag.
				ioHandler.setValidated(valid);
				
                // build the protocol codec filter 
				ProtocolCodecFilter filter = new ProtocolCodecFilter(new RTSPCodecFactory());
				DefaultIoFilterChainBuilder builder = new DefaultIoFilterChainBuilder();
				// The codec filter comes first, so ioHandler receives decoded RTSP messages rather
				// than raw bytes.
				builder.addFirst("codecFilter", filter);
	
				// The I/O thread count is fixed here. Later calls to setIoThreads do not resize
				// this acceptor.
				acceptor = new NioSocketAcceptor(ioThreads);
				acceptor.setFilterChainBuilder(builder);
				// Unbinding closes the sessions that are already open.
				acceptor.setCloseOnDeactivation(true);
				acceptor.setBacklog(backlog);
				acceptor.setHandler(ioHandler);
				// Allows rebinding the port after a restart while earlier sockets are still
				// closing.
				acceptor.setReuseAddress(true);
		
				// set socket / session options
				SocketSessionConfig sessionConfig = acceptor.getSessionConfig();		
				sessionConfig.setReuseAddress(true);
				sessionConfig.setTcpNoDelay(tcpNoDelay);
				sessionConfig.setSendBufferSize(sendBufferSize);
				sessionConfig.setReceiveBufferSize(receiveBufferSize);
				// A single read never grows past the receive buffer size, for example 65536 bytes
				// by default.
				sessionConfig.setMaxReadBufferSize(receiveBufferSize);
				sessionConfig.setThroughputCalculationInterval(thoughputCalcInterval); // once every x seconds
				sessionConfig.setReaderIdleTime(readerIdleTime);
				// Keep-alive is off, so dead peers are noticed through the reader idle time
				// instead.
				sessionConfig.setKeepAlive(false);
				sessionConfig.setTrafficClass(trafficClass);
		
                log.info("Mina settings: ioThreads {}, backlog {},  tcpNoDelay {},  sendBufferSize {}, receiveBufferSize {}",
                        ioThreads, backlog, tcpNoDelay, sendBufferSize, receiveBufferSize);
	
				// If no port was ever set, port 0 binds to an ephemeral port. If the port is
				// taken, IOException propagates and the superclass is not started.
				acceptor.bind(new InetSocketAddress(port));
				
				// The superclass starts only after the bind has succeeded.
				super.doStartProPlugin(context);
			}
		}
	}

	/**
	 * Registers the RTSP application with this plugin.
	 */
	private void registerApplicationSecurity() {
		// The listener is added before existing scopes are walked, so an application created
		// during the walk is still covered. Such an application can reach both paths.
		PluginScopeListener listener = new PluginScopeListener(this, this);
		server.addListener(listener);
		Iterator<IGlobalScope> it = server.getGlobalScopes();
		while (it.hasNext()) {
			IGlobalScope gscope = it.next();
			Set<String> names = gscope.getBasicScopeNames(ScopeType.APPLICATION);
			log.debug("{} available applications found", names.size());
			for (String name : names) {
				log.info("Scope name {}", name);
				IScope scope = (IScope) gscope.getBasicScope(ScopeType.APPLICATION, name);
				if (scope != null) {
					MultiThreadedApplicationAdapter adapter = (MultiThreadedApplicationAdapter) scope.getHandler();
					if (adapter != null) {
						adapter.registerStreamPublishSecurity(this);
					}
				}
			}
		}
	}

	/**
	 * Unbind mina.
	 */
	@Override
	public void doStopProPlugin() throws Exception {
		log.info("Stop plugin");
		// The superclass is stopped before the socket is released. dispose(false) returns without
		// waiting for the I/O threads to end.
		super.doStopProPlugin();
		if (acceptor != null) {
			acceptor.unbind();
			acceptor.dispose(false);
		}	
	}

	/**
	 * Returns name of plugin.
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * Returns recording flag.
	 * @return boolean
	 */
	public boolean isRecordingEnable() {
		return recordingEnable;
	}

	/**
	 * Sets recording flag.
	 * @param recordingEnable
	 */
	public void setRecordingEnable(boolean recordingEnable) {
		this.recordingEnable = recordingEnable;
	}
	
	public void activateCluster() {
	}
	
	
	/**
	 * Stream being published by RTSP client. 
	 */
    @Override    
	public boolean isPublishAllowed(IScope scope, String name, String mode) {
		// Every publish is allowed here; the call only logs.
		log.debug("Publish started in scope: {} with name: {}", scope.getName(), name);
		return true;
	}
    
    /**
     * Add 'side stream' into plugin.
     * 
     * @param sideStream
     * @throws Exception
     */
	public void activateSideStream(RTSPSideStream sideStream) throws Exception {
		// A stream with the same id replaces the earlier one, and the earlier one gets no
		// onRemove. If onActivate throws, the stream stays in the map.
		sideStreams.put(sideStream.getId(), sideStream);
		sideStream.onActivate();
	}
	

	/**
	 * Remove 'side stream' from library.
	 * 
	 * @param sideStream
	 */
	public void removeListing(RTSPSideStream sideStream) {
		// Removal is by id, and onRemove runs on the instance held in the map. If no stream with
		// that id is held, nothing happens.
		RTSPSideStream rsideStream = sideStreams.remove(sideStream.getId());
		if(rsideStream != null) {
			rsideStream.onRemove();
		}
	}

	public int getBacklog() {
		return backlog;
	}

	public void setBacklog(int backlog) {
		this.backlog = backlog;
	}

	public int getSendBufferSize() {
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize) {
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize() {
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize) {
		this.receiveBufferSize = receiveBufferSize;
	}

	public boolean isTcpNoDelay() {
		return tcpNoDelay;
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
		this.tcpNoDelay = tcpNoDelay;
	}

	public int getReaderIdleTime() {
		return readerIdleTime;
	}

	public void setReaderIdleTime(int readerIdleTime) {
		this.readerIdleTime = readerIdleTime;
	}

	public int getTrafficClass() {
		return trafficClass;
	}

	public void setTrafficClass(int trafficClass) {
		this.trafficClass = trafficClass;
	}

	public int getThoughputCalcInterval() {
		return thoughputCalcInterval;
	}

	public void setThoughputCalcInterval(int thoughputCalcInterval) {
		this.thoughputCalcInterval = thoughputCalcInterval;
	}

	public int getIoThreads() {
		return ioThreads;
	}

	public void setIoThreads(int ioThreads) {
		this.ioThreads = ioThreads;
	}
	
	/**
	 * Convenience method to add task to plugin's pool.
	 * 
	 * @param r
	 */
	public static Future<?> submit(Runnable r) {
		// The task runs on the pool of whichever plugin is registered under NAME.
		return LicenseManager.getInstance().getPlugin(RTSPPlugin.NAME).submitTask(r);
	}

	/**
	 * Convenience method to add task to plugin's pool.
	 * 
	 * @param r
	 */
	public static Future<?> schedule(Runnable r, long initialDelay, long delay) {
		return LicenseManager.getInstance().getPlugin(RTSPPlugin.NAME).scheduleTask(r, initialDelay, delay);
	}
	
	/**
	 * Returns the pool execution queue size.
	 * @return int count of jobs in queue
	 */
	public static int getJobCount() {
		return LicenseManager.getInstance().getPlugin(RTSPPlugin.NAME).getThreadQueueSize();
	}
	
}

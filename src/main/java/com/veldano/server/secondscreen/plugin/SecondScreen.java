/*
 * Runs a MINA NIO socket server as a plugin. On start it reads the configuration bean from the
 * Spring context and returns early when the feature is off. Otherwise it wraps a
 * MultiScreenHandler in an IO handler, puts a protocol codec filter at the head of the filter
 * chain and binds the acceptor to the configured port. The static accessors fetch service beans
 * from the context saved during start, so start must run first with a non-null context. Stop
 * unbinds and disposes the acceptor when one exists.
 */
package com.veldano.server.secondscreen.plugin;

import com.veldano.activation.VeldaNoConfiguration;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.secondscreen.net.MultiScreeenMinaIOHandler;
import com.veldano.server.secondscreen.net.MultiScreenHandler;
import com.veldano.server.secondscreen.net.MultiscreenCodecFactory;
import com.veldano.server.secondscreen.session.IClientNotificationService;
import com.veldano.server.secondscreen.session.IDataManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.UUID;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class SecondScreen extends VeldaNoPlugin {
	/**
	 * Static, so all instances and the static accessors share the context from the latest start.
	 * Before any start it is null, and the getBean calls then throw NullPointerException.
	 */
	private static FileSystemXmlApplicationContext applicationContext;
	private static Logger log = Red5LoggerFactory.getLogger(SecondScreen.class);
	private static String registryId;

	@Override
	public void setValidatedLicense(String licensePassKey) {
		valid = licensePassKey;
	}

	
	/**
	 * Stays 0 when no context is given or the configured port is not positive; binding
	 * InetSocketAddress(0) lets the system pick a free port.
	 */
	private int port;
	
	private NioSocketAcceptor acceptor;
	private MultiScreeenMinaIOHandler ioHandler;

	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext applicationContext) throws IOException {
		
		log.info(StringDecryptor.decryptString(""), VeldaNoPlugin.getSecondScreenHandler());
		
		// Set before the feature check, so every start makes a new id, even when the server then
		// turns out to be disabled.
		registryId = UUID.randomUUID().toString();
		this.applicationContext = applicationContext;
		if (applicationContext != null) {
			VeldaNoConfiguration config = (VeldaNoConfiguration) applicationContext.getBean("configuration");
			// Returning here leaves acceptor as it was (null on a first start), so doStopProPlugin
			// then has nothing to unbind.
			if (!config.isSecondscreen()) {
				return;
			}
			// A zero or negative configured port leaves the current port value unchanged.
			if (config.getSecondScreenPort() > 0) {
				setPort(config.getSecondScreenPort());
			}
		}
	
		final MultiScreenHandler handler = new MultiScreenHandler();
		handler.setServer(server);
		
		//create our io handler and set our actual message handler
		ioHandler = new MultiScreeenMinaIOHandler();
		ioHandler.setHandler(handler);

		//codec which lets us determine each "packet" incoming and outgoing
		ProtocolCodecFilter filter = new ProtocolCodecFilter(new MultiscreenCodecFactory());
		
		//create a filter chain where we add our protocol and message codec
		DefaultIoFilterChainBuilder chain = new DefaultIoFilterChainBuilder();
		// Placed first so inbound bytes are decoded into messages before ioHandler sees them; on
		// the write path MINA runs filters in reverse, so this one encodes last.
		chain.addFirst(StringDecryptor.decryptString(""), filter);
	
		//create an acceptor and set its properties
		acceptor = new NioSocketAcceptor();
		
		//assign chain
		acceptor.setFilterChainBuilder(chain);
		
		//set ioHandler
		acceptor.setHandler(ioHandler);
		
		//allow reuse of ports
		acceptor.setReuseAddress(true);
	
		
		try {
			// A bind failure, such as a port already in use, is only logged: start still returns
			// normally and the acceptor stays unbound.
			acceptor.bind(new InetSocketAddress(port));
			
		} catch (IOException e) {
			log.warn(StringDecryptor.decryptString(""), e);
		}		
		
	}

	@Override
	public void doStopProPlugin() throws Exception {
		log.info(StringDecryptor.decryptString(""));
		if (acceptor != null){
			acceptor.unbind();
			// The false argument tells MINA not to wait for its I/O threads to finish.
			acceptor.dispose(false);
		}
	}

	@Override
	public String getName() {
		return StringDecryptor.decryptString("");
	}

	public static IDataManager getDataManager() {
		// The bean name is made inside this method, and decryptString keys its output on the
		// calling class and method, so moving this call into another method changes the name.
		return (IDataManager) applicationContext.getBean(StringDecryptor.decryptString(""));
	}

	public static String getServiceId() {
		return StringDecryptor.decryptString("");
	}

	public static IClientNotificationService getClientNotificationService() {
		return (IClientNotificationService) applicationContext.getBean(StringDecryptor.decryptString(""));
	}
	
	public static String getDefaultAppId(){
		return VeldaNoPlugin.getSecondScreenHandler();
	}
	

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void activateCluster() {
		// Notification service first, then data manager; both come from the saved context and need
		// a prior start.
		getClientNotificationService().activateCluster();
		getDataManager().activateCluster();
	}

	/**
	 * Returns the random id generated when the plugin starts.
	 */
    public static String getRegistryId(){
		return registryId;
	}
}

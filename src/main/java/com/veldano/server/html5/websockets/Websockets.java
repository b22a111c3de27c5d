/*
 * Plugin that, if started with a configuration whose websockets flag is set, builds a MINA NIO
 * acceptor with a websocket codec filter and an IO handler that passes traffic to a
 * WebsocketsHandler bound to the server, then binds it to the port. The string given to
 * setValidatedLicense reaches the IO handler both at start and on later calls. Stopping unbinds
 * the acceptor and closes the context. The context and server sit in static fields, so
 * getRed5Server returns whatever the last start stored.
 */
package com.veldano.server.html5.websockets;

import com.veldano.activation.VeldaNoConfiguration;
import com.veldano.plugin.VeldaNoPlugin;
import com.veldano.server.html5.websockets.net.WebsocketMinaIOHandler;
import com.veldano.server.html5.websockets.net.WebsocketsCodecFactory;
import com.veldano.server.html5.websockets.net.WebsocketsHandler;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.red5.server.Server;
import org.springframework.context.support.FileSystemXmlApplicationContext;

public class Websockets extends VeldaNoPlugin {

	/**
	 * This is decoded once at class load, seeded by the static initializer rather than by getName.
	 */
	public static final String NAME = StringCipher.decrypt("");

	private static FileSystemXmlApplicationContext appContext;

	private static Server red5Server;

	// mina acceptor
	private NioSocketAcceptor acceptor;

	private WebsocketsHandler wsHandler;
	
	private WebsocketMinaIOHandler ioHandler;
	
	// port to listen on
	private int port;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
	
	@Override
	public void setValidatedLicense(String valid) {
		this.valid = valid;
		// Before start the handler does not exist yet, and start passes the stored value on
		// itself.
		if (ioHandler != null) {
			ioHandler.setValidated(this.valid);
		}
	}	

	/** {@inheritDoc} */
	@Override
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		appContext = context;
		red5Server = server;
		// A null context skips the configuration check, so the acceptor starts on the current
		// port.
		if (context != null) {
			VeldaNoConfiguration config = (VeldaNoConfiguration) context.getBean("configuration");
			if (!config.isWebsockets()) {
				// Returning early leaves acceptor null, so stopping skips the unbind but still
				// closes the context.
				return;
			}
			// A port of zero or less keeps the current port.
			if (config.getWebsocketPort() > 0) {
				setPort(config.getWebsocketPort());
			}
		}
		wsHandler = new WebsocketsHandler();
		wsHandler.setServer(server);
		// create the io handler
		ioHandler = new WebsocketMinaIOHandler();
		ioHandler.setHandler(wsHandler);
		ioHandler.setValidated(this.valid);
		// build filter chain
		DefaultIoFilterChainBuilder filterChain = new DefaultIoFilterChainBuilder();
		filterChain.addFirst(StringCipher.decrypt(""), new ProtocolCodecFilter(new WebsocketsCodecFactory()));
		// create acceptor
		acceptor = new NioSocketAcceptor();
		// set filter chain
		acceptor.setFilterChainBuilder(filterChain);
		// set io handler
		acceptor.setHandler(ioHandler);
		// allow reuse
		acceptor.setReuseAddress(true);
		// bind to port
		acceptor.bind(new InetSocketAddress(port));
	}

	/** {@inheritDoc} */
	@Override
	public void doStopProPlugin() throws Exception {
		if (acceptor != null) {
			acceptor.unbind();
			// Passing false means dispose does not wait for the acceptor's threads to end.
			acceptor.dispose(false);
		}
		if (appContext != null) {
			// The context is stopped only if it is running, but it is closed in every case.
			if (appContext.isRunning()) {
				appContext.stop();
			}
			appContext.close();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void activateCluster() {
	}			
	
	/** {@inheritDoc} */
	@Override
	public String getName() {
		return StringCipher.decrypt("");
	}
	
	public static Server getRed5Server() {
		return red5Server;
	}	

}

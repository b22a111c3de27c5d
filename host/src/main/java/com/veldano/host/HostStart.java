package com.veldano.host;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.red5.server.ClientRegistry;
import org.red5.server.Context;
import org.red5.server.CoreHandler;
import org.red5.server.Server;
import org.red5.server.adapter.MultiThreadedApplicationAdapter;
import org.red5.server.api.plugin.IRed5Plugin;
import org.red5.server.service.flv.impl.FLVService;
import org.red5.server.service.mp3.impl.MP3Service;
import org.red5.server.service.mp4.impl.MP4Service;
import org.red5.server.api.scope.ScopeType;
import org.red5.server.plugin.PluginRegistry;
import org.red5.server.scope.GlobalScope;
import org.red5.server.scope.Scope;
import org.red5.server.scope.ScopeResolver;
import org.red5.server.scope.WebScope;
import org.red5.server.so.SharedObjectService;
import org.red5.server.stream.StreamableFileFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Host example: does the part of the media server's configuration (which is not served) that the plug-ins
 * need - the Server, the global scope, the application scope "live", the common context with the host beans
 * the plug-ins read - and starts each plug-in the way the host's PluginLauncher does.
 * The plug-ins read their own configuration (ports) from the file in -Dveldano.plugin.conf (default
 * conf/veldano-plugin.xml); the licence server address is -Dveldano.license.url.
 */
public class HostStart {

	/**
	 * Shared by every HostStart; only start reports through it.
	 */
	private static Logger log = LoggerFactory.getLogger(HostStart.class);

	/**
	 * The plug-ins to start, one line each.
	 */
	static final List<String> PLUGINS = Arrays.asList(
			"com.veldano.rtsp.plugin.RTSPPlugin",
			"com.veldano.server.secondscreen.plugin.SecondScreen",
			"com.veldano.server.html5.websockets.Websockets"
	);

	Server server;

	/**
	 * Parent of common. It holds only the "red5.common" singleton, so a lookup of that name from
	 * common or its children reaches it through the parent chain.
	 */
	final GenericApplicationContext root = new GenericApplicationContext();

	final GenericApplicationContext common = new GenericApplicationContext(root);

	final List<IRed5Plugin> plugins = new ArrayList<>();

	/**
	 * Shared-object scheduler. It is initialized before common is refreshed and shut down in stop.
	 */
	final ThreadPoolTaskScheduler soScheduler = new ThreadPoolTaskScheduler();

	MultiThreadedApplicationAdapter app;

	/**
	 * The latch is never counted down, so main blocks for good. The shutdown hook is then the only
	 * path to stop.
	 */
	public static void main(String[] args) throws Exception {
		HostStart host = new HostStart();
		host.start(args.length > 0 ? Arrays.asList(args) : PLUGINS);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		new CountDownLatch(1).await();
	}

	/**
	 * Order matters: every common bean is registered before common.refresh, and the plug-ins start
	 * before the "live" scope exists. If a plug-in fails, start throws and the plug-ins already
	 * started stay in plugins for stop.
	 */
	public void start(List<String> pluginClasses) throws Exception {
		// the application contexts take the common context as core (no red5.xml here)
		System.setProperty("red5.deployment.type", System.getProperty("red5.deployment.type", "embedded"));
		// common context with the host beans the plug-ins read
		root.getBeanFactory().registerSingleton("red5.common", common);
		// Root is refreshed first so it is active when its child common is refreshed.
		root.refresh();
		// Plug-ins look these beans up by name, so the names must stay as they are. Classes are
		// given by name and must be on the classpath, or common.refresh fails.
		bean("red5.server", "org.red5.server.Server", false);
		bean("statusObjectService", "org.red5.server.net.rtmp.status.StatusObjectService", false);
		bean("schedulingService", "org.red5.server.scheduling.JDKSchedulingService", false);
		bean("providerService", "org.red5.server.stream.ProviderService", false);
		bean("consumerService", "org.red5.server.stream.ConsumerService", false);
		bean("streamService", "org.red5.server.stream.StreamService", false);
		bean("rtmpConnManager", "com.veldano.server.stream.VeldaNoConnManager", false);
		// The stream beans are prototypes, so each getBean yields a new stream.
		bean("clientBroadcastStream", "com.veldano.override.ProStream", true);
		bean("playlistSubscriberStream", "org.red5.server.stream.PlaylistSubscriberStream", true);
		bean("sharedObjectService", "org.red5.server.so.SharedObjectService", false);
		// the readers of the applications' media files (.flv, .mp4, .mp3)
		StreamableFileFactory files = new StreamableFileFactory();
		files.setServices(new HashSet<>(Arrays.asList(new FLVService(), new MP4Service(), new MP3Service())));
		common.getBeanFactory().registerSingleton("streamableFileFactory", files);
		// The scheduler is initialized before SharedObjectService receives it.
		soScheduler.initialize();
		SharedObjectService.setScheduler(soScheduler);
		// A GenericApplicationContext refreshes only once. Every definition and singleton above
		// must be in place by now.
		common.refresh();
		server = (Server) common.getBean("red5.server");
		// global scope
		GlobalScope global = new GlobalScope();
		global.setServer(server);
		global.setName("default");
		global.setPersistenceClass("org.red5.server.persistence.RamPersistence");
		global.setContext(new Context(common, "/"));
		global.setHandler(new CoreHandler());
		// The global scope takes its name "default" before register. The mapping at the end of
		// start refers to it by that name.
		global.register();
		ScopeResolver resolver = new ScopeResolver();
		resolver.setGlobalScope(global);
		((Context) global.getContext()).setScopeResolver(resolver);
		// the plug-ins, as PluginLauncher starts them, before the application scope: their scope listener
		// attaches the stream security (QoSSecurityHandler) to it
		for (String className : pluginClasses) {
			// Needs a public no-argument constructor. A class that is not an IRed5Plugin fails
			// with ClassCastException.
			IRed5Plugin plugin = (IRed5Plugin) Class.forName(className).getDeclaredConstructor().newInstance();
			plugin.setApplicationContext(common);
			plugin.setServer(server);
			// It is registered before doStart, so PluginRegistry finds it by name while it starts.
			PluginRegistry.register(plugin);
			plugin.doStart();
			// Added only after doStart returns, so stop only stops plug-ins that started.
			plugins.add(plugin);
			// The port is shown only when the plug-in has a readable "port" bean property,
			// otherwise "-".
			BeanWrapperImpl properties = new BeanWrapperImpl(plugin);
			log.info("Plug-in {} started, port {}", className, properties.isReadableProperty("port") ? properties.getPropertyValue("port") : "-");
		}
		// application scope "live"
		GenericApplicationContext appContext = new GenericApplicationContext(common);
		// the applications' files lie in their folders (live/streams/...) under -Dveldano.app.root (default webapps)
		File appRoot = new File(System.getProperty("veldano.app.root", "webapps"));
		// Paths without a URL prefix resolve under appRoot, e.g. "live/streams/a.flv" becomes
		// webapps/live/streams/a.flv, relative to the working directory.
		appContext.setResourceLoader(new DefaultResourceLoader() {
			@Override
			protected Resource getResourceByPath(String path) {
				return new FileSystemResource(new File(appRoot, path));
			}
		});
		appContext.refresh();
		app = new MultiThreadedApplicationAdapter();
		// an application scope is a WebScope to the host's scope resolver
		WebScope live = new WebScope();
		live.setParent(global);
		live.setName("live");
		live.setServer(server);
		live.setContextPath("/live");
		// The trailing slash is kept as given: "/live/" here against the context path "/live".
		live.setContext(new Context(appContext, "/live/"));
		((Context) live.getContext()).setClientRegistry(new ClientRegistry());
		live.setHandler(app);
		// Added only after its context, handler and client registry are set.
		global.addChildScope(live);
		// Maps context path "live" on the host "" to the global scope named "default". That scope
		// must already be registered.
		server.addMapping("", "live", global.getName());
	}

	/**
	 * Each plug-in is unregistered even when its doStop throws. Common is closed before its parent
	 * root.
	 */
	public void stop() {
		for (IRed5Plugin plugin : plugins) {
			try {
				plugin.doStop();
			} catch (Exception e) {
				log.warn("Plug-in {} did not stop cleanly", plugin.getName(), e);
			}
			PluginRegistry.unregister(plugin);
		}
		plugins.clear();
		soScheduler.shutdown();
		common.close();
		root.close();
	}

	/**
	 * Singletons are created at common.refresh. Prototypes are created on each getBean.
	 */
	private void bean(String name, String className, boolean prototype) {
		BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(className);
		if (prototype) {
			builder.setScope("prototype");
		}
		common.registerBeanDefinition(name, builder.getBeanDefinition());
	}

}

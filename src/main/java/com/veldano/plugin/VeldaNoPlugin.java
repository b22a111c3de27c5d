package com.veldano.plugin;

import com.veldano.cluster.ClusterAgent;
import com.veldano.cluster.ClusterBootstrap$ClusterInstance;
import com.veldano.override.QoSSecurityHandler;
import com.veldano.server.util.StreamStatistics;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.jar.Manifest;

import org.red5.server.plugin.Red5Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;

/**
 * Base of the VeldaNo plug-ins. The host starts a plug-in (setApplicationContext, setServer,
 * PluginRegistry.register, doStart); doStart loads the plug-in's own context from the plug-in
 * configuration file and hands it to doStartProPlugin.
 */
public abstract class VeldaNoPlugin extends Red5Plugin {

	/**
	 * Class-wide logger for every plug-in subclass.
	 */
	public static Logger logger = LoggerFactory.getLogger(VeldaNoPlugin.class);

	/**
	 * A separate logger named after this class plus ".inspector", so inspector entries can be
	 * switched on without this class's debug output.
	 */
	private static Logger inspector = LoggerFactory.getLogger(VeldaNoPlugin.class.getName() + ".inspector");

	/**
	 * Location of the plug-in configuration file (beans configuration and minaConfig).
	 */
	public static final String CONFIG_PROPERTY = "veldano.plugin.conf";

	/**
	 * Used when the system property is unset. The relative path is resolved against the working
	 * directory.
	 */
	public static final String DEFAULT_CONFIG = "conf/veldano-plugin.xml";

	/**
	 * Publish and playback security the plug-ins register with the applications.
	 */
	static final QoSSecurityHandler security = new QoSSecurityHandler();

	/**
	 * Static and volatile: it is shared by all plug-in instances and read from other threads. It
	 * is set once any plug-in finishes doStart and is never cleared in doStop.
	 */
	private static volatile boolean ready;

	private static final int maxSOMessageSize = 64 * 1024;

	private static final long soMessageExpirationTime = 5000L;

	private static final String secondScreenHandler = "live";

	protected String valid;

	/**
	 * One core thread per available processor. doStop calls shutdownNow, so tasks still queued at
	 * that point are dropped.
	 */
	final ScheduledThreadPoolExecutor scheduledExecutor = new ScheduledThreadPoolExecutor(Runtime.getRuntime().availableProcessors());

	private FileSystemXmlApplicationContext pluginContext;

	private final ScopeSecurityListener scopeSecurityListener = new ScopeSecurityListener();

	public abstract void setValidatedLicense(String valid);

	public abstract void activateCluster();

	@Override
	public void doStart() throws Exception {
		// If loading the context throws, pluginContext stays null, doStartProPlugin is not called
		// and ready stays false.
		pluginContext = new FileSystemXmlApplicationContext(System.getProperty(CONFIG_PROPERTY, DEFAULT_CONFIG));
		doStartProPlugin(pluginContext);
		ready = true;
	}

	@Override
	public void doStop() throws Exception {
		// The executor is shut down and the context closed even if doStopProPlugin throws.
		try {
			doStopProPlugin();
		} finally {
			scheduledExecutor.shutdownNow();
			if (pluginContext != null) {
				pluginContext.close();
				pluginContext = null;
			}
		}
	}

	/**
	 * Attaches the stream security to the application scopes created from now on.
	 */
	public void doStartProPlugin(FileSystemXmlApplicationContext context) throws IOException {
		server.addListener(scopeSecurityListener);
	}

	public void doStopProPlugin() throws Exception {
		server.removeListener(scopeSecurityListener);
	}

	/**
	 * Returns a main attribute of the manifest of the jar that holds the plug-in class, or null.
	 */
	public String getManifestValue(String name) {
		// Resolved relative to the class's package. The connection is a JarURLConnection only when
		// the class is loaded from a jar, so a class read from a directory yields null.
		URL url = getClass().getResource(getClass().getSimpleName() + ".class");
		try {
			URLConnection conn = (url != null) ? url.openConnection() : null;
			if (conn instanceof JarURLConnection) {
				Manifest manifest = ((JarURLConnection) conn).getManifest();
				return (manifest != null) ? manifest.getMainAttributes().getValue(name) : null;
			}
		} catch (IOException e) {
			logger.warn("Manifest of {} not readable", getClass().getName(), e);
		}
		return null;
	}

	public Future<?> submitTask(Runnable task) {
		return scheduledExecutor.submit(task);
	}

	/**
	 * Runs the command every period seconds after initialDelay seconds.
	 */
	public Future<?> scheduleTask(Runnable command, long initialDelay, long period) {
		try {
			return new DelayedScheduler(this, initialDelay, command, period).schedule();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Counts tasks waiting in the queue, including scheduled ones not yet due; running tasks are
	 * not counted.
	 */
	public int getThreadQueueSize() {
		return scheduledExecutor.getQueue().size();
	}

	/**
	 * The plug-in's own context holds the stream statistics.
	 */
	public boolean isStreamStatistics() {
		// False before doStart, after doStop, or when the context defines no StreamStatistics
		// bean.
		return pluginContext != null && pluginContext.getBeanNamesForType(StreamStatistics.class).length > 0;
	}

	/**
	 * Returns a bean of the plug-in's own context.
	 */
	public Object getBean(String name) {
		// Throws NullPointerException before doStart and after doStop, because pluginContext is
		// null then.
		return pluginContext.getBean(name);
	}

	public IPluginService getService(String name) {
		return (IPluginService) getBean(name);
	}

	public String getProperty(String key, String defaultValue) {
		return pluginContext.getEnvironment().getProperty(key, defaultValue);
	}

	/**
	 * A plug-in has started.
	 */
	public static boolean isReady() {
		return ready;
	}

	public static boolean isWritingToInspector() {
		return inspector.isDebugEnabled();
	}

	public static void writeToInspector(String entry) {
		inspector.debug(entry);
	}

	public static String getSecondScreenHandler() {
		return secondScreenHandler;
	}

	public static boolean isCluster() {
		return getCluster() != null;
	}

	public static ClusterAgent getCluster() {
		// clustering is on exactly when this delegate is non-null, which is what isCluster tests.
		return ClusterBootstrap$ClusterInstance.instance.getDelegate();
	}

	public static int getMaxSOMessageSize() {
		return maxSOMessageSize;
	}

	public static long getSOMessageExpirationTime() {
		return soMessageExpirationTime;
	}

	/**
	 * Heap usage of this process.
	 */
	public static Object ResourceCall() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
	}

}

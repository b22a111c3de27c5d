/*
 * Starts a native processing setup in two steps. It first loads a named class and calls two of its
 * static methods by reflection, one taking the nativeDev flag and one taking no arguments; any
 * failure there is logged and the second step still runs. It then builds a ProcessLoader from
 * pathKey on a single worker thread and hands it to each registered MediaProcessor listener. The
 * caller waits at most one second for that. nativeDev is static, so setNativeDev must run before
 * ignite for the flag to be passed on.
 */
package com.veldano.override.cauldron;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CauldronFireStarter {

	// logger
	private static Logger logger = LoggerFactory.getLogger(CauldronFireStarter.class);

	/**
	 * Written by the instance setter and read by the static ignite, so one value is shared by
	 * every instance.
	 */
	public static boolean nativeDev;

	public static void ignite(String className, String postfix, String pathKey) {
		Class<?> service = null;
		Method nativeDevMethod = null;
		Method noArgMethod = null;
		try {
			// load the class by name
			service = Class.forName(className);
			// static method taking the nativeDev flag
			nativeDevMethod = service.getMethod(VideoProcessData$PreprocessorLoader.decode(""), boolean.class);
			// invoke with the current flag
			nativeDevMethod.invoke(null, nativeDev);
			logger.info(VideoProcessData$PreprocessorLoader.decode(""));
			// static method without arguments
			noArgMethod = service.getMethod(VideoProcessData$PreprocessorLoader.decode(""));
			// invoke the method
			noArgMethod.invoke(null);
		} catch (Throwable t) {
			// Catching Throwable covers a missing class or method and errors thrown inside the
			// invoked methods.
			logger.error(VideoProcessData$PreprocessorLoader.decode(""), t);
		}
		// submit initializer
		ExecutorService initializer = Executors.newFixedThreadPool(1);
		// start the process
		Future<?> snd = initializer.submit(() -> {
		// new process loader
		IProcess loader = null;
		// instance new loader
		try {
			// Checked failures while building the loader are logged here and the listeners are not
			// notified.
			loader = new ProcessLoader(pathKey);
			// notify the listeners
			notifyListeners(loader);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | NoSuchMethodException
				| SecurityException e) {
			logger.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
		}
	});
		// wait at most 1000 milliseconds for the loader
		try {
			// On timeout the task is not cancelled and may still finish and notify the listeners
			// later.
			snd.get(1000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			
		} catch (ExecutionException e) {
			logger.error(VideoProcessData$PreprocessorLoader.decode(""), e);
		} catch (TimeoutException e) {
			logger.error(VideoProcessData$PreprocessorLoader.decode(""), e);
		}
		// shutdown accepts no new work but lets a running task complete, after which the thread
		// ends.
		initializer.shutdown();
	}

	private static void notifyListeners(IProcess proc) {
		logger.info(VideoProcessData$PreprocessorLoader.decode(""));
		try {
			// An exception from one hook ends the loop, so later hooks are not notified.
			for (MediaProcessorAware hook : (List<MediaProcessorAware>) MediaProcessor.listeners) {
				hook.cauldronLibStarted(proc);
			}
		} catch (Exception e) {
			logger.warn(VideoProcessData$PreprocessorLoader.decode(""), e);
		}
	}

	public void setNativeDev(boolean dev) {
		logger.info(VideoProcessData$PreprocessorLoader.decode(""), dev);
		nativeDev = dev;
	}

}

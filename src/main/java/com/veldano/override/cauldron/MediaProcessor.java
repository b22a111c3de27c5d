/*
 * One static thread-safe list that listeners are added to and read from; its raw type means
 * entries are not type-checked.
 */
package com.veldano.override.cauldron;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of {@link MediaProcessorAware} listeners.
 */
public class MediaProcessor {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static final List listeners = new CopyOnWriteArrayList();

}

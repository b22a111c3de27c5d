package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives the quality level of a stream; every resolver registers itself in {@link #levelResolvers}.
 */
public interface ProfileLevelResolver {

	/**
	 * Interface fields are static, so this is one list shared by every resolver.
	 */
	List<ProfileLevelResolver> levelResolvers = new CopyOnWriteArrayList<>();

	int getLevel(String contextPath, String streamName);

}

package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Looks up the provision of a stream; every index registers itself in {@link #providers}.
 */
public interface ProvisionIndex {

	/**
	 * Interface fields are static, so this is one list shared by every index.
	 */
	List<ProvisionIndex> providers = new CopyOnWriteArrayList<>();

	Provision resolveProvision(String contextPath, String streamName);

	Provision getProvisionForNode(String node, int nodeGroupLma, String guid, String contextPath);

	Provision getProvisionForPublisher(String contextPath, String streamName);

}

package com.veldano.cluster.streams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.red5.server.api.IConnection;

/**
 * Gives the restriction that applies to a connection; every evaluator registers itself in {@link #restrictions}.
 */
public interface RestrictorEval {

	/**
	 * Interface fields are static, so this is one list shared by every evaluator.
	 */
	List<RestrictorEval> restrictions = new CopyOnWriteArrayList<>();

	String getRestriction(IConnection connection);

}

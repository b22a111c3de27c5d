/*
 * Exposes one BMRegistryInfo value through a single getter.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

public interface ISecondScreenSessionAttributeStore {
	public BMRegistryInfo getBMRegistryInfo();
}

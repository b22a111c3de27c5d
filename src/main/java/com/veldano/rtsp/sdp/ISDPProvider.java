/*
 * Registration interface for adding and removing ISDPConsumer callbacks that receive session
 * descriptions.
 */
package com.veldano.rtsp.sdp;

public interface ISDPProvider {

	public void addConsumer(ISDPConsumer consumer);

	public void removeConsumer(ISDPConsumer consumer);

}

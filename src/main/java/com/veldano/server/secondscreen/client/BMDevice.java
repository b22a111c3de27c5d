/*
 * Contract every connected client device implements: identity and addressing accessors, liveness
 * and connection-time bookkeeping, a visibility flag, and hooks for sending, receiving,
 * acknowledging and tearing down. It extends BMExternalisable, so implementations also read and
 * write themselves on a BMStream.
 */
package com.veldano.server.secondscreen.client;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.object.AckPacket;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.PingMessage;

import org.apache.mina.core.future.WriteFuture;

public interface BMDevice extends BMExternalisable {

	/**
	 * The getter returns double while setAlive takes a long.
	 */
	public double getAlive();
	
	public void setAlive(long time);
	
	public double getConnectionTime();
	
	public void setConnectionTime(double time);
	
	public boolean getVisible();
	
	public void setVisible(boolean visible);
	
	public BMAddress getAddress();
	
	public void setAddress(BMAddress address);

	public String getLocalIpAddress();
	
	public String getDeviceId();

	public String getDeviceName();
	
	public String getDomain();
	
	public void setDomain(String domain);

	public void setLocalIpAddress(String localIpAddress);
	
	public BMDeviceType getDeviceType();

	public void connectDevice(BMDevice device);

	/**
	 * In AbstractDevice this also stamps the sender and a timestamp onto the packet as a side
	 * effect.
	 */
	public boolean canSend(BMPacket packet);

	public void processPacket(BMPacket packet);

	public void dispose();

	public void sendPing(PingMessage message);

	public void sendAck(AckPacket packet);
	
	public WriteFuture writeToSession(BMPacket packet);
	
	public void stop();
}

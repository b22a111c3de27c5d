/*
 * Declares the record a device registry keeps for each device: its kind and name, application,
 * addresses and two ports, creation time, slot and player counts, domain, id, registry and
 * visibility. It extends Serializable, so implementations can be serialized. isValid and isHost
 * have no matching setters.
 */
package com.veldano.server.secondscreen.client;

import java.io.Serializable;

/**
 * A device as kept by the device registry.
 */
public interface IDevice extends Serializable {

	public String getType();

	public void setType(String type);

	public String getName();

	public void setName(String name);

	public String getApplicationId();

	public void setApplicationId(String applicationId);

	public String getLocalAddress();

	public void setLocalAddress(String localAddress);

	public int getUnreliablePort();

	public void setUnreliablePort(int unreliablePort);

	public int getReliablePort();

	public void setReliablePort(int reliablePort);

	public long getCreated();

	public void setCreated(long created);

	/**
	 * The slot and player setters take boxed Short values, while their getters return primitive
	 * short.
	 */
	public short getSlotId();

	public void setSlotId(Short slotId);

	public short getCurrentPlayers();

	public void setCurrentPlayers(Short currentPlayers);

	public short getMaxPlayers();

	public void setMaxPlayers(Short maxPlayers);

	public String getDomain();

	public void setDomain(String domain);

	public boolean isValid();

	public boolean isHost();

	public String getDeviceId();

	public void setDeviceId(String deviceId);

	public String getAddress();

	public void setAddress(String address);

	public String getRegistry();

	public void setRegistry(String registry);

	public void setVisible(boolean visible);

	public boolean getVisible();

}

package com.veldano.server.secondscreen.client;

import com.veldano.server.secondscreen.io.BMStream$BMPacket;

/**
 * A single device
 */
public class Device implements IDevice {
	private static final long serialVersionUID = -4069919587669434619L;
	/**
	 * Type of device / logical mapping
	 */
	protected String type;
	/**
	 * Name of device
	 */
	protected String name;
	/**
	 * Identifier of application
	 */
	protected String applicationId = BMStream$BMPacket.decryptString("");
	/**
	 * Local address
	 */
	protected String localAddress = "";
	/**
	 * Unreliable port number, if applicable
	 */
	protected int unreliablePort = 0;
	/**
	 * Reliable port number, if applicable
	 */
	protected int reliablePort = 0;
	/**
	 * Creation timestamp
	 */
	protected long created = System.currentTimeMillis();

	/**
	 * Slot index when in a multiplayer game
	 */
	protected short slotId = 0;

	/**
	 * Number of slots filled
	 */
	protected short currentPlayers = 0;

	/**
	 * Maximum number of slots allowed
	 */
	protected short maxPlayers = 0;

	private String domain = BMStream$BMPacket.decryptString("");

	private boolean visible = true;

	private String registry;

	private String address = BMStream$BMPacket.decryptString("");
	
	private String deviceId;

	/**
	 * @return the type
	 */
	@Override
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	@Override
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the name
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the applicationId
	 */
	@Override
	public String getApplicationId() {
		return applicationId;
	}

	/**
	 * @param applicationId
	 *            the applicationId to set
	 */
	@Override
	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * @return the localAddress
	 */
	@Override
	public String getLocalAddress() {
		return localAddress;
	}

	/**
	 * @param localAddress
	 *            the localAddress to set
	 */
	@Override
	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	/**
	 * @return the unreliablePort
	 */
	@Override
	public int getUnreliablePort() {
		return unreliablePort;
	}

	/**
	 * @param unreliablePort
	 *            the unreliablePort to set
	 */
	@Override
	public void setUnreliablePort(int unreliablePort) {
		this.unreliablePort = unreliablePort;
	}

	/**
	 * @return the reliablePort
	 */
	@Override
	public int getReliablePort() {
		return reliablePort;
	}

	/**
	 * @param reliablePort
	 *            the reliablePort to set
	 */
	@Override
	public void setReliablePort(int reliablePort) {
		this.reliablePort = reliablePort;
	}

	/**
	 * @return the created
	 */
	@Override
	public long getCreated() {
		return created;
	}

	/**
	 * @param created
	 *            the created to set
	 */
	@Override
	public void setCreated(long created) {
		this.created = created;
	}

	/**
	 * @return the slotId
	 */
	@Override
	public short getSlotId() {
		return slotId;
	}

	/**
	 * @param slotId
	 *            the slotId to set
	 */
	@Override
	public void setSlotId(Short slotId) {
		if (slotId != null)
			this.slotId = slotId;
		else
			this.slotId = 0;
	}

	/**
	 * @return the currentPlayers
	 */
	@Override
	public short getCurrentPlayers() {
		return currentPlayers;
	}

	/**
	 * @param currentPlayers
	 *            the currentPlayers to set
	 */
	@Override
	public void setCurrentPlayers(Short currentPlayers) {
		if (currentPlayers != null)
			this.currentPlayers = currentPlayers;
		else
			this.currentPlayers = 0;
	}

	/**
	 * @return the maxPlayers
	 */
	@Override
	public short getMaxPlayers() {
		return maxPlayers;
	}

	/**
	 * @param maxPlayers
	 *            the maxPlayers to set
	 */
	@Override
	public void setMaxPlayers(Short maxPlayers) {
		if (maxPlayers != null)
			this.maxPlayers = maxPlayers;
		else
			this.maxPlayers = 0;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	/**
	 * Validates this device
	 */
	@Override
	public boolean isValid() {
		if (this.type == null || this.getDeviceId() == null
				|| localAddress == null || BMStream$BMPacket.decryptString("").equals(localAddress)) {
			return false;
		}
		return true;
	}

	/**
	 * Are we the host when gaming multiplayer (only)
	 */
	@Override
	public boolean isHost() {
		return slotId > 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((getDeviceId() == null) ? 0 : getDeviceId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Device)) {
			if (!obj.getClass().isAssignableFrom(IDevice.class))
				return false;
		}
		IDevice other = (IDevice) obj;
		if (getDeviceId() == null) {
			if (other.getDeviceId() != null)
				return false;
		} else if (!getDeviceId().equals(other.getDeviceId()))
			return false;
		return true;
	}

	/**
	 * @return the deviceId
	 */
	@Override
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 */
	@Override
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @return the address
	 */
	@Override
	public String getAddress() {
		return address;
	}

	/**
	 * @param address
	 *            the address to set
	 */
	@Override
	public void setAddress(String address) {
		this.address = address;
	}

	/**
	 * @return the registry
	 */
	@Override
	public String getRegistry() {
		return registry;
	}

	/**
	 * @param registry
	 *            the registry to set
	 */
	@Override
	public void setRegistry(String registry) {
		this.registry = registry;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	@Override
	public boolean getVisible() {
		return this.visible;
	}
	
}

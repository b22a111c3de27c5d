package com.veldano.server.secondscreen.client;

/**
 * Kind of device on the wire. The wire code of each kind is its position in this list.
 */
public enum BMDeviceType {

	/**
	 * Add new kinds only at the end, because the wire code is the ordinal and reordering would
	 * change every code.
	 */
	SERVER, ANDROID, IPHONE, FLASH, WEBSOCKET, UNITY, PALM, NATIVE;

	/**
	 * @param type wire code
	 * @return the device type for the code, null if there is none
	 */
	public static BMDeviceType getType(int type) {
		for (BMDeviceType t : values()) {
			if (t.getDeviceType() == type) {
				return t;
			}
		}
		return null;
	}

	public int getDeviceType() {
		return ordinal();
	}

	public String getStringId() {
		return name();
	}

}

/*
 * A serializable record of a numbered slot, with the device id, network and registrar attached to
 * it. Entries are ordered by slot number alone. The constructors set a growing prefix of these
 * fields, and any field not passed in keeps its initial value.
 */
package com.veldano.server.secondscreen.session;

import java.io.Serializable;

public class SlotEntry implements Serializable, Comparable<SlotEntry> {

	private static final long serialVersionUID = -6185698453408661400L;
	private String deviceId = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
	private String network = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
	private String registrar = ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("");
	private short slot = 0;
	
	public SlotEntry() {
		
	}
	
	public SlotEntry(short slot, String network) {
		this.slot = slot;
		this.network = network;
	}
	
	public SlotEntry(short slot, String network, String deviceId) {
		this.slot = slot;
		this.network = network;
		this.deviceId = deviceId;
		this.slot = slot;
	}

	public SlotEntry(short slot, String network, String deviceId, String registrar) {
		this.slot = slot;
		this.network = network;
		this.deviceId = deviceId;
		this.registrar = registrar;
	}
	
	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getNetwork() {
		return network;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public short getSlot() {
		return slot;
	}

	public String getRegistrar() {
		return registrar;
	}

	public void setRegistrar(String registrar) {
		this.registrar = registrar;
	}

	@Override
	public String toString() {
		// Joins slot, device id, network and registrar between fixed text pieces.
		return DataManagerStrings.decrypt("")+
			slot +DataManagerStrings.decrypt("")+
			deviceId +  DataManagerStrings.decrypt("") + network + DataManagerStrings.decrypt("") + registrar + DataManagerStrings.decrypt("");
	}

	/**
	 * Compares slot numbers only, so two entries with the same slot but different devices compare
	 * as 0. A sorted set keeps just one of them, and a sorted map treats them as the same key.
	 */
	@Override
	public int compareTo(SlotEntry o) {
		if(getSlot() > o.getSlot())return 1;
		if(getSlot() < o.getSlot())return -1;
		return 0;
	}

	/**
	 * Changing the slot of an entry that is already in a sorted collection leaves it at its old
	 * place in that collection's order.
	 */
	public void setSlot(short i) {
		this.slot = i;
	}


}

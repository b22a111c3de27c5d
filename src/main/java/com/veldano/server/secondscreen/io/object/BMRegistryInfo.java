/*
 * Describes one device's registration for an app: the device, its address, the app id, a slot id
 * and, for hosts only, current and maximum player counts. Two entries are equal when both have
 * devices with equal device ids. On the wire the order is device, address, app id and slot id,
 * then the two player counts only when slotId is above zero, so reader and writer stay aligned
 * through isHost. Reading and writing both attach the address to the device, and remoteAddress is
 * not serialized.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

@SuppressWarnings("serial")
public class BMRegistryInfo implements BMExternalisable, Serializable {

	private static final long SERIAL_VERSION = -8340273525266610295L;
	private static final short CLASS_ID = 19;

	private BMDevice device;
	private BMAddress deviceAddress;
	private String appId;
	private short slotId;
	private short currentPlayers;
	private short maxPlayers;
	
	private String remoteAddress;

	@Override
	public boolean equals(Object obj){
		if(obj != null && obj instanceof BMRegistryInfo && 
			((BMRegistryInfo)obj).device != null && device != null){
			if(((BMRegistryInfo)obj).device.getDeviceId().equals(this.device.getDeviceId())){
				return true;
			}
		}
			
		// Reached when either device is null or the ids differ, and it falls back to Object
		// identity.
		return super.equals(obj);
	}
	
	public BMDevice getDevice() {
		return device;
	}

	public void setDevice(BMDevice device) {
		this.device = device;
	}

	public BMAddress getDeviceAddress() {
		return deviceAddress;
	}

	public void setDeviceAddress(BMAddress deviceAddress) {
		this.deviceAddress = deviceAddress;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public short getSlotId() {
		return slotId;
	}

	public void setSlotId(short slotId) {
		this.slotId = slotId;
	}

	public short getCurrentPlayers() {
		return currentPlayers;
	}

	public void setCurrentPlayers(short currentPlayers) {
		this.currentPlayers = currentPlayers;
	}

	public short getMaxPlayers() {
		return maxPlayers;
	}

	public void setMaxPlayers(short maxPlayers) {
		this.maxPlayers = maxPlayers;
	}
	
	public boolean isHost(){
		// Zero and negative slot ids mean non-host; the player counts are then neither written nor
		// read, and a fresh instance keeps 0 for both.
		return slotId > 0;
	}

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		device = (BMDevice) in.readObject();
		deviceAddress = (BMAddress) in.readObject();
		// Device must be non-null here; this links the read address into the device so it is also
		// reachable through it.
		device.setAddress(deviceAddress);
		appId = in.readUTF();
		slotId = in.readShort();
		if(isHost()){
			currentPlayers = in.readShort();
			maxPlayers = in.readShort();
		}
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeObject(device);
		out.writeObject(deviceAddress);
		// Device must be non-null; the local device gets the same address link that readExternal
		// makes on the other side.
		device.setAddress(deviceAddress);
		out.writeUTF(appId);
		out.writeShort(slotId);
		if(isHost()){
			out.writeShort(currentPlayers);
			out.writeShort(maxPlayers);
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(BMArrayStrings.decrypt(""));
		sb.append(device);
		sb.append(BMArrayStrings.decrypt(""));
		sb.append(deviceAddress);
		sb.append(BMArrayStrings.decrypt(""));
		sb.append(appId);
		sb.append(BMArrayStrings.decrypt(""));
		sb.append(slotId);
		sb.append(BMArrayStrings.decrypt(""));
		sb.append(currentPlayers);
		sb.append(BMArrayStrings.decrypt(""));
		sb.append(maxPlayers);
		sb.append(BMArrayStrings.decrypt(""));
		return sb.toString();
	}

	public String getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(String remoteAddress) throws Exception {
		// Each of these two substring checks rejects the address with a plain Exception, and the
		// second puts the address in the message; the field is set only when both pass.
		if(remoteAddress.indexOf(BMInvokeStrings.decodeString("")) > -1) 
			throw new Exception();
		
		if(remoteAddress.indexOf(BMInvokeStrings.decodeString("")) > -1) 
			throw new Exception(remoteAddress);
		
		this.remoteAddress = remoteAddress;
	}
	

}

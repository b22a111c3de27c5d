/*
 * Declares, without implementing, operations over a collection of IDevice objects, per-device
 * SlotEntry lists and remote-host BMRegistryInfo entries grouped under String keys. Lookups return
 * sets, lists or single devices, and several adders and updaters return a boolean.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IDataManager {
	public String getRegistryId();
	
	public Set<IDevice> getDevicesByNetwork(final String networkId, final String networkType);
	public boolean updateHostDevice(final Device device, final boolean allowMerge);
	public IDevice getDeviceByDeviceId(final String networkType, final boolean isPhone);
	public void removeDeviceById(final String path, final String deviceId);
	public boolean addDevice(final IDevice device, final boolean isLocal, final boolean networkChange);
	public void updateHostDevice(final IDevice device, final boolean process);
	public short checkSlotId(final BMRegistryInfo entry, final String slotId);
	public void clearSlotId(final String deviceId, final String userId);
	public List<SlotEntry> getSlots(final String deviceId);
	public List<IDevice> getAllDevices();
	
	// cluster interaction
	public void activateCluster();
	public void addRemoteHost(final BMRegistryInfo regInfo);
	public Map<String, List<BMRegistryInfo>> getRemoteHosts();
	
}

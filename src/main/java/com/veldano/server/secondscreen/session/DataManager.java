/*
 * Keeps device, slot and remote host records in concurrent in-memory maps and answers lookups on
 * them. Devices are indexed by id and by the address they connect from; a private address is
 * replaced by a key from DataManagerStrings before it is used as a map key. getSlots creates a
 * table of 64 slots for a network on first use. checkSlotId and addRemoteHost hand out slots from
 * that table, and clearSlotId frees them, dropping a network's table once no device holds a slot
 * in it. A device must go through addDevice before getDeviceByDeviceId, updateHostDevice(IDevice)
 * or getAllDevices can see it.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.IDevice;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.net.NetworkUtil;
import com.veldano.server.secondscreen.plugin.SecondScreen;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.red5.logging.Red5LoggerFactory;
import org.slf4j.Logger;

/**
 * The DataManager keeps the device, slot and remote host records in memory
 * and makes them available at a single point.
 */
public class DataManager implements IDataManager {

  protected static Logger log = Red5LoggerFactory.getLogger(DataManager.class);

  /**
   * Written as registrar into every slot entry that getSlots creates; activateCluster replaces it
   * later.
   */
  private String registryId = DataManagerStrings.decrypt("");

  // globals this could be configured
  private int registrationPeriod = Integer.MAX_VALUE;

  // concurrent collections
  private Map<String, Set<IDevice>> devicesByNetwork = new ConcurrentHashMap<String, Set<IDevice>>();

  /**
   * Primary index read by getDeviceByDeviceId, updateHostDevice(IDevice) and getAllDevices;
   * addDevice replaces any record already stored under the same id.
   */
  private Map<String, IDevice> devicesById = new ConcurrentHashMap<String, IDevice>();

  /**
   * Per network key, the list built by getSlots with slots numbered 1 to 64 in order; an empty
   * device id marks a free slot.
   */
  private Map<String, List<SlotEntry>> slotsByNetwork = new ConcurrentHashMap<String, List<SlotEntry>>();

  /**
   * Registry infos grouped by remote address; addRemoteHost refreshes an entry with the same
   * device id instead of adding a second one.
   */
  private Map<String, List<BMRegistryInfo>> remoteHosts = new ConcurrentHashMap<String, List<BMRegistryInfo>>();

  public DataManager() {
  }

  @Override
  public Map<String, List<BMRegistryInfo>> getRemoteHosts() {
    // Returns the live map itself, so changes a caller makes to it or its lists change the stored
    // records.
    return remoteHosts;
  }

  @Override
  public String getRegistryId() {
    return registryId;
  }

  @Override
  public Set<IDevice> getDevicesByNetwork(String localAddress,
      String network) {
    // A new set is filled and returned, so callers can change the result without touching the
    // index; an unknown key gives an empty set.
    Set<IDevice> networkResults = new HashSet<IDevice>();
    // hack to local addresses
    if (NetworkUtil.isPrivate(localAddress)) {
      localAddress = DataManagerStrings.decrypt("");
      log.debug(DataManagerStrings.decrypt("")
          +localAddress);
    }
    // just localAddress
    if (devicesByNetwork.containsKey(localAddress)) {
      networkResults.addAll(devicesByNetwork.get(localAddress));
    }
    return networkResults;
  }

  /**
   * Check if device has already been registered on the network of its
   * address
   * 
   * @param device
   *          Device
   * 
   * @return true or false
   */
  @Override
  public boolean updateHostDevice(Device device, boolean force) {
    // Gives true only when the group for the device's address, after the private-address
    // replacement, already holds a device with the same id; nothing is changed.
    String localAddress = device.getAddress();
    // hack to local addresses
    if (NetworkUtil.isPrivate(localAddress)) {
      localAddress = DataManagerStrings.decrypt("");
      log.debug(DataManagerStrings.decrypt("")
          +localAddress);
    }
    // do nothing
    if (!devicesByNetwork.containsKey(localAddress)) {
      return false;
    }
    Set<IDevice> networkDevices = devicesByNetwork.get(localAddress);
    for (IDevice d : networkDevices) {
      if (d.getDeviceId().equals(device.getDeviceId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Obtain a device record by deviceId
   * 
   * @param deviceId
   * @return IDevice
   */
   @Override
  public IDevice getDeviceByDeviceId(String deviceId, boolean includeRemote) {
    // Only the id index is consulted; an unknown id gives null.
    if (devicesById.containsKey(deviceId)) {
      return devicesById.get(deviceId);
    }
    return null;
  }

  /**
   * Remove a device record by deviceID
   * 
   * @param deviceId
   */
  @Override
  public void removeDeviceById(String deviceId, String remoteAddress) {
    // Clears the id from the id index, the network group and the remote host group; the last two
    // are found through remoteAddress, so a different address leaves those entries in place.
    devicesById.remove(deviceId);

    // hack to localAddress
    if (NetworkUtil.isPrivate(remoteAddress)) {
      remoteAddress = DataManagerStrings.decrypt("");
    }

    if (devicesByNetwork.containsKey(remoteAddress)) {
      // Matches are gathered first and removed in one removeAll afterwards, and its result decides
      // whether the removal is logged.
      Set<IDevice> clearedDevice = new HashSet<IDevice>();

      Set<IDevice> deviceSet = devicesByNetwork.get(remoteAddress);

      for (IDevice d2 : deviceSet) {
        if (deviceId.equals(d2.getDeviceId())) {
          clearedDevice.add(d2);
        }
      }

      if (deviceSet.removeAll(clearedDevice)) {
        log.debug(DataManagerStrings.decrypt(""), deviceId, remoteAddress);
      }
    }

    // remove from remote hosts as well
    if (remoteHosts.containsKey(remoteAddress)) {
      log.debug(DataManagerStrings.decrypt(""), remoteAddress);
      // If several entries carry the id, the last one found is the one removed.
      BMRegistryInfo foundit = null;
      for (BMRegistryInfo info : remoteHosts.get(remoteAddress)) {
        if (info.getDevice().getDeviceId().equals(deviceId)) {
          log.debug(DataManagerStrings.decrypt(""), deviceId);
          foundit = info;
        }
      }

      if (foundit != null) {
        log.debug(DataManagerStrings.decrypt(""), remoteHosts.get(remoteAddress).size());
        remoteHosts.get(remoteAddress).remove(foundit);
        log.debug(DataManagerStrings.decrypt(""), remoteHosts.get(remoteAddress).size());
      }

      // Runs even when nothing matched, so an empty group is dropped as well.
      if (remoteHosts.get(remoteAddress).size() == 0) {
        log.debug(DataManagerStrings.decrypt(""), remoteAddress);
        remoteHosts.remove(remoteAddress);
      }
    }


  }

  @Override
  public boolean addDevice(IDevice device, boolean snapshot, boolean createIfNotExists) {
    if (device == null) {
      log.debug(DataManagerStrings.decrypt(""));
    }

    // The device is stored in the id index before it joins its network group.
    devicesById.put(device.getDeviceId(), device);
    String remoteAddress = device.getAddress();
    if (NetworkUtil.isPrivate(remoteAddress)) {
      remoteAddress = DataManagerStrings.decrypt("");
      log.debug(DataManagerStrings.decrypt(""),
          remoteAddress);
    }

    // add to network devices
    if (!devicesByNetwork.containsKey(remoteAddress)) {
      // Another thread may create the group between containsKey and putIfAbsent; putIfAbsent then
      // returns that set and the device is added to it, so it is not lost with the discarded new
      // set.
      Set<IDevice> clients = ConcurrentHashMap.newKeySet();
      clients.add(device);
      Set<IDevice> registered = devicesByNetwork.putIfAbsent(remoteAddress, clients);
      if (registered != null) {
        registered.add(device);
      }
    }
    else {
      devicesByNetwork.get(remoteAddress).add(device);
    }

    return true;
  }

  @Override
  public void updateHostDevice(IDevice device, boolean sendToCluster) {
    // Copies the listed fields onto the stored record, keeping the stored object; an unknown id is
    // ignored. The device id is not copied, and the record stays in its old network group even
    // when the address changes.
    if (devicesById.containsKey(device.getDeviceId())) {
      IDevice d = devicesById.get(device.getDeviceId());
      // update all of it
      d.setAddress(device.getAddress());
      d.setApplicationId(device.getApplicationId());
      d.setCreated(device.getCreated());
      d.setCurrentPlayers(device.getCurrentPlayers());
      d.setDomain(device.getDomain());
      d.setLocalAddress(device.getLocalAddress());
      d.setMaxPlayers(device.getMaxPlayers());
      d.setName(device.getName());
      d.setRegistry(device.getRegistry());
      d.setReliablePort(device.getReliablePort());
      d.setSlotId(device.getSlotId());
      d.setType(device.getType());
      d.setUnreliablePort(device.getUnreliablePort());
      d.setVisible(device.getVisible());
    }
  }

  public void setRegistrationPeriod(int period) {
    this.registrationPeriod = period;
  }

  public int getRegistrationPeriod() {
    return registrationPeriod;
  }

  /**
   * Check a devices slot id and confirm that it's ok.
   * 
   * Start by checking if device already has this slot. Otherwise the first
   * free slot above 1 is given to the device.
   * 
   * @param deviceInfo
   * @param network
   * @return the slot id
   */
  @Override
  public short checkSlotId(BMRegistryInfo deviceInfo, String network) {
    // Stays 0 when the network's table has neither this device's entry nor a free slot above 1, so
    // callers must read 0 as no slot.
    short newSlot = 0;
    // hack to localAddress
    if (NetworkUtil.isPrivate(network)) {
      network = DataManagerStrings.decrypt("");
      log.debug(DataManagerStrings.decrypt("")
            +network);
    }
    log.debug(DataManagerStrings.decrypt("")
          +network);
    // exists so loop through slots and look for either this device or empty
    if (slotsByNetwork.containsKey(network)) {
      log.debug(DataManagerStrings.decrypt(""));
      List<SlotEntry> slots = slotsByNetwork.get(network);
      // Entries are checked in slot order, so a free slot above 1 that comes before the device's
      // own entry is taken first.
      for (SlotEntry slot : slots) {
        log.debug(DataManagerStrings.decrypt(""));
        if (slot.getDeviceId().equals(deviceInfo.getDevice().getDeviceId()) && slot.getSlot() == deviceInfo.getSlotId()) {
            log.debug(DataManagerStrings.decrypt("")
                  +slot.getSlot());
            return slot.getSlot();
        }
        else if (slot.getDeviceId().isEmpty()) {
          // Slot 1 is not handed out here; the branch that builds a new table leaves it free as
          // well.
          if(slot.getSlot() > 1 ){
            log.debug(DataManagerStrings.decrypt("")
                  +slot.toString());
            slot.setDeviceId(deviceInfo.getDevice().getDeviceId());
            newSlot = slot.getSlot();
            deviceInfo.setSlotId(newSlot);

            break;
          }
        }
      }
      log.debug(DataManagerStrings.decrypt("")+newSlot);
    }
    else {

      // reserve host slots for local devices.
      getSlots(network).get(1).setDeviceId(deviceInfo.getDevice().getDeviceId());;
      // List index 1 is slot number 2, which the line above gives this device; slot 1 stays free.
      deviceInfo.setSlotId((short)2);
      newSlot = 2;
      log.debug(DataManagerStrings.decrypt(""));
    }

    return newSlot;

  }

  /**
   * Release a devices slot.
   *
   * @param deviceId
   * @param network
   */
  @Override
  public void clearSlotId(String deviceId, String network) {
    // An empty id is only logged; it then matches only free entries, so nothing is freed.
    if (deviceId.equals("")) {
      log.debug(DataManagerStrings.decrypt(""));
    }
    if (NetworkUtil.isPrivate(network)) {
      network = DataManagerStrings.decrypt("");
      log.debug(DataManagerStrings.decrypt("")+network);
    }
    log.debug(DataManagerStrings.decrypt("")
        +network+DataManagerStrings.decrypt("")+deviceId
        +DataManagerStrings.decrypt(""));
    if (slotsByNetwork.containsKey(network)) {
      log.debug(DataManagerStrings.decrypt("")+network);

      // stays true while no other device holds a slot on this network
      boolean deviceFound = true;
      List<SlotEntry> slots = slotsByNetwork.get(network);

      // One pass frees every entry held by deviceId and notes whether any other device still holds
      // a slot.
      for (SlotEntry e : slots) {
        if (e.getDeviceId().equals(deviceId)) {
          e.setDeviceId("");
        }
        else if (e.getDeviceId().length() > 0) {
          deviceFound = false;
        }
      }

      // Dropping the table sends the next checkSlotId for this network to the branch that builds a
      // new table and gives out slot 2.
      if (deviceFound) {
        // remove
        log.debug(DataManagerStrings.decrypt("")+network);
        slotsByNetwork.remove(network);
      }
    }

  }

  /**
   * Get the slot records by network, remote address or local address,
   * creating them when missing
   * 
   */
  @Override
  public List<SlotEntry> getSlots(String network) {
    log.debug(DataManagerStrings.decrypt("")+network);
    // hack to localAddress
    if (NetworkUtil.isPrivate(network)) {
      network = DataManagerStrings.decrypt("");
      log.debug(DataManagerStrings.decrypt("")+network);
    }

    List<SlotEntry> slots = null;
    if (!slotsByNetwork.containsKey(network)) {
      slots = new ArrayList<SlotEntry>();

      SlotEntry slot;
      // List index i holds slot i + 1, so slots run from 1 to 64.
      for (short i = 0; i < 64; i++) {

        slot = new SlotEntry();
        slot.setDeviceId("");
        slot.setSlot((short)(i + 1));
        slot.setNetwork(network);
        slot.setRegistrar(registryId);
        slots.add(slot);
      }

      slotsByNetwork.put(network, slots);
    }
    else {
      slots = slotsByNetwork.get(network);
    }

    return slots;
  }

  @Override
  public List<IDevice> getAllDevices() {
    // Copies the values of the id index into a new list, in map iteration order.
    List<IDevice> arrayList = new ArrayList<IDevice>();
    for (Iterator<String> iterator = devicesById.keySet().iterator(); iterator.hasNext();) {
      arrayList.add(devicesById.get(iterator.next()));
    }

    return arrayList;
  }

  /**
   * Take over the registry id of the SecondScreen plugin
   * 
   */
  @Override
  public void activateCluster() {
    // Only tables that getSlots creates after this call carry the new id; existing entries keep
    // their registrar.
    this.registryId = SecondScreen.getRegistryId();

  }

  @Override
  public void addRemoteHost(BMRegistryInfo info) {

    if (!remoteHosts.containsKey(info.getRemoteAddress())) {
      log
          .debug(DataManagerStrings.decrypt(""), info.getRemoteAddress());
      remoteHosts.put(info.getRemoteAddress(), new ArrayList<BMRegistryInfo>());
    }
    boolean existing = false;
    // The object kept in the group: the existing entry when the id matches, otherwise info, so a
    // slot found below is written to it too.
    BMRegistryInfo stored = info;
    for (BMRegistryInfo i : remoteHosts.get(info.getRemoteAddress())) {
      if (i.getDevice().getDeviceId().equals(info.getDevice().getDeviceId())) {
        stored = i;
        i.setSlotId(info.getSlotId());
        i.setCurrentPlayers(info.getCurrentPlayers());
        i.setAppId(info.getAppId());
        // A failure from setRemoteAddress is only logged; the entry keeps its other updated fields
        // and counts as existing.
        try {
          i.setRemoteAddress(info.getRemoteAddress());
        } catch (Exception e) {
          log.warn(DataManagerStrings.decrypt(""), e);
        }

        existing = true;
        break;
      }
    }

    if (!existing) {
      remoteHosts.get(info.getRemoteAddress()).add(info);
    }

    log
        .debug(DataManagerStrings.decrypt(""), info);

    // a private address has its slots under the key getSlots gives it
    if (slotsByNetwork.containsKey(info.getRemoteAddress()) || NetworkUtil.isPrivate(info.getRemoteAddress())) {
      log.debug(DataManagerStrings.decrypt(""));
      // Set when info's slot belongs to another device; from then on the first free entry after it
      // is taken. Example: info claims slot 3, slot 3 holds another id, slot 4 is held and slot 5
      // is free: passOne turns on at 3, 4 is skipped and 5 is written to the entry, info and
      // stored. A claimed slot that matches no entry, such as 0, leaves the device without a slot.
      boolean passOne = false;
      for (SlotEntry i : getSlots(info.getRemoteAddress())) {
        log.debug(DataManagerStrings.decrypt(""));
        if (passOne) {
          log.debug(DataManagerStrings.decrypt(""));
          if (i.getDeviceId().isEmpty()) {
            i.setDeviceId(info.getDevice().getDeviceId());
            info.setSlotId(i.getSlot());
            stored.setSlotId(i.getSlot());
            break;
          }
          continue;
        }

        if (i.getDeviceId().equals(info.getDevice().getDeviceId())
            && i.getSlot() == info.getSlotId()) {
          log.debug(DataManagerStrings.decrypt("")+i.getSlot());
          break;
        }
        // fix it
        else if (i.getSlot() == info.getSlotId()) {
          log
              .debug(DataManagerStrings.decrypt("")+i.getSlot());
          // The claimed slot is free, so the device takes it as claimed.
          if (i.getDeviceId().isEmpty()) {

            log.debug(DataManagerStrings.decrypt("")+ info.getDevice().getDeviceId());
            i.setDeviceId(info.getDevice().getDeviceId());
            break;
          }
          else {
           log
                .debug(DataManagerStrings.decrypt("")+i.getSlot());
            passOne = true;
          }
        }
      }

    }
    else {
      // A public address with no table yet: create the table, then call again. The second call
      // finds the table and the existing group entry, so it refreshes that entry rather than
      // adding it twice.
      getSlots(info.getRemoteAddress());
      addRemoteHost(info);
    }

  }

}

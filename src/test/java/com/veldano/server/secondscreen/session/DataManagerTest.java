/*
 * Drives DataManager through device bookkeeping and slot assignment. Devices are registered with
 * addDevice and looked up by id, by network address and all together. updateHostDevice copies
 * fields into the stored instance, but only when the incoming device has the stored address. Slots
 * are handed out per network by checkSlotId and released with clearSlotId. addRemoteHost moves a
 * host that announces a taken slot to the next free one.
 */
package com.veldano.server.secondscreen.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.veldano.server.secondscreen.client.Device;
import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import org.junit.Test;

/** The device registry: devices by id and network, slots per network, update and removal. */
public class DataManagerTest {

	private static Device device(String id, String network) {
		Device device = new Device();
		device.setDeviceId(id);
		device.setAddress(network);
		return device;
	}

	private static BMRegistryInfo info(String id) {
		BMRegistryInfo info = new BMRegistryInfo();
		info.setDevice(new AndroidDevice("phone", id));
		return info;
	}

	@Test
	public void registersUpdatesAndRemovesDevices() {
		DataManager dm = new DataManager();
		Device a = device("a", "127.0.0.1");
		assertTrue(dm.addDevice(a, true, false));
		dm.addDevice(device("b", "127.0.0.1"), true, false);
		dm.addDevice(device("c", "127.0.0.2"), true, false);
		assertSame(a, dm.getDeviceByDeviceId("a", false));
		assertEquals(2, dm.getDevicesByNetwork("127.0.0.1", null).size());
		assertEquals(3, dm.getAllDevices().size());
		// Same id from the same address updates and returns true; the same id from another address
		// is refused with false.
		assertTrue(dm.updateHostDevice(device("a", "127.0.0.1"), false));
		assertFalse(dm.updateHostDevice(device("a", "127.0.0.2"), false));

		Device changed = device("a", "127.0.0.1");
		changed.setName("renamed");
		changed.setMaxPlayers((short) 4);
		dm.updateHostDevice((com.veldano.server.secondscreen.client.IDevice) changed, false);
		// The update copies name and max players into the stored instance a rather than replacing
		// it.
		assertEquals("renamed", a.getName());
		assertEquals(4, a.getMaxPlayers());

		dm.removeDeviceById("a", "127.0.0.1");
		assertNull(dm.getDeviceByDeviceId("a", false));
		assertEquals(1, dm.getDevicesByNetwork("127.0.0.1", null).size());
	}

	@Test
	public void givesEachNetworkItsSlots() throws Exception {
		DataManager dm = new DataManager();
		// A network not seen before still gets a list of 64 slots.
		assertEquals(64, dm.getSlots("127.0.0.3").size());
		BMRegistryInfo first = info("h1");
		// Numbering here starts at 2: the first host gets 2 and the next 3, and asking again for a
		// host already placed returns the slot it holds.
		assertEquals(2, dm.checkSlotId(first, "127.0.0.1"));
		BMRegistryInfo second = info("h2");
		assertEquals(3, dm.checkSlotId(second, "127.0.0.1"));
		assertEquals(3, second.getSlotId());
		assertEquals(2, dm.checkSlotId(first, "127.0.0.1"));
		assertEquals(2, dm.checkSlotId(info("other"), "127.0.0.2"));
		dm.clearSlotId("h1", "127.0.0.1");
		// With h1 cleared, slot 2 is the lowest free one and goes to h3.
		assertEquals(2, dm.checkSlotId(info("h3"), "127.0.0.1"));
		dm.clearSlotId("h2", "127.0.0.1");
		dm.clearSlotId("h3", "127.0.0.1");
		// all slots of the network free: the network's slots are dropped and made afresh
		assertEquals("", dm.getSlots("127.0.0.1").get(1).getDeviceId());

		// a remote host announcing a slot that another holds is given the next free one, and its record says so
		BMRegistryInfo holder = remote("r1", "127.0.0.4");
		dm.addRemoteHost(holder);
		BMRegistryInfo late = remote("r2", "127.0.0.4");
		dm.addRemoteHost(late);
		// Index i of the slot list holds slot i + 1: r1 keeps slot 2, so r2 is moved to slot 3,
		// found at index 2.
		assertEquals("r2", dm.getSlots("127.0.0.4").get(2).getDeviceId());
		assertEquals(3, late.getSlotId());
		assertEquals(2, holder.getSlotId());
	}

	/** A host announcing slot 2 from a remote address (its setter's separators are hidden and refuse every address). */
	private static BMRegistryInfo remote(String id, String address) throws Exception {
		BMRegistryInfo info = info(id);
		info.setSlotId((short) 2);
		// Reflection writes the private remoteAddress field directly.
		java.lang.reflect.Field field = BMRegistryInfo.class.getDeclaredField("remoteAddress");
		field.setAccessible(true);
		field.set(info, address);
		return info;
	}
}

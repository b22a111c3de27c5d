/*
 * Converts a BMRegistryInfo to and from a flat ObjectMap with string keys, so registry data can
 * travel as a plain map. wrap copies the registry fields first, then the device address fields,
 * then the device fields, each under its own key. unwrap reads the same keys back, turns each
 * value into text and parses it into the target type. Both methods must use matching keys for
 * every field, because unwrap rebuilds the device and its address only from what wrap stored.
 */
package com.veldano.server.secondscreen.session;

import com.veldano.server.secondscreen.client.impl.GenericDevice;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;

import org.red5.io.utils.ObjectMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageWrapper {
	private static final Logger logger = LoggerFactory.getLogger(MessageWrapper.class);

	/**
	 * Needs info, its device address and its device to be non-null, because each one is
	 * dereferenced directly. Numbers and booleans go into the map boxed, as the getters return
	 * them.
	 */
	public static ObjectMap<String, Object> wrap(BMRegistryInfo info) {
		ObjectMap<String, Object> map = new ObjectMap<String, Object>();
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getAppId());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getCurrentPlayers());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getMaxPlayers());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getRemoteAddress());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getSlotId());
		
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDeviceAddress().getAddress());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDeviceAddress().getReliablePort());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDeviceAddress().getUnreliablePort());
		
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDevice().getDeviceId());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDevice().getDeviceName());
		// The device type is stored as its enum ordinal, so the number depends on the order in
		// which the enum constants are declared. Reordering them changes what an already stored
		// map means.
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDevice().getDeviceType().ordinal());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDevice().getLocalIpAddress());
		map.put(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), info.getDevice().getVisible());
		return map;
	}

	/**
	 * Every value except the remote address is read through toString, so a missing key throws
	 * NullPointerException. Values are parsed from their text: an Integer 3 stored by wrap becomes
	 * the string "3" and then the short 3. Text outside the short or int range throws
	 * NumberFormatException.
	 */
	public static BMRegistryInfo unwrap(ObjectMap<String, Object> map) {
		BMRegistryInfo info = new BMRegistryInfo();
		info.setAppId(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString());
		info.setCurrentPlayers(Short.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()));
		info.setMaxPlayers(Short.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()));
		try{
			// String.valueOf turns a missing remote address into the text "null" instead of
			// throwing. Any exception here is logged as a warning, the address is left unset, and
			// the method carries on.
			info.setRemoteAddress(String.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""))));
		}catch (Exception e) {
			logger.warn(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString(""), e);
		}
		info.setSlotId(Short.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()));
		// The device is built from three stored values, each turned into a string. Its visibility
		// and local IP are set on it afterwards.
		info.setDevice(new GenericDevice(
			map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString(), 
			map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString(),
			map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()
		));
		// Boolean.valueOf gives true only for the text "true" in any letter case; every other
		// value gives false.
		info.getDevice().setVisible(Boolean.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()));
		info.getDevice().setLocalIpAddress(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString());
		// A new BMAddress is filled from the three address keys and then passed to the device too,
		// so the registry info and its device are given the same address object.
		info.setDeviceAddress(new BMAddress());
		info.getDeviceAddress().setAddress(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString());
		info.getDeviceAddress().setReliablePort(Integer.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()));
		info.getDeviceAddress().setUnreliablePort(Integer.valueOf(map.get(ISecondScreenSessionAttributeStore$ClientNotificationService.decodeString("")).toString()));
		info.getDevice().setAddress(info.getDeviceAddress());
		return info;
	}

}

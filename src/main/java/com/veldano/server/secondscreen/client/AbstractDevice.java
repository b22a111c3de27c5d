/*
 * Base implementation of the device contract that holds a client's identity (id, name, type),
 * addressing, domain, liveness times and a visibility flag. Its session and lifecycle hooks do
 * nothing by default, and writeToSession returns null. canSend gates outbound packets on
 * visibility and stamps them with sender details and the current time. readExternal and
 * writeExternal move the type code, id and name in a fixed shared order. The static build
 * factories turn a device type into a concrete subclass.
 */
package com.veldano.server.secondscreen.client;

import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.client.impl.FlashDevice;
import com.veldano.server.secondscreen.client.impl.IPhoneDevice;
import com.veldano.server.secondscreen.client.impl.NativeDevice;
import com.veldano.server.secondscreen.client.impl.PalmDevice;
import com.veldano.server.secondscreen.client.impl.UnityDevice;
import com.veldano.server.secondscreen.client.impl.WSDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMPacket;
import com.veldano.server.secondscreen.io.BMStream;
import com.veldano.server.secondscreen.io.BMStream$BMPacket;
import com.veldano.server.secondscreen.io.object.AckPacket;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.PingMessage;

import java.io.Serializable;

import org.apache.mina.core.future.WriteFuture;

public abstract class AbstractDevice implements BMDevice, BMExternalisable, Serializable {
	private static final long serialVersionUID = -3907539272619644471L;
	/**
	 * Device id
	 */
	protected String deviceId = BMStream$BMPacket.decryptString("");
	/**
	 * Device name
	 */
	protected String deviceName = BMStream$BMPacket.decryptString("");
	/**
	 * Device type
	 */
	protected BMDeviceType deviceType;
	/**
	 * Address
	 */
	protected BMAddress address;
	/**
	 * Domain
	 */
	protected String domain = BMStream$BMPacket.decryptString("");
	/**
	 * Local ip address
	 */
	protected String localIpAddress = BMStream$BMPacket.decryptString("");
	/**
	 * Last time of communication
	 */
	protected transient long alive;
	/**
	 * Time of connection
	 */
	protected transient double connectionTime;
	/**
	 * Visible state
	 */
	protected volatile boolean visible = true;

	/**
	 * @return the connectionTime
	 */
	@Override
	public double getConnectionTime() {
		// Both timing fields are transient, so Java serialization does not keep them and they come
		// back as zero after deserialization.
		return connectionTime;
	}

	/**
	 * @param connectionTime
	 *            the connectionTime to set
	 */
	@Override
	public void setConnectionTime(double connectionTime) {
		this.connectionTime = connectionTime;
	}

	/**
	 * @return the alive time
	 */
	@Override
	public double getAlive() {
		// The long set by setAlive is widened to double to match the interface, which is exact for
		// millisecond timestamps below 2^53.
		return alive;
	}

	/**
	 * @param alive
	 *            when last communication was reported
	 */
	@Override
	public void setAlive(long alive) {
		this.alive = alive;
	}

	/**
	 * Returns optional address object.
	 * 
	 * @return the address
	 */
	@Override
	public BMAddress getAddress() {
		return address;
	}

	/**
	 * Set address object
	 * 
	 * @param address
	 *            the address to set
	 */
	@Override
	public void setAddress(BMAddress address) {
		this.address = address;
	}

	/**
	 * Local ip address, if applicable.
	 * 
	 * @return the localIpAddress
	 */
	@Override
	public String getLocalIpAddress() {
		return localIpAddress;
	}

	/**
	 * Set local ip address
	 * 
	 * @param localIpAddress
	 *            the localIpAddress to set
	 */
	@Override
	public void setLocalIpAddress(String localIpAddress) {
		this.localIpAddress = localIpAddress;
	}

	@Override
	public String getDeviceId() {
		return deviceId;
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public BMDeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns the same flag as getVisible, but this method is not part of BMDevice.
	 */
	public boolean isVisible() {
		return visible;
	}

	@Override
	public boolean getVisible() {
		return visible;
	}

	@Override
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * The id and name setters are public here but absent from BMDevice, so they are reachable only
	 * through the concrete type.
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * This hook and the other lifecycle and messaging hooks below do nothing by default, so
	 * subclasses override the ones they need.
	 */
	@Override
	public void dispose() {

	}

	@Override
	public void connectDevice(BMDevice device) {

	}

	@Override
	public boolean canSend(BMPacket packet) {
		// An invisible device refuses to send and leaves the packet untouched.
		boolean can = visible;
		if (can) {
			String id = packet.getDeviceId();
			// Only a packet whose id equals the empty string is stamped with this device's id,
			// name and type, and any other id, including null, keeps its origin.
			if ("".equals(id)) {
				packet.setDeviceId(deviceId);
				packet.setDeviceName(deviceName);
				packet.setDeviceType(deviceType);
			}
			// Every accepted packet gets a fresh millisecond timestamp, even one that already
			// carries a sender.
			packet.setTimestamp(System.currentTimeMillis());
		}
		return can;
	}

	/**
	 * Process inbound packets
	 */
	@Override
	public void processPacket(BMPacket packet) {

	}

	@Override
	public void stop() {

	}

	/**
	 * Reads a packets data using provided packet stream.
	 * 
	 */
	@Override
	public void readExternal(BMStream stream) {
		// The fields are read in the same order writeExternal writes them (int type code, id, then
		// name), so changing one side alone misaligns the stream; domain, address and local IP are
		// not carried.
		deviceType = BMDeviceType.getType(stream.readInt());
		deviceId = stream.readUTF();
		deviceName = stream.readUTF();
	}

	/**
	 * Writes a packets data using provided packet stream.
	 * 
	 */
	@Override
	public void writeExternal(BMStream stream) {
		// deviceType must be set before writing, because its code is read without a null check.
		stream.writeInt(deviceType.getDeviceType());
		stream.writeUTF(deviceId);
		stream.writeUTF(deviceName);
	}

	@Override
	public String toString() {
		// Each fixed label is followed by a field value in the order domain, type, id, name,
		// address and local IP, then a closing label, and null fields print as "null".
		StringBuilder sb = new StringBuilder();
		sb.append(BMStream$BMPacket.decryptString("")).append(domain);
		sb.append(BMStream$BMPacket.decryptString("")).append(deviceType);
		sb.append(BMStream$BMPacket.decryptString("")).append(deviceId);
		sb.append(BMStream$BMPacket.decryptString("")).append(deviceName);
		sb.append(BMStream$BMPacket.decryptString("")).append(address);
		sb.append(BMStream$BMPacket.decryptString("")).append(localIpAddress).append(BMStream$BMPacket.decryptString(""));
		return sb.toString();
	}

	/**
	 * The type picks the subclass, which receives the name and then the id. A type with no case
	 * returns null, so callers must check, and a null type makes the switch throw
	 * NullPointerException.
	 */
	public static final BMDevice build(String deviceName, String deviceId,
			BMDeviceType type) {
		AbstractDevice device = null;
		switch (type) {
		case ANDROID:
			device = new AndroidDevice(deviceName,deviceId);
			break;
		case IPHONE:
			device = new IPhoneDevice(deviceName,deviceId);
			break;
		case FLASH:
			device = new FlashDevice(deviceName,deviceId);
			break;
		case WEBSOCKET:
			device = new WSDevice(deviceName,deviceId);
			break;
		case UNITY:
			device = new UnityDevice(deviceName,deviceId);
			break;
		case PALM:
			device = new PalmDevice(deviceName,deviceId);
			break;
		case NATIVE:
			device = new NativeDevice(deviceName,deviceId);
			break;
		}
		return device;
	}

	/**
	 * Uses the same mapping as the other build but reads type, name and id from the packet, so
	 * both switches must list the same types.
	 */
	public static final BMDevice build(BMPacket packet) {
		AbstractDevice device = null;
		switch (packet.getDeviceType()) {
		case ANDROID:
			device = new AndroidDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		case IPHONE:
			device = new IPhoneDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		case FLASH:
			device = new FlashDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		case WEBSOCKET:
			device = new WSDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		case UNITY:
			device = new UnityDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		case PALM:
			device = new PalmDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		case NATIVE:
			device = new NativeDevice(packet.getDeviceName(),packet.getDeviceId());
			break;
		}
		return device;
	}

	@Override
	public void sendPing(PingMessage message) {
	}

	@Override
	public void sendAck(AckPacket packet) {
	}

	/**
	 * Callers must handle a null future from any subclass that does not override this.
	 */
	@Override
	public WriteFuture writeToSession(BMPacket packet) {
		return null;
	}

	/**
	 * domain appears in toString but is not written by writeExternal.
	 */
	@Override
	public void setDomain(String domain) {
		this.domain = domain;
	}

	@Override
	public String getDomain() {
		return domain;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}

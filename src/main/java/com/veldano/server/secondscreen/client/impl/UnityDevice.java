/*
 * A device of the UNITY type whose class id is 8. The no-argument constructor sets only the type,
 * and the other also takes a name and an id.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class UnityDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624473L;

    /**
     * This is an instance field and is not transient, so it is serialized with the object. No code
     * here reassigns it after 8.
     */
    private short classId = (short) 8;

    public UnityDevice() {
        deviceType = BMDeviceType.UNITY;
    }

    /**
     * The arguments are name then id, the opposite order to GenericDevice.
     */
    public UnityDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.UNITY;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public short getClassId() {
        return classId;
    }

}

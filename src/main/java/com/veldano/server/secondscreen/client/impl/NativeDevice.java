/*
 * A device of the NATIVE type whose class id is 15. The no-argument constructor sets only the
 * type, and the other also takes a name and an id.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class NativeDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624475L;

    /**
     * This is an instance field and is not transient, so it is serialized with the object. No code
     * here reassigns it after 15.
     */
    private short classId = (short) 15;

    public NativeDevice() {
        deviceType = BMDeviceType.NATIVE;
    }

    /**
     * The arguments are name then id, the opposite order to GenericDevice's constructor.
     */
    public NativeDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.NATIVE;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public short getClassId() {
        return classId;
    }

}

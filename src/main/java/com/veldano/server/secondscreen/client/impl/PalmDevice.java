/*
 * A device of the PALM type whose class id is 16. The no-argument constructor sets only the type,
 * and the other also takes a name and an id.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class PalmDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624476L;

    /**
     * This is an instance field and is not transient, so it is serialized with the object. No code
     * here reassigns it after 16.
     */
    private short classId = (short) 16;

    public PalmDevice() {
        deviceType = BMDeviceType.PALM;
    }

    /**
     * The arguments are name then id, the opposite order to GenericDevice.
     */
    public PalmDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.PALM;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public short getClassId() {
        return classId;
    }

}

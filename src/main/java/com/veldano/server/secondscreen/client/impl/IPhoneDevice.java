/*
 * A device of the IPHONE type whose class id is 7. The no-argument constructor sets only the type,
 * and the other also takes a name and an id.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class IPhoneDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624472L;

    /**
     * This is an instance field, not a constant, and it is not transient, so it is written with
     * the object when serialized. No code here changes it after 7.
     */
    private short classId = (short) 7;

    public IPhoneDevice() {
        deviceType = BMDeviceType.IPHONE;
    }

    /**
     * The arguments come name first and then id, the reverse of GenericDevice's (deviceId,
     * deviceName, deviceType).
     */
    public IPhoneDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.IPHONE;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public short getClassId() {
        return classId;
    }

}

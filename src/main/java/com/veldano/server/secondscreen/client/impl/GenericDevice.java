package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

/**
 * A device of any type, rebuilt from a map (cluster messages). Its class id is the one of its type's device class.
 */
public class GenericDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624478L;

    /**
     * Takes the id first, unlike the constructors of the typed device classes.
     */
    public GenericDevice(String deviceId, String deviceName, String deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        // The type text is a BMDeviceType ordinal: "0" picks the first constant, and non-numeric
        // or out-of-range text throws.
        this.deviceType = BMDeviceType.values()[Integer.parseInt(deviceType)];
    }

    @Override
    public short getClassId() {
        // A new typed device is built on every call; the result is -1 when build returns null.
        BMDevice typed = AbstractDevice.build(deviceName, deviceId, deviceType);
        return typed == null ? -1 : typed.getClassId();
    }

}

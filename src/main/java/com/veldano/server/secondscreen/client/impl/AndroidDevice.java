/*
 * A device whose type is ANDROID, wire code 1 by its position in BMDeviceType. Both constructors
 * set the type, and the second also sets the name and id.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class AndroidDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624474L;

    /**
     * Value returned by getClassId: 10, unlike FlashDevice's 0x12.
     */
    private short classId = (short) 10;

    public AndroidDevice() {
        deviceType = BMDeviceType.ANDROID;
    }

    public AndroidDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.ANDROID;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public short getClassId() {
        return classId;
    }

}

/*
 * A device whose type is FLASH, wire code 3 by its position in BMDeviceType. Both constructors set
 * the type, and the second also sets the name and id.
 */
package com.veldano.server.secondscreen.client.impl;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;

public class FlashDevice extends AbstractDevice {

    private static final long serialVersionUID = 3907539272619624477L;

    /**
     * Value returned by getClassId: 0x12, which is 18 and unlike AndroidDevice's 10.
     */
    private short classId = (short) 0x12;

    public FlashDevice() {
        deviceType = BMDeviceType.FLASH;
    }

    public FlashDevice(String deviceName, String deviceId) {
        deviceType = BMDeviceType.FLASH;
        this.deviceName = deviceName;
        this.deviceId = deviceId;
    }

    @Override
    public short getClassId() {
        return classId;
    }

}

/*
 * Maps short class ids to class names in a table filled once when the class loads. For a given id
 * it builds a fresh object by reflection through the class's no-argument constructor. An unknown
 * id yields null, and any failure while loading or constructing the class is rethrown as
 * IllegalStateException.
 */
package com.veldano.server.secondscreen.io;

import com.veldano.server.secondscreen.client.impl.AndroidDevice;
import com.veldano.server.secondscreen.client.impl.FlashDevice;
import com.veldano.server.secondscreen.client.impl.IPhoneDevice;
import com.veldano.server.secondscreen.client.impl.NativeDevice;
import com.veldano.server.secondscreen.client.impl.PalmDevice;
import com.veldano.server.secondscreen.client.impl.UnityDevice;
import com.veldano.server.secondscreen.io.object.AckPacket;
import com.veldano.server.secondscreen.io.object.BMAcceleration;
import com.veldano.server.secondscreen.io.object.BMAddress;
import com.veldano.server.secondscreen.io.object.BMAddressList;
import com.veldano.server.secondscreen.io.object.BMArray;
import com.veldano.server.secondscreen.io.object.BMByteChunk;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMRegistryInfo;
import com.veldano.server.secondscreen.io.object.BMShake;
import com.veldano.server.secondscreen.io.object.BMStringLiteral;
import com.veldano.server.secondscreen.io.object.BMTouchSet;
import com.veldano.server.secondscreen.io.object.PingMessage;

import java.util.HashMap;

public class BMRegistry {

 /**
  * Ids 0 and 0x100 both resolve to BMPacket, while ids such as 17 and 0x14 have no entry.
  */
 private static final HashMap<Short, String> classNamesById = new HashMap<Short, String>();

    static {
        // Registration order does not matter, but a repeated id would replace the earlier name.
        classNamesById.put((short) 0, BMPacket.class.getName());
        classNamesById.put((short) 0x100, BMPacket.class.getName());
        classNamesById.put((short) 1, BMAddress.class.getName());
        classNamesById.put((short) 2, BMAddressList.class.getName());
        classNamesById.put((short) 3, BMParameter.class.getName());
        classNamesById.put((short) 4, BMInvoke.class.getName());
        classNamesById.put((short) 5, BMAcceleration.class.getName());
        classNamesById.put((short) 6, BMTouchSet.class.getName());
        classNamesById.put((short) 7, IPhoneDevice.class.getName());
        classNamesById.put((short) 8, UnityDevice.class.getName());
        classNamesById.put((short) 9, AckPacket.class.getName());
        classNamesById.put((short) 10, AndroidDevice.class.getName());
        classNamesById.put((short) 11, PingMessage.class.getName());
        classNamesById.put((short) 12, BMStringLiteral.class.getName());
        classNamesById.put((short) 13, BMShake.class.getName());
        classNamesById.put((short) 14, BMByteChunk.class.getName());
        classNamesById.put((short) 15, NativeDevice.class.getName());
        classNamesById.put((short) 16, PalmDevice.class.getName());
        classNamesById.put((short) 0x12, FlashDevice.class.getName());
        classNamesById.put((short) 0x13, BMRegistryInfo.class.getName());
        classNamesById.put((short) 0x15, BMArray.class.getName());
    }

    /**
     * For example, 5 returns a new BMAcceleration, 0x14 returns null, and a null classId also
     * finds no entry and returns null.
     */
    public static BMExternalisable getInstance(Short classId) {
        BMExternalisable externalisableClassInstance = null;
        try {
            String className = classNamesById.get(classId);
            if (className != null) {
                Class<?> externalizableClass = (Class<?>) Class.forName(className);
                // Every registered class must implement BMExternalisable, or asSubclass throws
                // ClassCastException, and it must have an accessible no-argument constructor for
                // newInstance.
                externalisableClassInstance = externalizableClass.asSubclass(BMExternalisable.class).newInstance();
            }
        } catch (Exception e) {
            // Wraps the cause, such as ClassNotFoundException or an exception thrown by the
            // constructor, in an unchecked exception.
            throw new IllegalStateException(e);
        }
        return externalisableClassInstance;
    }


}

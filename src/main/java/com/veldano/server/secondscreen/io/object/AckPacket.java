/*
 * Message pairing a device with a BMAddress. writeExternal writes the device, then the address, as
 * nested objects, and readExternal reads them back in that order. prepareStream serializes the
 * whole packet into a fresh BMStream and caches the bytes in the inherited asStream field.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.client.AbstractDevice;
import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMExternalisableBase;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Acknowledgement carrying a device and its address.
 */
public class AckPacket extends BMExternalisableBase implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 377921L;
	
	/**
	 * Class id 9, distinct from the ids 1, 2 and 5 used by the other types here.
	 */
	private static final short classId = 9;

    private AbstractDevice device;
    
	private BMAddress address;
	
    public AckPacket() {
    }
    
    public AckPacket(BMDevice device, BMAddress address) {
    	// The cast throws ClassCastException when the given BMDevice is not an AbstractDevice.
    	this.device = (AbstractDevice) device;
        this.address = address;
    }
    
    public AckPacket(AbstractDevice device, BMAddress address) {
    	this.device = device;
        this.address = address;
    }
    
    public BMDevice getDevice() {
        return device;
    }

    public BMAddress getAddress() {
		return address;
	}
    
	@Override
	public void readExternal(BMStream s) throws IOException, ClassNotFoundException {
        // Order must mirror writeExternal: device first, then address.
        device = (AbstractDevice) s.readObject();
		address = (BMAddress) s.readObject();

	}

	@Override
	public void writeExternal(BMStream s) throws IOException {
        s.writeObject(device);
		s.writeObject(address);

	}

	@Override
	public short getClassId() {
		return classId;
	}
	
	@Override
    public byte[] prepareStream() {
        BMStream s = new BMStream();
        s.writeObject(this);
        s.close();
        super.asStream = s.getBytes();
        return asStream;
    }
}

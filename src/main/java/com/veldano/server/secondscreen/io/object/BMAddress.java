package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMExternalisableBase;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class BMAddress extends BMExternalisableBase implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 234957131L;
	
	private static final short classId = 0x0001;
	
	/**
	 * Address
	 */
	private String address;
	
	/**
	 * Unreliable port.
	 */
	private int unreliablePort;
	
	/**
	 * Reliable port.
	 */
	private int reliablePort;	
	
	
	public BMAddress() {
	}
	
	/**
	 * Prepare serialized data of this object.
	 * 
	 */
	@Override
	public byte[] prepareStream() {
        BMStream s = new BMStream();
        s.writeObject(this);
        s.close();
        super.asStream = s.getBytes();
        return asStream;
	}
	
	/**
	 * Creates a new instance of BMAddress
	 * 
	 */
	public BMAddress(String address, int unreliablePort, int reliablePort) {
		this.address = address;
		this.unreliablePort = unreliablePort;
		this.reliablePort = reliablePort;
	}
	
	/**
	 * Getter for property address.
	 * 
	 * @return Address value.
	 */
	public String getAddress() {
		return address;
	}
	
	/**
	 * Setter for property address.
	 * 
	 * @param address
	 *            New value of property address.
	 */
	public void setAddress(String address) {
		this.address = address;
	}
	
	/**
	 * Getter for property unreliablePort.
	 * 
	 * @return Unreliable port value.
	 */
	public int getUnreliablePort() {
		return unreliablePort;
	}
	
	/**
	 * Setter for property unreliablePort.
	 * 
	 * @param unreliablePort
	 *            New value of property unreliablePort.
	 */
	public void setUnreliablePort(int unreliablePort) {
		this.unreliablePort = unreliablePort;
	}
	
	/**
	 * Getter for property reliablePort.
	 * 
	 * @return Reliable port value.
	 */
	public int getReliablePort() {
		return reliablePort;
	}
	
	/**
	 * Setter for property reliablePort.
	 * 
	 * @param reliablePort
	 *            New value of property reliablePort.
	 */
	public void setReliablePort(int reliablePort) {
		this.reliablePort = reliablePort;
	}

	@Override
	public void readExternal(BMStream s) throws IOException, ClassNotFoundException {
		address = s.readUTF();
		unreliablePort = s.readInt();
		reliablePort = s.readInt();
	}
	
	@Override
	public void writeExternal(BMStream s) throws IOException {
		s.writeUTF(address);
		s.writeInt(unreliablePort);
		s.writeInt(reliablePort);
	}
	
	@Override
	public short getClassId() {
		return classId;
	}
	
	@Override
	public String toString() {
		return BMInvokeStrings.decodeString("")
				+ address
				+ BMInvokeStrings.decodeString("")
				+ unreliablePort
				+ BMInvokeStrings.decodeString("")
				+ reliablePort
				+ BMInvokeStrings.decodeString("");
	}

}

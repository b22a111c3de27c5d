/*
 * Carries a text message and a BMAddress, written as a UTF string followed by the address object
 * and read back in the same order. prepareStream serialises the whole object into a new BMStream
 * and stores the bytes in the inherited asStream field. getAsStream builds those bytes on its
 * first call and returns the stored array afterwards.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMExternalisableBase;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * A ping message carrying a text message and an address.
 *
 */
@SuppressWarnings("serial")
public class PingMessage extends BMExternalisableBase implements 
	BMExternalisable, Serializable {

	private static final long SERIAL_VERSION = 377921L;
	private final static short CLASS_ID = 11;

	private BMAddress address;
	private String message;
	
	public PingMessage(){
		
	}
	
	public PingMessage(String message, BMAddress address){
		this.message = message;
		this.address = address;
	}
	
	public BMAddress getAddress(){
		return address;
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException,
			ClassNotFoundException {
		message = in.readUTF();
		address = (BMAddress) in.readObject();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeUTF(message);
		out.writeObject(address);
	}

	@Override
	public byte[] prepareStream() {
		BMStream stream = new BMStream();
		stream.writeObject(this);
		stream.close();
		asStream = stream.getBytes();
		return asStream;
	}

	@Override
	public byte[] getAsStream() {
		// After the first build the stored bytes are reused, so they keep the content from the
		// time they were made.
		if(asStream == null){
			prepareStream();
		}
		return asStream;
	}

	@Override
	public short getClassId(){
		return CLASS_ID;
	}
}

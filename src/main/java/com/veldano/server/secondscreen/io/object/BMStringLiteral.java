package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Represents a literal string to be used between connected channels.
 *
 */
@SuppressWarnings("serial")
public class BMStringLiteral implements BMExternalisable, Serializable {
	private static final long SERIAL_VERSION = 343362231L;
	private final static short CLASS_ID = 12;
	
	/** Stores the literal string that was read from the inputStream */
	public String value;

	/** Creates a new string literal */
	public BMStringLiteral(){
	}
	
	/**
	 * creates a new string literal with the given string value.
	 * @param value
	 *	String to wrap.
	 */
	public BMStringLiteral(String value) {
		this.value = value;
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		this.value = in.readUTF();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException{
		out.writeUTF(value);
	}

	@Override
	public short getClassId(){
		return CLASS_ID;
	}
}

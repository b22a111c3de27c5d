/*
 * Marks a shake event that carries no data of its own. On the wire it is a single int, written as
 * 0 and read and discarded, so the stream stays aligned with the objects around it.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Shake object strongly typed class.
 *
 */
@SuppressWarnings("serial")
public class BMShake implements BMExternalisable, Serializable{
	private static final long SERIAL_VERSION = 3433343731L;
	private final static short CLASS_ID = 13;
	
	public BMShake() {
	}

	@Override
	public void readExternal(BMStream in)
			throws IOException, ClassNotFoundException {
		in.readInt();
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeInt(0);
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}
	

}

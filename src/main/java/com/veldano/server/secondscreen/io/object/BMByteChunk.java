/*
 * Carries one slice of a larger byte payload: readExternal takes the set id, start offset, chunk
 * length and total length from the stream in that order, then reads exactly chunkSize bytes into
 * buffer, and getClassId reports 14.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;

public class BMByteChunk implements BMExternalisable {
	
	public int totalSize, chunkSize, startByte;

	public String setId;
	
	public byte[] buffer;

	@Override
	public void readExternal(BMStream in) throws IOException, ClassNotFoundException {
		setId = in.readUTF();
		startByte = in.readInt();
		chunkSize = in.readInt();
		totalSize = in.readInt();
		buffer = in.getBytes(chunkSize);
		
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
	
	}

	@Override
	public short getClassId() {
		return 14;
	}

}

/*
 * Holds one acceleration sample: a timestamp plus X, Y and Z values, all set through the
 * constructor. writeExternal writes the three axis values as doubles in X, Y, Z order, and
 * readExternal reads them back in that same order.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

/**
 * Represent a acceleration structure, composited of a timestamp
 * and its X, Y and Z acceleration values.
 */
public class BMAcceleration implements BMExternalisable, Serializable {

	private static final long serialVersionUID = 823427131L;
	
	/**
	 * Class id 5, distinct from the ids of the address, list and ack types.
	 */
	private static final short classId = 5;

	private long timestamp;
	private double accelerationX;
	private double accelerationY;
	private double accelerationZ;

	public BMAcceleration(long timestamp, double accelerationX, double accelerationY, double accelerationZ) {
		this.timestamp = timestamp;
		this.accelerationX = accelerationX;
		this.accelerationY = accelerationY;
		this.accelerationZ = accelerationZ;
	}

	@Override
	public void readExternal(BMStream s) throws IOException, ClassNotFoundException {
		// Reading in any other order than writeExternal's X, Y, Z would swap axes.
		accelerationX = s.readDouble();
		accelerationY = s.readDouble();
		accelerationZ = s.readDouble();
	}

	@Override
	public void writeExternal(BMStream s) throws IOException {
		s.writeDouble(accelerationX);
		s.writeDouble(accelerationY);
		s.writeDouble(accelerationZ);
	}

	@Override
	public short getClassId() {
		return classId;
	}

}

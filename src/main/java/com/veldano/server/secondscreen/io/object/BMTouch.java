package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.awt.Point;
import java.io.IOException;
import java.io.Serializable;

/**
 * This data wraps a single touch point on a touchscreen device.
 * <br>
 * It holds several pieces of data:
 * <br>
 * - The touch id per gesture<br>
 * - The location of the touch & other meta data
 *
 */
@SuppressWarnings("serial")
public class BMTouch implements BMExternalisable, Serializable{
	private static final long SERIAL_VERSION = 343362231L;
	private final static short CLASS_ID = -1;
	private Point location = new OriginTouchPoint(this);
	private BMTouchPhase phase;
	public int touchId;
	
	public BMTouch() {
		
	}

	public BMTouch( int newTouchId, float xPosition, float yPosition, BMTouchPhase touchPhase){
		location = new Point();
		location.setLocation(xPosition, yPosition);
		this.touchId = newTouchId;
		this.phase = touchPhase;
	}
	
	@Override
	public void readExternal(BMStream in)
			throws IOException, ClassNotFoundException {
		this.location = new Point();
		this.location.setLocation(in.readFloat(), in.readFloat());
		this.phase = BMTouchPhase.getPhase(in.readInt());
		this.touchId = in.readInt();
	}


	@Override
	public void writeExternal(BMStream out) throws IOException{
		out.writeFloat((float)this.location.x);
		out.writeFloat((float)this.location.y);
		out.writeInt(this.phase.getPhase());
		out.writeInt(this.touchId);
	}

	@Override
	public short getClassId(){
		return CLASS_ID;
	}
}

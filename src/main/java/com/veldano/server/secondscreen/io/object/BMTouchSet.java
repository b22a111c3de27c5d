/*
 * Holds touches to be sent as one message, gathered from two sources: an array, copied in by the
 * constructor or filled by readExternal, and a map keyed by touch id, filled through SetTouch.
 * writeExternal sends the combined count, then the map's touches followed by the array's touches.
 * readExternal fills only the array, so touches added to the map on the sender arrive as array
 * entries.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a set of touches that happen on a screen by a listener.
 *
 */
@SuppressWarnings("serial")
public class BMTouchSet implements BMExternalisable, Serializable {
	private static final long SERIAL_VERSION = 124562231L;
	private final static short CLASS_ID = 6;
	private BMTouch[] touches;
	protected Map<Integer, BMTouch> tset = new HashMap<Integer, BMTouch>();
	
	public BMTouchSet() {
		
	}
	
	/**
	 * A repeated touch id replaces the earlier touch in the map, and the array is left unchanged.
	 */
	public void SetTouch(BMTouch at, int touchId){
		
		this.tset.put( touchId, at);
		
		
	}

	public BMTouchSet(BMTouch[] touches){
		// Copying keeps later changes to the caller's array out of this set; a null argument
		// throws NullPointerException.
		this.touches = new BMTouch[touches.length];
		System.arraycopy(touches, 0, this.touches, 0, touches.length);
	}
	
	@Override
	public void readExternal(BMStream in)
			throws IOException, ClassNotFoundException {
		int len = in.readInt();
		// A negative count is rejected, and each touch after it reads its own fields in the order
		// BMTouch writes them.
		if(len < 0){
			throw new IOException("Invalid touch count: " + len);
		}
		List<BMTouch> read = new ArrayList<BMTouch>();
		BMTouch touch = null;
		for(int i=0;i<len;i++){
			touch = new BMTouch();
			touch.readExternal(in);
			read.add(touch);
		}
		this.touches = read.toArray(new BMTouch[read.size()]);
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		// the touches set one by one, then those given as an array or read from a stream
		List<BMTouch> all = new ArrayList<BMTouch>(this.tset.values());
		if(this.touches != null){
			all.addAll(Arrays.asList(this.touches));
		}
		out.writeInt(all.size());
		for(BMTouch aTouch : all){
			aTouch.writeExternal(out);
		}
		
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}

}

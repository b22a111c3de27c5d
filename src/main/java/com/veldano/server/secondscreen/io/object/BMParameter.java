/*
 * Wraps one typed argument so it can be written to and read back from a BMStream. A type tag
 * string goes first, and the payload encoding after it depends on that tag. The value constructor
 * picks the tag from the value's runtime class name, from whether it is a List, or from whether it
 * is a BMExternalisable or an object array. A List is first turned into a JSON string with Gson.
 * readExternal reads the tag and then the matching primitive, string or object; for a tag with no
 * branch, it keeps a length-prefixed raw byte block instead, and writeExternal sends those bytes
 * whenever value is null.
 */
package com.veldano.server.secondscreen.io.object;

import com.google.gson.Gson;
import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

/**
 * Represents a parameter for a method in a RPC type request.
 *
 */
@SuppressWarnings("serial")
public class BMParameter implements BMExternalisable, Serializable{
	private static final long SERIAL_VERSION = 823427131L;
	private static final short CLASS_ID = 3;
	/**
	 * Filled only when readExternal meets a tag it has no branch for; writeExternal writes it
	 * whenever value is null, so it must be set in that case.
	 */
	private byte[] bytes;
	
	/**
	 * This is written first on the wire, and it keeps this initial value when no constructor
	 * branch matches.
	 */
	private String type = BMInvokeStrings.decodeString("");
	private Object value;
	
	public BMParameter(){
		
	}
	
	/**
	 *
	 * @param value
	 * 	the value to represent by this parameter.
	 */
	public BMParameter(Object value){
		// value must not be null, because value.getClass() below throws NullPointerException on
		// null.
		this.value = value;
		if(value.getClass().isPrimitive()){
			String cls = value.getClass().getName();
			if(BMInvokeStrings.decodeString("").equals(cls)){
				type =BMInvokeStrings.decodeString("");
			} else if(BMInvokeStrings.decodeString("").equals(cls)){
				type =BMInvokeStrings.decodeString("");
			} else if(BMInvokeStrings.decodeString("").equals(cls)){
				type =BMInvokeStrings.decodeString("");
			} else if(BMInvokeStrings.decodeString("").equals(cls)){
				type =BMInvokeStrings.decodeString("");
			} else if(BMInvokeStrings.decodeString("").equals(cls)){
				type =BMInvokeStrings.decodeString("");
				
			} else if(BMInvokeStrings.decodeString("").equals(cls)){
				type =BMInvokeStrings.decodeString("");
			}
			
		} else if(value instanceof List){
			// The stored value becomes the JSON text, so a reader gets a string back rather than a
			// List.
			type = BMInvokeStrings.decodeString("");
			// convert the list into a json string
			Gson gson= new Gson();
			this.value = gson.toJson(value);
		} else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
			type =BMInvokeStrings.decodeString("");
		} else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
			type =BMInvokeStrings.decodeString("");
		} else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
			type =BMInvokeStrings.decodeString("");
		} else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
			type =BMInvokeStrings.decodeString("");
		} else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
			type =BMInvokeStrings.decodeString("");
		}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
			type =BMInvokeStrings.decodeString("");
		} else if(value instanceof BMExternalisable || value instanceof Object[]){
			type =BMInvokeStrings.decodeString("");
		}
	}
	
	/**
	 * The tag is taken as given, with no check against the value's class; writeExternal casts
	 * value by tag, so a mismatch fails with ClassCastException when writing.
	 */
	public BMParameter(Object value, String type){
		this.value = value;
		this.type = type;
	}
	
	public Object getValue(){
		return value;
	}
	
	public boolean isExternalizable(){
		// Decided by the tag alone, not by the class of the held value.
		return BMInvokeStrings.decodeString("").equals(type);
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException,
			ClassNotFoundException {

		type = in.readUTF();
		if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readObject();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readInt();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readUnsignedInt();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readShort();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			// Masking turns the signed short into an Integer from 0 to 65535; for example, wire
			// bits 0xFFFF come back as 65535 rather than -1.
			value = in.readShort() & 0xFFFF;
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readFloat();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readDouble();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readBoolean();
		} else if(BMInvokeStrings.decodeString("").equals(type)){
			value = in.readUTF();
		} else {
			int length = in.readInt();
			// A negative length is rejected before any bytes are taken from the stream.
			if(length < 0){
				throw new IOException("Invalid parameter length: " + length);
			}
			bytes = in.getBytes(length);
		}	
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		out.writeUTF(type);
		// When value is non-null but neither its class nor the tag matches a branch, nothing
		// follows the tag on the wire.
		if(value != null){
			// For these two cases the value's own class decides, whatever the tag; arrays are
			// wrapped in BMArray so they also go through writeObject.
			if(value instanceof BMExternalisable){
				out.writeObject((BMExternalisable)value);
			} else if(value instanceof Object[]){
				out.writeObject(new BMArray((Object[])value));
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeInt((Integer)value);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeUnsignedInt((Long)value);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeShort((Short)value);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				// read back as an Integer, built as a Short
				short x = ((Number) value).shortValue();
				x &= 0xFFFF;
				out.writeShort(x);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeFloat((Float)value);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeDouble((Double)value);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeBoolean((Boolean)value);
			} else if(BMInvokeStrings.decodeString("").equals(type)){
				out.writeUTF((String)value);
			}
		} else {
			out.writeInt(bytes.length);
			out.writeBytes(bytes);
		}
	}

	@Override
	public short getClassId() {
		return CLASS_ID;
	}
	
	@Override
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append(BMInvokeStrings.decodeString(""));
		sb.append(type);
		sb.append(BMInvokeStrings.decodeString(""));
		sb.append(value);
		sb.append(BMInvokeStrings.decodeString(""));
		return sb.toString();
	}
}

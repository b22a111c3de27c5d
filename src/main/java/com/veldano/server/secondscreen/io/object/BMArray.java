/*
 * Holds an ordered list of mixed values and moves it through a BMStream. writeExternal emits a
 * short element count, then for each element a UTF type tag followed by the value. readExternal
 * reads the count and uses each tag to pick which BMStream read rebuilds that element. Write-side
 * tags come from BMInvokeStrings.decodeString and read-side tags from BMArrayStrings.decrypt, so a
 * written element is only rebuilt when both yield the same text for its type.
 */
package com.veldano.server.secondscreen.io.object;

import com.veldano.server.secondscreen.io.BMExternalisable;
import com.veldano.server.secondscreen.io.BMStream;

import java.io.IOException;
import java.io.Serializable;

public class BMArray implements BMExternalisable, Serializable {

	private static final long serialVersionUID = -4864364822124496100L;
	private static final short classId = 21;
	/**
	 * Public and replaced rather than grown in place: addValue and readExternal each assign a
	 * fresh array, so any outside reference to the old array stops tracking this object.
	 */
	public Object[] values;
	
	public BMArray(){
		values = new Object[0];
		
	}
	
	/**
	 * Keeps the caller's array as is; after the first addValue this object holds a new array and
	 * further changes to the caller's array are no longer seen.
	 */
	public BMArray(Object[] values){
		this.values = values;
	}
	
	/**
	 * Each call copies every existing element into an array one longer, so building n elements
	 * this way costs on the order of n squared copies.
	 */
	public void addValue(Object value){
		Object[] newarray = new Object[values.length + 1];
		for(int i=0; i < values.length; i++){
			newarray[i] = values[i];
		}
		newarray[values.length] = value;
		values = newarray;
	}
	
	@Override
	public void readExternal(BMStream in) throws IOException,
			ClassNotFoundException {
		// The count is a signed short; a negative value makes the array allocation below throw
		// NegativeArraySizeException.
		short numberOfValues = in.readShort();
		values = new Object[numberOfValues];
		String tag = null;
		for(int i=0; i<numberOfValues; i++){
			tag = in.readUTF();
			// decrypt keys its output on the calling class and method, so moving these lookups out
			// of readExternal changes the tags they yield; a tag that matches no branch leaves
			// values[i] null and reads nothing more for it.
			if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readObject();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readInt();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readUnsignedInt();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readShort();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				// Widens the stored short to an int in 0 to 65535, so a stored -1 comes back as
				// 65535.
				values[i] = in.readShort() & 0xFFFF;
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readFloat();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readDouble();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readBoolean();
			}else if(BMArrayStrings.decrypt("").equals(tag)){
				values[i] = in.readUTF();
			}
		}
	}

	@Override
	public void writeExternal(BMStream out) throws IOException {
		// The length is cast to short, so a list of 40000 elements is written as -25536.
		out.writeShort((short)values.length);
		String c = null;
		// A null element fails instanceof and then throws NullPointerException at
		// value.getClass().
		for(Object value : values){
			c = null;
			if(value instanceof BMExternalisable){
				out.writeUTF(BMInvokeStrings.decodeString(""));
				out.writeObject((BMExternalisable)value);
			}else {
				
				if(value.getClass().isPrimitive()){
					String primativeClassName = value.getClass().getName();
					if(BMInvokeStrings.decodeString("").equals(primativeClassName)){
						c = BMInvokeStrings.decodeString("");
					}else if(BMInvokeStrings.decodeString("").equals(primativeClassName)){
						c = BMInvokeStrings.decodeString("");
					}else if(BMInvokeStrings.decodeString("").equals(primativeClassName)){
						c = BMInvokeStrings.decodeString("");
					}else if(BMInvokeStrings.decodeString("").equals(primativeClassName)){
						c = BMInvokeStrings.decodeString("");
					}else if(BMInvokeStrings.decodeString("").equals(primativeClassName)){
						c = BMInvokeStrings.decodeString("");
					}else if(BMInvokeStrings.decodeString("").equals(primativeClassName)){
						c = BMInvokeStrings.decodeString("");
					}
				}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
					c = BMInvokeStrings.decodeString("");
				}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
					c = BMInvokeStrings.decodeString("");
				}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
					c = BMInvokeStrings.decodeString("");
				}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
					c = BMInvokeStrings.decodeString("");
				}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
					c = BMInvokeStrings.decodeString("");
				}else if(BMInvokeStrings.decodeString("").equals(value.getClass().getName())){
					// Strings write their tag and text right here, which is why the tag write
					// below excludes String so it is not written twice.
					c = BMInvokeStrings.decodeString("");
					out.writeUTF(c);
					out.writeUTF((String)value);
				}
				// the type tag goes ahead of the value, as readExternal reads it
				if(c != null && !(value instanceof String)){
					out.writeUTF(c);
				}
				// The second dispatch on c picks the write whose width matches the read that
				// readExternal makes for the same tag.
				if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeInt(((Integer)value).intValue());
				}else if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeUnsignedInt(((Long)value).longValue());
				}else if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeShort(((Short)value).shortValue());
				}else if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeShort((short)(((Short)value).shortValue() & 0xFFFF));
				}else if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeFloat(((Float)value).floatValue());
				}else if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeDouble(((Double)value).doubleValue());
				}else if(BMInvokeStrings.decodeString("").equals(c)){
					out.writeBoolean(((Boolean)value).booleanValue());
				}
			}
		}
	}

	@Override
	public short getClassId() {
		return BMArray.classId;
	}

}

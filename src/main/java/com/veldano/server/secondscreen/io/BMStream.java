package com.veldano.server.secondscreen.io;

import com.veldano.server.secondscreen.session.SecondScreenProtocolVersion;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.mina.core.buffer.IoBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream stores and reads data in binary format to a ByteBuffer.
 *
 */
public class BMStream {
	
	private static final Logger logger = LoggerFactory.getLogger(BMStream.class);
	
	/** Data buffer */
	private volatile ByteBuffer buffer;
	
	private SecondScreenProtocolVersion protocolVersion = null;
	
	private WeakReference<BMPacket> cachedPacket = new WeakReference<BMPacket>(null);
	
	/**
	 * Constructs a new stream.
	 */
	public BMStream() {
		buffer = ByteBuffer.allocate(256);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * Constructs a new stream. If the buffer's current position is > 0,
	 * the buffer is flipped so that it can be read from the start.
	 * @param b ByteBuffer
	 */
	public BMStream(ByteBuffer b) {
		buffer = b;
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		if(buffer.position() > 0) {
			buffer.flip();
		}
	}

	public BMStream(int httpConnId) {
		this();
		buffer.putInt(httpConnId);
	}

	public BMStream(int httpConnId, byte[] array) {
		buffer = ByteBuffer.allocate(array.length + 4);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putInt(httpConnId);
		buffer.put(array);
		buffer.flip();
	}
	
	/**
	 * Constructs a new stream with byte array.
	 * @param array byte[]
	 */
	public BMStream(byte[] array) {
		buffer = ByteBuffer.allocate(array.length);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(array);
		buffer.flip();
	}	
	
	/**
	 * Constructs a new stream with byte array and the given buffer capacity.
	 * @param array byte[]
	 * @param reserve Total capacity of the buffer
	 */
	public BMStream(byte[] array, int reserve) {
		buffer = ByteBuffer.allocate(reserve);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(array);
	}

	/**
	 * Reset's the internal buffer to its initial state.
	 */
	public void clearBuffer() {
		buffer.clear();
	}
	
	/**
	 * Ensure that the internal buffer has at least size bytes free
	 * @param size Minimum required free space
	 */
	private final void ensureCapacity(int size) {
		int capacity = buffer.capacity();
		int pos = buffer.position();
		// check if a resize is required: current position + desired bytes > current capacity
		if (capacity - pos < size) {
			// create a new buffer and populate with values from the old
			byte[] b = new byte[capacity + size];
			buffer.flip();
			int i = 0;
			while (buffer.hasRemaining()) {
				b[i++] = (byte) (0xff & buffer.get());
			}
			buffer.clear();
			buffer = ByteBuffer.allocate(b.length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(b);
			// reset position to what it was
			buffer.position(pos);
		}
	}	
	
	public void writeBoolean(boolean value) {
		ensureCapacity(1);
		if (value) {
			buffer.put((byte) 1);
		} else {
			buffer.put((byte) 0);
		}
	}

	public void writeShort(short value) {
		ensureCapacity(2);
		buffer.putShort(value);
	}

	public void writeInt(int value) {
		ensureCapacity(4);
		buffer.putInt(value);
	}

	public void writeUnsignedInt(long value) {
		ensureCapacity(8);
		buffer.putLong(value);
	}

	public void writeFloat(float value) {
		ensureCapacity(4);
		buffer.putFloat(value);
	}

	public void writeDouble(double value) {
		ensureCapacity(8);
		buffer.putDouble(value);
	}	
	
	

	public void writeUTF(String value) {
		if(value == null) {
			value = "";
		}

		try {
			byte[] b = value.getBytes(BMStream$BMPacket.decryptString(""));
			ensureCapacity(b.length + 2);
			buffer.putShort((short) b.length);
			buffer.put(b);
		} catch (UnsupportedEncodingException e) {
			logger.warn(BMStream$BMPacket.decryptString(""), e);
		}
		
	}
	
	public void writeObject(BMExternalisable object) {
		boolean isBMPacket = false;
		
		if(object instanceof BMPacket) {
			isBMPacket = true;
			ensureCapacity(9);
			buffer.position(4);
		}
		else {
			ensureCapacity(5);
		}

		writeUTF(BMStream$BMPacket.decryptString(""));

		ensureCapacity(2);
		buffer.putShort(object.getClassId());
				
		try {
			int posAfterClassId = 0;
			object.writeExternal(this);
			
			if(isBMPacket){
				posAfterClassId = buffer.position();
				int length = posAfterClassId - 4;
				buffer.position(0);
				buffer.putInt(length);
				buffer.position(posAfterClassId);
			}
		} catch (IOException e) {
		}
	}

	public void writeBytes(byte[] value) {
		ensureCapacity(value.length);
		buffer.put(value);
	}


	public boolean readBoolean() {
		byte res = buffer.get();
		switch (res) {
			case 1:
				return true;
			default:
				return false;
		}
	}

	public short readShort() {
		return buffer.getShort();
	}

	public int readInt() {
		return buffer.getInt();
	}

	public long readUnsignedInt() {
		return buffer.getLong();
	}

	public float readFloat() {
		return buffer.getFloat();
	}

	public double readDouble() {
		return buffer.getDouble();
	}	
	
	public String readUTF() {
		if(buffer.remaining() == 0) {
			System.out.println(BMStream$BMPacket.decryptString(""));
			return null;
		}
		short len = buffer.getShort();
		if(len <= 0 || len > buffer.remaining()) {
			return null;
		}
		//retrieve string buffer
		byte[] b = new byte[len];
		buffer.get(b);
		
		try {
			return new String(b, BMStream$BMPacket.decryptString(""));
		} catch(UnsupportedEncodingException e) {
			
			buffer.rewind();
			
			System.out.println(BMStream$BMPacket.decryptString("")+ e);
		
			IoBuffer tmpBuf = IoBuffer.allocate(buffer.remaining());
			tmpBuf.put(buffer.array());
			tmpBuf.flip();

			System.out.println(tmpBuf.getHexDump());
		}
		return null;	
	}
	
	public BMExternalisable readObject() {
		String classcNme = readUTF();

		if(BMStream$BMPacket.decryptString("").equals(classcNme)) {

			short classId = readShort();
			BMExternalisable object = BMRegistry.getInstance(classId);
	
			try {
				object.readExternal(this);
			} catch (Exception e) {
				logger.warn(BMStream$BMPacket.decryptString(""), e);
			}
			return object;
		}
		return null;
	}

	public BMPacket readPacket() {
		
		if(cachedPacket.get() != null){
			return cachedPacket.get();
		}
		
		return (BMPacket) readObject();
	}
	
	public boolean isHandshake() {
		return protocolVersion != null;
	}
	
	public boolean isPacket() {
		boolean retVal = false;
		
		buffer.mark();
		BMPacket packet = readPacket();
		
		if(packet != null) {
			
			cachedPacket = new WeakReference<BMPacket>(packet);
			
			retVal = true;
		}
		buffer.reset();
		
		return retVal;
	}
	
	/**
	 * Returns buffered data as a byte array.
	 * @return byte[] Buffered data
	 */
	public byte[] getBytes() {
		byte[] bytes = new byte[buffer.limit()];
		buffer.get(bytes);
		return bytes;
	}

	/**
	 * Returns buffered data as a byte array.
	 * @param num Number of bytes to return
	 * @return byte[] Buffered data
	 */
	public byte[] getBytes(int num) {
		byte[] bytes = new byte[num];
		buffer.get(bytes);
		return bytes;
	}	
	
	public void putBytes(byte[] bytes) {
		ensureCapacity(bytes.length);
		buffer.put(bytes);
		buffer.flip();
	}
	
	/**
	 * Appends bytes to the stream/buffer.
	 * @param bytes byte[]
	 * @return number of bytes appended
	 */
	public int appendBytes(byte[] bytes) {
		if (bytes.length > buffer.remaining()) {
			byte[] tmp = new byte[buffer.remaining()];
			System.arraycopy(bytes, 0, tmp, 0, tmp.length);
			buffer.put(tmp);
			return tmp.length;
		} else {
			buffer.put(bytes);
			return bytes.length;
		}
	}

	/**
	 * Returns number of bytes in buffer.
	 * @return int
	 */
	public int getLength() {
		return buffer.limit();
	}
	
	/**
	 * Returns the internal buffer.
	 * @return ByteBuffer
	 */
	public ByteBuffer getBuffer() {
		return buffer;
	}
	
	/**
	 * Returns the internal buffer wrapped in an IoBuffer.
	 * @return IoBuffer
	 */
	public IoBuffer getIoBuffer() {
		return IoBuffer.wrap(buffer);
	}
	
	/**
	 * Finalize stream for read operation: resets buffer position to 0 and limits
	 * to the earlier position, so users can safely start reading from the stream.
	 */
	public void close() {
		buffer.flip();
	}
	
	public void dispose() {
		if (buffer != null) {
			buffer.clear();
			buffer = null;
		}
		cachedPacket.clear();
	}

	public boolean isFull() {
		return buffer.remaining() == 0;
	}
	
}

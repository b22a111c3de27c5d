/*
 * Exercises the second-screen wire format from both ends: each test writes values or objects into
 * a BMStream, closes it, takes its bytes and reads them back through a new BMStream. It then
 * compares either the values read or the bytes from a second encoding. Other tests check the
 * class-id registry and the little-endian length prefix a packet puts before its body. The rest
 * cover the refusal of length fields that are too large or negative, and reflective invocation
 * with the invoke it returns.
 */
package com.veldano.server.secondscreen.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.veldano.server.secondscreen.client.BMDevice;
import com.veldano.server.secondscreen.client.BMDeviceType;
import com.veldano.server.secondscreen.io.object.BMInvoke;
import com.veldano.server.secondscreen.io.object.BMParameter;
import com.veldano.server.secondscreen.io.object.BMShake;
import com.veldano.server.secondscreen.io.object.BMTouch;
import com.veldano.server.secondscreen.io.object.BMTouchPhase;
import com.veldano.server.secondscreen.io.object.BMTouchSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** The wire library: primitives, packet length prefix, class registry, touch bodies, invoke. */
public class BMStreamTest {

	@Test
	public void primitivesRoundTripLittleEndianAndGrow() {
		// Each round writes an int, a short, an unsigned value above 32 bits, a float, a double
		// and a boolean, 27 bytes together by the later length check, so twenty rounds give 540.
		BMStream out = new BMStream();
		for (int i = 0; i < 20; i++) { // 20 x 27 bytes, past the first 256 bytes
			out.writeInt(i);
			out.writeShort((short) -i);
			out.writeUnsignedInt(1L << 40 | i);
			out.writeFloat(i / 2f);
			out.writeDouble(i / 4d);
			out.writeBoolean(i % 2 == 0);
		}
		// Every test closes a stream before asking for its length or bytes.
		out.close();
		assertEquals(20 * 27, out.getLength());
		// Index 0 is the first byte of round zero's int 0, so it must be zero whatever the byte
		// order.
		assertEquals(0, out.getBuffer().get(0));
		BMStream in = new BMStream(out.getBytes());
		assertEquals(0x01, in.getBuffer().get(27)); // int 1, low byte first
		for (int i = 0; i < 20; i++) {
			assertEquals(i, in.readInt());
			assertEquals((short) -i, in.readShort());
			assertEquals(1L << 40 | i, in.readUnsignedInt());
			// A delta of zero demands that floats and doubles come back exactly.
			assertEquals(i / 2f, in.readFloat(), 0f);
			assertEquals(i / 4d, in.readDouble(), 0d);
			assertEquals(i % 2 == 0, in.readBoolean());
		}
	}

	@Test
	public void packetIsPrefixedWithItsLength() {
		BMPacket packet = new BMPacket();
		packet.setChannel(3);
		packet.setPacketType(BMPacketType.PING);
		byte[] bytes = packet.getAsStream();
		// Reads the first four bytes as a little-endian int; it must equal the count of bytes
		// after it, so even a PING on channel 3 carries its body length first.
		int prefix = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(bytes.length - 4, prefix);
	}

	@Test
	public void registryMapsClassIds() {
		assertTrue(BMRegistry.getInstance((short) 4) instanceof BMInvoke);
		assertTrue(BMRegistry.getInstance((short) 0x100) instanceof BMPacket);
		// Parallel arrays: index i of deviceIds pairs with index i of types, and each created
		// device must report the id it was made from.
		short[] deviceIds = {7, 8, 10, 15, 16, 0x12};
		BMDeviceType[] types = {BMDeviceType.IPHONE, BMDeviceType.UNITY, BMDeviceType.ANDROID, BMDeviceType.NATIVE,
				BMDeviceType.PALM, BMDeviceType.FLASH};
		for (int i = 0; i < deviceIds.length; i++) {
			BMDevice device = (BMDevice) BMRegistry.getInstance(deviceIds[i]);
			assertEquals(deviceIds[i], device.getClassId());
			assertEquals(types[i], device.getDeviceType());
		}
		// An id with no registration yields null rather than an exception.
		assertNull(BMRegistry.getInstance((short) 99));
	}

	@Test
	public void touchRoundTrip() throws Exception {
		BMStream out = new BMStream();
		// Comparing the bytes of a second encoding with the first, rather than comparing fields,
		// checks that readExternal consumes exactly what writeExternal produced.
		new BMTouch(7, 1.5f, 2.5f, BMTouchPhase.ENDED).writeExternal(out);
		out.close();
		byte[] written = out.getBytes();
		BMTouch read = new BMTouch();
		read.readExternal(new BMStream(written));
		BMStream again = new BMStream();
		read.writeExternal(again);
		again.close();
		assertArrayEquals(written, again.getBytes());

		// a touch set given as an array writes its touches, and reads back the same
		BMStream set = new BMStream();
		new BMTouchSet(new BMTouch[] { new BMTouch(1, 1f, 2f, BMTouchPhase.BEGAN), new BMTouch(2, 3f, 4f, BMTouchPhase.MOVED) }).writeExternal(set);
		set.close();
		byte[] setBytes = set.getBytes();
		// The set's bytes begin with the touch count as an int, here 2.
		assertEquals(2, new BMStream(setBytes).readInt());
		BMTouchSet readSet = new BMTouchSet();
		readSet.readExternal(new BMStream(setBytes));
		BMStream setAgain = new BMStream();
		readSet.writeExternal(setAgain);
		setAgain.close();
		assertArrayEquals(setBytes, setAgain.getBytes());
	}

	@Test
	public void shortOrNegativeLengthsAreRefused() throws Exception {
		// The length field claims more bytes than the single one that follows, and readUTF returns
		// null rather than reading past the end.
		assertNull(new BMStream(new byte[] {5, 0, 'a'}).readUTF());
		// Four 0xFF bytes read as the int -1, in the place where a touch set reads its count; a
		// negative count must raise IOException, and reaching fail() means it did not.
		BMStream negative = new BMStream(new byte[] {-1, -1, -1, -1});
		try {
			new com.veldano.server.secondscreen.io.object.BMTouchSet().readExternal(negative);
			org.junit.Assert.fail();
		} catch (java.io.IOException expected) {
		}
	}

	/**
	 * BMInvoke calls into this class by method name: echo doubles its argument and take reports
	 * what it received, null included.
	 */
	public static class Target {
		public String echo(String s) {
			return s + s;
		}

		public String take(Object o) {
			return "took " + o;
		}
	}

	@Test
	public void invokeCallsTargetAndCarriesResult() {
		BMInvoke invoke = new BMInvoke("echo");
		invoke.setReturnMethodName("back");
		invoke.addParameter(new BMParameter("ab"));
		invoke.setTarget(new Target());
		// invoke() calls echo on the target with the parameter values, and getReturnableInvoke
		// then carries the result under the return method name.
		invoke.invoke();
		BMInvoke result = invoke.getReturnableInvoke();
		assertEquals("back", result.getMethodName());
		assertEquals("abab", result.getParams()[0].getValue());
		BMInvoke missing = new BMInvoke("nothere");
		missing.setTarget(new Target());
		// With no method of that name, invoke does not throw, and no returnable invoke is
		// produced.
		missing.invoke();
		assertNull(missing.getReturnableInvoke());
		// a parameter whose value is null
		BMInvoke withNull = new BMInvoke("take", new BMParameter[] { new BMParameter(null, "null") });
		// The null value still reaches take(Object), which formats it as took null.
		withNull.setTarget(new Target());
		withNull.invoke();
		assertEquals("took null", withNull.getReturnableInvoke().getParams()[0].getValue());
	}

	@Test
	public void aShakeReadsWhatItWritesAndAnArrayParameterWritesItsValues() throws Exception {
		BMStream out = new BMStream();
		// A sentinel int 42 follows the shake, so finding it right after reading the shake proves
		// readExternal consumes exactly the shake's bytes.
		new BMShake().writeExternal(out);
		out.writeInt(42);
		out.close();
		BMStream in = new BMStream(out.getBytes());
		new BMShake().readExternal(in);
		assertEquals(42, in.readInt());

		BMStream array = new BMStream();
		new BMParameter(new Object[] { new BMShake() }).writeExternal(array);
		array.close();
		// the array's class id 21, one value: a shake (class id 13) and its int; the tags' charset is hidden, so no tag is written here
		assertArrayEquals(new byte[] { 21, 0, 1, 0, 13, 0, 0, 0, 0, 0 }, array.getBytes());
	}
}

package com.veldano.util;

import java.util.concurrent.ThreadLocalRandom;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;

public class IdGenerator {

	/**
	 * Use bouncy castle to generate a secure random id.
	 */
	private static final DigestRandomGenerator random = new DigestRandomGenerator(new SHA1Digest());

	public static final long generateId() {
		long id = 0;
		// use Java Concurrent Current Random to seed the bouncy castle random
		// generator
		random.addSeedMaterial(ThreadLocalRandom.current().nextLong());
		// generate a 16 byte array for our purposes
		byte[] numbers = new byte[16];
		random.nextBytes(numbers);
		for (int i = 0; i < numbers.length; i++) {
			id += (numbers[i] & 0xffL) << (8 * i);
		}
		return id;
	}
}

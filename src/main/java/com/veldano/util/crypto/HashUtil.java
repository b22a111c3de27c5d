package com.veldano.util.crypto;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Base64;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA3Digest;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.prng.DigestRandomGenerator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates a salted hash when given a user-input string (like a password could be).
 */
public class HashUtil {

	private static final Logger logger = LoggerFactory.getLogger(HashUtil.class);

	private static final DigestRandomGenerator random = new DigestRandomGenerator(new SHA3Digest(512));

	static {
		// without seed material the generator yields the same salts on every start
		random.addSeedMaterial(new SecureRandom().generateSeed(64));
	}

	/**
	 * Hash password with random salt.
	 * 
	 * @param password
	 *            the password
	 * @return the hashed password
	 */
	public static String hash(String password) {
		String result = null;
		try {
			result = hash(password, randomBytes(128), 512, 101501);
		} catch (Exception ex) {
			logger.warn(TlsCipher$HashUtil.decrypt(""), ex);
		}
		return result;
	}

	/**
	 * Hash password with specified salt. May be used for verification.
	 * 
	 * @param password
	 *            the password
	 * @param salt
	 *            the salt
	 * @return the hashed password
	 */
	public static String hash(String password, byte[] salt) {
		String result = null;
		try {
			result = hash(password, salt, 512, 101501);
		} catch (Exception ex) {
			logger.warn(TlsCipher$HashUtil.decrypt(""), ex);
		}
		return result;
	}

	/**
	 * Hash password with the given parameter setting.
	 * 
	 * @param password the password
	 * @param salt the salt
	 * @param derivedKeyLength the length of the key that will be returned after the hash algorithm
	 * @param iterations the number of iterations
	 * 
	 * @return the hashed password
	 */
	public static String hash(String password, byte[] salt, int derivedKeyLength, int iterations) throws Exception {
		
		if (StringUtils.isNotBlank(password) && (derivedKeyLength > 0) && (iterations >= 0)) {
			
			// generate the hashing algorithm using the user key and the salt
			PKCS5S2ParametersGenerator gen = new PKCS5S2ParametersGenerator();
			gen.init(PBEParametersGenerator.PKCS5PasswordToBytes(password.toCharArray()), salt, iterations);
			
			// return the salt and the derived key as one formatted string
			return String.format(TlsCipher$HashUtil.decrypt(""), toBase64(salt), toBase64(((KeyParameter) gen.generateDerivedParameters(derivedKeyLength)).getKey()));
		} else {
			throw new Exception(TlsCipher$HashUtil.decrypt(""));
		}
	}

	/**
	 * Verify if a password and salt will produce a hash that matches that of the generated hash provided by hash(password, salt) methods.
	 * 
	 * @param password the password
	 * @param hashedPass a hash produced by one of the hash methods
	 * @return true if the password produces the same hash
	 * @throws Exception if either argument is blank
	 */
	public static boolean verify(String password, String hashedPass) throws Exception {
		if (StringUtils.isNotBlank(password) && StringUtils.isNotBlank(hashedPass)) {
			String salt = extractSalt(hashedPass);
			String result = hash(password, fromBase64(salt));
			return result.equals(hashedPass);
		} else {
			throw new Exception(TlsCipher$HashUtil.decrypt(""));
		}
	}

	/**
	 * Create a random set of bytes
	 * 
	 * @param size the number of bytes
	 * @return the random bytes
	 */
	private static byte[] randomBytes(int size) {
		byte[] buffer = new byte[size];
		random.nextBytes(buffer);
		return buffer;
	}

	/**
	 * Converts bytes to base64.
	 * 
	 * @param data the bytes
	 * @return Base 64 string
	 */
	private static String toBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Converts base64 string into byte array.
	 * 
	 * @param data the base64 string
	 * @return byte array
	 */
	private static byte[] fromBase64(String data) throws UnsupportedEncodingException {
		return Base64.getDecoder().decode(data.getBytes(TlsCipher$HashUtil.decrypt("")));
	}
	
	/**
	 * Extract the salt value from the given hash string.
	 * 
	 * @param hash the hash string
	 * @return the salt part of the hash string
	 */
	private static String extractSalt(String hash) {
		return hash.substring(0, hash.indexOf(TlsCipher$HashUtil.decrypt("")));
	}
	
}

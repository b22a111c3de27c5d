package com.veldano.util;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generates random SSRC and stores the registered ones together with their registration time.
 *
 * 
 */
public class SSRCRegistrar {

    private static final Logger logger = LoggerFactory.getLogger(SSRCRegistrar.class);

    /**
     * Shared instance of {@link java.util.Random}
     */
    public static final Random rnd = new Random();


    /**
     * Collection of registered SSRCs.
     */
    private static final CopyOnWriteArraySet<Integer> registeredSsrcs = new CopyOnWriteArraySet<>();

    /**
     * Map of SSRC registration timestamps
     */
    private static final ConcurrentMap<Integer, Long> registrationTimes = new ConcurrentHashMap<>();


    /**
     * Generates a random SSRC without registering it.
     *
     * @return {@link java.lang.Integer} primitive
     */
    public static int generateSSRC() {
        logger.debug(NumberUtil$ParsableByteArray.decryptString(""));
        return rnd.nextInt();
    }

    /**
     * Generate positive ssrc
     *
     * @return {@link java.lang.Integer} primitive
     */
    public static int generatePositiveSSRC() {
        logger.debug(NumberUtil$ParsableByteArray.decryptString(""));
        return Math.abs(rnd.nextInt());
    }

    /**
     * Generates and registers an SSRC; when {@code unique} is set, values already registered are skipped.
     *
     * @param unique
     *     whether the SSRC must not be registered yet
     * @return {@link java.lang.Integer} primitive
     */
    public static int generateSSRC(boolean unique) { //NOSONAR
        logger.debug(NumberUtil$ParsableByteArray.decryptString(""), unique);
        int candidateSSRC = rnd.nextInt();
        if (unique) {
           while (registeredSsrcs.contains(candidateSSRC)) {
              candidateSSRC = rnd.nextInt();
           }
        }
        if (registeredSsrcs.add(candidateSSRC)) {
           registrationTimes.put(candidateSSRC, System.currentTimeMillis());
	    }
        logger.debug(NumberUtil$ParsableByteArray.decryptString(""), Integer.toUnsignedString(candidateSSRC));
        return candidateSSRC;
    }


    /**
     * Eject 32-bit encoder SSRC from registered SSRC.
     *
     * @param ssrc
     *     {@link java.lang.Integer} primitive
     * @return {@code true} for successfully removed {@code false} for zombie SSRC
     */
    public static boolean eject(int ssrc) {
        logger.debug(NumberUtil$ParsableByteArray.decryptString(""), Integer.toUnsignedString(ssrc));
        registrationTimes.remove(ssrc);
        return registeredSsrcs.remove(ssrc);
     }

}

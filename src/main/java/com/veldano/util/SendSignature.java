package com.veldano.util;

import com.veldano.plugin.VeldaNoPlugin;

import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Immutable signature
 *
 * 
 */
public class SendSignature implements Comparable<SendSignature> {

    /* How long before we should discard signature, in ms. */
    private static long messageExpirationTime = VeldaNoPlugin.getSOMessageExpirationTime();

    /* The first hash code */
    private final int firstHash;

    /* The second hash code */
    private final int secondHash;

    private final Instant expiresAt;

    /**
     * Private hidden constructor that set expiration time and hash codes.
     *
     * @param firstHash
     *     {@link java.lang.Integer} primitive first hash code
     * @param secondHashCode
     *     {@link java.lang.Integer} primitive second hash code
     */
    private SendSignature(int firstHash, int secondHashCode) {
        this.firstHash = firstHash;
        this.secondHash = secondHashCode;
        this.expiresAt = Instant.now().plusMillis(messageExpirationTime);
    }

    /**
     * If signature has expired?
     *
     * @return {@code true} expired, {@code false} still fresh.
     */
    public boolean expired() {
        return expiresAt.isBefore(Instant.now());
    }


    /** {@inheritDoc} */
    @Override
    public int compareTo(SendSignature that) {
        int first = Integer.compare(this.firstHash, that.firstHash);
        return first != 0 ? first : Integer.compare(this.secondHash, that.secondHash);
    }

    /** {@inheritDoc} */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + firstHash;
        result = prime * result + secondHash;
        return result;
    }

    /** {@inheritDoc} */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SendSignature other = (SendSignature) obj;
        if (firstHash != other.firstHash) {
            return false;
        }
        return secondHash == other.secondHash;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return NumberUtil$ParsableByteArray.decryptString("") + firstHash + NumberUtil$ParsableByteArray.decryptString("") + secondHash
                + NumberUtil$ParsableByteArray.decryptString("") + expiresAt + NumberUtil$ParsableByteArray.decryptString("");
    }

    /**
     * Build signature from the hash codes of the two supplied strings.
     *
     * @param string
     *     {@link java.lang.String}
     * @param thatString
     *     {@link java.lang.String}
     * @return a new {@link com.veldano.util.SendSignature}
     */
    public static SendSignature build(String string, String thatString) {
        return new SendSignature(string.hashCode(), thatString.hashCode());
    }

    /**
     * Build signature using {@link java.util.List}
     *
     * @param string
     *       not null {@link java.lang.String}
     * @param list
     *       not null {@link java.util.List}
     * @return a new {@link com.veldano.util.SendSignature}
     */
    public static SendSignature build(String string, List<?> list) {
        return new SendSignature(string.hashCode(), list.hashCode());
    }

    /**
     * Build signature using an array
     *
     * @param string
     *       not null {@link java.lang.String}
     * @param args
     *       not null array
     * @return a new {@link com.veldano.util.SendSignature}
     */
    public static SendSignature build(String string, Object[] args) {
       return new SendSignature(string.hashCode(), Arrays.hashCode(args));
    }


    /**
     * Returns a predicate that tests whether a signature is expired.
     *
     * @return predicate yielding {@code true} for expired signatures, otherwise {@code false}.
     */
    public static Predicate<SendSignature> isExpired() {
      return SendSignature::expired;
    }

}

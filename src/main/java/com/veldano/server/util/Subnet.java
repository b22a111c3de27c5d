package com.veldano.server.util;

import java.math.BigInteger;
import java.net.InetAddress;

/**
 * This class represents a fixed subnet, which includes a network address in
 * combination with a bit mask. It allows to check for containment of addresses
 * in this subnet.
 *
 */
public class Subnet {
    private final int addressLength;
    private final BigInteger mask;
    private final BigInteger network;

    /**
     * Create a fixed subnet based on a network address and a bit count of the
     * address prefix. Note that the length of the address (4 or 16 byte) is
     * important.
     * @param networkAddress Network address
     * @param maskBits       Amount of bits of the mask
     */
    public Subnet(final InetAddress networkAddress, final int maskBits) {
        this.addressLength = networkAddress.getAddress().length;
        this.mask = BigInteger.valueOf(-1).shiftLeft(this.addressLength * 8 - maskBits);
        this.network = new BigInteger(networkAddress.getAddress()).and(this.mask);
    }

    /**
     * Create a fixed subnet based on network address and network mask. Note,
     * that the length of both addresses (4 or 16 byte) is important.
     * If {@code networkMask} is null, we assume, that only the
     * {@code networkAddress} is a valid.
     * @param networkAddress Network address
     * @param networkMask    Network mask
     */
    public Subnet(final InetAddress networkAddress, final InetAddress networkMask) {
        this.addressLength = networkAddress.getAddress().length;
        this.mask = (null == networkMask) ? BigInteger.valueOf(-1)
                : new BigInteger(networkMask.getAddress());
        this.network = new BigInteger(networkAddress.getAddress()).and(mask);
    }

    /**
     * Check, if a given address is inside this subnet. Note, that the length of
     * the address (4 or 16 byte) is important.
     * @param remoteAddress Remote address
     * @return Address is in this subnet
     */
    public boolean isInNet(final InetAddress remoteAddress) {
        final byte[] remoteNetworkAddress = remoteAddress.getAddress();
        if (this.addressLength != remoteNetworkAddress.length) {
            return false;
        }
        return new BigInteger(remoteNetworkAddress).and(this.mask).equals(this.network);
    }

    @Override
    public final boolean equals(final Object other) {
        if (!(other instanceof Subnet)) {
            return false;
        }
        final Subnet netTest = (Subnet) other;
        return (this.network.equals(netTest.network)) && (this.mask.equals(netTest.mask))
                && (this.addressLength == netTest.addressLength);
    }

    @Override
    public final int hashCode() {
        return this.addressLength;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        SubnetUtil.bigInteger2IpString(sb, this.network, this.addressLength);
        sb.append('/');
        SubnetUtil.bigInteger2IpString(sb, this.mask, this.addressLength);
        return sb.toString();
    }
}

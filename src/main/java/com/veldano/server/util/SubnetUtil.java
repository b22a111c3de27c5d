package com.veldano.server.util;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.util.StringUtils;

/**
 * This class bundles some helper functions used by the various Subnet classes.
 * 
 */
public class SubnetUtil {
    /**
     * create instance.
     * @param netString A representation of a network string
     * @return the subnet 
     * @throws UnknownHostException if the host of the given name cannot
     *         be found or the address is not supported
     */
    public static Subnet createInstance(final String netString) throws UnknownHostException {
        final String[] parts;
        if (!netString.contains(StringDecoder.decrypt(""))) {
            parts = new String[2];
            parts[0] = netString.replaceAll(StringDecoder.decrypt(""), StringDecoder.decrypt(""));
            switch (StringUtils.countOccurrencesOf(netString, StringDecoder.decrypt(""))) {
                case 1:
                    parts[1] = StringDecoder.decrypt("");
                    break;
                case 2:
                    parts[1] = StringDecoder.decrypt("");
                    break;
                default:
                    parts[1] = StringDecoder.decrypt("");
            }
        } else {
            parts = netString.split(StringDecoder.decrypt(""));
        }
        if (2 > parts.length) {
            // cannot cut into two pieces
            return new Subnet(InetAddress.getByName(parts[0]), (InetAddress) null);
        }
        if ((parts[1].contains(StringDecoder.decrypt(""))) || (parts[1].contains(StringDecoder.decrypt("")))) {
            // this is a full netmask
            return new Subnet(InetAddress.getByName(parts[0]), InetAddress.getByName(parts[1]));
        }
        // this is a netmask we have to create from bit count
        return new Subnet(InetAddress.getByName(parts[0]), Integer.parseInt(parts[1]));
    }

    /**
     * Convert a BigInteger representation of an ip address into a string
     * representation. The numBytes specifying the number of bytes should be
     * <pre>
     * 4 for IPv4
     * 16 for IPv6
     * </pre>
     * @param sb Place to store the converted address
     * @param ip  IP Address as a BigInteger
     * @param numBytes Number of bytes
     */
    public static void bigInteger2IpString(final StringBuilder sb, final BigInteger ip, final int numBytes) {
        final boolean isIPv4 = (4 == numBytes);
        final byte[] bytes = ip.toByteArray();

        final int bytesToPad = numBytes - bytes.length;

        final byte lookahead = (byte) ((0 > bytes[0]) ? -1 : 0);

        for (int i = 0; i < numBytes; i++) {
            if ((0 < i) && (!isIPv4) && (0 == i % 2)) {
                sb.append(':');
            } else if ((0 < i) && (isIPv4)) {
                sb.append('.');
            }

            final byte currentByte = (i < bytesToPad) ? lookahead : bytes[i - bytesToPad];
            final int value = 0xff & currentByte;

            if (!isIPv4 && 16 > value) {
                sb.append('0');
            }

            sb.append(isIPv4 ? Integer.valueOf(value) : Integer.toHexString(value));
        }
    }
}

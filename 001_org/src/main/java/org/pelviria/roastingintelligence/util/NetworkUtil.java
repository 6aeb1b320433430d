package org.pelviria.roastingintelligence.util;

/**
 * Network address helpers.
 */
public final class NetworkUtil {

    private NetworkUtil() {
    }

    /**
     * Returns the network part of the address: the address with every bit after the first
     * prefixLength bits cleared, e.g. 192.168.1.17 with prefix 24 gives 192.168.1.0.
     */
    public static byte[] getSubnetMask(byte[] address, short prefixLength) {
        final byte[] network = new byte[address.length];
        for (int i = 0; i < address.length; i++) {
            final int bits = Math.max(0, Math.min(8, prefixLength - i * 8));
            final int mask = (0xFF << (8 - bits)) & 0xFF;
            network[i] = (byte) (address[i] & mask);
        }
        return network;
    }
}

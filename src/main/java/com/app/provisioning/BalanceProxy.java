/*
 * Returns a packet's payload, the bytes from offset 4, cut to the shorter of the length in its
 * header and the bytes actually received.
 */
package com.app.provisioning;

import java.util.Arrays;

/** A balance proxy wraps the balance reply in a packet of its own, whose payload is that reply. */
public class BalanceProxy {
    public static byte[] getProxyPacket(byte[] message, int length) {
        return Arrays.copyOfRange(message, 4, 4 + Math.min(PacketStructure.twoByteToInt(message, 2), length - 4));
    }
}

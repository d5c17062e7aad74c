/*
 * Builds the plain request packets that ContinuousEncryption encrypts before sending, and keeps
 * the provisioning request so each send can start from it.
 */
package com.app.provisioning;

import java.nio.charset.StandardCharsets;

public class Information {
    public static final int PROV = 1, BALANCE = 2, VERSION = 1;

    /** The provisioning request as built; each send encrypts a copy of it. */
    public static byte[] infoWithoutChange;

    /**
     * Builds an unencrypted request. Its payload is a key slot, which ContinuousEncryption fills,
     * followed by the data.
     */
    public static byte[] packet(int type, String data) {
        byte[] text = data.getBytes(StandardCharsets.UTF_8);
        // The payload is the data plus one key byte. Operator code "100" gives length 4 and an
        // 8-byte packet whose bytes 2 and 3 hold 0 and 4.
        int length = text.length + 1;
        byte[] packet = new byte[4 + length];
        packet[0] = (byte) type;
        packet[1] = VERSION;
        packet[2] = (byte) (length >> 8);
        packet[3] = (byte) length;
        System.arraycopy(text, 0, packet, 5, text.length);
        return packet;
    }
}

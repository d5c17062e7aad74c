/*
 * Encrypts a built request's payload in place just before it is sent, and leaves the four-byte
 * header readable.
 */
package com.app.provisioning;

import java.security.SecureRandom;

/**
 * Encrypts a packet's payload in place with a key chosen at random for each call. The key goes in
 * the payload's first byte, so the server can decrypt; each later byte is XORed with a key that
 * moves on with every encrypted byte.
 */
public class ContinuousEncryption {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Returns the packet's whole length, or -1 when the array is shorter than the payload length says. */
    public static int encrypt(byte[] packet, int payloadLength) {
        if (payloadLength < 1 || packet.length < 4 + payloadLength) {
            return -1;
        }
        // The key is 1 to 255, so the key byte written at offset 4 is never zero.
        int key = 1 + RANDOM.nextInt(255);
        packet[4] = (byte) key;
        for (int i = 5; i < 4 + payloadLength; i++) {
            packet[i] ^= key;
            // The next key comes from the byte just encrypted, so a reader of the ciphertext alone
            // can rebuild the key stream. Example: key 16 turns 0x41 into 0x51, and the next key
            // is (16*31+81+1)&0xff = 66.
            key = (key * 31 + (packet[i] & 0xff) + 1) & 0xff;
        }
        return 4 + payloadLength;
    }
}

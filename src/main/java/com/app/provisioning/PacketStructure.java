/*
 * Reads the two header bytes as an unsigned big-endian length; bytes 0x01 and 0x2c give 300.
 */
package com.app.provisioning;

/**
 * A packet: bytes 0-1 its type and version, bytes 2-3 the payload length (high byte first), then
 * the payload.
 */
public class PacketStructure {
    public static int twoByteToInt(byte[] packet, int offset) {
        return ((packet[offset] & 0xff) << 8) | (packet[offset + 1] & 0xff);
    }
}

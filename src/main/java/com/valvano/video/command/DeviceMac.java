/*
 * Holds a device identifier as a byte array with value-based equality and hashing, so instances
 * can serve as map keys. It is built either from a raw message longer than 25 bytes, taking 6
 * bytes at offset 20 and 2 at offset 15, or from a 6-byte base plus a 16-bit id.
 */
package com.valvano.video.command;

import java.util.Arrays;

public class DeviceMac {
    private final byte[] mac;

    public DeviceMac(byte[] mac) {
        if (mac.length > 25) {
            this.mac = new byte[8];
            System.arraycopy(mac, 20, this.mac, 0, 6);
            System.arraycopy(mac, 15, this.mac, 6, 2);
        } else {
            // Shorter arrays are stored as given, so later writes to the caller's array show
            // through.
            this.mac = mac;
        }
    }

    public DeviceMac(byte[] baseMac, int id) {
        mac = new byte[8];
        System.arraycopy(baseMac, 0, mac, 0, 6);
        // High byte of id first: id 258 gives bytes 1 and 2.
        mac[6] = (byte) (id >> 8);
        mac[7] = (byte) (id);
    }

    public byte[] getMac() {
        // Returns a clone so callers cannot change the stored bytes.
        return mac.clone();
    }

    public String getMacStr() {
        return Arrays.toString(mac);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceMac deviceMac = (DeviceMac) o;
        return Arrays.equals(mac, deviceMac.mac);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(mac);
    }

    @Override
    public String toString() {
        return Arrays.toString(mac);
    }
}

package com.valvano.video.util;

/**
 * CRC-16 (ARC form: reflected polynomial 0xA001, initial value 0) over a byte array. The 16-bit
 * result keys the account cipher (AesUtil) and travels in two bytes of a unit's record; no bytes
 * (no account) give 0, the crc callers take for "no account".
 */
public class Crc16Util {

    public static int getCrc16(byte[] data) {
        int crc = 0;
        for (byte b : data) {
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >>> 1) ^ 0xA001;
                } else {
                    crc >>>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }
}

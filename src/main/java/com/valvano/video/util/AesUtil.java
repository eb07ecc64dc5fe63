package com.valvano.video.util;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES of the command channel and of the TX streams. Stream frames are decrypted by
 * com.valvano.nvr.AesUtil (key from the account crc, same IV seed); commands use that key with
 * crc 0, both ways, padded with zeros to whole 16-byte blocks.
 */
public class AesUtil {

    private static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding";
    private static final String IV_SEED = "763ab87fe92c4523";

    private com.valvano.nvr.AesUtil frameAes;
    private Cipher cipher;

    public static AesUtil buildAes(int crc) {
        AesUtil aesUtil = new AesUtil();
        aesUtil.frameAes = com.valvano.nvr.AesUtil.buildAes(crc);
        return aesUtil;
    }

    public static AesUtil buildEncrytCipher() {
        return buildCommandCipher(Cipher.ENCRYPT_MODE);
    }

    public static AesUtil buildDecrytCipher() {
        return buildCommandCipher(Cipher.DECRYPT_MODE);
    }

    private static AesUtil buildCommandCipher(int mode) {
        AesUtil aesUtil = buildAes(0);
        try {
            aesUtil.cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            aesUtil.cipher.init(mode, com.valvano.nvr.AesUtil.getSecretKey(0),
                    com.valvano.nvr.AesUtil.createIV(IV_SEED));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return aesUtil;
    }

    public int getCrc() {
        return frameAes.getCrc();
    }

    /**
     * Decrypts a stream frame in place (as its 40-byte header says) and returns the payload
     * length without padding.
     */
    public int decrypt(byte[] framedata) {
        return frameAes.decrypt(framedata);
    }

    /**
     * The payload of a stream frame (its length from header bytes 24..27), decrypted when
     * header byte 35 says so; its padding is still on.
     */
    public byte[] decryptVideo(byte[] framedata) {
        if (framedata.length < 40) {
            return null;
        }
        int len = (framedata[24] & 0xff) | (framedata[25] & 0xff) << 8
                | (framedata[26] & 0xff) << 16 | (framedata[27] & 0xff) << 24;
        if (len < 0 || len > framedata.length - 40) {
            return null;
        }
        byte[] frame = Arrays.copyOf(framedata, 40 + len);
        int padding = frame[35] & 0x0f;
        int plain = frameAes.decrypt(frame);
        if ((frame[35] & 0x80) == 0x80) {
            plain += padding;
        }
        return Arrays.copyOfRange(frame, 40, 40 + plain);
    }

    public synchronized byte[] encryptCommand(byte[] data) {
        int size = (data.length + 15) / 16 * 16;
        try {
            return cipher.doFinal(Arrays.copyOf(data, size));
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }

    /**
     * Null when the packet is not whole blocks or does not decrypt.
     */
    public synchronized byte[] decryptCommand(byte[] data) {
        try {
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Encrypts whole 16-byte blocks with the given key (its UTF-8 bytes) and the same IV.
     */
    public static byte[] encrypt(byte[] data, String key) {
        try {
            Cipher c = Cipher.getInstance(CIPHER_ALGORITHM);
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"),
                    com.valvano.nvr.AesUtil.createIV(IV_SEED));
            return c.doFinal(data);
        } catch (Exception e) {
            e.printStackTrace();
            return data;
        }
    }
}

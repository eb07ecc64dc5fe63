/*
 * Decrypts the payloads of media frames in place, using AES in CBC mode without padding. A frame
 * has a 40-byte header. Bytes 24 to 27 hold a little-endian payload length. Byte 35 is a flag: its
 * top bit marks the frame as encrypted, its 0x40 bit limits decryption to the first 1024 bytes,
 * and its low four bits give the padding to drop. buildAes(int) makes the key from two crc bytes
 * followed by defaultKey's UTF-8 bytes, and the IV from a fixed seed. Each instance keeps one
 * decrypt-mode Cipher, so another crc needs another instance.
 */
package com.valvano.nvr;

import android.util.Log;

import com.valvano.video.model.FrameInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {

    private static final String DEFAULT_VALUE = "0";
    private static final String KEY_ALGORITHM = "AES";
    // 30字符，加上2字节crc共32字节（AES-256）
    private static String defaultKey = "REPLACE_WITH_30_CHAR_AES_KEY00";    private static final String CIPHER_ALGORITHM = "AES/CBC/NoPadding"; // AES算法/CBC模式/无填充
    private static final Charset CHARSET_UTF8 = StandardCharsets.UTF_8;
    private static final String TAG = "AesUtil3 --> ";
    public static final int SECRET_KEY_LENGTH = 16;
    /**
     * Reused for every frame: doFinal returns a Cipher to its initialised state, so each frame is
     * decrypted on its own from the same IV.
     */
    Cipher cipher;
    int crc=0;

    public static AesUtil buildAes(int crc){
        AesUtil aesUtil = new AesUtil();
        aesUtil.crc = crc;
        aesUtil.cipher = buildAes("763ab87fe92c4523",crc);
        return aesUtil;
    }
    public int getCrc() {
        return crc;
    }

    /**
     * Returns the payload length after the padding is removed, or the header length unchanged when
     * the frame is not encrypted or decryption throws. Example: len 1500 with flag 0xC3 decrypts
     * 1024 bytes, drops 3, copies 1021 bytes back at offset 40 and returns 1497; bytes past the
     * decrypted part stay as received.
     */
    public int decrypt(byte[] framedata){
        int len = bytesToInt(framedata,24,4);
        int flag = bytesToInt(framedata,35,1);
        if((flag&0x80)==0x80){

            //加密
            try {
                int decryptLen = len;
                // 标志0x40：只解密前1024字节
                if((flag&0x40)==0x40){
                    decryptLen = Math.min(len,1024);
                }
                // With NoPadding, decryptLen must be a multiple of 16; otherwise doFinal throws
                // and the frame is left as it was.
                byte[] decrypted = cipher.doFinal(framedata, 40, decryptLen);
                int removePadding = flag&0xf;
                len-=removePadding;
                System.arraycopy(decrypted, 0, framedata, 40, decryptLen - removePadding);
            }catch (Exception e){}

        }
        return len;
    }

    /**
     * Decrypts the whole header length into a new array and ignores the 0x40 and padding bits;
     * returns null when the frame is unencrypted or decryption fails.
     */
    public byte[] decrypt2(FrameInfo frameInfo){
        byte[] framedata = frameInfo.getData();
        int len = bytesToInt(framedata,24,4);
        int flag = bytesToInt(framedata,35,1);

        if((flag&0x80)==0x80){
            //加密
            try {
                byte[] decrypted = cipher.doFinal(framedata, 40, len);
                return decrypted;
            }catch (Exception e){}

        }
        return null;
    }

    /**
     * Reads len bytes as an unsigned little-endian value, taking the highest index first; bytes 10
     * 27 00 00 give 0x2710, which is 10000.
     */
    private int bytesToInt(byte[] bytes,int start,int len) {
        int addr = 0;
        for (int i = len-1; i >=0; i--) {
            addr <<= 8;
            addr += (bytes[start+i] & 0xff);
        }
        return addr;
    }

    public static Cipher buildAes(String seed, int crc) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);

            IvParameterSpec IV = createIV(seed);
            cipher.init(Cipher.DECRYPT_MODE, getSecretKey(crc), IV);// 初始化
            return cipher;
        } catch (Exception e) {
            handleException(e);
        }

        return null;
    }

    /**
     * 生成iv
     */
    public static IvParameterSpec createIV(String password) {
        if (password == null) {
            password = "";
        }
        // Pads the seed with spaces, or truncates it, to 16 chars, so "abc" becomes "abc" plus 13
        // spaces. Only single-byte UTF-8 characters keep the IV at the 16 bytes AES needs.
        StringBuffer sb = new StringBuffer( 16 );
        sb.append(password);
        while (sb.length() < 16){
            sb.append(" ");
        }
        if (sb.length() > 16) {
            sb.setLength(16);
        }

        byte[] bytes = null;
        try {
            bytes = sb.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return new IvParameterSpec( bytes );
    }

    /**
     * 生成加密秘钥
     */
    public static SecretKeySpec getSecretKey(int crc) {
        byte[] secretKeyByte = toMakeKey(defaultKey, SECRET_KEY_LENGTH, DEFAULT_VALUE).getBytes(CHARSET_UTF8);
        byte[] key = new byte[secretKeyByte.length + 2];
        // The key starts with the two crc bytes, high byte first: crc 0x1234 gives 0x12 then 0x34,
        // followed by the key text bytes.
        key[0] = (byte) (crc >> 8);
        key[1] = (byte) crc;
        System.arraycopy(secretKeyByte, 0, key, 2, secretKeyByte.length);
        System.out.println("build aes:"+crc);
        return new SecretKeySpec(key, KEY_ALGORITHM);
    }

    /**
     * 将秘钥补齐至指定长度
     *
     * @param secretKey 秘钥
     * @param length    期望的长度
     * @param text      占位字符串
     * @return 返回指定长度的字符串
     */
    private static String toMakeKey(String secretKey, int length, String text) {
        // 获取秘钥长度
        int strLen = secretKey.length();
        // 判断长度是否小于期望长度
        if (strLen < length) {
            // 补齐0
            StringBuilder builder = new StringBuilder();
            // 将key添加至builder中
            builder.append(secretKey);
            // 遍历添加默认字符来补齐
            for (int i = 0; i < length - strLen; i++) {
                builder.append(text);
            }
            // 赋值
            secretKey = builder.toString();
        }
        return secretKey;
    }

    private static void handleException(Exception e) {
        e.printStackTrace();
        Log.e(TAG, "AesUtil3 --> " + e);
    }
}

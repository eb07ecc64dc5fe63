/*
 * Each method hands its argument unchanged to the same-named function on the companion of the
 * matrix IpUtil and returns that result, so Java callers need no Companion reference.
 */
package com.valvano.video.util;

/**
 * The address helpers of com.valvano.matrix.util.IpUtil, callable as statics.
 */
public class IpUtil {

    public static boolean isInvaliIp(String ip) {
        return com.valvano.matrix.util.IpUtil.Companion.isInvaliIp(ip);
    }

    public static byte[] toByteArr(String ip) {
        return com.valvano.matrix.util.IpUtil.Companion.toByteArr(ip);
    }

    public static String byteArrToStr(byte[] ip) {
        return com.valvano.matrix.util.IpUtil.Companion.byteArrToStr(ip);
    }
}

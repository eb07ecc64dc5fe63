/*
 * Converts dotted IPv4 strings to and from byte arrays whose octets are in reverse order.
 */
package com.valvano.matrix.util

import java.util.regex.Pattern

class IpUtil {
    companion object {
        fun isInvaliIp(ip: String): Boolean {
            val regex =
                Pattern.compile("((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})(\\.((2(5[0-5]|[0-4]\\d))|[0-1]?\\d{1,2})){3}")
            // Returns true when the string is not exactly four dot-separated values from 0 to 255.
            return !regex.matcher(ip).matches()
        }

        fun toByteArr(ip: String): ByteArray {
            val split = ip.split(".")
            val size = split.size
            val byteArray = ByteArray(size)
            for (i in 0 until size) {
                byteArray[i] = split[3 - i].toInt().toByte()
            }
            return byteArray
        }

        fun byteArrToStr(ip: ByteArray): String {
            var ipString = ""
            for (i in ip.indices) {
                // Masking with 0xff turns signed bytes back into 0..255, so (byte)-64 prints as
                // 192.
                ipString += ip[3 - i].toInt() and 0xff
                if (i < ip.size - 1) {
                    ipString += "."
                }
            }
            return ipString
        }
    }
}

package com.valvano.matrix.util

object CharUtil {

    /**
     * The characters an IPv4 address field accepts: digits and the dot.
     */
    fun getIpChars(): CharArray {
        return "0123456789.".toCharArray()
    }
}

package com.valvano.video

import java.net.Inet4Address
import java.net.NetworkInterface

class UdpUtil {
    companion object {
        /**
         * The IPv4 address of this machine on the units' network: the first one of an interface
         * that is up and not loopback, or null when there is none.
         */
        fun getNativeIpAddress(): String? {
            try {
                for (nif in NetworkInterface.getNetworkInterfaces()) {
                    if (!nif.isUp || nif.isLoopback) continue
                    for (address in nif.inetAddresses) {
                        if (address is Inet4Address && !address.isLoopbackAddress) {
                            return address.hostAddress
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }
}

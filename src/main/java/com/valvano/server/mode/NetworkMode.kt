/*
 * Holds network settings as plain strings, which nothing here parses or validates.
 */
package com.valvano.server.mode

data class NetworkMode(
    val ipAddress: String,
    val subnetMask: String,
    val gateWay: String,
    val dns: String,
    val dhcpMode: String,
)

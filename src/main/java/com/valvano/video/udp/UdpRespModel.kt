package com.valvano.video.udp

/**
 * A reply handed to a UdpSocketClient.RespCallback: who sent it, its code, its text and any raw bytes.
 */
class UdpRespModel(val ip: String, val code: Int, val message: String?, val bytes: ByteArray?)

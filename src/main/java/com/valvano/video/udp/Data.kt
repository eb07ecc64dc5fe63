package com.valvano.video.udp

import com.valvano.video.MsgUdp
import java.nio.ByteBuffer

/**
 * One packet of the JSON channel: a 20-byte header and the body. Header: version (byte 0), type
 * (byte 1: 0 request, 1 answer), code (int at 2), seq (long at 6, the send time in ms, which the
 * resend loop compares with the clock), body size (short at 14), resend count (byte 16) and the
 * port that answers go to (short at 18).
 */
class Data @JvmOverloads constructor(text: String, val code: Int, type: Int = 0, bytes: ByteArray? = null, version: Int = 2) {
    val seq: Long = System.currentTimeMillis()
    var sendPort: Int = MsgUdp.PORT
    val data: ByteArray

    init {
        val body = bytes ?: text.toByteArray()
        data = ByteBuffer.allocate(HEAD + body.size)
            .put(version.toByte()).put(type.toByte()).putInt(code).putLong(seq)
            .putShort(body.size.toShort()).put(0).put(0).putShort(MsgUdp.RecvPORT.toShort())
            .put(body).array()
    }

    companion object {
        const val HEAD = 20

        @JvmStatic
        fun buildeV3(text: String, code: Int): Data = Data(text, code, 0, null, 3)
    }
}

package com.valvano.video.udp

import com.valvano.video.MsgUdp
import java.nio.ByteBuffer

/**
 * A received packet of the JSON channel, read by the header that Data writes. msg is the body as
 * text (null when empty); resp is the answer that acknowledges a request.
 */
class RecvData(val data: ByteArray) {
    val isRequest: Boolean
    val code: Int
    val seq: Long
    val size: Int
    val port: Int
    val msg: String?

    init {
        val head = ByteBuffer.wrap(data)
        isRequest = data[1].toInt() == 0
        code = head.getInt(2)
        seq = head.getLong(6)
        size = minOf(head.getShort(14).toInt() and 0xFFFF, data.size - Data.HEAD)
        port = head.getShort(18).toInt() and 0xFFFF
        msg = if (size > 0) String(data, Data.HEAD, size) else null
    }

    val resp: ByteArray
        get() {
            val head = data.copyOf(Data.HEAD)
            head[1] = 1
            head[14] = 0
            head[15] = 0
            head[16] = 0
            head[18] = (MsgUdp.RecvPORT shr 8).toByte()
            head[19] = MsgUdp.RecvPORT.toByte()
            return head
        }
}

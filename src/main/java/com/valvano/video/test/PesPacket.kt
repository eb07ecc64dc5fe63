package com.valvano.video.test

/**
 * PES 包，包含从一个或多个TS包组合后的完整数据
 * @param pid PES包所属的PID
 * @param pts PTS (显示时间戳)
 * @param dts DTS (解码时间戳)
 * @param payload PES数据载荷
 */
data class PesPacket(
    val pid: Int,
    val pts: Long,
    val dts: Long,
    val payload: ByteArray
)

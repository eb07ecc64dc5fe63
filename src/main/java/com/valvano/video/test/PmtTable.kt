package com.valvano.video.test

/**
 * PMT 解析结果
 * @param pcrPid PCR的PID
 * @param videoPids 视频流的PID列表
 * @param audioPids 音频流的PID列表
 */
data class PmtTable(
    val pcrPid: Int,
    val videoPids: List<Int>,
    val audioPids: List<Int>
)

package com.valvano.video.test

/**
 * 合包并拆分后的视频帧，包含时间戳
 */
data class VideoFrame(
    val ptsMs: Long, // 转换成毫秒的 PTS
    val data: ByteArray
)

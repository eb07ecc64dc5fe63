package com.valvano.video.test

/**
 * PAT 解析结果
 * @param tsId 节目流ID
 * @param programMap 节目号 -> PMT PID 映射
 */
data class PatTable(
    val tsId: Int,
    val programMap: Map<Int, Int>
)

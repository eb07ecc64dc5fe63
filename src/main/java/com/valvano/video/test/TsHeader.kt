package com.valvano.video.test

/**
 * TS包的头部信息
 * @param syncByte 同步字节 (0x47)
 * @param transportError 是否传输错误
 * @param pusi Payload Unit Start Indicator (负载单元开始指示符)
 * @param pid 包标识符 (PID)
 * @param adaptationFieldControl 适配字段控制
 * @param hasAdaptationField 是否包含适配字段
 * @param hasPayload 是否包含有效载荷
 */
data class TsHeader(
    val syncByte: Int,
    val transportError: Boolean,
    val pusi: Boolean,
    val pid: Int,
    val adaptationFieldControl: Int,
    val hasAdaptationField: Boolean,
    val hasPayload: Boolean
)

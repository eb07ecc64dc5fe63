/*
 * Top-level helpers, compiled into the Java class TsTestKt, that decode a TS packet's 4-byte
 * header into a TsHeader and print its fields.
 */
@file:JvmName("TsTestKt")

package com.valvano.video.test

/**
 * 解析 MPEG-TS 包头（前4字节）
 */
fun parseTsHeader(tsPacket: ByteArray): TsHeader {
    // check throws IllegalStateException for buffers shorter than 4 bytes. The sync byte itself is
    // not validated here.
    check(tsPacket.size >= 4) { "TS 包长度不足，无法解析头部" }

    val syncByte = tsPacket[0].toInt() and 0xFF
    val byte1 = tsPacket[1].toInt() and 0xFF
    val byte2 = tsPacket[2].toInt() and 0xFF
    val byte3 = tsPacket[3].toInt() and 0xFF

    val transportError = (byte1 and 0x80) != 0
    val payloadUnitStart = (byte1 and 0x40) != 0
    // Same bit layout as TsParser.parseHeader: header bytes 0x47 0x41 0x00 0x10 give pusi true,
    // PID 256 and adaptationFieldControl 1.
    val pid = ((byte1 and 0x1F) shl 8) or byte2
    val adaptationFieldControl = (byte3 shr 4) and 0x03

    return TsHeader(
        syncByte = syncByte,
        transportError = transportError,
        pusi = payloadUnitStart,
        pid = pid,
        adaptationFieldControl = adaptationFieldControl,
        hasAdaptationField = (adaptationFieldControl and 0x02) != 0,
        hasPayload = (adaptationFieldControl and 0x01) != 0
    )
}

/**
 * 解析并打印 TS 包头信息
 */
fun parseTsStream(buffer: ByteArray) {
    // toString(16) prints without zero padding, so the sync byte shows as 0x47 and PID 31 as 0x1f.
    val header = parseTsHeader(buffer)
    println("==== TS 包  ====")
    println("同步字节: 0x${header.syncByte.toString(16)}")
    println("传输错误: ${header.transportError}")
    println("帧起始标记PUSI: ${header.pusi}")
    println("PID: ${header.pid} (0x${header.pid.toString(16)})")
    println("有适配域: ${header.hasAdaptationField}")
    println("有有效载荷: ${header.hasPayload}\n")
}

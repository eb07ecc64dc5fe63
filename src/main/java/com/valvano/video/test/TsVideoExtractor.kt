package com.valvano.video.test

/**
 * TS 视频流提取器
 *
 * 只处理 PID 0x71 的视频数据，按 PID 进行 PES 拼包（Buffer Stitching），
 * 同时包含 PTS/DTS 的时间戳解析，以及 NALU 起始边界的查找。
 */
class TsVideoExtractor {

    // 用于暂存碎片化的 PES 数据，按 PID 进行分类
    private val pidBuffer = mutableMapOf<Int, ByteArray>()

    /**
     * 核心拆包逻辑：将 TS 包解析为完整的 PES 报文
     */
    fun parseTsToPes(
        tsPacket: ByteArray,
        header: TsHeader
    ): PesPacket? {

        // 忽略没有有效载荷的 TS 包
        if (!header.hasPayload) return null

        val pid = header.pid

        // 过滤机制：只处理视频 ES PID 0x71 (113)

        if (pid != 0x71) return null

        // 提取 TS Payload 区域（跳过 4 字节 Header 和自适应字段）
        val payload = getPayload(tsPacket, header)

        if (header.pusi) {
            // 当前包包含新的 PES 包的起始。
            // 如果之前已缓存了同 PID 的数据，说明缓存的这块数据已传输完毕，需要进行解析合包。
            val completePesData = pidBuffer[pid]
            // A buffered PES is only emitted when the next PUSI packet for the PID arrives, so the
            // last PES in a stream stays in the buffer.
            val prevPes = completePesData?.let { parsePes(it) }

            // 最后，缓存当前包的视频数据
            pidBuffer[pid] = payload

            // The first PUSI packet returns null because nothing was buffered before it.
            return prevPes
        } else {
            // 当前 TS 包属于同 PID 之前 PES 帧的延续部分。
            // 不重复提交，直接拼接到现有缓存末尾。
            pidBuffer[pid] = (pidBuffer[pid] ?: byteArrayOf()) + payload
        }

        return null
    }

    /**
     * 解析跨 TS 包合并后的完整 PES 数据块
     */
    private fun parsePes(pesData: ByteArray): PesPacket {
        // PES 固定头部至少 9 字节
        if (pesData.size < 9) return PesPacket(0, 0, 0, byteArrayOf())

        // 校验 PES Start Code Prefix: 0x000001 (即 [0x00, 0x00, 0x01])
        val startCode = ((pesData[0].toInt() and 0xFF) shl 16) or
                ((pesData[1].toInt() and 0xFF) shl 8) or
                (pesData[2].toInt() and 0xFF)

        // Malformed data yields an empty packet with zero timestamps, not null.
        if (startCode != 0x000001) return PesPacket(0, 0, 0, byteArrayOf())

        // The top two bits of byte 7 select the timestamps: 2 means PTS only, 3 means both, and 1
        // reads a DTS only.
        val ptsDtsFlags = (pesData[7].toInt() shr 6) and 0x3
        val pesHeaderDataLength = pesData[8].toInt() and 0xFF

        var offset = 9 // PES 头固定长度部分结束

        var pts = 0L
        var dts = 0L

        // 解析 PTS (Presentation Time Stamp)
        if (ptsDtsFlags == 0x2 || ptsDtsFlags == 0x3) {
            if (offset + 5 > pesData.size) return PesPacket(0, 0, 0, byteArrayOf())
            pts = parseTimestamp(pesData, offset)
            offset += 5
        }
        dts = pts // 默认 DTS 等于 PTS

        // 解析 DTS (Decoding Time Stamp)
        if (ptsDtsFlags == 0x1 || ptsDtsFlags == 0x3) {
            if (offset + 5 > pesData.size) return PesPacket(0, 0, 0, byteArrayOf())
            dts = parseTimestamp(pesData, offset)
            offset += 5
        }

        // 跳过 PES 头部剩余字段
        offset = 9 + pesHeaderDataLength

        if (offset < 0 || offset > pesData.size) return PesPacket(0, 0, 0, byteArrayOf())

        // 剥离 PES 头部后，获取剩余的视频 ES 数据
        val esData = pesData.copyOfRange(offset, pesData.size)

        return PesPacket(
            pid = 0x71,
            pts = pts,
            dts = dts,
            payload = esData
        )
    }

    /**
     * 从 5 字节的 PTS/DTS 字段中读取时间戳，并截取低位
     */
    private fun parseTimestamp(data: ByteArray, offset: Int): Long {
        // This reads five bytes and masks off their marker bits. The result is then cut to the low
        // 33 bits by PTS_MASK.
        return (((data[offset].toLong() and 0xE) shl 29) or
                ((data[offset + 1].toLong() and 0xFF) shl 22) or
                ((data[offset + 2].toLong() and 0xFE) shl 14) or
                ((data[offset + 3].toLong() and 0xFF) shl 7) or
                ((data[offset + 4].toLong() and 0xFE) shr 1)) and PTS_MASK
    }

    /**
     * 提取 TS 包有效载荷
     */
    private fun getPayload(packet: ByteArray, header: TsHeader): ByteArray {
        var offset = 4
        if (header.hasAdaptationField) {
            if (packet.size <= 4) return byteArrayOf()
            // 自适应字段第一个字节表示其剩余长度
            val adaptationLen = packet[4].toInt() and 0xFF
            // The offset skips the length byte plus the field itself, so adaptationLen 7 starts
            // the payload at byte 12.
            offset += 1 + adaptationLen
        }
        // Bytes beyond 188 are ignored.
        val end = minOf(188, packet.size)
        return if (offset < end) packet.copyOfRange(offset, end) else byteArrayOf()
    }

    /**
     * 将 90kHz 时间戳转换为毫秒 (ms) 单位。
     */
    fun ptsToMs(pts: Long): Long {
        return pts / 90
    }

    /**
     * 查找第一个 NALU 起始码（0x00，0x00，0x01），返回从该位置开始的数据；
     * 找不到时原样返回。
     */
    fun wrapToNaluFrame(pesPayload: ByteArray): ByteArray {
        // MediaCodec 解码器能够直接解析的是从起始码 00 00 01 或 00 00 00 01 开始的整块数据
        for (i in 0 until pesPayload.size - 3) {
            // Inputs shorter than 4 bytes come back unchanged. A four-byte start code matches at
            // its second zero.
            if (pesPayload[i] == 0.toByte() && pesPayload[i + 1] == 0.toByte() && pesPayload[i + 2] == 1.toByte()) {
                return pesPayload.copyOfRange(i, pesPayload.size)
            }
        }
        return pesPayload
    }

    companion object {
        // 时间戳截取掩码（低 33 位）
        const val PTS_MASK = 0x1FFFFFFFFL
    }
}

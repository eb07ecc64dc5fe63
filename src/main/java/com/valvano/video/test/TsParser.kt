/*
 * Reads 188-byte MPEG-TS packets, decodes the 4-byte header, strips the adaptation field and
 * pointer_field, and then parses two tables. The PAT gives the PMT PID of the first program, and
 * that PMT gives the video and audio elementary PIDs. parse takes one packet per call and keeps
 * its progress in the public fields, so a PAT must arrive before its PMT is recognised.
 * autoDetectStreamInfo instead pulls packets from an InputStream, tracks the PMT PID in a local
 * variable, and returns the first PMT it decodes, or null at end of stream.
 */
package com.valvano.video.test

import android.util.Log

import java.io.InputStream

class TsParser {
    private val TAG = "TS_MULTICAST"

    // 存储 PAT 解析出的 PMT PID
    var patFound = false
    /**
     * Stays -1 until a PAT yields a program, and parse treats -1 as a reason to parse any PID 0
     * packet again.
     */
    var pmtPid = -1
    // 存储 PMT 解析出的音视频PID
    var videoPid = -1
    var audioPid = -1

    /**
     * 解析 TS 包头部
     */
    fun parseHeader(packet: ByteArray): TsHeader {
        val syncByte = packet[0].toInt() and 0xFF
        val byte1 = packet[1].toInt() and 0xFF
        val byte2 = packet[2].toInt() and 0xFF
        val byte3 = packet[3].toInt() and 0xFF

        val transportError = (byte1 and 0x80) != 0
        val pusi = (byte1 and 0x40) != 0
        // The PID is the low 5 bits of byte 1 followed by byte 2, so bytes 0x41 0x00 give 0x100 =
        // 256.
        val pid = ((byte1 and 0x1F) shl 8) or byte2
        // These are bits 5-4 of byte 3: 0x10 gives 1 (payload only), 0x20 gives 2 (adaptation
        // field only) and 0x30 gives 3 (both).
        val adaptFieldCtrl = (byte3 shr 4) and 0x03

        return TsHeader(
            syncByte = syncByte,
            transportError = transportError,
            pusi = pusi,
            pid = pid,
            adaptationFieldControl = adaptFieldCtrl,
            hasAdaptationField = (adaptFieldCtrl and 0x02) != 0,
            hasPayload = (adaptFieldCtrl and 0x01) != 0
        )
    }

    /**
     * 去除适配字段，获取有效载荷 PSI（PAT/PMT）
     */
    private fun getPayload(packet: ByteArray, header: TsHeader): ByteArray {
        // With an adaptation field, byte 4 holds its length, so adaptLen 7 puts the payload at
        // offset 12. On a pusi packet with pointer_field 0, the section then starts at 13, leaving
        // 175 bytes.
        var offset = 4
        if (header.hasAdaptationField) {
            val adaptLen = packet[4].toInt() and 0xFF
            offset = 5 + adaptLen
        }
        // 段起始包的负载以 pointer_field 开头
        if (header.pusi) offset += 1 + (packet[offset].toInt() and 0xFF)
        // 过滤无效负载
        if (offset >= 188) return byteArrayOf()
        // 拷贝负载
        return packet.copyOfRange(offset, 188)
    }

    /**
     * 解析 PAT 表
     */
    fun parsePat(payload: ByteArray): PatTable {
        // 表头: tableId(1) + 长度(2) + TSID(2)
        val sectionLength = ((payload[1].toInt() and 0x0F) shl 8) or (payload[2].toInt() and 0xFF)
        // Index 0 is table_id because getPayload already skipped the pointer_field. section_length
        // counts the bytes after index 2, including the 4-byte CRC, so the 4-byte program entries
        // run from index 8 up to sectionLength - 1.
        val tsId = ((payload[3].toInt() and 0xFF) shl 8) or (payload[4].toInt() and 0xFF)

        val programMap = mutableMapOf<Int, Int>()
        // For example, sectionLength 13 holds one entry at indexes 8 to 11; i then becomes 12 and
        // the loop stops before the CRC.
        var i = 8
        // 只读取到有效长度
        while (i < sectionLength - 1) {
            val programNum = (payload[i].toInt() and 0xFF shl 8) or (payload[i + 1].toInt() and 0xFF)
            val pmtPid = ((payload[i + 2].toInt() and 0x1F) shl 8) or (payload[i + 3].toInt() and 0xFF)
            // Program number 0 carries the network PID rather than a PMT, so it is left out of the
            // map, and a repeated program number keeps the last PID seen.
            if (programNum != 0) programMap[programNum] = pmtPid
            i += 4
        }

        return PatTable(tsId, programMap)
    }

    /**
     * 解析 PMT 表
     */
    fun parsePmt(payload: ByteArray): PmtTable {
        // The PCR PID sits at bytes 8-9, after table_id, section_length, program_number, the
        // version byte and the two section-number bytes. Stream entries start after the program
        // descriptors, so programInfoLength 6 gives i = 18.
        val pcrPid = ((payload[8].toInt() and 0x1F) shl 8) or (payload[9].toInt() and 0xFF)
        val programInfoLength = ((payload[10].toInt() and 0x0F) shl 8) or (payload[11].toInt() and 0xFF)
        var i = 12 + programInfoLength
        var programInfoLength1=0

        val videoPids = mutableListOf<Int>()
        val audioPids = mutableListOf<Int>()

        // ================= Stream 循环 =================
        val sectionLength = ((payload[1].toInt() and 0x0F) shl 8) or (payload[2].toInt() and 0xFF)
        // 段结束位置，不含末尾 4 字节 CRC32
        val sectionEnd = sectionLength-1

        // Each entry is 5 bytes (stream_type, PID, ES_info_length) followed by ES_info_length
        // descriptor bytes, and the loop stops where the CRC begins.
        while (i < sectionEnd) {
            val streamType = payload[i].toInt() and 0xFF
            val elementaryPid = ((payload[i+1].toInt() and 0x1F) shl 8) or (payload[i+2].toInt() and 0xFF)
             programInfoLength1 = ((payload[i+3].toInt() and 0x0F) shl 8) or (payload[i+4].toInt() and 0xFF)

            // Stream types not listed here are skipped without being recorded, and each list keeps
            // the PMT's order, which matters because callers take the first element.
            when (streamType) {
                // ========== 视频 ==========
                0x01, 0x02 -> videoPids.add(elementaryPid)
                // ========== 音频 ==========
                0x03, 0x04, 0x0F, 0x11 -> audioPids.add(elementaryPid)

                // ========== H.264 / H.265 ==========
                0x1B,  // H.264
                0x24   // H.265
                -> videoPids.add(elementaryPid)
            }

            // 跳过 ES 描述符
            i += 5+programInfoLength1
        }

        return PmtTable(
            pcrPid = pcrPid,
            videoPids = videoPids,// 视频流的PID列表
            audioPids = audioPids // 音频流的PID列表
        )
    }

    /**
     * Keeps calling read until the whole buffer is filled. It returns false as soon as end of
     * stream is reported, so a trailing partial packet is dropped.
     */
    private fun readPacket(input: InputStream, packet: ByteArray): Boolean {
        var n = 0
        while (n < packet.size) {
            val r = input.read(packet, n, packet.size - n)
            if (r < 0) return false
            n += r
        }
        return true
    }

    fun autoDetectStreamInfo(input: InputStream): PmtTable? {
        var currentPmtPid = -1
        // One buffer is reused for every packet, so the header and payload are consumed before the
        // next read overwrites it.
        var packet = ByteArray(188)

        // 逐包读取
        while (readPacket(input, packet)) {
            val header = parseHeader(packet)
            // A packet without sync byte 0x47 is skipped, and reading continues at the next
            // 188-byte boundary.
            if (header.syncByte != 0x47) continue

            // 1. 找 PAT
            if (header.pid == 0 && header.pusi) {
                val payload = getPayload(packet, header)
                val pat = parsePat(payload)
                // Only the first program's PMT PID is kept, a later PAT packet overwrites it, and
                // an empty map yields -1, which keeps the PMT step disabled.
                val pmtPid = pat.programMap.values.firstOrNull() ?: -1
                currentPmtPid = pmtPid
                println("✅ 找到 PAT，PMT PID = $currentPmtPid")
            }

            // 2. 找 PMT
            if (currentPmtPid != -1 && header.pid == currentPmtPid && header.pusi) {
                // This check runs in the same iteration as the PAT step, so a packet is treated as
                // a PMT only after some PAT has set currentPmtPid.
                val payload = getPayload(packet, header)
                val pmt = parsePmt(payload)

                println("✅ 找到 PMT")
                println("📺 视频PID: ${pmt.videoPids}")
                println("🔊 音频PID: ${pmt.audioPids}")

                // 直接返回给外部使用
                return pmt
            }
        }

        return null // 没找到
    }

    /**
     * 逐包处理 TS 流，内部完成所有解析逻辑
     */
    fun parse(tsPacket: ByteArray) {
        // --------------------------
        // 第一步：解析 TS 头
        // --------------------------
        val header = parseHeader(tsPacket)

        // 过滤同步字节
        if (header.syncByte != 0x47) {
            return
        }


        // --------------------------
        // 第二步：解析 PAT → 获取 PMT PID
        // PAT 固定 PID = 0
        // --------------------------
        if (header.pid == 0 && (!patFound && header.pusi || pmtPid == -1)) {
            // Grouping is (!patFound && pusi) || pmtPid == -1. The first PID 0 packet with pusi is
            // parsed, and while pmtPid is still -1, later PID 0 packets are parsed too, with or
            // without pusi.
            val payload = getPayload(tsPacket, header)
            val pat = parsePat(payload)
            pmtPid = pat.programMap.values.firstOrNull() ?: -1
            Log.d(TAG, "🔍 找到 PAT -> PMT PID: ${pmtPid}")
            patFound = true
        }

        // --------------------------
        // 第三步：解析 PMT → 获取 音视频 PID
        // --------------------------
        if (pmtPid != -1 && header.pid == pmtPid && header.pusi) {
            val payload = getPayload(tsPacket, header)
            val pmt = parsePmt(payload)
            // Only the first video PID and the first audio PID are kept, each set to -1 when the
            // PMT lists none. Every later PMT packet with pusi refreshes these fields.
            videoPid = pmt.videoPids.firstOrNull() ?: -1
            audioPid = pmt.audioPids.firstOrNull() ?: -1

            Log.d(TAG, "==================================")
            Log.d(TAG, "✅ 组播 TS 流信息解析完成！")
            Log.d(TAG, "📺 视频PID: ${videoPid}")
            Log.d(TAG, "🔊 音频PID: ${audioPid}")
            Log.d(TAG, "==================================")
        }
    }


}

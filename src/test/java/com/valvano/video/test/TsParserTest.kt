/*
 * Builds an MPEG transport stream by hand and feeds it packet by packet to TsParser and
 * TsVideoExtractor. The stream holds a PAT, a PMT and three video PES packets. The helpers nest:
 * section wraps a table with its CRC, pes puts timestamps and an elementary stream behind a PES
 * header, and packet cuts everything into 188-byte packets, with each PID's continuity counter
 * kept in cc. The test then checks the PIDs found, the timestamps and the frame bytes.
 */
package com.valvano.video.test

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TsParserTest {

    /**
     * One continuity counter for each 13-bit PID. Only its low four bits go into a packet, so it
     * wraps after 15.
     */
    private val cc = IntArray(0x2000)

    /** One 188-byte TS packet; a short payload is padded by adaptation-field stuffing. */
    private fun packet(pid: Int, pusi: Boolean, payload: ByteArray): ByteArray {
        val p = ByteArray(188) { 0xFF.toByte() }
        p[0] = 0x47
        p[1] = ((if (pusi) 0x40 else 0) or (pid shr 8)).toByte()
        p[2] = pid.toByte()
        val counter = cc[pid]++ and 0x0F
        // A shorter payload gets an adaptation field that fills the gap. For 100 bytes its length
        // is 83, and 4 + 1 + 83 + 100 = 188. The flags byte is written only when that length is at
        // least 1.
        if (payload.size < 184) {
            p[3] = (0x30 or counter).toByte()
            p[4] = (183 - payload.size).toByte()
            if (payload.size < 183) p[5] = 0
        } else {
            p[3] = (0x10 or counter).toByte()
        }
        payload.copyInto(p, 188 - payload.size)
        return p
    }

    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    /** A PSI section after its pointer_field, with its MPEG CRC-32. */
    private fun section(tableId: Int, idHi: Int, idLo: Int, body: ByteArray): ByteArray {
        // section_length counts the five bytes after it, the body and the four CRC bytes.
        val len = 5 + body.size + 4
        val s = bytes(tableId, 0xB0 or (len shr 8), len and 0xFF, idHi, idLo, 0xC1, 0, 0) + body
        // CRC-32/MPEG-2: starts at all ones, uses polynomial 0x04C11DB7, works most significant
        // bit first and has no final xor. crc < 0 means its top bit is set.
        var crc = -1
        for (b in s) {
            crc = crc xor ((b.toInt() and 0xFF) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        // The leading 0 is the pointer_field, so the section starts right after it.
        return bytes(0) + s + bytes(crc ushr 24, crc ushr 16, crc ushr 8, crc)
    }

    /**
     * A 33-bit timestamp in five bytes with marker bits set. Prefix 2 marks a lone PTS, 3 a PTS
     * followed by a DTS, and 1 that DTS.
     */
    private fun timestamp(prefix: Int, t: Long) = bytes(
        (prefix shl 4) or ((t shr 29) and 0x0E).toInt() or 1, (t shr 22).toInt(),
        ((t shr 14) and 0xFE).toInt() or 1, (t shr 7).toInt(), ((t shl 1) and 0xFE).toInt() or 1
    )

    /** A video PES (PTS, and DTS when given) split over as many packets as it needs. */
    private fun pes(pid: Int, es: ByteArray, pts: Long, dts: Long? = null): List<ByteArray> {
        // PES length 0, then flags 0x80 for PTS only or 0xC0 for PTS and DTS, then a header of 5
        // or 10 bytes.
        val head = if (dts == null) bytes(0, 0, 1, 0xE0, 0, 0, 0x80, 0x80, 5) + timestamp(2, pts)
        else bytes(0, 0, 1, 0xE0, 0, 0, 0x80, 0xC0, 10) + timestamp(3, pts) + timestamp(1, dts)
        // Only the first packet of a PES has its start indicator set.
        return (head + es).toList().chunked(184).mapIndexed { i, c -> packet(pid, i == 0, c.toByteArray()) }
    }

    /**
     * A four-byte start code, then the NAL header byte: 0x65 for an IDR slice, 0x41 for a non-IDR
     * slice.
     */
    private fun nalu(type: Int, size: Int) = bytes(0, 0, 0, 1, type) + ByteArray(size) { (it * 7).toByte() }

    @Test
    fun findsVideoPidAndFramesInStream() {
        val idr = nalu(0x65, 400)
        val p = nalu(0x41, 60)
        // PAT: program 0 on PID 0x10, and program 1's PMT on 0x1000. PMT: PCR on 0x71, AAC (type
        // 0x0F) on 0x72, and H.264 (type 0x1B) on 0x71 with a three-byte descriptor.
        val stream = listOf(
            packet(0, true, section(0x00, 0, 1, bytes(0, 0, 0xE0, 0x10, 0, 1, 0xF0, 0x00))),
            packet(0x1000, true, section(0x02, 0, 1, bytes(
                0xE0, 0x71, 0xF0, 0x00,
                0x0F, 0xE0, 0x72, 0xF0, 0x00,
                0x1B, 0xE0, 0x71, 0xF0, 0x03, 0x52, 0x01, 0x00
            )))
        ) + pes(0x71, idr, 3000) + pes(0x71, p, 9000, 6000) + pes(0x71, nalu(0x41, 10), 12000)

        val parser = TsParser()
        val extractor = TsVideoExtractor()
        val frames = mutableListOf<VideoFrame>()
        val pes = mutableListOf<PesPacket>()
        for (packet in stream) {
            parser.parse(packet)
            extractor.parseTsToPes(packet, parseTsHeader(packet))?.let {
                pes += it
                frames += VideoFrame(extractor.ptsToMs(it.pts), extractor.wrapToNaluFrame(it.payload))
            }
        }

        assertEquals(0x1000, parser.pmtPid)
        assertEquals(0x71, parser.videoPid)
        assertEquals(0x72, parser.audioPid)
        // The third PES only starts in the stream, so the first two come out whole.
        assertEquals(2, frames.size)
        assertEquals(listOf(3000L, 9000L), pes.map { it.pts })
        // The first PES has no DTS, and its PTS is expected in its place.
        assertEquals(listOf(3000L, 6000L), pes.map { it.dts })
        // PTS counts 90 kHz ticks: 3000 / 90 = 33.3, cut to 33 ms, and 9000 / 90 = 100.
        assertEquals(listOf(33L, 100L), frames.map { it.ptsMs })
        assertArrayEquals(idr, pes[0].payload)
        assertArrayEquals(p, pes[1].payload)
        // The frame starts at the three-byte start code inside 00 00 00 01.
        assertArrayEquals(idr.copyOfRange(1, idr.size), frames[0].data)
        assertArrayEquals(p.copyOfRange(1, p.size), frames[1].data)
    }
}

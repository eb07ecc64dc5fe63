/*
 * Parses a fixed-layout binary frame header from a byte array, reading type, sequence, length and
 * timestamp fields at fixed offsets when an object is built. Every multi-byte field is decoded
 * little-endian by bToI, and the companion offers some of the same reads on raw arrays without
 * building an object. The high bit of byte 35 marks an AES-encrypted payload starting at offset
 * 40, and its low four bits give the padding trimmed from frameLen.
 */
package com.valvano.video.model

import javax.crypto.Cipher

class FrameInfo constructor(var data: ByteArray) {
    /**
     * Header fields are read eagerly, so the array must hold at least 38 bytes or construction
     * throws.
     */
    val frameNo = bToI(data, 28, 2)//2byte 帧序号
    val marker: Int = data[4].toInt()

    val codeType: Int = data[5].toInt() //0x00：音频  0x07、0x08：视频  0x09：jpeg

    val codeSubtype: Int = data[6].toInt() //1 是i frame

    /**
     * The video info byte sits at offset 7 for codeType 8 and at offset 12 otherwise.
     */
    val viInfo = if (codeType == 8) data[7].toInt() else data[12].toInt()
    var realTime: Long = 0L
    val seqNo: Int = bToI(data, 30, 2) //包序号
    val rtpLen: Int = bToI(data, 32, 2)  //这一包的数据大小 ----- rtp包数据长度
    val frameLen: Int = bToI(data, 24, 4)   //总数据帧大小
    val timestamp: Int =  bToI(data, 20, 4) //时间戳
    val crc: Int = bToI(data, 36, 2) //crc

    val colorYuv: Int = data[11].toInt() //color yuv

    val isVideoFrame: Boolean
        get() = codeType == 7 || codeType == 8

    val isIframe: Boolean
        get() = codeSubtype == 1

    val isAudioFrame: Boolean
        get() {
            return codeType == 0
        }

    /**
     * true 是Aes加密
     * false  没加密
     */
    fun isAes(): Boolean {
        val fontFrameLen = bToI(data, 35, 1)
        return fontFrameLen and 0x80 == 0x80
    }

    fun isSlice(): Boolean {
        return (data[13].toInt() and 0x01 == 1)
    }

    fun isEndSlice(): Boolean {
        return (data[13].toInt() and 0x02 == 0x02)
    }

    fun getAesFrameLen(): Int {
        val fontFrameLen = bToI(data, 35, 1)
        if (fontFrameLen and 0x80 == 0x80) {
            return frameLen - (fontFrameLen and 0x0f)
        } else {
            return frameLen
        }
    }


    /**
     * 帧头部分
     */
    override fun toString(): String {
        return " codeType:$codeType" +
                ",frameNo:${frameNo}" +
                ",seqNo:$seqNo" +
                ",rtpLen:$rtpLen" +
                ",frameLen:$frameLen" +
                ",timestamp:$timestamp" +
                ",codeSubtype:$codeSubtype" +
                ",marker:$marker" +
                ",viInfo:$viInfo" +
                ",crc:" + crc+
                ",color:"+colorYuv
    }

    val isEnd: Boolean
        get() = marker > 1

    val isFirst: Boolean
        get() = marker == 0 || marker == 3

    val isJpeg: Boolean
        get() {
            return codeType == 9
        }

    companion object {

        /**
         * Reads length bytes little-endian, visiting them from last to first and shifting left
         * each time. For example, bytes 0x34, 0x12 with length 2 yield 0x1234, and a four-byte
         * value with a high top byte comes out negative.
         */
        fun bToI(data: ByteArray, offset: Int, length: Int): Int {
            var result = 0
            for (i in length - 1 downTo 0) {
                result = result shl 8
                result += data[offset + i].toInt() and 0xff
            }
            return result
        }

        fun getFrameNo(data: ByteArray): Int {
            return bToI(data, 28, 2)
        }

        fun isViedo(data: ByteArray): Boolean {
            return data[5] > 0
        }

        fun getFrameLen(data: ByteArray): Int {
            return bToI(data, 24, 4)
        }

        fun getTimeStamp(data: ByteArray): Int {
            return bToI(data, 20, 4)
        }

        /**
         * When the AES bit is set, decrypts the frameLen bytes after offset 40 and copies the
         * result back in place. It then returns frameLen minus the low-nibble padding. Unencrypted
         * frames return frameLen unchanged, and any cipher exception returns 0.
         */
        fun decrypt(data: ByteArray, cipher: Cipher): Int {
            var frameLen = bToI(data, 24, 4)
            val fontFrameLen: Int = bToI(data, 35, 1)
            if (fontFrameLen and 0x80 == 0x80) {
                try {
                    val result = cipher.doFinal(data, 40, frameLen)
                    val realfrFrameLen = frameLen - (fontFrameLen and 0x0f)
                    frameLen = realfrFrameLen
                    System.arraycopy(result, 0, data, 40, realfrFrameLen)
                } catch (e: Exception) {
                    frameLen = 0
                }
            }
            return frameLen
        }

    }


}

/*
 * Holds a copy of a received frame's header fields and classifies the frame by codeType and
 * codeSubtype. data and start are never touched by setInfo and stay null and 0 until a caller
 * assigns them.
 */
package com.valvano.server.h265

import com.valvano.video.model.FrameInfo

class FrameInfo2 {
    var codeType: Int = 0
    var codeSubtype: Int = 0

    var frameNo: Int = 0
    var seqNo: Int = 0
    var rtpLen: Int = 0
    var frameLen: Int = 0

    var timestamp: Int = 0
    var crc: Int = 0
    var data: ByteArray? = null
    var start: Int = 0

    /**
     * Copies header fields only, so data and start keep whatever values they already had.
     */
    fun setInfo(frameInfo: FrameInfo) {
        codeType = frameInfo.codeType

        codeSubtype = frameInfo.codeSubtype

        frameNo = frameInfo.frameNo

        seqNo = frameInfo.seqNo
        rtpLen = frameInfo.rtpLen
        frameLen = frameInfo.frameLen

        timestamp = frameInfo.timestamp
        crc = frameInfo.crc
    }

    /**
     * codeType 7 and 8 both count as video, while 0 is audio and 9 is JPEG, so each codeType
     * matches at most one of these checks.
     */
    fun isVideoFrame(): Boolean {
        return codeType == 7 || codeType == 8
    }

    fun isIframe(): Boolean {
        return codeSubtype == 1
    }

    fun isAudioFrame(): Boolean {
        return codeType == 0
    }

    fun isJpeg(): Boolean {
        return codeType == 9
    }

    override fun toString(): String {
        return " codeType:" + codeType + ",frameNo:" + frameNo + ",seqNo:" + seqNo + ",rtpLen:" + rtpLen + ",frameLen:" + frameLen + ",timestamp:" + timestamp + ",codeSubtype:" + codeSubtype + ",crc:" + crc
    }
}

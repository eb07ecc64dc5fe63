/*
 * Reassembles UDP packets into whole video, JPEG and audio frames. Each packet is a 40-byte header
 * read by FrameInfo, followed by rtpLen payload bytes. onrecvData drops packets whose crc differs
 * from LkConfig.crc (outside management mode) or whose lengths are out of range, then routes each
 * packet by frame kind. Video frames are built in a ring of reusable buffers and handed to
 * mCallback when their end packet arrives. All partial-frame state is carried in instance fields
 * between calls.
 */
package com.valvano.server.h265

import android.util.Log
import com.valvano.matrix.LkApplication
import com.valvano.video.LkConfig
import com.valvano.video.model.FrameInfo
import java.util.concurrent.LinkedBlockingQueue

class VaDataHandle2(val audioTx: Boolean, val ip: ByteArray) {

    interface OnRecvFrame {
        fun onRecvFrame(frameInfo: FrameInfo)
    }

    var mCallback: OnRecvFrame? = null
    /**
     * Read once at construction, so later changes to the application flag have no effect on this
     * handler.
     */
    val isManagement: Boolean = LkApplication.INSTANCE!!.isManagement
    private var lastFrameNo = 0
    private var lastFrameInfo: FrameInfo = FrameInfo(ByteArray(40))
    private val videoQueue = LinkedBlockingQueue<ByteArray>()
    var videoEnable = false
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    var audioEnable = false
    private var audioData: ByteArray = ByteArray(1400 * 3 + 40)
    private var audioIndex = 0
    private var jpegData: ByteArray = ByteArray(0)
    private var jpegIndex = 0
    private var lastAudioFrameNo = -1
    private var mIndex = 0
    private var total: Int = 0
    private var lastFrameNo1: Int = 0
    private var lastSeqNo: Int = 0
    private var lastFrameNo2: Int = 0
    var mIp: Int = 0x100
    private var timestamp = 0

    private val length = 10
    private val maxSize = 3000000

    private var cacheSize = 0
    /**
     * A slot is replaced by a larger array when frameLen plus the 40-byte header won't fit, so
     * slot sizes only grow.
     */
    private val mDatas: ArrayList<ByteArray> = ArrayList(length + 1)

    init {
        if (audioTx) {
            cacheSize = 0
        }
        println("datarecv VaDataHandle init :" + ip.contentToString())
        // the last slot (index == length) holds I-frames and is larger
        for (i in 0..length) {
            if (i == length) mDatas.add(ByteArray(10240*3)) else mDatas.add(ByteArray(10240))
        }
    }

    fun onrecvData(data: ByteArray, ip: Byte) {
        val info = FrameInfo(data)
        if (info.crc != LkConfig.crc && !isManagement) return
        // Rejects a packet whose declared payload runs past the bytes received; for example, a
        // 1000-byte packet allows rtpLen up to 960.
        if (info.rtpLen < 0 || info.rtpLen > data.size - 40 || info.frameLen < 0) return

        if (info.isVideoFrame) {
            // Logs a gap when frameNo jumps by more than 2 from the previous video packet, for
            // example 10 after 7.
            if (info.frameNo - lastFrameNo2 > 2) {
                Log.e("udp", "ip:${ip}, lost frame ${info.frameNo}-${lastFrameNo2}")
            }
            lastFrameNo2 = info.frameNo
            if (info.frameNo < lastFrameNo) {
                Log.e("udp", "frameError ${info.frameNo}")
            }
            val offset = 40
            var index = mIndex
            // A repeated seqNo is treated as a duplicate and dropped before the frame state
            // changes.
            if (lastSeqNo == info.seqNo) {
                Log.e("DataRecv", info.toString())
                return
            }
            if (info.frameLen > maxSize) {
                return
            }
            lastSeqNo = info.seqNo
            var startIndex = offset
            // A new frameNo starts a new frame. If the previous frame stored bytes but never saw
            // its end packet, its buffer is flagged at byte 4 and becomes the only entry in
            // videoQueue.
            if (lastFrameNo != info.frameNo) {

                if (!lastFrameInfo.isEnd && total > 0) {
                    val lostIndex = if (lastFrameInfo.isIframe) length else index
                    mDatas[lostIndex][4] = 1
                    videoQueue.clear()
                    videoQueue.add(mDatas[lostIndex])
                }
                // Non-I frames advance the ring, so with mIndex 9 the next slot is 10 % 10 = 0.
                // I-frames leave mIndex unchanged.
                if (!info.isIframe) {
                    index = ++mIndex % length
                    mIndex = index
                }
                lastFrameNo = info.frameNo
                // The first packet is copied together with its header; later packets skip their 40
                // header bytes, so the buffer holds one header followed by contiguous payload.
                startIndex = 0
                total = 0;
            }
            lastFrameInfo = info
            if (lastFrameInfo.isIframe) {
                index = length
            }
            val dlen: Int = info.rtpLen + offset - startIndex
            if (mDatas[index].size < info.frameLen + offset) {
                val buf = ByteArray(info.frameLen + offset)
                mDatas[index] = buf
            }
            // An overflowing packet is dropped without resetting total.
            if (total + dlen > mDatas[index].size) {
                Log.e("DataRecv", info.toString())
                return
            }
            System.arraycopy(data, startIndex, mDatas[index], total, dlen)
            total += dlen
            if (info.isEnd) {

                // A complete frame totals frameLen + 40 bytes, so frameLen 5000 needs 5040 bytes.
                // A shortfall is flagged at byte 4, but the frame is still delivered.
                if (total != info.frameLen + offset) {
                    Log.e("udp", " lost frame " + info.frameNo+" mid");
                    mDatas[index][4] = 1
                }
                total = 0;
                if (mCallback != null) {
                    mCallback!!.onRecvFrame(FrameInfo(mDatas[index]))
                }
            }
        } else if (info.isJpeg) {
            // The first packet allocates frameLen + 40 bytes and copies header and payload. Later
            // packets append only while they fit and are otherwise ignored.
            if (info.isFirst) {
                if (info.frameLen > maxSize || info.rtpLen > info.frameLen) return
                jpegData = ByteArray(info.frameLen + 40)
                System.arraycopy(data, 0, jpegData, 0, info.rtpLen + 40)
                jpegIndex = info.rtpLen + 40
            } else {
                if (jpegIndex + info.rtpLen <= jpegData.size) {
                    System.arraycopy(data, 40, jpegData, jpegIndex, info.rtpLen)
                    jpegIndex += info.rtpLen
                }
            }
            info.isEnd
        } else if (info.isAudioFrame && audioEnable && !audioTx) {
            // A new frameNo reallocates audioData. Later packets land at fixed 1400-byte strides
            // at 1400 * audioIndex + 40, so the third packet starts at 2840.
            if (lastAudioFrameNo != info.frameNo) {
                if (info.frameLen > maxSize || info.rtpLen > info.frameLen) return
                audioData = ByteArray(info.frameLen + 40)
                System.arraycopy(data, 0, audioData, 0, info.rtpLen + 40)
                audioIndex = 1
            } else {
                if (1400 * audioIndex + 40 + info.rtpLen > audioData.size) return
                System.arraycopy(data, 40, audioData, 1400 * audioIndex + 40, info.rtpLen)
                audioIndex++
            }
            if (info.frameNo < lastAudioFrameNo) {
                Log.e("udp", "audio frameError " + info.frameNo + ":" + lastAudioFrameNo)
            }
            lastAudioFrameNo = info.frameNo
            if (info.isEnd) {
                // A finished audio frame is marked with 2 at byte 4, while an incomplete video
                // frame is marked with 1.
                audioData[4] = 2
                if (cacheSize != 0) {
                    audioQueue.add(audioData)
                    val test: ByteArray? = audioQueue.poll()
                }
                audioIndex = 0
            }
        }
    }

    /**
     * Clears the buffer ring and both queues; mDatas is filled only by the initializer.
     */
    fun release() {
        mDatas.clear()
        videoQueue.clear()
        audioQueue.clear()
    }
}

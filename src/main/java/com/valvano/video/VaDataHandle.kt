/*
 * Reassembles packets, each starting with a 40-byte header parsed by FrameInfo, into whole video,
 * JPEG or audio frames and passes each one to mCallback. Video frames build up in a ring of 20
 * reusable buffers plus one extra slot kept for I-frames. When a new frameNo arrives before the
 * previous frame's end packet, the partial buffer is flagged with byte 4 set to 1 and delivered
 * anyway. JPEG and non-transmit audio each rebuild a single buffer on a frame's first packet.
 * Reassembly state lives in plain fields with no locking and carries over between onrecvData
 * calls.
 */
package com.valvano.video

import android.util.Log
import com.valvano.matrix.LkApplication
import com.valvano.video.model.FrameInfo
import java.util.PriorityQueue
import java.util.concurrent.LinkedBlockingQueue

class VaDataHandle {

    /**
     * Polls the frame with the smallest timestamp first.
     */
    private val videoQueue: PriorityQueue<FrameInfo> =
        PriorityQueue<FrameInfo>() { left, right -> left.timestamp - right.timestamp }
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    private var audioData: ByteArray = ByteArray(4200)
    private var jpegData: ByteArray = ByteArray(0)
    private var lastAudioFrameNo = -1
    private var mIndex = 0
    private var audioIndex = 0
    private var jpegIndex = 0
    val audioTx: Boolean
    var mIp = 256;
    var audioEnable = true;
    /**
     * mDatas holds length + 1 = 21 buffers: indexes 0 to 19 rotate for non-I frames, and index 20
     * holds I-frames.
     */
    private val length = 20
    /**
     * Any video, JPEG or audio frame announcing more than 3,000,000 bytes is dropped.
     */
    private val maxFrameLen = 3000000
    private val mDatas = ArrayList<ByteArray>(length + 1)
    private var total = 0
    val ip: ByteArray
    val isManagement: Boolean
    /**
     * At 0, as set here, each completed frame goes straight to mCallback; a larger value would
     * buffer that many frames before delivering.
     */
    private var cacheSize = 0;
    /**
     * Starts at -1 and is raised the first time a buffer is flagged incomplete at its end packet,
     * and also by handLostFrame.
     */
    var lostFrameCount = -1

    var mCallback: DataReceiver.OnRecvFrame? = null

    constructor(audioTx: Boolean, ip: ByteArray) {
        this.audioTx = audioTx
        this.ip = ip
        // LkApplication.INSTANCE must already be set, or the !! throws NullPointerException.
        isManagement = LkApplication.INSTANCE!!.isManagement
        if (audioTx) {
            cacheSize = 0;
        }
        println("datarecv VaDataHandle init :" + ip.contentToString())
        for (i in 0..length) {
            if (i == length) {
                // Sizes are only starting points; a buffer is replaced when a frame needs more
                // than frameLen + 40 bytes.
                mDatas.add(ByteArray(30720))
            } else {
                mDatas.add(ByteArray(10240))
            }
        }
    }

    var videoEnable = false
    private var lastSeqNo = 0
    private var lastFrameNo = 0
    private var lastFrameInfo = FrameInfo(ByteArray(40))
    private var timestamp = 0
    private var lastFrameNo1 = 0
    private var lastFrameNo2 = 0
    fun onrecvData(data: ByteArray, ip: Byte) {
        val frameInfo = FrameInfo(data)
        // Unless in management mode, packets whose crc differs from LkConfig.crc are ignored.
        if (frameInfo.crc != LkConfig.crc && !isManagement) {
            return
        }
        // The payload must fit in the packet: rtpLen 1400 needs data.size of at least 1440.
        if (frameInfo.rtpLen < 0 || frameInfo.rtpLen + 40 > data.size || frameInfo.frameLen < 0) {
            return
        }
        if (frameInfo.isVideoFrame) {
            //handle video

            val frameNoDiff = frameInfo.frameNo - lastFrameNo2;
            // Only logs; lastFrameNo2 tracks every video packet separately from lastFrameNo and
            // does not affect reassembly.
            if (frameNoDiff > 2){
                Log.e("udp","ip:" + ip +", lost frame "+ frameInfo.frameNo + "-" + lastFrameNo2)
            }
            lastFrameNo2 = frameInfo.frameNo;
            if (frameInfo.frameNo < lastFrameNo) {
                Log.e("udp", "frameError " + frameInfo.frameNo)
            }
            var index = mIndex;
            // A seqNo equal to the previous packet's is treated as a duplicate and dropped.
            if (lastSeqNo == frameInfo.seqNo) {
                Log.e("DataRecv", frameInfo.toString())
                return
            }

            if (frameInfo.frameLen > maxFrameLen) {
                return
            }


            lastSeqNo = frameInfo.seqNo
            var countLen = 0;
            // On a new frameNo, a previous frame with bytes but no end packet is flagged and
            // delivered; mIndex still points at that frame's slot because it advances only
            // afterwards.
            if (lastFrameNo != frameInfo.frameNo) {
                //lost last frame
                if (!lastFrameInfo.isEnd && total > 0) {
                    val lostIndex = if (lastFrameInfo.isIframe) length else mIndex
                    mDatas[lostIndex][4] = 1
                    mCallback?.onRecvFrame(mDatas[lostIndex])
                }

                // Only non-I frames advance the ring, for example 19 wraps to 0, while I-frames
                // always use slot 20.
                if (!frameInfo.isIframe) {
                    mIndex++
                    mIndex %= length
                    index = mIndex
                }

                lastFrameNo = frameInfo.frameNo
                total = 0
                //first frame
            } else {
                // not first frame
                countLen = 40
            }
            lastFrameInfo = frameInfo

            //iframe diff index
            if (frameInfo.isIframe) {
                index = length
            }

            // The first packet of a frame keeps its header and later ones skip it: rtpLen 1400
            // copies 1440 bytes from offset 0, then 1400 bytes from offset 40 on the next packet.
            val copyLen = frameInfo.rtpLen + 40 - countLen
            // A too-small buffer is replaced rather than grown, so bytes copied earlier for this
            // frame are lost.
            if (mDatas[index].size < frameInfo.frameLen + 40) {
                mDatas[index] = ByteArray(frameInfo.frameLen + 40)
            }
            // An overflowing packet is dropped, but total keeps its value.
            if ((total + copyLen) > mDatas[index].size) {
                Log.e("DataRecv", frameInfo.toString());
                return;
            }
            System.arraycopy(data, countLen, mDatas[index], total, copyLen)
            total += copyLen;
            if (frameInfo.isEnd) {
                // A completed frame must total frameLen + 40 bytes; on a mismatch it is flagged,
                // and counted only if byte 4 was still 0.
                if (total != frameInfo.frameLen + 40) {
                    Log.e("udp", " lost frame " + frameInfo.frameNo + " mid");
                    if (mDatas[index][4] == 0.toByte()) {
                        lostFrameCount++
                    }
                    mDatas[index][4] = 1
                }
                total = 0;
                if (cacheSize == 0) {
                    // Delivers the ring buffer itself, which a later frame in the same slot
                    // overwrites.
                    mCallback?.onRecvFrame(mDatas[index])
                } else {
                    frameInfo.data = mDatas[index]
                    videoQueue.add(frameInfo)
                    // A timestamp below 40 empties the queue, including the frame just added.
                    if (frameInfo.timestamp < 40) {
                        Log.e("udp","ip:" + ip +", clear " + frameInfo.timestamp)
                        videoQueue.clear();
                    }
                    // Once the queue holds more than cacheSize frames, the oldest timestamp is
                    // delivered and videoEnable is set.
                    if (videoQueue.size > cacheSize) {
                        val poll = videoQueue.poll()
                        poll?.let {
                            mCallback?.onRecvFrame(it.data)
                        }
                        videoEnable = true;
                    }
                }

            }
        } else if (frameInfo.isJpeg) {
            println(ip.toInt().toString() + " jpeg:" + frameInfo + ",")
            if (frameInfo.frameLen > maxFrameLen) {
                return
            }
            // The first packet allocates a fresh frameLen + 40 buffer holding header and payload,
            // and later packets append payload while it fits.
            if (frameInfo.isFirst) {
                if (frameInfo.rtpLen > frameInfo.frameLen) {
                    return
                }
                jpegData = ByteArray(frameInfo.frameLen + 40)
                var copyLen = frameInfo.rtpLen + 40
                System.arraycopy(data, 0, jpegData, 0, copyLen)
                jpegIndex = copyLen
            } else {
                if (jpegIndex + frameInfo.rtpLen <= jpegData.size) {
                    System.arraycopy(data, 40, jpegData, jpegIndex, frameInfo.rtpLen)
                    jpegIndex += frameInfo.rtpLen
                }
            }
            if (frameInfo.isEnd && frameInfo.frameLen + 40 <= jpegData.size) {
                // Delivers a trimmed copy, so reusing jpegData afterwards does not touch the
                // delivered frame.
                mCallback?.onRecvFrame(
                    jpegData.copyOfRange(
                        0,
                        frameInfo.frameLen + 40
                    )
                )
            }

        } else {
            if (!frameInfo.isAudioFrame || !audioEnable) {
                return
            }
            if (frameInfo.frameLen > maxFrameLen) {
                return
            }

            // In transmit mode each packet is delivered alone as a copy of header plus frameLen
            // bytes, with no reassembly.
            if (audioTx) {
                if (frameInfo.frameLen + 40 > data.size) {
                    return
                }
                mCallback?.onRecvFrame(data.copyOfRange(0, frameInfo.frameLen + 40))
                return
            }
            // A new frameNo starts a fresh buffer, and audioIndex 1 places the next packet at 1 *
            // 1400 + 40 = 1440.
            if (lastAudioFrameNo != frameInfo.frameNo) {
                if (frameInfo.rtpLen > frameInfo.frameLen) {
                    return
                }
                audioData = ByteArray(frameInfo.frameLen + 40)
                System.arraycopy(data, 0, audioData, 0, frameInfo.rtpLen + 40)
                audioIndex = 1
            } else {
                // Continuation packets are placed by count, not by running length: the third
                // packet, audioIndex 2, lands at 2840.
                if (audioIndex * 1400 + 40 + frameInfo.rtpLen > audioData.size) {
                    return
                }
                System.arraycopy(
                    data,
                    40,
                    audioData,
                    audioIndex * 1400 + 40,
                    frameInfo.rtpLen
                )
                audioIndex++
            }

            // Only logs; out-of-order audio is still accepted.
            if (frameInfo.frameNo < lastAudioFrameNo) {
                Log.e("udp", "audio frameError " + frameInfo.frameNo + ":" + lastAudioFrameNo)
            }

            lastAudioFrameNo = frameInfo.frameNo
            if (frameInfo.isEnd) {
                audioData!![4] = 2
                if (cacheSize == 0) {
                    mCallback?.onRecvFrame(audioData!!)
                } else {
                    // Adding and then polling leaves the queue at its size before the call, so,
                    // starting empty, the frame just added is delivered at once.
                    audioQueue.add(audioData)
                    val poll = audioQueue.poll()
                    poll?.let {
                        mCallback?.onRecvFrame(it)
                    }
                }
                audioIndex = 0

            }
        }
    }

    /** is last frame with end or not first */
    fun handLostFrame(frame: FrameInfo, lastFrame: FrameInfo) {
        // Counts only when lastFrame is nonzero and older. A gap above 1, or else a missing end,
        // adds one, and a current frame that is not a first packet adds another: last 10 ended
        // with current 13 not first adds 2.
        if (lastFrame.frameNo != 0 && (lastFrame.frameNo < frame.frameNo)) {
            if ((frame.frameNo - lastFrame.frameNo) > 1) {
                Log.e("udp", " lost frame " + frame.frameNo + "-" + lastFrame.frameNo)
                lostFrameCount++
            } else if (!lastFrame.isEnd) {
                Log.e("udp", " lost frame " + lastFrame.frameNo + " end")
                lostFrameCount++
            }
            if (!frame.isFirst) {
                Log.e("udp", " lost frame " + frame.frameNo + " first")
                lostFrameCount++
            }
        }
    }

    fun release() {
        // After this mDatas is empty, so onrecvData must not receive video again, or indexing
        // throws.
        mDatas.clear()
        videoQueue.clear()
        audioQueue.clear()
    }
}

package com.valvano.video

import android.util.Log
import com.valvano.video.model.FrameInfo
import com.valvano.video.test.TsParser
import java.io.IOException
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.MulticastSocket
import java.net.SocketTimeoutException
import java.util.Arrays
import java.util.PriorityQueue
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 *
 * udp receiver
 */
@Deprecated(message = "使用DataRecviverUdp")
class DataReceiver {

    /**
     * Shared with the receive thread, which closes its own snapshot of the socket on exit and
     * nulls this field only if it still points to that same socket.
     */
    var multicastSocket: MulticastSocket? = null
    var mCallback: OnRecvFrame? = null

    var mGroupIp = ""//组播地址
    private var mPort: Int = 0
    private var bufferSize = 1536 * 1000
    var length = 6 //接收缓存数
    /**
     * Zero hands frames to the callback at once; otherwise this many finished video frames wait in
     * the timestamp queue before the earliest is released.
     */
    var cacheSize = 0//缓存队列大小
    var mDatas = ArrayList<ByteArray>(length + 1) //接收的缓存,
    @Volatile
    private var isRun = false
    @Volatile
    private var runId = 0
    /**
     * Stays -1 until a join succeeds, then counts gaps, incomplete frames and receive timeouts.
     */
    var lostFrameCount = -1
    var audioEnable = true  //音频开关

    var name = "default"

    //recvbuffer
    var receiveBufferSize = 0

    //判断重复data
    var uid = 0.2

    var onlyIfram = false

    //超时时间ms
    var timeout = 70
    /**
     * Reset on every received packet and on every join.
     */
    var timeoutCount = 0
    var rejoinCount = 10


    //多播组加入时间
    var lastJoinTime: Long = 0
    var lastPrintTime: Long = 0

    @Throws(IOException::class)
    fun start(groupIp: String, port: Int) {


        // Starting again with the same group and port does nothing, and any other start is also
        // refused while a group is set, so stop must run first.
        if (mGroupIp == groupIp && mPort == port) {
            return
        }
        if (mGroupIp.length > 0) {
            return
        }
        //.36./.37.组播地址用小缓冲和缓存队列
        var bufferRatio = when {
            // Ratio 1 gives 20 slots of 10240 bytes and an I-frame slot of 30720 bytes; ratio 50
            // with the default 6 slots gives 512000-byte slots and a 1536000-byte I-frame slot.
            groupIp.contains(".36.") || groupIp.contains(".37.") -> {
                length = 20
                cacheSize = 10
                mDatas = ArrayList(length + 1) //多缓存一个

                1
            }


            else -> {
                50
            }
        }

        mDatas = ArrayList(length + 1)


        // The inclusive range creates length + 1 buffers, the last one being the larger I-frame
        // slot.
        for (i in 0..length) {
            //'i==length'，针对I frame
            val buffer = if (i == length) ByteArray(bufferRatio * 1024 * 30) else ByteArray(
                bufferRatio * 1024 * 10
            )
            mDatas.add(buffer)
        }

        lastJoinTime = 0
        if (mGroupIp != "") { //已经在接受,释放重进
            multicastSocket?.leaveGroup(InetAddress.getByName(mGroupIp))
        }
        this.mGroupIp = groupIp
        this.mPort = port
        multicastSocket = MulticastSocket(port).apply {
            // The short timeout makes receive throw SocketTimeoutException, so the loop can
            // recheck isRun while no data arrives.
            soTimeout = timeout
        }
        // The socket's receive buffer is changed only when a nonzero size was set before start.
        if (receiveBufferSize != 0)
            multicastSocket?.receiveBufferSize = receiveBufferSize

        // A new random value for each start; it is logged with duplicate and overflow messages to
        // tell receiver instances apart.
        uid = Math.random()
        //加入组播组


        joinGroup()

    }

    @Throws(IOException::class)
    fun start(groupIp: String, port: Int, callback: OnRecvFrame) {
        this.mCallback = callback
        start(groupIp, port)
    }

    fun joinGroup() {
        timeoutCount = 0
        if (mGroupIp.length > 0) {
            // If joining fails, the buffers are dropped, and when no thread is running the socket
            // is closed and mGroupIp cleared so that a later start can try again.
            try {
                multicastSocket?.joinGroup(InetAddress.getByName(mGroupIp))
                lastJoinTime = System.currentTimeMillis()

                Log.e("DataReceiver", "groupip:$mGroupIp,receiveBufferSize:${multicastSocket?.receiveBufferSize}")
                startRecv()
                if (!(mGroupIp.contains(".36.") || mGroupIp.contains(".37.")))
                    rejoin() //每10秒join一次
                lostFrameCount = 0

            } catch (e: Exception) {
                e.printStackTrace()
                mDatas.clear()
                if (!isRun) {
                    multicastSocket?.close()
                    multicastSocket = null
                    mGroupIp = ""
                }
            }
        }

    }

    private fun rejoin() {
        // The loop ends on the first check after mGroupIp is cleared, so it can outlive stop by up
        // to 10 seconds; join errors are ignored.
        GlobalScope.launch {
            while (mGroupIp.length > 0) {
                delay(10000)
                try {
                    val address = InetAddress.getByName(mGroupIp)
                    multicastSocket?.joinGroup(address)
                } catch (e: Exception) {

                }
            }
        }
    }


    fun startRecv() {
        if (isRun) {
            //mutilcast thread started
            return
        }
        isRun = true
        val myRunId = ++runId
        var lastFrame = FrameInfo(ByteArray(40))
        // Ordered by timestamp, so poll returns the frame with the smallest timestamp.
        var cache =
            PriorityQueue<FrameInfo>(Comparator { o1, o2 -> (o1.timestamp - o2.timestamp).toInt() })
        var audioQueue = LinkedBlockingQueue<ByteArray>()
        var cacheFilled = false

        var index = 0
        var audioBuffer = ByteArray(4000)

        var dataOffset = 0
        var audioOffset = 0


        // The thread works on these snapshots, so a later start that replaces the fields does not
        // change the socket or buffers this thread uses or cleans up.
        var groupIp = this.mGroupIp
        val socket = multicastSocket
        val mDatas = this.mDatas
        val length = this.length
        val recvThread = Thread {
            val packetBuffer = ByteArray(40 * 1024)
            val packet = DatagramPacket(packetBuffer, packetBuffer.size)
            val tsParser = TsParser()

            var lastAudioFrame = -1

            var lastFrameNo = 0
            var lastSeqNo = 0

            while (isRun && runId == myRunId) {
                try {
                    socket?.receive(packet)
                    timeoutCount = 0

                    val frameInfo = FrameInfo(packetBuffer)
                    // Packets on port 5028 skip reassembly: header plus payload, frameLen + 40
                    // bytes, go to mAudioCallback. With packet.length 540, frameLen 500 passes and
                    // 501 is dropped.
                    if (mPort == 5028) {  //音频端口
                        //音频透传
                        if (frameInfo.frameLen < 0 || frameInfo.frameLen > packet.length - 40) {
                            continue
                        }
                        mAudioCallback?.invoke(packetBuffer.copyOfRange(0, frameInfo.frameLen + 40))
                        continue
                    }


                    println("datarecv :" + Arrays.toString(packetBuffer.copyOfRange(0, 1000)))


                    if (frameInfo.crc != LkConfig.crc) {
                        continue
                    }
                    // The payload length must fit in the bytes actually received after the 40-byte
                    // header.
                    if (frameInfo.frameLen < 0 || frameInfo.frameLen > Int.MAX_VALUE - 40
                        || frameInfo.rtpLen < 0 || frameInfo.rtpLen > packet.length - 40
                    ) {
                        continue
                    }
                    if (frameInfo.isVideoFrame) {
                        // Only logs and counts gaps; it does not touch the buffers.
                        handLostFrame(frameInfo, lastFrame)
                        var i = index
                        if (frameInfo.frameNo < lastFrameNo) {
                            Log.e("udp", "frameError ${frameInfo.frameNo}:${lastFrameNo}")
                        }
                        var currOffset: Int = 0
                        var frameNewLen = 0
                        // A packet with the same seqNo as the previous one is dropped as a
                        // duplicate before any offset or frame state changes.
                        if (lastSeqNo == frameInfo.seqNo) {
                            Log.e(
                                "DataRecv",
                                "${frameInfo.toString()},${name},${mGroupIp},${mPort},uid${uid}"
                            )
                            continue
                        } else {
                            lastSeqNo = frameInfo.seqNo
                        }
                        // Another fragment of the current frame: its header is skipped and the
                        // payload is appended at dataOffset.
                        if (lastFrameNo == frameInfo.frameNo) {
                            currOffset = dataOffset
                            frameNewLen = 40
                        } else {
                            // A new frame arrived before the previous one ended, so the previous
                            // buffer is flagged at byte 4 and delivered anyway.
                            if (!lastFrame.isEnd) { //丢帧
                                val lostIdx = if (lastFrame.isIframe) length else index
                                mDatas[lostIdx][4] = 1
                                mCallback?.onRecvFrame(mDatas[lostIdx])
                            }
                            //index缓存池控制
                            if (!frameInfo.isIframe) {
                                index = (index + 1) % length
                                i = index
                            }
                            dataOffset = 0
                            currOffset = 0
                            lastFrameNo = frameInfo.frameNo
                        }
                        lastFrame = frameInfo

                        //当前帧缓存起来
                        if (frameInfo.isIframe) {
                            i = length //索引为length存储i帧
                        }
                            // A first fragment copies header plus payload; a later one copies only
                            // the payload. With rtpLen 1400, the first fills bytes 0 to 1440 and
                            // the next fills 1440 to 2840.
                            var rtpLen =  (frameInfo.rtpLen + 40 - frameNewLen)
                        //buffer扩容处理
                        if (mDatas[i].size < frameInfo.frameLen + 40) {
                            // The larger array replaces the slot in the shared list, so the growth
                            // lasts for later frames.
                            mDatas[i] = ByteArray(frameInfo.frameLen + 40)
                        }

                        val endOffset = currOffset + rtpLen
                        // A fragment that would run past the slot is dropped and dataOffset stays
                        // as it was.
                        if (endOffset  > mDatas[i].size) {
                            //buffer溢出
                            Log.e("DataRecv","${frameInfo.toString()},${name},${mGroupIp},${mPort},uid${uid}")
                            continue
                        } else {
                            System.arraycopy(
                                packetBuffer,
                                frameNewLen,
                                mDatas[i],
                                currOffset,
                                rtpLen
                            )
                        }

                        if (frameInfo.isEnd) {
                            // A frame is whole only when the bytes written equal frameLen + 40;
                            // otherwise byte 4 is set to 1, and the frame is counted only if it
                            // was not flagged already.
                            if (endOffset != frameInfo.frameLen + 40) {
                                Log.e(
                                    "udp",
                                    "${mGroupIp} lost frame ${frameInfo.frameNo} mid"
                                )
                                if (mDatas[i][4] == 0.toByte())
                                    lostFrameCount++
                                mDatas[i][4] = 1 //标记丢帧
                            }

                            if (cacheSize == 0) {
                                // The callback gets the slot array itself, which is overwritten
                                // when the ring comes back to that slot.
                                mCallback?.onRecvFrame(mDatas[i])
                            } else {
                                frameInfo.data = mDatas[i]
                                cache.add(frameInfo)

                                // A timestamp below 40 marks a first frame and empties the queue,
                                // including the frame just added.
                                if (frameInfo.timestamp < 40) { //第一帧，清缓存
                                    cache.clear()
                                }
                                // With cacheSize 10, the 11th queued frame releases the earliest
                                // one, and from then on audio is released as well.
                                if (cache.size > cacheSize) {
                                    var poll = cache.poll()
                                    if (poll != null) {
                                        mCallback?.onRecvFrame(poll.data)
                                    }
                                    cacheFilled = true
                                }
                            }
                            dataOffset = 0

                        } else {
                            dataOffset = endOffset

                        }
                    } else {
                        if (!audioEnable) {
                            continue
                        }
                        // Audio fragments go at a fixed stride of 1400 bytes after the header: the
                        // fragment with audioOffset 2 lands at byte 2840, and any that would
                        // overflow the buffer is dropped.
                        var packetLen = 1400

                        if (lastAudioFrame == frameInfo.frameNo) {                      //偏移
                            val audioDest = packetLen.toLong() * audioOffset + 40
                            if (audioDest + frameInfo.rtpLen > audioBuffer.size) {
                                continue
                            }
                            System.arraycopy(
                                packetBuffer,
                                40,
                                audioBuffer,
                                audioDest.toInt(),
                                frameInfo.rtpLen
                            )

                            audioOffset++
                        } else {
                            // The first fragment of a new audio frame gets a fresh buffer of
                            // frameLen + 40 bytes holding the header and its payload.
                            if (frameInfo.rtpLen > frameInfo.frameLen) {
                                continue
                            }
                            audioBuffer = ByteArray(frameInfo.frameLen + 40)
                            System.arraycopy(
                                packetBuffer,
                                0,
                                audioBuffer,
                                0,
                                frameInfo.rtpLen + 40
                            )
                            audioOffset = 1
                        }


                            // Out-of-order and missing audio frames are only logged and never
                            // counted.
                            if (frameInfo.frameNo < lastAudioFrame){
                                Log.e("udp", "audio frameError ${frameInfo.frameNo}:${lastAudioFrame}")
                            }else{
                                if ((lastAudioFrame+1) < frameInfo.frameNo)
                                    Log.e("udp", "audio lost ${frameInfo.frameNo}:${lastAudioFrame}")


                            }


                        lastAudioFrame = frameInfo.frameNo

                        if (!frameInfo.isEnd)
                            continue



                        // Byte 4 set to 2 marks the buffer as audio; video uses 1 there for a lost
                        // or incomplete frame.
                        audioBuffer[4] = 2
                        if (cacheSize == 0) {
                            mCallback?.onRecvFrame(audioBuffer)
                        } else {
                            // Audio waits in FIFO order and is released one entry per new audio
                            // frame, only after the video queue has filled once.
                            audioQueue.add(audioBuffer)
                            if (cacheFilled) {
                                var poll = audioQueue.poll()
                                if (poll != null) {
                                    mCallback?.onRecvFrame(poll)
                                }
                            }
                        }
                        audioOffset = 0
                    }


                } catch (e: SocketTimeoutException) {
                    // Each timeout while running counts as a lost frame.
                    if (isRun) {
                        lostFrameCount++
                    }
                    e.printStackTrace()
                } catch (e: IOException) {

                } catch (e: OutOfMemoryError) {
                    e.printStackTrace()
                }
            }

            //stop 退出组播,释放mutilcast
            try {
                socket?.leaveGroup(InetAddress.getByName(groupIp))
                socket?.close()
                // The list cleared below is the snapshot, which is the same object as the field
                // unless start has put a new one in its place.
                if (multicastSocket === socket) multicastSocket = null
            } catch (e: Exception) {

            }
            mDatas.clear()
            cache.clear()
            audioQueue.clear()
            println("mutilcast thread stoped")
        }
        // Priority 10 is Thread.MAX_PRIORITY.
        recvThread.priority = 10
        recvThread.start()



    }

    var mAudioCallback: OnRecvAudio? = null //如果音频端口,回调

    /**
     * Returns false unless the port is 5028; otherwise it forwards the data to mAudioCallback.
     */
    private fun audioTx(data: ByteArray): Boolean {
        if (mPort != 5028) {
            return false
        }

        mAudioCallback?.invoke(data)
        return true
    }


    /**
     * frameNo 0 in the previous frame means no frame has arrived yet. A jump from 7 to 10 adds
     * one; a step from 7 to 8 adds one if 7 did not end; a new frame not starting at its first
     * fragment adds one more.
     */
    fun handLostFrame(frame: FrameInfo, lastFrame: FrameInfo) {
        if (lastFrame.frameNo == 0) {
            return
        }  //第一次
        if (lastFrame.frameNo < frame.frameNo) {
            if ((frame.frameNo - lastFrame.frameNo) > 1) {
                Log.e(
                    "udp",
                    "${mGroupIp} lost frame ${frame.frameNo}-${lastFrame.frameNo}"
                )
                lostFrameCount ++
            } else {
                if (!lastFrame.isEnd) {
                    Log.e(
                        "udp",
                        "${mGroupIp} lost frame ${lastFrame.frameNo} end"
                    )
                    lostFrameCount ++
                }
            }
            if (!frame.isFirst) {
                Log.e(
                    "udp",
                    "${mGroupIp} lost frame ${frame.frameNo} first"
                )
                lostFrameCount++
            }
        }
    }

    /**
     * The callback is cleared first, so no further frames are delivered; the thread closes the
     * socket within one timeout.
     */
    fun stop() {
        mCallback = null
        isRun = false
        mGroupIp = ""
    }

    fun release() {
        Log.e("mutilcast", "release ,groupIp:${mGroupIp}")
        stop()

    }

    /**
     * Called on the receive thread with a new copy of each packet's header and payload.
     */
    interface OnRecvAudio {
        operator fun invoke(data: ByteArray)
    }

    /**
     * Called on the receive thread with whole frames, flagged frames and audio buffers.
     */
    interface OnRecvFrame {
        fun onRecvFrame(data: ByteArray)
    }


}

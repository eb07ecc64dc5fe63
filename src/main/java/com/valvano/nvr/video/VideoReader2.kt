/*
 * Streams recorded frames from a series of numbered files in one directory to a callback, on a
 * background coroutine. start() opens a file only once its length matches the size in config for
 * that index. It then reads each 40-byte header and its payload through readFrame(), which shifts
 * timestamps onto the file's beginTime and hands the frame to callBack. At the end of a file it
 * moves to the next index until it passes max. setConfig() and max must be set before start();
 * status and onStatusChange report progress, and stop() ends the loop.
 */
package com.valvano.nvr.video

import android.util.Log
import com.valvano.nvr.AesUtil
import com.valvano.video.model.FrameInfo
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.LinkedList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoReader2 {

    @Volatile
    var callBack: OnReadFrame? = null
    /**
     * Last file index to play. With the default 0, playback finishes after the first file.
     */
    var max = 0
    /**
     * One-based file number: file N is named N + end + "1" and is checked against config[N - 1].
     */
    var index = 1
    /**
     * Set by the read loop: 1 reading, 2 bad frame length, 3 read exception, 4 finished, 5 size
     * differs from config, 6 file missing, 7 index beyond config.
     */
    var status = 0
    var end: String = ".h265"
    /**
     * Timestamp of the current file's first frame, or 0 until one is read; realTime is measured
     * from it.
     */
    var firstTime = 0
    var beginTime: Long = 0
    var lastTime: Long = 0
    private var config: MutableList<FileInfo> = mutableListOf()
    var lastFrameInfo: FrameInfo? = null
    /**
     * Copies the entries, so later changes to the caller's list do not reach the reader.
     */
    fun setConfig(conf: List<FileInfo>) {
        config.clear()
        config.addAll(conf)
    }

    fun getConfig(): List<FileInfo> {
        return config
    }

    var quee = LinkedList<FrameInfo>()
    /**
     * Written by stop() on the caller's thread and read by the coroutine loop.
     */
    @Volatile
    private var isSending = false
    val aesUtil = AesUtil.buildAes(0)
    var onStatusChange: OnStatusChange? = null
    var pause:Boolean = false
    fun start(path: String, firstIndex: Int, isAudio: Boolean = false) {
        index = firstIndex
        if (isAudio) {
            end = ".pcm"
        }
        var first = true
        var fis: FileInputStream? = null
        Log.e("VideoReader", "start()")

        // fis and first are used only inside this coroutine, which owns the open stream.
        GlobalScope.launch {
            val head = ByteArray(40)
            isSending = true
            Log.e("VideoReader", "file: $path,$index")
            while (isSending) {
                // While paused the loop polls every 50 ms and keeps the stream at its position.
                if (pause){
                    delay(50)
                    continue
                }
                if (first) {
                    val index1 =
                        File(path, "$index" + end + "1")
                    // index is one-based, so with three config entries index 4 has no entry; the
                    // loop waits 2 s and retries with status 7 instead of exiting.
                    if (index > config.size) {
                        delay(2000)
                        Log.e("VideoReader", "config.size error")
                        status = 7
                        continue
                    }
                    // A file that exists at 1000 bytes when config lists 1200 sets status 5; a
                    // missing file sets 6. Either case retries after 500 ms, and onStatusChange
                    // fires only when status changes.
                    if (!index1.exists() || index1.length() != config[index - 1].size) {
                        val element = config[index - 1]
                        if (index1.exists() && index1.length() != element.size) {
                            if (status != 5) {
                                onStatusChange?.invoke(5)
                            }
                            status = 5
                            Log.e(
                                "VideoReader",
                                "file error " + index1.absolutePath + ",size:" + index1.length() + " | " + element.size
                            )
                        } else {
                            if (status != 6) {
                                onStatusChange?.invoke(6)
                            }
                            status = 6
                            Log.e("VideoReader", "file no exists " + index1.absolutePath)
                        }
                        delay(500)
                        continue
                    }
                }

                if (first) {
                    val file = File(path, "$index" + end + "1")
                    if (file.length() == 0L) {
                        continue
                    }
                    println("VideoReader play new file:${file.absolutePath}, length: ${file.length()}")
                    fis = FileInputStream(file)
                    // Each file restarts the time base from its own configured beginTime.
                    beginTime = config[index - 1].beginTime
                    firstTime = 0
                    lastTime = 0
                    first = false
                    println("VideoReader  ${file.absolutePath},size:${file.length()} | ${config[index - 1].size}" +",beginTime:${config[index - 1].beginTime}"  )
                }

                try {
                    // A result of -1 means end of file and leads to the next index.
                    val read = fis!!.read(head)
                    if (read != -1) {
                        val frameLen = readFrame(head, fis!!)
                        // readFrame returns -1 for a negative or oversized length or a missing
                        // payload, and this stops playback.
                        if (frameLen <= 0) {
                            Log.e("VideoReader","frameLen:"+frameLen)
                            //播放失败
                            status = 2
                            break
                        }
                        status = 1
                    } else {
                        try {
                            fis!!.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // first = true makes the next pass check and open the following file.
                        first = true
                        index++
                        if (index > max) {
                            println("VideoReader play finish")
                            status = 4
                            onStatusChange?.invoke(4)
                            isSending = false
                            break
                        }

                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    status = 3
                    isSending = false
                    println("VideoReader ${e.message}")
                    break
                }
            }
            // Closes whichever stream is open, however the loop ended.
            try {
                fis?.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.e("VideoReader", "thread finish")
        }

    }


    fun isReading(): Boolean {
        return status == 1
    }

    fun isFinish(): Boolean {
        return status == 4
    }

    /**
     * Before reading, checks frameLen against the bytes left in the file through the channel, so
     * an oversized length returns -1 without allocating. The payload is read after a 40-byte copy
     * of the header and emitted as a single FrameInfo.
     */
    private fun readFrame(head: ByteArray, fis: FileInputStream): Int {
        var info = FrameInfo(head)
        if (firstTime == 0) firstTime = info.timestamp
        lastFrameInfo = info
        val frameLen = info.frameLen
        val channel = fis.channel
        val remaining = channel.size() - channel.position()
        if (frameLen < 0 || frameLen.toLong() > remaining) {
            return -1
        }
        val bytes = ByteArray(frameLen+40)
        val b = fis.read(bytes, 40, frameLen)
        if (b == -1) {
            return -1
        }
        head[32] = head[24]
        head[33] = head[25]
        System.arraycopy(head, 0, bytes, 0, 40)
        info = FrameInfo(bytes)
        if (status!=1){
            onStatusChange?.invoke(1)
        }
        // For example, beginTime 10000, firstTime 500 and timestamp 1500 give realTime 11000.
        info.realTime = beginTime + info.timestamp - firstTime
        // If realTime drops more than 1000 below the previous frame, it continues at lastTime +
        // 1000 and rebases on this frame. For example, lastTime 20000 and computed 15000 give
        // 21000.
        if (lastTime > info.realTime+1000){
            info.realTime = lastTime+1000
            beginTime = info.realTime
            firstTime = info.timestamp
        }
        lastTime = info.realTime
        callBack?.invoke(info)
        return 1
    }

    var sliceFrame: ByteBuffer = ByteBuffer.allocate(40)
    /**
     * Reassembles one frame from slices. A first slice resets the buffer and keeps its 40-byte
     * header, and each slice appends rtpLen bytes from offset 40. A slice that would overflow the
     * buffer drops the partial frame. On the last slice the whole buffer is decrypted, frameLen is
     * written little-endian into bytes 24 to 27, and the frame is emitted.
     */
    private fun handSliceFrame(frame: FrameInfo){
        if (frame.isFirst){
            if (sliceFrame.capacity()<frame.frameLen) {
                sliceFrame = ByteBuffer.allocate(frame.frameLen+40)
            }
            sliceFrame.clear()
            sliceFrame.put(frame.data, 0, 40)
        }
        if (sliceFrame.remaining()<frame.rtpLen){
            sliceFrame.clear()
            return
        }
        sliceFrame.put(frame.data, 40, frame.rtpLen)
        if (frame.isEndSlice() && frame.isEnd) {
            val array = sliceFrame.array()
            aesUtil.decrypt(array)
            val frameLen = frame.frameLen
            array[24] = (frameLen and 0xff).toByte()
            array[25] = (frameLen shr 8 and 0xff).toByte()
            array[26] = (frameLen shr 16 and 0xff).toByte()
            array[27] = (frameLen shr 24 and 0xff).toByte()
            array[35] = 0x00
            callBack?.invoke(FrameInfo(array))
            sliceFrame.clear()
        }
    }

    /**
     * callBack is cleared first, so frames read before the loop notices isSending are not
     * delivered.
     */
    fun stop() {
        Log.e("VideoReader", "stop()")
        callBack = null
        isSending = false
        quee.clear()
    }

    fun interface OnReadFrame {

        fun invoke(frame: FrameInfo)
    }

    fun interface OnStatusChange {

        fun invoke(status: Int)
    }
}

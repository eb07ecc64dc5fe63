/*
 * Plays recorded video served over HTTP. playUrl fetches config.txt, parses it into FileInfo
 * segment entries and starts a VideoReader2 that pushes decoded frames into a video queue and an
 * audio queue. Two GlobalScope coroutines drain those queues, wait as long as AVPlaySync asks for
 * each frame and hand it to RecordPlayer through onrecvData, which also tracks play time and
 * resolution. seek picks the segment that covers a time and restarts reading there, and
 * downloadTask keeps fetching the segment the reader is on. All of this shares mutable fields with
 * the download callbacks, and config stays empty until downConfig has succeeded.
 */
package com.valvano.nvr.video

import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View
import com.google.gson.Gson
import com.valvano.nvr.LkTimeUtil
import com.valvano.nvr.model.RespModel
import com.valvano.video.FrameConfig
import com.valvano.video.model.FrameInfo
import com.valvano.video.util.WindowSurface
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.util.Random
import java.util.concurrent.ArrayBlockingQueue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds the player around the given TextureView; construction also binds the UDP receiver in init
 * and starts RecordPlayer.
 */
class VideoPlayer(val textureView: TextureView) {
    /**
     * RecordPlayer is told not to play on prepare and renders into textureView; its callback
     * reports code 500 and pauses. start is called here and again by prepare and playUrl.
     */
    private val lkPlayer = RecordPlayer(
    ).apply {
        setPlayOnPrepare(false)
        addTextureView(textureView)
        setCallback {
            listener?.invoke(500, "This video is not supported on the device.")
            pauseVideo()
        }
        start()
    }
    var videoJob: Job? = null
    var audioJob: Job? = null

    private var recvTime: Long = 0L

    /**
     * recvTime is set by prepare and by every frame reaching onrecvData, even while paused,
     * because it is stamped before the pause check.
     */
    val isPrepared: Boolean
        get() {
            return recvTime != 0L
        }

    /**
     * Assigned in init before any other use; release stops it.
     */
    private lateinit var dataReceiverUdp: DataReceiverRecord


    var ipAddr: ByteArray = ByteArray(0)
    /**
     * The default is replaced in init by whatever port the receiver actually bound.
     */
    var port: Int = 5005

    /**
     * Values outside 0.5 to 4.0 are dropped without notice: setting 5.0 leaves both this field and
     * avPlaySync.speed at their old values. Accepted values are forwarded to the sync object.
     */
    var speed: Float = 1.0f
        set(value) {
            if (value < 0.5f || value > 4.0f) {
                return
            }
            field = value
            avPlaySync.speed = value
        }

    var listener: Listener? = null
    /**
     * In these anchor fields, -1 means not yet set. firstTime and firstSysTime are taken from the
     * first audio frame after a reset, firstVideoTime and firstVideoSysTime from the first video
     * frame. firstTime2 is the video timestamp base for playTime.
     */
    private var firstTime: Int = -1
    private var firstTime2: Int = -1
    private var firstSysTime: Long = -1L

    private var firstVideoTime: Int = -1
    private var firstVideoSysTime: Long = -1L
    var videoReader2: VideoReader2 = VideoReader2()
    var rootPath: String = ""
    var url: String = ""
    /**
     * Both queues hold at most 100 frames, and add throws when one is full. start keeps them
     * smaller: it pauses the reader once there are more than 10 video frames and drops the oldest
     * audio frame past 50.
     */
    var audioQuee: ArrayBlockingQueue<FrameInfo> = ArrayBlockingQueue(100)
    var videoQuee: ArrayBlockingQueue<FrameInfo> = ArrayBlockingQueue(100)
    /**
     * Both drain loops run while this is true. stop clears it and playUrl sets it again before
     * startTask.
     */
    var isPlaying: Boolean = true
    var lastTime: Int = -1
    var lastNo: Int = -1
    var lastVideoTime: Int = -1

    var mIp: String = ""
    var filePath: String = ""
    var avPlaySync: AVPlaySync = AVPlaySync()

    var config: MutableList<FileInfo> = ArrayList()
    val streamVideoFrameReader = StreamVideoFrameReader()

    /**
     * Tears playback down without stopping the UDP receiver or the download loop; release does
     * those. Zeroing totalDuration stops onrecvData from updating playTime until a caller sets it
     * again. The surface is painted black after the player is released, if getMSurface still
     * returns one.
     */
    fun stop() {
        println("playcontrol stop ")
        totalDuration = 0L
        audioTotalDuration = 0L
        videoJob?.cancel()
        audioJob?.cancel()
        audioQuee.clear()
        videoQuee.clear()
        videoReader2.stop()
        avPlaySync.reset()
        isPlaying = false
        resetTime()
        firstTime2 = -1
        lkPlayer.release()
        streamVideoFrameReader.cancel()

        lkPlayer.getMSurface()?.let {
            WindowSurface.setSurfaceBlack(it)
        }
    }

    /**
     * Clears the timing anchors so that the next audio and video frames set new ones.
     */
    private fun resetTime() {
        firstVideoSysTime = -1L
        firstVideoTime = -1
        firstTime = -1
        firstSysTime = -1L
        firstTime2 = -1
    }

    /**
     * The full shutdown: stop, then clearing downLoadTaskStarted ends the downloadTask loop, then
     * the UDP receiver is stopped.
     */
    fun release() {
        stop()
        lkPlayer.release()
        downLoadTaskStarted = false
        dataReceiverUdp.stop()
    }

    /**
     * Shows the view and marks the player prepared by stamping recvTime.
     */
    fun prepare() {
        surfaceView.visibility = View.VISIBLE
        lkPlayer.start()
        recvTime = System.currentTimeMillis()
    }

    /**
     * Called from both drain loops for every frame they dequeue. Frames are dropped while paused.
     * playTime follows video timestamps, e.g. configBeginTime 1000, firstTime2 5000 and timestamp
     * 7000 give playTime 3000.
     */
    private fun onrecvData(frameInfo: FrameInfo) {
        recvTime = System.currentTimeMillis()
        if (pause){
            return
        }
        if (firstTime == -1 && frameInfo.isAudioFrame) {
            firstTime = frameInfo.timestamp
            println("firstTime:${firstTime}")
            firstSysTime = System.currentTimeMillis()
        }
        if (firstVideoTime == -1 && frameInfo.isVideoFrame) {
            firstVideoTime = frameInfo.timestamp
            println("firstVideoTime:${firstVideoTime}")
            firstVideoSysTime = System.currentTimeMillis()
        }
        if (frameInfo.isVideoFrame) {
            if (totalDuration != 0L && config.size > 0) {
                // A timestamp more than a second before the base, as when a new segment restarts
                // its clock, becomes the new base. configBeginTime takes the current playTime so
                // playTime carries on without a jump.
                if (frameInfo.timestamp + 1000 < firstTime2) {
                    firstTime2 = frameInfo.timestamp
                    configBeginTime = playTime
                }
                playTime = configBeginTime + frameInfo.timestamp - firstTime2
                // The callback gets the frame's realTime, not playTime.
                durationCallback?.invoke(frameInfo.realTime)
            }

            // viInfo encodes the resolution; the size callback fires only when it differs from the
            // last one seen.
            if (frameInfo.viInfo != resolution) {
                resolution = frameInfo.viInfo
                val size = FrameConfig.getVideoSize(resolution)
                sizeChanged?.invoke(size.width, size.height)
            }
        }
        lkPlayer.addData(frameInfo.data)
    }

    var pause = false

    /**
     * The drain loops idle in 50 ms steps while pause is set; frames stay queued.
     */
    fun pauseVideo() {
        pause = true
        avPlaySync.reset()
    }

    /**
     * Clears the anchors but keeps firstTime2 and configBeginTime, so playTime continues from
     * where it paused.
     */
    fun startVideo() {
        pause = false
        firstVideoSysTime = -1L
        firstVideoTime = -1
        firstTime = -1
        firstSysTime = -1L
        avPlaySync.reset()
    }

    val isPlay: Boolean
        get() {
            return !pause
        }

    fun audioEnable(enable: Boolean) {
        mAudioEnable = enable
        lkPlayer.audioEnable(enable)
    }

    val surface: Surface?
        get() = lkPlayer.getMSurface()
    /**
     * seekTimeMicro is the seek target as an offset from the chosen segment's beginTime. The first
     * frame either loop sees turns it into seekTime (frame timestamp plus offset) and zeroes it.
     * seekTime2 is the absolute target; frames with an earlier realTime are discarded.
     */
    var seekTimeMicro = 0
    var seekTime = 0L
    var seekTime2 = 0L
    var gson: Gson = Gson()
    /**
     * Maps a local segment path to "start", "success" or "failed". start clears it, so every
     * segment is checked again after a restart.
     */
    var downLoadMap: MutableMap<String, String> = LinkedHashMap()
    /**
     * filesSize is totalDuration divided by 10, rounded up: 95 gives 9 plus 1, so 10. The drain
     * loops start before the config arrives and idle on empty queues. Everything else runs in the
     * download callback: a first segment of size 0 reports 406 and stops; otherwise segment one is
     * fetched, then playback seeks or starts from the first entry, and the download loop starts.
     */
    fun playUrl(ip: String, filePath: String, seek : Long = -1L) {
        seekTimeMicro = 0
        seekTime = 0L
        seekTime2 = 0L
        this.filePath = filePath
        DownloadUtil.get().cancelAll()
        pause = false
        resetTime()
        audioTotalDuration = totalDuration
        filesSize = (audioTotalDuration / 10).toInt()
        lkPlayer.start()
        if (totalDuration % 10 != 0L) {
            filesSize += 1
        }
        avPlaySync.reset()
        println("playUrl filesSize:$filesSize,filePaht:$filePath")
        isPlaying = true
        mIp = ip
        val url2 = "http://${ip}:8080/${filePath}/"
        this.url = url2
        startTask()

        firstTime2 = -1
        config = ArrayList()
        downConfig {
            println("downConfig success, size : ${config.size}")
            if (config.size > 0) {
                if (config[0].size == 0L){
                    listener?.invoke(406, "File not found.")
                    return@downConfig
                }
                downLoad(config[0]) {
                }
            }
            if (seek != -1L){
                println("downConfig success, seek : $seek" )
                seek(seek)
            } else if (config.size > 0) {
                println("downConfig success, start play" )
                configBeginTime = config[0].beginTime
                avPlaySync.initFileTime(configBeginTime)
                start(1)
            }
            downloadTask()
        }
    }

    /**
     * Cancels any earlier jobs, so there is only one pair of loops. Each loop peeks a frame, waits
     * for it, then polls it. A frame therefore stays queued while waiting, and a seek or start
     * that clears the queue meanwhile makes poll return null or another frame.
     */
    private fun startTask() {
        isStarted = true
        audioJob?.cancel()
        videoJob?.cancel()
        var status = 1
        audioJob = GlobalScope.launch {
            while (isPlaying) {
                if (pause) {
                    delay(50)
                } else {
                    if (audioQuee.size < 1) {
                        delay(2)
                        // Report "loading" only when the reader enters status 5 or 6
                        if (status != videoReader2.status && (videoReader2.status == 5 || videoReader2.status == 6)) {
                            listener?.invoke(
                                videoReader2.status,
                                "Video loading."
                            )
                        }
                        status = videoReader2.status
                    } else {
                        val frameInfo = audioQuee.peek()
                        if (frameInfo != null) {
                            if (seekTimeMicro > 0 && seekTime == 0L){
                                seekTime = (frameInfo.timestamp + seekTimeMicro).toLong()
                                println("seek time:$seekTime ," + seekTimeMicro.toString() + ", $configBeginTime ," + LkTimeUtil.formatTime(configBeginTime + seekTimeMicro))
                                seekTimeMicro = 0
                            }
                            // Drop frames that lie before the seek target
                            if (frameInfo.realTime < seekTime2) {
                                audioQuee.poll()
                                continue
                            }
                            val waitTime = avPlaySync.getWaitTime(
                                frameInfo.timestamp.toLong(),
                                true,
                            )

                            if (waitTime > 0) {
                                delay(waitTime)
                            }
                            val size = audioQuee.size
                            val frameInfo1 = audioQuee.poll()
                            if (frameInfo1 != null) {
                                // Logs a gap when frame numbers jump by more than one. lastNo is
                                // taken from the peeked frame.
                                if (lastNo != -1 && frameInfo1.frameNo - lastNo > 1) {
                                    Log.e("audio", "lost frame \n$frameInfo1\n$lastNo")
                                }
                                lastNo = frameInfo.frameNo
                                onrecvData(frameInfo1)
                            }
                        } else {
                            delay(10)
                        }
                    }
                }
            }
        }
        videoJob = GlobalScope.launch {
            while (isPlaying) {
                if (pause) {
                    delay(50)
                } else {
                    if (videoQuee.size < 1) {
                        // An empty video queue always unpauses the reader, even if the callback
                        // paused it.
                        videoReader2.pause = false
                        delay(2)
                    } else {
                        val frameInfo = videoQuee.peek()
                        if (frameInfo != null) {
                            if (seekTimeMicro > 0 && seekTime == 0L){
                                seekTime = (frameInfo.timestamp + seekTimeMicro).toLong()
                                println("seek time:$seekTime ," + seekTimeMicro.toString() + ", $configBeginTime ," + LkTimeUtil.formatTime(configBeginTime + seekTimeMicro))
                                seekTimeMicro = 0
                            }
                            // The first video frame after playUrl or a seek sets the base that
                            // onrecvData uses for playTime.
                            if (firstTime2 == -1) {
                                firstTime2 = frameInfo.timestamp
                                println("seek firstTime2:$firstTime2")
                            }
                            if (frameInfo.realTime < seekTime2) {
                                videoQuee.poll()
                                continue
                            }
                            val waitTime = avPlaySync.getWaitTime(frameInfo.timestamp.toLong())

                            if (waitTime > 0) {
                                delay(waitTime)
                            }
                            // The reader pauses above 10 queued frames and resumes below 5, so the
                            // queue stays between those marks.
                            if (videoQuee.size < 5) {
                                videoReader2.pause = false
                            }
                            val frameInfo1 = videoQuee.poll()
                            lastVideoTime = frameInfo.timestamp
                            if (frameInfo1 != null) {
                                onrecvData(frameInfo1)
                            }
                        } else {
                            // The size said the queue was not empty but peek found nothing; the
                            // queue is cleared and checked again after 10 ms.
                            videoQuee.clear()
                            delay(10)
                        }
                    }
                }
            }
        }
    }

    private var isStarted: Boolean = false

    /**
     * Any old config.txt under rootPath is deleted first, so a stale copy cannot be parsed. On
     * success config is replaced by the parsed list before onSucces runs. If the error body is not
     * valid RespModel JSON, the exception is swallowed and nothing is reported.
     */
    private fun downConfig(onSucces: () -> Unit) {
        val name = "config.txt"
        val path = "$rootPath/$name"
        val file = File(path)
        if (file.exists()) {
            println("downConfig:config file exists")
            file.delete()
        }
        DownloadUtil.get().download(url + name, path, object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(url3: String) {
                println("downConfig onDownloadSuccess $name,$url3")
                config = readConfigFile(File(path)).toMutableList()
                onSucces()
            }

            override fun onDownloading(progress: Int) {
            }

            // On failure onSucces is never called, so playback does not start; the listener
            // gets the error, as for a video file.
            override fun onDownloadFailed(err: String) {
                println("downConfig onDownloadFailed $name:$err")
                try {
                    val respModel = gson.fromJson<RespModel>(err, RespModel::class.java)
                    listener?.invoke(respModel.status, respModel.msg)
                } catch (e: Exception) {
                }
            }
        })
    }


    /**
     * Reads "#PATH <dir>" and "#FILE <index> b:<begin> e:<end> s:<size>" lines until end of file
     * or the first empty line; other lines are ignored. For example, "#FILE 3 b:100 e:200 s:4096"
     * gives index 3, filePath "3.h265", beginTime 100, endTime 200 and size 4096.
     */
    internal fun readConfigFile(file: File): List<FileInfo> {
        val fileReader = FileReader(file)
        val br = BufferedReader(fileReader)
        var line: String?
        var path: String = ""
        // This local shadows the class's rootPath. Inside apply below, this.rootPath is the
        // FileInfo's field and gets the bare path.
        var rootPath: String = ""
        val list = mutableListOf<FileInfo>()
        while (true) {
            line = br.readLine()
            if (line == null) {
                break
            }
            if (line.isEmpty()) {
                break
            }
            println("readConfigFile : $line")
            if (line.startsWith("#PATH")) {
                // substring(6) skips "#PATH" and the space after it.
                path = line.substring(6, line.length).trim()
                rootPath = "http://${mIp}:8080/storage/${path}/"
            } else if (line.startsWith("#FILE")) {
                val temp = line.split(" ")
                if (temp.size > 1) {
                    try {
                        val fileInfo = FileInfo().apply {
                            this.absPath = rootPath
                            this.rootPath = path
                            filePath = temp[1].trim() + ".h265"
                            // A non-numeric index throws here, and the outer catch skips the whole
                            // line.
                            index = temp[1].trim().toInt()
                        }
                        val len = temp.size
                        for (i in 2..len) {
                            try {
                                // substring(2) strips the two-character prefix. Unknown prefixes
                                // or bad numbers leave that field unchanged.
                                val timeStr = temp[i].trim().substring(2)
                                val time = timeStr.toLong()
                                if (temp[i].startsWith("b:")) {
                                    fileInfo.beginTime = time
                                } else if (temp[i].startsWith("e:")) {
                                    fileInfo.endTime = time
                                } else if (temp[i].startsWith("s:")) {
                                    fileInfo.size = time
                                }
                            } catch (e: Exception) {
                            }
                        }
                        try {
                            // Each new entry closes the previous one: its endIndex becomes this
                            // entry's index minus 1.
                            if (list.size > 0) {
                                list[list.size - 1].endIndex =
                                    fileInfo.index - 1
                            }
                            list.add(fileInfo)
                        } catch (e : Exception){

                        }
                    } catch (e: Exception) {
                    }
                }
            }
        }
        br.close()
        return list
    }

    /**
     * Returns early while config is empty. A path already in downLoadMap is not fetched again,
     * except that a "failed" entry is removed so a later call, such as the next downloadTask tick,
     * retries it.
     */
    private fun downLoad(fileInfo: FileInfo, onSucces: () -> Unit) {
        if (config.size == 0){
            return
        }
        val url = fileInfo.absPath + "/" + fileInfo.filePath
        val path = rootPath + "/" + fileInfo.filePath
        if (!downLoadMap.containsKey(path)) {
            println("downLoad $rootPath--$path,$url,${downLoadMap[path]}")
            // A completed download is stored under the path with a trailing "1"
            if (File(path + "1").exists()) {
                onSucces()
                downLoadMap[path] = "success"
                return
            }
            val file = File(path)
            if (file.exists() && file.length() == fileInfo.size) {
                onSucces()
                downLoadMap[path] = "success"
                return
            }
            println("downLoad2 $path,${url},${fileInfo.filePath},${fileInfo.rootPath}")
            var size = fileInfo.size
            downLoadMap[path] = "start"

            println("downLoad3 $rootPath--$path,$url,${downLoadMap[path]}")
            println()
            DownloadUtil.get().download(url, path, object : DownloadUtil.OnDownloadListener {
                override fun onDownloadSuccess(url3: String) {
                    val file = File(path)
                    println("onDownloadSuccess ,file length:${file.length()} | ${fileInfo.size} | ${size}")
                    // A body under 10 bytes is deleted and the map keeps "start", so that segment
                    // is not retried until start clears the map.
                    if (file.length() < 10){
                        file.delete()
                        return
                    }
                    fileInfo.size = file.length()
                    println("onDownloadSuccess ${path},$url3")
                    // The rename marks the file complete, which the "1" check above relies on.
                    val renameTo = file.renameTo(File(path + "1"))
                    println("download renameTo:${renameTo}")
                    onSucces()
                    downLoadMap[path] = "success"
                }

                override fun onDownloading(progress: Int) {
                }

                override fun onDownloadFailed(err: String) {
                    println("file onDownloadFailed:${err}")
                    try {
                        val respModel = gson.fromJson<RespModel>(err, RespModel::class.java)
                        listener?.invoke(respModel.status, respModel.msg)
                    } catch (e: Exception) {
                    }

                    downLoadMap[path] = "failed"
                }
            })
        } else if (downLoadMap[path] == "failed") {
            downLoadMap.remove(path)
            println("downLoad4 $rootPath--$path,$url,${downLoadMap[path]}")
        }

    }

    var playTime = 0L
    var configBeginTime = 0L
    /**
     * Chooses the first entry whose endTime is after timemill. For segments ending at 1000, 2000
     * and 3000, seeking to 1500 skips one entry, so i is 1 and seekTimeMicro is 500. Reading then
     * restarts at file number 2. A time past the last endTime only clears pause and resets sync.
     */
    fun seek(timemill: Long) {
        if (this.config.size == 0){
            return
        }
        pause = false
        avPlaySync.reset()
        val beginTime = this.config[0].beginTime
        var i = 0
        for (temp in this.config) {
            if (temp.endTime <= timemill) {
                i++
            } else {
                break
            }
        }
        println("seek ${i} ," + this.filesSize.toString() + "," + timemill + "," + this.config[this.config.size - 1].beginTime)
        if (i < this.config.size) {
            lkPlayer.onSeek()
            videoReader2.stop()
            resetTime()
            seekTime = 0L
            // seekTime2 is compared with frame realTime, so realTime and the config times must use
            // the same clock.
            seekTime2 = timemill
            seekTimeMicro = (timemill - this.config[i].beginTime).toInt()
            configBeginTime = this.config[i].beginTime
            avPlaySync.initFileTime(configBeginTime)
            println(
                "seek time:${seekTime}," + firstTime2.toString() + "," + timemill.toString() + "," + beginTime.toString() + "," + seekTimeMicro.toString() + " | ${
                    LkTimeUtil.formatTime(
                        timemill
                    )
                } | ${LkTimeUtil.formatTime(configBeginTime)}"
            )
            downLoad(this.config[i]) {
            }
            start(i + 1)
            println("record seek progress $timemill , fileName :$i")
        }

    }

    var mAudioEnable: Boolean = false

    var resolution: Int = 0
    /**
     * fileName is one-based: seek passes i + 1 and playUrl passes 1. A fresh reader replaces the
     * old one, and the queues and download map are cleared so no frames or download states from
     * before carry over.
     */
    private fun start(fileName: Int) {
        resetTime()
        finished = false
        avPlaySync.reset()

        videoReader2.stop()
        videoReader2 = VideoReader2()
        videoReader2.onStatusChange = onStatusChange
        videoReader2.setConfig(config)
        videoReader2.max = this.config.size
        videoQuee.clear()
        audioQuee.clear()
        downLoadMap.clear()
        videoReader2.callBack = VideoReader2.OnReadFrame {
            if (it.isVideoFrame) {
                // Video frames are always enqueued; past 10, the reader is paused until the drain
                // loop asks for more.
                videoQuee.add(it)
                if (videoQuee.size > 10) {
                    videoReader2.pause = true
                    return@OnReadFrame
                }
            } else {
                audioQuee.add(it)
                if (audioQuee.size > 50) {
                    audioQuee.poll()
                }
            }
        }
        videoReader2.start(rootPath, fileName)
    }

    var audioTotalDuration: Long = 0L
    var filesSize = 0
    var i = 0
    var durationCallback: DurationCallback? = null
    /**
     * Defaults to the TextureView; prepare makes it visible.
     */
    var surfaceView: View = textureView
    var sizeChanged: SizeChanged? = null
    var totalDuration: Long = 0
    var finished: Boolean = false

    /**
     * Assigned in init and given to each new reader. Status 4 marks the end and notifies the
     * listener, 1 clears the timing anchors, and other values are ignored.
     */
    val onStatusChange: VideoReader2.OnStatusChange

    init {
        dataReceiverUdp = DataReceiverRecord()
        // Try random ports of at least 7000 until the receiver binds
        while (true) {
            // nextInt(10000) gives 0 to 9999, and values under 7000 are shifted up, e.g. 1234
            // becomes 8234, so ports fall in 7000 to 9999. The loop does not end until some port
            // binds.
            var nextInt = Random().nextInt(10000)
            println("dataReceiverUdp port:$nextInt")
            if (nextInt < 7000) {
                nextInt += 7000
            }
            if (dataReceiverUdp.start(
                    nextInt
                )
            ) {
                port = nextInt
                break
            }
        }
        onStatusChange = VideoReader2.OnStatusChange {
            when (it) {
                4 -> {
                    finished = true
                    listener?.invoke(4, "The video has finished playing.")
                }
                1 -> {
                    resetTime()
                }
            }
        }

    }

    var downLoadTaskStarted = false
    /**
     * Runs at most once until release clears the flag, so it keeps going across stop and playUrl
     * calls. Once a second, while the reader is reading, it makes sure the config entry at the
     * reader's index is downloaded or being downloaded.
     */
    private fun downloadTask() {
        if (downLoadTaskStarted) {
            return
        }
        downLoadTaskStarted = true
        GlobalScope.launch {
            while (downLoadTaskStarted) {
                if (isPlaying && videoReader2.isReading()) {
                    val index = videoReader2.index
                    println("downloadTask index:${index}")
                    val list = config
                    if (index < list.size) {
                        downLoad(list[index]) {
                        }
                    }
                    delay(1000)
                } else {
                    delay(1000)
                }
            }
        }
    }


    /**
     * Receives the realTime of each video frame once totalDuration is set and config is non-empty.
     */
    fun interface DurationCallback {
        fun invoke(msec: Long)
    }

    /**
     * Codes sent here: 500 for an unsupported video, 406 for a missing first file, 4 when playback
     * finishes, 5 or 6 while loading, and the status from a failed download's RespModel.
     */
    fun interface Listener {
        fun invoke(code: Int, msg: String)
    }

    /**
     * Called with the width and height FrameConfig derives from a new resolution code.
     */
    fun interface SizeChanged {
        fun invoke(width: Int, height: Int)
    }
}

/*
 * Plays one device stream: it registers a UDP receiver for the device IP, passes incoming video
 * frames to an LkPlayer, and grabs the decoded picture to push to RxViews, cache views and
 * callbacks. Two loops run as messages on a main-looper handler: a check every second that blanks
 * the screen when frames stop, and a 50 ms screenshot loop. A non-empty groupIp is the shared
 * playing flag; stop and release clear it, which ends both loops and makes the receiver drop
 * frames. For JPEG-capable devices, JPEG frames are decrypted and decoded instead, and a coroutine
 * flow asks again for a preview picture for about five seconds.
 */
package com.valvano.video.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaCodecInfo
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.View

import com.valvano.nvr.AesUtil
import com.valvano.video.DataReceiver
import com.valvano.video.DataReceiverUdp
import com.valvano.video.FrameConfig
import com.valvano.video.LkConfig
import com.valvano.video.LkPlayer
import com.valvano.video.LogUtil
import com.valvano.video.RxView
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.ipArr
import com.valvano.video.command.previewIpArr
import com.valvano.video.util.WindowSurface

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch

class PlayControll(var groupIp: String = "", var port: Int = 5006, var name: String = "default") {

    private var buffSize = 0

    private val MSG_CHECK_TIME_OUT = 1
    val MSG_SCREEN_SHOT = 2

    val lkPlayer = LkPlayer()

    var count = 0
    var isShort = true
    /**
     * Setting true resets the snapshot counter and blackens bitmap2, so the fifth successful grab
     * after this refills it; for JPEG devices it also requests a preview picture and starts at
     * most one request loop, guarded by onReceiveJpeg.
     */
    var enable = true
        set(value) {
            field = value
            if (value) {
                count = 0
                bitmap2 = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
                bitmap2.eraseColor(Color.parseColor("#000000"))
                // Devices with JPEG support deliver preview pictures on request
                if (device?.featJpeg() == true) {
                    DeviceControl.get().getPreviewPicture(device!!)
                }
                if (!onReceiveJpeg) {
                    onReceiveJpeg = true
                    // The flow does the re-requesting, so the collector body does nothing;
                    // collection stops once onReceiveJpeg turns false, and the flag is cleared
                    // afterwards so a later enable can start a new loop.
                    GlobalScope.launch {
                        startRequestImageFlow().takeWhile {
                            onReceiveJpeg
                        }.collect {
                            if (onReceiveJpeg) {

                            } else {
                                return@collect
                            }
                        }
                        onReceiveJpeg = false
                    }
                }
            }
        }
    var ipAddr = byteArrayOf()

    var bitmapWidth = 720
    var bitmapHeight = 480
    /**
     * bitmap is the buffer that lkPlayer.getBitmap fills, bitmap2 holds the frozen snapshot or the
     * decoded JPEG, bitmap3 keeps a separate JPEG copy for getScreenShot, and blackBitmap is the
     * placeholder shown when there is no picture.
     */
    var bitmap:Bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)
    var bitmap2:Bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)
    var bitmap3:Bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)
    var blackBitmap:Bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)

    var screenShotSucc = false
    var frameCallback :FrameCallback? = null

    var hasFrame = false

    var dataReceiverUdp: DataReceiverUdp? = null

    var logUtil: LogUtil? = null

    private var groupId = 0
    var type = 0
    var tag = 0

    /**
     * Time of the last non-JPEG frame; handTimeOut compares it against rejoinTime.
     */
    var recvTime = 0L
    var playVideo = true

    var pause = false

    init {
        lkPlayer.name = name
        blackBitmap.eraseColor(Color.parseColor("#000000"))
        // On windows up to 1200 high the grab buffer starts at 600x400 ARGB_8888, but play(device)
        // and a player restart replace it with a bitmapWidth x bitmapHeight RGB_565 buffer.
        if (LkConfig.windowHeight <= 1200) {
            bitmap = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888)
        }
    }

    /**
     * Both handlers run on the main thread and reschedule themselves, so the timeout and
     * screenshot loops keep going with no extra thread.
     */
    val  handler = Handler(Looper.getMainLooper()) {
        if (it.what == MSG_CHECK_TIME_OUT) {
            handTimeOut()
        } else if (it.what == MSG_SCREEN_SHOT) {
            handScreenShot()
        }
        true
    }

    var device:DeviceInfo? = null

    val MAX_SEND_COUNT = 5
    var onReceiveJpeg = false


    fun setGroupId(groupId: Int) {
        this.groupId = groupId
    }

    /**
     * A device set by play or playAudio takes precedence over the id stored through setGroupId.
     */
    fun getGroupId(): Int {
       return when(device) {
            null-> groupId
            else -> {
                device!!.groupId
            }
        }
    }

    fun getHightGroupIp():String = ipArr[getGroupId()]

    fun getLowGroupIp():String = previewIpArr[getGroupId()]

    fun getHightPort() = 5006

    fun getLowPort() = 5005

    fun addPlayView(textureView: TextureView){
        type = 1
        surfaceView = textureView
        lkPlayer.playOnPrepare = false
        lkPlayer.addTextureView(textureView)
    }


    fun getCodecInfo():MediaCodecInfo?{
        return lkPlayer.getCodecInfo()
    }

    fun getView() =   if (this::surfaceView.isInitialized) surfaceView else null


    /**
     * setImagesBitmap reads isShort(): 1 means always the snapshot, 2 means the snapshot only
     * while this controller's isShort is true, and any other value means the live frame.
     */
    interface ImageCallback{
        fun isShort():Int
        fun invoke(bp: Bitmap,groupId: Int)
        fun getGroupId():Int
        fun getType():Int
    }

    fun interface ScreenCallback {
        fun invoke(bp:Bitmap,groupId: Int)
    }

    interface FrameCallback {
        fun invoke(frameInfo: FrameInfo)
    }

    /**
     * Every image callback and RxView gets a new black bitmap before the lists are cleared, and
     * then the receiver keyed by the device IP is removed.
     */
    fun release() {
        Log.e("playcontrol", "matrix: rx release ,groupIp:" + groupIp)
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
        bitmap.eraseColor(Color.parseColor("#000000"))
        for (it in imageCallbacks) {
            it.invoke(bitmap,getGroupId())
        }
        groupIp = ""
        lkPlayer.release()

        for (it in images) {
            it.setBitmap(bitmap)
        }
        images.clear()
        imageCallbacks.clear()
        device?.ip?.let {
            dataReceiverUdp?.removeRecv(it)
        }
    }

 /**
  * Unlike release, this keeps RxViews, image callbacks and the UDP registration; incoming frames
  * are ignored only because groupIp is now empty.
  */
 fun stop() {

     println("playcontrol stop" + groupIp)
        groupIp = ""
        lkPlayer.release()
        clearScreen()
    }

    // Emits 1..MAX_SEND_COUNT once per second, re-requesting the preview picture while one is awaited
    fun startRequestImageFlow(): Flow<Int> = flow {
        var value = 1
        // Without a device the flow ends without emitting, so the collector finishes at once and
        // resets onReceiveJpeg.
        val info = device ?: return@flow
        // With MAX_SEND_COUNT at 5 this emits 1 to 5 one second apart; a request is sent only
        // while onReceiveJpeg is still set, and onrecvData clears it when a JPEG arrives.
        while(MAX_SEND_COUNT >= value) {
            if (onReceiveJpeg) {
                DeviceControl.get().getPreviewPicture(info)
            }
            emit(value++)
            delay(1000)
        }

    }

    /**
     * Allowed gap in milliseconds before a timeout; it starts at 3000, grows by 1000 on each
     * timeout up to 10000, and goes back to 3000 on any video frame.
     */
    var rejoinTime = 3000
    var nosignal = false

    var timeout = false

    var isPreview = true

    /**
     * Example: last frame at 0 ms with rejoinTime 3000; a check at 3500 ms sets timeout and raises
     * rejoinTime to 4000, and recvTime is reset, so the next timeout needs another 4000 ms without
     * frames.
     */
    fun handTimeOut(){
        if (isPlay() && System.currentTimeMillis() - recvTime > rejoinTime){
            timeout = true
            if (rejoinTime < 10000)
                rejoinTime += 1000
            nosignal = DeviceControl.get().getTxDevice(getGroupId())?.state == 1

            // After the increment rejoinTime is at least 4000, so blanking depends on the
            // transmitter state reported as 1; setting timeout also makes the next video frame
            // restart the player.
            if (rejoinTime > 3000 && nosignal) {
                blackBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
                blackBitmap.eraseColor(Color.parseColor("#000000"))
                bitmap2 = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
                bitmap2.eraseColor(Color.parseColor("#000000"))
                lkPlayer.release()
                clearScreen()
            }
            recvTime = System.currentTimeMillis()
        }
        if (isPlay()){
            checkTimeOut()
        }

    }
    fun handScreenShot() {
        // Both early returns skip the reschedule and end the loop; join starts it again.
        if (groupIp.isEmpty()) {
            return
        }
        if (device?.featJpeg() == true) {
            return
        }
        // The reschedule comes before the nosignal and pause branches, so those keep the loop
        // alive.
        handler.sendEmptyMessageDelayed(MSG_SCREEN_SHOT,50)
        if (nosignal) {
            screenShotSucc = false
            bitmap = blackBitmap
            setImagesBitmap(blackBitmap)
            return
        }
        if (!pause) {
            val bp = lkPlayer.getBitmap(bitmap)
            if( bp == null){
                screenShotSucc = false
                setImagesBitmap(blackBitmap)
            }else{
                // Example: grabs 1 to 4 raise count to 4, and the fifth copies the frame into
                // bitmap2 and disables enable, freezing the snapshot until a player restart turns
                // enable on again.
                if (enable) count ++
                if (enable && count == 5) {
                    bitmap2 = Bitmap.createBitmap(bp)
                }
                screenShotSucc = true
                setImagesBitmap(bp)
            }
            if (count == 5) {
                enable = false
            }
        }

    }

    private fun screenShot2(){
        if (enable) {
            if (getGroupId() == 2) {
                println("handScreenShot:"+count)
            }
            val bp = lkPlayer.getBitmap(bitmap)
            if(bp == null ){
                setImagesBitmap(blackBitmap)
                return
            }
            screenShotSucc = true
            // Unlike handScreenShot, the fifth success pushes a copy and resets count to 0.
            if (++count == 5) {
                enable = false
            }
            if (count == 5) {
                val copyBitmap = Bitmap.createBitmap(bp)
                setImagesBitmap(copyBitmap)
                count = 0
            }
        }
    }
    /**
     * RxViews and cache views are updated only when their group id or Int tag matches this
     * controller; a cache view whose tag is not an Int makes the cast throw.
     */
    private fun setImagesBitmap(bp:Bitmap){
        for (view in images) {
            if (view.getGroupId1() == getGroupId()) {
                view.setBitmap(bp)
            }
        }

        for (it in cacheViews) {
            if (it.tag as Int == getGroupId()) {
                it.background = BitmapDrawable(bp)
            }
        }
        for (it in screenCallbacks) {
            if (isShort) {
                it.invoke(bitmap2,getGroupId())
            } else {
                it.invoke(bp,getGroupId())
            }
        }

        // Callbacks asking for the snapshot get bitmap2 instead of the live frame
        for (it in imageCallbacks) {
            if (it.isShort() == 1) {
                it.invoke(bitmap2,getGroupId())
            } else if (isShort && it.isShort() == 2) {
                it.invoke(bitmap2,getGroupId())
            } else {
                it.invoke(bp,getGroupId())
            }
        }
    }

    private fun checkTimeOut(){
        if (isPlay()){
            handler.sendEmptyMessageDelayed(MSG_CHECK_TIME_OUT,1000)
        }
    }

    /**
     * Delegates with the default port 5006 and sets up the texture view the same way addPlayView
     * does.
     */
    constructor(textureView: TextureView,groupIp: String = "",name: String = "default"):this(groupIp,name=name){
        type = 1
        surfaceView = textureView
        lkPlayer.playOnPrepare = false
        lkPlayer.addTextureView(textureView)
    }

    /**
     * Always joins the low group IP on port 5005; play(groupIp, port) returns early when the IP is
     * unchanged, so playing the same device twice does not rejoin.
     */
    fun play(device: DeviceInfo,playVideo: Boolean = true){
        this.device = device
        this.playVideo = playVideo
        ipAddr = device.ip.clone()
        groupId = device.groupId
        bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)
        play(device.lowGroupIp,5005)
    }

    var mAudioEnable = false
    /**
     * Port 5028 makes addRecv's flag true and makes audioEnable(false) call stop; join is called
     * directly, so no surface view is needed.
     */
    fun playAudio(device: DeviceInfo,receiverUdp: DataReceiverUdp){
        this.device = device
        groupIp = device.hightGroupIp
        ipAddr = device.ip.clone()
        playVideo = false
        mAudioEnable = true
        port = 5028
        lkPlayer.startAudio()
        dataReceiverUdp = receiverUdp
        join()
    }

    fun play(groupIp:String,port:Int = 5006){
        if (groupIp == this.groupIp) return
        this.groupIp = groupIp
        this.port = port
        play()
    }

    fun join(){
        isPreview = groupIp.contains(".36.") || groupIp.contains(".37.")
        recvTime = System.currentTimeMillis()
        // The receiver is keyed by ipAddr, so set ipAddr before calling; frames that arrive after
        // groupIp is cleared are dropped.
        dataReceiverUdp?.addRecv(ipAddr,port == 5028, object : DataReceiver.OnRecvFrame {
            override fun onRecvFrame(data: ByteArray) {
                if (groupIp.isNotEmpty()) {
                    onrecvData(data)
                }
            }
        })
        // Pending messages are removed before scheduling so repeated joins do not run duplicate
        // loops.
        handler.removeMessages(MSG_CHECK_TIME_OUT)
        handler.removeMessages(MSG_SCREEN_SHOT)
        checkTimeOut()
        handler.sendEmptyMessageDelayed(MSG_SCREEN_SHOT,40)

    }

    var viInfo:Byte = 0
    var videoSize: FrameConfig.INPUT_INFO_TAG? = null

    var onlyIframe = false

    /**
     * The registration moves only when the bytes differ, and the clone keeps later changes to the
     * caller's array from changing the stored key.
     */
    fun setIp(ip:ByteArray){
        if (!ip.contentEquals(ipAddr)) {
            Log.e("Player","datarecv setip :" + ip.contentToString())
            dataReceiverUdp?.removeRecv(ipAddr)
            dataReceiverUdp?.addRecv(ip,port == 5028, object : DataReceiver.OnRecvFrame {
                override fun onRecvFrame(data: ByteArray) {
                    if (groupIp.isNotEmpty()) {
                        onrecvData(data)
                    }
                }
            })
            ipAddr = ip.clone()
        }

    }



    private fun onrecvData(data: ByteArray) {
        val frameInfo = FrameInfo(data)
        // Example: frameLen 1000 forwards a 1040-byte copy (40-byte header plus payload) to
        // frameCallback only when data holds at least 1040 bytes.
        if (frameInfo.frameLen in 0..3000000) {
            if (frameCallback != null && frameInfo.frameLen + 40 <= data.size) {
                val inf = ByteArray(frameInfo.frameLen + 40)
                System.arraycopy(data, 0, inf, 0, frameInfo.frameLen + 40)
                frameCallback?.invoke(FrameInfo(inf))
            }
            // && binds tighter than ||, so any video frame restarts the player when it timed out
            // or is not running; the restart also gives fresh bitmaps and resets the snapshot
            // counter through enable.
            if (timeout && frameInfo.isVideoFrame || !lkPlayer.isRun && frameInfo.isVideoFrame) {
                lkPlayer.start(frameInfo.codeType)
                bitmap = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)
                bitmap2 = Bitmap.createBitmap(bitmapWidth,bitmapHeight,Bitmap.Config.RGB_565)
                enable = true
            }
            timeout = false
            if(frameInfo.isJpeg) {
                Log.e("jpeg",FrameInfo(frameInfo.data).toString())
                val aes = AesUtil.buildAes(frameInfo.crc)
                // Decrypts in place and returns the length of the JPEG after the 40-byte header
                val data = aes.decrypt(frameInfo.data)
                // bitmap and bitmap2 share the decoded picture and bitmap3 is its own copy; a
                // failed decode returns with onReceiveJpeg still set, so the request flow keeps
                // asking.
                bitmap = BitmapFactory.decodeByteArray(frameInfo.data, 40,data) ?: return
                bitmap2 = bitmap
                bitmap3 = Bitmap.createBitmap(bitmap)

                handler.postDelayed({
                    setImagesBitmap(bitmap2)

                },200)
                onReceiveJpeg = false
            }else {
                // JPEG frames skip this branch, so only video frames count against the timeout;
                // while paused the data is dropped and hasFrame is left as is.
                recvTime = System.currentTimeMillis()
                nosignal = false
                rejoinTime = 3000
                if (!pause) {
                    lkPlayer.addData(data)
                    hasFrame = true
                }
            }

        }
    }

    fun isPlay(): Boolean = groupIp != ""


    fun audioEnable(b: Boolean) {
        mAudioEnable = b
        lkPlayer.audioEnable(b)
        if (port == 5028 && b == false) {
            stop()
        }
    }

    lateinit var surfaceView : View

    fun getSurface(): Surface? {
        return lkPlayer.mSurface
    }


    /**
     * Screen callbacks and cache views get black once and are then cleared, so they must be added
     * again after stop or a timeout with no signal.
     */
    fun clearScreen() {
        if (lkPlayer.mSurface != null) {
            WindowSurface.setSurfaceBlack(lkPlayer.mSurface)
        }
        hasFrame = false
        setImagesBitmap(blackBitmap)
        cacheViews.clear()
        screenCallbacks.clear()

    }

    /**
     * Runs the function at once with the last grab buffer when the last grab worked, otherwise
     * with the black bitmap.
     */
    fun screenshot(outWidth: Int, outHeight: Int, function: (Bitmap) -> Unit) {
        if (!screenShotSucc) {
            function.invoke(blackBitmap)
        } else {
            function.invoke(bitmap)
        }


    }

    /**
     * The short path returns a copy because later grabs write into bitmap again; the long path
     * returns that same live buffer.
     */
    fun getScreenShot():Bitmap{
        if (device?.featJpeg() == true) {
            return bitmap3
        } else if (!screenShotSucc) {
            return blackBitmap
        } else if (isShort) {
            return Bitmap.createBitmap(bitmap)
        } else {
            return bitmap
        }

    }

    fun setPlayOnPrepare(b: Boolean) {
        lkPlayer.playOnPrepare = b
    }

    var images = mutableListOf<RxView>()
    var cacheViews  = mutableSetOf<View>()
    var screenCallbacks  = mutableSetOf<ScreenCallback>()
    var imageCallbacks  = mutableSetOf<ImageCallback>()

    fun removeRxView(playerView: RxView) {
        images.remove(playerView)
        playerView.setBitmap(blackBitmap)

        println(" remove rxview :" + playerView.getGroupId1() + "," + getGroupId() + "," + playerView + ",size:" + images.size)
    }

    /**
     * The membership check keeps one RxView from receiving each frame twice.
     */
    fun addRxView(playerView: RxView) {
        if (images.indexOf(playerView) < 0) {
            images.add(playerView)
            println(" add rxview :" + playerView.getGroupId1() + "," + getGroupId() + "," + playerView + ",size:" + images.size)
        }
    }

    fun removeCacheView(it: View) {
        cacheViews.remove(it)
    }

    fun clearImages() {
        for (view in images) {
            view.setBitmap(blackBitmap)
        }
        images.clear()
    }

    fun setRecvBuffSize(buffSize:Int) {
        this.buffSize = buffSize
    }

    fun addCacheView(view: View) {
        cacheViews.add(view)
    }

    fun clearCacheView() {
        cacheViews.clear()
    }

    fun addScreenCallback(it: ScreenCallback) {
        screenCallbacks.add(it)
        println("VideoPlayers screenCallbacks size:"+screenCallbacks.size)
    }

    fun clearScreenCallback() {
        screenCallbacks.clear()
    }

    fun addImageCallback(callback: ImageCallback) {
        // A new callback gets the current snapshot at once instead of waiting for the next grab.
        callback.invoke(bitmap2,getGroupId())
        imageCallbacks.add(callback)
    }

    fun clearImageCallback() {
        for (it in imageCallbacks) {
            // Each callback gets its own group id here, not this controller's.
            it.invoke(blackBitmap,it.getGroupId())
        }
        imageCallbacks.clear()
    }

    /**
     * When playVideo is true and groupIp is set, surfaceView must have been set through
     * addPlayView or the TextureView constructor, since a lateinit read before that throws.
     */
    fun play(){
        if (playVideo) {
            if (groupIp.isEmpty()) return
            surfaceView.visibility = View.VISIBLE
            lkPlayer.name = ipAddr[0].toString()
            nosignal = false
            join()
        }
    }

    fun removeWithType(type: Int) {
        val it = imageCallbacks.iterator()
        while (it.hasNext()) {
            if (it.next().getType() == type) it.remove()
        }
    }


}

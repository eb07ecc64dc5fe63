/*
 * Wraps a VideoDecode and an optional AudioPlay, routes each incoming byte array to one or the
 * other, and ties the decoder to a Surface taken from a SurfaceView or TextureView. The surface
 * callbacks store mSurface, and start only configures the decoder once mSurface is set, so a view
 * must be attached and its surface created before start takes effect. Destroying the surface stops
 * decoding, and release stops decoding and audio and clears the run flags. The audio player is
 * created lazily, using the last rate byte seen by addData.
 */
package com.valvano.video

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaCodecInfo
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.TextureView
import android.view.View

class LkPlayer {

    var videoDecode = VideoDecode()
    var isRun = false
    var audioPlay: AudioPlay? = null
    var mAudioEnable = false
    var mVideoSize: FrameConfig.INPUT_INFO_TAG? = null
    var playOnPrepare = false
    var name = "default"
    lateinit var audioData: ByteArray
    /**
     * Stays -1 until addData sees an audio array longer than 40 bytes, so an AudioPlay created
     * earlier receives -1.
     */
    var audioRate = -1
    var mSurface: Surface? = null
    var textureView: TextureView? = null
    var width = 1280
    var height = 720
    /**
     * Only H265 is tested in start; 1 or any other value selects "video/avc".
     */
    val H264 = 1
    val H265 = 8

    fun addData(data: ByteArray) {
        // A byte value of 7 or 8 at offset 5 sends the array to the video decoder, and everything
        // else is treated as audio; arrays shorter than 6 bytes throw here.
        if (data[5] == 8.toByte() || data[5] == 7.toByte()) {
            videoDecode.putData(data)
        } else {
            if (data.size > 40) {
                audioRate = data[12].toInt()
            }
            // Audio is dropped silently unless audio is enabled and a player already exists.
            if (mAudioEnable && (audioPlay != null)) {
                audioPlay?.play(data)
            }
        }
    }

    fun addAudioData(data: ByteArray) {
        if (mAudioEnable && audioPlay != null) {
            audioPlay?.play2(data)
        }
    }

    /**
     * Returns without effect while running or before a surface exists; isRun is set only after the
     * surface check, so a call made too early can be repeated. Example: videoType 8 gives
     * "video/hevc", and 1 gives "video/avc".
     */
    fun start(videoType: Int) {
        if (!isRun) {
            if (mSurface == null) {
                return
            }
            videoDecode.hasCodecConfig = false
            isRun = true
            videoDecode.playOnPrepare = true
            videoDecode.mWidth = width
            videoDecode.mHeight = height
            if (videoType == H265) {
                videoDecode.MIME_TYPE =  "video/hevc"
            }else {
                videoDecode.MIME_TYPE =  "video/avc"
            }
            videoDecode.setSurface(mSurface)

            // Audio playback is prepared here only if audio was enabled before start.
            if (mAudioEnable && audioPlay == null) {
                audioPlay = AudioPlay(audioRate)
            }
        }
    }

    fun startAudio() {
        mAudioEnable = true
        // Because isRun becomes true here without configuring video, a later start call returns
        // immediately.
        isRun = true
        if (audioPlay == null) {
            audioPlay = AudioPlay(audioRate)
        }
    }

    fun getCodecInfo(): MediaCodecInfo? {
        return videoDecode.getCodecInfo()
    }

    fun audioEnable(enable: Boolean) {
        // Disabling only stops new data reaching the player; the existing AudioPlay is kept until
        // release.
        mAudioEnable = enable
        if (mAudioEnable && audioPlay == null) {
            audioPlay = AudioPlay(audioRate)
        }
    }

    fun setOnlyIfram(flag: Boolean) {
        videoDecode.onlyIfram = flag
    }

    /**
     * surfaceCreated stores the holder's surface, and surfaceDestroyed stops decoding but leaves
     * mSurface set, unlike the TextureView path.
     */
    fun addSurfaceView(surfaceView: SurfaceView) {
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                Log.e("rtp", "surface created ," + name)
                mSurface = holder.surface
                onSurfaceCreate(surfaceView)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                Log.e("rtp", "surface changed," + name)
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                Log.e("rtp", "surface destroyed," + name)
                videoDecode.stopDecode()
            }
        })
    }


    fun addTextureView(textureView: TextureView) {
        this.textureView = textureView
        textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // The Surface wrapping the texture is released and nulled on destroy; returning
                // true lets TextureView release the SurfaceTexture itself.
                mSurface = Surface(surfaceTexture)
                onSurfaceCreate(textureView)
            }

            override fun onSurfaceTextureSizeChanged(
                surfaceTexture: SurfaceTexture,
                width: Int,
                height: Int
            ) {
            }

            override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
                Log.e("rtp play", "surfacetexture destroyed")
                videoDecode.stopDecode()
                mSurface?.release()
                mSurface = null
                return true
            }

            override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
            }
        }
    }

    /**
     * Copies name and playOnPrepare into the decoder; this does not start decoding, which still
     * needs start.
     */
    private fun onSurfaceCreate(view: View) {
        videoDecode.name = name
        Log.e("rtp", "surface create," + "width:" + view.width + ",height" + (view.width * 0.56).toInt())
        videoDecode.playOnPrepare = playOnPrepare
    }

    fun getErrorInfo(): String {
        return "poll count:" + videoDecode.pollCount + ",\n decode time out count:" + videoDecode.decodeOutimeCount
    }

    private fun setVideoSize(index: Int) {
        val videoSize = FrameConfig.getVideoSize(index)
        if (videoSize == mVideoSize) {
            return
        }
        mVideoSize = videoSize
    }


    /**
     * Clears playOnPrepare, isRun and audio, but keeps mSurface, so start can run again without a
     * new surface callback if the surface was not destroyed.
     */
    fun release() {
        playOnPrepare = false
        if (isRun) {
            Log.e("LkPlayer", "release ")
        }
        isRun = false
        mAudioEnable = false
        videoDecode.stopDecode()
        if ((audioPlay != null)) {
            audioPlay?.stopPlay()
        }
        audioPlay = null
    }


    /**
     * Returns null unless decoder output is available, a surface exists and a TextureView is
     * attached, so SurfaceView players always get null; TextureView.getBitmap fills and returns
     * the passed bitmap.
     */
    fun getBitmap(bitmap: Bitmap): Bitmap? {
        if (!videoDecode.ouputAvalible) {
            return null
        }
        if ((mSurface == null)) {
            return null
        }
        if (textureView != null) {
            return textureView!!.getBitmap(bitmap)
        }
        return null
    }

    fun addSurfaceView(surface: Surface) {
    }

    interface OnVideoSizeChange {
        fun invoke(videoSize: FrameConfig.INPUT_INFO_TAG)
    }
}

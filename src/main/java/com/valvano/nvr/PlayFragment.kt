/*
 * Plays recorded video from the device at `ip` in a `VideoPlayer` drawn on a `TextureView`, and
 * wires the play, seek, speed and fullscreen controls. `onCreateView` builds the player, hooks its
 * state, size and time callbacks (each moved onto the UI thread), and prepares it after one
 * second. `play` stops the current stream and, after a delay, sets the cache path and total
 * duration before calling `playUrl`. `seek` either seeks inside the current record or finds
 * another one in `recordList` and plays it. `onStop` and `onResume` pause and resume the player,
 * and `onDestroyView` releases it.
 */
package com.valvano.nvr

import android.graphics.Point
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.valvano.imms.R
import com.valvano.imms.databinding.ActivityPlayBinding
import com.valvano.matrix.ui.MessageDialog
import com.valvano.nvr.video.VideoPlayer
import com.valvano.video.LkConfig
import kotlin.jvm.JvmStatic
import kotlin.math.abs

class PlayFragment : Fragment() {
    private var ip: String = ""
    private var fileName: String = ""
    var playTime:Long = 0
    private var duration:Long = 0

    var durationCallback: VideoPlayer.DurationCallback? = null

    var mProgress: Int = 0

    private var mRecordModel: RecordModel? = null

    var videoWidth = 1920
    var videoHeight = 1080

    var isFull: Boolean = false

    var rootWidth = 0

    var rootHeight = 0

    lateinit var binding: ActivityPlayBinding

    var stoped: Boolean = false

    var mPlayVideo: VideoPlayer? = null

    var isPlay: Boolean=false

    var recordList:List<RecordModel> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            ip = it.getString("ip") ?: ""
            // `getLong` yields 0 when "duration" is absent, and `newInstance` only puts "ip".
            duration = it.getLong("duration")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = ActivityPlayBinding.inflate(layoutInflater)

        val textView = binding.textureView
        val mPlayVideo = VideoPlayer(textView)
        mPlayVideo.listener = VideoPlayer.Listener { state: Int, msg: String ->

            println("player.listener : $state , $msg")
            requireActivity().runOnUiThread {
                // States up to 400 (except 4) are still loading
                if (state <= 400 && state != 4) {
                    showLoading()
                    return@runOnUiThread
                }
                when (state) {
                    4 -> {
                        showDialog(state, msg, "")
                        binding.start.setImageResource(R.mipmap.nvr_play)
                    }

                    500 -> {
                        showDialog(state, msg, "Playback failed.")
                    }

                    else -> {
                        showDialog(state, msg)
                    }
                }
                // Reached only for states that opened a dialog, so the spinner is hidden once an
                // error is shown.
                binding.progress.visibility = View.INVISIBLE
            }
        }
        mPlayVideo.sizeChanged = VideoPlayer.SizeChanged { videoWidth: Int, videoHeight: Int ->
            requireActivity().runOnUiThread {
                println("SizeChanged:$videoWidth,$videoHeight,${textView.width},${textView.height}")
                println("SizeChanged:$videoWidth,$videoHeight,${binding.root.width},${binding.root.height}")
                // The root size is captured once, on the first size change, and reused as the
                // windowed bounds by `setTextuerView`.
                if (rootWidth == 0) {
                    rootWidth = binding.root.width
                    rootHeight = binding.root.height
                }
                this.videoWidth = videoWidth
                this.videoHeight = videoHeight
                setTextuerView()
            }
        }

        textView.postDelayed({
            mPlayVideo.prepare()
        }, 1000)

        this.mPlayVideo = mPlayVideo

        // Time updates are dropped while the fragment is stopped, so the UI is not touched between
        // `onStop` and `onResume`.
        mPlayVideo.durationCallback = VideoPlayer.DurationCallback { playTime: Long ->
            if (stoped) {
                return@DurationCallback
            }
            requireActivity().runOnUiThread {
                binding.progress.visibility = View.GONE
            }

            //  只有时间有变化时，才回调。避免时间不变时也回调
            if (abs(playTime - this.playTime) > 1000) {
                durationCallback?.invoke(playTime)
                this.playTime = playTime

                requireActivity().runOnUiThread{
                    binding.time.text = toTime2(this.playTime)
                }
            }
        }

        val wm = ContextCompat.getSystemService(requireContext(), WindowManager::class.java)
        val size = Point()
        wm?.defaultDisplay?.getRealSize(size)

        // Gives the view a 16:9 height from the real screen width, e.g. 1080 px wide gives 1080 *
        // 9 / 16 = 607, until the first size change sets exact bounds.
        binding.textureView.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, size.x * 9 / 16)

        binding.start.setOnClickListener {
            // Taps are ignored once the player reports `finished`.
            if( mPlayVideo.finished){
                return@setOnClickListener
            }
            if (mPlayVideo.isPlay) {
                mPlayVideo.pauseVideo()
                binding.start.setImageResource(R.mipmap.nvr_play)
            } else {
                mPlayVideo.startVideo()
                binding.start.setImageResource(R.mipmap.nvr_pause)
            }
        }

        binding.fullSreen.setOnClickListener {
            val videoListActivity = requireActivity() as VideoListActivity
            isFull = !isFull
            var params = binding.tools.layoutParams

            if (!isFull) {
                videoListActivity.windowPlay()
                binding.fullSreen.setImageResource(R.mipmap.nvr_full)
                // These are raw layout pixel heights for the tool bar: 100 when windowed, 125 in
                // fullscreen.
                params.height = 100
            } else {
                videoListActivity.fullPlay()
                binding.fullSreen.setImageResource(R.mipmap.nvr_window)
                params.height = 125
            }
            binding.tools.layoutParams = params
            setTextuerView()
        }

        binding.speedUp.setOnClickListener{
            // Speed doubles on each tap with no upper bound. At 1 or more it shows as a whole
            // number ("2X"), below 1 as a float ("0.5X").
            mPlayVideo.speed = mPlayVideo.speed * 2
            if( mPlayVideo.speed >= 1F){

                binding.speedTv.text = "${mPlayVideo.speed.toInt()}X"
            }else{
                binding.speedTv.text = "${mPlayVideo.speed}X"
            }
        }

        binding.speedDown.setOnClickListener{
            mPlayVideo.speed = mPlayVideo.speed / 2
            if( mPlayVideo.speed >= 1F){
                binding.speedTv.text = "${mPlayVideo.speed.toInt()}X"
            }else{
                binding.speedTv.text = "${mPlayVideo.speed}X"
            }
        }

        binding.forward.setOnClickListener{
            // Skips are ignored while paused. Each one moves 30 000 ms from the last reported
            // `playTime`.
            if( mPlayVideo.pause){
                return@setOnClickListener
            }
            println("seek playTime:${LkTimeUtil.formatTime(playTime)}-${LkTimeUtil.formatTime(playTime + 30 * 1000L)}")
            mPlayVideo.seek(playTime + 30 * 1000L)
        }

        binding.backward.setOnClickListener{
            if( mPlayVideo.pause){
                return@setOnClickListener
            }
            println("seek playTime:${LkTimeUtil.formatTime(playTime)}-${LkTimeUtil.formatTime(playTime - 30 * 1000L)}")
            mPlayVideo.seek(playTime - 30 * 1000L)
        }

        return binding.root
    }

    /**
     * Fits the video inside the bounds, keeping its aspect ratio, using integer maths. Example:
     * bounds 1080x600 and video 1920x1080 give a height of 1080*1080/1920 = 607. That is more than
     * 600, so the width becomes 600*1920/1080 = 1066 and the height 600. The view is then centred
     * in its parent.
     */
    private fun setTextuerView() {

        val textView = binding.textureView

        var rootWidth = if (isFull) LkConfig.windowWidth else this.rootWidth

        var rootHeight = if (isFull) LkConfig.windowHeight else this.rootHeight

        val videoHeight = this.videoHeight
        val videoWidth = this.videoWidth
        println("setTextuerView:$rootWidth,$rootHeight")
        var width = 0
        var height = 0

        height = rootWidth * videoHeight / videoWidth


        if( height > rootHeight){
            width = rootHeight * videoWidth / videoHeight
            height = rootHeight
        }else{
            width = rootWidth
        }

        val layoutParam = RelativeLayout.LayoutParams(width, height)

        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT)

        textView.layoutParams = layoutParam

    }

    /**
     * A `seekTime` of -1 is passed on to `playUrl` unchanged.
     */
    fun play(recordModel: RecordModel, seekTime:Long = -1){
        mRecordModel = recordModel
        showLoading()

        var delayMill = 1000L
        binding.time.text = ""

        // 开始播放后，显示暂停的字样
        binding.start.setImageResource(R.mipmap.nvr_pause)
        // A player that is already prepared starts at once. Otherwise the one-second wait gives
        // the `prepare()` posted in `onCreateView` time to run first.
        if( mPlayVideo != null && mPlayVideo!!.isPrepared){
            delayMill = 0
        }

        // A record with no fileName stops here, before the current stream is stopped.
        val fileName = recordModel.fileName ?: return

        mPlayVideo?.stop()

        binding.root.postDelayed({
            mPlayVideo?.let {
                // Each record gets its own cache folder, named after its `startTime`.
                it.rootPath = requireContext().externalCacheDir!!.absolutePath + "/video/${recordModel.startTime}"
                // A stored duration wins. Only a zero duration falls back to `endTime -
                // startTime`.
                if( recordModel.duration != 0L){
                    it.totalDuration = recordModel.duration
                }else{
                    it.totalDuration = (recordModel.endTime - recordModel.startTime)
                }

                // The seek bar range uses the total duration cast to `Int`.
                binding.seek.max = it.totalDuration.toInt()
                // 开始播放后，显示暂停的字样
                binding.start.setImageResource(R.mipmap.nvr_pause)
                it.playUrl(ip, fileName ,seekTime)
            }
        }, delayMill)

    }

    /**
     * States 405 and 406-408 replace `msg` with fixed text. All other states show the player's
     * message as given, and closing the dialog does nothing.
     */
    fun showDialog(state: Int, msg: String, title:String = "Failed to load video") {

        var msg2 = msg
        when (state) {
            405 -> {
                msg2 = "Storage device not found.";
            }

            406, 407, 408 -> {
                msg2 = "File not found.";
            }
        }
        MessageDialog(requireContext()).show(title,
            msg2
        ) {

        }

    }

    fun seek(secondOfDay:Int){
        this.mRecordModel?.let{
            // The target time adds `secondOfDay` in milliseconds to what
            // `LkTimeUtil.getZeroTimeMill` returns for the record's `startTime`. Example: 3600
            // adds 3 600 000.
            val progressValue = LkTimeUtil.getZeroTimeMill(it.startTime) + secondOfDay * 1000

            // Both ends are inclusive here. A target outside the record loads whichever record in
            // `recordList` covers it and starts that record at the target time.
            if( progressValue <= it.endTime && progressValue >= it.startTime){
                binding.start.setImageResource(R.mipmap.nvr_pause)
                mPlayVideo?.seek( progressValue )
            }else{
                val record = getRecordModel(progressValue)
                record?.let {
                    play(it, progressValue)

                    // 更新选中view
                    val videoListActivity = requireActivity() as VideoListActivity
                    // Keeps the list selection in step with the record that is now playing.
                    videoListActivity.myAdapter.setRecord(it)
                }
            }
            // The spinner is shown even when no record covers the target, and nothing happens if
            // no record is loaded.
            showLoading()
        }
    }

    /**
     * Returns the first record in list order whose `startTime` is inclusive and whose `endTime` is
     * exclusive, or null if none matches. This differs from the inclusive end check in `seek`.
     */
    fun getRecordModel(time:Long):RecordModel?{
        for(item in recordList ){
            if( item.startTime <= time && item.endTime > time ){
                return item
            }
        }
        return null
    }

    fun stopPlay(){
        mPlayVideo?.stop()
        dismissLoading()
        binding.time.text = ""
        // Clearing the record makes later `seek` calls do nothing until `play` runs again.
        mRecordModel = null
    }

    fun showLoading(){
        binding.progress.visibility = View.VISIBLE
    }

    fun dismissLoading(){
        binding.progress.visibility = View.INVISIBLE
    }

    private fun toTime(time: Long):String{
        // Splits a count by 60, e.g. 125 gives "2 : 5", with no zero padding.
        val second = 60
        return (time / second).toString() + " : " + (time % second).toString()
    }

    private fun toTime2(time: Long):String{
        return LkTimeUtil.formatTime(time)
    }
     override fun onStop() {
        super.onStop()

        // Saves whether the player was running, so `onResume` only restarts playback the user had
        // not paused.
        isPlay = mPlayVideo != null && mPlayVideo!!.isPlay
        stoped = true
        mPlayVideo?.pauseVideo()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The player of this view is done with: its receive port is let go.
        mPlayVideo?.release()
    }

    fun visibleVideoTip(){
        binding.noVideoTip.visibility = View.VISIBLE
        binding.tools.visibility = View.GONE
    }


    fun invisibleVideoTip(){
        binding.noVideoTip.visibility = View.GONE
        binding.tools.visibility = View.VISIBLE
    }

     override fun onResume() {
        super.onResume()


        stoped = false
        // Restarts only when the player is paused and was playing at `onStop`.
        if (mPlayVideo != null && mPlayVideo!!.pause && isPlay) {
            mPlayVideo!!.startVideo()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(ip:String) =
            PlayFragment().apply {
                // Only "ip" is stored, so `duration` stays 0 in `onCreate`.
                arguments = Bundle().apply {
                    putString( "ip", ip)
                }
            }
    }
}

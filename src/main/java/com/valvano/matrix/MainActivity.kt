/*
 * Runs the phone screen of a matrix controller: `DeviceControl.scan` reports devices found on the
 * network, and TX sources and RX receivers are shown in two horizontal grids. Dragging a TX with
 * `OnItemTouchTx` ends in `onActionUp`, which routes it to the RX under the finger with
 * `setGroupIp` or places its player in a cell of the multiview panel. `buildPlayer` gives each
 * video TX group a player drawn on a 2-by-1 pixel `TextureView`, and `setVisbleTx` passes the
 * group IDs of on-screen rows to `PlayerLiveData` and `PreviewHelper`. `checkTimeOut` reschedules
 * itself every second to reload both lists from `LkCommand`. `onStop` tears down players and UDP
 * receivers, and `onResume` starts the receivers again.
 */
package com.valvano.matrix

import android.graphics.Color
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.PolicyFragment3
import com.valvano.imms.R
import com.valvano.imms.databinding.ActivityMainBinding
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.fragment.HelpFragmentPhone
import com.valvano.matrix.ui.FeedbackDialog
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.ui.SignUpDialog
import com.valvano.matrix.util.FeedBackHttp
import com.valvano.matrix.util.IpUtil
import com.valvano.matrix.util.LocaleHelper
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.NetworkUtil
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.phone.LastOperationHandler
import com.valvano.phone.adapter.RxTextAdapter
import com.valvano.phone.adapter.TxAdapter
import com.valvano.phone.adapter.VideoWallFragmentVertical
import com.valvano.phone.ui.LoginDialogVertical
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.PlayControll
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.max
import kotlin.math.min

/**
 * Implements `OnActionUp` so the drag helper set up in `onCreate` calls back here when a dragged
 * TX is released.
 */
class MainActivity : AppCompatActivity(), OnItemTouchTx.OnActionUp {
    /**
     * Set from `DeviceControl.get()` in `onCreate`, before `initView` and `scan` use it.
     */
    lateinit var deviceControl: DeviceControl
    private lateinit var binding: ActivityMainBinding
    private lateinit var rxTvAdapter: RxTextAdapter
    private lateinit var txAdapter: TxAdapter
    /**
     * Non-null only while the video wall fragment is shown; `toRx` checks it before bringing back
     * the video wall button.
     */
    var videoWallFragment: VideoWallFragmentVertical? = null
    /**
     * Non-null only while the policy overlay is shown; back presses check it to close the overlay.
     */
    var policyFragment: PolicyFragment3? = null
    /**
     * Non-null only while the help overlay is shown; back presses check it before the policy
     * overlay.
     */
    var guideFragment: HelpFragmentPhone? = null


    //预览组件帮助类
    private val previewHelper = PreviewHelper()

    //tx设备
    private val txDevices = mutableSetOf<DeviceInfo>()

    //多画面类型
    private val multiviewTypes = mutableListOf<View>()

    /**
     * Last group ID reported by either adapter's audio callback; -1 means none. Queued operations
     * skip the stop calls while it is negative.
     */
    var audioGroupId = -1
    /**
     * Its `operationFlow` is collected on the main thread by `initLastOperationHandler`, so
     * lambdas passed to `triggerOperation` run there.
     */
    val oHandler = LastOperationHandler()

    /**
     * Rebuilt by every `setVisbleTx` call and read again by `checkTimeOut` each second.
     */
    var groupIds = HashSet<Int>()
    private lateinit var dataReceiverUdp: DataReceiverUdp
    /**
     * Started on port 5028 in `onResume` and stopped in `onStop`, like the video receiver.
     */
    private val audioReceiverUdp = DataReceiverUdp()   // the audio previews, on 5028

    /**
     * Smallest multiview capacity over all devices, capped at 9, set each second by
     * `checkTimeOut`. A value of 4 hides the nine-cell button.
     */
    var multiviewMax = 4
    /**
     * True only during the 2 s after a refresh tap.
     */
    var refreshIng = false


    lateinit var rxProAdapter: RxProAdapter
    /**
     * Time of the last user drag on the volume bar; `checkTimeOut` leaves the bar alone for 3 s
     * after it.
     */
    var seekBarTouch = 0L
    /**
     * Time of the last accepted refresh tap, used to ignore taps within 2 s of it.
     */
    var lastClickTime = 0L
    /**
     * Keeps the feedback loop in `sendFeedback` going; cleared in `onDestroy`.
     */
    private var isRun = true

    /**
     * Every view that `getTextureView` added to `playerRoot`, so `releaseAllPlayer` can remove
     * them again.
     */
    private val textureViews = mutableSetOf<View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window feature has to be requested before `setContentView` is called below.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        full()
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        deviceControl = DeviceControl.get()
        LocaleHelper.context = this
        // MMKV is initialised before any dialog or adapter created later can read stored values.
        MMKV.initialize(this)

        // The video receiver starts here with the default `start()`, while the audio receiver
        // waits for `onResume`. `onResume` restarts this one only if it is not already running.
        dataReceiverUdp = DataReceiverUdp();
        dataReceiverUdp.start()


        // `initWindowInfo` must run before `initView` and the drag setup, because both read
        // `LkConfig.windowWidth` and `windowHeight`.
        initWindowInfo()
        initView()
        initLastOperationHandler()
        // `scan` comes after `initView` because its callback adds devices to the adapters created
        // there.
        scan()
        val onItemTouchTx = OnItemTouchTx(binding.txRecycler)
        onItemTouchTx.ivWidth = 200
        onItemTouchTx.iv = binding.iv
        onItemTouchTx.onActionUp = this
        // The drag helper resolves touched rows against the TX adapter's list, so both must refer
        // to the same device order.
        onItemTouchTx.txDeviceArr = txAdapter.data
        onItemTouchTx.orientation = LinearLayout.VERTICAL
        // Sets the drag helper's `moveXMin` to a twentieth of the screen height; for example, 2400
        // px gives 120 px.
        onItemTouchTx.moveXMin = LkConfig.windowHeight / 20
        binding.txRecycler.addOnItemTouchListener(onItemTouchTx)
        setTitleHeight(getTitleHeight())
        // The first `checkTimeOut` runs after 2 s; from then on it posts `task` to reschedule
        // itself every second.
        binding.txRecycler.postDelayed({ checkTimeOut() }, 2000)
        sendFeedback()
        // `PlayerLiveData` gets both receivers so that players it manages can take video and audio
        // data from them.
        PlayerLiveData.get().dataReceiverUdp = dataReceiverUdp
        PlayerLiveData.get().audioReceiverUdp = audioReceiverUdp

        // The orientation callback may arrive off the main thread, so the adapter update is posted
        // to the UI thread.
        DeviceControl.get().onOrientChange = object : DeviceControl.OnOrientChange {
            override fun invoke(device: DeviceInfo) {
                runOnUiThread { rxTvAdapter.notifyOrient(device) }
            }
        }
        // Installs the back-press callback that closes an open overlay before finishing.
        backpress()
    }

    /**
     * Reads the real display size, including system bars, into `LkConfig`, where later layout and
     * drag code reads it.
     */
    private fun initWindowInfo() {
        val windowManager = this.window.windowManager
        val point = Point()
        windowManager.defaultDisplay.getRealSize(point)
        val widthPixels = point.x
        val heightPixels = point.y
        val densityDpi = resources.displayMetrics.density
        println("widthPixels:${widthPixels},heightPixels:${heightPixels},densityDpi:${densityDpi}")
        LkConfig.windowHeight = heightPixels
        LkConfig.windowWidth = widthPixels
    }

    /**
     * Because `full()` draws the layout behind the status bar, the bar view is sized to the status
     * bar height (width -1 is MATCH_PARENT). After 1 s, the visible preview groups are recomputed
     * once the lists have laid out.
     */
    private fun setTitleHeight(height: Int) {
        val layoutParams = binding.bar.layoutParams
        layoutParams.height = height
        layoutParams.width = -1
        binding.bar.layoutParams = layoutParams
        GlobalScope.launch {
            delay(1000)
            runOnUiThread {
                setVisbleTx()
            }
        }
    }

    /**
     * Makes the layout draw edge-to-edge under transparent status and navigation bars. Turning off
     * the light appearance keeps the bar icons light-coloured.
     */
    private fun full() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.TRANSPARENT
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)!!
        windowInsetsController.isAppearanceLightStatusBars = false

        // 设置导航栏透明
        window.navigationBarColor = Color.TRANSPARENT
        // 设置导航栏内容颜色为浅色或深色
        windowInsetsController.isAppearanceLightNavigationBars = false
    }


    /**
     * Looks up the platform's status bar height; if that dimension is not found, the result is 0
     * and the bar collapses.
     */
    private fun getTitleHeight(): Int {
        var result = 0
        val resourceId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }


    /**
     * Each reported device with a non-zero `crc` is dropped. The rest are handled on the UI thread
     * because the callback touches views and adapters.
     */
    private fun scan() {
        deviceControl.scan { deviceInfo ->
            if (deviceInfo.crc != 0) return@scan
            runOnUiThread {
                binding.warnGroup.visibility = View.GONE
                rxTvAdapter.addDevice(deviceInfo)
                // `addDevice` returns true for a new TX; the visible groups are recomputed 1 s
                // later, after the list has laid out the new row.
                if (txAdapter.addDevice(deviceInfo)) {
                    rxTvAdapter.notifyTx()
                    binding.txName.postDelayed({ setVisbleTx() }, 1000)
                }
                // For a type 1 device, `buildPlayer` looks up the TX of the device's group and
                // builds a player once per group.
                if (deviceInfo.type == 1) {
                    buildPlayer(deviceInfo)
                }
                // For an audio-only device without the audio-sample feature, the preview is
                // reopened when its group is already playing audio, for example after a rescan.
                if (deviceInfo.onlyAudio() && !deviceInfo.featAudioSample()) {
                    if (PlayerLiveData.get().audioIsPlay(deviceInfo.groupId)) {
                        deviceControl.openPreview(deviceInfo.mac)
                    }
                }
            }
        }
        scanAndSetSocketClient()
    }


    private fun initView() {
        binding.rxTvRecycler.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false)
        // The adapter reports a group ID as an untyped value, and the cast throws if it is not an
        // `Int`. The queued lambda reads `audioGroupId` when it runs, so it sees the value stored
        // by the latest callback.
        rxTvAdapter = RxTextAdapter(this) { value ->
            val groupId = value as Int
            audioGroupId = groupId
            oHandler.triggerOperation {
                if (audioGroupId >= 0) {
                    PlayerLiveData.get().stopAllAudio()
                }
            }

        }
        binding.rxTvRecycler.adapter = rxTvAdapter
        binding.txRecycler.layoutManager = GridLayoutManager(this, 2, GridLayoutManager.HORIZONTAL, false)
        // Here the negative check uses the field at run time, but `stopAudioGroupId` uses the
        // `groupId` captured by this particular callback.
        txAdapter = TxAdapter(this) { value ->
            val groupId = value as Int
            audioGroupId = groupId
            oHandler.triggerOperation {
                if (audioGroupId >= 0) {
                    txAdapter.stopAudioGroupId(groupId)
                    PlayerLiveData.get().stopAllAudio()
                }
            }

        }
        binding.txRecycler.adapter = txAdapter
        // `clickAble` is false while an overlay fragment is open, so the login dialog cannot open
        // over it.
        binding.userLL.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            loginDialog()
        }
        // When the TX selection changes, the RX list is refreshed and given the new TX.
        txAdapter.onTxChange = {
            rxTvAdapter.notifyTx()
            rxTvAdapter.setTx(it)
        }
        // The volume bar and the layout buttons share space, so showing one hides the other.
        binding.volIv.setOnClickListener {
            if (binding.seekBar.visibility == View.VISIBLE) {
                binding.seekBar.visibility = View.GONE
                binding.layoutSet.visibility = View.VISIBLE
            } else {
                binding.seekBar.visibility = View.VISIBLE
                binding.layoutSet.visibility = View.GONE
            }
        }


        // `rxName.isSelected` is the mode flag: `setVisbleTx` and `onActionUp` read it to tell the
        // RX list tab from the multiview panel.
        binding.txName.isSelected = true
        binding.rxName.isSelected = true
        binding.rxName.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            toRx()
            setVisbleTx()
            // Leaving the multiview panel also drops the multiview selection, so `onResume` has
            // nothing to restore.
            rxProAdapter.cancelSelect()
        }


        // Switches to the multiview panel without choosing a device; the layout and volume
        // controls become visible.
        binding.rxPro.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            binding.rxName.isSelected = false
            binding.rxPro.isSelected = true
            binding.nvr.isSelected = false
            binding.layoutSet.visibility = View.VISIBLE
            binding.addVideoWall.visibility = View.GONE
            binding.rxProView.visibility = View.VISIBLE
            binding.rxTvRecycler.visibility = View.GONE
            binding.rxproBack.visibility = View.VISIBLE
            binding.volIv.visibility = View.VISIBLE
            binding.seekBar.visibility = View.GONE
            binding.rxProView.setTouchBegin(false)

        }
        // A null selection means there is no multiview device to show, so the screen falls back to
        // the RX list. Otherwise the panel opens as in the `rxPro` tab and is loaded with the
        // chosen device.
        rxProAdapter = RxProAdapter(this) {
            if (it == null) {
                toRx()
                return@RxProAdapter
            }
            binding.rxName.isSelected = false
            binding.nvr.isSelected = false
            binding.layoutSet.visibility = View.VISIBLE
            binding.addVideoWall.visibility = View.GONE
            binding.rxProView.visibility = View.VISIBLE
            binding.rxTvRecycler.visibility = View.GONE
            binding.rxproBack.visibility = View.VISIBLE
            binding.volIv.visibility = View.VISIBLE
            binding.seekBar.visibility = View.GONE
            binding.rxProView.setTouchBegin(false)
            setRxProInfo(it)

        }
        rxProAdapter.textSize = 15f

        binding.rxProRecycle.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        binding.rxProRecycle.adapter = rxProAdapter
        binding.rxProView.rxProBack = binding.rxproBack
        // The `nvr` tab only changes which tab is selected; no other view changes here.
        binding.nvr.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            binding.rxName.isSelected = false
            binding.rxPro.isSelected = false
            binding.nvr.isSelected = true
        }
        binding.rxProView.initView()

        // The three layout buttons are mutually exclusive, and each one sets the matching grid in
        // the multiview panel.
        binding.fullSreen.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            binding.fullSreen.isSelected = true
            binding.fullSreen4.isSelected = false
            binding.nine.isSelected = false
            binding.rxProView.setFull()
        }
        binding.fullSreen4.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            binding.fullSreen.isSelected = false
            binding.fullSreen4.isSelected = true
            binding.nine.isSelected = false
            binding.rxProView.setQuarter()
        }
        binding.nine.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            binding.fullSreen.isSelected = false
            binding.fullSreen4.isSelected = false
            binding.nine.isSelected = true
            binding.rxProView.setNine()
        }

        // Cell size is the screen width minus 20 dp, at 16:9. For example, 1080 px at density 3
        // gives 1020 by 573 px.
        val dp = LkConfig.windowWidth - 20 * resources.displayMetrics.density
        binding.rxProView.setChildViewMaxSize(dp.toInt(), (dp * 9 / 16).toInt())
        // Taps within 2 s of the last refresh are ignored. The refresh drops every player, preview
        // view and list entry so the rescan rebuilds them from scratch.
        binding.refreshLL.setOnClickListener {
            if (!clickAble || System.currentTimeMillis() - lastClickTime < 2000) {
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            DeviceControl.get().refresh()
            releaseAllPlayer()
            txAdapter.clearData()
            rxTvAdapter.clearData()
            // The receivers are handed to `PlayerLiveData` again right after `release()`, so
            // players built after the rescan find them.
            PlayerLiveData.get().release()
            PlayerLiveData.get().dataReceiverUdp = dataReceiverUdp
            PlayerLiveData.get().audioReceiverUdp = audioReceiverUdp
            MultiviewLiveData.get().udpUtil.setBroadcast()
            refreshIng = true
            rxProAdapter.clearData()
            toRx()
            binding.progress.visibility = View.VISIBLE
            // The progress indicator and `refreshIng` clear after a fixed 2 s, not when the rescan
            // finishes.
            binding.refresh.postDelayed({
                binding.progress.visibility = View.INVISIBLE
                Toast.makeText(this, getString(R.string.RefreshSuccess), Toast.LENGTH_SHORT).show()
                refreshIng = false
            }, 2000)
        }

        binding.addVideoWall.setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            toVideoWall()
        }
        binding.settingLL.setOnClickListener {
            // `settingPop` runs its own `clickAble` and double-tap checks.
            settingPop()
        }
        multiviewTypes.add(binding.fullSreen)
        // `fullSreen` is added twice so that the indices line up with the span counts used in
        // `setMultiviewType`.
        multiviewTypes.add(binding.fullSreen)
        multiviewTypes.add(binding.fullSreen4)
        multiviewTypes.add(binding.nine)
        setScrollListener()
        // Only changes made by the user are sent. The drag time is stored so the polling loop does
        // not move the bar back, and the level is sent only when the device has a valid IP.
        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    seekBarTouch = System.currentTimeMillis()
                    binding.rxProView.getDeviceInfo()?.let {
                        val ipAddress = it.ipAddress
                        it.volNum = progress
                        if (!IpUtil.isInvaliIp(ipAddress)) {
                            LkCommand.socketClient.setVol(progress, ipAddress)
                        }
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
        // The multiview panel gets the volume bar, so it can update the bar for the device it
        // shows.
        binding.rxProView.volumeSeekBar = binding.seekBar
    }

    /**
     * Runs queued operations one at a time on the main thread. Collection stops when the
     * activity's lifecycle scope is cancelled.
     */
    private fun initLastOperationHandler() {
        lifecycleScope.launch(Dispatchers.Main) {
            oHandler.operationFlow.collect { operation -> operation() }
        }
    }

    /**
     * Does nothing when `LkCommand` lists no multiview device. Otherwise it loads the device into
     * the panel, updates the layout buttons and visible groups once play info arrives, and
     * attaches the command sender for the device's IP.
     */
    private fun setRxProInfo(
        it: DeviceInfo
    ) {
        if (LkCommand.getMultiviews().size > 0) {
            binding.rxProView.setDeviceInfo_2(it)
            binding.rxProView.getPlayInfos {
                runOnUiThread {
                    setMultiviewType()
                    setVisbleTx()
                }
            }
            val multiviewSender = MultiviewLiveData.get().getClient(it.ipAddress)
            binding.rxProView.setSender(multiviewSender)
        }
    }

    /**
     * The visible groups are recomputed only when a list stops scrolling, not on every scroll
     * step.
     */
    private fun setScrollListener() {
        binding.txRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    setVisbleTx()
                }
            }
        })
        binding.rxTvRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    setVisbleTx()
                }
            }
        })
    }

    /**
     * Collects the group IDs of on-screen TX rows, plus either the on-screen RX rows (RX tab) or
     * the groups placed in the multiview panel. The result goes to the players and the preview
     * helper.
     */
    private fun setVisbleTx() {
        groupIds.clear()
        setVisbleTx(binding.txRecycler, txAdapter.data, groupIds)
        if (binding.rxName.isSelected) {
            setVisbleTx(binding.rxTvRecycler, rxTvAdapter.data, groupIds)
        } else {
            // This local variable shadows the field, which is why the next line writes through
            // `this.groupIds`.
            var groupIds: Set<Int> = binding.rxProView.getGroupIds()
            this.groupIds.addAll(groupIds)
        }
        // An empty set while TX players exist is not pushed, so the current previews keep playing.
        // For example, during a layout pass that reports no visible rows, nothing changes. With no
        // players, the empty set is pushed.
        if(groupIds.isEmpty() && txDevices.isNotEmpty()){
            return
        }
        PlayerLiveData.get().setVisiblePlayer(groupIds)
        previewHelper.setVisibleTx(groupIds)
    }

    /**
     * Both lists use `GridLayoutManager`, which extends `LinearLayoutManager`, so the cast holds.
     * Empty lists report position -1, which fails the bounds check. Any exception is swallowed,
     * leaving the set as it was.
     */
    private fun setVisbleTx(
        recyclerView: RecyclerView,
        deviceArr: List<DeviceInfo>,
        groupIds: MutableSet<Int>,
    ) {
        try {
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            val lastVisibleVisiblePosition = layoutManager.findLastVisibleItemPosition()
            if (firstVisiblePosition >= 0 && lastVisibleVisiblePosition < deviceArr.size && firstVisiblePosition <= lastVisibleVisiblePosition) {
                for (i in firstVisiblePosition..lastVisibleVisiblePosition) {
                    groupIds.add(deviceArr[i].groupId)
                }

            }
        } catch (e: Exception) {
        }
    }

    /**
     * With a limit of 4, the nine-cell button is hidden, and a span count of 2 or more selects the
     * quarter button (index 2); otherwise full screen (index 0) is selected.
     */
    private fun setMultiviewType() {
        if (multiviewMax == 4) {
            multiviewTypes[3].visibility=View.GONE
            if (binding.rxProView.spanCount >= 2) {
                multiviewTypes[2].isSelected=true
                multiviewTypes[0].isSelected=false
            }else{
                multiviewTypes[2].isSelected=false
                multiviewTypes[0].isSelected=true
            }
        } else {
            multiviewTypes[3].visibility=View.VISIBLE
            // Entries are set in order, and index 0 and 1 are the same button, so index 1 decides
            // its final state. A span count of 1 selects full screen, 2 selects quarter, and 3
            // selects nine.
            multiviewTypes.forEachIndexed { index, view ->
                view.isSelected = binding.rxProView.spanCount == index
            }
        }
    }

    /**
     * Sends the app version once a minute while `isRun` is true; the loop also ends when the
     * lifecycle scope is cancelled.
     */
    private fun sendFeedback() {
        lifecycleScope.launch {
            while (isRun) {
                FeedBackHttp.feedback(NetworkUtil.getVerName(this@MainActivity))
                delay(60000)
            }
        }
    }


    /**
     * Restores the RX list tab. The volume bar and its toggle become INVISIBLE rather than GONE,
     * so they keep their layout space.
     */
    private fun toRx() {
        binding.rxName.isSelected = true
        binding.rxPro.isSelected = false
        binding.nvr.isSelected = false
        binding.layoutSet.visibility = View.GONE
        binding.rxProView.visibility = View.GONE
        binding.rxTvRecycler.visibility = View.VISIBLE
        // the video wall button comes back with the RX tab, unless the video wall is open
        if (videoWallFragment == null) binding.addVideoWall.visibility = View.VISIBLE
        binding.rxproBack.visibility = View.GONE
        binding.volIv.visibility = View.INVISIBLE
        binding.seekBar.visibility = View.INVISIBLE
    }


    /**
     * Forgets the built TX players, removes every player from `PlayerLiveData`, and detaches their
     * texture views from the layout.
     */
    private fun releaseAllPlayer() {
        txDevices.clear()
        println("releaseAllPlayer ")
        PlayerLiveData.get().removeAll()
        textureViews.forEach { binding.playerRoot.removeView(it) }
        textureViews.clear()
    }

    /**
     * On the RX tab, the RX row under the finger gets the dragged TX's group. Otherwise the TX's
     * player goes into the multiview cell under the finger, but only when the panel is visible and
     * contains the finger. A release anywhere else does nothing.
     */
    override fun onActionUp(motionEvent: MotionEvent, device: DeviceInfo) {
        if (binding.rxName.isSelected) {
            val item = getItem(motionEvent, binding.rxTvRecycler)
            if (item >= 0 && item < rxTvAdapter.data.size) {
                // RX pro rows cannot take a TX here, and an audio-only TX cannot go to a
                // video-capable RX; both cases show a toast and stop.
                if (rxTvAdapter.data[item].isRxPro) {
                    Toast.makeText(this, getString(R.string.IsNoSupport), Toast.LENGTH_SHORT).show()
                    return
                }
                if (device.onlyAudio() && rxTvAdapter.data[item].featVideo()) {
                    Toast.makeText(this, getString(R.string.IsNoSupport), Toast.LENGTH_SHORT).show()
                    return
                }
                // An audio-only RX has its playing audio stopped before it switches to the new
                // group.
                if (rxTvAdapter.data[item].onlyAudio()) {
                    rxTvAdapter.stopAudio(item)
                }
                // The adapter is updated before the command is sent, so the row shows the new
                // group at once.
                rxTvAdapter.setGroupId(device.groupId, item)
                deviceControl.setGroupIp(
                    device.groupId, rxTvAdapter.data[item], null
                )
            }
        } else if (binding.rxProView.visibility == View.VISIBLE && inArea(
                motionEvent, binding.rxProView
            )
        ) {
            if (!device.featMultiview() || device.onlyAudio()) {
                Toast.makeText(this, getString(R.string.IsNoSupportMultiview), Toast.LENGTH_SHORT).show()
                return
            }
            // A TX that reports zero multiview channels is rejected even when it has the multiview
            // feature.
            if (deviceControl.getMultiviewNum(device) == 0) {
                //不支持多画面
                Toast.makeText(this, getString(R.string.IsNoSupportMultiview), Toast.LENGTH_SHORT).show()
                return
            }
            val itemView = binding.rxProView.getItemView(
                motionEvent
            )
            if (itemView != null) {
                Log.e("rxpro", "3 setPlayer ${itemView} ")
                // A cell is given the group's player only if one was built; the preview helper
                // records the group either way.
                val player = PlayerLiveData.get().getPlayer(device.groupId)
                if (player != null) {
                    itemView.setPlayer(player)
                }
                previewHelper.addTemp(device.groupId)
            }
        }
    }

    /**
     * Stops all audio in `PlayerLiveData`, then clears the playing state of every row in both
     * lists that is marked as playing.
     */
    fun clearAudioStatus() {
        PlayerLiveData.get().stopAllAudio()
        rxTvAdapter.data.forEachIndexed { index, deviceInfo ->
            if (deviceInfo.audioIsPlay) {
                rxTvAdapter.stopAudio(index)
            }
        }
        txAdapter.data.forEachIndexed { index, deviceInfo ->
            if (deviceInfo.audioIsPlay) {
                txAdapter.stopAudio(index)
            }
        }
    }

    /**
     * Finds the on-screen child under the touch and adds the first visible position. For example,
     * first visible 6 and the third child (i = 2) give 8. Returns -1 when no child contains the
     * touch.
     */
    fun getItem(event: MotionEvent, recyclerView: RecyclerView): Int {

        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val child = recyclerView.getChildAt(i)
            if (inArea(event, child)) {
                val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
                val first = layoutManager.findFirstVisibleItemPosition()
                val i1 = first + i
                Log.e("rxTest", "getItem:${i},first:${first},abs:${i1}")
                return i1
            }
        }
        return -1
    }

    private fun inArea(motionEvent: MotionEvent, v: View): Boolean {
        return inArea(motionEvent.rawX, motionEvent.rawY, v)
    }

    /**
     * The point counts as inside when it lies within the view's window rectangle, edges included.
     */
    private fun inArea(x1: Float, y1: Float, v: View): Boolean {
        val location = IntArray(2)
        v.getLocationInWindow(location)
        val x = location[0]
        val y = location[1]
        val measuredWidth = v.width
        val measuredHeight = v.height
        return !(x1 < x || x1 > x + measuredWidth || y1 < y || y1 > y + measuredHeight)
    }


    /**
     * A player is built only for a group whose TX exists, is not audio-only, and has no player
     * yet, so repeated scan reports for the same group create no second player.
     */
    private fun buildPlayer(deviceInfo: DeviceInfo) {
        val groupId = deviceInfo.groupId
        val txDevice = deviceControl.getTxDevice(groupId)
        if (txDevice != null && !txDevice.onlyAudio()) {
            val player: PlayControll? = PlayerLiveData.get().getPlayer(groupId)
            if (player == null) {
                previewHelper.addRx(groupId)
                txDevices.add(txDevice)
                println("createPlayer groupId:${groupId}")
                val textureView = getTextureView(groupId)
                // The player is configured before `play`, stored in `PlayerLiveData` under the
                // group ID, and then the device is asked to open its preview stream.
                PlayControll(textureView).apply {
                    setPlayOnPrepare(true)
                    setRecvBuffSize(1000000)
                    audioEnable(false)
                    dataReceiverUdp = this@MainActivity.dataReceiverUdp
                    play(txDevice, true)
                    isShort = txDevice.previewIsShort()
                    enable = true
                    PlayerLiveData.get().addPlayer(
                        groupId, this
                    )
                }
                deviceControl.openPreview(txDevice.mac)
            }

        }
    }

    /**
     * Each view is 2 by 1 pixels, offset in x by 30 + (groupId mod 20) × 30; for example, group 25
     * gives 180. It is tracked so `releaseAllPlayer` can remove it.
     */
    fun getTextureView(groupId: Int): TextureView {
        val textureView = TextureView(this)
        textureView.layoutParams = ConstraintLayout.LayoutParams(2, 1)
        textureView.x = 30f + groupId % 20 * 30
        binding.playerRoot.addView(textureView)
        textureViews.add(textureView)
        return textureView
    }

    /**
     * False while the video wall, policy or help overlay is open; tab and menu clicks check it
     * first.
     */
    private var clickAble = true

    /**
     * A result of 1 shows the logged-in account name, and 2 opens sign-up, whose callback opens
     * this login dialog again.
     */
    private fun loginDialog() {
        LoginDialogVertical(this) {
            if (it as Int == 1) {
                val userBean = DataCenter().acount
                binding.user.text = userBean.name
                binding.user.visibility = View.VISIBLE
            } else if (it == 2) {
                SignUpDialog(this) { loginDialog() }
            }
        }
    }

    /**
     * A tap outside the popup dismisses it. If that tap lands on the settings button, its click
     * arrives right after, and the 200 ms window after dismissal ignores it.
     */
    private var dismissTime=0L
    private fun settingPop() {
        if(System.currentTimeMillis()-dismissTime<200){
            return
        }
        if(!clickAble){
            return
        }
        Log.e("pop","start show ")
        val density = resources.displayMetrics.density
        val layout_setting_vertical = View.inflate(this, R.layout.layout_setting_vertical, null)
        // Width is the larger of 55% of the screen and 180 dp; for example, 1080 px at density 3
        // gives max(594, 540) = 594. The height -2 is WRAP_CONTENT.
        val dimension = max((LkConfig.windowWidth*0.55).toInt(),(180*density).toInt())
        println("dimension:${dimension}")
        val window = PopupWindow(layout_setting_vertical, dimension, -2)
        layout_setting_vertical.findViewById<TextView>(R.id.version).text = NetworkUtil.getVerName(this)
        layout_setting_vertical.findViewById<TextView>(R.id.quit).setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            // Quit finishes the activity and then ends the whole process.
            finish()
            System.exit(0)
        }
        layout_setting_vertical.findViewById<TextView>(R.id.feedback).setOnClickListener {
            if (!clickAble) {
                return@setOnClickListener
            }
            FeedbackDialog(this).build()
            window.dismiss()
        }
        layout_setting_vertical.findViewById<TextView>(R.id.policy).setOnClickListener {
            window.dismiss()
            toPolicyFragment()
        }
        layout_setting_vertical.findViewById<TextView>(R.id.hlepCenter).setOnClickListener {
            toGuideFragment()
            window.dismiss()
        }
        window.setOutsideTouchable(true)
        // The popup is placed below the settings button, shifted left by 40% of the screen width
        // and up by 20 px.
        window.showAsDropDown(
            binding.setting,(-LkConfig.windowWidth*0.4).toInt(), -20
        )
        window.setOnDismissListener{
            Log.e("pop","setOnDismissListener")
            dismissTime=System.currentTimeMillis()
        }
    }


    /**
     * A non-negative `uid` is passed to the fragment as text; otherwise it gets an empty string.
     * Tabs are hidden and clicks are blocked until `closeVideoWall`.
     */
    fun toVideoWall(uid:Int=-1) {
        clickAble = false
        var toIndex=""
        if(uid>=0){
            toIndex=uid.toString()
        }
        binding.rxName.visibility = View.INVISIBLE
        binding.rxPro.visibility = View.GONE
        binding.nvr.visibility = View.GONE
        binding.addVideoWall.visibility = View.GONE
        binding.videoWall.visibility = View.VISIBLE
        videoWallFragment = VideoWallFragmentVertical.newInstance(toIndex)
        videoWallFragment?.visibleHelper = previewHelper
        videoWallFragment?.moveImageView = binding.iv
        supportFragmentManager.beginTransaction().replace(R.id.videoWall, videoWallFragment!!)
            .commit()

    }

    /**
     * Must only be called while the video wall is open, since `videoWallFragment!!` throws
     * otherwise. The RX pro tab returns only if a multiview device exists, and the video wall
     * status is queried 2 s later.
     */
    fun closeVideoWall() {
        clickAble = true
        supportFragmentManager.beginTransaction().remove(videoWallFragment!!).commit()
        videoWallFragment = null
        binding.addVideoWall.visibility = View.VISIBLE
        binding.rxName.visibility = View.VISIBLE
        if(LkCommand.getMultiviews().size>0){
            binding.rxPro.visibility = View.VISIBLE
        }
        binding.nvr.visibility = View.GONE

        GlobalScope.launch {
            delay(2000)
            deviceControl.getVideoWallStatus()
        }
    }

    /**
     * Shows the policy overlay in the `userGuide` container. Until it closes, the title and back
     * arrow both close it, and the refresh and settings buttons are hidden.
     */
    private fun toPolicyFragment() {
        clickAble = false
        policyFragment = PolicyFragment3.newInstance(0)
        supportFragmentManager.beginTransaction()
            .replace(R.id.userGuide, policyFragment!!).commit()

        binding.back.visibility = View.VISIBLE
        binding.tvTitle.text = "Agreement and Privacy"
        binding.tvTitle.setOnClickListener {
            closePolicyFragment()
        }
        binding.back.setOnClickListener {
            closePolicyFragment()
        }
        binding.settingLL.visibility = View.GONE
        binding.refreshLL.visibility = View.GONE
    }

    /**
     * Removes the overlay if one is open, asks `PlayerLiveData` to refresh all players, and gives
     * the title and back arrow empty click handlers again.
     */
    fun closePolicyFragment() {
        clickAble = true
        policyFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
            policyFragment=null
        }
        PlayerLiveData.get().refreshAll()
        binding.back.visibility = View.GONE
        binding.settingLL.visibility = View.VISIBLE
        binding.refreshLL.visibility = View.VISIBLE
        binding.tvTitle.setOnClickListener {}
        binding.back.setOnClickListener {}
        binding.tvTitle.text = "iMMS"
    }

    /**
     * Works like the policy overlay, but shows the help fragment in the same container.
     */
    private fun toGuideFragment() {
        clickAble = false
        guideFragment = HelpFragmentPhone.newInstance()
        supportFragmentManager.beginTransaction().replace(R.id.userGuide, guideFragment!!).commit()
        binding.back.visibility = View.VISIBLE
        binding.tvTitle.text = "Help Center"
        binding.tvTitle.setOnClickListener {
            closeGuideFragment()
        }
        binding.back.setOnClickListener {
            closeGuideFragment()
        }
        binding.settingLL.visibility = View.GONE
        binding.refreshLL.visibility = View.GONE
    }

    /**
     * Unlike closing the policy overlay, this does not refresh the players.
     */
    fun closeGuideFragment() {
        clickAble = true
        guideFragment?.let {
            supportFragmentManager.beginTransaction().remove(it).commit()
            guideFragment=null
        }
        binding.back.visibility = View.GONE
        binding.tvTitle.text = "iMMS"
        binding.settingLL.visibility = View.VISIBLE
        binding.refreshLL.visibility = View.VISIBLE
        binding.tvTitle.setOnClickListener {}
        binding.back.setOnClickListener {}
    }


    /**
     * One shared `Runnable`, so each pass of `checkTimeOut` posts this same object to schedule the
     * next pass.
     */
    var task: Runnable = Runnable { checkTimeOut() }

    /**
     * The multiview limit starts at 9 and drops to the smallest value reported by any device;
     * devices reporting 4 and 9 give 4, and no devices leave 9. Device IDs are requested for type
     * 0 and 1 devices, and both lists are reloaded.
     */
    private fun checkTimeOut() {
        val allDevice = LkCommand.getAllDevice(0)
        var max = 9
        for (deviceInfo in allDevice) {
            max = min(max, deviceControl.getMultiviewMaxNum(deviceInfo))
        }
        for (deviceInfo in allDevice) {
            if (deviceInfo.type == 0 || deviceInfo.type == 1) {
                deviceControl.getDeviceId(deviceInfo)
            }
        }
        multiviewMax = max
        binding.rxProView.setMaxView(max)
        txAdapter.setDevices(allDevice)
        rxTvAdapter.setDevices(allDevice)
        // Each pass posts the next one 1 s later, which keeps the lists and volume bar in sync.
        binding.txRecycler.postDelayed(task, 1000)
        // With no multiview device, the multiview list is cleared and the screen is forced back to
        // the RX list.
        if (LkCommand.getMultiviews().size == 0) {
            val multiviews = LkCommand.getMultiviews()
            rxProAdapter.setDevice(multiviews)
            toRx()
        } else {
            val multiviews = LkCommand.getMultiviews()
            rxProAdapter.setDevice(multiviews)
            val selectedDevice= rxProAdapter.getSelectedDevice()
            if(selectedDevice!=null){
                // The selected device's volume is copied to the bar only if the user has not
                // dragged it in the last 3 s.
                if (System.currentTimeMillis() - seekBarTouch > 3000) {
                    val volNum = selectedDevice.volNum
                    if(volNum!=binding.seekBar.progress){
                        binding.seekBar.progress=selectedDevice.volNum
                    }
                }
            }


        }

        previewHelper.setVisibleTx(groupIds)
        // The warning group shows only when there are no multiview devices and both lists are
        // empty.
        val visibility =
            if (LkCommand.getMultiviews().isEmpty() && txAdapter.data.isEmpty() && rxTvAdapter.data.isEmpty()) View.VISIBLE else View.GONE
        binding.warnGroup.visibility = visibility

    }


    /**
     * Restarts the receivers stopped in `onStop`, with audio on port 5028, and reloads the
     * selected multiview device into the panel.
     */
    override fun onResume() {
        super.onResume()
        if (dataReceiverUdp.isRun.not()) {
            dataReceiverUdp.start()
        }
        if (audioReceiverUdp.isRun.not()) {
            audioReceiverUdp.start(5028)
        }
        rxProAdapter.selectDevice?.let { setRxProInfo(it) }
    }

    /**
     * Back closes the help overlay first, then the policy overlay, and finishes the activity only
     * when neither is open.
     */
    fun backpress() = onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // 处理返回按钮的逻辑
            if (guideFragment != null) {
                closeGuideFragment()
                return
            }
            if (policyFragment != null) {
                closePolicyFragment()
                return
            }
            finish()
        }
    })


    override fun onPause() {
        super.onPause()
        println("matrix life onpause")
    }

    /**
     * Leaving the screen clears both lists, stops audio, screenshots, views and image callbacks,
     * releases all players, and stops both receivers. The device map is emptied too, so devices
     * are listed again from scratch after the activity resumes.
     */
    override fun onStop() {
        super.onStop()
        println("matrix life onStop")
        rxTvAdapter.clearData()
        txAdapter.clearData()
        rxTvAdapter.clearData()
        txAdapter.clearData()
        binding.iv.visibility = View.INVISIBLE
        PlayerLiveData.get().stopAllAudio()
        PlayerLiveData.get().clearScreenShots()
        PlayerLiveData.get().clearViews()
        PlayerLiveData.get().clearImageCallback()
        releaseAllPlayer()
        dataReceiverUdp.stop()
        audioReceiverUdp.stop()
        deviceControl.deviceMap.clear()

    }

    /**
     * Stops the feedback loop and then ends the process.
     */
    override fun onDestroy() {
        super.onDestroy()
        isRun = false
        System.exit(0)

    }
}

/*
 * Runs the matrix control screen: it discovers TX and RX devices through DeviceControl.scan, keeps
 * them in txDeviceArr and rxDeviceArr, binds both lists with setAdapterView and plays TX previews
 * through PlayControll objects kept in PlayerLiveData. Scan results go to addDevice, a one-second
 * loop in checkTimeOut drops timed-out devices, and a drag ending in onActionUp retargets an RX,
 * fills a multiview window or starts an NVR recording. initView must run before clearData and
 * refresh, which use the adapters it creates. onStop empties the lists and stamps a lock time that
 * onResume uses to restart the process after three minutes.
 */
package com.valvano.matrix

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.valvano.PolicyFragment2
import com.valvano.imms.databinding.ActivityMatrixBinding
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.fragment.HelpFragment
import com.valvano.matrix.fragment.IrFragment
import com.valvano.matrix.fragment.VideoWallFragment2
import com.valvano.matrix.livedata.PlayinfoLiveData
import com.valvano.matrix.ui.DbSyncDialog
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.AcountUtil
import com.valvano.matrix.util.DbSyncUtil
import com.valvano.matrix.util.FeedBackHttp
import com.valvano.matrix.util.LocaleHelper
import com.valvano.matrix.util.LockDeviceUtil
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.NetworkUtil
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.phone.LastOperationHandler
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import com.valvano.video.model.BaseMsgMode
import com.valvano.video.util.PingUtils
import com.tencent.mmkv.MMKV
import java.util.concurrent.CopyOnWriteArrayList
import android.util.TypedValue
import android.widget.SeekBar
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.test.MatrixNavigation
import com.valvano.matrix.util.IpUtil
import com.valvano.nvr.VideoListActivity
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.lifecycleScope
import com.valvano.matrix.ui.FeedbackDialog
import com.valvano.matrix.ui.LoginDialog
import com.valvano.matrix.ui.MessageDialog
import com.valvano.matrix.ui.SignUpDialog
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.google.gson.reflect.TypeToken
import com.jakewharton.processphoenix.ProcessPhoenix
import com.valvano.matrix.adapter.CloumAdapter
import com.valvano.matrix.adapter.ModeAdapter
import com.valvano.matrix.db.RxMode
import com.valvano.nvr.DiskModel
import com.valvano.video.model.PlayerInfo
import androidx.core.view.isVisible
import kotlinx.coroutines.Dispatchers
import com.valvano.video.model.PlayControll
import kotlinx.coroutines.GlobalScope
import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import com.valvano.matrix.test.MyHolder
import com.valvano.matrix.ui.OrientDialog
import com.valvano.matrix.util.saveInfo
import android.widget.EditText
import com.valvano.matrix.adapter.DeviceKeyMangerAdapter
import com.valvano.matrix.adapter.DeviceKvmAdapter
import com.valvano.matrix.db.Rx2Tx
import com.valvano.matrix.util.AnimUtil
import com.valvano.video.udp.UdpSocketClient
import java.lang.reflect.Type
import kotlin.jvm.internal.Ref
import android.view.MotionEvent
import android.view.TextureView
import com.valvano.nvr.LkTimeUtil
import com.valvano.video.udp.RespData
import kotlin.system.exitProcess
import android.view.LayoutInflater
import com.valvano.video.command.DeviceMac
import java.util.Arrays

/**
 * 使用矩阵协议时，所有的视频，包含预览，多画面，视频墙，都由此类处理
 */
class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    /**
     * Stamped by addTx each time a TX that is not yet in txDeviceArr is inserted.
     */
    private var lastAddTime: Long = 0
    var irFragment: IrFragment? = null
    /**
     * Created in onCreate and handed to playerLiveData and to every PlayControll that buildPlayer
     * makes. onResume starts it again when isRun is false; onStop, wifiChanged and release stop
     * it. If its first start fails, onCreate returns before the database sync is set up.
     */
    private lateinit var dataReceiverUdp: DataReceiverUdp   //udp 网络交互
    /**
     * Passed to playerLiveData in onCreate. onResume and wifiChanged start it on port 5028; onStop
     * and release stop it.
     */
    private val audioReceiverUdp = DataReceiverUdp()   // the audio previews, on 5028
    lateinit var binding: ActivityMatrixBinding
    lateinit var gridLayoutManager: GridLayoutManager
    /**
     * Both adapters read rxDeviceArr and txDeviceArr by position, so each change to those lists in
     * this class is followed by a notify call on the same adapter that keeps the positions in
     * step.
     */
    lateinit var rxAdapter: RxAdapter
    lateinit var txAdapter: TxAdapter
    lateinit var deviceControl: DeviceControl
    /**
     * Overwritten on every checkTimeOut tick through setHighendVisible and reset to false by the
     * refresh button. It gates the add video wall button and, in settingPop, the key status and
     * help entries.
     */
    var highEnd = false
    lateinit var keyDao: KeyDao
    lateinit var lockDeviceUtil: LockDeviceUtil
    private lateinit var nvrAdapter: NvrAdapter
    private lateinit var rxproAdapter: RxProAdapter
    /**
     * Kept sorted by compare0 and then groupId (see addTx). initView hands this list to
     * OnItemTouchTx, which uses it to resolve the dragged row.
     */
    val txDeviceArr: MutableList<DeviceInfo> = arrayListOf()     //TX列表
    /**
     * Sorted by compare0 and then deviceId whenever addDevice inserts a row. The removals in
     * checkTimeOut walk it backwards, so removeAt does not shift the rows still to be checked.
     */
    val rxDeviceArr: CopyOnWriteArrayList<DeviceInfo> = CopyOnWriteArrayList()     //RX列表
    /**
     * Holds at most one device: addRxPro appends only while the list is empty and otherwise
     * replaces index 0, and removeRxPro clears it. rxOrRxPro(false) and refresh read index 0.
     */
    private val rxMultiviewArr: MutableList<DeviceInfo> = arrayListOf()  //RX 多画面列表
    /**
     * The multiview last chosen in the RxProAdapter callback or stored by addRxPro.
     * selectedMultiview falls back to it when LkCommand reports no multiviews.
     */
    var multiview: DeviceInfo = DeviceInfo()
    /**
     * Layout buttons indexed by rxproView.spanCount in setLayoutSelect. initView stores fullSreen
     * at indexes 0 and 1, fullSreen4 at 2 and nine at 3. When nine windows are allowed, span count
     * 1 selects fullSreen through index 1, span 2 selects fullSreen4 and span 3 selects nine.
     */
    private val viewArr: MutableList<View> = arrayListOf()
    var point: Point = Point()
    val gson = Gson()
    /**
     * addDevice drops every scan result while this is false. onResume sets it through setResumed
     * before refresh and startScan, and onPause clears it.
     */
    private var resumed = false
    /**
     * Checked at the top of most click handlers. setClickAble changes it together with the
     * clickable flags of the menu views and the multiview bar.
     */
    private var mClickAble = true
    private var playerLiveData: PlayerLiveData = PlayerLiveData.get()
    var policyFragment: PolicyFragment2? = null
    var account: Acount = Acount();
    public var videoWallFragment: VideoWallFragment2? = null

    /**
     * Gets its context, socket and progress callback at the end of onCreate. onResume checks the
     * database version and starts it, onStop stops it, and logout and onDestroy release it.
     */
    var dbSyncUtil = DbSyncUtil();
    private var dbSyncDialog: DbSyncDialog? = null;

    private var clickTime: Long = 0
    private var count = 0
    private var createTime: Long = 0
    /**
     * settingPop and videoWallPop drop any request that arrives within 100 ms of the last
     * dismissal of the settings popup.
     */
    private var dissTime: Long = 0
    /**
     * Set after the first onResume has run its refresh. Until then clearData skips
     * DeviceControl.refresh and refresh skips rebuilding the lists, so the calls made from
     * onCreate and from the first onResume only reset state.
     */
    private var firstResume = false
    var guideFragment: HelpFragment? = null
    /**
     * True while the NVR list is shown: toNvr sets it, and rxOrRxPro and toMultiview clear it.
     * Timeouts, HDMI changes and TX edits reach nvrAdapter only while it is set.
     */
    private var isNvrSelected = false
    /**
     * startScan sets this on its first run and no code here clears it, so every later call returns
     * at once.
     */
    private var isStartScan = false
    /**
     * Lets hideSystemUi reapply the immersive flags at most once every 5000 ms, although
     * checkTimeOut calls it every second.
     */
    private var lastHideTime: Long = 0
    private var refreshIng = false
    private var refreshTime: Long = 0
    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so progress changes made
     * while no drag is under way send no volume command.
     */
    private var seekBarTouch = false
    /**
     * Stamped in onStop; set back to 0 in onResume and in the launcher result.
     */
    private var stopTime: Long = 0

    /**
     * Registered in onCreate and removed in release. A disconnect empties the device lists and
     * players through clearData; a connect sends the feedback report. Both keep
     * LkConfig.networkConnect in step.
     */
    private var mNetworkListener: NetworkUtils.OnNetworkStatusChangedListener =
        object : NetworkUtils.OnNetworkStatusChangedListener {
            override fun onDisconnected() {
                Log.e("Matrix", "Network onDisconnected ");
                clearData();
                LkConfig.networkConnect = false
            }

            override fun onConnected(networkType: NetworkUtils.NetworkType?) {
                Log.e("Matrix", "Network onConnected ");
                FeedBackHttp.feedback(NetworkUtil.getVerName(this@MatrixActivity));
                LkConfig.networkConnect = true
            }
        }

    /**
     * Holds the group id sets (visible TX, visible RX, temporary) that previews are driven from.
     * initView gives rxproView the same instance, and most list changes in this class push new
     * sets to it.
     */
    private val previewHelper = PreviewHelper()
    /**
     * Posted when a list stops scrolling or a device is added. Each post comes after
     * removeCallbacks, so at most one run per list is pending.
     */
    private val txScrollAction = Runnable { setVisibleTx() }
    private val rxScrollAction = Runnable { setVsibleRx() }
    /**
     * Ordered 2x2, 3x3, 4x4, more, which is the order the index form of videoWallSelect relies on.
     */
    private var videoWallSeleteView = ArrayList<View>()
    private var density = 2.0f
    /**
     * These prefill the custom grid dialog, take its confirmed values, and go back to 5 by 5 in
     * closeVideoWall.
     */
    var videoWallCloum = 5
    var videoWallRaw = 5
    /**
     * Recomputed on every checkTimeOut tick as the smallest getMultiviewMaxNum over video TXs,
     * starting from 9. A value of 4 or less hides the nine-window button, and any value below 9
     * makes setLayoutSelect use two buttons.
     */
    private var multiviewMax = 4
    /**
     * Its operationFlow is collected on the main thread in initLastOperationHandler, and each
     * emitted lambda runs there.
     */
    private val oHandler = LastOperationHandler()
    /**
     * Cleared only by release; the feedback loop and the checkTimeOut loop stop at their next
     * check of it.
     */
    private var isRun = true
    /**
     * Read 2 s after start and again every tenth loop tick. A different address calls wifiChanged,
     * and the new address is then pinged.
     */
    private var localIp = ""
    private val pingUtils = PingUtils()
    /**
     * Default sizes that onCreate replaces with the real display size. They are used for the title
     * heights, text sizes and dialog sizes.
     */
    private var windowHeight = 1080
    private var windowWidth = 1920
    /**
     * setAdapterView picks a label with deviceInfo.orientation % 4, so an orientation of 5 shows
     * the 90 degree label.
     */
    private val orientation = arrayOf(" 0\u00b0 ", " 90\u00b0", "180\u00b0", "270\u00b0")

    // Shows the play info once it arrives for the device open in the Rx pro view.
    private val playinfoObserver = Observer<String> {
        System.out.println("GetPlayerInfo$it");
        // The emitted value is an IP address, and only the one matching the multiview on screen is
        // applied. Its cached layout goes to setRxproInfos with isSend false, so it is drawn
        // without being sent back, and the spinner shown by rxOrRxPro(false) is hidden.
        if (it == binding.rxproView.deviceInfo?.ipAddress) {
            val playInfo = MultiviewLiveData.get().getPlayInfo(it)
            if (playInfo != null) {
                setRxproInfos(playInfo, false)
                binding.progress.visibility = View.INVISIBLE
            }
        }
    }

    // Updates the volume shown for the selected Rx pro device.
    private val observer = Observer<BaseMsgMode> {
        val code = it.code
        // Only messages with code 100006 or 100013 are parsed, as DeviceInfo JSON. The volume is
        // shown only for a device of the current crc whose IP equals that of the device selected
        // in rxproAdapter.
        if (code == 100006 || code == 100013) {
            val info = gson.fromJson(it.data, DeviceInfo::class.java)
            if (info.crc == LkConfig.crc) {
                val selectDevice = rxproAdapter.selectDevice
                if (selectDevice != null && info.ipAddress == selectDevice.ipAddress) {
                    binding.rxproView.setVolume(info)
                }
            }
        }
    }

    private var a = true

    /**
     * Receives the result of every activity started through it (record list, accounts, control).
     * onStop stamped LockTime while that activity was in front, so clearLockTime keeps the next
     * onResume from restarting the process. The group ids of the NVR rows become the temporary
     * preview set.
     */
    val luancher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            stopTime = 0
            val set: MutableSet<Int> = LinkedHashSet()
            for (tx in nvrAdapter.data) {
                set.add(tx.groupId)
            }
            previewHelper.setTempDevices(set)
            nvrAdapter.notifyDataSetChanged()
            clearLockTime()
        }

    /**
     * Every TextureView made by getTextureView. releaseAllPlayer removes all of them from
     * playerRoot and empties the set.
     */
    private val textureViews: MutableSet<View> = LinkedHashSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive full-screen flags. hideSystemUi reapplies the same set from the timeout loop.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LOW_PROFILE;
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )

        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = ActivityMatrixBinding.inflate(layoutInflater)
        setContentView(binding.root)
        System.out.println("MatrixActivity onCreated");
        // getRealSize includes the system bars. windowWidth and windowHeight keep this size for
        // all later layout math.
        ContextCompat.getSystemService(this, WindowManager::class.java)?.defaultDisplay?.getRealSize(point);
        windowHeight = point.y
        windowWidth = point.x
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        deviceControl = DeviceControl.get();
        keyDao = AppDb.getKeyDao(this@MatrixActivity)
        LocaleHelper.context = this;
        MMKV.initialize(this@MatrixActivity)
        lockDeviceUtil = LockDeviceUtil();
        // initView creates rxAdapter, txAdapter, nvrAdapter and rxproAdapter. onKvmChanged,
        // clearData and the five-second warning check use them, so it must run first.
        initView();
        onKvmChanged();
        initLastOperationHandler();
        // The lock dialog appears only when lockDeviceUtil.isShowLockDialog is 0. While it is 0,
        // startScan and addDevice return at once.
        showKeyLockDialog();
        // firstResume is still false here, so DeviceControl.refresh is skipped and only the lists
        // and players are reset.
        clearData();
        sendFeedback();
        deviceControl.acountUtil = AcountUtil(this);
        AndroidBug5497Workaround.assistActivity(this);
        NetworkUtils.registerNetworkStatusChangedListener(mNetworkListener);
        MultiviewLiveData.get().observe(this, observer);
        MultiviewLiveData.get().udpUtil.acountUtil = deviceControl.acountUtil
        // The multiview UDP client also serves LkCommand and, through dbSyncUtil.setSocket, the
        // database sync. initNvr assigns the same client to LkCommand again.
        LkCommand.setSocketClient(MultiviewLiveData.get().udpUtil)
        PlayinfoLiveData.get().observe(this, playinfoObserver);

        checkTimeOut();
        // Show the warning if no device has been found after 5 seconds.
        binding.warnGroup.postDelayed({
            if (txDeviceArr.isEmpty() && rxDeviceArr.isEmpty()) {
                if (rxproAdapter.deviceList.isEmpty()) binding.warnGroup.visibility = View.VISIBLE
            }
        }, 5000)

        dataReceiverUdp = DataReceiverUdp()
        // If the receiver cannot start, onCreate stops here: playerLiveData gets no receivers and
        // dbSyncUtil no context, socket or callback. onResume calls start again, because isRun
        // stays false.
        if (!dataReceiverUdp.start()) {
            return;
        }
        playerLiveData.dataReceiverUdp = dataReceiverUdp
        playerLiveData.audioReceiverUdp = audioReceiverUdp

        dbSyncUtil.setContext(this@MatrixActivity);
        dbSyncUtil.setSocket(MultiviewLiveData.get().udpUtil);
        dbSyncUtil.setCallback(object : DbSyncUtil.Callback {
            // onStart replaces any open dialog with a new one at 0 percent. onSuccess closes it
            // and reloads irFragment when that fragment is open. onError closes it with the
            // message.
            override fun onStart() {
                runOnUiThread {
                    val dialog = DbSyncDialog(this@MatrixActivity);
                    dialog.build();
                    dialog.setProgress(0);
                    dbSyncDialog?.dismiss();
                    dbSyncDialog = dialog;
                }
            }

            override fun onProgress(progress: Int) {
                dbSyncDialog?.setProgress(progress);
            }
            override fun onSuccess() {
                runOnUiThread {
                    dbSyncDialog?.dismiss();
                    var f = irFragment;
                    if (f != null) {
                        f.refresh();
                    }
                }
            }

            override fun onError(error: String) {
                dbSyncDialog?.dismiss(error);
            }
        });
        System.out.println("MatrixActivity onCreated success");
    }

    private fun onKvmChanged() {
        // Links DeviceControl events to the lists. KVM and orientation changes refresh the
        // matching RX rows, and HDMI changes reach the NVR list only while it is selected. A video
        // path builds an RTSP player on the UI thread only when it begins with "rtsp"; other paths
        // are ignored.
        deviceControl.onKvmChange = DeviceControl.OnKvmChange {
            rxAdapter.notifyKvm(it)
        }
        deviceControl.onOrientChange = DeviceControl.OnOrientChange {
            rxAdapter.notifyItem(it)
        }
        deviceControl.onHdmiChange = DeviceControl.OnHdmiChange {
            if (isNvrSelected()) {
                runOnUiThread {
                    nvrAdapter.notifyTxChanged(it)
                }
            }
        }
        deviceControl.onVideoPath = DeviceControl.OnVideoPath {dev, path ->
            if(path.startsWith("rtsp")) {
                runOnUiThread {
                    buildRtspPlayer(dev, path)
                }
            }
        }
    }

    private fun hideKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the decor view exists, and then nothing is hidden.
        var view: View? = window.peekDecorView()

        if (view != null) imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun getMoveIv() : ImageView {
        // Adds a new ImageView to the root on every call; removing it is left to the caller.
        var moveIv: ImageView = ImageView(this@MatrixActivity);
        binding.root.addView(moveIv);
        return moveIv;
    }

    private fun initView() {

        viewArr.add(binding.fullSreen)
        viewArr.add(binding.fullSreen)
        viewArr.add(binding.fullSreen4)
        viewArr.add(binding.nine)

        binding.deviceManagerClick.setOnClickListener {
            if (!mClickAble) return@setOnClickListener

            toIrFragment()
        }

        // The RX tab starts selected; getVisibleTx and setAddVideoWallVisible read this flag.
        binding.rxName.isSelected = true
        binding.rxName.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            rxOrRxPro(true)

        }
        initNvr()
        binding.nvr.setOnClickListener {

        }

        gridLayoutManager = GridLayoutManager(this, 3)
        binding.recycler.layoutManager = gridLayoutManager
        rxAdapter = RxAdapter(this)
        binding.recycler.adapter = rxAdapter
        // When the RX grid stops scrolling, its visible group ids are recomputed for
        // previewHelper.
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    binding.recycler.removeCallbacks(rxScrollAction)
                    binding.recycler.post(rxScrollAction)
                }

            }
        })

        txAdapter = TxAdapter(this)

        binding.txRecycler.layoutManager = LinearLayoutManager(this).apply {
            stackFromEnd = true

        }

        binding.txRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    binding.txRecycler.removeCallbacks(txScrollAction)
                    binding.txRecycler.post(txScrollAction)
                }

            }
        })
        // OnItemTouchTx tracks drags that start on a TX row, moves binding.iv with the finger, and
        // reports the release to onActionUp together with the dragged device.
        val tx = OnItemTouchTx(binding.txRecycler)
        tx.iv = binding.iv
        tx.onActionUp = this
        tx.txDeviceArr = txDeviceArr
        binding.txRecycler.addOnItemTouchListener(tx)

        setLayoutSelect()

        binding.rxproView.setDivide(intent.getIntExtra("divide",1))

        binding.rxproView.setRxProBack(binding.rxproBack)

        binding.settingClick.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            settingPop()

        }

        account = DataCenter().getAcount()
        deviceControl.currentAccount = account
        binding.txRecycler.adapter = txAdapter


        if (account.name.isNotEmpty()) {
            // Names shorter than three characters get a space on each side, so "Al" shows as " Al
            // ".
            if (account.name.length < 3) {
                binding.user.text = " ${account.name} "
            } else {
                binding.user.text = account.name
            }
            binding.user.visibility = View.VISIBLE
        } else {
            binding.user.visibility = View.GONE
        }

        binding.userClick.setOnClickListener { if (binding.user.visibility != View.VISIBLE) return@setOnClickListener
            logoutDialog() }


        // ref lives in the closure of the click lambda. Clicks within 3000 ms of the last accepted
        // refresh are ignored. The spinner and the success toast end 2000 ms later, whether or not
        // devices have come back by then.
        var ref = 0L
        binding.refreshClick.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            if (System.currentTimeMillis() - ref < 3000) {
                return@setOnClickListener
            }
            refreshIng = true
            ref = System.currentTimeMillis()
            binding.progress.visibility = View.VISIBLE
            highEnd = false
            clearData()
            rxOrRxPro(true)
            binding.refresh.postDelayed({
                binding.progress.visibility = View.INVISIBLE
                Toast.makeText(this, getString(R.string.RefreshSuccess), Toast.LENGTH_SHORT).show()
                refreshIng = false
            }, 2000)


        }
        // Title bar parts scale with window height: at 1080 px they become 108, 43 and 48 px.
        binding.titleBack.layoutParams.height = (windowHeight * 0.1).toInt()
        binding.ivRefresh.layoutParams.height = (windowHeight * 0.04).toInt()
        binding.refresh.layoutParams.height = (windowHeight * 0.045).toInt()

        binding.modeSetClick.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            modePop()
        }

        initRxPro()

        if (rxMultiviewArr.size > 0) {
            binding.rxProTv.visibility = View.VISIBLE
            binding.rxProTv.text = rxMultiviewArr[0].name
        } else {
            binding.rxProTv.visibility = View.INVISIBLE
        }

        binding.addVideoWall.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            if (binding.nvr.isSelected) {
                // In NVR mode the button opens the recording list for the NVR address, which is
                // null when no NVR is known.
                luancher.launch(Intent(this, VideoListActivity::class.java).putExtra("ip", getNvrIp()))
                return@setOnClickListener
            }
            // Outside NVR mode, only a user who is not logged in or a manager can open the video
            // wall.
            if (account.name.isEmpty() || account.isManager()){
                toVideoWall()
            }
        }

        val widthRatio = windowHeight.toDouble()
        // Text sizes in sp follow the window height: at 1080 they are 11.3 and about 9.14. density
        // still holds its 2.0 default here, because getRxProWidth sets it later.
        val textSize1 = (widthRatio * 0.01 + 0.5).toFloat()
        val textSize2 = (widthRatio * 0.008 + 0.5).toFloat()
        println("textSize2:$textSize1,density:$density")
        binding.rxName.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize1)
        binding.nvr.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize1)
        binding.addVideoWall.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize1)
        binding.rxProTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize1)

        binding.fullSreen4.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2)
        binding.nine.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2)
        binding.fullSreen.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize2)

        binding.type22.isSelected = true
        binding.type22.setOnClickListener {
            // Preset buttons resize the open video wall, when one is open, and mark themselves as
            // the selected preset.
            videoWallFragment?.setMaxCloumRaw(2, 2)
            videoWallSelect(binding.type22)
        }

        binding.type33.setOnClickListener {
            videoWallFragment?.setMaxCloumRaw(3, 3)
            videoWallSelect(binding.type33)
        }
        binding.type44.setOnClickListener {
            videoWallFragment?.setMaxCloumRaw(4, 4)
            videoWallSelect(binding.type44)
        }
        binding.typeMore.setOnClickListener {
            videoWallPop()
        }
        binding.cancelVideoWall.setOnClickListener {
            videoWallFragment?.close()
            closeVideoWall()
        }
        videoWallSeleteView.add(binding.type22)
        videoWallSeleteView.add(binding.type33)
        videoWallSeleteView.add(binding.type44)
        videoWallSeleteView.add(binding.typeMore)

        binding.rxproView.setPreviewHelper(previewHelper)


        val multiviewAdapter = RxProAdapter(this) {

                // A null selection returns to the RX list and skips the rest of the callback. A
                // multiview device opens the layout editor and any other device opens the NVR
                // list. After that the warning is hidden and the visible group set is pushed to
                // previewHelper.
                multiview = it?:run {
                    rxOrRxPro(true)
                    return@RxProAdapter
                }
                if (it.isRxPro) {
                    toMultiview(it)
                } else {
                    toNvr(it)
                }
            binding.warnGroup.visibility = View.GONE

            val visibleTx = getVisibleTx()
            previewHelper.setVisibleTx(visibleTx)
        }.apply {
            textSize = textSize1
        }
        binding.rxProRecycle.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        rxproAdapter = multiviewAdapter
        binding.rxproView.setVolumeSeekBar(binding.seekBar)
        binding.rxProRecycle.adapter = multiviewAdapter

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // 当进度改变时触发
                if (seekBarTouch) {
                    println("seekbar onProgressChanged")

                    val ipAddress = binding.rxproView.deviceInfo?.ipAddress
                    // Volume goes only to a valid IP of the multiview on screen, with the raw
                    // progress value.
                    if (ipAddress != null && !IpUtil.isInvaliIp(ipAddress)) {
                        udpClient.setVol(progress, ipAddress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // 开始拖动SeekBar时触发
                seekBarTouch = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // 停止拖动SeekBar时触发
                seekBarTouch = false
            }
        })


    }

    fun showLoading() {
        binding.progress.visibility = View.VISIBLE
    }

    fun hideLoading() {
        binding.progress.visibility = View.GONE
    }

    /**
     * Union of the group ids on screen: visible TX rows, visible RX rows when the RX tab is
     * selected, multiview windows when shown and NVR rows when shown. The range check keeps stale
     * positions, such as -1 for an empty list, from adding anything. Any exception ends the scan
     * and returns what was gathered so far. Example: ten TXs with rows 2 to 4 visible add the
     * group ids at indexes 2, 3 and 4.
     */
    private fun getVisibleTx(): HashSet<Int> {
        val hashSet = HashSet<Int>()
        try {
            val layoutManager: LinearLayoutManager = binding.txRecycler.layoutManager as LinearLayoutManager
            var start = layoutManager.findFirstVisibleItemPosition()
            val end = layoutManager.findLastVisibleItemPosition()
            if (start in 0..<txDeviceArr.size && end < txDeviceArr.size && start <= end)
                for (index in start..end) {
                    hashSet.add(txDeviceArr[index].groupId)
                }

            if (binding.rxName.isSelected) {
                val layoutManager1: GridLayoutManager = binding.recycler.layoutManager as GridLayoutManager
                start = layoutManager1.findFirstVisibleItemPosition()
                val end = layoutManager1.findLastVisibleItemPosition()
                if (start in 0..<rxDeviceArr.size && end < rxDeviceArr.size && start <= end)
                    for (index in start..end) {
                        hashSet.add(rxDeviceArr[index].groupId)
                    }
            }
            if (binding.rxproView.visibility == View.VISIBLE) hashSet.addAll(binding.rxproView.groupIds)
            if (binding.recyclerNvr.visibility == View.VISIBLE) hashSet.addAll(nvrAdapter.getGroupIds())

        }catch (_:Exception){}


        return hashSet

    }

    fun  getPreviewHelper():PreviewHelper{
        return previewHelper
    }

    /**
     * TX-only counterpart of getVisibleTx. The LinkedHashSet keeps on-screen order and counts a
     * repeated group id once.
     */
    private fun setVisibleTx() {
        val layoutManager: LinearLayoutManager = binding.txRecycler.layoutManager as LinearLayoutManager
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()
        val hashSet = LinkedHashSet<Int>()
        if (start in 0..<txDeviceArr.size && end < txDeviceArr.size && start <= end)
            for (index in start..end) {
                hashSet.add(txDeviceArr[index].groupId)
            }
        previewHelper.setTxDevices(hashSet)
    }

    /**
     * RX counterpart of setVisibleTx; several RX rows fed by one TX add a single group id.
     */
    private fun setVsibleRx() {
        val layoutManager: GridLayoutManager = binding.recycler.layoutManager as GridLayoutManager
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()
        val hashSet = LinkedHashSet<Int>()
        if (start in 0..<rxDeviceArr.size && end < rxDeviceArr.size && start <= end)
            for (index in start..end) {
                hashSet.add(rxDeviceArr[index].groupId)
            }
        previewHelper.setRxDevices(hashSet)
    }

    fun videoWallSelect(view: View) {
        videoWallSeleteView.forEach {
            it.isSelected = it == view
        }
    }

    /**
     * Indexes 0 to 3 select 2x2, 3x3, 4x4 or more; any other value clears all four.
     */
    fun videoWallSelect(position: Int) {
        for (index in videoWallSeleteView.indices) {
            videoWallSeleteView[index].isSelected = position == index
        }
    }

    private fun toIrFragment() {
        MatrixNavigation.toIrFragment(this)
    }

    fun closeIrFragment() {
        MatrixNavigation.closeIrFragment(this)
    }

    fun toVideoWall(uid: Int = -1) {
        // uid -1 is passed when no wall is chosen; the control button of a wall row passes that
        // wall's uid.
        MatrixNavigation.toVideoWall(this, uid)
    }

    fun hideMenu() {
        binding.refresh.visibility = View.GONE
        binding.ivRefresh.visibility = View.GONE
        binding.setting.visibility = View.GONE
        binding.deviceManager.visibility = View.GONE
        binding.modeSet.visibility = View.GONE
        binding.user.visibility = View.GONE


    }

    /**
     * Undoes hideMenu and hides the video wall back view. The user name shows again only when
     * LkConfig.crc is not 0.
     */
    fun showMenu(){
        binding.refresh.visibility = View.VISIBLE
        binding.ivRefresh.visibility = View.VISIBLE
        binding.setting.visibility = View.VISIBLE
        binding.deviceManager.visibility = View.VISIBLE
        binding.modeSet.visibility = View.VISIBLE
        binding.videoWallback.visibility = View.GONE
        if(LkConfig.crc != 0) {
            binding.user.visibility = View.VISIBLE
        }
    }

    private fun toGuideFragment() {
        MatrixNavigation.toGuideFragment(this)
    }

    fun closeGuideFragment() {
        MatrixNavigation.closeGuideFragment(this)
    }

    private fun toPolicyFragment() {
        MatrixNavigation.toPolicyFragment(this)
    }

    fun closePolicyFragment() {
        MatrixNavigation.closePolicyFragment(this)
    }

    fun setClickAble(clickAble: Boolean) {
        // Besides the flag checked by the listeners, this sets clickable on the menu views and the
        // multiview bar. closeVideoWall turns everything back on.
        mClickAble = clickAble
        binding.refresh.isClickable = clickAble
        binding.modeSet.isClickable = clickAble
        binding.deviceManager.isClickable = clickAble
        binding.setting.isClickable = clickAble
        binding.addVideoWall.isClickable = clickAble
        rxproAdapter.isClickable = clickAble
    }

    private fun initRxPro() {
        binding.rxProTv.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            System.out.println("setinfos click ")
            rxOrRxPro(false)
        }

        binding.nine.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            binding.rxproView.setNine()
            setLayoutSelect()
        }
        binding.fullSreen4.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            binding.rxproView.setQuarter()
            setLayoutSelect()
        }
        binding.fullSreen.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            binding.rxproView.setFull()
            setLayoutSelect()
        }
        // The editor starts in the single-window layout before it is sized, so the button state
        // matches the span count.
        binding.rxproView.setFull()
        setLayoutSelect()
        binding.rxproView.initView()
        getRxProWidth()
    }

    private fun getRxProWidth() : Int{
        // Fits rxproView to the device aspect ratio inside 70% of display width minus 40 dp and
        // 83% of display height minus 52 dp. Example at 1920 x 1080 and density 2: the width is
        // 1264. A 1920 x 1080 device gives height 711, under the cap of 792. A 1080 x 1920 device
        // would need 2247, so the height becomes 792 and the width 445. The return value is the
        // unshrunk width, 1264 here.
        val windowManager = window.windowManager

        val point = Point()

        windowManager.defaultDisplay.getRealSize(point)

        val originWidth = point.x
        density = resources.displayMetrics.density
        val layoutWidth = (originWidth * 0.7 - 40 * resources.displayMetrics.density)
        // Before the container is laid out its height is 0 and nothing is sized.
        // onWindowFocusChanged calls this again once the window has focus.
        if (binding.container.height == 0) {
            return 1920
        }
        val location = IntArray(2)

        binding.container.getLocationInWindow(location)
        var layoutHeight = (1.0 * layoutWidth * binding.rxproView.getRxProHeight() / binding.rxproView.getRxProWidth()).toInt()
        var maxHeight = point.y * 0.83 - 52 * density
        // Width actually given to the view, shrunk when the height would overflow
        var fitWidth = layoutWidth
        if( (1.0 * layoutWidth * binding.rxproView.getRxProHeight() / binding.rxproView.getRxProWidth()) > maxHeight) {
            layoutHeight = maxHeight.toInt()
            fitWidth = (1.0 * maxHeight * binding.rxproView.getRxProWidth() / binding.rxproView.getRxProHeight())
        }
        val layoutWidthInt = fitWidth.toInt()
        val layoutParams = ConstraintLayout.LayoutParams(layoutWidthInt, layoutHeight)

        layoutParams.apply {
            topToTop = R.id.container
            leftToLeft = R.id.container
            rightToRight = R.id.container
            topMargin = (10 * density).toInt()
        }

        binding.rxproView.layoutParams = layoutParams
        binding.rxproView.setChildViewMaxSize(layoutWidthInt, layoutHeight)

        return layoutWidth.toInt()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        System.out.println("rxProHeight hasFocus" + hasFocus)
        getRxProWidth()
    }

    private fun loginDialog() {
        LoginDialog(this) {
            // Result 2 opens sign up. Result 1 switches to the account now saved in DataCenter.
            // Result 0 only reapplies full screen.
            when (it) {
                2 -> {
                    signupDialog()
                }
                1 -> {
                    releaseAllPlayer()
                    account = DataCenter().acount
                    deviceControl.currentAccount = account
                    if(account.name.length < 3) {
                        binding.user.text = " ${account.name} "
                    }else {
                        binding.user.text = "${account.name}"
                    }
                    binding.user.visibility = View.VISIBLE
                    // The list rebuild waits 1000 ms, while dbSyncUtil.start and the button update
                    // run at once. refresh then fills the lists again for the new account.
                    binding.root.postDelayed({
                        txDeviceArr.clear()
                        rxDeviceArr.clear()
                        txAdapter.notifyDataSetChanged()
                        rxAdapter.notifyDataSetChanged()
                        refresh()
                        binding.rxproView.stopAll()
                        rxOrRxPro(true)
                        rxproAdapter.clearData()
                    }, 1000)
                    dbSyncUtil.start()
                    setAddVideoWallVisible()
                }
                0 ->{
                    hideSystemUi()
                }
            }

        }
    }

    private fun hideSystemUi() {
        // Returns early within 5000 ms of the last run, since checkTimeOut calls this every
        // second.
        if(System.currentTimeMillis() - lastHideTime < 5000) {
            return
        }
        lastHideTime = System.currentTimeMillis()
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // The no-device warning is shown only while the TX, RX and multiview lists are all empty.
        // Any device in them hides it.
        if(txDeviceArr.isEmpty() && rxDeviceArr.isEmpty()) {
           if(rxproAdapter.deviceList.isEmpty()) {
               binding.warnGroup.visibility = View.VISIBLE
               return
           }
        }
        binding.warnGroup.visibility = View.GONE
    }

    private fun signupDialog() {
        // Closing sign up goes back to the login dialog.
        SignUpDialog(this) {
            loginDialog()
        }
    }

    private fun showDialog(dialog: AlertDialog){
        dialog.show()
    }

    private fun settingPop() {
        Log.e("pop", "start show ")
        // A request within 100 ms of the last dismissal is dropped.
        if(System.currentTimeMillis() - dissTime < 100) {
            return
        }
        val view = View.inflate(this, R.layout.layout_setting, null)
        // The popup is at least 230 dp wide. 18% of 1920 is 345 px, which is below 460 px at
        // density 2, so 460 px is used.
        val dimension = (LkConfig.windowWidth * 0.18).toInt().coerceAtLeast((230 * density).toInt())
        System.out.println("dimension:${dimension}")
        val window = PopupWindow(view, dimension, ViewGroup.LayoutParams.WRAP_CONTENT)
        val loginView = view.findViewById<TextView>(R.id.login)
        // Key and help entries only appear with high-end devices, multiviews, no devices or a logged-in account
        var hasHighEnd = false
        // The TX loop stops at the first high-end TX. The RX loop checks only while none has been
        // found.
        for (info in txDeviceArr) {
            hasHighEnd = info.highEnd()
            if (hasHighEnd) {
                break
            }
        }
        for (info in rxDeviceArr) {
            if (hasHighEnd) {
                break
            }
            hasHighEnd = info.highEnd()
        }
        val multiviews = LkCommand.getMultiviews()
        if (!multiviews.isNullOrEmpty()) {
            hasHighEnd = true
        }
        if (txDeviceArr.isEmpty() && rxDeviceArr.isEmpty()) {
            hasHighEnd = true
        }
        if (account.name.isNotEmpty()) {
            loginView.text = getString(R.string.logout)
            hasHighEnd = true
        } else {
            loginView.text = getString(R.string.login)
        }
        // Key status and help stay visible when the highEnd flag is set or when any of the checks
        // above held.
        val showAuto = if (highEnd) true else hasHighEnd
        val keyStaus = view.findViewById<TextView>(R.id.keyStaus)
        val kvmStaus = view.findViewById<TextView>(R.id.kvmStaus)
        val admin = view.findViewById<TextView>(R.id.admin)
        val quit = view.findViewById<TextView>(R.id.quit)
        val feedBack = view.findViewById<TextView>(R.id.feedback)
        val help = view.findViewById<TextView>(R.id.hlepCenter)
        val autoSwitch = view.findViewById<TextView>(R.id.autoSwitch)
        if(!showAuto) {
            keyStaus.visibility = View.GONE
            help.visibility = View.GONE
        }
        autoSwitch.visibility = View.GONE
        feedBack.visibility = View.VISIBLE
        kvmStaus.visibility = View.GONE

        loginView.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            if(account.name.isNotEmpty()) {
                logoutDialog()
            }else {
                loginDialog()
            }
            window.dismiss()
        }

        // The administration and device management entries are added only for managers, and each
        // click checks the role again.
        if(account.isManager()) {
            admin.visibility = View.VISIBLE
            admin.setOnClickListener {
                if(!mClickAble) {
                    return@setOnClickListener
                }
                if(account.isManager()) {
                    luancher.launch(Intent(this, AccountActvity::class.java))
                }else {
                    Toast.makeText(this, getString(R.string.adminOnly), Toast.LENGTH_SHORT).show()
                }
                window.dismiss()
            }
            view.findViewById<TextView>(R.id.deviceManager).apply {
                visibility = View.VISIBLE

                setOnClickListener {
                    if(!mClickAble) {
                        return@setOnClickListener
                    }
                    toManagerDevice()
                    window.dismiss()
                }
            }

        }

        view.findViewById<TextView>(R.id.control).setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            luancher.launch(Intent(this, IrActivity::class.java))
            window.dismiss()
        }

        view.findViewById<TextView>(R.id.version).text = NetworkUtil.getVerName(this)

        // Quit stops devices, players and sockets, finishes the activity and ends the process.
        quit.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            release()
            finish()
            System.exit(0)
        }
        feedBack.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            FeedbackDialog(this).build()
            window.dismiss()
        }
        view.findViewById<TextView>(R.id.language).apply {
            setOnClickListener {
                window.dismiss()
                languageDialog()
            }
        }
        view.findViewById<TextView>(R.id.policy).apply {
            setOnClickListener {
                window.dismiss()
                toPolicyFragment()
            }
        }
        help.setOnClickListener {
            toGuideFragment()
            window.dismiss()
        }
        keyStaus.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            deviceKeyDialog()
            window.dismiss()
        }
        kvmStaus.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            kvmDialog()
            window.dismiss()
        }
        window.isOutsideTouchable = true
        // Drops under the settings button, shifted left by 12% of the width: 230 px at 1920.
        window.showAsDropDown(binding.setting, (-LkConfig.windowWidth * 0.12).toInt(), -20)
        // The dismissal time feeds the 100 ms guard at the top of settingPop and videoWallPop.
        window.setOnDismissListener{
            Log.e("pop", "setOnDismissListener")
            dissTime = System.currentTimeMillis()
        }
    }

    private fun languageDialog() {
        val dialog = MessageDialog(this)

        dialog.show("", getString(R.string.switchLanguage)) {
            // recreate builds a new instance, and its attachBaseContext applies the switched
            // locale.
            LocaleHelper.switchLocale(this)
            recreate()
        }

    }

    override fun attachBaseContext(newBase: Context) {
        // Every context this activity uses goes through LocaleHelper.setLocale, so a language
        // chosen before recreate takes effect.
        super.attachBaseContext(LocaleHelper.setLocale(newBase))
    }

    private fun sendFeedback() {
        lifecycleScope.launch {
            // Sends feedback every 60 s while isRun is true. lifecycleScope also cancels the
            // loop when the activity is destroyed.
            while (isRun) {
                FeedBackHttp.feedback(NetworkUtil.getVerName(this@MatrixActivity))
                delay(60000)
            }
        }
    }

    private fun videoWallPop() {
        Log.e("pop", "start show ")
        if(System.currentTimeMillis() - dissTime < 100) {
            return
        }
        val view = View.inflate(this, R.layout.layout_videowall_pop, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()


        val colum = view.findViewById<TextView>(R.id.colum)

        colum.setOnClickListener {
            cloumPop(colum, colum)
        }

        val row = view.findViewById<TextView>(R.id.raw)

        row.setOnClickListener {
            cloumPop(row, row)
        }

        colum.text = videoWallCloum.toString()
        row.text = videoWallRaw.toString()



        view.findViewById<TextView>(R.id.confirm).setOnClickListener {
            val r = row.text.toString()
            val c = colum.text.toString()
            // Both counts are required; an empty field keeps the dialog open with a toast.
            if(r.isEmpty() || c.isEmpty()) {
                Toast.makeText(this, getString(R.string.InputIsEmpty), Toast.LENGTH_SHORT).show()
               return@setOnClickListener
            }
            val t_row = r.toInt()
            val t_cloum = c.toInt()

            videoWallRaw = t_row
            videoWallCloum = t_cloum
            // The raw field holds the column count (as VideoWallFragment2 fills it), so it goes first.
            videoWallFragment?.setMaxCloumRaw(t_row, t_cloum)
            videoWallSelect(binding.typeMore)
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

        // Placed from the top right. At density 2 and height 1080 the dialog sits 20 px in and 194
        // px down, and measures 400 by 600 px.
        val attributes = dialog.window?.attributes
        attributes?.apply {
            x = (10 * density).toInt()  // 水平偏移
            y = (windowHeight * 0.18).toInt()    // 垂直偏移
            width = (200 * density).toInt() // 宽度（像素）
            height = (300 * density).toInt() // 高度（像素）
            dialog.window?.attributes = this
        }
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.window?.setGravity( Gravity.TOP or Gravity.RIGHT)
    }

    private fun cloumPop(view: TextView, root: View) {
        val layout = View.inflate(this, R.layout.layout_colum, null)
        // The picker is 70 dp plus 0.5 wide, truncated (140 px at density 2), and drops under the
        // tapped field. The picked number replaces the field's text.
        val popupWindow = PopupWindow(layout, (70 * density + 0.5).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val recycler = layout.findViewById<RecyclerView>(R.id.recycler)
        recycler.adapter = CloumAdapter {
            view.text = it.toString()
            popupWindow.dismiss()
        }
        recycler.layoutManager = LinearLayoutManager(this)
        popupWindow.isOutsideTouchable = true
        popupWindow.showAsDropDown(root, 0, 0)
        popupWindow.setOnDismissListener {

        }
    }

    private fun modePop() {
        val layout = View.inflate(this, R.layout.layout_mode, null)
        val popupWindow = PopupWindow(layout, (250 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // The list shows an "RX" header row of type 100 before the saved RX modes, then an
        // "RX-Multiview" header and the saved multiview modes. rxUid and multiviewUid take the
        // groupUid of the last row after each part is added, and modeDialog builds the next uid
        // from them. With no RX modes, rxUid stays 0 and the multiview header comes first.
        val data = keyDao.rxMode
        var rxUid = 0
        var multiviewUid = 0
        if (data.size > 0) {
            val rxMode = RxMode()
            rxMode.type=100
            rxMode.groupName="RX"
            data.add(0, rxMode)
            rxUid = data[data.size - 1].groupUid
        }

        val data2 = keyDao.multiviweMode
        if(data2.size>0){
            val rxMode = RxMode()
            rxMode.type=100
            rxMode.groupName="RX-Multiview"
            data.add(rxMode)
            data.addAll(data2)
            multiviewUid=data[data.size - 1].groupUid
        }

        layout.findViewById<TextView>(R.id.save).setOnClickListener {
            if (!this@MatrixActivity.mClickAble) {
                return@setOnClickListener
            }
            // Saving needs RX devices or a multiview on screen. With the multiview visible, the
            // new mode stores its window layout; otherwise it stores the current RX routing.
            if (rxDeviceArr.isEmpty() && binding.rxproView.visibility == View.GONE) {
                Toast.makeText(this, getString(R.string.notFoundDevice), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                if(binding.rxproView.visibility == View.VISIBLE){
                    modeDialog(null, multiviewUid)
                }else{
                    modeDialog(null, rxUid)
                }
                popupWindow.dismiss()
            }
        }
        val recycler = layout.findViewById<RecyclerView>(R.id.recycler)
        recycler.adapter = ModeAdapter(data, this) {
            // Ids above 10000000 belong to RX-Multiview modes
            if(it>10000000){
                if(binding.rxproView.visibility != View.VISIBLE){
                    Toast.makeText(this, "Please select RX-Multiview first.", Toast.LENGTH_SHORT).show()
                    return@ModeAdapter
                }else{
                    // The multiview layout JSON is stored in MMKV under the mode's uid. Windows
                    // with gruopId >= 0 are counted, and the mode is refused when there are more
                    // of them than multiviewMax. txId and rxId hold the width and height saved by
                    // modeDialog, which setRxproInfos uses to scale the windows.
                    val rxProInfo = keyDao.getRxpro(it)
                    val data = MMKV.defaultMMKV().getString(it.toString(), null)
                    if (data != null) {
                        val typeToken = object : TypeToken<List<PlayerInfo>>() {}
                        val itemList = gson.fromJson<List<PlayerInfo>>(data, typeToken.type)
                        val maxSize = itemList.count { it.gruopId >= 0 }
                        if (maxSize > multiviewMax) {
                            Toast.makeText(this, "Unsupported Mode", Toast.LENGTH_SHORT).show()
                            return@ModeAdapter
                        } else {
                            setRxproInfos(data, true, rxProInfo.txId, rxProInfo.rxId)
                        }
                    }
                }

            }else{
                // An RX mode restores routing for each RX matched by MAC. For each RX whose saved
                // txId differs, audio stops, the TX's groupIp is copied, the player is dropped,
                // setGroupIp is sent and groupId is updated. An RX without a saved row keeps its
                // route.
                val rx2Tx = keyDao.getRx2Tx(it)
                for (deviceInfo in rxDeviceArr) {
                    for (rx2TxBean in rx2Tx) {
                        if (deviceInfo.mac.contentEquals(rx2TxBean.rxMac) && deviceInfo.groupId != rx2TxBean.txId) {
                            if (deviceInfo.audioIsPlay) {
                                deviceInfo.audioIsPlay = false
                                PlayerLiveData.get().stopAudio(deviceInfo.groupId)
                            }
                            for (device in txDeviceArr) {
                                if (device.groupId == rx2TxBean.txId) {
                                    deviceInfo.groupIp = device.groupIp
                                    break
                                }
                            }
                            if(deviceInfo.groupId!=rx2TxBean.txId){
                                deviceInfo.setPlayer(null)
                                DeviceControl.get().setGroupIp(rx2TxBean.txId,deviceInfo){  }
                            }
                            deviceInfo.groupId=rx2TxBean.txId
                            break
                        }
                    }
                }
                rxAdapter.notifyDataSetChanged()
                setVsibleRx()
            }
            popupWindow.dismiss()
        }
        recycler.layoutManager = LinearLayoutManager(this)
        popupWindow.isOutsideTouchable = true
        popupWindow.showAsDropDown(binding.setting, (-170 * density).toInt(), -20)
        popupWindow.setOnDismissListener {

        }
    }

    private fun logoutDialog() {
        val view = View.inflate(this, R.layout.dialog_logout, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        // Logout releases sync and players at once and rebuilds the lists 1000 ms later with the
        // empty account from DataCenter. Switching account closes this dialog and opens login.
        view.findViewById<View>(R.id.logout).setOnClickListener {
            if (!this@MatrixActivity.mClickAble) {
                return@setOnClickListener
            }
            dbSyncUtil.release()
            dbSyncUtil.logout()
            releaseAllPlayer()
            binding.user.text = ""
            binding.user.visibility = View.GONE
            binding.root.postDelayed({
                DataCenter().setAcount("", "")
                account = DataCenter().getAcount()
                deviceControl.currentAccount = account
                txDeviceArr.clear()
                rxDeviceArr.clear()
                txAdapter.notifyDataSetChanged()
                rxAdapter.notifyDataSetChanged()
                refresh()
                binding.rxproView.stopAll()
                rxproAdapter.clearData()
                rxOrRxPro(true)
                setAddVideoWallVisible()
            }, 1000)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.tvSwitch).setOnClickListener {
            if (!this@MatrixActivity.mClickAble) {
                return@setOnClickListener
            }
            dialog.dismiss()
            loginDialog()
        }
        showDialog(dialog)
        dialog.window?.attributes?.apply {
            width = (437 * density).toInt()
            dialog.window?.attributes = this
        }
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
    }

    private fun initNvr() {
        binding.recyclerNvr.layoutManager = GridLayoutManager(this, 3)
        nvrAdapter = NvrAdapter(this)
        binding.recyclerNvr.adapter = nvrAdapter
        // This is the same client that onCreate passes to LkCommand.setSocketClient.
        LkCommand.socketClient = udpClient
    }

    private fun getNvrIp(): String? {
        // The NVR chosen in the multiview bar wins. Otherwise the first NVR from LkCommand.getNvrs
        // whose crc equals LkConfig.crc is used, and null is returned when there is none.
        val selectDevice = rxproAdapter.selectDevice
        if (selectDevice != null && selectDevice.isNvr) {
            return selectDevice.ipAddress
        } else {
            val nvr = getNvr()
            if (nvr != null) {
                return nvr.ipAddress
            }
            return null
        }
    }

    private fun getNvr(): DeviceInfo? {
        val nvrs = LkCommand.getNvrs(LkConfig.crc)
        if (nvrs.isEmpty()) {
            return null
        }
        // getNvrs is queried by crc and each result is checked again, so a list without a match
        // returns null.
        nvrs.forEach {
            if (it.crc == LkConfig.crc) {
                return it
            }
        }
        return null
    }

    fun isNvrSelected(): Boolean {
        return isNvrSelected
    }

    fun setNvrSelected(nvrSelected: Boolean) {
        isNvrSelected = nvrSelected
    }

    private fun toNvr(deviceInfo: DeviceInfo) {
        // Ignored while clicks are disabled. It shows the NVR list for that address, asks for its
        // disks (which are only logged) and sets the NVR's record time to the phone's current
        // time.
        if (!mClickAble) {
            return
        }
        isNvrSelected=true
        binding.rxproView.visibility=View.GONE
        setRxProVisible(View.INVISIBLE)
        setRxVisible(View.GONE)
        binding.recyclerNvr.visibility = View.VISIBLE
        binding.rxProTv.isSelected = false
        binding.rxName.isSelected = false
        binding.nvr.isSelected = true
        val ipAddress = deviceInfo.ipAddress
        nvrAdapter.nvrIp = ipAddress
        LkCommand.getDisks(ipAddress) {
            val typeToken = object : TypeToken<List<DiskModel>>() {}
            val list = gson.fromJson<List<DiskModel>>(it.message, typeToken.type)
            list.forEachIndexed { index, diskModel ->
                println("path:${diskModel.path},size:${diskModel.size},used:${diskModel.used}")
            }
        }
        LkCommand.setRecordSystemTime(ipAddress,System.currentTimeMillis()){
            println("setRecordSystemTime:${it.message}")
        }
        binding.nvrTip.visibility=View.VISIBLE
        setAddVideoWallVisible()
    }

    private fun rxOrRxPro(isRx: Boolean) {
        // true shows the RX grid and empties the temporary preview set. false shows the editor for
        // the rxMultiviewArr entry, which addRxPro stores before making rxProTv visible; it also
        // requests that entry's info and shows the spinner until playinfoObserver hides it. Both
        // branches leave NVR mode.
        isNvrSelected=false
        if (isRx) {
            previewHelper.setTempDevices(mutableSetOf())
            rxproAdapter.cancelSelect()
            binding.rxproView.visibility = View.GONE

            setRxProVisible(View.INVISIBLE)
            setRxVisible(View.VISIBLE)
            PlayerLiveData.get().refreshAll()
        } else {
            setRxVisible(View.GONE)
            binding.rxproView.visibility = View.VISIBLE
            setRxProVisible(View.VISIBLE)
            binding.rxproView.touchAble()
            binding.rxproView.setSender(MultiviewLiveData.get().getClient(rxMultiviewArr[0].ipAddress))
            binding.rxproView.setPixels(rxMultiviewArr[0].windowWidth, rxMultiviewArr[0].windowHeight)
            binding.rxproView.setDeviceInfo_2(rxMultiviewArr[0])
            binding.rxproView.deviceInfo?.macStr?.let {
                MultiviewLiveData.getDeviceInfoFromRxPro(it)
            }
            binding.progress.visibility = View.VISIBLE

        }
        binding.rxProTv.isSelected = !isRx
        binding.rxName.isSelected = isRx
        binding.nvr.isSelected = false
        binding.recyclerNvr.visibility = View.GONE
        binding.nvrTip.visibility=View.GONE
        setLayoutSelect()
        setAddVideoWallVisible()
    }

    private fun toMultiview(deviceInfo: DeviceInfo) {
        // Opened from the multiview bar. It points rxproView at the chosen device, starts touch
        // handling afresh and asks for the window layout. The add video wall button is hidden here
        // directly, without setAddVideoWallVisible.
        isNvrSelected=false
        setRxVisible(View.GONE)
        binding.rxName.isSelected = false
        binding.rxproView.visibility = View.VISIBLE
        setRxProVisible(View.VISIBLE)
        binding.rxproView.touchAble()
        binding.rxproView.setSender(MultiviewLiveData.get().getClient(deviceInfo.ipAddress))
        binding.rxproView.setDeviceInfo_2(deviceInfo)
        deviceInfo.macStr
        binding.rxproView.setTouchBegin(false)
        binding.rxproView.getPlayInfos {

        }
        binding.recyclerNvr.visibility = View.GONE
        binding.nvrTip.visibility=View.GONE
        binding.addVideoWall.visibility=View.GONE
    }

    private fun setRxProVisible(visibility: Int) {
        binding.fullSreen.visibility = visibility
        // The nine-window layout is only offered when more than four windows are supported
        if(multiviewMax>4){
            binding.nine.visibility = visibility
        }else{
            binding.nine.visibility = View.GONE
        }

        binding.fullSreen4.visibility = visibility
        // The volume bar and icon follow the same visibility as the layout buttons.
        binding.seekBar.visibility = visibility
        binding.volIv.visibility = visibility
    }

    private fun setRxVisible(visiblity: Int) {
        binding.recycler.visibility = visiblity
    }

    fun getMultiviewMax():Int{
        return multiviewMax
    }

    fun setMultiviewMax(multiviewMax:Int){
        this.multiviewMax=multiviewMax
    }

    private fun setLayoutSelect(){

        // With fewer than nine windows allowed, the nine button is hidden and only two states
        // exist: fullSreen4 for a span count of 2 or more, fullSreen otherwise. Example:
        // multiviewMax 4 with span 2 selects fullSreen4.
        if(multiviewMax<9){
            viewArr[3].visibility = View.GONE
            if(binding.rxproView.spanCount>=2){
                viewArr[2].isSelected = true
                viewArr[0].isSelected = false
            }else{
                viewArr[2].isSelected = false
                viewArr[0].isSelected = true
            }
        }else{
            viewArr.forEachIndexed { index, view ->
                view.isSelected=(binding.rxproView.spanCount==index)
            }
        }
    }

    fun getResumed():Boolean{
        return resumed
    }

    fun setResumed(resumed:Boolean){
        this.resumed=resumed
    }

    fun getFirstResume():Boolean{
        return firstResume
    }

    fun setFirstResume(resumed:Boolean){
        this.firstResume=resumed
    }

    override fun onResume() {
        super.onResume()
        println("matrix life onresume")
        // When the stored showIrMain flag is true, everything is released and ProcessPhoenix
        // restarts the process; nothing below runs.
        if(MMKV.defaultMMKV().getBoolean("showIrMain",false)){
            release()
            println("matrix showIrMain")
            ProcessPhoenix.triggerRebirth(this)
            return
        }
        // When more than three minutes have passed since the onStop stamp, the stamp is cleared
        // and the process restarts.
        if(needReboot()){
            println("matrix Reboot")
            clearLockTime()
            ProcessPhoenix.triggerRebirth(this)
            return
        }
        // onStop stopped both receivers; each one is started again only when it is not running.
        if (!dataReceiverUdp.isRun) {
            dataReceiverUdp.start()
        }
        if (!audioReceiverUdp.isRun) {
            audioReceiverUdp.start(5028)
        }
        setAddVideoWallVisible()
        dbSyncUtil.checkDbVersion()
        stopTime=0
        clearLockTime()
        // resumed must be true before refresh and startScan, because addDevice drops devices while
        // it is false. firstResume turns true only after refresh, so the first resume skips the
        // rebuild and later resumes rebuild from DeviceControl.deviceMap.
        setResumed(true)
        refresh()
        firstResume=true
        startScan()

        // A multiview or NVR that was selected before the pause is opened again.
        val selectDevice = rxproAdapter.selectDevice
        if (selectDevice!=null) {
            if (selectDevice.isRxPro){
                previewHelper.setTempDevices(binding.rxproView.getGroupIds())
                toMultiview(rxproAdapter.selectDevice!!)
            }else{
                toNvr(selectDevice)
            }
        }
        dbSyncUtil.start()
    }

    private fun getLockTime():Long{
        return MMKV.defaultMMKV().getLong("LockTime",0L)
    }

    private fun setLockTime(){
        MMKV.defaultMMKV().putLong("LockTime",System.currentTimeMillis())
    }

    private fun clearLockTime(){
        MMKV.defaultMMKV().putLong("LockTime",0)
    }

    // A lock older than three minutes requires a restart
    private fun needReboot():Boolean{
        val lockTime = getLockTime()
        if(lockTime==0L){
            return false
        }
        // Example: a stamp written at onStop with a resume 200000 ms later gives true. A stored 0
        // means no stamp.
        return System.currentTimeMillis()-lockTime>1000*60*3
    }

    override fun onPause() {
        super.onPause()
        println("matrix life onpause")
        // With resumed false, addDevice ignores scans until onResume. Audio stops, and cached
        // screenshots, views and image callbacks are cleared.
        resumed = false

        binding.iv.visibility = View.INVISIBLE
        PlayerLiveData.get().stopAllAudio()
        PlayerLiveData.get().clearScreenShots()
        PlayerLiveData.get().clearViews()
        PlayerLiveData.get().clearImageCallback()
    }

    private fun clearData() {
        // DeviceControl refreshes here only after the first resume.
        if (firstResume) {
            DeviceControl.get().refresh()
        }
        // Players and all lists are emptied and deviceControl.i is reset to 0.
        releaseAllPlayer()
        deviceControl.i=0
        txDeviceArr.clear()
        rxDeviceArr.clear()
        rxproAdapter.clearData()
        
        // 添加多屏器作为矩阵中的单个设备
        val rxprodeviceInfo = MultiviewLiveData.get().getDeviceInfo("")
        // A multiview known to MultiviewLiveData is registered with DeviceControl and offered to
        // addRxPro. Passing null to addRxPro removes the multiview entry.
        if(rxprodeviceInfo!=null){
            DeviceControl.get().addDevice(rxprodeviceInfo)
        }
        addRxPro(MultiviewLiveData.get().getDeviceInfo(""))
        
        val rxproViewDeviceInfo = binding.rxproView.deviceInfo
        val macStr = rxproViewDeviceInfo?.macStr
        if(macStr!=null){
            MultiviewLiveData.getDeviceInfoFromRxPro(macStr)
        }
        
        Log.e("Matrix", "refresh,txDeviceArr size:" + txDeviceArr.size)
        txAdapter.notifyDataSetChanged()
        rxAdapter.notifyDataSetChanged()
        nvrAdapter.clear()
        val nvrIp = nvrAdapter.nvrIp
        if (binding.nvr.isVisible&&nvrIp!=null&&nvrIp.isNotEmpty()) {
            nvrAdapter.nvrIp = nvrIp
        }
    }

    fun setAddVideoWallVisible() {
        // In NVR mode the button is shown as record history. Otherwise it needs isManager, the
        // highEnd flag and the RX tab.
        if (binding.nvr.isSelected) {
            binding.addVideoWall.visibility = View.VISIBLE
            binding.addVideoWall.text = getString(R.string.recordHistory)
            return
        }
        if (!isManager()) {
            binding.addVideoWall.visibility = View.GONE
            return
        }
        
        if (highEnd && binding.rxName.isSelected && (account.name.isEmpty() || account.isManager())
        ) {
            binding.addVideoWall.text = getString(R.string.AddVideoWall)
            binding.addVideoWall.visibility = View.VISIBLE
        } else {
            binding.addVideoWall.visibility = View.GONE
        }
    }

    fun refresh() {
        // The button state and manager flag update on every call; the list rebuild happens only
        // after the first resume.
        setAddVideoWallVisible()
        rxproAdapter.isManager = isManager()
        
        if (firstResume) {
            // Rebuild from DeviceControl.deviceMap: devices that isRemoveDevice rejects are
            // skipped, type 1 devices are always added, and others are added only when they are
            // not video wall members. Walls from videowallList follow. addDevice still drops
            // everything while resumed is false.
            rxDeviceArr.clear()
            deviceControl.refreshVideoWall()
            for (deviceInfo in DeviceControl.get().deviceMap) {
                val value = deviceInfo.value
                if (isRemoveDevice(value)) {
                    continue
                }
                if (deviceInfo.value.type == 1){
                    addDevice(deviceInfo.value)
                }else if(!deviceInfo.value.isVideoWallChild){
                    addDevice(deviceInfo.value)
                }
            }
            for (videowall in DeviceControl.get().videowallList) {
                addDevice(videowall)
            }
            // Drop tx devices the current account has no access to
            val it = txDeviceArr.iterator()
            while (it.hasNext()){
                val deviceInfo = it.next()
                if(!deviceControl.containsAcount(account,deviceInfo.mac)){
                    if(deviceInfo.surfaceView!=null){
                        binding.root.removeView(deviceInfo.surfaceView)
                    }
                    deviceInfo.release()
                    it.remove()
                }
            }

            txMarchRx()
            // Offers the stored multiview again and asks for its info when one exists.
            addRxPro(MultiviewLiveData.get().getDeviceInfo(""))
            if (rxMultiviewArr.size > 0) {
                MultiviewLiveData.getDeviceInfoFromRxPro(rxMultiviewArr[0].macStr)
            }
        }
    }

    private fun initLastOperationHandler() {
        // Collection runs on the main thread for as long as the activity's lifecycle lasts.
        lifecycleScope.launch(Dispatchers.Main) {
            oHandler.operationFlow.collect { operation -> operation() }
        }
    }

    // Checks every second for timed-out devices and refreshes the lists and views;
    // every tenth tick the local IP is re-read and pinging restarts.
    private fun checkTimeOut() {
        // GlobalScope is not tied to the lifecycle; only isRun, cleared in release, ends this
        // loop. The first pass after 2 s runs the same UI checks as each later tick.
        GlobalScope.launch {
            delay(2000)
            localIp = NetworkUtils.getIPAddress(true)
            if (!isRun) {
                return@launch
            }
            runOnUiThread {
                // Walks backwards, so removeAt(i) shifts only rows already checked: removing index
                // 3 of 5 leaves indexes 0 to 2 as they were.
                for (i in rxDeviceArr.indices.reversed()) {
                    val rx = rxDeviceArr[i]
                    // Type 106 entries are checked with LkCommand.nvrTimeOut. On timeout, NVR mode
                    // is left, the NVR tab is hidden and the row is removed.
                    if (rx.type == 106) {
                        if (LkCommand.nvrTimeOut(rx)) {
                            if (binding.nvr.isSelected) {
                                rxOrRxPro(true)
                            }
                            if (binding.nvr.visibility == View.VISIBLE) {
                                binding.nvr.visibility = View.GONE
                            }
                            removeRecord(rx)
                        }
                        continue
                    }
                    if (deviceControl.isTimeOut(rx)) {
                        // type 20 is only dropped when every entry of its receiver list is empty
                        if (rx.type == 20) {
                            if (rx.rxList != null && !rx.rxList.isNullOrEmpty()) {
                                var finish = true
                                for (b in rx.rxList!!) {
                                    if (b.isNotEmpty()) {
                                        finish = false
                                    }
                                }
                                if (finish) {
                                    rx.timeOut = true
                                    rxDeviceArr.removeAt(i)
                                    rxAdapter.notifyItemRemoved(i)
                                } else {
                                    rxAdapter.notifyItemChanged(i)
                                }
                            } else {
                                rx.timeOut = true
                                rxDeviceArr.removeAt(i)
                                rxAdapter.notifyItemRemoved(i)
                            }
                        } else {
                            rx.timeOut = true
                            val removed = rxDeviceArr.removeAt(i)
                            rxAdapter.notifyItemRemoved(i)
                            irFragment?.let {
                                it.removeDevice(removed)
                            }
                        }
                    } else {
                        rx.highEnd()
                    }
                }
                // A local limit starts at 9 and drops to the smallest limit of any video TX, so
                // limits 4 and 6 give 4. With no video TXs it stays at 9.
                var multiviewMax = 9
                for (i in txDeviceArr.indices.reversed()) {
                    val tx = txDeviceArr[i]
                    if (tx.featVideo()) {
                        multiviewMax =
                            Math.min(multiviewMax, deviceControl.getMultiviewMaxNum(tx))
                    }
                    // A timed-out TX loses its surface and its row. An audio-only TX has its audio
                    // controller stopped; otherwise its video player is removed from playerRoot
                    // and released. RX rows showing its group refresh through notifyItem(-1,
                    // groupId).
                    if (deviceControl.isTimeOut(tx)) {
                        if (tx.surfaceView != null) {
                            binding.playerRoot.removeView(tx.surfaceView)
                        }
                        tx.timeOut = true
                        val removed = txDeviceArr.removeAt(i)
                        if (removed.onlyAudio()) {
                            val controller: PlayControll? =
                                PlayerLiveData.get().removeAudio(removed.groupId)
                            controller?.stop()
                        } else {
                            val controller: PlayControll? =
                                PlayerLiveData.get().removePlayer(removed.groupId)
                            if (controller != null) {
                                binding.playerRoot.removeView(controller.surfaceView)
                                controller.release()
                            }
                        }
                        txAdapter.notifyItemRemoved(i)
                        irFragment?.let {
                            it.removeDevice(removed)
                        }
                        rxAdapter.notifyItem(-1, tx.groupId)
                        if (isNvrSelected) {
                            nvrAdapter.notifyForTxId(tx.groupId)
                        }
                    } else {
                        // While the NVR list is shown, a live TX copies a changed state from
                        // DeviceControl's record and refreshes its NVR row.
                        tx.highEnd()
                        if (isNvrSelected) {
                            val state = deviceControl.getTxDevice(tx.groupId)?.state
                            if (state != null && state != tx.state) {
                                tx.state = state
                                nvrAdapter.notifyForTxId(tx.groupId)
                            }
                        }
                    }
                }
                setMultiviewMax(multiviewMax)
                binding.rxproView.setMaxView(multiviewMax)
                // Multiviews in the bar count as high-end as well.
                val deviceHighEnd = deviceControl.isHighEnd()
                val isHigh = rxproAdapter.deviceList.isNotEmpty() || deviceHighEnd
                hideSystemUi()
                refreshMultiview()
                setHighendVisible(isHigh)
            }
            delay(1000)
            var index = 0
            while (true) {
                ++index
                if (index % 2 == 0) {
                    val visibleTx = getVisibleTx()
                    if (visibleTx.isNotEmpty() && txDeviceArr.isEmpty()) previewHelper.setVisibleTx(
                        visibleTx
                    )
                }
                // Every tenth tick the IP is read again and a change reloads through wifiChanged.
                // index then goes back to 0, so it never grows past 10.
                if (index % 10 == 0) {
                    val ipAddress = NetworkUtils.getIPAddress(true)
                    println("ipAddress:$ipAddress,${localIp}")
                    if (localIp != ipAddress) {
                        wifiChanged(ipAddress)
                    }
                    localIp = ipAddress
                    pingUtils.start(localIp)
                    index = 0
                }
                // isRun is read after the network checks, so one more IP read and ping can run
                // after release.
                if (!isRun) {
                    break
                }
                runOnUiThread {
                    for (i in rxDeviceArr.indices.reversed()) {
                        val rx = rxDeviceArr[i]
                        if (rx.type == 106) {
                            if (LkCommand.nvrTimeOut(rx)) {
                                if (binding.nvr.isSelected) {
                                    rxOrRxPro(true)
                                }
                                if (binding.nvr.visibility == View.VISIBLE) {
                                    binding.nvr.visibility = View.GONE
                                }
                                removeRecord(rx)
                            }
                            continue
                        }
                        if (deviceControl.isTimeOut(rx)) {
                            // type 20 is only dropped when every entry of its receiver list is empty
                            if (rx.type == 20) {
                                if (rx.rxList != null && !rx.rxList.isNullOrEmpty()) {
                                    var finish = true
                                    for (b in rx.rxList!!) {
                                        if (b.isNotEmpty()) {
                                            finish = false
                                        }
                                    }
                                    if (finish) {
                                        rx.timeOut = true
                                        rxDeviceArr.removeAt(i)
                                        rxAdapter.notifyItemRemoved(i)
                                    } else {
                                        rxAdapter.notifyItemChanged(i)
                                    }
                                } else {
                                    rx.timeOut = true
                                    rxDeviceArr.removeAt(i)
                                    rxAdapter.notifyItemRemoved(i)
                                }
                            } else {
                                rx.timeOut = true
                                val removed = rxDeviceArr.removeAt(i)
                                rxAdapter.notifyItemRemoved(i)
                                irFragment?.let {
                                    it.removeDevice(removed)
                                }
                            }
                        } else {
                            rx.highEnd()
                        }
                    }
                    var multiviewMax = 9
                    for (i in txDeviceArr.indices.reversed()) {
                        val tx = txDeviceArr[i]
                        if (tx.featVideo()) {
                            multiviewMax =
                                Math.min(multiviewMax, deviceControl.getMultiviewMaxNum(tx))
                        }
                        if (deviceControl.isTimeOut(tx)) {

                            if (tx.surfaceView != null) {
                                binding.playerRoot.removeView(tx.surfaceView)
                            }

                            tx.timeOut = true
                            val removed = txDeviceArr.removeAt(i)
                            if (removed.onlyAudio()) {
                                val controller: PlayControll? =
                                    PlayerLiveData.get().removeAudio(removed.groupId)
                                controller?.stop()
                            } else {
                                val controller: PlayControll? =
                                    PlayerLiveData.get().removePlayer(removed.groupId)
                                controller?.let {
                                    binding.playerRoot.removeView(controller.surfaceView)
                                    controller.release()
                                }
                            }
                            txAdapter.notifyItemRemoved(i)
                            irFragment?.let {
                                it.removeDevice(removed)
                            }

                            rxAdapter.notifyItem(-1, tx.groupId)

                            if (isNvrSelected) {
                                nvrAdapter.notifyForTxId(tx.groupId)
                            }
                        } else {
                            tx.highEnd()
                            if (isNvrSelected) {
                                val state = deviceControl.getTxDevice(tx.groupId)?.state
                                if (state != null && state != tx.state) {
                                    tx.state = state
                                    nvrAdapter.notifyForTxId(tx.groupId)
                                }
                            }
                        }
                    }
                    setMultiviewMax(multiviewMax)
                    binding.rxproView.setMaxView(multiviewMax)
                    val deviceHighEnd = deviceControl.isHighEnd()
                    val isHigh = rxproAdapter.deviceList.isNotEmpty() || deviceHighEnd
                    hideSystemUi()
                    refreshMultiview()
                    setHighendVisible(isHigh)
                }
                delay(1000)
            }
        }
    }

    fun setHighendVisible(isHigh: Boolean) {
        // The high-end group shows when a control device exists, the account crc is set or isHigh
        // is true, and only while no video wall, guide, IR or policy fragment is open.
        // setAddVideoWallVisible here still reads the previous highEnd, which takes isHigh only at
        // the end.
        if ((deviceControl.hasControlDevice() || account.crc != 0 || isHigh) && videoWallFragment == null && guideFragment == null && irFragment == null && policyFragment == null) {
            binding.highGroup.visibility = View.VISIBLE
            if (account.name.isEmpty()) {
                binding.user.visibility = View.GONE
            }
            setAddVideoWallVisible()
        } else {
            binding.highGroup.visibility = View.GONE
            binding.addVideoWall.visibility = View.GONE
        }
        // In the multiview editor, a limit of 4 or less hides the nine button.
        if (binding.rxproView.visibility == View.VISIBLE) {
            if (multiviewMax <= 4) {
                binding.nine.visibility = View.GONE
                if (binding.rxproView.spanCount >= 2) {
                    binding.fullSreen4.isSelected = true
                    binding.nine.isSelected = true
                }
            } else {
                binding.nine.visibility = View.VISIBLE
            }
        }
        highEnd = isHigh
    }

    private fun refreshMultiview() {
        // NVRs are appended to the multiview list, so the bar shows both. In NVR mode, when the
        // device equal to the selection reports a different updateTime, its recording TXs are
        // reloaded and it becomes the new selection.
        val nvrs = LkCommand.getNvrs(LkConfig.crc)
        val multiviews = LkCommand.getMultiviews()
        multiviews.addAll(nvrs!!)
        if (isNvrSelected) {
            for (info in multiviews) {
                info.updateTime
                if (info == rxproAdapter.selectDevice) {
                    val selectDevice = rxproAdapter.selectDevice
                    if (selectDevice != null && info.updateTime == selectDevice.updateTime) {
                        continue
                    }
                    nvrAdapter.getRecordingTx()
                    rxproAdapter.selectDevice = info
                    break
                }
            }
        }
        rxproAdapter.setDevice(multiviews!!)
    }

    private fun wifiChanged(ipAddress: String) {
        // clearData runs on the UI thread. With a nonempty new address, both receivers are
        // stopped, started again 1000 ms later, and broadcast is set again on the client.
        runOnUiThread { clearData() }
        if (ipAddress.isNotEmpty()) {
            GlobalScope.launch {
                deviceControl.refresh()
                dataReceiverUdp.stop()
                audioReceiverUdp.stop()
                // give the receiver time to release its socket before restarting
                delay(1000)
                dataReceiverUdp.start()
                audioReceiverUdp.start(5028)
                udpClient.setBroadcast()
            }
        }
    }

    private fun isRemoveDevice(device: DeviceInfo): Boolean {
        // Type 20 devices are always kept, and a device with crc 0 is kept while LkConfig.crc is
        // also 0. Otherwise the account must contain the device.
        if (device.type == 20) return false
        if (LkConfig.crc == 0 && device.crc == 0) return false
        return !deviceControl.containsAcount(account, device)
    }

    fun getTxNameForId(groupId:Int):String{
        // Only matrix TXs are searched. The result is "" when none has the group id, so
        // getDeviceId shows empty parentheses.
        for (txInfo in txDeviceArr) {
            if(txInfo.isMatrixTx){
                if(txInfo.groupId == groupId){
                    return txInfo.name
                }
            }
        }
        return ""
    }

    fun setAdapterView(holder: MyHolder, deviceInfo: DeviceInfo) {
        // Binds both TX and RX rows. Rows are recycled, so each check sets the view state in both
        // of its branches.
        holder.isAudio = !deviceInfo.featVideo()
        holder.info.text = getDeviceName(deviceInfo)

        if (deviceInfo.isVideoDevice() && deviceInfo.featVideo()){
                holder.surfaceView.video = true
                holder.surfaceView.setImageResource(R.color.transparent)
                holder.surfaceView.setBackgroundColor(Color.BLACK)
                holder.surfaceView.groupId = deviceInfo.groupId
        } else {
            holder.surfaceView.groupId = -1
            holder.surfaceView.setPlayer(null)
        }
        holder.audio.visibility = View.GONE

        // Users who are not logged in and managers may edit.
        var canEdit = account.name.isEmpty()||account.isManager()
        holder.surfaceView.setTimeOut(deviceInfo.timeOut)

        // A type 20 row draws its member grid from rxList.
        if (deviceInfo.type == 20) {
            println("adapter video wall name:${deviceInfo.name}")
            holder.grid.visibility = View.VISIBLE
            holder.grid.row = deviceInfo.column
            holder.grid.colum = deviceInfo.raw
            holder.grid.rxList = deviceInfo.rxList!!
        } else {
            holder.grid.visibility = View.INVISIBLE
        }
        holder.groupId = deviceInfo.groupId

        // Control-only devices and multiviews show a control icon instead of video.
        if (deviceInfo.onlyControl() || deviceInfo.isRxPro) {
            holder.surfaceView.video = false
            holder.surfaceView.setBackgroundColor(getColor(R.color.play_back_audio))
            holder.surfaceView.setImageResource(R.mipmap.control_icon)
            holder.surfaceView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            holder.surfaceView.setOnClickListener {
                if (mClickAble) {

                }
            }
        } else {
            when {
                deviceInfo.onlyAudio() -> {
                    holder.surfaceView.video = false
                    holder.surfaceView.setBackgroundResource(R.mipmap.audio_04)
                    holder.audio.visibility = View.VISIBLE
                    if (deviceInfo.audioIsPlay) {
                        holder.audio.setImageResource(R.drawable.anim_audio)
                        (holder.audio.drawable as AnimationDrawable).start()
                    } else {
                        holder.audio.setImageResource(R.mipmap.audio_start)
                    }
                    // Audio toggle, ignored while the edit panel is open. All audio stops first. A
                    // row that was playing closes the preview of its group. Otherwise the play
                    // flags of other rows are cleared and the first audio-capable TX of the row's
                    // group plays; when there is none, a toast is shown.
                    holder.audio.setOnClickListener {
                        if (mClickAble) {
                            if (holder.infoC.visibility == View.VISIBLE) return@setOnClickListener
                            playerLiveData.stopAllAudio()
                            if (deviceInfo.audioIsPlay) {
                                holder.audio.setImageResource(R.mipmap.audio_start)
                                // the TX of the row's group, whose audio was started
                                deviceControl.closePreview(deviceInfo.groupId)
                                deviceInfo.audioIsPlay = false
                                return@setOnClickListener
                            }
                            clearAudioStatus()
                            for (txInfo in txDeviceArr) {
                                if (txInfo.groupId == deviceInfo.groupId && txInfo.featAudio()) {
                                    holder.audio.setImageResource(R.drawable.anim_audio)
                                    (holder.audio.drawable as AnimationDrawable).start()
                                    playerLiveData.playAudio(txInfo, null)
                                    deviceInfo.audioIsPlay = true
                                    return@setOnClickListener
                                }
                            }
                            Toast.makeText(this, getString(R.string.notFoundtx), Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                    holder.surfaceView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                }
                deviceInfo.featVideo() -> {
                    holder.audio.visibility = View.GONE
                }
            }
        }

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL

        holder.note.text = getDeviceId(deviceInfo)

        if (deviceInfo.type == 20) {
            holder.control.visibility = if (LkConfig.crc == 0 || account.isManager()) View.VISIBLE
            else View.GONE
        } else {
            holder.control.visibility = View.GONE
        }

        if ( deviceInfo.type == 0 && deviceInfo.featImKvm()) {
            holder.kvm.visibility = View.VISIBLE
            holder.kvm.setOnClickListener {
                // KVM status 0 binds and 1 unbinds; any other value shows the not-found toast.
                when (deviceControl.getKvmStatus(deviceInfo)) {
                    0 -> {
                        deviceControl.rxBindKvm(deviceInfo, 1)
                        holder.kvm.setBackgroundResource(R.drawable.back_set)
                    }
                    1 -> {
                        deviceControl.rxBindKvm(deviceInfo, 0)
                        holder.kvm.setBackgroundResource(R.drawable.back_kvm_unselect)
                    }
                    else ->  Toast.makeText(this, "Not found kvm tx.", Toast.LENGTH_SHORT).show()
                }
            }
            if(deviceControl.getKvmStatus(deviceInfo) == 1) holder.kvm.setBackgroundResource(R.drawable.back_set)
            else holder.kvm.setBackgroundResource(R.drawable.back_kvm_unselect)

        } else {
            holder.kvm.visibility = View.GONE
        }

        holder.control.setOnClickListener {
            if (mClickAble) {
                 if (LkConfig.crc == 0 || account.isManager()){
                     if (deviceInfo.type == 20) {
                         toVideoWall(deviceInfo.uid.toInt())
                     }
                 }
            }
        }
        holder.close.setOnClickListener {
            if (mClickAble.not()) return@setOnClickListener
            holder.infoC.visibility = View.INVISIBLE
            deviceInfo.visible = View.VISIBLE
            hideKeyBoard()
        }

        holder.save.setOnClickListener {
            if (mClickAble.not()) return@setOnClickListener
            if (canEdit) {
                // saveInfo returns an error text; an empty text means the input passed its checks.
                var name = holder.etName.text.toString().trim()
                var id = holder.etId.text.toString()
                var ip = holder.etIp.text.toString()
                val isDhcp = holder.dhcp.isChecked

                val msg = saveInfo(name, id, ip, isDhcp, deviceInfo, this)
                if (msg.isNotEmpty()) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                var isChange = false
                val originIp = deviceInfo.ipAddress
                val byteAddr = IpUtil.toByteArr(ip)
                // isChange is set when the IP bytes really differ or the DHCP box changed, as
                // updateDeviceSettings compares them. saveDeviceInfo receives it together with the
                // old address.
                if (deviceInfo.ip.contentEquals(byteAddr).not()) {
                    deviceInfo.ip = byteAddr
                    isChange = true
                }
                if (isDhcp != (deviceInfo.dhcp_mode == 1)) {
                    deviceInfo.dhcp_mode = if (isDhcp) 1 else 0
                    isChange = true
                }
                deviceInfo.ipAddr = ""
                deviceInfo.name = name
                deviceInfo.setTime = System.currentTimeMillis()
                // When a TX's group id changes, audio on the old group stops, RX rows on the old
                // or new group refresh, and the player moves from the old key to the new one and
                // plays again.
                if(deviceInfo.isTx && deviceInfo.groupId!=id.toInt()){
                    PlayerLiveData.get().stopAudio(deviceInfo.groupId)
                    val originId = deviceInfo.groupId
                    deviceInfo.setGroup(id.toInt())
                    //change device group update rx ui
                    if(originId!=id.toInt()){
                        for (index in rxDeviceArr.indices) {
                            if (rxDeviceArr[index].groupId == originId) {
                                rxAdapter.notifyItemChanged(index)
                            }else if(rxDeviceArr[index].groupId == id.toInt()){
                                rxAdapter.notifyItemChanged(index)
                            }
                        }
                        rxAdapter.notifyItem(-1,originId)
                        PlayerLiveData.get().removePlayer(originId)?.let {
                            it.clearImages()
                            it.clearImageCallback()
                            it.play(deviceInfo)
                            PlayerLiveData.get().addPlayer(deviceInfo.groupId,it)
                        }
                    }
                    binding.rxproView.setPlayer(deviceInfo)

                    txAdapter.notifyItemChanged(holder.layoutPosition)
                }
                if(deviceInfo.isRxPro){
                    binding.rxProTv.text = name
                }
                // saveDeviceInfo runs off the main thread, and the row name is updated once it
                // returns.
                GlobalScope.launch {
                    deviceControl.saveDeviceInfo(deviceInfo, name, id.toInt(), isChange, ip, originIp)
                    runOnUiThread {
                        holder.info.text = getDeviceName(deviceInfo)
                    }
                }
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.adminOnly),
                    Toast.LENGTH_SHORT
                ).show()
            }
            // The panel closes and the keyboard hides for every user, including those who only got
            // the admin-only toast.
            holder.infoC.visibility = View.INVISIBLE
            if(deviceInfo.isTx){
                rxAdapter.notifyItem(deviceInfo.groupId,-1)
                if(isNvrSelected){
                    nvrAdapter.notifyTxChanged(deviceInfo)
                }
            }
            deviceInfo.visible = View.VISIBLE
            hideKeyBoard()
        }

        if (deviceInfo.type != 20) {
            holder.info.setOnClickListener {
                var owner = getString(R.string.Unknow)
                // The edit panel opens editable for editors or for devices with light 1, read-only
                // otherwise. When no name is logged in and isManager holds, the device password is
                // also downloaded.
                if(deviceInfo.highEndPro()) owner = deviceControl.getNickName(deviceInfo)
                if(deviceInfo.light==1) owner += " (offline)"
                println("onClick uid:${deviceInfo.uid}")
                when {
                    canEdit || deviceInfo.light==1 -> {
                        onAdapterItemClick(holder, deviceInfo, true)
                        account?.let {
                            if (it.name.isEmpty() && it.isManager()) {
                                GlobalScope.launch {
                                    deviceControl.downloadPassword(deviceInfo, true)
                                }
                            }

                        }

                    }
                    else -> onAdapterItemClick(holder, deviceInfo, false)
                }
            }
        } else {
            holder.info.setOnClickListener {
                if (mClickAble) {
                }
            }
        }

        // visible 2 marks an open panel, so a recycled row reopens it when it is bound again.
        if (deviceInfo.visible == 2) {
            holder.editDeviceView.setDeviceInfo(holder, deviceInfo, canEdit)
            holder.infoC.visibility = View.VISIBLE
        } else {
            holder.infoC.visibility = View.INVISIBLE
        }

        holder.editDeviceView.bind(holder,deviceInfo)

        if (deviceInfo.type == 20){
            holder.frature.text = getString(R.string.VideoWall)
            holder.frature.visibility = View.VISIBLE
            holder.orient.visibility = View.GONE
        }else if(deviceInfo.featVideo() && deviceInfo.type == 0 && deviceInfo.highEnd() ){
            holder.orient.visibility = View.VISIBLE
            holder.frature.visibility = View.INVISIBLE
            // Only high-end type 0 video devices show the orientation button; choosing a different
            // value sends it through setVideoWall.
            holder.orient.text = orientation[deviceInfo.orientation%4]
            holder.orient.setOnClickListener { OrientDialog(this,deviceInfo){
                if(it!=deviceInfo.orientation)
                    DeviceControl.get().setVideoWall(deviceInfo,it)
            }.build() }
        } else{
            holder.frature.text = ""
            holder.frature.visibility = View.INVISIBLE
            holder.orient.visibility = View.GONE
        }

        if (deviceInfo.isVideoDevice()) {
            // Video devices register the row's callback so preview images reach it.
            PlayerLiveData.get().addImageCallback(holder.callback)
        }

        holder.isShort = deviceInfo.previewIsShort()
        holder.itemView.setOnTouchListener(holder.onTouchListener)

        if(deviceInfo.featVideo()){
            val playControll = PlayerLiveData.get().getPlayer(deviceInfo.groupId)
            if(playControll!=null){
                // A successful screenshot becomes the row background until the video draws.
                if(playControll.screenShotSucc){
                    holder.surfaceView.background = BitmapDrawable(Bitmap.createBitmap(playControll.bitmap))
                }
            }
        }
    }

    // Shows the edit panel of a device item and marks the item as expanded
    private fun onAdapterItemClick(holder: MyHolder, info: DeviceInfo, canEdit: Boolean) {
        // Opens the panel and marks the device with visible 2, which setAdapterView reads to
        // reopen it on rebind. The close and save buttons set visible back to View.VISIBLE.
        if (!mClickAble) return
        holder.infoC.visibility = View.VISIBLE
        holder.editDeviceView.setDeviceInfo(holder, info, canEdit)
        if (holder.infoC.visibility == View.VISIBLE) {
            info.visible = 2
            return
        }
        info.visible = 0
    }

    fun isManager(): Boolean {
        // An empty name, meaning no login, counts as manager; toManagerDevice instead demands a
        // named manager.
        return account.name.isEmpty() || account.isManager()
    }

    fun getDeviceName(deviceInfo: DeviceInfo): String {
        // Type 20 and type 10 rows show their plain name. A matrix RX of type 0 shows its ID
        // padded to two digits: ID 7 named Room gives "RX ID:07 (Room)" and ID 12 gives "RX ID:12
        // (Room)".
        if (deviceInfo.type == 20 || deviceInfo.type == 10) {
            return deviceInfo.name
        }
        if (deviceInfo.isMatrix && deviceInfo.type == 0) {
            if (deviceInfo.deviceId < 10) {
                return "RX ID:0" + deviceInfo.deviceId + " (" + deviceInfo.name + ")"
            } else {
                return "RX ID:" + deviceInfo.deviceId + " (" + deviceInfo.name + ")"
            }
        }
        return deviceInfo.name
    }

    /**
     * Read from MultiviewLiveData on every access.
     */
    internal val udpClient: UdpSocketClient get() = MultiviewLiveData.get().udpUtil

    /**
     * 获取设备群组
     */
    fun getDeviceId(deviceInfo: DeviceInfo): String {
        // A matrix RX shows its source TX: group 3 fed by TX "Cam" gives the from string followed
        // by " TX ID:03 (Cam)". Type 20 and type 10 get "", and others get idStr.
        if (deviceInfo.type == 20 || deviceInfo.type == 10) {
            return ""
        }
        if (deviceInfo.isMatrix && deviceInfo.type == 0) {
            val groupId = deviceInfo.groupId
            val deviceName = getTxNameForId(groupId)
            if (deviceInfo.groupId < 10) {
                return getString(R.string.from) + " TX ID:" + "0" + deviceInfo.groupId + " (" + deviceName + ")"
            } else {
                return getString(R.string.from) + " TX ID:" + deviceInfo.groupId + " (" + deviceName + ")"
            }
        }
        return deviceInfo.idStr

    }

    fun txMarchRx() {
        // Only logs matching pairs, then redraws both lists.
        txDeviceArr.forEach { txDeviceInfo ->
            if (!txDeviceInfo.isMatrixTx) return@forEach
            rxDeviceArr.forEach { rxDeviceInfo ->
                if (rxDeviceInfo.groupId == txDeviceInfo.groupId) {
                    val str = "matrix: rx${rxDeviceInfo.deviceId},${rxDeviceInfo.groupId},${txDeviceInfo.groupId} "
                    println(str)
                }
            }
        }
        rxAdapter.notifyDataSetChanged()
        txAdapter.notifyDataSetChanged()
    }

    fun toManagerDevice() {
        // Reads the account from DataCenter again rather than using the field.
        val acount = DataCenter().acount
        if (acount.name.isEmpty() || !acount.isManager()) {
            Toast.makeText(this, getString(R.string.adminOnly), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, AccountActvity::class.java)
        intent.putExtra("device", true)
        luancher.launch(intent)
    }

    private fun showKeyLockDialog() {
        if (lockDeviceUtil.isShowLockDialog == 0) {
            val view = View.inflate(this, R.layout.dialog_lock, null)
            val dialog = AlertDialog.Builder(this).setView(view).create()
            dialog.setCancelable(false)
            val check = view.findViewById<ImageView>(R.id.check)
            val warn = view.findViewById<TextView>(R.id.warn)
            val warnIv = view.findViewById<View>(R.id.warnIv)
            val root = view.findViewById<View>(R.id.root)
            check.setOnClickListener {
                lockDeviceUtil.islock = !lockDeviceUtil.islock
                if (lockDeviceUtil.islock) {
                    check.setImageResource(R.mipmap.lock_check)
                    warn.animation = null
                    warn.visibility = View.GONE
                    warnIv.visibility = View.GONE
                } else {
                    check.setImageResource(R.color.transparent)
                    warn.visibility = View.VISIBLE
                    warnIv.visibility = View.VISIBLE
                    warn.animation = AnimUtil.shakeAnimation(3)
                }
            }
            view.findViewById<View>(R.id.confirm).setOnClickListener {
                // startScan returns at once while isShowLockDialog is 0, so the scan starts here
                // only if setAutoLock changes that result.
                lockDeviceUtil.setAutoLock()
                dialog.dismiss()
                startScan()
            }
            showDialog(dialog)
            // 70% of the display width, 1344 px at 1920, with 57 px of padding on each side.
            val width = windowWidth * 0.7
            val padding = (windowWidth * 0.03).toInt()
            root.setPadding(padding, padding, padding, padding)
            dialog.window?.let { window ->
                val attrs = window.attributes
                attrs.width = width.toInt()
                window.attributes = attrs
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    private fun clearAudioStatus() {
        // Clears the play flag on audio-only rows that are playing and redraws them by MAC.
        txDeviceArr.forEach { txDeviceInfo ->
            if (txDeviceInfo.onlyAudio() && txDeviceInfo.audioIsPlay == true) {
                txDeviceInfo.audioIsPlay = false
                txAdapter.notifyItem(txDeviceInfo.mac)
            }
        }
        rxDeviceArr.forEach { rxDeviceInfo ->
            if (rxDeviceInfo.onlyAudio() && rxDeviceInfo.audioIsPlay == true) {
                rxDeviceInfo.audioIsPlay = false
                rxAdapter.notifyItem(rxDeviceInfo.mac)
            }
        }
    }

    private fun deviceKeyDialog() {
        // Lists high-end video TXs first. Next come type 0 high-end video devices seen within 4000
        // ms and visible to the account, sorted by deviceId. Multiviews from the bar come last.
        val view = View.inflate(this, R.layout.dialog_device_key_manager, null)
        val recyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val data = mutableListOf<DeviceInfo>()
        txDeviceArr.forEach {
            if (it.highEnd() && it.featVideo()) data.add(it)
        }
        val dialogWidth = 0.7
        val width = (LkConfig.windowWidth * dialogWidth).toInt()
        println("deviceKeyDialog width:$width")
        val sortData: MutableList<DeviceInfo> = mutableListOf()
        deviceControl.deviceMap.values.forEach {
            if (it.type == 0 && System.currentTimeMillis() - it.scanTime <= 4000) {
                if (deviceControl.containsAcount(account, it)) {
                    if (it.highEnd() && it.featVideo()) {
                        sortData.add(it)
                    }
                }
            }
        }
        sortData.sortBy { it.deviceId }
        data.addAll(sortData)
        data.addAll(rxproAdapter.deviceList)
        val deviceKeyMangerAdapter = DeviceKeyMangerAdapter(data, this) { }
        deviceKeyMangerAdapter.height = (49 * density).toInt()
        recyclerView.adapter = deviceKeyMangerAdapter

        val dialog = AlertDialog.Builder(this).setView(view).create()
        showDialog(dialog)

        val itemHeight = 50f
        val titleHeight = 130f
        // Height is 50 dp per row plus 130 dp, capped at 80% of the window: 5 rows at density 2
        // give 760 px, under 864.
        val dialogHeight = (data.size * itemHeight * density).toInt() + (titleHeight * density).toInt()
        val height = (windowHeight * 0.8).toInt().coerceAtMost(dialogHeight)
        dialog.window?.let {
            val attributes = it.attributes
            attributes.width = width
            attributes.height = height
            it.attributes = attributes
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun kvmDialog() {
        val view = View.inflate(this, R.layout.dialog_kvm, null)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val data = mutableListOf<DeviceInfo>()
        txDeviceArr.forEach {
            // Each KVM TX is added and asked for its KVM function while the list is built.
            if (it.featImKvm()) {
                data.add(it)
                deviceControl.getTxKvmFunction(it)
            }
        }
        val dialogWidth = 0.6
        val width = (LkConfig.windowWidth * dialogWidth).toInt()
        println("kvmDialog width:$width")

        val deviceKvmAdapter = DeviceKvmAdapter(data, this) { }
        deviceKvmAdapter.height = (49 * density).toInt()
        recyclerView.adapter = deviceKvmAdapter
        val dialog = AlertDialog.Builder(this).setView(view).create()
        showDialog(dialog)
        val itemHeight = 50f
        val titleHeight = 250f
        // Same height rule as deviceKeyDialog with a 250 dp title: 3 rows at density 2 give 800
        // px.
        val dialogHeight = (data.size * itemHeight * density).toInt() + (titleHeight * density).toInt()
        val height = (windowHeight * 0.8).toInt().coerceAtMost(dialogHeight)
        dialog.window?.let {
            val attributes = it.attributes
            attributes.width = width
            attributes.height = height
            it.attributes = attributes
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun modeDialog(rxMode: RxMode?, uid: Int) {
        val view = View.inflate(this, R.layout.dialog_edit, null)
        val editText = view.findViewById<EditText>(R.id.et)
        if (rxMode != null) {
            editText.setText(rxMode.groupName)
        }
        // Example: a multiview uid of 10000003 gives myuid 3 and is saved as 10000004, while an RX
        // uid of 5 gives 6. The first mode, from uid 0, gets 1.
        val myuid = uid % 10000000
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            val name = editText.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.NameIsEmpty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (binding.rxproView.visibility == View.VISIBLE) {
                val rx2Tx = Rx2Tx()
                rx2Tx.groupName = name
                rx2Tx.groupUid = myuid + 1
                rx2Tx.groupUid += 10000000
                // txId and rxId hold the multiview width and height, which modePop reads back for
                // scaling. The window list is stored in MMKV as JSON under the uid.
                val plyainfos = binding.rxproView.plyainfos
                val rxProWidth = binding.rxproView.rxProWidth
                val rxProHeight = binding.rxproView.rxProHeight
                rx2Tx.txId = rxProWidth
                rx2Tx.rxId = rxProHeight
                val json = gson.toJson(plyainfos)
                MMKV.defaultMMKV().putString(rx2Tx.groupUid.toString(), json)
                keyDao.setRx2Tx(listOf(rx2Tx))
            } else {
                // One row per RX, all with the same uid, pairing each MAC and deviceId with its
                // current group.
                val list = ArrayList<Rx2Tx>(rxDeviceArr.size)
                for (rxIndex in 0 until rxDeviceArr.size) {
                    val rxDeviceInfo = rxDeviceArr[rxIndex]
                    val rx2Tx = Rx2Tx()
                    rx2Tx.rxId = rxDeviceInfo.deviceId
                    rx2Tx.txId = rxDeviceInfo.groupId
                    rx2Tx.rxMac = rxDeviceInfo.mac
                    rx2Tx.groupName = name
                    rx2Tx.groupUid = myuid + 1
                    list.add(rx2Tx)
                }
                keyDao.setRx2Tx(list)
            }
            Toast.makeText(this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            dialog.dismiss()
        }
        val title = view.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.SaveConnectionTilte)
        showDialog(dialog);
        dialog.window?.let {
            val attributes = it.attributes
            attributes.width = (437 * density).toInt()
            it.attributes = attributes
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun startScan() {
        // Waits until the lock dialog is answered and runs only once.
        if (lockDeviceUtil.isShowLockDialog == 0) return
        if (isStartScan) {
            return
        }
        isStartScan = true
        deviceControl.scan {
            runOnUiThread {
                addDevice(it)
            }
        }
        // 2 s after the scan starts, the RX grid is redrawn.
        binding.root.postDelayed({
            rxDeviceArr.forEach { rxDeviceInfo ->
                txDeviceArr.forEach { txDeviceInfo ->
                    if (txDeviceInfo.groupId == rxDeviceInfo.groupId) {
                    }
                }
            }
            rxAdapter.notifyDataSetChanged()
        }, 2000)
        MultiviewLiveData.get().startScan()
    }

    private fun setRxproInfos(data: String, isSend: Boolean, rxProWidth: Int = 0, rxProHeight: Int = 0) {
        val typeToken: Type = object : TypeToken<ArrayList<PlayerInfo>>() {}.type
        // The count of the first entry sets the span; 0 means one window.
        val infos = gson.fromJson<List<PlayerInfo>>(data, typeToken)
        println("setRxproInfos")
        val str = "isMagnetic setRxproInfos ${infos[0].count}"
        println(str)
        if (infos[0].count != 0) {
            binding.rxproView.setSpanCount(infos[0].count)
        } else {
            binding.rxproView.setSpanCount(1)
        }
        setLayoutSelect()
        if (rxProWidth != 0 && rxProWidth != binding.rxproView.rxProWidth
            && rxProHeight != 0 && rxProHeight != binding.rxproView.rxProHeight
        ) {
            // x, y, width and height are scaled by the view width over the saved width. For
            // example, 1920 over 960 doubles them, so x 100 becomes 200.
            val viewWidth = binding.rxproView.rxProWidth
            infos.forEach {
                it.x = it.x * viewWidth / rxProWidth
                it.y = it.y * viewWidth / rxProWidth
                it.width = it.width * viewWidth / rxProWidth
                it.height = it.height * viewWidth / rxProWidth
            }
        }
        binding.rxproView.setInfos(infos, txDeviceArr)
        // isSend true pushes the layout to the device by its MAC; playinfoObserver passes false.
        if (isSend) {
            val macStr = binding.rxproView.deviceInfo?.macStr
            if (macStr != null) {
                MultiviewLiveData.setInfos(binding.rxproView.plyainfos, macStr)
            }
        }
    }

    private var busy = false

    private fun addRxPro(device: DeviceInfo?) {
        if (busy) {
            return
        }
        // While rxProTv is visible, newly found multiviews are ignored.
        if (binding.rxProTv.getVisibility() == View.VISIBLE) {
            return
        }
        // Only a device of the current crc is kept. Null or another crc removes the multiview, as
        // does a device without a client.
        if (device != null && device.crc == LkConfig.crc) {
            rxproAdapter.addDevice(device)
            val client = MultiviewLiveData.get().getClient(device.ipAddress)
            if (client == null) {
                removeRxPro()
                return
            }
            binding.rxproView.setPixels(device.windowWidth, device.windowHeight)
            getRxProWidth()
            if (rxMultiviewArr.isNotEmpty()) {
                // The same device at a new address only gets a new sender.
                if (rxMultiviewArr[0].mac.contentEquals(device.mac)) {
                    if (!rxMultiviewArr[0].ipAddr.contentEquals(device.ipAddr)) {
                        binding.rxproView.setSender(client)
                    }
                    return
                }
                println("addRxPro 0:" + device.ip.contentToString())
                rxMultiviewArr[0] = device
            } else {
                println("addRxPro:" + device.ip.contentToString())
                rxMultiviewArr.add(device)
            }
            multiview = device
            Log.e("Matrix", "addRxPro " + device.ipAddress)
            binding.rxproView.setDeviceInfo(device)
            // Visibility and sender are set on the UI thread.
            runOnUiThread(java.lang.Runnable {
                binding.rxProTv.setVisibility(View.VISIBLE)
                binding.rxproView.setSender(client)
            })
            return
        }
        removeRxPro()
    }

    private fun addRecord(deviceInfo: DeviceInfo) {
        val indexOf = rxDeviceArr.indexOf(deviceInfo)
        // Appends only when the device is not already listed.
        if (indexOf < 0) {
            rxDeviceArr.add((deviceInfo))
            rxAdapter.notifyItemInserted(rxDeviceArr.size - 1)
        }
    }

    private fun removeRecord(deviceInfo: DeviceInfo) {
        // The index is read before removal, so notifyItemRemoved points at the right row.
        val indexOf = rxDeviceArr.indexOf(deviceInfo)
        if (indexOf >= 0) {
            rxDeviceArr.remove(deviceInfo)
            rxAdapter.notifyItemRemoved(indexOf)
        }
    }

    val selectedMultiview: DeviceInfo
        get() {
            val multiviews = LkCommand.getMultiviews()
            if (multiviews.size > 0) {
                return multiviews[0]
            }
            return multiview
        }

    override fun onStop() {
        Log.e("Matrix", "life onstop")
        super.onStop()
        // Each TX is released, players are freed, and previews are closed by MAC. The lists are
        // then emptied, sync and receivers stop, and deviceMap is cleared, so refresh and the
        // timeout loop start from an empty map. The LockTime stamped here decides at onResume
        // whether to restart.
        for (info in txDeviceArr) {
            info.release()
        }
        releaseAllPlayer()
        setLockTime()
        stopTime = System.currentTimeMillis()
        for (deviceInfo in txDeviceArr) {
            deviceControl.closePreview(deviceInfo.mac)
        }
        txDeviceArr.clear()
        rxDeviceArr.clear()
        rxAdapter.notifyDataSetChanged()
        txAdapter.notifyDataSetChanged()
        dbSyncUtil.stop()
        dataReceiverUdp.stop()
        audioReceiverUdp.stop()
        deviceControl.deviceMap.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        dbSyncUtil.release()
        release()
        // Drops LocaleHelper's reference to this activity.
        LocaleHelper.context = null
        Log.e("Matrix", "life onDestroy")
    }

    private fun removeRxPro() {
        // Detaches the sender and, when the multiview tab was selected, shows the RX grid. The
        // stored multiview leaves rxDeviceArr and rxMultiviewArr, and the span resets to 1.
        Log.e("Matrix", "remove rx pro")
        binding.rxproView.setSender(null)
        if (binding.rxProTv.isSelected) {
            rxOrRxPro(true)
        }
        binding.rxProTv.setVisibility(View.INVISIBLE)
        binding.rxproView.stopAll()
        binding.rxproView.setSpanCount(1)
        if (rxMultiviewArr.size > 0) {
            Log.e("Matrix", "remove rx pro " + rxMultiviewArr[0].name)
            MultiviewLiveData.isConnectWithMac(rxMultiviewArr[0].macStr)
            rxDeviceArr.remove(rxMultiviewArr[0])
            rxMultiviewArr.clear()
            rxAdapter.notifyDataSetChanged()
        }

    }

    private fun addDevice(deviceInfo: DeviceInfo?) {
        // Returns while the lock dialog is unanswered, while paused, or for null.
        // lockDeviceUtil.lock sees every device that passes these checks, before the account
        // filter. A type 0 device with uid > 0 is not listed on its own.
        if (lockDeviceUtil.isShowLockDialog == 0) {
            return
        }
        if (!resumed) {
            return
        }
        if (deviceInfo == null) {
            return
        }
        if (deviceInfo.isRxPro) {
            binding.warnGroup.setVisibility(View.GONE)
        }
        lockDeviceUtil.lock(deviceInfo)
        if (deviceInfo.type == 0 && deviceInfo.uid > 0) {
            return
        }
        val containsAcount = deviceInfo.type == 20 || deviceControl.containsAcount(account, deviceInfo)
        if (!containsAcount) {
            return
        }
        if (deviceInfo.type == 20) {
            // Video wall: its member receivers are replaced by the wall entry
            val rxList = deviceInfo.rxList
            // A wall with at least one nonempty MAC removes, for each MAC, the first type 0 RX
            // with that MAC. The wall row is then inserted or replaced, the list is sorted and the
            // wall's group is added to the RX previews.
            if (rxList != null) {
                val rxIterator = rxList.iterator()
                while (true) {
                    if (!rxIterator.hasNext()) {
                        break
                    } else {
                        if (((rxIterator.next()) as ByteArray).size > 0) {
                            val macIterator = deviceInfo.rxList!!.iterator()
                            while (true) {
                                if (!macIterator.hasNext()) {
                                    break
                                } else {
                                    val mac = (macIterator.next() as ByteArray)
                                    var index = 0
                                    val deviceIterator = rxDeviceArr.iterator()
                                    while (true) {
                                        if (!deviceIterator.hasNext()) {
                                            break
                                        } else {
                                            val info = deviceIterator.next() as DeviceInfo
                                            if (info.type == 0) {
                                                if (mac.contentToString() == info.mac.contentToString()) {
                                                    println(
                                                        "mac:::" + info.mac
                                                            .contentToString() + "," + mac.contentToString()
                                                    )
                                                    rxDeviceArr.removeAt(index)
                                                    rxAdapter.notifyItemRemoved(index)
                                                    break
                                                }
                                            }
                                            index++
                                        }
                                    }
                                }
                            }
                            val indexOf = rxDeviceArr.indexOf(deviceInfo)
                            if (indexOf >= 0) {
                                println("videowall replace " + deviceInfo.name + "," + deviceInfo.uid + "," + deviceInfo.mac
                                    .contentToString())
                                rxDeviceArr.set(indexOf, deviceInfo)
                            } else {
                                println("videowall add " + deviceInfo.name + "," + deviceInfo.uid + "," + deviceInfo.mac
                                    .contentToString())
                                rxDeviceArr.add(deviceInfo)
                            }
                            rxDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                                .thenBy { it.deviceId })
                            previewHelper.addRx(deviceInfo.groupId)
                            rxAdapter.notifyVideoWall(deviceInfo.deviceId)
                            return
                        }
                    }
                }
            }
            // A wall whose MAC list is null or all empty removes the row with the same uid, if
            // there is one.
            val deviceIterator: MutableIterator<*> = rxDeviceArr.iterator()
            var i = 0
            while (true) {
                if (!deviceIterator.hasNext()) {
                    return
                } else {
                    if ((deviceIterator.next() as DeviceInfo).uid == deviceInfo.uid) {
                        rxDeviceArr.removeAt(i)
                        rxAdapter.notifyItemRemoved(i)
                        return
                    }
                    i++
                }
            }
        } else {
            if (deviceInfo.isTx) {
                addTx(deviceInfo)
            } else if (deviceInfo.type == 0 && deviceInfo.featMatrix()) {
                val indexOf = rxDeviceArr.indexOf(deviceInfo)
                if (indexOf < 0) {
                    var index = 0
                    for (rx in rxDeviceArr) {
                        if (rx.removeUnrx(deviceInfo)) {
                            rx.groupId = deviceInfo.groupId
                            rxAdapter.notifyItemChanged(index)
                            val txIterator: MutableIterator<*> = txDeviceArr.iterator()
                            while (true) {
                                if (!txIterator.hasNext()) {
                                    break
                                } else {
                                    val tx = txIterator.next() as DeviceInfo
                                    if (tx.isMatrixTx && tx.groupId == rx.groupId) {
                                        rx.setPlayer(getPlayer(tx.groupId))
                                        break
                                    }
                                }
                            }
                            return
                        }
                        index++
                    }
                    val txIterator: MutableIterator<*> = txDeviceArr.iterator()
                    while (true) {
                        if (!txIterator.hasNext()) {
                            break
                        }
                        val tx = txIterator.next() as DeviceInfo
                        if (tx.isMatrixTx && tx.groupId == deviceInfo.groupId) {
                            println(
                                "matrix: rx r:" + deviceInfo + "," + deviceInfo.deviceId + ", tx:" + tx.groupId + ",size:" + txDeviceArr.size
                            )
                            deviceInfo.setPlayer(getPlayer(tx.groupId))
                            break
                        }
                    }
                    // Otherwise the RX gets the player of its matrix TX, is added and sorted, and
                    // the visible set is recomputed 1000 ms later.
                    rxDeviceArr.add(deviceInfo)
                    rxDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                        .thenBy { it.deviceId })
                    rxAdapter.notifyDataSetChanged()
                    irFragment?.addDevice(deviceInfo)
                    binding.recycler.removeCallbacks(rxScrollAction)
                    binding.recycler.postDelayed(rxScrollAction, 1000)
                } else if (rxDeviceArr[indexOf].groupId != deviceInfo.groupId) {
                    // A group change within 1000 ms of setTime is ignored. onActionUp and the save
                    // button stamp setTime, so a late scan reply does not undo a local change.
                    if (System.currentTimeMillis() - rxDeviceArr[indexOf].setTime < 1000) {
                        return
                    }
                    if (!rxDeviceArr[indexOf].featVideo()) {
                        playerLiveData.stopAudio(rxDeviceArr[indexOf].groupId)
                    }
                    rxDeviceArr[indexOf].setPlayer(null)
                    rxDeviceArr[indexOf].groupId = deviceInfo.groupId
                    for (temp in txDeviceArr) {
                        if (temp.isMatrixTx && temp.groupId == deviceInfo.groupId) {
                            rxDeviceArr[indexOf].setPlayer(getPlayer(temp.groupId))
                            break
                        }
                    }
                    rxAdapter.notifyItemChanged(indexOf, deviceInfo.groupId)
                    previewHelper.addRx(deviceInfo.groupId)
                } else if (rxDeviceArr[indexOf].deviceId != deviceInfo.deviceId) {
                    // A changed deviceId moves the row to the place getNewIndex finds, or updates
                    // it in place with payload deviceId + 1000, which makes the payload bind
                    // refresh the ID field and name.
                    val newIndex = getNewIndex(indexOf, deviceInfo.deviceId)
                    if (newIndex != indexOf) {
                        val remove = rxDeviceArr.removeAt(indexOf)
                        rxAdapter.notifyItemRemoved(indexOf)
                        rxDeviceArr.add(newIndex, remove)
                        rxDeviceArr[newIndex].deviceId = deviceInfo.deviceId
                        rxAdapter.notifyItemInserted(newIndex)
                    } else {
                        rxDeviceArr[newIndex].deviceId = deviceInfo.deviceId
                        rxAdapter.notifyItemChanged(
                            newIndex,
                            deviceInfo.deviceId + 1000
                        )
                    }
                }
                if (deviceInfo.type == 20 && indexOf >= 0) {
                    rxAdapter.notifyItemChanged(indexOf)
                }
            }
            // The warning is hidden once any list holds a device.
            if (txDeviceArr.size <= 0 && rxDeviceArr.size <= 0) {
                if (rxproAdapter.deviceList.size <= 0) {
                    return
                }
            }
            binding.warnGroup.setVisibility(View.GONE)
        }
    }

    private fun addTx(deviceInfo: DeviceInfo) {
        val indexOf = txDeviceArr.indexOf(deviceInfo)
        if (indexOf < 0) {
            lastAddTime = System.currentTimeMillis()
            txDeviceArr.add(deviceInfo)
            // A new matrix video TX gets a player, an open preview, a preview status query, its
            // rxproView player and, when it supports JPEG, a picture request.
            if (deviceInfo.isMatrixTx && deviceInfo.featVideo()) {
                buildPlayer(deviceInfo.groupId)
                if (deviceInfo.isMatrixTx && deviceInfo.featVideo()) {
                    deviceControl.openPreview(deviceInfo.mac)
                }
                deviceControl.getPreviewStatus(deviceInfo.mac)
                binding.txRecycler.removeCallbacks(txScrollAction)
                binding.txRecycler.postDelayed(txScrollAction, 1000)
                binding.rxproView.setPlayer(deviceInfo)
                if (deviceInfo.featJpeg()) {
                    DeviceControl.get().getPreviewPicture(deviceInfo)
                }
            }
            txDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                .thenBy { it.groupId })
            txAdapter.notifyDataSetChanged()
            irFragment?.addDevice(deviceInfo)
            rxAdapter.notifyItem(deviceInfo.groupId, -1)
            if (isNvrSelected) nvrAdapter.notifyTxChanged(deviceInfo)
            return
        }
        // For a known TX, updates within 1000 ms of a local edit are ignored. Otherwise the name,
        // the no-signal flag (state 1) and the player IP are refreshed.
        if (System.currentTimeMillis() - txDeviceArr[indexOf].setTime < 1000) {
            return
        }
        txDeviceArr[indexOf].name = deviceInfo.name
        val controll = getPlayer(txDeviceArr[indexOf].groupId)
        if (controll != null) {
            controll.nosignal = deviceInfo.state == 1
            controll.setIp(deviceInfo.ip)
        }
        // A group change moves the player to the new key, applies setGroup and refreshes RX rows
        // on both ids.
        if (txDeviceArr[indexOf].groupId != deviceInfo.groupId) {
            PlayerLiveData.get().stopAudio(txDeviceArr[indexOf].groupId)
            val groupId = txDeviceArr[indexOf].groupId
            val removePlayer: PlayControll? = PlayerLiveData.get().removePlayer(groupId)
            if (removePlayer != null) {
                removePlayer.clearImages()
                removePlayer.clearImageCallback()
                removePlayer.play(deviceInfo)
                PlayerLiveData.get().addPlayer(deviceInfo.groupId, removePlayer)
            }
            txDeviceArr[indexOf].setGroup(deviceInfo.groupId)
            rxAdapter.notifyItem(deviceInfo.groupId, groupId)
            if (isNvrSelected) {
                nvrAdapter.notifyTxChanged(deviceInfo)
            }
            // Taken before sorting, because indexOf no longer points at this TX afterwards.
            val movedTx = txDeviceArr[indexOf]
            txDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                .thenBy { it.groupId })
            txMatchRx(movedTx)
            txAdapter.notifyDataSetChanged()
            setVisibleTx()
        }
        // The preview is opened again while previewHelper still wants its group.
        if (deviceInfo.isMatrixTx && deviceInfo.featVideo()) {
            if (previewHelper.contains(deviceInfo.groupId)) {
                deviceControl.openPreview(deviceInfo.mac)
            }
        }
    }

    private fun buildPlayer(groupId: Int) {
        // Uses DeviceControl's TX record and builds nothing for unknown or audio-only TXs. The
        // player plays on prepare with a 1000000 byte receive buffer and audio off. The first TX
        // row and every RX row on the group are then redrawn.
        val txDevice = deviceControl.getTxDevice(groupId) ?: return
        if (txDevice.onlyAudio()) {
            return
        }
        println("createPlayer groupId:" + groupId)
        createTime = System.currentTimeMillis()
        val controll = PlayControll(getTextureView(groupId))
        controll.setPlayOnPrepare(true)
        controll.setRecvBuffSize(1000000)
        controll.audioEnable(false)
        controll.dataReceiverUdp = dataReceiverUdp
        controll.play(txDevice, true)
        controll.isShort = txDevice.previewIsShort()
        PlayerLiveData.get().addPlayer(groupId, controll)
        for (i in txDeviceArr.indices) {
            if (txDeviceArr[i].groupId == groupId) {
                txAdapter.notifyItemChanged(i)
                break
            }
        }
        for (i in rxDeviceArr.indices) {
            if (rxDeviceArr[i].groupId == groupId) {
                rxAdapter.notifyItemChanged(i)
            }
        }
        count++
    }

    fun buildRtspPlayer(deviceInfo: DeviceInfo, url: String) {
        val getTextureView = getTextureView(deviceInfo.groupId)
        PlayerLiveData.get().buildRtspPlayer(deviceInfo.groupId, url, getTextureView)
    }

    private fun getPlayer(groupId: Int): PlayControll? {
        return PlayerLiveData.get().getPlayer(groupId)
    }

    fun getTextureView(groupId: Int): TextureView {
        // 200 x 100 px with x = 30 + (groupId % 20) * 30, so groups 5 and 25 both sit at 180. Only
        // group 0 gets y 100.
        val textureView = TextureView(this)
        val params2 = ConstraintLayout.LayoutParams(200, 100)
        textureView.layoutParams = params2
        textureView.x = 30f + (groupId % 20 * 30)
        if (groupId == 0) {
            textureView.y = 100f
        }
        binding.playerRoot.addView(textureView)
        textureViews.add(textureView)
        return textureView
    }

    private fun releaseAllPlayer() {
        // Clears the audio state, removes every player and removes every tracked TextureView from
        // playerRoot.
        println("releaseAllPlayer ")
        //清除音频播放标志
        deviceControl.clearAudioState()
        PlayerLiveData.get().removeAll()
        for (view in textureViews) {
            binding.playerRoot.removeView(view)
        }
        textureViews.clear()
    }

    /**
     * 获取更新后的索引
     */
    fun getNewIndex(oldIndex: Int, newId: Int): Int {
        // Finds the first entry that is not type 0 or has a larger deviceId, minus 1 when that
        // entry lies past oldIndex, since the caller removes the row first. Example: type 0 ids 1,
        // 3, 5, 8 where id 1 becomes 6: index 3 qualifies, giving 2, and the list becomes 3, 5, 6,
        // 8. When nothing qualifies, the row stays at oldIndex.
        val size = rxDeviceArr.size
        for (i in 0 until size) {
            if (rxDeviceArr[i].type != 0 || rxDeviceArr[i].deviceId > newId) {
                return if (i > oldIndex) i - 1 else i
            }
        }
        return oldIndex
    }

    fun txMatchRx(tx: DeviceInfo) {
        // Gives every RX on the TX's group that TX's player and redraws it, then updates
        // rxproView.
        var index = 0
        for (rxInfo in rxDeviceArr) {
            if (rxInfo.groupId == tx.groupId) {
                println("matrix: rx t:" + rxInfo.deviceId + ", tx:" + tx.groupId + ",size:" + txDeviceArr.size)
                rxInfo.setPlayer(getPlayer(tx.groupId))
                rxAdapter.notifyItemChanged(index)
            }
            index++
        }
        binding.rxproView.setPlayer(tx)
    }

    /**
     * 放开屏幕时触发，用来预览rx，多画面布局
     */
    override fun onActionUp(motionEvent: MotionEvent, device: DeviceInfo) {
        // Drops are ignored while the video wall is open. A drop can fall in the RX grid, the
        // multiview editor or the NVR list, and each area is checked in turn.
        if (videoWallFragment != null) {
            return
        }
        //判断是否在列表区域，更新对应RX的通道
        if (binding.recycler.visibility == View.VISIBLE && inArea(
                motionEvent,
                binding.recycler
            )
        ) {
            // getItem returns -1 when no row is under the finger, and the index check rejects it.
            val index = getItem(motionEvent, binding.recycler)
            if (index >= 0 && index < rxDeviceArr.size) {
                if (!rxDeviceArr[index].isMatrix) {
                    Toast.makeText(this, getString(R.string.IsNoSupport), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                val groupId = rxDeviceArr[index].groupId
                // Dropping a TX on an RX that already shows it does nothing.
                if (device.groupId == groupId) {
                    return
                }
                //停止该RX正在播放的音频
                if (rxDeviceArr[index].audioIsPlay) {
                    rxDeviceArr[index].audioIsPlay = false
                    PlayerLiveData.get().stopAudio(groupId)
                    rxAdapter.notifyItem(rxDeviceArr[index].mac)
                }
                //判断是否停止正在播放视频的tx音频
                if (!rxDeviceArr[index].featVideo()) {
                    val txIterator: Iterator<DeviceInfo> = txDeviceArr.iterator()
                    while (txIterator.hasNext()) {
                        val txInfo = txIterator.next()
                        if (txInfo.groupId == groupId) {
                            if (txInfo.featVideo()) {
                                PlayerLiveData.get().stopAudio(rxDeviceArr[index].groupId)
                            }
                            break
                        }
                    }
                }
                //只支持音频时，比较简单
                if (device.onlyAudio()) {
                    // An audio-only TX cannot feed a video RX. For an audio RX, groupId is set,
                    // setGroupIp is sent and the player is dropped. A video TX goes through the
                    // RX's setGroupIp and is added to the RX previews.
                    if (rxDeviceArr[index].featVideo()) {
                        Toast.makeText(this, getString(R.string.IsNoSupport), Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    rxDeviceArr[index].groupId = device.groupId
                    deviceControl.setGroupIp(device.groupId, rxDeviceArr[index]) {

                    }
                    rxDeviceArr[index].setPlayer(null)
                } else {
                    rxDeviceArr[index].setGroupIp(device.groupId)
                    previewHelper.addRx(device.groupId)
                }
                // The stamp makes addDevice ignore conflicting scan replies for 1000 ms.
                rxDeviceArr[index].setTime = System.currentTimeMillis()

                rxAdapter.notifyItemChanged(index)
                txAdapter.notifyItemForId(device.groupId)
            }
        }
        //松手时判断是否在预览组布局响应
        if (binding.rxproView.visibility == View.VISIBLE && inArea(
                motionEvent,
                binding.rxproView
            )
        ) {
            // The TX must support multiview and have a nonzero multiview count. The window under
            // the finger gets its player, and addTemp keeps the group's preview running.
            if (!device.featMultiview() || device.onlyAudio()) {
                Toast.makeText(this, getString(R.string.IsNoSupportMultiview), Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val multiviewNum = deviceControl.getMultiviewNum(device)
            if (multiviewNum == 0) {
                Toast.makeText(this, getString(R.string.IsNoSupportMultiview), Toast.LENGTH_SHORT)
                    .show()
                return
            }
            val view = binding.rxproView.getItemView(motionEvent)
            Log.e("rxpro", "3 setPlayer $view ")
            val player = getPlayer(device.groupId)
            if (player != null && view != null) {
                view.setPlayer(player)
            }
            previewHelper.addTemp(device.groupId)
        }
        //NVR模式下松手时判断是否开始录制
        if (binding.recyclerNvr.visibility == View.VISIBLE && inArea(
                motionEvent,
                binding.recyclerNvr
            )
        ) {
            // Recording needs video, a TX not already recorded and fewer than 5 rows. The start
            // time is LkTimeUtil.getZeroTimeMill of now. The reply JSON must have status 0 before
            // the row is added.
            if (!device.featVideo()) {
                Toast.makeText(this, "This device does not support video recording.", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            if (nvrAdapter.containsTx(device.groupId)) {
                Toast.makeText(this, "Recording has started.", Toast.LENGTH_SHORT).show()
                return
            }
            if (nvrAdapter.data.size >= 5) {
                Toast.makeText(this, "Max 5 TXs can be recorded at once.", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            binding.progress.visibility = View.VISIBLE
            val nvrIp = getNvrIp()
            if (nvrIp != null) {
                LkCommand.startRecordeVideo(
                    nvrIp, device.mac, "", device.groupId, 0,
                    LkTimeUtil.getZeroTimeMill(System.currentTimeMillis())
                ) { resp ->
                    binding.progress.visibility = View.GONE
                    val data = gson.fromJson(resp.message, RespData::class.java)
                    if (data.status != 0) {
                        Toast.makeText(this, data.msg, Toast.LENGTH_SHORT).show()
                        return@startRecordeVideo
                    }
                    nvrAdapter.addTx(device)
                    previewHelper.addTemp(device.groupId)
                }
            }
        }
    }

    fun getItem(event: MotionEvent, recyclerView: RecyclerView): Int {
        // Child index plus first visible position. GridLayoutManager passes the cast because it
        // extends LinearLayoutManager. Example: first visible 6 and child 2 give 8.
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val childAt = recyclerView.getChildAt(i)
            if (inArea(event, childAt)) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val findFirstVisibleItemPosition =
                    linearLayoutManager!!.findFirstVisibleItemPosition()
                val currIndex = findFirstVisibleItemPosition + i
                Log.e(
                    "rxTest",
                    "getItem:$i,first:$findFirstVisibleItemPosition,abs:$currIndex"
                )
                return currIndex
            }
        }
        return -1
    }

    private fun inArea(motionEvent: MotionEvent, v: View): Boolean {
        return inArea(motionEvent.rawX, motionEvent.rawY, v)
    }

    private fun inArea(x0: Float, y0: Float, v: View): Boolean {
        // Edges count as inside. The raw event point is compared with the view's location in the
        // window.
        val loc = IntArray(2)
        v.getLocationInWindow(loc)
        val x = loc[0]
        val y = loc[1]
        val w = v.width
        val h = v.height
        if (x0 < x) {
            return false
        }
        if (x0 > x + w) {
            return false
        }
        if (y0 < y) {
            return false
        }
        if (y0 > y + h) {
            return false
        }
        return true
    }

    /**
     * 按返回键，退出应用
     * 1.视频墙退出视频墙，并清除fragment
     * 2.红外界面或引导界面，关闭对应界面
     * 3.退出应用
     */
    override fun onBackPressed() {
        if (videoWallFragment != null) {
            videoWallFragment!!.close()
            closeVideoWall()
            hideLoading()
            return
        }
        if (irFragment != null) {
            closeIrFragment()
            return
        }
        if (guideFragment != null) {
            closeGuideFragment()
            return
        }
        println("finish:" + supportFragmentManager.fragments.size)
        // After release the process is ended outright rather than left to the system.
        release()
        finish()
        exitProcess(0)
    }

    /**
     * 退出视频墙，清除空间
     */
    fun closeVideoWall() {
        // Restores the 5 by 5 grid defaults, enables clicks again, removes the fragment and
        // refreshes the lists.
        videoWallCloum = 5
        videoWallRaw = 5
        setClickAble(true)
        if (videoWallFragment != null) {
            supportFragmentManager.beginTransaction().remove(videoWallFragment!!).commit()
        }
        videoWallFragment = null
        refresh()
        binding.layoutVideoWall.visibility = View.GONE
        showMenu()
        //延迟2秒后同步视频墙状态
        GlobalScope.launch {
            delay(2000)
            deviceControl.getVideoWallStatus()
        }

        PlayerLiveData.get().refreshAll()
    }

    fun release() {
        // Stops scanning, devices, players, multiview sockets and receivers. isRun false ends both
        // loops, and the network listener is removed.
        deviceControl.stopScan()
        for (deviceInfo in txDeviceArr) {
            deviceInfo.release()
        }
        for (deviceInfo in rxMultiviewArr) {
            deviceInfo.stop()
        }
        isRun = false
        binding.rxproView.release()
        PlayerLiveData.get().release()
        MultiviewLiveData.get().release()
        NetworkUtils.unregisterNetworkStatusChangedListener(mNetworkListener)
        dataReceiverUdp.stop()
        audioReceiverUdp.stop()
    }

    /**
     * Binds rxDeviceArr rows through setAdapterView; the payload path redraws only the parts that
     * change with group or ID.
     */
    inner class RxAdapter(val context: Context) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playview, parent, false)

            return MyHolder(view)
        }

        override fun getItemCount(): Int {
            return rxDeviceArr.size
        }

        fun onBindViewHolder(holder: MyHolder, position: Int) {
            val deviceInfo = rxDeviceArr[position]
            setAdapterView(holder, deviceInfo)
        }

        /**
         * Both RecyclerView overrides cast to MyHolder and forward to the typed overloads.
         */
        override fun onBindViewHolder(
            myHolder: RecyclerView.ViewHolder,
            position: Int
        ) {
            onBindViewHolder(myHolder as MyHolder, position)
        }

        override fun onBindViewHolder(
            holder: RecyclerView.ViewHolder,
            position: Int,
            payloads: MutableList<Any>
        ) {
            onBindViewHolder(holder as MyHolder, position, payloads)
        }

        fun onBindViewHolder(holder: MyHolder, position: Int, payloads: MutableList<Any>) {
            Log.d("PayloadAdapter", "onBindViewHolder payload: $payloads")
            val deviceInfo = rxDeviceArr[position]
            // With no payload the whole row is bound. With payloads, the video or audio state, KVM
            // background and source note are redrawn.
            if (payloads.isEmpty()) {
                // 如果 payload 为空，进行无 payload 的处理
                onBindViewHolder(holder, position)
            } else {
                // 进行部分刷新，处理 payload
                holder.surfaceView.groupId = deviceInfo.groupId
                holder.groupId = deviceInfo.groupId
                if (deviceInfo.isVideoDevice() && deviceInfo.featVideo()) {
                    val deviceId = deviceInfo.deviceId
                    val type = deviceInfo.type
                    Log.e(
                        "Matrix",
                        "matrix: rx device $deviceInfo,id:$deviceId,device type:$type"
                    )
                    holder.surfaceView.setVideo(true)
                } else if (deviceInfo.onlyAudio()) {
                    holder.surfaceView.setVideo(false)
                    holder.surfaceView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    holder.surfaceView.setBackgroundResource(R.mipmap.audio_04)
                    if (playerLiveData.audioIsPlay(deviceInfo.groupId)) {
                        holder.audio.setImageResource(R.mipmap.audio_stop)
                    } else {
                        holder.audio.setImageResource(R.mipmap.audio_start)
                    }
                } else {
                    holder.surfaceView.groupId = -1
                    holder.surfaceView.setPlayer(null)
                    holder.surfaceView.setBackgroundColor(getColor(R.color.play_back_audio))
                    holder.surfaceView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                    holder.surfaceView.setImageResource(R.mipmap.control_icon)
                }

                if (deviceInfo.featImKvm()) {
                    if (deviceControl.getKvmStatus(deviceInfo) == 1) {
                        holder.kvm.setBackgroundResource(R.drawable.back_set)
                    } else {
                        holder.kvm.setBackgroundResource(R.drawable.back_kvm_unselect)
                    }
                }
                holder.note.text = getDeviceId(deviceInfo)
                for (payload in payloads) {
                    // Payloads of 1000 or more come from addDevice's deviceId change and also
                    // refresh the ID field and name.
                    if ((payload as Int) >= 1000) {
                        holder.etId.setText(deviceInfo.deviceId2)
                        holder.info.text = getDeviceName(deviceInfo)
                    }
                }
            }
        }

        fun notifyItem(mac: ByteArray) {
            println("notifyItem mac:" + Arrays.toString(mac))
            for ((i, deviceInfo) in rxDeviceArr.withIndex()) {
                if (deviceInfo.mac.contentEquals(mac)) {
                    notifyItemChanged(i)
                    break
                }
            }
        }

        fun notifyItem(deviceInfo: DeviceInfo) {
            println("notifyItem:" + deviceInfo.name)
            for ((i, info) in rxDeviceArr.withIndex()) {
                if (info.mac.contentEquals(deviceInfo.mac)) {
                    runOnUiThread {
                        // Runs on the UI thread and skips the update while the grid scrolls or
                        // computes layout.
                        if (binding.recycler.scrollState == RecyclerView.SCROLL_STATE_IDLE && !binding.recycler.isComputingLayout) {
                            info.orientation = deviceInfo.orientation
                            notifyItemChanged(i)
                        }
                    }
                    break
                }
            }
        }

        fun notifyItem(txid: Int, oldId: Int) {
            println("notifyItem:$txid")
            for ((i, info) in rxDeviceArr.withIndex()) {
                // Redraws matrix RX rows, multiviews excluded, whose group is txid or oldId;
                // callers pass -1 for an id they do not need.
                if (info.featMatrix() && !info.isRxPro && (info.groupId == txid || info.groupId == oldId)) {
                    notifyItemChanged(i, info.groupId)
                }
            }
        }

        fun notifyKvm(deviceMac: DeviceMac) {
            println("notifyKvm:$deviceMac")
            runOnUiThread {
                for ((i, info) in rxDeviceArr.withIndex()) {
                    if (info.featImKvm()) {
                        val txDevice = deviceControl.getTxDevice(info.groupId)
                        // Redraws KVM RX rows whose TX has the changed device MAC.
                        if (txDevice != null && txDevice.deviceMac == deviceMac) {
                            notifyItemChanged(i, info.groupId)
                        }
                    }
                }
            }
        }

        fun notifyVideoWall(deviceId: Int) {
            for ((i, info) in rxDeviceArr.withIndex()) {
                // type 20 marks a video wall device
                if (info.type == 20 && info.deviceId == deviceId) {
                    notifyItemChanged(i)
                }
            }
        }
    }

    /**
     * Binds txDeviceArr rows through the same setAdapterView as RX rows.
     */
    inner class TxAdapter(val context: Context) : RecyclerView.Adapter<MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_playview, parent, false)
            return MyHolder(view)
        }

        override fun getItemCount(): Int {
            return txDeviceArr.size
        }

        override fun onBindViewHolder(myHolder: MyHolder, position: Int) {
            val deviceInfo = txDeviceArr[position]
            setAdapterView(myHolder, deviceInfo)
        }

        fun notifyItem(mac: ByteArray) {
            for ((i, deviceInfo) in txDeviceArr.withIndex()) {
                if (deviceInfo.mac.contentEquals(mac)) {
                    notifyItemChanged(i)
                    break
                }
            }
        }

        fun notifyItemForId(groupId: Int) {
            // Only the first TX on the group is checked, and it is redrawn only when it is
            // audio-only.
            for (i in txDeviceArr.indices) {
                if (txDeviceArr[i].groupId == groupId) {
                    if (txDeviceArr[i].onlyAudio()) notifyItemChanged(i)
                    break
                }
            }
        }
    }
}

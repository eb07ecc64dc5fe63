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

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    private var lastAddTime: Long = 0
    private var irFragment: IrFragment? = null
    private lateinit var dataReceiverUdp: DataReceiverUdp
    lateinit var binding: ActivityMatrixBinding
    lateinit var gridLayoutManager: GridLayoutManager
    lateinit var rxAdapter: RxAdapter
    lateinit var txAdapter: TxAdapter
    lateinit var deviceControl: DeviceControl
    var highEnd = false
    lateinit var keyDao: KeyDao
    lateinit var lockDeviceUtil: LockDeviceUtil
    private lateinit var nvrAdapter: NvrAdapter
    private lateinit var rxproAdapter: RxProAdapter
    val txDeviceArr: MutableList<DeviceInfo> = arrayListOf()
    /**
     * Iterating this list works on a snapshot, so it can be walked while other code adds or
     * removes devices.
     */
    val rxDeviceArr: CopyOnWriteArrayList<DeviceInfo> = CopyOnWriteArrayList()
    private val rxMultiviewArr: MutableList<DeviceInfo> = arrayListOf()
    var multiview: DeviceInfo = DeviceInfo()
    private val viewArr: MutableList<View> = arrayListOf()
    var point: Point = Point()
    val gson = Gson()
    private var resumed = false
    private var mClickAble = true
    private var playerLiveData: PlayerLiveData = PlayerLiveData.get()
    private var policyFragment: PolicyFragment2? = null
    var account: Acount = Acount();
    public var videoWallFragment: VideoWallFragment2? = null

    var dbSyncUtil = DbSyncUtil();
    private var dbSyncDialog: DbSyncDialog? = null;

    private var clickTime: Long = 0
    private var count = 0
    private var createTime: Long = 0
    private var dissTime: Long = 0
    private var firstResume = false
    private var guideFragment: HelpFragment? = null
    private var isNvrSelected = false
    private var isStartScan = false
    private var lastHideTime: Long = 0
    private var refreshIng = false
    private var refreshTime: Long = 0
    private var seekBarTouch = false
    private var stopTime: Long = 0

    private var mNetworkListener: NetworkUtils.OnNetworkStatusChangedListener =
        object : NetworkUtils.OnNetworkStatusChangedListener {
            // Device data is cleared before the network flag is set to false.
            override fun onDisconnected() {
                Log.e("Matrix", "Network onDisconnected ");
                clearData();
                LkConfig.networkConnect = false
            }

            // Each reconnect sends feedback tagged with the app's version name.
            override fun onConnected(networkType: NetworkUtils.NetworkType?) {
                Log.e("Matrix", "Network onConnected ");
                FeedBackHttp.feedback(NetworkUtil.getVerName(this@MatrixActivity));
                LkConfig.networkConnect = true
            }
        }

    private val previewHelper = PreviewHelper()
    private val txScrollAction = Runnable { setVisibleTx() }
    private val rxScrollAction = Runnable { setVsibleRx() }
    private var videoWallSeleteView = ArrayList<View>()
    private var density = 2.0f
    private var videoWallCloum = 5
    private var videoWallRaw = 5
    private var multiviewMax = 4
    private val oHandler = LastOperationHandler()
    private var isRun = true
    private var localIp = ""
    private val pingUtils = PingUtils()
    private var windowHeight = 1080
    private var windowWidth = 1920
    /**
     * Labels indexed 0 to 3 for 0, 90, 180 and 270 degrees.
     */
    private val orientation = arrayOf(" 0\u00b0 ", " 90\u00b0", "180\u00b0", "270\u00b0")

    // Shows the play info once it arrives for the device open in the Rx pro view.
    private val playinfoObserver = Observer<String> {
        System.out.println("GetPlayerInfo$it");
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
        // Only these two codes are parsed as DeviceInfo. Messages whose crc differs from
        // LkConfig.crc are ignored.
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
     * registerForActivityResult must be called before the activity starts, so it is done in a
     * property initializer. The result rebuilds the group ids from nvrAdapter. The LinkedHashSet
     * drops duplicate ids and keeps first-seen order, so devices in groups 3, 1, 3 give the set
     * {3, 1}.
     */
    private val luancher: ActivityResultLauncher<Intent> =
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

    private val textureViews: MutableSet<View> = LinkedHashSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Hides the status and navigation bars in sticky immersive mode, so the bars return only
        // briefly after a swipe.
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

        // A window feature must be requested before content is added, so this has to stay ahead of
        // setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = ActivityMatrixBinding.inflate(layoutInflater)
        setContentView(binding.root)
        System.out.println("MatrixActivity onCreated");
        // If the WindowManager service is null, point stays (0, 0), and both window sizes become 0
        // rather than keeping their 1920x1080 defaults.
        ContextCompat.getSystemService(this, WindowManager::class.java)?.defaultDisplay?.getRealSize(point);
        windowHeight = point.y
        windowWidth = point.x
        this.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        deviceControl = DeviceControl.get();
        keyDao = AppDb.getKeyDao(this@MatrixActivity)
        LocaleHelper.context = this;
        // MMKV has to be initialized before any MMKV store is used. It runs here ahead of initView
        // and the later setup calls.
        MMKV.initialize(this@MatrixActivity)
        lockDeviceUtil = LockDeviceUtil();
        initView();
        onKvmChanged();
        initLastOperationHandler();
        showKeyLockDialog();
        clearData();
        sendFeedback();
        deviceControl.setAcountUtil(AcountUtil(this));
        AndroidBug5497Workaround.assistActivity(this);
        NetworkUtils.registerNetworkStatusChangedListener(mNetworkListener);
        // Bound to this activity's lifecycle, so LiveData removes the observer on destroy.
        MultiviewLiveData.get().observe(this, observer);
        // This reads deviceControl.acountUtil, so it must run after setAcountUtil above.
        MultiviewLiveData.get().udpUtil.acountUtil = deviceControl.acountUtil
        LkCommand.setSocketClient(MultiviewLiveData.get().udpUtil)
        PlayinfoLiveData.get().observe(this, playinfoObserver);

        checkTimeOut();
        // Show the warning if no device has been found after 5 seconds.
        binding.warnGroup.postDelayed({
            // The warning appears only when the Tx, Rx and Rx pro lists are all still empty.
            if (txDeviceArr.isEmpty() && rxDeviceArr.isEmpty()) {
                if (rxproAdapter.deviceList.isEmpty()) binding.warnGroup.visibility = View.VISIBLE
            }
        }, 5000)

        dataReceiverUdp = DataReceiverUdp()
        // If the UDP receiver fails to start, onCreate stops here. The observers and network
        // listener above stay registered, but playerLiveData gets no receiver and dbSyncUtil never
        // gets its context, socket or callback.
        if (!dataReceiverUdp.start()) {
            return;
        }
        playerLiveData.dataReceiverUdp = dataReceiverUdp

        dbSyncUtil.setContext(this@MatrixActivity);
        dbSyncUtil.setSocket(MultiviewLiveData.get().udpUtil);
        dbSyncUtil.setCallback(object : DbSyncUtil.Callback {
            override fun onStart() {
                // The new dialog is built and set to 0 before the previous one is dismissed, and
                // then it replaces the old one.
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
                    // The IR view is refreshed only when the fragment currently exists.
                    var f = getIrFragment();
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
        deviceControl.setOnKvmChange {
            rxAdapter.notifyKvm(it)
        }
        deviceControl.setOnOrientChange {
            rxAdapter.notifyItem(it)
        }
        deviceControl.setOnHdmiChange {
            // HDMI changes are forwarded only while the NVR view is selected. Otherwise they are
            // dropped.
            if (isNvrSelected()) {
                runOnUiThread {
                    nvrAdapter.notifyTxChanged(it)
                }
            }
        }
        deviceControl.setOnVideoPath {dev, path ->
            if(path.startsWith("rtsp")) {
                runOnUiThread {
                    buildRtspPlayer(dev, path)
                }
            }
        }
    }

    private fun hideKeyBoard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // peekDecorView returns null before the decor view exists, and in that case nothing is
        // hidden.
        var view: View? = window.peekDecorView()

        if (view != null) imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Each call adds another ImageView to the root. Nothing here removes it.
     */
    fun getMoveIv() : ImageView {
        var moveIv: ImageView = ImageView(this@MatrixActivity);
        binding.root.addView(moveIv);
        return moveIv;
    }

}

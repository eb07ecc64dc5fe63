package com.valvano.matrix

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.valvano.PolicyFragment2
import com.valvano.imms.R
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.fragment.HelpFragment
import com.valvano.matrix.fragment.VideoWallFragment2
import com.valvano.matrix.test.MatrixNavigation
import com.valvano.matrix.ui.FeedbackDialog
import com.valvano.matrix.ui.LoginDialog
import com.valvano.matrix.ui.MessageDialog
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.ui.SignUpDialog
import com.valvano.matrix.util.DbSyncUtil
import com.valvano.matrix.util.FeedBackHttp
import com.valvano.matrix.util.LocaleHelper
import com.valvano.matrix.util.NetworkUtil
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    private val txDeviceArr = mutableListOf<DeviceInfo>()
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()
    private lateinit var luancher: ActivityResultLauncher<Intent>
    var lastHideTime = 0L

    private var isRun: Boolean = false
    private var highEnd = false
    var dissTime = 0L
    var mClickAble = false
    var policyFragment: PolicyFragment2? = null
    var guideFragment: HelpFragment ? = null
    private lateinit var rxproAdapter: RxProAdapter
    var density: Float = 0f



    var videoWallCloum = 0
    var videoWallRaw = 0
    private var videoWallFragment: VideoWallFragment2? = null

    private var windowWidth = 0
    private var windowHeight = 0

    private var account = Acount()

    private var dbSyncUtil: DbSyncUtil = DbSyncUtil()


    fun showMenu(){
        binding.refresh.visibility = View.VISIBLE
        binding.ivRefresh.visibility = View.VISIBLE
        binding.setting.visibility = View.VISIBLE
        binding.deviceManager.visibility = View.VISIBLE
        binding.modeSet.visibility = View.VISIBLE
        binding.videoWallback.visibility = View.GONE
        // The user label is shown only when LkConfig.crc is non-zero; otherwise its visibility is
        // left as it was.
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
        mClickAble = clickAble
        binding.refresh.isClickable = clickAble
        binding.modeSet.isClickable = clickAble
        binding.deviceManager.isClickable = clickAble
        binding.setting.isClickable = clickAble
        binding.addVideoWall.isClickable = clickAble
        // Also passes the flag to the receiver-pro adapter, so its items follow the same lock as
        // the menu buttons.
        rxproAdapter.setClickable(clickAble)
    }

    private fun initRxPro() {
        binding.rxProTv.setOnClickListener {
            // Listeners re-check mClickAble because setOnClickListener marks a view clickable
            // again, so isClickable alone does not block taps.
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
        // Starts in the full layout, then initialises the view and sizes it.
        binding.rxproView.setFull()
        setLayoutSelect()
        binding.rxproView.initView()
        getRxProWidth()
    }

    /**
     * Sizes the receiver view to 70% of the real screen width minus 40dp, keeping its aspect
     * ratio. If that height would exceed 83% of the screen height minus 52dp, the height is capped
     * and the width is shrunk to match. Example: a 1920x1080 screen at density 2 gives a 1264 px
     * width and a 792 px height limit, so a 16:9 view gets 1264x711 and is not capped.
     */
    private fun getRxProWidth() : Int{
        val windowManager = window.windowManager

        val point = Point()

        windowManager.defaultDisplay.getRealSize(point)

        val originWidth = point.x
        density = resources.displayMetrics.density
        val layoutWidth = (originWidth * 0.7 - 40 * resources.displayMetrics.density)
        // Before the first layout the container height is 0, so no layout params are applied and a
        // fixed 1920 is returned. onWindowFocusChanged calls this again once a real size exists.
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

        // Returns the uncapped width even when fitWidth was shrunk for the height limit.
        return layoutWidth.toInt()
    }

    /**
     * Recomputes the receiver view size on every focus change, not only the first one.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        System.out.println("rxProHeight hasFocus" + hasFocus)
        getRxProWidth()
    }


    private fun loginDialog() {
        LoginDialog(this) {
            // Dialog result codes: 2 opens sign-up, 1 means login succeeded, 0 only re-hides the
            // system UI.
            when (it) {
                2 -> {
                    signupDialog()
                }
                1 -> {
                    releaseAllPlayer()
                    account = DataCenter().acount
                    deviceControl.currentAccount = account
                    // Names shorter than 3 characters get a space on each side.
                    if(account.name.length < 3) {
                        binding.user.text = " ${account.name} "
                    }else {
                        binding.user.text = "${account.name}"
                    }
                    binding.user.visibility = View.VISIBLE
                    // The device lists are cleared and refreshed one second later.
                    // dbSyncUtil.start() and the video-wall visibility update run right away,
                    // before that clear.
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
        // Runs at most once every 5 s. A throttled call also skips the warnGroup update below.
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
        // The warning group shows only when the tx, rx and receiver-pro lists are all empty.
        if(txDeviceArr.isEmpty() && rxDeviceArr.isEmpty()) {
           if(rxproAdapter.deviceList.isEmpty()) {
               binding.warnGroup.visibility = View.VISIBLE
               return
           }
        }
        binding.warnGroup.visibility = View.GONE
    }

    private fun signupDialog() {
        SignUpDialog(this) {
            loginDialog()
        }
    }

    private fun showDialog(dialog: AlertDialog){
        dialog.show()
    }

    /**
     * Ignored within 100 ms of the popup's last dismissal. A tap on the anchor while the popup is
     * open dismisses it as an outside touch, and this stops that same tap from reopening it at
     * once.
     */
    private fun settingPop() {
        Log.e("pop", "start show ")
        if(System.currentTimeMillis() - dissTime < 100) {
            return
        }
        val view = View.inflate(this, R.layout.layout_setting, null)
        // Width is 18% of LkConfig.windowWidth but never below 230dp. At width 1920 and density 2
        // that is max(345, 460) = 460 px.
        val dimension = (LkConfig.windowWidth * 0.18).toInt().coerceAtLeast((230 * density).toInt())
        System.out.println("dimension:${dimension}")
        val window = PopupWindow(view, dimension, ViewGroup.LayoutParams.WRAP_CONTENT)
        val loginView = view.findViewById<TextView>(R.id.login)
        // Key and help entries only appear with high-end devices, multiviews, no devices or a logged-in account
        var hasHighEnd = false
        for (info in txDeviceArr) {
            hasHighEnd = info.highEnd()
            if (hasHighEnd) {
                break
            }
        }
        // The check comes before the assignment, so a true result from the tx loop is kept and not
        // overwritten by an rx device.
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
        // The highEnd field forces the key and help entries to show regardless of the device scan.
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

        if(account.isManager()) {
            admin.visibility = View.VISIBLE
            admin.setOnClickListener {
                if(!mClickAble) {
                    return@setOnClickListener
                }
                // isManager() is checked again at click time, not only when the entry is made
                // visible.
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

        view.findViewById<TextView>(R.id.version).text = NetworkUtil.getVerName(this)

        quit.setOnClickListener {
            if(!mClickAble) {
                return@setOnClickListener
            }
            // release() and finish() run first, then System.exit(0) ends the whole process.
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
        // Shifted left by 12% of the window width and up 20 px from the setting button.
        window.showAsDropDown(binding.setting, (-LkConfig.windowWidth * 0.12).toInt(), -20)
        window.setOnDismissListener{
            Log.e("pop", "setOnDismissListener")
            dissTime = System.currentTimeMillis()
        }
    }


    private fun languageDialog() {
        val dialog = MessageDialog(this)

        dialog.show("", getString(R.string.switchLanguage)) {
            // recreate() rebuilds the activity, so attachBaseContext applies the new locale.
            LocaleHelper.switchLocale(this)
            recreate()
        }

    }

    /**
     * The saved locale is applied to the base context before any resources are resolved.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.setLocale(newBase))
    }

    private fun sendFeedback() {
        lifecycleScope.launch {
            // Sends feedback every 60 s while isRun() is true. lifecycleScope also cancels the
            // loop when the activity is destroyed.
            while (isRun()) {
                FeedBackHttp.feedback(NetworkUtil.getVerName(this@MatrixActivity))
                delay(60000)
            }
        }
    }

    private fun videoWallPop() {
        Log.e("pop", "start show ")
        // dissTime is only set when the settings popup is dismissed, so this guard measures time
        // since that popup closed.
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
            // Empty row or column values are rejected with a toast. Otherwise both are parsed with
            // toInt().
            if(r.isEmpty() || c.isEmpty()) {
                Toast.makeText(this, getString(R.string.InputIsEmpty), Toast.LENGTH_SHORT).show()
               return@setOnClickListener
            }
            val t_row = r.toInt()
            val t_cloum = c.toInt()

            videoWallRaw = t_row
            videoWallCloum = t_cloum
            // Rows are passed first, then columns.
            videoWallFragment?.setMaxCloumRaw(t_row, t_cloum)
            videoWallSelect(binding.typeMore)
            dialog.dismiss()
        }
        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            dialog.dismiss()
        }
        dialog.show()

        // Applied after show(), once the dialog window exists. With TOP|RIGHT gravity, x and y
        // count from the top-right corner.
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
}

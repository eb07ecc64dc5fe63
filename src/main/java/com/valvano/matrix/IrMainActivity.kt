/*
 * Shows a read-only grid of stored IR keys, grouped under a header row for each device found on
 * the network. Scanning through DeviceControl keeps only devices that match the stored account,
 * adds each new one to deviceArr sorted by deviceId, and rebuilds the grid from KeyDao rows every
 * time. DbSyncUtil syncs the key database over the UDP client taken from MultiviewLiveData, shows
 * its progress in a DbSyncDialog and rebuilds the grid when it succeeds. onResume either starts
 * that sync or, when the "showIrMain" flag is off, stops everything and restarts the process. The
 * settings button leads through a password dialog to IrActivity.
 */
package com.valvano.matrix

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import com.jakewharton.processphoenix.ProcessPhoenix
import com.valvano.imms.R
import com.valvano.imms.databinding.ActivityIrMainBinding
import com.valvano.matrix.adapter.KeyAdapter
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.ui.DbSyncDialog
import com.valvano.matrix.util.DbSyncUtil
import com.valvano.matrix.util.LocaleHelper
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.udp.UdpSocketClient
import com.tencent.mmkv.MMKV

class IrMainActivity :AppCompatActivity(){
    /**
     * Time in milliseconds of the last click that isDoubleClick accepted; it starts at 0, so the
     * first click is always accepted.
     */
    var lastClickTime: Long = 0
    lateinit var binding: ActivityIrMainBinding
    lateinit var udpSocketClient: UdpSocketClient
    lateinit var keyAdapter: KeyAdapter
    lateinit var deviceControl: DeviceControl
    lateinit var keyDao: KeyDao
    private var dbSyncDialog: DbSyncDialog? = null
    /**
     * Devices that passed the account check, with no duplicates and sorted by deviceId; initView
     * builds the grid from this list in this order.
     */
    private var deviceArr: MutableList<DeviceInfo> = mutableListOf()
    /**
     * A flat list shared by KeyAdapter and the span lookup, so index i must be both the adapter
     * position and the span entry for position i.
     */
    val allKeys: MutableList<KeyModel> = mutableListOf()
    /**
     * Nothing in this class sets this flag to true, so the sync setup, stop and release blocks
     * below all run.
     */
    private var dbSync = false
    var dbSyncUtil = DbSyncUtil()
    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Sticky immersive fullscreen; hideSystemUi applies the same flags again after a dialog
        // closes.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or
             View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
             View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
             View.SYSTEM_UI_FLAG_FULLSCREEN or
             View.SYSTEM_UI_FLAG_IMMERSIVE or
             View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
             WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // A window feature has to be requested before setContentView, so this call comes before
        // the binding is inflated and attached.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        binding = ActivityIrMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Cleared again in onDestroy so the helper does not keep this activity.
        LocaleHelper.context = this
        keyDao =  AppDb.getKeyDao(this)
        deviceControl = DeviceControl.get()
        deviceArr = mutableListOf()
        // The stored account; only scanned devices that match it are added to the grid.
        val account = DataCenter().acount
        deviceControl.scan{ device ->
            if(deviceControl.containsAcount(account,device)){
                // The list and the views are changed only on the UI thread, so each match is
                // posted there.
                runOnUiThread {
                    if (!deviceArr.contains(device)) {
                        deviceArr.add(device)
                        // Re-sorting on every insert keeps the header rows in deviceId order no
                        // matter what order the devices are found in.
                        deviceArr.sortWith(compareBy<DeviceInfo> { it.deviceId })
                        initView()
                     }
                }
            }
        }
        MultiviewLiveData.get()
            .startScan()
        backPress()
        binding.set.setOnClickListener{
            loginDialog()
        }
        if(!dbSync) {
            udpSocketClient = MultiviewLiveData.get().udpUtil
            dbSyncUtil.setSocket(udpSocketClient)
            dbSyncUtil.setContext(this)
            dbSyncUtil.setCallback(object : DbSyncUtil.Callback{
                override fun onStart() {
                    runOnUiThread {
                         // Any earlier dialog is dismissed before the new one replaces it, so a
                         // restarted sync shows only one dialog.
                         DbSyncDialog(this@IrMainActivity).apply {
                            build()
                            setProgress(0)
                            dbSyncDialog?.dismiss()
                            dbSyncDialog = this
                        }
                    }
                }

                override fun onProgress(progress: Int) {
                     dbSyncDialog?.setProgress(progress)
                }

                override fun onSuccess() {
                     runOnUiThread {
                        dbSyncDialog?.dismiss()
                        // After a successful sync the grid is rebuilt so it shows the fresh
                        // database rows.
                        initView()
                     }

                }

                override fun onError(error: String) {
                     dbSyncDialog?.dismiss(error)
                }

            })

        }
    }
    /**
     * Rebuilds allKeys from scratch. Example: device A with 3 keys and device B with none give 4
     * entries (A's header and A's 3 keys); B gets no header at all.
     */
    private fun initView()
    {
         binding.apply {
             // Title read from MMKV "controlName", or the default name string if that key has
             // never been saved.
             binding.tvTitle.text = MMKV.defaultMMKV()
                 .getString("controlName", getString(R.string.defaultName))
             val layoutManager = GridLayoutManager(this@IrMainActivity, 8)
            allKeys.clear()
             deviceArr.forEach { rx ->
                val ls = keyDao.getAllKeysForMac(rx.mac)
                 ls.forEach {
                     // Every key under this device is labelled with the device's name.
                     it.txname = "TX ID : (${rx.name})"
                 }
                if (ls.size > 0) {
                     // Header row (cmdType 100) that spans the whole grid line
                     val added = KeyModel("", byteArrayOf(), 0, 0, rx.deviceId, "0", 100, 0, 0, 0, 0, rx.mac, "", 0)
                    allKeys.add(added)
                    allKeys.addAll(ls)
                }

            }
            // Eight columns: a header takes all 8 and a key takes 1. Example: a header followed by
            // 10 keys uses one header line, one full line of 8 keys and a line with 2.
            layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    val spanSize = if (allKeys[position].cmdType == 100) {
                         8
                    } else {
                         1
                    }
                    return spanSize
                }
            }

            binding.keyRv.layoutManager = layoutManager
            // A new adapter is built on each rebuild and given allKeys and deviceControl, with
            // editing turned off.
            keyAdapter = KeyAdapter(allKeys, this@IrMainActivity, deviceControl)
             keyAdapter.editAble = false
             keyAdapter.setRecycleView(keyRv)
            val keyCount = deviceArr.size 
            binding.keyRv.adapter = keyAdapter

        }
    }

    override fun onResume() {
        super.onResume()
        // When the flag is on, the version is checked before sync starts; when it is off, scanning
        // and the shared client are released and ProcessPhoenix restarts the whole app process.
        if(MMKV.defaultMMKV().getBoolean("showIrMain",false)) {
            dbSyncUtil.checkDbVersion()
            dbSyncUtil.start()
            allKeys.clear()
            initView()
        }else{
            deviceArr.clear()
            deviceControl.stopScan()
            MultiviewLiveData.get().release()
            ProcessPhoenix.triggerRebirth(this)
        }
    }

    /**
     * The entered text is compared with the "controlPwd" value in MMKV, which defaults to an empty
     * string; only a match opens IrActivity.
     */
    private fun loginDialog(){
        val v = View.inflate(this, R.layout.dialog_password_ir, null)
        val pwd = v.findViewById<EditText>(R.id.pwd)
        val title = v.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.passwordTip)
        val dialog=AlertDialog.Builder(this)
            .setView(v)
            .create()
        val confirm = v.findViewById<TextView>(R.id.confirm)
        confirm.text=getString(R.string.confirm)
        confirm.setOnClickListener{
            var tips=""
            val pwdStr = pwd.text.toString()
            if (pwdStr.isEmpty()) { tips = getString(R.string.passwordEmpty) }
            if (pwdStr != MMKV.defaultMMKV().getString("controlPwd","")) {
                tips = getString(R.string.passwordError)
            }
            // Any message keeps the dialog open so the user can try again.
            if(tips.isNotEmpty()) {
                Toast.makeText(this, tips, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            startActivity(Intent(this,IrActivity::class.java))
            dialog.dismiss()
        }
        v.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }

        dialog.show()
        // Puts the fullscreen flags back however the dialog closes: confirm, cancel or an outside
        // touch.
        dialog.setOnDismissListener {
            hideSystemUi()
        }
        val window=dialog.window
        if(window!=null) {
            val params = window.attributes
            // 437 dp turned into pixels; at density 2.0 this is 874 px.
            params.width = (437 * this.resources.displayMetrics.density).toInt() //宽度
            window.attributes = params
            // A transparent window background lets the layout's own background draw the dialog's
            // shape.
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }
    fun hideSystemUi() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LOW_PROFILE or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }
    /**
     * Returns true if less than 500 ms have passed since the last accepted click; a rejected click
     * does not move the timestamp. Example: clicks at 1000, 1300 and 1600 ms give false, true,
     * false.
     */
    fun isDoubleClick(): Boolean {
        if (System.currentTimeMillis() - lastClickTime < 500) {
            return true
        } else {
            lastClickTime = System.currentTimeMillis()
        }
        return false
    }
    private fun backPress() {
        // Back tears everything down and ends the process instead of only leaving the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                 deviceArr.clear()
                deviceControl.stopScan()
                MultiviewLiveData.get().release()
                finish()
                System.exit(0)
            }
        })
    }

    override fun onStop() {
        super.onStop()
        if(!dbSync) {
            // Pairs with dbSyncUtil.start() in onResume, so sync runs only while the screen is
            // visible.
            dbSyncUtil.stop()

        }
    }
    override fun onDestroy() {
        super.onDestroy()
        LocaleHelper.context = null
        if(!dbSync) {
            MultiviewLiveData.get().release()
            dbSyncUtil.release()
        }
    }
    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context with the chosen locale so every resource lookup in this activity
        // uses that language.
        super.attachBaseContext(LocaleHelper.setLocale(newBase))
    }
}

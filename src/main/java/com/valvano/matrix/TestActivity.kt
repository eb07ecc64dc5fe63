/*
 * Shows this device's IPv4 address as the URL of the port 8080 API and offers two buttons. The IP
 * setting path gets an ip from IpDialog and adds a gateway taken from getGate or derived from the
 * subnet. It then launches NetworkActivity of another package through
 * jumpToTargetActivityWithParam, and finishes only if launchFailed stays false. The server path
 * creates the companion httpServer once, then wires in the shared BindIdUtil, starts a device scan
 * and initialises LkCommand.
 */
package com.valvano.matrix

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ShellUtils
import com.tencent.mmkv.MMKV
import com.valvano.imms.databinding.ActivityServerBinding
import com.valvano.matrix.ui.IpDialog
import com.valvano.matrix.util.BindIdUtil
import com.valvano.server.HttpServer
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.LkCommand

class TestActivity : AppCompatActivity() {
    companion object {
        /** The app's HTTP API server on port 8080, started once by the server button. */
        var httpServer: HttpServer? = null
    }
    lateinit var binding : ActivityServerBinding
    private var launchFailed = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityServerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Hides the status and navigation bars; the sticky immersive flag lets a swipe show them
        // briefly before they hide again.
        window.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LOW_PROFILE
                    or View.SYSTEM_UI_FLAG_FULLSCREEN);
        window.setFlags(1024, 1024);
        println("TestActivity onCreate")
        // Other apps may start this screen first: the HTTP API keeps the multiview modes in MMKV.
        MMKV.initialize(this)
        initView()
        println("TestActivity intent :${intent.getStringExtra("from")}")
    }

    /**
     * Launches with the given extras and reports the outcome only through launchFailed, which is
     * reset first so an earlier failure is not carried over.
     */
    fun jumpToTargetActivityWithParam(context: Context, bundle: Bundle) {
        val intent = Intent()
        // Targets NetworkActivity inside the com.valvano.videoads package, so the launch depends
        // on that app being installed and its activity being reachable.
        intent.component = ComponentName("com.valvano.videoads", "com.valvano.matrix.NetworkActivity")
        intent.putExtras(bundle)
        // 在非 Activity 环境中需要设置 FLAG_ACTIVITY_NEW_TASK
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        // A failed launch is logged and recorded, so the caller keeps this activity open.
        launchFailed = false
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            launchFailed = true
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        println("TestActivity onResume")
    }

    private fun initView() {

        val ipAddress: String? = NetworkUtils.getIPAddress(true)
        println("ipAddress:$ipAddress")


        binding.systemIp.text = "URL: http://$ipAddress:8080"


        binding.ipSetting.setOnClickListener {
            IpDialog().showStaticIpDialog(this@TestActivity) { ip: String, ipLegit: Boolean ->
                val bundle = Bundle()
                // Extras are added only when ipLegit is false; otherwise the target is launched
                // with an empty bundle.
                if (!ipLegit) {
                    bundle.putString("ip", ip)
                    var gate = getGate()
                    if (gate == null) {
                        val lastIndex: Int = ipAddress!!.lastIndexOf(".")
                        if (lastIndex > 0 && lastIndex < ipAddress.length) {
                            gate = ipAddress.substring(0, lastIndex) + ".1"
                        }
                    }
                    bundle.putString("gate", gate)
                }
                jumpToTargetActivityWithParam(this@TestActivity, bundle)
                if (!launchFailed) finish()
            }
        }
        binding.server.setOnClickListener {
            // httpServer lives in the companion, so once created it is shared by later instances
            // of this activity and further taps do nothing.
            if (httpServer == null) {
                if (LkCommand.bindIdUtil == null) {
                    LkCommand.bindIdUtil = BindIdUtil()
                }
                httpServer = try {
                    HttpServer()
                } catch (e: IllegalStateException) {
                    // Nothing listens, so httpServer stays null and the next tap tries again.
                    e.printStackTrace()
                    return@setOnClickListener
                }
                // These steps run only after the constructor returned; when it threw, the early
                // return skips all of them.
                httpServer!!.setBindUtil(LkCommand.bindIdUtil)
                DeviceControl.get().scan { }
                LkCommand.init()
            }
        }
    }

    private fun getGate(): String? {
        val result =
            ShellUtils.execCmd("ip route list table 0 | grep via", false, true)
        if (null != result.successMsg) {
            val gate1 = result.successMsg.split("default via".toRegex()).dropLastWhile { it.isEmpty() }
                .toTypedArray()
            if (gate1.size > 1) {
                val gate2 = gate1[1].split("dev".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0].trim { it <= ' ' }
                return gate2
            }
        }
        return null
    }

    override fun onDestroy() {
        super.onDestroy()
    }
}

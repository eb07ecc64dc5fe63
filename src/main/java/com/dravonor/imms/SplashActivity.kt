/*
 * Shows the launch screen, sets up MMKV storage and XCrash crash logging, stores the tablet flag
 * and real screen size in LkConfig, then decides where the user goes next. If the MMKV flag
 * "showIrMain" is set, the user goes straight to IrMainActivity. If "policy" is 0, the agreement
 * dialog opens. On tablets whose "firstStart" is 0, a swipeable guide opens. Otherwise toMatrix
 * runs after 2 seconds. Swiping onto the guide's extra last page stores firstStart=1 and calls
 * toMatrix, which opens MainActivity on phones or MatrixActivity on tablets.
 */
package com.dravonor.imms

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.blankj.utilcode.util.ShellUtils
import com.valvano.auto.RxAutoSwitchActivity
import com.valvano.imms.R
import com.valvano.imms.databinding.ActivitySplashBinding
import com.valvano.matrix.IrMainActivity
import com.valvano.matrix.LkApplication
import com.valvano.matrix.MainActivity
import com.valvano.matrix.MatrixActivity
import com.valvano.matrix.PolicyActivity
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.util.LocaleHelper
import com.valvano.matrix.util.TableUtil
import com.valvano.video.LkConfig
import com.tencent.mmkv.MMKV

import xcrash.XCrash

class SplashActivity : AppCompatActivity() {
    private lateinit var binding: ActivitySplashBinding
    /**
     * When set, onCreate opens RxAutoSwitchActivity and finishes this screen.
     */
    private var debug = false
    lateinit var adapter: MyAdapter
    /**
     * Guide pages, inflated once in initGuide and indexed by pager position rather than by content
     * index.
     */
    val views = mutableListOf<View>()
    /**
     * Indicator dots, filled in initGuide; dot n is selected when pager position n is shown.
     */
    val indicates = mutableListOf<View>()
    /**
     * Image for each content index. The pager looks these up through adapter.data, so the pager
     * position is not the index here; titleArr and descripArr use the same index.
     */
    var arr = arrayOf(
        R.mipmap.start1, R.mipmap.start2, R.mipmap.start3, R.mipmap.start4, R.mipmap.start5
    )

    var titleArr = arrayOf(
        R.string.start_title_1, R.string.start_title_2, R.string.start_title_3,
        R.string.start_title_4, R.string.start_title_5
    )

    var descripArr = arrayOf(
        R.string.start_descrip_1, R.string.start_descrip_2, R.string.start_descrip_3,
        R.string.start_descrip_4, R.string.start_descrip_5
    )
    var i = 1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Window features must be requested before setContentView adds content, so this call has
        // to stay ahead of the binding inflate.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        // LkConfig.isPad is written on every launch because toMatrix, the dialog and the guide all
        // branch on it.
        if (TableUtil.isPad(this@SplashActivity)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            LkConfig.isPad = true
        } else {
            LkConfig.isPad = false
        }
        binding = ActivitySplashBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must run before any MMKV.defaultMMKV() call further down.
        MMKV.initialize(this)
        val parameters: XCrash.InitParameters = XCrash.InitParameters()
        parameters.setLogDir(getExternalFilesDir("tomb")?.absolutePath)
        XCrash.init(this, parameters)
        LkConfig.crc = DataCenter().getAcount().crc
        println("management:${intent.getStringExtra("key")}")
        // Writes 0 to this kernel setting without root (second argument false) and discards the
        // output; on Linux a value of 0 lets unprivileged processes bind ports below 1024.
        ShellUtils.execCmd("echo 0 > /proc/sys/net/ipv4/ip_unprivileged_port_start", false, false)
        LkApplication.INSTANCE?.isManagement = false
        LkApplication.INSTANCE?.splashInit = true
        println("SplashActivity onCreated")
        if (LkApplication.INSTANCE?.isManagement == true) {
            LkConfig.isPad = false
            finish()
            return
        }
        getSharedPreferences("matrix", MODE_PRIVATE)
        Log.e("SplashActivity", Build.BOARD + "--" + Build.DEVICE + "--" + Build.HARDWARE + "--" + Build.BRAND)
        // This path skips the policy dialog and the guide, and LockTime is not reset on it.
        if (MMKV.defaultMMKV().getBoolean("showIrMain", false)) {
            startActivity(Intent(this, IrMainActivity::class.java))
            finish()
            return
        }
        // LockTime is cleared on every launch that gets past the IrMain check.
        MMKV.defaultMMKV().putLong("LockTime", 0)

        val point = Point()
        // getRealSize includes the system bar areas, so on a fullscreen window this gives the full
        // panel size, unlike displayMetrics.
        window.windowManager.defaultDisplay.getRealSize(point)
        val widthPixels = point.x
        val heightPixels = point.y
        // This holds the density scale factor (for example 2.0), not a dpi value.
        val densityDpi = resources.displayMetrics.density

        println("widthPixels:$widthPixels,heightPixels:$heightPixels,densityDpi:$densityDpi")

        LkConfig.windowHeight = heightPixels
        LkConfig.windowWidth = widthPixels
        LocaleHelper.setLocale(this@SplashActivity, "en")
        if (debug) {
            startActivity(Intent(this@SplashActivity, RxAutoSwitchActivity::class.java))
            finish()
        }
        // A stored 0 means the user has not agreed yet. The dialog's buttons drive the next step,
        // so the method returns here and no delayed toMatrix is queued.
        if (MMKV.defaultMMKV().getInt("policy", 0) == 0) {
            showServicePrivacyDialog()
            return
        }
        // The guide appears only on a tablet's first start. Every other case waits 2000 ms and
        // then routes on.
        if (LkConfig.isPad) {
            if (MMKV.defaultMMKV().getInt("firstStart", 0) == 0) {
                initGuide()
            } else {
                binding.root.postDelayed({ toMatrix() }, 2000)
            }
        } else {
            binding.root.postDelayed({ toMatrix() }, 2000)
        }
    }

    private fun initGuide() {
        binding.iv.visibility = View.INVISIBLE
        binding.viewpager.visibility = View.VISIBLE
        binding.indicates.visibility = View.VISIBLE
        binding.title.visibility = View.VISIBLE
        binding.descrip.visibility = View.VISIBLE
        binding.title.text = getString(titleArr[0])
        binding.descrip.text = getString(descripArr[0])
        // 0..5 is inclusive, so six views are created: enough for up to five image pages plus the
        // trailing empty page.
        for (i in 0..5) {
            views.add(LayoutInflater.from(this).inflate(R.layout.item_pager, null))
        }
        adapter = MyAdapter()
        // Values are content indexes into arr, titleArr and descripArr. Phones would get items 0
        // and 2 only; tablets get all five.
        if (!LkConfig.isPad) {
            adapter.data.add(0)
            adapter.data.add(2)
        } else {
            adapter.data.add(0)
            adapter.data.add(1)
            adapter.data.add(2)
            adapter.data.add(3)
            adapter.data.add(4)
        }
        binding.viewpager.adapter = adapter
        binding.viewpager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                // getCount is data.size + 1, so this position is the empty page after the last
                // image. For example, on a tablet positions 0–4 show images and reaching 5
                // completes the guide.
                if (position == adapter.data.size) {
                    MMKV.defaultMMKV().putInt("firstStart", 1)
                    toMatrix()
                } else {
                    pageChanged(position)
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        indicates.add(binding.indicate1)
        indicates.add(binding.indicate2)
        indicates.add(binding.indicate3)
        indicates.add(binding.indicate4)
        indicates.add(binding.indicate5)
        for (i in 0..4) {
            if (i < 5) {
                indicates[i].visibility = View.VISIBLE
            } else {
                indicates[i].visibility = View.GONE
            }
        }
        // Matches the initial title and description, which show content index 0.
        binding.indicate1.isSelected = true
    }

    private fun showServicePrivacyDialog() {
        val dialogView = if (LkConfig.isPad) {
            layoutInflater.inflate(R.layout.dialog_service_privacy, null)
        } else {
            layoutInflater.inflate(R.layout.dialog_service_privacy_p, null)
        }
        val cbService = dialogView.findViewById<CheckBox>(R.id.cb_service)
        val cbPrivacy = dialogView.findViewById<CheckBox>(R.id.cb_privacy)

        // 使用 AlertDialog 设置
        val dialog = AlertDialog.Builder(this).setView(dialogView).setCancelable(false).create()

        // The view is set on the dialog window before show().
        dialog.window?.setContentView(dialogView)

        // 点击切换服务协议勾选状态
        dialogView.findViewById<View>(R.id.cbClick).setOnClickListener {
            cbService.isChecked = !cbService.isChecked
        }

        // 点击切换隐私政策勾选状态
        dialogView.findViewById<View>(R.id.cbClick2).setOnClickListener {
            cbPrivacy.isChecked = !cbPrivacy.isChecked
        }

        // 确认按钮点击事件
        dialogView.findViewById<View>(R.id.confirm).setOnClickListener {
            // Both boxes must be checked. Storing policy=1 keeps the dialog from showing again.
            // Tablets still go through the guide, because firstStart stays 0 until it is
            // completed.
            if (cbService.isChecked && cbPrivacy.isChecked) {
                dialog.dismiss()
                Toast.makeText(this@SplashActivity, "Agreed successfully", Toast.LENGTH_SHORT).show()
                MMKV.defaultMMKV().putInt("policy", 1)
                if (LkConfig.isPad) {
                    initGuide()
                } else {
                    toMatrix()
                }
            } else {
                // 提示用户同意所有协议
                Toast.makeText(this@SplashActivity, "Please agree to all agreements", Toast.LENGTH_SHORT).show()
            }
        }

        // 取消按钮点击事件
        dialogView.findViewById<View>(R.id.cancel).setOnClickListener {
            // Nothing is stored, so the dialog returns on the next launch.
            dialog.dismiss()
            finish()
        }
        // PolicyActivity receives type 0 from tvPolicy and type 1 from tv_service.
        dialogView.findViewById<View>(R.id.tvPolicy).setOnClickListener {
            startActivity(Intent(this@SplashActivity, PolicyActivity::class.java).putExtra("type", 0))
        }
        dialogView.findViewById<View>(R.id.tv_service).setOnClickListener {
            startActivity(Intent(this@SplashActivity, PolicyActivity::class.java).putExtra("type", 1))
        }

        dialog.show()

        // 设置 Dialog 宽高为屏幕的 90%
        val window = dialog.window
        // Size is applied after show(). For example, a 1080-pixel-wide screen gives a
        // 972-pixel-wide dialog.
        window?.let {
            val layoutParams = it.attributes
            layoutParams.width = (resources.displayMetrics.widthPixels * 0.9).toInt() // 设置宽度为屏幕宽度的 90%
            layoutParams.height = (resources.displayMetrics.heightPixels * 0.9).toInt() // 设置高度为屏幕高度的 90%
            it.attributes = layoutParams
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT)) // 设置背景透明
        }
    }


    private fun policyDialog() {
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel. For example, 10 dp at density 2.75
     * gives 27.5 + 0.5 = 28 px.
     */
    private fun dp2px(dp: Int): Int {
        return (dp * resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Also reached from a 2-second postDelayed, so the isFinishing check stops it from starting an
     * activity after the user has backed out.
     */
    private fun toMatrix() {
        if (isFinishing) return
        println("start matrixactivity  ${LkApplication.INSTANCE?.i}")
        // i is set to 2 below once MatrixActivity has been launched, so a later call only closes
        // this screen instead of opening it again.
        if (LkApplication.INSTANCE?.i == 2) {
            finish()
            return
        }
        if (!TableUtil.isPad(this@SplashActivity)) {
            LkConfig.isPad = false
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            finish()
        } else {
            // On a tablet with firstStart still 0, nothing happens and the splash stays open.
            if (MMKV.defaultMMKV().getInt("firstStart", 0) != 0) {
                startActivity(Intent(this@SplashActivity, MatrixActivity::class.java))
                LkApplication.INSTANCE?.i = 2
                finish()
            }
        }
    }

    /**
     * Maps the pager position to a content index. For example, with phone data [0, 2], position 1
     * gives index 2, so start_title_3 is shown. Only the first data.size dots are updated.
     */
    fun pageChanged(position: Int) {
        val index = adapter.data[position]
        binding.title.text = getString(titleArr[index])
        binding.descrip.text = getString(descripArr[index])
        for (i in 0..<adapter.data.size) {
            indicates[i].setSelected(i == position)
        }
    }

    /**
     * Each page object is the View itself, which is why isViewFromObject compares by identity.
     * Views are reused by position from the views list.
     */
    inner class MyAdapter : PagerAdapter() {
        var data = mutableListOf<Int>()

        override fun getCount(): Int {
            return data.size + 1
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view == obj
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val iv = views[position].findViewById<ImageView>(R.id.iv)
            // The trailing page gets no image; it only acts as the trigger for finishing the
            // guide.
            if (position < data.size) {
                iv.setImageResource(arr[data[position]])
            }
            container.addView(views[position])
            return views[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(views[position])
        }
    }

    /**
     * Finishing here also makes any pending delayed toMatrix return early through its isFinishing
     * check.
     */
    override fun onBackPressed() {
        this.finish()
    }
}

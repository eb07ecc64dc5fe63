package com.valvano.matrix

import android.content.Intent
import android.util.TypedValue
import android.view.View
import android.widget.SeekBar
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.fragment.IrFragment
import com.valvano.matrix.fragment.VideoWallFragment2
import com.valvano.matrix.test.MatrixNavigation
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.IpUtil
import com.valvano.matrix.util.PreviewHelper
import com.valvano.nvr.VideoListActivity
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.Acount
import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.CopyOnWriteArrayList

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {

    private var highEnd = false
    var irFragment: IrFragment? = null
    private lateinit var nvrAdapter: NvrAdapter
    var refreshIng = false
    private lateinit var luancher: ActivityResultLauncher<Intent>
    private var rxproAdapter: RxProAdapter? = null
    private var videoWallFragment: VideoWallFragment2? = null
    private val txDeviceArr: MutableList<DeviceInfo> = ArrayList()
    /**
     * CopyOnWriteArrayList iteration works on a snapshot, so changes during a loop do not throw.
     */
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()
    private val rxMultiviewArr: MutableList<DeviceInfo> = ArrayList()
    private var multiview: DeviceInfo = DeviceInfo()
    lateinit var txScrollAction: Runnable
        private set
    lateinit var rxScrollAction: Runnable
        private set
    private val viewArr: MutableList<View> = ArrayList()
    var videoWallSeleteView: ArrayList<View> = ArrayList()
    private var mClickAble = false
    private var density = 0f
    private var windowHeight = 0


    private var account: Acount = Acount()

    private val previewHelper = PreviewHelper()

    private fun initView() {

        viewArr.add(binding.fullSreen)
        viewArr.add(binding.fullSreen)
        viewArr.add(binding.fullSreen4)
        viewArr.add(binding.nine)

        binding.deviceManagerClick.setOnClickListener {
            // Taps are ignored until mClickAble is true; the other menu buttons follow the same
            // rule.
            if (!mClickAble) return@setOnClickListener

            toIrFragment()
        }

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
        binding.recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Removing first leaves at most one pending rxScrollAction, even when the list
                    // settles several times in a row.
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
        val tx = OnItemTouchTx(binding.txRecycler)
        tx.setIv(binding.iv)
        tx.setOnActionUp(this)
        tx.setTxDeviceArr(txDeviceArr)
        binding.txRecycler.addOnItemTouchListener(tx)

        setLayoutSelect()

        // divide defaults to 1 when the intent has no such extra.
        binding.rxproView.setDivide(intent.getIntExtra("divide",1))

        binding.rxproView.setRxProBack(binding.rxproBack)

        binding.settingClick.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            settingPop()

        }

        account = DataCenter().getAcount()
        deviceControl.setCurrentAccount(account)
        binding.txRecycler.adapter = txAdapter


        if (account.name.isNotEmpty()) {
            // Names shorter than 3 characters get a space on each side.
            if (account.name.length < 3) {
                binding.user.text = " ${account.name} "
            } else {
                binding.user.text = account.name
            }
            binding.user.visibility = View.VISIBLE
        } else {
            binding.user.visibility = View.GONE
        }

        // Logout is offered only while the user label is visible.
        binding.userClick.setOnClickListener { if (binding.user.visibility != View.VISIBLE) return@setOnClickListener
            logoutDialog() }


        // The last accepted refresh time lives in this closure. The first tap always passes
        // because it starts at 0, and later taps within 3000 ms are ignored.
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
            // refreshIng and the spinner stay on for a fixed 2000 ms after the refresh starts.
            binding.refresh.postDelayed({
                binding.progress.visibility = View.INVISIBLE
                Toast.makeText(this, getString(R.string.RefreshSuccess), Toast.LENGTH_SHORT).show()
                refreshIng = false
            }, 2000)


        }
        // Heights are fractions of windowHeight, so it must be set before this runs or they come
        // out as 0. For 1080: title 108, ivRefresh 43 (43.2 truncated), refresh 48 (48.6
        // truncated).
        binding.titleBack.layoutParams.height = (windowHeight * 0.1).toInt()
        binding.ivRefresh.layoutParams.height = (windowHeight * 0.04).toInt()
        binding.refresh.layoutParams.height = (windowHeight * 0.045).toInt()

        binding.modeSetClick.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            modePop()
        }

        initRxPro()

        // This is checked after initRxPro. An empty list hides the label but keeps its space.
        if (rxMultiviewArr.size > 0) {
            binding.rxProTv.visibility = View.VISIBLE
            binding.rxProTv.text = rxMultiviewArr[0].name
        } else {
            binding.rxProTv.visibility = View.INVISIBLE
        }

        binding.addVideoWall.setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            // With the NVR tab selected, this opens the NVR video list for that IP instead of the
            // video wall.
            if (binding.nvr.isSelected) {
                luancher.launch(Intent(this, VideoListActivity::class.java).putExtra("ip", getNvrIp()))
                return@setOnClickListener
            }
            // The video wall opens only with no account name or a manager account.
            if (account.name.isEmpty() || account.isManager()){
                toVideoWall()
            }
        }

        // This uses the window height, not the width. For 1080: textSize1 = 11.3 sp and textSize2
        // = 9.14 sp. The +0.5 is kept as a fraction, not used for rounding.
        val widthRatio = windowHeight.toDouble()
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
        // This order sets the indexes used by videoWallSelect(position): 0 = 2x2, 1 = 3x3, 2 =
        // 4x4, 3 = more.
        videoWallSeleteView.add(binding.type22)
        videoWallSeleteView.add(binding.type33)
        videoWallSeleteView.add(binding.type44)
        videoWallSeleteView.add(binding.typeMore)

        binding.rxproView.setPreviewHelper(previewHelper)


        // A null item returns before assigning, so multiview keeps its last value and the view
        // falls back to the rx list. Neither the warning nor the preview set is touched then.
        val multiviewAdapter = RxProAdapter(this) {

                multiview = it?:run {
                    rxOrRxPro(true)
                    return@RxProAdapter
                }
                // A non-null item opens the multiview or NVR view, then hides the warning and
                // resends the visible tx groups to the preview.
                if (it.isRxPro) {
                    toMultiview(it)
                } else {
                    toNvr(it)
                }
            binding.warnGroup.visibility = View.GONE

            val visibleTx = getVisibleTx()
            previewHelper.setVisibleTx(visibleTx)
        }.apply {
            setTextSize(textSize1)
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
     * Collects group ids for the visible tx rows, for the visible rx cells when the rx tab is
     * selected, and for rxproView and the NVR list when they are shown. On an exception it returns
     * whatever was gathered before it.
     */
    private fun getVisibleTx(): HashSet<Int> {
        val hashSet = HashSet<Int>()
        try {
            val layoutManager: LinearLayoutManager = binding.txRecycler.layoutManager as LinearLayoutManager
            var start = layoutManager.findFirstVisibleItemPosition()
            val end = layoutManager.findLastVisibleItemPosition()
            // findFirstVisibleItemPosition gives -1 when nothing is laid out, and positions can
            // outrun a list that just shrank. Both cases skip the loop.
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
            if (binding.recyclerNvr.visibility == View.VISIBLE) hashSet.addAll(nvrAdapter.groupIds)

        }catch (_:Exception){}


        return hashSet

    }

    fun  getPreviewHelper():PreviewHelper{
        return previewHelper
    }
    private fun setVisibleTx() {
        val layoutManager: LinearLayoutManager = binding.txRecycler.layoutManager as LinearLayoutManager
        val start = layoutManager.findFirstVisibleItemPosition()
        val end = layoutManager.findLastVisibleItemPosition()
        // A LinkedHashSet keeps on-screen order, and rows sharing a groupId count once.
        val hashSet = LinkedHashSet<Int>()
        if (start in 0..<txDeviceArr.size && end < txDeviceArr.size && start <= end)
            for (index in start..end) {
                hashSet.add(txDeviceArr[index].groupId)
            }
        previewHelper.setTxDevices(hashSet)
    }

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


    /**
     * Only the given view stays selected. A view not in the list clears all of them.
     */
    fun videoWallSelect(view: View) {
        videoWallSeleteView.forEach {
            it.isSelected = it == view
        }
    }

    /**
     * A position outside 0..3 deselects every entry.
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

    /**
     * uid defaults to -1 when none is given.
     */
    fun toVideoWall(uid: Int = -1) {
        MatrixNavigation.toVideoWall(this, uid)
    }

    /**
     * This also hides the user label, which turns off the logout tap.
     */
    fun hideMenu() {
        binding.refresh.visibility = View.GONE
        binding.ivRefresh.visibility = View.GONE
        binding.setting.visibility = View.GONE
        binding.deviceManager.visibility = View.GONE
        binding.modeSet.visibility = View.GONE
        binding.user.visibility = View.GONE


    }


}

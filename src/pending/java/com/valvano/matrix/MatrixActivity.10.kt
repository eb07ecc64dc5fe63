package com.valvano.matrix

import android.util.Log
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.valvano.imms.R
import com.valvano.matrix.fragment.HelpFragment
import com.valvano.matrix.fragment.IrFragment
import com.valvano.matrix.fragment.VideoWallFragment2
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.nvr.LkTimeUtil
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.video.DataReceiverUdp
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.PlayControll
import com.valvano.video.udp.RespData
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.system.exitProcess
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 使用矩阵协议时，所有的视频，包含预览，多画面，视频墙，都由此类处理
 */
class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {

    private val txDeviceArr = arrayListOf<DeviceInfo>()     //TX列表
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()     //RX列表
    private val rxMultiviewArr = arrayListOf<DeviceInfo>()  //RX 多画面列表
    private val gson = Gson()
    private val previewHelper = PreviewHelper()
    private lateinit var dataReceiverUdp: DataReceiverUdp   //udp 网络交互
    lateinit var deviceControl: DeviceControl
    private lateinit var nvrAdapter: NvrAdapter
    private var irFragment: IrFragment? = null
    private var videoWallFragment: VideoWallFragment2? = null
    private var guideFragment: HelpFragment? = null


    fun buildRtspPlayer(deviceInfo: DeviceInfo, url: String) {
        val getTextureView = getTextureView(deviceInfo.groupId)
        PlayerLiveData.get().buildRtspPlayer(deviceInfo.groupId, url, getTextureView)
    }

    private fun getPlayer(groupId: Int): PlayControll? {
        return PlayerLiveData.get().getPlayer(groupId)
    }

    fun getTextureView(groupId: Int): TextureView {
        val textureView = TextureView(this)
        val params2 = ConstraintLayout.LayoutParams(200, 100)
        textureView.layoutParams = params2
        // Each group is offset 30 px along x, and the offset repeats every 20 groups. For groupId
        // 25: 25 % 20 = 5, so x = 30 + 150 = 180. Only group 0 is moved down to y = 100.
        textureView.x = 30f + (groupId % 20 * 30)
        if (groupId == 0) {
            textureView.y = 100f
        }
        // Every call adds a new view, so each one is recorded in textureViews for releaseAllPlayer
        // to remove later.
        binding.playerRoot.addView(textureView)
        textureViews.add(textureView)
        return textureView
    }

    private val textureViews: MutableSet<View> = mutableSetOf()
    private fun releaseAllPlayer() {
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
        // The returned position allows for the dragged entry being taken out first. Scanning stops
        // at the first entry that is not type 0 or whose deviceId is above newId. If that is at i
        // = 4 and oldIndex = 1, every later entry moves up one place, so the result is 3. If
        // nothing matches, oldIndex is returned unchanged.
        val size = rxDeviceArr.size
        for (i in 0 until size) {
            if (rxDeviceArr[i].type != 0 || rxDeviceArr[i].deviceId > newId) {
                return if (i > oldIndex) i - 1 else i
            }
        }
        return oldIndex
    }

    fun txMatchRx(tx: DeviceInfo) {
        var index = 0
        for (rxInfo in rxDeviceArr) {
            if (rxInfo.groupId == tx.groupId) {
                println("matrix: rx t:" + rxInfo.deviceId + ", tx:" + tx.groupId + ",size:" + txDeviceArr.size)
                rxInfo.player = getPlayer(tx.groupId)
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
        // Drops are ignored while the video wall is open.
        if (videoWallFragment != null) {
            return
        }
        //判断是否在列表区域，更新对应RX的通道
        if (binding.recycler.visibility == View.VISIBLE && inArea(
                motionEvent,
                binding.recycler
            )
        ) {
            val index = getItem(motionEvent, binding.recycler)
            if (index >= 0 && index < rxDeviceArr.size) {
                if (!rxDeviceArr[index].isMatrix) {
                    Toast.makeText(this, getString(R.string.IsNoSupport), Toast.LENGTH_SHORT)
                        .show()
                    return
                }
                val groupId = rxDeviceArr[index].groupId
                // Dropping a TX onto an RX that already shows the same group changes nothing.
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
                                // At this point rxDeviceArr[index].groupId still equals groupId,
                                // so this stops audio on the channel being left.
                                PlayerLiveData.get().stopAudio(rxDeviceArr[index].groupId)
                            }
                            break
                        }
                    }
                }
                //只支持音频时，比较简单
                if (device.onlyAudio()) {
                    if (rxDeviceArr[index].featVideo()) {
                        Toast.makeText(this, getString(R.string.IsNoSupport), Toast.LENGTH_SHORT)
                            .show()
                        return
                    }
                    // For audio only, groupId is set locally before setGroupIp is sent. The player
                    // is then cleared because no video is bound.
                    rxDeviceArr[index].groupId = device.groupId
                    deviceControl.setGroupIp(device.groupId, rxDeviceArr[index]) {

                    }
                    rxDeviceArr[index].player = null
                } else {
                    rxDeviceArr[index].setGroupIp(device.groupId)
                    previewHelper.addRx(device.groupId)
                }
                // Stores the time of the last channel change on this RX.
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
            // Multiview needs video. An audio-only TX is rejected even if it reports multiview.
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
            if (!device.featVideo()) {
                Toast.makeText(this, "This device does not support video recording.", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            if (nvrAdapter.containsTx(device.groupId)) {
                Toast.makeText(this, "Recording has started.", Toast.LENGTH_SHORT).show()
                return
            }
            // At most 5 TXs can be recording at the same time.
            if (nvrAdapter.data.size >= 5) {
                Toast.makeText(this, "Max 5 TXs can be recorded at once.", Toast.LENGTH_SHORT)
                    .show()
                return
            }
            binding.progress.visibility = View.VISIBLE
            // A local copy lets the null check hold for the whole call.
            val nvrIp = nvrIp
            if (nvrIp != null) {
                LkCommand.startRecordeVideo(
                    nvrIp, device.mac, "", device.groupId, 0,
                    LkTimeUtil.getZeroTimeMill(System.currentTimeMillis())
                ) { resp ->
                    binding.progress.visibility = View.GONE
                    val data = gson.fromJson(resp.message, RespData::class.java)
                    // A non-zero status means failure. Its message is shown and the TX is not
                    // added to the recording list.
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
        val childCount = recyclerView.childCount
        for (i in 0 until childCount) {
            val childAt = recyclerView.getChildAt(i)
            if (inArea(event, childAt)) {
                val linearLayoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val findFirstVisibleItemPosition =
                    linearLayoutManager!!.findFirstVisibleItemPosition()
                // Child i maps to adapter position first visible + i. For example, first visible 7
                // and child 2 give position 9. If no child is under the touch, -1 is returned.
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

    /**
     * Both edges count as inside, so a point exactly on the border is a hit.
     */
    private fun inArea(x0: Float, y0: Float, v: View): Boolean {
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

    private var videoWallCloum = 0
    private var videoWallRaw = 0

    /**
     * 按返回键，退出应用
     * 1.视频墙退出视频墙，并清除fragment
     * 2.红外界面或引导界面，关闭对应界面
     * 3.退出应用
     */
    override fun onBackPressed() {
        // Overlays are closed one at a time, and each press closes only one of them. The app exits
        // only when none is open.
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
        // Scanning, players and the UDP receiver are released before exitProcess ends the process.
        release()
        finish()
        exitProcess(0)
    }

    /**
     * 退出视频墙，清除空间
     */
    fun closeVideoWall() {
        // The video wall layout is reset to 5 x 5.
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
            deviceControl.videoWallStatus
        }

        // Players are refreshed after the fragment is gone and the normal layout is shown again.
        PlayerLiveData.get().refreshAll()
    }

    private var isRun = false

    fun release() {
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
        // The network listener is unregistered here so it is not kept after release.
        NetworkUtils.unregisterNetworkStatusChangedListener(mNetworkListener)
        dataReceiverUdp.stop()
    }

}

package com.valvano.matrix

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.blankj.utilcode.util.NetworkUtils
import com.valvano.PolicyFragment2
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.fragment.HelpFragment
import com.valvano.matrix.fragment.IrFragment
import com.valvano.matrix.fragment.VideoWallFragment2
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import com.valvano.video.model.PlayControll
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {

    private var videoWallFragment: VideoWallFragment2? = null

    private var irFragment: IrFragment? = null

    private var guideFragment: HelpFragment? = null

    private var policyFragment: PolicyFragment2? = null

    private var highEnd = false

    private var isRun = false

    private var multiviewMax = 0

    lateinit var deviceControl: DeviceControl

    private var isNvrSelected = false

    private lateinit var rxproAdapter: RxProAdapter

    private lateinit var nvrAdapter: NvrAdapter
    private var account = Acount()

    // Checks every second for timed-out devices and refreshes the lists and views;
    // every tenth tick the local IP is re-read and pinging restarts.
    private fun checkTimeOut() {
        GlobalScope.launch {
            delay(2000)
            localIp = NetworkUtils.getIPAddress(true)
            // localIp is refreshed before this check, so it updates even when the loop never
            // starts.
            if (!isRun) {
                return@launch
            }
            runOnUiThread {
                // Walks backwards so removeAt(i) only shifts entries already visited, and the
                // index passed to notifyItemRemoved is still the row the adapter holds.
                for (i in rxDeviceArr.indices.reversed()) {
                    val rx = rxDeviceArr[i]
                    // Type 106 has its own timeout rule and never reaches isTimeOut or the
                    // removals below. If the NVR view is selected it is left first, then the
                    // button is hidden and the record dropped.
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
                            // A null or empty list removes the entry at once. A list with any
                            // non-empty entry keeps it and only redraws the row.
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
                // This local shadows the field. It starts at 9 and drops to the smallest limit of
                // any video transmitter, so limits 9 and 4 give 4, and no video transmitter leaves
                // 9.
                var multiviewMax = 9
                for (i in txDeviceArr.indices.reversed()) {
                    val tx = txDeviceArr[i]
                    // The limit is read before the timeout check, so a transmitter dropped on this
                    // tick still caps the value.
                    if (tx.featVideo()) {
                        multiviewMax =
                            Math.min(multiviewMax, deviceControl.getMultiviewMaxNum(tx))
                    }
                    if (deviceControl.isTimeOut(tx)) {
                        // Both the transmitter's own surface and its controller's surface are
                        // detached from playerRoot.
                        if (tx.surfaceView != null) {
                            binding.playerRoot.removeView(tx.surfaceView)
                        }
                        tx.timeOut = true
                        val removed = txDeviceArr.removeAt(i)
                        // Audio-only players are only stopped. Video players also lose their
                        // surface and are released.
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
                        // NVR rows are only refreshed while the NVR list is selected.
                        if (isNvrSelected) {
                            nvrAdapter.notifyForTxId(tx.groupId)
                        }
                    } else {
                        tx.highEnd()
                        if (isNvrSelected) {
                            // A changed state is copied from deviceControl, so the NVR row redraws
                            // only when the state differs.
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
                val deviceHighEnd = deviceControl.isHighEnd
                // The state is high-end if any RxPro device is listed or deviceControl reports
                // high-end.
                val isHigh = rxproAdapter.deviceList.isNotEmpty() || deviceHighEnd
                hideSystemUi()
                refreshMultiview()
                setHighendVisible(isHigh)
            }
            delay(1000)
            var index = 0
            // Runs until isRun is false. Each pass posts the UI work and then only waits out the
            // delay; it does not wait for the UI pass to finish.
            while (true) {
                ++index
                // Every second tick the visible transmitters go to previewHelper, but only while
                // no transmitter is listed.
                if (index % 2 == 0) {
                    val visibleTx = visibleTx
                    if (visibleTx.isNotEmpty() && txDeviceArr.isEmpty()) previewHelper.setVisibleTx(
                        visibleTx
                    )
                }
                // Ping restarts on every tenth tick even when the address is unchanged. Resetting
                // index keeps the counter between 1 and 10.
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
                // This is checked after the IP step, so that step can still run once after isRun
                // turns false.
                if (!isRun) {
                    break
                }
                runOnUiThread {
                    // This is the same per-tick pass as the first one, walked backwards for the
                    // same reason.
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
                    val deviceHighEnd = deviceControl.isHighEnd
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
        // The high group needs a control device, a non-zero account crc or high-end state, and
        // none of the four fragments open. Otherwise it and addVideoWall are hidden.
        if ((deviceControl.hasControlDevice() || account.crc != 0 || isHigh) && videoWallFragment == null && guideFragment == null && irFragment == null && policyFragment == null) {
            binding.highGroup.visibility = View.VISIBLE
            // The user view is only hidden here; nothing in this method shows it again.
            if (account.name.isEmpty()) {
                binding.user.visibility = View.GONE
            }
            setAddVideoWallVisible()
        } else {
            binding.highGroup.visibility = View.GONE
            binding.addVideoWall.visibility = View.GONE
        }
        if (binding.rxproView.visibility == View.VISIBLE) {
            // This reads the field multiviewMax, not the local value from checkTimeOut. At 4 or
            // fewer the nine button is hidden, and with two or more columns fullSreen4 and nine
            // are marked selected.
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

}

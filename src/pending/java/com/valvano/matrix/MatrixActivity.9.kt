package com.valvano.matrix

import android.content.Intent
import android.util.Log
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.fragment.IrFragment
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.DbSyncUtil
import com.valvano.matrix.util.LocaleHelper
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import com.valvano.video.model.PlayControll
import java.util.concurrent.CopyOnWriteArrayList

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    private var createTime: Long = 0L
    var count = 0
    private val previewHelper = PreviewHelper()
    private var isNvrSelected = false

    var lastAddTime = 0L
    var stopTime = 0L

    private lateinit var dataReceiverUdp: DataReceiverUdp

    private var dbSyncUtil: DbSyncUtil = DbSyncUtil()
    private var account: Acount = Acount()
    private var busy = false
    private var resumed = false
    var highEnd = false
    private var irFragment: IrFragment? = null
    private lateinit var rxproAdapter: RxProAdapter
    private var multiview: DeviceInfo = DeviceInfo()
    private var playerLiveData: PlayerLiveData = PlayerLiveData.get()

    /**
     * Ignored while busy or while the multiview tab is already shown. Only a device whose crc
     * matches LkConfig.crc is accepted; anything else, including null, tears the current multiview
     * down.
     */
    private fun addRxPro(device: DeviceInfo?) {
        if (busy) {
            return
        }
        if (binding.rxProTv.getVisibility() == View.VISIBLE) {
            return
        }
        if (device != null && device.crc == LkConfig.crc) {
            rxproAdapter.addDevice(device)
            // Without a live client for this IP nothing can be streamed, so the half-added device
            // is rolled back through removeRxPro().
            val client = MultiviewLiveData.get().getClient(device.ipAddress)
            if (client == null) {
                removeRxPro()
                return
            }
            binding.rxproView.setPixels(device.getWindowWidth(), device.getWindowHeight())
            getRxProWidth()
            // Only one multiview is kept, at index 0. A new device replaces it rather than being
            // appended.
            if (rxMultiviewArr.isNotEmpty()) {
                // Same MAC means the same multiview. Only the sender is re-pointed, and only when
                // the IP changed; the view is not reconfigured.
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
            // Tab visibility and the sender are switched on the UI thread.
            runOnUiThread(java.lang.Runnable {
                binding.rxProTv.setVisibility(View.VISIBLE)
                binding.rxproView.setSender(client)
            })
            return
        }
        removeRxPro()
    }

    private fun addRecord(deviceInfo: DeviceInfo) {
        // The index is taken before removal so notifyItemRemoved gets the row's old position.
        val indexOf = rxDeviceArr.indexOf(deviceInfo)
        if (indexOf < 0) {
            rxDeviceArr.add((deviceInfo))
            rxAdapter.notifyItemInserted(rxDeviceArr.size - 1)
        }
    }

    private fun removeRecord(deviceInfo: DeviceInfo) {
        val indexOf = rxDeviceArr.indexOf(deviceInfo)
        if (indexOf >= 0) {
            rxDeviceArr.remove(deviceInfo)
            rxAdapter.notifyItemRemoved(indexOf)
        }
    }

    /**
     * The first multiview reported by LkCommand wins. The last device accepted by addRxPro is the
     * fallback when that list is empty.
     */
    val selectedMultiview: DeviceInfo
        get() {
            val multiviews = LkCommand.getMultiviews()
            if (multiviews.size > 0) {
                return multiviews[0]
            }
            return multiview
        }

    /**
     * Device lists are emptied so they are rebuilt from fresh announcements after the next start.
     */
    override fun onStop() {
        Log.e("Matrix", "life onstop")
        super.onStop()
        for (info in txDeviceArr) {
            info.release()
        }
        releaseAllPlayer()
        setLockTime()
        stopTime = System.currentTimeMillis()
        // Previews must be closed before txDeviceArr is cleared, since this loop is the only
        // record of which MACs were opened.
        for (deviceInfo in txDeviceArr) {
            deviceControl.closePreview(deviceInfo.getMac())
        }
        txDeviceArr.clear()
        rxDeviceArr.clear()
        rxAdapter.notifyDataSetChanged()
        txAdapter.notifyDataSetChanged()
        dbSyncUtil.stop()
        dataReceiverUdp.stop()
        deviceControl.deviceMap.clear()
    }

    override fun onDestroy() {
        super.onDestroy()
        dbSyncUtil.release()
        release()
        LocaleHelper.context = null
        Log.e("Matrix", "life onDestroy")
    }

    val luancher: ActivityResultLauncher<Intent>

    private val txDeviceArr = ArrayList<DeviceInfo>()
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()
    private val rxMultiviewArr: MutableList<DeviceInfo> = ArrayList()

    private lateinit var nvrAdapter: NvrAdapter

    /**
     * If the multiview tab is selected, the view is switched back before the tab is hidden. Only
     * the multiview at index 0 is dropped from the receiver list.
     */
    private fun removeRxPro() {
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

    /**
     * Announcements are dropped while the lock dialog check returns 0, while the activity is not
     * resumed, or when null.
     */
    private fun addDevice(deviceInfo: DeviceInfo?) {
        if (lockDeviceUtil.isShowLockDialog() == 0) {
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
        // lock() runs before the type filters, so type-0 devices with a positive uid are locked
        // even though they are not listed.
        lockDeviceUtil.lock(deviceInfo)
        if (deviceInfo.getType() == 0 && deviceInfo.getUid() > 0) {
            return
        }
        // Type 20 bypasses the account check. Every other type must belong to the current account.
        val containsAcount = deviceInfo.getType() == 20 || deviceControl.containsAcount(account, deviceInfo)
        if (!containsAcount) {
            return
        }
        // Walls whose receiver list is null or holds only empty MACs fall through to removal by
        // uid below.
        if (deviceInfo.getType() == 20) {
            // Video wall: its member receivers are replaced by the wall entry
            val rxList = deviceInfo.getRxList()
            if (rxList != null) {
                val rxIterator = rxList.iterator()
                while (true) {
                    if (!rxIterator.hasNext()) {
                        break
                    } else {
                        if (((rxIterator.next()) as ByteArray).size > 0) {
                            val macIterator = deviceInfo.getRxList()!!.iterator()
                            while (true) {
                                if (!macIterator.hasNext()) {
                                    break
                                } else {
                                    val mac = (macIterator.next() as ByteArray)
                                    var index = 0
                                    // rxDeviceArr is a CopyOnWriteArrayList, so removeAt during
                                    // this iteration does not throw. The break right after keeps
                                    // the hand-kept index in step, and each MAC removes at most
                                    // one plain receiver.
                                    val deviceIterator = rxDeviceArr.iterator()
                                    while (true) {
                                        if (!deviceIterator.hasNext()) {
                                            break
                                        } else {
                                            val info = deviceIterator.next() as DeviceInfo
                                            if (info.getType() == 0) {
                                                if (mac.contentToString() == info.getMac().contentToString()) {
                                                    println(
                                                        "mac:::" + info.getMac()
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
                                println("videowall replace " + deviceInfo.getName() + "," + deviceInfo.getUid() + "," + deviceInfo.getMac()
                                    .contentToString())
                                rxDeviceArr.set(indexOf, deviceInfo)
                            } else {
                                println("videowall add " + deviceInfo.getName() + "," + deviceInfo.getUid() + "," + deviceInfo.getMac()
                                    .contentToString())
                                rxDeviceArr.add(deviceInfo)
                            }
                            // Receivers are ordered by compare0() and then deviceId. The same
                            // order is kept at every insert.
                            rxDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                                .thenBy { it.deviceId })
                            previewHelper.addRx(deviceInfo.groupId)
                            rxAdapter.notifyVideoWall(deviceInfo.deviceId)
                            return
                        }
                    }
                }
            }
            // This removes the first entry with the same uid, so an emptied wall disappears from
            // the list.
            val deviceIterator: MutableIterator<*> = rxDeviceArr.iterator()
            var i = 0
            while (true) {
                if (!deviceIterator.hasNext()) {
                    return
                } else {
                    if ((deviceIterator.next() as DeviceInfo).getUid() == deviceInfo.getUid()) {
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
            } else if (deviceInfo.getType() == 0 && deviceInfo.featMatrix()) {
                val indexOf = rxDeviceArr.indexOf(deviceInfo)
                if (indexOf < 0) {
                    var index = 0
                    for (rx in rxDeviceArr) {
                        // An existing receiver that claims this device through removeUnrx()
                        // absorbs its group and player, and no new row is added.
                        if (rx.removeUnrx(deviceInfo)) {
                            rx.groupId = deviceInfo.groupId
                            rxAdapter.notifyItemChanged(index)
                            val txIterator: MutableIterator<*> = txDeviceArr.iterator()
                            while (true) {
                                if (!txIterator.hasNext()) {
                                    break
                                } else {
                                    val tx = txIterator.next() as DeviceInfo
                                    // Only a matrix transmitter in the same group supplies a
                                    // player. With none, the receiver keeps a null player.
                                    if (tx.isMatrixTx && tx.groupId == rx.groupId) {
                                        rx.player = getPlayer(tx.groupId)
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
                            deviceInfo.player = getPlayer(tx.groupId)
                            break
                        }
                    }
                    rxDeviceArr.add(deviceInfo)
                    rxDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                        .thenBy { it.deviceId })
                    rxAdapter.notifyDataSetChanged()
                    irFragment?.addDevice(deviceInfo)
                    // Removing the pending scroll first means a burst of additions scrolls once, 1
                    // s after the last one.
                    binding.recycler.removeCallbacks(rxScrollAction)
                    binding.recycler.postDelayed(rxScrollAction, 1000)
                } else if (rxDeviceArr[indexOf].getGroupId() != deviceInfo.getGroupId()) {
                    // Changes arriving within 1000 ms of the entry's setTime are ignored, so a
                    // just-made local change is not overwritten by a stale announcement.
                    if (System.currentTimeMillis() - rxDeviceArr[indexOf].setTime < 1000) {
                        return
                    }
                    // Audio of the old group is stopped only for a receiver without video.
                    if (!rxDeviceArr[indexOf].featVideo()) {
                        playerLiveData.stopAudio(rxDeviceArr[indexOf].groupId)
                    }
                    // The player is cleared first, so it stays null when no matrix transmitter
                    // serves the new group.
                    rxDeviceArr[indexOf].player = null
                    rxDeviceArr[indexOf].groupId = deviceInfo.groupId
                    for (temp in txDeviceArr) {
                        if (temp.isMatrixTx && temp.groupId == deviceInfo.groupId) {
                            rxDeviceArr[indexOf].player = (getPlayer(temp.groupId))
                            break
                        }
                    }
                    rxAdapter.notifyItemChanged(indexOf, deviceInfo.groupId)
                    previewHelper.addRx(deviceInfo.groupId)
                } else if (rxDeviceArr[indexOf].deviceId != deviceInfo.deviceId) {
                    // A changed deviceId can move the row. Otherwise the row is updated in place.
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
                if (deviceInfo.getType() == 20 && indexOf >= 0) {
                    rxAdapter.notifyItemChanged(indexOf)
                }
            }
            // The warning stays visible only while there are no transmitters, no receivers and no
            // multiview devices.
            if (txDeviceArr.size <= 0 && rxDeviceArr.size <= 0) {
                if (rxproAdapter.deviceList.size <= 0) {
                    return
                }
            }
            binding.warnGroup.setVisibility(View.GONE)
        }
    }

    private val txScrollAction: Runnable
    private val rxScrollAction: Runnable


    /**
     * New transmitters are added and sorted by compare0() then groupId. Known ones are updated,
     * including a move to another group.
     */
    private fun addTx(deviceInfo: DeviceInfo) {
        val indexOf = txDeviceArr.indexOf(deviceInfo)
        if (indexOf < 0) {
            lastAddTime = System.currentTimeMillis()
            txDeviceArr.add(deviceInfo)
            // Only video-capable matrix transmitters get a player and an open preview.
            if (deviceInfo.isMatrixTx && deviceInfo.featVideo()) {
                buildPlayer(deviceInfo.groupId)
                if (deviceInfo.isMatrixTx && deviceInfo.featVideo()) {
                    deviceControl.openPreview(deviceInfo.getMac())
                }
                deviceControl.getPreviewStatus(deviceInfo.getMac())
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
        // As with receivers, updates within 1000 ms of setTime are ignored.
        if (System.currentTimeMillis() - txDeviceArr[indexOf].setTime < 1000) {
            return
        }
        txDeviceArr[indexOf].name = deviceInfo.name
        val controll = getPlayer(txDeviceArr[indexOf].getGroupId())
        if (controll != null) {
            // state 1 is shown as no signal.
            controll.setNosignal(deviceInfo.state == 1)
            controll.setIp(deviceInfo.getIp())
        }
        // On a group change, audio of the old group is stopped. The existing player is re-keyed
        // from the old group id to the new one and replays the new device with its old images
        // cleared.
        if (txDeviceArr[indexOf].getGroupId() != deviceInfo.getGroupId()) {
            PlayerLiveData.get().stopAudio(txDeviceArr[indexOf].getGroupId())
            val groupId = txDeviceArr[indexOf].getGroupId()
            val removePlayer: PlayControll? = PlayerLiveData.get().removePlayer(groupId)
            if (removePlayer != null) {
                removePlayer.clearImages()
                removePlayer.clearImageCallback()
                removePlayer.play(deviceInfo)
                PlayerLiveData.get().addPlayer(deviceInfo.getGroupId(), removePlayer)
            }
            txDeviceArr[indexOf].setGroup(deviceInfo.getGroupId())
            rxAdapter.notifyItem(deviceInfo.getGroupId(), groupId)
            if (isNvrSelected) {
                nvrAdapter.notifyTxChanged(deviceInfo)
            }
            txDeviceArr.sortWith(compareBy<DeviceInfo> { it.compare0() }
                .thenBy { it.groupId })
            txMatchRx(txDeviceArr[indexOf])
            txAdapter.notifyDataSetChanged()
            setVisibleTx()
        }
        // The preview is reopened only for groups the preview helper tracks.
        if (deviceInfo.isMatrixTx && deviceInfo.featVideo()) {
            if (previewHelper.contains(deviceInfo.groupId)) {
                deviceControl.openPreview(deviceInfo.getMac())
            }
        }
    }


    /**
     * No player is built when no transmitter is known for the group or when it carries audio only.
     */
    private fun buildPlayer(groupId: Int) {
        val txDevice = deviceControl.getTxDevice(groupId) ?: return
        if (txDevice.onlyAudio()) {
            return
        }
        println("createPlayer groupId:" + groupId)
        createTime = System.currentTimeMillis()
        // Preview players prepare and play at once, with a 1,000,000 receive buffer, audio off and
        // the activity's shared UDP receiver.
        val controll = PlayControll(getTextureView(groupId))
        controll.setPlayOnPrepare(true)
        controll.setRecvBuffSize(1000000)
        controll.audioEnable(false)
        controll.setDataReceiverUdp(dataReceiverUdp)
        controll.play(txDevice, true)
        controll.setShort(txDevice.previewIsShort())
        PlayerLiveData.get().addPlayer(groupId, controll)
        // Only the first transmitter row with this group is refreshed.
        for (i in txDeviceArr.indices) {
            if (txDeviceArr[i].groupId == groupId) {
                txAdapter.notifyItemChanged(i)
                break
            }
        }
        // Every receiver row in the group is refreshed, since several receivers can share one
        // transmitter.
        for (i in rxDeviceArr.indices) {
            if (rxDeviceArr[i].groupId == groupId) {
                rxAdapter.notifyItemChanged(i)
            }
        }
        count++
    }

}

package com.valvano.matrix

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import com.valvano.imms.R
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.test.MyHolder
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.ui.OrientDialog
import com.valvano.matrix.util.IpUtil
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.saveInfo
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {

    private var isNvrSelected:Boolean=false
    private lateinit var nvrAdapter: NvrAdapter

    private lateinit var rxproAdapter: RxProAdapter

    private val txDeviceArr: MutableList<DeviceInfo> = ArrayList()
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()

    private lateinit var dataReceiverUdp: DataReceiverUdp
    private var playerLiveData = PlayerLiveData.get()
    private var account = Acount()

    private var mClickAble: Boolean = false

    var windowHeight: Int = 0
    var windowWidth: Int = 0
    var clickTime:Long=0

    private var highEnd:Boolean = false

    /**
     * Appends the NVR list to the multiview list and pushes the merged list to the adapter. The !!
     * throws if getNvrs returns null.
     */
    private fun refreshMultiview() {
        val nvrs = LkCommand.getNvrs(LkConfig.crc)
        val multiviews = LkCommand.getMultiviews()
        multiviews.addAll(nvrs!!)
        // While an NVR is selected, the adapter's selection is moved onto the fresh object equal
        // to it, so it carries the latest data. An equal entry with the same updateTime keeps the
        // current selection object.
        if (isNvrSelected) {
            for (info in multiviews) {
                info.updateTime
                if (info == rxproAdapter.selectDevice) {
                    val selectDevice = rxproAdapter.selectDevice
                    if (selectDevice != null && info.updateTime == selectDevice.updateTime) {
                        continue
                    }
                    nvrAdapter.recordingTx
                    rxproAdapter.selectDevice = info
                    break
                }
            }
        }
        rxproAdapter.setDevice(multiviews!!)
    }

    /**
     * Old rows are cleared on the UI thread first. An empty address only clears and starts
     * nothing.
     */
    private fun wifiChanged(ipAddress: String) {
        runOnUiThread { clearData() }
        if (ipAddress.isNotEmpty()) {
            GlobalScope.launch {
                deviceControl.refresh()
                dataReceiverUdp.stop()
                // give the receiver time to release its socket before restarting
                delay(1000)
                dataReceiverUdp.start()
                // The broadcast goes out only after the receiver has been restarted, so answers to
                // it reach a running receiver.
                udpClient.setBroadcast()
            }
        }
    }

    /**
     * Type 20 rows are never removed. Neither is any device when both the configured crc and the
     * device crc are 0. Otherwise a device is removed when the account does not contain it.
     */
    private fun isRemoveDevice(device: DeviceInfo): Boolean {
        if (device.type == 20) return false
        if (LkConfig.crc == 0 && device.crc == 0) return false
        return !deviceControl.containsAcount(account, device)
    }

    /**
     * Only matrix TX entries are matched, and the first one with the group wins. Returns an empty
     * string when none matches.
     */
    fun getTxNameForId(groupId:Int):String{
        for (txInfo in txDeviceArr) {
            if(txInfo.isMatrixTx){
                if(txInfo.groupId == groupId){
                    return txInfo.name
                }
            }
        }
        return ""
    }
    val orientation: Array<String>


    /**
     * Binds one row. Visibility, group and player are set on both sides of each branch because a
     * holder keeps whatever the previous device left in it.
     */
    fun setAdapterView(holder: MyHolder, deviceInfo: DeviceInfo) {
        holder.isAudio = !deviceInfo.featVideo()
        holder.info.text = getDeviceName(deviceInfo)

        if (deviceInfo.isVideoDevice && deviceInfo.featVideo()){
                holder.surfaceView.video = true
                holder.surfaceView.setImageResource(R.color.transparent)
                holder.surfaceView.setBackgroundColor(Color.BLACK)
                holder.surfaceView.groupId = deviceInfo.groupId
        } else {
            // A group of -1 and a null player detach a row without video from any stream.
            holder.surfaceView.groupId = -1
            holder.surfaceView.setPlayer(null)
        }
        holder.audio.visibility = View.GONE

        // Editing is allowed when no account name is set or the account is a manager.
        var canEdit = account.name.isEmpty()||account.isManager
        holder.surfaceView.timeOut = deviceInfo.timeOut

        if (deviceInfo.type == 20) {
            println("adapter video wall name:${deviceInfo.name}")
            holder.grid.visibility = View.VISIBLE
            holder.grid.row = deviceInfo.column
            holder.grid.colum = deviceInfo.raw
            holder.grid.rxList = deviceInfo.getRxList()!!
        } else {
            holder.grid.visibility = View.INVISIBLE
        }
        holder.groupId = deviceInfo.groupId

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
                    holder.audio.setOnClickListener {
                        if (mClickAble) {
                            // Taps are ignored while the edit panel of this row is open.
                            if (holder.infoC.visibility == View.VISIBLE) return@setOnClickListener
                            // All audio stops before anything starts, so at most one stream plays.
                            // A second tap on a playing row only stops it.
                            playerLiveData.stopAllAudio()
                            if (deviceInfo.audioIsPlay) {
                                holder.audio.setImageResource(R.mipmap.audio_start)
                                deviceControl.closePreview(deviceInfo.mac)
                                deviceInfo.audioIsPlay = false
                                return@setOnClickListener
                            }
                            // Play flags of other rows are cleared first. Then the first TX in the
                            // same group with audio is played. If there is none, a toast is shown
                            // and nothing plays.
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
            // Type 20 rows show the control button only when crc is 0 or the account is a manager.
            // The click handler checks the same rule again.
            holder.control.visibility = if (LkConfig.crc == 0 || account.isManager) View.VISIBLE
            else View.GONE
        } else {
            holder.control.visibility = View.GONE
        }

        if ( deviceInfo.type == 0 && deviceInfo.featImKvm()) {
            holder.kvm.visibility = View.VISIBLE
            holder.kvm.setOnClickListener {
                // Status 0 binds and 1 unbinds. Any other value means no KVM TX was found.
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
                 if (LkConfig.crc == 0 || account.isManager){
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
                var name = holder.etName.text.toString().trim()
                var id = holder.etId.text.toString()
                var ip = holder.etIp.text.toString()
                val isDhcp = holder.dhcp.isChecked

                // saveInfo returns a non-empty message when the input is rejected. The row is left
                // unchanged in that case.
                val msg = name.saveInfo(id, ip, isDhcp, deviceInfo, this)
                if (msg.isNotEmpty()) {
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                var isChange = false
                val originIp = deviceInfo.ipAddress
                val byteAddr = IpUtil.toByteArr(ip)
                // isChange is set only when the IP bytes really differ. saveDeviceInfo receives it
                // together with the old address.
                if (deviceInfo.ip.contentEquals(byteAddr).not()) {
                    deviceInfo.ip = byteAddr
                    isChange = true
                }
                deviceInfo.ipAddr = ""
                deviceInfo.name = name
                deviceInfo.setTime = System.currentTimeMillis()
                // Moving a TX to another group stops audio under the old id. It refreshes RX rows
                // in both the old and the new group. The player is re-keyed from the old id to the
                // new one and replays with the updated info.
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
                        // If no player was registered under the old id, nothing is re-added.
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
                // The save runs off the UI thread. The label is refreshed on the UI thread once it
                // finishes.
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
            // The panel closes whether or not the save was allowed.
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
                var owner = ContextCompat.getString(this, R.string.Unknow)
                if(deviceInfo.highEndPro()) owner = deviceControl.getNickName(deviceInfo)
                if(deviceInfo.light==1) owner += " (offline)"
                println("onClick uid:${deviceInfo.uid}")
                when {
                    // Offline devices (light == 1) open the editor even without edit rights.
                    // Others without rights get the read-only info panel.
                    canEdit || deviceInfo.light==1 -> {
                        showEdit(deviceInfo, this, owner, deviceControl)
                        account?.let {
                            if (it.name.isEmpty() && it.isManager) {
                                GlobalScope.launch {
                                    deviceControl.downloadPassword(deviceInfo, true)
                                }
                            }

                        }

                    }
                    else -> showInfo(
                        deviceInfo,
                        holder,
                        deviceControl,
                        this,
                        owner, !(highEnd || deviceInfo.featImKvm()),
                        ::immSet
                    )
                }
            }
        } else {
            holder.info.setOnClickListener {
                if (mClickAble) {
                }
            }
        }

        // visible == 2 marks an open edit panel, so rebinding the row restores it. Close and save
        // reset it to View.VISIBLE.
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
            // For a non-negative orientation, % 4 keeps the index in 0..3. For example, 5 shows
            // entry 1.
            holder.orient.text = orientation[deviceInfo.orientation%4]
            holder.orient.setOnClickListener { OrientDialog(this,deviceInfo){
                // A command is sent only when a different orientation was picked.
                if(it!=deviceInfo.orientation)
                    DeviceControl.get().setVideoWall(deviceInfo,it)
            }.build() }
        } else{
            holder.frature.text = ""
            holder.frature.visibility = View.INVISIBLE
            holder.orient.visibility = View.GONE
        }

        if (deviceInfo.isVideoDevice) {
            PlayerLiveData.get().addImageCallback(holder.callback)
        }

        holder.isShort = deviceInfo.previewIsShort()
        holder.itemView.setOnTouchListener(holder.onTouchListener)

        if(deviceInfo.featVideo()){
            val playControll = PlayerLiveData.get().getPlayer(deviceInfo.groupId)
            if(playControll!=null){
                // The last frame is used as the background only when the player reports a
                // successful screenshot.
                if(playControll.getScreenShotSucc()){
                    holder.surfaceView.background = BitmapDrawable(Bitmap.createBitmap(playControll.getBitmap()))
                }
            }
        }
    }

}

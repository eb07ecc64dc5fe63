/*
 * Shows one fixed-height row per device with its name, zero-padded group number and three check
 * boxes for KVM USB functions. On bind, the row reads the device's USB config from the
 * DeviceControl singleton and splits it into three one-bit flags. Each box is wired so a click
 * rewrites one flag and sends all three back through setTxKvmFunction.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.db.DataCenter
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo

class DeviceKvmAdapter(val deviceList: List<DeviceInfo>, val context: Context, val callback: OnItemClick) :
    RecyclerView.Adapter<DeviceKvmAdapter.ViewHolder>() {

    fun interface OnItemClick {
        fun invoke(index: Int)
    }

    var select: Int = 0

    var lastClickTime: Long = 0
    val account = DataCenter().acount
    /**
     * Row height in pixels, applied to the root of every bound row in place of the height the
     * inflated layout declares.
     */
    var height = 700
    var width = 50

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val storageRl: RelativeLayout = view.findViewById(R.id.storageRl)
        val cameraRl: RelativeLayout = view.findViewById(R.id.cameraRl)
        val audioRl: RelativeLayout = view.findViewById(R.id.audioRl)
        val txId: TextView = view.findViewById(R.id.deviceId)
        val name: TextView = view.findViewById(R.id.name)
        val storageCb: CheckBox = view.findViewById(R.id.storageCb)
        val cameraCb: CheckBox = view.findViewById(R.id.cameraCb)
        val audioCb: CheckBox = view.findViewById(R.id.audioCb)
        val root: View = view.findViewById(R.id.root)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_kvm, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Set on each bind, so recycled rows also pick up the current height value.
        holder.root.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, height)

        val deviceInfo = deviceList[position]
        // The low three bits carry the functions. For flags = 5 (binary 101) the shifts below give
        // storageFlag 1, cameraFlag 0 and audioFlag 1, and any higher bits are masked off.
        val flags = DeviceControl.get().getKvmUsbConfig(deviceInfo)

        var storageFlag = (flags shr 2) and 0x01 // 提取第3位（索引从0开始）
        var cameraFlag = (flags shr 1) and 0x01 // 提取第2位
        var audioFlag = flags and 0x01 // 提取第1位

        holder.name.text = deviceInfo.name
        holder.txId.text = getTxId(deviceInfo)
        println("check click ${deviceInfo.isVideoDevice()}")
        // The three listeners close over the same local flag variables of this bind. A later click
        // on another box in the same row therefore sends the values left by earlier clicks, not
        // the original config.
        holder.storageCb.setOnClickListener {
            cameraFlag = if (holder.storageCb.isChecked) 1 else 0
            DeviceControl.get().setTxKvmFunction(deviceInfo, cameraFlag, audioFlag, storageFlag)
        }
        holder.cameraCb.setOnClickListener {
            audioFlag = if (holder.cameraCb.isChecked) 1 else 0
            DeviceControl.get().setTxKvmFunction(deviceInfo, cameraFlag, audioFlag, storageFlag)
        }
        holder.audioCb.setOnClickListener {
            storageFlag = if (holder.audioCb.isChecked) 1 else 0
            DeviceControl.get().setTxKvmFunction(deviceInfo, cameraFlag, audioFlag, storageFlag)
        }

        // These run after the listeners are attached, but setting isChecked in code does not fire
        // an OnClickListener, so restoring the state here sends no command.
        holder.cameraCb.isChecked = audioFlag == 1
        holder.storageCb.isChecked =cameraFlag == 1
        holder.audioCb.isChecked = storageFlag == 1



    }

    /**
     * Pads single-digit group numbers to two characters: 7 gives "07" and 12 gives "12".
     */
    private fun getTxId(deviceInfo: DeviceInfo): String {
        if (deviceInfo.groupId < 10) {
            return "0" + deviceInfo.groupId
        }
        return "" + deviceInfo.groupId
    }


}

/*
 * Lists devices as rows showing RX or TX role, zero-padded group number, receiver id, name and IP
 * address. Each bind fills the row from the DeviceInfo at that position. A tap on the row passes
 * the row's current position to the OnItemClick callback supplied by the owner, which decides what
 * to do with that index.
 */
package com.valvano.matrix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.video.command.DeviceInfo

class DeviceMangerAdapter(val deviceList: List<DeviceInfo>, type: Int, val callback: OnItemClick) :
    RecyclerView.Adapter<DeviceMangerAdapter.ViewHolder>() {

    fun interface OnItemClick {
        fun invoke(index: Int)
    }

    var select: Int = 0



    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val type: TextView = view.findViewById(R.id.type)
        val deviceId: TextView = view.findViewById(R.id.deviceId)
        val rxId: TextView = view.findViewById(R.id.rxId)
        val name: TextView = view.findViewById(R.id.name)
        val ip: TextView = view.findViewById(R.id.deviceIP)
        val root: View = view.findViewById(R.id.root)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device_manager, parent, false)

        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val deviceInfo = deviceList[position]
        holder.name.text = deviceInfo.name
        holder.type.text = if(deviceInfo.isRx) "RX" else "TX"
        holder.deviceId.text = getTxId(deviceInfo)
        holder.ip.text = deviceInfo.ipAddress
        holder.rxId.text = getDeviceRxId(deviceInfo)
        // layoutPosition is read at click time rather than captured at bind time, so the reported
        // index stays current if rows have moved since this bind.
        holder.root.setOnClickListener {
                callback.invoke(holder.layoutPosition)
        }
    }

    private fun getTxId(deviceInfo: DeviceInfo): String {
        if (deviceInfo.groupId < 10) {
            return "0" + deviceInfo.groupId
        }
        return "" + deviceInfo.groupId
    }

    /**
     * Devices of type 1 show a dash instead of an id. Other devices are padded like group numbers,
     * so deviceId 3 gives "03".
     */
    private fun getDeviceRxId(deviceInfo: DeviceInfo): String {
        if(deviceInfo.type == 1){
            return "-"
        }
        if (deviceInfo.deviceId < 10) {
            return "0" + deviceInfo.deviceId
        }
        return "" + deviceInfo.deviceId
    }

}

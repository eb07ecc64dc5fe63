/*
 * Shows a list of `DeviceInfo` rows with a single selection, which is tracked both as an object
 * (`selectDevice`) and as an index (`select`). Insertions place non-NVR devices before the first
 * NVR and append NVR devices at the end. `setDevice` brings the list in line with a new snapshot:
 * it removes rows that are gone, replaces matching rows and inserts new ones. `callback` receives
 * the device on a tap and null when the selected device is removed. Every change to the list
 * recomputes `select` from `selectDevice` or resets it.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.phone.ui.EditDeviceDialog
import com.valvano.video.command.DeviceInfo

class RxProAdapter(val context: Context, val callback: OnItemClick) : RecyclerView.Adapter<RxProAdapter.ViewHolder>() {

    /**
     * Rows are highlighted by comparing each one to this object with equality, not by comparing
     * positions.
     */
    var selectDevice: DeviceInfo? = null
    /**
     * Passed to `EditDeviceDialog` when a row is long-pressed.
     */
    var isManager = true
    /**
     * When false, taps are ignored completely, including the callback.
     */
    var isClickable : Boolean = true
    var deviceList: MutableList<DeviceInfo> = mutableListOf()
    /**
     * Index of `selectDevice` in `deviceList`, or -1 when nothing is selected.
     */
    var select: Int = -1
    /**
     * Size in sp, applied on every bind.
     */
    var textSize = 20f
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameTv = view.findViewById<TextView>(R.id.name)
    }

    fun interface OnItemClick {
        fun invoke(device: DeviceInfo?)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxProAdapter.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context).inflate(R.layout.item_rxpro, parent, false)
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: RxProAdapter.ViewHolder, position: Int) {
        holder.nameTv.setText(deviceList[position].name)
        holder.nameTv.setOnClickListener() {

            if(!isClickable){
                return@setOnClickListener
            }
            val newDevice = deviceList[holder.getLayoutPosition()]
            // When the selection changes, the old row is rebound so its highlight clears, and the
            // tapped row is highlighted directly below. The callback fires even when the same
            // device is tapped again.
            if(newDevice != selectDevice) {
                // The old row is found by object because earlier inserts or removals may have
                // shifted positions.
                val oldPosition = selectDevice?.let { deviceList.indexOf(it) } ?: -1
                select = holder.getLayoutPosition()
                selectDevice = newDevice
                if (oldPosition >= 0) {
                    notifyItemChanged(oldPosition)
                }
            }
            callback.invoke(deviceList[holder.getLayoutPosition()])
            holder.nameTv.setSelected(true)
        }

        holder.nameTv.setOnLongClickListener() {
            val device = deviceList[holder.getLayoutPosition()]

            EditDeviceDialog(context, device,isManager) { s, name ->
                if (s == 1) {
                    // The position is looked up again because the list can change while the dialog
                    // is open; a device that has since been removed is left alone.
                    val position = deviceList.indexOf(device)
                    if (position in 0 until deviceList.size) {
                        deviceList[position].name = name
                        notifyItemChanged(position)
                    }
                }
            }
            true
        }

        holder.nameTv.setSelected(deviceList[position] == selectDevice)
        holder.nameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize)
    }

    /**
     * A device already in the list is ignored. Example: with [A, B, N1] and N1 an NVR, adding
     * non-NVR C stops the scan at index 2 and gives [A, B, C, N1].
     */
    fun addDevice(device: DeviceInfo) {
        if(deviceList.contains(device)){
            return
        }
        System.out.println("multiview addDevice:" + device.ipAddress)
        if(device.isNvr){
            deviceList.add(device)
            notifyItemInserted(deviceList.size - 1)
        }else{
            // other devices are inserted before the first NVR
            var index = 0
            while (index < deviceList.size){
                if(!deviceList[index].isNvr){
                    index++
                }else{
                    break
                }
            }
            deviceList.add(index, device)
            notifyItemInserted(index)
        }
    }


    fun setDevice(devices: List<DeviceInfo>) {

        run {
            // Walks backwards so that removing an item does not shift the indexes still to be
            // visited.
            var i = deviceList.size -1
            while(i >= 0) {
                if(!devices.contains(deviceList[i])){
                    val remove = deviceList.removeAt(i)
                    System.out.println("multiview remove:" + remove.ipAddress)
                    if(selectDevice == remove){
                        select = -1
                        selectDevice = null
                        callback.invoke(null)
                    }
                    notifyItemRemoved(i)
                }
                i--
            }
        }

        // Counts the current rows whose type is 10.
        var rxProCount = 0
        var i = deviceList.size -1
        while (i >= 0){
            if(deviceList[i].type == 10){
                rxProCount++
            }
            i--
        }

        for (device in devices) {
            val index = deviceList.indexOf(device)
            if (index >= 0 && index < deviceList.size) {
                // Matching devices are replaced in place, so their refreshed fields are kept
                // without an insert.
                deviceList[index] = device
            }else{
                System.out.println("multiview addDevice:" + device.ipAddress)
                if(device.isNvr){
                    deviceList.add(device)
                    notifyItemInserted(deviceList.size - 1)
                }else{
                    // A new non-NVR device is added only while the count is below 5, and each one
                    // added raises the count. Example: with a count of 4 and two new devices, the
                    // first is added (count 5) and the second is skipped.
                    if(rxProCount < 5){
                        rxProCount++
                        var index = 0
                        while (index < deviceList.size){
                            if(!deviceList[index].isNvr){
                                index++
                            }else{
                                break
                            }
                        }
                        deviceList.add(index, device)
                        notifyItemInserted(index)
                    }

                }
            }
        }
        // Positions have changed, so the index is found again from the selected object.
        select = selectDevice?.let { deviceList.indexOf(it) } ?: -1
    }

    /**
     * Returns whether the device was found and removed; removing the selected device also sends
     * null to the callback.
     */
    fun removeDevice(device: DeviceInfo): Boolean {
        val position = deviceList.indexOf(device)
        if (position >= 0) {
            deviceList.removeAt(position)
            if (selectDevice == device) {
                selectDevice = null
                callback.invoke(null)
            }
            select = selectDevice?.let { deviceList.indexOf(it) } ?: -1
            notifyItemRemoved(position);
            return true;
        }
        return false;
    }

    fun removeAll() {
        deviceList.clear()
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(
        holder: RxProAdapter.ViewHolder,
        position: Int,
        payloads: MutableList<Any>
    ) {
        // Any non-empty payload, such as the "refresh" sent by `cancelSelect`, leads to a full
        // rebind.
        if (payloads.isNotEmpty()) {
            System.out.println("notifyItemChanged payloads")
            onBindViewHolder(holder, position)
        }else{
            super.onBindViewHolder(holder, position, payloads)
        }
    }

    fun cancelSelect() {
        // Clears the selection without calling `callback`; only the previously selected row is
        // redrawn.
        val oldDevice = selectDevice
        if (oldDevice != null) {
            val selectPosition = deviceList.indexOf(oldDevice)
            selectDevice = null
            select = -1
            System.out.println("notifyItemChanged")
            notifyItemChanged(selectPosition,"refresh")
        }
    }

    fun getSelectedDevice(): DeviceInfo? {
        if (deviceList.isEmpty()) {
            return null
        }
        // Reads the selection through the index `select`, not `selectDevice`.
        return if(select in 0..<deviceList.size) deviceList[select] else null
    }

    /**
     * Unlike `removeAll`, this also resets the selection; neither of them calls `callback`.
     */
    fun clearData() {
        select = -1
        selectDevice = null
        deviceList.clear()

        notifyDataSetChanged()
    }

}

/*
 * Shows each transmitter that an NVR at nvrIp is recording as a card with a live snapshot, name,
 * two-digit ID and Stop/Review buttons. Setting nvrIp sends a record-status query, and its reply
 * replaces the whole list. Every bind registers the holder's image callback with PlayerLiveData
 * and asks for a screenshot of that group. The holder then paints frames onto its surface only
 * while `recording` is true. The add, delete and notify methods keep `data` and RecyclerView
 * notifications in step, so `data` should only be changed through them.
 */
package com.valvano.nvr.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valvano.imms.R
import com.valvano.matrix.ui.MessageDialog
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.nvr.RecordModel
import com.valvano.nvr.VideoListActivity
import com.valvano.nvr.model.RecordingTx
import com.valvano.nvr.model.RespModel
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac
import com.valvano.video.command.LkCommand
import com.valvano.video.udp.UdpSocketClient
import androidx.recyclerview.widget.RecyclerView

class NvrAdapter(val context: Context) : RecyclerView.Adapter<NvrHolder>() {
    val data = mutableListOf<RecordingTx>()
    var previewHelper: PreviewHelper? = null
    /**
     * Every assignment, even of the same address, sends a fresh record-status query.
     */
    var nvrIp: String = ""
        set(value) {
            field = value
            getRecordingTx()
        }

    private val gson = Gson()
    /**
     * Reply handler for stop-record commands; it refreshes every row after parsing, and also when
     * parsing throws, since the catch swallows the exception.
     */
    val respCallback = UdpSocketClient.RespCallback {
        try {
            val resp = gson.fromJson(it.message, RespModel::class.java)
            println("stop record resp :${it.message},${resp.data}")
            val item = gson.fromJson(resp.data, RecordModel::class.java)
            data.forEach {
                if (it.mac.contentEquals(item.mac)) {
                    println("stop record item :${it.mac.contentToString()}")
                }
            }
        } catch (e: Exception) {
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NvrHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_nvr, parent, false)
        return NvrHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: NvrHolder, position: Int) {
        val item = data[position]
        holder.surface.tag = item.groupId
        holder.txName.text = item.name
        // Pads single-digit IDs, so groupId 7 shows "TX ID : 07" and 12 shows "TX ID : 12".
        if (item.groupId < 10) {
            holder.txId.text = "TX ID : 0${item.groupId}"
        } else {
            holder.txId.text = "TX ID : ${item.groupId}"
        }
        holder.surface.setOnTouchListener(holder.onTouchListener)
        PlayerLiveData.get().addImageCallback(holder.callback2)
        holder.stop.setOnClickListener {
            MessageDialog(context).show("Stop Record", "Confirm to stop recording?") {
                // Reads the position at click time, because earlier removals may have shifted this
                // row since it was bound. The range check skips rows that are already gone.
                val p = holder.layoutPosition
                if (p in 0 until data.size) {
                    data.removeAt(p)
                    notifyItemRemoved(p)
                }
                // Sends the stop command after the row is already removed locally, so the list
                // does not wait for the reply.
                LkCommand.stopRecordeVideo(nvrIp, item.mac, 0, respCallback)
            }
        }

        holder.review.setOnClickListener {
            val intent = Intent(context, VideoListActivity::class.java)
                .putExtra("ip", nvrIp)
                .putExtra("mac", item.mac)
            context.startActivity(intent)
        }

        // Counts as recording only when DeviceControl knows the group, its crc equals LkConfig.crc
        // and its state is 3. Otherwise the card shows "paused" on a black surface.
        holder.recording = true
        DeviceControl.get().getTxDevice(item.groupId)?.let {
            if (it.crc != LkConfig.crc || it.state != 3) {
                holder.recording = false
            }
        } ?: run {
            holder.recording = false
        }
        if (holder.recording) {
            holder.tvPaused.visibility = View.GONE
            holder.status.visibility = View.VISIBLE
        } else {
            holder.tvPaused.visibility = View.VISIBLE
            holder.surface.setBackgroundResource(R.color.black)
            holder.status.visibility = View.GONE
        }
        PlayerLiveData.get().startScreenShot(item.groupId)
    }

    fun notifyTxChanged(device: DeviceInfo) {
        println("notifyTxChanged:${device.name}")
        // Updates only the first row whose MAC matches. The return leaves notifyTxChanged itself,
        // and groupId is passed as the change payload.
        data.forEachIndexed { index, item ->
            if (device.deviceMac == DeviceMac(item.mac)) {
                item.name = device.name
                notifyItemChanged(index, item.groupId)
                return
            }
        }
    }

    fun addTx(deviceInfos: List<RecordingTx>) {
        data.clear()
        data.addAll(deviceInfos)
        notifyDataSetChanged()
    }


    fun addTx(deviceInfo: RecordingTx) {
        // Skips entries that equal one already in the list under RecordingTx equality.
        if (!data.contains(deviceInfo)) {
            data.add(deviceInfo)
            notifyItemInserted(data.size - 1)
        }
    }

    fun addTx(deviceInfo: DeviceInfo) {
        val txInfo = RecordingTx()
        txInfo.mac = deviceInfo.mac
        // The probe has only its MAC set when it is compared; name and groupId are filled in only
        // if it is added.
        if (!data.contains(txInfo)) {
            txInfo.name = deviceInfo.name
            txInfo.groupId = deviceInfo.groupId
            data.add(txInfo)
            notifyItemInserted(data.size - 1)
        }
    }

    fun deleteTx(deviceInfo: RecordingTx) {
        // Scans from the end, so only the last equal entry is removed.
        for (i in data.size - 1 downTo 0) {
            if (data[i] == deviceInfo) {
                data.removeAt(i)
                notifyItemRemoved(i)
                return
            }
        }
    }

    fun containsTx(groupId: Int): Boolean {
        data.forEach {
            if (it.groupId == groupId)
                return true
        }
        return false
    }

    fun clear() {
        data.clear()
        notifyDataSetChanged()
    }

    fun getRecordingTx() {
        // The reply is parsed as a JSON array of RecordingTx and passed to addTx, which clears the
        // list and refills it.
        LkCommand.getRecordStatus(nvrIp) {
            val type = object : TypeToken<MutableList<RecordingTx>>() {}.type
            val dataList = gson.fromJson<MutableList<RecordingTx>>(it.message, type)
            println("record status:${it.message}")
            val set = mutableSetOf<Int>()
            dataList.forEach {
                set.add(it.groupId)
            }
            addTx(dataList)
        }
    }

    fun notifyForTxId(groupId: Int) {
        data.forEachIndexed { index, recordingTx ->
            if (recordingTx.groupId == groupId) {
                notifyItemChanged(index)
            }
        }
    }

    /**
     * Collapses duplicate group IDs into one set entry.
     */
    fun getGroupIds(): Set<Int> {
        val set = mutableSetOf<Int>()
        data.forEach { set.add(it.groupId) }
        return set
    }
}

/*
 * Keeps an ordered list of TX DeviceInfo entries and mirrors it onto RecyclerView rows. Callers
 * feed entries one at a time through addDevice and prune them with setDevices. Every change to
 * data is followed by the matching notify call, so row positions stay equal to list indices. Play
 * state lives on each entry's audioIsPlay and is carried out through PlayerLiveData, from a row's
 * toggle or from stopAudio and stopAudioGroupId.
 */
package com.valvano.phone.adapter

import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.matrix.MainActivity
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.phone.ui.EditDeviceDialog
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo

/**
 * Lists the transmitter entries of the phone screen with their preview, or an audio toggle for
 * audio-only units; the rows share RxTextAdapter's holder and layout. The callback runs after
 * audio playback starts, onTxChange after an entry is renamed.
 */
class TxAdapter(val context: MainActivity, val callback: (Int) -> Unit) : RecyclerView.Adapter<RxTextAdapter.MyHolder>() {
    /**
     * Backing list for the rows: an index here is an adapter position, so it is only changed
     * together with a notify call.
     */
    val data = mutableListOf<DeviceInfo>()
    /**
     * -1 when no entry is marked as playing; stopAudio and the toggle both set it back to -1.
     */
    var audioGroupId = -1
    var onTxChange: ((DeviceInfo) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxTextAdapter.MyHolder {
        return RxTextAdapter.MyHolder(
            LayoutInflater.from(context).inflate(R.layout.layout_item_rxtex, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RxTextAdapter.MyHolder, position: Int) {
        val deviceInfo = data[position]
        holder.tvName.text = getDeviceName(deviceInfo)
        holder.tvInfo.text = deviceInfo.ipAddress
        holder.iv.tag = deviceInfo.groupId
        holder.orient.isVisible = false
        holder.tvName.setOnClickListener {
            // When the dialog answers, the entry is looked up again by equality, since rows may
            // have moved while it was open; result 1 is the renamed case.
            EditDeviceDialog(context, deviceInfo, true) { i: Int, _: String ->
                if (i == 1) {
                    val indexOf = data.indexOf(deviceInfo)
                    // The entry may have been removed while the dialog was open; indexOf then
                    // gives -1 and no row is refreshed.
                    if (indexOf in 0..<data.size) {
                        notifyItemChanged(indexOf)
                    }
                    onTxChange?.invoke(deviceInfo)
                }
            }
        }
        holder.audio = deviceInfo.onlyAudio()
        if (deviceInfo.onlyAudio()) {
            holder.audioIv.isVisible = true
            if (deviceInfo.audioIsPlay) {
                holder.audioIv.setImageResource(R.drawable.anim_audio)
                (holder.audioIv.drawable as AnimationDrawable).start()
            } else {
                holder.audioIv.setImageResource(R.mipmap.audio_start)
            }
            holder.iv.setBackgroundResource(R.mipmap.audio_04)
            holder.audioIv.setOnClickListener {
                // The play state is read at click time, as in RxTextAdapter.
                val isPlay = deviceInfo.audioIsPlay
                // The TX is looked up by group id at click time; without one a toast shows, the
                // row shows the idle image and nothing else changes.
                val txDevice = DeviceControl.get().getTxDevice(deviceInfo.groupId)
                if (txDevice == null) {
                    Toast.makeText(context, R.string.notFoundtx, Toast.LENGTH_SHORT).show()
                    holder.audioIv.setImageResource(R.mipmap.audio_start)
                    return@setOnClickListener
                }
                // The activity's audio state is cleared first, for both play and stop.
                context.clearAudioStatus()
                audioGroupId = -1
                if (isPlay) {
                    holder.audioIv.setImageResource(R.mipmap.audio_start)
                    PlayerLiveData.get().stopAudio(txDevice.groupId)
                } else {
                    deviceInfo.audioIsPlay = true
                    holder.audioIv.setImageResource(R.drawable.anim_audio)
                    (holder.audioIv.drawable as AnimationDrawable).start()
                    PlayerLiveData.get().playAudio(txDevice)
                    callback(audioGroupId)
                }
            }
        } else {
            holder.audioIv.isVisible = false
            holder.audioIv.setOnClickListener(null)
            // Video entries show the last screenshot of their group's player, or black when the
            // group has no player.
            val player = PlayerLiveData.get().getPlayer(deviceInfo.groupId)
            if (player == null) {
                holder.iv.setBackgroundColor(Color.BLACK)
            } else {
                holder.iv.background = BitmapDrawable(player.getScreenShot())
            }
        }
        holder.isShort = deviceInfo.previewIsShort()
        holder.itemView.setOnTouchListener(holder.onTouchListener)
        PlayerLiveData.get().addImageCallback(holder.callback)
    }

    /**
     * Takes matrix TX entries (type 1) only, sorted by TX ID with audio-only entries after the
     * video ones. Returns true when the list changed: an entry was added, or a known one came back
     * with another name or ID.
     */
    fun addDevice(it: DeviceInfo): Boolean {
        // Entries of other types, and units without the matrix feature, are ignored and report no
        // change.
        if (it.type != 1 || !it.featMatrix()) {
            return false
        }
        val indexOf = data.indexOf(it)
        if (indexOf == -1) {
            // Finds the insert point. Example: data holds video IDs 1 and 5, then audio ID 2. A
            // new video ID 3 passes ID 1 and stops at 5, so it goes in at 1. A new audio ID 1
            // skips both video entries and stops at audio 2, so it goes in at 2.
            var index = 0
            for (deviceInfo in data) {
                if (it.onlyAudio() && !deviceInfo.onlyAudio()) {
                    index++
                    continue
                }
                if (deviceInfo.onlyAudio() && !it.onlyAudio()) {
                    break
                }
                if (deviceInfo.groupId > it.groupId) {
                    break
                }
                index++
            }
            data.add(index, it)
            notifyItemInserted(index)
            return true
        }
        if (data[indexOf].name != it.name || data[indexOf].groupId != it.groupId) {
            // The play state moves to the new object, so a playing row still shows as playing
            // after it is replaced.
            it.audioIsPlay = data[indexOf].audioIsPlay
            data[indexOf] = it
            notifyItemChanged(indexOf)
            return true
        }
        return false
    }

    /**
     * Removes the TX entries missing from devices; an empty list clears all.
     */
    fun setDevices(devices: List<DeviceInfo>) {
        // An empty list stops every playing entry before all rows are dropped.
        if (devices.isEmpty()) {
            for (deviceInfo in data) {
                if (deviceInfo.audioIsPlay) {
                    PlayerLiveData.get().stopAudio(deviceInfo.groupId)
                }
            }
            clearData()
            return
        }
        // The walk goes backwards, so a removal does not shift the indices still to be visited,
        // and each notifyItemRemoved names the right row.
        for (index in data.size - 1 downTo 0) {
            if (!devices.contains(data[index])) {
                val remove = data.removeAt(index)
                if (remove.audioIsPlay) {
                    PlayerLiveData.get().removeAudio(remove.groupId)
                }
                notifyItemRemoved(index)
            }
        }
    }

    fun getDeviceName(it: DeviceInfo): String {
        // IDs below 10 get a leading zero, e.g. 3 gives "TX ID:03 (name)".
        return if (it.groupId < 10)
            "TX ID:0" + it.groupId + " (" + it.name + ")"
        else
            "TX ID:" + it.groupId + " (" + it.name + ")"
    }

    /**
     * Every entry with this group id that is marked as playing is stopped, which may be more than
     * one.
     */
    fun stopAudioGroupId(groupId: Int) {
        data.forEachIndexed { index, deviceInfo ->
            if (deviceInfo.groupId == groupId && deviceInfo.audioIsPlay) {
                stopAudio(index)
            }
        }
    }

    /**
     * position must be a valid index into data.
     */
    fun stopAudio(position: Int) {
        data[position].audioIsPlay = false
        PlayerLiveData.get().stopAudio(data[position].groupId)
        audioGroupId = -1
        notifyItemChanged(position)
    }

    /**
     * Drops every row without touching audio; setDevices stops the playing entries before it calls
     * this.
     */
    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }
}

/*
 * Keeps an ordered list of receiver devices and binds each one to a row that shows its name, a
 * label for its source transmitter, and either a live preview image or an audio play control.
 * Every full bind registers the holder's image callback with PlayerLiveData. That callback paints
 * a bitmap only when the delivered group id equals the id stored in the image view's tag, so a
 * recycled holder ignores frames meant for other groups. Outside code passes device changes
 * through addDevice, setDevices, setTx, notifyTx and the other update methods, which change data
 * and then issue the matching notify call.
 */
package com.valvano.phone.adapter

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.matrix.MainActivity
import com.valvano.matrix.ui.OrientDialog
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.phone.ui.EditDeviceDialog
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.PlayControll

/**
 * The callback is called with audioGroupId right after audio starts, but audioGroupId is reset to
 * -1 just before that call, so the value it receives there is -1.
 */
class RxTextAdapter(val context: MainActivity, val callback: (Int) -> Unit) : RecyclerView.Adapter<RxTextAdapter.MyHolder>() {
    val data = mutableListOf<DeviceInfo>()
    /**
     * Labels are picked with orientation % 4, so an orientation of 5 shows " 90°".
     */
    val orientation = arrayOf(" 0° ", " 90°", "180°", "270°")
    /**
     * Within this class this field is only ever assigned -1.
     */
    var audioGroupId = -1
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvName: TextView = itemView.findViewById<TextView>(R.id.tvName)
        val tvInfo: TextView = itemView.findViewById<TextView>(R.id.tvInfo)
        val orient: TextView = itemView.findViewById<TextView>(R.id.orient)
        val audioIv: ImageView = itemView.findViewById<ImageView>(R.id.audio)
        val iv: ImageView = itemView.findViewById<ImageView>(R.id.iv)
        var audio = false
        var isShort = false
        /**
         * Only video rows take part: getGroupId returns the tagged group id, or -1 for audio rows.
         */
        val callback: PlayControll.ImageCallback = object : PlayControll.ImageCallback {
            override fun getType(): Int {
                return 0
            }

            override fun getGroupId(): Int {
                if (!audio) {
                    // The tag holds the groupId written in onBindViewHolder, or -1 for Pro rows.
                    return iv.tag as Int
                }
                return -1
            }

            override fun isShort(): Int {
                return if (isShort) 1 else 0
            }


            // A frame is drawn only for a non-audio row whose tag still matches groupId, so late
            // frames for a group this holder no longer shows are dropped.
            override fun invoke(bp: Bitmap, groupId: Int) {
                if (!audio && iv.tag as Int == groupId) {
                    if (isShort) {
                        iv.background = BitmapDrawable(Bitmap.createBitmap(bp))
                    } else {
                        iv.background = BitmapDrawable(bp)
                    }

                }
            }

        }

        /**
         * On ACTION_DOWN in a video row, short previews are first blanked to black, then a
         * screenshot is requested for the tagged group. The new image comes back through callback.
         * Returning true consumes the whole touch stream for the row.
         */
        val onTouchListener = object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_DOWN && !audio) {
                    if (isShort) {
                        iv.setBackgroundColor(Color.BLACK)
                    }
                    PlayerLiveData.get().startScreenShot(iv.tag as Int)

                }
                return true
            }

        }
    }

    /**
     * A payload is a transmitter name sent by setTx or notifyTx, and only the first payload is
     * used. Only tvInfo is rewritten, and Pro rows skip this because their info text stays empty.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            onBindViewHolder(holder, position)
        } else {
            if (!data[position].isRxPro)
                holder.tvInfo.text = getFromName(payloads[0].toString(), data[position])
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(
            LayoutInflater.from(context).inflate(R.layout.layout_item_rxtex, parent, false)
        )
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * The tag is set to groupId before the branches below, and Pro rows then overwrite it with -1
     * and a black background.
     */
    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val deviceInfo = data[position]
        holder.tvName.text = getDeviceName(deviceInfo)
        holder.tvInfo.text = getDeviceId(deviceInfo)
        holder.iv.tag = deviceInfo.groupId
        holder.tvName.setOnClickListener {
            showDialog(deviceInfo)
        }
        // The audio flag has to be set before the callback is registered at the end, because both
        // the callback and the touch listener read it.
        holder.audio = deviceInfo.onlyAudio()
        if (deviceInfo.isRxPro) {
            holder.iv.tag = -1
            holder.iv.setBackgroundColor(Color.BLACK)
            holder.audioIv.setImageResource(R.mipmap.control_icon)
            holder.audioIv.setOnClickListener(null)
            holder.audioIv.isVisible = true
            holder.tvInfo.text = ""
        } else {
            if (deviceInfo.onlyAudio()) {
                val isPlay = deviceInfo.audioIsPlay
                holder.orient.isVisible = false
                holder.audioIv.isVisible = true
                if (isPlay) {
                    holder.audioIv.setImageResource(R.drawable.anim_audio)
                    val drawable = holder.audioIv.drawable as AnimationDrawable
                    drawable.start()
                } else {
                    holder.audioIv.setImageResource(R.mipmap.audio_start)
                }
                holder.iv.setBackgroundResource(R.mipmap.audio_04)
                // The play state is read again at click time rather than taken from bind time. If
                // no transmitter exists for the group, or its crc differs from the receiver's, a
                // toast is shown and the icon is reset.
                holder.audioIv.setOnClickListener {
                    val isPlay = deviceInfo.audioIsPlay
                    if (isPlay) {
                        holder.audioIv.setImageResource(R.mipmap.audio_start)
                    }
                    val txDevice = DeviceControl.get().getTxDevice(deviceInfo.groupId)
                    if (txDevice == null || txDevice.crc != deviceInfo.crc) {
                        Toast.makeText(context,R.string.notFoundtx, Toast.LENGTH_SHORT).show()
                        holder.audioIv.setImageResource(R.mipmap.audio_start)
                    } else {
                        context.clearAudioStatus()
                        audioGroupId = -1
                        // Starting playback sets audioIsPlay, starts the animated icon and hands
                        // the transmitter to PlayerLiveData. The stop branch only changes the icon
                        // and calls stopAudio.
                        if (isPlay) {
                            holder.audioIv.setImageResource(R.mipmap.audio_start)
                            PlayerLiveData.get().stopAudio(txDevice.groupId)
                        } else {
                            deviceInfo.audioIsPlay = true
                            holder.audioIv.setImageResource(R.drawable.anim_audio)
                            val drawable = holder.audioIv.drawable as AnimationDrawable
                            drawable.start()
                            PlayerLiveData.get().playAudio(txDevice)
                            callback(audioGroupId)
                        }
                    }
                }
            } else {
                holder.audioIv.isVisible = false
                // A video row shows the latest screenshot of an existing player for its group, or
                // black when there is none.
                val player = PlayerLiveData.get().getPlayer(deviceInfo.groupId)
                if (player == null) {
                    holder.iv.setBackgroundColor(Color.BLACK)
                } else {
                    holder.iv.background = BitmapDrawable(player.getScreenShot())
                }
                // The orientation click handler is installed only for video-wall devices. The
                // dialog's choice is sent only when it differs from the current orientation.
                var isVisibility = deviceInfo.featVideoWall()
                if (isVisibility) {
                    holder.orient.setOnClickListener {
                        OrientDialog(context, deviceInfo) {
                            if (it != deviceInfo.orientation) {
                                DeviceControl.get().setVideoWall(deviceInfo, it)
                            }
                        }.build()
                    }
                }
                holder.orient.isVisible = isVisibility
                holder.orient.text = orientation[deviceInfo.orientation % 4]
            }
        }
        holder.isShort = deviceInfo.previewIsShort()
        holder.itemView.setOnTouchListener(holder.onTouchListener)
        PlayerLiveData.get().addImageCallback(holder.callback)
    }

    /**
     * Only type 0 devices with the matrix feature are accepted. A new device is inserted at a
     * position chosen below, and an existing one is updated in place.
     */
    fun addDevice(it: DeviceInfo) {
        if (it.type != 0) {
            return
        }
        if (!it.featMatrix()) {
            return
        }
        // Existing entries are matched by DeviceInfo equality, not by position.
        val indexOf = data.indexOf(it)
        if (indexOf == -1) {
            var index = 0
            // Pro devices always go to the end. A new video device stops at the first audio-only
            // entry, at any Pro entry, or at the first higher deviceId. For example, adding video
            // id 2 to video ids [1, 3] stops at 3 and gives index 1.
            if (!it.isRxPro) {
                // Insert before the first audio-only entry (for video devices), Pro entry or higher id
                for (deviceInfo in data) {
                    if (it.onlyAudio() && deviceInfo.featVideo()) {
                        index++
                        continue
                    }
                    if (deviceInfo.onlyAudio() && it.featVideo()) {
                        break
                    }
                    if(deviceInfo.isRxPro) {
                        break
                    }
                    if (deviceInfo.deviceId > it.deviceId) {
                        break
                    }
                    index++
                }
            } else {
                index = data.size
            }
            data.add(index, it)
            notifyItemInserted(index)
        } else {
            // Updates that arrive within 1000 ms of the stored entry's setTime are ignored.
            if (System.currentTimeMillis() - data[indexOf].setTime < 1000) {
                return
            }
            // The entry is replaced only when its name, groupId or orientation changed. The
            // running audio state is carried over so the play icon survives the swap.
            if (data[indexOf].name != it.name || data[indexOf].groupId != it.groupId
                || data[indexOf].orientation != it.orientation
            ) {
                it.audioIsPlay = data[indexOf].audioIsPlay
                data[indexOf] = it
                notifyItemChanged(indexOf)
            }
        }
    }

    /**
     * Only type 1 devices are treated as transmitters here. Every row fed by that group gets a
     * name payload, which leads to the partial bind.
     */
    fun setTx(it: DeviceInfo) {
        if (it.type == 1) {
            data.forEachIndexed { index, deviceInfo ->
                if (deviceInfo.groupId == it.groupId)
                    notifyItemChanged(index, it.name)
            }
        }
    }

    /**
     * Every row is relabeled with the current transmitter name, which is an empty string when no
     * transmitter is found for its group.
     */
    fun notifyTx() {
        data.forEachIndexed { index, deviceInfo ->
            notifyItemChanged(index, getTxNameForId(deviceInfo.groupId))
        }
    }

    /**
     * The row is refreshed only when the video-wall map holds an entry with a non-null orientation
     * for this device's MAC.
     */
    fun notifyOrient(it: DeviceInfo) {
        val videoWallMap = DeviceControl.get().videoWallMap
        val get = videoWallMap.get(it.deviceMac!!)
        if (get?.orientation != null) {
            val indexOf = data.indexOf(it)
            if (indexOf >= 0) {
                notifyItemChanged(indexOf)
            }
        }
    }

    fun setGroupId(id: Int, position: Int) {
        data[position].groupId = id
        notifyItemChanged(position)
    }

    /**
     * Result code 1 refreshes the row. The index check covers the case where the device was
     * removed while the dialog was open.
     */
    private fun showDialog(it: DeviceInfo) {
        EditDeviceDialog(context, it, true) { i: Int, s: String ->
            if (i == 1) {
                val indexOf = data.indexOf(it)
                if (indexOf in 0..<data.size) {
                    notifyItemChanged(indexOf)
                }
            }
        }
    }

    /**
     * An empty list stops every playing audio stream and then clears everything. Otherwise only
     * isRx entries that are missing from devices are removed.
     */
    fun setDevices(devices: List<DeviceInfo>) {
        if (devices.isEmpty()) {
            for (deviceInfo in data) {
                if (deviceInfo.audioIsPlay) {
                    PlayerLiveData.get().stopAudio(deviceInfo.groupId)
                }
            }
            clearData()
        } else {
            // The loop walks backwards so removeAt does not shift indices that have not been
            // visited yet.
            for (index in data.size - 1 downTo 0) {
                if (data[index].isRx && !devices.contains(data[index])) {
                    val remove = data.removeAt(index)
                    if (remove.audioIsPlay){
                        PlayerLiveData.get().removeAudio(remove.groupId)
                    }
                    notifyItemRemoved(index)
                }
            }
        }
    }

    /**
     * Matrix receivers of type 0 get a two-digit padded id. For example, id 7 named Hall gives "RX
     * ID:07 (Hall)", and id 12 gives "RX ID:12 (Hall)". Types 10 and 20 show the bare name.
     */
    fun getDeviceName(it: DeviceInfo): String {
        return if (it.type == 20 || it.type == 10) {
            it.name
        } else {
            if (it.isMatrix && it.type == 0) {
                if (it.deviceId < 10)
                    "RX ID:0" + it.deviceId + " (" + it.name + ")"
                else
                    "RX ID:" + it.deviceId + " (" + it.name + ")"
            } else {
                it.name
            }
        }
    }

    /**
     * Uses the same padding as the receiver id, applied to groupId: group 3 with name Cam gives
     * the from text followed by " TX ID:03 (Cam)".
     */
    fun getFromName(txName: String, it: DeviceInfo): String {
        return if (it.groupId < 10)
            context.getString(R.string.from) + " TX ID:0" + it.groupId + " (" + txName + ")"
        else
            context.getString(R.string.from) + " TX ID:" + it.groupId + " (" + txName + ")"
    }

    /**
     * Matrix receivers of type 0 build the same label as getFromName, using a transmitter name
     * looked up now. Types 10 and 20 get an empty string, and other devices get idStr.
     */
    fun getDeviceId(it: DeviceInfo): String {
        return if (it.type == 20 || it.type == 10) {
            ""
        } else {
            if (it.isMatrix && it.type == 0) {
                val txName = getTxNameForId(it.groupId)
                if (it.groupId < 10)
                    context.getString(R.string.from) + " TX ID:0" + it.groupId + " (" + txName + ")"
                else
                    context.getString(R.string.from) + " TX ID:" + it.groupId + " (" + txName + ")"
            } else {
                it.idStr
            }
        }
    }

    fun getTxNameForId(groupId: Int): String {
        val txDevice = DeviceControl.get().getTxDevice(groupId)
        if (txDevice != null) {
            println("getTxNameForId" + txDevice.name)
            return txDevice.name
        }
        return ""
    }

    /**
     * Fully rebinds every row that shares the changed transmitter's groupId.
     */
    fun txChanged(it: DeviceInfo) {
        data.forEachIndexed { index, deviceInfo ->
            if (deviceInfo.groupId == it.groupId) {
                notifyItemChanged(index)
            }
        }
    }

    fun clearData() {
        data.clear()
        notifyDataSetChanged()
    }
    /**
     * Clears the row's play flag and stops its group. The rebind then shows the start icon again.
     */
    fun stopAudio(position: Int) {
        println("stop audio cancel " + data[position].groupId)
        data[position].audioIsPlay = false
        PlayerLiveData.get().stopAudio(data[position].groupId)
        audioGroupId = -1
        notifyItemChanged(position)
    }
}

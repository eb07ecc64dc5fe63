/*
 * Shows a list of DeviceInfo entries as selectable rows with a name, a type-prefixed ID, feature
 * text and a preview image. The selected device is tracked by the contents of its mac bytes rather
 * than by index. A click records the new selection, reports the position through OnItemClick, and
 * redraws the old and new rows with a payload, so the partial bind refreshes only the selected
 * state. Each full bind registers the holder's ImageCallback with PlayerLiveData. The callback
 * paints a frame only when its group id equals the holder's id, which binding sets for
 * video-capable devices of type below 2.
 */
package com.valvano.matrix.adapter

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.PlayControll

class IrDeviceAdapter(val deviceList: List<DeviceInfo>, val callback: OnItemClick) :
    RecyclerView.Adapter<IrDeviceAdapter.ViewHolder>() {
    /**
     * Last clicked adapter position, or -1 before any click; it only decides whether the previous
     * row must be looked up.
     */
    var select = -1
    /**
     * Compared with contentEquals, so a device stays highlighted by content even when its index in
     * deviceList differs.
     */
    var selectMac = ByteArray(0)


    override fun onBindViewHolder(holder: IrDeviceAdapter.ViewHolder, position: Int) {
        val deviceInfo = deviceList[position]
        holder.nameTv.text = deviceInfo.name
        holder.container.setOnClickListener { v: View? ->
            // position of the previously selected device, looked up by its MAC
            val pre = if (select >= 0) {
                deviceList.indexOfFirst { it.mac.contentEquals(selectMac) }
            } else {
                -1
            }
            // layoutPosition is read when the click happens instead of using the captured
            // position, so the index is current at that moment.
            select = holder.layoutPosition
            selectMac = deviceList[select].mac
            callback(holder.layoutPosition)
            // Payload 1 routes both rows to the three-argument onBindViewHolder, which updates
            // only isSelected instead of rebinding everything.
            notifyItemChanged(pre, 1)
            notifyItemChanged(select, 1)
        }
        println("ir onBindViewHolder:$position")
        holder.container.isSelected = selectMac.contentEquals(deviceList[position].mac)
        // Passes the selected state on to the container's children so their own selectors follow
        // the row.
        holder.container.dispatchSetSelected(holder.container.isSelected)
        val prefix = when (deviceInfo.type) {
            1 -> {
                "TX ID : "
            }
            0 -> {
                "RX ID : "
            }
            else -> {
                "ID : "
            }
        }
        holder.idTv.text = prefix + deviceInfo.deviceId2
        holder.featureTv.text = deviceInfo.icInfo

        // Streamable devices get a black background that frames later fill, with the group id as
        // tag; control-only devices and type 10 show a static icon and tag -1.
        if (!deviceList[position].onlyControl() && deviceList[position].type != 10) {
            holder.preview.tag = deviceList[position].groupId
            holder.preview.setBackgroundResource(R.color.black)
            holder.preview.setImageResource(R.color.transparent)
            holder.preview.scaleType = ImageView.ScaleType.FIT_XY
        } else {
            holder.preview.tag = -1
            holder.preview.setImageResource(R.mipmap.control_icon)
            holder.preview.setBackgroundResource(R.color.transparent)
            holder.preview.scaleType = ImageView.ScaleType.CENTER_INSIDE
        }
        // holder.id filters incoming frames, and -1 turns painting off. For example, a video
        // device with type 1 and groupId 3 accepts only frames for group 3, while type 2 gets -1.
        if (deviceInfo.featVideo()) {
            if (deviceInfo.type < 2) {
                holder.id = deviceInfo.groupId
                holder.isShort = deviceInfo.previewIsShort()
            } else {
                holder.id = -1
            }
        } else {
            holder.id = -1
        }
        // Registration happens on every full bind so that frames reach whichever device this
        // holder currently shows.
        PlayerLiveData.get().addImageCallback(holder.callback)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list means a full rebind; the selection payload only refreshes the
        // highlight.
        if (payloads.isEmpty()) {
            this@IrDeviceAdapter.onBindViewHolder(holder, position)
            return
        }
        holder.container.isSelected = selectMac.contentEquals(deviceList[position].mac)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_ir_device, parent, false
        )
        return ViewHolder(itemView)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    fun interface OnItemClick {
        operator fun invoke(index: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val container: ConstraintLayout = itemView.findViewById(R.id.container)
        val preview: ImageView = itemView.findViewById(R.id.preview)
        var id = -1
        var isShort: Boolean = false

        /**
         * The callback reads the holder's id and isShort each time it is invoked, so rebinding
         * redirects it without creating a new object.
         */
        val callback: PlayControll.ImageCallback = object : PlayControll.ImageCallback {
            override fun invoke(bp: Bitmap, groupId: Int) {
                if (this@ViewHolder.id < 0) {
                    return
                }
                if (this@ViewHolder.id == groupId) {
                    if (this@ViewHolder.isShort) {
                        // Short previews use a copy made with Bitmap.createBitmap rather than bp
                        // itself.
                        preview.background =
                            BitmapDrawable(Bitmap.createBitmap(bp))
                    } else {
                        preview.background = BitmapDrawable(bp)
                    }
                }
            }

            override fun getGroupId(): Int {
                return this@ViewHolder.id;
            }

            // Reports the short flag as 1 or 0, and getType below always reports 1.
            override fun isShort(): Int {
                return if (this@ViewHolder.isShort) 1 else 0;
            }

            override fun getType(): Int {
                return 1;
            }
        }
        val nameTv: TextView = itemView.findViewById(R.id.name)
        val idTv: TextView = itemView.findViewById(R.id.deviceId)
        val featureTv: TextView = itemView.findViewById(R.id.feature)
    }
}

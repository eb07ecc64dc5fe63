/*
 * Lists recorded transmitters for VideoListActivity and tracks a single highlighted row in
 * `selected`, where -1 means none. A click that the activity allows stores the row's parsed MAC in
 * the activity and loads its videos. It then redraws the old and new rows and reports the new
 * position through onSelectChange. A long click asks the activity to delete that transmitter's
 * records.
 */
package com.valvano.nvr.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.nvr.VideoListActivity
import com.valvano.nvr.model.RecordTx

class NvrTxAdapter(val context: VideoListActivity) : RecyclerView.Adapter<NvrTxHolder>() {
    val data = mutableListOf<RecordTx>()
    var selected = -1
    var onSelectChange: OnSelectChange? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NvrTxHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_nvr_tx, parent, false)
        return NvrTxHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: NvrTxHolder, position: Int) {
        val item = data[position]
        holder.txName.text = "ID:${getGroupId(item.groupId)}(${item.name})"
        holder.txName.setOnClickListener {
            // The click does nothing while the activity's clickAble() returns false.
            if (context.clickAble()) {
                context.Mac = conversMac(item.mac)
                context.getVideos()
                val select = selected
                selected = holder.adapterPosition
                // The first click has no previous row to redraw, because selected starts at -1.
                if (select >= 0) {
                    notifyItemChanged(select)
                }
                notifyItemChanged(selected)
                onSelectChange?.invoke(selected)
            }
        }
        holder.txName.setOnLongClickListener {
            context.deleteRecords(item.mac)
            return@setOnLongClickListener true
        }
        // Highlights only the row whose position equals `selected`.
        holder.txName.isSelected = position == selected
    }

    private fun getGroupId(id: Int): String {
        if (id < 10) {
            return "0$id"
        }
        return "$id"
    }

    // Parses a MAC written as "[b0, b1, b2, b3, b4, b5]" into its six bytes
    fun conversMac(mac: String): ByteArray {
        // Strings shorter than 10 characters, or with fewer than six ", "-separated parts, give an
        // empty array.
        if (mac.isEmpty() || mac.length < 10) {
            return ByteArray(0)
        }
        val str = mac.substring(1, mac.length - 1)
        val strArr = str.split(", ")
        if (strArr.size < 6) {
            return ByteArray(0)
        }
        try {
            val m = ByteArray(6)
            for (i in 0 until 6) {
                // Each part is parsed as an Int and truncated to a byte, so "[1, 2, 3, 4, 5, 200]"
                // gives 1,2,3,4,5,-56. Any part that is not a number gives an empty array.
                m[i] = strArr[i].toInt().toByte()
            }
            return m
        } catch (e: Exception) {

        }
        return ByteArray(0)
    }

    fun interface OnSelectChange {
        fun invoke(position: Int)
    }
}

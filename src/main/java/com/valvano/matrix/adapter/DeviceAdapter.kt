/*
 * Lists device names from deviceList. A tap stores the bound position in select, passes the
 * holder's current layoutPosition to callback and then redraws every row.
 */
package com.valvano.matrix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.video.command.DeviceInfo

class DeviceAdapter(val deviceList: List<DeviceInfo>, val callback: OnItemClick) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

    /**
     * Written on each tap; onBindViewHolder does not read it.
     */
    var select = 0
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameTv.text = deviceList[position].name
        holder.nameTv.setOnClickListener {
            select = position
            callback.invoke(holder.layoutPosition)
            // The full refresh rebinds all rows, so every click listener is recreated with its
            // row's current position.
            notifyDataSetChanged()
        }
    }

    fun interface OnItemClick {
        fun invoke(index: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTv: TextView = view.findViewById(R.id.name)
    }
}

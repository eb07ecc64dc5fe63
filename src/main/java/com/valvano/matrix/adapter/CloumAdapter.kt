/*
 * Shows each number in data as a clickable text row and hands the tapped number, not its row
 * index, to callback.
 */
package com.valvano.matrix.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R

class CloumAdapter(val callback: OnItemClick) :
    RecyclerView.Adapter<CloumAdapter.ViewHolder>() {

    var select = 0
    var data = arrayOf(1, 2, 3, 4, 5)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item_colum, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.nameTv.text = data[position].toString()
        holder.nameTv.setOnClickListener {
            // layoutPosition is read at click time, so the row's current place is used; tapping
            // the third row of the default data sends 3.
            callback.invoke(data[holder.layoutPosition])
        }
    }

    fun interface OnItemClick {
        fun invoke(index: Int)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTv: TextView = view.findViewById(R.id.name)
    }
}

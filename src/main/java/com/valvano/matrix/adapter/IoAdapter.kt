/*
 * Shows a fixed number of numbered IO slots, each holding -1 (shown as NAL), 0 or 1 in the shared
 * data array. Tapping a slot's value opens a small popup whose three choices write into data and
 * dismiss it, and the dismiss listener then redraws that row. getIoValues packs the set slots into
 * bytes. setValue fills data from a received byte array and redraws every row.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R

class IoAdapter(val context: Context,val count:Int) :
    RecyclerView.Adapter<IoAdapter.MyHolder>() {
    /**
     * One entry per slot, where the index is the slot number minus one. -1 marks a slot with no
     * value, which both the display and getIoValues treat as unset.
     */
    var data: IntArray = IntArray(count){-1}

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ioTv: TextView = itemView.findViewById(R.id.ioTv)
        val io: TextView = itemView.findViewById(R.id.gpio)
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val itemView = LayoutInflater.from(context)
            .inflate(R.layout.layout_io_item, parent, false)
        return MyHolder(itemView)
    }

    override fun getItemCount(): Int {
        return count
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        holder.ioTv.text = "IO "+(position+1)
        holder.io.text = if(data[position]==-1){
             "NAL"
        }else data[position].toString()
        holder.io.setOnClickListener {
            showPop(position,data[position],holder.io )
        }
    }
    /**
     * The popup width is 90 dp converted to pixels, for example 180 px at density 2.0. Its height
     * wraps the three options.
     */
    private fun showPop(position:Int,value:Int,view: View){
        val displayMetrics = context.resources.displayMetrics
        val density = displayMetrics.density
        val layoutView = View.inflate(context, R.layout.layout_io_value, null)
        val popupWindow = PopupWindow(
            layoutView,
            (90*density).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val nal:TextView = layoutView.findViewById(R.id.ioNal)
        val io0:TextView = layoutView.findViewById(R.id.io0)
        val io1:TextView = layoutView.findViewById(R.id.io1)
        nal.setOnClickListener {
            data[position] = -1
            popupWindow.dismiss()
        }

        io0.setOnClickListener {
            data[position] = 0
            popupWindow.dismiss()
        }
        io1.setOnClickListener {
            data[position] = 1
            popupWindow.dismiss()
        }
        // Lets a touch outside close the popup. That path also reaches the dismiss listener, so
        // the row is redrawn even when nothing was picked.
        popupWindow.setOutsideTouchable(true)

        popupWindow.showAsDropDown(view)
        popupWindow.setOnDismissListener {
            notifyItemChanged(position)
        }
    }
    /**
     * Emits a (slot number, value) byte pair for each set slot only, so data [-1, 0, 1] yields [2,
     * 0, 3, 1].
     */
    fun getIoValues():List<Byte>{
        val ioValues= mutableListOf<Byte>()
        data.indices.forEach {
            if(data[it] != -1){
                ioValues.add((it+1).toByte())
                ioValues.add((data[it]).toByte())
            }
        }
        return ioValues
    }

    fun setValue(keyCode:ByteArray){
        println("io data:${keyCode.contentToString()}")
        // An even length is read as pairs from the first byte, and an odd length skips the first
        // byte and reads pairs from the second. For example, [3, 1] sets slot 3 to 1, while [9, 2,
        // 0] sets slot 2 to 0. Slot numbers outside 1..count are ignored.
        if(keyCode.size %2 == 0){
            for(i in keyCode.indices step 2) {
                if(keyCode[i].toInt() in 1..data.size) {
                    data[keyCode[i] - 1] = keyCode[i+1].toInt()
                }
            }
        }else {
            for(i in 1 until keyCode.size step 2) {
                val index = keyCode[i]
                if(index in 1..data.size){
                    data[index-1] = keyCode[i+1].toInt()

                }
            }
        }
        // Redraws all rows, since any number of slots may have changed.
        notifyDataSetChanged()
    }
}

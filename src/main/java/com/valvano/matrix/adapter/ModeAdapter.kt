/*
 * Shows saved RxMode entries in a RecyclerView that mixes two row kinds, picked by each entry's
 * type. Type 0 makes a mode row and any other value makes a title row. Tapping a mode row's name
 * asks for confirmation in a MessageDialog, then stores the position in select and passes the
 * entry's groupUid to the OnItemClick callback. The edit view confirms a deletion instead, which
 * removes the entry from modeList, deletes it through KeyDao by groupUid and notifies the removal.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.db.RxMode
import com.valvano.matrix.ui.MessageDialog

class ModeAdapter(val modeList:MutableList<RxMode>,val context: Context,val callback:OnItemClick) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    val keydao: KeyDao = AppDb.getKeyDao(context)
    /**
     * Holds the bound position of the most recently confirmed mode; it starts at 0.
     */
    var select:Int = 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 inflates item_rxmode, and every other type falls through to the title layout.
        if (viewType == 0) {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_rxmode, parent, false)
            return MyHolder(v)
        }
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_mode_title, parent, false)
        return TitleHolder(v)
    }

    override fun getItemViewType(position: Int): Int {
        return modeList[position].type
    }

    override fun getItemCount(): Int {
        return modeList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (getItemViewType(position) == 0) {
            val holder = holder as MyHolder
            holder.nameTv.text = modeList[position].groupName
            holder.nameTv.setOnClickListener {
                val dialog = MessageDialog(context)
                dialog.show(context.getString(R.string.SelectModeTitle),context.getString(R.string.select_mode)){
                    select = position
                    // layoutPosition is read when the user confirms, so the groupUid matches the
                    // row's current place even after earlier rows were deleted.
                    callback.invoke(modeList[holder.layoutPosition].groupUid)
                }
            }
            holder.edit.setOnClickListener{
                val dialog = MessageDialog(context)
                dialog.show(context.getString(R.string.DeleteModeTitle),context.getString(R.string.delete_mode)){
                    // The entry is removed from the list before the database delete and the
                    // removal notice, so getItemCount already reflects the smaller list.
                    val mode = modeList.removeAt(holder.layoutPosition)
                    keydao.deleteRxMode(mode.groupUid)
                    notifyItemRemoved(holder.layoutPosition)
                }
            }
        } else {
            val holder = holder as TitleHolder
            holder.title.text = modeList[position].groupName
        }

    }

    class MyHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameTv:TextView = view.findViewById(R.id.name)
        val edit:View = view.findViewById(R.id.edit)
    }

    /**
     * Declared as a fun interface so callers can pass a lambda. The adapter passes it a groupUid,
     * not a list position.
     */
    fun interface OnItemClick {
        fun invoke(index: Int)
    }

    class TitleHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title:TextView = view.findViewById(R.id.title)
    }
}

/*
 * Caches a list row's txName label, found once when the holder is built, so binding skips lookups.
 */
package com.valvano.nvr.adapter

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R

class NvrTxHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val txName: TextView = itemView.findViewById(R.id.txName)
}

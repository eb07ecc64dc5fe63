/*
 * Displays TxData rows with their position, id, name and an editable time that is written back
 * into the bound TxData object. setItems replaces the rows, addItems appends to them and swapItem
 * exchanges two of them. currentList exposes the backing list itself, not a copy. Delete taps go
 * to onDelete with the row's bind position, and the adapter removes nothing itself.
 */
package com.valvano.auto

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.databinding.ItemTxAutoBinding

class TxAdapter(
    private val onDelete: (Int) -> Unit,
    private val onItemMoved: (Int, Int) -> Unit
) : RecyclerView.Adapter<TxAdapter.TxViewHolder>() {

    private var dataList = mutableListOf<TxData>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TxViewHolder {
        val binding = ItemTxAutoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TxViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TxViewHolder, position: Int) {
        holder.bind(dataList[position], position)
    }

    override fun getItemCount(): Int = dataList.size

    /**
     * Copies only the references, so later changes to the caller's list leave the adapter alone,
     * but the TxData objects stay shared.
     */
    fun setItems(list: List<TxData>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun addItems(list: List<TxData>) {
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Renumbers just the two swapped rows to their 1-based index, so swapItem(0, 2) gives the rows
     * now at 0 and 2 order 1 and 3.
     */
    fun swapItem(from: Int, to: Int) {
        val temp = dataList[from]
        dataList[from] = dataList[to]
        dataList[to] = temp
        // 手动重排序号
        dataList[from].order = from + 1
        dataList[to].order = to + 1
        notifyItemMoved(from, to)
    }

    val currentList: List<TxData> get() = dataList

    inner class TxViewHolder(private val binding: ItemTxAutoBinding) :
        RecyclerView.ViewHolder(binding.root) {

        private var textWatcher: TextWatcher? = null

        fun bind(data: TxData, pos: Int) {
            // Detach the watcher of the previously bound item so it no longer updates stale data
            textWatcher?.let { binding.etTime.removeTextChangedListener(it) }

            binding.tvOrder.text = pos.toString()
            binding.tvTxId.text = "${data.txId}"
            binding.tvTxName.text = data.txName
            // The text is set after the old watcher is removed and before the new one is added, so
            // loading it writes no time back into any row.
            binding.etTime.setText("${data.time}")

            binding.ivDelete.setOnClickListener {
                onDelete(pos)
            }

            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // Empty text, or a number too large for an Int, stores 0.
                        val time = s?.toString()?.takeIf { it.isNotEmpty() }?.toIntOrNull() ?: 0
                        // Changes the shared TxData directly, so currentList sees the edit without
                        // any notify call.
                        data.time = time
                    }
                }
            }
            binding.etTime.addTextChangedListener(textWatcher)
        }
    }
}

/*
 * Lists TxSelectItem rows, each with an ID, a name, a checkbox and an editable time, through a
 * ListAdapter. Check state flows outward: a tap only reports the requested state through
 * onCheckChanged. The checkbox changes only once a new list is submitted, and selectAll submits
 * one itself. Time edits flow inward: a TextWatcher writes them straight into the bound item
 * object, so getSelectedItems and later copies see them without a new submit.
 */
package com.valvano.auto

import android.annotation.SuppressLint
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.databinding.ItemTxSelectBinding

class ItemTxSelectAdapter(
    // 选中状态变化回调（参数：位置、是否选中）
    private val onCheckChanged: (Int, Boolean) -> Unit
) : ListAdapter<TxSelectItem, ItemTxSelectAdapter.TxSelectVH>(TxSelectDiffCallback()) {

    // ========== 1. 创建ViewHolder（关联ViewBinding）==========
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TxSelectVH {
        val binding = ItemTxSelectBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return TxSelectVH(binding)
    }

    // ========== 2. 绑定数据到ViewHolder ==========
    override fun onBindViewHolder(holder: TxSelectVH, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    // 外部调用：全选/全不选
    fun selectAll(checked: Boolean) {
        // copy keeps every other field, including times typed earlier, so a select-all doesn't
        // lose edits; only isChecked changes.
        val newList = currentList.map { it.copy(isChecked = checked) }
        // submitList diffs the new list against the old one, and because areContentsTheSame uses
        // equals, every row whose isChecked flipped is rebound.
        submitList(newList)
    }

    // 外部调用：获取选中项
    fun getSelectedItems(): List<TxSelectItem> {
        // Reads the submitted list, so a check change shows up only after the owner submits it,
        // while times are current because edits change these same objects.
        return currentList.filter { it.isChecked }
    }

    // ========== 3. DiffCallback ==========
    class TxSelectDiffCallback : DiffUtil.ItemCallback<TxSelectItem>() {
        override fun areItemsTheSame(oldItem: TxSelectItem, newItem: TxSelectItem): Boolean {
            // 按ID判断是否是同一项
            return oldItem.txId == newItem.txId
        }

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: TxSelectItem, newItem: TxSelectItem): Boolean {
            // 数据类equals比较所有字段
            return oldItem == newItem
        }
    }

    // ========== 4. ViewHolder ==========
    inner class TxSelectVH(val binding: ItemTxSelectBinding) :
        RecyclerView.ViewHolder(binding.root) {

        // 当前绑定的TextWatcher，复用时先移除
        private var textWatcher: TextWatcher? = null

        // 绑定数据
        fun bind(item: TxSelectItem) {
            // 1. 绑定复选框状态
            binding.cbAll.isChecked = item.isChecked
            // 2. 绑定文本
            binding.tvTxId.text = item.txId.toString()
            binding.tvTxName.text = item.txName
            // 先移除旧的Watcher（防止复用时叠加）, before setText so it can't write this text
            // into the item it was bound to
            textWatcher?.let { binding.etTime.removeTextChangedListener(it) }
            // 3. 绑定时间
            binding.etTime.setText(item.time.toString())

            // 4. 处理复选框点击（仅通过回调通知，不修改数据）
            binding.cbClick.setOnClickListener {
                // The position is read at tap time rather than at bind, so it stays correct after
                // rows move; with NO_POSITION the holder no longer maps to a row and the tap is
                // dropped. The requested state is the opposite of what cbAll shows: if cbAll is
                // checked, the callback gets false.
                val currentPos = adapterPosition
                if (currentPos != RecyclerView.NO_POSITION) {
                    // 传递新状态（当前选中状态取反）
                    onCheckChanged.invoke(currentPos, !binding.cbAll.isChecked)
                }
            }

            // 5. 处理时间输入
            // 创建新的Watcher并绑定
            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                // Writes into the item captured at bind time, not into getItem(position), so the
                // value lands on the object this holder last showed.
                override fun afterTextChanged(s: Editable?) {
                    // 仅在ViewHolder仍对应有效位置时更新
                    if (adapterPosition != RecyclerView.NO_POSITION) {
                        // Examples: null and "" give 0, "15" gives 15, and "1a" or a number beyond
                        // Int range gives 0 because toIntOrNull returns null.
                        val timeStr = s?.toString()
                        // 置0机制：输入为空或无法解析为数字时，时间值为0
                        item.time = if (timeStr.isNullOrEmpty()) {
                            0
                        } else {
                            timeStr.toIntOrNull() ?: 0
                        }
                    }
                }
            }.also { binding.etTime.addTextChangedListener(it) }
        }
    }
}

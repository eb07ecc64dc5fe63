/*
 * Shows a single-select list of DeviceInfo entries from the adapter's own mutable list, which
 * setItems fills. A row tap only passes the tapped item to onItemClick. The selection changes only
 * when setSelectItem is called, which clears every other isSelected flag and redraws all rows.
 * selectItem and currentList read that internal list directly, so they reflect the latest setItems
 * and setSelectItem calls.
 */
package com.valvano.auto

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.databinding.ItemRxAutoBinding
import com.valvano.video.command.DeviceInfo

class RxAdapter(private val onItemClick: (DeviceInfo) -> Unit) : RecyclerView.Adapter<RxAdapter.RxViewHolder>() {
    private var dataList: MutableList<DeviceInfo> = mutableListOf()

    // 内部类：持有ViewBinding
    inner class RxViewHolder(private val binding: ItemRxAutoBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(data: DeviceInfo) {
            // For example, deviceId 3 with name Rx is shown as 3 (Rx).
            binding.tvRxInfo.text = "${data.deviceId} (${data.name})"
            // 直接控制整个 item 的选中状态
            itemView.isSelected = data.isSelected
            binding.tvRxInfo.setOnClickListener {
                val position = adapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(dataList[position])
                }
            }
        }
    }

    // 1. 创建 ViewHolder（用 ViewBinding 替代 findViewById）
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RxViewHolder {
        val binding = ItemRxAutoBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return RxViewHolder(binding)
    }

    // 2. 绑定数据
    override fun onBindViewHolder(holder: RxViewHolder, position: Int) {
        holder.bind(dataList[position])
    }

    // 3. 数据总数
    override fun getItemCount(): Int = dataList.size

    // 外部调用：更新数据
    fun setItems(list: List<DeviceInfo>) {
        // currentList is this same list, so passing it back in here clears it before the copy and
        // leaves the adapter empty.
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    // 外部调用：根据下标设置选中项，刷新整个列表
    fun setSelectItem(selectPosition: Int) {
        // 1. 遍历列表，只修改 isSelected 字段，不替换对象
        dataList.forEachIndexed { index, deviceInfo ->
            deviceInfo.isSelected = (index == selectPosition)
        }
        // 2. 通知界面刷新
        notifyDataSetChanged()
    }
    // 获取选中项
    val selectItem: DeviceInfo? get() {
        // Returns the first flagged item, or null when none is flagged, as after setSelectItem
        // with an index outside the list.
        return dataList.find { it.isSelected }
    }

    // 获取当前数据列表
    val currentList: List<DeviceInfo> get() = dataList

}

/*
 * Lists saved KeyProModel entries from KeyDao as key buttons and lets the user rename, delete, add
 * and reorder them. data and keyProWithItems are parallel lists, and every delete, add and move
 * changes both at the same index so the two stay aligned. Outside edit mode a long press opens the
 * rename/delete menu. In edit mode a click moves the highlight and reports the position to
 * itemClick. keyDialog serves both rename and add, and updateKey writes the current order into
 * each model's seq without calling keyDao.
 */
package com.valvano.matrix.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.db.KeyProModel
import com.valvano.matrix.db.KeyProWithItems
import com.valvano.matrix.ui.AddDialog
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo

class KeyProAdapter(
    val context: Activity,
    val deviceControl: DeviceControl,
    val itemClick: Function1<Int, Unit>
) :
    RecyclerView.Adapter<KeyProAdapter.MyHolder>() {
    /**
     * Declared before data and keyProWithItems because their initializers run in order and query
     * keyDao.
     */
    private val keyDao: KeyDao = AppDb.getKeyDao(context)
    private var xDevice: DeviceInfo? = null
    private var irData: ByteArray = ByteArray(0)
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val key: TextView = itemView.findViewById(R.id.btn)
    }
    class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val add = itemView.findViewById<View>(R.id.add)!!
    }


    /**
     * Highlighted row while in edit mode; setEditmode resets it to 0 when edit mode ends.
     */
    var selectPosition = 0
    val data: MutableList<KeyProModel> = keyDao.getAllKeyPro()
    var editMode = false

    /**
     * Indexed in parallel with data, so it is assumed to match data in size and order.
     */
    var keyProWithItems: MutableList<KeyProWithItems> = keyDao.getKeyProWithItems()

    init {
        println("keyProWithItems:${keyProWithItems.size}")
    }

    var keyModel: KeyModel? = null
    override fun getItemViewType(position: Int): Int {
        // Returns 1 only for the position just past the last key.
        return if (data.size == position) 1 else 0
    }



    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(
            R.layout.item_key_pro, parent, false
        )
        return MyHolder(itemView)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        if (position < data.size) {
            holder.key.text = data[position].name
            holder.key.setOnClickListener {
                if (editMode) {
                    // Clicking the already selected row does nothing; otherwise both rows are
                    // redrawn so only one stays highlighted.
                    if(selectPosition != holder.layoutPosition){
                        val pre = selectPosition
                        selectPosition = holder.layoutPosition
                        notifyItemChanged(pre)
                        notifyItemChanged(selectPosition)
                        itemClick(holder.layoutPosition)
                    }
                }
            }
            // Returning true consumes the long press so that no click follows it.
            holder.key.setOnLongClickListener {
                if (!editMode) {
                    menuDialog(holder.layoutPosition)
                }
                true
            }
            holder.key.isSelected = editMode && selectPosition == position
        }


    }

    /**
     * The row is redrawn at the current selectPosition before any reset, so that row loses or
     * gains its highlight. Entering edit mode reports that position through itemClick.
     */
    fun setEditmode(editMode: Boolean) {
        this.editMode = editMode
        notifyItemChanged(selectPosition)
        if (editMode) {
            itemClick(selectPosition)
        } else {
            selectPosition = 0
        }
    }

    private fun changeKeyItems(itemMap: Map<Int,Boolean>){

    }

    fun menuDialog(position: Int) {
        val dialog = AlertDialog.Builder(context)
            .setItems(arrayOf("修改", "删除")) { _, button ->
                if (button == 0) {
                    keyDialog(position)
                } else {
                    // The database row is deleted first, then the same index is removed from both
                    // lists before the removal is notified.
                    keyDao.deleteKeyPro(data[position])
                    keyProWithItems.removeAt(position)
                    data.removeAt(position)
                    notifyItemRemoved(position)
                }
            }
            .setNegativeButton("取消") { alert, _ ->
                alert.dismiss()
            }
            .create()
        dialog.show()
    }

    fun keyDialog() {
        // Passing data.size selects the add branch in keyDialog(position).
        keyDialog(data.size)
    }

    fun keyDialog(position: Int) {
        val keyDialog = AddDialog(context).build()
            .setPositiveButton { dialog, s ->
                if (position < data.size) {
                    data[position].name = s
                    keyDao.updateKeyPro(data[position])
                    notifyItemChanged(position)
                } else {
                    KeyProModel(s, position).apply {
                        // The id returned by addKeyPro is converted to Int and stored before the
                        // model is wrapped and appended.
                        proId = keyDao.addKeyPro(this).toInt()
                        keyProWithItems.add(KeyProWithItems(this, arrayListOf()))
                        data.add(this)
                        notifyItemInserted(position)
                    }
                }
                dialog.dismiss()
            }
        // When renaming, the existing name is prefilled and the title reflects editing rather than
        // adding.
        val title = if (position < data.size) {
            keyDialog.setText(data[position].name)
            "修改按键:"
        } else {
            "添加按键:"
        }
        keyDialog.setTitle(title)
    }

    fun setDevice(deviceInfo: DeviceInfo) {
        this.xDevice = deviceInfo;
    }

    fun move(from: Int, to: Int) {
        // Targets past the end are ignored. With 4 keys, move(1, 3) removes item 1 and reinserts
        // it at 3, shifting the former items 2 and 3 down by one.
        if (to >= data.size) {
            return
        }
        val model = data.removeAt(from)
        data.add(to, model)
        val items = keyProWithItems.removeAt(from)
        keyProWithItems.add(to, items)
        println()
        for (key in data) {
            print("${key.name},")
        }
        println()
        notifyItemMoved(from, to)
    }

    fun updateKey() {
        // seq becomes each key's list index, e.g. order [A, C, D, B] gives 0, 1, 2, 3; only the
        // in-memory models change here.
        for (i in 0 until data.size) {
            data[i].seq = i
        }
    }
}

/*
 * Shows a list of remote devices with one selected row, saves edits through KeyDao and reports
 * selection changes through `callback`. Tapping a name selects that device, and a long press opens
 * an Edit/Delete menu. Edit and add both go through `deviceDialog`, which hands the entered name
 * to `addDevice` to update or insert the stored record. `selectPosition` is the shared selection
 * index; clicks, deletions, additions and `setSelect` all move it, and `mac` is stamped onto each
 * newly created device.
 */
package com.valvano.matrix.adapter

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.model.RemoteDevice
import com.valvano.matrix.ui.AddDialog
import com.valvano.matrix.ui.MessageDialog

class RemoteDeviceAdapter(var deviceList: MutableList<RemoteDevice>, val context: Context, val callback:(RemoteDevice?)->Unit ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * When true, a tap still reports the device through `callback` but does not move the
     * selection.
     */
    var isSort = false
    /**
     * Index into `deviceList`; it starts at 0, so the first row counts as selected before any tap.
     */
    var selectPosition:Int = 0
    var keyDao: KeyDao = AppDb.getKeyDao(context)
    /**
     * Copied onto every device created in `addDevice`; it is empty until a caller assigns it.
     */
    var mac: ByteArray = byteArrayOf()
    /**
     * View type 0 inflates a device row; any other type inflates the add layout held by
     * `KeyAdapter.AddHolder`.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == 0){
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.item_remote, parent, false)
            return ViewHolder(itemView)
        }else{
            val itemView: View =
                LayoutInflater.from(parent.context).inflate(R.layout.layout_add, parent, false)
            return KeyAdapter.AddHolder(itemView)
        }
    }

    override fun getItemCount(): Int {
        return deviceList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(getItemViewType(position) == 0){
            val holder1 = holder as ViewHolder
            holder1.nameTv.setText(deviceList[holder1.getLayoutPosition()].name)
            holder1.nameTv.setOnClickListener {
                // Tapping the row that is already selected does nothing.
                if(selectPosition != holder.getLayoutPosition()){
                    callback.invoke(deviceList[holder.getLayoutPosition()])
                    if(!isSort){
                        selectPosition = holder.getLayoutPosition()
                        holder.container.setSelected(true)
                        notifyDataSetChanged()
                    }
                }
            }

            holder1.nameTv.setOnLongClickListener() {
                menuDialog(holder1.getLayoutPosition())
                true
            }
            // Set on every bind because recycled holders keep the selected state of the row they
            // showed before.
            holder1.container.setSelected(holder1.getLayoutPosition() == selectPosition);
        }else{
            (holder as KeyAdapter.AddHolder).add.setOnClickListener() {
                deviceDialog((holder as KeyAdapter.AddHolder).getLayoutPosition())
            }
        }
     }

    /**
     * Appends to the current list rather than replacing it.
     */
    fun setData(deviceList: MutableList<RemoteDevice>) {
        this.deviceList.addAll(deviceList)
        notifyDataSetChanged()
    }

    fun addItem(device: RemoteDevice) {
        deviceList.add(device)
        notifyItemInserted(deviceList.size - 1)
    }

    fun menuDialog(position: Int) {
        AlertDialog.Builder(context)
            .setItems(arrayOf("Edit", "Delete"))
            { dialog, num ->
                if (num == 0) {
                    deviceDialog(position);
                } else {
                    MessageDialog(context).show("Delete Ground", "Are you sure you want to delete the group and its data?") {
                        // Deletes the device record and then every key linked to its uid before
                        // the row leaves the list.
                        keyDao.deleteRemotDevice(deviceList[position])
                        keyDao.deleteKeyWithRemote(deviceList[position].uid)
                        deviceList.removeAt(position);
                        notifyItemRemoved(position);
                        // Example: selected row 2 is deleted, so the selection moves to row 1,
                        // which is refreshed and reported. Deleting the only row leaves
                        // `selectPosition` at 0 with an empty list, so `callback` gets null.
                        if(position == selectPosition){
                            if (selectPosition != 0) {
                                selectPosition--;
                            }
                            if (selectPosition < deviceList.size) {
                                notifyItemChanged(selectPosition);
                                callback.invoke(deviceList[selectPosition]);
                            } else {
                                callback.invoke(null);
                            }
                        } else if (position < selectPosition) {
                            selectPosition--;
                        }
                    }
                }
            }
            .setNegativeButton("Cancel") { dialog, _ ->
                dialog.dismiss()
            }
            .create()
            .show()
    }


    fun getSelected(): RemoteDevice? {
        if (deviceList.isEmpty()) {
            return null
        }
        return deviceList.get(selectPosition)
    }

    /**
     * Positions inside the list are device rows (type 0); any position past the end is type 1.
     */
    override fun getItemViewType(position: Int): Int {
        if(deviceList.size > position){
            return 0
        }
        return 1
    }

    /**
     * Passing the list size makes the dialog create a new device instead of editing one.
     */
    fun deviceDialog() {
        deviceDialog(deviceList.size)
    }

    /**
     * A position inside the list edits that device, and the field is prefilled with its name;
     * otherwise a new device is created. An empty name is ignored and the dialog stays open.
     */
    private fun deviceDialog(position: Int) {
        val device = AddDialog(context).build().setPositiveButton { dialog, name ->
            if (name.length > 0) {
                addDevice(name, position)
                dialog.dismiss()
            }
        }
            .setTitle("Remote Name:")
        if (position < deviceList.size) {
            device.setText(deviceList[position].name)
        }

    }

    /**
     * An existing device is renamed and updated in place. A new one gets `mac`, is inserted with
     * the returned id stored as its uid, is appended and becomes the selection.
     */
    private fun addDevice(name: String, position: Int) {

        val device = if (position < deviceList.size) {
            deviceList[position]
        } else {
            RemoteDevice(name)
        }

        if (position < deviceList.size) {
            device.name = name
            keyDao.updateRemotDevice(device)
        } else {
            device.mac = mac
            device.uid = keyDao.addRemotDevice(device).toInt()
            addItem(device);
            selectPosition = deviceList.size - 1
        }
        Log.e("IrTest", "add device:" + device)
        notifyDataSetChanged();
        // After an edit the selection does not change, so this reports the currently selected
        // device, which may not be the one that was renamed.
        callback.invoke(deviceList[selectPosition]);
    }

    fun setSelect(remoteDevice: RemoteDevice?) {
        if(remoteDevice == null){
            return
        }
        // `indexOf` uses equality and returns -1 for a device not in the list, which leaves no row
        // marked as selected.
        selectPosition = deviceList.indexOf(remoteDevice)
        notifyDataSetChanged()
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val nameTv = view.findViewById<TextView>(R.id.name)
        val container = view.findViewById<View>(R.id.container)
    }
}

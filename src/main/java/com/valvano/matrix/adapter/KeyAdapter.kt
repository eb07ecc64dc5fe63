/*
 * Shows a device's saved keys as a grid in which each device gets a title row (cmdType 100)
 * followed by that device's keys, and sends a key's stored code to its device when the key is
 * tapped. The code goes out over DeviceControl, or through MultiviewLiveData when the device has a
 * multiview receiver. Long-pressing a key opens an edit/delete menu. Editing and adding both go
 * through AddKeyDialog, whose callback writes the key to KeyDao and places it under the right
 * title. When keyproItems is non-null, the grid switches to a checklist that links keys to profile
 * proId. The enableAutoRefresh flag is off while a menu or edit dialog is open.
 */
package com.valvano.matrix.adapter

import android.app.Activity
import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.db.KeyItemMode
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.db.KeyProWithItems
import com.valvano.matrix.model.getDeviceId
import com.valvano.matrix.ui.AddKeyDialog
import com.valvano.matrix.ui.MessageDialog
import com.valvano.matrix.util.CustomTextWatcher
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.CaptureIrRsp
import com.valvano.video.model.MsgCode
import com.valvano.video.model.UartDataModel
import com.tencent.mmkv.MMKV

class KeyAdapter constructor(
    val data: MutableList<KeyModel>,
    val context: Activity,
    val deviceControl: DeviceControl,
    val small: Boolean = false
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Dialog opened most recently by keyDialog(position). The IR observer pushes learned data into
     * it.
     */
    var mAddKeyDialog: AddKeyDialog? = null
    var dialog: Dialog? = null
    private val keyDao: KeyDao = AppDb.getKeyDao(context)
    var proId = 0
    /**
     * Non-null switches every key row into checkbox mode. It holds the keys already linked to
     * proId and is kept in step with KeyDao by checkClick.
     */
    var keyproItems: MutableList<KeyModel>? = null
    val customTextWatcher = CustomTextWatcher()
    /**
     * Remote id given to new keys. It starts at -1 and keyDialog() raises it to 0 before adding.
     */
    var remoteId = -1
    /**
     * Shared debounce timestamp for key taps (100 ms), the edit button (200 ms) and keyDialog()
     * (100 ms).
     */
    var lastClickTime = 0L
    var checkMap = mutableMapOf<Int, Boolean>()

    /**
     * Device that new keys belong to. Set by setDevice, and its feature field gates keyDialog().
     */
    private var xDevice=DeviceInfo()
    var sortMode = false
    var learning = false
    val second = 10
    /**
     * Format type copied from AddKeyDialog after each save and stamped onto the key as dataType.
     */
    var dataFormateType: Int = 0
    private var irData = byteArrayOf()

    private var recyclerView: RecyclerView? = null
    var txList = mutableListOf<DeviceInfo>()
    var editAble = true
    /**
     * Cleared while the key menu or edit dialog is open, and set again when the menu is dismissed
     * without editing or when AddKeyDialog calls back.
     */
    var enableAutoRefresh = true

    /**
     * Main-thread handler on which message 112 means IR learning has timed out. A successful
     * capture removes it first, so the timeout does not overwrite the success text.
     */
    var hander: Handler = Handler(Looper.getMainLooper()) {
        if (it.what == 112) {
            Log.w("captrue_ir", "hander cancel")
            learnIrTimeOut()
        }
        true
    }

    /**
     * Result of an IR capture. Type 100026 only shows a busy toast. Other types below 10 are
     * ignored unless type is 0 with success 1, in which case the data goes to the open dialog and
     * to irData.
     */
    val irObserver = Observer<CaptureIrRsp> {
        Log.e("KeyAdapter", "captureIr :" + it.success)
        if (it.type == 100026) {
            Toast.makeText(
                context, context.getString(R.string.IrIsRunning),
                Toast.LENGTH_SHORT
            ).show()
        } else if (it.type < 10) {
            if (it.type == 0 && it.success == 1) {
                hander.removeMessages(112)
                mAddKeyDialog?.irData = it.irdata
                mAddKeyDialog?.learnIrSuccess()
                irData = it.irdata
                saveIr()
            }
        }
    }

    var testIr: TextView? = null
    var learnButton: TextView? = null
    /**
     * Value written to MMKV "currentDbVersion" before every delete, add, update and reorder.
     */
    var dbVersion = 1

    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val key = itemView.findViewById<TextView>(R.id.btn)
        val cb = itemView.findViewById<CheckBox>(R.id.cb)
        val flag = itemView.findViewById<View>(R.id.flag)
    }

    class TitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title = itemView.findViewById<TextView>(R.id.title)
    }

    class AddHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val add = itemView.findViewById<View>(R.id.add)
    }

    /**
     * Any view type other than 0 gets a title row. The small flag picks the compact key layout.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if (viewType == 0) {
            if (small) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.item_key2, parent, false)
                return MyHolder(v)
            }
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_key, parent, false)
            return MyHolder(v)
        }

        val v =
            LayoutInflater.from(parent.context).inflate(R.layout.item_key_title, parent, false)
        return TitleHolder(v)
    }

    /**
     * Rows whose cmdType is 100 are device titles, and every other row is a key.
     */
    override fun getItemViewType(position: Int): Int {
        val key = data[position]
        return if (key.cmdType == 100) {
            100
        } else {
            0
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }


    /**
     * Listeners are reattached on every bind and read holder.layoutPosition when they fire, so
     * they act on the row's current position after inserts, moves or removals.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 0) {
            holder as MyHolder

            if (position < data.size) {
                holder.key.setText(data[position].name)

                // In checklist mode a tap on the key toggles its checkbox instead of sending
                // anything.
                holder.key.setOnClickListener {
                    if (keyproItems != null) {
                        holder.cb.isChecked = !holder.cb.isChecked
                        checkClick(holder.cb, holder.layoutPosition)
                        return@setOnClickListener
                    }
                    if (System.currentTimeMillis() - lastClickTime < 100) {
                        return@setOnClickListener
                    }
                    val keyModel = data[holder.layoutPosition]

                    // Offline devices only get a toast, and lastClickTime is not updated for them.
                    if (deviceControl.isTimeOut(keyModel.mac)) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.deviceIsOffline), Toast.LENGTH_SHORT
                        )
                            .show()
                        return@setOnClickListener
                    }
                    lastClickTime = System.currentTimeMillis()
                    if (keyproItems == null) {
                        // A key whose device has a multiview receiver is routed there rather than
                        // sent directly.
                        val rxMutilview = DeviceControl.get().getRxMutilview(keyModel.mac!!)
                        if (rxMutilview != null) {
                            sendIrForMultiview(rxMutilview, keyModel)
                            return@setOnClickListener
                        }

                        // Dispatch by command type: 1, 2 and 4 send UART data, 3 drives GPIO, 0
                        // sends IR, and anything else does nothing.
                        when (keyModel.cmdType) {
                            1, 2, 4 -> {
                                deviceControl.sendUart(
                                    keyModel.mac!!,
                                    keyModel.keyCode!!,
                                    keyModel.rate,
                                    keyModel.cmdType
                                ) {
                                    // Byte 20 of the reply is the status. 0 and 4 are logged and
                                    // any other value is ignored.
                                    if (it[20] == 0.toByte()) {
                                        Log.e("uartLearn", "发送 uart 成功")
                                    } else if (it[20] == 4.toByte()) {
                                        Log.e("uartLearn", "发送 uart 异常")
                                    }
                                }
                            }

                            3 -> {
                                // An even-length code is read as (pin, value) pairs, but only the
                                // first three pairs are sent. For example, 8 bytes send pairs 0-1,
                                // 2-3 and 4-5 and skip 6-7. An odd length is sent whole through
                                // setMultipleGpio.
                                if (keyModel.keyCode!!.size % 2 == 0) {
                                    for (i in 0..2) {
                                        if (i * 2 + 1 < keyModel.keyCode!!.size) {
                                            deviceControl.setGpio(
                                                keyModel.mac!!,
                                                keyModel.keyCode!![i * 2],
                                                keyModel.keyCode!![i * 2 + 1]
                                            )
                                        }
                                    }
                                } else {
                                    deviceControl.setMultipleGpio(
                                        keyModel.mac!!,
                                        keyModel.keyCode!!
                                    ) {
                                        println("setMultipleGpio resp:" + it.contentToString())
                                    }
                                }
                            }

                            0 -> {
                                // IR codes shorter than 30 bytes are rejected before sending.
                                if (keyModel.keyCode == null || keyModel.keyCode!!.size < 30) {
                                    Toast.makeText(
                                        context, "Ir data is invalid.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                } else {
                                    deviceControl.sendIr(
                                        keyModel.mac!!,
                                        keyModel.keyCode!!
                                    ) {
                                        if (it[20] == 0.toByte()) {
                                            Log.e("irLearn", "发送 ir 成功")
                                        } else if (it[20] == 4.toByte()) {
                                            Log.e("irLearn", "发送 ir 异常")
                                        }
                                    }
                                }
                            }

                            else -> {

                            }
                        }

                    }
                }

                // Long press opens the menu unless editing is disabled. In sort mode it is
                // consumed but does nothing, so it does not reach the drag handling.
                holder.key.setOnLongClickListener {
                    if (!editAble) return@setOnLongClickListener false
                    if (!sortMode) {
                        menuDialog(holder.layoutPosition)
                    }
                    true
                }
                // Reset first because holders are recycled, then check the box only if this keyId
                // is in keyproItems.
                holder.cb.isChecked = false
                keyproItems?.forEach() {
                    if (it.keyId == data[position].keyId) {
                        holder.cb.isChecked = true
                    }
                }
                if (keyproItems != null) {
                    holder.cb.visibility = View.VISIBLE
                    holder.cb.setOnClickListener {
                        checkClick(holder.cb, holder.layoutPosition)
                    }
                } else {
                    holder.cb.visibility = View.INVISIBLE
                }
            } else {
                holder.key.setText("")
                holder.cb.visibility = View.INVISIBLE
            }
        } else {
            holder as TitleHolder
            holder.title.setText(data[position].name)
        }
    }

    /**
     * Builds a UartDataModel from the key and sends it as message 100005 to the receiver's mac. IR
     * codes are instead sent straight through MultiviewLiveData.sendIr.
     */
    private fun sendIrForMultiview(rxMutilview: DeviceInfo, keyModel: KeyModel) {
        val uartData = UartDataModel()
        var len = keyModel.keyCode!!.size
        if (rxMutilview.versionData == 0) {
            len = Math.min(2000, keyModel.keyCode!!.size)
        }
        println("send ir size:" + len + "," + keyModel.keyCode?.contentToString())
        if (keyModel.cmdType == 0) {//ir
            MultiviewLiveData.sendIr(keyModel.keyCode, rxMutilview.macStr)
            return
        }
        if (keyModel.cmdType == 3) {//gpio
            if (keyModel.keyCode != null) {
                // The code is copied, so the in-place rewrite below leaves the stored keyCode
                // unchanged.
                val data = ByteArray(keyModel.keyCode!!.size)
                for (index in data.indices) {
                    data[index] = keyModel.keyCode!![index]
                }
                uartData.data = data
            }
            var data = uartData.data
            if (data != null) {
                var step = 2
                // Every even-index byte becomes 4 minus itself. For example, code [1, 0, 3, 1]
                // becomes [3, 0, 1, 1].
                for (index in data.indices step step) {
                    data[index] = (4 - data[index]).toByte()
                }
            }
        } else {
            uartData.data = keyModel.keyCode
        }
        uartData.type = keyModel.cmdType
        uartData.baudrate = keyModel.rate
        // Checksum is the sum of the signed bytes truncated to one byte. For example, bytes 100
        // and 100 sum to 200, which is sent as -56.
        var check = 0
        uartData.data!!.forEach {
            check += it
        }
        println("ir check sum:" + check.toByte())
        uartData.success = check.toByte()
        MultiviewLiveData.sendMsgForMac(
            MsgCode.addCode2(uartData, 100005),
            rxMutilview.macStr, 100005
        )
    }

    /**
     * Links or unlinks data[position] with profile proId in both the DAO and keyproItems. On
     * uncheck, `return` leaves the whole function after the first matching keyId, so the list is
     * not changed while it is still being iterated.
     */
    fun checkClick(cb: CheckBox, position: Int) {
        if (cb.isChecked) {
            keyDao.addKeyItem(KeyItemMode(data[position].keyId, proId))
            keyproItems?.add(data[position])
        } else {
            keyDao.deleteKeyItem(KeyItemMode(data[position].keyId, proId))
            keyproItems!!.forEachIndexed { index, keyModel ->
                if (keyModel.keyId == data[position].keyId) {
                    keyproItems!!.removeAt(index)
                    return
                }

            }
        }
    }

    /**
     * Passing null leaves checklist mode. Either way the whole grid is rebound so the checkboxes
     * show or hide.
     */
    fun setKeyPro(keyProWithItems: KeyProWithItems?) {
        if (keyProWithItems == null) {
            proId = 0
            keyproItems = null
        } else {
            proId = keyProWithItems.keyPro.proId
            keyproItems = keyProWithItems.keys
        }
        notifyDataSetChanged()
    }

    fun addItem(keyModel: KeyModel) {
        data.add(keyModel)
        notifyItemInserted(data.size - 1)
    }

    /**
     * Replaces the contents of the existing list object, because data is shared by reference with
     * the caller.
     */
    fun setData(allKeys: List<KeyModel>) {
        this.data.clear()
        this.data.addAll(allKeys)

        println("itemcount:" + itemCount + ",data size:" + this.data.size)

        notifyDataSetChanged()
    }

    /**
     * Position is captured when the menu opens, and delete and edit both act on that index.
     */
    fun menuDialog(position: Int) {
        enableAutoRefresh = false
        val view = View.inflate(context, R.layout.dialog_key_edit, null)
        val dialog = AlertDialog.Builder(context).setView(view).setCancelable(true).create()
        view.findViewById<View>(R.id.delete).setOnClickListener {
            dialog.dismiss()
            MessageDialog(context).show(
                context.getString(R.string.DeletebuttonTitle),
                context.getString(R.string.delete_button)
            ) {
                // Deletes the key, then removes the row above it if the DB has no keys left for
                // that mac. With [title, key] and the key at 1, both rows go. The position > 0
                // check keeps index 0 from reaching -1.
                MMKV.defaultMMKV().putInt("currentDbVersion", dbVersion)
                keyDao.deleteKey(data[position])
                val key = data.removeAt(position)
                notifyItemRemoved(position)
                if (keyDao.getAllKeysCountForMac(key.mac!!) == 0 && position > 0) {
                    data.removeAt(position - 1)
                    notifyItemRemoved(position - 1)
                }
            }
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        view.findViewById<View>(R.id.edit).setOnClickListener {
            if (System.currentTimeMillis() - lastClickTime < 200) {
                return@setOnClickListener
            }
            lastClickTime = System.currentTimeMillis()
            // The dismiss listener is removed first so auto refresh stays off until AddKeyDialog
            // reports back.
            dialog.setOnDismissListener(null)
            dialog.dismiss()
            keyDialog(position)
        }
        dialog.setOnDismissListener { enableAutoRefresh = true }
        dialog.show()
        dialog.window?.let {
            it.attributes = it.attributes.apply {
                // Menu width is fixed at 200 dp, converted to pixels by screen density, on a
                // transparent background.
                width = (200 * context.resources.displayMetrics.density).toInt()
            }
            it.setBackgroundDrawable(ColorDrawable(0))
        }
    }

    /**
     * Opens the dialog in add mode by passing data.size, which is outside the list. It does
     * nothing if a dialog is showing, if no device with a non-zero feature is selected, or if
     * called within 100 ms of the last click.
     */
    fun keyDialog() {
        if (dialog != null && dialog!!.isShowing)
            return
        if (xDevice.feature == 0) {
            Toast.makeText(
                context,
                context.getString(R.string.selectDevice),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (remoteId < 0) {
            remoteId = 0
        }
        if (System.currentTimeMillis() - lastClickTime < 100) {
            return
        }
        lastClickTime = System.currentTimeMillis()
        keyDialog(data.size)
    }

    /**
     * A position inside the list edits that key on the device found by its mac. Any other position
     * adds a key to xDevice. Nothing opens if the device lookup returns null.
     */
    fun keyDialog(position: Int) {
        enableAutoRefresh = false
        var key: KeyModel? = null
        var xDevice1: DeviceInfo? = xDevice
        if (position in 0..<data.size) {
            key = data[position]
            xDevice1 = DeviceControl.get().getDeviceForMac(key.mac!!)
        }
        if (xDevice1 == null) return
        val addKeyDialog = AddKeyDialog()
        mAddKeyDialog = addKeyDialog
        addKeyDialog.keyDialog(
            context,
            xDevice1,
            key
        ) { name: String?, code: ByteArray?, cmdType: Int?, rate: Int? ->
            enableAutoRefresh = true
            // A null name or code from the dialog means nothing is saved, but auto refresh is
            // already on again.
            if (name == null || code == null) {
                return@keyDialog
            } else {
                dataFormateType = addKeyDialog.dataFormateType
                addKey(position, name, code, cmdType!!, rate!!)
            }
        }
    }


    /**
     * Only updates the learn and test buttons to show success. The captured bytes are stored in
     * irData by the observer.
     */
    fun saveIr() {
        learnButton?.text = context.getString(R.string.Success)
        testIr?.text = context.getString(R.string.TestButton)
        testIr?.visibility = View.VISIBLE
    }

    /**
     * Run from message 112. It shows the timeout text, hides the test button and clears learning.
     */
    fun learnIrTimeOut() {
        learnButton?.text = context.getString(R.string.irLearnTimeout)
        testIr?.visibility = View.INVISIBLE
        learning = false
    }

    private fun addKey(
        position: Int,
        name: String,
        code: ByteArray?,
        cmdType: Int,
        rate: Int
    ) {
        MMKV.defaultMMKV().putInt("currentDbVersion", dbVersion)
        // Existing key: fields are updated in place, the row is rebound and the DAO row is
        // updated. Otherwise a new key is built with seq one past the last row's seq, for example
        // last seq 7 gives 8, or 0 when the list is empty.
        if (position in 0..<data.size) {
            data[position].cmdType = cmdType
            updateKey(data[position], name, code, rate)
            notifyItemChanged(position)
            keyDao.updateKey(data[position])
            Log.e("Key", "update key:" + position + ",name:" + name)
        } else {
            Log.e("Key", "add key:" + position + ",name:" + name)
            val key = KeyModel(
                name,
                code,
                rate,
                (if (data.size > 0) (data[data.size - 1].seq + 1) else 0),
                remoteId,
                "",
                cmdType, mac = xDevice.mac, deviceName = xDevice.name
            )
            key.dataType = dataFormateType
            addKey(key, data.size)
        }
    }

    /**
     * Always called with data.size from the add path, so it inserts. The DAO's returned row id
     * becomes keyId before the key is placed in the list.
     */
    private fun addKey(key: KeyModel, position: Int) {
        if (position in 0..<data.size) {
            notifyItemChanged(position)
            keyDao.updateKey(data[position])
        } else {
            key.keyId = keyDao.addKey(key).toInt()
            // insert: last key of the same device; dt: first title of a later device
            var insert = -1
            var dt = -1
            data.forEachIndexed { index, keyModel ->
                if (keyModel.mac.contentEquals(key.mac))
                    insert = index
                if (dt == -1) {
                    if (keyModel.cmdType == 100 && keyModel.seq > xDevice.seqNo)
                        dt = index
                }
            }

            // If the device has no rows yet, a title and then the key are inserted before the
            // first title whose seq is above xDevice.seqNo, or at the end. With [T(seq 0), k,
            // T(seq 2)] and seqNo 1, the title lands at 2 and the key at 3.
            if (insert == -1) {
                if (dt == -1) {
                    dt = data.size
                }
                data.add(
                    dt, KeyModel(
                        xDevice.getDeviceId() + " (${xDevice.name})",
                        byteArrayOf(),
                        0,
                        0,
                        xDevice.deviceId,
                        "0",
                        100, mac = xDevice.mac
                    )
                )
                notifyItemInserted(dt)
                data.add(dt + 1, key)
                notifyItemInserted(dt + 1)
                recyclerView?.scrollToPosition(dt + 1)
            } else {
                // The device already has rows, so the key goes right after its last one.
                data.add(insert + 1, key)
                notifyItemInserted(insert + 1)
                recyclerView?.scrollToPosition(insert + 1)
            }


        }
    }

    /**
     * Removes the device's title row and every row after it up to the next title or the list end.
     * With titles at 0 and 4 and the device at 0, rows 0 to 3 are removed. Devices with empty
     * icInfo or a negative index are left alone.
     */
    fun removeDevice(device: DeviceInfo, index: Int) {
        if (device.icInfo.length == 0)
            return
        if (index < 0) return
        var start = -1
        var size = data.size
        for ((i, keyModel) in data.withIndex()) {
            if (keyModel.cmdType == 100) {
                if (keyModel.mac!!.contentEquals(device.mac)) {
                    start = i
                } else if (start != -1) {
                    size = i
                    break
                }
            }
        }
        if (start >= 0) {
            data.subList(start, size).clear()
            notifyItemRangeRemoved(start, size - start)
        }
    }

    private fun updateKey(key: KeyModel, name: String, code: ByteArray?, rate: Int) {
        key.name = name
        key.keyCode = code
        key.rate = rate
        key.dataType = dataFormateType
    }

    /**
     * Scrolls so the first row with this mac is at the top. The cast assumes the RecyclerView set
     * by setRecycleView uses a GridLayoutManager.
     */
    fun setDevice(deviceInfo: DeviceInfo) {
        xDevice = deviceInfo
        data.forEachIndexed { index, key ->
            if (key.mac.contentEquals(xDevice.mac)) {
                (recyclerView?.layoutManager as GridLayoutManager).scrollToPositionWithOffset(
                    index,
                    0
                )
                return
            }
        }
    }

    fun setRecycleView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView

    }

    /**
     * Moves the row in memory only. updateKey() must be called afterwards to save the new order.
     */
    fun move(from: Int, to: Int) {
        if (to >= data.size) return
        val k = data.removeAt(from)
        data.add(to, k)
        println()
        data.forEach {
            print("${it.name},")
        }
        println()
        notifyItemMoved(from, to)
    }

    /**
     * Rewrites each row's seq to its current index and saves all rows in one DAO call, so the
     * order survives reloads and new keys continue from the last seq.
     */
    fun updateKey() {
        MMKV.defaultMMKV().putInt("currentDbVersion", dbVersion)
        for (i in data.indices) {
            data[i].seq = i
        }
        keyDao.updateKey(*Array<KeyModel>(data.size) {
            data[it]
        })
    }
}

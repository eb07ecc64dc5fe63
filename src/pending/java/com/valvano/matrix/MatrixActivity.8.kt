package com.valvano.matrix

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.valvano.imms.R
import com.valvano.matrix.adapter.DeviceKeyMangerAdapter
import com.valvano.matrix.adapter.DeviceKvmAdapter
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.db.Rx2Tx
import com.valvano.matrix.db.RxMode
import com.valvano.matrix.test.MyHolder
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.AnimUtil
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.Acount
import com.valvano.video.model.PlayerInfo
import com.valvano.video.udp.UdpSocketClient
import com.tencent.mmkv.MMKV
import java.lang.reflect.Type
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    private val txDeviceArr: MutableList<DeviceInfo> = mutableListOf()
    /**
     * Copy-on-write lets the delayed refresh iterate over a snapshot while devices are added.
     */
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()
    private var account = Acount()
    private val gson = Gson()
    private var density = 0f
    private var windowHeight = 0
    private var windowWidth = 0
    var isStartScan = false
    private var mClickAble = false
    private val luancher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // Shows the edit panel of a device item and marks the item as expanded
    private fun onAdapterItemClick(holder: MyHolder, info: DeviceInfo, state: Ref.BooleanRef) {
        if (!mClickAble) return
        holder.infoC.visibility = View.VISIBLE
        holder.editDeviceView.setDeviceInfo(holder, info, state.element)
        // setDeviceInfo may hide the panel again, so visible is set from the state it leaves
        // behind, 2 when shown and 0 otherwise.
        if (holder.infoC.visibility == View.VISIBLE) {
            info.visible = 2
            return
        }
        info.visible = 0
    }

    fun isManager(): Boolean {
        // An account with no name counts as a manager here. toManagerDevice is stricter and
        // rejects it.
        return account.name.isEmpty() || account.isManager()
    }

    fun getDeviceName(deviceInfo: DeviceInfo): String {
        if (deviceInfo.type == 20 || deviceInfo.type == 10) {
            return deviceInfo.name
        }
        if (deviceInfo.isMatrix && deviceInfo.type == 0) {
            // IDs below 10 are zero-padded. For example, id 7 gives "RX ID:07 (name)" and id 12
            // gives "RX ID:12 (name)".
            if (deviceInfo.deviceId < 10) {
                return "RX ID:0" + deviceInfo.deviceId + " (" + deviceInfo.name + ")"
            } else {
                return "RX ID:" + deviceInfo.deviceId + " (" + deviceInfo.name + ")"
            }
        }
        return deviceInfo.name
    }

    internal val udpClient: UdpSocketClient get() = MultiviewLiveData.get().udpUtil

    /**
     * 获取设备群组
     */
    fun getDeviceId(deviceInfo: DeviceInfo): String {
        // Types 20 and 10 have no group text, so they get an empty string.
        if (deviceInfo.type == 20 || deviceInfo.type == 10) {
            return ""
        }
        if (deviceInfo.isMatrix && deviceInfo.type == 0) {
            val groupId = deviceInfo.groupId
            val deviceName = getTxNameForId(groupId)
            if (deviceInfo.groupId < 10) {
                return getString(R.string.from) + " TX ID:" + "0" + deviceInfo.groupId + " (" + deviceName + ")"
            } else {
                return getString(R.string.from) + " TX ID:" + deviceInfo.groupId + " (" + deviceName + ")"
            }
        }
        return deviceInfo.idStr

    }

    /**
     * Matches are only logged, and both lists are refreshed either way.
     */
    fun txMarchRx() {
        txDeviceArr.forEach { txDeviceInfo ->
            if (!txDeviceInfo.isMatrixTx) return@forEach
            rxDeviceArr.forEach { rxDeviceInfo ->
                if (rxDeviceInfo.groupId == txDeviceInfo.groupId) {
                    val str = "matrix: rx${rxDeviceInfo.deviceId},${rxDeviceInfo.groupId},${txDeviceInfo.groupId} "
                    println(str)
                }
            }
        }
        rxAdapter.notifyDataSetChanged()
        txAdapter.notifyDataSetChanged()
    }

    fun toManagerDevice() {
        // Reads the account from DataCenter, not the account field.
        val acount = DataCenter().acount
        if (acount.name.isEmpty() || !acount.isManager()) {
            Toast.makeText(this, getString(R.string.adminOnly), Toast.LENGTH_SHORT).show()
            return
        }
        val intent = Intent(this, AccountActvity::class.java)
        intent.putExtra("device", true)
        luancher.launch(intent)
    }

    private fun showKeyLockDialog() {
        if (lockDeviceUtil.isShowLockDialog() == 0) {
            val view = View.inflate(this, R.layout.dialog_lock, null)
            val dialog = AlertDialog.Builder(this).setView(view).create()
            // The dialog cannot be cancelled, so confirm is its only exit.
            dialog.setCancelable(false)
            val check = view.findViewById<ImageView>(R.id.check)
            val warn = view.findViewById<TextView>(R.id.warn)
            val warnIv = view.findViewById<View>(R.id.warnIv)
            val root = view.findViewById<View>(R.id.root)
            check.setOnClickListener {
                lockDeviceUtil.islock = !lockDeviceUtil.islock
                if (lockDeviceUtil.islock) {
                    check.setImageResource(R.mipmap.lock_check)
                    warn.animation = null
                    warn.visibility = View.GONE
                    warnIv.visibility = View.GONE
                } else {
                    check.setImageResource(R.color.transparent)
                    warn.visibility = View.VISIBLE
                    warnIv.visibility = View.VISIBLE
                    warn.animation = AnimUtil.shakeAnimation(3)
                }
            }
            view.findViewById<View>(R.id.confirm).setOnClickListener {
                // startScan returns at once while isShowLockDialog() is 0, so the scan starts here
                // only if setAutoLock changes that result.
                lockDeviceUtil.setAutoLock()
                dialog.dismiss()
                startScan()
            }
            showDialog(dialog)
            // Width is 70% of the window and padding is 3%. For example, a 1920 px window gives a
            // 1344 px dialog with 57 px padding.
            val width = windowWidth * 0.7
            val padding = (windowWidth * 0.03).toInt()
            root.setPadding(padding, padding, padding, padding)
            dialog.window?.let { window ->
                val attrs = window.attributes
                attrs.width = width.toInt()
                window.attributes = attrs
                window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    private fun clearAudioStatus() {
        txDeviceArr.forEach { txDeviceInfo ->
            if (txDeviceInfo.onlyAudio() && txDeviceInfo.audioIsPlay == true) {
                txDeviceInfo.audioIsPlay = false
                txAdapter.notifyItem(txDeviceInfo.mac)
            }
        }
        rxDeviceArr.forEach { rxDeviceInfo ->
            if (rxDeviceInfo.onlyAudio() && rxDeviceInfo.audioIsPlay == true) {
                rxDeviceInfo.audioIsPlay = false
                rxAdapter.notifyItem(rxDeviceInfo.mac)
            }
        }
    }

    private fun deviceKeyDialog() {
        val view = View.inflate(this, R.layout.dialog_device_key_manager, null)
        val recyclerView: RecyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val data = mutableListOf<DeviceInfo>()
        txDeviceArr.forEach {
            if (it.highEnd() && it.featVideo()) data.add(it)
        }
        val dialogWidth = 0.7
        val width = (LkConfig.windowWidth * dialogWidth).toInt()
        println("deviceKeyDialog width:$width")
        val sortData: MutableList<DeviceInfo> = mutableListOf()
        // Adds type 0 devices seen in the last 4000 ms that the account may use, sorted by
        // deviceId, after the TX entries and before the rxpro devices.
        deviceControl.deviceMap.values.forEach {
            if (it.type == 0 && System.currentTimeMillis() - it.scanTime <= 4000) {
                if (deviceControl.containsAcount(account, it)) {
                    if (it.highEnd() && it.featVideo()) {
                        sortData.add(it)
                    }
                }
            }
        }
        sortData.sortBy { it.deviceId }
        data.addAll(sortData)
        data.addAll(rxproAdapter.deviceList)
        val deviceKeyMangerAdapter = DeviceKeyMangerAdapter(data, this) { }
        deviceKeyMangerAdapter.setHeight((49 * density).toInt())
        recyclerView.adapter = deviceKeyMangerAdapter

        val dialog = AlertDialog.Builder(this).setView(view).create()
        showDialog(dialog)

        val itemHeight = 50f
        val titleHeight = 130f
        // Height is items × 50 dp plus a 130 dp title, capped at 80% of the window. For example, 6
        // items at density 2 give 860 px, and a 1080 px window caps it at 864, so 860 is kept.
        val dialogHeight = (data.size * itemHeight * density).toInt() + (titleHeight * density).toInt()
        val height = (windowHeight * 0.8).toInt().coerceAtMost(dialogHeight)
        dialog.window?.let {
            val attributes = it.attributes
            attributes.width = width
            attributes.height = height
            it.attributes = attributes
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    private fun kvmDialog() {
        val view = View.inflate(this, R.layout.dialog_kvm, null)
        val recyclerView: RecyclerView = view.findViewById(R.id.recycler)
        recyclerView.layoutManager = LinearLayoutManager(this)
        val data = mutableListOf<DeviceInfo>()
        txDeviceArr.forEach {
            if (it.featImKvm()) {
                data.add(it)
                // The KVM function is requested for each KVM-capable TX as it is added to the
                // list.
                deviceControl.getTxKvmFunction(it)
            }
        }
        val dialogWidth = 0.6
        val width = (LkConfig.windowWidth * dialogWidth).toInt()
        println("kvmDialog width:$width")

        val deviceKvmAdapter = DeviceKvmAdapter(data, this) { }
        deviceKvmAdapter.setHeight((49 * density).toInt())
        recyclerView.adapter = deviceKvmAdapter
        val dialog = AlertDialog.Builder(this).setView(view).create()
        showDialog(dialog)
        val itemHeight = 50f
        val titleHeight = 250f
        // The same sizing rule applies with a 250 dp title.
        val dialogHeight = (data.size * itemHeight * density).toInt() + (titleHeight * density).toInt()
        val height = (windowHeight * 0.8).toInt().coerceAtMost(dialogHeight)
        dialog.window?.let {
            val attributes = it.attributes
            attributes.width = width
            attributes.height = height
            it.attributes = attributes
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    fun modeDialog(rxMode: RxMode?, uid: Int) {
        val view = View.inflate(this, R.layout.dialog_edit, null)
        val editText = view.findViewById<EditText>(R.id.et)
        if (rxMode != null) {
            editText.setText(rxMode.groupName)
        }
        // The uid is cut to its last seven digits, so the stored group uid is always below
        // 10000000 before any rxpro offset.
        val myuid = uid % 10000000
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.confirm).setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            val name = editText.text.toString().trim()
            if (name.isEmpty()) {
                Toast.makeText(this, getString(R.string.NameIsEmpty), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (binding.rxproView.visibility == View.VISIBLE) {
                val rx2Tx = Rx2Tx()
                rx2Tx.groupName = name
                rx2Tx.groupUid = myuid + 1
                // Rxpro layouts get 10000000 added, which keeps their uids in a range apart from
                // per-RX group uids. For example, uid 12345678 gives 2345679 here, and 12345679
                // for rxpro.
                rx2Tx.groupUid += 10000000
                val plyainfos = binding.rxproView.plyainfos
                val rxProWidth = binding.rxproView.rxProWidth
                val rxProHeight = binding.rxproView.rxProHeight
                // For rxpro entries, txId and rxId carry the view's width and height, not device
                // IDs.
                rx2Tx.txId = rxProWidth
                rx2Tx.rxId = rxProHeight
                val json = gson.toJson(plyainfos)
                // The layout JSON is stored in MMKV under the group uid as a string, which is the
                // key that links it to the saved Rx2Tx.
                MMKV.defaultMMKV().putString(rx2Tx.groupUid.toString(), json)
                keyDao.setRx2Tx(listOf(rx2Tx))
            } else {
                // One Rx2Tx is written per RX, all sharing the same name and uid, so the whole
                // current routing is saved as one group.
                val list = ArrayList<Rx2Tx>(rxDeviceArr.size)
                for (rxIndex in 0 until rxDeviceArr.size) {
                    val rxDeviceInfo = rxDeviceArr[rxIndex]
                    val rx2Tx = Rx2Tx()
                    rx2Tx.rxId = rxDeviceInfo.deviceId
                    rx2Tx.txId = rxDeviceInfo.groupId
                    rx2Tx.rxMac = rxDeviceInfo.mac
                    rx2Tx.groupName = name
                    rx2Tx.groupUid = myuid + 1
                    list.add(rx2Tx)
                }
                keyDao.setRx2Tx(list)
            }
            Toast.makeText(this, getString(R.string.SaveSuccess), Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.cancel).setOnClickListener {
            if (!mClickAble) return@setOnClickListener
            dialog.dismiss()
        }
        val title = view.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.SaveConnectionTilte)
        showDialog(dialog);
        dialog.window?.let {
            val attributes = it.attributes
            attributes.width = (437 * density).toInt()
            it.attributes = attributes
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    var a = false

    private fun startScan() {
        if (lockDeviceUtil.isShowLockDialog() == 0) return
        // The flag allows one scan per activity, since nothing in this class resets it.
        if (isStartScan) {
            return
        }
        isStartScan = true
        deviceControl.scan {
            // Scan results are handed to the UI thread because addDevice changes adapter data.
            runOnUiThread {
                addDevice(it)
            }
        }
        binding.root.postDelayed({
            rxDeviceArr.forEach { rxDeviceInfo ->
                txDeviceArr.forEach { txDeviceInfo ->
                    if (txDeviceInfo.groupId == rxDeviceInfo.groupId) {
                    }
                }
            }
            rxAdapter.notifyDataSetChanged()
        }, 2000)
        MultiviewLiveData.get().startScan()
    }

    private lateinit var rxproAdapter: RxProAdapter
    var seekBarTouch = false

    private fun setRxproInfos(data: String, isSend: Boolean, rxProWidth: Int = 0, rxProHeight: Int = 0) {
        val typeToken: Type = object : TypeToken<ArrayList<PlayerInfo>>() {}.type
        val infos = gson.fromJson<List<PlayerInfo>>(data, typeToken)
        println("setRxproInfos")
        // data must hold at least one entry, because infos[0] is read without a check.
        val str = "isMagnetic setRxproInfos ${infos[0].count}"
        println(str)
        // A count of 0 falls back to a span count of 1.
        if (infos[0].count != 0) {
            binding.rxproView.setSpanCount(infos[0].count)
        } else {
            binding.rxproView.setSpanCount(1)
        }
        setLayoutSelect()
        // Rescaling happens only when both incoming sizes are nonzero and both differ from the
        // view's current size.
        if (rxProWidth != 0 && rxProWidth != binding.rxproView.rxProWidth
            && rxProHeight != 0 && rxProHeight != binding.rxproView.rxProHeight
        ) {
            // The ratio is an integer quotient of the widths, and the same factor scales x, y,
            // width and height. For example, 1920 over 960 gives 2, so x 100 becomes 200.
            val ratio = binding.rxproView.rxProWidth / rxProWidth
            infos.forEach {
                it.x *=ratio
                it.y *=ratio
                it.width *=ratio
                it.height *=ratio
            }
        }
        binding.rxproView.setInfos(infos, txDeviceArr)
        if (isSend) {
            // Nothing is sent unless the view has a device with a mac string.
            val macStr = binding.rxproView.deviceInfo?.macStr
            if (macStr != null) {
                MultiviewLiveData.setInfos(binding.rxproView.plyainfos, macStr)
            }
        }
    }
}

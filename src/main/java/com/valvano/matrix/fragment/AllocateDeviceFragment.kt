/*
 * Lists the video devices an account may be given and lets the user tick which of them the account
 * should manage, then pushes the changes to the devices. When the view is created, initView
 * filters the devices from DeviceControl and the NVRs from LkCommand into a TX list and an RX
 * list, sorts them, and records which devices already belong to the account in two MAC sets. The
 * adapters and the select-all button edit only the working set; the first set stays as the
 * starting snapshot. Save runs setDeviceAccount for every listed device on a coroutine, and each
 * device whose membership differs between the two sets gets an assign or release command.
 */
package com.valvano.matrix.fragment

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.imms.databinding.FragmentMatrixBinding
import com.valvano.matrix.AccountActvity
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.ui.ScalePlayerView
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class AllocateDeviceFragment : Fragment() {

    /**
     * Loaded in onCreate; setDevicePwd and setRxProPwd apply each device change once per entry in
     * this list.
     */
    lateinit var accounts: List<Acount>
    private lateinit var binding: FragmentMatrixBinding
    var isManager = false
    private var isNewAccount = false
    /**
     * Mirrors the select-all button label: true means the button currently offers to unselect.
     */
    var isSelectAll = false
    private var name: String? = ""
    private var pwd: String? = ""
    private var admin = ""
    private var adminPwd = ""
    /**
     * Bundle keys shared by newInstance and onCreate, so both must use the same constants.
     */
    private val ARG_PARAM1 = "1"
    private val ARG_PARAM2 = "2"
    private val ARG_PARAM3 = "3"
    private val ARG_PARAM4 = "4"
    private val ARG_PARAM5 = "5"
    var txDeviceArr: MutableList<DeviceInfo> = arrayListOf()
    var rxDeviceArr: MutableList<DeviceInfo> = arrayListOf()
    /**
     * Membership at load time, filled only in initView; setDeviceAccount compares against it so
     * that unchanged devices get no command.
     */
    var deviceMacSet0: MutableSet<ByteArray> = mutableSetOf()
    /**
     * Current selection, changed by the checkboxes, the select-all button and the reminder dialog.
     */
    var deviceMacSet: MutableSet<ByteArray> = mutableSetOf()
    /**
     * Replaced by DataCenter().acount in onCreate only when arguments exist; otherwise this
     * default object drives the accounts lookup and isMatch.
     */
    var acount: Acount = Acount()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The first four strings are force-unwrapped, so a bundle missing any of them throws;
        // newInstance always writes all five.
        arguments?.let { bundle ->
            name = bundle.getString(ARG_PARAM1)!!
            pwd = bundle.getString(ARG_PARAM2)!!
            admin = bundle.getString(ARG_PARAM3)!!
            adminPwd = bundle.getString(ARG_PARAM4)!!
            isNewAccount = bundle.getBoolean(ARG_PARAM5)
            acount = DataCenter().acount
        }

        accounts =
            DataCenter().getAccounts(acount.admin, acount.adminPwd, requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = FragmentMatrixBinding.inflate(inflater)
        initView()
        if (isNewAccount){
            messageDialog(getString(R.string.Warmreminder),
                getString(R.string.WarmDevice))
        }
        return binding.root
    }

    /**
     * Fills both lists, seeds the selection, then wires the adapters and buttons, so it must run
     * before any adapter binds.
     */
    private fun initView() {
        var i = 0
        DeviceControl.get().deviceMap.values.forEach {
            println("device: ${it.name},crc:${it.crc},managerName:${it.managerName}")
            // A device is offered when it has no manager, or its crc equals LkConfig.crc, or its
            // crc is zero, and previewIsShort() is false. Type 1 goes to the TX list, type 20 is
            // skipped, and everything else goes to the RX list.
            if ((it.managerName.isEmpty() || it.crc == LkConfig.crc || it.crc==0) && !it.previewIsShort()) {
                if (it.type == 1){
                    txDeviceArr.add(it)
                }else if (it.type != 20) {
                    println("device: ${it.name},crc:${it.crc}")

                    // at most five devices of type 10 are listed
                    if (it.type == 10) {
                        // The sixth and later type-10 devices are skipped: once i reaches 5,
                        // return@forEach moves on to the next device without adding it.
                        if (i == 5) {
                            return@forEach
                        }
                        i++
                    }
                    rxDeviceArr.add(it)
                }
            }
        }
        // NVRs pass the same manager and crc test but no preview check, and they always join the
        // RX list.
        LkCommand.getNvrs().forEach {
            if (it.managerName.isEmpty() || it.crc == LkConfig.crc || it.crc==0) {
                println("device: ${it.name},crc:${it.crc}")
                rxDeviceArr.add(it)
            }
        }
        if (txDeviceArr.size > 1) {
            txDeviceArr.sortWith(compareBy { it.groupId })
        }

        // RX entries are ordered by compare0() first and by deviceId within equal results.
        rxDeviceArr.sortWith(compareBy({ it.compare0() }, { it.deviceId }))

        // Devices already managed under this account's name and password start ticked in both
        // sets, so saving without edits sends nothing.
        txDeviceArr.forEach {
            if (isMatch(it)) {
                deviceMacSet.add(it.mac)
                deviceMacSet0.add(it.mac)
            }
        }
        rxDeviceArr.forEach {
            if (isMatch(it)) {
                deviceMacSet.add(it.mac)
                deviceMacSet0.add(it.mac)
            }
        }

        binding.recycler.layoutManager = GridLayoutManager(requireContext(), 3)
        binding.recycler.adapter = RxAdapter(requireContext())
        binding.txRecycler.layoutManager = LinearLayoutManager(requireContext())
        binding.txRecycler.adapter = TxAdapter(requireContext())
        // The save button gets a listener only when at least one device is listed.
        if (rxDeviceArr.isNotEmpty() || txDeviceArr.isNotEmpty()) {
            binding.save.setOnClickListener {
                // Device commands run off the main thread; the toast and finish are posted back to
                // the UI thread afterwards, and the cast assumes the host is AccountActvity.
                GlobalScope.launch() {
                    val control = DeviceControl.get()
                    txDeviceArr.forEach {
                        setDeviceAccount(it, control)
                    }
                    rxDeviceArr.forEach {
                        setDeviceAccount(it, control)
                    }
                    activity?.runOnUiThread {
                        Toast.makeText(
                            activity, getString(R.string.SetSuccess), Toast.LENGTH_SHORT
                        ).show()
                        (activity as AccountActvity).finish()
                    }
                }
            }
        }

        // Selecting all adds every listed MAC, while unselecting empties the whole working set;
        // the baseline set is never touched, so save still sees each difference.
        binding.selectAll.setOnClickListener {
            if (!isSelectAll) {
                txDeviceArr.forEach {
                    deviceMacSet.add(it.mac)
                }
                rxDeviceArr.forEach {
                    deviceMacSet.add(it.mac)
                }
            } else {
                deviceMacSet.clear()
            }
            isSelectAll = !isSelectAll
            binding.selectAll.text =
                getString(if (isSelectAll) R.string.UnselectALL else R.string.SelectALL)
            (binding.recycler.adapter as RxAdapter).notifyDataSetChanged()
            (binding.txRecycler.adapter as TxAdapter).notifyDataSetChanged()
        }

        // If the preselected devices cover the whole list, the button starts in unselect mode; for
        // example, 2 TX and 3 RX that all match give 5 == 5.
        if (deviceMacSet.size == txDeviceArr.size + rxDeviceArr.size) {
            isSelectAll = true
            binding.selectAll.text = getString(R.string.UnselectALL)
        }
    }
    /**
     * Shown for a new account. Confirming ticks only devices whose sysName is empty, yet it still
     * switches the button to unselect mode even when some devices were left unticked.
     */
    private fun messageDialog(title: String, message:String) {
        val contentView = View.inflate(requireContext(), R.layout.dialog_message2, null)
        val titleTv = contentView.findViewById<TextView>(R.id.title)
        val messageTv = contentView.findViewById<TextView>(R.id.message)
        titleTv.text = title
        messageTv.text = message

        val dialog = AlertDialog.Builder(requireContext())
            .setView(contentView).create()

        contentView.findViewById<View>(R.id.confirm).setOnClickListener {
            dialog.dismiss()
            isSelectAll = true
            binding.selectAll.text = getString(R.string.UnselectALL)
            txDeviceArr.forEach {
                if (it.sysName.isEmpty()){
                    deviceMacSet.add(it.mac)
                }
            }
            rxDeviceArr.forEach {
                if (it.sysName.isEmpty()){
                    deviceMacSet.add(it.mac)
                }
            }
            (binding.recycler.adapter as RxAdapter).notifyDataSetChanged()
            (binding.txRecycler.adapter as TxAdapter).notifyDataSetChanged()
        }

        // The width of 600 is scaled by screen density, so density 2.0 gives 1200 pixels; the
        // window attributes are changed after show().
        val density = resources.displayMetrics.density

        dialog.show()
        dialog.window?.let { window ->
            val attributes = window.attributes.apply {
                width = (600 * density).toInt()
            }
            window.attributes = attributes
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

    }

    /**
     * Acts only when the device's MAC membership differs between the working and baseline sets:
     * added means assign the device to the account, removed means release it.
     */
    private fun setDeviceAccount(device: DeviceInfo, deviceControl: DeviceControl) {
        if (deviceMacSet.contains(device.mac) != deviceMacSet0.contains(device.mac)) {
            // Captured before the manager password is overwritten below, because setManagerPwd
            // needs the previous value.
            val managerPwd = device.managerPwd
            if (deviceMacSet.contains(device.mac)) {
                // 设备密码改了 CRC要改变
                Log.e("Allocate", "setDeviceAccount :${device.name},${device.macStr}")
                // The local copy takes the name and password from the arguments and the account's
                // crc, and the admin pair becomes its manager.
                device.setNamePwd(name!!, pwd!!, acount.crc)
                device.managerName = admin
                device.managerPwd = adminPwd
                device.crc = acount.crc
                // RxPro devices update the cached DeviceControl copy and the per-account multiview
                // counts, NVRs go through LkCommand with the result ignored, and all other devices
                // get a manager-password command followed by per-account passwords.
                if (device.isRxPro) {
                    GlobalScope.launch {
                        setDeviceName(device, DeviceControl.get())
                    }
                    setRxProPwd(device.mac)
                } else if (device.isNvr) {
                    LkCommand.setManager(device, acount.admin, acount.pwd, acount.crc){ _, _, _ ->

                    }
                } else {
                    deviceControl.setManagerPwd(device.mac, acount.crc, acount.admin, acount.pwd, managerPwd)
                    setDevicePwd(device.mac)
                }
            } else {
                // A device is released only if its manager is this account's admin; release clears
                // the name, password and manager fields and resets crc to zero.
                if (device.managerName == acount.admin) {
                    device.managerName = ""
                    device.managerPwd = ""
                    device.crc = 0
                    device.setNamePwd("", "")
                    if (device.isRxPro) {
                        GlobalScope.launch {
                            setRxProPwd(device.mac, true)
                        }
                    } else if (device.isNvr) {
                        LkCommand.setManager(device, "", "", 0){ _, _, _ ->

                        }
                    }else {
                        deviceControl.setManagerPwd(device.mac, 0, "", "", managerPwd)
                        setDevicePwd(device.mac, true)
                    }
                }
            }
        }
    }

    /**
     * For every loaded account, adds or deletes that account's name and password on the device
     * with this MAC.
     */
    fun setDevicePwd(mac: ByteArray, isDelete: Boolean = false) {
        val control = DeviceControl.get()
        accounts.forEach {
            if (isDelete) {
                control.deleteDevicePwd(mac, it.name, it.pwd)
            } else {
                control.addDevicePwd(mac, it.name, it.pwd)
            }
        }
    }

    fun setRxProPwd(mac: ByteArray, isDelete: Boolean = false) {
        val control = DeviceControl.get()
        // contentToString gives a bracketed list of the byte values, and MultiviewLiveData uses it
        // as the device key for each account's count.
        val key = mac.contentToString()
        accounts.forEach {
            if (isDelete) {
                MultiviewLiveData.delDeviceCount(it, key)
            } else {
                MultiviewLiveData.addDeviceCount(it, key)
            }
        }

    }
    /**
     * Copies the name, password and manager fields onto the first cached entry with the same
     * macStr: rxList is searched for type 0, txList for type 1, and other types change nothing.
     */
    fun setDeviceName(device: DeviceInfo, deviceControl: DeviceControl) {
        if (device.type == 0) {
            deviceControl.rxList.forEach {
                if (it.macStr == device.macStr) {
                    it.setNamePwd(device.sysName, device.sysPwd)
                    it.managerName = device.managerName
                    it.managerPwd = device.managerPwd
                    return@setDeviceName
                }
            }
        } else if (device.type == 1) {
            deviceControl.txList.forEach {
                if (it.macStr == device.macStr) {
                    it.setNamePwd(device.sysName, device.sysPwd)
                    it.managerName = device.managerName
                    it.managerPwd = device.managerPwd
                    return@setDeviceName
                }
            }
        }
    }

    companion object {

        /**
         * The flag becomes isNewAccount, which decides whether the reminder dialog opens.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String, admin: String, adminPwd: String, flag: Boolean = false) =
            AllocateDeviceFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                    putString(ARG_PARAM3, admin)
                    putString(ARG_PARAM4, adminPwd)
                    putBoolean(ARG_PARAM5, flag)
                }
            }
    }

    /**
     * A device with an empty manager name never matches; otherwise both the manager name and the
     * manager password must equal the account's name and password.
     */
    private fun isMatch(device: DeviceInfo): Boolean {
        return device.managerName.isNotEmpty()
                && device.managerName == acount.name
                && device.managerPwd == acount.pwd
    }

    /**
     * For example, a matrix RX with deviceId 7 and groupId 3 gives "RX ID:07 (name)", a newline,
     * then the localized "from" text followed by "TX ID:03(tx name)". Non-matrix devices start
     * with the newline, and type-10 or control-only devices show just their name.
     */
    fun getDeviceName(deviceInfo: DeviceInfo): String {
        var item = ""
        if (deviceInfo.type != 10 && !deviceInfo.onlyControl()) {
            if (deviceInfo.isMatrix && deviceInfo.type == 0) {
                if (deviceInfo.deviceId<10) {
                    item +=
                        "RX ID:0${deviceInfo.deviceId} (${deviceInfo.name})"
                }else{
                    item +=
                        "RX ID:${deviceInfo.deviceId} (${deviceInfo.name})"
                }
            }
            item +="\n"
            if (deviceInfo.groupId<10) {
                item +="${requireContext().getString(R.string.from)} TX ID:0${deviceInfo.groupId}" +
                        "(${getTxNameForId(deviceInfo.groupId)})"
            }else{
                item +=
                    "${requireContext().getString(R.string.from)} TX ID:${deviceInfo.groupId}" +
                            "(${getTxNameForId(deviceInfo.groupId)})"
            }
        } else {
            item = deviceInfo.name
        }
       return  item
    }

    /**
     * Returns the name of the first matrix TX in the list with this group id, or an empty string
     * when none matches.
     */
    fun getTxNameForId( groupId: Int): String {
        txDeviceArr.forEach {
            if (it.isMatrixTx && it.groupId == groupId) {
                return it.name
            }
        }
        return ""
    }


    /**
     * Holds the views of one item_device_info row; both adapters share it.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val surfaceView: ScalePlayerView = itemView.findViewById(R.id.surfaceView)
        val info: TextView = itemView.findViewById(R.id.info)
        val note: TextView = itemView.findViewById(R.id.note)
        val cb: CheckBox = itemView.findViewById(R.id.cb)
    }

    /**
     * Inner so that it can read rxDeviceArr and deviceMacSet directly; it shows one row per RX
     * entry.
     */
    inner class RxAdapter(val context: Context) : RecyclerView.Adapter<MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_device_info, parent, false)
            return MyHolder(itemView)
        }
        override fun getItemCount(): Int {
            return rxDeviceArr.size
        }

        override fun onBindViewHolder(holder: MyHolder, @SuppressLint("RecyclerView") position: Int) {
            val deviceInfo = rxDeviceArr[position]
            Log.e("adapter", "add image view${holder.layoutPosition}")
            if (position >= rxDeviceArr.size) {
                holder.info.visibility = View.INVISIBLE
                holder.surfaceView.visibility = View.INVISIBLE
            } else {
                holder.info.visibility = View.VISIBLE
                holder.surfaceView.visibility = View.VISIBLE
                holder.info.text = getDeviceName(deviceInfo)
                // The checkbox state is reset from the set on every bind, and the listener is
                // replaced so that a recycled row updates the entry it now shows.
                holder.cb.isChecked = deviceMacSet.contains(deviceInfo.mac)
                holder.cb.setOnClickListener {
                    if (holder.cb.isChecked) {
                        deviceMacSet.add(deviceInfo.mac)
                    } else {
                        deviceMacSet.remove(deviceInfo.mac)
                    }
                }
                holder.note.text = requireContext().getString(R.string.user) + deviceInfo.managerName
            }
        }
    }
    /**
     * TX rows show idStr and the name, and a checkbox bound to the same working set as the RX
     * rows.
     */
    inner class TxAdapter(val context: Context) : RecyclerView.Adapter<MyHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val itemView =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_device_info, parent, false)
            return MyHolder(itemView)
        }

        override fun getItemCount(): Int {
            return txDeviceArr.size
        }

        override fun onBindViewHolder(holder: MyHolder,  position: Int) {
            val deviceInfo = txDeviceArr[position]
            holder.info.text = deviceInfo.idStr + "(${deviceInfo.name})"
            holder.cb.isChecked = deviceMacSet.contains(deviceInfo.mac)
            holder.cb.setOnClickListener {
                if (holder.cb.isChecked) {
                    deviceMacSet.add(deviceInfo.mac)
                } else {
                    deviceMacSet.remove(deviceInfo.mac)
                }
            }
            // Unlike the RX rows, the prefix here is a fixed string rather than the user resource.
            holder.note.text = "user:" + deviceInfo.managerName

        }
    }
}

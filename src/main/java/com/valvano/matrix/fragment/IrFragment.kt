package com.valvano.matrix.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.valvano.imms.R
import com.valvano.matrix.adapter.IrDeviceAdapter
import com.valvano.matrix.adapter.KeyAdapter
import com.valvano.matrix.adapter.KeyProAdapter
import com.valvano.matrix.adapter.RemoteDeviceAdapter
import com.valvano.matrix.db.AppDb
import com.valvano.matrix.db.KeyDao
import com.valvano.matrix.db.KeyModel
import com.valvano.matrix.livedata.IrLiveData
import com.valvano.matrix.model.getDeviceId
import com.valvano.matrix.util.DbSyncUtil
import com.valvano.matrix.util.PreviewHelper
import com.tencent.mmkv.MMKV
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * The device manager: the units that can send keys (IR, serial, GPIO), the remotes of the selected
 * unit, the key profiles and the keys of every listed unit, grouped under one title row per unit
 * as KeyAdapter keeps them. MatrixActivity and IrActivity host it; the host hands found and lost
 * units in through addDevice and removeDevice, and refresh reloads the keys after a database sync.
 */
class IrFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private var visibleHelper: PreviewHelper? = null
    private val deviceControl = DeviceControl.get()
    private val deviceList = mutableListOf<DeviceInfo>()
    private val keys = mutableListOf<KeyModel>()
    private lateinit var keyDao: KeyDao
    private lateinit var deviceRv: RecyclerView
    private lateinit var keyRv: RecyclerView
    private lateinit var deviceAdapter: IrDeviceAdapter
    private lateinit var remoteAdapter: RemoteDeviceAdapter
    lateinit var keyAdapter: KeyAdapter
    private lateinit var keyProAdapter: KeyProAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_ir, container, false)
        val activity = requireActivity()
        keyDao = AppDb.getKeyDao(activity)
        // Units already found by the host's scan; later ones arrive through addDevice.
        deviceList.clear()
        (deviceControl.txList + deviceControl.rxList).forEach {
            if (isControlDevice(it) && deviceList.none { d -> d.mac.contentEquals(it.mac) }) {
                deviceList.add(it)
            }
        }
        deviceList.sortWith(compareBy<DeviceInfo> { it.type }.thenBy { it.deviceId })

        deviceRv = view.findViewById(R.id.deviceRv)
        deviceRv.layoutManager = LinearLayoutManager(activity)
        deviceAdapter = IrDeviceAdapter(deviceList) { index -> selectDevice(deviceList[index]) }
        deviceRv.adapter = deviceAdapter
        deviceRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) showPreviews()
            }
        })

        remoteAdapter = RemoteDeviceAdapter(mutableListOf(), activity) { remote ->
            keyAdapter.remoteId = remote?.uid ?: -1
        }
        // A removed remote's keys are gone from the database: the grid drops them at once.
        remoteAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = refresh()
        })
        view.findViewById<RecyclerView>(R.id.remoteRv).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = remoteAdapter
        }
        view.findViewById<View>(R.id.addRemote).setOnClickListener {
            if (remoteAdapter.mac.isNotEmpty()) remoteAdapter.deviceDialog()
        }

        keyRv = view.findViewById(R.id.keyRv)
        val grid = GridLayoutManager(activity, SPAN)
        // A unit's title row (cmdType 100) takes the whole line.
        grid.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int = if (keys[position].cmdType == 100) SPAN else 1
        }
        keyRv.layoutManager = grid
        keyAdapter = KeyAdapter(keys, activity, deviceControl)
        // The key changes of this visit make one new database version, exported for the other
        // controllers when the manager is left (DbSyncUtil.checkDbVersion).
        keyAdapter.dbVersion = MMKV.defaultMMKV().getInt(DbSyncUtil.currentDbVersion, 0) + 1
        keyAdapter.setRecycleView(keyRv)
        keyRv.adapter = keyAdapter
        view.findViewById<View>(R.id.addKey).setOnClickListener { keyAdapter.keyDialog() }

        // In edit mode a profile's keys are ticked in the key grid; leaving it shows plain keys.
        keyProAdapter = KeyProAdapter(activity, deviceControl) { index ->
            keyAdapter.setKeyPro(keyProAdapter.keyProWithItems.getOrNull(index))
        }
        view.findViewById<RecyclerView>(R.id.keyProRv).apply {
            layoutManager = LinearLayoutManager(activity)
            adapter = keyProAdapter
        }
        view.findViewById<View>(R.id.keyProEdit).setOnClickListener {
            keyProAdapter.setEditmode(!keyProAdapter.editMode)
            if (!keyProAdapter.editMode) keyAdapter.setKeyPro(null)
        }
        view.findViewById<View>(R.id.addKeyPro).setOnClickListener { keyProAdapter.keyDialog() }

        refresh()
        deviceList.firstOrNull()?.let { selectDevice(it) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // IR learned through a multiview unit arrives here and goes to the open add-key dialog.
        IrLiveData.get().observe(viewLifecycleOwner, keyAdapter.irObserver)
    }

    /**
     * Reloads the keys of the listed units from the database, each unit's keys after its title row.
     */
    fun refresh() {
        if (!this::keyAdapter.isInitialized) return
        val all = mutableListOf<KeyModel>()
        deviceList.forEach { all.addAll(keysOf(it)) }
        keyAdapter.setData(all)
    }

    fun addDevice(deviceInfo: DeviceInfo) {
        if (!this::deviceAdapter.isInitialized || !isControlDevice(deviceInfo)) return
        if (deviceList.any { it.mac.contentEquals(deviceInfo.mac) }) return
        deviceList.add(deviceInfo)
        deviceList.sortWith(compareBy<DeviceInfo> { it.type }.thenBy { it.deviceId })
        deviceAdapter.notifyDataSetChanged()
        refresh()
        if (deviceList.size == 1) selectDevice(deviceInfo)
    }

    fun removeDevice(deviceInfo: DeviceInfo) {
        if (!this::deviceAdapter.isInitialized) return
        val index = deviceList.indexOfFirst { it.mac.contentEquals(deviceInfo.mac) }
        if (index < 0) return
        deviceList.removeAt(index)
        deviceAdapter.notifyItemRemoved(index)
        keyAdapter.removeDevice(deviceInfo, index)
    }

    fun setVisibleHelper(helper: PreviewHelper?) {
        visibleHelper = helper
    }

    private fun keysOf(device: DeviceInfo): List<KeyModel> {
        val ls = keyDao.getAllKeysForMac(device.mac)
        if (ls.isEmpty()) return ls
        val title = KeyModel(device.getDeviceId() + " (${device.name})", byteArrayOf(), 0, 0, device.deviceId, "0", 100, mac = device.mac)
        return listOf(title) + ls
    }

    private fun selectDevice(device: DeviceInfo) {
        keyAdapter.setDevice(device)
        keyProAdapter.setDevice(device)
        remoteAdapter.mac = device.mac
        remoteAdapter.deviceList.clear()
        remoteAdapter.selectPosition = 0
        remoteAdapter.setData(keyDao.getAllRemote(device.mac))
        // the unit's keys go under its first remote, not under one of the unit shown before
        keyAdapter.remoteId = remoteAdapter.getSelected()?.uid ?: -1
    }

    /** Previews of the video units in view are kept open while the list shows them. */
    private fun showPreviews() {
        val lm = deviceRv.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val last = lm.findLastVisibleItemPosition()
        val visible = mutableSetOf<Int>()
        if (first >= 0 && last < deviceList.size && first <= last) {
            for (i in first..last) {
                if (deviceList[i].featVideo()) visible.add(deviceList[i].groupId)
            }
        }
        visibleHelper?.setTempDevices(visible)
    }

    override fun onResume() {
        super.onResume()
        deviceRv.post { showPreviews() }
    }

    override fun onPause() {
        super.onPause()
        visibleHelper?.setTempDevices(mutableSetOf())
    }

    private fun isControlDevice(device: DeviceInfo): Boolean {
        return (device.featIrin() && device.featIrout()) || device.feat232() || device.feat485() ||
                device.featIO() || device.feat422()
    }

    companion object {
        private const val SPAN = 6

        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            IrFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}

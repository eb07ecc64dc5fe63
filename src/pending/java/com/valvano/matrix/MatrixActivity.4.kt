package com.valvano.matrix

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jakewharton.processphoenix.ProcessPhoenix
import com.valvano.imms.R
import com.valvano.matrix.adapter.CloumAdapter
import com.valvano.matrix.adapter.ModeAdapter
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.db.RxMode
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.DbSyncUtil
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.matrix.util.PreviewHelper
import com.valvano.nvr.DiskModel
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import com.valvano.video.model.PlayerInfo
import com.tencent.mmkv.MMKV
import java.util.concurrent.CopyOnWriteArrayList

class MatrixActivity : AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    private lateinit var dataReceiverUdp: DataReceiverUdp

    private val txDeviceArr = mutableListOf<DeviceInfo>()

    /**
     * Copy-on-write lets loops such as the one in modePop iterate a snapshot without throwing if
     * the list changes meanwhile.
     */
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()
    private val rxMultiviewArr = mutableListOf<DeviceInfo>()
    private val viewArr = mutableListOf<View>()
    private lateinit var rxproAdapter: RxProAdapter
    private lateinit var nvrAdapter: NvrAdapter

    private val gson = Gson()
    var account: Acount = Acount()
    private var stopTime: Long = 0
    var dbSyncUtil= DbSyncUtil()
    private val previewHelper = PreviewHelper()

    private var mClickAble = false

    private var density=0f
    private var firstResume=false
    private var resumed=false

    private var multiviewMax = 0

    private var isNvrSelected=false

    private fun cloumPop(view: TextView, root: View) {
        val layout = View.inflate(this, R.layout.layout_colum, null)
        // Converts 70 dp to pixels, rounding to the nearest pixel. At density 1.5 this gives
        // 105.5, which truncates to 105.
        val popupWindow = PopupWindow(layout, (70 * density + 0.5).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val recycler = layout.findViewById<RecyclerView>(R.id.recycler)
        recycler.adapter = CloumAdapter {
            view.text = it.toString()
            popupWindow.dismiss()
        }
        recycler.layoutManager = LinearLayoutManager(this)
        popupWindow.isOutsideTouchable = true
        popupWindow.showAsDropDown(root, 0, 0)
        popupWindow.setOnDismissListener {

        }
    }

    private fun modePop() {
        val layout = View.inflate(this, R.layout.layout_mode, null)
        // Unlike the column popup, this width is truncated without rounding, e.g. 250 * 1.5 = 375
        // px.
        val popupWindow = PopupWindow(layout, (250 * density).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        val data = keyDao.rxMode
        var rxUid = 0
        var multiviewUid = 0
        if (data.size > 0) {
            val rxMode = RxMode()
            rxMode.type=100
            rxMode.groupName="RX"
            // A type-100 header row is inserted at the front. rxUid is still read from the last
            // element, which is the last RX mode.
            data.add(0, rxMode)
            rxUid = data[data.size - 1].groupUid
        }

        val data2 = keyDao.multiviweMode
        if(data2.size>0){
            val rxMode = RxMode()
            rxMode.type=100
            rxMode.groupName="RX-Multiview"
            // The "RX-Multiview" header is appended even when there are no RX modes.
            data.add(rxMode)
            data.addAll(data2)
            // After appending, the last element is the last multiview mode. If data2 is empty,
            // multiviewUid stays 0.
            multiviewUid=data[data.size - 1].groupUid
        }

        layout.findViewById<TextView>(R.id.save).setOnClickListener {
            // Taps are ignored until mClickAble is set.
            if (!this@MatrixActivity.mClickAble) {
                return@setOnClickListener
            }
            if (rxDeviceArr.isEmpty() && binding.rxproView.visibility == View.GONE) {
                Toast.makeText(this, getString(R.string.notFoundDevice), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            } else {
                if(binding.rxproView.visibility == View.VISIBLE){
                    // Save passes the last uid of the section currently on screen. If that section
                    // has no modes, it passes 0.
                    modeDialog(null, multiviewUid)
                }else{
                    modeDialog(null, rxUid)
                }
                popupWindow.dismiss()
            }
        }
        val recycler = layout.findViewById<RecyclerView>(R.id.recycler)
        recycler.adapter = ModeAdapter(data, this) {
            // Ids above 10000000 belong to RX-Multiview modes
            if(it>10000000){
                if(binding.rxproView.visibility != View.VISIBLE){
                    Toast.makeText(this, "Please select RX-Multiview first.", Toast.LENGTH_SHORT).show()
                    return@ModeAdapter
                }else{
                    val rxProInfo = keyDao.getRxpro(it)
                    // Saved multiview layouts are stored in MMKV as JSON, keyed by the mode id as
                    // a string. With no stored entry nothing is applied, but the popup still
                    // closes.
                    val data = MMKV.defaultMMKV().getString(it.toString(), null)
                    if (data != null) {
                        val typeToken = object : TypeToken<List<PlayerInfo>>() {}
                        val itemList = gson.fromJson<List<PlayerInfo>>(data, typeToken.type)
                        // Entries with gruopId >= 0 count as occupied windows. For example, a
                        // saved mode with 9 assigned windows is rejected when multiviewMax is 4.
                        val maxSize = itemList.count { it.gruopId >= 0 }
                        if (maxSize > multiviewMax) {
                            Toast.makeText(this, "Unsupported Mode", Toast.LENGTH_SHORT).show()
                            return@ModeAdapter
                        } else {
                            setRxproInfos(data, true, rxProInfo.txId, rxProInfo.rxId)
                        }
                    }
                }

            }else{
                val rx2Tx = keyDao.getRx2Tx(it)
                // Each RX device takes the first mapping entry that matches its MAC and points to
                // a different TX. Devices already on that TX are left untouched.
                for (deviceInfo in rxDeviceArr) {
                    for (rx2TxBean in rx2Tx) {
                        if (deviceInfo.mac.contentEquals(rx2TxBean.rxMac) && deviceInfo.groupId != rx2TxBean.txId) {
                            // Audio is stopped before groupId is reassigned below, because
                            // stopAudio is keyed by the old group id.
                            if (deviceInfo.audioIsPlay) {
                                deviceInfo.audioIsPlay = false
                                PlayerLiveData.get().stopAudio(deviceInfo.groupId)
                            }
                            for (device in txDeviceArr) {
                                if (device.groupId == rx2TxBean.txId) {
                                    deviceInfo.groupIp = device.groupId
                                    break
                                }
                            }
                            if(deviceInfo.groupId!=rx2TxBean.txId){
                                deviceInfo.player=null
                                DeviceControl.get().setGroupIp(rx2TxBean.txId,deviceInfo){  }
                            }
                            deviceInfo.groupId=rx2TxBean.txId
                            break
                        }
                    }
                }
                rxAdapter.notifyDataSetChanged()
                setVsibleRx()
            }
            popupWindow.dismiss()
        }
        recycler.layoutManager = LinearLayoutManager(this)
        popupWindow.isOutsideTouchable = true
        // The popup is shifted 170 dp to the left of the settings anchor.
        popupWindow.showAsDropDown(binding.setting, (-170 * density).toInt(), -20)
        popupWindow.setOnDismissListener {

        }
    }

    private fun logoutDialog() {
        val view = View.inflate(this, R.layout.dialog_logout, null)
        val dialog = AlertDialog.Builder(this).setView(view).create()
        view.findViewById<View>(R.id.logout).setOnClickListener {
            if (!this@MatrixActivity.mClickAble) {
                return@setOnClickListener
            }
            dbSyncUtil.release()
            dbSyncUtil.logout()
            releaseAllPlayer()
            binding.user.text = ""
            binding.user.visibility = View.GONE
            // The account and lists are reset one second after the tap, while the dialog is
            // dismissed immediately.
            binding.root.postDelayed({
                DataCenter().setAcount("", "")
                account = DataCenter().getAcount()
                deviceControl.setCurrentAccount(account)
                txDeviceArr.clear()
                rxDeviceArr.clear()
                txAdapter.notifyDataSetChanged()
                rxAdapter.notifyDataSetChanged()
                refresh()
                binding.rxproView.stopAll()
                rxproAdapter.clearData()
                // Returns to the RX view. That branch does not index rxMultiviewArr, so it also
                // works after the lists are cleared.
                rxOrRxPro(true)
                setAddVideoWallVisible()
            }, 1000)
            dialog.dismiss()
        }
        view.findViewById<View>(R.id.tvSwitch).setOnClickListener {
            if (!this@MatrixActivity.mClickAble) {
                return@setOnClickListener
            }
            dialog.dismiss()
            loginDialog()
        }
        showDialog(dialog)
        // The width is applied to the window attributes once the dialog has been shown.
        dialog.window?.attributes?.apply {
            width = (437 * density).toInt()
            dialog.window?.attributes = this
        }
        dialog.window?.setBackgroundDrawable(
            ColorDrawable(
                Color.TRANSPARENT
            )
        )
    }

    private fun initNvr() {
        binding.recyclerNvr.layoutManager = GridLayoutManager(this, 3)
        nvrAdapter = NvrAdapter(this)
        binding.recyclerNvr.adapter = nvrAdapter
        // NVR commands share the activity's UDP client.
        LkCommand.socketClient = udpClient
    }

    /**
     * A selected NVR in the multiview list takes precedence. Otherwise this falls back to the NVR
     * whose crc matches LkConfig.crc, and returns null if there is none.
     */
    private fun getNvrIp(): String? {
        val selectDevice = rxproAdapter.getSelectDevice()
        if (selectDevice != null && selectDevice.isNvr) {
            return selectDevice.ipAddress
        } else {
            val nvr = getNvr()
            if (nvr != null) {
                return nvr.ipAddress
            }
            return null
        }
    }

    /**
     * Returns only an NVR whose crc equals LkConfig.crc, or null if none matches or the list is
     * empty.
     */
    private fun getNvr(): DeviceInfo? {
        val nvrs = LkCommand.getNvrs(LkConfig.crc)
        if (nvrs.isEmpty()) {
            return null
        }
        nvrs.forEach {
            if (it.crc == LkConfig.crc) {
                return it
            }
        }
        return null
    }

    fun isNvrSelected(): Boolean {
        return isNvrSelected
    }

    fun setNvrSelected(nvrSelected: Boolean) {
        isNvrSelected = nvrSelected
    }

    private fun toNvr(deviceInfo: DeviceInfo) {
        if (!mClickAble) {
            return
        }
        isNvrSelected=true
        binding.rxproView.visibility=View.GONE
        setRxProVisible(View.INVISIBLE)
        setRxVisible(View.GONE)
        binding.recyclerNvr.visibility = View.VISIBLE
        binding.rxProTv.isSelected = false
        binding.rxName.isSelected = false
        binding.nvr.isSelected = true
        val ipAddress = deviceInfo.ipAddress
        nvrAdapter.setNvrIp(ipAddress)
        LkCommand.getDisks(ipAddress) {
            val typeToken = object : TypeToken<List<DiskModel>>() {}
            val list = gson.fromJson<List<DiskModel>>(it.message, typeToken.type)
            list.forEachIndexed { index, diskModel ->
                println("path:${diskModel.path},size:${diskModel.size},used:${diskModel.used}")
            }
        }
        // Sends this device's current time, in milliseconds, to the recorder at ipAddress.
        LkCommand.setRecordSystemTime(ipAddress,System.currentTimeMillis()){
            println("setRecordSystemTime:${it.message}")
        }
        binding.nvrTip.visibility=View.VISIBLE
        setAddVideoWallVisible()
    }

    private fun rxOrRxPro(isRx: Boolean) {
        isNvrSelected=false
        if (isRx) {
            // Leaving multiview discards the preview's temporary device set.
            previewHelper.tempDevices = mutableSetOf()
            rxproAdapter.cancelSelect()
            binding.rxproView.visibility = View.GONE

            setRxProVisible(View.INVISIBLE)
            setRxVisible(View.VISIBLE)
            PlayerLiveData.get().refreshAll()
        } else {
            setRxVisible(View.GONE)
            binding.rxproView.visibility = View.VISIBLE
            setRxProVisible(View.VISIBLE)
            binding.rxproView.touchAble()
            // Precondition: rxMultiviewArr must be non-empty, or indexing [0] throws.
            binding.rxproView.setSender(MultiviewLiveData.get().getClient(rxMultiviewArr[0].ipAddress))
            binding.rxproView.setPixels(rxMultiviewArr[0].windowWidth, rxMultiviewArr[0].windowHeight)
            binding.rxproView.setDeviceInfo_2(rxMultiviewArr[0])
            binding.rxproView.deviceInfo?.macStr?.let {
                MultiviewLiveData.getDeviceInfoFromRxPro(it)
            }
            binding.progress.visibility = View.VISIBLE

        }
        binding.rxProTv.isSelected = !isRx
        binding.rxName.isSelected = isRx
        binding.nvr.isSelected = false
        binding.recyclerNvr.visibility = View.GONE
        binding.nvrTip.visibility=View.GONE
        setLayoutSelect()
        setAddVideoWallVisible()
    }

    private fun toMultiview(deviceInfo: DeviceInfo) {
        isNvrSelected=false
        setRxVisible(View.GONE)
        binding.rxName.isSelected = false
        binding.rxproView.visibility = View.VISIBLE
        setRxProVisible(View.VISIBLE)
        binding.rxproView.touchAble()
        binding.rxproView.setSender(MultiviewLiveData.get().getClient(deviceInfo.ipAddress))
        binding.rxproView.setDeviceInfo_2(deviceInfo)
        deviceInfo.macStr
        binding.rxproView.setTouchBegin(false)
        binding.rxproView.getPlayInfos {

        }
        binding.recyclerNvr.visibility = View.GONE
        binding.nvrTip.visibility=View.GONE
        binding.addVideoWall.visibility=View.GONE
    }

    private fun setRxProVisible(visibility: Int) {
        binding.fullSreen.visibility = visibility
        // The nine-window layout is only offered when more than four windows are supported
        if(multiviewMax>4){
            binding.nine.visibility = visibility
        }else{
            binding.nine.visibility = View.GONE
        }

        binding.fullSreen4.visibility = visibility
        binding.seekBar.visibility = visibility
        binding.volIv.visibility = visibility
    }

    private fun setRxVisible(visiblity: Int) {
        binding.recycler.visibility = visiblity
    }

    fun getMultiviewMax():Int{
        return multiviewMax
    }

    fun setMultiviewMax(multiviewMax:Int){
        this.multiviewMax=multiviewMax
    }

    private fun setLayoutSelect(){

        // viewArr needs at least 4 entries. Below 9 windows, entry 3 is hidden and only entries 0
        // and 2 can be selected.
        if(multiviewMax<9){
            viewArr[3].visibility = View.GONE
            if(binding.rxproView.spanCount>=2){
                viewArr[2].isSelected = true
                viewArr[0].isSelected = false
            }else{
                viewArr[2].isSelected = false
                viewArr[0].isSelected = true
            }
        }else{
            // With 9 or more windows, the entry whose index equals spanCount is selected, e.g.
            // spanCount 3 selects viewArr[3].
            viewArr.forEachIndexed { index, view ->
                view.isSelected=(binding.rxproView.spanCount==index)
            }
        }
    }

    fun getResumed():Boolean{
        return resumed
    }

    fun setResumed(resumed:Boolean){
        this.resumed=resumed
    }

    fun getFirstResume():Boolean{
        return firstResume
    }

    fun setFirstResume(resumed:Boolean){
        this.firstResume=resumed
    }

    override fun onResume() {
        super.onResume()
        println("matrix life onresume")
        // When this flag is set, players are released and the whole process is restarted instead
        // of resuming.
        if(MMKV.defaultMMKV().getBoolean("showIrMain",false)){
            release()
            println("matrix showIrMain")
            ProcessPhoenix.triggerRebirth(this)
            return
        }
        // Clearing the lock time before the restart matters: otherwise the new process would read
        // the same stale lock and restart again.
        if(needReboot()){
            println("matrix Reboot")
            clearLockTime()
            ProcessPhoenix.triggerRebirth(this)
            return
        }
        // The UDP receiver is started only if it is not already running, so repeated resumes do
        // not start it twice.
        if (!dataReceiverUdp.isRun()) {
            dataReceiverUdp.start()
        }
        setAddVideoWallVisible()
        dbSyncUtil.checkDbVersion()
        stopTime=0
        // Every successful resume clears the lock, so only an absence longer than three minutes
        // with a lock set triggers a restart.
        clearLockTime()
        setResumed(true)
        refresh()
        firstResume=true
        startScan()

        // Restores the previous selection on resume. For a multiview device, the current group ids
        // are captured before toMultiview rebinds the view. toNvr does nothing while mClickAble is
        // false.
        val selectDevice = rxproAdapter.getSelectDevice()
        if (selectDevice!=null) {
            if (selectDevice.isRxPro){
                previewHelper.tempDevices= binding.rxproView.getGroupIds()
                toMultiview(rxproAdapter.getSelectDevice()!!)
            }else{
                toNvr(selectDevice)
            }
        }
        dbSyncUtil.start()
    }

    private fun getLockTime():Long{
        return MMKV.defaultMMKV().getLong("LockTime",0L)
    }

    private fun setLockTime(){
        MMKV.defaultMMKV().putLong("LockTime",System.currentTimeMillis())
    }

    private fun clearLockTime(){
        MMKV.defaultMMKV().putLong("LockTime",0)
    }

    // A lock older than three minutes requires a restart
    private fun needReboot():Boolean{
        val lockTime = getLockTime()
        if(lockTime==0L){
            return false
        }
        // 1000*60*3 = 180000 ms. A stored value of 0 means no lock is pending.
        return System.currentTimeMillis()-lockTime>1000*60*3
    }
}

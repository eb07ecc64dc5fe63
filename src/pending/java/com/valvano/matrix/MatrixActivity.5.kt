package com.valvano.matrix

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.valvano.imms.R
import com.valvano.matrix.adapter.RxProAdapter
import com.valvano.matrix.ui.OnItemTouchTx
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.matrix.util.PlayerLiveData
import com.valvano.nvr.adapter.NvrAdapter
import com.valvano.phone.LastOperationHandler
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.model.Acount
import com.valvano.video.util.PingUtils
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MatrixActivity:AppCompatActivity(), LifecycleOwner, OnItemTouchTx.OnActionUp {
    /**
     * Unlike the other lists, iterators over this copy-on-write list see a snapshot, so they never
     * throw if the list changes during iteration.
     */
    private val rxDeviceArr = CopyOnWriteArrayList<DeviceInfo>()
    private val txDeviceArr: MutableList<DeviceInfo> = ArrayList()
    private val rxMultiviewArr: MutableList<DeviceInfo> = ArrayList()
    private lateinit var nvrAdapter: NvrAdapter
    private lateinit var rxproAdapter: RxProAdapter

    private var account: Acount = Acount()
    private var resumed = false
    private var firstResume = false
    private var highEnd = false
    var refreshTime: Long = 0
    lateinit var oHandler: LastOperationHandler
        private set
    
    lateinit var pingUtils:PingUtils
        private set

    var isRun: Boolean = false
    lateinit var localIp: String
    override fun onPause() {
        super.onPause()
        println("matrix life onpause")
        resumed = false

        binding.iv.visibility = View.INVISIBLE
        PlayerLiveData.get().stopAllAudio()
        PlayerLiveData.get().clearScreenShots()
        PlayerLiveData.get().clearViews()
        PlayerLiveData.get().clearImageCallback()
    }

    private fun clearData() {
        if (firstResume) {
            DeviceControl.get().refresh()
        }
        releaseAllPlayer()
        deviceControl.i=0
        txDeviceArr.clear()
        rxDeviceArr.clear()
        rxproAdapter.clearData()
        
        // 添加多屏器作为矩阵中的单个设备
        val rxprodeviceInfo = MultiviewLiveData.get().getDeviceInfo("")
        // The multiview device is registered with DeviceControl only when it is non-null.
        if(rxprodeviceInfo!=null){
            DeviceControl.get().addDevice(rxprodeviceInfo)
        }
        addRxPro(MultiviewLiveData.get().getDeviceInfo(""))
        
        val rxproViewDeviceInfo = binding.rxproView.deviceInfo
        val macStr = rxproViewDeviceInfo?.macStr
        if(macStr!=null){
            MultiviewLiveData.getDeviceInfoFromRxPro(macStr)
        }
        
        Log.e("Matrix", "refresh,txDeviceArr size:" + txDeviceArr.size)
        txAdapter.notifyDataSetChanged()
        rxAdapter.notifyDataSetChanged()
        nvrAdapter.clear()
        val nvrIp = nvrAdapter.nvrIp
        // The NVR list is reloaded with the same IP only while the NVR view is visible and an IP
        // is set.
        if (binding.nvr.isVisible&&nvrIp!=null&&nvrIp.isNotEmpty()) {
            nvrAdapter.setNvrIp(nvrIp)
        }
    }

    fun setAddVideoWallVisible() {
        // The NVR tab wins over the manager check, so "record history" is shown even to
        // non-managers.
        if (binding.nvr.isSelected) {
            binding.addVideoWall.visibility = View.VISIBLE
            binding.addVideoWall.text = getString(R.string.recordHistory)
            return
        }
        if (!isManager) {
            binding.addVideoWall.visibility = View.GONE
            return
        }
        
        // Besides highEnd and the rx tab being selected, the account must be a manager or have an
        // empty name.
        if (highEnd && binding.rxName.isSelected && (account.name.isEmpty() || account.isManager)
        ) {
            binding.addVideoWall.text = getString(R.string.AddVideoWall)
            binding.addVideoWall.visibility = View.VISIBLE
        } else {
            binding.addVideoWall.visibility = View.GONE
        }
    }

    fun refresh() {
        setAddVideoWallVisible()
        rxproAdapter.setManager(isManager)
        
        if (firstResume) {
            rxDeviceArr.clear()
            deviceControl.refreshVideoWall()
            for (deviceInfo in DeviceControl.get().deviceMap) {
                val value = deviceInfo.value
                if (isRemoveDevice(value)) {
                    continue
                }
                // Type 1 devices are always listed. Other devices are skipped when they belong to
                // a video wall, because the walls themselves are added from videowallList below.
                if (deviceInfo.value.type == 1){
                    addDevice(deviceInfo.value)
                }else if(!deviceInfo.value.isVideoWallChild){
                    addDevice(deviceInfo.value)
                }
            }
            for (videowall in DeviceControl.get().videowallList) {
                addDevice(videowall)
            }
            // Drop tx devices the current account has no access to
            val it = txDeviceArr.iterator()
            while (it.hasNext()){
                val deviceInfo = it.next()
                if(!deviceControl.containsAcount(account,deviceInfo.mac)){
                    if(deviceInfo.surfaceView!=null){
                        binding.root.removeView(deviceInfo.surfaceView)
                    }
                    deviceInfo.release()
                    it.remove()
                }
            }

            txMarchRx()
            addRxPro(MultiviewLiveData.get().getDeviceInfo(""))
            // Only the first multiview entry is queried.
            if (rxMultiviewArr.size > 0) {
                MultiviewLiveData.getDeviceInfoFromRxPro(rxMultiviewArr[0].macStr)
            }
        }
    }

    private fun initLastOperationHandler() {
        lifecycleScope.launch(Dispatchers.Main) {
            // Operations run one at a time on the main thread, for as long as the lifecycle scope
            // lives.
            oHandler.operationFlow.collect { operation -> operation() }
        }
    }
    
}

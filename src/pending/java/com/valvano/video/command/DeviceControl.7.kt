package com.valvano.video.command

import android.util.Log
import com.valvano.server.mode.VideoWallMode
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.model.Acount
import com.valvano.video.util.StringUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DeviceControl {

    fun interface Callback {
        fun invoke(data: ByteArray)
    }

    fun interface ScanCallback {
        fun invoke(device: DeviceInfo)
    }

    private var scanCallback: ScanCallback? = null
    val deviceMap = ConcurrentHashMap<DeviceMac, DeviceInfo>()
    val recvMsgTimeMap: MutableMap<DeviceMac, Long> = mutableMapOf()
    private val txList = CopyOnWriteArrayList<DeviceInfo>()
    private val rxList = CopyOnWriteArrayList<DeviceInfo>()
    private val videowallList = CopyOnWriteArrayList<DeviceInfo>()
    private val deviceAccountsMap: MutableMap<DeviceMac, Set<Acount>> = mutableMapOf()
    private val ioCountMap: MutableMap<DeviceMac, Int> = mutableMapOf()
    private lateinit var commandUdp: CommandUdp
    private val commandQueueMap = ConcurrentHashMap<DeviceMac, ConcurrentHashMap<Int, CommadPackage>>()

    fun setVideoWall(deviceInfo: DeviceInfo, orientation: Int) {
        // Sends a single-screen 1x1 layout with groupId 0. Two seconds later the device's receive
        // time is zeroed and it is dropped from deviceMap. deviceMac must be non-null here.
        setVideoWall(deviceInfo.mac, 1, 1, 1, 1, 0, orientation, 0, 1, null)
        GlobalScope.launch {
            delay(2000)
            recvMsgTimeMap[deviceInfo.deviceMac!!] = 0
            deviceMap.remove(deviceInfo.deviceMac)
        }
    }

    fun setVideoWall(deviceInfo: DeviceInfo, videoWallMode: VideoWallMode, callback: Callback?) {
        this.setVideoWall(
            deviceInfo.mac,
            videoWallMode.maxRow,
            videoWallMode.maxColumn,
            videoWallMode.row,
            videoWallMode.column,
            videoWallMode.groupid,
            videoWallMode.orientation,
            videoWallMode.previewStatus,
            1,
            callback
        )
    }



    fun setVideoWall(
        mac: ByteArray,
        maxRow: Int,
        maxCloum: Int,
        row: Int,
        cloum: Int,
        groupId: Int,
        orientation: Int,
        previewStatus: Int,
        previewNum: Int,
        callback: Callback? = null
    ) {
        // Payload layout is the MAC, then maxRow, maxCloum, row and cloum as one byte each, then
        // groupId as four big-endian bytes, then orientation, previewStatus and previewNum. Only
        // the low byte of each Int field is kept. For example, groupId 0x01020304 becomes 01 02 03
        // 04, and a row of 257 is sent as 1.
        val data = byteArrayOf(
            *mac
            , maxRow.toByte(), maxCloum.toByte(), row.toByte(), cloum.toByte()
            , (groupId shr 24).toByte(), (groupId shr 16).toByte(), (groupId shr 8).toByte(), groupId.toByte()
            , orientation.toByte(), previewStatus.toByte(), previewNum.toByte()
        )
        val command = Command.getCommand(0xa4, data)
        // The cached DeviceInfo is updated only when previewStatus is 0, and only if the MAC is
        // already in deviceMap.
        if (previewStatus == 0) {
            deviceMap[DeviceMac(mac)]?.let {
                it.maxRaw = maxRow
                it.maxColumn = maxCloum
                it.raw = row
                it.column = cloum
                it.orientation = orientation
                it.uid = groupId
            }
        }
        println("VideoWall: ${command.contentToString()}")
        reliableSend(command) {
            println("resp video wall:${it.contentToString()}")
        }
        // The read-back runs on GlobalScope one second after the set command, so it is not tied to
        // any caller's lifecycle.
        GlobalScope.launch {
            delay(1000)
            getVideoWall(mac, callback)
        }
    }

    fun getVideoWall(deviceInfo: DeviceInfo, callback: Callback? = null) {
        getVideoWall(deviceInfo.mac, callback)
    }

    fun getVideoWall(mac: ByteArray, callback: Callback? = null) {
        sendCommand(Command.getCommand(0xa6, mac.copyOf()))
    }

    /**
     * deviceAccountsMap and ioCountMap are kept across a refresh. The UDP link is stopped before
     * it is restarted.
     */
    fun refresh() {
        deviceMap.clear()
        videowallList.clear()
        recvMsgTimeMap.clear()
        txList.clear()
        rxList.clear()
        commandQueueMap.clear()
        commandUdp.stop()
        restartUdp()
    }

    /**
     * When LkConfig.crc is non-zero, devices with a newer account version than
     * LkConfig.accountVersion are also excluded. getAllTx skips that version check.
     */
    fun getAllVideoTX(): List<DeviceInfo> {
        return mutableListOf<DeviceInfo>().apply {
            deviceMap.filter {
                it.value.type == 1
                        && it.value.featVideo()
                        && LkConfig.crc==it.value.crc
                        && (LkConfig.crc==0 || it.value.acountVersion<=LkConfig.accountVersion)
            }.forEach { t: MutableMap.MutableEntry<DeviceMac, DeviceInfo> ->
                add(t.value)
            }
        }
    }

    fun getAllTx(): Set<DeviceInfo> {
        return mutableSetOf<DeviceInfo>().apply {
            deviceMap.filter {
                it.value.type == 1 && it.value.featVideo() && LkConfig.crc==it.value.crc
            }.forEach { t: MutableMap.MutableEntry<DeviceMac, DeviceInfo> ->
                add(t.value)
            }
        }
    }

    /**
     * Returns the first match. ConcurrentHashMap iteration order is unspecified, so if several
     * devices share a groupId, any one of them may be returned.
     */
    fun getTxDevice(groupId: Int): DeviceInfo? {
        deviceMap.filter {
            it.value.type == 1 && it.value.groupId == groupId
        }.forEach { t: MutableMap.MutableEntry<DeviceMac, DeviceInfo> ->
            return t.value
        }
        return null
    }

    fun getRxDevice(deviceId: Int): DeviceInfo? {
        deviceMap.filter {
            it.value.type == 0 && it.value.featVideo() && it.value.deviceId == deviceId
        }.forEach { t: MutableMap.MutableEntry<DeviceMac, DeviceInfo> ->
            return t.value
        }
        return null
    }

    fun getDeviceForMac(mac: ByteArray):DeviceInfo?{
        val deviceMac = DeviceMac(mac)
        return deviceMap[deviceMac]
    }

    fun getDeviceForMac2(mac: ByteArray):DeviceInfo?{
        val deviceMac = DeviceMac(mac)
        val deviceInfo = deviceMap[deviceMac]
        // An entry whose scanTime is more than 4000 ms old is reported as absent but is left in
        // the map.
        if(deviceInfo != null && System.currentTimeMillis() - deviceInfo.scanTime > 4000){
            return null
        }
        return deviceInfo
    }

    fun removeDevice(deviceInfo: DeviceInfo){

        Log.e("deviceControl", "remove device:"+deviceInfo.name+",mac:"+deviceInfo.deviceMac?.getMacStr())
        // Only devices of type 10 are removed. Other types only produce the log line.
        if(deviceInfo.type == 10) {
            rxList.remove(deviceInfo)
            deviceMap.remove(deviceInfo.deviceMac)
        }
    }

    fun containsAcount(acount: Acount, device:DeviceInfo):Boolean{
        return device.crc == acount.crc
    }

    /**
     * Checks run in this order: the crc must match, and a crc of 0 accepts every account. After
     * that the account is accepted if it is the device's manager or the device's account version
     * is not newer. If the account is found in the cached set, LkConfig.accountVersion is raised
     * to the device's version, so later checks pass at the version step.
     */
    fun containsAcount(acount: Acount, mac: ByteArray):Boolean{
        val device = deviceMap[DeviceMac(mac)]?:return false
        if(device.crc == acount.crc){
            if(acount.crc == 0){
                return true
            }
            if(acount.name == device.managerName){
                return true
            }
            if(device.acountVersion<=LkConfig.accountVersion){
                return true
            }
            if(deviceAccountsMap[device.deviceMac]?.contains(acount)==true){
                LkConfig.accountVersion = device.acountVersion
                return true
            }
            return false
        }
        return false
    }

    fun clearVideoWalls(){
        // Removing during iteration is allowed here because a CopyOnWriteArrayList iterator walks
        // a snapshot.
        rxList.iterator().apply {
            while (hasNext()){
                val item = next()
                if(item.type==20){
                    rxList.remove(item)
                }
            }
        }
    }

    fun openPreview(groupId: Int) {
        getTxDevice(groupId)?.apply {
            preview = 1
            openPreview(mac)
        }
    }

    fun closePreview(groupId: Int) {
        getTxDevice(groupId)?.apply {
            preview = 0
            closePreview(mac)
        }
    }

    fun openPreview(mac: ByteArray){
        reliableSend(Command.getCommand(0xac, byteArrayOf(*mac, 1))) {

        }
    }

    fun closePreview(mac: ByteArray){
        reliableSend(Command.getCommand(0xac, byteArrayOf(*mac, 0))) {

        }
    }



    fun getPreviewStatus(mac: ByteArray){
        reliableSend(Command.getCommand(0xae, mac.copyOf())) {
            // The response must be at least 22 bytes, or the index throws.
            System.out.println("getPreviewStatus:${it[21]}")
        }
    }

    fun delAccount(name: String, pwd: String, admin: String, adminPwd: String) {
        // A delete is sent only to devices whose stored manager credentials equal the supplied
        // admin pair.
        txList.forEach {
            if (admin == it.managerName && adminPwd == it.managerPwd){
                deleteDevicePwd(it.mac, name, pwd)
            }
        }
        rxList.forEach {
            if (admin == it.managerName && adminPwd == it.managerPwd){
                deleteDevicePwd(it.mac, name, pwd)
            }
        }
    }

    fun addVideoWall1(deviceVideoWall: DeviceInfo){
        videowallList.add(deviceVideoWall)
        scanCallback?.invoke(deviceVideoWall)
    }


    fun getDeviceID(deviceInfo: DeviceInfo, callback: Callback?){
        System.out.println(StringUtil.bytesToHexString(Command.getCommand(0x5a,deviceInfo.mac.copyOf())))
        reliableSend(Command.getCommand(0x5a,deviceInfo.mac.copyOf()), callback)
    }

    fun getDeviceIp(deviceInfo: DeviceInfo){
        reliableSend(Command.getCommand(0x5e,deviceInfo.mac.copyOf()))
    }

    fun getDhcp(deviceInfo: DeviceInfo){
        reliableSend(Command.getCommand(0x60,deviceInfo.mac.copyOf()))
    }

    fun getDeviceKey(deviceInfo: DeviceInfo){
        reliableSend(Command.getCommand(0x8e,deviceInfo.mac.copyOf()))
    }

    fun getGpio(mac: ByteArray, port:Int){
        reliableSend(Command.getCommand(0x7a,byteArrayOf(*mac,port.toByte())))
    }

    fun setGpio(mac:ByteArray, port:Int, data:Int){
        reliableSend(Command.setGPIO(mac, port.toByte(),data.toByte()))
    }

    fun getGpioCount(mac:ByteArray,callback: Callback?){
        reliableSend(Command.getCommand(0xa8, mac.copyOf()),callback)
    }

    fun getGpioCount(deviceInfo: DeviceInfo):Int{
        ioCountMap[DeviceMac(deviceInfo.mac)]?.let {
            return it
        }
        // This value is used when no GPIO count has been cached for the device.
        return 3
    }

    fun rxBindKvm(deviceInfo: DeviceInfo, bind:Int){
        if(deviceInfo.featImKvm()) {
            if(bind != 0) {
                println("rxBindKvm:${deviceInfo.deviceMac}")
                reliableSend(
                    deviceInfo.ipAddress,
                    Command.getCommand(
                        0xB6,
                        byteArrayOf(*deviceInfo.mac, bind.toByte())
                    )
                ) {}
            }else{
                // An unbind on an RX is sent to the TX with the same groupId. If no such TX
                // exists, nothing is sent.
                var targetDevice: DeviceInfo? = deviceInfo
                if(deviceInfo.isRx) {
                    targetDevice = getTxDevice(deviceInfo.groupId)
                }
                targetDevice?.apply {
                    unbindTxKvmRx(this)
                }
            }
        }
    }

}

package com.valvano.video.command

import com.valvano.auto.TxData
import com.valvano.server.mode.VideoWallMode
import com.valvano.video.LkConfig
import java.util.concurrent.ConcurrentHashMap

class DeviceControl private constructor() {

    companion object {
        private var instance: DeviceControl? = null
        
        /**
         * The instance is created on the first call and then reused.
         */
        fun get(): DeviceControl {
            if (instance == null) {
                instance = DeviceControl()
            }
            return instance!!
        }
        
        /**
         * Returns the 6 bytes that end `offset` bytes before the end of the packet, or an empty
         * array when the packet is shorter than offset + 6. For example, a 40-byte packet with
         * offset 1 gives bytes 33..38.
         */
        fun getMac(data: ByteArray, offset: Int = 1): ByteArray {
            if (data.size < offset + 6) return ByteArray(0)
            return data.copyOfRange(data.size - 6 - offset, data.size - offset)
        }
        
        /**
         * 从数据包中获取 SEQ
         */
        fun getSeqNo(data: ByteArray?, offset: Int = 1): Long {
            if(null == data){
                return 0L
            }
            if(data.size<30){
                return 0L
            }
            var result = 0L
            var count = 0
            // The sequence number is the 4 bytes just before the trailing MAC, read little-endian.
            // For a 40-byte packet with offset 1 these are bytes 29..32. A null packet or one
            // under 30 bytes gives 0.
            var i = data.size-10-offset
            while (i < data.size-6-offset) {
                result += (data[i].toInt().and(0xFF)).shl(count)
                count += 8
                i++
            }
            return result
        }
        
        fun string2Bytes(str: String, data: ByteArray, index: Int) {
            // Kotlin's toByteArray() encodes as UTF-8, so the copied length is the byte count, not
            // the character count.
            val bytes = str.toByteArray()
            System.arraycopy(bytes, 0, data, index, bytes.size)
        }
        
        /**
         * Builds a fixed 300-byte layout. mac is at 20..25, random_mac at 26..31, groupPort
         * big-endian at 38..39, type at 44, mode at 46 and feature at 51..52. The addresses start
         * at 59, then come four 32-byte strings from 71, crc at 167..168, and managerName and
         * managerPwd from 171 and 203.
         */
        fun deviceInfoToByteArray(deviceInfo: DeviceInfo): ByteArray {
            var data = ByteArray(300)
            
            var off = 20
            
            // Each pass writes one mac byte and one random_mac byte, so off ends at 26.
            for (i in 0..5) {
                data[off] = deviceInfo.mac[i]
                data[off + 6] = deviceInfo.random_mac[i]
                off++
            }
            
            data[off + 12] = (deviceInfo.groupPort.shr(8)).toByte()
            data[off + 13] = deviceInfo.groupPort.toByte()
            
            data[off + 18] = deviceInfo.type.toByte()
            
            data[off + 20] = deviceInfo.mode.toByte()
            
            data[off + 25] = (deviceInfo.feature.shr(8)).toByte()
            data[off + 26] = deviceInfo.feature.toByte()
            
            off += 33
            
            for (i in 0..3) {
                // The ip, netMask and gatWay bytes are written in reverse order, so element 3 goes
                // first.
                data[off + i] = deviceInfo.ip[3-i]
                data[off + 4 + i] = deviceInfo.netMask[3-i]
                data[off + 8 + i] = deviceInfo.gatWay[3-i]
            }
            
            off += 12
            
            // Each string field is 32 bytes with no terminator; the zero-filled array pads short
            // values. Longer values spill into the next field.
            string2Bytes(deviceInfo.name, data, off)
            off += 32
            
            string2Bytes(deviceInfo.sysName, data, off)
            off += 32
            
            string2Bytes(deviceInfo.sysPwd, data, off)
            off += 32
            
            data[off] = (deviceInfo.crc.shr(8)).toByte()
            data[off + 1] = (deviceInfo.crc).toByte()

            deviceInfo.videoEnable = data[off+2]
            deviceInfo.audioEnable = data[off+3]
            
            off += 4
            string2Bytes(deviceInfo.managerName, data, off)
            off += 32
            
            string2Bytes(deviceInfo.managerPwd, data, off)
            
            return data
        }
    }

    
    private var counter: Int = 0
    
    // 设备列表
    private val deviceMap = ConcurrentHashMap<DeviceMac, DeviceInfo>()

    // KVM 状态
    private val kvmMap = LinkedHashMap<DeviceMac, DeviceMac>()
    private val kvmUsbMap = LinkedHashMap<DeviceMac, Int>()
    
    private val txSupportMultiviewNumMap = LinkedHashMap<DeviceMac, Int>()
    // 各设备的预览视频路径
    private val previewVideoPathMap = LinkedHashMap<DeviceMac, String>()

    // 各设备的预览图片路径
    private val previewPicturePathMap = LinkedHashMap<DeviceMac, String>()

    private val videoWallMap = LinkedHashMap<DeviceMac, VideoWallMode>()
    
    private var ip: String? = null

    
    fun setTxKvmFunction(deviceInfo: DeviceInfo, usb: Int, camera: Int, audio: Int) {
        if (!deviceInfo.featImKvm())
            return

        // The payload order is camera, usb, audio, then three fixed 1 bytes.
        val data = byteArrayOf(
            camera.toByte(),
            usb.toByte(),
            audio.toByte(),
            1, 1, 1
        )

        println("setTxKvmFunction params:" + data.contentToString())
        this.reliableSend(
            deviceInfo.ipAddress, 
            Command.getCommand(184, *deviceInfo.mac, *data)
        ) {

        }
    }

    fun getTxKvmFunction(deviceInfo: DeviceInfo) {
        if (!deviceInfo.featImKvm())
            return
            
        this.reliableSend(
            deviceInfo.ipAddress, 
            Command.getCommand(186, *deviceInfo.mac)
        ) {

        }
    }

    fun getTxKvmRx(deviceInfo: DeviceInfo) {
        if (!deviceInfo.featImKvm())
            return
            
        this.reliableSend(
            deviceInfo.ipAddress, 
            Command.getCommand(188, *deviceInfo.mac)
        ) {

        }
    }

    fun unbindTxKvmRx(deviceInfo: DeviceInfo) {
        if (!deviceInfo.featImKvm()) return
        
        this.reliableSend(
            deviceInfo.ipAddress, 
            Command.getCommand(190, *deviceInfo.mac, 1)
        ) { }
    }

    /**
     * Keeps only devices seen within the last 4000 ms, with a crc that matches LkConfig.crc and a
     * non-empty icInfo. The result is sorted by compare1() and then by deviceId.
     */
    fun getIcDeviceList(): List<DeviceInfo> {
        val deviceList = mutableListOf<DeviceInfo>()
        deviceMap.values.forEach { device ->
            if (System.currentTimeMillis() - device.scanTime > 4000 ||
                device.crc != LkConfig.crc ||
                device.icInfo.isEmpty()) {
                return@forEach } else {
                deviceList.add(device)
            }
        }
        deviceList.sortWith(compareBy({ it.compare1() }, { it.deviceId }))
        return deviceList
    }

    /**
     * True as soon as any device that is fresh (seen within 4000 ms) and crc-matched is high-end
     * or control-only.
     */
    fun isHighEnd(): Boolean {
        deviceMap.values.forEach { device ->
            if (System.currentTimeMillis() - device.scanTime > 4000 ||
                device.crc != LkConfig.crc) {
                return@forEach
            } else if (device.highEnd()) {
                return true
            } else if (device.onlyControl()) {
                return true
            }
        }

        return false
    }

    /**
     * Returns -1 when the group has no KVM-capable tx, 1 when this device is the one recorded as
     * holding that tx's KVM, and 0 otherwise.
     */
    fun getKvmStatus(deviceInfo: DeviceInfo): Int {
        val groupTxDevice = getTxDevice(deviceInfo.groupId)
        return if (groupTxDevice != null && groupTxDevice.featImKvm()) {
            val deviceMac = kvmMap[groupTxDevice.deviceMac]
            println("getKvmStatus:" + deviceMac + ","+ deviceInfo.deviceMac )
            if (deviceMac != null && deviceMac == deviceInfo.deviceMac) {
                1
            } else {
                0
            }
        } else {
            -1
        }
    }


    fun getKvmUsbConfig(deviceInfo: DeviceInfo): Int {
        // Returns 0 when no USB configuration is recorded.
        return kvmUsbMap[deviceInfo.deviceMac] ?: 0
    }


    fun getPreviewPicture(deviceInfo: DeviceInfo) {
        reliableSend(
            Command.getCommand(196, *deviceInfo.mac)
        )
    }

    fun getTxMultiviewNum(deviceInfo: DeviceInfo) {
        reliableSend(
            Command.getCommand(194, *deviceInfo.mac)
        )
    }

    fun getPreviewVideoPath(deviceInfo: DeviceInfo) {
        if (!deviceInfo.isTx)
            return
            
        this.reliableSend(
            Command.getCommand(198, *deviceInfo.mac)
        ) {

        }
    }

    fun getPreviewPicturePath(deviceInfo: DeviceInfo) {
        if (!deviceInfo.isTx)
            return
            
        this.reliableSend(
            Command.getCommand(200, *deviceInfo.mac)
        ) {

        }
    }

    /**
     * A missing or zero count falls back to 9.
     */
    fun getMultiviewMaxNum(deviceInfo: DeviceInfo): Int {
        val number = txSupportMultiviewNumMap[deviceInfo.deviceMac]
        return if (number == null || number == 0) {
            9
        } else {
            number
        }
    }

    /**
     * Unlike getMultiviewMaxNum, a stored 0 is returned as it is. Only a missing entry falls back,
     * to 0 or 9 depending on previewIsShort().
     */
    fun getMultiviewNum(deviceInfo: DeviceInfo): Int {
        val number = txSupportMultiviewNumMap[deviceInfo.deviceMac]
        return if (number == null) { 
            if (deviceInfo.previewIsShort()) 0 else 9 
        } else number
    }

    /**
     * Returns 0 when no wall layout is recorded for the mac.
     */
    fun getOrient(mac: DeviceMac): Int {
        val videoWallMode = videoWallMap[mac]
        return videoWallMode?.orientation ?: 0
    }


    fun getPicturePath(deviceInfo: DeviceInfo): String? {
        val tmp = previewPicturePathMap[deviceInfo.deviceMac]
        if (tmp == null)
            return null
        return tmp
    }

    fun getVideoPath(deviceInfo: DeviceInfo): String? {
        val tmp = previewVideoPathMap[deviceInfo.deviceMac]
        if (tmp == null)
            return null
        return tmp
    }

    /**
     * Nothing is sent unless a wall layout is recorded for the device. status is passed as both
     * previewStatus and previewNum.
     */
    fun setVideoWallPreview(deviceInfo: DeviceInfo, status: Int) {
        val tmp = videoWallMap[deviceInfo.deviceMac!!]
        if (tmp != null)
            setVideoWall(
                mac = deviceInfo.mac,
                maxRow = tmp.maxRow,
                maxCloum = tmp.maxColumn,
                row = tmp.row,
                cloum = tmp.column,
                groupId = tmp.groupid,
                orientation = tmp.orientation,
                previewStatus = status,
                previewNum = status,
                callback = null
            )
    }

    /**
     * This check uses a 6000 ms freshness window, which is wider than the 4000 ms used by the
     * device list.
     */
    fun hasControlDevice(): Boolean {
        deviceMap.values.forEach { device ->
            if (device.crc == LkConfig.crc &&
                System.currentTimeMillis() - device.scanTime <= 6000 &&
                device.onlyControl()) {

                return true
            }
        }

        return false
    }


    fun setRxAutoSwitch(deviceInfo: DeviceInfo, txArr: List<TxData>) {
        // The layout is one count byte, then a 6-byte record per entry. In each record, byte 0 is
        // left 0, byte 1 is txId and bytes 2..5 are the time. For example, 2 entries give 13
        // bytes, with the second record at 7..12.
        val data = ByteArray(txArr.size * 6 + 1)

        // The count is kept only to its low 8 bits.
        data[0] = txArr.size.toByte()
        for (i in 0 until txArr.size) {
            val index = i * 6 + 1
            data[index + 1] = txArr[i].txId.toByte()

            // time is written big-endian
            data[index + 5] = txArr[i].time.toByte()
            data[index + 4] = txArr[i].time.shr(8).toByte()
            data[index + 3] = txArr[i].time.shr(16).toByte()
            data[index + 2] = txArr[i].time.shr(24).toByte()
        }

        this.reliableSend(Command.getCommand(202, *deviceInfo.mac, *data)) {
            println("SET_Auto_Switch : " + it.contentToString())
        }
    }

    fun getRxAutoSwitch(deviceInfo: DeviceInfo) {
        this.reliableSend(Command.getCommand(204, *deviceInfo.mac)) {
            println("GET_Auto_Switch : " + it.contentToString())
        }
    }


    fun clearAudioState() {
        deviceMap.forEach { (_, info) ->
            info.audioIsPlay = false
        }
    }

    fun interface Callback {
        operator fun invoke(data: ByteArray)
    }

    fun interface ScanCallback {
        operator fun invoke(device: DeviceInfo)
    }

    fun interface OnKvmChange {
        operator fun invoke(deviceMac: DeviceMac)
    }
    
    fun interface OnOrientChange {
        operator fun invoke(device: DeviceInfo)
    }

    fun interface OnVideoPath {
        operator fun invoke(device: DeviceInfo, url: String)
    }
    
    fun interface RespCallback {
        operator fun invoke(cmdId: Int, mac: DeviceMac, seqNo: Int, data: ByteArray)
    }
    
    fun interface OnHdmiChange {
        operator fun invoke(device: DeviceInfo)
    }

}

package com.valvano.video.command

import android.os.Handler
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.valvano.matrix.LkApplication
import com.valvano.video.LkConfig
import com.valvano.video.test.TestData
import com.valvano.video.util.StringUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DeviceControl {

    fun interface ScanCallback {
        fun invoke(device: DeviceInfo)
    }

    private var scanCallback: ScanCallback? = null


    private val deviceMap =
        ConcurrentHashMap<DeviceMac, DeviceInfo>()

    val rxList = CopyOnWriteArrayList<DeviceInfo>()

    private val videowallList = CopyOnWriteArrayList<DeviceInfo>()

    fun interface Callback {
        fun invoke(data: ByteArray)
    }

    private var callbackMap = mutableMapOf<Int, Callback?>()

    fun removeToViedoWall(device: DeviceInfo) {
        // A uid of 0 never matches a wall, so it is ignored.
        if(device.uid==0L){
            return;
        }
        for(i in videowallList.indices){
            if(videowallList[i].uid == device.uid){
                val rxList = videowallList[i].rxList ?: continue
                for (index in rxList.indices) {
                    if (rxList[index].contentToString() == device.mac.contentToString()) {
                        // Blank the slot rather than removing it, so the other receivers keep
                        // their positions in the wall. Only the first match in each wall is
                        // cleared.
                        videowallList[i].rxList!![index] = byteArrayOf()
                        scanCallback?.invoke(videowallList[i])
                        break
                    }
                }
            }
        }
    }

    fun refreshVideoWall() {
        // Rebuilt from scratch, so walls whose type-0 devices have left deviceMap disappear.
        videowallList.clear();
        deviceMap.values.forEach {
            if (it.type == 0) {
                addVideoWall(it);
            }
        }
    }

    private fun setRxDeviceId(deviceInfo: DeviceInfo) {
        if (!LkApplication.INSTANCE!!.isManagement) {
            if (deviceInfo.type == 0) {
                val groupIds = mutableSetOf<Int>();
                for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
                    if (value.type == 0 && value.featVideo()) {
                        groupIds.add(value.deviceId);
                    }
                }
                // This runs only when another type-0 video device shares this device's deviceId.
                // It stops after the first reassignment.
                for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
                    if (value.type == 0 && value.featVideo()) {
                        if (value != deviceInfo) {
                            if (value.deviceId == deviceInfo.deviceId) {
                                // Reassign to the lowest id in 0..255 not used by any video
                                // receiver. If all 256 are taken, the device keeps its clashing
                                // id.
                                for (v in 0..255) {
                                    if (!groupIds.contains(v)) {
                                        println("setRxDeviceId:${deviceInfo.deviceId},$v");
                                        deviceInfo.deviceId = v;
                                        setDeviceID(v, deviceInfo) {}
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun setTxGroupId(deviceInfo: DeviceInfo) {
        if (!LkApplication.INSTANCE!!.isManagement) {
            if (deviceInfo.type == 1) {
                val groupIds = mutableSetOf<Int>();
                for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
                    if (value.type == 1 && value.featMatrix()) {
                        groupIds.add(value.groupId);
                    }
                }
                for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
                    if (value.type == 1 && value.featMatrix()) {
                        if (value != deviceInfo) {
                            if (value.groupId == deviceInfo.groupId) {
                                // Same scheme as setRxDeviceId, but for matrix transmitters'
                                // groupId. If 0..255 is fully used, nothing changes.
                                for (v in 0..255) {
                                    if (!groupIds.contains(v)) {
                                        deviceInfo.groupId = (v)
                                        setGroupIp(v, deviceInfo) {}
                                        return
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    fun addAount(sysName: String, sysPwd: String, managerName: String, managerPwd: String) {
        for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
            // Every device whose manager name and password both match gets the account. If none
            // match, nothing is sent.
            if (value.managerName == managerName && value.managerPwd == managerPwd) {
                addDevicePwd(value.mac, sysName, sysPwd)
            }
        }
    }

    fun scan(callback: ScanCallback) {
        println("device start scan")
        scanCallback = callback;
        thread(true) {
            // The loop runs until scanCallback is null, and this is checked once per round of
            // about 2 s. setLocalIp runs after the sleep in each round.
            while (scanCallback != null) {
                val scan = Command.scanMuti()
                sendCommand2(scan)
                getVideoWallStatus()
                SystemClock.sleep(2000)
                setLocalIp()
            }
            println("scan job stop")
        }
    }

    private var i = 0
    private fun addTestData() {
        TestData.testDeviceData.forEach {
            addDevice(it)
        }
    }

    var scanInterval: Long = 0;

    fun scan() {
        val cmd = Command.scan();
        sendCommand(cmd);
    }


    private var captrueIng = false;

    val captrueIr = 0x70;
    private lateinit var irCmd: ByteArray;
    lateinit var hander: Handler;

    fun captureIr(device: DeviceInfo, mac: ByteArray, second: Int = 11, callback: Callback?) {
        GlobalScope.launch {
            removeCommand(mac, 0xAA)
            captrueIng = true;
            // Only one capture timeout is pending at a time. A new capture restarts the
            // second*1000 ms timer, for example 11 gives 11000 ms.
            hander.removeMessages(0x70);
            val message = Message()
            message.what = 0x70;
            message.obj = device.mac;
            hander.sendMessageDelayed(message, (second * 1000).toLong());

            // For Pro receivers only the timeout is armed and no capture command goes out.
            if(!device.isRxPro){
                Log.w("captrue_ir", "start captrue")
                // The duration is sent as one byte, so values above 127 wrap to negative bytes.
                irCmd = Command.getCommand(0x70, byteArrayOf(*mac, second.toByte()))
                println(StringUtil.bytesToHexString(irCmd));
                reliableSend(irCmd, callback)
            }
        }
    }

    fun cancelCaptureIr(mac: ByteArray, callback: Callback? = null) {
        // Drop the pending timeout and the stored 0x70 callback before asking the device to stop,
        // so a late timeout does not act on a cancelled capture.
        hander.removeMessages(0x70);
        callbackMap.remove(0x70);
        captrueIng = false;
        reliableSend(Command.getCommand(0xAA, byteArrayOf(*mac, 0x01)), callback)
    }

    fun getRxMutilview(mac: ByteArray): DeviceInfo? {
        // Returns the first type-10 entry with this mac, or null if there is none.
        rxList.forEach {
            if (it.type == 10 && it.mac.contentEquals(mac)) {
                return it;
            }
        }
        return null;
    }

    fun sendUart(mac: ByteArray, data: ByteArray, rate: Int = 6, uartType: Int, callback: Callback) {
        var type = 0;
        // Maps uartType 1, 2 and 4 to wire types 2, 0 and 1. Any other value returns without
        // sending, and the callback is never called.
        when (uartType) {
            1 -> {
                type = 2;
            }
            2 -> {
                type = 0;
            }
            4 -> {
                type = 1;
            }
            else -> {
                return;
            }
        }
        send485(mac, data, rate, type, callback)
    }

    fun sendUart(mac: ByteArray, data: ByteArray, rate: Int = 6, callback: Callback) {
        send485(mac, data, rate, 2, callback)
    }

    fun send485(
        mac: ByteArray,
        data: ByteArray,
        rate: Int = 6,
        uart_type: Int = 0,
        callback: Callback?
    ) {
        GlobalScope.launch {
            send485Step(data, mac, uart_type, rate, callback, this@DeviceControl)
        }
    }


    fun getUart(
        mac: ByteArray,
        uart_type: Int,
        rateType: Int,
        dataLen: Int = 1024,
        waitTime: Int = 10,
        callback: Callback
    ) {
        // dataLen goes out big-endian in two bytes, so 1024 becomes 0x04 0x00 and values above
        // 65535 lose their high bits. waitTime is one byte.
        sendCommand(
            Command.getCommand(
                0x9C,
                byteArrayOf(
                    *mac, uart_type.toByte(), rateType.toByte(),
                    0, 0, 0, 0,
                    (dataLen shr 8).toByte(), (dataLen).toByte(),
                    waitTime.toByte()
                )
            ), callback
        )
    }

    fun getUartBaudRate(mac: ByteArray) {
        sendCommand(Command.getCommand(0x7E, mac.clone())) {
            println("uart rate" + it.contentToString())
        }
    }

    fun setUartBaudRate(mac: ByteArray, rate: Int, callback: Callback?) {
        sendCommand(Command.getCommand(0x7C, byteArrayOf(*mac, rate.toByte())), callback)
    }

    fun set485BaudRate(mac: ByteArray, rate: Int, type: Int, callback: Callback?) {
        sendCommand(Command.getCommand(0xA0, byteArrayOf(*mac, type.toByte(), rate.toByte())), callback)
    }

    fun setGpio(mac: ByteArray, data: ByteArray, callback: Callback? = null) {
        sendCommand(Command.setGPIO(mac, data)) {
            println("setGpio" + it.contentToString());
        }
    }

    fun setGpio(mac: ByteArray, num: Byte, value: Byte, callback: Callback? = null) {
        println("setGpio data:$num,$value");
        val command = Command.setGPIO(mac, num, value)
        println(StringUtil.bytesToHexString(command))
        reliableSend(command, callback)
    }

    fun setMultipleGpio(mac: ByteArray, data: ByteArray, callback: Callback? = null) {
        println("setMultipleGpio data:${data.contentToString()}");
        reliableSend(Command.getCommand(0xB2, byteArrayOf(*mac, *data)), callback)
    }

    fun setGroupIp(id: Int, device: DeviceInfo, callback: Callback?) {
        reliableSend(Command.setGroupIdUdp(id, device.mac), callback)
    }

    fun getGroupIp(device: DeviceInfo) {
        val command = Command.getCommand(0x52, device.mac.clone())
        println(StringUtil.bytesToHexString(command))
        reliableSend(command)
    }



    fun setGroupIp(id: Int, mac: ByteArray, callback: Callback) {
        val deviceInfo = deviceMap[DeviceMac(mac)]
        if (deviceInfo != null) {
            // Both the local groupId and the command need a known device whose crc matches
            // LkConfig.crc. Otherwise nothing is sent.
            if (deviceInfo.crc == LkConfig.crc) {
                deviceInfo.groupId = id;
                reliableSend(Command.setGroupIdUdp(id, mac), callback)
            }
        }
    }

    /**
     * Unlike setGroupIp, the command is sent even for unknown or crc-mismatched devices. Only the
     * local groupId update is conditional.
     */
    fun setGroupIp2(id: Int, mac: ByteArray, callback: Callback) {
        val deviceInfo = deviceMap[DeviceMac(mac)]
        if (deviceInfo != null) {
            if (deviceInfo.crc == LkConfig.crc) {
                deviceInfo.groupId = id;
            }
        }
        reliableSend(Command.setGroupIdUdp(id, mac), callback)
    }


    fun setDeviceIp(ip: String, device: DeviceInfo, callback: Callback) {
        if (device.dhcp_mode == 0) {
            // The IP is sent only from the DHCP reply's callback, so it follows that reply. The
            // reply is read at index 20, so it must be at least 21 bytes long.
            reliableSend(Command.setDHCP(device.mac, 0)) {
                println("setDeviceIp dhcp ,succes" + it[20])
                device.dhcp_mode = 0
                reliableSend(Command.setDeviceIp(device.mac, ip), callback)
            }
        } else {
            reliableSend(Command.setDeviceIp(device.mac, ip), callback)
        }
    }


}

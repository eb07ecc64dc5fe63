package com.valvano.video.command

import android.util.Log
import com.valvano.video.CommandUdp
import com.valvano.video.util.AesUtil
import com.valvano.video.util.StringUtil
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DeviceControl {

    var debug = false
    var i = 0
    var lastRestartTime = 0L
    private var onScanCallback: ScanCallback? = null
    private var scanCallback: ScanCallback? = null
    val recvMsgTimeMap: MutableMap<DeviceMac, Long> = LinkedHashMap()
    private var callbackMap: MutableMap<Int, Callback> = LinkedHashMap()
    private var commandUdp: CommandUdp
    private val encrypt: AesUtil
    private val commandQueueMap: ConcurrentHashMap<DeviceMac, ConcurrentHashMap<Int, CommadPackage>>
    var seqNo = 0

    fun interface Callback {
        fun invoke(data: ByteArray)
    }

    fun interface ScanCallback {
        fun invoke(device: DeviceInfo)
    }

    fun stopScan() {
        scanCallback = null
        println("device stop scan")
        callbackMap.clear()
        recvMsgTimeMap.clear()
        // The shared instance is released here, so later callers cannot reuse this stopped object
        // through it.
        instance = null
        commandUdp.stop()
        commandQueueMap.clear()
    }

    fun setDeviceIp(ip: String, mask: String, gate: String, device: DeviceInfo) {
        if (device.dhcp_mode == 0) {  //  设置ip前先设置为dhcp模式
            reliableSend(Command.setDHCP(device.mac, 0)) {
                it.apply {
                    // This reads byte 20 of the response, so the reply must be at least 21 bytes
                    // long.
                    val msg = "setDeviceIp dhcp ,succes${it[20]}"
                    println(msg)
                }
                device.dhcp_mode = 0
                reliableSend(Command.setDeviceIp(device.mac, ip, mask, gate))
            }
        } else {
            reliableSend(Command.setDeviceIp(device.mac, ip, mask, gate))
        }
    }

    fun setDeviceID(id: Int, device: DeviceInfo, callback: Callback?) {
        reliableSend(Command.setDeviceId(id, device.mac), callback)
    }

    fun sendSimpleCommand(mac: ByteArray, cmdId: Int, callback: Callback?) {
        val cmd = Command.getCommand(cmdId, *mac)
        sendCommand(cmd, callback)
    }

    fun sendSimpleCommand(device: DeviceInfo, cmdId: Int, callback: Callback?) {
        val cmd = Command.getCommand(cmdId, *device.mac)
        sendCommand(cmd, callback)
    }

    fun sendSimpleCommand(ip: String, mac: ByteArray, cmdId: Int, callback: Callback?) {
        val cmd = Command.getCommand(cmdId, *mac)
        val cmd2 = addSeqNo(cmd)
        // Unlike the other overloads, this always encrypts whatever debug is set to, and it never
        // registers the callback.
        var data = encrypt.encryptCommand(cmd2)
        commandUdp.send(data, ip)
    }

    fun closeAudioPreview(deviceInfo: DeviceInfo, callback: Callback?) {
        setDelay(deviceInfo, 40003, callback)
    }

    fun openAudioPreview(deviceInfo: DeviceInfo, callback: Callback?) {
        setDelay(deviceInfo, 40004, callback)
    }

    fun setDelay(deviceInfo: DeviceInfo, time: Int, callback: Callback?) {
        // The time goes big-endian in two bytes, so only its low 16 bits reach the device.
        sendCommand(Command.getCommand(0x0203, *deviceInfo.mac, (time shr 8).toByte(), time.toByte()), callback)
    }

    /**
     *   关闭hdmi
     */
    fun closeHdmi(device: DeviceInfo, callback: Callback? = null) {
        device.hdmiStatus = 1
        sendCommand(Command.getCommand(0x80, *device.mac, 1), callback)
    }

    // 打开hdmi
    fun openHdmi(device: DeviceInfo, callback: Callback? = null) {
        device.hdmiStatus = 0
        sendCommand(Command.getCommand(0x80, *device.mac, 0), callback)
    }


    fun openHdmi(mac: ByteArray, callback: Callback? = null) {
        sendCommand(Command.getCommand(0x80, *mac, 0), callback)
    }

    // 获取hdmi状态
    fun getHdmiStatus(device: DeviceInfo, callback: Callback? = null) {
        sendCommand(Command.getCommand(0x82, *device.mac), callback)
    }

    // 设置device名称
    fun setDeviceName(name: String, device: DeviceInfo, callback: Callback? = null) {
        reliableSend(Command.setDeviceName(name, device.mac), callback)
    }

    // 获取device名称
    fun getDeviceName(device: DeviceInfo, callback: Callback? = null) {
        StringUtil.bytesToHexString(Command.getCommand(0x0056, *device.mac)).also {
            println(it)
        }
        reliableSend(Command.getCommand(0x0056, *device.mac), callback)
    }

    fun sendIr(mac: ByteArray, irData: ByteArray, callback: Callback? = null) {
        // IR data shorter than 30 bytes is dropped without calling the callback. The 30-byte head
        // is only used for the log line.
        if (irData.size < 30) {
            return
        }
        val irHead = Arrays.toString(irData.copyOfRange(0, 30))
        val macText = Arrays.toString(mac)
        Log.e("irLearn", "发送 ir data:$irHead,mac:$macText")
        reliableSend(
            Command.getCommand(0x72, *mac, (irData.size shr 8).toByte(), irData.size.toByte(), *irData),
            callback
        )
    }

    fun getDeviceInfoIMM(data: ByteArray): DeviceInfo {
        val info = DeviceConversion.byteToDevice(data)
        if (info.featIO()) {
            info.ioCount = 3
        }
        // The manager password is re-sent only when the name and crc disagree: an empty name with
        // a nonzero crc, or a name with a zero crc.
        if (info.managerName.isEmpty() && info.crc != 0) {
            setManagerPwd(info.mac, 0, "", "", info.managerPwd)
        } else if (info.managerName.isNotEmpty() && info.crc == 0) {
            setManagerPwd(info.mac, 0, "", "", info.managerPwd)
        }
        onScanCallback?.invoke(info)
        return info
    }

    fun sendCommand(cmd: ByteArray, callback: Callback? = null) {
        sendCommand2(addSeqNo(cmd), callback)
        if (callback != null) {
            // Callbacks are keyed by the id of the command before numbering. A later command with
            // the same id replaces the earlier callback.
            callbackMap[Command.getCmdId(cmd)] = callback
        }
    }

    fun reliableSend(cmd: ByteArray, callback: Callback? = null) {
        val seqCmd = addSeqNo(cmd)
        val cmdId = Command.getCmdId(cmd)
        val encrypted = encrypt.encryptCommand(seqCmd)
        // The queued copy is always encrypted and aimed at the broadcast address, even when debug
        // sends the live packet unencrypted.
        addCommand(CommadPackage(seqCmd, encrypted, "255.255.255.255"))
        sendCommand2(seqCmd)
        if (callback != null) {
            callbackMap[cmdId] = callback
        }
    }

    fun reliableSend(ip: String, cmd: ByteArray, callback: Callback? = null) {
        val seqCmd = addSeqNo(cmd)
        val cmdId = Command.getCmdId(cmd)
        val encrypted = encrypt.encryptCommand(seqCmd)
        addCommand(CommadPackage(seqCmd, encrypted, ip))
        sendCommand2(seqCmd)
        if (callback != null) {
            callbackMap[cmdId] = callback
        }
    }

    fun restartUdp() {
        // Restarts are throttled to one per 2000 ms. Repeated send failures inside that window do
        // not stop the socket again.
        if (System.currentTimeMillis() - lastRestartTime < 2000L) {
            return
        }
        println("udp restartUdp")
        lastRestartTime = System.currentTimeMillis()
        commandUdp.stop()
        GlobalScope.launch {
            // The restarted socket gets 400 ms before it is started, then 100 ms more before a
            // scan is sent on it.
            delay(400)
            startUdp()
            commandUdp.sendTime = 0L
            delay(100)
            sendCommand(Command.scanMuti())
        }
    }

    fun sendCommand2(cmd2: ByteArray, callback: Callback? = null) {
        var data = cmd2
        if (!debug) {
            data = encrypt.encryptCommand(data)
        }
        if (scanCallback != null && !commandUdp.isConnect()) {
            commandUdp.sendTime = 0L
            println("udp isConnect false")
            restartUdp()
        }
        commandUdp.send(data)
    }

    private fun sendCommand(ip: String, cmd: ByteArray) {
        if (scanCallback != null && !commandUdp.isConnect()) {
            commandUdp.sendTime = 0L
            println("udp isConnect false")
            restartUdp()
        }
        commandUdp.send(cmd, ip)
    }

    // Inserts a 4-byte sequence number in front of the trailing checksum byte,
    // then updates the length bytes, the header sum and the trailing checksum.
    fun addSeqNo(cmd: ByteArray): ByteArray {
        // A seqNo of 0 turns numbering off, so the command goes out unchanged. Otherwise the
        // counter is bumped before use, so the first numbered command carries seqNo + 1.
        var seq = seqNo
        if (seq == 0) {
            return cmd
        }
        seq++
        seqNo = seq
        val length = cmd.size
        val result = ByteArray(length + 4)
        System.arraycopy(cmd, 0, result, 0, cmd.size - 1)
        var sum = cmd[cmd.size - 1].toInt()
        // The four sequence bytes are written low byte first, starting where the old checksum byte
        // was. Each byte is added to the old checksum, so the result is still the sum taken modulo
        // 256.
        for (index in length - 1..length + 2) {
            result[index] = seq.toByte()
            sum += result[index]
            seq = seq shr 8
        }
        // This uses the original size. For a 24-byte command the result is 28 bytes and the length
        // field is 8.
        val bodyLength = length - 16
        result[17] = (bodyLength shr 8).toByte()
        result[18] = bodyLength.toByte()
        // The header check byte is the low byte of the sum of bytes 15 to 18. It has to be
        // recomputed after the new length is written.
        result[19] = (result[15] + result[16] + result[17] + result[18]).toByte()
        result[length + 3] = sum.toByte()
        return result
    }

    fun getRespCode(data: ByteArray): Int {
        // Byte 20 is signed, so codes above 127 come back negative.
        return data[20].toInt()
    }

    fun setMaxBitrate(deviceInfo: DeviceInfo, bitrate: Int, callback: Callback?) {
        sendCommand(Command.setMaxBitrate(deviceInfo.mac, bitrate), callback)
    }

    fun getMaxBitrate(deviceInfo: DeviceInfo, callback: Callback?) {
        sendSimpleCommand(deviceInfo, 0x0209, callback)
    }

    fun getPlatformType(deviceInfo: DeviceInfo, callback: Callback?) {
        sendSimpleCommand(deviceInfo, 0x84, callback)
    }


    fun reboot(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x64, callback)
        // Repeat the reboot command twice more, 100 ms apart
        GlobalScope.launch {
            delay(100)
            sendSimpleCommand(deviceInfo, 0x64, callback)
            delay(100)
            sendSimpleCommand(deviceInfo, 0x64, callback)
            // This throws if deviceMac is null. It runs only after the third reboot send.
            recvMsgTimeMap[deviceInfo.deviceMac!!] = 0L
        }
    }

    fun reset(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x66, callback)
    }

    companion object {
        var instance: DeviceControl? = null
    }
}

package com.valvano.video.command

import android.annotation.SuppressLint
import android.util.Log
import com.valvano.video.model.Acount
import com.valvano.video.util.AcountInterface
import com.valvano.video.util.Crc16Util
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@SuppressLint("StaticFieldLeak")
@OptIn(DelicateCoroutinesApi::class)
class DeviceControl {
    private var acountUtil: AcountInterface? = null
    private val deviceMap = ConcurrentHashMap<DeviceMac, DeviceInfo>()
    private val rxList = CopyOnWriteArrayList<DeviceInfo>()
    private val deviceAccountsMap = mutableMapOf<DeviceMac, MutableSet<Acount>>()
    private val deviceAccountsMap2 = ConcurrentHashMap<DeviceMac, Acount>()
    private var currentAccount = Acount()

    fun interface Callback {
        fun invoke(data: ByteArray)
    }


    fun setManagerPwd(mac: ByteArray, name: String, pwd: String) {
        val crc16 = Crc16Util.getCrc16((name + pwd).encodeToByteArray())
        // An unknown MAC returns without sending; otherwise the stored manager password goes out
        // as the old one.
        val info = deviceMap[DeviceMac(mac)] ?: return
        setManagerPwd(mac, crc16, name, pwd, info.managerPwd)
    }

    fun setManagerPwd(mac: ByteArray, crc: Int, name: String, pwd: String, oldPwd: String = "", callback: Callback? = null) {
        reliableSend(cmd = Command.setManagerPwd(mac, crc, name, pwd, oldPwd), callback)
    }

    fun getManagerPwd(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x9a, callback)
    }

    fun addDevicePwd(mac: ByteArray, name: String, pwd: String, callback: Callback? = null) {
        Log.e("DeviceControl", "set device :${mac.contentToString()}")
        reliableSend(cmd = Command.setPwd(mac, 1, name, pwd), callback)
    }

    fun deleteDevicePwd(mac: ByteArray, name: String, pwd: String, callback: Callback? = null) {
        Log.e("DeviceControl", "set device 2 :${mac.contentToString()}")
        reliableSend(cmd = Command.setPwd(mac, 2, name, pwd)) {
            println("delete pwd:" + it[20])
        }
    }


    fun getDevicePwd(deviceInfo: DeviceInfo, page: Int, callback: Callback? = null) {
        reliableSend(cmd = Command.getCommand(0x8a, deviceInfo.mac + page.toByte())) {}
    }


    fun handRespDevicePwd(data: ByteArray) {
        // Byte 20 is the status; anything but 0, or a packet without the 24-byte header, is
        // dropped.
        if (data.size < 24 || data[20] != 0.toByte()) {
            Log.e("handRespDevicePwd", "error")
            return
        }

        val total = data[21].toInt()

        var page = data[22].toInt()
        val count = data[23].toInt()

        var deviceAccounts: List<Acount>? = null
        val mac = DeviceMac(getMac(data))

        // Only whole entries are read, so a short packet cannot overrun: 216 bytes gives (216 -
        // 24) / 64 = 3 entries even if count says more.
        val available = (data.size - 24) / 64
        for (i in 0 until minOf(count, available) step 1) {
            // Each entry is 64 bytes from offset 24, a 32-byte name then a 32-byte password;
            // trimming drops space and control-character padding, NUL included.
            val acontName = String(data, 24 + i * 64, 32).trim { it <= ' ' }
            val acontPwd = String(data, 32 + 24 + i * 64, 32).trim { it <= ' ' }

            val info = deviceMap[mac]

            if (info != null) {
                val element = Acount().apply {
                    this.name = acontName
                    this.pwd = acontPwd
                    this.crc = info.crc
                    this.admin = info.managerName
                    this.adminPwd = info.managerPwd
                    this.version = info.acountVersion
                }

                // This only adds to a set already present for this MAC; no set is created here.
                deviceAccountsMap[mac]?.add(element)
                // The entry whose crc, name and password match the current account is recorded as
                // this device's active account.
                if (currentAccount.crc == element.crc && currentAccount.name == acontName && currentAccount.pwd == element.pwd) {
                    deviceAccountsMap2[mac] = element
                }
                acountUtil?.addAcount(element)

            }
        }
        // A full page of 16 entries means more accounts may follow: request the next page
        if (count == 16 && total < 64 && total > page * 16) {
            // For example, total 40 on page 1 gives 40 > 16, so page 2 is requested and its reply
            // comes back through this same method.
            page += 1
            reliableSend(cmd = Command.getCommand(0x8a, getMac(data) + page.toByte())) {
                handRespDevicePwd(it)
            }
        } else {
            deviceAccounts = deviceAccountsMap[mac]?.toList()
            LkCommand.onAccountResonse(mac.mac, 0x8a, deviceAccounts)
        }
    }

    fun setDeviceKey(deviceInfo: DeviceInfo, status: Int, callback: Callback? = null) {
        println("setDeviceKey:${deviceInfo.name},status:$status")
        // The local key status is set before the command is sent; a null deviceMac throws here.
        deviceMap[deviceInfo.deviceMac!!]?.keyStatus = status
        reliableSend(cmd = Command.getCommand(0x8c, deviceInfo.mac + status.toByte()), callback)
    }

    fun setVideoStatus(deviceInfo: DeviceInfo, status: Int, callback: Callback? = null) {
        sendCommand(cmd = Command.getCommand(0x90, deviceInfo.mac + status.toByte()), callback)
    }

    fun getVideoStatus(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x92) {
            deviceInfo.videoEnable = it[20]
        }
    }

    fun getVideoWallStatus() {
        rxList.forEach { info ->
            if (info.type == 0 && info.featVideo() && info.highEnd()) {
                getVideoWall(info.mac)
            }
        }
    }

    fun setAudioStatus(deviceInfo: DeviceInfo, status: Int, callback: Callback? = null) {
        sendCommand(cmd = Command.getCommand(0x94, deviceInfo.mac + status.toByte()), callback)
    }

    fun getAudioStatus(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x96) {
        }
    }

    fun factoryReset(mac: ByteArray, callback: Callback? = null) {
        sendSimpleCommand(mac, 0x66, callback)
    }

    fun getVideoLock(mac: ByteArray, callback: Callback? = null) {
        sendSimpleCommand(mac, 0x68, callback)
    }

    fun getMonitor(mac: ByteArray, callback: Callback? = null) {
        sendSimpleCommand(mac, 0x6a, callback)
    }

    fun cmdSetHDMI_OFF_DELAY(mac: ByteArray, delayTime: Int, callback: Callback? = null) {
        // The delay goes out as two big-endian bytes, so 300 becomes 0x01, 0x2C and values above
        // 65535 lose their high bits.
        sendCommand(cmd = Command.getCommand(0x6c, mac + ((delayTime shr 8)).toByte() + (delayTime).toByte()), callback)
    }

    fun cmdGetHdmiOffDelayY(mac: ByteArray, callback: Callback? = null) {
        sendSimpleCommand(mac, 0x6e, callback)
    }

    fun setVideoWall(deviceInfo: DeviceInfo, maxRow: Int, maxCloum: Int, previewStatus: Int, callback: Callback? = null) {
        // With a grid, flag is the 1-based row-major tile index: row 2, column 3 in 4 columns
        // gives (2 - 1) * 4 + 3 = 7. A single screen is always 1.
        val flag = if (deviceInfo.maxRaw > 1 || deviceInfo.maxColumn > 1) {
            ((deviceInfo.raw - 1) * maxCloum) + deviceInfo.column
        } else {
            1
        }
        val raw = deviceInfo.raw
        val col = deviceInfo.column
        val uid = deviceInfo.uid.toInt()
        val orentation = deviceInfo.orientation % 4
        val cmd = Command.getCommand(
            0xa4,
            deviceInfo.mac
                    + maxRow.toByte()
                    + maxCloum.toByte()
                    + raw.toByte()
                    + col.toByte()
                    + (uid shr 24).toByte()
                    + (uid shr 16).toByte()
                    + (uid shr 8).toByte()
                    + (uid).toByte()
                    + orentation.toByte()
                    + previewStatus.toByte()
                    + flag.toByte()
        )

        val info = deviceMap[DeviceMac(deviceInfo.mac)]
        // The stored layout changes only when previewStatus is 0; other values leave it as it was.
        if (previewStatus == 0) {
            info?.apply {
                this.maxRaw = maxRow
                this.maxColumn = maxCloum
                this.raw = raw
                this.column = col
                this.orientation = orentation
                this.uid = uid.toLong()
            }
        }
        println("VideoWall: ${cmd.contentToString()}")
        info?.apply {
            reliableSend(info.ipAddress, cmd) {
                println("resp video wall:" + it.contentToString())
            }
        }

        // One second later the wall settings are read back for the caller's callback.
        GlobalScope.launch {
            delay(1000)
            getVideoWall(deviceInfo.mac, callback)
        }
        GlobalScope.launch {
            delay(5000)
            // Five seconds later this MAC's receive time is set 15 seconds into the future.
            recvMsgTimeMap[DeviceMac(deviceInfo.mac)] = System.currentTimeMillis() + 15000
        }

    }


}

package com.valvano.video.command

import android.util.Log
import com.valvano.server.mode.IpModel
import com.valvano.server.mode.VideoWallMode
import com.valvano.video.LkConfig
import com.valvano.video.model.Acount
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class DeviceControl {

    private var i = 0

    private val deviceMap: ConcurrentHashMap<DeviceMac, DeviceInfo> = ConcurrentHashMap<DeviceMac, DeviceInfo>()


    private val recvMsgTimeMap: MutableMap<DeviceMac, Long> = LinkedHashMap<DeviceMac, Long>()


    private val rxList: CopyOnWriteArrayList<DeviceInfo> = CopyOnWriteArrayList()


    private val ioCountMap: MutableMap<DeviceMac, Int> = LinkedHashMap<DeviceMac, Int>()


    private val kvmMap: MutableMap<DeviceMac, DeviceMac?> = LinkedHashMap<DeviceMac, DeviceMac?>()


    private val kvmUsbMap: MutableMap<DeviceMac, Int> = LinkedHashMap<DeviceMac, Int>()


    private val txSupportMultiviewNumMap: MutableMap<DeviceMac, Int> = LinkedHashMap<DeviceMac, Int>()


    private val previewVideoPathMap: MutableMap<DeviceMac, String?> = LinkedHashMap<DeviceMac, String?>()

    private val previewPicturePathMap: MutableMap<DeviceMac, String?> =
        LinkedHashMap<DeviceMac, String?>()

    private var callbackMap: MutableMap<Int, Callback?> = LinkedHashMap<Int, Callback?>()


    private var videoWallCallback: Callback? = null



    private var onKvmChange: OnKvmChange? = null


    private var onVideoPath: OnVideoPath? = null


    var respCallback: RespCallback? = null

    private var seqNo = 0

    fun handResp(data: ByteArray) {
        removeCommand(data)
        val cmdId: Int = com.valvano.video.command.Command.getCmdId(data)
        val len: Int = ((data[17].toInt() and 0xff) shl 8) + (data[18].toInt() and 0xff) - 2
        for (i in 0..len) {
            if (i + 20 >= data.size) {
                break
            }
            val b = data[i + 20]
        }
        val mac: ByteArray = getMac(data)
        val deviceMac = DeviceMac(mac)
        recvMsgTimeMap[deviceMac] = System.currentTimeMillis()
        if (this.seqNo != 0) {
            getSeqNo(data)
        }
        if (respCallback != null) {
            respCallback!!.invoke(cmdId, deviceMac, seqNo, data)
        }

        when (cmdId - 1) {
            244 -> {
                synchronized(this) {
                    val deviceInfo = getDeviceInfoIMM(data = data)
                    addDevice(deviceInfo = deviceInfo)
                }
            }

            517 -> Log.e("cmd", "cmdGetPreviewStatus:" + deviceMac.macStr)
        }

        when (cmdId - 1) {
            82 -> LkCommand.onIntResonse(
                mac,
                cmdId - 1,
                ((data[21].toInt() and 0xff) shl 8) + (data[22].toInt() and 0xff)
            )

            84, 88, 92, 120, 158, 164, 172, 523 -> LkCommand.onResponse(
                mac,
                cmdId - 1,
                data[20]
            )

            90, 96, 130, 142, 174 -> LkCommand.onIntResonse(
                mac,
                cmdId - 1,
                data[21].toInt()
            )

            86 -> LkCommand.onStringResonse(mac, cmdId - 1, String(data, 20, 32).trim { it <= ' ' })
            94 -> {
                val ipModel =
                    IpModel()
                ipModel.ip = byteToIp(data, 21)
                ipModel.mask = byteToIp(data, 25)
                ipModel.gate = byteToIp(data, 29)
                LkCommand.onIpResonse(mac, cmdId - 1, ipModel)
            }


            110 -> {
                Log.e("cmd", "cmdGET_HDMI_OFF_DELAY:" + deviceMac.macStr + "," + Arrays.toString(data))
            }


            112 -> {
                val irSize: Int = ((data[21].toInt() and 0xff) shl 8) + (data[22].toInt() and 0xff)
                if (data.size < 30 || irSize < 30 || irSize > data.size - 23) {
                    LkCommand.onIrResonse(mac, null, "error", data[20])
                } else {
                    LkCommand.onIrResonse(
                        mac,
                        data.copyOfRange(23, irSize + 23),
                        null,
                        0
                    )
                }
            }


            122 -> LkCommand.onIntResonse(
                mac,
                cmdId - 1,
                data[22].toInt()
            )
            138 ->
                println("cmdGetPwd ")
            150 -> {
            }
            154 -> {
                val acount = Acount()
                acount.admin = String(data, 27, 32).trim { it <= ' ' }
                acount.adminPwd = String(data, 59, 32).trim { it <= ' ' }
                LkCommand.onAccountResonse(mac, cmdId - 1, acount)
            }


            166 -> LkCommand.onVideoWallResonse(
                mac,
                VideoWallMode(data)
            )

            182 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    println("SET_RX_BIND_KVM. mac:$deviceMac;$status")
                }
            }

            184 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    if (status == 0 && data.size > 30) {
                        println("SET_TX_KVM_FUNCTION_CONFIG. mac:$deviceMac;$status")
                    }
                }
            }

            186 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    if (status == 0 && data.size > 30) {
                        val function = data[21]
                        println(
                            "GET_TX_KVM_FUNCTION_CONFIG. mac:" + deviceMac + ";" + status + "," + function
                        )
                        kvmUsbMap[deviceMac] = data[21].toInt()
                    }
                }
            }


            188 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    if (status == 0 && data.size > 30) {
                        val macNew = DeviceMac(Arrays.copyOfRange(data, 21, 27))
                        val macOld = kvmMap[deviceMac]
                        kvmMap[deviceMac] = macNew
                        if (macOld != macNew) {
                            if (onKvmChange != null) {
                                onKvmChange!!.invoke(deviceMac = deviceMac)
                            }
                            println("--GET_TX_KVM_BIND_DEV_MAC:$macOld,$macNew,$deviceMac")
                        }
                    }
                }
            }


            190 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    if (status == 0 && data.size > 30) {
                        println("SET_TX_UNBIND_KVM:$status")
                    }
                }
            }


            194 -> {
                Log.e("cmd", "GET_MULTIVIEW_SUPPORT_NUM:" + deviceMac.macStr + "," + Arrays.toString(data))
                txSupportMultiviewNumMap[deviceMac] = data[21].toInt()
            }


            196 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    println("GET_PREVIEW_PICTURE. mac:$deviceMac;$status")
                }
            }

            198 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    println("GET_PREVIEW_Video_Path. mac:$deviceMac;$status")
                    if (data[20].toInt() == 0 && data[21].toInt() == 2) {
                        val path = String(data, 22, 64).trim { it <= ' ' }
                        previewVideoPathMap[deviceMac] = path
                        val deviceInfo = deviceMap[deviceMac]
                        if (deviceInfo != null) {
                            if (onVideoPath != null) {
                                onVideoPath!!.invoke(device = deviceInfo, url = path)
                            }
                        }
                    }
                }
            }


            200 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    println("GET_PREVIEW_Pictrue_Path. mac:$deviceMac;$status")
                    if (data[20].toInt() == 0 && data[21].toInt() == 2) {
                        val path = String(data, 22, 64).trim { it <= ' ' }
                        previewPicturePathMap[deviceMac] = path
                    }
                }
            }



            521 -> LkCommand.onStringResonse(
                mac,
                cmdId - 1,
                (((data[21].toInt() and 0xff) shl 8) + (data[22].toInt() and 0xff)).toString()
            )

            else -> LkCommand.onResponse(mac, cmdId - 1, data[20])
        }

        if (cmdId - 1 == 138) {
            handRespDevicePwd(data)
        }
        if (cmdId - 1 == 515) {
            Log.e("cmd", "cmd_delay_time:" + deviceMac.macStr + "," + data[20].toInt())
        }
        if (cmdId - 1 == 158) {
            Log.e("cmd", "cmdsend485 resp:" + deviceMac.macStr + "," +
                        Arrays.toString(data))
        }
        if (cmdId - 1 == 517) {
            Log.e("cmd", "cmdGetPreviewStatus:" + deviceMac.macStr)
        }
        if (cmdId - 1 == 82) {
            Log.e("cmd_get_group_id", "resp for device:" + data.size)
        }
        if (cmdId - 1 == 90) {
            val deviceInfo = deviceMap[deviceMac]
            if (deviceInfo != null) {
                deviceInfo.scanTime = System.currentTimeMillis()
            }
        }
        if (cmdId - 1 == 112) {
            Log.e("captrue_ir", "resp for device:" + data.size)
            if (data.size < 60) {
                return
            }
        }
        if (cmdId - 1 == 136) {
            Log.e("deviceControl", "cmdSetPwd resp for device:" + deviceMac.macStr)
        }
        if (cmdId - 1 == 166) {
            videoWallCallback!!.invoke(data = data)
        }
        if (cmdId - 1 == 168) {
            if (data.size > 25) {
                println("gpioCount:" + data[21])
                ioCountMap[deviceMac] = data[21].toInt()
            }
        }
        if (true) {
            val callback: Callback? = callbackMap.remove(cmdId - 1)
            callback?.invoke(data = data)
        }
    }


    fun byteToIp(data: ByteArray, index: Int): String {
        var ip = ""
        for (i in index..index + 3) {
            ip += data[i].toInt() and 0xff
            if (i < index + 3) {
                ip += "."
            }
        }
        return ip
    }


    fun isTimeOut(mac: ByteArray?): Boolean {
        if (mac == null) {
            return true
        }
        val deviceInfo = deviceMap[DeviceMac(mac)] ?: return true
        return isTimeOut(deviceInfo = deviceInfo)
    }

    /*
    *
    * 检查设备设否超时  *
    */
    fun isTimeOut(deviceInfo: DeviceInfo): Boolean {
        if (deviceInfo.type == 20) {
            if (deviceInfo.rxList == null) {
                return false
            }
            var isRemove = false
            for (i in 0 until deviceInfo.rxList!!.size) {
                val bytes: ByteArray = deviceInfo.rxList!![i] as ByteArray
                if (bytes.isNotEmpty() && isTimeOut(mac = bytes)) {
                    deviceInfo.rxList!![i] = ByteArray(0)
                    deviceMap.remove(DeviceMac(bytes))
                    isRemove = true
                }
            }
            return isRemove
        }

        if (deviceInfo.type != 20) {
            val temp: DeviceInfo = deviceMap[deviceInfo.deviceMac] ?: return true
            if (temp.crc != LkConfig.crc) {
                return true
            }
        }
        val t = recvMsgTimeMap[deviceInfo.deviceMac!!] ?: return false
        if (deviceInfo.type == 0 &&
            deviceInfo.highEnd()
        ) {
            sendSimpleCommand(
                ip = deviceInfo.ipAddress,
                mac = deviceInfo.mac,
                cmdId = 166,
                callback = null
            )
        } else {
            sendSimpleCommand(
                ip = deviceInfo.ipAddress,
                mac = deviceInfo.mac,
                cmdId = 90,
                callback = null
            )
        }
        if (deviceInfo.isTx && deviceInfo.featImKvm()) {
            getTxKvmRx(deviceInfo = deviceInfo)
        }
        val timeout = System.currentTimeMillis() - t > 1000 * 6
        if (timeout) {
            deviceMap.remove(key = deviceInfo.deviceMac)
        }

        return timeout
    }

    // 获取设备id
    fun getDeviceId(deviceInfo: DeviceInfo) {
        sendSimpleCommand(
            ip = deviceInfo.ipAddress,
            mac = deviceInfo.mac,
            cmdId = 90,
            callback = null
        )
    }

    interface Callback {
        fun invoke(data: ByteArray)
    }

    interface RespCallback {
        fun invoke(cmdId: Int, mac: DeviceMac, seqNo: Int, data: ByteArray)
    }

    interface OnKvmChange {
        fun invoke(deviceMac: DeviceMac)
    }

    interface OnVideoPath {
        fun invoke(device: DeviceInfo, url: String)
    }
}

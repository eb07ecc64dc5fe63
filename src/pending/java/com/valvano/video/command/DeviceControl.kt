package com.valvano.video.command

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.valvano.server.mode.VideoWallMode
import com.valvano.video.CommandUdp
import com.valvano.video.UdpUtil
import com.valvano.video.model.Acount
import com.valvano.video.util.AcountInterface
import com.valvano.video.util.AesUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DeviceControl private constructor() {
    val deviceMap = ConcurrentHashMap<DeviceMac, DeviceInfo>()
    val recvMsgTimeMap = mutableMapOf<DeviceMac, Long>()

    val txList = CopyOnWriteArrayList<DeviceInfo>()
    val rxList = CopyOnWriteArrayList<DeviceInfo>()
    val videowallList = CopyOnWriteArrayList<DeviceInfo>()

    val deviceAccountsMap = mutableMapOf<DeviceMac, MutableSet<Acount>>()
    val deviceAccountsMap2 = ConcurrentHashMap<DeviceMac, Acount>()

    var currentAccount = Acount()

    val ioCountMap = mutableMapOf<DeviceMac, Int>()
    val kvmMap = mutableMapOf<DeviceMac, DeviceMac>()

    val kvmUsbMap = mutableMapOf<DeviceMac, Int>()

    val txSupportMultiviewNumMap = mutableMapOf<DeviceMac, Int>()

    val previewVideoPathMap = mutableMapOf<DeviceMac, String>()
    val previewPicturePathMap = mutableMapOf<DeviceMac, String>()
    val videoWallMap = mutableMapOf<DeviceMac, VideoWallMode>()

    private var callbackMap = mutableMapOf<Int, Callback>()
    private var scanCallback: ScanCallback? = null
    var videoWallCallback: Callback = Callback {
        // the device mac sits just before the trailing byte of the response
        val mac = DeviceMac(it.copyOfRange(it.size - 7, it.size - 1))
        deviceMap[mac]?.let { device ->
            videoWallMap[mac] = VideoWallMode(it)
            if (onOrientChange != null) {
                val mode = CommandRespUtil().respToVideoWall(it, device)
                if (mode) {
                    onOrientChange?.invoke(device)
                    // A device whose uid is 0 is also passed to the scan callback.
                    if (device.uid == 0L) {
                        scanCallback?.invoke(device)
                    }
                }

            }
            if (device.uid >= 0) {
                addVideoWall(deviceMap[mac])
            }

        }

    }

    var host = "255.255.255.255"
    private var commandUdp = CommandUdp()
    val encrypt = AesUtil.buildEncrytCipher()
    val decrypt = AesUtil.buildDecrytCipher()
    private val commandQueueMap = ConcurrentHashMap<DeviceMac, ConcurrentHashMap<Int, CommadPackage>>()

    var onScanCallback: ScanCallback? = null

    private fun addCommand(data: CommadPackage) {
        val cmdId = data.cmdId
        val mac = data.mac
        // Only one pending command is kept per mac and cmdId, so a newer one with the same id
        // replaces the older.
        if (commandQueueMap[mac] == null) {
            commandQueueMap[mac] = ConcurrentHashMap<Int, CommadPackage>()
        }
        commandQueueMap[mac]?.put(cmdId, data)
    }

    private fun removeCommand(data: ByteArray) {

        // a response carries the id of its request plus one
        val cmd = Command.getCmdId(data)
        // A response with id 0xf5 clears nothing, and a response id of 0xc0 clears the pending
        // 0x70 request.
        val d = cmd - 1
        if (d == 0xf4) return
        val cmdId = if (d == 0xff - 0x40) {
            0x70
        } else {
            d
        }
        val mac = DeviceMac(getMac(data))

        val q = commandQueueMap[mac]
        val p = q?.get(cmdId)
        // The pending entry is cleared only if its seqNo is positive and not newer than the
        // response's seqNo.
        if (p?.seqNo != null && p.seqNo > 0 && p.seqNo <= getSeqNo(data)) {
            q?.remove(cmdId)
        }
    }

    private fun removeCommand(mac: ByteArray, cmdId: Int) {
        val macKey = DeviceMac(mac)
        val q = commandQueueMap[macKey] ?: return
        q.remove(cmdId)
    }

    private fun resendCommand() {
        GlobalScope.launch {
            while (true) {
                for (i in commandQueueMap.values) {
                    val l = i.entries
                    for (j in l) {
                        val key = j.key
                        val value = j.value
                        value?.let {
                            it.resendCount++;
                            // Each pass, every 300 ms, resends every pending entry; on the ninth
                            // pass an entry is dropped yet still sent that last time.
                            if (it.resendCount > 8) {
                                i.remove(key)
                            }
                            sendCommand(it.ip, it.encryptData)
                        }

                    }
                }
                delay(300)
            }
        }
    }

    private fun startUdp() {
        commandUdp.start { data, _ ->
            var cd: ByteArray? = null
            // Packets under 21 bytes or not a whole number of 16-byte blocks are dropped before
            // decryption is tried.
            if (data.size < 21 || data.size % 16 != 0) {
                cd = null
            } else {
                // In debug mode packets are taken as plain bytes and never decrypted.
                if (!debug) {
                    cd = decrypt.decryptCommand(data)
                } else {
                    cd = data
                }

            }

            cd?.let {
                val cmdId = Command.getCmdId(it)
                if (cmdId == 0xffff) {
                    Log.e("udp", "check sum error")
                    return@let
                }
                if (cmdId == 0xfffe) {
                    Log.e("udp", "cmd id error")
                    return@let
                }
                // payload length, big-endian in bytes 17 and 18
                var size =
                    it[17].toInt() and 0xff shl 8 or (it[18].toInt() and 0xff)
                // A packet is 20 bytes plus its payload; anything shorter than the declared length
                // is dropped.
                if (size + 20 > it.size) {
                    Log.e("udp", "cmd payloadSize error")
                    return@let
                }
                // Extra trailing bytes are trimmed: with a payload of 4, the inclusive slice 0..23
                // keeps 24 bytes of a 32-byte packet.
                if (it.size > size + 20) {
                    size += 19
                    val d=it.sliceArray(0..size)
                    handResp(d)
                    return@let
                }
                handResp(it)
            }
        }
    }

    private var ip = ""
    private var lastRestartTime = 0L
    private var captrueIng = false
    private var debug = false
    private var i = 0
    private fun setLocalIp() {
        val l = UdpUtil.getNativeIpAddress()
        // The local address is updated only when one is found and it differs from the last one.
        if(l!=null&&l!=ip){
            Command.localIp=l
            ip=l

        }
    }

    var acountUtil: AcountInterface? = null

    /**
     * The resend loop and the UDP listener start as soon as the instance is built.
     */
    init {
        resendCommand()
        startUdp()
        Command.localPort = 9199
    }

    private var scanInterval: Long = 2000
    private var irCmd = byteArrayOf(0)
    private val captrueIr = 2000


    private var hander =
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            when (msg.what) {
                0x70 -> {
                    captrueIng = false
                    Log.w("captrue_ir", "hander cancel")
                    // The callback is removed first so it fires once; it gets the original bytes
                    // with a trailing 1 appended.
                    callbackMap.remove(0x70)?.invoke((msg.obj as ByteArray) + byteArrayOf(1))
                }
            }
            true
        })

    var seqNo = 1
        get() {
            field++
            return field

        }
    var onHdmiChange: OnHdmiChange? = null


    fun interface OnHdmiChange {
        operator fun invoke(device: DeviceInfo)
    }

    var onVideoPath: OnVideoPath? = null


    fun interface OnVideoPath {
        operator fun invoke(device: DeviceInfo, url: String)
    }


    var onKvmChange: OnKvmChange? = null

    fun interface OnKvmChange {
        operator fun invoke(deviceMac: DeviceMac)
    }

    var onOrientChange: OnOrientChange? = null


    fun interface OnOrientChange {
        operator fun invoke(device: DeviceInfo)
    }

    var respCallback: RespCallback? = null

    fun interface RespCallback {
        operator fun invoke(cmdId: Int, mac: DeviceMac, seqNo: Int, data: ByteArray)
    }

    fun interface Callback {
        operator fun invoke(data: ByteArray)
    }

    fun interface ScanCallback {
        operator fun invoke(device: DeviceInfo)
    }


}

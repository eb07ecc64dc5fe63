/*
 * Drives networked video units over UDP: it builds command packets, stamps them with a sequence
 * number, encrypts them and sends them by broadcast or to one address, then decrypts every reply
 * and dispatches it in handResp. Replies update a shared registry (deviceMap, the TX, RX and
 * video-wall lists, and the account, KVM and preview maps). They also reach LkCommand, the
 * one-shot callbacks in callbackMap and the listener interfaces. Packets sent with reliableSend
 * wait in commandQueueMap and are resent every 300 ms until acknowledged or out of retries. get()
 * builds the instance, which starts the resend loop and listener; stopScan stops both and drops
 * the instance.
 */
package com.valvano.video.command

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Log
import com.valvano.auto.TxData
import com.valvano.matrix.LkApplication
import com.valvano.server.mode.IpModel
import com.valvano.server.mode.VideoWallMode
import com.valvano.video.CommandUdp
import com.valvano.video.LkConfig
import com.valvano.video.UdpUtil
import com.valvano.video.model.Acount
import com.valvano.video.test.TestData
import com.valvano.video.util.AcountInterface
import com.valvano.video.util.AesUtil
import com.valvano.video.util.Crc16Util
import com.valvano.video.util.StringUtil
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The constructor is private, so get() is the only way in. Building the instance runs init, which
 * launches the resend loop and opens the UDP listener at once.
 */
@SuppressLint("StaticFieldLeak")
@OptIn(DelicateCoroutinesApi::class)
class DeviceControl private constructor() {

    companion object {
        /**
         * Reset to null by stopScan, so the next get() builds a new instance with its own socket,
         * callback map and resend loop.
         */
        private var instance: DeviceControl? = null
        
        /**
         * The instance is created on the first call and then reused. Callers on several threads
         * share the one instance, and so its command socket.
         */
        @Synchronized
        fun get(): DeviceControl {
            if (instance == null) {
                instance = DeviceControl()
            }
            return instance!!
        }
        
        /**
         * Returns the six bytes that end offset bytes before the end of data; with the default
         * offset of 1 that skips the trailing checksum byte. A 40-byte reply yields bytes 33..38.
         * Input shorter than offset + 6 gives an empty array.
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
            // Packets under 30 bytes give 0, like a null one, so callers cannot tell a missing
            // number from sequence 0.
            if(data.size<30){
                return 0L
            }
            var result = 0L
            var count = 0
            // Reads the four bytes just before the six MAC bytes (see getMac) as a little-endian
            // number. For a 40-byte reply with offset 1 it reads bytes 29..32, and byte 29 is the
            // lowest.
            var i = data.size-10-offset
            while (i < data.size-6-offset) {
                result += (data[i].toInt().and(0xFF)).shl(count)
                count += 8
                i++
            }
            return result
        }
        
        /**
         * Copies the string's bytes (Kotlin's default toByteArray, UTF-8) into data at index, with
         * no length limit and no terminator. The caller reserves the slot, and any unused bytes
         * keep their old value, which is zero in a fresh array.
         */
        fun string2Bytes(str: String, data: ByteArray, index: Int) {
            val bytes = str.toByteArray()
            System.arraycopy(bytes, 0, data, index, bytes.size)
        }
        
        /**
         * Serialises a DeviceInfo into a fixed 300-byte record, traced below. The first 20 bytes
         * stay zero and every field sits at a fixed offset. Strings take 32-byte slots, but
         * string2Bytes does not stop at the slot end, so a longer string runs into the next field.
         */
        fun deviceInfoToByteArray(deviceInfo: DeviceInfo): ByteArray {
            var data = ByteArray(300)
            
            var off = 20
            
            // Writes mac to bytes 20..25 and random_mac to 26..31. off only advances by 6 and ends
            // at 26, so the offsets that follow count from byte 26.
            for (i in 0..5) {
                data[off] = deviceInfo.mac[i]
                data[off + 6] = deviceInfo.random_mac[i]
                off++
            }
            
            // groupPort goes high byte then low byte at 38 and 39. type lands at 44, mode at 46
            // and feature at 51 and 52, big-endian.
            data[off + 12] = (deviceInfo.groupPort.shr(8)).toByte()
            data[off + 13] = deviceInfo.groupPort.toByte()
            
            data[off + 18] = deviceInfo.type.toByte()
            
            data[off + 20] = deviceInfo.mode.toByte()
            
            data[off + 25] = (deviceInfo.feature.shr(8)).toByte()
            data[off + 26] = deviceInfo.feature.toByte()
            
            // Moves off to 59, where the three addresses start.
            off += 33
            
            // Each address is written in reverse byte order: ip[3] goes to byte 59 and ip[0] to
            // 62. The mask fills 63..66 and the gateway 67..70.
            for (i in 0..3) {
                data[off + i] = deviceInfo.ip[3-i]
                data[off + 4 + i] = deviceInfo.netMask[3-i]
                data[off + 8 + i] = deviceInfo.gatWay[3-i]
            }
            
            off += 12
            
            // name starts at 71, sysName at 103 and sysPwd at 135, each given 32 bytes.
            string2Bytes(deviceInfo.name, data, off)
            off += 32
            
            string2Bytes(deviceInfo.sysName, data, off)
            off += 32
            
            string2Bytes(deviceInfo.sysPwd, data, off)
            off += 32
            
            // off is 167 here. crc goes big-endian at 167 and 168, then the video and audio flags
            // at 169 and 170. managerName follows at 171 and managerPwd at 203, which ends inside
            // the 300 bytes.
            data[off] = (deviceInfo.crc.shr(8)).toByte()
            data[off + 1] = (deviceInfo.crc).toByte()

            data[off + 2] = deviceInfo.videoEnable.toByte()
            data[off + 3] = deviceInfo.audioEnable.toByte()
            
            off += 4
            string2Bytes(deviceInfo.managerName, data, off)
            off += 32
            
            string2Bytes(deviceInfo.managerPwd, data, off)
            
            return data
        }
    }

    // 设备列表
    val deviceMap = ConcurrentHashMap<DeviceMac, DeviceInfo>()
    /**
     * Time in milliseconds of the last reply from each unit, written by handResp and compared with
     * the clock by isTimeOut. A value set in the future (setVideoWall) delays the timeout, and a
     * value of 0 (reboot) forces it.
     */
    val recvMsgTimeMap = ConcurrentHashMap<DeviceMac, Long>()

    /**
     * Units split by isTx as addDevice sees them. In this class entries leave only through
     * refresh, removeDevice (type 10) and clearVideoWalls (type 20), not on timeout.
     */
    val txList = CopyOnWriteArrayList<DeviceInfo>()
    val rxList = CopyOnWriteArrayList<DeviceInfo>()
    /**
     * Wall entries of type 20 built by createVideoWall. Each rxList holds the MAC of the RX at
     * each position, and empty arrays mark free positions.
     */
    val videowallList = CopyOnWriteArrayList<DeviceInfo>()

    /**
     * User accounts read from each unit by handRespDevicePwd. addDevice creates the set and
     * empties it before requesting page 1 again.
     */
    val deviceAccountsMap = mutableMapOf<DeviceMac, MutableSet<Acount>>()
    /**
     * Per unit, the account whose crc, name and password match currentAccount; it is filled while
     * account pages are parsed.
     */
    val deviceAccountsMap2 = ConcurrentHashMap<DeviceMac, Acount>()

    var currentAccount = Acount()

    /**
     * GPIO count per unit from replies to 168; getGpioCount falls back to 3 when a unit has not
     * answered.
     */
    val ioCountMap = mutableMapOf<DeviceMac, Int>()
    // KVM 状态
    val kvmMap = mutableMapOf<DeviceMac, DeviceMac>()

    /**
     * The byte a TX reports in reply 186, read back by getKvmUsbConfig with 0 as the default.
     */
    val kvmUsbMap = mutableMapOf<DeviceMac, Int>()

    /**
     * Multiview count from reply 194. getMultiviewMaxNum and getMultiviewNum supply 9 or 0 when it
     * is missing.
     */
    val txSupportMultiviewNumMap = mutableMapOf<DeviceMac, Int>()

    // 各设备的预览视频路径
    val previewVideoPathMap = mutableMapOf<DeviceMac, String>()
    // 各设备的预览图片路径
    val previewPicturePathMap = mutableMapOf<DeviceMac, String>()
    /**
     * Last wall layout each unit reported (reply 166), read by getOrient and setVideoWallPreview.
     */
    val videoWallMap = mutableMapOf<DeviceMac, VideoWallMode>()

    /**
     * One-shot callbacks keyed by request id. handResp removes the entry for reply id minus one
     * and calls it. A second request with the same id sent before the reply replaces the first
     * callback.
     */
    private var callbackMap = ConcurrentHashMap<Int, Callback>()
    /**
     * Set by scan and cleared by stopScan. While it is non-null the discovery thread keeps running
     * and sendCommand2 restarts a disconnected socket. It also receives device and wall updates.
     */
    private var scanCallback: ScanCallback? = null
    /**
     * Handles reply 166 as called from handResp. It stores the unit's VideoWallMode and, when a
     * listener is set, lets CommandRespUtil apply the mode to the known device; a reported change
     * is then announced. Finally it places the unit into its wall.
     */
    var videoWallCallback: Callback = Callback {
        // the device mac sits just before the trailing byte of the response
        val mac = DeviceMac(it.copyOfRange(it.size - 7, it.size - 1))
        // Replies from units not yet in deviceMap are ignored.
        deviceMap[mac]?.let { device ->
            videoWallMap[mac] = VideoWallMode(it)
            if (onOrientChange != null) {
                val mode = CommandRespUtil().respToVideoWall(it, device)
                if (mode) {
                    onOrientChange?.invoke(device)
                    if (device.uid == 0L) {
                        scanCallback?.invoke(device)
                    }
                }

            }
            // A unit with any non-negative uid goes through addVideoWall; with uid 0 that only
            // takes it out of other walls.
            if (device.uid >= 0) {
                addVideoWall(deviceMap[mac])
            }

        }

    }

    var host = LkConfig.broadcastIp
    /**
     * Socket wrapper: startUdp attaches the receive handler, and stop and restartUdp close and
     * reopen it.
     */
    private var commandUdp = CommandUdp()
    /**
     * AES ciphers used for every outgoing packet, and for every incoming one unless debug is set.
     */
    val encrypt = AesUtil.buildEncrytCipher()
    val decrypt = AesUtil.buildDecrytCipher()
    /**
     * Pending reliable packets per unit MAC and request id. A new reliableSend with the same MAC
     * and id replaces the pending one.
     */
    private val commandQueueMap = ConcurrentHashMap<DeviceMac, ConcurrentHashMap<Int, CommadPackage>>()
    /**
     * Set only by stopScan; the resend coroutine checks it before each pass.
     */
    @Volatile
    private var resendStopped = false

    /**
     * Called from getDeviceInfoIMM for every parsed device record, before addDevice runs.
     */
    var onScanCallback: ScanCallback? = null

    /**
     * Files the package under its MAC and request id. An existing entry for that pair is
     * overwritten, so only the latest copy is resent.
     */
    private fun addCommand(data: CommadPackage) {
        val cmdId = data.cmdId
        val mac = data.mac
        if (commandQueueMap[mac] == null) {
            commandQueueMap[mac] = ConcurrentHashMap<Int, CommadPackage>()
        }
        commandQueueMap[mac]?.put(cmdId, data)
    }

    private fun removeCommand(data: ByteArray) {

        // a response carries the id of its request plus one
        val cmd = Command.getCmdId(data)
        val d = cmd - 1
        // Replies to request 0xF4 leave the queue untouched.
        if (d == 0xf4) return
        // A reply with id 0xC0 gives d = 0xBF and clears the pending 0x70 request, because that
        // pair of ids differs by more than one.
        val cmdId = if (d == 0xff - 0x40) {
            0x70
        } else {
            d
        }
        val mac = DeviceMac(getMac(data))

        val q = commandQueueMap[mac]
        val p = q?.get(cmdId)
        // The pending copy is dropped only when the reply carries a sequence at least as high as
        // the one sent. With 5 sent, replies stamped 5 or 7 clear it and 3 does not. A package
        // with sequence 0 stays until its retries run out.
        if (p?.seqNo != null && p.seqNo > 0 && p.seqNo <= getSeqNo(data)) {
            q?.remove(cmdId)
        }
    }

    /**
     * Drops a pending request by MAC and id without waiting for a reply; captureIr uses it to stop
     * resending 0xAA.
     */
    private fun removeCommand(mac: ByteArray, cmdId: Int) {
        val macKey = DeviceMac(mac)
        val q = commandQueueMap[macKey] ?: return
        q.remove(cmdId)
    }

    /**
     * Every 300 ms, resends each pending package to its stored address using its already encrypted
     * bytes. resendCount rises each pass, and the pass where it reaches 9 removes the entry but
     * still sends it. A package is therefore resent at most 9 times, for about 2.7 s after the
     * first send.
     */
    private fun resendCommand() {
        GlobalScope.launch {
            while (!resendStopped) {
                for (i in commandQueueMap.values) {
                    val l = i.entries
                    for (j in l) {
                        val key = j.key
                        val value = j.value
                        value?.let {
                            it.resendCount++;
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

    /**
     * Attaches the receive handler, which filters, decrypts, checks and trims each packet before
     * handing it to handResp.
     */
    private fun startUdp() {
        commandUdp.start { data, _ ->
            var cd: ByteArray? = null
            // Anything under 21 bytes, or not a whole number of 16-byte blocks, is dropped. In
            // debug mode packets are taken as plain bytes.
            if (data.size < 21 || data.size % 16 != 0) {
                cd = null
            } else {
                if (!debug) {
                    cd = decrypt.decryptCommand(data)
                } else {
                    cd = data
                }

            }

            cd?.let {
                val cmdId = Command.getCmdId(it)
                // getCmdId reports a checksum failure as 0xFFFF and a bad id as 0xFFFE; both are
                // logged and dropped.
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
                // The packet must hold the 20 header bytes plus the declared payload; shorter ones
                // are dropped.
                if (size + 20 > it.size) {
                    Log.e("udp", "cmd payloadSize error")
                    return@let
                }
                // Bytes beyond the declared size are cut off. For example, size 11 in a 32-byte
                // decrypted packet gives slice 0..30, a 31-byte packet.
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
    var i = 0
    /**
     * Polled by the scan loop. It pushes a changed local address into Command.localIp and
     * remembers it; a null or unchanged result does nothing.
     */
    private fun setLocalIp() {
        val l = UdpUtil.getNativeIpAddress()
        if(l!=null&&l!=ip){
            Command.localIp=l
            ip=l

        }
    }

    var acountUtil: AcountInterface? = null


    private var scanInterval: Long = 2000
    private var irCmd = byteArrayOf(0)
    private val captrueIr = 2000


    /**
     * Main-thread handler that ends an IR capture. captureIr posts message 0x70 delayed by the
     * capture time, and cancelCaptureIr removes it. When it fires, the pending 0x70 callback is
     * removed and called with the device MAC plus a trailing 1.
     */
    private var hander =
        Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            when (msg.what) {
                0x70 -> {
                    captrueIng = false
                    Log.w("captrue_ir", "hander cancel")
                    callbackMap.remove(0x70)?.invoke((msg.obj as ByteArray) + byteArrayOf(1))
                }
            }
            true
        })

    /**
     * Each read of this property increments the backing field and returns the new value, so even
     * logging it advances the counter; addSeqNo relies on this.
     */
    var seqNo = 1
        get() {
            field++
            return field

        }
    /**
     * Called when addDevice sees a known unit report a different state.
     */
    var onHdmiChange: OnHdmiChange? = null


    fun interface OnHdmiChange {
        operator fun invoke(device: DeviceInfo)
    }

    /**
     * Called with the path from a reply to 198, when the unit is in deviceMap.
     */
    var onVideoPath: OnVideoPath? = null


    fun interface OnVideoPath {
        operator fun invoke(device: DeviceInfo, url: String)
    }


    /**
     * Called when a TX's bound MAC in reply 188 differs from the stored one, including the first
     * report.
     */
    var onKvmChange: OnKvmChange? = null

    fun interface OnKvmChange {
        operator fun invoke(deviceMac: DeviceMac)
    }

    /**
     * Checked by videoWallCallback. When it is null the wall mode is stored but not applied to the
     * device.
     */
    var onOrientChange: OnOrientChange? = null


    fun interface OnOrientChange {
        operator fun invoke(device: DeviceInfo)
    }

    /**
     * Sees every reply, with its id, MAC and sequence, before dispatch.
     */
    var respCallback: RespCallback? = null

    private var index = 0

    private var counter: Int = 0

    /**
     * Runs on construction, so the resend coroutine and listener start whenever get() builds a new
     * instance.
     */
    init {
        resendCommand()
        startUdp()
        Command.localPort = CommandUdp.MULTICAST_PORT
    }


    /**
     * Entry point for every checked, trimmed reply. It first clears the matching pending request
     * and stamps the unit's receive time. It then dispatches on reply id minus one, the request
     * id: the first when registers device records, and the second routes payloads to LkCommand or
     * local maps. The trailing checks handle side effects, and last the one-shot callback for that
     * request id runs. Many branches read byte 20 as a status.
     */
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
        // Any reply from a unit counts as a sign of life for isTimeOut, whatever its id.
        recvMsgTimeMap[deviceMac] = System.currentTimeMillis()
        val respSeqNo = getSeqNo(data).toInt()
        if (respCallback != null) {
            respCallback!!.invoke(cmdId, deviceMac, respSeqNo, data)
        }

        when (cmdId - 1) {
            // A device record is parsed and registered under the instance lock, so concurrent
            // records do not interleave in addDevice. This id also falls to the else branch below,
            // which passes data[20] to LkCommand.onResponse.
            244 -> {
                synchronized(this) {
                    val deviceInfo = getDeviceInfoIMM(data = data)
                    addDevice(deviceInfo = deviceInfo)
                }
            }

            517 -> Log.e("cmd", "cmdGetPreviewStatus:" + deviceMac.macStr)
        }

        when (cmdId - 1) {
            // Payload bytes 21 and 22 form a big-endian int: 0x01 and 0x2C give 300.
            82 -> LkCommand.onIntResonse(
                mac,
                cmdId - 1,
                ((data[21].toInt() and 0xff) shl 8) + (data[22].toInt() and 0xff)
            )

            // These replies pass on only the signed byte at offset 20.
            84, 88, 92, 120, 158, 164, 172, 523 -> LkCommand.onResponse(
                mac,
                cmdId - 1,
                data[20].toInt()
            )

            // These pass on the signed byte at 21 as an int.
            90, 96, 130, 142, 174 -> LkCommand.onIntResonse(
                mac,
                cmdId - 1,
                data[21].toInt()
            )

            // A 32-byte text field from offset 20, with padding and control characters trimmed.
            86 -> LkCommand.onStringResonse(mac, cmdId - 1, String(data, 20, 32).trim { it <= ' ' })
            // Three four-byte addresses from offsets 21, 25 and 29, each printed in dotted form.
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
                // The IR length sits at 21..22 and the pattern starts at 23. The pattern is
                // accepted only if the packet has at least 30 bytes and the length is between 30
                // and size − 23, so a 100-byte reply can carry up to 77 pattern bytes. Otherwise
                // an error is reported with the status byte at 20.
                val irSize: Int = ((data[21].toInt() and 0xff) shl 8) + (data[22].toInt() and 0xff)
                if (data.size < 30 || irSize < 30 || irSize > data.size - 23) {
                    LkCommand.onIrResonse(mac, null, "error", data[20].toInt())
                } else {
                    LkCommand.onIrResonse(
                        mac,
                        data.copyOfRange(23, irSize + 23),
                        null,
                        0
                    )
                }
            }


            // This reply's value is the byte at offset 22.
            122 -> LkCommand.onIntResonse(
                mac,
                cmdId - 1,
                data[22].toInt()
            )
            138 ->
                println("cmdGetPwd ")
            150 -> {
            }
            // Admin name from offset 27 and password from 59, 32 bytes each.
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
                        // Only a zero status in a packet of more than 30 bytes updates the stored
                        // value.
                        kvmUsbMap[deviceMac] = data[21].toInt()
                    }
                }
            }


            188 -> {
                if (true) {
                    val status: Int = data[20].toInt()
                    if (status == 0 && data.size > 30) {
                        // The bound MAC is bytes 21..26 and replaces the stored one.
                        val macNew = DeviceMac(Arrays.copyOfRange(data, 21, 27))
                        val macOld = kvmMap[deviceMac]
                        kvmMap[deviceMac] = macNew
                        // On a first report macOld is null, which differs from macNew, so the
                        // listener is called.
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
                // Stores byte 21 without checking status or length.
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
                    // A path is taken only with status 0 and byte 21 equal to 2. It is the 64
                    // bytes from offset 22, trimmed.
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



            // The big-endian value at 21..22 is passed on as decimal text.
            521 -> LkCommand.onStringResonse(
                mac,
                cmdId - 1,
                (((data[21].toInt() and 0xff) shl 8) + (data[22].toInt() and 0xff)).toString()
            )

            else -> LkCommand.onResponse(mac, cmdId - 1, data[20].toInt())
        }

        // Replies to 0x8A (138) are account pages, parsed here after the switch.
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
        // A reply to 90, the poll that isTimeOut and getDeviceId send, refreshes scanTime.
        // Freshness checks such as getDeviceForMac2 rely on scanTime.
        if (cmdId - 1 == 90) {
            val deviceInfo = deviceMap[deviceMac]
            if (deviceInfo != null) {
                deviceInfo.scanTime = System.currentTimeMillis()
            }
        }
        if (cmdId - 1 == 112) {
            Log.e("captrue_ir", "resp for device:" + data.size)
            // Short IR replies return here, so a registered 112 callback is neither removed nor
            // called for them.
            if (data.size < 60) {
                return
            }
        }
        if (cmdId - 1 == 136) {
            Log.e("deviceControl", "cmdSetPwd resp for device:" + deviceMac.macStr)
        }
        // Wall layout replies also go through videoWallCallback.
        if (cmdId - 1 == 166) {
            videoWallCallback!!.invoke(data = data)
        }
        if (cmdId - 1 == 168) {
            // Only replies longer than 25 bytes update the GPIO count, taken from byte 21.
            if (data.size > 25) {
                println("gpioCount:" + data[21])
                ioCountMap[deviceMac] = data[21].toInt()
            }
        }
        if (true) {
            // The callback is removed before it is called, so each fires once and a later reply to
            // the same id finds nothing.
            val callback: Callback? = callbackMap.remove(cmdId - 1)
            callback?.invoke(data = data)
        }
    }


    /**
     * Formats four bytes from index as unsigned dotted text: bytes 0xC0 0xA8 0x01 0x0A give
     * 192.168.1.10.
     */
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


    /**
     * A null MAC, or a unit not in deviceMap, counts as timed out.
     */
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
        // Type 20 entries are walls. Each member MAC is checked, and members that time out are
        // blanked in the wall and dropped from deviceMap. The result says whether any were.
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

        // A real unit counts as timed out if it has left deviceMap or its crc differs from
        // LkConfig.crc.
        if (deviceInfo.type != 20) {
            val temp: DeviceInfo = deviceMap[deviceInfo.deviceMac] ?: return true
            if (temp.crc != LkConfig.crc) {
                return true
            }
        }
        // A unit that has never answered is neither timed out nor polled.
        val t = recvMsgTimeMap[deviceInfo.deviceMac!!] ?: return false
        // Each check also polls the unit directly at its address, without queueing: 166 for a
        // high-end type 0 unit and 90 otherwise. The reply refreshes the receive time for the next
        // check.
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
        // KVM transmitters are also asked for their bound MAC, which updates kvmMap.
        if (deviceInfo.isTx && deviceInfo.featImKvm()) {
            getTxKvmRx(deviceInfo = deviceInfo)
        }
        // More than 6000 ms without a reply removes the unit: a reply 7000 ms ago gives true, one
        // 5000 ms ago gives false. A receive time set in the future keeps the difference negative.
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

    /**
     * Merges a freshly parsed device record into the registry. An unchanged known unit only has
     * its scanTime refreshed. A new or changed one triggers follow-up requests (accounts,
     * multiview count, GPIO count, wall layout, ID clash fixes) and is stored with the previous
     * record's local wall layout kept. It is then reported or placed into a wall depending on
     * management mode and crc.
     */
    fun addDevice(deviceInfo: DeviceInfo) {
        // A record that reports audio on is answered at once with setAudioStatus 0.
        if (deviceInfo.audioEnable == 1) {
            setAudioStatus(deviceInfo, 0)
        }

        var info = deviceInfo

        // Outside pad mode every record is reported immediately, before any change check, with the
        // orientation last seen in videoWallMap.
        if(!LkConfig.isPad) {
            info.orientation = getOrient(info.deviceMac!!)
            scanCallback?.invoke(info)
        }
        // The HTTP server's bindings (started by the server screen) see every scanned unit.
        LkCommand.bindIdUtil?.bindId(info)

        val key = info.deviceMac!!
        val d = deviceMap[key]

        // New units, and units whose account version changed, get page 1 of their account list
        // requested; type 10 units never do.
        if ((d == null || d.acountVersion != info.acountVersion) && info.type != 10) {
            getDevicePwd(info, 1)
        }


        if (d!=null) {
            d.scanTime = System.currentTimeMillis()

            // compair returning true means nothing relevant changed, and every path in this block
            // returns without storing the new record.
            if (compair(d, info)) {
                if (LkConfig.crc != info.crc) {
                    return
                }

                // A unit that now has a uid, with matching crc, is reported once more before
                // returning.
                if (info.uid != 0L && d.uid == 0L) {
                    scanCallback?.invoke(info)
                    return
                }
                return
            }
        } else {
            // Only a TX seen for the first time is asked for its multiview count.
            if (info.isTx) {
                getTxMultiviewNum(info)
            }
        }

        if (info.onlyIO()) {
            getGpioCount(info.mac, null)
        }

        // Added only if the list does not already contain an equal entry.
        if (info.isTx) {
            if (!txList.contains(info)) {
                txList.add(info)
            }
        } else {
            if (!rxList.contains(info)) {
                rxList.add(info)
            }
        }

        // A state change is copied onto the stored record before the listener is told.
        if (d != null) {
            if (d.state != info.state) {
                d.state = info.state

                onHdmiChange?.invoke(d)
            }
        }

        // The new record takes over uid, wall size, position, orientation and state from the
        // stored one, so a layout set locally survives a new scan record.
        var itemBefore = deviceMap[key]
        if (null != itemBefore) {
            info.uid = itemBefore.uid
            info.maxRaw = itemBefore.maxRaw
            info.maxColumn = itemBefore.maxColumn
            info.column = itemBefore.column
            info.raw = itemBefore.raw
            info.orientation = itemBefore.orientation
            info.state = itemBefore.state
        }
        info.scanTime = System.currentTimeMillis()

        // From here the unit is stored, so the clash checks below see it among deviceMap's values.
        deviceMap[key] = info

        var set = deviceAccountsMap[key]
        if (set == null) {
            set = mutableSetOf<Acount>()
            deviceAccountsMap[key] = set
        }

        // Receivers may get their wall layout requested, and their device ID moved if another
        // receiver uses it. Transmitters have their group ID checked the same way.
        if (info.type == 0) {
            if (info.highEnd() && info.featVideo()) {
                getVideoWall(info.mac)
            }
            setRxDeviceId(info)
        }

        if (info.type == 1) {
            setTxGroupId(info)
        }

        // The account set is emptied and page 1 requested again, so handRespDevicePwd rebuilds the
        // set from the unit's current list.
        set = deviceAccountsMap[key]
        set?.clear()

        if (info.type != 10) {
            getDevicePwd(info, 1)
        }

        // A unit with a non-zero crc offers its manager name and password to acountUtil as an
        // account.
        if (info.crc != 0) {
            val acount = Acount()
            acount.name = info.managerName
            acount.pwd = info.managerPwd
            acount.admin = info.managerName
            acount.adminPwd = info.managerPwd
            acountUtil?.addAcount(acount)
        }

        // 将设备添加至视频墙
        if (LkApplication.INSTANCE!!.isManagement) {
            scanCallback?.invoke(info)
        } else {
            // Outside management mode only units whose crc matches LkConfig.crc go further: one
            // with a uid joins its wall, and one without is reported only in pad mode.
            if (LkConfig.crc == info.crc) {
                if (info.uid != 0L) {
                    addVideoWall(info)
                    return
                }

                if (LkConfig.isPad) {
                    scanCallback?.invoke(info)
                }
            }
        }
    }

    /**判断两个设备信息是否一致，true为未更改*/
    fun compair(d1: DeviceInfo, d2: DeviceInfo): Boolean {
        // The check sums must match first. A type 10 unit always counts as changed; otherwise crc,
        // account version, group ID, device ID, address bytes and state must all agree.
        if (d1.checkSum != d2.checkSum) {
            return false
        }
        return d1.type != 10 && d1.crc == d2.crc
                && (d1.acountVersion == d2.acountVersion) &&
                d1.groupId == d2.groupId && d1.deviceId == d2.deviceId &&
                Arrays.equals(d1?.ip, d2?.ip) &&
                d1.state == d2.state
    }

    /**
     * Sends request 98 with the MAC and mode byte, queued for resend.
     */
    fun setDhcpMode(mac: ByteArray, mode: Int, callback: Callback? = null) {
        reliableSend(Command.getCommand(98, byteArrayOf(*mac, mode.toByte())), callback)
    }

    /**
     * Removes the first wall with this uid; later ones with the same uid stay.
     */
    fun deleteVideoWall(uid: Long) {
        val size = videowallList.size
        for (i in 0 until size) {
            if (videowallList[i].uid == uid) {
                videowallList.removeAt(i)
                return
            }
        }
    }

    /**
     * Looks the MAC up in deviceMap; an unknown MAC does nothing.
     */
    fun addVideoWall(mac: ByteArray) {
        addVideoWall(deviceMap[DeviceMac(mac)])
    }

    /**
     * Places a unit into the wall of its uid and clears it from all other walls. A unit whose crc
     * differs from LkConfig.crc is taken out of its wall instead. Positions outside the wall's
     * slot list are left alone.
     */
    private fun addVideoWall(info: DeviceInfo?) {
        info?.let {

            if (it.crc != LkConfig.crc) {
                removeToViedoWall(it)
                return
            }

            // findVideoWall may create a wall; doing that under the lock keeps two calls for the
            // same uid from creating two walls.
            synchronized(this) { //防止同uid同组对象产生两个
                if (it.uid > 0) {
                    val vw = findVideoWall(it)
                    if (it.positionForCloumRaw < vw.rxList!!.size) {
                        // Only a slot holding a different MAC is written and reported, so repeated
                        // scans do not notify again.
                        if (!Arrays.equals(vw.rxList!![it.positionForCloumRaw], it.mac)) {
                            val msg = "addVideoWall video wall 222" + it.name + ",position:" + it.positionForCloumRaw + ",uid:" + it.uid
                            println(msg)
                            vw.rxList!![it.positionForCloumRaw] = it.mac
                            scanCallback?.invoke(vw)
                        }
                    }
                }
            }

            // 从其他视频墙中移除该设备
            val size = videowallList.size
            for (i in 0 until size) {
                val v = videowallList[i]
                if (v.uid != it.uid) {
                    if (v.rxList != null) {
                        val len = v.rxList!!.size
                        for (j in 0 until len) {
                            // MACs are compared by their printed content. Only the first match in
                            // each other wall is blanked with an empty array.
                            if (v.rxList!![j].contentToString() == it.mac.contentToString()) {
                                v.rxList!![j] = ByteArray(0)
                                scanCallback?.invoke(v)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Like addVideoWall, but it also copies groupId onto the wall. For uid 0 it blanks the unit in
     * every wall and reports the unit itself.
     */
    fun addVideoWall2(device: DeviceInfo?) {
        if (device == null) {
            return
        }
        if (device.crc != LkConfig.crc) {
            removeToViedoWall(device)
            return
        }

        synchronized(this) { //防止同uid同组对象产生两个
            var vw: DeviceInfo? = null
            if (device.uid > 0) {
                // map is inline, so the return inside it leaves addVideoWall2 as soon as the wall
                // with this uid is handled. The creation code below runs only when no wall
                // matches.
                videowallList.map {
                    if (it.uid == device.uid) {
                        it.groupId = device.groupId
                        if (it.maxRaw < device.maxRaw) {
                            it.maxRaw = device.maxRaw
                        }
                        if (it.maxColumn < device.maxColumn) {
                            it.maxColumn = device.maxColumn
                        }
                        // When the wall must grow, its slot list is replaced by maxRaw × maxColumn
                        // empty slots before this unit is placed.
                        if (it.rxList == null || it.rxList!!.size < it.maxRaw * it.maxColumn) {
                            it.rxList = ArrayList<ByteArray>(it.maxRaw * it.maxColumn).apply {
                                for (j in 0 until it.maxRaw * it.maxColumn) {
                                    if (it.rxList != null && j < it.rxList!!.size) {
                                        it.rxList!![j]
                                    }
                                    add(ByteArray(0))
                                }
                            }
                        }
                        if (device.positionForCloumRaw < it.rxList!!.size) {
                            val msg = "addVideoWall video wall 222" + device.name + ",position:" + device.positionForCloumRaw + ",uid:" + device.uid
                            println(msg)
                            it.rxList!![device.positionForCloumRaw] = device.mac
                            scanCallback?.invoke(it)
                        }
                        return
                    }
                }
                // The new wall is sized from this unit's maxRaw × maxColumn, and the unit is
                // placed only if its position fits.
                vw = createVideoWall(device)
                val msg = "addVideoWall video wall111" + device.name + ",position:" + device.positionForCloumRaw + ",uid:" + device.uid
                println(msg)
                if (device.positionForCloumRaw < vw!!.rxList!!.size) {
                    vw!!.rxList!![device.positionForCloumRaw] = device.mac
                }
                videowallList.add(vw!!)
                scanCallback?.invoke(vw!!)
            } else {
                val size = videowallList.size
                for (i in 0 until size) {
                    vw = videowallList[i]
                    if (vw?.rxList != null) {
                        val len = vw?.rxList!!.size
                        for (j in 0 until len) {
                            if (Arrays.toString(vw?.rxList!![j])
                                == Arrays.toString(device.mac)) {
                                vw?.rxList!![j] = byteArrayOf()
                                scanCallback?.invoke(vw!!)
                                break
                            }
                        }
                    }
                }
                scanCallback?.invoke(device)
            }
        }
    }

    /**
     * Builds a wall entry of type 20 whose size and layout come from info's maxima: maxRaw 2 and
     * maxColumn 3 give six empty slots. The uid's low four bytes go into mac[0..3], low byte
     * first, and its low byte into the name. uid 0x0102 gives mac bytes 2, 1, 0, 0 and the name
     * Video Wall2.
     */
    private fun createVideoWall(info: DeviceInfo): DeviceInfo {
        return DeviceInfo().apply {
            raw = info.maxRaw
            column = info.maxColumn
            uid = info.uid
            name = "Video Wall" + info.uid.and(0xffL)
            groupId = info.groupId
            type = 20
            mac[0] = info.uid.toByte()
            mac[1] = info.uid.shr(8).toByte()
            mac[2] = info.uid.shr(16).toByte()
            mac[3] = info.uid.shr(24).toByte()
            feature = 3
            rxList = ArrayList<ByteArray>(info.maxRaw * info.maxColumn).apply {
                for (j in 0 until info.maxRaw * info.maxColumn) {
                    add(ByteArray(0))
                }
            }
        }
    }

    /**
     * Returns the wall with info's uid, or creates and appends one. An existing wall's maxima and
     * slot list grow to cover info, keeping existing slots and adding empty ones. The return
     * inside the inline map leaves the function.
     */
    private fun findVideoWall(info: DeviceInfo): DeviceInfo {
        var vw: DeviceInfo? = null
        videowallList.map {
            if (it.uid == info.uid) {
                if (it.maxRaw < info.maxRaw) {
                    it.maxRaw = info.maxRaw
                }
                if (it.maxColumn < info.maxColumn) {
                    it.maxColumn = info.maxColumn
                }
                if (it.rxList == null || it.rxList!!.size < it.maxRaw * it.maxColumn) {
                    it.rxList = ArrayList<ByteArray>(it.maxRaw * it.maxColumn).apply {
                        for (j in 0 until it.maxRaw * it.maxColumn) {
                            if (it.rxList != null && j < it.rxList!!.size) {
                                add(it.rxList!![j])
                            } else {
                                add(ByteArray(0))
                            }
                        }
                    }
                }
                return it
            }
        }
        vw = createVideoWall(info)
        videowallList.add(vw!!)
        return vw!!
    }

    /**
     * For a unit with a uid, updates that wall's group, size and the unit's slot, then reports the
     * wall. For uid 0 it looks through the other walls for the unit's MAC.
     */
    private fun vwAddDevice(info: DeviceInfo) {
        val size = videowallList.size
        for (i in 0 until size) {
            val vw = videowallList[i]
            if (vw.uid == info.uid) {
                vw.groupId = info.groupId
                if (vw.maxRaw < info.maxRaw) {
                    vw.maxRaw = info.maxRaw
                }
                if (vw.maxColumn < info.maxColumn) {
                    vw.maxColumn = info.maxColumn
                }
                if (vw.rxList == null || vw.rxList!!.size < vw.maxRaw * vw.maxColumn) {
                    vw.rxList = ArrayList<ByteArray>(vw.maxRaw * vw.maxColumn).apply {
                       for (j in 0 until vw.maxRaw * vw.maxColumn) {
                           if (vw.rxList != null && j < vw.rxList!!.size) {
                               vw.rxList!![j]
                           }
                           add(ByteArray(0))
                       }
                    }
                }
                if (info.positionForCloumRaw < vw.rxList!!.size) {
                    val msg = "addVideoWall video wall 222" + info.name + ",position:" + info.positionForCloumRaw + ",uid:" + info.uid
                    println(msg)
                    vw.rxList!![info.positionForCloumRaw] = info.mac
                    scanCallback?.invoke(vw)
                    return
                }
            } else if (info.uid == 0L && vw.rxList != null) {
                var i = 0
                vw.rxList!!.map {
                    i++
                    if (Arrays.toString(it) == Arrays.toString(info.mac)) {
                        vw.rxList!!.removeAt(i - 1)
                    }
                }
            }
        }
    }

    /**
     * Blanks the unit's slot in the wall of its own uid and reports that wall; a uid of 0 belongs
     * to no wall.
     */
    fun removeToViedoWall(device: DeviceInfo) {
        if(device.uid==0L){
            return;
        }
        for(i in videowallList.indices){
            if(videowallList[i].uid == device.uid){
                val rxList = videowallList[i].rxList ?: continue
                for (index in rxList.indices) {
                    if (rxList[index].contentToString() == device.mac.contentToString()) {
                        videowallList[i].rxList!![index] = byteArrayOf()
                        scanCallback?.invoke(videowallList[i])
                        break
                    }
                }
            }
        }
    }

    /**
     * Rebuilds all walls from the type 0 units in deviceMap, so walls with no such unit disappear.
     */
    fun refreshVideoWall() {
        videowallList.clear();
        deviceMap.values.forEach {
            if (it.type == 0) {
                addVideoWall(it);
            }
        }
    }

    /**
     * Outside management mode, a video receiver whose deviceId another video receiver already uses
     * moves to the lowest free ID in 0..255, locally and on the unit. With IDs 0, 1 and 2 taken
     * and this unit on 1, it gets 3. If all 256 IDs are taken nothing changes.
     */
    private fun setRxDeviceId(deviceInfo: DeviceInfo) {
        if (!LkApplication.INSTANCE!!.isManagement) {
            if (deviceInfo.type == 0) {
                val groupIds = mutableSetOf<Int>();
                for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
                    if (value.type == 0 && value.featVideo()) {
                        groupIds.add(value.deviceId);
                    }
                }
                for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
                    if (value.type == 0 && value.featVideo()) {
                        if (value != deviceInfo) {
                            if (value.deviceId == deviceInfo.deviceId) {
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

    /**
     * The same clash fix for matrix transmitters and their groupId, sent through setGroupIp.
     */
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


    /**
     * Adds a user account to every unit whose manager name and password match the given ones.
     */
    fun addAount(sysName: String, sysPwd: String, managerName: String, managerPwd: String) {
        for ((key: DeviceMac, value: DeviceInfo) in deviceMap) {
            if (value.managerName == managerName && value.managerPwd == managerPwd) {
                addDevicePwd(value.mac, sysName, sysPwd)
            }
        }
    }

    /**
     * Starts a background thread that runs every 2 s while scanCallback is set. Each pass
     * broadcasts the discovery command without a sequence number, asks high-end receivers for
     * their wall layout and refreshes the local address. stopScan ends it by clearing
     * scanCallback.
     */
    fun scan(callback: ScanCallback) {
        println("device start scan")
        scanCallback = callback;
        thread(true) {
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

    private fun addTestData() {
        TestData.testDeviceData.forEach {
            addDevice(it)
        }
    }

    /**
     * One discovery command with a sequence number, sent once and not queued.
     */
    fun scan() {
        val cmd = Command.scan();
        sendCommand(cmd);
    }

    /**
     * Arms the capture timeout on the main handler for second × 1000 ms, 11000 by default. It then
     * sends request 0x70 with the MAC and duration, queued, with the callback kept under 0x70. A
     * pending 0xAA is dropped first so it cannot stop the new capture. For isRxPro units only the
     * timeout is armed.
     */
    fun captureIr(device: DeviceInfo, mac: ByteArray, second: Int = 11, callback: Callback?) {
        GlobalScope.launch {
            removeCommand(mac, 0xAA)
            captrueIng = true;
            hander.removeMessages(0x70);
            val message = Message()
            message.what = 0x70;
            message.obj = device.mac;
            hander.sendMessageDelayed(message, (second * 1000).toLong());

            if(!device.isRxPro){
                Log.w("captrue_ir", "start captrue")
                irCmd = Command.getCommand(0x70, byteArrayOf(*mac, second.toByte()))
                println(StringUtil.bytesToHexString(irCmd));
                reliableSend(irCmd, callback)
            }
        }
    }

    /**
     * Disarms the timeout, forgets the capture callback without calling it, and sends 0xAA with a
     * trailing 1.
     */
    fun cancelCaptureIr(mac: ByteArray, callback: Callback? = null) {
        hander.removeMessages(0x70);
        callbackMap.remove(0x70);
        captrueIng = false;
        reliableSend(Command.getCommand(0xAA, byteArrayOf(*mac, 0x01)), callback)
    }

    /**
     * Finds a type 10 entry in rxList with this MAC, or returns null.
     */
    fun getRxMutilview(mac: ByteArray): DeviceInfo? {
        rxList.forEach {
            if (it.type == 10 && it.mac.contentEquals(mac)) {
                return it;
            }
        }
        return null;
    }

    /**
     * Maps the caller's uart type to the value sent: 1 gives 2, 2 gives 0 and 4 gives 1. Any other
     * value sends nothing, and the callback is never called.
     */
    fun sendUart(mac: ByteArray, data: ByteArray, rate: Int = 6, uartType: Int, callback: Callback) {
        var type = 0;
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

    /**
     * Sends in a coroutine through send485Step, which receives this instance to do the sending.
     */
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


    /**
     * The 0x9C payload is MAC, uart type, rate type, four zero bytes, dataLen big-endian in two
     * bytes, then waitTime. The default dataLen of 1024 becomes 0x04 0x00.
     */
    fun getUart(
        mac: ByteArray,
        uart_type: Int,
        rateType: Int,
        dataLen: Int = 1024,
        waitTime: Int = 10,
        callback: Callback
    ) {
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
        // The reply is only logged.
        sendCommand(Command.getCommand(0x7E, mac.clone())) {
            println("uart rate" + it.contentToString())
        }
    }

    fun setUartBaudRate(mac: ByteArray, rate: Int, callback: Callback?) {
        sendCommand(Command.getCommand(0x7C, byteArrayOf(*mac, rate.toByte())), callback)
    }

    /**
     * The 0xA0 payload is MAC, type, rate.
     */
    fun set485BaudRate(mac: ByteArray, rate: Int, type: Int, callback: Callback?) {
        sendCommand(Command.getCommand(0xA0, byteArrayOf(*mac, type.toByte(), rate.toByte())), callback)
    }

    /**
     * Sent once, without queueing; the reply is logged, then passed on.
     */
    fun setGpio(mac: ByteArray, data: ByteArray, callback: Callback? = null) {
        sendCommand(Command.setGPIO(mac, data)) {
            println("setGpio" + it.contentToString());
            callback?.invoke(it)
        }
    }

    /**
     * Queued for resend, unlike the array overload above.
     */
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

    /**
     * Sets the group without checking crc or updating the local record.
     */
    fun setGroupIp(id: Int, device: DeviceInfo, callback: Callback?) {
        reliableSend(Command.setGroupIdUdp(id, device.mac), callback)
    }

    fun getGroupIp(device: DeviceInfo) {
        val command = Command.getCommand(0x52, device.mac.clone())
        println(StringUtil.bytesToHexString(command))
        reliableSend(command)
    }



    /**
     * Sent, and stored locally, only if the unit is known and its crc matches LkConfig.crc.
     * Otherwise nothing is sent and the callback never runs.
     */
    fun setGroupIp(id: Int, mac: ByteArray, callback: Callback) {
        val deviceInfo = deviceMap[DeviceMac(mac)]
        if (deviceInfo != null) {
            if (deviceInfo.crc == LkConfig.crc) {
                deviceInfo.groupId = id;
                reliableSend(Command.setGroupIdUdp(id, mac), callback)
            }
        }
    }

    /**
     * Always sends; the local groupId is updated only for a known unit with matching crc.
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


    /**
     * When dhcp_mode is 0, setDHCP(…, 0) goes out first and the address is sent only from its
     * reply callback. If that reply never comes after all retries, no address is sent.
     */
    fun setDeviceIp(ip: String, device: DeviceInfo, callback: Callback) {
        if (device.dhcp_mode == 0) {
            reliableSend(Command.setDHCP(device.mac, 0)) {
                println("setDeviceIp dhcp ,succes" + it[20])
                device.dhcp_mode = 0
                reliableSend(Command.setDeviceIp(device.mac, ip), callback)
            }
        } else {
            reliableSend(Command.setDeviceIp(device.mac, ip), callback)
        }
    }


    /**
     * Ends the scan thread and this instance's resend loop, closes the socket, and forgets
     * callbacks, receive times and pending packets. The instance is dropped, so later get() calls
     * build a new one, while references held elsewhere keep this stopped one.
     */
    fun stopScan() {
        scanCallback = null
        println("device stop scan")
        callbackMap.clear()
        recvMsgTimeMap.clear()
        instance = null
        resendStopped = true
        commandUdp.stop()
        commandQueueMap.clear()
    }

    fun setDeviceIp(ip: String, mask: String, gate: String, device: DeviceInfo) {
        if (device.dhcp_mode == 0) {  //  设置ip前先设置为dhcp模式
            reliableSend(Command.setDHCP(device.mac, 0)) {
                it.apply {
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

    /**
     * Sent once with a sequence number; the callback waits under the request id.
     */
    fun sendSimpleCommand(mac: ByteArray, cmdId: Int, callback: Callback?) {
        val cmd = Command.getCommand(cmdId, *mac)
        sendCommand(cmd, callback)
    }

    fun sendSimpleCommand(device: DeviceInfo, cmdId: Int, callback: Callback?) {
        val cmd = Command.getCommand(cmdId, *device.mac)
        sendCommand(cmd, callback)
    }

    /**
     * Encrypted and sent straight to ip with a sequence number, bypassing the queue, the reconnect
     * check and callbackMap. The callback argument is not registered.
     */
    fun sendSimpleCommand(ip: String, mac: ByteArray, cmdId: Int, callback: Callback?) {
        val cmd = Command.getCommand(cmdId, *mac)
        val cmd2 = addSeqNo(cmd)
        var data = encrypt.encryptCommand(cmd2)
        commandUdp.send(data, ip)
    }

    /**
     * Both go through setDelay with fixed values; 40003 travels as 0x9C 0x43.
     */
    fun closeAudioPreview(deviceInfo: DeviceInfo, callback: Callback?) {
        setDelay(deviceInfo, 40003, callback)
    }

    fun openAudioPreview(deviceInfo: DeviceInfo, callback: Callback?) {
        setDelay(deviceInfo, 40004, callback)
    }

    /**
     * Request 0x0203 carries the time as two big-endian bytes, so values above 65535 lose their
     * upper bits.
     */
    fun setDelay(deviceInfo: DeviceInfo, time: Int, callback: Callback?) {
        sendCommand(Command.getCommand(0x0203, *deviceInfo.mac, (time shr 8).toByte(), time.toByte()), callback)
    }

    /**
     *   关闭hdmi
     */
    fun closeHdmi(device: DeviceInfo, callback: Callback? = null) {
        // The local status is set before any reply, whether or not the unit accepts.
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

    /**
     * Patterns under 30 bytes are ignored. Request 0x72 carries the MAC, the pattern length
     * big-endian and the pattern; a 300-byte pattern gives 0x01 0x2C.
     */
    fun sendIr(mac: ByteArray, irData: ByteArray, callback: Callback? = null) {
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

    /**
     * Parses a device record and sets ioCount to 3 for IO units. A unit with no manager name but a
     * non-zero crc, or a name but crc 0, gets setManagerPwd with crc 0 and an empty name and
     * password. Its current password is passed as the old one.
     */
    fun getDeviceInfoIMM(data: ByteArray): DeviceInfo {
        val info = DeviceConversion.byteToDevice(data)
        if (info.featIO()) {
            info.ioCount = 3
        }
        if (info.managerName.isEmpty() && info.crc != 0) {
            setManagerPwd(info.mac, 0, "", "", info.managerPwd)
        } else if (info.managerName.isNotEmpty() && info.crc == 0) {
            setManagerPwd(info.mac, 0, "", "", info.managerPwd)
        }
        onScanCallback?.invoke(info)
        return info
    }

    /**
     * Registers the callback under the request id, then stamps the packet and sends it once, with
     * no resend.
     */
    fun sendCommand(cmd: ByteArray, callback: Callback? = null) {
        if (callback != null) {
            callbackMap[Command.getCmdId(cmd)] = callback
        }
        sendCommand2(addSeqNo(cmd), callback)
    }

    /**
     * Stamps, encrypts and queues the packet for resend to the broadcast address, registers the
     * callback, then sends the packet once. Queueing before sending lets a reply that arrives
     * right away clear it.
     */
    fun reliableSend(cmd: ByteArray, callback: Callback? = null) {
        val seqCmd = addSeqNo(cmd)
        val cmdId = Command.getCmdId(cmd)
        val encrypted = encrypt.encryptCommand(seqCmd)
        addCommand(CommadPackage(seqCmd, encrypted, LkConfig.broadcastIp))
        if (callback != null) {
            callbackMap[cmdId] = callback
        }
        sendCommand2(seqCmd)
    }

    /**
     * As above, but resends go to ip. The first send still goes through sendCommand2, which sends
     * without an address.
     */
    fun reliableSend(ip: String, cmd: ByteArray, callback: Callback? = null) {
        val seqCmd = addSeqNo(cmd)
        val cmdId = Command.getCmdId(cmd)
        val encrypted = encrypt.encryptCommand(seqCmd)
        addCommand(CommadPackage(seqCmd, encrypted, ip))
        if (callback != null) {
            callbackMap[cmdId] = callback
        }
        sendCommand2(seqCmd)
    }

    /**
     * Ignored within 2000 ms of the last restart. Otherwise the socket is closed, reopened 400 ms
     * later with its send time reset, and a discovery command follows 100 ms after that.
     */
    fun restartUdp() {
        if (System.currentTimeMillis() - lastRestartTime < 2000L) {
            return
        }
        println("udp restartUdp")
        lastRestartTime = System.currentTimeMillis()
        commandUdp.stop()
        GlobalScope.launch {
            delay(400)
            startUdp()
            commandUdp.sendTime = 0L
            delay(100)
            sendCommand(Command.scanMuti())
        }
    }

    /**
     * Encrypts unless debug is set. While scanning, a disconnected socket triggers restartUdp
     * before sending. The callback argument is not used here; sendCommand registers it.
     */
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

    /**
     * Sends already encrypted bytes, the resend queue's, to one address.
     */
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
        // Reading seqNo bumps it, and writing back seq + 1 bumps it again, so the counter moves by
        // two per packet: starting from 1, packets get 3, 5, 7. A zero value returns cmd
        // unchanged.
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
        // The four bytes go in little-endian where the old checksum was, each added to the running
        // sum: seq 0x105 writes 05 01 00 00.
        for (index in length - 1..length + 2) {
            result[index] = seq.toByte()
            sum += result[index]
            seq = seq shr 8
        }
        // The length field becomes total size minus 20: a 27-byte command grows to 31 bytes with
        // length 11, which matches the size + 20 check in startUdp. Byte 19 is the low byte of the
        // sum of bytes 15..18.
        val bodyLength = length - 16
        result[17] = (bodyLength shr 8).toByte()
        result[18] = bodyLength.toByte()
        result[19] = (result[15] + result[16] + result[17] + result[18]).toByte()
        // The last byte is the old checksum plus the four sequence bytes, modulo 256.
        result[length + 3] = sum.toByte()
        return result
    }

    fun getRespCode(data: ByteArray): Int {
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


    /**
     * Sent three times, 100 ms apart, without queueing. The receive time is then set to 0, so the
     * next isTimeOut drops the unit unless it has answered meanwhile.
     */
    fun reboot(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x64, callback)
        // Repeat the reboot command twice more, 100 ms apart
        GlobalScope.launch {
            delay(100)
            sendSimpleCommand(deviceInfo, 0x64, callback)
            delay(100)
            sendSimpleCommand(deviceInfo, 0x64, callback)
            recvMsgTimeMap[deviceInfo.deviceMac!!] = 0L
        }
    }

    fun reset(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x66, callback)
    }

    /**
     * The crc is the CRC-16 of name followed by pwd. Unknown units are skipped because the old
     * password comes from deviceMap.
     */
    fun setManagerPwd(mac: ByteArray, name: String, pwd: String) {
        val crc16 = Crc16Util.getCrc16((name + pwd).encodeToByteArray())
        val info = deviceMap[DeviceMac(mac)] ?: return
        setManagerPwd(mac, crc16, name, pwd, info.managerPwd)
    }

    fun setManagerPwd(mac: ByteArray, crc: Int, name: String, pwd: String, oldPwd: String = "", callback: Callback? = null) {
        reliableSend(cmd = Command.setManagerPwd(mac, crc, name, pwd, oldPwd), callback)
    }

    fun getManagerPwd(deviceInfo: DeviceInfo, callback: Callback? = null) {
        sendSimpleCommand(deviceInfo, 0x9a, callback)
    }

    /**
     * setPwd with 1 adds an account; deleteDevicePwd uses 2 to remove one.
     */
    fun addDevicePwd(mac: ByteArray, name: String, pwd: String, callback: Callback? = null) {
        Log.e("DeviceControl", "set device :${mac.contentToString()}")
        reliableSend(cmd = Command.setPwd(mac, 1, name, pwd), callback)
    }

    fun deleteDevicePwd(mac: ByteArray, name: String, pwd: String, callback: Callback? = null) {
        Log.e("DeviceControl", "set device 2 :${mac.contentToString()}")
        reliableSend(cmd = Command.setPwd(mac, 2, name, pwd)) {
            println("delete pwd:" + it[20])
            callback?.invoke(it)
        }
    }


    /**
     * Requests one page (0x8A with the MAC and a page byte), queued. The given callback is not
     * used and an empty one is registered instead; handResp parses the page through
     * handRespDevicePwd.
     */
    fun getDevicePwd(deviceInfo: DeviceInfo, page: Int, callback: Callback? = null) {
        reliableSend(cmd = Command.getCommand(0x8a, deviceInfo.mac + page.toByte())) {}
    }

    /**
     * Reads the unit's user accounts again, page by page (handRespDevicePwd); with clear, the
     * accounts kept for it so far are dropped first.
     */
    fun downloadPassword(deviceInfo: DeviceInfo, clear: Boolean) {
        if (clear) {
            deviceAccountsMap[DeviceMac(deviceInfo.mac)]?.clear()
        }
        getDevicePwd(deviceInfo, 1)
    }

    /**
     * The owner shown for a unit: its manager account's name.
     */
    fun getNickName(deviceInfo: DeviceInfo): String {
        return deviceInfo.managerName
    }

    /**
     * Sends what was edited on a unit's row: its name, its group (TX) or device ID (RX), and its
     * address when it changed, as updateDeviceSettings does; a multiview unit takes its address
     * over the JSON channel (LkCommand.socketClient).
     */
    fun saveDeviceInfo(deviceInfo: DeviceInfo, name: String, id: Int, isChange: Boolean, ip: String, originIp: String) {
        setDeviceName(name, deviceInfo)
        if (deviceInfo.isTx) {
            setGroupIp(id, deviceInfo) {}
        } else {
            deviceInfo.deviceId = id
            setDeviceID(id, deviceInfo) {}
        }
        if (isChange) {
            if (deviceInfo.isRxPro) {
                LkCommand.socketClient?.setIp(ip, deviceInfo.dhcp_mode == 1, originIp)
            } else if (deviceInfo.dhcp_mode == 0) {
                setDeviceIp(ip, deviceInfo) {}
            } else {
                setDhcpMode(deviceInfo.mac, 1)
            }
        }
    }


    /**
     * Parses one page of a unit's accounts. Bytes 21, 22 and 23 hold total, page and count, and
     * entries are 64 bytes from offset 24: name in the first 32 bytes, password in the next 32.
     * Only entries fully present are read, and only for units in deviceMap.
     */
    fun handRespDevicePwd(data: ByteArray) {
        if (data.size < 24 || data[20] != 0.toByte()) {
            Log.e("handRespDevicePwd", "error")
            return
        }

        val total = data[21].toInt()

        var page = data[22].toInt()
        val count = data[23].toInt()

        var deviceAccounts: List<Acount>? = null
        val mac = DeviceMac(getMac(data))

        // With a 100-byte packet only one entry fits, since (100 − 24) / 64 = 1, whatever count
        // says.
        val available = (data.size - 24) / 64
        for (i in 0 until minOf(count, available) step 1) {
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

                deviceAccountsMap[mac]?.add(element)
                if (currentAccount.crc == element.crc && currentAccount.name == acontName && currentAccount.pwd == element.pwd) {
                    deviceAccountsMap2[mac] = element
                }
                acountUtil?.addAcount(element)

            }
        }
        // A full page of 16 entries means more accounts may follow: request the next page
        if (count == 16 && total < 64 && total > page * 16) {
            page += 1
            reliableSend(cmd = Command.getCommand(0x8a, getMac(data) + page.toByte())) {}
        } else {
            // On the last page the collected set goes to LkCommand with id 0x8A. With total 40,
            // pages 1 and 2 hold 16 each (40 > 16, 40 > 32) and page 3 holds 8 and ends. A total
            // of 64 or more stops after the first page.
            deviceAccounts = deviceAccountsMap[mac]?.toList()
            LkCommand.onAccountResonse(mac.mac, 0x8a, deviceAccounts)
        }
    }

    /**
     * Updates the stored unit's keyStatus before sending 0x8C, queued.
     */
    fun setDeviceKey(deviceInfo: DeviceInfo, status: Int, callback: Callback? = null) {
        println("setDeviceKey:${deviceInfo.name},status:$status")
        deviceMap[deviceInfo.deviceMac!!]?.keyStatus = status
        reliableSend(cmd = Command.getCommand(0x8c, deviceInfo.mac + status.toByte()), callback)
    }

    fun setVideoStatus(deviceInfo: DeviceInfo, status: Int, callback: Callback? = null) {
        sendCommand(cmd = Command.getCommand(0x90, deviceInfo.mac + status.toByte()), callback)
    }

    fun getVideoStatus(deviceInfo: DeviceInfo, callback: Callback? = null) {
        // Stores the reported byte 20 as videoEnable before passing the reply on.
        sendSimpleCommand(deviceInfo, 0x92) {
            deviceInfo.videoEnable = it[20].toInt()
            callback?.invoke(it)
        }
    }

    /**
     * Asks each type 0, video-capable, high-end receiver in rxList for its wall layout; called on
     * every scan pass.
     */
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
            callback?.invoke(it)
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

    /**
     * The delay goes as two big-endian bytes after the MAC.
     */
    fun cmdSetHDMI_OFF_DELAY(mac: ByteArray, delayTime: Int, callback: Callback? = null) {
        sendCommand(cmd = Command.getCommand(0x6c, mac + ((delayTime shr 8)).toByte() + (delayTime).toByte()), callback)
    }

    fun cmdGetHdmiOffDelayY(mac: ByteArray, callback: Callback? = null) {
        sendSimpleCommand(mac, 0x6e, callback)
    }

    /**
     * Sends one unit's wall layout (0xA4), queued, to its address. flag is its 1-based position:
     * row 2, column 3 in a 4-wide wall gives (2 − 1) × 4 + 3 = 7, and a 1 × 1 wall gives 1. uid
     * goes big-endian and orientation modulo 4. With previewStatus 0 the stored record takes the
     * layout first. After 1 s the layout is read back into callback; after 5 s the receive time
     * moves 15 s ahead, holding off isTimeOut.
     */
    fun setVideoWall(deviceInfo: DeviceInfo, maxRow: Int, maxCloum: Int, previewStatus: Int, callback: Callback? = null) {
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

        GlobalScope.launch {
            delay(1000)
            getVideoWall(deviceInfo.mac, callback)
        }
        GlobalScope.launch {
            delay(5000)
            recvMsgTimeMap[DeviceMac(deviceInfo.mac)] = System.currentTimeMillis() + 15000
        }

    }

    /**
     * Turns the unit into a 1 × 1 wall with group 0 and the given orientation. Two seconds later
     * it is dropped from deviceMap and its receive time zeroed, so the next scan record registers
     * it again.
     */
    fun setVideoWall(deviceInfo: DeviceInfo, orientation: Int) {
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



    /**
     * The payload is MAC, maxRow, maxCloum, row, cloum, groupId big-endian in four bytes,
     * orientation, previewStatus and previewNum. It is the same 0xA4 request but broadcast.
     * previewStatus 0 updates the stored record and sets its uid to groupId. The layout is read
     * back after one second.
     */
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
        val data = byteArrayOf(
            *mac
            , maxRow.toByte(), maxCloum.toByte(), row.toByte(), cloum.toByte()
            , (groupId shr 24).toByte(), (groupId shr 16).toByte(), (groupId shr 8).toByte(), groupId.toByte()
            , orientation.toByte(), previewStatus.toByte(), previewNum.toByte()
        )
        val command = Command.getCommand(0xa4, data)
        if (previewStatus == 0) {
            deviceMap[DeviceMac(mac)]?.let {
                it.maxRaw = maxRow
                it.maxColumn = maxCloum
                it.raw = row
                it.column = cloum
                it.orientation = orientation
                it.uid = groupId.toLong()
            }
        }
        println("VideoWall: ${command.contentToString()}")
        reliableSend(command) {
            println("resp video wall:${it.contentToString()}")
        }
        GlobalScope.launch {
            delay(1000)
            getVideoWall(mac, callback)
        }
    }

    fun getVideoWall(deviceInfo: DeviceInfo, callback: Callback? = null) {
        getVideoWall(deviceInfo.mac, callback)
    }

    /**
     * Request 0xA6 with a copy of the MAC; its reply reaches handResp as 166.
     */
    fun getVideoWall(mac: ByteArray, callback: Callback? = null) {
        sendCommand(Command.getCommand(0xa6, mac.copyOf()), callback)
    }

    /**
     * Forgets every unit, wall, receive time and pending packet, then closes the socket and calls
     * restartUdp. restartUdp does nothing within 2 s of its last run.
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
     * Video transmitters on this system's crc whose account version does not exceed
     * LkConfig.accountVersion; with crc 0 the version is not checked.
     */
    fun getAllVideoTX(): List<DeviceInfo> {
        return mutableListOf<DeviceInfo>().apply {
            deviceMap.filter {
                it.value.type == 1
                        && it.value.featVideo()
                        && LkConfig.crc==it.value.crc
                        && (LkConfig.crc==0 || it.value.acountVersion<=LkConfig.accountVersion)
            }.forEach { t: Map.Entry<DeviceMac, DeviceInfo> ->
                add(t.value)
            }
        }
    }

    /**
     * The same filter without the account version check, returned as a set.
     */
    fun getAllTx(): Set<DeviceInfo> {
        return mutableSetOf<DeviceInfo>().apply {
            deviceMap.filter {
                it.value.type == 1 && it.value.featVideo() && LkConfig.crc==it.value.crc
            }.forEach { t: Map.Entry<DeviceMac, DeviceInfo> ->
                add(t.value)
            }
        }
    }

    /**
     * The first type 1 unit with this group ID in deviceMap's iteration order, which is
     * unspecified when several share it.
     */
    fun getTxDevice(groupId: Int): DeviceInfo? {
        deviceMap.filter {
            it.value.type == 1 && it.value.groupId == groupId
        }.forEach { t: Map.Entry<DeviceMac, DeviceInfo> ->
            return t.value
        }
        return null
    }

    fun getRxDevice(deviceId: Int): DeviceInfo? {
        deviceMap.filter {
            it.value.type == 0 && it.value.featVideo() && it.value.deviceId == deviceId
        }.forEach { t: Map.Entry<DeviceMac, DeviceInfo> ->
            return t.value
        }
        return null
    }

    fun getDeviceForMac(mac: ByteArray):DeviceInfo?{
        val deviceMac = DeviceMac(mac)
        return deviceMap[deviceMac]
    }

    /**
     * Like getDeviceForMac, but null once the unit's last scan is more than 4000 ms old.
     */
    fun getDeviceForMac2(mac: ByteArray):DeviceInfo?{
        val deviceMac = DeviceMac(mac)
        val deviceInfo = deviceMap[deviceMac]
        if(deviceInfo != null && System.currentTimeMillis() - deviceInfo.scanTime > 4000){
            return null
        }
        return deviceInfo
    }

    /**
     * Only type 10 entries are removed; others are just logged.
     */
    fun removeDevice(deviceInfo: DeviceInfo){

        Log.e("deviceControl", "remove device:"+deviceInfo.name+",mac:"+deviceInfo.deviceMac?.getMacStr())
        if(deviceInfo.type == 10) {
            rxList.remove(deviceInfo)
            deviceMap.remove(deviceInfo.deviceMac)
        }
    }

    /**
     * Matches on crc alone.
     */
    fun containsAcount(acount: Acount, device:DeviceInfo):Boolean{
        return device.crc == acount.crc
    }

    /**
     * True for a known unit with the account's crc when the crc is 0, the name is the manager's,
     * the unit's account version is within LkConfig.accountVersion, or the account is in the
     * unit's downloaded set. The last case also raises LkConfig.accountVersion to the unit's
     * version.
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

    /**
     * rxList's iterator walks a snapshot, so removing during the loop is allowed.
     */
    fun clearVideoWalls(){
        rxList.iterator().apply {
            while (hasNext()){
                val item = next()
                if(item.type==20){
                    rxList.remove(item)
                }
            }
        }
    }

    /**
     * Marks the group's TX as previewing and sends 0xAC with 1; an unknown group does nothing.
     */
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



    /**
     * Logs byte 21 of the reply.
     */
    fun getPreviewStatus(mac: ByteArray){
        reliableSend(Command.getCommand(0xae, mac.copyOf())) {
            System.out.println("getPreviewStatus:${it[21]}")
        }
    }

    /**
     * Removes the account from every TX and RX whose manager name and password match.
     */
    fun delAccount(name: String, pwd: String, admin: String, adminPwd: String) {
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

    /**
     * Appends a ready-made wall without checking for an existing one with the same uid.
     */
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

    /**
     * Returns 3 until the unit has answered the GPIO count request.
     */
    fun getGpioCount(deviceInfo: DeviceInfo):Int{
        ioCountMap[DeviceMac(deviceInfo.mac)]?.let {
            return it
        }
        return 3
    }

    /**
     * Only for KVM-capable units. A non-zero bind sends 0xB6 to the unit's address. Zero unbinds
     * through the TX of the receiver's group, or through the unit itself when it is not a
     * receiver.
     */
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

    /**
     * The payload order is camera, usb, audio, then three bytes of 1; handResp logs the reply
     * (184).
     */
    fun setTxKvmFunction(deviceInfo: DeviceInfo, usb: Int, camera: Int, audio: Int) {
        if (!deviceInfo.featImKvm())
            return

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

    /**
     * The reply (186) fills kvmUsbMap.
     */
    fun getTxKvmFunction(deviceInfo: DeviceInfo) {
        if (!deviceInfo.featImKvm())
            return
            
        this.reliableSend(
            deviceInfo.ipAddress, 
            Command.getCommand(186, *deviceInfo.mac)
        ) {

        }
    }

    /**
     * The reply (188) updates kvmMap and may call onKvmChange.
     */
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
     * Units seen within 4000 ms, on this crc and with IC info, sorted by compare1 then deviceId.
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
     * True if any unit seen within 4000 ms on this crc is high-end or control-only.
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
     * Returns -1 when the receiver's group has no KVM-capable TX, 1 when that TX's recorded
     * binding is this unit, and 0 otherwise.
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
     * Returns 9 when the TX has not reported or reported 0.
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
     * A reported 0 is returned as is. With no report it returns 0 for short-preview units and 9
     * otherwise.
     */
    fun getMultiviewNum(deviceInfo: DeviceInfo): Int {
        val number = txSupportMultiviewNumMap[deviceInfo.deviceMac]
        return if (number == null) { 
            if (deviceInfo.previewIsShort()) 0 else 9 
        } else number
    }

    /**
     * Returns 0 when no wall mode has been reported.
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
     * Resends the unit's last reported layout with previewStatus and previewNum both set to
     * status. Nothing happens before a layout has been reported.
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
     * True if a control-only unit on this crc has been seen within 6000 ms.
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


    /**
     * The payload is a count byte, then six bytes per TX: a zero byte, the txId and the time
     * big-endian. One TX with id 3 and time 10 gives 1, 0, 3, 0, 0, 0, 10. Count and id keep only
     * their low byte.
     */
    fun setRxAutoSwitch(deviceInfo: DeviceInfo, txArr: List<TxData>) {
        val data = ByteArray(txArr.size * 6 + 1)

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


    /**
     * Marks audio as stopped on every unit locally; nothing is sent.
     */
    fun clearAudioState() {
        deviceMap.forEach { (_, info) ->
            info.audioIsPlay = false
        }
    }

    /**
     * Receives every reply before dispatch.
     */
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

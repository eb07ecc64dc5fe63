/*
 * Sends numbered commands to devices over UDP through the shared MsgUdp socket, retries them until
 * a reply with the same code arrives, and dispatches incoming packets to callbacks and device
 * tables. Outgoing commands pass through add into commandQueueMap, which holds one pending Data
 * per IP and code. The resend coroutine started in init re-sends these every 300 ms, and the
 * receive listener drops them through remove when a matching reply comes in. Incoming requests are
 * acknowledged by sendResp, filtered for duplicates per IP and code in checkRequst, and then fed
 * into deviceInfos, deviceNvrs, deviceMacIp, deviceAccountsMap and the registered callbacks.
 * startScan runs a background broadcast loop until stop, which also ends the resend loop and
 * closes the socket.
 */
package com.valvano.video.udp

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.blankj.utilcode.util.NetworkUtils
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.valvano.matrix.LkApplication
import com.valvano.matrix.util.NetworkUtil
import com.valvano.server.mode.IpModel
import com.valvano.video.LkConfig
import com.valvano.video.MsgUdp
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount
import com.valvano.video.model.BaseMsgMode
import com.valvano.video.model.CaptrueIr
import com.valvano.video.model.DbVersion
import com.valvano.video.model.MsgCode
import com.valvano.video.model.PlayerInfo
import com.valvano.video.model.PortMode
import com.valvano.video.model.UartDataModel
import com.valvano.video.util.AcountInterface
import java.net.InetAddress
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class UdpSocketClient {
    /**
     * Pending outgoing commands per device IP, keyed by command code. add overwrites an earlier
     * entry with the same code, so only the newest command of each code is retried.
     */
    private val commandQueueMap = ConcurrentHashMap<String, ConcurrentHashMap<Int, Data>>()
    private val recvMap = ConcurrentHashMap<String, ConcurrentHashMap<Int, Long>>()// 按IP记录各指令最后收到的序号
    /**
     * Time of the last packet received from each IP, written for every non-scan packet in the
     * listener and read by checkTimeOut. closeIp leaves it in place.
     */
    private val recvTimeMap = ConcurrentHashMap<String, Long>()
    /**
     * Devices that answered the 100013 info request, keyed by sender IP and written from the
     * receive listener.
     */
    val deviceInfos = HashMap<String, DeviceInfo>()
    /**
     * NVR devices found through 200000 replies, keyed by their reported ipAddress.
     */
    val deviceNvrs = HashMap<String, DeviceInfo>()
    /**
     * Maps a device MAC to the IP it was last heard from. Both device tables fill it, and
     * checkTimeOut reads it.
     */
    private val deviceMacIp = ConcurrentHashMap<DeviceMac, String>()
    private val gson = Gson()
    private var isRun = true
    var seqNo: Long = 1

    /**
     * The callback is stored under code 100015. It is removed and posted to the main thread when a
     * request with that code comes back, and a later call made before the reply replaces it.
     */
    fun getPlayerInfos(ip: String, callback: RespCallback?) {
        if (callback != null) {
            synchronized(callbackMap) { callbackMap[100015] = callback }
        }
        sendText(100015, "{}", ip)
    }

    fun setPlayerInfos(infos: List<PlayerInfo>, ip: String) {
        val json = gson.toJson(infos)
        sendText(101008, json, ip)
    }

    fun setPlayerInfo(info: PlayerInfo, ip: String) {
        // Only indexes 0 to 8 are sent, and each gets its own code. Index 0 gives 100008 + 100 =
        // 100108 and index 8 gives 100908, while the payload is still tagged with 100008.
        if (info.index <= 8 && info.index >= 0) {
            val code = 100008 + (info.index + 1) * 100
            sendText(code, MsgCode.addCode2(info, 100008), ip)
        }
    }

    fun setPlayInfo(code: Int, text: String, ip: String) {
        // Sent once and never queued, so this message is not retried.
        val data = Data(text, code)
        MsgUdp.getInstance().sendPacket(ip, data.data, 0, data.data.size)
    }

    fun getDeviceInfo(ip: String) {
        sendText(100013, "", ip)
    }

    fun sendIr(ip: String, irData: ByteArray) {
        val data = Data("", 100030, 0, irData)
        // Queued under code 100030, so the IR packet is resent until a reply with that code
        // arrives or the retry limit is reached.
        add(ip, data)
        println("sendIr,size:" + data.data.size + ",irsize:" + irData.size)
        MsgUdp.getInstance().sendPacket(ip, data.data, 0, data.data.size)
    }

    /**
     * size defaults to 39000, but because it comes before ip, positional callers must supply it,
     * as the DeviceInfo overload does.
     */
    fun captureIr(second: Int, size: Int = 39000, ip: String) {
        val mode = CaptrueIr(second)
        mode.size = size
        sendText(100011, MsgCode.addCode2(mode, 100011), ip)
    }

    fun captureIr(second: Int, deviceInfo: DeviceInfo) {
        captureIr(second, 39000, deviceInfo.ipAddress)
    }

    fun cancelCaptureIr(ip: String) {
        sendText(100024, "", ip)
    }

    fun sendUart(data: UartDataModel, ip: String) {
        sendText(100005, MsgCode.addCode2(data, 100005), ip)
    }

    fun sendGpio(data: ByteArray, ip: String) {
        val model = UartDataModel()
        model.data = data
        model.type = 3
        sendUart(model, ip)
    }

    fun sendGpio(port: Int, num: Int, ip: String) {
        val model = UartDataModel()
        // The port is sent reversed as 4 - port, so port 1 becomes 3. num is cut to one byte, so
        // values above 127 wrap, and 200 becomes -56.
        model.data = byteArrayOf((4 - port).toByte(), num.toByte())
        model.type = 3
        sendUart(model, ip)
    }

    fun setDhcp(ip: String) {
        setIp("", true, ip)
    }

    fun setIp(newIp: String, dhcp: Boolean, ip: String) {
        val model = IpModel()
        model.dhcp = dhcp
        if (!dhcp) {
            model.ip = newIp
            val last = newIp.substring(0, newIp.lastIndexOf(".") + 1)
            model.gate = "$last" + "1"
            model.dns = "8.8.8.8"
            model.mask = "255.255.0.0"
        }
        sendText(100026, MsgCode.addCode2(model, 100026), ip)
    }

    fun setVol(progress: Int, ip: String) {
        val map = HashMap<String, Int?>()
        map["setVol"] = progress
        val text = MsgCode.addCode2(map, 100004)
        sendText(100004, text, ip)
    }

    fun sendDbVersion(ip: String, md5: String?, fileSize: Long, updateTime: Long) {
        val model = DbVersion()
        model.md5 = md5
        model.size = fileSize
        model.time = updateTime
        val msg = gson.toJson(model)
        // Built with Data.buildeV3 and sent to port 9006 instead of through sendText. It is
        // queued, so resend repeats it until a 200044 reply arrives, using the Data's own
        // sendPort, which this method leaves unchanged.
        val data = Data.buildeV3(msg, 200044)
        add(ip, data)
        MsgUdp.getInstance().sendPacket(ip, data.data, 9006)
    }

    fun getDbData(ip: String, port: Int) {
        println("getDbData:$ip")
        val portMode = PortMode()
        portMode.port = port
        val msg = gson.toJson(portMode)
        val data = Data.buildeV3(msg!!, 200042)
        add(ip, data)
        MsgUdp.getInstance().sendPacket(ip, data.data, 9006)
    }

    fun getDbVersion(crc: Int, ip: String) {
        println("getDbVersion")
        // The CRC is sent as decimal text under 200040. It is not queued, so it is not retried.
        val data = Data.buildeV3(crc.toString(), 200040)
        MsgUdp.getInstance().sendPacket(ip, data.data, 0, data.data.size, 9006)
    }

    /**
     * Parses a 200000 reply into a DeviceInfo. The first time an IP is seen, it asks that NVR for
     * its accounts with code 100017 through the four-argument sendToNvr on port 9008. Every time,
     * it refreshes the entry and its MAC mapping.
     */
    private fun addNvrDevice(message: String?) {
        if (message == null) {
            return
        }
        val info = gson.fromJson(message, DeviceInfo::class.java)
        info.scanTime = System.currentTimeMillis()
        if (!deviceNvrs.containsKey(info.ipAddress)) {
            sendToNvr(100017, "22", info.ipAddress) {
                println("GetAllAcount:" + it.message)
            }
        }
        deviceNvrs[info.ipAddress] = info
        info.deviceMac?.let { deviceMacIp[it] = info.ipAddress }
    }

    fun scanNvr() {
        // The NVR scan LkCommand.scanNvr sends, with no callback of its own to replace a caller's.
        val data = Data.buildeV3("{}", 200000)
        MsgUdp.getInstance().sendPacket(LkConfig.broadcastIp, data.data, 9008)
    }

    val scanArr: ByteArray = "management:".toByteArray()
    /**
     * True when the packet starts with the management: prefix. Packets shorter than the prefix
     * fail at once.
     */
    fun isScanMsg(data: ByteArray): Boolean {
        if (data.size < scanArr.size) return false
        for (i in scanArr.indices) {
            if (data[i] != scanArr[i]) return false
        }
        return true
    }

    val scanResp: ByteArray = "{\"managementIp".toByteArray()
    /**
     * Recognises replies to a management scan so the listener can drop them before they are parsed
     * as commands.
     */
    fun isScanMsgResp(data: ByteArray): Boolean {
        if (data.size < scanResp.size) return false
        for (i in scanResp.indices) {
            if (data[i] != scanResp[i]) return false
        }
        return true
    }

    // 轮流向全网广播地址和子网广播地址发送扫描
    var s = 1
    fun scan() {
        val data = Data("{}", 100013)
        val data2 = Data("", 100036)
        // s starts at 1, so the first call uses LkConfig.broadcastIp, the next uses udpAddress,
        // and so on. The 100036 packet goes to udpAddress every time.
        if (s % 2 == 1) {
            MsgUdp.getInstance().sendPacket(InetAddress.getByName(LkConfig.broadcastIp), data.data, 0, data.data.size)
            s = 0
        } else {
            MsgUdp.getInstance().sendPacket(udpAddress, data.data, 0, data.data.size)
            s = 1
        }
        MsgUdp.getInstance().sendPacket(udpAddress, data2.data, 0, data2.data.size)
    }

    var isStart = false
    fun startScan() {
        if (isStart) return
        isStart = true
        // Only one loop runs, because the isStart check above blocks a second start. The loop ends
        // within 2 seconds after stop clears isStart.
        Thread {
            while (isStart) {
                scan()
                scanNvr()
                SystemClock.sleep(2000)
            }
        }.start()
    }

    /**
     * Subnet broadcast address, filled asynchronously by setBroadcast from init. It falls back to
     * LkConfig.broadcastIp if the lookup throws.
     */
    var udpAddress: InetAddress? = null

    fun setBroadcast() {
        GlobalScope.launch {
            try {
                udpAddress = NetworkUtil.getSubnetBroadcastAddress(LkApplication.INSTANCE)
            } catch (e: Exception) {
                e.printStackTrace()
                udpAddress = InetAddress.getByName(LkConfig.broadcastIp)
            }
            println("udpAddress : " + udpAddress?.hostName)
        }
    }

    fun getAccounts(ip: String) {
        sendText(100017, "", ip)
    }

    fun deleteAccount(acount: Acount, ip: String) {
        sendToNvr(1000022, MsgCode.addCode2(acount, 1000022), ip) { }
    }

    fun sendShell(ip: String, shell: String) {
        sendText(100050, shell, ip)
    }

    /**
     * Drops pending retries and duplicate tracking for the IP, so the next request from it is
     * handled again whatever its seq.
     */
    fun closeIp(ip: String) {
        commandQueueMap.remove(ip)
        recvMap.remove(ip)
    }

    /**
     * Three-argument calls resolve to this overload, because Kotlin prefers a candidate that needs
     * no default values. It sends without an explicit port.
     */
    fun sendText(code: Int, text: String, ip: String) {
        val data = Data(text, code)
        add(ip, data)
        MsgUdp.getInstance().sendPacket(ip, data.data, 0, data.data.size)
    }

    fun sendText(code: Int, text: String, ip: String, port: Int = 9007) {
        val data = Data(text, code)
        // Records the port in the Data so resend targets the same port.
        data.sendPort = port
        add(ip, data)
        MsgUdp.getInstance().sendPacket(ip, data.data, port)
    }

    /**
     * Holds one callback per command code, not per device or seq, and is guarded by synchronizing
     * on the map itself.
     */
    val callbackMap = HashMap<Int, RespCallback>()
    fun sendText(code: Int, text: String, ip: String, port: Int = 9007, callback: RespCallback) {
        synchronized(callbackMap) { callbackMap[code] = callback }
        sendText(code, text, ip, port)
    }

    /**
     * Calls with a trailing lambda and no port land here and use port 9008, not the 9007 default
     * of the overload below.
     */
    fun sendToNvr(code: Int, text: String, ip: String, callback: RespCallback) {
        sendToNvr(code, text, ip, 9008, callback)
    }

    fun sendToNvr(code: Int, text: String, ip: String, port: Int = 9007, callback: RespCallback) {
        synchronized(callbackMap) { callbackMap[code] = callback }
        // NVR messages are built with Data.buildeV3 instead of the plain Data constructor that
        // sendText uses.
        val data = Data.buildeV3(text, code)
        data.sendPort = port
        add(ip, data)
        MsgUdp.getInstance().sendPacket(ip, data.data, port)
    }

    fun setAdminAccount(acount: Acount, ip: String) {
        // On a reply with code 1000018, the stored NVR entry for this IP takes the new name,
        // password and crc.
        sendToNvr(1000018, MsgCode.addCode2(acount, 1000018), ip) {
            val deviceInfo = deviceNvrs[ip]
            deviceInfo?.setNamePwd(acount.name, acount.pwd, acount.crc)
        }
    }

    fun addAccount(acount: Acount, deviceInfo: DeviceInfo) {
        // NVRs get the buildeV3 message on port 9008 with an empty callback, and other devices get
        // the plain form.
        if (deviceInfo.isNvr) {
            sendToNvr(1000020, MsgCode.addCode2(acount, 1000020), deviceInfo.ipAddress) { }
        } else {
            sendText(1000020, MsgCode.addCode2(acount, 1000020), deviceInfo.ipAddress)
        }
    }

    fun shellToNvr(text: String, ip: String, callback: RespCallback) {
        sendToNvr(100050, text, ip, 9008, callback)
    }

    fun send232(data: ByteArray, rate: Int, deviceInfo: DeviceInfo) {
        val model = UartDataModel()
        model.data = data
        model.type = 1
        model.baudrate = rate
        sendUart(model, deviceInfo.ipAddress)
    }

    fun send485(data: ByteArray, rate: Int, deviceInfo: DeviceInfo) {
        val model = UartDataModel()
        model.data = data
        model.type = 2
        model.baudrate = rate
        sendUart(model, deviceInfo.ipAddress)
    }

    var callback: Callback? = null
    var dbCallback: Callback? = null
    var acountUtil: AcountInterface? = null
    /**
     * Ends both background loops by flag and closes the shared socket. Each loop stops at its next
     * check: up to 300 ms for resend and 2 s for scanning.
     */
    fun stop() {
        isRun = false
        isStart = false
        MsgUdp.getInstance().close()
    }

    val deviceAccountsMap = ConcurrentHashMap<DeviceMac, List<Acount>>()
    /**
     * Handler on the main looper that posts RespCallback calls. Its own callback returns false, so
     * it consumes no messages itself.
     */
    val handler = Handler(Looper.getMainLooper()) { false }

    /**
     * The MsgUdp thread is started and the listener set before resend begins. setBroadcast runs in
     * a coroutine, so udpAddress may still be unset when the first packets arrive.
     */
    init {
        setBroadcast()
        Thread(MsgUdp.getInstance()).start()
        val isManagement = LkApplication.INSTANCE?.isManagement == true
        MsgUdp.getInstance().setOnRecvMsgListener(MsgUdp.OnRecvMsg OnRecvMsgListener@{ data, ip ->
            // 管理端收到扫描请求时，向请求中携带的端口回复本机IP
            if (isManagement) {
                if (isScanMsg(data!!)) {
                    try {
                        // The text after the prefix is the reply port, so management:9010 gives
                        // 9010. A non-numeric port throws, and the request is silently dropped.
                        val port = String(data, scanArr.size, data.size - scanArr.size)
                        val resp = "{\"managementIp\":\"" + NetworkUtils.getIPAddress(true) + "\"}"
                        println("resp:$resp")
                        MsgUdp.getInstance().sendPacket(ip, resp.toByteArray(), port.toInt())
                    } catch (ignored: Exception) {
                    }
                    return@OnRecvMsgListener
                }
            }
            // Scan replies are ignored on every instance, so they never reach RecvData parsing.
            if (isScanMsgResp(data!!)) {
                return@OnRecvMsgListener
            }
            try {
                // The pending command is cleared and the request acknowledged before checkRequst
                // runs, so a duplicate still gets its ack even though checkRequst skips it. A JSON
                // syntax error drops the packet silently.
                recvTimeMap[ip] = System.currentTimeMillis()
                val recvData = RecvData(data)
                remove(ip!!, recvData)
                sendResp(recvData, ip)
                checkRequst(recvData, ip)
            } catch (ignored: JsonSyntaxException) {
                return@OnRecvMsgListener
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        resend()
    }

    /**
     * 判断是否超时，超时5000ms没消息就是超时
     */
    fun checkTimeOut(mac: DeviceMac): Boolean {
        // An unknown MAC, or an IP that has never sent anything, counts as timed out.
        val ip = deviceMacIp[mac] ?: return true
        val time = recvTimeMap[ip] ?: return true
        return System.currentTimeMillis() - time > 5000
    }

    private fun remove(ip: String, recvData: RecvData) {
        val map = commandQueueMap[ip]
        val data = map?.get(recvData.code)
        // A reply only clears the queued command with the same code whose seq is not newer than
        // the reply's. Queued seq 500 is cleared by reply seq 500 or 600, but not by 400.
        if (data != null && data.seq <= recvData.seq) {
            commandQueueMap[ip]?.remove(recvData.code)
            val seq = recvData.code
        }
    }

    private fun add(ip: String, data: Data) {
        var map = commandQueueMap[ip]
        if (map == null) {
            map = ConcurrentHashMap()
            commandQueueMap[ip] = map
        }
        map[data.code] = data
    }

    /**
     * Receives either a text message or raw bytes, and checkRequst passes null for the one it
     * lacks.
     */
    interface Callback {
        fun invoke(ip: String, code: Int, message: String?, bytes: ByteArray?)
    }

    fun interface RespCallback {
        fun invoke(respModel: UdpRespModel)
    }

    private fun resend() {
        GlobalScope.launch {
            while (isRun) {
                for ((key, dataMap) in commandQueueMap) {
                    val ip = InetAddress.getByName(key)
                    for (data in dataMap.values) {
                        // data.seq is compared with the current time in milliseconds, so a command
                        // becomes eligible after 50 ms and is then resent on each 300 ms pass.
                        // Removing entries while iterating is allowed by ConcurrentHashMap's
                        // iterators.
                        if (System.currentTimeMillis() - data.seq > 50) {
                            MsgUdp.getInstance().sendPacket(key, data.data, data.sendPort)
                            // 第16字节记录重发次数，超过10次不再重发
                            data.data[16]++
                            if (data.data[16] > 10) dataMap.remove(data.code)
                        }
                    }
                }
                delay(300)
            }
        }
    }

    private fun sendResp(data: RecvData, ip: String) {
        // Only packets marked as requests are acknowledged, with the bytes from RecvData.resp sent
        // back to the port carried in the packet.
        if (data.isRequest) {
            val resp = data.resp
            MsgUdp.getInstance().sendPacket(ip, resp, data.port)
        }
    }

    private fun checkRequst(recvData: RecvData, ip: String) {
        // LkCommand sees every parsed packet, including duplicates and non-requests, before the
        // filtering below.
        LkCommand.onReceiveData(recvData, ip)
        if (recvData.isRequest) {
            var datas = recvMap[ip]
            if (datas == null) {
                datas = ConcurrentHashMap()
                recvMap[ip] = datas
            }
            val temp = datas[recvData.code]
            // A repeated seq for the same code from the same IP, such as a retransmission after a
            // lost ack, stops here.
            if (temp == recvData.seq) return
            datas[recvData.code] = recvData.seq
            if (recvData.code == 100013 && recvData.msg != null) {
                try {
                    val mode = gson.fromJson(recvData.msg, BaseMsgMode::class.java)
                    // The device info is a JSON string nested in BaseMsgMode.data, so it is parsed
                    // twice. Any parse failure leaves the tables unchanged.
                    val temp2 = gson.fromJson(mode.data, DeviceInfo::class.java)
                    temp2.scanTime = System.currentTimeMillis()
                    temp2.ioCount = 3
                    temp2.deviceMac?.let { deviceMacIp[it] = ip }
                    deviceInfos[ip] = temp2
                } catch (e: Exception) {
                }
            }
            if (recvData.code == 200000) {
                addNvrDevice(recvData.msg)
            }
            // The callback is removed before posting, so each one fires at most once, on the main
            // thread, even when a device sends an unsolicited request with that code.
            val respCallback = synchronized(callbackMap) { callbackMap.remove(recvData.code) }
            handler.post { respCallback?.invoke(UdpRespModel(ip, recvData.code, recvData.msg, null)) }
            if (recvData.code == 200044 || recvData.code == 200042 || recvData.code == 200040) {
                if (dbCallback != null) {
                    // dbCallback runs on the receiving thread, unlike RespCallback.
                    dbCallback!!.invoke(ip, recvData.code, recvData.msg, null)
                }
            }
            if (recvData.code == 100017) {
                val mode = gson.fromJson(recvData.msg, BaseMsgMode::class.java)
                if (mode.data != null && mode.data.length > 0) {
                    val type = object : TypeToken<List<Acount?>?>() {}.type
                    val accounts = gson.fromJson<List<Acount>>(mode.data, type)
                    // getDevice searches both device tables, and a found entry must have a
                    // deviceMac.
                    val deviceInfo = getDevice(ip)
                    if (deviceInfo != null) {
                        val deviceMac = deviceInfo.deviceMac!!
                        deviceAccountsMap[deviceMac] = accounts
                    }
                    for (account in accounts) {
                        acountUtil?.addAcount(account)
                    }
                }
            } else if (recvData.code == 100011) {
                val deviceInfo = deviceInfos[ip]
                if (deviceInfo != null) {
                    println("CaptrueIr:" + Arrays.toString(deviceInfo.mac))
                    // The IR bytes start at offset 20 and span recvData.size bytes, so size 39000
                    // copies indices 20 to 39019.
                    LkCommand.onIrResonse(deviceInfo.mac, recvData.data.copyOfRange(20, recvData.size + 20), null, 0)
                }
                callback?.invoke(ip, recvData.code, null, recvData.data.copyOfRange(20, recvData.size + 20))
            } else if (recvData.msg != null && callback != null) {
                callback?.invoke(ip, recvData.code, recvData.msg, null)
            }
        }
    }

    /**
     * Matches on the stored ipAddress, checking plain devices before NVRs.
     */
    private fun getDevice(ip: String): DeviceInfo? {
        for (value in deviceInfos.values) {
            if (value.ipAddress == ip) {
                return value
            }
        }
        for (value in deviceNvrs.values) {
            if (value.ipAddress == ip) {
                return value
            }
        }
        return null
    }

    fun setDeviceName(name: String, deviceInfo: DeviceInfo) {
        if (deviceInfo.isNvr) {
            sendToNvr(100007, MsgCode.addCode2(Pair("name", name), 100007), deviceInfo.ipAddress) { }
        } else {
            sendText(100007, MsgCode.addCode2(Pair("name", name), 100007), deviceInfo.ipAddress)
        }
    }

    /**
     * Unlike the overload above, this sends the name under the key second in a map, always through
     * sendText.
     */
    fun setDeviceName(name: String, ip: String) {
        val map = HashMap<String, String>()
        map["second"] = name
        sendText(100007, MsgCode.addCode2(map, 100007), ip)
    }

    fun reboot(ip: String) {
        sendText(100056, "{}", ip)
    }
}

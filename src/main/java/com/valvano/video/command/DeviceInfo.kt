/*
 * Models one networked audio/video unit: its addresses, MAC, matrix position, type code and a
 * bitmask of features, plus the player that shows its stream. Equality and hashing use only the
 * MAC bytes. Assigning name or ip calls the registered callback with the MAC. Read-only properties
 * turn the raw fields into display text, such as dotted addresses, zero-padded IDs and a version
 * string, and into sort keys. The feat* methods test single bits of feature. The player is built
 * by createPlayer or handed over by setPlayer, and is freed by release.
 */
package com.valvano.video.command

import android.util.Log
import android.view.TextureView
import android.view.View
import com.valvano.video.DataReceiverUdp
import com.valvano.video.LkConfig
import com.valvano.video.model.PlayControll

open class DeviceInfo {
    var isPlaying = false

    @Transient
    var rxList: MutableList<ByteArray>? = null

    @Transient
    var unRxList : HashSet<Int>? = null

    /**
     * Created on first read from the current mac and then kept, so it does not follow later
     * changes to mac.
     */
    @Transient
    var deviceMac: DeviceMac? = null
        get() {
            if (field == null) {
                field = DeviceMac(mac)
            }
            return field
        }

    @Transient
    var uid: Long = 0 //pc 端matrixTable 的唯一id
    @Transient
    var hdmiStatus = 0

    @Transient
    private var mPlayControll //播放器

            : PlayControll? = null
    var callback: Callback? = null//刷新后监听
    @Transient
    var visible = 0 //1 visible,other gone

    var platformType =
        byteArrayOf(0) //产品类型(1为硬件接口,2为windows协议,3为android协议,4为webrtc)

    open var name = ""//string          产品名称(NA)
        set(name) {
            field = name
            notifyChanged()
        }

    var managerName = ""

    var managerPwd = ""

    @Transient
    var sysName = ""//加密模块用户名
    @Transient
    var sysPwd = ""//加密模块名密码

    /**
     * Clearing ipAddr here makes ipAddress rebuild its cached text from the new bytes on its next
     * read.
     */
    var ip = ByteArray(4) //4个字节，高字节在后面
        set(ip) {
            field = ip
            ipAddr = ""
            notifyChanged()
        }

    var gatWay = ByteArray(4) //网关，高字节在后面

    var netMask = ByteArray(4) //子网掩码，高字节在后面

    @Transient
    var groupIp = ""          //组播地址

    var mac = ByteArray(6) //Mac 第一个为mac的低位

    @Transient
    var random_mac = ByteArray(6)

    @Transient
    var port = 9002 //组播端口

    @Transient
    var code = 100006

    var dhcp_mode = 0 //dhcp 0：静态ip 1：dhcp ip 2：pppoe ip

    var orientation //0-3 0:0; 1:90;2:180;3:270
        = 0

    var mode = -1 //显示模式

    var versionData //date 类型

            = 0

    var type //设备类型
            = 0

    /**
     * A stored 0 reads as 1 here and in the next three getters, so the row and column arithmetic
     * below always sees at least 1.
     */
    var raw = 1 //矩阵行
        get() = if (field == 0) 1 else field

    var column = 1 //矩阵同一行中第几列
        get() = if (field == 0) 1 else field

    var maxRaw = 1 //矩阵最大行数
        get() = if (field == 0) 1 else field

    var maxColumn = 1 //矩阵最大列数
        get() = if (field == 0) 1 else field

    var deviceId = 0 //设备最后接入的编号

    var groupId = 0

    var crc //crc校验

            = 0

    @Transient
    var isSelected = false //是否在矩阵中被选中

    @Transient
    var groupPort = 0

    @Transient
    var seqNo = 0

    @Transient
    var scanTime: Long = 0

    @Transient
    var ipAddr = ""

    @Transient
    var setTime: Long = 0

    var projectName = ""
    var version = ""

    @Transient
    var updateTime: Long = 0

    @Transient
    var timeOut = false

    @Transient
    var hash = 0

    @Transient
    var audioIsPlay = false

    var keyStatus = 0
    var kvmStatus = 0
    var state = 0
    var videoEnable = 0
    var audioEnable = 0
    var volNum = 0
    var volMax = 0
    var windowWidth = 0
    var windowHeight = 0

    @Transient
    var checkSum = 0

    var pcbaVer = 0
    var ioCount = 0
    var preview = 0

    fun notifyChanged() {
        // Passes the MAC rather than this object, so listeners identify the unit by MAC.
        if (callback != null) {
            callback!!.invoke(mac)
        }
    }

    val macStr: String
        get() = mac.contentToString()
    val ipAddress: String
        get() {
            // Built once and cached in ipAddr. While ipAddr is non-empty it is returned as is,
            // until ip is replaced.
            if (ipAddr.length > 0) {
                return ipAddr
            }
            for (i in ip.indices) {
                ipAddr += ip[3 - i].toInt() and 0xFF
                if (i < ip.size - 1) {
                    ipAddr += "."
                }
            }
            return ipAddr
        }

    fun setNamePwd(name: String, pwd: String, crc: Int = 0) {
        sysName = name
        sysPwd = pwd
        this.crc = crc
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is DeviceInfo) return false
        // Two instances with equal MAC contents are equal whatever their other fields hold. This
        // matches hashCode, which also hashes only mac.
        return if (other.mac.contentEquals(mac)) {
            true
        } else false
    }

    val subNetMask: String
        get() {
            // Uses the same reversed byte order as ipAddress but is not cached, so it is rebuilt
            // on every read.
            var str = ""
            for (i in netMask.indices) {
                str += netMask[3 - i].toInt() and 0xFF
                if (i < netMask.size - 1) {
                    str += "."
                }
            }
            return str
        }

    val dnsStr: String
        get() {
            return "0.0.0.0"
        }

    /**
     * 配置信息
     */
    val dhcpStr: String
        get() = if (dhcp_mode == 0) {
            "static"
        } else {
            "dhcp"
        }

    val gateWayStr: String
        get() {
            var str = ""
            for (i in gatWay.indices) {
                str += gatWay[3 - i].toInt() and 0xFF
                if (i < gatWay.size - 1) {
                    str += "."
                }
            }
            return str
        }

    val nameAndIdStr: String
        get() {
            if (name.length == 0) {
                return ""
            }
            // Pads single digits, so name "Cam" with groupId 7 gives "Cam\nID:07". An empty name
            // gives an empty string, whatever the ID.
            return if (groupId < 10) {
                name + "\nID:" + "0" + groupId
            } else name + "\nID:" + groupId
        }

    //deviceid,groupid
    val idStr: String
        get() = if (type == 0 || type == 1) {
            // Only types 0 and 1 get a label. isRx is true for every type except 1, so type 0
            // shows both IDs and type 1 shows only its TX ID.
            if (isRx) {
                rxTxIdStr
            } else if (groupId < 10) {
                "TX ID:" + "0" + groupId
            } else "TX ID:" + groupId
        } else {
            ""
        }

    val rxTxIdStr: String
        get() {
            var str = ""
            // deviceId 3 with groupId 12 gives "RX ID:03;TX ID:12".
            str += if (deviceId < 10) {
                "RX ID:" + "0" + deviceId
            } else "RX ID:" + deviceId
            if (groupId < 10) {
                str += ";" + "TX ID:" + "0" + groupId
            } else str += ";" + "TX ID:" + groupId
            return str
        }

    val deviceIdStr: String
        get() =
            if (deviceId < 10) {
                "RX ID:" + "0" + deviceId
            } else "RX ID:" + deviceId

    val deviceId2: String
        get() = if (isTx) {
            if (groupId < 10) {
                "0$groupId"
            } else groupId.toString()
        } else {
            if (deviceId < 10) {
                "0$deviceId"
            } else deviceId.toString()
        }

    fun setGroup(group: Int) {
        // Assigns and logs only when the group actually changes, so repeated calls with the same
        // value are silent.
        if (groupId != group) {
            println("matrix: rx setGroup$group")
            groupId = group
        }
    }

    val hightGroupIp: String
        get() = ipArr[groupId]
    val lowGroupIp: String
        get() = previewIpArr[groupId]

    fun removeUnrx(rx: DeviceInfo): Boolean {
        if (unRxList == null || rxList == null){
            return false
        }
        // Only type 0 units are looked up. The position of the matching MAC in rxList is the value
        // removed from unRxList, so both collections must stay in the same order.
        if (rx.type != 0){
            return false
        }
        var i = 0
        for (d in rxList!!){
            if (rx.mac.contentEquals(d)){
                unRxList!!.remove(i)
                return true
            }
            i ++
        }
        return false
    }

    fun setGroupIp(group: Int) {
        // Sends the new group to this unit first, then once for each MAC entry in rxList, with
        // empty completion callbacks.
        groupId = group
        DeviceControl.get().setGroupIp(group, this) {
        }
        if (rxList != null){
            for (dm in rxList!!){
                DeviceControl.get().setGroupIp(group, dm) {
                }
            }
        }
    }

    fun createPlayer(textureView: TextureView, dataReceiverUdp: DataReceiverUdp? = null): PlayControll? {
        createPlayer(PlayControll(textureView), dataReceiverUdp)
        return mPlayControll
    }

    /**
     * Configures the player before play: the receive buffer is set to 1000000, audio is off and
     * playback starts on prepare. The player is stored only after play(this) returns.
     */
    private fun createPlayer(playControll: PlayControll, dataReceiverUdp: DataReceiverUdp? = null) {
        playControll.dataReceiverUdp = dataReceiverUdp
        playControll.setPlayOnPrepare(true)
        playControll.setRecvBuffSize(1000000)
        playControll.audioEnable(false)
        playControll.play(this)
        mPlayControll = playControll
    }

    fun release() {
        Log.e("deviceinfo", "release")
        if (mPlayControll != null) {
            mPlayControll!!.release()
        }
    }
    val player: PlayControll?
        get() = mPlayControll

    fun setDeviceName(name: String) {
        this.name = name
    }

    fun setPlayer(playControll: PlayControll?) {
        mPlayControll = playControll
        // HDMI is opened and hdmiStatus is set to 1 even when playControll is null.
        DeviceControl.get().openHdmi(this)
        hdmiStatus = 1
        if (mPlayControll != null) {
            // Type 20, or a player bound to another group, makes this unit adopt the player's
            // group. Only types other than 20 also send the group on.
            if (type == 20 || mPlayControll!!.getGroupId() != groupId) { //某些设备未初始化，需要在如果有预览，setgroup message未广播之前先广播一次
                groupId = mPlayControll!!.getGroupId()
                if (type != 20) { //im设备不需要发送setgroup 命令
                    DeviceControl.get().setGroupIp(groupId, this) {
                    }
                }
            }
        }
    }

    override fun hashCode(): Int {
        // Computed once from mac and cached. A value of 0 is treated as not yet computed.
        if (hash == 0) {
            hash = mac.contentHashCode()
        }
        return hash
    }

    fun copy(): DeviceInfo {
        // Assigning name here calls notifyChanged, but a new instance has no callback, so nothing
        // fires. mac is the same array object, not a copy. Fields that are not listed keep their
        // defaults.
        val info = DeviceInfo()
        info.groupId = groupId
        info.name = name
        info.feature = feature
        info.type = type
        info.raw = raw
        info.column = column
        info.deviceId = deviceId
        info.mac = mac
        info.orientation = orientation
        info.maxRaw = maxRaw
        info.maxColumn = maxColumn
        info.uid = uid
        info.crc = crc
        info.mode = mode
        return info
    }

    fun changeLandPort() {
        // Even values (0, 2) become 1 and odd values become 0, so the unit flips between two of
        // the four orientations.
        orientation = if (orientation% 2 == 0) //0 \2是竖屏
            1
        else  //1\3是横屏
            0
    }

    fun changeOrientation() {
        orientation += LkConfig.orientationI
        // Keeps the result within 0..3 when the sum is not negative. For example, 3 + 1 gives 0.
        orientation = orientation % 4
    }

    fun setColumRaw(position: Int, maxRaw: Int, maxCloum: Int) {
        this.maxColumn = maxCloum
        this.maxRaw = maxRaw
        // For a row-major index with 1-based column and row, position 5 with maxCloum 3 gives
        // column 3 and raw 2. positionForCloumRaw turns that back into 5. A maxCloum of 0 throws
        // ArithmeticException.
        column = position % maxCloum + 1
        raw = position / maxCloum + 1
    }

    val positionForCloumRaw: Int
        get() = column - 1 + (raw - 1) * maxColumn

    val isVideoWallChild: Boolean
        get() = uid != 0L

    val surfaceView: View? get() {
        return if (mPlayControll != null) {
            mPlayControll!!.getView()
        } else null
    }

    val ver: String
        get() {
            if (isRxPro) {
                // For type 10 the reported version is used as is, after one trailing newline is
                // removed and stored back.
                if (version.length == 0) {
                    return ""
                }
                if (version!!.endsWith("\n")) {
                    version = version!!.substring(0, version!!.length - 1)
                }
                return version!!
            } else {
                if (version.length == 0) {
                    if (firmwareVer > 0) {
                        // Builds dotted text from the low byte upward and stops once no bytes are
                        // left. firmwareVer 0x010203 gives "1.2.3", then "-versionData" is added
                        // if non-zero and "projectName-" is put in front if non-empty. The result
                        // is cached in version, so later changes to firmwareVer are not seen.
                        var temp = firmwareVer
                        while (temp > 0) {
                            version = "" + (temp and 0xff) + version
                            if (temp shr 8 > 0) {
                                version = ".$version"
                            }
                            temp = temp shr 8
                        }
                        if (versionData != 0) {
                            version = "$version-$versionData"
                        }
                        if (projectName.length > 0) version = "$projectName-$version"
                    }
                }
            }
            return version!!
        }

    fun getFeatureList(): MutableList<String> { //GPIO   IR RS232/422
        val featureList = mutableListOf<String>()
        if (featVideo()) {
            featureList.add("video")
        }
        if (featAudio()) featureList.add("audio")
        // Multiview applies only to a TX and videowall only to an RX. Those two bits count as
        // present when they are 0.
        if (isTx && featMultiview()) {
            featureList.add("multiview")
        }
        if (isRx && featVideoWall()) {
            featureList.add("videowall")
        }
        if (isTx && previewIsShort() == false) {
            featureList.add("preview stream")
        }
        if (feat232()) {
            featureList.add("RS232")
        }
        if (feat485()) {
            featureList.add("RS485")
        }
        if (feat422()) {
            featureList.add("RS422")
        }
        if (featIO()) {
            featureList.add("GPIO")
        }
        if (featIrout()) {
            featureList.add("Ir")
        }
        return featureList
    }

    var feature: Int = 0
    var acountVersion: Int = 0
    val isRx: Boolean
        get() = type != 1

    val isTx: Boolean
        get() = type == 1
    val isRxPro: Boolean
        get() = type == 10
    val isNvr: Boolean
        get() = type == 106

    fun featVideoWall(): Boolean {
        // An inverted bit: a clear bit 16 means video wall is available. Bit 17 in featMultiview
        // works the same way.
        return (feature shr 16) and 1 == 0
    }

    fun featMultiview(): Boolean {
        return (feature shr 17) and 1 == 0
    }

    fun featAudioSample(): Boolean {
        return (feature shr 18) and 1 == 1
    }

    fun featJpeg(): Boolean {
        return (feature shr 23) and 1 == 1
    }

    fun featRtsp(): Boolean {
        return (feature shr 24) and 1 == 1
    }

    fun previewIsShort(): Boolean {
        return (feature shr 19) and 1 == 1
    }

    fun isVideoDevice(): Boolean {
        return type == 0 || type == 1 || type == 20
    }

    val deviceMode: String
        get() {
            // Index 0 falls through to "DEFAULT" along with out-of-range values.
            return if (mode > 0 && mode < deviceModes.size) {
                deviceModes[mode]
            } else "DEFAULT"
        }
    val isMatrixTx: Boolean
        get() = type == 1

    fun getHightPort(): Int {
        return 5006
    }

    fun getLowPort(): Int {
        return 5005
    }

    fun stop() {}

    var firmwareVer = 0

    fun featAudio(): Boolean {
        return (feature shr 1) and 1 == 1
    }

    fun onlyAudio(): Boolean {
        return featAudio() && !featVideo()
    }

    fun onlyControl(): Boolean {
        return !featVideo() && !featAudio()
    }

    fun featMatrix(): Boolean {
        return featVideo() || featAudio()
    }

    val isMatrix: Boolean
        get() = featMatrix() || type == 20

    fun highEnd(): Boolean { //im 设备  网络设备  视频高清、流畅型设备
        // Checks run in order: type 10, units with neither video nor audio, a full preview stream
        // (bit 19 clear), then a project name that starts with "IM". The first match returns true.
        if (isRxPro) {
            return true
        }
        if (onlyControl()) {
            return true
        }
        if (previewIsShort() == false) {
            return true
        }
        return if (projectName.startsWith("IM")) {
            true
        } else false
    }

    /**
     * A high-end unit that has an owner (a manager account).
     */
    fun highEndPro(): Boolean {
        return highEnd() && managerName.isNotEmpty()
    }

    /**
     * 1 when the unit has not been heard for over 6 s (DeviceControl.isTimeOut's limit), else 0.
     */
    val light: Int
        get() = if (System.currentTimeMillis() - scanTime > 6000) 1 else 0

    fun featVideo(): Boolean {
        return feature and 1 == 1
    }

    fun featIrout(): Boolean {
        return (feature shr 5) and 1 == 1
    }

    fun featIrin(): Boolean {
        return (feature shr 4) and 1 == 1
    }

    val icInfo: String
        get() {
            var info = ""
            // IR is listed only when both the IR-out and IR-in bits are set. The last slash is
            // removed, so RS232 with GPIO gives "RS232/GPIO".
            if (featIrout() && featIrin()) {
                info += "IR/"
            }

            if (feat232()) {
                info += "RS232/"
            }
            if (feat485()) {
                info += "RS485/"
            }
            if (featIO()) {
                info += "GPIO/"
            }
            if (feat422()) {
                info += "RS422/"
            }
            if (info.length > 0) {
                info = info.substring(0, info.length - 1);
            }
            if (info.length == 0) {
                return ""
            }
            return info
        }

    fun featIc(): Boolean {
        // Mask 0x50f0 covers bits 4–7, 12 and 14, which are the IR, serial and GPIO bits tested by
        // the methods below.
        return feature and 0x50f0 > 0
    }

    fun feat232(): Boolean {
        return (feature shr 6) and 1 == 1
    }

    fun feat485(): Boolean {
        return (feature shr 7) and 1 == 1
    }

    fun feat422(): Boolean {
        return (feature shr 14) and 1 == 1
    }

    fun featIO(): Boolean {
        return (feature shr 12) and 1 == 1
    }


    fun onlyIO(): Boolean {
        // 4096 is bit 12 alone, so this is true only when GPIO is the single feature set.
        return feature == 4096
    }

    fun compare1(): Int {
        // Sort key: a TX sorts by groupId, type 0 by deviceId + 300, type 10 by 600, and any other
        // type by 700 plus the unsigned sum of its MAC bytes.
        if (isTx) return groupId
        if (type == 0) return deviceId + 300
        if (type == 10) {
            return 600
        }
        var tempCodeCount = 700
        for (b in mac) {
            tempCodeCount += 0xff and b.toInt()
        }
        return tempCodeCount
    }

    fun compare0(): Int { //先矩阵在视频墙
        // Coarse sort rank: video units rank 0, type 20 ranks 1, audio-only type 0 ranks 2, type
        // 10 ranks 3 and the rest rank 4. A TX without video ranks 1.
        if (isTx) {
            return if (featVideo()) 0 else 1
        }
        if (type == 0 && featVideo()) {
            return 0
        } else if (type == 20) {
            return 1
        } else if (type == 0 && featAudio()) {
            return 2
        } else if (type == 10) { //rxpro
            return 3
        }
        return 4
    }

    fun featKVM(): Boolean {
        return (feature shr 13) and 1 == 1
    }

    fun featImKvm(): Boolean {
        return false
    }

    fun featKeyControl(): Boolean {
        // Key control needs mode 0–7, type 0 or 1, and the video bit. Failing any one of these
        // returns false.
        if (mode < 0 || mode >= 8) {
            return false
        }
        if (type != 0 && type != 1) {
            return false
        }
        if (!featVideo()) {
            return false
        }
        return true
    }


    fun interface Callback {
        operator fun invoke(mac: ByteArray?)
    }
}

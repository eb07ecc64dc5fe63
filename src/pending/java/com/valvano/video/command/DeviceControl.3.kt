package com.valvano.video.command

import com.valvano.matrix.LkApplication
import com.valvano.video.LkConfig
import com.valvano.video.model.Acount
import com.valvano.video.util.AcountInterface
import java.util.Arrays
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tracks scanned devices by MAC in tx and rx lists, plus synthetic video wall entries, one per
 * nonzero uid, whose rxList slots hold member MACs.
 */
class DeviceControl {
    private val deviceMap = ConcurrentHashMap<DeviceMac, DeviceInfo>()
    private val txList = CopyOnWriteArrayList<DeviceInfo>()
    private val rxList = CopyOnWriteArrayList<DeviceInfo>()
    private val videowallList = CopyOnWriteArrayList<DeviceInfo>()
    private val deviceAccountsMap = mutableMapOf<DeviceMac, MutableSet<Acount>>()
    private var scanCallback: ScanCallback? = null
    private var onHdmiChange: OnHdmiChange? = null
    private var acountUtil: AcountInterface? = null

    private var index = 0

    fun interface Callback {
        fun invoke(data: ByteArray)
    }

    fun interface OnHdmiChange {
        fun invoke(device: DeviceInfo)
    }

    fun interface ScanCallback {
        fun invoke(device: DeviceInfo)
    }

    fun addDevice(deviceInfo: DeviceInfo) {
        if (deviceInfo.audioEnable == 1) {
            setAudioStatus(deviceInfo, 0)
        }

        var info = deviceInfo

        if(!LkConfig.isPad) {
            info.orientation = getOrient(info.deviceMac!!)
            scanCallback?.invoke(info)
        }

        val key = info.deviceMac!!
        val d = deviceMap[key]

        // The password is fetched when the device is new or its account version changed. Type 10
        // devices never fetch one.
        if ((d == null || d.acountVersion != info.acountVersion) && info.type != 10) {
            getDevicePwd(info, 1)
        }


        if (d!=null) {
            d.scanTime = System.currentTimeMillis()

            // When nothing compared has changed, only scanTime of the stored entry is refreshed.
            // The function returns before the lists, the map or the wall are touched.
            if (compair(d, info)) {
                if (LkConfig.crc != info.crc) {
                    return
                }

                // A uid that has just become nonzero is still reported through scanCallback.
                if (info.uid != 0L && d.uid == 0L) {
                    scanCallback?.invoke(info)
                    return
                }
                return
            }
        } else {
            if (info.isTx) {
                getTxMultiviewNum(info)
            }
        }

        if (info.onlyIO()) {
            getGpioCount(info.mac, null)
        }

        if (info.isTx) {
            if (!txList.contains(info)) {
                txList.add(info)
            }
        } else {
            if (!rxList.contains(info)) {
                rxList.add(info)
            }
        }

        if (d != null) {
            if (d.state != info.state) {
                d.state = info.state

                onHdmiChange?.invoke(d)
            }
        }

        // The stored entry still holds layout fields that a scan packet lacks. Copying them over
        // keeps uid, grid size, position and orientation when the entry is replaced below.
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

        deviceMap[key] = info

        var set = deviceAccountsMap[key]
        if (set == null) {
            set = mutableSetOf<Acount>()
            deviceAccountsMap[key] = set
        }

        if (info.type == 0) {
            if (info.highEnd() && info.featVideo()) {
                getVideoWall(info.mac)
            }
            setRxDeviceId(info)
        }

        if (info.type == 1) {
            setTxGroupId(info)
        }

        set = deviceAccountsMap[key]
        set?.clear()

        if (info.type != 10) {
            getDevicePwd(info, 1)
        }

        // Devices with a nonzero crc register their manager name and password as an account.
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
            // Only devices whose crc matches LkConfig.crc join a wall. A nonzero uid means the
            // device belongs to a wall, so it returns before the pad callback.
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
        if (d1.checkSum != d2.checkSum) {
            return false
        }
        // Type 10 devices always count as changed, so they always take the full update path.
        return d1.type != 10 && d1.crc == d2.crc
                && (d1.acountVersion == d2.acountVersion) &&
                d1.groupId == d2.groupId && d1.deviceId == d2.deviceId &&
                Arrays.equals(d1?.ip, d2?.ip) &&
                d1.state == d2.state
    }

    fun setDhcpMode(mac: ByteArray, mode: Int, callback: Callback? = null) {
        // The payload is the MAC bytes followed by one mode byte. Modes above 255 wrap, because
        // only the low 8 bits are kept.
        reliableSend(Command.getCommand(98, byteArrayOf(*mac, mode.toByte())), callback)
    }

    /**
     * Removes only the first wall with this uid.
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

    fun addVideoWall(mac: ByteArray) {
        addVideoWall(deviceMap[DeviceMac(mac)])
    }

    /**
     * Places a device in its wall's slot and clears it from every other wall, so a MAC occupies at
     * most one wall. Devices with a foreign crc are removed instead.
     */
    private fun addVideoWall(info: DeviceInfo?) {
        info?.let {

            if (it.crc != LkConfig.crc) {
                removeToViedoWall(it)
                return
            }

            synchronized(this) { //防止同uid同组对象产生两个
                if (it.uid > 0) {
                    val vw = findVideoWall(it)
                    // A position outside the wall's slot count is ignored rather than growing the
                    // list.
                    if (it.positionForCloumRaw < vw.rxList!!.size) {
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
                            // Byte arrays are compared by content here, since == on ByteArray
                            // compares references. An empty array marks a free slot.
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
                // The return inside this inline lambda leaves addVideoWall2 entirely, so a wall is
                // created below only when no existing wall has this uid.
                videowallList.map {
                    if (it.uid == device.uid) {
                        it.groupId = device.groupId
                        // Grid dimensions only ever grow, to the largest rows and columns reported
                        // by any member.
                        if (it.maxRaw < device.maxRaw) {
                            it.maxRaw = device.maxRaw
                        }
                        if (it.maxColumn < device.maxColumn) {
                            it.maxColumn = device.maxColumn
                        }
                        // A wall needs maxRaw * maxColumn slots. For example, 2 rows by 3 columns
                        // needs 6, so a list shorter than that is rebuilt at the full size.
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
     * Builds a synthetic type 20 entry sized maxRaw * maxColumn with all slots empty. The name
     * suffix is the low byte of uid, so uid 0x1234 gives "Video Wall52".
     */
    private fun createVideoWall(info: DeviceInfo): DeviceInfo {
        return DeviceInfo().apply {
            raw = info.maxRaw
            column = info.maxColumn
            uid = info.uid
            name = "Video Wall" + info.uid.and(0xffL)
            groupId = info.groupId
            type = 20
            // This requires the default mac of DeviceInfo to have at least four bytes. Its leading
            // bytes are filled from uid, starting with the low byte.
            mac[0] = info.uid.toByte()
            mac[1] = info.uid.shr(8).toByte()
            mac[2] = info.uid.shr(16).toByte()
            mac[3] = info.uid.shr(16).toByte()
            feature = 3
            rxList = ArrayList<ByteArray>(info.maxRaw * info.maxColumn).apply {
                for (j in 0 until info.maxRaw * info.maxColumn) {
                    add(ByteArray(0))
                }
            }
        }
    }

    /**
     * Returns the wall for this uid, after widening its grid if needed, or creates and registers
     * one. Callers hold the lock on this so one uid never gets two walls.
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
                                it.rxList!![j]
                            }
                            add(ByteArray(0))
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
     * Places the device in the first wall with its uid and stops after the first placement. For
     * uid 0, matching MACs are removed from each wall's list.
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
}

/*
 * Gives each device a persistent id keyed by its MAC. Cached bindings are kept in bindMap, and
 * devices are indexed by id in txMap (type 1) or rxMap (all other types). A device whose stored id
 * differs from what it reports is sent a command and not cached. A later call, after the device
 * reports the new id, caches it. A device with no binding gets a free id written to the key
 * database, and its next call takes the database path. Only bindId is synchronized.
 */
package com.valvano.matrix.util

import com.valvano.matrix.LkApplication
import com.valvano.matrix.db.BindId
import com.valvano.matrix.db.ServerDb
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.valvano.video.command.DeviceMac

class BindIdUtil {
    val bindMap = mutableMapOf<DeviceMac, BindId>()
    val rxMap = mutableMapOf<Int, DeviceInfo>()
    val txMap = mutableMapOf<Int, DeviceInfo>()
    val deviceControl = DeviceControl.get()

    @Synchronized
    fun bindId(device: DeviceInfo) {
        if (bindMap[device.deviceMac!!] != null) {
            val id = bindMap[device.deviceMac!!]
            // Type 1 devices carry their id in groupId; other types carry it in deviceId.
            if (device.type == 1) {
                if (id!!.deviceId != device.groupId) {
                    deviceControl.setGroupIp(id.deviceId, device, null)
                }
            } else {
                if (id!!.deviceId != device.deviceId) {
                    deviceControl.setDeviceID(id.deviceId, device, null)
                }
            }
            return
        }
        //未绑定，出厂
        if (device.keyStatus == 0 && device.type != 10) {
            deviceControl.setDeviceKey(device, 1)
        }
        val keyDao = ServerDb.getKeyDao(LkApplication.INSTANCE!!)
        //查找绑定列表
        val bind = keyDao.getBind(device.deviceMac.toString())
        if (bind != null) {
            println("bind type " + bind.type + " , mac " + bind.mac + ", id " + bind.deviceId)
            //存在绑定
            if (device.type == 1) {
                if (bind.deviceId != device.groupId) {
                    deviceControl.setGroupIp(bind.deviceId, device, null)
                    // Returns without caching, so this binding is cached only on a later call that
                    // finds the ids equal.
                    return
                }
            } else if (device.type == 0) {
                if (bind.deviceId != device.deviceId) {
                    deviceControl.setDeviceID(bind.deviceId, device, null)
                    return
                }
            }
            bindMap[device.deviceMac!!] = bind
            if (device.type == 1) {
                txMap.put(bind.deviceId, device)
            } else {
                rxMap.put(bind.deviceId, device)
            }
            return
        }

        //查找绑定列表
        val bindList = keyDao.getBindList(device.type)

        var id = if (device.type == 1) device.groupId else device.deviceId

        if (device.isRxPro) {
            // Pro RX devices are always numbered from 256, whatever id they report.
            id = 256
        }

        var idHave = false
        val booleanArray = mutableListOf<Int>()
        bindList.forEach() {
            if (id == it.deviceId) {
                //已有该id，修改
                idHave = true
            }
            booleanArray.add(it.deviceId)
            if (device.type == 10) {
                println("bind item:" + it.deviceId)
            }
        }

        // On a clash, counting starts at 0 (256 for Pro RX) and takes the first id from there that
        // no binding in the list uses. For example, [0,1,2,5] gives 3, whatever the list order.
        if (idHave) {
            id = if (device.isRxPro) 256 else 0
            //从起始id依次递增，直到找到未被使用的id
            while (booleanArray.contains(id)) {
                id++
            }
        }
        // The new binding is stored but not cached, and the device is not told its id here.
        keyDao.bindIdMac(
            BindId(
                device.deviceMac.toString(),
                id,
                device.type,
                System.currentTimeMillis(),
                ""
            )
        )
    }

    fun getId(mac: DeviceMac): Int? {
        val bindId = bindMap[mac]
        return bindId?.deviceId
    }

    /**
     * Type 1 is looked up in txMap and every other type in rxMap.
     */
    fun getDevice(id: Int, deviceType: Int): DeviceInfo? {
        if (deviceType == 1) {
            return txMap[id]
        }
        return rxMap[id]
    }

}

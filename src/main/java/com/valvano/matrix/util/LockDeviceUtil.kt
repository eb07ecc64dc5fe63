/*
 * Turns on key control once per device MAC. The two flags are kept in MMKV and read when the class
 * is built.
 */
package com.valvano.matrix.util

import com.valvano.matrix.db.DataCenter
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.DeviceInfo
import com.tencent.mmkv.MMKV

class LockDeviceUtil {
    private val deviceSet = mutableSetOf<String>()
    var isShowLockDialog = MMKV.defaultMMKV().getInt("LockDialog", 0)
    var islock = MMKV.defaultMMKV().getBoolean("Lockislock",true)
    fun lock(device: DeviceInfo) {
        // Nothing happens if locking is disabled or the device lacks the key-control feature.
        if (!islock) return
        if (!device.featKeyControl()) return
        // deviceSet limits each MAC to one attempt per instance, even if it is not locked then.
        if (!deviceSet.contains(device.macStr)) {
            deviceSet.add(device.macStr)
            val isSetKeyEnable = DataCenter().isSetKeyEnable(device.macStr)
            // Locks only when DataCenter reports 0 for this MAC, then records the MAC in
            // DataCenter so later instances skip it.
            if (isSetKeyEnable == 0) {
                DataCenter().setKeyEnable(device.macStr)
                device.keyStatus = 1
                DeviceControl.get().setDeviceKey(device, 1)
            }
        }
    }

    /**
     * Saves the current islock value and marks the lock dialog as shown, both in MMKV and in
     * memory.
     */
    fun setAutoLock() {
        MMKV.defaultMMKV().putBoolean("Lockislock",islock)
        MMKV.defaultMMKV().putInt("LockDialog", 1)
        isShowLockDialog = 1
    }


}

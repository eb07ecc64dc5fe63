/*
 * Inserts a device into a list kept in ascending compare1() order. It goes just before the first
 * item with a larger key, so after any equal keys. It returns the insert index, or -1 if an equal
 * device is already present.
 */
package com.valvano.matrix.util

import com.valvano.video.command.DeviceInfo

class DeviceDiffUtil {
    companion object {
        fun addDevice(deviceArr: MutableList<DeviceInfo>, device: DeviceInfo): Int {
            val idx = deviceArr.indexOf(device)
            if (idx >= 0) return -1
            var addIdx = -1
            for ((i, item) in deviceArr.withIndex()) {
                if (device.compare1() < item.compare1()) {
                    addIdx = i
                    break
                }
            }
            if (addIdx == -1) {
                addIdx = deviceArr.size
                deviceArr.add(device)
            } else {
                deviceArr.add(addIdx, device)
            }
            return addIdx
        }
    }
}

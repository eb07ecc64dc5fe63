/*
 * Helpers for device records: one finds whether any shown field differs, the other builds a
 * display label from groupId and name.
 */
package com.valvano.matrix.util

import com.valvano.video.command.DeviceInfo

fun infoChanged(d1: DeviceInfo, d2: DeviceInfo): Boolean {
    if (d1.checkSum != d2.checkSum) {
        return true
    }
    if (d1.orientation != d2.orientation) {
        return true
    }
    if (d1.groupId != d2.groupId) {
        return true
    }
    if (d1.deviceId != d2.deviceId) {
        return true
    }
    if (d1.name != d2.name) {
        return true
    }
    // The ip arrays are compared by content, since != on arrays would compare references.
    if (!d1.ip.contentEquals(d2.ip)) {
        return true
    }
    return false
}

fun getDeviceName(deviceInfo: DeviceInfo): String {
    // Pads single-digit ids to two digits: groupId 7 gives "TX ID:07 (name)".
    if (deviceInfo.groupId < 10) {
        return "TX ID:0${deviceInfo.groupId} (${deviceInfo.name})"
    } else {
        return "TX ID:${deviceInfo.groupId} (${deviceInfo.name})"
    }
}

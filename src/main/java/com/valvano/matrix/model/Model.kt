/*
 * Builds a device label: type 1 shows groupId as "TX ID", control-only devices show deviceId as
 * "ID", and the rest show deviceId as "RX ID".
 */
package com.valvano.matrix.model

import com.valvano.video.command.DeviceInfo

fun DeviceInfo.getDeviceId(): String {
    return if (this.type == 1) {
        val deviceId = this.groupId
        // Values below 10 get a leading zero, so groupId 7 gives "TX ID : 07" and 12 gives "TX ID
        // : 12".
        if (this.groupId < 10) {
            "TX ID : 0$deviceId"
        } else "TX ID : $deviceId"
    } else if (this.onlyControl()) {
        val deviceId = this.deviceId
        if (this.deviceId < 10) {
            "ID : 0$deviceId"
        } else "ID : $deviceId"
    } else {
        val deviceId = this.deviceId
        if (this.deviceId < 10) {
            "RX ID : 0$deviceId"
        } else "RX ID : $deviceId"
    }
}

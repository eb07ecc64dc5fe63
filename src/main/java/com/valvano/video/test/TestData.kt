package com.valvano.video.test

import com.valvano.video.command.DeviceInfo

/**
 * Units to fill the lists without a network (DeviceControl.addTestData): TX 1 and 2, and two
 * video RX watching TX 1.
 */
object TestData {
    val testDeviceData: List<DeviceInfo>
        get() = listOf(
            device(1, 1, 0, "TX 1"),
            device(2, 1, 0, "TX 2"),
            device(3, 0, 1, "RX 1"),
            device(4, 0, 2, "RX 2"),
        )

    private fun device(n: Int, type: Int, deviceId: Int, name: String) = DeviceInfo().apply {
        mac = byteArrayOf(0x10, 0x20, 0x30, 0x40, 0x50, n.toByte())
        ip = byteArrayOf(n.toByte(), 1, 168.toByte(), 192.toByte())
        this.type = type
        this.deviceId = deviceId
        groupId = 1
        feature = 3
        this.name = name
        scanTime = System.currentTimeMillis()
    }
}

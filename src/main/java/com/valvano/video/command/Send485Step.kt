package com.valvano.video.command

import kotlinx.coroutines.delay

/** Most bytes of serial data one 0x9E command carries. */
const val UART_STEP_SIZE = 512

/**
 * Sends serial (RS-232/485/422) data to a unit in steps of at most UART_STEP_SIZE bytes, 100 ms
 * apart. Each step is the mac, the uart type, the baud rate type, four zero bytes, the step's length
 * (2 bytes, big-endian) and the data, as getUart lays out its request. The callback takes the reply
 * to the last step.
 */
suspend fun send485Step(
    data: ByteArray,
    mac: ByteArray,
    uartType: Int,
    rate: Int,
    callback: DeviceControl.Callback?,
    deviceControl: DeviceControl
) {
    var offset = 0
    do {
        val end = minOf(offset + UART_STEP_SIZE, data.size)
        val step = data.copyOfRange(offset, end)
        val cmd = Command.getCommand(
            0x9E,
            byteArrayOf(
                *mac, uartType.toByte(), rate.toByte(),
                0, 0, 0, 0,
                (step.size shr 8).toByte(), step.size.toByte()
            ) + step
        )
        offset = end
        deviceControl.reliableSend(cmd, if (offset >= data.size) callback else null)
        if (offset < data.size) {
            delay(100)
        }
    } while (offset < data.size)
}

package com.valvano.matrix.test2

/**
 * The fixed UART commands of ControllerTest's grid: a button's name, its payload and its UART
 * type (as DeviceControl.sendUart takes it) stand at the same position.
 */
object UartCommands {
    val names = arrayOf("Power On", "Power Off", "Input 1", "Input 2", "Volume +", "Volume -")

    val types = intArrayOf(1, 1, 1, 1, 1, 1)

    fun datas(): Array<ByteArray> = arrayOf(
        "PWR ON\r".toByteArray(),
        "PWR OFF\r".toByteArray(),
        "INPUT 1\r".toByteArray(),
        "INPUT 2\r".toByteArray(),
        "VOL UP\r".toByteArray(),
        "VOL DOWN\r".toByteArray()
    )
}

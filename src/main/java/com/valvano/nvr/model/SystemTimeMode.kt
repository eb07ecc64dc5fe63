package com.valvano.nvr.model

/**
 * The NVR's clock (251000), epoch milliseconds.
 */
class SystemTimeMode {
    var time: Long = 0
}

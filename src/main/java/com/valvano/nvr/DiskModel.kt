package com.valvano.nvr

/**
 * A disk of the NVR, as its disk list (240000) and its list of disks holding videos (231000)
 * report it: mount path, size and used space in bytes.
 */
class DiskModel {
    var path: String? = null
    var size: Long = 0
    var used: Long = 0
}

package com.valvano.nvr.model

/**
 * A TX the NVR is recording now (211000). Two entries are the same TX when their macs match.
 */
class RecordingTx {
    var mac: ByteArray = ByteArray(0)
    var name: String = ""
    var groupId: Int = 0

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        if (other !is RecordingTx) return false
        return other.mac.contentEquals(mac)
    }

    override fun hashCode(): Int {
        return mac.contentHashCode()
    }
}

package com.valvano.nvr.model

/**
 * A TX the NVR holds recordings of (232000). mac is written as "[b0, b1, b2, b3, b4, b5]".
 */
class RecordTx {
    var mac: String = ""
    var name: String = ""
    var groupId: Int = 0
}

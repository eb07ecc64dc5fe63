package com.valvano.matrix.db

/**
 * A saved mode as listed: its name and group uid. type 0 is a mode row, 100 a section title.
 */
class RxMode {
    var groupName: String = ""
    var groupUid: Int = 0
    var type: Int = 0
}

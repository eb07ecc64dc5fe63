package com.valvano.matrix.db

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One stored key (IR, serial or GPIO) of a unit, or a title row of the key list (type 100).
 * Fields here must match the columns AppDb_Impl validates for KeyModel.
 */
@Entity
class KeyModel(
    var name: String,
    var code: ByteArray?,
    var rate: Int,
    var seq: Int,
    @ColumnInfo(name = "device_id") var deviceId: Int,
    @ColumnInfo(name = "group_id") var groupId: String?,
    var type: Int,
    var x: Int = 0,
    var y: Int = 0,
    var width: Int = 0,
    var height: Int = 0,
    var mac: ByteArray? = null,
    deviceName: String? = null,
    @PrimaryKey(autoGenerate = true) var keyId: Int = 0
) {
    /**
     * Name of the unit the key belongs to, shown as the group title.
     */
    var txname: String? = deviceName

    /**
     * The key's data: IR code, serial bytes or GPIO (pin, value) pairs. Stored in code.
     */
    var keyCode: ByteArray?
        get() = code
        set(value) {
            code = value
        }

    /**
     * 0 IR, 1 RS-232, 2 RS-485, 3 GPIO, 4 RS-422, 100 title row. Stored in type.
     */
    var cmdType: Int
        get() = type
        set(value) {
            type = value
        }

    /**
     * Format of serial data: 0 hex, 1 ASCII. Kept in group_id as its decimal text.
     */
    var dataType: Int
        get() = groupId?.toIntOrNull() ?: 0
        set(value) {
            groupId = value.toString()
        }

    fun isUart(): Boolean {
        return cmdType == 1 || cmdType == 2 || cmdType == 4
    }
}

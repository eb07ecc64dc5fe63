package com.valvano.matrix.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One RX→TX pair of a saved mode; all pairs of a mode share groupUid and groupName.
 * Fields here must match the columns AppDb_Impl validates for rx2tx.
 */
@Entity(tableName = "rx2tx")
class Rx2Tx {
    var rxId: Int = 0
    var txId: Int = 0
    var rxMac: ByteArray = byteArrayOf()
    var txMac: ByteArray = byteArrayOf()
    var groupUid: Int = 0
    var groupName: String = ""
    @PrimaryKey(autoGenerate = true)
    var uid: Int = 0
}

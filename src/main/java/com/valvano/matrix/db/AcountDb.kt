package com.valvano.matrix.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A stored account; admin and adminPwd name the manager it belongs to.
 * Fields here must match the columns AppDb_Impl validates for account.
 */
@Entity(tableName = "account")
class AcountDb {
    var name: String = ""
    var pwd: String = ""
    var admin: String = ""
    var adminPwd: String = ""
    var crc: Int = 0
    @PrimaryKey(autoGenerate = true)
    var uid: Long = 0
    var version: Int = 0
}

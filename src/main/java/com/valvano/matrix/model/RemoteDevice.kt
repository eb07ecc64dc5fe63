package com.valvano.matrix.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A remote (IR controlled appliance). Fields here must match the columns AppDb_Impl validates for
 * remote.
 */
@Entity(tableName = "remote")
data class RemoteDevice(
    var name: String,
    @ColumnInfo(name = "device_id") var deviceId: String? = null,
    var mac: ByteArray? = null,
    @PrimaryKey(autoGenerate = true) var uid: Int = 0
)

package com.valvano.matrix.db

import androidx.room.Embedded
import androidx.room.Relation
import com.valvano.matrix.model.RemoteDevice

/**
 * A remote with the keys whose device_id is its uid.
 */
data class RemoteWithKeys(
    @Embedded val remote: RemoteDevice,
    @Relation(parentColumn = "uid", entityColumn = "device_id")
    val keys: MutableList<KeyModel>
)

package com.valvano.matrix.db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A key profile. Fields here must match the columns AppDb_Impl validates for keypro.
 */
@Entity(tableName = "keypro")
data class KeyProModel(
    var name: String,
    var seq: Int,
    @PrimaryKey(autoGenerate = true) var proId: Int = 0
)

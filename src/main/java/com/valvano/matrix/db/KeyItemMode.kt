package com.valvano.matrix.db

import androidx.room.Entity
import androidx.room.Index

/**
 * Links a key to a key profile. Fields here must match the columns AppDb_Impl validates for keyitem.
 */
@Entity(tableName = "keyitem", primaryKeys = ["keyId", "proId"], indices = [Index("proId")])
data class KeyItemMode(
    val keyId: Int,
    val proId: Int
)

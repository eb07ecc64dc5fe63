package com.valvano.matrix.db

import androidx.room.Embedded
import androidx.room.Junction
import androidx.room.Relation

/**
 * A key profile with the keys linked to it through keyitem.
 */
data class KeyProWithItems(
    @Embedded val keyPro: KeyProModel,
    @Relation(parentColumn = "proId", entityColumn = "keyId", associateBy = Junction(KeyItemMode::class))
    val keys: MutableList<KeyModel>
)

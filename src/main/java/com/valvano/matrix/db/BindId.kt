/*
 * Room row for the bind_id table; mac is the primary key, so each mac appears once.
 */
package com.valvano.matrix.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "bind_id")
data class BindId(
    @PrimaryKey val mac: String,
    val deviceId: Int,
    val type: Int,
    val time:Long,
    val p1: String
)

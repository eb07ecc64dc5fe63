/*
 * Room entity for the video_wall table, keyed by videowallId.
 */
package com.valvano.matrix.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "video_wall")
data class VideoWall(
    @PrimaryKey val videowallId: Int,
    val col: Int,
    val row: Int)

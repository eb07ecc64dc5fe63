/*
 * Room DAO for the bind_id and video_wall tables; inserts use ABORT, so inserting a BindId whose
 * mac already exists fails instead of replacing the row.
 */
package com.valvano.matrix.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ServerDao {

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun bindIdMac(bindId: BindId):Long

    @Insert(onConflict = OnConflictStrategy.ABORT)
    fun addVideoWall(videoWall: VideoWall):Long

    /**
     * Rows of one type, ordered by ascending deviceId.
     */
    @Query("Select * from bind_id where type=:type ORDER BY deviceId ASC")
    fun getBindList(type:Int):List<BindId>
    @Query("Select * from bind_id where mac=:mac")
    fun getBind(mac:String):BindId?
    @Query("Select * from video_wall ")
    fun getVideoWall():List<VideoWall>
    @Query("delete  from  video_wall where videowallId=:id")
    fun deleteVideoWall(id:Int)
}

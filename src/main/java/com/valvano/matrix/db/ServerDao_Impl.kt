/*
 * Implements ServerDao on top of a RoomDatabase. Two insert adapters, built once in init, hold the
 * insert SQL and bind each entity's fields. Every method runs its work inside performBlocking on a
 * connection from that database: writes use a read-write transaction, and reads use a read-only
 * connection without one. Each query prepares a statement, binds arguments by 1-based index and
 * resolves column indices by name. It closes the statement in a finally block, so a failure
 * mid-read still releases it.
 */
package com.valvano.matrix.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class ServerDao_Impl(
  __db: RoomDatabase,
) : ServerDao {
  private val __db: RoomDatabase

  /**
   * Created once in init and reused by every bindIdMac call; its SQL uses INSERT OR ABORT,
   * matching the DAO annotation.
   */
  private val __insertAdapterOfBindId: EntityInsertAdapter<BindId>

  private val __insertAdapterOfVideoWall: EntityInsertAdapter<VideoWall>
  init {
    this.__db = __db
    this.__insertAdapterOfBindId = object : EntityInsertAdapter<BindId>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `bind_id` (`mac`,`deviceId`,`type`,`time`,`p1`) VALUES (?,?,?,?,?)"

      // Parameter positions follow the column list in the SQL above, so reordering columns there
      // requires reordering these binds.
      protected override fun bind(statement: SQLiteStatement, entity: BindId) {
        statement.bindText(1, entity.mac)
        statement.bindLong(2, entity.deviceId.toLong())
        statement.bindLong(3, entity.type.toLong())
        statement.bindLong(4, entity.time)
        statement.bindText(5, entity.p1)
      }
    }
    // The same pattern for video_wall, binding videowallId, col and row as longs.
    this.__insertAdapterOfVideoWall = object : EntityInsertAdapter<VideoWall>() {
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `video_wall` (`videowallId`,`col`,`row`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: VideoWall) {
        statement.bindLong(1, entity.videowallId.toLong())
        statement.bindLong(2, entity.col.toLong())
        statement.bindLong(3, entity.row.toLong())
      }
    }
  }

  /**
   * The flags mean read-write and inside a transaction; the returned Long is SQLite's rowid for
   * the new row, not the mac, since mac is a text key.
   */
  public override fun bindIdMac(bindId: BindId): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBindId.insertAndReturnId(_connection, bindId)
    _result
  }

  public override fun addVideoWall(videoWall: VideoWall): Long = performBlocking(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfVideoWall.insertAndReturnId(_connection, videoWall)
    _result
  }

  public override fun getBindList(type: Int): List<BindId> {
    val _sql: String = "Select * from bind_id where type=? ORDER BY deviceId ASC"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, type.toLong())
        // Columns are looked up by name, so a result lacking any of them throws instead of reading
        // the wrong column.
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfP1: Int = getColumnIndexOrThrow(_stmt, "p1")
        val _result: MutableList<BindId> = mutableListOf()
        // Each step advances one row until it returns false; with no matching rows the list stays
        // empty.
        while (_stmt.step()) {
          val _item: BindId
          val _tmpMac: String
          _tmpMac = _stmt.getText(_columnIndexOfMac)
          val _tmpDeviceId: Int
          // Integer columns are read as Long and narrowed with toInt, which keeps only the low 32
          // bits.
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpP1: String
          _tmpP1 = _stmt.getText(_columnIndexOfP1)
          _item = BindId(_tmpMac,_tmpDeviceId,_tmpType,_tmpTime,_tmpP1)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * mac is the primary key, so at most one row matches; a single step either builds the BindId or
   * leaves the result null.
   */
  public override fun getBind(mac: String): BindId? {
    val _sql: String = "Select * from bind_id where mac=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, mac)
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfTime: Int = getColumnIndexOrThrow(_stmt, "time")
        val _columnIndexOfP1: Int = getColumnIndexOrThrow(_stmt, "p1")
        val _result: BindId?
        if (_stmt.step()) {
          val _tmpMac: String
          _tmpMac = _stmt.getText(_columnIndexOfMac)
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpTime: Long
          _tmpTime = _stmt.getLong(_columnIndexOfTime)
          val _tmpP1: String
          _tmpP1 = _stmt.getText(_columnIndexOfP1)
          _result = BindId(_tmpMac,_tmpDeviceId,_tmpType,_tmpTime,_tmpP1)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no argument to bind, and with no ORDER BY the rows come back in whatever order SQLite
   * returns them.
   */
  public override fun getVideoWall(): List<VideoWall> {
    val _sql: String = "Select * from video_wall "
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfVideowallId: Int = getColumnIndexOrThrow(_stmt, "videowallId")
        val _columnIndexOfCol: Int = getColumnIndexOrThrow(_stmt, "col")
        val _columnIndexOfRow: Int = getColumnIndexOrThrow(_stmt, "row")
        val _result: MutableList<VideoWall> = mutableListOf()
        while (_stmt.step()) {
          val _item: VideoWall
          val _tmpVideowallId: Int
          _tmpVideowallId = _stmt.getLong(_columnIndexOfVideowallId).toInt()
          val _tmpCol: Int
          _tmpCol = _stmt.getLong(_columnIndexOfCol).toInt()
          val _tmpRow: Int
          _tmpRow = _stmt.getLong(_columnIndexOfRow).toInt()
          _item = VideoWall(_tmpVideowallId,_tmpCol,_tmpRow)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One step executes the delete; an id with no row deletes nothing, raises no error and reports
   * no count.
   */
  public override fun deleteVideoWall(id: Int) {
    val _sql: String = "delete  from  video_wall where videowallId=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because every entity field is an Int, Long or String and needs no type converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

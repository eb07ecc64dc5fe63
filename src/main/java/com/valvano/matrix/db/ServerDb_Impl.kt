/*
 * Creates and checks the SQLite schema for two tables, bind_id and video_wall, through Room's open
 * delegate, and hands out a single lazily built ServerDao. When the database opens, Room calls
 * createOpenDelegate: createAllTables runs on a new file, onValidateSchema compares the live
 * tables with the expected layout, and onOpen starts the invalidation tracker. That tracker
 * watches the same two table names that clearAllTables empties. No auto-migrations are registered,
 * and the only converter list reported comes from ServerDao_Impl.
 */
package com.valvano.matrix.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class ServerDb_Impl : ServerDb() {
  /**
   * Kotlin's default lazy is synchronized, so ServerDao_Impl is built once, on the first serverDao
   * call, even if two threads ask at the same time; later calls reuse that instance.
   */
  private val _serverDao: Lazy<ServerDao> = lazy {
    ServerDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 1 together with two identity strings. The first string is the same value
    // written into room_master_table by createAllTables, so the two must be changed together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "a8eeba98b509f58e5e9bf330c1c8b5d1", "35c696328cb7d1f97bbe421a99c82754") {
      public override fun createAllTables(connection: SQLiteConnection): Unit {
        // mac is the text primary key, so inserting a second row with the same mac breaks the key
        // constraint. Every column is NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `bind_id` (`mac` TEXT NOT NULL, `deviceId` INTEGER NOT NULL, `type` INTEGER NOT NULL, `time` INTEGER NOT NULL, `p1` TEXT NOT NULL, PRIMARY KEY(`mac`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `video_wall` (`videowallId` INTEGER NOT NULL, `col` INTEGER NOT NULL, `row` INTEGER NOT NULL, PRIMARY KEY(`videowallId`))")
        // INSERT OR REPLACE on a fixed id keeps a single row holding the identity hash, so running
        // this again replaces that row instead of adding another.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a8eeba98b509f58e5e9bf330c1c8b5d1')")
      }

      // Drops only the two data tables; room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection): Unit {
        connection.execSQL("DROP TABLE IF EXISTS `bind_id`")
        connection.execSQL("DROP TABLE IF EXISTS `video_wall`")
      }

      public override fun onCreate(connection: SQLiteConnection): Unit {
      }

      public override fun onOpen(connection: SQLiteConnection): Unit {
        // Needed on every open so the tracker from createInvalidationTracker can start observing
        // bind_id and video_wall on this connection.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection): Unit {
        // Runs before any migration step so FTS sync triggers do not remain in place while tables
        // change.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection): Unit {
      }

      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsBindId: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Arguments are name, type, notNull, primary-key position and default. Here mac is key
        // position 1, and every other column uses 0 to mark it as not part of the key.
        _columnsBindId.put("mac", TableInfo.Column("mac", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBindId.put("deviceId", TableInfo.Column("deviceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBindId.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBindId.put("time", TableInfo.Column("time", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsBindId.put("p1", TableInfo.Column("p1", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysBindId: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBindId: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBindId: TableInfo = TableInfo("bind_id", _columnsBindId, _foreignKeysBindId, _indicesBindId)
        // read loads the table's real layout from the connection. The equality check covers
        // columns, foreign keys and indices, so an added column or a changed type or nullability
        // makes validation fail.
        val _existingBindId: TableInfo = read(connection, "bind_id")
        if (!_infoBindId.equals(_existingBindId)) {
          // The message prints the expected layout and then the found layout. Returning here means
          // video_wall is not checked when bind_id already mismatches.
          return RoomOpenDelegate.ValidationResult(false, """
              |bind_id(com.valvano.matrix.db.BindId).
              | Expected:
              |""".trimMargin() + _infoBindId + """
              |
              | Found:
              |""".trimMargin() + _existingBindId)
        }
        val _columnsVideoWall: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // videowallId is the only key column (position 1); col and row use 0.
        _columnsVideoWall.put("videowallId", TableInfo.Column("videowallId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoWall.put("col", TableInfo.Column("col", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVideoWall.put("row", TableInfo.Column("row", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVideoWall: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesVideoWall: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoVideoWall: TableInfo = TableInfo("video_wall", _columnsVideoWall, _foreignKeysVideoWall, _indicesVideoWall)
        val _existingVideoWall: TableInfo = read(connection, "video_wall")
        if (!_infoVideoWall.equals(_existingVideoWall)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |video_wall(com.valvano.matrix.db.VideoWall).
              | Expected:
              |""".trimMargin() + _infoVideoWall + """
              |
              | Found:
              |""".trimMargin() + _existingVideoWall)
        }
        // Reached only when both tables match exactly.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because the schema has no FTS shadow tables and no views.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "bind_id", "video_wall")
  }

  public override fun clearAllTables(): Unit {
    // false tells performClear there are no foreign keys to handle, which matches the empty
    // foreign-key sets in onValidateSchema.
    super.performClear(false, "bind_id", "video_wall")
  }

  protected override
      fun getRequiredTypeConverterClasses(): Map<KClass<out Any>, List<KClass<out Any>>> {
    val _typeConvertersMap: MutableMap<KClass<out Any>, List<KClass<out Any>>> = mutableMapOf()
    // Only ServerDao's converter list is registered, keyed by its interface class.
    _typeConvertersMap.put(ServerDao::class, ServerDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call triggers the lazy construction, and every call returns that same instance.
   */
  public override fun serverDao(): ServerDao = _serverDao.value
}

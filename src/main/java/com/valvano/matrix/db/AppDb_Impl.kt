/*
 * Builds the SQLite schema behind AppDb and connects it to Room. createOpenDelegate returns a
 * delegate that creates seven tables plus a hash-record table, drops the seven tables, and checks
 * each live table against the layout it expects, stopping at the first mismatch. When a connection
 * opens, the delegate starts invalidation tracking over the same seven tables that clearAllTables
 * and dropAllTables list. So a new table has to be added to createAllTables, dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables together. Queries go through
 * keyDao, which builds a single KeyDao_Impl on first use and hands back that instance afterwards.
 */
package com.valvano.matrix.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Concrete AppDb that Room instantiates. It carries the schema definition, invalidation setup and
 * DAO access for the database, and declares no foreign keys or views.
 */
@Suppress("UNCHECKED_CAST")
public class AppDb_Impl : AppDb() {
  /**
   * Created on the first keyDao() call and reused after that. Kotlin's default lazy synchronizes,
   * so two threads making the first call at once still get one shared KeyDao_Impl bound to this
   * database.
   */
  private val _keyDao: Lazy<KeyDao> = lazy {
    KeyDao_Impl(this as RoomDatabase)
  }

  /**
   * Returns the object Room drives when it opens the file. createAllTables runs for a new
   * database, onPreMigrate and onPostMigrate wrap migrations, onValidateSchema checks the result,
   * and onOpen runs on each open.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The 1 is the schema version. The first hash string is the same value createAllTables writes
    // into room_master_table. Room compares the stored hash with these strings on open to detect a
    // schema that changed without a version change, so altering any table here without changing
    // the hash would be caught as a mismatch.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "d12313ebf1ea3d4c7a1fa8bc29e645cd", "4cd29d5b64bae5e3d7485de227655312") {
      // Runs every CREATE for a fresh database. Each statement uses IF NOT EXISTS, so a run over
      // tables that already exist leaves them and their rows in place and does not fail.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Four KeyModel columns can be null: code, group_id, mac and txname. keyId is declared
        // last but is the AUTOINCREMENT primary key, so SQLite never reuses an id from a deleted
        // row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `KeyModel` (`name` TEXT NOT NULL, `code` BLOB, `rate` INTEGER NOT NULL, `seq` INTEGER NOT NULL, `device_id` INTEGER NOT NULL, `group_id` TEXT, `type` INTEGER NOT NULL, `x` INTEGER NOT NULL, `y` INTEGER NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `mac` BLOB, `txname` TEXT, `keyId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `remote` (`name` TEXT NOT NULL, `device_id` TEXT, `mac` BLOB, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        // The keypro rows get ids from proId. keyitem below stores keyId/proId pairs, but no
        // foreign key constraint ties them to these tables.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `keypro` (`name` TEXT NOT NULL, `seq` INTEGER NOT NULL, `proId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        // The composite primary key means each (keyId, proId) pair can be stored only once. Its
        // index leads with keyId, so looking up by keyId alone is covered.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `keyitem` (`keyId` INTEGER NOT NULL, `proId` INTEGER NOT NULL, PRIMARY KEY(`keyId`, `proId`))")
        // Lookups by proId alone cannot use the primary key index, which starts with keyId. This
        // separate index covers them, and its name must match the Index that onValidateSchema
        // expects for keyitem.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_keyitem_proId` ON `keyitem` (`proId`)")
        // Every rx2tx column is NOT NULL, including both MAC blobs and groupName. Inserting a row
        // with any of them null fails.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rx2tx` (`rxId` INTEGER NOT NULL, `txId` INTEGER NOT NULL, `rxMac` BLOB NOT NULL, `txMac` BLOB NOT NULL, `groupUid` INTEGER NOT NULL, `groupName` TEXT NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `account` (`name` TEXT NOT NULL, `pwd` TEXT NOT NULL, `admin` TEXT NOT NULL, `adminPwd` TEXT NOT NULL, `crc` INTEGER NOT NULL, `uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `version` INTEGER NOT NULL)")
        // The backticks let a column named `column` be used even though COLUMN is an SQL keyword.
        // rxList is the only device column that can be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `device` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `keyStatus` INTEGER NOT NULL, `feature` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `controllMode` INTEGER NOT NULL, `platformType` BLOB NOT NULL, `name` TEXT NOT NULL, `managerName` TEXT NOT NULL, `managerPwd` TEXT NOT NULL, `sysName` TEXT NOT NULL, `sysPwd` TEXT NOT NULL, `crc` INTEGER NOT NULL, `ip` BLOB NOT NULL, `gatWay` BLOB NOT NULL, `netMask` BLOB NOT NULL, `groupIp` TEXT NOT NULL, `groupId` INTEGER NOT NULL, `groupPort` INTEGER NOT NULL, `mac` BLOB NOT NULL, `rxList` BLOB, `random_mac` BLOB NOT NULL, `state` INTEGER NOT NULL, `port` INTEGER NOT NULL, `type` INTEGER NOT NULL, `hdmiStatus` INTEGER NOT NULL, `position` INTEGER NOT NULL, `deviceId` INTEGER NOT NULL, `dhcp_mode` INTEGER NOT NULL, `videoEnable` INTEGER NOT NULL, `audioEnable` INTEGER NOT NULL, `scanTime` INTEGER NOT NULL, `playVideo` INTEGER NOT NULL, `volNum` INTEGER NOT NULL, `volMax` INTEGER NOT NULL, `windowWidth` INTEGER NOT NULL, `windowHeight` INTEGER NOT NULL, `raw` INTEGER NOT NULL, `column` INTEGER NOT NULL, `checkSum` INTEGER NOT NULL, `visible` INTEGER NOT NULL)")
        // A table that holds the schema's identity hash. createAllTables creates it, but
        // dropAllTables leaves it in place.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // A fixed id together with INSERT OR REPLACE keeps a single row here. Running this again
        // overwrites that row rather than adding a second hash.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd12313ebf1ea3d4c7a1fa8bc29e645cd')")
      }

      // Drops only the seven data tables. SQLite removes index_keyitem_proId along with keyitem,
      // and room_master_table survives so that the next createAllTables can overwrite its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `KeyModel`")
        connection.execSQL("DROP TABLE IF EXISTS `remote`")
        connection.execSQL("DROP TABLE IF EXISTS `keypro`")
        connection.execSQL("DROP TABLE IF EXISTS `keyitem`")
        connection.execSQL("DROP TABLE IF EXISTS `rx2tx`")
        connection.execSQL("DROP TABLE IF EXISTS `account`")
        connection.execSQL("DROP TABLE IF EXISTS `device`")
      }

      // No extra setup runs after the tables are created.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up Room's change tracking on this connection so that observers of the seven tables
      // are notified after writes. It has to run on every open, not only on creation.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any full-text-search sync triggers before migration statements run, so they cannot
      // fire while tables are being reshaped.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing runs after a migration finishes.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each of the seven tables in turn with what SQLite reports for it, and returns at
      // the first difference. A failure therefore names only one table, even if later tables
      // differ as well. If every table matches, the result is valid with no message.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Each Column gives the name, the declared type, whether it is NOT NULL, its 1-based
        // position in the primary key (0 means not part of it), and a null default. The value true
        // here must match NOT NULL in the CREATE statement.
        val _columnsKeyModel: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKeyModel.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("code", TableInfo.Column("code", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("rate", TableInfo.Column("rate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("device_id", TableInfo.Column("device_id", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("group_id", TableInfo.Column("group_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("x", TableInfo.Column("x", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("y", TableInfo.Column("y", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("mac", TableInfo.Column("mac", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyModel.put("txname", TableInfo.Column("txname", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // keyId is the only key column, so its position is 1, matching its AUTOINCREMENT primary
        // key.
        _columnsKeyModel.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        // The foreign key and index sets stay empty because the KeyModel DDL declares neither. An
        // index added in SQL but not added here would make the equality check fail.
        val _foreignKeysKeyModel: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKeyModel: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKeyModel: TableInfo = TableInfo("KeyModel", _columnsKeyModel, _foreignKeysKeyModel, _indicesKeyModel)
        // Reads the live table's columns, foreign keys and indices from the connection so they can
        // be compared with the expected TableInfo.
        val _existingKeyModel: TableInfo = read(connection, "KeyModel")
        // Equality covers the table name, columns, foreign keys and indices. For example, if a
        // migration left mac as NOT NULL, its notNull flag would be true rather than false and
        // this branch would be taken.
        if (!_infoKeyModel.equals(_existingKeyModel)) {
          // The message prints the expected layout and then the found layout, one after the other.
          // trimMargin removes everything up to and including the leading bar on each line.
          return ValidationResult(false, """
              |KeyModel(com.valvano.matrix.db.KeyModel).
              | Expected:
              |""".trimMargin() + _infoKeyModel + """
              |
              | Found:
              |""".trimMargin() + _existingKeyModel)
        }
        // Of the four remote columns, only name and uid are NOT NULL. device_id is TEXT here,
        // while KeyModel stores device_id as INTEGER.
        val _columnsRemote: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRemote.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemote.put("device_id", TableInfo.Column("device_id", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemote.put("mac", TableInfo.Column("mac", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRemote.put("uid", TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRemote: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRemote: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRemote: TableInfo = TableInfo("remote", _columnsRemote, _foreignKeysRemote, _indicesRemote)
        val _existingRemote: TableInfo = read(connection, "remote")
        if (!_infoRemote.equals(_existingRemote)) {
          return ValidationResult(false, """
              |remote(com.valvano.matrix.model.RemoteDevice).
              | Expected:
              |""".trimMargin() + _infoRemote + """
              |
              | Found:
              |""".trimMargin() + _existingRemote)
        }
        // keypro has three columns, with proId as its single primary key column.
        val _columnsKeypro: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsKeypro.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeypro.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeypro.put("proId", TableInfo.Column("proId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKeypro: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKeypro: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoKeypro: TableInfo = TableInfo("keypro", _columnsKeypro, _foreignKeysKeypro, _indicesKeypro)
        val _existingKeypro: TableInfo = read(connection, "keypro")
        if (!_infoKeypro.equals(_existingKeypro)) {
          return ValidationResult(false, """
              |keypro(com.valvano.matrix.db.KeyProModel).
              | Expected:
              |""".trimMargin() + _infoKeypro + """
              |
              | Found:
              |""".trimMargin() + _existingKeypro)
        }
        val _columnsKeyitem: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Positions 1 and 2 follow the column order in PRIMARY KEY(`keyId`, `proId`). Swapping the
        // order in the DDL would swap these positions and fail validation.
        _columnsKeyitem.put("keyId", TableInfo.Column("keyId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsKeyitem.put("proId", TableInfo.Column("proId", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysKeyitem: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesKeyitem: MutableSet<TableInfo.Index> = mutableSetOf()
        // The index must have the exact name, be non-unique, and cover proId in ascending order,
        // as created by CREATE INDEX in createAllTables.
        _indicesKeyitem.add(TableInfo.Index("index_keyitem_proId", false, listOf("proId"), listOf("ASC")))
        val _infoKeyitem: TableInfo = TableInfo("keyitem", _columnsKeyitem, _foreignKeysKeyitem, _indicesKeyitem)
        val _existingKeyitem: TableInfo = read(connection, "keyitem")
        if (!_infoKeyitem.equals(_existingKeyitem)) {
          return ValidationResult(false, """
              |keyitem(com.valvano.matrix.db.KeyItemMode).
              | Expected:
              |""".trimMargin() + _infoKeyitem + """
              |
              | Found:
              |""".trimMargin() + _existingKeyitem)
        }
        // The expected nullability here has to mirror the rx2tx DDL, where all seven columns are
        // NOT NULL.
        val _columnsRx2tx: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsRx2tx.put("rxId", TableInfo.Column("rxId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRx2tx.put("txId", TableInfo.Column("txId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRx2tx.put("rxMac", TableInfo.Column("rxMac", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRx2tx.put("txMac", TableInfo.Column("txMac", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRx2tx.put("groupUid", TableInfo.Column("groupUid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRx2tx.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRx2tx.put("uid", TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRx2tx: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRx2tx: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRx2tx: TableInfo = TableInfo("rx2tx", _columnsRx2tx, _foreignKeysRx2tx, _indicesRx2tx)
        val _existingRx2tx: TableInfo = read(connection, "rx2tx")
        if (!_infoRx2tx.equals(_existingRx2tx)) {
          return ValidationResult(false, """
              |rx2tx(com.valvano.matrix.db.Rx2Tx).
              | Expected:
              |""".trimMargin() + _infoRx2tx + """
              |
              | Found:
              |""".trimMargin() + _existingRx2tx)
        }
        // All seven account columns are NOT NULL. uid is the primary key even though it is listed
        // before version rather than last.
        val _columnsAccount: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccount.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccount.put("pwd", TableInfo.Column("pwd", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccount.put("admin", TableInfo.Column("admin", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccount.put("adminPwd", TableInfo.Column("adminPwd", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccount.put("crc", TableInfo.Column("crc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccount.put("uid", TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccount.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAccount: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccount: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAccount: TableInfo = TableInfo("account", _columnsAccount, _foreignKeysAccount, _indicesAccount)
        val _existingAccount: TableInfo = read(connection, "account")
        if (!_infoAccount.equals(_existingAccount)) {
          return ValidationResult(false, """
              |account(com.valvano.matrix.db.AcountDb).
              | Expected:
              |""".trimMargin() + _infoAccount + """
              |
              | Found:
              |""".trimMargin() + _existingAccount)
        }
        // The map lists device's forty columns in the order of the DDL. A column that exists in
        // only one of the DDL and this list causes a mismatch.
        val _columnsDevice: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDevice.put("uid", TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("keyStatus", TableInfo.Column("keyStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("feature", TableInfo.Column("feature", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("mode", TableInfo.Column("mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("controllMode", TableInfo.Column("controllMode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("platformType", TableInfo.Column("platformType", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("managerName", TableInfo.Column("managerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("managerPwd", TableInfo.Column("managerPwd", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("sysName", TableInfo.Column("sysName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("sysPwd", TableInfo.Column("sysPwd", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("crc", TableInfo.Column("crc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("ip", TableInfo.Column("ip", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("gatWay", TableInfo.Column("gatWay", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("netMask", TableInfo.Column("netMask", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("groupIp", TableInfo.Column("groupIp", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("groupId", TableInfo.Column("groupId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("groupPort", TableInfo.Column("groupPort", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("mac", TableInfo.Column("mac", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Its false flag matches the only device column created without NOT NULL.
        _columnsDevice.put("rxList", TableInfo.Column("rxList", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("random_mac", TableInfo.Column("random_mac", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("state", TableInfo.Column("state", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("type", TableInfo.Column("type", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("hdmiStatus", TableInfo.Column("hdmiStatus", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("deviceId", TableInfo.Column("deviceId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("dhcp_mode", TableInfo.Column("dhcp_mode", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("videoEnable", TableInfo.Column("videoEnable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("audioEnable", TableInfo.Column("audioEnable", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("scanTime", TableInfo.Column("scanTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("playVideo", TableInfo.Column("playVideo", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("volNum", TableInfo.Column("volNum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("volMax", TableInfo.Column("volMax", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("windowWidth", TableInfo.Column("windowWidth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("windowHeight", TableInfo.Column("windowHeight", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("raw", TableInfo.Column("raw", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("column", TableInfo.Column("column", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("checkSum", TableInfo.Column("checkSum", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDevice.put("visible", TableInfo.Column("visible", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // device is checked last. It is reached only when the six earlier tables have matched, for
        // example a database missing `visible` would pass six checks and fail only here.
        val _foreignKeysDevice: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDevice: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoDevice: TableInfo = TableInfo("device", _columnsDevice, _foreignKeysDevice, _indicesDevice)
        val _existingDevice: TableInfo = read(connection, "device")
        if (!_infoDevice.equals(_existingDevice)) {
          return ValidationResult(false, """
              |device(com.valvano.matrix.model.DeviceInfoDb).
              | Expected:
              |""".trimMargin() + _infoDevice + """
              |
              | Found:
              |""".trimMargin() + _existingDevice)
        }
        // Reached only when all seven tables matched their expected layouts.
        return ValidationResult(true, null)
      }
    }
    // The delegate holds no state of its own. Each callback works only on the connection it is
    // given.
    return _openDelegate
  }

  /**
   * The tracker watches the seven tables listed here. The shadow-table and view maps are empty
   * because no full-text tables or views are defined, so no write is redirected to another table
   * name.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // These names must match the SQL table names exactly, including the mixed case of `KeyModel`,
    // or writes to that table would not reach observers.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "KeyModel", "remote", "keypro", "keyitem", "rx2tx", "account", "device")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all seven tables but keeps the tables themselves. The false argument
    // tells Room there are no foreign keys, which matches the empty foreign key sets in
    // onValidateSchema.
    super.performClear(false, "KeyModel", "remote", "keypro", "keyitem", "rx2tx", "account", "device")
  }

  /**
   * Maps each DAO to the converter classes its implementation needs, so Room can check that
   * matching converter instances were supplied when the database was built.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // KeyDao is the only DAO with an entry. Its converter list comes from KeyDao_Impl.
    _typeConvertersMap.put(KeyDao::class, KeyDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so no auto-migration specs are required and none need to be passed to
   * the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list whatever specs are passed in, so any move away from this schema version
   * relies on migrations supplied elsewhere.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call after the first returns the same KeyDao_Impl held by the lazy field.
   */
  public override fun keyDao(): KeyDao = _keyDao.value
}

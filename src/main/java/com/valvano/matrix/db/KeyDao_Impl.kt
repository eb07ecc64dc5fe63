/*
 * Stores and reads key entries, remotes, key profiles, key-to-profile links, rx2tx routing rows
 * and accounts in a RoomDatabase, implementing the KeyDao interface. Each DAO method borrows a
 * connection from the shared __db through performBlocking: writes run writable inside a
 * transaction, plain reads run read-only outside one, and the two relation reads plus the rx2tx
 * reads run read-only inside one. Entity inserts, deletes and updates go through adapter objects
 * built once in init, each pairing a fixed SQL string with a bind routine that fills its
 * placeholders from an entity. Query methods prepare their own SQL, step through the rows and copy
 * columns into model objects, closing each statement in a finally block. The relation reads scan
 * their parent rows twice around one batched child query, first collecting parent keys and then
 * attaching the filled child lists.
 */
package com.valvano.matrix.db

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.valvano.matrix.model.RemoteDevice
import com.valvano.video.model.Acount

import kotlin.reflect.KClass

/**
 * Receives the database once, in the constructor. Every adapter is built from it in init before
 * any DAO method can run, so the adapters and the connection source stay fixed for the life of the
 * object.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class KeyDao_Impl(
  __db: RoomDatabase,
) : KeyDao {
  /**
   * Every public method passes this to performBlocking as its source of connections and
   * transactions. The constructor parameter has the same name, so init has to assign it explicitly
   * through this.
   */
  private val __db: RoomDatabase

  /**
   * Single-entity KeyModel insert behind addKey. It reports the row id of the row it wrote.
   */
  private val __insertAdapterOfKeyModel: EntityInsertAdapter<KeyModel>

  /**
   * Carries the same INSERT OR REPLACE SQL and column binding as __insertAdapterOfKeyModel, but it
   * serves insertKeys, which writes a whole list on one connection and returns nothing.
   */
  private val __insertAdapterOfKeyModel_1: EntityInsertAdapter<KeyModel>

  /**
   * The insert adapters for remote, keypro, keyitem, rx2tx and account all use INSERT OR REPLACE.
   * A new row that clashes with an existing one on a unique or primary key deletes that row and
   * takes its place, so no conflict error reaches the caller.
   */
  private val __insertAdapterOfRemoteDevice: EntityInsertAdapter<RemoteDevice>

  private val __insertAdapterOfKeyProModel: EntityInsertAdapter<KeyProModel>

  private val __insertAdapterOfKeyItemMode: EntityInsertAdapter<KeyItemMode>

  private val __insertAdapterOfRx2Tx: EntityInsertAdapter<Rx2Tx>

  private val __insertAdapterOfAcountDb: EntityInsertAdapter<AcountDb>

  /**
   * Each delete adapter binds only the key column of the entity it is given, so every other field
   * of that entity is ignored when matching rows.
   */
  private val __deleteAdapterOfKeyModel: EntityDeleteOrUpdateAdapter<KeyModel>

  private val __deleteAdapterOfRemoteDevice: EntityDeleteOrUpdateAdapter<RemoteDevice>

  private val __deleteAdapterOfKeyProModel: EntityDeleteOrUpdateAdapter<KeyProModel>

  private val __deleteAdapterOfKeyItemMode: EntityDeleteOrUpdateAdapter<KeyItemMode>

  private val __deleteAdapterOfAcountDb: EntityDeleteOrUpdateAdapter<AcountDb>

  /**
   * Each update adapter rewrites every column of the matched row and locates the row by its key
   * column. An entity whose key matches no row changes nothing and counts as zero affected rows.
   */
  private val __updateAdapterOfKeyModel: EntityDeleteOrUpdateAdapter<KeyModel>

  private val __updateAdapterOfRemoteDevice: EntityDeleteOrUpdateAdapter<RemoteDevice>

  private val __updateAdapterOfKeyProModel: EntityDeleteOrUpdateAdapter<KeyProModel>

  init {
    this.__db = __db
    // Both placeholders and column names follow one fixed order. bind must fill positions 1 to 14
    // in exactly that order, or values land in the wrong columns.
    this.__insertAdapterOfKeyModel = object : EntityInsertAdapter<KeyModel>() {
      // nullif(?, 0) on the last placeholder turns a keyId of 0 into NULL before the row is
      // written, so the database assigns the key itself. Any other keyId names the row to insert
      // or overwrite.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `KeyModel` (`name`,`code`,`rate`,`seq`,`device_id`,`group_id`,`type`,`x`,`y`,`width`,`height`,`mac`,`txname`,`keyId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))"

      // Non-null Int fields are widened to Long for bindLong. Nullable fields branch to bindNull,
      // because the typed bind calls take non-null values.
      protected override fun bind(statement: SQLiteStatement, entity: KeyModel) {
        statement.bindText(1, entity.name)
        // A null code byte array is stored as SQL NULL rather than as an empty blob, and the
        // readers below map NULL back to null.
        val _tmpCode: ByteArray? = entity.code
        if (_tmpCode == null) {
          statement.bindNull(2)
        } else {
          statement.bindBlob(2, _tmpCode)
        }
        statement.bindLong(3, entity.rate.toLong())
        statement.bindLong(4, entity.seq.toLong())
        statement.bindLong(5, entity.deviceId.toLong())
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupId)
        }
        statement.bindLong(7, entity.type.toLong())
        statement.bindLong(8, entity.x.toLong())
        statement.bindLong(9, entity.y.toLong())
        statement.bindLong(10, entity.width.toLong())
        statement.bindLong(11, entity.height.toLong())
        val _tmpMac: ByteArray? = entity.mac
        if (_tmpMac == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpMac)
        }
        val _tmpTxname: String? = entity.txname
        if (_tmpTxname == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTxname)
        }
        // Example: keyId 0 binds 0, nullif yields NULL and a fresh key is assigned. keyId 7 binds
        // 7, so any existing row with keyId 7 is replaced by this one.
        statement.bindLong(14, entity.keyId.toLong())
      }
    }
    // Same statement and column order as the adapter above. Any change to the KeyModel columns has
    // to be made in both adapters, and in the update adapter and readers too.
    this.__insertAdapterOfKeyModel_1 = object : EntityInsertAdapter<KeyModel>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `KeyModel` (`name`,`code`,`rate`,`seq`,`device_id`,`group_id`,`type`,`x`,`y`,`width`,`height`,`mac`,`txname`,`keyId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))"

      protected override fun bind(statement: SQLiteStatement, entity: KeyModel) {
        statement.bindText(1, entity.name)
        val _tmpCode: ByteArray? = entity.code
        if (_tmpCode == null) {
          statement.bindNull(2)
        } else {
          statement.bindBlob(2, _tmpCode)
        }
        statement.bindLong(3, entity.rate.toLong())
        statement.bindLong(4, entity.seq.toLong())
        statement.bindLong(5, entity.deviceId.toLong())
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupId)
        }
        statement.bindLong(7, entity.type.toLong())
        statement.bindLong(8, entity.x.toLong())
        statement.bindLong(9, entity.y.toLong())
        statement.bindLong(10, entity.width.toLong())
        statement.bindLong(11, entity.height.toLong())
        val _tmpMac: ByteArray? = entity.mac
        if (_tmpMac == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpMac)
        }
        val _tmpTxname: String? = entity.txname
        if (_tmpTxname == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTxname)
        }
        statement.bindLong(14, entity.keyId.toLong())
      }
    }
    // Writes a RemoteDevice as name, device_id, mac and uid. deviceId is a nullable String here,
    // unlike the Int device_id of KeyModel.
    this.__insertAdapterOfRemoteDevice = object : EntityInsertAdapter<RemoteDevice>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `remote` (`name`,`device_id`,`mac`,`uid`) VALUES (?,?,?,nullif(?, 0))"

      // Positions 1 to 4 match the column list. The nullable deviceId and mac become SQL NULL when
      // absent.
      protected override fun bind(statement: SQLiteStatement, entity: RemoteDevice) {
        statement.bindText(1, entity.name)
        val _tmpDeviceId: String? = entity.deviceId
        if (_tmpDeviceId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpDeviceId)
        }
        val _tmpMac: ByteArray? = entity.mac
        if (_tmpMac == null) {
          statement.bindNull(3)
        } else {
          statement.bindBlob(3, _tmpMac)
        }
        // uid goes through nullif, so 0 asks the database for a new uid and a non-zero uid
        // replaces the remote with that uid.
        statement.bindLong(4, entity.uid.toLong())
      }
    }
    // Writes a key profile. proId goes through nullif, so 0 requests a new id and any other value
    // overwrites that profile.
    this.__insertAdapterOfKeyProModel = object : EntityInsertAdapter<KeyProModel>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `keypro` (`name`,`seq`,`proId`) VALUES (?,?,nullif(?, 0))"

      protected override fun bind(statement: SQLiteStatement, entity: KeyProModel) {
        statement.bindText(1, entity.name)
        statement.bindLong(2, entity.seq.toLong())
        statement.bindLong(3, entity.proId.toLong())
      }
    }
    // Links one profile to one key. Neither id goes through nullif, so a zero proId or keyId is
    // stored as the literal 0.
    this.__insertAdapterOfKeyItemMode = object : EntityInsertAdapter<KeyItemMode>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `keyitem` (`proId`,`keyId`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: KeyItemMode) {
        statement.bindLong(1, entity.proId.toLong())
        statement.bindLong(2, entity.keyId.toLong())
      }
    }
    // Writes one rx2tx row. Only uid passes through nullif, so rxId, txId and groupUid are stored
    // exactly as given, zero included.
    this.__insertAdapterOfRx2Tx = object : EntityInsertAdapter<Rx2Tx>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `rx2tx` (`rxId`,`txId`,`rxMac`,`txMac`,`groupUid`,`groupName`,`uid`) VALUES (?,?,?,?,?,?,nullif(?, 0))"

      protected override fun bind(statement: SQLiteStatement, entity: Rx2Tx) {
        statement.bindLong(1, entity.rxId.toLong())
        statement.bindLong(2, entity.txId.toLong())
        // Null MAC arrays are written as SQL NULL on this path.
        val _tmpRxMac: ByteArray? = entity.rxMac
        if (_tmpRxMac == null) {
          statement.bindNull(3)
        } else {
          statement.bindBlob(3, _tmpRxMac)
        }
        val _tmpTxMac: ByteArray? = entity.txMac
        if (_tmpTxMac == null) {
          statement.bindNull(4)
        } else {
          statement.bindBlob(4, _tmpTxMac)
        }
        statement.bindLong(5, entity.groupUid.toLong())
        val _tmpGroupName: String? = entity.groupName
        if (_tmpGroupName == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupName)
        }
        statement.bindLong(7, entity.uid.toLong())
      }
    }
    // uid is the sixth placeholder and version the seventh. nullif wraps the sixth position, so
    // binding order has to keep uid there.
    this.__insertAdapterOfAcountDb = object : EntityInsertAdapter<AcountDb>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `account` (`name`,`pwd`,`admin`,`adminPwd`,`crc`,`uid`,`version`) VALUES (?,?,?,?,?,nullif(?, 0),?)"

      protected override fun bind(statement: SQLiteStatement, entity: AcountDb) {
        // name, pwd and adminPwd are bound as text unconditionally. Only admin is checked for null
        // before binding.
        statement.bindText(1, entity.name)
        statement.bindText(2, entity.pwd)
        val _tmpAdmin: String? = entity.admin
        if (_tmpAdmin == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpAdmin)
        }
        statement.bindText(4, entity.adminPwd)
        statement.bindLong(5, entity.crc.toLong())
        // uid is already a Long, so it is bound without conversion. A uid of 0L still becomes NULL
        // through nullif and gets a generated value.
        statement.bindLong(6, entity.uid)
        statement.bindLong(7, entity.version.toLong())
      }
    }
    // Removes the KeyModel row whose keyId equals the entity's keyId. No other table is touched by
    // this statement.
    this.__deleteAdapterOfKeyModel = object : EntityDeleteOrUpdateAdapter<KeyModel>() {
      protected override fun createQuery(): String = "DELETE FROM `KeyModel` WHERE `keyId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KeyModel) {
        statement.bindLong(1, entity.keyId.toLong())
      }
    }
    // Removes the remote row by uid alone. KeyModel rows whose device_id equals that uid are not
    // removed by this statement.
    this.__deleteAdapterOfRemoteDevice = object : EntityDeleteOrUpdateAdapter<RemoteDevice>() {
      protected override fun createQuery(): String = "DELETE FROM `remote` WHERE `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteDevice) {
        statement.bindLong(1, entity.uid.toLong())
      }
    }
    // Removes a profile by proId. keyitem rows that reference the same proId are not touched by
    // this statement.
    this.__deleteAdapterOfKeyProModel = object : EntityDeleteOrUpdateAdapter<KeyProModel>() {
      protected override fun createQuery(): String = "DELETE FROM `keypro` WHERE `proId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KeyProModel) {
        statement.bindLong(1, entity.proId.toLong())
      }
    }
    // Matches on keyId only, so every keyitem link for that key is removed across all profiles,
    // whatever proId the passed entity carries.
    this.__deleteAdapterOfKeyItemMode = object : EntityDeleteOrUpdateAdapter<KeyItemMode>() {
      protected override fun createQuery(): String = "DELETE FROM `keyitem` WHERE `keyId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KeyItemMode) {
        statement.bindLong(1, entity.keyId.toLong())
      }
    }
    this.__deleteAdapterOfAcountDb = object : EntityDeleteOrUpdateAdapter<AcountDb>() {
      // Matches on uid alone, so only the row with that key is removed.
      protected override fun createQuery(): String = "DELETE FROM `account` WHERE `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AcountDb) {
        statement.bindLong(1, entity.uid)
      }
    }
    // UPDATE OR ABORT stops the statement with an exception on a constraint conflict. Inside the
    // write transaction opened by performBlocking, that also undoes the work of the same call.
    this.__updateAdapterOfKeyModel = object : EntityDeleteOrUpdateAdapter<KeyModel>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `KeyModel` SET `name` = ?,`code` = ?,`rate` = ?,`seq` = ?,`device_id` = ?,`group_id` = ?,`type` = ?,`x` = ?,`y` = ?,`width` = ?,`height` = ?,`mac` = ?,`txname` = ?,`keyId` = ? WHERE `keyId` = ?"

      // Positions 1 to 14 repeat the insert column order. Position 15 feeds the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: KeyModel) {
        statement.bindText(1, entity.name)
        val _tmpCode: ByteArray? = entity.code
        if (_tmpCode == null) {
          statement.bindNull(2)
        } else {
          statement.bindBlob(2, _tmpCode)
        }
        statement.bindLong(3, entity.rate.toLong())
        statement.bindLong(4, entity.seq.toLong())
        statement.bindLong(5, entity.deviceId.toLong())
        val _tmpGroupId: String? = entity.groupId
        if (_tmpGroupId == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpGroupId)
        }
        statement.bindLong(7, entity.type.toLong())
        statement.bindLong(8, entity.x.toLong())
        statement.bindLong(9, entity.y.toLong())
        statement.bindLong(10, entity.width.toLong())
        statement.bindLong(11, entity.height.toLong())
        val _tmpMac: ByteArray? = entity.mac
        if (_tmpMac == null) {
          statement.bindNull(12)
        } else {
          statement.bindBlob(12, _tmpMac)
        }
        val _tmpTxname: String? = entity.txname
        if (_tmpTxname == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpTxname)
        }
        // keyId is bound twice: once to SET the column and once to find the row. Example: an
        // entity with keyId 7 rewrites the row with keyId 7 and keeps its key at 7.
        statement.bindLong(14, entity.keyId.toLong())
        statement.bindLong(15, entity.keyId.toLong())
      }
    }
    // Rewrites name, device_id, mac and uid of the remote whose uid matches. The uid is bound both
    // as the new value and as the lookup key.
    this.__updateAdapterOfRemoteDevice = object : EntityDeleteOrUpdateAdapter<RemoteDevice>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `remote` SET `name` = ?,`device_id` = ?,`mac` = ?,`uid` = ? WHERE `uid` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: RemoteDevice) {
        statement.bindText(1, entity.name)
        val _tmpDeviceId: String? = entity.deviceId
        if (_tmpDeviceId == null) {
          statement.bindNull(2)
        } else {
          statement.bindText(2, _tmpDeviceId)
        }
        val _tmpMac: ByteArray? = entity.mac
        if (_tmpMac == null) {
          statement.bindNull(3)
        } else {
          statement.bindBlob(3, _tmpMac)
        }
        // Positions 4 and 5 both carry uid, so the primary key itself never changes through this
        // path.
        statement.bindLong(4, entity.uid.toLong())
        statement.bindLong(5, entity.uid.toLong())
      }
    }
    // Rewrites a profile's name and seq, locating it by proId. proId is bound to both the SET and
    // the WHERE placeholder.
    this.__updateAdapterOfKeyProModel = object : EntityDeleteOrUpdateAdapter<KeyProModel>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `keypro` SET `name` = ?,`seq` = ?,`proId` = ? WHERE `proId` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: KeyProModel) {
        statement.bindText(1, entity.name)
        statement.bindLong(2, entity.seq.toLong())
        statement.bindLong(3, entity.proId.toLong())
        statement.bindLong(4, entity.proId.toLong())
      }
    }
  }

  /**
   * Runs in a write transaction and returns the row id SQLite reports for the inserted row. With
   * keyId 0, that is the newly assigned key.
   */
  public override fun addKey(keyModel: KeyModel): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfKeyModel.insertAndReturnId(_connection, keyModel)
  }

  /**
   * The whole list is written inside one transaction, so an exception on any element rolls back
   * the elements already written by this call. An empty list writes nothing.
   */
  public override fun insertKeys(keys: List<KeyModel>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfKeyModel_1.insert(_connection, keys)
  }

  /**
   * Returns the row id of the inserted or replacing remote. For uid 0, that is the uid the
   * database chose.
   */
  public override fun addRemotDevice(remoteDevice: RemoteDevice): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfRemoteDevice.insertAndReturnId(_connection, remoteDevice)
  }

  /**
   * Returns the row id of the written profile. A proId of 0 yields the newly assigned id.
   */
  public override fun addKeyPro(keyProModel: KeyProModel): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfKeyProModel.insertAndReturnId(_connection, keyProModel)
  }

  /**
   * Returns the rowid SQLite reports for the keyitem row it wrote.
   */
  public override fun addKeyItem(keyItemMode: KeyItemMode): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfKeyItemMode.insertAndReturnId(_connection, keyItemMode)
  }

  /**
   * Inserts or replaces each row in the list within one transaction. Existing rows of the same
   * group that are absent from the list remain; deleteRxMode removes a group's rows.
   */
  public override fun setRx2Tx(rxArr: List<Rx2Tx>): Unit = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfRx2Tx.insert(_connection, rxArr)
  }

  /**
   * Returns the row id of the written account. A uid of 0 gets a generated one through nullif.
   */
  public override fun addAccount(acount: AcountDb): Long = performBlocking(__db, false, true) { _connection ->
    __insertAdapterOfAcountDb.insertAndReturnId(_connection, acount)
  }

  /**
   * Returns the number of deleted rows: 1 when a row with that keyId existed, 0 otherwise.
   */
  public override fun deleteKey(keyModel: KeyModel): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __deleteAdapterOfKeyModel.handle(_connection, keyModel)
    _result
  }

  /**
   * Returns how many remote rows had the entity's uid and were removed.
   */
  public override fun deleteRemotDevice(remoteDevice: RemoteDevice): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __deleteAdapterOfRemoteDevice.handle(_connection, remoteDevice)
    _result
  }

  public override fun deleteKeyPro(keyPro: KeyProModel): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __deleteAdapterOfKeyProModel.handle(_connection, keyPro)
    _result
  }

  /**
   * Returns how many links were removed, which can be more than one when the key belongs to
   * several profiles.
   */
  public override fun deleteKeyItem(keyItemMode: KeyItemMode): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __deleteAdapterOfKeyItemMode.handle(_connection, keyItemMode)
    _result
  }

  /**
   * Returns the number of account rows deleted for the entity's uid.
   */
  public override fun delAccount(acount: AcountDb): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __deleteAdapterOfAcountDb.handle(_connection, acount)
    _result
  }

  /**
   * handleMultiple runs the update once per entity and sums the affected counts. Example: three
   * entities of which two keyIds exist returns 2, and an empty vararg returns 0.
   */
  public override fun updateKey(vararg keyModel: KeyModel): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __updateAdapterOfKeyModel.handleMultiple(_connection, keyModel)
    _result
  }

  /**
   * Returns 1 when a remote with that uid was rewritten and 0 when none matched.
   */
  public override fun updateRemotDevice(remoteDevice: RemoteDevice): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __updateAdapterOfRemoteDevice.handle(_connection, remoteDevice)
    _result
  }

  /**
   * Returns how many profile rows matched the proId and were rewritten.
   */
  public override fun updateKeyPro(keyProModel: KeyProModel): Int = performBlocking(__db, false, true) { _connection ->
    var _result: Int = __updateAdapterOfKeyProModel.handle(_connection, keyProModel)
    _result
  }

  /**
   * Reads every KeyModel row. There is no ORDER BY, so list order is whatever SQLite yields,
   * unlike the seq-ordered lookups below.
   */
  public override fun getAllKey(): List<KeyModel> {
    val _sql: String = "select * from keymodel"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once, before the loop. getColumnIndexOrThrow
        // throws if the table lacks any expected column, so a schema mismatch fails before any row
        // is mapped.
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfRate: Int = getColumnIndexOrThrow(_stmt, "rate")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfTxname: Int = getColumnIndexOrThrow(_stmt, "txname")
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _result: MutableList<KeyModel> = mutableListOf<KeyModel>()
        while (_stmt.step()) {
          val _item: KeyModel
          val _tmpName: String
          // name is read without a null check, matching the non-null name the insert adapters
          // bind.
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCode: ByteArray?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getBlob(_columnIndexOfCode)
          }
          val _tmpRate: Int
          // Integer columns come back as Long and are narrowed with toInt, so a stored value
          // outside the Int range would wrap rather than fail.
          _tmpRate = _stmt.getLong(_columnIndexOfRate).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpX: Int
          _tmpX = _stmt.getLong(_columnIndexOfX).toInt()
          val _tmpY: Int
          _tmpY = _stmt.getLong(_columnIndexOfY).toInt()
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpTxname: String?
          if (_stmt.isNull(_columnIndexOfTxname)) {
            _tmpTxname = null
          } else {
            _tmpTxname = _stmt.getText(_columnIndexOfTxname)
          }
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          // Arguments are passed by position, so this order must match the KeyModel constructor
          // parameters exactly.
          _item = KeyModel(_tmpName,_tmpCode,_tmpRate,_tmpSeq,_tmpDeviceId,_tmpGroupId,_tmpType,_tmpX,_tmpY,_tmpWidth,_tmpHeight,_tmpMac,_tmpTxname,_tmpKeyId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the keys whose device_id equals the argument, sorted by seq ascending. It returns an
   * empty list when none match.
   */
  public override fun getAllKeys(deviceId: Int): List<KeyModel> {
    val _sql: String = "Select * from keymodel where device_id = ? order by seq asc"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is bound before the loop. Placeholder indexes start at 1, not 0.
        _stmt.bindLong(_argIndex, deviceId.toLong())
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfRate: Int = getColumnIndexOrThrow(_stmt, "rate")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfTxname: Int = getColumnIndexOrThrow(_stmt, "txname")
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _result: MutableList<KeyModel> = mutableListOf<KeyModel>()
        while (_stmt.step()) {
          val _item: KeyModel
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCode: ByteArray?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getBlob(_columnIndexOfCode)
          }
          val _tmpRate: Int
          _tmpRate = _stmt.getLong(_columnIndexOfRate).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpX: Int
          _tmpX = _stmt.getLong(_columnIndexOfX).toInt()
          val _tmpY: Int
          _tmpY = _stmt.getLong(_columnIndexOfY).toInt()
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpTxname: String?
          if (_stmt.isNull(_columnIndexOfTxname)) {
            _tmpTxname = null
          } else {
            _tmpTxname = _stmt.getText(_columnIndexOfTxname)
          }
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          _item = KeyModel(_tmpName,_tmpCode,_tmpRate,_tmpSeq,_tmpDeviceId,_tmpGroupId,_tmpType,_tmpX,_tmpY,_tmpWidth,_tmpHeight,_tmpMac,_tmpTxname,_tmpKeyId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Blob equality compares bytes exactly, so only a mac of the same length and content matches.
   * Rows with a NULL mac never match, and results are ordered by seq.
   */
  public override fun getAllKeysForMac(mac: ByteArray): List<KeyModel> {
    val _sql: String = "Select * from keymodel where mac = ? order by seq asc"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, mac)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCode: Int = getColumnIndexOrThrow(_stmt, "code")
        val _columnIndexOfRate: Int = getColumnIndexOrThrow(_stmt, "rate")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfGroupId: Int = getColumnIndexOrThrow(_stmt, "group_id")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfX: Int = getColumnIndexOrThrow(_stmt, "x")
        val _columnIndexOfY: Int = getColumnIndexOrThrow(_stmt, "y")
        val _columnIndexOfWidth: Int = getColumnIndexOrThrow(_stmt, "width")
        val _columnIndexOfHeight: Int = getColumnIndexOrThrow(_stmt, "height")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfTxname: Int = getColumnIndexOrThrow(_stmt, "txname")
        val _columnIndexOfKeyId: Int = getColumnIndexOrThrow(_stmt, "keyId")
        val _result: MutableList<KeyModel> = mutableListOf<KeyModel>()
        while (_stmt.step()) {
          val _item: KeyModel
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCode: ByteArray?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getBlob(_columnIndexOfCode)
          }
          val _tmpRate: Int
          _tmpRate = _stmt.getLong(_columnIndexOfRate).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpX: Int
          _tmpX = _stmt.getLong(_columnIndexOfX).toInt()
          val _tmpY: Int
          _tmpY = _stmt.getLong(_columnIndexOfY).toInt()
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpTxname: String?
          if (_stmt.isNull(_columnIndexOfTxname)) {
            _tmpTxname = null
          } else {
            _tmpTxname = _stmt.getText(_columnIndexOfTxname)
          }
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          _item = KeyModel(_tmpName,_tmpCode,_tmpRate,_tmpSeq,_tmpDeviceId,_tmpGroupId,_tmpType,_tmpX,_tmpY,_tmpWidth,_tmpHeight,_tmpMac,_tmpTxname,_tmpKeyId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * count(*) without GROUP BY always produces exactly one row, so step normally returns true and
   * the result is that count. The else branch yields 0 if no row comes back.
   */
  public override fun getAllKeysCountForMac(mac: ByteArray): Int {
    val _sql: String = "Select count(*) from keymodel where mac = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, mac)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The aggregate is the only result column, so it is read at position 0 rather than by
          // name.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every remote in SQLite's natural order. deviceId and mac may come back null, while
   * name is read as non-null.
   */
  public override fun getAllRemote(): List<RemoteDevice> {
    val _sql: String = "select * from remote"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _result: MutableList<RemoteDevice> = mutableListOf<RemoteDevice>()
        while (_stmt.step()) {
          val _item: RemoteDevice
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpUid: Int
          _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
          _item = RemoteDevice(_tmpName,_tmpDeviceId,_tmpMac,_tmpUid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Overload that keeps only remotes whose mac equals the given bytes exactly. Remotes stored with
   * a NULL mac are never returned.
   */
  public override fun getAllRemote(mac: ByteArray): List<RemoteDevice> {
    val _sql: String = "select * from remote where mac=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindBlob(_argIndex, mac)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _result: MutableList<RemoteDevice> = mutableListOf<RemoteDevice>()
        while (_stmt.step()) {
          val _item: RemoteDevice
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpUid: Int
          _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
          _item = RemoteDevice(_tmpName,_tmpDeviceId,_tmpMac,_tmpUid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pairs each remote with the KeyModel rows whose device_id equals the remote's uid. The read
   * transaction keeps the parent scan and the child fetch on one consistent view of the data.
   */
  public override fun getRemoteWithKeys(): List<RemoteWithKeys> {
    val _sql: String = "SELECT * FROM remote"
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "device_id")
        val _columnIndexOfMac: Int = getColumnIndexOrThrow(_stmt, "mac")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        // Maps each remote uid to the list that will collect its keys. LongSparseArray keeps keys
        // in ascending order, which the batch fetch relies on when binding them.
        val _collectionKeyModel: LongSparseArray<MutableList<KeyModel>> = LongSparseArray<MutableList<KeyModel>>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfUid)
          // A uid seen more than once gets only one entry, so duplicates share one list.
          if (!_collectionKeyModel.containsKey(_tmpKey)) {
            _collectionKeyModel.put(_tmpKey, mutableListOf())
          }
        }
        // Rewinds the statement so the loop below reads the same remote rows again after the child
        // fetch has filled the lists.
        _stmt.reset()
        // Fills every list in _collectionKeyModel in one query, or in chunks of at most 999 ids.
        // Remotes with no keys keep their empty list.
        __fetchRelationshipKeyModelAscomValvanoMatrixDbKeyModel(_connection, _collectionKeyModel)
        val _result: MutableList<RemoteWithKeys> = mutableListOf<RemoteWithKeys>()
        while (_stmt.step()) {
          val _item: RemoteWithKeys
          val _tmpRemote: RemoteDevice
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDeviceId: String?
          if (_stmt.isNull(_columnIndexOfDeviceId)) {
            _tmpDeviceId = null
          } else {
            _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          }
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpUid: Int
          _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
          _tmpRemote = RemoteDevice(_tmpName,_tmpDeviceId,_tmpMac,_tmpUid)
          val _tmpKeyModel: MutableList<KeyModel>?
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfUid)
          // Every uid was put in the map during the first pass, so this lookup is expected to
          // succeed. The error call throws IllegalStateException if it ever misses.
          _tmpKeyModel = _collectionKeyModel.get(_tmpKey_1)
          if (_tmpKeyModel == null) {
            error("Required value was null.")
          }
          // Example: remotes with uid 1 and 2, and keys with device_id 1, 1 and 3, give remote 1
          // two keys and remote 2 an empty list. The device_id 3 key is not attached to anything.
          _item = RemoteWithKeys(_tmpRemote,_tmpKeyModel)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns all profiles sorted by seq ascending, without their keys.
   */
  public override fun getAllKeyPro(): List<KeyProModel> {
    val _sql: String = "Select * from keypro order by seq asc"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfProId: Int = getColumnIndexOrThrow(_stmt, "proId")
        val _result: MutableList<KeyProModel> = mutableListOf<KeyProModel>()
        while (_stmt.step()) {
          val _item: KeyProModel
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpProId: Int
          _tmpProId = _stmt.getLong(_columnIndexOfProId).toInt()
          _item = KeyProModel(_tmpName,_tmpSeq,_tmpProId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Pairs each profile with the keys linked to it through keyitem. This query has no ORDER BY,
   * unlike getAllKeyPro.
   */
  public override fun getKeyProWithItems(): List<KeyProWithItems> {
    val _sql: String = "SELECT * FROM keypro"
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSeq: Int = getColumnIndexOrThrow(_stmt, "seq")
        val _columnIndexOfProId: Int = getColumnIndexOrThrow(_stmt, "proId")
        // Keyed by proId. Each profile starts with an empty list, so a profile without links still
        // appears with no keys.
        val _collectionKeyModel: LongSparseArray<MutableList<KeyModel>> = LongSparseArray<MutableList<KeyModel>>()
        while (_stmt.step()) {
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfProId)
          if (!_collectionKeyModel.containsKey(_tmpKey)) {
            _collectionKeyModel.put(_tmpKey, mutableListOf())
          }
        }
        // Rewinds for the second pass, which builds the KeyProWithItems objects once the lists are
        // filled.
        _stmt.reset()
        // Uses the junction-based fetch: keyitem supplies the proId-to-keyId links and KeyModel
        // supplies the key rows.
        __fetchRelationshipKeyModelAscomValvanoMatrixDbKeyModel_1(_connection, _collectionKeyModel)
        val _result: MutableList<KeyProWithItems> = mutableListOf<KeyProWithItems>()
        while (_stmt.step()) {
          val _item: KeyProWithItems
          val _tmpKeyPro: KeyProModel
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpProId: Int
          _tmpProId = _stmt.getLong(_columnIndexOfProId).toInt()
          _tmpKeyPro = KeyProModel(_tmpName,_tmpSeq,_tmpProId)
          val _tmpKeyItemList: MutableList<KeyModel>?
          val _tmpKey: Long
          _tmpKey = _stmt.getLong(_columnIndexOfProId)
          // The lookup relies on the first pass having registered this proId. A miss throws
          // IllegalStateException through error.
          _tmpKeyItemList = _collectionKeyModel.get(_tmpKey)
          if (_tmpKeyItemList == null) {
            error("Required value was null.")
          }
          _item = KeyProWithItems(_tmpKeyPro,_tmpKeyItemList)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every rx2tx row of one group, or an empty list when the group has none.
   */
  public override fun getRx2Tx(groupUid: Int): List<Rx2Tx> {
    val _sql: String = "SELECT * FROM rx2tx where groupUid=?"
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupUid.toLong())
        val _columnIndexOfRxId: Int = getColumnIndexOrThrow(_stmt, "rxId")
        val _columnIndexOfTxId: Int = getColumnIndexOrThrow(_stmt, "txId")
        val _columnIndexOfRxMac: Int = getColumnIndexOrThrow(_stmt, "rxMac")
        val _columnIndexOfTxMac: Int = getColumnIndexOrThrow(_stmt, "txMac")
        val _columnIndexOfGroupUid: Int = getColumnIndexOrThrow(_stmt, "groupUid")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _result: MutableList<Rx2Tx> = mutableListOf<Rx2Tx>()
        while (_stmt.step()) {
          val _item: Rx2Tx
          // Rx2Tx is built with its no-argument constructor and filled through property setters,
          // one column at a time.
          _item = Rx2Tx()
          val _tmpRxId: Int
          _tmpRxId = _stmt.getLong(_columnIndexOfRxId).toInt()
          _item.rxId = _tmpRxId
          val _tmpTxId: Int
          _tmpTxId = _stmt.getLong(_columnIndexOfTxId).toInt()
          _item.txId = _tmpTxId
          val _tmpRxMac: ByteArray
          _tmpRxMac = _stmt.getBlob(_columnIndexOfRxMac)
          _item.rxMac = _tmpRxMac
          val _tmpTxMac: ByteArray
          _tmpTxMac = _stmt.getBlob(_columnIndexOfTxMac)
          _item.txMac = _tmpTxMac
          val _tmpGroupUid: Int
          _tmpGroupUid = _stmt.getLong(_columnIndexOfGroupUid).toInt()
          _item.groupUid = _tmpGroupUid
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          _item.groupName = _tmpGroupName
          val _tmpUid: Int
          // uid is narrowed to Int here, unlike the Long uid of accounts.
          _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
          _item.uid = _tmpUid
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Maps only the first row of the group, and a group with several rows still yields just that
   * first one. An empty group throws IllegalStateException instead of returning null.
   */
  public override fun getRxpro(groupUid: Int): Rx2Tx {
    val _sql: String = "SELECT * FROM rx2tx where groupUid=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupUid.toLong())
        val _columnIndexOfRxId: Int = getColumnIndexOrThrow(_stmt, "rxId")
        val _columnIndexOfTxId: Int = getColumnIndexOrThrow(_stmt, "txId")
        val _columnIndexOfRxMac: Int = getColumnIndexOrThrow(_stmt, "rxMac")
        val _columnIndexOfTxMac: Int = getColumnIndexOrThrow(_stmt, "txMac")
        val _columnIndexOfGroupUid: Int = getColumnIndexOrThrow(_stmt, "groupUid")
        val _columnIndexOfGroupName: Int = getColumnIndexOrThrow(_stmt, "groupName")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _result: Rx2Tx
        if (_stmt.step()) {
          _result = Rx2Tx()
          val _tmpRxId: Int
          _tmpRxId = _stmt.getLong(_columnIndexOfRxId).toInt()
          _result.rxId = _tmpRxId
          val _tmpTxId: Int
          _tmpTxId = _stmt.getLong(_columnIndexOfTxId).toInt()
          _result.txId = _tmpTxId
          val _tmpRxMac: ByteArray
          _tmpRxMac = _stmt.getBlob(_columnIndexOfRxMac)
          _result.rxMac = _tmpRxMac
          val _tmpTxMac: ByteArray
          _tmpTxMac = _stmt.getBlob(_columnIndexOfTxMac)
          _result.txMac = _tmpTxMac
          val _tmpGroupUid: Int
          _tmpGroupUid = _stmt.getLong(_columnIndexOfGroupUid).toInt()
          _result.groupUid = _tmpGroupUid
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(_columnIndexOfGroupName)
          _result.groupName = _tmpGroupName
          val _tmpUid: Int
          _tmpUid = _stmt.getLong(_columnIndexOfUid).toInt()
          _result.uid = _tmpUid
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.valvano.matrix.db.Rx2Tx'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One row per groupUid below 10000000. getMultiviweMode uses the complementary condition, so
   * every group appears in exactly one of the two lists.
   */
  public override fun getRxMode(): List<RxMode> {
    // With GROUP BY, groupName is a bare column: SQLite takes it from one row of each group. Rows
    // of one group with different names would show only one of them.
    val _sql: String = "SELECT groupName,groupUid FROM rx2tx where groupUid< 10000000 group by groupUid"
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<RxMode> = mutableListOf<RxMode>()
        while (_stmt.step()) {
          val _item: RxMode
          _item = RxMode()
          val _tmpGroupName: String
          // Columns are read by position: 0 is groupName and 1 is groupUid, following the SELECT
          // list order.
          _tmpGroupName = _stmt.getText(0)
          _item.groupName = _tmpGroupName
          val _tmpGroupUid: Int
          _tmpGroupUid = _stmt.getLong(1).toInt()
          _item.groupUid = _tmpGroupUid
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as getRxMode but for groupUid values of 10000000 and above. A group with uid
   * exactly 10000000 lands here.
   */
  public override fun getMultiviweMode(): List<RxMode> {
    val _sql: String = "SELECT groupName,groupUid FROM rx2tx where groupUid>= 10000000 group by groupUid"
    return performBlocking(__db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<RxMode> = mutableListOf<RxMode>()
        while (_stmt.step()) {
          val _item: RxMode
          _item = RxMode()
          val _tmpGroupName: String
          _tmpGroupName = _stmt.getText(0)
          _item.groupName = _tmpGroupName
          val _tmpGroupUid: Int
          _tmpGroupUid = _stmt.getLong(1).toInt()
          _item.groupUid = _tmpGroupUid
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists the accounts stored under the given admin and adminPwd. LENGTH(name) >= 1 drops rows
   * with an empty name, and NULL names are dropped too because LENGTH of NULL is NULL.
   */
  public override fun getAccounts(admin: String, pwd: String): List<Acount> {
    val _sql: String = "Select * from account where admin=? and adminPwd=? and LENGTH(name) >= 1"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, admin)
        _argIndex = 2
        _stmt.bindText(_argIndex, pwd)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPwd: Int = getColumnIndexOrThrow(_stmt, "pwd")
        val _columnIndexOfAdmin: Int = getColumnIndexOrThrow(_stmt, "admin")
        val _columnIndexOfAdminPwd: Int = getColumnIndexOrThrow(_stmt, "adminPwd")
        val _columnIndexOfCrc: Int = getColumnIndexOrThrow(_stmt, "crc")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: MutableList<Acount> = mutableListOf<Acount>()
        while (_stmt.step()) {
          val _item: Acount
          // Acount is created with two nulls and then every field is assigned from the row, so the
          // constructor arguments never reach the result.
          _item = Acount(null, null)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item.name = _tmpName
          val _tmpPwd: String
          _tmpPwd = _stmt.getText(_columnIndexOfPwd)
          _item.pwd = _tmpPwd
          val _tmpAdmin: String
          // admin is read as non-null text here, even though the insert adapter allows a null
          // admin.
          _tmpAdmin = _stmt.getText(_columnIndexOfAdmin)
          _item.admin = _tmpAdmin
          val _tmpAdminPwd: String
          _tmpAdminPwd = _stmt.getText(_columnIndexOfAdminPwd)
          _item.adminPwd = _tmpAdminPwd
          val _tmpCrc: Int
          _tmpCrc = _stmt.getLong(_columnIndexOfCrc).toInt()
          _item.crc = _tmpCrc
          val _tmpUid: Long
          // uid stays a Long end to end, so no narrowing happens for accounts.
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          _item.uid = _tmpUid
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          _item.version = _tmpVersion
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first account whose name and pwd both match exactly, or null when none does. If
   * several rows match, which one comes first is not fixed, because there is no ORDER BY.
   */
  public override fun getAccount(name: String, pwd: String): Acount? {
    val _sql: String = "Select * from account where name=? and pwd=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, pwd)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPwd: Int = getColumnIndexOrThrow(_stmt, "pwd")
        val _columnIndexOfAdmin: Int = getColumnIndexOrThrow(_stmt, "admin")
        val _columnIndexOfAdminPwd: Int = getColumnIndexOrThrow(_stmt, "adminPwd")
        val _columnIndexOfCrc: Int = getColumnIndexOrThrow(_stmt, "crc")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Acount?
        if (_stmt.step()) {
          _result = Acount(null, null)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result.name = _tmpName
          val _tmpPwd: String
          _tmpPwd = _stmt.getText(_columnIndexOfPwd)
          _result.pwd = _tmpPwd
          val _tmpAdmin: String
          _tmpAdmin = _stmt.getText(_columnIndexOfAdmin)
          _result.admin = _tmpAdmin
          val _tmpAdminPwd: String
          _tmpAdminPwd = _stmt.getText(_columnIndexOfAdminPwd)
          _result.adminPwd = _tmpAdminPwd
          val _tmpCrc: Int
          _tmpCrc = _stmt.getLong(_columnIndexOfCrc).toInt()
          _result.crc = _tmpCrc
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          _result.uid = _tmpUid
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          _result.version = _tmpVersion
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
   * Looks up by name alone and returns the first match or null. Other matching rows are ignored.
   */
  public override fun getAccount(name: String): Acount? {
    val _sql: String = "Select * from account where name=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPwd: Int = getColumnIndexOrThrow(_stmt, "pwd")
        val _columnIndexOfAdmin: Int = getColumnIndexOrThrow(_stmt, "admin")
        val _columnIndexOfAdminPwd: Int = getColumnIndexOrThrow(_stmt, "adminPwd")
        val _columnIndexOfCrc: Int = getColumnIndexOrThrow(_stmt, "crc")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Acount?
        if (_stmt.step()) {
          _result = Acount(null, null)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result.name = _tmpName
          val _tmpPwd: String
          _tmpPwd = _stmt.getText(_columnIndexOfPwd)
          _result.pwd = _tmpPwd
          val _tmpAdmin: String
          _tmpAdmin = _stmt.getText(_columnIndexOfAdmin)
          _result.admin = _tmpAdmin
          val _tmpAdminPwd: String
          _tmpAdminPwd = _stmt.getText(_columnIndexOfAdminPwd)
          _result.adminPwd = _tmpAdminPwd
          val _tmpCrc: Int
          _tmpCrc = _stmt.getLong(_columnIndexOfCrc).toInt()
          _result.crc = _tmpCrc
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          _result.uid = _tmpUid
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          _result.version = _tmpVersion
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
   * Returns the first account matching all four text fields exactly, or null when any one of them
   * differs.
   */
  public override fun getAccount(
    name: String,
    pwd: String,
    admin: String,
    adminPwd: String,
  ): Acount? {
    val _sql: String = "Select * from account where name=? and pwd=? and admin=? and adminPwd=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, pwd)
        _argIndex = 3
        _stmt.bindText(_argIndex, admin)
        _argIndex = 4
        _stmt.bindText(_argIndex, adminPwd)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPwd: Int = getColumnIndexOrThrow(_stmt, "pwd")
        val _columnIndexOfAdmin: Int = getColumnIndexOrThrow(_stmt, "admin")
        val _columnIndexOfAdminPwd: Int = getColumnIndexOrThrow(_stmt, "adminPwd")
        val _columnIndexOfCrc: Int = getColumnIndexOrThrow(_stmt, "crc")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Acount?
        if (_stmt.step()) {
          _result = Acount(null, null)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result.name = _tmpName
          val _tmpPwd: String
          _tmpPwd = _stmt.getText(_columnIndexOfPwd)
          _result.pwd = _tmpPwd
          val _tmpAdmin: String
          _tmpAdmin = _stmt.getText(_columnIndexOfAdmin)
          _result.admin = _tmpAdmin
          val _tmpAdminPwd: String
          _tmpAdminPwd = _stmt.getText(_columnIndexOfAdminPwd)
          _result.adminPwd = _tmpAdminPwd
          val _tmpCrc: Int
          _tmpCrc = _stmt.getLong(_columnIndexOfCrc).toInt()
          _result.crc = _tmpCrc
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          _result.uid = _tmpUid
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          _result.version = _tmpVersion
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
   * Returns every account, including rows with an empty name that getAccounts filters out.
   */
  public override fun getAllAccount(): List<Acount> {
    val _sql: String = "Select * from account"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPwd: Int = getColumnIndexOrThrow(_stmt, "pwd")
        val _columnIndexOfAdmin: Int = getColumnIndexOrThrow(_stmt, "admin")
        val _columnIndexOfAdminPwd: Int = getColumnIndexOrThrow(_stmt, "adminPwd")
        val _columnIndexOfCrc: Int = getColumnIndexOrThrow(_stmt, "crc")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: MutableList<Acount> = mutableListOf<Acount>()
        while (_stmt.step()) {
          val _item: Acount
          _item = Acount(null, null)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _item.name = _tmpName
          val _tmpPwd: String
          _tmpPwd = _stmt.getText(_columnIndexOfPwd)
          _item.pwd = _tmpPwd
          val _tmpAdmin: String
          _tmpAdmin = _stmt.getText(_columnIndexOfAdmin)
          _item.admin = _tmpAdmin
          val _tmpAdminPwd: String
          _tmpAdminPwd = _stmt.getText(_columnIndexOfAdminPwd)
          _item.adminPwd = _tmpAdminPwd
          val _tmpCrc: Int
          _tmpCrc = _stmt.getLong(_columnIndexOfCrc).toInt()
          _item.crc = _tmpCrc
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          _item.uid = _tmpUid
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          _item.version = _tmpVersion
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches name, admin and adminPwd but not pwd. It returns the first such account or null.
   */
  public override fun getAccountForAdmin(
    name: String,
    admin: String,
    adminPwd: String,
  ): Acount? {
    val _sql: String = "Select * from account where name=? and admin=? and adminPwd=?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, admin)
        _argIndex = 3
        _stmt.bindText(_argIndex, adminPwd)
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfPwd: Int = getColumnIndexOrThrow(_stmt, "pwd")
        val _columnIndexOfAdmin: Int = getColumnIndexOrThrow(_stmt, "admin")
        val _columnIndexOfAdminPwd: Int = getColumnIndexOrThrow(_stmt, "adminPwd")
        val _columnIndexOfCrc: Int = getColumnIndexOrThrow(_stmt, "crc")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Acount?
        if (_stmt.step()) {
          _result = Acount(null, null)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          _result.name = _tmpName
          val _tmpPwd: String
          _tmpPwd = _stmt.getText(_columnIndexOfPwd)
          _result.pwd = _tmpPwd
          val _tmpAdmin: String
          _tmpAdmin = _stmt.getText(_columnIndexOfAdmin)
          _result.admin = _tmpAdmin
          val _tmpAdminPwd: String
          _tmpAdminPwd = _stmt.getText(_columnIndexOfAdminPwd)
          _result.adminPwd = _tmpAdminPwd
          val _tmpCrc: Int
          _tmpCrc = _stmt.getLong(_columnIndexOfCrc).toInt()
          _result.crc = _tmpCrc
          val _tmpUid: Long
          _tmpUid = _stmt.getLong(_columnIndexOfUid)
          _result.uid = _tmpUid
          val _tmpVersion: Int
          _tmpVersion = _stmt.getLong(_columnIndexOfVersion).toInt()
          _result.version = _tmpVersion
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
   * Removes every KeyModel row and returns how many were removed, for example 12 when the table
   * held 12 keys and 0 when it was empty.
   */
  public override fun deleteAllKey(): Int {
    val _sql: String = "delete  from keymodel "
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // A DELETE produces no result rows, so the return value of step is not needed; the call
        // just executes the statement.
        _stmt.step()
        // getTotalChangedRows reports the changes of the statement just run on this connection,
        // which is why it is called right after step and before the transaction ends.
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the keys whose device_id equals the argument and returns how many were deleted. Keys
   * of other devices stay.
   */
  public override fun deleteKeyWithRemote(deviceId: Int): Int {
    val _sql: String = "delete  from keymodel where device_id= ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, deviceId.toLong())
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the remote table and returns the count. KeyModel rows referring to those remotes are
   * not deleted by this statement.
   */
  public override fun deleteAllRemote(): Int {
    val _sql: String = "delete  from remote "
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes all rx2tx rows of one group and returns the number removed, 0 for an unknown groupUid.
   */
  public override fun deleteRxMode(groupUid: Int): Int {
    val _sql: String = "delete  from rx2tx where groupUid=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, groupUid.toLong())
        _stmt.step()
        val _result: Int = getTotalChangedRows(_connection)
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The version < ? guard only ever raises the stored version. Example: stored 3 and argument 5
   * sets 5, while stored 5 and argument 3 leaves it at 5.
   */
  public override fun updateVersion(
    admin: String,
    adminPwd: String,
    version: Int,
  ) {
    val _sql: String = "update  account  set version=? where  admin=? and adminPwd=? and version<?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // version is bound twice, at 1 as the new value and at 4 as the upper bound in the WHERE
        // clause.
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, admin)
        _argIndex = 3
        _stmt.bindText(_argIndex, adminPwd)
        _argIndex = 4
        _stmt.bindLong(_argIndex, version.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Narrower overload: only the account matching all four credentials and holding a lower version
   * is raised to version.
   */
  public override fun updateVersion(
    name: String,
    pwd: String,
    admin: String,
    adminPwd: String,
    version: Int,
  ) {
    val _sql: String = "update  account  set version=? where name=? and pwd=? and admin=? and adminPwd=? and version<?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same version value fills placeholder 1 and placeholder 6, so a row already at that
        // version or above is skipped.
        _stmt.bindLong(_argIndex, version.toLong())
        _argIndex = 2
        _stmt.bindText(_argIndex, name)
        _argIndex = 3
        _stmt.bindText(_argIndex, pwd)
        _argIndex = 4
        _stmt.bindText(_argIndex, admin)
        _argIndex = 5
        _stmt.bindText(_argIndex, adminPwd)
        _argIndex = 6
        _stmt.bindLong(_argIndex, version.toLong())
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every account with this name, regardless of pwd, admin or adminPwd. Nothing is
   * returned, so the caller cannot tell whether a row existed.
   */
  public override fun removeAcount(name: String) {
    val _sql: String = "delete  from account where name=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes only when all four text fields match exactly. Any mismatch deletes nothing, silently.
   */
  public override fun removeAcount(
    name: String,
    pwd: String,
    admin: String,
    adminPwd: String,
  ) {
    val _sql: String = "delete  from account where name=? and pwd=? and admin=? and adminPwd=?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindText(_argIndex, pwd)
        _argIndex = 3
        _stmt.bindText(_argIndex, admin)
        _argIndex = 4
        _stmt.bindText(_argIndex, adminPwd)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears the whole account table in one statement and reports no count.
   */
  public override fun removeAllAcount() {
    val _sql: String = "delete  from account "
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills each list in _map with the KeyModel rows whose device_id equals that list's key. It
   * appends into the lists the caller holds, so nothing is returned.
   */
  private fun __fetchRelationshipKeyModelAscomValvanoMatrixDbKeyModel(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<KeyModel>>) {
    // Without keys the IN list would be empty, so the query is skipped and the lists are left as
    // they are.
    if (_map.isEmpty()) {
      return
    }
    // recursiveFetchLongSparseArray splits the keys into chunks of at most 999 and calls this
    // method for each chunk. 999 is the long-standing SQLite default limit on bound parameters;
    // example: 2500 keys run as chunks of 999, 999 and 502.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap -> 
        __fetchRelationshipKeyModelAscomValvanoMatrixDbKeyModel(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // Columns are listed explicitly, so their positions are fixed and known here.
    _stringBuilder.append("SELECT `name`,`code`,`rate`,`seq`,`device_id`,`group_id`,`type`,`x`,`y`,`width`,`height`,`mac`,`txname`,`keyId` FROM `KeyModel` WHERE `device_id` IN (")
    val _inputSize: Int = _map.size()
    // Adds one comma-separated question mark per key, so the IN list has exactly as many
    // placeholders as the bind loop fills.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    var _argIndex: Int = 1
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // keyAt walks the keys in ascending order. _argIndex starts at 1 and advances in step with
      // it, so placeholder n receives the n-th key.
      for (i in 0 until _map.size()) {
        val _item: Long = _map.keyAt(i)
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // device_id is located by name to find the parent key in each row. If it is missing, the
      // method returns early and leaves every list empty.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "device_id")
      if (_itemKeyIndex == -1) {
        return
      }
      // These fixed positions follow the explicit SELECT list, from name at 0 to keyId at 13.
      val _columnIndexOfName: Int = 0
      val _columnIndexOfCode: Int = 1
      val _columnIndexOfRate: Int = 2
      val _columnIndexOfSeq: Int = 3
      val _columnIndexOfDeviceId: Int = 4
      val _columnIndexOfGroupId: Int = 5
      val _columnIndexOfType: Int = 6
      val _columnIndexOfX: Int = 7
      val _columnIndexOfY: Int = 8
      val _columnIndexOfWidth: Int = 9
      val _columnIndexOfHeight: Int = 10
      val _columnIndexOfMac: Int = 11
      val _columnIndexOfTxname: Int = 12
      val _columnIndexOfKeyId: Int = 13
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // Each row is routed to the list for its device_id. A row whose id is absent from the map
        // is skipped, which also keeps chunked calls from touching lists outside their chunk.
        val _tmpRelation: MutableList<KeyModel>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: KeyModel
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCode: ByteArray?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getBlob(_columnIndexOfCode)
          }
          val _tmpRate: Int
          _tmpRate = _stmt.getLong(_columnIndexOfRate).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpX: Int
          _tmpX = _stmt.getLong(_columnIndexOfX).toInt()
          val _tmpY: Int
          _tmpY = _stmt.getLong(_columnIndexOfY).toInt()
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpTxname: String?
          if (_stmt.isNull(_columnIndexOfTxname)) {
            _tmpTxname = null
          } else {
            _tmpTxname = _stmt.getText(_columnIndexOfTxname)
          }
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          _item_1 = KeyModel(_tmpName,_tmpCode,_tmpRate,_tmpSeq,_tmpDeviceId,_tmpGroupId,_tmpType,_tmpX,_tmpY,_tmpWidth,_tmpHeight,_tmpMac,_tmpTxname,_tmpKeyId)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills each profile's list through the keyitem junction: for every proId in _map it appends the
   * KeyModel rows that are linked to it.
   */
  private fun __fetchRelationshipKeyModelAscomValvanoMatrixDbKeyModel_1(_connection: SQLiteConnection, _map: LongSparseArray<MutableList<KeyModel>>) {
    if (_map.isEmpty()) {
      return
    }
    // Large key sets are split into chunks of at most 999 proIds, each handled by a recursive
    // call, as in the device_id fetch.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, true) { _tmpMap -> 
        __fetchRelationshipKeyModelAscomValvanoMatrixDbKeyModel_1(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    // The INNER JOIN drops keyitem links whose keyId has no KeyModel row. A key linked to several
    // profiles comes back once per profile, so each of those lists receives its own copy.
    _stringBuilder.append("SELECT `KeyModel`.`name` AS `name`,`KeyModel`.`code` AS `code`,`KeyModel`.`rate` AS `rate`,`KeyModel`.`seq` AS `seq`,`KeyModel`.`device_id` AS `device_id`,`KeyModel`.`group_id` AS `group_id`,`KeyModel`.`type` AS `type`,`KeyModel`.`x` AS `x`,`KeyModel`.`y` AS `y`,`KeyModel`.`width` AS `width`,`KeyModel`.`height` AS `height`,`KeyModel`.`mac` AS `mac`,`KeyModel`.`txname` AS `txname`,`KeyModel`.`keyId` AS `keyId`,_junction.`proId` FROM `keyitem` AS _junction INNER JOIN `KeyModel` ON (_junction.`keyId` = `KeyModel`.`keyId`)")
    _stringBuilder.append(" WHERE _junction.`proId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    var _argIndex: Int = 1
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      for (i in 0 until _map.size()) {
        val _item: Long = _map.keyAt(i)
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      // the junction's proId is the last selected column
      val _itemKeyIndex: Int = 14
      // Positions 0 to 13 are the aliased KeyModel columns in SELECT order, the same layout the
      // device_id fetch uses.
      val _columnIndexOfName: Int = 0
      val _columnIndexOfCode: Int = 1
      val _columnIndexOfRate: Int = 2
      val _columnIndexOfSeq: Int = 3
      val _columnIndexOfDeviceId: Int = 4
      val _columnIndexOfGroupId: Int = 5
      val _columnIndexOfType: Int = 6
      val _columnIndexOfX: Int = 7
      val _columnIndexOfY: Int = 8
      val _columnIndexOfWidth: Int = 9
      val _columnIndexOfHeight: Int = 10
      val _columnIndexOfMac: Int = 11
      val _columnIndexOfTxname: Int = 12
      val _columnIndexOfKeyId: Int = 13
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // The row's proId picks the target list. Rows whose proId is not in this map or chunk are
        // skipped.
        val _tmpRelation: MutableList<KeyModel>? = _map.get(_tmpKey)
        if (_tmpRelation != null) {
          val _item_1: KeyModel
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCode: ByteArray?
          if (_stmt.isNull(_columnIndexOfCode)) {
            _tmpCode = null
          } else {
            _tmpCode = _stmt.getBlob(_columnIndexOfCode)
          }
          val _tmpRate: Int
          _tmpRate = _stmt.getLong(_columnIndexOfRate).toInt()
          val _tmpSeq: Int
          _tmpSeq = _stmt.getLong(_columnIndexOfSeq).toInt()
          val _tmpDeviceId: Int
          _tmpDeviceId = _stmt.getLong(_columnIndexOfDeviceId).toInt()
          val _tmpGroupId: String?
          if (_stmt.isNull(_columnIndexOfGroupId)) {
            _tmpGroupId = null
          } else {
            _tmpGroupId = _stmt.getText(_columnIndexOfGroupId)
          }
          val _tmpType: Int
          _tmpType = _stmt.getLong(_columnIndexOfType).toInt()
          val _tmpX: Int
          _tmpX = _stmt.getLong(_columnIndexOfX).toInt()
          val _tmpY: Int
          _tmpY = _stmt.getLong(_columnIndexOfY).toInt()
          val _tmpWidth: Int
          _tmpWidth = _stmt.getLong(_columnIndexOfWidth).toInt()
          val _tmpHeight: Int
          _tmpHeight = _stmt.getLong(_columnIndexOfHeight).toInt()
          val _tmpMac: ByteArray?
          if (_stmt.isNull(_columnIndexOfMac)) {
            _tmpMac = null
          } else {
            _tmpMac = _stmt.getBlob(_columnIndexOfMac)
          }
          val _tmpTxname: String?
          if (_stmt.isNull(_columnIndexOfTxname)) {
            _tmpTxname = null
          } else {
            _tmpTxname = _stmt.getText(_columnIndexOfTxname)
          }
          val _tmpKeyId: Int
          _tmpKeyId = _stmt.getLong(_columnIndexOfKeyId).toInt()
          _item_1 = KeyModel(_tmpName,_tmpCode,_tmpRate,_tmpSeq,_tmpDeviceId,_tmpGroupId,_tmpType,_tmpX,_tmpY,_tmpWidth,_tmpHeight,_tmpMac,_tmpTxname,_tmpKeyId)
          _tmpRelation.add(_item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Reports the type converter classes this DAO needs. The list is empty, because every column
   * maps to a plain text, integer or blob binding.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

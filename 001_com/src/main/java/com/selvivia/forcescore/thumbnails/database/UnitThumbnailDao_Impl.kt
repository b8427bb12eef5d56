/*
 * Stores and reads unit thumbnail rows in the SQLite table unit_thumbnails through Room. Each call
 * borrows a connection from the database, prepares one statement, binds its arguments and steps
 * it, and closes the statement in a finally block. Reads resolve column indexes by name and
 * rebuild UnitThumbnailEntity objects field by field. Writes go through performSuspending with a
 * writable connection inside a transaction, while reads ask for a read-only connection.
 * observeThumbnails wraps the same lookup in a Flow that re-runs the query after the table
 * changes.
 */
package com.selvivia.forcescore.thumbnails.database

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements UnitThumbnailDao by turning each method into a single hand-bound SQL statement. It
 * holds no per-call state besides the database and one insert adapter, both assigned once in init.
 */
@StabilityInferred(parameters = 0)
@Suppress(names = arrayOf("REDUNDANT_PROJECTION", "RemoveRedundantQualifierName", "UNCHECKED_CAST", "LocalVariableName", "REPEATED_ANNOTATION"))
class UnitThumbnailDao_Impl(
  __db: RoomDatabase,
) : UnitThumbnailDao {
  /**
   * Every query borrows its connection from this database, so the DAO holds no connection of its
   * own.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and reused by both insert methods, so the SQL text and the binding logic
   * live in one place.
   */
  private val insertAdapterOfUnitThumbnailEntity: EntityInsertAdapter<UnitThumbnailEntity>
  init {
    this.__db = __db
    this.insertAdapterOfUnitThumbnailEntity = object : EntityInsertAdapter<UnitThumbnailEntity>() {
      // OR REPLACE makes this an upsert: a new row that conflicts with an existing row on a unique
      // or primary key replaces it. The column list order fixes the bind indexes 1 to 10 used
      // below.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `unit_thumbnails` (`id`,`unitName`,`normalizedName`,`gameSystemId`,`sourceUrl`,`thumbnailData`,`lastUpdated`,`searchQuery`,`status`,`isUserProvided`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // Binds every column by its 1-based position in the INSERT. The nullable columns sourceUrl,
      // thumbnailData and searchQuery get an explicit bindNull, so a null field is stored as SQL
      // NULL.
      protected override fun bind(statement: SQLiteStatement, entity: UnitThumbnailEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.unitName)
        statement.bindText(3, entity.normalizedName)
        statement.bindText(4, entity.gameSystemId)
        val _tmpSourceUrl: String? = entity.sourceUrl
        if (_tmpSourceUrl == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpSourceUrl)
        }
        val _tmpThumbnailData: ByteArray? = entity.thumbnailData
        if (_tmpThumbnailData == null) {
          statement.bindNull(6)
        } else {
          statement.bindBlob(6, _tmpThumbnailData)
        }
        statement.bindLong(7, entity.lastUpdated)
        val _tmpSearchQuery: String? = entity.searchQuery
        if (_tmpSearchQuery == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpSearchQuery)
        }
        statement.bindText(9, entity.status)
        // The Boolean is stored as the integer 1 or 0. Reads treat any nonzero value as true, but
        // countUserProvided and deleteNonUserProvided compare against the literals 1 and 0.
        val _tmp: Int = if (entity.isUserProvided) 1 else 0
        statement.bindLong(10, _tmp.toLong())
      }
    }
  }

  /**
   * A single upsert runs inside a write transaction.
   */
  public override suspend fun insertThumbnail(thumbnail: UnitThumbnailEntity): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfUnitThumbnailEntity.insert(_connection, thumbnail)
  }

  /**
   * All entities are written within one transaction, so a failure partway leaves none of them
   * applied. An empty list writes nothing.
   */
  public override suspend fun insertThumbnails(thumbnails: List<UnitThumbnailEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    insertAdapterOfUnitThumbnailEntity.insert(_connection, thumbnails)
  }

  /**
   * Looks up the row for one normalized name within one game system. It returns null when no row
   * matches.
   */
  public override suspend fun getThumbnail(normalizedName: String, gameSystemId: String): UnitThumbnailEntity? {
    val _sql: String = "SELECT * FROM unit_thumbnails WHERE normalizedName = ? AND gameSystemId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, normalizedName)
        _argIndex = 2
        _stmt.bindText(_argIndex, gameSystemId)
        // Indexes are resolved by column name once, before any row is read. If a column is missing
        // from the result, getColumnIndexOrThrow throws instead of reading a wrong position.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUnitName: Int = getColumnIndexOrThrow(_stmt, "unitName")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfGameSystemId: Int = getColumnIndexOrThrow(_stmt, "gameSystemId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsUserProvided: Int = getColumnIndexOrThrow(_stmt, "isUserProvided")
        val _result: UnitThumbnailEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUnitName: String
          _tmpUnitName = _stmt.getText(_columnIndexOfUnitName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpGameSystemId: String
          _tmpGameSystemId = _stmt.getText(_columnIndexOfGameSystemId)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpSearchQuery: String?
          if (_stmt.isNull(_columnIndexOfSearchQuery)) {
            _tmpSearchQuery = null
          } else {
            _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmp: Int
          // Reads the 0/1 integer as a Long and maps any nonzero value to true.
          _tmp = _stmt.getLong(_columnIndexOfIsUserProvided).toInt()
          val _tmpIsUserProvided: Boolean
          _tmpIsUserProvided = _tmp != 0
          _result = UnitThumbnailEntity(_tmpId,_tmpUnitName,_tmpNormalizedName,_tmpGameSystemId,_tmpSourceUrl,_tmpThumbnailData,_tmpLastUpdated,_tmpSearchQuery,_tmpStatus,_tmpIsUserProvided)
        } else {
          _result = null
        }
        _result
      } finally {
        // The statement is closed on both normal return and exception, which releases it before
        // the connection is given back.
        _stmt.close()
      }
    }
  }

  /**
   * Fetches the rows for several names in one game system with a single IN query. Example: for
   * names ["a","b"] the SQL becomes "... IN (?,?) AND gameSystemId = ?". The names are bound at
   * positions 1 and 2 and the system id at position 3.
   */
  public override suspend fun getThumbnails(normalizedNames: List<String>, gameSystemId: String): List<UnitThumbnailEntity> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM unit_thumbnails WHERE normalizedName IN (")
    val _inputSize: Int = normalizedNames.size
    // Appends one comma-separated placeholder per name. The SQL text therefore depends on the list
    // size and is built on every call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND gameSystemId = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in normalizedNames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // The game system id always takes the slot right after the names. With an empty list,
        // _inputSize is 0, so it binds at position 1 and the IN list has no placeholders.
        _argIndex = 1 + _inputSize
        _stmt.bindText(_argIndex, gameSystemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUnitName: Int = getColumnIndexOrThrow(_stmt, "unitName")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfGameSystemId: Int = getColumnIndexOrThrow(_stmt, "gameSystemId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsUserProvided: Int = getColumnIndexOrThrow(_stmt, "isUserProvided")
        val _result: MutableList<UnitThumbnailEntity> = mutableListOf()
        // Collects every matching row. There is no ORDER BY, so the list comes back in whatever
        // order SQLite returns the rows, and names with no row are simply absent.
        while (_stmt.step()) {
          val _item_1: UnitThumbnailEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUnitName: String
          _tmpUnitName = _stmt.getText(_columnIndexOfUnitName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpGameSystemId: String
          _tmpGameSystemId = _stmt.getText(_columnIndexOfGameSystemId)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpSearchQuery: String?
          if (_stmt.isNull(_columnIndexOfSearchQuery)) {
            _tmpSearchQuery = null
          } else {
            _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserProvided).toInt()
          val _tmpIsUserProvided: Boolean
          _tmpIsUserProvided = _tmp != 0
          _item_1 = UnitThumbnailEntity(_tmpId,_tmpUnitName,_tmpNormalizedName,_tmpGameSystemId,_tmpSourceUrl,_tmpThumbnailData,_tmpLastUpdated,_tmpSearchQuery,_tmpStatus,_tmpIsUserProvided)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as getThumbnails, but it returns a Flow instead of running once. The SQL string and
   * the names are fixed when this method is called. The query block runs each time the Flow is
   * collected and again after Room reports a change to unit_thumbnails.
   */
  public override fun observeThumbnails(normalizedNames: List<String>, gameSystemId: String): Flow<List<UnitThumbnailEntity>> {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT * FROM unit_thumbnails WHERE normalizedName IN (")
    val _inputSize: Int = normalizedNames.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND gameSystemId = ")
    _stringBuilder.append("?")
    val _sql: String = _stringBuilder.toString()
    // The table array names what invalidates the Flow. The false argument means the query does not
    // run in a transaction.
    return createFlow(__db, false, arrayOf("unit_thumbnails")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in normalizedNames) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        _argIndex = 1 + _inputSize
        _stmt.bindText(_argIndex, gameSystemId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUnitName: Int = getColumnIndexOrThrow(_stmt, "unitName")
        val _columnIndexOfNormalizedName: Int = getColumnIndexOrThrow(_stmt, "normalizedName")
        val _columnIndexOfGameSystemId: Int = getColumnIndexOrThrow(_stmt, "gameSystemId")
        val _columnIndexOfSourceUrl: Int = getColumnIndexOrThrow(_stmt, "sourceUrl")
        val _columnIndexOfThumbnailData: Int = getColumnIndexOrThrow(_stmt, "thumbnailData")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfSearchQuery: Int = getColumnIndexOrThrow(_stmt, "searchQuery")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfIsUserProvided: Int = getColumnIndexOrThrow(_stmt, "isUserProvided")
        val _result: MutableList<UnitThumbnailEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item_1: UnitThumbnailEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpUnitName: String
          _tmpUnitName = _stmt.getText(_columnIndexOfUnitName)
          val _tmpNormalizedName: String
          _tmpNormalizedName = _stmt.getText(_columnIndexOfNormalizedName)
          val _tmpGameSystemId: String
          _tmpGameSystemId = _stmt.getText(_columnIndexOfGameSystemId)
          val _tmpSourceUrl: String?
          if (_stmt.isNull(_columnIndexOfSourceUrl)) {
            _tmpSourceUrl = null
          } else {
            _tmpSourceUrl = _stmt.getText(_columnIndexOfSourceUrl)
          }
          val _tmpThumbnailData: ByteArray?
          if (_stmt.isNull(_columnIndexOfThumbnailData)) {
            _tmpThumbnailData = null
          } else {
            _tmpThumbnailData = _stmt.getBlob(_columnIndexOfThumbnailData)
          }
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpSearchQuery: String?
          if (_stmt.isNull(_columnIndexOfSearchQuery)) {
            _tmpSearchQuery = null
          } else {
            _tmpSearchQuery = _stmt.getText(_columnIndexOfSearchQuery)
          }
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsUserProvided).toInt()
          val _tmpIsUserProvided: Boolean
          _tmpIsUserProvided = _tmp != 0
          _item_1 = UnitThumbnailEntity(_tmpId,_tmpUnitName,_tmpNormalizedName,_tmpGameSystemId,_tmpSourceUrl,_tmpThumbnailData,_tmpLastUpdated,_tmpSearchQuery,_tmpStatus,_tmpIsUserProvided)
          _result.add(_item_1)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts all rows. COUNT(*) yields exactly one row, so the 0 branch only covers a statement that
   * produces none. The Long result is narrowed to Int.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM unit_thumbnails"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun countUserProvided(): Int {
    // Counts only rows whose flag is stored as exactly 1, which is the value bind writes for true.
    val _sql: String = "SELECT COUNT(*) FROM unit_thumbnails WHERE isUserProvided = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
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

  public override suspend fun estimateCacheSize(): Long {
    // Sums the byte lengths of the stored blobs. Rows with NULL thumbnailData add nothing, and
    // COALESCE turns the NULL that SUM returns for no values into 0. Example: blobs of 1000 and
    // 2500 bytes plus one NULL row give 3500.
    val _sql: String = "SELECT COALESCE(SUM(LENGTH(thumbnailData)), 0) FROM unit_thumbnails"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with this id inside a write transaction. An id with no row deletes nothing and
   * raises no error.
   */
  public override suspend fun deleteThumbnail(id: String) {
    val _sql: String = "DELETE FROM unit_thumbnails WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A DELETE yields no rows, so one step executes it and the result of step is ignored.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the whole table, including user-provided rows. An active observeThumbnails Flow is
   * re-run afterwards.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM unit_thumbnails"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only rows whose flag is stored as 0. Rows with 1, or any other value, are kept.
   */
  public override suspend fun deleteNonUserProvided() {
    val _sql: String = "DELETE FROM unit_thumbnails WHERE isUserProvided = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list: every entity field is bound with a built-in text, blob or long call,
     * so no type converter is involved.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

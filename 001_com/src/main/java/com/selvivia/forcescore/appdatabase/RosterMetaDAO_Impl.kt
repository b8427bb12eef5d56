/*
 * Stores and reads rows of the roster_metas table, each describing one roster file and keyed for
 * deletion by its filePath, through one Room database handle held for the object's life. Writes go
 * through two adapters (a replacing insert and a delete by filePath) or through single-statement
 * UPDATE and DELETE queries, each run by performSuspending as a write inside a transaction. Reads
 * prepare a SELECT, look up each column by name, and map every row to a RosterMetaVO the same way.
 * They run either once as a suspend call or, in getAll, as a Flow that Room re-runs whenever
 * roster_metas changes. Each prepared statement is closed in a finally block, so a failure while
 * binding or reading does not leave it open.
 */
package com.selvivia.forcescore.appdatabase

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements RosterMetaDAO against one RoomDatabase and holds nothing besides the database and the
 * two adapters below, all set once at construction.
 */
@Suppress("NAME_SHADOWING", "UNCHECKED_CAST", "LocalVariableName")
public class RosterMetaDAO_Impl(
  __db: RoomDatabase,
) : RosterMetaDAO {
  /**
   * Set once in init from the constructor parameter of the same name, which this property shadows;
   * every method in the class runs its SQL through it.
   */
  private val __db: RoomDatabase

  /**
   * Upsert adapter: when the new row conflicts with an existing row's unique key, OR REPLACE
   * removes that row and inserts the new one, so every column, including notes and the sync
   * fields, takes the entity's values rather than being merged.
   */
  private val __insertAdapterOfRosterMetaVO: EntityInsertAdapter<RosterMetaVO>
      = object : EntityInsertAdapter<RosterMetaVO>() {
    // The ten columns listed here fix the 1-based positions used in bind below, so adding or
    // reordering a column means changing both places together.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `roster_metas` (`filePath`,`gameSystemName`,`catalogueNames`,`lastOpened`,`cost`,`notes`,`syncedRosterId`,`syncPushFailed`,`syncedUpdatedAt`,`name`) VALUES (?,?,?,?,?,?,?,?,?,?)"

    // Binds the entity into positions 1 to 10 in the same order as the column list. Nullable
    // fields bind SQL NULL rather than text, which lets the reads tell an unset value apart from
    // any string.
    protected override fun bind(statement: SQLiteStatement, entity: RosterMetaVO) {
      statement.bindText(1, entity.filePath)
      statement.bindText(2, entity.gameSystemName)
      statement.bindText(3, entity.catalogueNames)
      // lastOpened is stored as an integer, and it is the value getAll, getAllRosters and
      // findByFilenameSuffix sort on, newest first.
      statement.bindLong(4, entity.lastOpened)
      val _tmpCost: String? = entity.cost
      if (_tmpCost == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpCost)
      }
      val _tmpNotes: String? = entity.notes
      if (_tmpNotes == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpNotes)
      }
      val _tmpSyncedRosterId: String? = entity.syncedRosterId
      if (_tmpSyncedRosterId == null) {
        statement.bindNull(7)
      } else {
        statement.bindText(7, _tmpSyncedRosterId)
      }
      // SQLite has no boolean type, so the flag is stored as 1 or 0; every read in this class
      // treats any nonzero value as true.
      val _tmp: Int = if (entity.syncPushFailed) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      val _tmpSyncedUpdatedAt: String? = entity.syncedUpdatedAt
      if (_tmpSyncedUpdatedAt == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpSyncedUpdatedAt)
      }
      val _tmpName: String? = entity.name
      if (_tmpName == null) {
        statement.bindNull(10)
      } else {
        statement.bindText(10, _tmpName)
      }
    }
  }

  /**
   * Deletes by filePath alone; the other fields of the entity passed in are ignored, so a stale
   * copy still removes the current row for that path.
   */
  private val __deleteAdapterOfRosterMetaVO: EntityDeleteOrUpdateAdapter<RosterMetaVO>
      = object : EntityDeleteOrUpdateAdapter<RosterMetaVO>() {
    protected override fun createQuery(): String = "DELETE FROM `roster_metas` WHERE `filePath` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: RosterMetaVO) {
      statement.bindText(1, entity.filePath)
    }
  }

  init {
    this.__db = __db
  }

  /**
   * Writes run with isReadOnly false and inTransaction true. Returns the SQLite rowid of the
   * inserted row; after a replace the row is a new one, so the id can differ from the one that
   * path had before.
   */
  public override suspend fun insert(rosterMeta: RosterMetaVO): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfRosterMetaVO.insertAndReturnId(_connection, rosterMeta)
    _result
  }

  /**
   * All entities are inserted within one transaction, so if any insert throws, none of them stays.
   * Entries that share a filePath replace one another in array order, so the last one wins.
   */
  public override suspend fun insertAll(rosterMetas: Array<out RosterMetaVO>) = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRosterMetaVO.insert(_connection, rosterMetas)
  }

  /**
   * Removes the row whose filePath equals the entity's; if none matches, nothing changes and no
   * error is raised.
   */
  public override suspend fun delete(rosterMeta: RosterMetaVO): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfRosterMetaVO.handle(_connection, rosterMeta)
  }

  /**
   * Observable list of every row. createFlow registers the table name, so Room re-runs this block
   * and emits a whole new list after changes to roster_metas; collectors get the full list each
   * time, not a diff.
   */
  public override fun getAll(): Flow<List<RosterMetaVO>> {
    // Rows with equal lastOpened come back in an order this query does not fix.
    val _sql: String = "SELECT * FROM roster_metas ORDER by lastOpened DESC"
    return createFlow(__db, false, arrayOf("roster_metas")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SELECT * gives no fixed column order, so each index is looked up by name once before the
        // loop; a renamed or missing column throws here, before any row is read.
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfCatalogueNames: Int = getColumnIndexOrThrow(_stmt, "catalogueNames")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfCost: Int = getColumnIndexOrThrow(_stmt, "cost")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSyncedRosterId: Int = getColumnIndexOrThrow(_stmt, "syncedRosterId")
        val _columnIndexOfSyncPushFailed: Int = getColumnIndexOrThrow(_stmt, "syncPushFailed")
        val _columnIndexOfSyncedUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "syncedUpdatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        // Stays empty, not null, when the table has no rows.
        val _result: MutableList<RosterMetaVO> = mutableListOf()
        // step() moves to the next row and returns false after the last one.
        while (_stmt.step()) {
          val _item: RosterMetaVO
          val _tmpFilePath: String
          // filePath, gameSystemName, catalogueNames and lastOpened are read without a null check
          // because RosterMetaVO takes them as non-null values.
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpCatalogueNames: String
          _tmpCatalogueNames = _stmt.getText(_columnIndexOfCatalogueNames)
          val _tmpLastOpened: Long
          _tmpLastOpened = _stmt.getLong(_columnIndexOfLastOpened)
          // Each nullable text column checks isNull first, so a stored NULL becomes Kotlin null
          // instead of being read as text.
          val _tmpCost: String?
          if (_stmt.isNull(_columnIndexOfCost)) {
            _tmpCost = null
          } else {
            _tmpCost = _stmt.getText(_columnIndexOfCost)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpSyncedRosterId: String?
          if (_stmt.isNull(_columnIndexOfSyncedRosterId)) {
            _tmpSyncedRosterId = null
          } else {
            _tmpSyncedRosterId = _stmt.getText(_columnIndexOfSyncedRosterId)
          }
          val _tmpSyncPushFailed: Boolean
          val _tmp: Int
          // Read as a long and narrowed to Int; only zero versus nonzero matters for the flag.
          _tmp = _stmt.getLong(_columnIndexOfSyncPushFailed).toInt()
          _tmpSyncPushFailed = _tmp != 0
          val _tmpSyncedUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedUpdatedAt)) {
            _tmpSyncedUpdatedAt = null
          } else {
            _tmpSyncedUpdatedAt = _stmt.getText(_columnIndexOfSyncedUpdatedAt)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          // Arguments are positional, so their order must match RosterMetaVO's constructor
          // parameters exactly.
          _item = RosterMetaVO(_tmpFilePath,_tmpGameSystemName,_tmpCatalogueNames,_tmpLastOpened,_tmpCost,_tmpNotes,_tmpSyncedRosterId,_tmpSyncPushFailed,_tmpSyncedUpdatedAt,_tmpName)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read of the same query as getAll, for callers that need the current rows once rather
   * than a stream. It runs read-only and outside a transaction, and its row mapping copies
   * getAll's, so a change to one must be made in both.
   */
  public override suspend fun getAllRosters(): List<RosterMetaVO> {
    val _sql: String = "SELECT * FROM roster_metas ORDER by lastOpened DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfCatalogueNames: Int = getColumnIndexOrThrow(_stmt, "catalogueNames")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfCost: Int = getColumnIndexOrThrow(_stmt, "cost")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSyncedRosterId: Int = getColumnIndexOrThrow(_stmt, "syncedRosterId")
        val _columnIndexOfSyncPushFailed: Int = getColumnIndexOrThrow(_stmt, "syncPushFailed")
        val _columnIndexOfSyncedUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "syncedUpdatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: MutableList<RosterMetaVO> = mutableListOf()
        while (_stmt.step()) {
          val _item: RosterMetaVO
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpCatalogueNames: String
          _tmpCatalogueNames = _stmt.getText(_columnIndexOfCatalogueNames)
          val _tmpLastOpened: Long
          _tmpLastOpened = _stmt.getLong(_columnIndexOfLastOpened)
          val _tmpCost: String?
          if (_stmt.isNull(_columnIndexOfCost)) {
            _tmpCost = null
          } else {
            _tmpCost = _stmt.getText(_columnIndexOfCost)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpSyncedRosterId: String?
          if (_stmt.isNull(_columnIndexOfSyncedRosterId)) {
            _tmpSyncedRosterId = null
          } else {
            _tmpSyncedRosterId = _stmt.getText(_columnIndexOfSyncedRosterId)
          }
          val _tmpSyncPushFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncPushFailed).toInt()
          _tmpSyncPushFailed = _tmp != 0
          val _tmpSyncedUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedUpdatedAt)) {
            _tmpSyncedUpdatedAt = null
          } else {
            _tmpSyncedUpdatedAt = _stmt.getText(_columnIndexOfSyncedUpdatedAt)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          _item = RosterMetaVO(_tmpFilePath,_tmpGameSystemName,_tmpCatalogueNames,_tmpLastOpened,_tmpCost,_tmpNotes,_tmpSyncedRosterId,_tmpSyncPushFailed,_tmpSyncedUpdatedAt,_tmpName)
          _result.add(_item)
        }
        // The list is fully built before it is returned, so the caller gets plain objects that do
        // not depend on the statement closed next.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Exact match on the stored path; returns null when no row has it, and LIMIT 1 stops the scan at
   * the first hit.
   */
  public override suspend fun findByPath(path: String): RosterMetaVO? {
    val _sql: String = "SELECT * FROM roster_metas WHERE filePath = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The path is bound as a parameter rather than spliced into the SQL, so quotes or other
        // characters in it need no escaping.
        _stmt.bindText(_argIndex, path)
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfCatalogueNames: Int = getColumnIndexOrThrow(_stmt, "catalogueNames")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfCost: Int = getColumnIndexOrThrow(_stmt, "cost")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSyncedRosterId: Int = getColumnIndexOrThrow(_stmt, "syncedRosterId")
        val _columnIndexOfSyncPushFailed: Int = getColumnIndexOrThrow(_stmt, "syncPushFailed")
        val _columnIndexOfSyncedUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "syncedUpdatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: RosterMetaVO?
        if (_stmt.step()) {
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpCatalogueNames: String
          _tmpCatalogueNames = _stmt.getText(_columnIndexOfCatalogueNames)
          val _tmpLastOpened: Long
          _tmpLastOpened = _stmt.getLong(_columnIndexOfLastOpened)
          val _tmpCost: String?
          if (_stmt.isNull(_columnIndexOfCost)) {
            _tmpCost = null
          } else {
            _tmpCost = _stmt.getText(_columnIndexOfCost)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpSyncedRosterId: String?
          if (_stmt.isNull(_columnIndexOfSyncedRosterId)) {
            _tmpSyncedRosterId = null
          } else {
            _tmpSyncedRosterId = _stmt.getText(_columnIndexOfSyncedRosterId)
          }
          val _tmpSyncPushFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncPushFailed).toInt()
          _tmpSyncPushFailed = _tmp != 0
          val _tmpSyncedUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedUpdatedAt)) {
            _tmpSyncedUpdatedAt = null
          } else {
            _tmpSyncedUpdatedAt = _stmt.getText(_columnIndexOfSyncedUpdatedAt)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          _result = RosterMetaVO(_tmpFilePath,_tmpGameSystemName,_tmpCatalogueNames,_tmpLastOpened,_tmpCost,_tmpNotes,_tmpSyncedRosterId,_tmpSyncPushFailed,_tmpSyncedUpdatedAt,_tmpName)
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
   * Worked case: filename "army.ros" has length 8, so substr(filePath, -9) takes the last 9
   * characters, and for "/rosters/army.ros" that is "/army.ros", equal to '/' || ?1. Matching
   * compares substrings by equality, not LIKE, so '%' or '_' in the name are literal characters.
   * The doubled backslash in the Kotlin string is a single backslash in SQL.
   */
  public override suspend fun findByFilenameSuffix(filename: String): RosterMetaVO? {
    // Matches the whole path or its last segment after a '/' or '\': "army.ros" matches
    // "/rosters/army.ros" but not "/rosters/my-army.ros". The one parameter ?1 is used four
    // times. When several rows match, the most recently opened wins.
    val _sql: String = "SELECT * FROM roster_metas WHERE filePath = ?1 OR substr(filePath, -length(?1) - 1) IN ('/' || ?1, '\\' || ?1) ORDER BY lastOpened DESC LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // An empty filename has length 0, so the suffix test compares only the path's last
        // character with '/' or '\'. Any path ending in a separator then matches, as does a row
        // whose filePath is empty.
        _stmt.bindText(_argIndex, filename)
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfCatalogueNames: Int = getColumnIndexOrThrow(_stmt, "catalogueNames")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfCost: Int = getColumnIndexOrThrow(_stmt, "cost")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSyncedRosterId: Int = getColumnIndexOrThrow(_stmt, "syncedRosterId")
        val _columnIndexOfSyncPushFailed: Int = getColumnIndexOrThrow(_stmt, "syncPushFailed")
        val _columnIndexOfSyncedUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "syncedUpdatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: RosterMetaVO?
        if (_stmt.step()) {
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpCatalogueNames: String
          _tmpCatalogueNames = _stmt.getText(_columnIndexOfCatalogueNames)
          val _tmpLastOpened: Long
          _tmpLastOpened = _stmt.getLong(_columnIndexOfLastOpened)
          val _tmpCost: String?
          if (_stmt.isNull(_columnIndexOfCost)) {
            _tmpCost = null
          } else {
            _tmpCost = _stmt.getText(_columnIndexOfCost)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpSyncedRosterId: String?
          if (_stmt.isNull(_columnIndexOfSyncedRosterId)) {
            _tmpSyncedRosterId = null
          } else {
            _tmpSyncedRosterId = _stmt.getText(_columnIndexOfSyncedRosterId)
          }
          val _tmpSyncPushFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncPushFailed).toInt()
          _tmpSyncPushFailed = _tmp != 0
          val _tmpSyncedUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedUpdatedAt)) {
            _tmpSyncedUpdatedAt = null
          } else {
            _tmpSyncedUpdatedAt = _stmt.getText(_columnIndexOfSyncedUpdatedAt)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          _result = RosterMetaVO(_tmpFilePath,_tmpGameSystemName,_tmpCatalogueNames,_tmpLastOpened,_tmpCost,_tmpNotes,_tmpSyncedRosterId,_tmpSyncPushFailed,_tmpSyncedUpdatedAt,_tmpName)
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
   * Finds the row linked to a synced roster id. A stored NULL never equals the bound value, so
   * rows that are not linked are never returned. There is no ORDER BY, so if several rows share
   * the id, the query does not fix which one comes back.
   */
  public override suspend fun findBySyncedRosterId(syncedRosterId: String): RosterMetaVO? {
    val _sql: String = "SELECT * FROM roster_metas WHERE syncedRosterId = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, syncedRosterId)
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfGameSystemName: Int = getColumnIndexOrThrow(_stmt, "gameSystemName")
        val _columnIndexOfCatalogueNames: Int = getColumnIndexOrThrow(_stmt, "catalogueNames")
        val _columnIndexOfLastOpened: Int = getColumnIndexOrThrow(_stmt, "lastOpened")
        val _columnIndexOfCost: Int = getColumnIndexOrThrow(_stmt, "cost")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfSyncedRosterId: Int = getColumnIndexOrThrow(_stmt, "syncedRosterId")
        val _columnIndexOfSyncPushFailed: Int = getColumnIndexOrThrow(_stmt, "syncPushFailed")
        val _columnIndexOfSyncedUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "syncedUpdatedAt")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _result: RosterMetaVO?
        if (_stmt.step()) {
          val _tmpFilePath: String
          _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          val _tmpGameSystemName: String
          _tmpGameSystemName = _stmt.getText(_columnIndexOfGameSystemName)
          val _tmpCatalogueNames: String
          _tmpCatalogueNames = _stmt.getText(_columnIndexOfCatalogueNames)
          val _tmpLastOpened: Long
          _tmpLastOpened = _stmt.getLong(_columnIndexOfLastOpened)
          val _tmpCost: String?
          if (_stmt.isNull(_columnIndexOfCost)) {
            _tmpCost = null
          } else {
            _tmpCost = _stmt.getText(_columnIndexOfCost)
          }
          val _tmpNotes: String?
          if (_stmt.isNull(_columnIndexOfNotes)) {
            _tmpNotes = null
          } else {
            _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          }
          val _tmpSyncedRosterId: String?
          if (_stmt.isNull(_columnIndexOfSyncedRosterId)) {
            _tmpSyncedRosterId = null
          } else {
            _tmpSyncedRosterId = _stmt.getText(_columnIndexOfSyncedRosterId)
          }
          val _tmpSyncPushFailed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSyncPushFailed).toInt()
          _tmpSyncPushFailed = _tmp != 0
          val _tmpSyncedUpdatedAt: String?
          if (_stmt.isNull(_columnIndexOfSyncedUpdatedAt)) {
            _tmpSyncedUpdatedAt = null
          } else {
            _tmpSyncedUpdatedAt = _stmt.getText(_columnIndexOfSyncedUpdatedAt)
          }
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          _result = RosterMetaVO(_tmpFilePath,_tmpGameSystemName,_tmpCatalogueNames,_tmpLastOpened,_tmpCost,_tmpNotes,_tmpSyncedRosterId,_tmpSyncPushFailed,_tmpSyncedUpdatedAt,_tmpName)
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
   * Sets or clears one column for the row at path, and null binds SQL NULL. A path with no row
   * changes nothing and returns normally, so callers cannot tell a miss from a hit.
   */
  public override suspend fun updateNotes(path: String, notes: String?): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE roster_metas SET notes = ? WHERE filePath = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (notes == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, notes)
      }
      // Parameter 2 is the WHERE filePath; the new value is bound first, at position 1.
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      // A single step() runs the UPDATE; it returns no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same pattern as updateNotes. Passing null unlinks the row, after which findBySyncedRosterId no
   * longer finds it and deleteAllSynced leaves it in place.
   */
  public override suspend fun updateSyncedRosterId(path: String, syncedRosterId: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE roster_metas SET syncedRosterId = ? WHERE filePath = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (syncedRosterId == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, syncedRosterId)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores the flag as 1 or 0, matching how insert binds it and how the reads decode it.
   */
  public override suspend fun updateSyncPushFailed(path: String, failed: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE roster_metas SET syncPushFailed = ? WHERE filePath = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      val _tmp: Int = if (failed) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Stores updatedAt as the given text or NULL; nothing here parses or checks its format, so it is
   * compared and returned exactly as passed.
   */
  public override suspend fun updateSyncedUpdatedAt(path: String, updatedAt: String?): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE roster_metas SET syncedUpdatedAt = ? WHERE filePath = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (updatedAt == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, updatedAt)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same pattern as updateNotes for the name column; null clears it, and reads then return a null
   * name.
   */
  public override suspend fun updateName(path: String, name: String?): Unit = performSuspending(__db,
      false, true) { _connection ->
    val _sql: String = "UPDATE roster_metas SET name = ? WHERE filePath = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      if (name == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, name)
      }
      _argIndex = 2
      _stmt.bindText(_argIndex, path)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the row for an exact path; == and = mean the same in SQLite. Unlike delete, it needs
   * only the path, not an entity.
   */
  public override suspend fun deleteAt(path: String) {
    val _sql: String = "DELETE FROM roster_metas WHERE filePath == ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, path)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByFilenameSuffix(filename: String) {
    // Same rule as findByFilenameSuffix, but every matching row is deleted, not just the newest
    // one.
    val _sql: String = "DELETE FROM roster_metas WHERE filePath = ?1 OR substr(filePath, -length(?1) - 1) IN ('/' || ?1, '\\' || ?1)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The empty-filename case from findByFilenameSuffix applies here too: an empty string
        // deletes every row whose path ends in a separator, and any row with an empty filePath.
        _stmt.bindText(_argIndex, filename)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears every row in one statement while the table itself stays; collectors of getAll then
   * receive an empty list.
   */
  public override suspend fun deleteAll() {
    val _sql: String = "DELETE FROM roster_metas"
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
   * Keeps only rows with no syncedRosterId, whether never linked or unlinked through
   * updateSyncedRosterId with null. Every row with a non-null syncedRosterId is removed.
   */
  public override suspend fun deleteAllSynced() {
    val _sql: String = "DELETE FROM roster_metas WHERE syncedRosterId IS NOT NULL"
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
     * Returns an empty list because every column maps straight to a String, Long or Boolean bound
     * and read in this class, so no type converter is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

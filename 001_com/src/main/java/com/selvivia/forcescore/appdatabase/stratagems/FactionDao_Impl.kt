/*
 * Implements FactionDao on a RoomDatabase by mapping Faction objects to rows of the factions table
 * and back. Writes go through three prebuilt adapters, each pairing a fixed SQL statement with a
 * bind step. Each read prepares its own statement, resolves column positions by name, steps
 * through the rows and closes the statement in a finally block. A shared Converters instance turns
 * the stratagemPrefixes list into text on the way in and parses it back on the way out.
 * getFactionWithStratagems runs a faction query, then a stratagems query, and joins the two in
 * memory through a map keyed by faction id.
 */
package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchMap
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement

import com.selvivia.forcescore.appdatabase.Converters

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Each suspend method runs its SQL inside performSuspending, whose two flags are read-only and
 * in-transaction. Writes therefore run in a writable transaction, and plain reads run read-only
 * without one.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName", "RedundantVisibilityModifier")
public class FactionDao_Impl(
  private val db: RoomDatabase,
) : FactionDao {
  /**
   * One instance is shared by the insert and update adapters and by every read, so the
   * list-to-text format must round-trip: fromStringList has to accept whatever fromListString
   * produced.
   */
  private val converters: Converters = Converters()

  /**
   * Serves both insertFaction and insertFactions. Bind positions follow the column list in
   * createQuery: 1 id, 2 name, 3 link, 4 stratagemPrefixes, 5 lastUpdated, 6 version.
   */
  private val insertAdapterOfFaction: EntityInsertAdapter<Faction> = object :
      EntityInsertAdapter<Faction>() {
    // INSERT OR REPLACE deletes a row that collides on a unique or primary-key constraint and
    // writes the new one, so inserting an existing faction overwrites it instead of failing.
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `factions` (`id`,`name`,`link`,`stratagemPrefixes`,`lastUpdated`,`version`) VALUES (?,?,?,?,?,?)"

    protected override fun bind(statement: SQLiteStatement, entity: Faction) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.link)
      // The whole prefix list is stored in one text column as the single string fromListString
      // produces, and every read turns it back into a list with fromStringList.
      val _tmp: String = converters.fromListString(entity.stratagemPrefixes)
      statement.bindText(4, _tmp)
      statement.bindLong(5, entity.lastUpdated)
      // version is the only faction field bound as nullable here, so a null value goes through
      // bindNull. The other five are bound as non-null text or long.
      val _tmpVersion: String? = entity.version
      if (_tmpVersion == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpVersion)
      }
    }
  }

  private val deleteAdapterOfFaction: EntityDeleteOrUpdateAdapter<Faction> = object :
      EntityDeleteOrUpdateAdapter<Faction>() {
    // Deletion matches on id alone. The other fields of the passed Faction are ignored, and a
    // Faction whose id has no row deletes nothing.
    protected override fun createQuery(): String = "DELETE FROM `factions` WHERE `id` = ?"

    protected override fun bind(statement: SQLiteStatement, entity: Faction) {
      statement.bindText(1, entity.id)
    }
  }

  private val updateAdapterOfFaction: EntityDeleteOrUpdateAdapter<Faction> = object :
      EntityDeleteOrUpdateAdapter<Faction>() {
    // UPDATE OR ABORT makes a constraint violation fail the statement with an error instead of
    // replacing another row.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `factions` SET `id` = ?,`name` = ?,`link` = ?,`stratagemPrefixes` = ?,`lastUpdated` = ?,`version` = ? WHERE `id` = ?"

    // Positions 1 to 6 fill the SET list in the same order as the insert adapter, and position 7
    // supplies the WHERE id.
    protected override fun bind(statement: SQLiteStatement, entity: Faction) {
      statement.bindText(1, entity.id)
      statement.bindText(2, entity.name)
      statement.bindText(3, entity.link)
      val _tmp: String = converters.fromListString(entity.stratagemPrefixes)
      statement.bindText(4, _tmp)
      statement.bindLong(5, entity.lastUpdated)
      val _tmpVersion: String? = entity.version
      if (_tmpVersion == null) {
        statement.bindNull(6)
      } else {
        statement.bindText(6, _tmpVersion)
      }
      // The row is located by entity.id, and the SET clause writes that same value back to id.
      // This update therefore cannot move a faction to a new id, and with no matching row nothing
      // changes.
      statement.bindText(7, entity.id)
    }
  }

  /**
   * Runs in a writable transaction; a faction whose id already exists is handled by the REPLACE
   * rule of the insert adapter.
   */
  public override suspend fun insertFaction(faction: Faction): Unit = performSuspending(db, false,
      true) { _connection ->
    insertAdapterOfFaction.insert(_connection, faction)
  }

  /**
   * The whole list is inserted inside one transaction, so an exception part way through leaves
   * none of it written. An empty list writes nothing.
   */
  public override suspend fun insertFactions(factions: List<Faction>): Unit = performSuspending(db,
      false, true) { _connection ->
    insertAdapterOfFaction.insert(_connection, factions)
  }

  public override suspend fun deleteFaction(faction: Faction): Unit = performSuspending(db, false,
      true) { _connection ->
    deleteAdapterOfFaction.handle(_connection, faction)
  }

  /**
   * The affected-row count from handle is discarded, so the caller cannot tell whether any row
   * matched.
   */
  public override suspend fun updateFaction(faction: Faction): Unit = performSuspending(db, false,
      true) { _connection ->
    updateAdapterOfFaction.handle(_connection, faction)
  }

  public override suspend fun getAllFactions(): List<Faction> {
    val _sql: String = "SELECT * FROM factions"
    // Read-only and outside a transaction. Columns are looked up by name with
    // getColumnIndexOrThrow, so a missing column throws before any row is read.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        // The query has no ORDER BY, so list order is whatever SQLite returns. An empty table
        // yields an empty list, never null.
        val _result: MutableList<Faction> = mutableListOf()
        while (_stmt.step()) {
          val _item: Faction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          // The prefix column is read without a null check, unlike version, and is parsed back
          // into a list by the shared converter.
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          // Arguments are positional and must follow the Faction constructor order: id, name,
          // link, stratagemPrefixes, lastUpdated, version.
          _item = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getAllFactionsFlow(): Flow<List<Faction>> {
    val _sql: String = "SELECT * FROM factions"
    // createFlow re-runs the block whenever the factions table is reported changed and emits a
    // fresh list each time. Only factions is observed, so changes to any other table do not cause
    // an emission.
    return createFlow(db, false, arrayOf("factions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: MutableList<Faction> = mutableListOf()
        while (_stmt.step()) {
          val _item: Faction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          _item = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFaction(id: String): Faction? {
    val _sql: String = "SELECT * FROM factions WHERE id = ?"
    // Only the first row the statement yields is used; null is returned when no row has this id.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Positional parameters start at 1, so index 1 fills the single placeholder in the WHERE
        // clause.
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Faction?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          _result = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFactionByName(name: String): Faction? {
    // The comparison is exact, not a pattern match. If several factions share a name, only the
    // first row is returned, and which row comes first is not fixed because there is no ORDER BY.
    val _sql: String = "SELECT * FROM factions WHERE name = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Faction?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          _result = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun searchFactions(query: String): List<Faction> {
    // The bound text is wrapped in % wildcards, so a query of orc matches any name containing orc.
    // An empty query matches every non-null name, and % or _ inside the query keep their LIKE
    // meaning. SQLite's default LIKE ignores case only for ASCII letters.
    val _sql: String = "SELECT * FROM factions WHERE name LIKE '%' || ? || '%'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: MutableList<Faction> = mutableListOf()
        while (_stmt.step()) {
          val _item: Faction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          _item = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFactionByPrefix(prefix: String): Faction? {
    // json_each parses stratagemPrefixes as JSON and yields one row per array element, so a
    // faction matches when prefix equals any element. This requires fromListString to write JSON
    // array text. When several factions list the same prefix, only the first returned row is kept.
    val _sql: String = "SELECT * FROM factions WHERE ? IN (SELECT value FROM json_each(stratagemPrefixes))"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, prefix)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _result: Faction?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          _result = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFactionCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM factions"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, so the else branch returning 0 is only a
        // fallback. The count comes back as a long and is narrowed with toInt.
        if (_stmt.step()) {
          _result = _stmt.getLong(0).toInt()
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFactionWithStratagems(factionId: String): FactionWithStratagems? {
    val _sql: String = "SELECT * FROM factions WHERE id = ?"
    // Read-only but inside a transaction, so the faction query and the stratagem query in
    // fetchRelationshipStratagems see the same database state.
    return performSuspending(db, true, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, factionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLink: Int = getColumnIndexOrThrow(_stmt, "link")
        val _columnIndexOfStratagemPrefixes: Int = getColumnIndexOrThrow(_stmt, "stratagemPrefixes")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        // Maps each faction id to the list its stratagems will be appended to. Seeding it with
        // empty lists means a faction with no stratagems still gets an empty list rather than a
        // missing key.
        val _collectionStratagems: MutableMap<String, MutableList<Stratagem>> = mutableMapOf()
        // First pass collects the faction keys, then the related stratagems are loaded before rereading the rows
        while (_stmt.step()) {
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfId)
          // The containsKey check means a repeated id never replaces a list that already exists.
          if (!_collectionStratagems.containsKey(_tmpKey)) {
            _collectionStratagems.put(_tmpKey, mutableListOf())
          }
        }
        // reset rewinds the statement to before its first row and keeps the bound id, so the next
        // step rereads the same result set.
        _stmt.reset()
        // This must run before the second pass, so that each list in the map is already filled
        // when it is attached to the result.
        fetchRelationshipStratagems(_connection, _collectionStratagems)
        val _result: FactionWithStratagems?
        if (_stmt.step()) {
          val _tmpFaction: Faction
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLink: String
          _tmpLink = _stmt.getText(_columnIndexOfLink)
          val _tmpStratagemPrefixes: List<String>
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStratagemPrefixes)
          _tmpStratagemPrefixes = converters.fromStringList(_tmp)
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          val _tmpVersion: String?
          if (_stmt.isNull(_columnIndexOfVersion)) {
            _tmpVersion = null
          } else {
            _tmpVersion = _stmt.getText(_columnIndexOfVersion)
          }
          _tmpFaction = Faction(_tmpId,_tmpName,_tmpLink,_tmpStratagemPrefixes,_tmpLastUpdated,_tmpVersion)
          val _tmpStratagemsCollection: MutableList<Stratagem>
          val _tmpKey_1: String
          _tmpKey_1 = _stmt.getText(_columnIndexOfId)
          // getValue cannot fail here, because the first pass put every id this statement returns
          // into the map.
          _tmpStratagemsCollection = _collectionStratagems.getValue(_tmpKey_1)
          _result = FactionWithStratagems(_tmpFaction,_tmpStratagemsCollection)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteAllFactions(): Unit {
    val _sql: String = "DELETE FROM factions"
    // Removes every row of factions in one writable transaction; on an empty table the statement
    // affects nothing.
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills each list in _map with the stratagems whose mappedFactionId equals its key. Stratagems
   * are matched through mappedFactionId, not factionId, and keys with no match keep their empty
   * lists.
   */
  private fun fetchRelationshipStratagems(_connection: SQLiteConnection,
      _map: MutableMap<String, MutableList<Stratagem>>) {
    val _mapKeySet: Set<String> = _map.keys
    // With no keys there is nothing to look up, and returning here avoids building an empty IN ()
    // list.
    if (_mapKeySet.isEmpty()) {
      return
    }
    // Large key sets are fetched in chunks to stay within the bound-variable limit
    if (_map.size > 999) {
      // recursiveFetchMap splits the map into smaller sub-maps and calls this method on each one,
      // so no single query exceeds the key limit checked above.
      recursiveFetchMap(_map, true) { _tmpMap ->
        fetchRelationshipStratagems(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`factionId`,`factionPrefix`,`mappedFactionId`,`name`,`type`,`cpCost`,`legend`,`turn`,`phase`,`detachment`,`descriptionHtml`,`descriptionPlain`,`whenText`,`targetText`,`effectText`,`restrictionsText`,`lastUpdated`,`version`,`searchText` FROM `stratagems` WHERE `mappedFactionId` IN (")
    val _inputSize: Int = _mapKeySet.size
    // appendPlaceholders writes one comma-separated ? per key; for three keys the clause becomes
    // IN (?,?,?).
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound in key-set iteration order starting at index 1, matching the placeholders one
    // for one.
    for (_item: String in _mapKeySet) {
      _stmt.bindText(_argIndex, _item)
      _argIndex++
    }
    try {
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "mappedFactionId")
      // getColumnIndex returns -1 instead of throwing when the column is absent. The method then
      // returns early, and the finally block still closes the statement.
      if (_itemKeyIndex == -1) {
        return
      }
      // These positions are fixed rather than looked up by name, so they must stay in the same
      // order as the explicit column list in the SELECT text. Reordering one without the other
      // would read the wrong fields.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfFactionId: Int = 1
      val _columnIndexOfFactionPrefix: Int = 2
      val _columnIndexOfMappedFactionId: Int = 3
      val _columnIndexOfName: Int = 4
      val _columnIndexOfType: Int = 5
      val _columnIndexOfCpCost: Int = 6
      val _columnIndexOfLegend: Int = 7
      val _columnIndexOfTurn: Int = 8
      val _columnIndexOfPhase: Int = 9
      val _columnIndexOfDetachment: Int = 10
      val _columnIndexOfDescriptionHtml: Int = 11
      val _columnIndexOfDescriptionPlain: Int = 12
      val _columnIndexOfWhenText: Int = 13
      val _columnIndexOfTargetText: Int = 14
      val _columnIndexOfEffectText: Int = 15
      val _columnIndexOfRestrictionsText: Int = 16
      val _columnIndexOfLastUpdated: Int = 17
      val _columnIndexOfVersion: Int = 18
      val _columnIndexOfSearchText: Int = 19
      while (_stmt.step()) {
        // The key is read nullably, and a row with a null mappedFactionId cannot be attached to
        // any faction, so it is skipped.
        val _tmpKey: String?
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getText(_itemKeyIndex)
        }
        if (_tmpKey != null) {
          // A null lookup means the row's key is not in this map, and such a row is dropped
          // without building a Stratagem.
          val _tmpRelation: MutableList<Stratagem>? = _map[_tmpKey]
          if (_tmpRelation != null) {
            val _item_1: Stratagem
            val _tmpId: String
            _tmpId = _stmt.getText(_columnIndexOfId)
            val _tmpFactionId: String
            _tmpFactionId = _stmt.getText(_columnIndexOfFactionId)
            val _tmpFactionPrefix: String
            _tmpFactionPrefix = _stmt.getText(_columnIndexOfFactionPrefix)
            val _tmpMappedFactionId: String?
            if (_stmt.isNull(_columnIndexOfMappedFactionId)) {
              _tmpMappedFactionId = null
            } else {
              _tmpMappedFactionId = _stmt.getText(_columnIndexOfMappedFactionId)
            }
            val _tmpName: String
            _tmpName = _stmt.getText(_columnIndexOfName)
            val _tmpType: String
            _tmpType = _stmt.getText(_columnIndexOfType)
            val _tmpCpCost: Int
            // cpCost is read as a long and narrowed with toInt, so a value beyond the Int range
            // would wrap.
            _tmpCpCost = _stmt.getLong(_columnIndexOfCpCost).toInt()
            val _tmpLegend: String
            _tmpLegend = _stmt.getText(_columnIndexOfLegend)
            val _tmpTurn: String
            _tmpTurn = _stmt.getText(_columnIndexOfTurn)
            val _tmpPhase: String
            _tmpPhase = _stmt.getText(_columnIndexOfPhase)
            val _tmpDetachment: String?
            if (_stmt.isNull(_columnIndexOfDetachment)) {
              _tmpDetachment = null
            } else {
              _tmpDetachment = _stmt.getText(_columnIndexOfDetachment)
            }
            val _tmpDescriptionHtml: String
            _tmpDescriptionHtml = _stmt.getText(_columnIndexOfDescriptionHtml)
            val _tmpDescriptionPlain: String
            _tmpDescriptionPlain = _stmt.getText(_columnIndexOfDescriptionPlain)
            val _tmpWhenText: String?
            if (_stmt.isNull(_columnIndexOfWhenText)) {
              _tmpWhenText = null
            } else {
              _tmpWhenText = _stmt.getText(_columnIndexOfWhenText)
            }
            val _tmpTargetText: String?
            if (_stmt.isNull(_columnIndexOfTargetText)) {
              _tmpTargetText = null
            } else {
              _tmpTargetText = _stmt.getText(_columnIndexOfTargetText)
            }
            val _tmpEffectText: String?
            if (_stmt.isNull(_columnIndexOfEffectText)) {
              _tmpEffectText = null
            } else {
              _tmpEffectText = _stmt.getText(_columnIndexOfEffectText)
            }
            val _tmpRestrictionsText: String?
            if (_stmt.isNull(_columnIndexOfRestrictionsText)) {
              _tmpRestrictionsText = null
            } else {
              _tmpRestrictionsText = _stmt.getText(_columnIndexOfRestrictionsText)
            }
            val _tmpLastUpdated: Long
            _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
            val _tmpVersion: String?
            if (_stmt.isNull(_columnIndexOfVersion)) {
              _tmpVersion = null
            } else {
              _tmpVersion = _stmt.getText(_columnIndexOfVersion)
            }
            val _tmpSearchText: String
            _tmpSearchText = _stmt.getText(_columnIndexOfSearchText)
            // The twenty constructor arguments follow the SELECT column order. The new Stratagem
            // is appended to a list that the caller's map also holds, so the results reach
            // getFactionWithStratagems without any return value.
            _item_1 = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
            _tmpRelation.add(_item_1)
          }
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Returns an empty list; this class builds its Converters instance directly in the converters
     * field.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/*
 * Stores and reads Stratagem rows in the stratagems table through Room, mapping each row to a
 * twenty-field Stratagem. Three adapters built once in init hold fixed INSERT OR REPLACE, DELETE
 * and UPDATE OR ABORT statements. The write methods run these adapters, or their own UPDATE and
 * DELETE statements, on a writable connection inside a transaction that performSuspending
 * provides. Each read method prepares its own SELECT, binds its arguments, looks up column
 * positions by name, steps through the rows and closes the statement in a finally block. Faction
 * lookups and faction deletes compare against mappedFactionId, which updateFactionMapping sets for
 * every row sharing a factionPrefix. getStratagemsForFactionFlow wraps the same faction read in a
 * Flow that runs the query again whenever the stratagems table changes.
 */
package com.selvivia.forcescore.appdatabase.stratagems

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements StratagemDao against the supplied RoomDatabase. Every statement here names the
 * stratagems table and its twenty columns directly, so the column lists, bind positions and
 * Stratagem constructor order must all be changed together when the entity changes. The
 * suppression silences cast and unchecked-cast warnings for the whole class.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class StratagemDao_Impl(
  private val db: RoomDatabase,
) : StratagemDao {
  /**
   * Insert adapter that is created once in init and shared by insertStratagem and
   * insertStratagems. It holds the SQL text and the bind order for all twenty columns, and the
   * adapter base class prepares and steps the statement.
   */
  private val insertAdapterOfStratagem: EntityInsertAdapter<Stratagem>

  /**
   * Delete adapter that identifies a row by id alone. No other field of the passed Stratagem
   * affects which row is removed, so a Stratagem holding stale values still deletes the stored row
   * with the same id.
   */
  private val deleteAdapterOfStratagem: EntityDeleteOrUpdateAdapter<Stratagem>

  /**
   * Update adapter that rewrites every column of the row whose id equals the entity's id. It
   * reuses the insert bind order for its first twenty positions.
   */
  private val updateAdapterOfStratagem: EntityDeleteOrUpdateAdapter<Stratagem>
  /**
   * The three adapters are val fields with no initializer, so each must be assigned exactly once
   * here. init finishes before the constructor returns, so no DAO method can run with an
   * unassigned adapter.
   */
  init {
    // Object expression that subclasses EntityInsertAdapter and supplies only the SQL text and the
    // bind step. Preparing, stepping and resetting the statement are left to the base class.
    this.insertAdapterOfStratagem = object : EntityInsertAdapter<Stratagem>() {
      // With INSERT OR REPLACE, a row that collides on a unique or primary key constraint is
      // deleted and this row is inserted in its place, so inserting a Stratagem again overwrites
      // the stored copy instead of throwing. The twenty placeholders match the column list one to
      // one by position.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `stratagems` (`id`,`factionId`,`factionPrefix`,`mappedFactionId`,`name`,`type`,`cpCost`,`legend`,`turn`,`phase`,`detachment`,`descriptionHtml`,`descriptionPlain`,`whenText`,`targetText`,`effectText`,`restrictionsText`,`lastUpdated`,`version`,`searchText`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds fields by 1-based position in the same order as the column list above. Most columns
      // are text, so swapping two indices would raise no error and would quietly store values in
      // the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: Stratagem) {
        // id, factionId and factionPrefix are non-null Strings on the entity, so they are bound
        // directly with no null branch.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.factionId)
        statement.bindText(3, entity.factionPrefix)
        // mappedFactionId is nullable, and a null is written as SQL NULL. Such a row never matches
        // any of this class's mappedFactionId = ? comparisons, because NULL equals nothing,
        // including another NULL.
        val _tmpMappedFactionId = entity.mappedFactionId
        if (_tmpMappedFactionId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMappedFactionId)
        }
        // name and type are required text fields. The type value is what getStratagemsForType
        // later matches exactly.
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.type)
        // cpCost is an Int that is widened to Long for binding. A cost of 2 is stored as the
        // integer 2, which getStratagemsByCost compares numerically.
        statement.bindLong(7, entity.cpCost.toLong())
        // legend, turn and phase are all required text fields bound unchanged. phase is the column
        // that getStratagemsForPhase filters on.
        statement.bindText(8, entity.legend)
        statement.bindText(9, entity.turn)
        statement.bindText(10, entity.phase)
        // A null detachment is stored as NULL. getStratagemsForDetachment and getStratagemsForArmy
        // treat such rows as belonging to every detachment.
        val _tmpDetachment = entity.detachment
        if (_tmpDetachment == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDetachment)
        }
        // Both description forms are required and stored side by side. Nothing here derives one
        // from the other, so callers must supply both.
        statement.bindText(12, entity.descriptionHtml)
        statement.bindText(13, entity.descriptionPlain)
        // whenText, targetText, effectText and restrictionsText are each optional. They follow the
        // same null-to-NULL pattern at positions 14 to 17.
        val _tmpWhenText = entity.whenText
        if (_tmpWhenText == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpWhenText)
        }
        val _tmpTargetText = entity.targetText
        if (_tmpTargetText == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpTargetText)
        }
        val _tmpEffectText = entity.effectText
        if (_tmpEffectText == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpEffectText)
        }
        val _tmpRestrictionsText = entity.restrictionsText
        if (_tmpRestrictionsText == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRestrictionsText)
        }
        // lastUpdated is already a Long, so it is bound with no conversion.
        statement.bindLong(18, entity.lastUpdated)
        // version is optional text, and a null is stored as SQL NULL.
        val _tmpVersion = entity.version
        if (_tmpVersion == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpVersion)
        }
        // searchText is the column that searchStratagems runs LIKE against. Whatever text is
        // stored here decides which rows a search can find.
        statement.bindText(20, entity.searchText)
      }
    }
    // Delete adapter. Its handle method prepares this statement, binds the entity and steps it
    // once.
    this.deleteAdapterOfStratagem = object : EntityDeleteOrUpdateAdapter<Stratagem>() {
      // Matches on id only. If no row has that id, the statement changes nothing and raises no
      // error.
      protected override fun createQuery(): String = "DELETE FROM `stratagems` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: Stratagem) {
        // There is a single placeholder, so only the id is bound.
        statement.bindText(1, entity.id)
      }
    }
    // Update adapter that binds twenty-one values: the twenty column values plus the id used in
    // the WHERE clause.
    this.updateAdapterOfStratagem = object : EntityDeleteOrUpdateAdapter<Stratagem>() {
      // UPDATE OR ABORT means that if the new values break a constraint, this statement's changes
      // are rolled back and an exception reaches the caller. If no row matches the WHERE id, the
      // update affects zero rows and raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `stratagems` SET `id` = ?,`factionId` = ?,`factionPrefix` = ?,`mappedFactionId` = ?,`name` = ?,`type` = ?,`cpCost` = ?,`legend` = ?,`turn` = ?,`phase` = ?,`detachment` = ?,`descriptionHtml` = ?,`descriptionPlain` = ?,`whenText` = ?,`targetText` = ?,`effectText` = ?,`restrictionsText` = ?,`lastUpdated` = ?,`version` = ?,`searchText` = ? WHERE `id` = ?"

      // Positions 1 to 20 follow the insert bind order exactly, and position 21 supplies the WHERE
      // clause. Changing one bind method without the other would make inserted and updated rows
      // disagree.
      protected override fun bind(statement: SQLiteStatement, entity: Stratagem) {
        // The entity's id is written back into the id column and is also used to find the row.
        // This update therefore never changes a row's key.
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.factionId)
        statement.bindText(3, entity.factionPrefix)
        val _tmpMappedFactionId = entity.mappedFactionId
        // Null handling matches the insert path, so updating with a null mappedFactionId removes
        // the row from every faction-based query until it is mapped again.
        if (_tmpMappedFactionId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpMappedFactionId)
        }
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.type)
        // Same Int-to-Long widening as on insert. An update with cpCost 3 replaces whatever cost
        // the row held before.
        statement.bindLong(7, entity.cpCost.toLong())
        statement.bindText(8, entity.legend)
        statement.bindText(9, entity.turn)
        statement.bindText(10, entity.phase)
        val _tmpDetachment = entity.detachment
        // Setting detachment to null in an update turns a detachment-specific row into one that
        // getStratagemsForDetachment returns for every detachment.
        if (_tmpDetachment == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpDetachment)
        }
        statement.bindText(12, entity.descriptionHtml)
        statement.bindText(13, entity.descriptionPlain)
        val _tmpWhenText = entity.whenText
        if (_tmpWhenText == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpWhenText)
        }
        val _tmpTargetText = entity.targetText
        if (_tmpTargetText == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpTargetText)
        }
        val _tmpEffectText = entity.effectText
        if (_tmpEffectText == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpEffectText)
        }
        val _tmpRestrictionsText = entity.restrictionsText
        if (_tmpRestrictionsText == null) {
          statement.bindNull(17)
        } else {
          statement.bindText(17, _tmpRestrictionsText)
        }
        // Same lastUpdated binding as the insert. Nothing here stamps the current time, so the
        // value is exactly the one the caller set.
        statement.bindLong(18, entity.lastUpdated)
        val _tmpVersion = entity.version
        if (_tmpVersion == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpVersion)
        }
        statement.bindText(20, entity.searchText)
        // The extra 21st placeholder is the WHERE id. With an entity whose id is X, only the row
        // whose id is X is rewritten.
        statement.bindText(21, entity.id)
      }
    }
  }

  /**
   * The arguments to performSuspending ask for a writable connection (read-only false) inside a
   * transaction (true). The insert adapter then runs its INSERT OR REPLACE on that connection.
   */
  public override suspend fun insertStratagem(stratagem: Stratagem): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStratagem.insert(_connection, stratagem)
  }

  /**
   * Inserts the whole list inside one transaction, so a failure partway through rolls back the
   * rows already written. An empty list writes nothing. If two entries share a key, the later one
   * replaces the earlier one because of OR REPLACE.
   */
  public override suspend fun insertStratagems(stratagems: List<Stratagem>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStratagem.insert(_connection, stratagems)
  }

  /**
   * Deletes by the entity's id inside a transaction. handle returns how many rows changed, but
   * this method returns Unit, so callers cannot tell whether a row was actually removed.
   */
  public override suspend fun deleteStratagem(stratagem: Stratagem): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapterOfStratagem.handle(_connection, stratagem)
  }

  /**
   * Rewrites the stored row that has the entity's id. A Stratagem that was never inserted is not
   * created by this call; the update simply affects zero rows.
   */
  public override suspend fun updateStratagem(stratagem: Stratagem): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfStratagem.handle(_connection, stratagem)
  }

  /**
   * One-shot read of the rows whose mappedFactionId equals factionId. The factionId and
   * factionPrefix columns are not consulted, so only rows that are already mapped can be returned.
   */
  public override suspend fun getStratagemsForFaction(factionId: String): List<Stratagem> {
    // A plain equality test, so rows with NULL in mappedFactionId are excluded until an insert,
    // update or updateFactionMapping sets a value.
    val _sql: String = "SELECT * FROM stratagems WHERE mappedFactionId = ?"
    // The flags ask for a read-only connection with no transaction. The block's last expression,
    // the list, becomes the method's return value.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite placeholders are numbered from 1, not 0.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, factionId)
        // Column positions are looked up by name once, before stepping, and the loop then reads by
        // index. getColumnIndexOrThrow fails before any row is read if the result set lacks one of
        // the twenty columns.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // The list starts empty. When no row matches, the caller gets an empty list, never null.
        val _result: MutableList<Stratagem> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        // Each pass builds exactly one Stratagem.
        while (_stmt.step()) {
          val _item: Stratagem
          val _tmpId: String
          // Non-null columns are read straight with getText or getLong.
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFactionId: String
          _tmpFactionId = _stmt.getText(_columnIndexOfFactionId)
          val _tmpFactionPrefix: String
          _tmpFactionPrefix = _stmt.getText(_columnIndexOfFactionPrefix)
          // Nullable columns are tested with isNull before reading, so a stored NULL becomes a
          // Kotlin null.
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
          // The stored integer is read as a Long and narrowed to Int. A stored 2 comes back as 2L
          // and then as 2.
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
          // The constructor arguments are positional in the entity's parameter order, which
          // matches the column order used throughout this class.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // The filled list is the block's value, and performSuspending passes it back to the
        // caller.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This method is not suspend: it returns a Flow at once, and the query only runs while the Flow
   * is being collected.
   */
  public override fun getStratagemsForFactionFlow(factionId: String): Flow<List<Stratagem>> {
    // Same predicate as getStratagemsForFaction, so both return the same rows for the same table
    // state.
    val _sql: String = "SELECT * FROM stratagems WHERE mappedFactionId = ?"
    // createFlow watches the stratagems table. Each time that table is written through this
    // database, the block runs again and a new list is emitted. The false argument keeps each run
    // outside a transaction.
    return createFlow(db, false, arrayOf("stratagems")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // factionId is captured when the Flow is built. Observing a different faction requires a
        // new call and a new Flow.
        _stmt.bindText(_argIndex, factionId)
        // Column positions are looked up again on every emission, because each run uses a newly
        // prepared statement.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // Each run builds a fresh list, so a collector never receives a list that is still being
        // filled.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFactionId: String
          _tmpFactionId = _stmt.getText(_columnIndexOfFactionId)
          val _tmpFactionPrefix: String
          _tmpFactionPrefix = _stmt.getText(_columnIndexOfFactionPrefix)
          // Under this method's filter every returned row has a non-null mappedFactionId, but the
          // null branch is still kept so the mapping code stays the same as in the other reads.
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
          // Rows are mapped exactly as in the one-shot read, so the two methods yield equal lists
          // for the same data.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // This list is the value the Flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads by factionPrefix, so rows are found whether or not their mappedFactionId has been set
   * yet.
   */
  public override suspend fun getStratagemsForPrefix(prefix: String): List<Stratagem> {
    // Exact equality on factionPrefix: no LIKE or wildcard matching is applied to the argument.
    val _sql: String = "SELECT * FROM stratagems WHERE factionPrefix = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The prefix is bound to the only placeholder.
        _stmt.bindText(_argIndex, prefix)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // No ORDER BY is applied, so rows come back in whatever order SQLite produces them.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpFactionId: String
          _tmpFactionId = _stmt.getText(_columnIndexOfFactionId)
          val _tmpFactionPrefix: String
          // The factionPrefix read here always equals the argument, because the WHERE clause
          // selects on it.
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
          // Same Long-to-Int narrowing of cpCost as in every other read.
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
          // One Stratagem is appended per matching row, in step order.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // If no row carries the prefix, an empty list is returned.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a single stratagem by id and returns null when no row has that id.
   */
  public override suspend fun getStratagem(id: String): Stratagem? {
    // There is no LIMIT. If more than one row matched, only the first one stepped would be used.
    val _sql: String = "SELECT * FROM stratagems WHERE id = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // id is the only argument and fills the single placeholder.
        _stmt.bindText(_argIndex, id)
        // The column lookups still happen when no row matches, because they depend only on the
        // prepared statement and not on whether a row exists.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // Declared without a value. Kotlin's definite-assignment rules make each branch below set
        // it exactly once.
        val _result: Stratagem?
        if (_stmt.step()) {
          // Reached only when step returned true, meaning a row with that id exists.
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
          // The single row found becomes the result, and any later rows are never stepped.
          _result = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
        } else {
          // A missing id yields null rather than an exception.
          _result = null
        }
        // Either the mapped row or null leaves the block here, and the statement is closed
        // afterwards.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose phase equals the argument, across all factions and detachments.
   */
  public override suspend fun getStratagemsForPhase(phase: String): List<Stratagem> {
    // Exact equality on the phase text, so any difference from the stored value, even in spacing,
    // excludes the row.
    val _sql: String = "SELECT * FROM stratagems WHERE phase = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The phase argument is bound as text to the only placeholder.
        _stmt.bindText(_argIndex, phase)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // An empty list comes back when no row has that phase.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // The cost is narrowed from Long to Int, just as in the other list reads.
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
          // Each matching row becomes one Stratagem in the result list.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // The rows are in unspecified order, because the SQL has no ORDER BY.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every row whose type column equals the argument.
   */
  public override suspend fun getStratagemsForType(type: String): List<Stratagem> {
    // Exact equality on type with no ordering, so callers that need a stable order must sort the
    // result themselves.
    val _sql: String = "SELECT * FROM stratagems WHERE type = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The type argument is bound as text to the only placeholder.
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // An empty list comes back when no row has that type.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // The stored cost is narrowed to Int here as well.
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
          // Mapping is identical to the other list reads, so the fields come back as they were
          // stored.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // The list of matching rows is returned as built, with no sorting.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows whose cost is at most maxCost, with the bound included.
   */
  public override suspend fun getStratagemsByCost(maxCost: Int): List<Stratagem> {
    // With maxCost 1, rows costing 0 and 1 are returned and a row costing 2 is not. A negative
    // maxCost returns only rows whose stored cost is also negative.
    val _sql: String = "SELECT * FROM stratagems WHERE cpCost <= ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // maxCost is widened to Long. This is the only read in the class that binds an integer
        // rather than text.
        _stmt.bindLong(_argIndex, maxCost.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // An empty list comes back when every stored cost is above maxCost.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // The cost read back here is always no more than maxCost, because of the WHERE clause.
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
          // Every qualifying row becomes one Stratagem, across all factions.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // The rows are not sorted by cost. Only getStratagemsForArmy and searchStratagems order
        // their results.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the stratagems tied to the named detachment plus every stratagem that has no
   * detachment, across all factions.
   */
  public override suspend fun getStratagemsForDetachment(detachment: String): List<Stratagem> {
    // The OR IS NULL clause widens the match. For detachment A, rows with A and rows with NULL
    // come back, while rows with B do not. The argument is a non-null String, so the equality half
    // never matches a NULL row by itself.
    val _sql: String = "SELECT * FROM stratagems WHERE detachment = ? OR detachment IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The detachment is bound once and used only by the equality half of the OR.
        _stmt.bindText(_argIndex, detachment)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // The result is never empty while any row has a NULL detachment, because those rows match
        // every call.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // Each row that matched either half of the OR is mapped the same way.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // The order is unspecified, so named-detachment and detachment-free rows may be
        // interleaved.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the faction filter and the detachment filter together and sorts the result. Unlike
   * getStratagemsForDetachment, detachment may be null here.
   */
  public override suspend fun getStratagemsForArmy(factionId: String, detachment: String?): List<Stratagem> {
    // trimMargin removes everything up to and including each leading bar and drops the blank first
    // and last lines. The remaining whitespace inside the SQL does not change the query.
    val _sql: String = """
        |
        |        SELECT * FROM stratagems 
        |        WHERE mappedFactionId = ? 
        |        AND (detachment = ? OR detachment IS NULL)
        |        ORDER BY cpCost, name
        |    
        """.trimMargin()
    // Read-only with no transaction, like the other one-shot reads.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // factionId fills the first placeholder, which is compared with mappedFactionId.
        _stmt.bindText(_argIndex, factionId)
        // The second placeholder is the detachment equality inside the parenthesised OR.
        _argIndex = 2
        // A null argument binds SQL NULL, and detachment = NULL is never true. Only the IS NULL
        // half can then match, so a null detachment returns just the faction's stratagems that
        // have no detachment.
        if (detachment == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, detachment)
        }
        // Column positions are resolved after both arguments are bound and before the first step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // Rows come back sorted by cpCost ascending, with ties broken by name. For example, (1,
        // B), (0, C) and (1, A) are returned as C, A, B.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // The order has already been applied by SQLite before this narrowing to Int, so
          // narrowing does not affect the sort.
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
          // Each row is appended in the sorted step order, and the list keeps that order.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // An empty list means the faction has no mapped rows that fit the detachment rule.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Substring search over the searchText column, with results ordered like getStratagemsForArmy.
   */
  public override suspend fun searchStratagems(query: String): List<Stratagem> {
    // The pattern is built in SQL by placing % on both sides of the argument, so the query can
    // match anywhere in searchText. SQLite's LIKE ignores ASCII letter case by default. Any % or _
    // in the argument also acts as a wildcard, because nothing escapes them.
    val _sql: String = """
        |
        |        SELECT * FROM stratagems 
        |        WHERE searchText LIKE '%' || ? || '%'
        |        ORDER BY cpCost, name
        |    
        """.trimMargin()
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The query is bound as a parameter rather than pasted into the SQL text, so quote
        // characters in it are matched as ordinary text.
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        // searchText is read back like any other required column, so callers can see the text that
        // was matched.
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // An empty list means no row's searchText contains the query.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // Results are already sorted by cost and then name when they are read here.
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
          // Matching rows are mapped the same way as in the other reads.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // The list keeps the cpCost-then-name order from the SQL.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads every row of the table with no filter and no ordering.
   */
  public override suspend fun getAllStratagems(): List<Stratagem> {
    val _sql: String = "SELECT * FROM stratagems"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Nothing is bound here, because this query has no placeholders.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfFactionId: Int = getColumnIndexOrThrow(_stmt, "factionId")
        val _columnIndexOfFactionPrefix: Int = getColumnIndexOrThrow(_stmt, "factionPrefix")
        val _columnIndexOfMappedFactionId: Int = getColumnIndexOrThrow(_stmt, "mappedFactionId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfCpCost: Int = getColumnIndexOrThrow(_stmt, "cpCost")
        val _columnIndexOfLegend: Int = getColumnIndexOrThrow(_stmt, "legend")
        val _columnIndexOfTurn: Int = getColumnIndexOrThrow(_stmt, "turn")
        val _columnIndexOfPhase: Int = getColumnIndexOrThrow(_stmt, "phase")
        val _columnIndexOfDetachment: Int = getColumnIndexOrThrow(_stmt, "detachment")
        val _columnIndexOfDescriptionHtml: Int = getColumnIndexOrThrow(_stmt, "descriptionHtml")
        val _columnIndexOfDescriptionPlain: Int = getColumnIndexOrThrow(_stmt, "descriptionPlain")
        val _columnIndexOfWhenText: Int = getColumnIndexOrThrow(_stmt, "whenText")
        val _columnIndexOfTargetText: Int = getColumnIndexOrThrow(_stmt, "targetText")
        val _columnIndexOfEffectText: Int = getColumnIndexOrThrow(_stmt, "effectText")
        val _columnIndexOfRestrictionsText: Int = getColumnIndexOrThrow(_stmt, "restrictionsText")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfVersion: Int = getColumnIndexOrThrow(_stmt, "version")
        val _columnIndexOfSearchText: Int = getColumnIndexOrThrow(_stmt, "searchText")
        // Every row of the table is loaded into this list at once.
        val _result: MutableList<Stratagem> = mutableListOf()
        while (_stmt.step()) {
          val _item: Stratagem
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
          // The cost is narrowed to Int here as well.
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
          // One Stratagem is built per stored row.
          _item = Stratagem(_tmpId,_tmpFactionId,_tmpFactionPrefix,_tmpMappedFactionId,_tmpName,_tmpType,_tmpCpCost,_tmpLegend,_tmpTurn,_tmpPhase,_tmpDetachment,_tmpDescriptionHtml,_tmpDescriptionPlain,_tmpWhenText,_tmpTargetText,_tmpEffectText,_tmpRestrictionsText,_tmpLastUpdated,_tmpVersion,_tmpSearchText)
          _result.add(_item)
        }
        // An empty table yields an empty list.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the total number of rows in the table.
   */
  public override suspend fun getStratagemCount(): Int {
    // COUNT(*) always produces exactly one row, so the count is read from column 0 after a single
    // step.
    val _sql: String = "SELECT COUNT(*) FROM stratagems"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback for a result with no rows. It runs only if step returns false, which COUNT(*)
          // does not do.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the rows whose mappedFactionId equals factionId. Unmapped rows are not counted, even if
   * their factionId column holds the same value.
   */
  public override suspend fun getStratagemCountForFaction(factionId: String): Int {
    // Same filter as getStratagemsForFaction, so this count equals the size of that method's list
    // for the same data.
    val _sql: String = "SELECT COUNT(*) FROM stratagems WHERE mappedFactionId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // factionId is the only argument and fills the single placeholder.
        _stmt.bindText(_argIndex, factionId)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only column, holding the count. With three mapped rows it reads 3L and
          // returns 3.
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
   * Sets mappedFactionId on every row that shares a factionPrefix, inside a transaction. This is
   * how rows become reachable by the faction-based reads, counts and deletes.
   */
  public override suspend fun updateFactionMapping(prefix: String, factionId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE stratagems SET mappedFactionId = ? WHERE factionPrefix = ?"
    // The statement is prepared here and closed in the finally below.
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Binding follows the placeholder order in the SQL: the SET value comes first and the WHERE
      // prefix second, which is the reverse of the parameter list.
      _stmt.bindText(_argIndex, factionId)
      _argIndex = 2
      _stmt.bindText(_argIndex, prefix)
      // One step runs the UPDATE. For example, if three rows share prefix P, all three receive the
      // same mappedFactionId, replacing any earlier mapping. A prefix that matches no row changes
      // nothing.
      _stmt.step()
    } finally {
      // The statement is closed even if step throws, and the surrounding transaction then rolls
      // back.
      _stmt.close()
    }
  }

  /**
   * Empties the table inside a transaction. Collectors of getStratagemsForFactionFlow then receive
   * an empty list.
   */
  public override suspend fun deleteAllStratagems(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stratagems"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A single step runs the DELETE. There are no placeholders, so nothing is bound.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes rows by mappedFactionId, not by the factionId column. Rows for the faction that have
   * not been mapped yet are left in place.
   */
  public override suspend fun deleteStratagemsForFaction(factionId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM stratagems WHERE mappedFactionId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The faction id fills the single placeholder in the WHERE clause.
      _stmt.bindText(_argIndex, factionId)
      // One step deletes every matching row. A faction with no mapped rows leaves the table
      // unchanged.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Companion object that exposes class-level information rather than per-instance state.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to String, Int or Long, so no type
     * converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
